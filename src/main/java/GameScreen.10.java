import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas that draws the portal map screen and resolves player and sprite movement against map
 * tiles and ally sprites. Map-dependent tile lists are indexed by dogX, and collisions test the
 * grid in activeLayer.
 */
public final class GameScreen extends Canvas implements Runnable {

   private byte mode;
   private String[] labels;
   private byte phase;
   private byte lives;
   private Thread gameThread;
   private int frame;
   private long startTime;
   private byte difficulty2;
   private byte combo3;

   Sprite player;
   private byte flagE;
   private byte flagF;
   private byte flagG;
   private byte flagH;
   private boolean cutsceneDone;
   private byte facing;
   private byte flagU2;
   private boolean airborne;
   private byte flagV2;
   private short drift;

   private Vector effects;
   private short tileWidth;
   private short tileHeight;
   private byte fadeLevel;
   private short boardCols;
   private short boardRows;
   private int directionMode;
   private int cgId;
   private short[][] itemData;
   private short[][] groundTiles;
   private short[][] ladderTiles;
   private short[][] areaFlags;
   private short dogX;
   private short ballX;
   private short[][] portalMarks;
   private Vector enemies;
   private Vector allies;
   private byte[] order;
   private byte attackPhase;
   private short mapCols;
   private short mapRows;
   private byte[][] activeLayer;

   public static int cameraX2;
   public static int cameraY2;
   private static String[] strings;
   private static long keyOffset;
   private int checkResult;
   private static int guardValue = 19526;

