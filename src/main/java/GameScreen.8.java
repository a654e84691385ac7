import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs the game loop on its own thread and keeps sprite groups as Vectors. bullets2
 * holds Vectors of Sprites, and altLayerMaps keeps per-object state that outlives a sprite.
 */
public final class GameScreen extends Canvas implements Runnable {
   private byte mode;
   private byte pageIndex;
   private String[] labels;
   private boolean paused;
   private byte phase;
   private short boxWidth;
   private short bonusScore;
   private short areaId;
   private short exitColumn;
   private Thread gameThread;
   private long startTime;
   private long lastTick;
   private boolean running;
   private byte level;
   private Sprite focusSprite;
   private short camX;
   private byte currentGroup;
   private byte bombs;
   private byte actionCount;
   private byte actualResult;
   private byte fadeLevel2;
   Sprite player;
   private boolean airborne;
   private Sprite activeSkill;
   private boolean gameOver;
   private short tileWidth;
   private short tileHeight;
   private int bonusTimer;
   private int currentLevelIndex;
   private boolean dying;
   private short ballX;
   private Vector enemies;
   private Vector bullets;
   private Vector allies;
   private Vector bullets2;
   private short[][][] altLayerMaps;
   public static int cameraX2;
   public static int cameraY2;
   private static String[] checkKeys;
   private static long checkOffset;
   private int checkResult;
   private static int expectedCheck = -1710967897;

