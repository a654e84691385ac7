/*
 * Draws a scaled room map with collision marks and a player marker, and moves and collides sprites
 * on a tile map for a game on a Nokia full-screen canvas. drawLevel places each room rectangle
 * from layout, scaled by animSpeed and offset by fontSize and hitOffY, then draws the current
 * room's collisionMap entries and the player inside it. stepFall and stepRise move player.y using
 * directionX as vertical speed, and stepFall lands through collideObjects. collideObjects tests
 * solid tiles, then actors of types 8, 9, 10 and 12, then slope tiles; it snaps sprite.y and
 * records groundType. checkHit and checkOverTile compare tileMap cells near a sprite against the
 * per-level tile lists picked by levelIndex.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
  private byte screenMode;
  private String[] texts;
  private byte menuIndex;
  private byte menuOffset;
  private Thread gameThread;
  private int frameCounter;
  private long lastTime;
  private byte subState;
  private byte levelMode;
  Sprite player;
  private byte enemies;
  /**
   * Vertical speed of the player; positive values move up, because stepFall and stepRise subtract
   * it from player.y.
   */
  private byte directionX;
  private byte cursorX;
  private byte cursorY;
  private boolean attackQueued;
  private byte alignY;
  private byte charge;
  private boolean hasShield;
  private byte riderIndex;
  private short hitboxY;
  private Vector activeSprites;
  private short tileWidth;
  private short tileHeight;
  private byte animSpeed;
  private short fontSize;
  private short hitOffY;
  private int groundType;
  private int pendingAction;
  /**
   * Per level, indexed by levelIndex, the tile values hitSolidTile treats as floor; a null or
   * empty row disables the test.
   */
  private short[][] mapFloor;
  private short[][] mapTilesB;
  /**
   * Per level, the slope tile values used by collideObjects; the sign of an entry picks the
   * slope's direction and its absolute value is the tile matched.
   */
  private short[][] mapItems;
  /**
   * Each row holds a room's x, y, width and height in map units, plus a flag at index 4 that
   * drawLevel uses to pick colours.
   */
  private short[][] layout;
  private short levelIndex;
  private short currentLevel;
  /**
   * Entries use indices 1 to 4 as x, y, width and height in tile units, which drawLevel scales
   * into the current room's rectangle.
   */
  private short[][] collisionMap;
  private Vector enemySprites;
  private Vector actors;
  private byte[] keyCodes;
  private byte fireTimer;
  private short mapCols;
  private short mapRows;
  private byte[][] tileMap;
  public static int cameraX3;
  public static int cameraY3;
  private static String[] encodedStrings;
  private static long keyOffset;
  private int guardValue;
  private static int integrityCode = 19526;

/**
 * LEVELS 0 draws only the map; LEVELS 1 also blinks the selected portal room and prints the portal
 * status and key hints.
 */
