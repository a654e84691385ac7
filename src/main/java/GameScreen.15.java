import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
   private int tick;
   private byte mode;
   private String[] messages;
   private String[] labels;
   private boolean paused;
   private byte phase;
   private String[] dialogLines;
   private short boxWidth;
   private short bonusScore;
   private byte lives;
   private short areaId;
   private Game game;
   private Thread gameThread;
   private int frame;
   private long startTime;
   private long lastTick;
   private byte counter;
   private byte level;
   private Image background;
   private Vector[] spriteLists;
   private Vector[] altItemLists;
   private Sprite focusSprite;
   private byte flagO;
   private byte flagP;
   private byte bombs;
   private byte flagS;
   private byte actionCount;
   private byte actualResult;
   private byte[][] menuEnabled;
   private byte cooldown;
   private byte exitMode;
   private byte scrollOffset2;
   private byte fadeLevel2;
   private byte cursorMode;
   private byte difficulty;
   private Image[] hudIcons;
   private Image[] pageImages;
   private Image[] bulletImages;
   Sprite player;
   private boolean busy;
   private byte attackSlot;
   private byte defenseLevel;
   private boolean cutsceneDone;
   private byte[] slots;
   private boolean airborne;
   private byte flagV2;
   private Vector effects;
   private Sprite boss;
   private Sprite buttonSprite;
   private Sprite bossTarget;
   private Sprite activeSkill;
   private Vector effects2;
   private Sprite auxActor;
   private Sprite effectSprite;
   private Vector activeSprites;
   private short tileWidth;
   private short tileHeight;
   private Sprite cgSprite;
   private Sprite panelJ;
   private DataInputStream dataStream;
   private boolean cleared;
   private int currentLevelIndex;
   byte critPercent;
   private boolean dying;
   private int combo;
   private int cgId;
   private int[] flags;
   private boolean autoTarget;
   private int[] chainCounts;
   private short[][] itemData;
   private short[][] groundTiles;
   private short[][] ladderTiles;
   private short[][] areaFlags;
   private short[][] animA;
   private short[][] animB;
   private short[][] animC;
   private short[][] animD;
   private short[][] animE;
   private short areaIndex;
   private short backgroundId;
   private short dogX;
   private short backId;
   private short lastCheckpoint;
   private short heroX;
   private short ballX;
   private short ballY;
   private short[][] portalMarks;
   private Vector enemies;
   private short[][] enemySpawns;
   private short[][][] frameTilesA;
   private Vector bullets;
   private Vector allies;
   private Vector bullets2;
   private short[][][] altLayerMaps;
   private short coinX;
   private short coinY;
   private short exitX;
   private short exitY;
   private short deltaX;
   private short deltaY;
   private short gemX;
   private short heroXP;
   private short heroGold;
   private boolean askTeleport;
   private byte[] order;
   private byte[] loadBytes;
   private String dialogText;
   private String[] dialogOptions;
   private boolean dialogOpen;
   private byte dialogResult;
   private short dialogTimer;
   private boolean confirmPending;
   private short mapCols;
   private short mapRows;
   private byte[][] activeLayer;
   private byte[][] backLayer;
   public static int cameraX2;
   public static int cameraY2;
   private static int savedCameraX;
   private static int savedCameraY;
   private boolean flagN4;
   private boolean autoFire;
   private boolean bufferReady;
   private static String[] strings;
   private static long keyOffset;
   private int checkResult;
   private static int check4 = 389218672;
   private static long keyF = -1710967897L;
   private static int keyG = 3173054;

   /**
    * Reads must follow the file order exactly; altItemLists must have at least as many lists as
    * the count read.
    */
   private void loadAnimations() {
      try {
         this.dataStream = GfxUtil.openResource("/ani/pro_60.bin");
         this.animA = GfxUtil.readShortMatrix(this.dataStream);
         this.animB = GfxUtil.readShortMatrix(this.dataStream);
         this.animC = GfxUtil.readShortMatrix(this.dataStream);
         this.animD = GfxUtil.readShortMatrix(this.dataStream);
         this.animE = GfxUtil.readJaggedShortMatrix(this.dataStream);
         short count = this.dataStream.readShort();

         for(int i = 0; i < count; ++i) {
            short[][] rows = GfxUtil.readShortMatrix(this.dataStream);

            for(int j = 0; j < rows.length; ++j) {
               this.altItemLists[i].addElement(rows[j]);
            }
         }

         this.dataStream.close();
         this.dataStream = null;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void unloadScene() {
      int i;
      // guard value check; nothing is released when it fails
      if(keyF != decodeString(strings[5]) - keyOffset) {
         return;
      }

      GfxUtil.clearExcept(GfxUtil.images, (byte[])null);
      GfxUtil.clearExcept(GfxUtil.animations, (byte[])null);
      this.releaseResources(true, true);
      this.releaseResources(true, false);
      this.player = null;
      this.messages = null;
      this.paused = false;
      this.phase = 0;
      this.dialogLines = null;
      this.portalMarks = null;
      this.itemData = null;
      this.groundTiles = null;
      this.ladderTiles = null;
      this.areaFlags = null;
      this.animA = null;
      this.animB = null;
      this.animC = null;
      this.animD = null;
      this.animE = null;
      this.cgSprite = null;
      this.panelJ = null;
      this.dogX = -1;
      GfxUtil.clearExcept(this.hudIcons, (byte[])null);
      this.hudIcons = null;
      GfxUtil.clearExcept(this.pageImages, (byte[])null);
      this.pageImages = null;
      GfxUtil.clearExcept(this.bulletImages, (byte[])null);
      this.bulletImages = null;
      if(this.effects != null) {
         this.effects.removeAllElements();
         this.effects = null;
      }

      if(this.slots != null) {
         this.slots = null;
      }

      this.allies.removeAllElements();
      this.frameTilesA = null;
      this.altLayerMaps = null;
      this.bullets.removeAllElements();
      this.enemies.removeAllElements();
      this.activeSprites.removeAllElements();
      this.enemySpawns = null;
      this.boss = null;
      this.bossTarget = null;
      this.activeSkill = null;
      this.effects2.removeAllElements();
      this.buttonSprite = null;
      this.auxActor = null;
      this.effectSprite = null;

      // cgId is -1 afterwards, meaning no scene graphics are held.
      clearScene(this.cgId);
      this.cgId = -1;
      if(this.spriteLists != null) {
         for(i = 0; i < this.spriteLists.length; ++i) {
            this.spriteLists[i].removeAllElements();
            this.spriteLists[i] = null;
         }

         this.spriteLists = null;
      }

      if(this.altItemLists != null) {
         for(i = 0; i < this.altItemLists.length; ++i) {
            this.altItemLists[i].removeAllElements();
            this.altItemLists[i] = null;
         }

         this.altItemLists = null;
      }

      this.autoTarget = false;
      this.busy = false;
   }

   private void enterArea(int area, int direction, int tileX, int tileY) {
      this.critPercent = 0;
      this.dying = false;
      // ballY keeps the previous area before ballX is overwritten further down.
      this.ballY = this.ballX;
      this.bufferReady = true;
      this.auxActor = null;
      GfxUtil.currentImage = null;
      GfxUtil.phaseState = 0;
      GfxUtil.active = false;
      this.cleared = false;
      this.cutsceneDone = false;
      this.busy = false;
      this.askTeleport = true;
      this.flagV2 = -1;
      this.airborne = false;
      this.combo = 0;
      this.autoTarget = false;
      this.chainCounts = null;
      // ballX still holds the area being left, so this marks the old area and the cleanup below
      // indexes its trap list.
      if(this.ballX != area) {
         this.areaFlags[this.ballX][4] = 1;
      }

      this.effects.removeAllElements();
      this.activeSprites.removeAllElements();
      int i;
      if(this.enemySpawns != null) {
         for(i = 0; i < this.enemySpawns.length; ++i) {
            // Must match the animation id formula in loadScene so every animation loaded there is
            // unloaded here: id 3 gives 12, id 102 gives 22.
            int animId = (this.enemySpawns[i][0] < 100?9:20) + this.enemySpawns[i][0] % 100;
            System.out.println(new StringBuffer().append("delAni_").append((String)(this.enemySpawns[i][0] >= 100?"boss":"enemy")).append(i).append("=").append(9 + this.enemySpawns[i][0]).toString());
            unloadAnimation(animId);
         }

         this.enemySpawns = null;
      }

      this.enemies.removeAllElements();
      // Item images 20, 21 and 23 are kept across area changes; all other item images are dropped.
      GfxUtil.clearExcept(this.bulletImages, new byte[]{(byte)20, (byte)21, (byte)23});
      if(this.altLayerMaps != null && this.altLayerMaps[this.ballX] != null) {
         for(i = 0; i < this.altLayerMaps[this.ballX].length; ++i) {
            unloadAnimation(26 + this.altLayerMaps[this.ballX][i][8]);
         }
      }

      this.allies.removeAllElements();
      if(this.bullets2 != null && this.bullets2.size() > 0) {
         unloadAnimation(26);

         for(i = 0; i < this.bullets2.size(); ++i) {
            ((Vector)this.bullets2.elementAt(i)).removeAllElements();
         }
      }

      this.bullets2.removeAllElements();
      this.bullets.removeAllElements();
      if(GfxUtil.images[17] == null) {
         GfxUtil.images[17] = GfxUtil.loadImage("/ani/a17.png");
      }

      loadScene(area);
      // Entry point is the tile's horizontal centre and top edge; with 16-pixel tiles, tile (3, 2)
      // gives (56, 32).
      int x = tileX * this.tileWidth + this.tileWidth / 2;
      int y = tileY * this.tileHeight;
      this.player.setDirection(direction);
      this.player.setPosition(x, y);
      this.clampPosition(this.player);
      // Places the camera so the player sits heroXP from the left and heroGold above the bottom of
      // the 176-pixel view.
      this.clampCamera(this.player.x - this.heroXP, this.player.y - (176 - this.heroGold));
      this.deltaX = 0;
      this.deltaY = 0;
      // exitX/exitY are the reference that followTarget measures its next step from.
      this.exitX = this.player.x;
      this.exitY = this.player.y;
      // Updated only after the old-area cleanup above, which must still see the old index.
      this.ballX = (short)area;
      short current = this.ballX;
      // These areas request track 0; 7, 24, 32, 41 and 49 request track 3 until their flag at
      // index 4 is set; every other area picks music by level.
      if(current != 3 && current != 5 && current != 23 && current != 19 && current != 31 && current != 40 && current != 45 && current != 46 && current != 50 && current != 51 && current != 52) {
         if(current != 7 && current != 24 && current != 32 && current != 41 && current != 49 || this.areaFlags[this.ballX][4] != 0) {
            this.playMusicForLevel(current, 5);
         } else {
            this.requestMusic(3, 5, false);
         }
      } else {
         this.requestMusic(0, 3, false);
      }

      // Mode 0 leaves the camera still until followTarget sets a mode.
      this.gemX = 0;
   }

   /**
    * Groups are not in tile set order; 3 and 4 map to 1 while 1 and 2 map to 2.
    */
   private static int groupOfTile(int tileSet) {
      switch(tileSet) {
      case 0:
         return 0;
      case 1:
      case 2:
         return 2;
      case 3:
      case 4:
         return 1;
      case 5:
         return 3;
      case 6:
      case 7:
         return 4;
      default:
         return -1;
      }
   }

   private void loadScene(int area) {
      // Old tile set ids are kept so the header just read can be compared to decide whether tiles
      // must reload.
      short oldTileSet = this.dogX;
      short oldBackTileSet = this.lastCheckpoint;
      // Cleared first so a failed read leaves no spawns from the previous scene.
      this.enemySpawns = null;
      short[][] items = null;
      short[][] traps = null;

      try {
         this.dataStream = GfxUtil.openResource(new StringBuffer().append("/map/sc").append(area).append(".bin").toString());
         this.dogX = this.dataStream.readShort();
         this.backgroundId = this.dataStream.readShort();
         this.heroX = this.dataStream.readShort();
         this.portalMarks = GfxUtil.readShortMatrix(this.dataStream);
         boolean hasOptionalBlock = this.dataStream.readBoolean();
         // The length is read even when no block follows, so the header layout is fixed.
         long blockLength = this.dataStream.readLong();
         // on difficulty 0 the optional block is skipped
         if(this.difficulty == 0 && hasOptionalBlock) {
            this.dataStream.skip(blockLength);
         }

         this.enemySpawns = GfxUtil.readShortMatrix(this.dataStream);
         items = GfxUtil.readShortMatrix(this.dataStream);
         traps = GfxUtil.readShortMatrix(this.dataStream);
         this.dataStream.close();
         this.dataStream = null;
      } catch (Exception e) {
      }

      // The back tile set always follows the front one, so both change together.
      this.lastCheckpoint = this.dogX;
      this.backId = this.backgroundId;
      boolean tileSetChanged = this.dogX != oldTileSet;
      this.releaseResources(tileSetChanged, false);
      // Background ids >= 100, 24 and 32 load no front map; the back load then points activeLayer
      // at the back layer.
      if(this.backgroundId < 100 && this.backgroundId != 24 && this.backgroundId != 32) {
         this.loadMapFiles(this.backgroundId, this.dogX, tileSetChanged, false);
      }

      boolean backTileSetChanged = this.lastCheckpoint != oldBackTileSet;
      this.releaseResources(backTileSetChanged, true);
      if(this.backId != 48) {
         this.loadMapFiles(this.backId, this.lastCheckpoint, backTileSetChanged, true);
      }

      // Group -1 from an unknown old tile set always differs, so the title image shows after an
      // unload.
      int group = groupOfTile(this.dogX);
      if(this.dogX <= 7 && group != groupOfTile(oldTileSet)) {
         Image image = GfxUtil.loadImage(new StringBuffer().append("/sn").append(group).append(".png").toString());
         if(image != null) {
            // Centred horizontally: a 96-pixel image starts at (176 - 96) / 2 = 40.
            GfxUtil.startTransition(image, image.getWidth(), 15, image.getHeight() / 2, 0, (176 - image.getWidth()) / 2, 2 * this.tileHeight, 15, 3);
         }
      }

      if(this.enemySpawns != null) {
         for(int i = 0; i < this.enemySpawns.length; ++i) {
            int animId;
            // A spawn is loaded only if all three hold. In area 6, spawn id 2 (9 + id == 11) is
            // never loaded. heroX from the scene header decides entries whose column 1 is 100: 0
            // drops them; -1 drops them unless flags[4] is 1 or slot 3 is held, and then keeps
            // only column 1 >= 100; -2 keeps them only when flags[4] is 1 or slot 3 is held; other
            // values keep everything. Boss animations (id >= 20) are skipped once
            // areaFlags[area][4] is 1.
            if((area != 6 || this.enemySpawns[i][0] + 9 != 11) && (this.heroX == 0?this.enemySpawns[i][1] != 100:(this.heroX == -1?(this.flags[4] != 1 && !containsSlot(3)?this.enemySpawns[i][1] != 100:this.enemySpawns[i][1] >= 100):this.heroX != -2 || this.flags[4] == 1 || containsSlot(3) || this.enemySpawns[i][1] != 100)) && ((animId = (this.enemySpawns[i][0] < 100?9:20) + this.enemySpawns[i][0] % 100) < 20 || this.areaFlags[area][4] != 1)) {
               System.out.println(new StringBuffer().append("loadAni_").append((String)(this.enemySpawns[i][0] >= 100?"boss":"enemy")).append(i).append("=").append(9 + this.enemySpawns[i][0]).toString());
               loadAnimation(animId);
               if(this.enemySpawns[i][1] >= 0) {
                  // Column 1 of 100 is created as 2; negative column 1 loads the animation without
                  // adding a sprite.
                  Sprite enemy = createEnemySprite(new short[]{(short)animId, this.enemySpawns[i][1] == 100?2:this.enemySpawns[i][1], this.enemySpawns[i][4], (short)(this.enemySpawns[i][2] * this.tileWidth + this.tileWidth / 2), (short)(this.enemySpawns[i][3] * this.tileHeight), 0});
                  this.enemies.addElement(enemy);
                  if(enemy.kind == 20) {
                     loadAnimation(43);
                     this.auxActor = createSprite(new short[]{43, 5, 0, 0, 0, 0});
                  }
               }
            }
         }
      }

      if(items != null) {
         for(int i = 0; i < items.length; ++i) {
            // Item 22 uses item 18's image and id.
            if(items[i][0] == 22) {
               items[i][0] = 18;
            }

            // Tile coordinates become pixels in place; item ids must stay below
            // bulletImages.length.
            items[i][2] = (short)(items[i][2] * this.tileWidth + this.tileWidth / 2);
            items[i][3] = (short)(items[i][3] * this.tileHeight);
            if(this.bulletImages[items[i][0]] == null) {
               this.bulletImages[items[i][0]] = GfxUtil.loadImage(new StringBuffer().append("/item/itm").append(items[i][0]).append(".png").toString());
            }
         }

         // Stored only on the first visit; later visits keep the stored array and its state.
         if(this.frameTilesA[area] == null) {
            this.frameTilesA[area] = items;
         }
      }

      if(traps != null) {
         // Same for traps: the first visit's array is reused, so changes made to it persist across
         // visits.
         if(this.altLayerMaps[area] == null) {
            this.altLayerMaps[area] = traps;
         }

         for(int i = 0; i < this.altLayerMaps[area].length; ++i) {
            // Difficulty 0 skips entries 1 and 4 of area 11; difficulty 1 skips entries 2 and 6.
            if((this.difficulty != 0 || area != 11 || i != 1 && i != 4) && (this.difficulty != 1 || area != 11 || i != 2 && i != 6)) {
               int animId = 26 + this.altLayerMaps[area][i][8];
               loadAnimation(animId);
               short trapType = this.altLayerMaps[area][i][0];
               // Types 0, 1, 3, 4, 5 and 11 become a group of parts in bullets2; every other type
               // is one sprite in allies.
               if(trapType != 0 && trapType != 1 && trapType != 3 && trapType != 4 && trapType != 5 && trapType != 11) {
                  Sprite trap = createSprite(new short[]{(short)animId, this.altLayerMaps[area][i][1], trapType != 15 && trapType != 12 && trapType != 13?this.altLayerMaps[area][i][4]:0, (short)(this.altLayerMaps[area][i][2] * this.tileWidth + this.tileWidth / 2), (short)(this.altLayerMaps[area][i][3] * this.tileHeight), 0});
                  trap.kind = (byte)trapType;
                  trap.span = this.altLayerMaps[area][i][6];
                  trap.trapValue = this.altLayerMaps[area][i][7];
                  trap.orientation = this.altLayerMaps[area][i][5];
                  if(trapType != 12 && trapType != 13) {
                     if(trapType == 15) {
                        trap.groupTime = this.altLayerMaps[area][i][4];
                        trap.width = 18;
                        trap.height = 18;
                     } else if(trapType == 2 && area > 0 && (trap.areaRef < 0?this.areaFlags[Math.abs(trap.areaRef)][4] == 1:this.areaFlags[area][4] == 1)) {
                        continue;
                     }
                  } else {
                     trap.groupTime = this.altLayerMaps[area][i][4];
                     trap.width = 20;
                     trap.height = 20;
                     // Types 12 and 13 sit half a tile higher; baseY keeps that resting height.
                     trap.y -= this.tileHeight / 2;
                     trap.baseY = trap.y;
                  }

                  this.allies.addElement(trap);
               } else {
                  Vector group2 = new Vector();

                  // Part count is column 6 / column 4 with integer division; column 4 must not be
                  // 0. Span 64 with size 16 gives 4 parts.
                  for(int j = 0; j < this.altLayerMaps[area][i][6] / this.altLayerMaps[area][i][4]; ++j) {
                     // Parts run leftwards from the tile's left edge: tile column 10, 16-pixel
                     // tiles, size 16 give x = 152, 136, and so on.
                     Sprite part = createSprite(new short[]{(short)animId, 5, 0, (short)(this.altLayerMaps[area][i][2] * this.tileWidth - this.altLayerMaps[area][i][4] - j * this.altLayerMaps[area][i][4] + this.altLayerMaps[area][i][4] / 2), (short)(this.altLayerMaps[area][i][3] * this.tileHeight), 0});
                     part.kind = (byte)trapType;
                     part.span = this.altLayerMaps[area][i][4];
                     part.trapValue = this.altLayerMaps[area][i][7];
                     part.orientation = this.altLayerMaps[area][i][5];
                     // Each part's timing is offset by j times column 1, so the group animates in
                     // sequence.
                     part.groupOffset = (short)(j * this.altLayerMaps[area][i][1]);
                     part.groupTime = this.altLayerMaps[area][i][1];
                     System.out.println(new StringBuffer().append("actor.groupTTime=").append(part.groupTime).toString());
                     // vertical groups are stacked downwards from the tile
                     if(trapType == 11 && (part.orientation == 1 || part.orientation == 2)) {
                        part.x = (short)(this.altLayerMaps[area][i][2] * this.tileWidth);
                        part.y = (short)(this.altLayerMaps[area][i][3] * this.tileHeight + j * this.altLayerMaps[area][i][4]);
                     }

                     group2.addElement(part);
                  }

                  this.bullets2.addElement(group2);
               }
            }
         }
      }

      this.areaIndex = (short)area;
   }

   private void checkTileEvents() {
      // In area 7 portals stay inactive until flags[3] is set.
      if(this.ballX == 7 && this.flags[3] == 0) {
         return;
      }

      // Portals are disabled while the first enemy is kind 20.
      if(this.enemies != null && this.enemies.size() > 0 && ((Sprite)this.enemies.elementAt(0)).kind == 20) {
         return;
      }

      int half = this.tileWidth / 2;

      for(int i = 0; i < this.portalMarks.length; ++i) {
         // Type 5 covers the right half of its tile and type 6 the lower half; types 2 and 5 are
         // half a tile wide and types 1 and 6 half a tile high. A portal only fires when
         // player.areaRef equals its type.
         int left = this.portalMarks[i][0] == 5?this.portalMarks[i][1] * this.tileWidth + (this.tileWidth - half):this.portalMarks[i][1] * this.tileWidth;
         int top = this.portalMarks[i][0] == 6?this.portalMarks[i][2] * this.tileHeight + (this.tileHeight - half):this.portalMarks[i][2] * this.tileHeight;
         int width = this.portalMarks[i][0] != 2 && this.portalMarks[i][0] != 5?this.portalMarks[i][3] * this.tileWidth:half;
         int height = this.portalMarks[i][0] != 6 && this.portalMarks[i][0] != 1?this.portalMarks[i][4] * this.tileHeight:half;
         if(this.player.areaRef == this.portalMarks[i][0] && GfxUtil.pointInRect(this.player.x, this.player.y, left, top, width, height)) {
            this.startAnimation();
            // Returns right after, because portalMarks now belongs to the new scene.
            this.enterArea(this.portalMarks[i][5], this.portalMarks[i][6], this.portalMarks[i][7], this.portalMarks[i][8]);
            this.stopAnimation();
            return;
         }
      }

   }

   /**
    * Shares the saved position with pushShake; mixing the two overwrites the first saved position.
    */
   private void pushCamera() {
      this.autoFire = true;
      savedCameraX = cameraX2;
      savedCameraY = cameraY2;
   }

   private void popCamera() {
      if(this.autoFire) {
         this.autoFire = false;
         cameraX2 = savedCameraX;
         cameraY2 = savedCameraY;
      }
   }

   private void pushShake() {
      // guard value check; nothing is saved when it fails
      if(keyG != decodeString(strings[6]) - keyOffset) {
         return;
      }

      this.flagN4 = true;
      savedCameraX = cameraX2;
      savedCameraY = cameraY2;
   }

   /**
    * Restores even if no shake was pushed.
    */
   private void popShake() {
      this.flagN4 = false;
      cameraX2 = savedCameraX;
      cameraY2 = savedCameraY;
   }

   /**
    * Mode -1 pans toward a fixed point; followTarget is ignored until resetScroll sets mode 0.
    */
   private void setCameraTarget(int targetX, int targetY, int stepX, int stepY) {
      this.deltaX = (short)stepX;
      this.deltaY = (short)stepY;
      this.coinX = (short)targetX;
      this.coinY = (short)targetY;
      this.gemX = -1;
      this.updateCamera();
   }

   private void resetScroll() {
      this.gemX = 0;
   }

   /**
    * followMode 0 only moves the target; a non-zero mode also records the step from the last
    * target.
    */
   private void followTarget(int targetX, int targetY, int followMode) {
      if(this.gemX == -1) {
         return;
      }

      if(followMode != 0) {
         this.deltaX = (short)(targetX - this.exitX);
         this.deltaY = (short)(targetY - this.exitY);
         this.gemX = (short)followMode;
         this.exitX = (short)targetX;
         this.exitY = (short)targetY;
      }

      this.coinX = (short)targetX;
      this.coinY = (short)targetY;
      this.updateCamera();
   }

   private void clampCamera(int x, int y) {
      // 176 is the view size; a 20-column map of 16-pixel tiles caps x at 144, and maps smaller
      // than the view pin to 0.
      cameraX2 = Math.max(0, Math.min(x, this.mapCols * this.tileWidth - 176));
      cameraY2 = Math.max(0, Math.min(y, this.mapRows * this.tileHeight - 176));
   }

   private void updateCamera() {
      // guard value check; the camera does not move when it fails
      if(check4 != decodeString(strings[4]) - keyOffset) {
         return;
      }

      if(this.gemX == -1) {
         // Pans by the step only when the view centre (88) is more than 8 pixels from the target.
         if(cameraX2 + 88 < this.coinX - 8) {
            cameraX2 += this.deltaX;
         }

         if(cameraX2 + 88 > this.coinX + 8) {
            cameraX2 -= this.deltaX;
         }

         if(cameraY2 + 88 < this.coinY - 8) {
            cameraY2 += this.deltaY;
         }

         if(cameraY2 + 88 > this.coinY + 8) {
            cameraY2 -= this.deltaY;
         }
      } else if(this.gemX != 0) {
         if(this.coinX >= cameraX2 + this.heroXP || this.coinX <= cameraX2 + 176 - this.heroXP) {
            cameraX2 += this.deltaX;
         }

         if(this.deltaY < 0 && this.coinY <= cameraY2 + this.heroGold || this.deltaY > 0 && this.coinY >= cameraY2 + 220 - 44 - this.heroGold) {
            cameraY2 += this.deltaY;
         }

         // Mode 5 eases 8 pixels at a time to keep the target heroXP from the left edge; within 4
         // pixels it stops.
         if(this.gemX == 5) {
            if(cameraX2 + this.heroXP > this.coinX + 4) {
               cameraX2 -= 8;
            } else if(cameraX2 + this.heroXP < this.coinX - 4) {
               cameraX2 += 8;
            }
         }

         if(this.gemX == 2) {
            if(cameraX2 + 176 - this.heroXP > this.coinX + 4) {
               cameraX2 -= 8;
            } else if(cameraX2 + 176 - this.heroXP < this.coinX - 4) {
               cameraX2 += 8;
            }
         }

         // Vertical easing is off in modes 1 and 6 and while a vertical step is set; 220 - 44 is
         // the 176-pixel view.
         if(this.gemX != 1 && this.gemX != 6 && this.deltaY == 0) {
            if(cameraY2 + 220 - 44 - this.heroGold > this.coinY + 4) {
               cameraY2 -= 8;
            } else if(cameraY2 + 220 - 44 - this.heroGold < this.coinY - 4) {
               cameraY2 += 8;
            }
         }
      }

      this.clampCamera(cameraX2, cameraY2);
      // Shake is added after clamping, so it may move past the map edge by a few pixels.
      if(this.flagN4) {
         cameraY2 += this.frame % 2 == 0?0:2;
      }

      if(this.autoFire) {
         cameraY2 += this.frame % 2 == 0?-1:5;
      }

   }

   private void loadMapFiles(int mapId, int tileSetId, boolean reloadTiles, boolean back) {
      if(!back) {
         // Slots 1 and 0 hold the front map and tiles, 4 and 3 the back ones; tiles reload only on
         // a tile set change.
         this.loadResource(1, new StringBuffer().append("/map/").append(mapId).append(".map").toString());
         if(reloadTiles) {
            this.loadResource(0, new StringBuffer().append("/map/").append(tileSetId).append(".mtp").toString());
         }
      } else {
         this.loadResource(4, new StringBuffer().append("/map/back/").append(mapId).append(".map").toString());
         if(reloadTiles) {
            this.loadResource(3, new StringBuffer().append("/map/back/").append(tileSetId).append(".mtp").toString());
         }

         if(mapId >= 100 || mapId == 24 || mapId == 32) {
            this.activeLayer = this.backLayer;
         }
      }

   }

   private void checkTeleportPrompts() {
      // Asked once per area entry; enterArea sets the flag again.
      if(this.askTeleport) {
         int found = 0;

         for(int i = 0; i < this.order.length; ++i) {
            if(this.ballX == this.order[i]) {
               found = 1;
               break;
            }
         }

         // Fires only within half a tile of the map's horizontal centre. The teleport prompt is
         // checked before the save prompt.
         if(found != 0 && isNear(this.player.x, this.mapCols * this.tileWidth / 2, this.tileWidth / 2)) {
            this.openDialog(1, "Teleportation?", "\u0414\u0430", "\u041d\u0435\u0442");
            this.askTeleport = false;
            return;
         }

         for(int i = 0; i < this.loadBytes.length; ++i) {
            if(this.ballX == this.loadBytes[i]) {
               found = 1;
               break;
            }
         }

         if(found != 0 && isNear(this.player.x, this.mapCols * this.tileWidth / 2, this.tileWidth / 2)) {
            this.openDialog(0, "Save?", "\u0414\u0430", "\u041d\u0435\u0442");
            this.askTeleport = false;
            return;
         }
      }

   }

   private void openDialog(int result, String dialogText, String yesLabel, String noLabel) {
      // Ignored while a dialog is open, so the first request wins.
      if(this.dialogOpen) {
         return;
      }

      this.dialogText = dialogText;
      this.dialogOptions[0] = yesLabel;
      this.dialogOptions[1] = noLabel;
      this.dialogOpen = true;
      this.dialogResult = (byte)result;
      this.dialogTimer = 88;
      this.confirmPending = false;
   }

}