   // Advances one sprite of a group by its kind; returns true when the whole group changed state.
   private boolean stepBehavior(Sprite sprite, int index, Vector group) {
      switch(sprite.kind) {
      case 0:
         if(sprite.state > 0) {
            // Each active member starts the next idle one after more than param ticks. The index
            // is clamped, so the last member looks at itself and, being active, changes nothing.
            Sprite next = (Sprite)group.elementAt(Math.min(group.size() - 1, index + 1));
            if(sprite.waitTicks > sprite.param && next.state == 0) {
               next.setState(1);
            }

            ++sprite.waitTicks;
         }

         if(sprite.state == 0) {
            sprite.setAnimation(3);
         } else if(sprite.state == 1) {
            sprite.y += sprite.speed;
            sprite.speed = (byte)Math.max(sprite.speed + 4, 16);
            if(this.resolveCollisions(sprite)) {
               sprite.setState(2);
               sprite.y = (short)(sprite.originY - sprite.height);
               sprite.setAnimation(6);
            }

            if(this.touchesPlayer(sprite)) {
               this.hurtPlayer(10, (int)this.player.facing, (int)this.player.pose, false);
            }
         } else if(sprite.state == 2) {
            sprite.setAnimation(6);
            // Only the last member resets the group, so earlier members stay landed until the
            // final one lands. Every member then rises together.
            if(index == group.size() - 1) {
               Sprite member = null;

               for(int i = 0; i <= group.size() - 1; ++i) {
                  member = (Sprite)group.elementAt(i);
                  member.setState(3);
                  member.waitTicks = 0;
               }

               return true;
            }
         } else if(sprite.state == 3) {
            sprite.waitTicks = 0;

            sprite.setAnimation(3);
            // This kind rises back one pixel per tick; kind 1 rises four.
            if(sprite.y < sprite.originY) {
               ++sprite.y;
            } else {
               sprite.y = sprite.originY;
               sprite.speed = 0;
               sprite.setState(0);
            }
         }
         break;
      case 1:
         if(sprite.state > 0) {
            Sprite next = (Sprite)group.elementAt(Math.min(group.size() - 1, index + 1));
            if(sprite.waitTicks > sprite.param && next.state == 0) {
               next.setState(1);
            }

            ++sprite.waitTicks;
         }

         if(sprite.state == 0) {
            sprite.setAnimation(7);
            // Unlike kind 0, the first member restarts itself from idle, so this group cycles
            // without an outside trigger.
            if(index == 0) {
               sprite.setState(1);
            }
         } else if(sprite.state == 1) {
            sprite.y += sprite.speed;
            sprite.speed = (byte)Math.max(sprite.speed + 4, 12);
            if(this.resolveCollisions(sprite)) {
               sprite.setState(2);
               sprite.y = (short)(sprite.originY - sprite.height);
               sprite.setAnimation(6);
            }

            if(this.touchesPlayer(sprite)) {
               this.hurtPlayer(10, (int)this.player.facing, (int)this.player.pose, false);
            }
         } else if(sprite.state == 2) {
            sprite.setAnimation(6);
            if(index == group.size() - 1) {
               Sprite member = null;

               for(int i = 0; i <= group.size() - 1; ++i) {
                  member = (Sprite)group.elementAt(i);
                  member.setState(3);
                  member.waitTicks = 0;
               }

               return true;
            }
         } else if(sprite.state == 3) {
            sprite.waitTicks = 0;

            sprite.setAnimation(7);
            if(sprite.y < sprite.originY) {
               sprite.y += 4;
            } else {
               sprite.y = sprite.originY;
               sprite.speed = 0;
               sprite.setState(0);
            }
         }
         break;
      case 2:
         if(sprite.state == 0) {
            if(GfxUtil.pointInRect(this.player.x, this.player.y, sprite.x + sprite.hitX, sprite.y + sprite.hitY, sprite.hitWidth, sprite.hitHeight)) {
               sprite.state = 1;
            }
         } else if(sprite.state == 1) {
            if(sprite.playAnimation(1, 1, 1)) {
               sprite.state = 2;
            }
         } else if(sprite.state == 2) {
            sprite.setAnimation(2);
            // Closing uses a zone stretched two tile widths upward, so the player must clear that
            // taller area before it shuts.
            if(sprite.triggerMode < 0 && !GfxUtil.pointInRect(this.player.x, this.player.y, sprite.x + sprite.hitX, sprite.y + sprite.hitY - 2 * this.tileWidth, sprite.hitWidth, sprite.hitHeight + 2 * this.tileWidth)) {
               sprite.state = 3;
            }
         } else if(sprite.state == 3) {
            if(sprite.playAnimation(2, 0, 0)) {
               sprite.state = 4;
            }
         }

         if(sprite.state == 4) {
            sprite.setAnimation(0);
            if(sprite.triggerMode >= 0) {
               // With triggerMode >= 0 it reopens only once ballX is positive and no enemies
               // remain.
               if(this.ballX > 0 && this.enemies.size() == 0) {
                  sprite.state = 1;
               }
            } else if(!GfxUtil.pointInRect(this.player.x, this.player.y, sprite.x + sprite.hitX, sprite.y + sprite.hitY, sprite.hitWidth, sprite.hitHeight)) {
               sprite.state = 0;
            }
         }

         // The state is written back into the map so it survives, which needs ballX and index to
         // be valid indices there.
         this.altLayerMaps[this.ballX][index][5] = (short)sprite.state;
         break;
      case 3:
         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, (int)this.player.facing, (int)this.player.pose, false);
         }

         // Contact damage is applied before this exit, so it still counts while the player is
         // dying.
         if(this.dying) {
            return false;
         }

         if(sprite.state == 0) {
            sprite.setAnimation(8);
            sprite.setState(1);
         }

         if(sprite.state == 1) {
            ++sprite.tick;
            if(sprite.tick > sprite.delay && sprite.playAnimation(10, 1, 1)) {
               sprite.setState(2);
            }
         }

         if(sprite.state == 2) {
            sprite.setAnimation(11);
            if(index == group.size() - 1) {
               Sprite member = null;

               for(int i = 0; i <= group.size() - 1; ++i) {
                  member = (Sprite)group.elementAt(i);
                  // Delays count down from the last member, so the last reverses first. With 3
                  // members and param 5 the delays are 10, 5, 0.
                  member.delay = (short)(member.param * (group.size() - 1 - i));
                  member.setState(3);
               }

               return true;
            }
         }

         if(sprite.state == 3) {
            ++sprite.tick;
            if(sprite.tick > sprite.delay && sprite.playAnimation(9, 1, 1)) {
               sprite.setState(4);
            }
         }