private void drawLevel(Graphics g, int LEVELS) {
  drawSplash(g);
  if (layout == null) return;
  for (int i = 0; i < layout.length; i++) {
    ImageUtil.drawBox(g, fontSize + layout[i][0] * animSpeed, hitOffY + layout[i][1] * animSpeed, layout[i][2] * animSpeed, layout[i][3] * animSpeed, 0xffffff);
    // These five room indices are filled yellow whatever their flag or the current room.
    if (i == 5 || i == 23 || i == 31 || i == 40 || i == 45) {
      ImageUtil.fillBox(g, fontSize + layout[i][0] * animSpeed + 1, hitOffY + layout[i][1] * animSpeed + 1, layout[i][2] * animSpeed - 1, layout[i][3] * animSpeed - 1, 0xffff00);
    } 
    else if (i != 3 && i != 19 && i != 46 && i <= 49) {
      int color = 0x680F20;
      if (layout[i][4] == 1) color = 0xDD0322;
      else if (i == currentLevel) color = 0xFF;
      ImageUtil.fillBox(g, fontSize + layout[i][0] * animSpeed + 1, hitOffY + layout[i][1] * animSpeed + 1, layout[i][2] * animSpeed - 1, layout[i][3] * animSpeed - 1, color);
    }
    else if (LEVELS == 1 && i == keyCodes[fireTimer] && currentLevel != keyCodes[fireTimer] && frameCounter % 2 == 0) {
        ImageUtil.drawBox(g, fontSize + layout[i][0] * animSpeed + 2, hitOffY + layout[i][1] * animSpeed + 2, layout[i][2] * animSpeed - 4, layout[i][3] * animSpeed - 4, 0xffff00);
    } 
    else ImageUtil.fillBox(g, fontSize + layout[i][0] * animSpeed + 1, hitOffY + layout[i][1] * animSpeed + 1, layout[i][2] * animSpeed - 1, layout[i][3] * animSpeed - 1,layout[i][4] != 1 && i != currentLevel ? 0xBB05BD : 0x1EAD01);
  }
  g.setColor(0xff00);
  for (int i = 0; i < collisionMap.length; i++) {
    // Maps a tile position into the room's pixels by multiplying before dividing. For example x
    // 10, tileWidth 16, room width 4, animSpeed 3 and mapCols 40 give 10*16*4*3/640 = 12 pixels
    // into the room.
    int rectX = fontSize + layout[currentLevel][0] * animSpeed + collisionMap[i][1] * tileWidth * layout[currentLevel][2] * animSpeed / (mapCols * tileWidth) - 1;
    int rectY = hitOffY + layout[currentLevel][1] * animSpeed + collisionMap[i][2] * tileHeight * layout[currentLevel][3] * animSpeed / (mapRows * tileHeight) + 2;
    // Minimum sizes of 3 by 2 keep small entries visible once scaled down.
    int rectW = Math.max(3, collisionMap[i][3] * tileWidth * layout[currentLevel][2] * animSpeed / (mapCols * tileWidth));
    int rectH = Math.max(2, collisionMap[i][4] * tileHeight * layout[currentLevel][3] * animSpeed / (mapRows * tileHeight));
    // Entries one tile high are widened and shifted up-right so they read as a line.
    if (collisionMap[i][4] == 1) {
      rectX += 2;
      rectY -= 2;
      rectW += 2;
    }
    g.fillRect(rectX, rectY, rectW, rectH);
  }
  // Two rings pulse out of step: this radius cycles 1 to 4, changing every third frame, and the
  // next cycles 0 to 2 every fourth frame. player.x is already in pixels, so only the room scale
  // is applied.
  int alpha = 1 + (frameCounter / 3 % 4);
  g.setColor(0xffff00);
  g.drawArc(fontSize + layout[currentLevel][0] * animSpeed + (player.x * layout[currentLevel][2] * animSpeed) / (mapCols * tileWidth) - alpha, hitOffY + layout[currentLevel][1] * animSpeed + (player.y * layout[currentLevel][3] * animSpeed) / (mapRows * tileHeight) - 2 - alpha, alpha * 2, alpha * 2, 0, 360);
  alpha = 0 + (frameCounter / 4 % 3);
  g.drawArc(fontSize + layout[currentLevel][0] * animSpeed + (player.x * layout[currentLevel][2] * animSpeed) / (mapCols * tileWidth) - alpha, hitOffY + layout[currentLevel][1] * animSpeed + (player.y * layout[currentLevel][3] * animSpeed) / (mapRows * tileHeight) - 2 - alpha, alpha * 2, alpha * 2, 0, 360);
  if (LEVELS == 0); 
  else if (LEVELS == 1) {
    // Shows the closed text when the target room is unflagged and is not the current room.
    if (layout[keyCodes[fireTimer]][4] == 0 && currentLevel != keyCodes[fireTimer]) ImageUtil.drawText(g, "\u041f\u043e\u0440\u0442\u0430\u043b: \u0417\u0430\u043a\u0440\u044b\u0442", 120, 230, 0x21, 0xffffff); else ImageUtil.drawText(g, "\u041f\u043e\u0440\u0442\u0430\u043b: \u041e\u0442\u043a\u0440\u044b\u0442", 120, 230, 0x21, 0xffffff);
    ImageUtil.drawText(g, "\u0412\u0432\u0435\u0440\u0445/\u0412\u043d\u0438\u0437 - \u0432\u044b\u0431\u043e\u0440 \u043f\u043e\u0440\u0442\u0430\u043b\u0430", 120, 248, 0x21, 0xffffff);
    ImageUtil.drawText(g, "5 - \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442\u0430\u0446\u0438\u044f", 120, 266, 0x21, 0xffffff);
  }
  ImageUtil.drawText(g, "0 - \u0432\u044b\u0445\u043e\u0434", 120, 314, 0x21, 0xffffff);
}

