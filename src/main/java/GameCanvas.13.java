/*
 * Runs scripted level events and supplies geometry and collision checks for sprites on a
 * full-screen canvas. While no event is pending (pendingAction below zero), checkTriggers tests
 * conditions for the current level: the player's tile position, the enemy list and the flags
 * array. When a test passes it calls startEvent, which clears key and combo state, queues event
 * sprites or shows a dialog, and records the event number in pendingAction. endEvent reverses
 * this: it unloads the animation of each queued sprite, empties messageQueue and sets
 * pendingAction back to -1, so checkTriggers can fire again. The other helpers compare sprite
 * extents against the camera (a 240-pixel-wide view), the map width mapCols*tileWidth, and each
 * other's hit boxes.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
  /**
   * Camera origin in world pixels, kept static so the static visibility checks can read it without
   * an instance.
   */
  public static int cameraX3;
  public static int cameraY3;
  Sprite player;
  private Sprite boss;
  private Image backgroundImage;
  Image[] frameImages;
  private short popupX;
  private byte menuIndex2;
  private short popupHoldTime;

  private static final byte ACTION_STAND = 0;

  private String[] labels;
  private String[][] dialogText;
  private String[] popupLines;
  private int[] flags;
  private byte ammo;
  private byte ammo2;
  private byte armor;

  byte level;
  private short currentLevel;
  private byte difficulty;
  private byte difficulty3;
  private byte menuState;
  private byte scrollOffset;
  private byte textPage;
  private byte selectedSlot;
  private byte animFrame;
  
  private short cameraMode;
  private short mapCols;

  /**
   * Level 0 compares the live enemy count against this array's length, so event 0 becomes possible
   * once fewer enemies remain than were spawned.
   */
  private short[][] enemySpawns;
  
  private int comboCount;
  private int comboTimer;
  
  private boolean flagged2;
  
  private Vector enemySprites; 
  private Vector messageQueue;

  private Vector[] itemLists; 
  private boolean actionHeld;
  private byte pendingAction2;
  private int delay;
  private byte frameImageCount;
  private byte directionX;
  /**
   * Number of the running event, or -1 when none; checkTriggers returns at once while it is 0 or
   * more.
   */
  private int pendingAction; 
    
  private short tileWidth;
  private short tileHeight;
  private Game game;
  private Thread gameThread;
  private long lastFrameTime;
  private long frameTime;

  // Starts the scripted event of the current level once its conditions are met.
  private void checkTriggers() {
    if (pendingAction >= 0) return;
    Sprite b;
    switch (currentLevel)
    {
      case 0:
        // Both checks run in the same call, so if event 0 starts while flags[11] is still 0,
        // startEvent(11) also runs and pendingAction ends as 11.
        if (enemySprites != null)
          if (enemySprites.size() < enemySpawns.length && flags[0] == 0)
          {
            startEvent(0);
          }
        if (flags[11] == 0)
        {
          startEvent(11);
          return;
        }
        return;
      case 1:
        if (flags[1] == 0)
        {
          startEvent(1);
          return;
        }
        return;
      case 2:
        if (flags[2] == 0)
        {
          startEvent(2);
          return;
        }
        return;
      case 4:
      case 6:
      case 8:
      case 37:
        // Shared guard for the four levels. Each branch then matches the player's tile column (x /
        // tileWidth) to one of two adjacent columns and the tile row to one row; with tileWidth
        // 16, x = 130 gives column 8, which passes level 8's test.
        if (difficulty != 0 || !containsId(1) || player.state != 0) {
          return;
        }
        if (flags[16] == 0 && currentLevel == 8 && (player.x / tileWidth == 8 || player.x / tileWidth == 9) && player.y / tileHeight == 14) {
          startEvent(16);
        }
        if (flags[17] == 0 && currentLevel == 6 && (player.x / tileWidth == 12 || player.x / tileWidth == 13) && player.y / tileHeight == 23) {
          startEvent(17);
        }
        if (flags[18] == 0 && currentLevel == 4 && (player.x / tileWidth == 17 || player.x / tileWidth == 18) && player.y / tileHeight == 5) {
          startEvent(18);
        }
        if (flags[19] == 0 && currentLevel == 37 && (player.x / tileWidth == 24 || player.x / tileWidth == 25) && player.y / tileHeight == 23) {
          startEvent(19);
        }
        return;
      case 7:
        if (flags[3] == 0 && enemySprites != null && enemySprites.size() == 0 && collideObjects(player))
        {
          startEvent(3);
          return;
        }
        return;
      case 17:
        // The x tolerance is one tile around column 7's left edge, but y must equal 9*tileHeight
        // exactly, so the player has to stand exactly on that row.
        if (!actionHeld && flags[13] == 0  && isNear(player.x, 7 * tileWidth, tileWidth) && player.y == 9 * tileHeight)
        {
          startEvent(13);
          return;
        }
        return;
      case 18:
        if (flags[4] == 0)
        {
          startEvent(4);
          return;
        }
        return;
      case 24:
        if (flags[5] == 0)
        {
          startEvent(5);
          return;
        }
        return;
      case 32:
        if (flags[15] == 0)
        {
          startEvent(15);
          return;
        }
        return;
      case 12:
        // The centre is 12.5 tiles with a tolerance of 1.5 tiles, so for an even tileWidth x may
        // range from 11*tileWidth to 14*tileWidth inclusive.
        if (!flagged2 && flags[7] == 0 && isNear(player.x, 12 * tileWidth + tileWidth / 2, tileWidth + tileWidth / 2) && player.y == 23 * tileHeight)
        {
          startEvent(7);
          return;
        }
        return;
      case 36:
        if (!flagged2 && flags[12] == 0 && isNear(player.x, 5 * tileWidth + tileWidth / 2, tileWidth + tileWidth / 2) && player.y == 39 * tileHeight)
        {
          startEvent(12);
          return;
        }
        return;
      case 41:
        if (flags[8] == 0)
        {
          startEvent(8);
        }
        // Event 9 needs an empty enemy list, player state 0 or 1 and an object collision; if event
        // 8 started just above, pendingAction is overwritten with 9.
        if (flags[9] == 0 && enemySprites.size() == 0 && (player.state == 0 || player.state == 1))
          if (collideObjects(player))
          {
            startEvent(9);
            return;
          }
        return;
      case 49:
         // Enemy element 0 is watched. The first time its state rises above 0, event 10 starts.
         // While its state is 0, the player is forced to stand and pendingAction2 is cleared. Once
         // the list is empty, event 6 runs once.
         if (enemySprites.size() > 0)
         {
           b = (Sprite)enemySprites.elementAt(0);
           if (flags[10] == 0 && b.state > 0)
           {
             startEvent(10);
             // The flag is set here, so event 10 does not restart on later calls after endEvent
             // clears pendingAction.
             flags[10] = 1;
             return;
           }
           if (b.state == 0)
           {
             player.setAction(ACTION_STAND);
             pendingAction2 = -1;
           }
         } else if (flags[6] == 0)
         {
           startEvent(6);
           flags[6] = 1;
         } 
         return;
    }
  }

  // Sets up the sprites or texts of the given scripted event.
  private void startEvent(int i) {
    // Camera mode, held keys and combo counters are cleared before any event setup, so an event
    // never inherits input or combo state.
    cameraMode = 0;
    this.resetKeys();
    comboCount = 0;
    comboTimer = 0;
    switch (i) {
    case 0:
      loadText(56 + GameData.spawnPoints[0][0], 56 + GameData.spawnPoints[0][1]);
      break;
    case 8: {
      // Events 8, 5 and 10 read enemySprites element 0, so enemySprites must be non-empty when they start.
      Sprite f = (Sprite)enemySprites.elementAt(0);
      // The spawned sprite takes element 0's x, but its y comes from the array, while boss is
      // moved to element 0's exact position.
      Sprite d = createSprite(new short[] { 22, 2, 0, f.x, -2, 4 });
      messageQueue.addElement(d);
      this.boss.setPos(f.x, f.y);
      this.boss.setMode(0);
      this.messageQueue.addElement(boss);
      break;
    }
    case 1: {
      pendingAction2 = -1;
      player.setFacing(5);
      short x = (short) (5 * tileWidth);
      short y = (short) (5 * tileHeight);
      // Each animation is loaded before createSprite receives its id. endEvent calls
      // unloadAnimation on the type of every sprite queued here, including boss.
      loadAnimation(22);
      Sprite d = createSprite(new short[] { 22, 2, 0, x, -2, 4 });
      d.setPos(x, -2);
      messageQueue.addElement(d);

      // Two tiles past the map's right edge, so the sprite starts off the map; with mapCols 20 and
      // tileWidth 16 that is x = 352 on a 320-pixel-wide map.
      short x2 = (short) (mapCols * tileWidth + 2 * tileWidth);
      short y2 = (short) (7 * tileHeight);
      loadAnimation(8);
      Sprite d2 = createSprite(new short[] { 8, 2, 0, x2, y2, 6 });
      messageQueue.addElement(d2);
      boss.setPos(x, y);
      messageQueue.addElement(boss);
      break;
    }
    case 2: {
      short x = (short) (4 * tileWidth);
      short y = (short) (7 * tileHeight);
      loadAnimation(8);
      Sprite d = createSprite(new short[] { 8, 2, 0, x, y, 6 });
      messageQueue.addElement(d);
      break;
    }
    case 3: {
      short x = (short) (mapCols * tileWidth + 2 * tileWidth);
      short y = (short) (7 * tileHeight);
      loadAnimation(8);
      Sprite d = createSprite(new short[] { 8, 2, 0, x, y, 6 });
      messageQueue.addElement(d);
      loadText(56 + GameData.spawnPoints[6][0], 56 + GameData.spawnPoints[6][1]);
      break;
    }
    case 9: {
      loadAnimation(8);
      Sprite d = createSprite(new short[] { 8, 2, 0, -1, -1, 6 });
      messageQueue.addElement(d);
      boss.setPos(-1, -1);
      boss.setMode(0);
      this.messageQueue.addElement(boss);
      break;
    }
    case 12:
    case 7:
      // Events 12 and 7 share this dialog; levels 36 and 12 trigger them from the position checks
      // above.
      showDialog(new String[] { "0 Слишком узкий проход, я не могу здесь пройти." });
      break;
    case 4: {
      pendingAction2 = -1;
      player.setFacing(5);
      short x = (short) (8 * tileWidth);
      short y = (short) (7 * tileHeight);
      loadAnimation(8);
      Sprite d = createSprite(new short[] { 8, 2, 0, x, y, 6 });
      messageQueue.addElement(d);
      loadAnimation(22);
      Sprite d2 = createSprite(new short[] { 22, 2, 0, (short) (10 * tileWidth), (short) (5 * tileHeight), 4 });
      messageQueue.addElement(d2);
      this.boss.setPos(x, -1);
      messageQueue.addElement(boss);
      break;
    }
    case 6: {
      short x = (short) (mapCols * tileWidth + 2 * tileWidth);
      short y = (short) (7 * tileHeight);
      loadAnimation(8);
      Sprite d = createSprite(new short[] { 8, 2, 0, x, y, 6 });
      messageQueue.addElement(d);
      break;
    }
    case 5: {
      Sprite e = (Sprite)enemySprites.elementAt(0);
      Sprite c = createSprite(new short[] { 25, 2, 0, e.x, e.y, 4 });
      messageQueue.addElement(c);
      break;
    }
    case 10: {
      Sprite ball = (Sprite)enemySprites.elementAt(0);
      Sprite d = createSprite(new short[] { 23, 5, 0, ball.x, ball.y, 4 });
      messageQueue.addElement(d);
      break;
    }
    case 14:
      showDialog(new String[] {"0 Что это там блестит? "});
      break;
    case 13:
      showDialog(new String[] {"0 Слишком высокая стена, я не могу её преодолеть."});
      break;
    }

    // Recorded after setup, even for numbers with no case here (such as 11 or 15 to 19). Any
    // started event therefore blocks further triggers until endEvent runs.
    pendingAction = i;
  }

  // Ends the current event and unloads the sprites it spawned.
  private void endEvent(int i) {
    switch (i) {
    case 2:
      // Event 2 shows its dialog when it ends, not when it starts.
      showDialog(new String[] { "1 Нажми правый софт, затем 0 для просмотра инвентаря. Для изучения карты нажми 0 во время игры. "  });
      break;
    }

    // Animations are unloaded by type before the queue is cleared. Once removeAllElements runs,
    // the types can no longer be read.
    if ((messageQueue != null) && (messageQueue.size() > 0)) {
      Sprite j = null;
      
      int entry = 0;
      for (; entry < messageQueue.size(); entry++) {
        j = (Sprite)messageQueue.elementAt(entry);
        unloadAnimation(j.type);
      }

      messageQueue.removeAllElements();
    }
    pendingAction = -1;
    comboCount = 0;
    comboTimer = 0;
  }

  // Returns the event sprite at the given index, or null.
  private Sprite getSpawned(int index)
  {
    // Returns null when the queue is missing, empty or shorter than the index.
    if ((messageQueue != null) && (messageQueue.size() > 0) && (index < messageQueue.size())) {
      return (Sprite)messageQueue.elementAt(index);
    }
    return null;
  }
  
  // Checks for a solid tile just ahead of the sprite, then for a colliding object.
  private boolean collidesAhead(Sprite sprite, int direction) {
    boolean solid = false;
    // Temporarily shifts the sprite by halfWidth + halfHeight + 6 pixels toward direction 2 (left)
    // or otherwise right; with halfWidth 8 and halfHeight 12 that is 26 pixels. The shift is
    // undone before either return, so callers see the original x, and collideObjects is tested at
    // that original position.
    sprite.x += (direction == 2 ? -(sprite.halfWidth + sprite.halfHeight) - 6 : sprite.halfWidth + sprite.halfHeight + 6);

    if (hitSolidTile(sprite)) {
      solid = true;
    }
    sprite.x -= (direction == 2 ? -(sprite.halfWidth + sprite.halfHeight) - 6 : sprite.halfWidth + sprite.halfHeight + 6);

    if (solid) {
      return true;
    }

    if (collideObjects(sprite)) {
      solid = true;
    }
    return solid;
  }

  private boolean chasePlayer(Sprite f) {
    if (isTouchingHero(f)) {
      // Sprites of type 20 deal a third of their damage by integer division, so 10 becomes 3. The
      // knockback direction points from the sprite toward the player.
      hurtPlayer(f.type == 20 ? (f.damage / 3) : f.damage, player.armor, directionBetween(f.x, player.x), true);

      return true;
    }
    return false;
  }

  /**
   * Both arguments are positions on the same axis; the test is inclusive, so a distance equal to d
   * counts as near.
   */
  private static boolean isNear(int x, int y, int d) {
    if (Math.abs(x - y) <= d) {
      return true;
    }
    return false;
  }

  private boolean isAtEdge(Sprite f, int margin) {
    // Only the edge in the facing direction is checked; a facing other than 2 or 5 always returns
    // false.
    if (((f.facing == 2) && (f.x - f.halfWidth <= margin)) || ((f.facing == 5) && (f.x + f.halfWidth >= mapCols * tileWidth - margin)))
    {
      return true;
    }

    return false;
  }

  private boolean isNearEdge(Sprite f) {
    // Patrol limits are 120 pixels either side of spawnX, clamped to the map; with spawnX 50 the
    // left limit becomes 0.
    if (((f.facing == 2) && (f.x - f.halfWidth <= Math.max(0, f.spawnX - 120))) || ((f.facing == 5) && (f.x + f.halfWidth >= Math.min(mapCols * tileWidth, f.spawnX + 120))))
    {
      return true;
    }

    return false;
  }

  private static boolean isOffCamera(Sprite sprite) {
    // The view is 240 pixels wide; only the side the sprite faces is tested.
    if (((sprite.facing == 2) && (sprite.x - sprite.halfWidth <= cameraX3) || ((sprite.facing == 5) && (sprite.x + sprite.halfWidth >= cameraX3 + 240)))) {
      return true;
    }

    return false;
  }

  private boolean isOutsideMap(Sprite f) {
    if (((f.facing == 2) && (f.x - f.halfWidth <= 0)) || ((f.facing == 5) && (f.x + f.halfWidth >= mapCols * tileWidth)))
    {
      return true;
    }

    return false;
  }
  
  private static boolean isVisibleX(Sprite m) {
    // Returns true when the sprite lies entirely outside the horizontal view, and false when any
    // part overlaps it.
    if ((m.x + m.halfWidth > cameraX3) && (m.x - m.halfWidth < cameraX3 + 240)) {
      return false;
    }
    return true;
  }
  
  private static boolean isVisibleY(Sprite m) {
    // The vertical view is 320 - 80 = 240 pixels tall. The sprite's y is its bottom and y - height
    // its top, and the check returns true when the sprite is outside that band.
    if ((m.y > cameraY3) && (m.y - m.height < cameraY3 + 320 - 80)) {
      return false;
    }
    return true;
  }
  
  private boolean isInsideMap(Sprite m) {
    // Returns true when the sprite touches or crosses either map edge horizontally.
    if ((m.x - m.halfWidth > 0) && (m.x + m.halfWidth < mapCols * tileWidth)) {
      return false;
    }
    return true;
  }
  
  private void faceTowardPlayer(Sprite caster) {
    caster.setFacing(directionBetween(player.x, caster.x));
  }

  private static byte directionBetween(int x, int y) {
    // Returns 2 (toward smaller x) when x is at or left of y, including ties, and 5 otherwise;
    // these match the facing values that the edge checks use.
    return (byte)(x <= y ? 2 : 5);
  }

  private static void turnAround(Sprite caster) {
    caster.setFacing(caster.facing == 2 ? 5 : 2);
  }

  private static byte oppositeDirection(int f) {
    return (byte)(f == 2 ? 5 : 2);
  }

  private boolean collidesWithHero(Sprite f) {
    // collide is asymmetric. Here the player's offX/offY box is tested against f's hit box;
    // isTouchingHero below tests the reverse pairing.
    if (collide(player, f)) {
      return true;
    }
    return false;
  }
  
  private boolean isTouchingHero(Sprite f) {
    if (collide(f, player)) {
      return true;
    }
    return false;
  }

  private static boolean collide(Sprite f1, Sprite f2) {
    int x1 = f1.x + f1.offX;
    int y1 = f1.y + f1.offY;
    int w1 = f1.boxW;
    int h1 = f1.boxH;
    int x2 = f2.x + f2.hitOffX;
    int y2 = f2.y + f2.hitOffY;
    int w2 = f2.hitW;
    int h2 = f2.hitH;

    // A zero width or height on either box means no collision, whatever the positions.
    return (w1 != 0) && (h1 != 0) && (w2 != 0) && (h2 != 0) && (ImageUtil.intersects(x1, y1, w1, h1, x2, y2, w2, h2));
  }
}
