import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
   private byte mode;
   private byte pageIndex;
   private String[] messages;
   private String[] labels;
   private boolean paused;
   private byte phase;
   private short bonusScore;
   private Game game;
   private byte difficulty2;
   private byte combo3;
   private byte counter;
   private byte ammo3;
   private byte animLimit;
   private Image background;
   private Vector[] spriteLists;
   private Vector[] altItemLists;
   private Sprite focusSprite;
   private byte menuCursor;
   private byte menuTop;
   private byte currentGroup;
   private byte bombs;
   private byte selectedSlot;
   private String[][] actionLabels;
   private byte exitMode;
   private byte scrollOffset2;
   private byte fadeLevel2;
   private Image[] hudIcons;
   private Image[] pageImages;
   private Image[] bulletImages;
   Sprite player;
   private byte playerStamina;
   private byte playerAttack;
   private byte playerDefense;
   private byte direction;
   private boolean cutsceneDone;
   private byte facing;
   private byte[] slots;
   private Vector effects;
   private Sprite boss;
   private Sprite buttonSprite;
   private Sprite bossTarget;
   private Sprite activeSkill;
   private Sprite effectSprite;
   private short tileWidth;
   private short tileHeight;
   private boolean bgmPlaying;
   private Sprite cgSprite;
   private DataInputStream dataStream;
   private int cgId;
   private Vector entities;
   private int[] flags;
   private int cameraX;
   private int cameraY;
   private boolean autoTarget;
   private int[] chainCounts;
   private int effectDuration;
   private int effectTicks;
   private short layerCount;
   private short[][] itemData;
   private short[][] groundTiles;
   private short[][] ladderTiles;
   private short[][] areaFlags;
   private short[][] unitStats;
   private short dogX;
   private short lastCheckpoint;
   private short ballX;
   private Vector enemies;
   private short[][][] layerTiles;
   private short[][][] altLayerMaps;
   private boolean askTeleport;
   private byte attackPhase;
   private boolean stateChangeBlocked;
   private short mapCols;
   private short mapRows;
   public static int cameraX2;
   public static int cameraY2;
   private boolean menuOpen;
   private boolean autoFire;
   private Image backBuffer;
   private boolean bufferReady;

   // Runs one tick of the active cutscene; cameraX holds the cutscene's current step.
   private void updateScene() {
      // A negative cgId means no cutscene is running.
      if (this.cgId < 0) {
         return;
      } else {
         boolean finished = false;
         switch (this.cgId) {
            case 0:
            case 7:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
               if (this.cgId == 14) {
                  // Scene 14 re-aims the camera on every tick, paused or not.
                  this.setCameraTarget(1 * this.tileWidth + this.tileWidth / 2, 15 * this.tileHeight, this.tileWidth / 2, this.tileHeight / 2);
               }

               if (!this.paused) {
                  finished = true;
                  if (this.cgId == 14) {
                     this.resetScroll();
                  } else if (this.cgId >= 16) {
                     // Scenes 16 and above schedule the follow effect with animation 12 as they
                     // finish.
                     this.scheduleEffect(new int[]{35}, 12);
                  }
               }
               break;
            case 1:
               this.direction = -1;
               this.player.setDirection(5);
               if (this.cameraX == 0) {
                  this.entityAt(0).setAnimation(0);
                  // The player keeps walking until x reaches two tiles and stage is at most 1.
                  // Only then do the entity moves run.
                  if (this.player.posX >= 2 * this.tileWidth && this.player.stage <= 1) {
                     this.player.setState(0);
                     this.direction = -1;
                     if (this.entityAt(2).reached(0, 1, 1)) {
                        // Setting posY to -2 parks an entity above the map once its part in the
                        // scene is done.
                        this.entityAt(2).posY = -2;
                        this.cameraX = 1;
                        this.loadText(56 + ItemNames.positions[1][0], 56 + ItemNames.positions[1][1]);
                     } else if (this.entityAt(2).progress >= (this.entityAt(2).span << 1) / 3) {
                        this.entityAt(0).moveTo(this.entityAt(2).posX, this.entityAt(2).posY);
                     }
                  } else {
                     this.player.setState(1);
                  }
               } else if (this.cameraX == 1) {
                  this.entityAt(0).setAnimation(0);
                  if (!this.paused) {
                     this.entityAt(2).moveTo(this.entityAt(0).posX, this.entityAt(0).posY);
                     this.setCameraTarget(this.entityAt(0).posX, this.entityAt(0).posY, 6, 6);
                     // More than 3 bounces parks entity 0 as well.
                     if (this.entityAt(2).bounces > 3) {
                        this.entityAt(0).posY = -2;
                     }

                     if (this.entityAt(2).reached(1, 1, 1)) {
                        this.entityAt(2).posY = -2;
                        this.resetScroll();
                        this.cameraX = 2;
                     }
                  }
               } else if (this.cameraX == 2) {
                  this.loadText(56 + ItemNames.positions[2][0], 56 + ItemNames.positions[2][1]);
                  this.cameraX = 3;
               } else if (this.cameraX == 3) {
                  if (!this.paused) {
                     this.cameraX = 4;
                  }
               } else if (this.cameraX == 4) {
                  this.entityAt(1).setAnimation(1);
                  this.setCameraTarget(this.entityAt(1).posX, this.entityAt(1).posY, 6, 6);
                  this.shiftSprite(this.entityAt(1), 2, this.entityAt(1).shiftLimit);
                  // This step exits once entity 1 is left of two thirds of the map width in
                  // pixels. With 30 columns of 16 px, that is 960 / 3 = 320.
                  if (this.entityAt(1).posX < (this.mapCols * this.tileWidth << 1) / 3) {
                     this.resetScroll();
                     this.entityAt(1).setAnimation(0);
                     this.loadText(56 + ItemNames.positions[3][0], 56 + ItemNames.positions[3][1]);
                     this.cameraX = 5;
                  }
               } else if (this.cameraX == 5) {
                  if (!this.paused) {
                     this.entityAt(1).setAnimation(1);
                     this.entityAt(1).setDirection(5);
                     this.setCameraTarget(this.entityAt(1).posX, this.entityAt(1).posY, 6, 6);
                     this.shiftSprite(this.entityAt(1), 5, this.entityAt(1).shiftLimit);
                     // The entity keeps walking until it is a full tile past the right edge of the
                     // map.
                     if (this.entityAt(1).posX > this.mapCols * this.tileWidth + this.tileWidth) {
                        this.resetScroll();
                        this.cameraX = 6;
                        finished = true;
                     }
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               }
               break;
            case 2:
               if (this.cameraX == 0) {
                  this.entityAt(0).setAnimation(0);
                  this.entityAt(0).setDirection(2);
                  this.loadText(56 + ItemNames.positions[4][0], 56 + ItemNames.positions[4][1]);
                  this.cameraX = 1;
               } else if (this.cameraX == 1) {
                  if (!this.paused) {
                     this.entityAt(0).setAnimation(1);
                     this.entityAt(0).setDirection(5);
                     this.shiftSprite(this.entityAt(0), 5, this.entityAt(0).shiftLimit);
                     // 176 is the view width used throughout, so this waits until the sprite is
                     // one tile beyond the right edge of the view.
                     if (this.entityAt(0).posX > cameraX2 + 176 + this.tileWidth) {
                        this.cameraX = 2;
                        finished = true;
                     }
                  } else {
                     this.entityAt(0).setAnimation(0);
                  }
               }
               break;
            case 3:
               short centerX = (short)(this.mapCols * this.tileWidth / 2);
               short exitX = (short)(centerX + 2 * this.tileWidth);
               if (this.cameraX == 0) {
                  if (!this.paused) {
                     if (!this.isNear(this.player.posX, centerX, 5)) {
                        this.player.setDirection(directionTo(centerX, this.player.posX));
                        this.player.setState(1);
                     } else {
                        this.player.setDirection(5);
                        this.cameraX = 1;
                        this.player.setState(0);
                     }
                  }
               } else if (this.cameraX == 1) {
                  this.entityAt(0).setAnimation(1);
                  this.entityAt(0).setDirection(2);
                  this.shiftSprite(this.entityAt(0), 2, this.entityAt(0).shiftLimit);
                  if (this.entityAt(0).posX < exitX) {
                     this.loadText(56 + ItemNames.positions[7][0], 56 + ItemNames.positions[7][1]);
                     this.cameraX = 2;
                  }
               } else if (this.cameraX == 2) {
                  if (!this.paused) {
                     this.entityAt(0).setAnimation(1);
                     this.entityAt(0).setDirection(5);
                     this.shiftSprite(this.entityAt(0), 5, this.entityAt(0).shiftLimit);
                     if (this.entityAt(0).posX > cameraX2 + 176 + this.tileWidth) {
                        this.cameraX = 3;
                        finished = true;
                     }
                  } else {
                     this.entityAt(0).setAnimation(0);
                  }
               }
               break;
            case 4:
               this.direction = -1;
               if (this.cameraX == 0) {
                  this.entityAt(0).setDirection(5);
                  this.entityAt(0).setAnimation(0);
                  this.entityAt(1).setAnimation(0);
                  this.player.setDirection(5);
                  this.player.setState(0);
                  this.direction = -1;
                  this.setCameraTarget(this.entityAt(0).posX, this.entityAt(0).posY, 8, 0);
                  // cameraY doubles as a tick counter here, and the post-increment compares the
                  // old value. Starting from 0 with posX 240, the limit is 20 and the step
                  // advances on the 22nd tick.
                  if (this.cameraY++ > this.entityAt(0).posX / 12) {
                     this.loadText(56 + ItemNames.positions[8][0], 56 + ItemNames.positions[8][1]);
                     this.cameraX = 1;
                     this.cameraY = 0;
                  }
               } else if (this.cameraX == 1) {
                  this.player.setState(0);
                  this.setCameraTarget(this.entityAt(0).posX, this.entityAt(0).posY, 6, 0);
                  this.entityAt(0).setAnimation(0);
                  this.entityAt(1).setAnimation(0);
                  if (!this.paused) {
                     this.entityAt(2).moveTo(this.entityAt(0).posX, this.entityAt(0).posY);
                     this.entityAt(2).setAnimation(0);
                     // This counts only unpaused ticks. Starting from 0, the step advances on the
                     // 10th one.
                     if (this.cameraY++ > 8) {
                        this.loadText(56 + ItemNames.positions[9][0], 56 + ItemNames.positions[9][1]);
                        this.cameraX = 2;
                        this.cameraY = 0;
                     }
                  }
               } else if (this.cameraX == 2) {
                  this.entityAt(0).setAnimation(0);
                  this.entityAt(1).setAnimation(0);
                  this.entityAt(2).moveTo(this.entityAt(0).posX, this.entityAt(0).posY);
                  this.entityAt(2).setAnimation(0);
                  if (!this.paused) {
                     this.resetScroll();
                     if (!this.isNear(this.player.posX, 6 * this.tileWidth + this.tileWidth / 2, 6)) {
                        this.player.setDirection(5);
                        this.player.setState(1);
                     } else {
                        this.player.setDirection(5);
                        this.player.setState(0);
                        this.direction = -1;
                        this.loadText(56 + ItemNames.positions[10][0], 56 + ItemNames.positions[10][1]);
                        this.cameraX = -1;
                        this.cameraY = 0;
                     }
                  } else {
                     this.player.setState(0);
                  }
               } else if (this.cameraX == -1) {
                  this.player.setState(0);
                  this.entityAt(1).setAnimation(0);
                  this.entityAt(2).moveTo(this.entityAt(0).posX, this.entityAt(0).posY);
                  if (!this.paused) {
                     if (this.entityAt(2).bounces > 3) {
                        this.entityAt(0).posY = -2;
                     }

                     if (this.entityAt(2).reached(1, 1, 1)) {
                        this.entityAt(2).posY = -2;
                        this.cameraX = -2;
                        this.loadText(56 + ItemNames.positions[11][0], 56 + ItemNames.positions[11][1]);
                     }
                  } else {
                     this.entityAt(2).setAnimation(0);
                  }

                  this.entityAt(0).setAnimation(0);
               } else if (this.cameraX == -2) {
                  this.player.setState(0);
                  this.entityAt(1).setAnimation(0);
                  if (!this.paused) {
                     if (this.containsSlot(3)) {
                        this.cameraX = 3;
                        this.entityAt(2).moveTo(this.entityAt(1).posX, this.entityAt(1).posY);
                     } else {
                        this.cameraX = 5;
                     }
                  }
               } else if (this.cameraX == 3) {
                  if (!this.paused) {
                     this.entityAt(1).setAnimation(1);
                     if (this.entityAt(2).bounces > 3) {
                        this.entityAt(1).posY = -2;
                     }

                     if (this.entityAt(2).reached(1, 1, 1)) {
                        this.entityAt(2).posY = -2;
                        this.cameraX = 4;
                        this.loadText(56 + ItemNames.positions[12][0], 56 + ItemNames.positions[12][1]);
                     }
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               } else if (this.cameraX == 4) {
                  // Finishing here leaves cameraX at 5, the same step the no-slot path reaches
                  // from -2.
                  if (!this.paused) {
                     this.cameraX = 5;
                     finished = true;
                  }
               } else if (this.cameraX == 5) {
                  if (!this.paused) {
                     this.cameraX = 6;
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               } else if (this.cameraX == 6) {
                  if (!this.paused) {
                     this.spawnEffect(this.boss, 1, this.player.posX, this.player.posY, 5);
                     this.player.setState(16);
                     this.attackPhase = 0;
                     this.askTeleport = false;
                     this.cameraX = 7;
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               } else if (this.cameraX == 7) {
                  // The scene ends only once activeSkill is null. Until then, entity 1 is held in
                  // animation 0.
                  if (this.activeSkill == null) {
                     finished = true;
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               }
               break;
            case 5:
               this.entityAt(0).setAnimation(0);
               short triggerX = (short)(5 * this.tileWidth);
               if (this.cameraX == 0) {
                  this.player.setDirection(5);
                  this.player.setState(1);
                  if (this.player.posX > triggerX) {
                     this.cameraX = 1;
                     this.loadText(56 + ItemNames.positions[15][0], 56 + ItemNames.positions[15][1]);
                  }
               } else if (this.cameraX == 1) {
                  if (!this.paused) {
                     this.cameraX = 2;
                     ((Sprite)this.enemies.elementAt(0)).setState(42);
                     ((Sprite)this.enemies.elementAt(0)).timeLeft = 15;
                     this.entities.removeAllElements();
                     finished = true;
                  } else {
                     this.player.setState(0);
                  }
               }
               break;
            case 6:
               if (this.cameraX == 0) {
                  this.cameraX = 1;
               } else if (this.cameraX == 1) {
                  this.entityAt(0).setAnimation(1);
                  this.entityAt(0).setDirection(2);
                  this.shiftSprite(this.entityAt(0), 2, this.entityAt(0).shiftLimit);
                  short targetX;
                  // The stop point is three tiles to the player's right. If that would land inside
                  // the last tile of the map, it is three tiles to the left instead.
                  if (this.player.posX < this.mapCols * this.tileWidth / 2) {
                     targetX = (short)(this.player.posX + 3 * this.tileWidth);
                  } else if (this.player.posX + 3 * this.tileWidth < this.mapCols * this.tileWidth - this.tileWidth) {
                     targetX = (short)(this.player.posX + 3 * this.tileWidth);
                  } else {
                     targetX = (short)(this.player.posX - 3 * this.tileWidth);
                  }

                  if (this.entityAt(0).posX < targetX) {
                     this.loadText(56 + ItemNames.positions[22][0], 56 + ItemNames.positions[22][1]);
                     this.cameraX = 2;
                     this.player.setDirection(directionTo(this.entityAt(0).posX, this.player.posX));
                     this.entityAt(0).setDirection(directionTo(this.player.posX, this.entityAt(0).posX));
                  }
               } else if (this.cameraX == 2) {
                  if (!this.paused) {
                     this.entityAt(0).setAnimation(1);
                     this.entityAt(0).setDirection(5);
                     this.shiftSprite(this.entityAt(0), 5, this.entityAt(0).shiftLimit);
                     this.player.setState(1);
                     this.player.shiftLimit = this.entityAt(0).shiftLimit;
                     this.player.setDirection(5);
                     if (this.player.posX > this.mapCols * this.tileWidth) {
                        // The player is moved one tile past the right edge and below the last map
                        // row.
                        this.player.posX = (short)(this.mapCols * this.tileWidth + this.tileWidth);
                        this.player.posY = (short)(this.mapRows * this.tileHeight + 5 * this.tileWidth);
                        if (this.entityAt(0).posX > this.mapCols * this.tileWidth) {
                           this.resetScrollBuffers(1, 0, 0, 0, 176, 220);
                           this.popShake();
                           this.cameraX = 3;
                        }
                     }
                  } else if (this.pageIndex == this.messages.length / 2 + 1) {
                     this.pushShake();
                  }
               } else if (this.cameraX == 3 && !this.stateChangeBlocked) {
                  this.setPendingState(124);
               }
               break;
            case 8:
               this.entityAt(0).setAnimation(0);
               if (this.cameraX == 0) {
                  this.player.setState(0);
                  this.direction = -1;
                  if (this.entityAt(1).reached(0, 1, 1)) {
                     this.loadText(56 + ItemNames.positions[17][0], 56 + ItemNames.positions[17][1]);
                     this.cameraX = 1;
                     this.entityAt(1).posY = -2;
                  } else if (this.entityAt(1).progress >= (this.entityAt(1).span << 1) / 3) {
                     this.entityAt(0).moveTo(this.entityAt(1).posX, this.entityAt(1).posY);
                  }
               } else if (this.cameraX == 1) {
                  if (!this.paused) {
                     this.cameraX = 2;
                     this.entities.removeAllElements();
                     finished = true;
                  }
               }
               break;
            case 9:
               short walkToX = (short)(10 * this.tileWidth);
               if (this.cameraX == 0) {
                  if (!this.isNear(this.player.posX, walkToX, 5)) {
                     this.player.setDirection(directionTo(walkToX, this.player.posX));
                     this.player.setState(1);
                  } else {
                     this.player.setDirection(5);
                     this.cameraX = 1;
                     this.player.setState(0);
                     // Entity 1 is sent to a spot two tiles right of where the player stopped.
                     this.entityAt(1).moveTo(this.player.posX + 2 * this.tileWidth, this.player.posY);
                  }
               } else if (this.cameraX == 1) {
                  this.player.setState(0);
                  this.entityAt(0).setAnimation(0);
                  if (this.entityAt(1).reached(0, 1, 1)) {
                     this.entityAt(1).posY = -2;
                     this.cameraX = 2;
                     this.loadText(56 + ItemNames.positions[19][0], 56 + ItemNames.positions[19][1]);
                  } else if (this.entityAt(1).progress >= (this.entityAt(1).span << 1) / 3) {
                     this.entityAt(0).moveTo(this.entityAt(1).posX, this.entityAt(1).posY);
                     this.faceTowardPlayer(this.entityAt(0));
                  }
               } else if (this.cameraX == 2) {
                  if (!this.paused) {
                     this.entityAt(0).setAnimation(1);
                     this.entityAt(0).setDirection(5);
                     this.shiftSprite(this.entityAt(0), 5, this.entityAt(0).shiftLimit);
                     if (this.entityAt(0).posX > cameraX2 + 176 + this.tileWidth) {
                        this.cameraX = 3;
                        finished = true;
                     }
                  } else {
                     this.entityAt(0).setAnimation(0);
                  }
               }
               break;
            case 10:
               this.entityAt(0).setAnimation(1);
               if (this.cameraX == 0) {
                  this.cameraX = 1;
                  this.loadText(56 + ItemNames.positions[20][0], 56 + ItemNames.positions[20][1]);
                  this.player.setState(0);
                  this.direction = -1;
               } else if (this.cameraX == 1) {
                  if (!this.paused) {
                     this.cameraX = 2;
                     this.entities.removeAllElements();
                     finished = true;
                  } else {
                     this.player.setState(0);
                     this.direction = -1;
                  }
               }
               break;
            case 11:
               this.player.setState(1);
               // The player walks until within one tile of the x position of column 4.
               if (this.isNear(this.player.posX, 4 * this.tileWidth, this.tileWidth)) {
                  finished = true;
                  this.player.setState(0);
                  this.handleMonsterEvent(2, 0);
                  this.scheduleEffect(new int[]{54, 3, 52, 4}, 13);
               }
               break;
            case 15:
               this.player.setState(0);
               this.player.setFrame(0);
               // tileWidth * 3 / 2 is one and a half tiles, which is 24 px for 16-px tiles,
               // measured left of the map's right edge.
               this.player.posX = (short)(this.mapCols * this.tileWidth - this.tileWidth * 3 / 2);
               this.direction = -1;
               Sprite target = (Sprite)this.enemies.elementAt(0);
               this.setCameraTarget(target.posX, target.posY, 8, 0);
               // This counts from whatever cameraY holds. From 0, the scene ends on the 32nd tick.
               // posX is rewritten every tick, so the player stays pinned while the camera aims at
               // the first enemy.
               if (this.cameraY++ > 30) {
                  this.resetScroll();
                  finished = true;
               }
         }

         // flags is indexed by cgId, so it needs an entry for every scene id handled above, up to
         // 19. spawnEffects reads flags[4] to choose where to place the effect sprite.
         if (finished) {
            this.flags[this.cgId] = 1;
            this.clearScene(this.cgId);
            System.out.println("isCgEnd");
         }
      }
   }

   /**
    * duration is passed to setAnimation by spawnEffects, so it is an animation index, not a time.
    * effectTicks caps the tracking phase at 30 unpaused ticks.
    */
   private void scheduleEffect(int[] counts, int duration) {
      this.autoTarget = true;
      this.chainCounts = counts;
      this.effectDuration = duration;
      this.effectTicks = 30;
   }

   private void spawnEffects() {
      // While active, the effect sprite tracks the player and is drawn 3 px above the top of the
      // player's hit box.
      if (this.autoTarget && !this.paused && this.effectTicks > 0) {
         this.effectSprite.setDirection(5);
         this.effectSprite.posX = this.player.posX;
         this.effectSprite.posY = (short)(this.player.posY - this.player.hitHeight - 3);
         this.effectSprite.setAnimation(this.effectDuration);
         this.effectSprite.setScreenPos(cameraX2, cameraY2);
         --this.effectTicks;
      }

      // The fixed placements below run after the tracking step and clear autoTarget, which ends
      // tracking on the tick they apply. Within one call, a later block overrides an earlier one.
      if (this.ballX == 4 && this.flags[4] == 0 && cameraX2 < 1 * this.tileWidth) {
         this.autoTarget = false;
         this.effectSprite.setDirection(5);
         this.effectSprite.moveTo(this.tileWidth / 2, 5 * this.tileHeight);
         this.effectSprite.setAnimation(18);
         this.effectSprite.setScreenPos(cameraX2, cameraY2);
      }

      // This applies only when the view's right edge is inside the last tile column and its bottom
      // edge is inside the last two tile rows.
      if (this.ballX == 6 && this.flags[4] == 0 && cameraX2 + 176 > this.mapCols * this.tileWidth - 1 * this.tileWidth && cameraY2 + 176 > this.mapRows * this.tileHeight - 2 * this.tileHeight) {
         this.autoTarget = false;
         this.effectSprite.setDirection(2);
         this.effectSprite.moveTo(this.mapCols * this.tileWidth - this.tileWidth / 2, 20 * this.tileHeight);
         this.effectSprite.setAnimation(18);
         this.effectSprite.setScreenPos(cameraX2, cameraY2);
      }

      if (this.flags[4] != 0 && !this.containsSlot(3)) {
         boolean placed = true;
         if (this.ballX == 3) {
            this.effectSprite.setDirection(2);
            this.effectSprite.moveTo(this.mapCols * this.tileWidth - this.tileWidth / 2, this.mapCols * this.tileWidth / 2);
            this.effectSprite.setAnimation(18);
         } else if (this.ballX == 4) {
            // 220 - 44 gives the same 176 offset used above. The placement depends on whether the
            // view bottom is above the last two tile rows.
            if (cameraY2 + 220 - 44 < this.mapRows * this.tileHeight - 2 * this.tileHeight) {
               this.effectSprite.setDirection(5);
               this.effectSprite.moveTo(3 * this.tileWidth, 8 * this.tileHeight);
               this.effectSprite.setAnimation(21);
            } else {
               this.effectSprite.setDirection(5);
               this.effectSprite.moveTo(3 * this.tileWidth, 14 * this.tileHeight);
               this.effectSprite.setAnimation(18);
            }
         } else if (this.ballX == 2) {
            this.effectSprite.setDirection(5);
            this.effectSprite.moveTo(12 * this.tileWidth, 2 * this.tileHeight);
            this.effectSprite.setAnimation(19);
         } else if (this.ballX == 34) {
            this.effectSprite.setDirection(2);
            this.effectSprite.moveTo(this.mapCols * this.tileWidth - this.tileWidth / 2, 5 * this.tileHeight);
            this.effectSprite.setAnimation(18);
         } else if (this.ballX == 35) {
            this.effectSprite.setDirection(2);
            this.effectSprite.moveTo(this.mapCols * this.tileWidth - this.tileWidth / 2, 5 * this.tileHeight);
            this.effectSprite.setAnimation(18);
         } else {
            placed = false;
         }

         if (placed) {
            this.effectSprite.setScreenPos(cameraX2, cameraY2);
            this.autoTarget = false;
         }
      }
   }

   private void loadResources() {
      this.bufferReady = true;
      // The back buffer is one tile larger than the 176-pixel view in each direction.
      this.backBuffer = Image.createImage(176 + this.tileWidth, 176 + this.tileHeight);

      this.spriteLists = new Vector[3];
      for (int i = 0; i < this.spriteLists.length; i++) {
         this.spriteLists[i] = new Vector();
      }

      this.altItemLists = new Vector[4];
      for (int i = 0; i < this.altItemLists.length; i++) {
         this.altItemLists[i] = new Vector();
      }

      this.animLimit = 0;
      this.ammo3 = 0;

      try {
         this.dataStream = GfxUtil.openResource("/map/unit.bin");
         // The read order must match the layout of unit.bin: a short layer count, three jagged
         // short matrices, then one rectangular matrix. If any read throws, the exception is
         // swallowed and the remaining fields keep their previous values.
         this.layerCount = this.dataStream.readShort();
         this.itemData = GfxUtil.readJaggedShortMatrix(this.dataStream);
         this.groundTiles = GfxUtil.readJaggedShortMatrix(this.dataStream);
         this.ladderTiles = GfxUtil.readJaggedShortMatrix(this.dataStream);
         this.areaFlags = GfxUtil.readShortMatrix(this.dataStream);
         this.dataStream.close();
         this.dataStream = null;
      } catch (Exception ignored) {
      }

      this.loadAnimations();
      // Each animation is loaded before creating a sprite whose first array value is that
      // animation id.
      loadAnimation(41);
      this.effectSprite = createSprite(new short[]{41, 5, 0, 0, 0, 0});
      loadAnimation(39);
      this.buttonSprite = createSprite(new short[]{39, 5, 0, 0, 0, 0});
      loadAnimation(42);
      this.bossTarget = createSprite(new short[]{42, 5, 0, 0, 0, 0});
      loadAnimation(40);
      this.boss = createSprite(new short[]{40, 5, 0, 0, 0, 0});
      loadAnimation(7);
      // unitStats must already be filled before this method runs, because nothing here loads it.
      // Row 0 feeds the player: [0] hit width, [1] hit height, [2] the last createSprite value,
      // [3] and [4] speeds, then [5] attack, [6] defense and [7] stamina, each narrowed to byte.
      this.player = createSprite(new short[]{7, 5, 0, 0, 0, this.unitStats[0][2]});
      this.player.hitWidth = this.unitStats[0][0];
      this.player.hitHeight = this.unitStats[0][1];
      this.player.speedX = this.unitStats[0][3];
      this.player.speedY = this.unitStats[0][4];
      this.player.maxSpeed = this.player.speedX;
      this.playerAttack = (byte)this.unitStats[0][5];
      this.playerDefense = (byte)this.unitStats[0][6];
      this.playerStamina = (byte)this.unitStats[0][7];
      this.player.setDirection(5);
      this.cutsceneDone = false;
      this.direction = -1;
      this.facing = -1;
      this.dogX = -1;
      this.lastCheckpoint = -1;
      loadAnimation(3);
      this.cgSprite = createSprite(new short[]{3, 5, 0, 0, 214, 0});
      this.hudIcons = new Image[4];

      for (int i = 0; i < 4; i++) {
         this.hudIcons[i] = GfxUtil.loadImage(new StringBuffer().append("/g").append(i).append(".png").toString());
      }

      this.pageImages = new Image[6];

      for (int i = 0; i < 6; i++) {
         this.pageImages[i] = GfxUtil.loadImage(new StringBuffer().append("/p").append(i).append(".png").toString());
      }

      // Only slots 20, 21 and 23 are filled. Every other entry stays null.
      this.bulletImages = new Image[26];
      this.bulletImages[20] = GfxUtil.loadImage("/item/itm20.png");
      this.bulletImages[21] = GfxUtil.loadImage("/item/itm21.png");
      this.bulletImages[23] = GfxUtil.loadImage("/item/itm23.png");
      loadAnimation(5);
      this.effects = new Vector();
      this.slots = new byte[4];
      // layerCount comes from unit.bin. If that read failed, it keeps its previous value (0 on a
      // fresh object), and that value sizes both per-layer tables.
      this.layerTiles = new short[this.layerCount][][];
      this.altLayerMaps = new short[this.layerCount][][];
      this.bgmPlaying = false;
      this.menuOpen = false;
      this.autoFire = false;
      this.paused = false;
   }

}