/**
 * Runs only while pendingAction is negative or in level 32.
 */
private void updateSprites(Graphics g) {
  if (pendingAction < 0 || currentLevel == 32) {
    if (enemySprites != null && enemySprites.size() > 0) {
      Sprite sprite = null;
      for (int i = 0; i < enemySprites.size(); i++) {
        sprite = (Sprite)enemySprites.elementAt(i);
        // Updates a sprite when both isVisibleX and isVisibleY are false, or when its type is 20
        // or more, passing the camera offset.
        if (!isVisibleX(sprite) && !isVisibleY(sprite) || sprite.type >= 20) {
          sprite.update(cameraX3, cameraY3);
        }
        // In level 32, on the first enemy, actors 3 to 5 are also updated; the size check keeps
        // index 5 in range.
        if (i == 0 && currentLevel == 32 && actors != null && actors.size() > 5) {
          sprite = null;
          for (int j = 3; j <= 5; j++) {
            sprite = (Sprite)actors.elementAt(j);
            sprite.update(cameraX3, cameraY3);
          }
        }
      }
    }
  }
}

/**
 * phase selects how each sprite updates: 1 uses a zero offset, 2 and 3 use the camera, 4 and 5
 * wait for countdown to reach zero, and 6 updates only once countdown is negative.
 */
private void updateSpriteStates() {
  if (activeSprites.size() == 0) return;
  Sprite sprite = null;
  for (int i = 0; i < activeSprites.size(); i++) {
    sprite = (Sprite)activeSprites.elementAt(i);
    switch (sprite.phase) {
      case 1:
      sprite.update(0, 0);
      break;
      case 2:
      case 3:
      sprite.update(cameraX3, cameraY3);
      break;
      case 4:
      case 5:
      if (sprite.countdown == 0) sprite.update(cameraX3, cameraY3);
      // countdown is floored at zero, so once it reaches zero a phase 4 or 5 sprite updates every
      // frame.
      sprite.countdown = (short)Math.max(0, sprite.countdown - 1);
      break;
      case 6:
      if (sprite.countdown < 0) sprite.update(cameraX3, cameraY3);
      break;
    }
  }
}

/**
 * Starts a vertical move at the given speed and clears the type 12 ride flag; enemies counts
 * frames spent at the clamped fall speed.
 */
private void resetMotion(int speed) {
  alignY = -1;
  enemies = 0;
  directionX = (byte)speed;
  hasShield = false;
}

/**
 * Returns true without moving when collideObjects reports a landing; otherwise moves by directionX
 * and applies gravity.
 */
private boolean stepFall(boolean keepState) {
  if (!keepState) player.setState(3);
  if (collideObjects(player)) return true;
  // Clamps the fall to a terminal speed of -cursorX + 2 and counts each clamped frame in enemies.
  if (directionX < -cursorX + 2) {
    directionX = (byte)(-cursorX + 2);
    enemies++;
  }
  player.y -= directionX;
  // Gravity is cursorY + 3 per frame; with cursorY 0 a speed of 5 moves up 5, then 2, then down 1.
  directionX -= cursorY + 3;
  return false;
}

/**
 * Moves up while directionX is not negative, slowing by cursorY each frame, and returns true once
 * speed turns negative so the caller can switch to stepFall.
 */
private boolean stepRise(boolean keepState, int state) {
  // consistency check on the encoded string table
  if (integrityCode != hashString(encodedStrings[2]) - keyOffset) return false;
  // When the check above fails, the method returns false and leaves the player unmoved.
  if (directionX >= 0) {
    if (!keepState) player.setState(state);
    player.y -= directionX;
    directionX -= cursorY;
    return false;
  }
  return true;
}


/**
 * Keeps x at least halfWidth from either map edge and y between 0 and 4 pixels above the map's
 * bottom.
 */
private void clampToBounds(Sprite sprite) {
  sprite.x = (short)Math.max(sprite.halfWidth, Math.min(sprite.x, mapCols * tileWidth - sprite.halfWidth));
  sprite.y = (short)Math.max(0, Math.min(sprite.y, mapRows * tileHeight - 4));
}