   /**
    * In screenMode 1 the portal picker and its key hints are drawn, and any other mode shows only
    * the map and the exit hint. Nothing beyond the frame is drawn while areaFlags is null.
    */
   private void drawPortalScreen(Graphics graphics, int screenMode) {
      drawFrame(graphics);
      if(this.areaFlags == null) {
         return;
      }

      for(int area = 0; area < this.areaFlags.length; ++area) {
         GfxUtil.drawColorRect(graphics, this.boardCols + this.areaFlags[area][0] * this.fadeLevel, this.boardRows + this.areaFlags[area][1] * this.fadeLevel, this.areaFlags[area][2] * this.fadeLevel, this.areaFlags[area][3] * this.fadeLevel, 16777215);
         // These five areas are always filled with 0xFFFF00, whatever their flag or the current
         // area.
         if(area == 5 || area == 23 || area == 31 || area == 40 || area == 45) {
            GfxUtil.fillColorRect(graphics, this.boardCols + this.areaFlags[area][0] * this.fadeLevel + 1, this.boardRows + this.areaFlags[area][1] * this.fadeLevel + 1, this.areaFlags[area][2] * this.fadeLevel - 1, this.areaFlags[area][3] * this.fadeLevel - 1, 16776960);
         } else if(area != 3 && area != 19 && area != 46 && area <= 49) {
            int color = 6819616;
            if(this.areaFlags[area][4] == 1) {
               color = 14484258;
            } else if(area == this.ballX) {
               color = 255;
            }

            GfxUtil.fillColorRect(graphics, this.boardCols + this.areaFlags[area][0] * this.fadeLevel + 1, this.boardRows + this.areaFlags[area][1] * this.fadeLevel + 1, this.areaFlags[area][2] * this.fadeLevel - 1, this.areaFlags[area][3] * this.fadeLevel - 1, color);
         } else if(screenMode == 1 && area == this.order[this.attackPhase] && this.ballX != this.order[this.attackPhase] && this.frame % 2 == 0) {
            GfxUtil.drawColorRect(graphics, this.boardCols + this.areaFlags[area][0] * this.fadeLevel + 2, this.boardRows + this.areaFlags[area][1] * this.fadeLevel + 2, this.areaFlags[area][2] * this.fadeLevel - 4, this.areaFlags[area][3] * this.fadeLevel - 4, 16776960);
         } else {
            GfxUtil.fillColorRect(graphics, this.boardCols + this.areaFlags[area][0] * this.fadeLevel + 1, this.boardRows + this.areaFlags[area][1] * this.fadeLevel + 1, this.areaFlags[area][2] * this.fadeLevel - 1, this.areaFlags[area][3] * this.fadeLevel - 1, this.areaFlags[area][4] == 1 || area == this.ballX?2010369:12256701);
         }
      }

      graphics.setColor(65280);

      for(int mark = 0; mark < this.portalMarks.length; ++mark) {
         // Mark cells are scaled into the current area's box. Multiplying before dividing keeps
         // the precision, and tileWidth cancels out. Example: mapCols 40, box width 10, fadeLevel
         // 2 gives column 20 at 20*10*2/40 = 10 px.
         int markX = this.boardCols + this.areaFlags[this.ballX][0] * this.fadeLevel + this.portalMarks[mark][1] * this.tileWidth * this.areaFlags[this.ballX][2] * this.fadeLevel / (this.mapCols * this.tileWidth) - 1;
         int markY = this.boardRows + this.areaFlags[this.ballX][1] * this.fadeLevel + this.portalMarks[mark][2] * this.tileHeight * this.areaFlags[this.ballX][3] * this.fadeLevel / (this.mapRows * this.tileHeight) + 2;
         // The 3x2 floor keeps one-cell marks visible on small boxes.
         int markWidth = Math.max(3, this.portalMarks[mark][3] * this.tileWidth * this.areaFlags[this.ballX][2] * this.fadeLevel / (this.mapCols * this.tileWidth));
         int markHeight = Math.max(2, this.portalMarks[mark][4] * this.tileHeight * this.areaFlags[this.ballX][3] * this.fadeLevel / (this.mapRows * this.tileHeight));
         if(this.portalMarks[mark][4] == 1) {
            markX += 2;
            markY -= 2;
            markWidth += 2;
         }

         graphics.fillRect(markX, markY, markWidth, markHeight);
      }

      // pulsing rings around the player's position on the map
      int outerRadius = 1 + this.frame / 3 % 4;
      // The outer radius cycles 1..4, stepping every 3 frames. The inner radius cycles 0..2,
      // stepping every 4 frames, so the two rings drift out of phase.
      graphics.setColor(16776960);
      graphics.drawArc(this.boardCols + this.areaFlags[this.ballX][0] * this.fadeLevel + this.player.posX * this.areaFlags[this.ballX][2] * this.fadeLevel / (this.mapCols * this.tileWidth) - outerRadius, this.boardRows + this.areaFlags[this.ballX][1] * this.fadeLevel + this.player.posY * this.areaFlags[this.ballX][3] * this.fadeLevel / (this.mapRows * this.tileHeight) - 2 - outerRadius, outerRadius * 2, outerRadius * 2, 0, 360);
      int innerRadius = 0 + this.frame / 4 % 3;
      graphics.drawArc(this.boardCols + this.areaFlags[this.ballX][0] * this.fadeLevel + this.player.posX * this.areaFlags[this.ballX][2] * this.fadeLevel / (this.mapCols * this.tileWidth) - innerRadius, this.boardRows + this.areaFlags[this.ballX][1] * this.fadeLevel + this.player.posY * this.areaFlags[this.ballX][3] * this.fadeLevel / (this.mapRows * this.tileHeight) - 2 - innerRadius, innerRadius * 2, innerRadius * 2, 0, 360);
      if(screenMode == 1) {
         // The target reads as open when its flag is set or the player is already in that area.
         if(this.areaFlags[this.order[this.attackPhase]][4] == 0 && this.ballX != this.order[this.attackPhase]) {
            GfxUtil.drawColorString(graphics, "Портал: Закрыт", 88, 148, 33, 16777215);
         } else {
            GfxUtil.drawColorString(graphics, "Портал: Открыт", 88, 148, 33, 16777215);
         }

         GfxUtil.drawColorString(graphics, "Вверх/Вниз - выбор портала", 88, 166, 33, 16777215);
         GfxUtil.drawColorString(graphics, "5 - телепортация", 88, 184, 33, 16777215);
      }

      GfxUtil.drawColorString(graphics, "0 - выход", 88, 214, 33, 16777215);
   }

