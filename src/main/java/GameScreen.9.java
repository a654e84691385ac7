import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
  private short boardRows;

  private short tileHeight;

  private int lastDrawX;

  private int lastDrawY;

  private byte flagL, flagS;

  private byte difficulty, difficulty2;

  private byte actionCount;

  private byte actualResult;

  private byte combo2, combo3;

  private Vector[] spriteLists;

  private byte counter;

  private byte pageIndex;

  private byte phase;

  final void addCoins(int i) {
    // Coins never go below zero.
    player.coins = Math.max(0, player.coins + i);
  }

  private void adjustHealth(int i) {
    // Health stays within 0..maxHp; 90 + 30 with maxHp 100 gives 100.
    player.hp = (short) Math.max(0, Math.min(player.hp + i, player.maxHp));
  }

  private void adjustMana(int amount) {
    // Mana stays within 0..200.
    player.mana = (short) Math.max(0, Math.min(player.mana + amount, 200));
  }

  private void setSpeedLevel(int i5) {
    // Attack is the level base (past 9, +2 per level) plus the slot bonus. Slots below 24 read
    // animE[0][slot - 7], 24..29 read index slot - 19, and 30 or more add nothing; slots under 7
    // would index below zero.
    player.attack = (short) ((player.level <= 9 ? animD[1][player.level] : animD[1][9] + ((player.level - 9) << 1))
        + (i5 >= 30 ? 0 : animE[0][i5 < 24 ? (i5 - 7) : (i5 - 24 + 5)]));
    attackSlot = (byte) i5;
  }

  private void setDefenseLevel(int i5) {
    // Armor grows by 1 per level past 9. Slots below 27 read animE[1][slot], 27..29 read index
    // slot - 22, and 30 or more add nothing.
    player.armor = (short) ((player.level <= 9 ? animD[2][player.level] : animD[2][9] + (player.level - 9))
        + (i5 >= 30 ? 0 : animE[1][i5 < 27 ? i5 : (i5 - 27 + 5)]));
    defenseLevel = (byte) i5;
  }

  private String[] messages;

  private String[] labels;

  private boolean paused;

  private boolean cleared;

  private boolean running;

  private boolean finished;

  private short boxWidth;

  private Sprite button;

  private Sprite activeEffect;

  private byte bonus;

  byte maxLevel;

  byte critPercent;

  private byte defenseLevel;

  private Vector effects2;

  private boolean bridgeOpened;

  private Sprite auxActor;

  private byte cooldown;

  private boolean soundOn;

  private short bonusScore;

  private long startTime;

  private int frame;

  private long lastTick;

  private int energy;

  int bonusStrength;

  private Sprite focusSprite;

  int bestScore;

  private Vector effects;

  private Vector activeEffects;

  private byte ammo, ammo3;

  private byte mode;

  private byte attackSlot;

  private byte currentSpriteType;

  private int directionMode;

  private int currentLevelIndex;

  private int bonusTimer;

  private int[] flags;

  private short[][] animD, animE;

  private int tick;

  Image[] icons;

  private Image[] pageImages;

  private short fadeAlpha;

  private short fadeTarget;

  private short bgOffset2;

  private short tileWidth;

  private short boardCols;

  private byte aimDir;

  Sprite player;

  private byte lives;

  private short ballX;

  private Vector enemies;

  private Vector allies;

  private Thread gameThread;

  public static int cameraX2;

  public static int cameraY2;

  private void updateActors() {
    // 玩家攻击行为碰撞检测
    if (player.kind == 5 ||
        player.kind == 6 ||
        player.kind == 7 ||
        player.kind == 8 ||
        player.kind == 9 ||
        player.kind == 10 ||
        player.kind == 13) {
      if (enemies != null && enemies.size() > 0) {
        Sprite e = null;
        for (int i = 0; i < enemies.size(); i++) {
          e = (Sprite) enemies.elementAt(i);
          if (e != null) {
            if (isOutsideView(e)) {
              continue;
            }
            if (isOutsideViewVertical(e)) {
              continue;
            }
            if (!overlapsPlayer(e)) {
              continue;
            }
            // Stops the whole scan, so enemies after this one take no melee hit this frame.
            if (e.type == 21 && e.state == 40) {
              break;
            }
            if (e.type == 19) {
              // This monster cannot be hurt by the normal attack
              if (flags[15] == 0) {
                showDialog(new String[] { "0 \u041c\u043e\u0451 \u043e\u0440\u0443\u0436\u0438\u0435 \u0431\u0435\u0441\u043f\u043e\u043b\u0435\u0437\u043d\u043e \u043f\u0440\u043e\u0442\u0438\u0432 \u044d\u0442\u043e\u0439 \u043d\u0435\u0436\u0438\u0442\u0438! \u042f \u0434\u043e\u043b\u0436\u0435\u043d \u043d\u0430\u0439\u0442\u0438 \u0421\u0432\u044f\u0442\u0443\u044e \u0432\u043e\u0434\u0443, \u0442\u043e\u043b\u044c\u043a\u043e \u043e\u043d\u0430 \u043c\u043e\u0436\u0435\u0442 \u0441\u043f\u0440\u0430\u0432\u0438\u0442\u0441\u044f \u0441 \u043d\u0435\u0439!" });
                finished = true;
                flags[15] = 1;
              }
              e.setState(40);
              break;
            }

            // 普通怪物行为，被玩家攻击
            applyDamage(e, player.attack, e.armor, 0);
            // Melee hits at most one enemy per frame.
            break;
          }
        }
      }
      if (allies != null && allies.size() > 0) {
        Sprite a = null;
        for (int i = 0; i < allies.size(); i++) {
          a = (Sprite) allies.elementAt(i);
          if (!GfxUtil.isOnScreen(a.x,
              a.y,
              a.width,
              a.height)) {
            continue;
          }
          if (a.type == 7) {
            if (overlapsPlayer(a)) {
              if (a.state == 0) {
                a.setState(1);
              }
              break;
            }
          } else if (a.type == 17 && overlapsPlayer(a)) {
            if (a.state == 0) {
              spawnEffect(
                  createSprite(new short[] {
                      5,
                      2,
                      5,
                      0,
                      0,
                      0
                  }),
                  5,
                  a.x,
                  a.y,
                  player.dir);
              a.setState(1);
            }
            break;
          }
        }
      }
    }
    // Ends holding the action of the last surviving effect this frame.
    currentSpriteType = 0;
    if (effects.size() == 0)
      return;
    Sprite sp = null;
    for (int i = 0; i < effects.size(); i++) {
      sp = (Sprite) effects.elementAt(i);
      if (sp == null)
        continue;
      boolean remove = false;
      switch (sp.action) {
        case 1:
          if (sp.tryStep(
              1,
              3 + (bestScore << 2),
              5)) {
            remove = true;
            setCasting(false);
          }
          break;
        case 2:
          sp.setPose(2);
          shiftSprite(sp, sp.dir, sp.speed);
          shiftSprite(
              sp,
              1,
              sp.vy);
          // Removed once it sinks below 176 px under the camera top.
          if (sp.y > cameraY2 + 220 - 44) {
            remove = true;
          }
          sp.vy = (byte) Math.max(
              sp.vy - 6,
              -17);
          break;
        case 3:
          if (sp.state == 0) {
            sp.setPose(0);
            shiftSprite(sp,
                sp.dir,
                sp.speed);
            shiftSprite(
                sp,
                6,
                sp.vy);
            if (!GfxUtil.pointInRect(
                sp.x,
                sp.y,
                cameraX2,
                cameraY2,
                176,
                176)) {
              remove = true;
            } else if (
                resolveCollisionsFor(sp)) {
              remove = true;
              final short startX = sp.x;
              final byte leftRight = sp.dir;
              // Spread a row of five follow-up sprites from the impact point
              for (int i4 = 0; i4 < 5; i4++) {
                final short sy = sp.y;
                final short[] data = new short[] {
                    5,
                    5,
                    3,
                    (short) (startX +
                        (leftRight == 2 ? -1 : 1) * i4 * 20),
                    (short) sy,
                    (short) 8
                };
                // From here on sp is the newly created follow-up; the original is still removed
                // below because removal goes by index i, not by reference.
                sp = createSprite(data);
                // Staggers the follow-ups by 0, 4, 8, 12 and 16 frames.
                sp.delay = (short) (i4 << 2);
                sp.action =
                    6;
                if (!resolveCollisionsFor(
                    sp)) {
                  if (leftRight == 2 &&
                      directionMode == 2 ||
                      leftRight == 5 &&
                          directionMode == 1) {
                    // Non-colliding follow-ups drop by two thirds of a tile when facing and
                    // directionMode match this way, otherwise by a full tile; a 24 px tile gives
                    // 16 or 24.
                    sp.y += (tileHeight
                        << 1) / 3;
                  } else {
                    sp.y += tileHeight;
                  }
                }
                if (this.checkHit(sp,
                    false,
                    leftRight) ||
                    this.isInsideMap(
                        sp)) {
                  break;
                }
                // Appended while the outer loop runs, so each follow-up is also processed later in
                // this same pass and its delay is decremented once at once.
                effects.addElement(sp);
              }
            }
          }
          sp.vy = (byte) Math.min(sp.vy + 3, 20);
          break;
        case 4:
        case 5:
          // Rotate around player
          sp.setPose(sp.action == 4 ? 4 : 6);
          if (sp.state == 0) {
            sp.x = (short) (player.x +
                (sp.value * GfxUtil.cos(sp.angle)
                    / 1000));
            sp.y = (short) (player.y -
                player.height / 2 +
                (sp.value * GfxUtil.sin(sp.angle)
                    / 1000));
            // Orbit lasts 25 + 50 * bestScore frames. Action 5 then vanishes; action 4 shrinks its
            // radius by speed/2 each frame, then snaps to the player and flies off diagonally.
            if (sp.age++ > 25 +
                bestScore * 50) {
              if (sp.action == 5) {
                remove = true;
              } else {
                sp.value -= sp.speed /
                    2;
                if (sp.value <= 0) {
                  sp.setState(1);
                }
              }
            } else {
              sp.angle += sp.speed;
              // Keeps the angle within 0..359.
              sp.angle %= 360;
            }
          } else if (sp.state == 1) {
            sp.x = player.x;
            sp.y = (short) (player.y -
                player.height / 2);
            sp.setState(2);
          } else if (sp.state == 2) {
            if (sp.facing == 0) {
              sp.x += sp.speed /
                  2;
              sp.y -= sp.speed /
                  2;
            } else if (sp.facing == 1) {
              sp.x -= sp.speed /
                  2;
              sp.y -= sp.speed /
                  2;
            } else if (sp.facing == 2) {
              sp.x -= sp.speed /
                  2;
              sp.y += sp.speed /
                  2;
            } else if (sp.facing == 3) {
              sp.x += sp.speed /
                  2;
              sp.y += sp.speed /
                  2;
            }
            if (!GfxUtil.pointInRect(
                sp.x,
                sp.y,
                cameraX2,
                cameraY2,
                176,
                176)) {
              remove = true;
            }
          }
          break;
        case 6:
          // The post-decrement means a delay of d waits d+1 frames before stepping; a delay of 0
          // first steps on the next frame.
          if (sp.delay-- < 0 &&
              sp.tryStep(3, 1, 1)) {
            remove = true;
          }
          break;
        default:
          break;
      }
      if (remove) {
        // Stepping i back keeps the element that slides into this index from being skipped.
        effects.removeElementAt(i);
        i--;
      } else {
        // Check collision with monsters
        currentSpriteType = (byte) sp.action;
        if (enemies != null && enemies.size() > 0) {
          Sprite m = null;
          for (int i3 = 0; i3 < enemies.size(); i3++) {
            m = (Sprite) enemies.elementAt(i3);
            if (isOutsideView(m)) {
              continue;
            }
            if (isOutsideViewVertical(m)) {
              continue;
            }
            if (!intersects(sp, m)) {
              continue;
            }
            if (m.type == 21 && m.state == 40) {
              continue;
            }
            // Type 19 is hurt only by actions 3 and 6.
            if (m.type == 19 && sp.action != 3 && sp.action != 6) {
              m.setState(40);
              continue;
            }
            int extra = 0;
            if (sp.action == 2) {
              extra = bestScore * 10;
            } else if (sp.action == 3) {
              extra = bestScore * 5;
            } else if (sp.action == 6) {
              extra = bestScore * 5;
            }
            // Effects ignore monster armor and place the hit spark at the monster's middle.
            applyDamage(
                m,
                animE[2][sp.action] + extra,
                0,
                1);
            break;
          }
        }
        if (sp.action == 2 && allies != null && allies.size() > 0) {
          Sprite target = null;
          for (int i3 = 0; i3 < allies.size(); i3++) {
            target = (Sprite) allies.elementAt(i3);
            if (GfxUtil.isOnScreen(target.x, target.y, target.width, target.height)
                && (target.type == 7 || target.type == 6) && intersects(sp, target)) {
              if (target.state == 0) {
                target.setState(1);
              }
              break;
            }
          }
        }
      }
    }
    System.out.println("****************************");
  }

  private void applyDamage(Sprite monster, int attack, int armor, int fadeOnly) {
    // Damage is two thirds of attack, at least 2, then raised by critPercent; attack 30 with crit
    // 20 gives 20 + 4 = 24, and armor 5 leaves a loss of 19. A monster always loses at least 4.
    int damage = Math.max(2, (attack << 1) / 3);
    damage += damage * critPercent / 100;
    if (attackSlot == 31) {
      // Slot 31 heals the player by the damage dealt
      adjustHealth(Math.max(2, damage - armor));
    }
    monster.hp -= Math.max(4, damage - armor);
    if (monster.type == 23) {
      // Type 23 never drops below 1 hp.
      monster.hp = (short) Math.max(1, monster.hp);
    }
    int centerY = player.y + player.headOffset + player.bodyHeight / 2;
    if (fadeOnly == 1) {
      centerY = monster.y - monster.height / 2;
    }
    spawnEffect(
        button,
        0,
        monster.type == 20 ? Math.min(player.x + player.reachX + player.reachW, monster.x -
            monster.width / 2) : (int) monster.x,
        centerY,
        oppositeDirection(monster.dir));
    if (monster.hp <= 0) {
      if (monster.type == 24) {
        monster.setState(90);
        popCamera();
      } else {
        monster.setState(monster.type != 25 &&
            monster.type != 22 ? 4 : 48);
      }
      // Killing any type 20 or above clears activeEffects.
      if (monster.type >= 20) {
        activeEffects.removeAllElements();
      }
      player.value += monster.value * bonusStrength;
      int newLevel;
      // Level is the first index whose threshold exceeds the score; past level 9 each threshold is
      // animD[0][9] plus 600 per level, so level 11 needs animD[0][9] + 1200. A score above every
      // threshold caps at maxLevel.
      for (newLevel = 0; newLevel <= maxLevel; newLevel++) {
        if (player.value < (newLevel <= 9 ? (int) this.animD[0][newLevel] : this.animD[0][9] + (newLevel -
            9) * 600)) {
          player.level = (short) newLevel;
          break;
        }
      }
      if (newLevel > maxLevel) {
        player.level = (short)
            maxLevel;
      }
      if (this.bonusTimer != player.level) {
        // Level up
        button.action = 1;
        button.setAnim(1);
        spawnEffect(
            button,
            1,
            player.x, player.y, 5);
        // Difficulty 0 refills health on a level change.
        if (difficulty == 0) {
          adjustHealth(player.maxHp);
        }
      }
      // Attack and armor depend on level, so both are recomputed after any kill.
      setSpeedLevel(attackSlot);
      setDefenseLevel(defenseLevel);
    } else {
      if (monster.type < 20) {
        monster.setState(3);
      } else {
        monster.sfxCounter = 4;
        if (monster.type == 20) {
          spawnEffect(
              auxActor,
              2,
              Math.min(player.x + player.reachX +
                  player.reachW, monster.x -
                  monster.width / 2),
              centerY,
              oppositeDirection(monster.dir));
        }
        if (monster.type == 24) {
          spawnEffect(
              button,
              3,
              monster.x,
              centerY,
              oppositeDirection(monster.dir));
        }
      }
    }
  }

  private void spawnEffect(Sprite effectSprite, int anim, int x, int y, int direction) {
    // On Actor Hit
    if (effectSprite.equals(button) && effectSprite.kind == 0) {
      final Sprite effect = createSprite(new short[] {
          39,
          5,
          0,
          0,
          0,
          0
      });
      effect.setAnim(anim);
      effect.x = (short) x;
      effect.y = (short) y;
      effect.setParam(direction);
      effects2.addElement(effect);
    } else {
      activeEffect = null;
      activeEffect = effectSprite;
      activeEffect.setAnim(anim);
      activeEffect.x = (short) x;
      activeEffect.y = (short) y;
      activeEffect.setParam(direction);
      if (activeEffect.action == 1) {
        // A level-up effect lasts six frames before the fade starts.
        activeEffectTimer = 6;
      }
    }
  }

  private int activeEffectTimer;

  private void updateEffects() {
    if (activeEffect != null) {
      // Fixed Player Position
      if (activeEffect.action == 1 &&
          activeEffect.kind == 1) {
        activeEffect.moveTo(
            player.x,
            player.y + 10);
      }
      if (activeEffect.action == 2 && activeEffect.kind == 2) {
        activeEffect.moveTo(
            player.x,
            player.y - player.height / 2);
      }
      activeEffect.updateWithCamera(
          cameraX2,
          cameraY2);
      if (activeEffect.dead) {
        activeEffect.action = 0;
        activeEffect = null;
      }
      if (activeEffectTimer > 0) {
        activeEffectTimer--;
        if (activeEffectTimer <= 0) {
          if (activeEffect != null) {
            activeEffect.action = 0;
            activeEffect = null;
          }
          cleared = true;
          fadeAlpha = 0;
          fadeTarget = 16;
          // Reloads the page image for level / 3, capped at 2: level 4 loads "/p0_1.png", levels 6
          // and above "/p0_2.png". Below level 3 the image is kept.
          if (player.level / 3 >
              0) {
            pageImages[0] = null;
            pageImages[0] = GfxUtil.loadImage(
                new StringBuffer().append(
                    "/p0_").append(
                        Math.min(2, player.level /
                            3)).append(".png")
                    .toString());
          }
        }
      }
    }
    if (effects2 != null &&
        effects2.size() > 0) {
      Sprite as = null;
      for (int i = 0; i <
          effects2.size(); i++) {
        as = (Sprite) effects2.elementAt(i);
        as.updateWithCamera(
            cameraX2,
            cameraY2);
        if (as.dead) {
          // Same index step-back as in updateActors.
          effects2.removeElementAt(i);
          i--;
        }
      }
    }
  }

  private void hurtPlayer(int fadeOnly, int attackerArmor, int attackerDir,
      boolean show) {
    // Incoming power is doubled and attacker armor raised by critPercent before subtracting. Power
    // 10 against armor 6 with no crit gives 20 - 6, so -14 hp, or -7 on difficulty 0. The loss is
    // never under 4 before halving.
    fadeOnly <<= 1;
    attackerArmor += attackerArmor * critPercent /
        100;
    // No damage while energy is positive or the player is already in the hurt state 11.
    if (energy > 0) {
      return;
    }
    if (player.state == 11) {
      return;
    }
    // Calc the Player Hurt
    fadeOnly = -Math.max(
        4,
        fadeOnly - attackerArmor);
    if (difficulty == 0) {
      fadeOnly /= 2;
    }
    adjustHealth(fadeOnly);
    player.setParam(attackerDir);
    aimDir = (byte) attackerDir;
    player.setState(11);
    combo2 =
        flagL;
    bonus =
        ammo;
    if (player.hp <= 0) {
      switch (difficulty) {
        case 1:
          tick = 300;
          resetScrollBuffers(
              1,
              0,
              0,
              0,
              176,
              220);
          messages = null;
          paused = false;
          break;
        case 0:
          short itemId = 0;
          boolean found = false;
          // On difficulty 0 the first item 16 or 18 in spriteLists[2] is used up instead of dying;
          // difficulty 1 has no such rescue.
          iterator: if (spriteLists[2].size() > 0) {
            for (int i = 0; i < spriteLists[2].size(); i++) {
              itemId = ((short[]) spriteLists[2].elementAt(i))[0];
              if (itemId == 16 ||
                  itemId == 18) {
                useItem(2, itemId);
                found = true;
                break iterator;
              }
            }
          }
          if (!found) {
            tick = 300;
            resetScrollBuffers(
                1,
                0,
                0,
                0,
                176,
                220);
            messages = null;
            paused = false;
          }
          break;
      }
    }
    if (show) {
      button.action = 2;
      button.setAnim(2);
      spawnEffect(
          button,
          2,
          player.x, player.y - player.height / 2,
          oppositeDirection(player.dir));
    }
    // ballX 7 overrides the knockback direction taken from the attacker.
    if (ballX == 7) {
      player.setParam(5);
      aimDir = 5;
    }
  }
}