/**
 * Probes the tile at the sprite's foot, y plus size, with indices clamped so off-map positions use
 * edge tiles, and on a match snaps y to that tile row's top and sets groundType 0.
 */
private boolean hitSolidTile(Sprite sprite) {
  short[] solidTile;
  if ((solidTile = mapFloor[levelIndex]) != null && solidTile.length > 0) {
    int collisionX = sprite.x / tileWidth;
    int collisionY = (sprite.y + sprite.size) / tileHeight;
    collisionX = Math.max(0, Math.min(collisionX, mapCols - 1));
    collisionY = Math.max(0, Math.min(collisionY, mapRows - 1));
    for (int i = 0; i < solidTile.length; i++) {
      if (tileMap[collisionY][collisionX] == solidTile[i]) {
        sprite.y = (short)(collisionY * tileHeight);
        groundType = 0;
        return true;
      }
    }
  }
  return false;
}

/**
 * Solid tiles are tested first, then actors, then slopes; the first match decides the landing and
 * returns true.
 */
private boolean collideObjects(Sprite sprite) {
  Sprite object = null;
  if (hitSolidTile(sprite)) return true;
  if (actors != null && actors.size() > 0) {
    object = null;
    for (int i = 0; i < actors.size(); i++) {
      object = (Sprite)actors.elementAt(i);
      // Only subtype 0 of type 8 is landable; the sprite rests halfHeight above the actor's y.
      if (object.type == 8) {
        if (object.subType != 0) continue;
        if (ImageUtil.rectsOverlap(sprite.x, sprite.y, object.x + object.offsetX, object.y + object.offsetY, object.hitWidth, object.hitHeight)) {
          sprite.y = (short)(object.y - object.halfHeight);
          // charge is post-decremented, so the old value is compared: from 0 the first landing
          // leaves -1 and the next one triggers the actor.
          if (sprite.type == 7 && (sprite.subType == 0 || sprite.subType == 1 || sprite.subType == 5) && charge-- < 0) {
            object.trigger(1);
          }
          return true;
        }
        continue;
      } 
      if (object.type == 9) {
        if (ImageUtil.rectsOverlap(sprite.x, sprite.y, object.x + object.offsetX, object.y + object.offsetY, object.hitWidth, object.hitHeight)) {
          sprite.y = (short)(object.y - object.halfHeight);
          return true;
        }
        continue;
      } 
      if (object.type == 10) {
        if (ImageUtil.rectsOverlap(sprite.x, sprite.y, object.x + object.offsetX, object.y + object.offsetY, object.hitWidth, object.hitHeight)) {
          sprite.y = (short)(object.y - object.halfHeight);
          // Subtype 1 pushes the sprite left by half its size; any other non-zero subtype pushes
          // it right.
          if (object.subType != 0) sprite.x += object.subType == 1 ? -sprite.size / 2 : sprite.size / 2; 
          return true;
        }
        continue;
      } 
      if (object.type == 12) {
        // While riding this actor, the player is re-centred on it, plus hitboxY, before the
        // overlap test, so it moves with the actor.
        if (hasShield && riderIndex == i && sprite.type == 7) {
          sprite.x = (short)(object.x + object.offsetX + object.hitWidth / 2 + hitboxY);
          sprite.y = (short)(object.y + object.offsetY + 3);
        }
        if (!ImageUtil.rectsOverlap(sprite.x, sprite.y, object.x + object.offsetX, object.y + object.offsetY, object.hitWidth, object.hitHeight)) continue;
        // A new ride resets hitboxY, stores the actor's index and centres the player on it;
        // hasShield is set on any overlap.
        if (sprite.type == 7 && riderIndex != i) {
          hitboxY = 0;
          riderIndex = (byte)i;
          sprite.x = (short)(object.x + object.offsetX + object.hitWidth / 2);
          sprite.y = (short)(object.y + object.offsetY + 3);
        }
        hasShield = true;
        return true;
      }
      continue;
    }
  }
  // Subtype 10 of the player ignores slopes.
  if (sprite.type == 7 && sprite.subType == 10) return false;
  short[] jumpOverTiles;
  // For each slope entry, the sprite's row, the row above and the row below are tested in that
  // order. Negative entries set y to row*tileHeight + x%tileWidth with groundType 1, positive to
  // row*tileHeight + tileWidth - x%tileWidth with groundType 2. With tile size 16, x 37 and row 3
  // these give 53 and 59.
  if ((jumpOverTiles = mapItems[levelIndex]) != null && jumpOverTiles.length > 0) {
    int grabCheckX = sprite.x / tileWidth;
    int grabCheckY = sprite.y / tileHeight;
    grabCheckX = Math.max(0, Math.min(grabCheckX, mapCols - 1));
    grabCheckY = Math.max(0, Math.min(grabCheckY, mapRows - 1));
    int checkY = Math.max(0, Math.min(sprite.y / tileHeight - 1, mapRows - 1));
    int nextTileY = Math.max(0, Math.min(sprite.y / tileHeight + 1, mapRows - 1));
    for (int i = 0; i < jumpOverTiles.length; i++) {
      if (tileMap[grabCheckY][grabCheckX] == Math.abs(jumpOverTiles[i])) {
        int groundSnapY = sprite.x % tileWidth;
        if (jumpOverTiles[i] < 0) {
          sprite.y = (short)(grabCheckY * tileHeight + groundSnapY);
          groundType = 1;
          return true;
        }
        sprite.y = (short)(grabCheckY * tileHeight + tileWidth - groundSnapY);
        groundType = 2;
        return true;
      }
      if (tileMap[checkY][grabCheckX] == Math.abs(jumpOverTiles[i])) {
        int groundSnapY = sprite.x % tileWidth;
        if (jumpOverTiles[i] < 0) {
          sprite.y = (short)(checkY * tileHeight + groundSnapY);
          groundType = 1;
          return true;
        }
        sprite.y = (short)(checkY * tileHeight + tileWidth - groundSnapY);
        groundType = 2;
        return true;
      }
      if (tileMap[nextTileY][grabCheckX] == Math.abs(jumpOverTiles[i])) {
        int groundSnapY = sprite.x % tileWidth;
        if (jumpOverTiles[i] < 0) {
          sprite.y = (short)(nextTileY * tileHeight + groundSnapY);
          groundType = 1;
          return true;
        }
        sprite.y = (short)(nextTileY * tileHeight + tileWidth - groundSnapY);
        groundType = 2;
        return true;
      }
    }
  }
  return false;
}