   /**
    * While a cg is active, sprites get the camera only on map 32.
    */
   private void updateMonsters(Graphics graphics) {
      if(this.cgId >= 0 && this.ballX != 32) {
         return;
      }

      if(this.enemies != null && this.enemies.size() > 0) {
         Object unusedRef = null;

         for(int index = 0; index < this.enemies.size(); ++index) {
            Sprite enemy;
            // Enemies outside the view get no camera update unless their type is 20 or more.
            if(!isOutsideView(enemy = (Sprite)this.enemies.elementAt(index)) && !isOutsideViewVertical(enemy) || enemy.type >= 20) {
               enemy.setCamera(cameraX2, cameraY2);
            }

            // On map 32 allies 3..5 are updated once per call, on the first enemy. This needs at
            // least six allies.
            if(index == 0 && this.ballX == 32 && this.allies != null && this.allies.size() > 5) {
               Object unusedAllyRef = null;

               for(int allyIndex = 3; allyIndex <= 5; ++allyIndex) {
                  ((Sprite)this.allies.elementAt(allyIndex)).setCamera(cameraX2, cameraY2);
               }
            }
         }
      }

   }

   private void updateSprites() {
      if(this.effects.size() == 0) {
         return;
      }

      Object unusedRef = null;

      // Layer 1 is screen-fixed at camera 0,0, and layers 2 and 3 follow the world camera. Layers
      // 4 and 5 wait until delay counts down to 0, and layer 6 only while delay is negative. Other
      // layers get no camera update.
      for(int index = 0; index < this.effects.size(); ++index) {
         Sprite sprite;
         switch((sprite = (Sprite)this.effects.elementAt(index)).layer) {
         case 1:
            sprite.setCamera(0, 0);
            break;
         case 2:
         case 3:
            sprite.setCamera(cameraX2, cameraY2);
            break;
         case 4:
         case 5:
            if(sprite.delay == 0) {
               sprite.setCamera(cameraX2, cameraY2);
            }

            sprite.delay = (short)Math.max(0, sprite.delay - 1);
            break;
         case 6:
            if(sprite.delay < 0) {
               sprite.setCamera(cameraX2, cameraY2);
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * flagF is vertical speed, with positive meaning up, because the step subtracts it from posY.
    */
   private void resetJump(int speed) {
      this.facing = -1;
      this.flagE = 0;
      this.flagF = (byte)speed;
      this.airborne = false;
   }

   /**
    * Returns true when the sprite lands, and then leaves posY and flagF untouched this frame.
    * Otherwise it moves the sprite and slows the speed by flagH+3. flagF is floored at 2-flagG,
    * and flagE counts the frames spent at that floor. Example: flagG 10 caps the fall at 8 px per
    * frame.
    */
   private boolean applyGravity(boolean keepAnimation) {
      if(!keepAnimation) {
         this.player.setAnimation(3);
      }

      if(this.resolveCollisions(this.player)) {
         return true;
      } else {
         if(this.flagF < -this.flagG + 2) {
            this.flagF = (byte)(-this.flagG + 2);
            ++this.flagE;
         }

         this.player.posY -= this.flagF;
         this.flagF -= this.flagH + 3;
         return false;
      }
   }

   /**
    * Rises while flagF >= 0, losing flagH each frame. Returns true once the speed turns negative,
    * so the caller can switch to applyGravity.
    */
   private boolean applyRise(boolean keepAnimation, int animation) {
      if(this.flagF >= 0) {
         if(!keepAnimation) {
            this.player.setAnimation(animation);
         }

         this.player.posY -= this.flagF;
         this.flagF -= this.flagH;
         return false;
      } else {
         return true;
      }
   }

   private void clampPosition(Sprite sprite) {
      // Example: 20 columns of 16 px with halfWidth 8 keeps posX in 8..312. posY stays 4 px short
      // of the map bottom.
      sprite.posX = (short)Math.max(sprite.halfWidth, Math.min(sprite.posX, this.mapCols * this.tileWidth - sprite.halfWidth));
      sprite.posY = (short)Math.max(0, Math.min(sprite.posY, this.mapRows * this.tileHeight - 4));
   }

   /**
    * Probes the cell reach pixels below posY and snaps posY to the top of that row, setting
    * directionMode 0. Out-of-map probes test the nearest edge cell. A null or empty list for the
    * map means this check never lands.
    */
   private boolean checkLandingTile(Sprite sprite) {
      short[] tiles;
      if((tiles = this.itemData[this.dogX]) != null && tiles.length > 0) {
         int column = sprite.posX / this.tileWidth;
         int row = (sprite.posY + sprite.reach) / this.tileHeight;
         int clampedColumn = Math.max(0, Math.min(column, this.mapCols - 1));
         int clampedRow = Math.max(0, Math.min(row, this.mapRows - 1));

         for(int tile = 0; tile < tiles.length; ++tile) {
            if(this.activeLayer[clampedRow][clampedColumn] == tiles[tile]) {
               sprite.posY = (short)(clampedRow * this.tileHeight);
               this.directionMode = 0;
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The order is fixed: landing tiles first, then ally platforms, then slopes. The first hit sets
    * posY and ends the search.
    */
   private boolean resolveCollisions(Sprite sprite) {
      if(this.checkLandingTile(sprite)) {
         return true;
      }

      if(this.allies != null && this.allies.size() > 0) {
         Object unusedRef = null;

         for(int index = 0; index < this.allies.size(); ++index) {
            Sprite other;
            if((other = (Sprite)this.allies.elementAt(index)).type == 8) {
               if(other.subtype == 0 && GfxUtil.pointInRect(sprite.posX, sprite.posY, other.posX + other.offX, other.posY + other.offY, other.width, other.height)) {
                  sprite.posY = (short)(other.posY - other.halfHeight);
                  // The post-decrement means the trigger fires only after flagU2 has already gone
                  // below zero. Example: flagU2 2 compares 2, 1, 0 and fires on the fourth
                  // contact.
                  if(sprite.type == 7 && (sprite.subtype == 0 || sprite.subtype == 1 || sprite.subtype == 5) && this.flagU2-- < 0) {
                     other.trigger(1);
                  }

                  return true;
               }
            } else if(other.type == 9) {
               if(GfxUtil.pointInRect(sprite.posX, sprite.posY, other.posX + other.offX, other.posY + other.offY, other.width, other.height)) {
                  sprite.posY = (short)(other.posY - other.halfHeight);
                  return true;
               }
            } else if(other.type == 10) {
               if(GfxUtil.pointInRect(sprite.posX, sprite.posY, other.posX + other.offX, other.posY + other.offY, other.width, other.height)) {
                  sprite.posY = (short)(other.posY - other.halfHeight);
                  if(other.subtype != 0) {
                     // Subtype 1 pushes left by half of reach, and any other nonzero subtype
                     // pushes right.
                     sprite.posX += other.subtype == 1?-sprite.reach / 2:sprite.reach / 2;
                  }

                  return true;
               }
            } else if(other.type == 12) {
               // Riding platform flagV2 keeps the player centred on it plus drift.
               if(this.airborne && this.flagV2 == index && sprite.type == 7) {
                  sprite.posX = (short)(other.posX + other.offX + other.width / 2 + this.drift);
                  sprite.posY = (short)(other.posY + other.offY + 3);
               }

               if(GfxUtil.pointInRect(sprite.posX, sprite.posY, other.posX + other.offX, other.posY + other.offY, other.width, other.height)) {
                  // Attaching to a new platform resets drift and recentres the player.
                  if(sprite.type == 7 && this.flagV2 != index) {
                     this.drift = 0;
                     this.flagV2 = (byte)index;
                     sprite.posX = (short)(other.posX + other.offX + other.width / 2);
                     sprite.posY = (short)(other.posY + other.offY + 3);
                  }

                  this.airborne = true;
                  return true;
               }
            }
         }
      }

      // Type 7 subtype 10 never snaps to slopes.
      if(sprite.type == 7 && sprite.subtype == 10) {
         return false;
      }

      // sloped tiles: the sign of the tile id gives the slope direction
      short[] tiles;
      // The outer loop runs over tile ids, so an earlier id in the list wins over a closer row.
      // Using tileWidth as the rise gives a 45° slope only on square tiles. Example: tileWidth 16
      // and posX 37 give offset 5, so a negative id puts posY at row*h+5 and a positive one at
      // row*h+11.
      if((tiles = this.ladderTiles[this.dogX]) != null && tiles.length > 0) {
         int column = Math.max(0, Math.min(sprite.posX / this.tileWidth, this.mapCols - 1));
         int row = Math.max(0, Math.min(sprite.posY / this.tileHeight, this.mapRows - 1));
         int rowAbove = Math.max(0, Math.min(sprite.posY / this.tileHeight - 1, this.mapRows - 1));
         int rowBelow = Math.max(0, Math.min(sprite.posY / this.tileHeight + 1, this.mapRows - 1));

         for(int tile = 0; tile < tiles.length; ++tile) {
            if(this.activeLayer[row][column] == Math.abs(tiles[tile])) {
               int offset = sprite.posX % this.tileWidth;
               if(tiles[tile] < 0) {
                  sprite.posY = (short)(row * this.tileHeight + offset);
                  this.directionMode = 1;
               } else {
                  sprite.posY = (short)(row * this.tileHeight + this.tileWidth - offset);
                  this.directionMode = 2;
               }

               return true;
            }

            if(this.activeLayer[rowAbove][column] == Math.abs(tiles[tile])) {
               int offset = sprite.posX % this.tileWidth;
               if(tiles[tile] < 0) {
                  sprite.posY = (short)(rowAbove * this.tileHeight + offset);
                  this.directionMode = 1;
               } else {
                  sprite.posY = (short)(rowAbove * this.tileHeight + this.tileWidth - offset);
                  this.directionMode = 2;
               }

               return true;
            }

            if(this.activeLayer[rowBelow][column] == Math.abs(tiles[tile])) {
               int offset = sprite.posX % this.tileWidth;
               if(tiles[tile] < 0) {
                  sprite.posY = (short)(rowBelow * this.tileHeight + offset);
                  this.directionMode = 1;
               } else {
                  sprite.posY = (short)(rowBelow * this.tileHeight + this.tileWidth - offset);
                  this.directionMode = 2;
               }

               return true;
            }
         }
      }

      return false;
   }

   /**
    * Tests the cell two rows above posY for a ground tile.
    */
   private boolean checkGround(Sprite sprite) {
      // guard value check against the decoded string table
      if(guardValue != decodeString(strings[8]) - keyOffset) {
         return false;
      }
      short[] tiles;
      if((tiles = this.groundTiles[this.dogX]) != null && tiles.length > 0) {
         int column = sprite.posX / this.tileWidth;
         int row = sprite.posY / this.tileHeight;
         int clampedColumn = Math.max(0, Math.min(column, this.mapCols - 1));
         int clampedRow = Math.max(0, Math.min(row - 2, this.mapRows - 1));

         for(int tile = 0; tile < tiles.length; ++tile) {
            if(this.activeLayer[clampedRow][clampedColumn] == tiles[tile]) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * checkHigh adds the cell two rows above the hit point. Only on-screen allies can block.
    */
   private boolean checkHit(Sprite sprite, boolean checkHigh, int side) {
      short[] tiles;
      if((tiles = this.groundTiles[this.dogX]) != null && tiles.length > 0) {
         int[] hitPoint = getHitPoint(sprite, side);
         int column = hitPoint[0] / this.tileWidth;
         int row = hitPoint[1] / this.tileHeight;
         int clampedColumn = Math.max(0, Math.min(column, this.mapCols - 1));
         int clampedRow = Math.max(0, Math.min(row, this.mapRows - 1));
         int rowAbove = Math.max(0, Math.min(row - 1, this.mapRows - 1));
         int rowTwoAbove = Math.max(0, Math.min(row - 2, this.mapRows - 1));
         int tile;
         // Before cutsceneDone, subtype 2 tests only the hit point's own row.
         if(sprite.type == 7 && sprite.subtype == 2 && !this.cutsceneDone) {
            for(tile = 0; tile < tiles.length; ++tile) {
               if(this.activeLayer[clampedRow][clampedColumn] == tiles[tile]) {
                  System.out.println("isHitTrue");
                  return true;
               }
            }
         } else if(sprite.type == 7 && sprite.subtype == 2 || sprite.subtype == 3) {
            for(tile = 0; tile < tiles.length; ++tile) {
               if(this.activeLayer[clampedRow][clampedColumn] == tiles[tile] || this.activeLayer[rowAbove][clampedColumn] == tiles[tile] || checkHigh && this.activeLayer[rowTwoAbove][clampedColumn] == tiles[tile]) {
                  System.out.println("isHitTrue");
                  return true;
               }
            }
         } else {
            for(tile = 0; tile < tiles.length; ++tile) {
               if(this.activeLayer[rowAbove][clampedColumn] == tiles[tile] || checkHigh && this.activeLayer[rowTwoAbove][clampedColumn] == tiles[tile]) {
                  System.out.println("isHitTrue");
                  return true;
               }
            }
         }
      }

      if(this.allies != null && this.allies.size() > 0) {
         Object unusedRef = null;

         for(int index = 0; index < this.allies.size(); ++index) {
            Sprite other;
            if(GfxUtil.isOnScreen((other = (Sprite)this.allies.elementAt(index)).posX, other.posY, other.halfWidth, other.halfHeight)) {
               switch(other.type) {
               case 2:
                  if(other.subtype != 2) {
                     boolean hittable = true;
                     // Subtype 1 stops blocking once counter reaches 3, and subtype 2 never
                     // blocks.
                     if(other.subtype == 1 && other.counter >= 3) {
                        hittable = false;
                     }

                     int[] hitPoint;
                     if(!hittable || !GfxUtil.pointInRect((hitPoint = getHitPoint(sprite, side))[0], hitPoint[1], other.posX - other.halfWidth, other.posY - other.halfHeight, 2 * other.halfWidth, 2 * other.halfHeight)) {
                        break;
                     }

                     return true;
                  }
                  break;
               case 9:
                  int[] playerPoint;
                  // The block is probed at the player's point half a tile higher. It still blocks
                  // this frame even when pushed.
                  if(other.subtype != 2 && GfxUtil.pointInRect((playerPoint = getHitPoint(this.player, side))[0], playerPoint[1] - this.tileHeight / 2, other.posX + other.offX, other.posY + other.offY, other.width, other.height)) {
                     if(this.player.subtype == 1) {
                        boolean canPush = true;
                        if(tiles != null && tiles.length > 0) {
                           for(int tile = 0; tile < tiles.length; ++tile) {
                              // The push is refused if a ground tile lies at the block's leading
                              // edge, half a tile above its bottom.
                              if(this.activeLayer[Math.max(0, Math.min((other.posY + other.offY + other.height - this.tileHeight / 2) / this.tileHeight, this.mapRows - 1))][Math.max(0, Math.min((this.player.facing == 2?other.posX + other.offX:other.posX + other.offX + other.width) / this.tileWidth, this.mapCols - 1))] == tiles[tile]) {
                                 canPush = false;
                                 break;
                              }
                           }
                        }

                        if(canPush) {
                           shiftSprite(other, this.player.facing, 3);
                           this.player.phaseTimer = 2;
                        }
                     }

                     return true;
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

      return false;
   }

   /**
    * Side 2 probes reach past the left edge and side 5 past the right edge. Any other side gives
    * null.
    */
   private static int[] getHitPoint(Sprite sprite, int side) {
      switch(side) {
      case 2:
         return new int[]{sprite.posX - sprite.reach - sprite.halfWidth, sprite.posY};
      case 5:
         return new int[]{sprite.posX + sprite.reach + sprite.halfWidth, sprite.posY};
      default:
         return null;
      }
   }

   private static void shiftSprite(Sprite sprite, int side,
                                   int amount) {
      switch(side) {
      case 1:
         sprite.posY -= amount;
         break;
      case 2:
         sprite.posX -= amount;
         break;
      case 5:
         sprite.posX += amount;
         break;
      case 6:
         sprite.posY += amount;
         break;
      default:
         break;
      }

   }
}
