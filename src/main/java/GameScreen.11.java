import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    private int tick;
    private int checkResult;

    // --- Game state fields ---
    private byte mode;
    private byte pageIndex;
    private String[] messages;
    private String[] labels;
    private boolean paused;
    private byte phase;
    private short boxWidth;
    private short bonusScore;
    private boolean soundOn;
    private byte lives;
    private short areaId;
    private short exitColumn;
    private Thread gameThread;
    private long startTime;
    private long lastTick;
    private byte difficulty2;
    private boolean running;
    private byte combo3;
    private byte counter;
    private byte level;
    private byte ammo3;
    private static long keyCheck = 456141970L;
    private Vector[] spriteLists;
    private Sprite focusSprite;
    Image[] icons;
    private byte flagP;
    private byte actionCount;
    private byte actualResult;
    private byte difficulty;
    Sprite player;
    private boolean bridgeOpened;
    private Vector activeSprites;
    private short tileWidth;
    private short tileHeight;
    private int bonusTimer;
    private int currentLevelIndex;
    private boolean finished;
    private int directionMode;
    private int cgId;
    private short ballX;
    private Vector enemies;
    private Vector bullets;
    private Vector allies;
    private short mapCols;
    private short mapRows;
    public static int cameraX2;
    public static int cameraY2;
    private static String[] strings;
    private static long keyOffset;

    private void updateEnemies() {
        // Skip the update when the string table check does not match
        if (GameScreen.keyCheck != GameScreen.decodeString(GameScreen.strings[15]) - GameScreen.keyOffset) {
            return;
        }
        if (finished) {
            return;
        }
        if (enemies == null || enemies.size() <= 0) {
            return;
        }
        Sprite sprite2 = null;

        // Removing an enemy at 199 steps i back so the element that shifts into slot i is not
        // skipped. The removal at 128 needs no step back because the kind 20 branch always returns
        // at 153.
        for (int i = 0; i < enemies.size(); i++) {
            sprite2 = (Sprite) enemies.elementAt(i);

            // Off-screen enemies are frozen, except kinds 10, 14, 15 and 20 and above, which
            // always update.
            if (!isOutsideView(sprite2) && !isOutsideViewVertical(sprite2)
                    || sprite2.kind >= 20 || sprite2.kind == 10 || sprite2.kind == 14 || sprite2.kind == 15) {
                updateActor(sprite2);
                if (sprite2.state == 1) {
                    sprite2.setAnimation(1);
                    shiftSprite(sprite2, sprite2.pushDirection, sprite2.speed);
                }

                handleContact(sprite2);

                // Dying enemies (state 4), kind 22 and kind 25 in state 13 deal no contact damage.
                if (sprite2.state != 4 && sprite2.kind != 22 && (sprite2.kind != 25 || sprite2.state != 13)) {
                    // In states 0, 1 and 12 only the lower two thirds of the player counts,
                    // measured up from y. With height 30 the box spans y-20 to y.
                    if ((player.state == 1 || player.state == 12 || player.state == 0)
                            && GfxUtil.rectsOverlap(
                                    player.x - player.halfWidth,
                                    player.y - (player.height << 1) / 3,
                                    2 * player.halfWidth,
                                    (player.height << 1) / 3,
                                    sprite2.x - sprite2.halfWidth,
                                    sprite2.y - sprite2.height,
                                    2 * sprite2.halfWidth,
                                    sprite2.height)) {
                        hurtPlayer(6, player.stance, directionTo(sprite2.x, player.x), false);
                    }

                    if ((player.state == 3 || player.state == 2)
                            && GfxUtil.rectsOverlap(
                                    player.x - player.halfWidth,
                                    player.y - player.height,
                                    2 * player.halfWidth,
                                    player.height,
                                    sprite2.x - sprite2.halfWidth,
                                    sprite2.y - sprite2.height,
                                    2 * sprite2.halfWidth,
                                    sprite2.height)) {
                        // The player is pushed to the enemy's far side at one and a half times its
                        // speed, for example 9 for speed 6. The push is skipped when checkHit
                        // reports a block. An equal x pushes with direction 5.
                        if (!checkHit(player, true, player.x >= sprite2.x ? 5 : 2)) {
                            shiftSprite(player, player.x >= sprite2.x ? 5 : 2,
                                    player.speed + player.speed / 2);
                        }
                        hurtPlayer(6, player.stance, directionTo(sprite2.x, player.x), false);
                    }
                }

                // State 4, or state 13 for kind 25, is the death sequence handled below.
                if (sprite2.state == 4 || sprite2.kind == 25 && sprite2.state == 13) {
                    if (sprite2.kind > 21 && sprite2.kind != 25) {
                        tick = 300;
                    }

                    if (sprite2.kind == 20) {
                        // Kind 20 plays animation 4, then 10, and is removed once both finish.
                        // Every path through this branch returns, so later enemies are not updated
                        // on that tick.
                        if (sprite2.animateSequence(new int[]{4, 10})) {
                            enemies.removeElementAt(i);
                            adjustHealth(player.health);
                        } else if (sprite2.frame == 0) {
                            playMusicForLevel(ballX, 2);
                        }

                        sprite2.renderMode = 2;

                        if (sprite2.animation == 10) {
                            if (sprite2.frame == 0) {
                                new Sprite();
                                // At the first frame of animation 10 a copy of this enemy appears
                                // three tiles to its left. It is sent toward the map's horizontal
                                // middle, and the update ends for this tick.
                                Sprite sprite3 = createSprite(new short[]{
                                    (short) sprite2.kind,
                                    2,
                                    8,
                                    (short) (sprite2.x - 3 * tileWidth),
                                    sprite2.y, 0
                                });
                                sprite3.renderMode = 2;
                                spawnEffect(sprite3, 8, mapCols * tileWidth / 2, sprite2.y, sprite2.direction);
                                return;
                            } else if (sprite2.frame == sprite2.frameCount - 3) {
                                // Stage 4 is set three frames before animation 10 ends.
                                sprite2.stage = 4;
                            }
                        }
                        return;
                    } else {
                        if (sprite2.kind == 21) {
                            for (int j = 0; j < allies.size(); j++) {
                                Sprite sprite4 = (Sprite) allies.elementAt(j);
                                if (sprite4.kind == 19) {
                                    sprite4.changeState(3);
                                }
                            }
                        }

                        if (sprite2.kind == 24) {
                            if (!resolveCollisions(sprite2)) {
                                sprite2.y += 6;
                            }
                        }

                        // Kind 25 dies with animation 17 and the others with 4. Until it finishes,
                        // kinds 20 and above play a sound on frame 0.
                        if (!sprite2.animate(
                                sprite2.kind == 25 ? 17 : 4, 1, 1)) {
                            if (sprite2.kind >= 20 && sprite2.frame == 0) {
                                playMusicForLevel(ballX, 3);
                            }
                        } else {
                            if (sprite2.kind >= 20) {
                                tick = 90;
                                adjustHealth(player.health);
                            }

                            if (sprite2.kind == 9
                                    || sprite2.kind == 11
                                    || sprite2.kind == 12
                                    || sprite2.kind == 13
                                    || sprite2.kind == 17
                                    || sprite2.kind == 18
                                    || sprite2.kind == 19) {
                                int rand = randomInt(10);

                                // Below 4 gives drop 20, 4 to 6 gives 21, and anything higher
                                // gives 23.
                                short id = (short) (rand < 4 ? 20 : rand < 7 ? 21 : 23);
                                // A drop is queued as {id, 0, x, y}, with y one tile above the
                                // enemy's feet.
                                bullets.addElement(new short[]{
                                    id,
                                    0,
                                    sprite2.x,
                                    (short) (sprite2.y - tileHeight)
                                });
                            }

                            enemies.removeElementAt(i);
                            i--;
                        }
                    }
                }
            }
        }
    }

    private void updateSprites2() {
        if (activeSprites == null || activeSprites.size() == 0) {
            return;
        }

        Sprite sprite1 = null;
        // Every removal steps i back so the shifted element is still visited on this pass.
        for (int i = 0; i < activeSprites.size(); i++) {
            sprite1 = (Sprite) activeSprites.elementAt(i);

            switch (sprite1.kind) {
                case 16:
                case 15:
                    sprite1.setAnimation(sprite1.kind == 15 ? 4 : 5);
                    // Kinds 15 and 16 travel against their facing, at 7 on difficulty 0 and 10
                    // otherwise.
                    shiftSprite(sprite1, oppositeDirection(sprite1.direction), difficulty == 0 ? 7 : 10);
                    if (!GfxUtil.pointInRect(sprite1.x, sprite1.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)
                            || handleContact(sprite1)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 0:
                    shiftSprite(sprite1, sprite1.direction, 5);
                    shiftSprite(sprite1, 1, sprite1.verticalSpeed);

                    // Gravity: each tick vertical speed drops by 4, down to -20. This keeps the
                    // byte cast in range.
                    sprite1.verticalSpeed = (byte) Math.max(sprite1.verticalSpeed - 4, -20);
                    if ((handleContact(sprite1) || isOutsideView(sprite1)
                            || sprite1.y > cameraY2 + mapRows * tileHeight - tileHeight / 2)
                            || isOutsideView(sprite1)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 1:
                    shiftSprite(sprite1, sprite1.direction, 12);
                    if (handleContact(sprite1) || isOutsideView(sprite1)
                            || isOutsideViewVertical(sprite1)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 17:
                    sprite1.setAnimation(6);
                    shiftSprite(sprite1, sprite1.direction, 8);
                    shiftSprite(sprite1, 6, 8);
                    handleContact(sprite1);
                    // Kind 17 may wander four tiles beyond every map edge before removal. With 20
                    // columns of 16 pixels, x runs from -64 across 384 pixels.
                    if (!GfxUtil.pointInRect(
                            sprite1.x,
                            sprite1.y,
                            -4 * tileWidth,
                            -4 * tileHeight,
                            mapCols * tileWidth + 8 * tileWidth,
                            mapRows * tileHeight + 8 * tileHeight)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 2:
                    boolean handledMove = handleContact(sprite1);
                    sprite1.setAnimation(4);
                    shiftSprite(sprite1, sprite1.direction, sprite1.speed);
                    // Speed falls by 5 per tick down to -22. Once it is negative, state 1 is
                    // entered and the sprite moves backward.
                    sprite1.speed = (byte) Math.max(sprite1.speed - 5, -22);
                    if (sprite1.state == 0) {
                        if (sprite1.speed < 0) {
                            sprite1.changeState(1);
                        }
                        if (handledMove) {
                            activeSprites.removeElementAt(i);
                            i--;
                        }
                    } else if (sprite1.state == 1) {
                        // In state 1 the sprite lives only inside the 176 by 176 area starting at
                        // the camera origin.
                        if (!GfxUtil.pointInRect(sprite1.x, sprite1.y, cameraX2, cameraY2, 176, 176)
                                || handledMove) {
                            activeSprites.removeElementAt(i);
                            i--;
                        }
                    }
                    break;

                case 18:
                    sprite1.setAnimation(7);
                    shiftSprite(sprite1, sprite1.direction, 8);
                    // When ticks reaches delay, y snaps to its lane once. Lane 2 sits 30 pixels
                    // below baseY.
                    if (sprite1.ticks == sprite1.delay) {
                        sprite1.y = (short) (sprite1.baseY + sprite1.lane * 15);
                    }
                    sprite1.ticks++;
                    if (!GfxUtil.pointInRect(sprite1.x, sprite1.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)
                            || handleContact(sprite1)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 3:
                    sprite1.setAnimation(2);
                    shiftSprite(sprite1, sprite1.direction, sprite1.speed);
                    shiftSprite(sprite1, 1, sprite1.verticalSpeed);

                    sprite1.verticalSpeed = (byte) Math.max(sprite1.verticalSpeed - 6, -17);
                    if (handleContact(sprite1) || isInsideMap(sprite1)
                            || sprite1.y >= cameraY2 + 220 - 44) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 19:
                    if (sprite1.state == 0) {
                        handleContact(sprite1);
                        sprite1.setAnimation(0);
                        shiftSprite(sprite1, sprite1.direction, sprite1.speed);
                        shiftSprite(sprite1, 6, sprite1.verticalSpeed);
                        // While falling, speed along direction 6 grows by 3 per tick, capped at
                        // 20.
                        sprite1.verticalSpeed = (byte) Math.min(sprite1.verticalSpeed + 3, 20);
                        if (!GfxUtil.pointInRect(sprite1.x, sprite1.y, cameraX2, cameraY2, 176, 176)
                                || resolveCollisions(sprite1)) {
                            short nextX = sprite1.x;
                            byte nextDir = sprite1.direction;

                            // Break up into a row of five delayed pieces
                            for (int j = 0; j < 5; j++) {
                                // Pieces are spaced 20 pixels apart along the heading, leftward
                                // for direction 2. Delays are 0, 4, 8, 12 and 16 ticks.
                                short nextY = sprite1.y;
                                sprite1 = createSprite(new short[]{
                                    5, 5, 3,
                                    (short) (nextX + (nextDir == 2 ? -1 : 1) * j * 20),
                                    nextY,
                                    8
                                });
                                sprite1.delay = (short) (j << 2);
                                sprite1.template = ItemNames.templates[20];
                                sprite1.kind = 20;

                                activeSprites.addElement(sprite1);
                                if (!resolveCollisions(sprite1)) {
                                    if ((nextDir == 2 && directionMode == 2)
                                            || (nextDir == 5 && directionMode == 1)) {
                                        // A piece that does not settle drops two thirds of a tile
                                        // when its heading matches directionMode, and a full tile
                                        // otherwise. With tileHeight 24 that is 16 against 24.
                                        sprite1.y += (tileHeight << 1) / 3;
                                    } else {
                                        sprite1.y += tileHeight;
                                    }
                                }

                                activeSprites.addElement(sprite1);
                            }

                            // sprite1 now points at a new piece, so the pass ends here and the
                            // remaining sprites wait for the next tick.
                            activeSprites.removeElementAt(i);
                            return;
                        } else {
                            break;
                        }
                    }
                    break;

                case 20:
                    // The post-decrement makes a piece with delay d wait d+1 ticks and leave with
                    // delay -1. The refresh in refreshSprites relies on that negative value.
                    // Waiting ticks skip the removal check.
                    if (sprite1.delay-- >= 0) {
                        continue;
                    }

                    handleContact(sprite1);
                    if (sprite1.animate(3, 1, 1)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 10:
                    sprite1.setAnimation(5);
                    shiftSprite(sprite1, sprite1.direction, 10);
                    if (!GfxUtil.pointInRect(sprite1.x, sprite1.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)
                            || handleContact(sprite1)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 11:
                    handleContact(sprite1);
                    if (difficulty == 0) {
                        // On difficulty 0 the first third of the frames draws with mode 2. With 9
                        // frames that is frames 0 to 3.
                        sprite1.renderMode = sprite1.frame <= sprite1.frameCount / 3 ? 2 : 0;
                    }
                    if (sprite1.animate(6, 1, 1)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 12:
                    sprite1.setAnimation(7);
                    shiftSprite(sprite1, sprite1.direction, 5);
                    if (sprite1.driftMode == 0) {
                        shiftSprite(sprite1, 1, 12);
                    } else if (sprite1.driftMode == 2) {
                        shiftSprite(sprite1, 6, 12);
                    }
                    if (!GfxUtil.pointInRect(sprite1.x, sprite1.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)
                            || handleContact(sprite1)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 5:
                    if (sprite1.state == 0) {
                        shiftSprite(sprite1, sprite1.direction, 12);
                        shiftSprite(sprite1, 1, sprite1.verticalSpeed);

                        sprite1.verticalSpeed = (byte) Math.max(sprite1.verticalSpeed - 8, -20);

                        // The sprite keeps flying unless it makes contact, leaves the view, or
                        // hits terrain while falling at speed -16 or faster. Any of these starts
                        // the state 1 burst, which removes it when animation 6 ends.
                        if (!(handleContact(sprite1) || sprite1.verticalSpeed <= -16 && resolveCollisions(sprite1)
                                || isOutsideView(sprite1) || isOutsideViewVertical(sprite1))) {
                            break;
                        }
                        sprite1.changeState(1);
                    } else if (sprite1.state == 1) {
                        handleContact(sprite1);
                        if (sprite1.animate(6, 1, 1)) {
                            activeSprites.removeElementAt(i);
                            i--;
                        }
                    }
                    break;

                case 4:
                    sprite1.setAnimation(6);
                    shiftSprite(sprite1, sprite1.direction, sprite1.speed);
                    handleContact(sprite1);
                    if (!GfxUtil.pointInRect(sprite1.x, sprite1.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 6:
                case 7:
                case 8:
                    if (sprite1.kind != 6) {
                        // Kinds 7 and 8 also move vertically, 7 toward direction 1 and 8 toward 6,
                        // at the same speed as horizontally.
                        shiftSprite(sprite1, sprite1.kind == 7 ? 1 : 6,
                                difficulty == 0 ? 6 : 12);
                        sprite1.setAnimation(sprite1.kind == 7 ? 6 : 7);
                    } else {
                        sprite1.setAnimation(5);
                    }

                    shiftSprite(sprite1, sprite1.direction, difficulty == 0 ? 6 : 12);
                    if (!GfxUtil.pointInRect(sprite1.x, sprite1.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)
                            || handleContact(sprite1)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 13:
                    if (sprite1.state == 0) {
                        handleContact(sprite1);
                        // Touching the player turns the sprite around into state 1, where it
                        // damages enemies instead.
                        if (overlapsPlayer(sprite1)) {
                            sprite1.state = 1;
                            byte opposite = oppositeDirection(sprite1.direction);
                            sprite1.setDirection(opposite);
                        }
                    } else if (sprite1.state == 1) {
                        // enemies must hold at least one element here, because elementAt(0) throws
                        // on an empty Vector. Only the first enemy can be hit.
                        Sprite target = (Sprite) enemies.elementAt(0);
                        if (intersects(sprite1, target)) {
                            applyDamage(target, 30, target.stance, 0);
                        }
                    }

                    sprite1.setAnimation(8);
                    shiftSprite(sprite1, sprite1.direction, difficulty == 0 ? 9 : 15);
                    // This sprite is removed once it is more than one tile outside the map.
                    if (!GfxUtil.pointInRect(
                            sprite1.x,
                            sprite1.y,
                            -tileWidth,
                            -tileHeight,
                            mapCols * tileWidth + 2 * tileWidth,
                            mapRows * tileHeight + 2 * tileHeight)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;

                case 14:
                    if (sprite1.state == 0) {
                        sprite1.setAnimation(9);
                        // Kind 14 drifts back toward homeY whenever it strays more than half a
                        // tile. With tileHeight 16 that is 8 pixels.
                        if (sprite1.y > sprite1.homeY + tileHeight / 2) {
                            shiftSprite(sprite1, 1, 6);
                        } else if (sprite1.y < sprite1.homeY - tileHeight / 2) {
                            shiftSprite(sprite1, 6, 6);
                        }

                        if (overlapsPlayer(sprite1)) {
                            sprite1.state = 1;
                        }

                        shiftSprite(sprite1, sprite1.direction, 5);
                    } else if (sprite1.state == 1 && sprite1.animate(10, 1, 1)) {
                        // After animation 10 the sprite reverses and resumes patrolling.
                        turnAround(sprite1);
                        sprite1.state = 0;
                    }

                    handleContact(sprite1);
                    if (!GfxUtil.pointInRect(sprite1.x, sprite1.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)) {
                        activeSprites.removeElementAt(i);
                        i--;
                    }
                    break;
            }
        }
    }

    private void refreshSprites() {
        // Sprite views are refreshed only while cgId is negative.
        if (cgId < 0) {
            if (activeSprites == null || activeSprites.size() == 0) {
                return;
            }

            // Delayed pieces are not repositioned until their delay has run out
            for (int i = 0; i < activeSprites.size(); i++) {
                Sprite sprite1 = (Sprite) activeSprites.elementAt(i);
                if (sprite1.kind != 20 || sprite1.delay < 0) {
                    sprite1.updateView(cameraX2, cameraY2);
                }
            }
        }
    }
}
