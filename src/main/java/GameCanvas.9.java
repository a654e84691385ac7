/*
 * Runs the per-frame combat of a full-screen game canvas. updateEntities resolves the player's
 * melee hits and object triggers, then advances each player-launched shot by its action code, and
 * each live shot can strike enemies. applyHit turns a hit into damage, experience, a level and
 * refreshed weapon and armor stats, while hurtPlayer does the reverse for damage the player takes,
 * including death and revive. launchEffect and updateEffects drive the single activeSpell and the
 * list of short-lived effect sprites. All of them share the player sprite, bossSprite, the sprite
 * vectors, statTable, bonusTable and the bestTime and bonusPercent modifiers.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
  private int delay;
  private byte gameState;
  private byte nextState;
  private String messages[];
  private String labels[];
  private boolean paused;
  private byte menuIndex;
  private String menuItems[];
  private short scrollOffset;
  private short cursorX;
  private short cursorY;
  private byte selection;
  private short textX;
  private short textY;
  private Thread gameThread;
  private int frameCounter;
  private long lastFrameTime;
  private long frameTime;
  private byte worldWidth;
  private byte worldHeight;
  private byte fontSize;
  private byte currentLevel;
  private Vector itemLists[];
  private short viewX;
  private short viewY;
  Image frameImages[];
  private byte sceneIndex;
  private byte area;
  private byte menuTopRow;
  private byte armor;
  private byte difficulty;
  private Image backgroundImages[];
  Sprite player;
  private boolean actionDone;
  private byte weaponId;
  private byte armorId;
  private byte currentState;
  private byte currentSubState;
  private byte defaultSubState;
  private byte defaultState;
  private byte hitPose;
  private Vector activeSprites;
  private byte currentType;
  private Sprite bossSprite;
  private Sprite activeSpell;
  private Vector activeSprites2;
  private Sprite gunner;
  private Vector projectiles;
  private short tileHeight;
  private short offsetX;
  private short offsetY;
  private int mapWidth;
  private int mapHeight;
  private boolean levelUpShown;
  private short scrollX2;
  private short scrollY;
  /**
   * Compared with the player's level after a kill, and any difference fires the level-up effect;
   * it is not written in these methods.
   */
  private int tickCounter;
  private int elapsedTicks;
  private int blinkCounter;
  int difficulty2;
  /**
   * Used as a multiplier for shot damage, shot lifetimes and the hit test of action 1 shots.
   */
  int bestTime;
  byte bestStage;
  byte bonusPercent;
  private boolean busy;
  /**
   * Doubles as a frame countdown: launchEffect sets it to 6 for an action 1 effect and
   * updateEffects counts it down.
   */
  private int cameraX;
  private int cameraY;
  /**
   * Slot 15 records that the one-time message for spriteId 19 has been shown.
   */
  private int flags[];
  /**
   * Row 0 holds experience thresholds, row 1 base attack and row 2 base defense, each indexed by
   * level 0 to 9.
   */
  private short[][] statTable;
  /**
   * Row 0 gives weapon bonuses, row 1 armor bonuses and row 2 base damage per shot action code.
   */
  private short[][] bonusTable;
  private short currentLevel2;
  private Vector enemySprites;
  private Vector actors;
  public static int cameraX3;
  public static int cameraY3;
  private static String[] encodedStrings;
  private static long keyOffset;
  private int checksum;
  /**
   * Compared in updateWeaponStats against hashString(encodedStrings[2]) - keyOffset.
   */
  private static int checkValue = 19526;

  /**
   * Melee runs first, and only while player.kind is 5 to 10 or 13; each frame it damages at most
   * one enemy and triggers at most one object. Then every shot in activeSprites is moved by its
   * action code, dropped when finished, or checked against enemies and, for action 2, objects.
   */
  private void updateEntities() {
    if (player.kind == 5 || player.kind == 6 || player.kind == 7 ||
        player.kind == 8 || player.kind == 9 || player.kind == 10 ||
        player.kind == 13) {
      if (enemySprites != null && enemySprites.size() > 0) {
        Sprite sprite = null;
        for (int i = 0; i < enemySprites.size(); i++) {
          if ((sprite = (Sprite) enemySprites.elementAt(i)) == null) {
            continue;
          }
          // Sprites for which either test returns true are skipped.
          if (isVisibleX(sprite) || isVisibleY(sprite)) {
            continue;
          }
          if (!collidesWithHero(sprite)) {
            continue;
          }
          // Stops the whole scan, so no melee hit lands in this frame.
          if (sprite.spriteId == 21 && sprite.state == 40) {
            break;
          }
          if (sprite.spriteId == 19) {
            // this enemy can only be hurt by the special weapon; tell the player once
            if (flags[15] == 0) {
              setTextLines(new String[] {
                  "0 \u041c\u043e\u0451 \u043e\u0440\u0443\u0436\u0438\u0435 \u0431\u0435\u0441\u043f\u043e\u043b\u0435\u0437\u043d\u043e \u043f\u0440\u043e\u0442\u0438\u0432 \u044d\u0442\u043e\u0439 \u043d\u0435\u0436\u0438\u0442\u0438! \u042f \u0434\u043e\u043b\u0436\u0435\u043d \u043d\u0430\u0439\u0442\u0438 \u0421\u0432\u044f\u0442\u0443\u044e \u0432\u043e\u0434\u0443, \u0442\u043e\u043b\u044c\u043a\u043e \u043e\u043d\u0430 \u043c\u043e\u0436\u0435\u0442 \u0441\u043f\u0440\u0430\u0432\u0438\u0442\u0441\u044f \u0441 \u043d\u0435\u0439!"});
              busy = true;
              flags[15] = 1;
            }
            // Takes no damage; it is put in state 40 instead, and the break ends the melee for
            // this frame.
            sprite.setState(40);
            break;
          }
          // Mode 0 places the hit effect at the player's hit box, and the break limits melee to
          // one enemy per frame.
          applyHit(sprite, player.attack, sprite.defense, 0);
          break;
        }
      }
      if (actors != null && actors.size() > 0) {
        Sprite sprite1 = null;
        for (int j = 0; j < actors.size(); j++) {
          sprite1 = (Sprite) actors.elementAt(j);
          if (ImageUtil.isOnScreen(sprite1.posX, sprite1.posY,
                                   sprite1.width,
                                   sprite1.height)) {
            if (sprite1.spriteId == 7) {
              if (collidesWithHero(sprite1)) {
                // Only an actor still in state 0 switches, so the trigger fires once, but any
                // colliding one still ends the scan.
                if (sprite1.state == 0) {
                  sprite1.setState(1);
                }
                break;
              }
            }
            else if (sprite1.spriteId == 17 && collidesWithHero(sprite1)) {
              if (sprite1.state == 0) {
                // Spawns an action 5 orbiting shot at the actor's position, facing the player's
                // direction.
                launchEffect(createSprite(new short[] {5, 2, 5, 0, 0, 0}), 5,
                             sprite1.posX, sprite1.posY, player.dir);
                sprite1.setState(1);
              }
              break;
            }
          }
        }
      }
    }
    Sprite shot = null;
    // Left holding the action code of the last shot that survives this frame, or 0 if none does.
    currentType = 0;
    if (activeSprites.size() != 0) {
      for (int k = 0; k < activeSprites.size(); k++) {
        if ( (shot = (Sprite) activeSprites.elementAt(k)) != null) {
          boolean flag = false;
          switch (shot.action) {
            case 1:
              // Removed once isHit succeeds; its second argument grows with bestTime, e.g.
              // bestTime 2 gives 3 + 8 = 11.
              if (shot.isHit(1, 3 + (bestTime << 2), 5)) {
                flag = true;
                setPaused(false);
              }
              break;
            case 2:
              shot.setAnim(2);
              moveSprite(shot, shot.dir, shot.speed);
              moveSprite(shot, 1, shot.verticalSpeed);
              // cameraY3 + 320 - 80 equals cameraY3 + 240, so with cameraY3 = 100 the shot is
              // dropped once posY passes 340.
              if (shot.posY > cameraY3 + 320 - 80) {
                flag = true;
              }
              // Falls by 8 a frame to a floor of -24: 0, -8, -16, -24, -24.
              shot.verticalSpeed = (byte) Math.max(shot.verticalSpeed -
                  8, -24);
              break;
            case 3:
              if (shot.state == 0) {
                shot.setAnim(0);
                moveSprite(shot, shot.dir, shot.speed);
                moveSprite(shot, 6, shot.verticalSpeed);
                // Dropped as soon as it leaves the 240 by 240 area starting at cameraX3, cameraY3.
                if (!ImageUtil.inRect(shot.posX, shot.posY,
                                      cameraX3, cameraY3, 240, 240)) {
                  flag = true;
                }
                else {
                  if (collideObjects(shot)) {
                    // on impact spread a row of five secondary hits
                    flag = true;
                    short posX1 = shot.posX;
                    byte dir1 = shot.dir;
                    // The five shots sit 20 pixels apart, leftward when dir1 is 2: from posX1 =
                    // 100 they land at 100, 80, 60, 40, 20. Delays of 0, 4, 8, 12 and 16 frames
                    // stagger their hits.
                    for (int l = 0; l < 5; l++) {
                      short posY1 = shot.posY;
                      shot = createSprite(new short[] {
                                             5, 5, 3,
                                             (short) (posX1 +
                          ( (dir1 == 2 ? -1 : 1) * l * 20)),
                                             (short) posY1, 8});
                      shot.delay = (short) (l << 2);
                      shot.action = 6;
                      if (!collideObjects(shot)) {
                        // Lowered by two thirds of a tile in these two direction and cameraY
                        // pairings, else by a full tile; tileHeight 24 gives 16 or 24.
                        if ( (dir1 == 2 && cameraY == 2) ||
                            (dir1 == 5 && cameraY == 1)) {
                          shot.posY +=
                              (tileHeight << 1) / 3;
                        }
                        else {
                          shot.posY += tileHeight;
                        }
                      }
                      // The chain stops at the first spawned shot for which either test is true;
                      // shots added before it stay.
                      if (!checkHit(shot, false, dir1) &&
                          !isInsideMap(shot)) {
                        activeSprites.addElement(shot);
                      }
                      else {
                        break;
                      }
                    }
                  }
                }
              }
              // Rises by 4 a frame up to 20.
              shot.verticalSpeed = (byte) Math.min(shot.verticalSpeed +
                  4, 20);
              break;
            case 4:
            case 5:
              shot.setAnim(shot.action == 4 ? 4 : 6);
              if (shot.state == 0) {
                // orbit around the player
                shot.posX = (short) (player.posX +
                                        (shot.value *
                                         ImageUtil.cos(shot.angle)) /
                                        1000);
                shot.posY = (short) (player.posY - player.height / 2 +
                                        (shot.value *
                                         ImageUtil.sin(shot.angle)) /
                                        1000);
                // Expires after 25 + 50 * bestTime frames, 75 for bestTime 1. Action 5 is then
                // removed, while action 4 shrinks its radius by speed / 2 each frame until it is 0
                // or less and moves to state 1.
                if (shot.timer++ > 25 + bestTime * 50) {
                  if (shot.action == 5) {
                    flag = true;
                    break;
                  }
                  shot.value -= shot.speed / 2;
                  if (shot.value <= 0) {
                    shot.setState(1);
                  }
                }
                else {
                  shot.angle += shot.speed;
                  shot.angle %= 360;
                }
              }
              else if (shot.state == 1) {
                // Snaps to the player's centre for one frame before flying off in state 2.
                shot.posX = player.posX;
                shot.posY = (short) (player.posY - player.height / 2);
                shot.setState(2);
              }
              else if (shot.state == 2) {
                // fly away diagonally
                if (shot.facing == 0) {
                  shot.posX += shot.speed / 2;
                  shot.posY -= shot.speed / 2;
                }
                else if (shot.facing == 1) {
                  shot.posX -= shot.speed / 2;
                  shot.posY -= shot.speed / 2;
                }
                else if (shot.facing == 2) {
                  shot.posX -= shot.speed / 2;
                  shot.posY += shot.speed / 2;
                }
                else if (shot.facing == 3) {
                  shot.posX += shot.speed / 2;
                  shot.posY += shot.speed / 2;
                }
                if (! (ImageUtil.inRect(shot.posX, shot.posY,
                                        cameraX3, cameraY3, 240, 240))) {
                  flag = true;
                }
              }
              break;
            case 6:
              // The post-decrement means delay 0 first tests on the second frame (0 < 0 fails and
              // leaves -1). In general, delay d first tests on frame d + 2.
              if (shot.delay-- < 0) {
                if (shot.isHit(3, 1, 1)) {
                  flag = true;
                }
              }
              break;
            default:
              break;
          }
          if (flag) {
            // k-- keeps the loop from skipping the element that shifts into slot k.
            activeSprites.removeElementAt(k);
            k--;
          }
          else {
            currentType = (byte) shot.action;
            if (enemySprites != null && enemySprites.size() > 0) {
              Sprite enemy = null;
              for (int i1 = 0; i1 < enemySprites.size(); i1++) {
                // Same skip test as melee; from here each live shot can damage one enemy per
                // frame.
                if (!isVisibleX(enemy = (Sprite) enemySprites.elementAt(i1)) &&
                    !isVisibleY(enemy)) {
                  if (overlaps(shot, enemy)) {
                    // Enemies with spriteId 21 in state 40 are passed over and the scan goes on.
                    if (enemy.spriteId != 21 || enemy.state != 40) {
                      // spriteId 19 is hurt only by action 3 or 6 shots; any other shot puts it in
                      // state 40 and the scan continues.
                      if (enemy.spriteId != 19 || shot.action == 3 ||
                          shot.action == 6) {
                        // Extra damage from bestTime: with bestTime 2, action 2 adds 20 and
                        // actions 3 and 6 add 10 to bonusTable[2][action]. Defense is passed as 0
                        // and mode 1 places the effect on the enemy.
                        int bonusDamage = 0;
                        if (shot.action == 2) {
                          bonusDamage = bestTime * 10;
                        }
                        else if (shot.action == 3) {
                          bonusDamage = bestTime * 5;
                        }
                        else if (shot.action == 6) {
                          bonusDamage = bestTime * 5;
                        }
                        applyHit(enemy, bonusTable[2][shot.action] + bonusDamage, 0,
                                 1);
                      }
                      else {
                        enemy.setState(40);
                        continue;
                      }
                      // One enemy per shot per frame; the shot itself is not removed by landing a
                      // hit.
                      break;
                    }
                  }
                }
              }
            }
            if (shot.action == 2 && actors != null && actors.size() > 0) {
              Sprite sprite7 = null;
              for (int k1 = 0; k1 < actors.size(); k1++) {
                sprite7 = (Sprite) actors.elementAt(k1);
                if (ImageUtil.isOnScreen(sprite7.posX, sprite7.posY, sprite7.width,
                                         sprite7.height)) {
                  if (sprite7.spriteId == 7 || sprite7.spriteId == 6) {
                    if (overlaps(shot, sprite7)) {
                      if (sprite7.state == 0) {
                        sprite7.setState(1);
                      }
                      break;
                    }
                  }
                }
              }
            }
          }
        }
      }
      System.out.println("****************************");
    }
  }

  /**
   * Damage is max(2, 2 * attack / 3) raised by bonusPercent. Attack 30 gives 20; bonusPercent 10
   * makes it 22; against defense 5 it deals 17, and never less than 4.
   */
  private void applyHit(Sprite sprite, int attack, int defense, int k) {
    int damage = Math.max(2, (attack << 1) / 3);
    damage += (damage * bonusPercent / 100);
    // With weapon 31 the player heals max(2, damage - defense) per hit, before the target's health
    // changes.
    if (weaponId == 31) {
      addHealth(Math.max(2, damage - defense));
    }
    sprite.health -= Math.max(4, damage - defense);
    // spriteId 23 never drops below 1 here, so it never takes the death branch.
    if (sprite.spriteId == 23) {
      sprite.health = (short) Math.max(1, sprite.health);
    }
    int effectY;
    effectY = player.posY + player.hitOffY + player.hitHeight / 2;
    if (k == 1) {
      effectY = sprite.posY - sprite.height / 2;
    }
    // For spriteId 20 the effect's x is the smaller of the player's hit box right edge and posX -
    // width / 2.
    launchEffect(bossSprite, 0,
                 sprite.spriteId == 20
                 ? Math.min(player.posX + player.hitOffX + player.hitWidth,
                            sprite.posX - sprite.width / 2)
                 : sprite.posX, effectY,
                 oppositeDirection(sprite.dir));
    if (sprite.health <= 0) {
      if (sprite.spriteId == 24) {
        sprite.setState(90);
        endBounceCamera();
      }
      else {
        sprite.setState(sprite.spriteId == 25 || sprite.spriteId == 22 ? 48 : 4);
      }
      // Killing any sprite with id 20 or more clears all projectiles.
      if (sprite.spriteId >= 20) {
        projectiles.removeAllElements();
      }
      int expGained = sprite.value * difficulty2;
      player.value += expGained;
      // find the player's new level from the experience table
      int k1;
      // Level is the first index whose threshold exceeds the experience total; past index 9 each
      // level adds 600. If statTable[0][9] is 5000, level 11 starts at 6200. The result is capped
      // at bestStage.
      for (k1 = 0; k1 <= bestStage; k1++) {
        if (player.value < (k1 <= 9 ? statTable[0][k1] :
                            statTable[0][9] + (k1 - 9) * 600)) {
          player.level = (short) k1;
          break;
        }
      }
      if (k1 > bestStage) {
        player.level = (short) bestStage;
      }
      // Difficulty 0 also fully heals on a level change.
      if (tickCounter != player.level) {
        bossSprite.action = 1;
        bossSprite.setFrame(1);
        launchEffect(bossSprite, 1, player.posX, player.posY, 5);
        if (difficulty == 0) {
          addHealth(player.maxHealth);
        }
      }
      // Recomputed so attack and defense follow the possibly new level.
      updateWeaponStats(weaponId);
      updateArmorStats(armorId);
    }
    else if (sprite.spriteId >= 20) {
      sprite.phase = 4;
      if (sprite.spriteId == 20) {
        launchEffect(gunner, 2,
                     Math.min(player.posX + player.hitOffX + player.hitWidth,
                              sprite.posX - sprite.width / 2), effectY,
                     oppositeDirection(sprite.dir));
      }
      if (sprite.spriteId == 24) {
        launchEffect(bossSprite, 3, sprite.posX, effectY,
                     oppositeDirection(sprite.dir));
      }
    }
    else {
      sprite.setState(3);
    }
  }

  /**
   * When given bossSprite with kind 0, a new sprite is built and added to activeSprites2, so
   * several can coexist. Any other sprite replaces activeSpell, and an action 1 effect starts the
   * 6-frame cameraX countdown.
   */
  private void launchEffect(Sprite sprite, int i, int j, int k, int l) {
    if (sprite.equals(bossSprite) && sprite.kind == 0) {
      Sprite sprite1 = null;
      sprite1 = createSprite(new short[] {39, 5, 0, 0, 0, 0});
      sprite1.setFrame(i);
      sprite1.posX = (short) j;
      sprite1.posY = (short) k;
      sprite1.setPose(l);
      activeSprites2.addElement(sprite1);
    }
    else {
      activeSpell = null;
      activeSpell = sprite;
      activeSpell.setFrame(i);
      activeSpell.posX = (short) j;
      activeSpell.posY = (short) k;
      activeSpell.setPose(l);
      if (activeSpell.action == 1) {
        cameraX = 6;
      }
    }
  }

  /**
   * Action 1 kind 1 spells track a point 10 below the player's posY; action 2 kind 2 spells track
   * the player's centre. The countdown runs only while activeSpell is non-null at the start of the
   * call, so it pauses once the spell dies.
   */
  private void updateEffects() {
    if (activeSpell != null) {
      if (activeSpell.action == 1 && activeSpell.kind == 1) {
        activeSpell.moveTo(player.posX, player.posY + 10);
      }
      if (activeSpell.action == 2 && activeSpell.kind == 2) {
        activeSpell.moveTo(player.posX, player.posY - player.height / 2);
      }
      activeSpell.tick(cameraX3, cameraY3);
      if (activeSpell.dead) {
        activeSpell.action = 0;
        activeSpell = null;
      }
      if (cameraX > 0) {
        if (--cameraX <= 0) {
          if (activeSpell != null) {
            activeSpell.action = 0;
            activeSpell = null;
          }
          // Starts the level-up display; levels 3 to 5 load "/p0_1.png" and level 6 and above load
          // "/p0_2.png", while levels 0 to 2 keep the current image.
          levelUpShown = true;
          scrollX2 = 0;
          scrollY = 16;
          if (player.level / 3 > 0) {
            backgroundImages[0] = null;
            backgroundImages[0] = ImageUtil.loadImage("/p0_" +
                String.valueOf(Math.min(2, player.level / 3)) + ".png");
          }
        }
      }
    }
    if (activeSprites2 != null && activeSprites2.size() > 0) {
      Sprite sprite = null;
      for (int i = 0; i < activeSprites2.size(); i++) {
        sprite = (Sprite) activeSprites2.elementAt(i);
        sprite.tick(cameraX3, cameraY3);
        if (sprite.dead) {
          // i-- keeps the loop from skipping the element that shifts into slot i.
          activeSprites2.removeElementAt(i);
          i--;
        }
      }
    }
  }

  /**
   * i is doubled and j is raised by bonusPercent before the loss is taken. With i = 10, j = 8 and
   * bonusPercent 0, the player loses max(4, 20 - 8) = 12, or 6 on difficulty 0. No damage lands
   * while blinkCounter is positive or the player is in state 11.
   */
  private void hurtPlayer(int i, int j, int k, boolean flag) {
    int l = i << 1;
    int damage = j;
    damage += (damage * bonusPercent / 100);
    if (blinkCounter > 0) {
      return;
    }
    if (player.state == 11) {
      return;
    }
    damage = -Math.max(4, l - damage);
    if (difficulty == 0) {
      damage /= 2;
    }
    addHealth(damage);
    player.setPose(k);
    hitPose = (byte) k;
    // State 11 blocks further hits until it ends, and the pending input states fall back to their
    // defaults.
    player.setState(11);
    currentState = defaultState;
    currentSubState = defaultSubState;
    if (player.health <= 0) {
      // Death is handled only on difficulties 0 and 1; on difficulty 0 the first item in
      // itemLists[2] with id 16 or 18 is applied and prevents it.
      if (difficulty == 1 || difficulty == 0) {
        boolean flag1 = false;
        if (difficulty == 0) {
          // a revive item in the inventory saves the player
          if (itemLists[2].size() > 0) {
            short aword0[] = null;
            for (int l1 = 0; l1 < itemLists[2].size(); l1++) {
              aword0 = (short[]) itemLists[2].elementAt(l1);
              if (aword0[0] == 16 || aword0[0] == 18) {
                applyEffect(2, aword0[0]);
                flag1 = true;
                break;
              }
            }
          }
        }
        // Without a revive, this sets a 300-frame delay, starts a view path and clears messages
        // and pause.
        if (!flag1) {
          delay = 300;
          initViewPath(1, 0, 0, 0, 240, 320);
          messages = null;
          paused = false;
        }
      }
    }
    if (flag) {
      bossSprite.action = 2;
      bossSprite.setFrame(2);
      launchEffect(bossSprite, 2, player.posX,
                   player.posY - player.height / 2,
                   oppositeDirection(player.dir));
    }
    // Level 7 forces pose 5 and overrides the pose set above.
    if (currentLevel2 == 7) {
      player.setPose(5);
      hitPose = 5;
    }
  }

  /**
   * Clamps health to 0..maxHealth, so the same call serves for healing and for damage.
   */
  private void addHealth(int i) {
    player.health = (short) Math.max(0, Math.min(player.health + i,
                                                 player.maxHealth));
  }

  /**
   * Energy is clamped to 0..200.
   */
  private void addEnergy(int i) {
    player.energy = (short) Math.max(0, Math.min(player.energy + i,
                                                 200));
  }

  /**
   * Attack is base attack for the level plus the weapon bonus. Base is statTable[1] up to level 9
   * and grows by 2 per level after, e.g. 40 at level 9 gives 46 at level 12. Ids 7 to 23 index i -
   * 7, ids 24 to 29 index i - 19, and 30 or more add nothing; ids below 7 would give a negative
   * index.
   */
  private void updateWeaponStats(int i) {
    // integrity check
    if (checkValue != hashString(encodedStrings[2]) - keyOffset) {
      // When the check fails, this returns before weaponId is stored, so attack and weaponId
      // keep their previous values.
      return;
    }
    player.attack = (short) ( (player.level <= 9 ? statTable[1][player.level] :
                               statTable[1][9] + ( (player.level - 9) << 1)) +
                             (i >= 30 ? 0 :
                              bonusTable[0][i < 24 ? i - 7 : (i - 24) + 5]));
    weaponId = (byte) i;
  }

  /**
   * Defense is statTable[2] up to level 9 and grows by 1 per level after. Armor ids below 27 index
   * i, ids 27 to 29 index i - 22, and 30 or more add nothing. No integrity check gates this
   * method.
   */
  private void updateArmorStats(int i) {
    player.defense = (short) ( (player.level <= 9 ? statTable[2][player.level] :
                                statTable[2][9] + (player.level - 9)) +
                              (i >= 30 ? 0 :
                               bonusTable[1][i < 27 ? i : (i - 27) + 5]));
    armorId = (byte) i;
  }

  /**
   * Gold is floored at 0 and has no upper bound.
   */
  final void addGold(int i) {
    player.gold = Math.max(0, player.gold + i);
  }

}