         if(sprite.state == 4) {
            sprite.setAnimation(8);
            if(index == 0) {
               Sprite member = null;

               for(int i = 0; i <= group.size() - 1; ++i) {
                  member = (Sprite)group.elementAt(i);
                  // Reversed order here: index 0 starts first, with delays 0, 5, 10 for the same
                  // example.
                  member.delay = (short)(member.param * i);
                  member.setState(1);
               }

               return true;
            }
         }
         break;
      case 4:
         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, (int)this.player.facing, (int)this.player.pose, false);
         }

         // Even and odd members play opposite animations, so neighbours stay out of phase.
         if(sprite.state == 0 && sprite.playAnimation(index % 2 == 0?0:1, 1, 1)) {
            sprite.setState(1);
         }

         // Post-increment: the tick counts up even on the check that moves the state on.
         if(sprite.state == 1 && sprite.tick++ > sprite.param) {
            sprite.setState(2);
         }

         if(sprite.state == 2 && sprite.playAnimation(index % 2 == 0?1:0, 1, 1)) {
            sprite.setState(3);
         }

         if(sprite.state == 3 && sprite.tick++ > sprite.param) {
            sprite.setState(0);
         }
         break;
      case 5:
         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, (int)this.player.facing, (int)this.player.pose, false);
         }

         if(sprite.state == 0 || sprite.state == 5) {
            sprite.setAnimation(2);
         }

         if(sprite.state == 1 || sprite.state == 4) {
            sprite.setAnimation(12);
         }

         if(sprite.state == 2) {
            // The camera is held on the sprite while it animates and is released by resetScroll
            // once the animation ends.
            this.setCameraTarget(sprite.x, sprite.y, 10, 10);
            if(sprite.playAnimation(0, 1, 1)) {
               sprite.setState(4);
               this.resetScroll();
            }
         }

         if(sprite.state == 3) {
            this.setCameraTarget(sprite.x, sprite.y, 10, 10);
            if(sprite.playAnimation(1, 1, 1)) {
               sprite.setState(5);
               this.resetScroll();
            }

            // param is a 1-based index into allies, and only the group's first member acts. The
            // linked ally rises one pixel per tick while its top-centre point is inside the span
            // of the whole group. That span ends at this sprite's right edge.
            if(sprite.param > 0 && this.allies.size() > sprite.param - 1 && index == 0) {
               Sprite linked = (Sprite)this.allies.elementAt(sprite.param - 1);
               if(GfxUtil.pointInRect(linked.x + linked.hitX + linked.hitWidth / 2, linked.y - 4, sprite.x + sprite.width - group.size() * sprite.width, sprite.y - sprite.height, group.size() * sprite.width, sprite.height)) {
                  --linked.y;
               }
            }
         }
         break;
      case 6:
      case 7:
         if(sprite.state == 0) {
            sprite.setAnimation(sprite.kind == 6?4:5);
            // Only kind 6 is triggered by the player, within two widths centred on the sprite and
            // one height above it.
            if(sprite.kind == 6 && GfxUtil.pointInRect(this.player.x, this.player.y, sprite.x - sprite.width, sprite.y - sprite.height, 2 * sprite.width, sprite.height)) {
               sprite.setState(1);
            }
         } else if(sprite.state == 1) {
            if(sprite.playAnimation(sprite.kind == 6?0:1, 1, 1)) {
               sprite.setState(2);
            }

            if(sprite.kind == 6) {
               this.player.setState(0);
               // The player is pinned to the sprite's top for as long as the animation runs.
               this.player.y = (short)(sprite.y - sprite.height + sprite.topOffset);
            }
         } else if(sprite.state == 2) {
            if(this.player.state != 1) {
               this.player.setState(0);
            }

            sprite.setAnimation(sprite.kind == 6?2:3);
            // Reached once, since the state moves straight to 3 afterwards.
            this.activateLane(5, index);
            sprite.setState(3);
         } else if(sprite.state == 3) {
            sprite.setAnimation(sprite.kind == 6?2:3);
         }
         break;
      case 8:
         if(sprite.state == 0) {
            sprite.setFrame(0);
         } else if(sprite.state == 1 && sprite.playAnimation(1, 1, 1)) {
            sprite.setState(0);
         }
         break;
      case 9:
      default:
         break;
      case 10:
         sprite.setFrame(sprite.state);
         break;
      case 11:
         byte pose = this.player.pose;
         if(sprite.state == 0) {
            sprite.setFrame(2);
         } else if(sprite.state == 1) {
            sprite.setFrame(5);
            // Overrides the pose passed to hurtPlayer so the hit matches the frame shown.
            pose = 5;
         } else if(sprite.state == 2) {
            sprite.setFrame(4);
            pose = 2;
         }

         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, (int)this.player.facing, (int)pose, false);
         }
         break;
      case 12:
         sprite.setFrame(0);
         // cos and sin are taken in thousandths here, so the radius is 90 pixels. At param 270 the
         // sprite hangs directly below the pivot, at originY + 90.
         sprite.x = (short)(sprite.originX + 90 * GfxUtil.cos(sprite.param) / 1000);
         sprite.y = (short)(sprite.originY - 90 * GfxUtil.sin(sprite.param) / 1000);
         if(sprite.state == 0) {
            sprite.param -= sprite.angularSpeed;
            // Swings between about 230 and 310 degrees. It speeds up toward 270, up to speed, and
            // slows after it to no less than 3.
            if(sprite.param > 270) {
               sprite.angularSpeed = (byte)Math.min(sprite.speed, sprite.angularSpeed + 3);
            } else {
               sprite.angularSpeed = (byte)Math.max(3, sprite.angularSpeed - 3);
            }

            if(sprite.param < 230) {
               sprite.state = 1;
               sprite.angularSpeed = 0;
            }
         } else if(sprite.state == 1) {
            sprite.param += sprite.angularSpeed;
            if(sprite.param < 270) {
               sprite.angularSpeed = (byte)Math.min(sprite.speed, sprite.angularSpeed + 3);
            } else {
               sprite.angularSpeed = (byte)Math.max(3, sprite.angularSpeed - 3);
            }

            if(sprite.param > 310) {
               sprite.state = 0;
               sprite.angularSpeed = 0;
            }
         }
         break;
      case 13:
         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, (int)this.player.facing, (int)this.player.pose, true);
         }

         sprite.setFrame(0);
         // Same pendulum as kind 12 with radius 48 and steps of 6.
         sprite.x = (short)(sprite.originX + 48 * GfxUtil.cos(sprite.param) / 1000);
         sprite.y = (short)(sprite.originY - 48 * GfxUtil.sin(sprite.param) / 1000);
         if(sprite.state == 0) {
            sprite.param -= sprite.angularSpeed;
            if(sprite.param > 270) {
               sprite.angularSpeed = (byte)Math.min(sprite.speed, sprite.angularSpeed + 6);
            } else {
               sprite.angularSpeed = (byte)Math.max(3, sprite.angularSpeed - 6);
            }

            if(sprite.param < 230) {
               sprite.state = 1;
               sprite.angularSpeed = 0;
            }
         } else if(sprite.state == 1) {
            sprite.param += sprite.angularSpeed;
            if(sprite.param < 270) {
               sprite.angularSpeed = (byte)Math.min(sprite.speed, sprite.angularSpeed + 6);
            } else {
               sprite.angularSpeed = (byte)Math.max(5, sprite.angularSpeed - 6);
            }

            if(sprite.param > 310) {
               sprite.state = 0;
               sprite.angularSpeed = 0;
            }
         }
         break;
      case 14:
         sprite.setFrame(0);
         sprite.variant = 2;
         break;
      case 15:
         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, (int)this.player.facing, (int)this.player.pose, true);
         }

         sprite.setFrame(1);
         sprite.x = (short)(sprite.originX + 44 * GfxUtil.cos(sprite.param) / 1000);
         sprite.y = (short)(sprite.originY + 44 * GfxUtil.sin(sprite.param) / 1000);
         sprite.param += sprite.angularSpeed;
         // Full circle of radius 44; the angle wraps to stay in 0..359.
         sprite.param %= 360;
         break;
      case 16:
         sprite.setAnimation(0);
         break;
      case 17:
         if(sprite.state == 0) {
            sprite.setFrame(0);
            sprite.variant = 1;
         } else if(sprite.state == 1) {
            sprite.setFrame(1);
            // The drop waits while a skill is active, retrying every tick in state 1.
            if(this.activeSkill == null) {
               int roll = this.randomInt(10);
               // Rolls below 4 give 20, 4 to 6 give 21, anything higher gives 23.
               short itemType = (short)(roll < 4?20:(roll < 7?21:23));
               // Element layout: type, 0, x, y.
               this.bullets.addElement(new short[]{itemType, 0, sprite.x, sprite.y});
               sprite.state = 2;
               return true;
            }
         } else if(sprite.state == 2) {
            sprite.setFrame(1);
         }
         break;
      case 18:
         if(sprite.state == 0) {
            sprite.setFrame(0);
         }
         break;
      case 19:
         Sprite carried = null;
         if(this.enemies.size() > 0) {
            carried = (Sprite)this.enemies.elementAt(0);
         } else {
            sprite.state = 0;
         }

         if(sprite.state == 0) {
            sprite.setAnimation(0);
         } else if(sprite.state == 1) {
            carried.x = sprite.x;
            carried.y = sprite.y;
            if(sprite.playAnimation(1, 1, 1)) {
               sprite.setState(3);
               // A carried sprite already in state 4 is left as it is.
               if(carried.state != 4) {
                  carried.setState(41);
               }
            }
         } else if(sprite.state == 2) {
            if(sprite.playAnimation(2, 1, 1)) {
               sprite.setState(0);
            }
         } else if(sprite.state == 3) {
            sprite.setAnimation(3);
         }
      }

      return false;
   }

   /**
    * Draws allies, then every sprite of every bullets2 group, offset by the shared camera
    * position.
    */
   private void paintSprites(Graphics graphics) {
      // integrity check
      if(expectedCheck != checksum(checkKeys[18]) - checkOffset) {
         // When the check fails, no sprite is drawn for that frame.
         return;
      }

      Sprite sprite = null;
      int i;
      if(this.allies != null && this.allies.size() > 0) {
         for(i = 0; i < this.allies.size(); ++i) {
            sprite = (Sprite)this.allies.elementAt(i);
            if(sprite.kind == 12 || sprite.kind == 13) {
               // The clip is widened to the whole 176x220 screen before the rope lines are drawn.
               graphics.setClip(0, 0, 176, 220);
               graphics.setColor(16777215);
               // A white centre line from pivot to sprite, flanked by two lines one pixel to each
               // side in the second colour.
               graphics.drawLine(sprite.originX - cameraX2, sprite.originY - cameraY2, sprite.x - cameraX2, sprite.y - cameraY2);
               graphics.setColor(11118760);
               graphics.drawLine(sprite.originX - cameraX2 + 1, sprite.originY - cameraY2, sprite.x - cameraX2 + 1, sprite.y - cameraY2);
               graphics.drawLine(sprite.originX - cameraX2 - 1, sprite.originY - cameraY2, sprite.x - cameraX2 - 1, sprite.y - cameraY2);
            } else if(sprite.kind == 19) {
               // Kind 19 is never drawn in this loop.
               continue;
            }

            sprite.draw(cameraX2, cameraY2);
         }
      }

      if(this.bullets2 != null && this.bullets2.size() > 0) {
         Vector group = null;

         for(i = 0; i < this.bullets2.size(); ++i) {
            group = (Vector)this.bullets2.elementAt(i);

            for(int j = 0; j < group.size(); ++j) {
               Sprite member = (Sprite)group.elementAt(j);
               member.draw(cameraX2, cameraY2);
            }
         }
      }

   }
}
