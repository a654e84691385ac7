/*
 * Runs one tick of player logic on a full-screen Nokia canvas. update sorts the equipped weapon
 * into an attack kind and turns the queued input in pendingAction2 into a move of the player.state
 * machine. It then moves and animates the sprite and calls the camera, entity, trigger and
 * projectile steps in a fixed order. spawnPickups turns currentItem into sprites in bulletList and
 * takes their energy cost. checkTriggers collects area triggers and dropped items under the
 * player. applyEffect applies an item id and updates the inventory lists; all of these steps share
 * the player sprite and the canvas fields.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * Set to 90 when the player's state 15 animation finishes, just before the ItemEffect screen
    * opens.
    */
   private int delay;
   private byte mode;
   private String[] texts;
   /**
    * While true and busy is false, update forces the player idle and drops queued input, except on
    * level 49 with comboCount 2.
    */
   private boolean paused;
   private byte subState;
   private String[] menuItems;
   private byte menuIndex;
   private short tickCount;
   private Game game;
   private Thread thread;
   private long startTime;
   private long lastTime;
   byte screenState;
   private byte selection;
   private byte subSelection;
   /**
    * Lists of short[] entries {itemId, value}. In applyEffect, list 2 treats value as a count to
    * decrement; every other list has value set to 1.
    */
   private Vector[] inventory;
   private short viewX;
   private short viewY;
   private short viewOffset;
   Image[] frameImages;
   private byte weaponIndex;
   private byte discountMode;
   Sprite player;
   private boolean actionDone;
   private byte weaponId;
   private byte armorId;
   private byte armorLevel;
   private long keyPressTime;
   private byte enemyCount;
   private byte cursorX;
   private byte fallSpeed;
   private byte focusIndex;
   private byte gravity;
   private byte friction;
   private byte decel;
   /**
    * Queued input read by the state machine: -1 means none, 2 and 5 start running, 1 starts a rise
    * and 6 enters state 5.
    */
   private byte pendingAction2;
   private boolean attackQueued;
   /**
    * -1 when idle. 0 or 1 picks a frame range that is played during rise or fall, and landing only
    * counts once it is back to -1.
    */
   private byte alignY;
   /**
    * Step in the attack combo. It is added to the animation base (5 on the ground, 8 in state 7)
    * and wraps per weapon kind.
    */
   private byte frameIdx;
   private long hitTime;
   private byte currentItem;
   /**
    * containsId only searches this array when it is non-null and its first entry is positive.
    */
   private byte[] flags2;
   private byte jumpTarget;
   private byte charge;
   private boolean hasShield;
   private short hitboxY;
   private Vector bulletList;
   private byte activeItem;
   private Sprite boss;
   private Sprite activeSpell;
   private short tileWidth;
   private short tileHeight;
   private short worldWidth;
   private short worldHeight;
   private int score;
   private int blinkCounter;
   private int bonusScore;
   int bestEnemy;
   private boolean busy;
   private int pendingAction;
   private int comboCount;
   /**
    * Row 3 holds each item's base energy cost, which spawnPickups reduces by bestEnemy.
    */
   private short[][] itemStats;
   private short areaId;
   private short currentLevel;
   private short bossTrigger;
   /**
    * Per area, an array of trigger rows {type, active, x, y}. A trigger is live while active is 0
    * or more, and checkTriggers sets active to -1 once it is used.
    */
   private short[][][] bonusLayers;
   /**
    * Holds short[] {itemId, fallen, x, y}. checkTriggers moves each entry down 8 pixels per call
    * until fallen reaches tileHeight.
    */
   private Vector droppedItems;
   private byte[] itemSlots;
   private byte slotIndex;
   private short mapRows;
   private boolean autoFire;
   private int counter;

   /**
    * Advances the player by one tick. It saves prevX, applies the pause and queued input, and runs
    * the per-state switch. It then handles running (state 1) after the switch, so a change into
    * state 1 moves the sprite on the same tick. Finally it clamps, updates the camera and
    * entities, checks triggers, and spawns projectiles last so they see this tick's animation
    * frame.
    */
   private void update() {
      this.runUpdates();
      // weapon class selects the attack animation range
      byte weaponKind = 0;
      // Ids 9, 11 and 26 give kind 1 and ids 7, 10 and 25 give kind 2. Ids 24, 8 and 31 are then
      // set to kind 3 by the next check, and any other id stays kind 0.
      if (this.weaponId != 9 && this.weaponId != 11 && this.weaponId != 26) {
         if (this.weaponId == 7 || this.weaponId == 10 || this.weaponId == 25) {
            weaponKind = 2;
         }
      } else {
         weaponKind = 1;
      }

      if (this.weaponId == 24 || this.weaponId == 8 || this.weaponId == 31) {
         weaponKind = 3;
      }

      // Saved before any state code moves the sprite, so prevX holds the position at the start of
      // the tick.
      this.player.prevX = this.player.x;
      if (this.paused && !this.busy) {
         if (this.currentLevel != 49 || this.comboCount != 2) {
            this.player.setState(0);
         }

         // Clearing the input here also stops the setPose call below from running on a paused
         // tick.
         this.pendingAction2 = -1;
      }

      if (this.pendingAction2 != -1) {
         this.player.setPose(this.pendingAction2);
      }

      // Cleared each tick before any movement or collision code runs.
      this.player.contactFlag = 0;
      // The bottom row starts at (mapRows - 1) * tileHeight; with 15 rows of 16 pixels that is y
      // 224. With autoFire on, a player at that y takes 10 damage every tick unless in state 11,
      // 14 or 15.
      if (this.autoFire && this.player.y == this.mapRows * this.tileHeight - this.tileHeight && this.player.state != 11 && this.player.state != 14 && this.player.state != 15) {
         this.hurtPlayer(10, 0, this.player.direction, false);
      }

      switch(this.player.state) {
      // Idle. Run input moves to state 1. With no support under the sprite, motion is reset and
      // the player falls in state 3.
      case 0:
         this.player.loopAnimation(0);
         if (this.pendingAction2 == 2 || this.pendingAction2 == 5) {
            this.player.setState(1);
         }

         if (!this.collideObjects(this.player)) {
            this.resetMotion(0);
            this.player.setState(3);
         }
         break;
      // Rising. stepRise gets 18 when actionDone is set and 2 otherwise, and the player switches
      // to falling once it returns true.
      case 2:
         this.player.setPose(1);
         if (this.stepRise(this.alignY != -1, this.actionDone ? 18 : 2)) {
            this.player.setState(3);
         }

         // Horizontal drift in the air needs held run input or a queued attack, and stops at a
         // wall reported by checkHit.
         if ((this.pendingAction2 == 2 || this.pendingAction2 == 5 || this.attackQueued) && !this.checkHit(this.player, true, this.player.direction)) {
            this.moveSprite(this.player, this.player.direction, this.player.speed);
         }

         // The alignY range plays through once; after that alignY goes to -1 and the frame range
         // stops playing.
         if (this.alignY == 0 && this.player.playFrames(5, 1, 3, 1) || this.alignY == 1 && this.player.playFrames(11, 0, 2, 1)) {
            this.alignY = -1;
         }
         break;
      case 3:
         this.player.setPose(6);
         // A landing counts only after the alignY range has finished. It resets charge to 5, and
         // with enemyCount above 3 and no shield it plays the landing state 4 instead of going
         // straight to idle.
         if (this.stepFall(this.alignY != -1) && this.alignY == -1) {
            this.charge = 5;
            if (this.enemyCount > 3 && !this.hasShield) {
               this.player.setState(4);
            } else {
               this.player.setAnimation(4);
               this.player.setState(0);
            }

            this.attackQueued = false;
         }

         if ((this.pendingAction2 == 2 || this.pendingAction2 == 5 || this.attackQueued) && !this.checkHit(this.player, true, this.player.direction)) {
            this.moveSprite(this.player, this.player.direction, this.player.speed);
         }

         if (this.alignY == 0 && this.player.playFrames(5, 1, 3, 1) || this.alignY == 1 && this.player.playFrames(11, 0, 2, 1)) {
            this.alignY = -1;
         }
         break;
      case 4:
         if (this.player.playOnce(4, 1, 1)) {
            this.player.setState(0);
         }
         break;
      case 5:
         this.player.showAnimation(4);
         // Unlike state 0, running starts here only when the queued input matches the sprite's
         // lastInput.
         if ((this.pendingAction2 == 2 || this.pendingAction2 == 5) && this.player.lastInput == this.pendingAction2) {
            this.player.setState(1);
         }

         if (!this.collideObjects(this.player)) {
            this.resetMotion(0);
            this.player.setState(3);
         }
         break;
      // Ground attack on animation 5 + frameIdx. Kind 1 plays frames 0 to len-1 and cycles
      // frameIdx 0,1. Kind 2 plays 1 to len-2 and cycles 0,1,2. Kind 3 plays 2 to len-3 and steps
      // by 2, so 0 goes to 2 and then wraps to 0. Kind 0 matches no branch, so only the checks
      // below end this state.
      case 6:
         if (weaponKind == 1) {
            if (this.player.playFrames(5 + this.frameIdx, 0, this.player.animSet.frames[5 + this.frameIdx].length - 1, 1)) {
               this.player.setState(0);
               ++this.frameIdx;
               if (this.frameIdx > 1) {
                  this.frameIdx = 0;
               }

               Object unusedRef = null;
               long unusedTime = 0L;
               Object unusedRef2 = null;
               // Stamps the moment each combo step finishes.
               this.hitTime = currentTime();
            }
         } else if (weaponKind == 2) {
            if (this.player.playFrames(5 + this.frameIdx, 1, this.player.animSet.frames[5 + this.frameIdx].length - 2, 1)) {
               this.player.setState(0);
               ++this.frameIdx;
               if (this.frameIdx > 2) {
                  this.frameIdx = 0;
               }

               Object unusedRef = null;
               long unusedTime = 0L;
               Object unusedRef2 = null;
               this.hitTime = currentTime();
            }
         } else if (weaponKind == 3 && this.player.playFrames(5 + this.frameIdx, 2, this.player.animSet.frames[5 + this.frameIdx].length - 3, 1)) {
            this.player.setState(0);
            this.frameIdx += 2;
            if (this.frameIdx > 2) {
               this.frameIdx = 0;
            }

            Object unusedRef = null;
            long unusedTime = 0L;
            Object unusedRef2 = null;
            this.hitTime = currentTime();
         }

         // These checks run every tick of the attack, so falling, running, jumping (after
         // resetMotion with cursorX) or input 6 can end the attack before its frames finish.
         if (!this.collideObjects(this.player)) {
            this.resetMotion(0);
            this.player.setState(3);
         } else if (this.pendingAction2 != 2 && this.pendingAction2 != 5) {
            if (this.pendingAction2 == 1) {
               this.resetMotion(this.cursorX);
               this.player.setState(2);
            } else if (this.pendingAction2 == 6) {
               this.player.setState(5);
            }
         } else {
            this.player.setState(1);
         }
         break;
      // Same combo scheme as state 6 on animation 8 + frameIdx, returning to state 5. Kind 3 trims
      // its last frames to len-4.
      case 7:
         if (weaponKind == 1) {
            if (this.player.playFrames(8 + this.frameIdx, 0, this.player.animSet.frames[8 + this.frameIdx].length - 1, 1)) {
               this.player.setState(5);
               ++this.frameIdx;
               if (this.frameIdx > 1) {
                  this.frameIdx = 0;
               }

               Object unusedRef = null;
               long unusedTime = 0L;
               Object unusedRef2 = null;
               this.hitTime = currentTime();
            }
         } else if (weaponKind == 2) {
            if (this.player.playFrames(8 + this.frameIdx, 1, this.player.animSet.frames[8 + this.frameIdx].length - 2, 1)) {
               this.player.setState(5);
               ++this.frameIdx;
               if (this.frameIdx > 2) {
                  this.frameIdx = 0;
               }

               Object unusedRef = null;
               long unusedTime = 0L;
               Object unusedRef2 = null;
               this.hitTime = currentTime();
            }
         } else if (weaponKind == 3 && this.player.playFrames(8 + this.frameIdx, 1, this.player.animSet.frames[8 + this.frameIdx].length - 4, 1)) {
            this.player.setState(5);
            this.frameIdx += 2;
            if (this.frameIdx > 2) {
               this.frameIdx = 0;
            }

            Object unusedRef = null;
            long unusedTime = 0L;
            Object unusedRef2 = null;
            this.hitTime = currentTime();
         }

         if (!this.collideObjects(this.player)) {
            this.resetMotion(0);
            this.player.setState(3);
         } else if (this.pendingAction2 != 2 && this.pendingAction2 != 5) {
            if (this.pendingAction2 == 1) {
               this.player.setState(0);
            }
         } else if (this.player.lastInput == this.pendingAction2) {
            this.player.setState(1);
         }
         break;
      case 8:
         if (this.player.playOnce(11, 1, 1)) {
            this.player.setState(0);
         }
         break;
      case 9:
         if (this.player.playOnce(12, 1, 1)) {
            this.player.setState(5);
         }
         break;
      // Slide at armorLevel speed. It ends once timer has passed 4 and checkOverTile reports
      // nothing overhead, or it switches to falling if support is lost.
      case 10:
         if (!this.checkHit(this.player, false, this.player.direction)) {
            this.moveSprite(this.player, this.player.direction, this.armorLevel);
         }

         this.player.loopAnimation(13);
         if (this.player.timer++ > 4 && !this.checkOverTile(this.player)) {
            this.player.setState(0);
         }

         if (!this.collideObjects(this.player)) {
            this.resetMotion(0);
            this.player.setState(3);
         }
         break;
      case 11:
         this.player.showAnimation(this.player.health > 0 ? 15 : 17);
         this.player.setPose(this.jumpTarget);
         this.player.x = (short)(oppositeDirection(this.player.direction) == 2 ? this.player.x - this.focusIndex : this.player.x + this.focusIndex);
         if (!this.checkHit(this.player, true, oppositeDirection(this.player.direction)) && this.focusIndex > 0 && !this.isOutsideMap(this.player)) {
            this.moveSprite(this.player, oppositeDirection(this.player.direction), this.focusIndex);
            this.focusIndex = (byte)(this.focusIndex - this.friction);
         }

         this.player.x = (short)(oppositeDirection(this.player.direction) == 2 ? this.player.x + this.focusIndex : this.player.x - this.focusIndex);
         this.player.y -= this.fallSpeed;
         // Vertical speed drops by decel each tick down to -(gravity + gravity / 2); gravity 8
         // gives a floor of -12.
         this.fallSpeed = (byte)(Math.max(this.fallSpeed - this.decel, -this.gravity - this.gravity / 2));
         // At zero or negative speed the sprite is descending. On contact it goes to state 14
         // while health remains, or to state 15 once health is 0 or less.
         if (this.fallSpeed <= 0) {
            this.player.pose = 6;
            if (this.collideObjects(this.player)) {
               this.player.setState(this.player.health > 0 ? 14 : 15);
            }
         } else {
            this.player.pose = 1;
         }
         break;
      case 12:
         if (this.player.playOnce(14, 1, 1)) {
            this.player.setState(0);
         }

         if (this.pendingAction2 == 2 || this.pendingAction2 == 5) {
            this.player.setState(1);
         }

         if (!this.collideObjects(this.player)) {
            this.resetMotion(0);
            this.player.setState(3);
         }
         break;
      // When the animation ends it opens an ItemEffect on the current screenState with a single
      // argument, 3.
      case 13:
         if (this.player.playOnce(17, 1, 1)) {
            ItemEffect effect = new ItemEffect(this.game, this);
            byte state = this.screenState;
            short[] args = new short[1];
            args[0] = (short)3;
            effect.open(state, args);
         }
         break;
      case 14:
         if (this.player.playOnce(22, 1, 1)) {
            this.player.setState(0);
         }

         if (!this.collideObjects(this.player)) {
            this.resetMotion(0);
            this.player.setState(3);
         }
         break;
      case 15:
         if (this.player.playOnce(23, 2, 5)) {
            this.delay = 90;
            ItemEffect effect = new ItemEffect(this.game, this);
            byte state = this.screenState;
            short[] args = new short[1];
            args[0] = (short)3;
            effect.open(state, args);
         }
         break;
      // Waits for the running spell sprite to clear. It then teleports, starts an effect on boss
      // at the player's new position and moves to state 17. While the spell runs, animation 19
      // plays once its age is past 3.
      case 16:
         if (this.activeSpell == null) {
				this.startTimer();
				// The spot is given in tiles. With 16-pixel tiles, slots 0 to 2 use column 8,
				// later slots column 5, and row 14. The loading timer runs during the call.
				this.teleportTo(this.itemSlots[this.slotIndex], 5,
						this.slotIndex <= 2 ? 240 / this.tileWidth / 2 + 1 : 240 / this.tileWidth / 2 - 2,
						240 / this.tileHeight - 1);
            this.stopTimer();
            this.launchEffect(this.boss, 0, this.player.x, this.player.y, 5);
            this.player.setState(17);
         } else if (this.activeSpell.age > 3) {
            this.player.loopAnimation(19);
         } else {
            this.player.loopAnimation(0);
         }
         break;
      case 17:
         // After the spell clears, bossTrigger 18 loads the text range from textOffsets row 12
         // shifted by 56. While the spell is running, animation 19 plays for its first half of
         // frames and animation 0 after that.
         if (this.activeSpell == null) {
            this.player.setState(0);
            if (this.bossTrigger == 18) {
               this.loadText(56 + GameData.textOffsets[12][0], 56 + GameData.textOffsets[12][1]);
            }
         } else if (this.activeSpell.frame < this.activeSpell.frameCount / 2) {
            this.player.loopAnimation(19);
         } else {
            this.player.loopAnimation(0);
         }
         break;
      case 18:
         this.player.loopAnimation(0);
         // Once the spell clears, saves progress, shows a fixed message and restores health up to
         // maxHealth.
         if (this.activeSpell == null) {
            this.saveProgress();
            this.player.setState(0);
            this.showMessages(new String[]{"\u0418\u0433\u0440\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430..."}, 15, 120, 142);
            this.addHealth(this.player.maxHealth);
         }
         break;
         case 20:
         // Restores full health and gives 50 ticks of blinkCounter; item 32 in applyEffect sets
         // 100.
         this.addHealth(this.player.maxHealth);
         this.player.setState(0);
         this.blinkCounter = 50;
      }

      if (this.player.state == 1) {
         // keyPressTime is stamped only on the first tick of the run animation, so it marks when
         // the run started.
         if (this.player.loopedAnimation != 1) {
            Object unusedRef = null;
            long unusedTime = 0L;
            Object unusedRef2 = null;
            this.keyPressTime = currentTime();
         }

         this.player.loopAnimation(1);
         if (!this.checkHit(this.player, true, this.player.direction) && this.player.loopedAnimation != 3) {
            this.moveSprite(this.player, this.player.direction, this.player.speed);
            if (this.hasShield) {
               // With a shield, hitboxY keeps a signed total of distance run: it drops by speed
               // when direction is 2 and rises otherwise. Without a shield it resets to 0 each
               // step.
               this.hitboxY += this.player.direction == 2 ? -this.player.speed : this.player.speed;
            } else {
               this.hitboxY = 0;
            }

            if (!this.collideObjects(this.player)) {
               this.resetMotion(0);
               this.player.setState(3);
            }
         }
      }

      // Skipped while pendingAction is 6, which lets the sprite move past the bounds that
      // clampToBounds would enforce.
      if (this.pendingAction != 6) {
         this.clampToBounds(this.player);
      }

      this.updateCamera(this.player.x, this.player.y, this.player.direction);
      this.updateEntities();
      // Triggers and dropped items are only checked in idle, running and state 5, so none are
      // collected in mid-air, during attacks or during knockback.
      if (this.player.state == 0 || this.player.state == 1 || this.player.state == 5) {
         this.checkTriggers(this.player.x, this.player.y);
      }

      this.spawnPickups();
   }

   /**
    * Returns true if id appears at any index of flags2, index 0 included. A null array or a first
    * entry of 0 or less returns false without searching.
    */
   private boolean containsId(int id) {
      if (this.flags2 != null && this.flags2[0] > 0) {
         for(int i = 0; i < this.flags2.length; ++i) {
            if (this.flags2[i] == id) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Fires currentItem only on frame 2 of animation 11 or 12 (states 8 and 9). Since it runs once
    * per tick, it fires once each time that frame is reached.
    */
   private void spawnPickups() {
      if (this.currentItem != 0) {
         if ((this.player.animation == 11 || this.player.animation == 12) && this.player.frame == 2) {
            int originX = this.player.x + this.player.offsetX;
            int originY = this.player.y + this.player.offsetY;
            byte facing = this.player.direction;
            byte item = this.currentItem;
            byte dir = facing;
            int shotY = originY;
            int shotX = originX;
            GameCanvas canvas = this;
            byte type = item;
            // The item is usable when the reduced cost max(base - 2 * bestEnemy, 5) is no more
            // than player energy. A base of 20 with bestEnemy 4 needs 12; with bestEnemy 10 it
            // needs the floor of 5.
            if (item != 0 && Math.max(canvas.itemStats[3][item] - 2 * canvas.bestEnemy, 5) <= canvas.player.energy) {
               Sprite shot = null;
               switch(type) {
               case 1:
                  // Only one type 1 effect at a time: it is skipped while activeItem already
                  // equals 1, and it pauses the canvas when spawned.
                  if (canvas.activeItem != type) {
                     shot = createSprite(new short[]{5, 5, 1, 120, 120, 0});
                     canvas.setPaused(true);
                  }
                  break;
               case 2:
                  shot = createSprite(new short[]{5, (short)dir, 2, (short)shotX, (short)shotY, 15});
                  shot.power = 24;
                  break;
               case 3:
                  // Type 3 is also blocked while activeItem is 6.
                  if (canvas.activeItem != type && canvas.activeItem != 6) {
                     shot = createSprite(new short[]{5, (short)dir, 0, (short)shotX, (short)shotY, 6});
                  }
                  break;
               // Builds four arms of three sprites each, 12 in all, all with lifetime 40. The
               // first core sits at angle 0 with satellites at 345 and 330. The three loop cores
               // sit at 90, 180 and 270, with satellites 15 and 30 degrees behind each. Satellites
               // have radius 4 or 8 and itemType 5; cores have radius 0 and itemType 4.
               case 4:
                  if (canvas.activeItem != type) {
                     Sprite part;
                     for(int i = 0; i < 2; ++i) {
                        (part = createSprite(new short[]{5, (short)dir, 6, (short)shotX, (short)shotY, 25})).itemType = 5;
                        part.radius = (short)(i + 1 << 2);
                        part.angle = (short)(360 - (i + 1) * 15);
                        part.lifetime = 40;
                        canvas.bulletList.addElement(part);
                     }

                     (part = createSprite(new short[]{5, (short)dir, 4, (short)shotX, (short)shotY, 25})).angle = 0;
                     part.itemType = type;
                     part.radius = 0;
                     part.lifetime = 40;
                     canvas.bulletList.addElement(part);
                     int j = 0;

                     for(int k = 0; k < 3; ++k) {
                        for(j = 0; j < 2; ++j) {
                           (part = createSprite(new short[]{5, (short)dir, 6, (short)shotX, (short)shotY, 25})).itemType = 5;
                           part.radius = (short)(j + 1 << 2);
                           part.angle = (short)((k + 1) * 90 - (j + 1) * 15);
                           part.lifetime = 40;
                           canvas.bulletList.addElement(part);
                        }

                        (part = createSprite(new short[]{5, (short)dir, 4, (short)shotX, (short)shotY, 25})).angle = (short)((k + 1) * 90);
                        part.itemType = type;
                        // Loop cores get slot 1 to 3; the first core's slot is not set here.
                        part.slot = (byte)(k + 1);
                        part.radius = 0;
                        part.lifetime = 40;
                        canvas.bulletList.addElement(part);
                     }

                     // Energy is taken once for the whole set. With discountMode 0 the charge is
                     // base / 3 (20 gives -6); otherwise it is the same reduced cost used in the
                     // check above.
                     canvas.addEnergy(canvas.discountMode == 0 ? -canvas.itemStats[3][type] / 3 : -Math.max(canvas.itemStats[3][type] - 2 * canvas.bestEnemy, 5));
                  }
                  break;
               }

               // Type 4 has already added its sprites and paid its cost, and other types only cost
               // energy when a sprite was made.
               if (type != 4) {
                  if (shot != null) {
                     shot.itemType = type;
                     canvas.bulletList.addElement(shot);
                     canvas.addEnergy(canvas.discountMode == 0 ? -canvas.itemStats[3][type] / 3 : -Math.max(canvas.itemStats[3][type] - 2 * canvas.bestEnemy, 5));
                  }
               }
            }
         }
      }
   }

   /**
    * Tests the player point against a box around each live trigger in the current area. The box
    * starts half a tile left and one tile above (x, y), is one tile wide and 1.5 tiles high. With
    * 16-pixel tiles and a trigger at (100, 200), that is a 16 by 24 box starting at (92, 184).
    */
   private void checkTriggers(int px, int py) {
      if (this.bonusLayers != null && this.bonusLayers[this.areaId] != null && this.bonusLayers[this.areaId].length > 0) {
         short[][] triggers = this.bonusLayers[this.areaId];

         for(int i = 0; i < triggers.length; ++i) {
            if (triggers[i][1] >= 0 && Geometry.contains(px, py, triggers[i][2] - this.tileWidth / 2, triggers[i][3] - this.tileHeight, this.tileWidth, this.tileHeight + this.tileHeight / 2)) {
               // Types 24 and 25 are used up without any reward.
               if (triggers[i][0] != 24 && triggers[i][0] != 25) {
                  this.grantReward(triggers[i][0], 1, 0);
               }

               // Type 22 stays active, so it can give its reward again on a later call while the
               // player is still inside it.
               if (triggers[i][0] != 22) {
                  triggers[i][1] = -1;
               }
               // At most one trigger is handled per call.
               break;
            }
         }
      }

      if (this.droppedItems != null && this.droppedItems.size() > 0) {
         Object unusedRef = null;

         for(int i = 0; i < this.droppedItems.size(); ++i) {
            short[] drop = (short[])this.droppedItems.elementAt(i);
            // The fall only moves forward while this method runs, so drops settle only while the
            // player is idle, running or in state 5.
            if (drop[1] < this.tileHeight) {
               drop[3] += 8;
               drop[1] += 8;
            }

            if (Geometry.contains(px, py, drop[2] - this.tileWidth / 2, drop[3] - this.tileHeight, this.tileWidth, this.tileHeight + this.tileHeight / 2)) {
               this.grantReward(drop[0], 1, 0);
               // Removing while looping is followed by break, so the shifted indices are never
               // read again; at most one drop is picked up per call.
               this.droppedItems.removeElementAt(i);
               break;
            }
         }
      }
   }

   /**
    * Applies item itemId and then updates its entry in inventory[list]. Ids 0-4 and 27-29 go
    * through updateArmorStats and ids 7-11 and 24-26 through updateWeaponStats. Ids 16 to 19
    * restore health or energy, and ids 30 to 33 set single fields. Other ids change nothing, but
    * their inventory entry is still updated.
    */
   private void applyEffect(int list, int itemId) {
      switch(itemId) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 27:
      case 28:
      case 29:
         this.updateArmorStats(itemId);
         this.showMessages(new String[]{"\u042d\u043a\u0438\u043f\u0438\u0440\u043e\u0432\u0430\u043d " + GameData.itemNames[itemId] + " "}, 15, 120, 142);
         break;
      case 5:
      case 6:
      case 12:
      case 13:
      case 14:
      case 15:
      case 20:
      case 21:
      case 22:
      case 23:
      default:
         break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 24:
      case 25:
      case 26:
         this.updateWeaponStats(itemId);
         this.showMessages(new String[]{"\u042d\u043a\u0438\u043f\u0438\u0440\u043e\u0432\u0430\u043d " + GameData.itemNames[itemId] + " "}, 15, 120, 142);
         break;
      case 16:
        this.addHealth(30);
        this.showMessages(new String[]{"\u0418\u0441\u043f. \u041c\u0430\u043b. \u0417\u0435\u043b\u044c\u0435 \u0416\u0438\u0437\u043d\u0438"}, 15,
                120, 142);
         break;
      case 17:
         this.addEnergy(30);
         this.showMessages(new String[]{"\u0418\u0441\u043f. "}, 15, 120, 142);
         break;
      case 18:
        this.addHealth(this.player.maxHealth);
        this.showMessages(new String[]{"\u0418\u0441\u043f. \u0411\u043e\u043b. \u0417\u0435\u043b\u044c\u0435 \u0416\u0438\u0437\u043d\u0438"},
                15, 120, 142);
         break;
      case 19:
         this.addEnergy(this.player.maxEnergy);
         this.showMessages(new String[]{"\u0418\u0441\u043f. "}, 15, 120, 142);
         break;
      // Sets armorId directly without calling updateArmorStats.
      case 30:
         this.armorId = (byte)itemId;
         this.showMessages(new String[]{"\u042d\u043a\u0438\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u0411\u0440\u043e\u043d\u044f \u0416\u0438\u0437\u043d\u0438"}, 15,
                 120, 142);
         break;
      case 31:
         // Id 31 sets weaponId, which update reads as weapon kind 3.
         this.weaponId = (byte)itemId;
         this.showMessages(new String[]{"\u042d\u043a\u0438\u043f\u0438\u0440\u043e\u0432\u0430\u043d \u041a\u043d\u0443\u0442 \u0412\u0430\u043c\u043f\u0438\u0440\u0430"}, 15,
                 120, 142);
         break;
      case 32:
         // Same counter that state 20 sets to 50.
         this.blinkCounter = 100;
         this.showMessages(new String[]{"\u0418\u0441\u043f. \u041d\u0435\u0443\u044f\u0437\u0432\u0438\u043c\u043e\u0441\u0442\u044c"}, 15,
                 120, 142);
         break;
      case 33:
         ++this.bonusScore;
         this.showMessages(new String[]{"\u0418\u0441\u043f. X Card"}, 15, 120, 142);
      }

      // Only the first entry matching itemId is changed. In list 2 its count drops by one and the
      // entry is removed at 0 or below; in any other list its value is set to 1.
      if (this.inventory[list].size() > 0) {
         Object unusedRef = null;
         int unusedIndex = 0;

         for(int i = 0; i < this.inventory[list].size(); ++i) {
            short[] entry = (short[])this.inventory[list].elementAt(i);
            if (itemId == entry[0]) {
               if (list == 2) {
                  --entry[1];
                  if (entry[1] <= 0) {
                     this.inventory[list].removeElementAt(i);
                  }
               } else {
                  entry[1] = 1;
               }
               break;
            }
         }
      }

   }

}