private boolean checkOverTile(Sprite sprite) {
  short[] tiles;
  if ((tiles = mapTilesB[levelIndex]) != null && tiles.length > 0) {
    int i = sprite.x / tileWidth;
    int k = sprite.y / tileHeight;
    i = Math.max(0, Math.min(i, mapCols - 1));
    // Tests the cell two rows above the sprite's row, clamped into the map.
    k = Math.max(0, Math.min(k - 2, mapRows - 1));
    for (int m = 0; m < tiles.length; m++) {
      if (tileMap[k][i] == tiles[m]) return true;
    }
  }
  return false;
}

/**
 * Probes tiles at the sprite's front point in its row and one and two rows above, then actors of
 * types 2 and 9.
 */
private boolean checkHit(Sprite hitter, boolean addBlock, int facing) {
  short[] tiles;
  if ((tiles = mapTilesB[levelIndex]) != null && tiles.length > 0) {
    int[] frontPoint = getFrontPoint(hitter, facing);
    int p1X = frontPoint[0] / tileWidth;
    int p1Y = frontPoint[1] / tileHeight;
    p1X = Math.max(0, Math.min(p1X, mapCols - 1));
    p1Y = Math.max(0, Math.min(p1Y, mapRows - 1));
    int p2Y = Math.max(0, Math.min(p1Y - 1, mapRows - 1));
    int p3Y = Math.max(0, Math.min(p1Y - 2, mapRows - 1));
    // Player subtype 2 with no queued attack tests only the front point's own row.
    if (hitter.type == 7 && hitter.subType == 2 && !attackQueued) {
      for (int i = 0; i < tiles.length; i++) {
        if (tileMap[p1Y][p1X] == tiles[i]) {
          System.out.println("isHitTrue");
          return true;
        }
      }
    } else if (hitter.type == 7 && hitter.subType == 2 || hitter.subType == 3) {
      for (int j = 0; j < tiles.length; j++) {
        if (tileMap[p1Y][p1X] == tiles[j] || tileMap[p2Y][p1X] == tiles[j] || (addBlock && tileMap[p3Y][p1X] == tiles[j])) {
          System.out.println("isHitTrue");
          return true;
        }
      }
    } else {
      // Other sprites skip the foot row and test one row up, plus two rows up when addBlock is
      // set.
      for (int k = 0; k < tiles.length; k++) {
        if (tileMap[p2Y][p1X] == tiles[k] || (addBlock && tileMap[p3Y][p1X] == tiles[k])) {
          System.out.println("isHitTrue");
          return true;
        }
      }
    }
  }
  if (actors != null && actors.size() > 0) {
    Sprite sprite = null;
    for (int i = 0; i < actors.size(); i++) {
      sprite = (Sprite)actors.elementAt(i);
      if (!ImageUtil.isNearby(sprite.x, sprite.y, sprite.halfWidth, sprite.halfHeight));
      else {
        int[] frontPoint;
        switch (sprite.type) {
          case 2:
          if (sprite.subType == 2) continue;
          boolean checkB = true;
          // Type 2 actors block unless subtype 2, or subtype 1 once count reaches 3.
          if (sprite.subType == 1 && sprite.count >= 3) checkB = false;
          if (checkB) {
            frontPoint = getFrontPoint(hitter, facing);
            if (ImageUtil.rectsOverlap(frontPoint[0], frontPoint[1], sprite.x - sprite.halfWidth, sprite.y - sprite.halfHeight, 2 * sprite.halfWidth, 2 * sprite.halfHeight)) return true;
          } 
          break;
          case 9:
          if (sprite.subType == 2) continue;
          // Type 9 uses the player's front point lifted half a tile. Player subtype 1 pushes the
          // actor 3 pixels in its facing unless the tile at the actor's leading bottom edge is in
          // the tile list; a push sets hitDelay to 2, and true is returned either way.
          frontPoint = getFrontPoint(player, facing);
          if (!ImageUtil.rectsOverlap(frontPoint[0], frontPoint[1] - tileHeight / 2, sprite.x + sprite.offsetX, sprite.y + sprite.offsetY, sprite.hitWidth, sprite.hitHeight)) continue;
          if (player.subType == 1) {
            boolean movePlayer = true;
            if (tiles != null && tiles.length > 0) {
              for (int j = 0; j < tiles.length; j++) {
                int row = Math.max(0, Math.min((sprite.y + sprite.offsetY + sprite.hitHeight - tileHeight / 2) / tileHeight, mapRows - 1));
                int col = Math.max(0, Math.min((player.facing == 2 ? sprite.x + sprite.offsetX : sprite.x + sprite.offsetX + sprite.hitWidth) / tileWidth, mapCols - 1));
                if (tileMap[row][col] == tiles[j]) {
                  movePlayer = false;
                  break;
                }
              }
            }
            if (movePlayer) {
              moveSprite(sprite, player.facing, 3);
              player.hitDelay = 2;
            }
          } 
          return true;
          default:
          continue;
        }
      }
    }
  }
  return false;
}

/**
 * Facing 2 gives a point left of the sprite and 5 one to its right, size plus halfWidth away at
 * the sprite's y; every other facing returns null.
 */
private static int[] getFrontPoint(Sprite sprite, int facing) {
  switch (facing) {
    case 2:
    return new int[] { sprite.x - sprite.size - sprite.halfWidth, sprite.y };
    case 5:
    return new int[] { sprite.x + sprite.size + sprite.halfWidth, sprite.y };
    case 1:
    case 3:
    case 4:
    case 6:
    case 7:
    case 8:
    case 9:
  }
  return null;
}

/**
 * Direction 2 moves left, 5 right, 1 up and 6 down; other values leave the sprite in place.
 */
private static void moveSprite(Sprite sprite, int dir, int distance) {
  switch (dir) {
    case 2:
    sprite.x -= distance;
    break;
    case 5:
    sprite.x += distance;
    break;
    case 1:
    sprite.y -= distance;
    break;
    case 6:
    sprite.y += distance;
    break;
    case 3:
    case 4:
    case 7:
    case 8:
    case 9:
    break;
  } 
}
}
