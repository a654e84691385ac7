import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
   private int tick;
   private byte screenMode;
   private String[] messageLines;
   private boolean paused;
   private byte menuIndex;
   private short menuTimer;
   private byte menuCount;
   private short textTimer;
   private Game game;
   private Thread gameThread;
   private int clock;
   private long lastTick;
   private long startTime;
   byte activeCount;
   private byte loadStep;
   private boolean running;
   private byte keyState;
   private byte keyPressed;
   private byte keyReleased;
   private short scrollX;
   private short scrollY;
   Image[] images;
   private byte optionIndex;
   private byte difficulty;
   private Image[] hudImages;
   private Image[] pageImages;
   Sprite player;
   private boolean highJump;
   private byte attackSlot;
   private byte weaponSlot;
   private byte attackPhase;
   private long idleSince;
   private byte fallHeight;
   private byte defenseLevel;
   private byte combo2;
   private byte bonus;
   private byte maxFallSpeed;
   private byte bonusDecay;
   private byte cols;
   private byte direction;
   private boolean cutsceneDone;
   private byte facing;
   private byte comboIndex;
   private long comboTime;
   private byte ladderStart;
   private byte currentItem;
   private byte[] slots;
   private byte aimDir;
   private byte nextState;
   private boolean airborne;
   private short drift;
   private Vector bullets;
   private byte spriteLayer;
   private Sprite boss;
   private Sprite activeSkill;
   private short tileWidth;
   private short tileHeight;
   private short mapWidth;
   private short mapHeight;
   private Sprite cgSprite;
   private int bonusTimer;
   private int scoreB;
   private int scoreA;
   private int energy;
   private int comboCount;
   private int ammoBlink;
   private byte blinkSlot;
   private byte slotBlinkTimer;
   private int energy2;
   int bestScore;
   private boolean finished;
   private int cgId;
   private int cameraX;
   private short[][] skillTable;
   private short areaIndex;
   private short ballX;
   private short ballY;
   private short[][][] areaTriggers;
   private Vector drops;
   private byte[] order;
   private byte exitIndex;
   private short mapRows;
   private boolean autoFire;
   private int tickCount;

   private void drawHud(Graphics g)
   {
      // The 44 px strip below y 176 is cleared first. When paused, nothing else is drawn.
      GfxUtil.fillColorRect(g, 0, 176, 176, 44, 0x000000);
      if (this.paused) {
         return;
      }
      this.cgSprite.render(0, 0);
      // While a cg is showing, only its frame is drawn.
      if (this.cgId >= 0) {
         return;
      }
      // a value that just changed blinks for a few frames before the shown value catches up
      boolean temp = true;
      // scoreB shadows mana. It is hidden on even clock frames and caught up once comboCount runs
      // from 3 to 0, which is about six frames.
      if (this.scoreB != this.player.mana) {
         if (this.clock % 2 == 0) {
            temp = false;
            this.comboCount--;
         }

         if (this.comboCount <= 0) {
            this.comboCount = 3;
            this.scoreB = this.player.mana;
         }
      }

      if (temp) {
         GfxUtil.drawNumber(g, this.hudImages[3], this.player.mana, 43, 189, 4, 6, 1);
      }

      temp = true;
      if (this.scoreA != this.player.level) {
         if (this.clock % 2 == 0) {
            temp = false;
            this.ammoBlink--;
         }

         if (this.ammoBlink <= 0) {
            this.ammoBlink = 4;
            this.scoreA = this.player.level;
         }
      }

      if (temp) {
         // The level is stored from 0 and shown from 1.
         GfxUtil.drawNumber(g, this.hudImages[2], this.player.level + 1, 42, 202, 8, 11, 1);
      }

      temp = true;
      if (this.bonusTimer != this.player.health) {
         if (this.clock % 2 == 0) {
            temp = false;
            this.energy--;
         }

         if (this.energy <= 0) {
            this.energy = 2;
            this.bonusTimer = this.player.health;
         }
      }

      // The bar is hidden during the blink only while health is falling. A rise, where the shadow
      // is below the current value, is always drawn.
      if (temp || this.bonusTimer < this.player.health) {
         if (this.player.shownHealth < this.player.health) {
            // Rising health eases up by 3 per frame, while a fall snaps at once.
            this.player.shownHealth = (short)Math.min(this.player.health, this.player.shownHealth + 3);
         } else {
            this.player.shownHealth = this.player.health;
         }

         // The clip width scales the 96 px bar, so 50 of 100 health gives 48 px. maxHealth must
         // not be zero.
         g.setClip(17, 185, this.player.shownHealth * 96 / this.player.maxHealth, 44);
         GfxUtil.drawTransformed(g, this.hudImages[0], 17, 185, 20, 20);
      }

      // The full 176x220 clip is restored before later drawing.
      g.setClip(0, 0, 176, 220);
      temp = true;
      // The page image blinks only when the level tier (level / 3, capped at 2) differs between
      // the shown and real level.
      if (Math.min(2, this.scoreA / 3) != Math.min(2, this.player.level / 3) && this.clock % 2 == 0) {
         temp = false;
      }

      if  (temp) {
         GfxUtil.drawTransformed(g, this.pageImages[0], 176, 220, 40, 0);
      }

      // Slots are drawn right to left: slot 0 at x 103 and slot 3 at x 61.
      for (int i = 3; i >= 0; i--) {
         GfxUtil.fillColorRect(g, 103 - i * 14, 198, 13, 14, 0x464934);
         GfxUtil.fillColorRect(g, 103 - i * 14 + 1, 199, 11, 12, i == this.ladderStart && this.slots[this.ladderStart] > 0 ? 0xE63160 : 0x1A1E22);
         // If the selected slot is empty, no slot icons are drawn at all.
         if (this.slots[this.ladderStart] > 0 && this.slots[i] > 0) {
            temp = true;
            if (i == this.blinkSlot) {
               if (this.clock % 2 == 0) {
                  temp = false;
                  this.slotBlinkTimer--;
               }

               if (this.slotBlinkTimer <= 0) {
                  this.slotBlinkTimer = 8;
                  this.blinkSlot = -1;
               }
            }

            if (temp) {
               g.setClip(103 - i * 14 + 1, 199, 11, 11);
               // The icon strip is shifted by (item - 1) * 11 under an 11 px clip, so item 3 shows
               // the third cell.
               GfxUtil.drawTransformed(g, this.hudImages[1], 103 - i * 14 + 1 - (this.slots[i] - 1) * 11, 199, 20, 20);
               g.setClip(0, 0, 176, 220);
            }
         }
      }
   }

   private void updatePlayer() {
      this.processInput();
      byte comboType = 0;
      if (this.attackSlot == 9 || this.attackSlot == 11 || this.attackSlot == 26) {
         comboType = 1;
      }

      if (this.attackSlot == 7 || this.attackSlot == 10 || this.attackSlot == 25) {
         comboType = 2;
      }

      if (this.attackSlot == 24 || this.attackSlot == 8 || this.attackSlot == 31) {
         comboType = 3;
      }

      // prevX is taken before any movement this frame.
      this.player.prevX = this.player.x;
      if (this.paused && !this.finished) {
         // While paused, the player is forced idle except when ballX is 49 and cameraX is 2.
         // Clearing direction stops all input-driven movement.
         if (ballX != 49 || cameraX != 2) this.player.setState(0);
         this.direction = -1;
      }

      if (this.direction != -1) {
         this.player.setMoveDirection(this.direction);
      }

      this.player.frameFlag = 0;
      // Auto fire applies only on the bottom map row, (mapRows - 1) * tileHeight, and not in
      // states 11, 14 or 15.
      if (this.autoFire && this.player.y == this.mapRows * this.tileHeight - this.tileHeight
         && this.player.state != 11
         && this.player.state != 14
         && this.player.state != 15) {
         this.triggerAction(10, 0, this.player.direction, false);
      }

      switch (this.player.state) {
         case 0:
            this.player.setAnimation(0);
            if (this.direction == 2 || this.direction == 5) {
               this.player.setState(1);
            }

            if (!this.isOnGround(this.player)) {
               this.setVerticalSpeed(0);
               this.player.setState(3);
            }
            break;
         case 2:
            this.player.setMoveDirection(1);
            if (this.updateJump(this.facing != -1, this.highJump ? 18 : 2)) {
               this.player.setState(3);
            }

            if ((this.direction == 2 || this.direction == 5 || this.cutsceneDone) && !this.isBlocked(this.player, true, this.player.direction)) {
               this.moveEntity(this.player, this.player.direction, this.player.speed);
            }

            if (this.facing == 0 && this.player.playFrames(5, 1, 3, 1) || this.facing == 1 && this.player.playFrames(11, 0, 2, 1)) {
               this.facing = -1;
            }
            break;
         case 3:
            this.player.setMoveDirection(6);
            if (this.updateFall(this.facing != -1) && this.facing == -1) {
               this.nextState = 5;
               // A fall of more than 3 while not airborne plays the landing state 4. Otherwise a
               // short recovery of 4 leads straight to idle.
               if (this.fallHeight > 3 && !this.airborne) {
                  this.player.setState(4);
               } else {
                  this.player.setRecovery(4);
                  this.player.setState(0);
               }

               this.cutsceneDone = false;
            }

            if ((this.direction == 2 || this.direction == 5 || this.cutsceneDone) && !this.isBlocked(this.player, true, this.player.direction)) {
               this.moveEntity(this.player, this.player.direction, this.player.speed);
            }

            if (this.facing == 0 && this.player.playFrames(5, 1, 3, 1) || this.facing == 1 && this.player.playFrames(11, 0, 2, 1)) {
               this.facing = -1;
            }
            break;
         case 4:
            if (this.player.playAnimation(4, 1, 1)) {
               this.player.setState(0);
            }
            break;
         case 5:
            this.player.setLoopAnimation(4);
            if (this.direction == 2 || this.direction == 5) {
               if (this.player.lastInput == this.direction) {
                  this.player.setState(1);
               }
            }

            if (!this.isOnGround(this.player)) {
               this.setVerticalSpeed(0);
               this.player.setState(3);
            }
            break;
         case 6:
            if (comboType == 1) {
               if (this.player.playFrames(5 + this.comboIndex, 0, this.player.animation.frames[5 + this.comboIndex].length - 1, 1)) {
                  this.player.setState(0);
                  // Type 1 combos cycle comboIndex 0, 1. Type 2 cycles 0, 1, 2. Type 3 steps by 2
                  // so it goes 0, 2, 0. Animations 5 to 7 must exist.
                  this.comboIndex++;
                  if (this.comboIndex > 1) {
                     this.comboIndex = 0;
                  }

                  this.comboTime = currentTime();
               }
            } else if (comboType == 2) {
               if (this.player.playFrames(5 + this.comboIndex, 1, this.player.animation.frames[5 + this.comboIndex].length - 2, 1)) {
                  this.player.setState(0);
                  this.comboIndex++;
                  if (this.comboIndex > 2) {
                     this.comboIndex = 0;
                  }

                  this.comboTime = currentTime();
               }
            } else if (comboType == 3
               && this.player.playFrames(5 + this.comboIndex, 2, this.player.animation.frames[5 + this.comboIndex].length - 3, 1)) {
               this.player.setState(0);
               this.comboIndex += 2;
               if (this.comboIndex > 2) {
                  this.comboIndex = 0;
               }

               this.comboTime = currentTime();
            }

            if (!this.isOnGround(this.player)) {
               this.setVerticalSpeed(0);
               this.player.setState(3);
            } else if (this.direction != 2 && this.direction != 5) {
               if (this.direction == 1) {
                  this.setVerticalSpeed(this.defenseLevel);
                  this.player.setState(2);
               } else if (this.direction == 6) {
                  this.player.setState(5);
               }
            } else {
               this.player.setState(1);
            }
            break;
         case 7:
            if (comboType == 1) {
               // The same combo rules apply here, but with animations 8 to 10 and state 5 as the
               // return state.
               if (this.player.playFrames(8 + this.comboIndex, 0, this.player.animation.frames[8 + this.comboIndex].length - 1, 1)) {
                  this.player.setState(5);
                  this.comboIndex++;
                  if (this.comboIndex > 1) {
                     this.comboIndex = 0;
                  }

                  this.comboTime = currentTime();
               }
            } else if (comboType == 2) {
               if (this.player.playFrames(8 + this.comboIndex, 1, this.player.animation.frames[8 + this.comboIndex].length - 2, 1)) {
                  this.player.setState(5);
                  this.comboIndex++;
                  if (this.comboIndex > 2) {
                     this.comboIndex = 0;
                  }

                  this.comboTime = currentTime();
               }
            } else if (comboType == 3
               && this.player.playFrames(8 + this.comboIndex, 1, this.player.animation.frames[8 + this.comboIndex].length - 4, 1)) {
               this.player.setState(5);
               this.comboIndex += 2;
               if (this.comboIndex > 2) {
                  this.comboIndex = 0;
               }

               this.comboTime = currentTime();
            }

            if (!this.isOnGround(this.player)) {
               this.setVerticalSpeed(0);
               this.player.setState(3);
            } else if (this.direction != 2 && this.direction != 5) {
               if (this.direction == 1) {
                  this.player.setState(0);
               }
            } else if (this.player.lastInput == this.direction) {
               this.player.setState(1);
            }
            break;
         case 8:
            if (this.player.playAnimation(11, 1, 1)) {
               this.player.setState(0);
            }
            break;
         case 9:
            if (this.player.playAnimation(12, 1, 1)) {
               this.player.setState(5);
            }
            break;
         case 10:
            if (!this.isBlocked(this.player, false, this.player.direction)) {
               this.moveEntity(this.player, this.player.direction, this.attackPhase);
            }

            this.player.setAnimation(13);
            // Sliding lasts until stateTimer has passed 4 and isSliding is false.
            if (this.player.stateTimer++ > 4 && !this.isSliding(this.player)) {
               this.player.setState(0);
            }

            if (!this.isOnGround(this.player)) {
               this.setVerticalSpeed(0);
               this.player.setState(3);
            }
            break;
         case 11:
            this.player.setLoopAnimation(this.player.health > 0 ? 15 : 17);
            this.player.setMoveDirection(this.aimDir);
            // During knockback, x is shifted by bonus so that isBlocked and hitsObstacle test a
            // point ahead of the sprite. The shift is undone below using the already decayed
            // bonus.
            this.player.x = (short)(oppositeDirection(this.player.direction) == 2 ? this.player.x - this.bonus : this.player.x + this.bonus);
            if (!this.isBlocked(this.player, true, oppositeDirection(this.player.direction)) && this.bonus > 0 && !this.hitsObstacle(this.player)) {
               this.moveEntity(this.player, oppositeDirection(this.player.direction), this.bonus);
               this.bonus -= this.bonusDecay;
            }

            this.player.x = (short)(oppositeDirection(this.player.direction) == 2 ? this.player.x + this.bonus : this.player.x - this.bonus);
            this.player.y -= this.combo2;
            // combo2 acts as vertical speed and drops by cols each frame, floored at -1.5 times
            // maxFallSpeed. For example, maxFallSpeed 8 gives -8 - 4 = -12.
            this.combo2 = (byte)Math.max(this.combo2 - this.cols, -this.maxFallSpeed - this.maxFallSpeed / 2);
            if (this.combo2 <= 0) {
               this.player.pose = 6;
               if (this.isOnGround(this.player)) {
                  this.player.setState(this.player.health > 0 ? 14 : 15);
               }
            } else {
               this.player.pose = 1;
            }
            break;
         case 12:
            if (this.player.playAnimation(14, 1, 1)) {
               this.player.setState(0);
            }

            if (this.direction == 2 || this.direction == 5) {
               this.player.setState(1);
            }

            if (!this.isOnGround(this.player)) {
               this.setVerticalSpeed(0);
               this.player.setState(3);
            }
            break;
         case 13:
            if (this.player.playAnimation(17, 1, 1)) {
               this.changeState(110);
            }
            break;
         case 14:
            if (this.player.playAnimation(22, 1, 1)) {
               this.player.setState(0);
            }

            if (!this.isOnGround(this.player)) {
               this.setVerticalSpeed(0);
               this.player.setState(3);
            }
            break;
         case 15:
            // After the death animation, tick is set to 90 and the menu opens with option 3.
            if (this.player.playAnimation(23, 2, 5)) {
               this.tick = 90;
               ActionMenu actionMenu = new ActionMenu(this.game, this);
               actionMenu.show(this.activeCount, new short[]{3});
            }
            break;
         case 16:
            if (this.activeSkill == null) {
               this.startAnimation();
               this.enterArea(
                  this.order[this.exitIndex],
                  5,
                  this.exitIndex <= 2 ? 176 / this.tileWidth / 2 + 1 : 176 / this.tileWidth / 2 - 2,
                  176 / this.tileHeight - 1
               );
               this.stopAnimation();
               // The boss is placed on the player's new spot after the area change.
               this.placeEntity(this.boss, 0, this.player.x, this.player.y, 5);
               this.player.setState(17);
            } else if (this.activeSkill.loopCount > 3) {
               this.player.setAnimation(19);
            } else {
               this.player.setAnimation(0);
            }
            break;
         case 17:
            if (this.activeSkill == null) {
               this.player.setState(0);
               if (this.ballY == 18) {
                  this.spawnItemAt(56 + ItemNames.offsets[12][0], 56 + ItemNames.offsets[12][1]);
               }
            } else if (this.activeSkill.frame < this.activeSkill.frameCount / 2) {
               this.player.setAnimation(19);
            } else {
               this.player.setAnimation(0);
            }
            break;
         case 18:
            this.player.setAnimation(0);
            if (this.activeSkill == null) {
               this.saveGame();
               this.player.setState(0);
               this.showTypedText(new String[]{"Игра сохранена..."}, 15, 88, 92);
               this.setCheckpoint(this.player.checkpoint);
            }
            break;
         case 20:
            this.setCheckpoint(this.player.checkpoint);
            this.player.setState(0);
            this.energy2 = 50;
            break;
         default:
            break;
      }

      // Walking is handled after the switch, so any case that sets state 1 also moves the player
      // in the same frame.
      if (this.player.state == 1) {
         if (this.player.animationMode != 1) {
            // idleSince marks when walking starts, taken before the walk animation is set.
            this.idleSince = currentTime();
         }

         this.player.setAnimation(1);
         if (!this.isBlocked(this.player, true, this.player.direction) && this.player.animationMode != 3) {
            this.moveEntity(this.player, this.player.direction, this.player.speed);
            // drift sums signed horizontal travel only while airborne, with direction 2 counting
            // negative. It resets on the ground.
            if (this.airborne) {
               this.drift += this.player.direction == 2 ? -this.player.speed : (int)this.player.speed;
            } else {
               this.drift = 0;
            }

            if (!this.isOnGround(this.player)) {
               this.setVerticalSpeed(0);
               this.player.setState(3);
            }
         }
      }

      // cgId 6 suspends the player's own entity update but not camera or objects.
      if (this.cgId != 6) {
         this.updateEntity(this.player);
      }

      this.updateCamera(this.player.x, this.player.y, this.player.direction);
      this.updateObjects();
      // Pickups are collected only while idle, walking or in state 5.
      if (this.player.state == 0 || this.player.state == 1 || this.player.state == 5) {
         this.collectPickups(this.player.x, this.player.y);
      }

      // Casting runs after movement, so the projectile starts from this frame's position.
      this.castSkill();
   }

   private boolean hasSlotItem(int item) {
      // An empty first slot counts as no items, even if later slots are filled.
      if (this.slots == null || this.slots[0] <= 0) {
         return false;
      } else {
         for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] == item) {
               return true;
            }
         }

         return false;
      }
   }

   private void castSkill() {
      if (this.currentItem == 0) {
         return;
      }
      // the skill is released on frame 2 of the casting animations
      if ((this.player.animationIndex == 11 || this.player.animationIndex == 12) && this.player.frame == 2) {
         int castX = this.player.x + this.player.offsetX;
         int castY = this.player.y + this.player.offsetY;
         byte castDir = this.player.direction;
         byte skill = this.currentItem;
         // The cost is the table cost reduced by 2 per bestScore, never below 5. For example, cost
         // 30 with bestScore 5 gives 20. Anything outside skills 1 to 4 leaves projectile null, so
         // nothing is spent.
         if (skill != 0 && Math.max(this.skillTable[3][skill] - 2 * this.bestScore, 5) <= this.player.mana) {
            Sprite projectile = null;
            switch (skill) {
               case 1:
                  // A skill whose id equals spriteLayer cannot be cast again. Skill 3 is also
                  // blocked by layer 6.
                  if (this.spriteLayer != skill) {
                     // Skill 1 is placed at the fixed point 88,88 rather than at the caster.
                     projectile = createProjectile(new short[]{5, 5, 1, 88, 88, 0});
                     this.setSlowMotion(true);
                  }
                  break;
               case 2:
                  projectile = createProjectile(new short[]{5, castDir, 2, (short)castX, (short)castY, 9});
                  projectile.effectId = 17;
                  break;
               case 3:
                  if (this.spriteLayer != skill && this.spriteLayer != 6) {
                     projectile = createProjectile(new short[]{5, castDir, 0, (short)castX, (short)castY, 6});
                  }
                  break;
               default:
                  break;
            }

            if (skill == 4) {
               if (this.spriteLayer != skill) {
                  // Skill 4 makes four orbs at 0, 90, 180 and 270 degrees. Each orb is followed by
                  // two trails at radius 4 and 8, trailing by 15 and 30 degrees.
                  for (int i = 0; i < 2; i++) {
                     Sprite trail = createProjectile(new short[]{5, castDir, 6, (short)castX, (short)castY, 22});
                     trail.kind = 5;
                     trail.orbitRadius = (short)(i + 1 << 2);
                     trail.angle = (short)(360 - (i + 1) * 15);
                     trail.lifetime = 30;
                     this.bullets.addElement(trail);
                  }

                  Sprite orb = createProjectile(new short[]{5, castDir, 4, (short)castX, (short)castY, 22});
                  orb.angle = 0;
                  orb.kind = skill;
                  orb.orbitRadius = 0;
                  orb.lifetime = 30;
                  this.bullets.addElement(orb);

                  for (int i = 0; i < 3; i++) {
                     for (int j = 0; j < 2; j++) {
                        Sprite trail = createProjectile(new short[]{5, castDir, 6, (short)castX, (short)castY, 22});
                        trail.kind = 5;
                        trail.orbitRadius = (short)(j + 1 << 2);
                        trail.angle = (short)((i + 1) * 90 - (j + 1) * 15);
                        trail.lifetime = 30;
                        this.bullets.addElement(trail);
                     }

                     Sprite nextOrb = createProjectile(new short[]{5, castDir, 4, (short)castX, (short)castY, 22});
                     nextOrb.angle = (short)((i + 1) * 90);
                     nextOrb.kind = skill;
                     nextOrb.orbitIndex = (byte)(i + 1);
                     nextOrb.orbitRadius = 0;
                     nextOrb.lifetime = 30;
                     this.bullets.addElement(nextOrb);
                  }

                  // On difficulty 0 the charge is a third of the base cost and ignores bestScore,
                  // for example 30 gives 10. The check above still demands the reduced full cost.
                  this.addMana(
                     this.difficulty == 0
                        ? -this.skillTable[3][skill] / 3
                        : -Math.max(this.skillTable[3][skill] - 2 * this.bestScore, 5)
                  );
                  // Skill 4 returns here, so the shared spending below never charges it twice.
                  return;
               }
            } else if (projectile != null) {
               projectile.kind = skill;
               this.bullets.addElement(projectile);
               this.addMana(
                  this.difficulty == 0
                     ? -this.skillTable[3][skill] / 3
                     : -Math.max(this.skillTable[3][skill] - 2 * this.bestScore, 5)
               );
            }
         }
      }
   }

   private void collectPickups(int x, int y) {
      if (this.areaTriggers != null && this.areaTriggers[this.areaIndex] != null && this.areaTriggers[this.areaIndex].length > 0) {
         short[][] triggers = this.areaTriggers[this.areaIndex];

         for (int i = 0; i < triggers.length; i++) {
            // The hit box is one tile wide, centred on the trigger x, and spans a tile above to
            // half a tile below. With 16 px tiles that is x ±8 and y - 16 to y + 8.
            if (triggers[i][1] >= 0
               && GfxUtil.pointInRect(
                  x,
                  y,
                  triggers[i][2] - this.tileWidth / 2,
                  triggers[i][3] - this.tileHeight,
                  this.tileWidth,
                  this.tileHeight + this.tileHeight / 2
               )) {
               // Types 24 and 25 are consumed without an event. Type 22 fires on every frame the
               // player stands on it, because it is never marked used.
               if (triggers[i][0] != 24 && triggers[i][0] != 25) {
                  this.triggerEvent(triggers[i][0], 1, 0);
               }

               if (triggers[i][0] != 22) {
                  // A negative field 1 marks the trigger used, so it is skipped from then on. Only
                  // one trigger is handled per call because of the break.
                  triggers[i][1] = -1;
               }
               break;
            }
         }
      }

      if (this.drops != null && this.drops.size() > 0) {
         for (int i = 0; i < this.drops.size(); i++) {
            short[] drop = (short[])this.drops.elementAt(i);
            // drops above the first row keep falling
            if (drop[1] < this.tileHeight) {
               // Both y fields advance together by 8 per call until the drop reaches the first
               // row.
               drop[3] += 8;
               drop[1] += 8;
            }

            if (GfxUtil.pointInRect(
               x, y, drop[2] - this.tileWidth / 2, drop[3] - this.tileHeight, this.tileWidth, this.tileHeight + this.tileHeight / 2
            )) {
               this.triggerEvent(drop[0], 1, 0);
               // Returning right after removal keeps the loop index valid and collects at most one
               // drop per call.
               this.drops.removeElementAt(i);
               return;
            }
         }
      }
   }

}
