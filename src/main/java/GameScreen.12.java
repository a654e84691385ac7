import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    private int mainState;
    private byte subState;
    private String[] texts;
    private boolean paused;
    private byte menuIndex;
    private short scrollOffset;
    private short scrollLimit;
    private byte pageIndex;
    private int frame;
    private long startTime;
    private long lastTime;
    byte levelIndex;
    private boolean soundOn;
    private byte cursorIndex;
    private Image backgroundImage;
    private Vector[] layers;
    Image[] icons;
    private byte menuCursor;
    private byte itemIndex;
    private byte optionIndex;
    private byte shopIndex;
    private byte pageCount;
    private byte difficulty;
    Sprite player;
    private byte jumpSpeed;
    private byte gravity;
    private Sprite bossActor;
    private Sprite actor2;
    private Sprite auxActor;
    private Vector actor2s;
    /**
     * velocityY, jumpSpeed, gravity and rebounded belong to the screen, so all actors that jump
     * share them.
     */
    private byte velocityY;
    private boolean rebounded;
    private short tileWidth;
    private short tileHeight;
    private Vector enemies;
    private short mapCols;
    private short mapRows;
    /**
     * Static fields: one camera position shared by every GameScreen instance.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * Per-frame update for one actor. Statuses 3, 5 and 6 are handled for every type before the
     * type switch runs. A status set here, such as 0 when the hurt action ends, is therefore acted
     * on by the type's own case in the same frame. Directions as the code uses them: 2 means
     * smaller x, 5 larger x, 1 smaller y and 6 larger y.
     */
    private void updateActor(Sprite p1) {
        // shared states: 3 = hurt, 5 = wait, 6 = back off
        if (p1.curStatus == 3) {
            if (p1.playAction(3, 1, 1)) {
                p1.setStatus(0);
            }
        } else if (p1.curStatus == 5) {
            p1.loopAction(0);
            // Post-increment: if timer starts at 0 and delay is 6, nextStatus is applied on the
            // eighth call.
            if (p1.timer++ > p1.delay) {
                p1.setStatus(p1.nextStatus);
            }
        } else if (p1.curStatus == 6) {
            // Back-off: the actor moves opposite to its facing while nothing blocks it, there is
            // floor on that side, and it is within range of originX. Once blocked, timer counts
            // only the blocked frames; after 15 of them the actor returns to status 0.
            if (!checkHit(p1, true, oppositeDirection(p1.direction)) && checkCollisionSide(p1, oppositeDirection(p1.direction))
                    && Math.abs(p1.originX - p1.x) <= p1.range && !isInsideMap(p1)) {
                p1.loopAction(1);
                shiftSprite(p1, oppositeDirection(p1.direction), p1.speed);
            } else if (p1.timer++ > 15) {
                p1.setStatus(0);
            } else {
                p1.loopAction(0);
            }
        }
        switch (p1.type) {
            case 9:
                switch (p1.curStatus) {
                    case 0:
                        faceTowardPlayer(p1);
                        p1.setStatus(1);
                        break;
                    case 1:
                        if (isNear(p1.x, player.x, 32)) {
                            p1.setStatus(2);
                            faceTowardPlayer(p1);
                        }
                        break;
                    case 2:
                        if (p1.playAction(2, 1, 1)) {
                            if (!isNear(p1.x, player.x, 32)) {
                                p1.setStatus(1);
                                faceTowardPlayer(p1);
                                break;
                            }
                            p1.delay = 6;
                            p1.setStatus(5);
                        }
                        break;
                    case 40:
                        if (p1.actionFinished) {
                            p1.setStatus(0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                switch (p1.curStatus) {
                    case 0:
                        faceTowardPlayer(p1);
                        p1.loopAction(0);
                        // Type 10 only triggers when the player is within 4 tiles vertically, the
                        // player's point a third of its height above player.y lies below the
                        // actor's point a third of a tile below p1.y, and the player is not in
                        // status 2 or 3.
                        if (isNear(player.y - player.height / 2, p1.y + tileHeight / 2, 4 * tileHeight)
                                && player.y - player.height / 3 > p1.y + tileHeight / 3 && player.curStatus != 2 && player.curStatus != 3) {
                            p1.setStatus(1);
                            p1.setTarget(player.x, player.y - player.height / 2);
                        }
                        break;
                    case 1:
                        if (p1.y < p1.targetY) {
                            shiftSprite(p1, 6, p1.speed * 3 / 2);
                        } else {
                            p1.speed = 5;
                        }
                        // Going 30 px past either end of the map sets status 4.
                        if (p1.x < -30 || p1.x > mapCols * tileWidth + 30) {
                            p1.setStatus(4);
                        }
                        break;
                    case 40:
                        p1.loopAction(1);
                        // Vertical moves stop inside a half-tile band around targetY; horizontal
                        // flight at twice the speed continues every frame.
                        if (!isNear(p1.y, p1.targetY, tileHeight / 2)) {
                            if (p1.y > p1.targetY + tileHeight / 2) {
                                shiftSprite(p1, 1, 2 * p1.speed);
                            } else if (p1.y < p1.targetY - tileHeight / 2) {
                                shiftSprite(p1, 6, 2 * p1.speed);
                            }
                        }
                        shiftSprite(p1, p1.direction, 2 * p1.speed);
                        if (isAtMapEdge(p1)) {
                            p1.setStatus(4);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                switch (p1.curStatus) {
                    case 0:
                        faceTowardPlayer(p1);
                        p1.setStatus(1);
                        break;
                    case 1:
                        if (isNear(p1.x, player.x, 3 * tileWidth) && p1.direction == directionTo(player.x, p1.x)) {
                            p1.setStatus(2);
                        }
                        if (isAtRoomEdge(p1) || checkHit(p1, true, p1.direction) || !checkCollisionSide(p1, p1.direction)) {
                            turnAround(p1);
                            p1.setStatus(1);
                        }
                        break;
                    case 2:
                        faceTowardPlayer(p1);
                        if (p1.playAction(2, 1, 1)) {
                            // Difficulty 0 compares against 0, so every non-negative roll takes
                            // the 18-frame wait. Otherwise rolls 50 to 99 wait 8 frames and the
                            // rest back off one tile.
                            if (randomInt(100) >= (difficulty == 0 ? 0 : 50)) {
                                p1.delay = (short) (difficulty == 0 ? 18 : 8);
                                p1.setStatus(5);
                                break;
                            }
                            p1.originX = p1.x;
                            p1.range = tileWidth;
                            p1.setStatus(6);
                        }
                        if (p1.fireFrame != 0) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 5, (short) (p1.x + p1.fireOffsetX),
                                    (short) (p1.y + p1.fireOffsetY), 0});
                            shot.image = Resources.itemImages[0];
                            shot.type = 0;
                            shot.power = 20;
                            actor2s.addElement(shot);
                        }
                        // This runs after the completion check, so moving out of 3-tile range
                        // replaces the wait or back-off chosen above in the same frame.
                        if (!isNear(p1.x, player.x, 3 * tileWidth)) {
                            p1.setStatus(1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                switch (p1.curStatus) {
                    case 0:
                        faceTowardPlayer(p1);
                        p1.setStatus(1);
                        break;
                    case 1:
                        if (isNear(p1.x, player.x, 5 * tileWidth)) {
                            p1.setStatus(randomInt(2) == 0 ? 2 : 40);
                        }
                        // This runs after the range check, so at an edge or obstacle the turn wins
                        // and the attack picked above becomes walking again.
                        if (isAtRoomEdge(p1) || checkHit(p1, true, p1.direction) || !checkCollisionSide(p1, p1.direction)) {
                            turnAround(p1);
                            p1.setStatus(1);
                        }
                        break;
                    case 2:
                    case 40:
                        faceTowardPlayer(p1);
                        if (p1.fireFrame != 0) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 6, (short) (p1.x + p1.fireOffsetX),
                                    (short) (p1.y + p1.fireOffsetY), 0});
                            shot.image = Resources.itemImages[4];
                            shot.type = 4;
                            shot.speed = 10;
                            actor2s.addElement(shot);
                        }
                        if (p1.playAction(p1.curStatus == 2 ? 2 : 5, 1, 1)) {
                            // After the attack, difficulty 0 backs off 1.5 tiles on 9 rolls in 10
                            // and other difficulties on 8 in 10; the rest restart at status 0.
                            if (randomInt(10) < (difficulty == 0 ? 9 : 8)) {
                                p1.originX = p1.x;
                                p1.range = (short) (tileWidth + tileWidth / 2);
                                p1.setStatus(6);
                                break;
                            }
                            p1.setStatus(0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                if (p1.curStatus == 0) {
                    p1.loopAction(0);
                    if (p1.timer++ > (difficulty == 0 ? 6 : 3)) {
                        p1.setStatus(1);
                    }
                } else if (p1.curStatus == 1) {
                    // && binds tighter than ||: being within 70 px and 32 px of the player, or any
                    // of the edge and obstacle tests, starts the evasive move.
                    if (isNear(p1.x, player.x, 70) && isNear(p1.y, player.y, 32) || isAtRoomEdge(p1) || checkHit(p1, true, p1.direction)
                            || !checkCollisionSide(p1, p1.direction)) {
                        p1.range = 32;
                        p1.originX = p1.x;
                        p1.x += p1.direction == 2 ? 12 : -12;
                        faceTowardPlayer(p1);
                        p1.setStatus(41);
                        // Rolls 0 to 4 (50%) give mode 0, which moves away from the facing; 5 and
                        // 6 (20%) give mode 1, which moves along it; 7 to 9 (30%) give mode 2,
                        // which attacks at once.
                        int roll = randomInt(10);
                        if (roll < 5) {
                            p1.mode = 0;
                        } else if (roll < 7) {
                            p1.mode = 1;
                        } else {
                            p1.mode = 2;
                        }
                    }
                } else if (p1.curStatus == 41) {
                    if (p1.mode == 2) {
                        p1.setStatus(randomInt(2) != 0 && player.curStatus != 5 ? 2 : 40);
                    } else if (!checkHit(p1, true, p1.mode == 0 ? oppositeDirection(p1.direction) : p1.direction)
                            && checkCollisionSide(p1, p1.mode == 0 ? oppositeDirection(p1.direction) : p1.direction)
                            && Math.abs(p1.originX - p1.x) <= p1.range) {
                        p1.loopAction(1);
                        shiftSprite(p1, p1.mode == 0 ? oppositeDirection(p1.direction) : p1.direction, p1.speed);
                    } else if (p1.timer++ > 1) {
                        int step;
                        if (p1.mode == 0) {
                            step = p1.direction != 2 ? 12 : -12;
                        } else {
                            step = p1.direction == 2 ? 12 : -12;
                        }
                        p1.x = (short) (p1.x + step);
                        // While the player is in status 5 the choice is always 40.
                        p1.setStatus(randomInt(2) != 0 && player.curStatus != 5 ? 2 : 40);
                    } else {
                        p1.loopAction(0);
                    }
                } else if (p1.curStatus == 2 || p1.curStatus == 40) {
                    if (p1.playAction(p1.curStatus == 2 ? 2 : 5, 1, 1)) {
                        p1.setStatus(0);
                    }
                    if (p1.fireFrame != 0) {
                        new Sprite();
                        Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 6, (short) (p1.x + p1.fireOffsetX),
                                (short) (p1.y + p1.fireOffsetY), 0});
                        shot.image = Resources.itemImages[1];
                        shot.type = 1;
                        shot.power = 0;
                        actor2s.addElement(shot);
                    }
                }
                break;
            case 14:
            case 15:
                if (p1.curStatus == 0) {
                    p1.loopAction(0);
                    // The player's mid-height must lie within 2.5 tiles above the actor's box top
                    // and 2.5 tiles plus 6 px below its box bottom.
                    if (player.y - player.height / 2 >= p1.y + p1.boxTop - 2 * tileHeight - tileHeight / 2
                            && player.y - player.height / 2 <= p1.y + p1.boxTop + p1.boxHeight + 6 + 2 * tileHeight + tileHeight / 2) {
                        p1.setStatus(1);
                    }
                } else if (p1.curStatus == 1) {
                    p1.loopAction(1);
                    if (p1.direction == 2 && p1.x <= -30 || p1.direction == 5 && p1.x >= mapCols * tileWidth + 30) {
                        p1.setStatus(4);
                    }
                    // once it has left the map, queue a fresh one at its spawn point
                    if (p1.curStatus == 4) {
                        enemies.addElement(createEnemySprite(new short[]{(short) p1.type, (short) p1.direction, 0, p1.spawnX, p1.spawnY, (short) p1.speed}));
                    }
                    // Bobbing: 7 frames of +6 px, then 7 of -6 px, so the actor swings 42 px and
                    // returns to the same y every 14 frames.
                    if (p1.timer % 14 < 7) {
                        p1.y += 6;
                    } else {
                        p1.y -= 6;
                    }
                    p1.timer++;
                }
                break;
            case 16:
                if (p1.curStatus == 0) {
                    p1.loopAction(0);
                    if (isNear(p1.x, player.x, 5 * tileWidth) && isNear(p1.y, player.y - player.height / 2, 5 * tileHeight)) {
                        p1.setStatus(1);
                        faceTowardPlayer(p1);
                        p1.targetX = player.x;
                        p1.targetY = (short) (player.y - player.height / 2);
                    }
                } else if (p1.curStatus == 1) {
                    p1.loopAction(1);
                    if (needsTurn(p1)) {
                        turnAround(p1);
                    }
                    if (isNear(p1.x, p1.targetX, 4 * tileWidth)) {
                        faceTowardPlayer(p1);
                        p1.setStatus(40);
                        p1.soundFlag = 1;
                    }
                } else if (p1.curStatus == 2) {
                    if (p1.playAction(2, 1, 1)) {
                        p1.delay = 4;
                        p1.setStatus(5);
                        p1.nextStatus = 0;
                    }
                    if (p1.fireFrame != 0) {
                        new Sprite();
                        int shape;
                        int imageIndex;
                        // The shot shape follows the vertical gap to targetY: within half the
                        // player's height it fires level, otherwise it fires up or down.
                        if (isNear(p1.y, p1.targetY, player.height / 2)) {
                            shape = 5;
                            imageIndex = 6;
                        } else if (p1.y > p1.targetY) {
                            shape = 6;
                            imageIndex = 7;
                        } else {
                            shape = 7;
                            imageIndex = 8;
                        }
                        // The assignment inside the array also turns the actor toward targetX on
                        // every fire frame.
                        Sprite shot = createSprite(new short[]{(short) p1.type, (short) (p1.direction = directionTo(p1.targetX, p1.x)), (short) shape,
                                (short) (p1.x + p1.fireOffsetX), (short) (p1.y + p1.fireOffsetY), 0});
                        shot.image = Resources.itemImages[imageIndex];
                        shot.type = (byte) imageIndex;
                        shot.speed = 15;
                        actor2s.addElement(shot);
                    }
                } else if (p1.curStatus == 40) {
                    p1.loopAction(1);
                    if (isNear(p1.y, p1.targetY, 2 * tileHeight) && !isNear(p1.x, p1.targetX, 1 * tileWidth + tileWidth / 2)) {
                        p1.setStatus(2);
                    }
                    if (p1.y > p1.targetY + player.height / 2) {
                        shiftSprite(p1, 1, p1.speed);
                    } else if (p1.y < p1.targetY - player.height / 2) {
                        shiftSprite(p1, 6, p1.speed);
                    }
                    if (isNear(p1.x, p1.targetX, tileWidth + tileWidth / 2) && !isInsideMap(p1)) {
                        shiftSprite(p1, oppositeDirection(p1.direction), p1.speed);
                    }
                }
                break;
            case 17:
                if (p1.curStatus == 0) {
                    p1.loopAction(0);
                    if (isNear(p1.x, player.x, 5 * tileWidth)) {
                        p1.setStatus(1);
                    }
                } else if (p1.curStatus == 1) {
                    faceTowardPlayer(p1);
                    if (isNear(p1.x, player.x, 3 * tileWidth + tileWidth / 2)) {
                        if (isNear(p1.x, player.x, 2 * tileWidth)) {
                            p1.originX = p1.x;
                            p1.range = (short) (2 * tileWidth);
                            p1.setStatus(6);
                        } else {
                            p1.setStatus(2);
                        }
                    }
                    if (isAtRoomEdge(p1) || checkHit(p1, true, p1.direction) || !checkCollisionSide(p1, p1.direction)) {
                        turnAround(p1);
                        p1.setStatus(1);
                    }
                } else if (p1.curStatus == 2) {
                    if (p1.playAction(2, 1, 1)) {
                        p1.delay = (short) (difficulty == 0 ? 14 : 8);
                        p1.setStatus(5);
                        p1.nextStatus = 0;
                    } else if (p1.fireFrame != 0) {
                        new Sprite();
                        Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 5, (short) (p1.x + p1.fireOffsetX),
                                (short) (p1.y + p1.fireOffsetY), 0});
                        shot.image = Resources.itemImages[5];
                        shot.type = 5;
                        shot.power = 16;
                        actor2s.addElement(shot);
                    }
                }
                break;
            case 18:
                if (p1.curStatus == 0) {
                    p1.loopAction(0);
                    // attNum 0 makes status 42 walk in; 1 waits until the player is within 2 tiles
                    // and then attacks.
                    p1.attNum = (byte) randomInt(2);
                    p1.setStatus(42);
                } else if (p1.curStatus == 1) {
                    p1.loopAction(1);
                    faceTowardPlayer(p1);
                    if (isNear(p1.x, player.x, 2 * tileWidth)) {
                        p1.setStatus(40 + randomInt(2));
                    }
                    if (isAtRoomEdge(p1) || checkHit(p1, true, p1.direction) || !checkCollisionSide(p1, p1.direction)) {
                        turnAround(p1);
                        p1.setStatus(1);
                    }
                } else if (p1.curStatus == 40) {
                    faceTowardPlayer(p1);
                    if (p1.playAction(6, 1, 1)) {
                        // Action 6 leads to the 41 lunge or straight to the 43 retreat with equal
                        // odds, and 41 always ends in 43, which faces away.
                        p1.setStatus(randomInt(2) == 0 ? 41 : 43);
                        if (p1.curStatus == 43) {
                            p1.setDirection(oppositeDirection(p1.direction));
                        }
                    }
                    if (!checkHit(p1, false, p1.direction) && checkCollisionSide(p1, p1.direction)) {
                        shiftSprite(p1, p1.direction, 6);
                    }
                } else if (p1.curStatus == 41) {
                    faceTowardPlayer(p1);
                    if (p1.playAction(5, 1, 1)) {
                        p1.setStatus(43);
                        p1.setDirection(oppositeDirection(p1.direction));
                    }
                    // The 15 px lunge step is applied only on frames where frameTick is 1.
                    if (!checkHit(p1, false, p1.direction) && checkCollisionSide(p1, p1.direction) && p1.frameTick == 1) {
                        shiftSprite(p1, p1.direction, 15);
                    }
                } else if (p1.curStatus == 42) {
                    faceTowardPlayer(p1);
                    p1.loopAction(0);
                    if (isNear(p1.x, player.x, 4 * tileWidth + tileWidth / 2)) {
                        if (p1.attNum == 0) {
                            p1.setStatus(1);
                        } else if (isNear(p1.x, player.x, 2 * tileWidth)) {
                            p1.setStatus(40 + randomInt(2));
                        }
                    }
                } else if (p1.curStatus == 43) {
                    if (!checkHit(p1, false, p1.direction) && checkCollisionSide(p1, p1.direction)) {
                        shiftSprite(p1, p1.direction, 8);
                    }
                    if (p1.playAction(1, 1, 1)) {
                        p1.setStatus(0);
                    }
                }
                break;
            case 19:
                if (p1.curStatus == 0) {
                    p1.loopAction(0);
                    if (isNear(p1.x, player.x, 6 * tileWidth)) {
                        if (isNear(p1.x, player.x, 1 * tileWidth + tileWidth / 2)) {
                            if (randomInt(2) == 0) {
                                faceTowardPlayer(p1);
                                p1.setStatus(2);
                            } else {
                                p1.originX = p1.x;
                                p1.range = (short) (1 * tileWidth + tileWidth / 2);
                                p1.setStatus(6);
                            }
                        } else {
                            p1.setStatus(1);
                            faceTowardPlayer(p1);
                        }
                    }
                } else if (p1.curStatus == 1) {
                    if (isNear(p1.x, player.x, 1 * tileWidth + tileWidth / 2)) {
                        faceTowardPlayer(p1);
                        p1.setStatus(2);
                    }
                    if (isAtRoomEdge(p1) || checkHit(p1, true, p1.direction) || !checkCollisionSide(p1, p1.direction)) {
                        turnAround(p1);
                        p1.setStatus(1);
                    }
                } else if (p1.curStatus == 2) {
                    if (p1.playAction(2, 1, 1)) {
                        p1.delay = 3;
                        p1.setStatus(5);
                        p1.nextStatus = 0;
                    }
                } else if (p1.curStatus == 40 && p1.playAction(5, 1, 1)) {
                    p1.setStatus(0);
                }
                break;
            case 20:
                if (p1.phase == 1) {
                    if (p1.delay-- < 0) {
                        p1.phase = 0;
                        popCamera();
                    } else {
                        pushCamera();
                    }
                }
                switch (p1.curStatus) {
                    case 0:
                        p1.loopAction(0);
                        // Re-evaluated every idle frame: attack 2 when player.y is greater than 5
                        // tiles, attack 3 otherwise.
                        p1.attNum = (byte) (player.y > 5 * tileHeight ? 0 : 1);
                        if (p1.timer++ > (difficulty == 0 ? 20 : 12)) {
                            p1.setStatus(2);
                        }
                        break;
                    case 2:
                        if (p1.playAction(p1.attNum == 0 ? 2 : 3, 1, 1)) {
                            p1.setStatus(0);
                        }
                        if (p1.attNum == 1) {
                            if (p1.frameIndex >= p1.frameCount - 2) {
                                p1.phase = 1;
                                p1.delay = (short) (difficulty == 0 ? 5 : 10);
                            }
                            if (p1.fireFrame != 0 && p1.frameIndex == p1.frameCount - 2) {
                                spawnEffect(auxActor, 1, p1.x + p1.fireOffsetX + 8, p1.y + p1.fireOffsetY, p1.direction);
                            }
                        }
                        break;
                    case 40:
                        // The change only starts once hp is more than 20 below maxHp.
                        if (p1.hp < p1.maxHp - 20) {
                            p1.loopAction(6);
                            new Sprite();
                            spawnEffect(createSprite(new short[]{(short) p1.type, 2, 8, (short) (p1.x - 3 * tileWidth), p1.y, 0}), 8, p1.x,
                                    p1.y, p1.direction);
                            p1.setStatus(41);
                            break;
                        }
                        p1.loopAction(5);
                        break;
                    case 41:
                        if (actor2 == null) {
                            // Once actor2 is null the box grows to 3 times the width and 4 times
                            // the height (<<= 2), and the actor moves to half a tile from the
                            // map's right end.
                            p1.width *= 3;
                            p1.height <<= 2;
                            p1.setStatus(42);
                            p1.x = (short) (mapCols * tileWidth - tileWidth / 2);
                            break;
                        }
                        if (actor2.frameIndex < actor2.frameCount / 2) {
                            p1.loopAction(6);
                            break;
                        }
                        p1.loopAction(9);
                        break;
                    case 42:
                        startShake();
                        // For the first five frames of status 42 the action is restarted each
                        // frame; after that the actor waits for it to finish, then stops the shake
                        // and clears guard.
                        if (p1.timer++ > 4) {
                            if (p1.actionFinished) {
                                p1.setStatus(0);
                                stopShake();
                                p1.guard = 0;
                            }
                            break;
                        }
                        p1.setAction(1);
                        break;
                    default:
                        break;
                }
                // With a non-zero effectX an effect spawns on every frame number divisible by 23.
                if (p1.effectX != 0 && frame % 23 == 0) {
                    spawnEffect(auxActor, 0, p1.x + p1.effectX, p1.y + p1.effectY, p1.direction);
                }
                break;
            case 21:
                if (p1.curStatus == 0) {
                    // Status 40 only loops the idle action; nothing in this method moves it on to
                    // 41.
                    triggerEvent(19, p1.mode + 3);
                    p1.setStatus(40);
                } else if (p1.curStatus == 40) {
                    p1.loopAction(0);
                } else if (p1.curStatus == 41) {
                    p1.loopAction(0);
                    if (p1.timer++ > 5) {
                        faceTowardPlayer(p1);
                        p1.setStatus(42);
                    }
                } else if (p1.curStatus == 42) {
                    boolean done = false;
                    if (p1.mode == 0) {
                        if (p1.playActions(new int[]{2, 3})) {
                            done = true;
                        }
                        if (p1.fireFrame != 0) {
                            if (p1.actionId == 2) {
                                for (int i = 0; i < 2; i++) {
                                    new Sprite();
                                    Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 5, (short) (p1.x + p1.fireOffsetX),
                                            (short) (p1.y + p1.fireOffsetY + i * tileHeight), 0});
                                    shot.image = Resources.itemImages[10];
                                    shot.type = 10;
                                    actor2s.addElement(shot);
                                }
                            } else {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 6, player.x,
                                        (short) (mapRows * tileWidth - tileWidth), 0});
                                shot.image = Resources.itemImages[11];
                                shot.type = 11;
                                actor2s.addElement(shot);
                            }
                        }
                    } else if (p1.mode == 1 || p1.mode == 2) {
                        // Example: with maxHp 200 the charge is used while hp is above 90 on
                        // difficulty 0, or above 140 otherwise.
                        if (p1.hp > (difficulty == 0 ? p1.maxHp * 45 / 100 : p1.maxHp * 70 / 100)) {
                            p1.setDirection(p1.mode == 1 ? 5 : 2);
                            if (p1.playAction(1, 1, 1)) {
                                done = true;
                            }
                            if (difficulty == 0) {
                                // Only on difficulty 0, guard is 2 for the first third of the
                                // frames; with frameCount 9 that covers frames 0 to 3.
                                p1.guard = p1.frameIndex <= p1.frameCount / 3 ? 2 : 0;
                            }
                            if (p1.fireFrame != 0) {
                                for (int i = 0; i < 3; i++) {
                                    // Spawns three type-10 enemies 30 px apart, already in status
                                    // 40, so they home on the player at heights 18 px apart.
                                    Sprite shot = createEnemySprite(new short[]{10, (short) p1.direction, 1, (short) (p1.x + p1.fireOffsetX),
                                            (short) (p1.y + p1.fireOffsetY + i * 30), 0});
                                    shot.targetX = player.x;
                                    shot.targetY = (short) (player.y - player.height + i * 18);
                                    shot.setStatus(40);
                                    enemies.addElement(shot);
                                }
                            }
                        } else {
                            faceTowardPlayer(p1);
                            if (p1.playAction(3, 2, difficulty == 0 ? 26 : 18)) {
                                done = true;
                            }
                            if (difficulty == 0) {
                                p1.guard = p1.frameIndex <= p1.frameCount / 3 ? 2 : 0;
                            }
                            if (p1.fireFrame != 0) {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 6, player.x,
                                        (short) (mapRows * tileWidth - tileWidth), 0});
                                shot.image = Resources.itemImages[11];
                                shot.type = 11;
                                actor2s.addElement(shot);
                            }
                        }
                    }
                    if (done) {
                        triggerEvent(19, p1.mode + 3);
                        p1.setStatus(43);
                        // Below half health mode becomes 1 or 2 here, so the reroll in status 43
                        // uses its lower 20% chance of mode 0.
                        if (p1.hp < p1.maxHp / 2) {
                            p1.mode = (short) (randomInt(10) < 5 ? 1 : 2);
                        }
                    }
                } else if (p1.curStatus == 43 && p1.playAction(0, 2, 6)) {
                    // pick the next attack; below half health the plain attack comes less often
                    if (p1.hp >= p1.maxHp / 2) {
                        int roll = randomInt(10);
                        if (p1.mode == 0) {
                            p1.mode = (byte) (roll < 5 ? 1 : 2);
                        } else {
                            p1.mode = (byte) (roll < 3 ? 0 : 1 + randomInt(2));
                        }
                    } else {
                        int roll = randomInt(10);
                        if (p1.mode == 0) {
                            p1.mode = (byte) (roll < 5 ? 1 : 2);
                        } else {
                            p1.mode = (byte) (roll < 2 ? 0 : 1 + randomInt(2));
                        }
                    }
                    p1.setStatus(0);
                }
                break;
            case 22:
                if (p1.curStatus == 0) {
                    p1.setStatus(1);
                    p1.targetX = (short) (mapCols * tileWidth / 2);
                    p1.targetY = p1.y;
                } else if (p1.curStatus == 1) {
                    boolean arrived = false;
                    if (p1.y > p1.targetY + tileHeight) {
                        shiftSprite(p1, 1, 2 * p1.speed);
                    } else if (p1.y < p1.targetY - tileHeight) {
                        shiftSprite(p1, 6, 2 * p1.speed);
                    } else {
                        p1.y = p1.targetY;
                        // With attNum 0 or less the actor arrives as soon as it is level with
                        // targetY; otherwise it waits more than 5 frames there.
                        if (p1.attNum <= 0 || p1.timer++ > 5) {
                            arrived = true;
                        }
                    }
                    p1.setDirection(directionTo(p1.targetX, p1.x));
                    if (isNear(p1.x, p1.targetX, tileWidth / 2) && arrived) {
                        p1.setStatus(2);
                    }
                } else if (p1.curStatus == 2) {
                    boolean done = false;
                    if (p1.attNum == 0) {
                        if (p1.playAction(2, 1, 1)) {
                            done = true;
                        }
                        if (p1.fireFrame != 0) {
                            // Six shots: the first three go in direction 2 and the rest in
                            // direction 5, with attNum 0, 1, 2 on each side.
                            for (int i = 0; i < 6; i++) {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) p1.type, (short) (i < 3 ? 2 : 5), 7,
                                        (short) (p1.x + p1.fireOffsetX), (short) (p1.y + p1.fireOffsetY), 0});
                                shot.image = Resources.itemImages[12];
                                shot.type = 12;
                                shot.attNum = (byte) (i % 3 == 0 ? 0 : i % 3 == 1 ? 1 : 2);
                                actor2s.addElement(shot);
                            }
                        }
                    } else if (p1.attNum == 1) {
                        faceTowardPlayer(p1);
                        if (p1.playAction(5, 1, 1)) {
                            done = true;
                            p1.phase = 0;
                        }
                        if (p1.fireFrame != 0) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 8, (short) (p1.x + p1.fireOffsetX),
                                    (short) (p1.y + p1.fireOffsetY), 0});
                            shot.image = Resources.itemImages[13];
                            shot.type = 13;
                            shot.targetX = player.x;
                            actor2s.addElement(shot);
                        }
                    } else if (p1.attNum == 2) {
                        faceTowardPlayer(p1);
                        if (p1.playAction(3, 1, 1)) {
                            done = true;
                        }
                    }
                    if (done) {
                        p1.setStatus(42);
                        byte lastAttack = p1.attNum;
                        p1.attNum = (byte) randomInt(3);
                        if (p1.attNum == 0) {
                            p1.targetX += p1.direction == 2 ? -2 * tileWidth : 2 * tileWidth;
                            p1.targetY = p1.spawnY;
                            // Repeating attack 0 walks to the new target (status 1); every other
                            // case teleports (status 40).
                            p1.nextStatus = lastAttack == 0 ? 1 : 40;
                        } else if (p1.attNum == 1) {
                            // The target is 6.5 tiles from the player on the map-centre side, on
                            // the bottom row; with 16 px tiles that is 104 px.
                            p1.targetX = (short) (player.x > mapCols * tileWidth / 2 ? player.x - 6 * tileWidth - tileWidth / 2
                                    : player.x + 6 * tileWidth + tileWidth / 2);
                            p1.targetY = (short) (mapRows * tileHeight - tileHeight);
                            p1.nextStatus = 40;
                        } else if (p1.attNum == 2) {
                            p1.targetX = player.x;
                            p1.targetY = (short) (player.y - (player.height << 1) / 3);
                            p1.nextStatus = 40;
                        }
                        // Example: attack 1 waits 18; others wait 12 at or above 70% health and 8
                        // below.
                        p1.delay = (short) (p1.attNum == 1 ? 18 : p1.hp >= p1.maxHp * 70 / 100 ? 12 : 8);
                    }
                } else if (p1.curStatus == 42) {
                    p1.loopAction(0);
                    // Post-decrement: delay 12 moves on at the fourteenth call.
                    if (p1.delay-- < 0) {
                        if (p1.nextStatus == 40) {
                            spawnEffect(bossActor, 1, p1.x, p1.y, 5);
                        }
                        p1.setStatus(p1.nextStatus);
                    }
                } else if (p1.curStatus == 40) {
                    if (actor2 == null) {
                        if (p1.attNum == 2) {
                            p1.targetX = player.x;
                            p1.targetY = (short) (player.y - (player.height << 1) / 3);
                        }
                        spawnEffect(bossActor, 0, p1.targetX, p1.targetY, 5);
                        p1.setStatus(41);
                    } else if (actor2.frameTick > 3) {
                        p1.y = -2;
                    } else {
                        p1.loopAction(0);
                    }
                } else if (p1.curStatus == 41) {
                    if (actor2 == null) {
                        p1.setStatus(2);
                    } else if (actor2.frameIndex >= actor2.frameCount / 4) {
                        p1.loopAction(0);
                        p1.x = p1.targetX;
                        p1.y = p1.targetY;
                        // Above difficulty 0 attack 2 starts as soon as the actor lands, without
                        // waiting for actor2 to end.
                        if (difficulty != 0 && p1.attNum == 2) {
                            p1.setStatus(2);
                        }
                    }
                } else if (p1.curStatus == 48) {
                    if (p1.playAction(13, 2, 1) && resolveCollisions(player)) {
                        loadText(56 + Resources.itemData[18][0], 56 + Resources.itemData[18][1]);
                        p1.setStatus(49);
                        player.setDirection(directionTo(p1.x, player.x));
                    }
                } else if (p1.curStatus == 49) {
                    p1.loopAction(13);
                    if (!paused) {
                        p1.setStatus(4);
                    }
                }
                break;
            case 23:
            case 24:
                if (p1.type == 24) {
                    System.out.println("finalen.curStatus000=" + p1.curStatus);
                }
                if (p1.curStatus == 0) {
                    if (p1.playAction(0, 1, 1)) {
                        p1.setStatus(40);
                    }
                } else if (p1.curStatus == 40) {
                    if (p1.phase == 0) {
                        if (p1.playAction(3, 1, 1)) {
                            p1.phase = 1;
                            // x = -100 keeps the actor out of sight until phase 2 places it again.
                            p1.x = -100;
                        }
                    } else if (p1.phase == 1) {
                        // After more than 10 frames hidden, the reappear position is picked with
                        // rolls 0 to 9. 0 and 1 (20%) put the actor 3 tiles from the player toward
                        // the map centre, 6 to 9 (40%) pick a column, and 2 to 5 (40%) put it 5
                        // tiles toward the centre.
                        if (p1.timer++ > 10) {
                            p1.phase = 2;
                            int roll = randomInt(10);
                            if (roll < 2) {
                                p1.x = (short) (player.x < mapCols * tileWidth / 2 ? player.x + 3 * tileWidth : player.x - 3 * tileWidth);
                            } else if (roll >= 6) {
                                // reappear in one of eight columns, not the one the player stands in
                                int column;
                                int columnWidth;
                                do {
                                    column = randomInt(8);
                                    // Example: with mapCols 20 and tileWidth 16 each column is
                                    // (18*16)/8 = 36 px wide, and column 3 is centred at 16 + 108
                                    // + 18 = 142.
                                    columnWidth = (mapCols - 2) * tileWidth / 8;
                                    p1.x = (short) (tileWidth + column * columnWidth + columnWidth / 2);
                                } while (player.x > column * columnWidth && player.x < column * columnWidth + columnWidth);
                            } else {
                                p1.x = (short) (player.x < mapCols * tileWidth / 2 ? player.x + 5 * tileWidth : player.x - 5 * tileWidth);
                            }
                            faceTowardPlayer(p1);
                        }
                    } else if (p1.phase == 2 && p1.playAction(0, 1, 1)) {
                        p1.attNum = (byte) randomInt(3);
                        p1.setStatus(41);
                    }
                } else if (p1.curStatus == 41) {
                    if (p1.playAction(2, p1.attNum != 0 && p1.attNum != 2 ? 3 : 1, p1.attNum != 0 && p1.attNum != 2 ? 12 : 1)) {
                        p1.phase = 0;
                        p1.delay = 25;
                        p1.setStatus(42);
                    }
                    if (p1.fireFrame != 0) {
                        if (p1.attNum == 0) {
                            // The three shots are 20 px apart vertically and travel opposite to
                            // the actor's facing.
                            for (int i = 0; i < 3; i++) {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) p1.type, (short) oppositeDirection(p1.direction), 4, (short) (p1.x + p1.fireOffsetX),
                                        (short) (p1.y + p1.fireOffsetY + i * 20), 0});
                                shot.image = Resources.itemImages[15];
                                shot.type = 15;
                                actor2s.addElement(shot);
                            }
                        } else {
                            // attNum 1 fires one shot per fire frame and attNum 2 fires two. The
                            // vertical offset cycles through 0, 18 and 36 px by timer % 3. Because
                            // attNum 2 adds 2 per shot, it visits the offsets in the order 0, 36,
                            // 18.
                            int count = p1.attNum == 1 ? 1 : 2;
                            for (int i = 0; i < count; i++) {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) p1.type, (short) oppositeDirection(p1.direction), 5, (short) (p1.x + p1.fireOffsetX),
                                        (short) (p1.y + p1.fireOffsetY + p1.timer % 3 * 18), 0});
                                shot.image = Resources.itemImages[16];
                                shot.type = 16;
                                actor2s.addElement(shot);
                                p1.timer += p1.attNum == 1 ? 1 : 2;
                            }
                        }
                    }
                } else if (p1.curStatus == 42) {
                    p1.loopAction(1);
                    if (p1.timer++ > p1.delay) {
                        p1.setStatus(40);
                        // Below half health the actor leaves the normal loop and starts the form
                        // change in status 43 instead of reappearing.
                        if (p1.hp < p1.maxHp / 2) {
                            p1.phase = 0;
                            p1.setStatus(43);
                        }
                    }
                } else if (p1.curStatus == 43) {
                    if (p1.phase == 0) {
                        if (p1.playAction(6, 1, 1)) {
                            p1.phase = 1;
                        }
                    } else if (p1.phase == 1) {
                        // turn into the second form in the first enemy slot
                        Sprite next = createEnemySprite(new short[]{24, (short) p1.direction, 0, p1.x, p1.y, 0});
                        next.setStatus(44);
                        enemies.setElementAt(next, 0);
                        return;
                    }
                } else if (p1.curStatus == 44) {
                    p1.loopAction(0);
                    if (p1.timer++ > 2) {
                        p1.setStatus(45);
                    }
                } else if (p1.curStatus == 45) {
                    // Re-centring moves 8 px per frame, vertical first and then horizontal, each
                    // with a half-tile tolerance; when both are met it goes to 47.
                    p1.setDirection(directionTo(mapCols * tileWidth / 2, p1.x));
                    p1.loopAction(3);
                    if (!isNear(p1.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                        shiftSprite(p1, p1.y > mapRows * tileHeight / 2 + tileHeight / 2 ? 1 : 6, 8);
                    } else if (!isNear(p1.x, mapCols * tileWidth / 2, tileWidth / 2)) {
                        shiftSprite(p1, p1.direction, 8);
                    } else {
                        p1.setStatus(47);
                    }
                } else if (p1.curStatus == 47) {
                    if (isAtEdge(p1, 2 * tileWidth)) {
                        if (isNear(p1.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                            if (p1.direction == directionTo(player.x, p1.x)) {
                                if (!isNear(p1.y, player.x, 32)) {
                                    // With rolls 0 to 9: 20% swing toward the player (status 50),
                                    // 10% dash (55) and 70% short wait (54).
                                    int roll = randomInt(10);
                                    if (roll < 2) {
                                        p1.originY = p1.y;
                                        p1.originX = p1.x;
                                        p1.targetX = player.x;
                                        p1.targetY = (short) (player.y - (player.height << 1) / 3);
                                        p1.setStatus(50);
                                        faceTowardPlayer(p1);
                                        p1.mode = (short) (directionTo(player.x, p1.x) == 2 ? 358 : 180);
                                    } else if (roll < 3) {
                                        p1.delay = 8;
                                        p1.setStatus(55);
                                    } else {
                                        p1.delay = 3;
                                        p1.setStatus(54);
                                    }
                                } else {
                                    if (randomInt(10) < 3) {
                                        p1.setStatus(49);
                                    } else {
                                        p1.delay = 8;
                                        p1.setStatus(55);
                                    }
                                }
                            } else {
                                p1.setDirection(oppositeDirection(p1.direction));
                            }
                        } else if (p1.direction == directionTo(player.x, p1.x)) {
                            if (!isNear(p1.y, player.x, 32)) {
                                if (randomInt(10) < 1) {
                                    p1.setStatus(51);
                                } else {
                                    p1.y = (short) (mapRows * tileHeight / 2);
                                }
                            } else {
                                int roll = randomInt(10);
                                if (roll < 1) {
                                    p1.setStatus(51);
                                } else if (roll < 2) {
                                    p1.delay = 8;
                                    p1.setStatus(55);
                                } else {
                                    p1.y = (short) (mapRows * tileHeight / 2);
                                }
                            }
                        } else {
                            p1.setDirection(oppositeDirection(p1.direction));
                            p1.y = (short) (mapRows * tileHeight / 2);
                        }
                    } else if (isNear(p1.y, player.x, 31)) {
                        if (isNear(p1.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                            if (p1.direction == directionTo(player.x, p1.x)) {
                                int roll = randomInt(100);
                                if (roll < 10) {
                                    p1.setStatus(59);
                                    p1.originY = p1.y;
                                    p1.originX = p1.x;
                                    p1.targetX = player.x;
                                    p1.targetY = (short) (player.y - player.height - 10);
                                    p1.mode = (short) (directionTo(player.x, p1.x) == 2 ? 358 : 180);
                                    faceTowardPlayer(p1);
                                } else if (roll < 20) {
                                    p1.delay = 8;
                                    p1.setStatus(55);
                                } else {
                                    p1.originX = p1.x;
                                    p1.range = tileWidth;
                                    p1.setStatus(52);
                                }
                            } else {
                                int roll = randomInt(10);
                                if (roll < 6) {
                                    p1.setDirection(oppositeDirection(p1.direction));
                                } else if (roll < 9) {
                                    p1.setStatus(59);
                                    faceTowardPlayer(p1);
                                    p1.originY = p1.y;
                                    p1.originX = p1.x;
                                    p1.targetX = player.x;
                                    p1.targetY = (short) (player.y - player.height - 10);
                                    p1.mode = (short) (directionTo(player.x, p1.x) == 2 ? 358 : 180);
                                } else {
                                    p1.delay = 8;
                                    p1.setStatus(55);
                                }
                            }
                        } else if (p1.direction == directionTo(player.x, p1.x)) {
                            if (player.curStatus != 2 && player.curStatus != 3) {
                                int roll = randomInt(100);
                                if (roll < 5) {
                                    p1.setStatus(51);
                                } else if (roll < 20) {
                                    p1.delay = 8;
                                    p1.setStatus(55);
                                } else {
                                    p1.delay = 4;
                                    p1.setStatus(56);
                                }
                            } else {
                                int roll = randomInt(100);
                                if (roll < 5) {
                                    p1.setStatus(51);
                                } else if (roll < 15) {
                                    p1.delay = 4;
                                    p1.setStatus(57);
                                } else {
                                    p1.delay = 4;
                                    p1.setStatus(56);
                                }
                            }
                        } else {
                            int roll = randomInt(10);
                            if (roll < 4) {
                                p1.setDirection(oppositeDirection(p1.direction));
                                p1.y = (short) (mapRows * tileHeight / 2);
                            } else if (roll < 7) {
                                p1.delay = 8;
                                p1.setStatus(55);
                            } else {
                                p1.setDirection(oppositeDirection(p1.direction));
                                p1.delay = 4;
                                p1.setStatus(56);
                            }
                        }
                    } else if (!isNear(p1.y, player.x, 31) && isNear(p1.y, player.x, 64)
                            && !isNear(p1.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                        int roll = randomInt(100);
                        if (roll < 5) {
                            p1.setDirection(oppositeDirection(p1.direction));
                            p1.y = (short) (mapRows * tileHeight / 2);
                        } else if (roll < 65) {
                            p1.delay = 4;
                            p1.setStatus(57);
                        } else {
                            p1.delay = 2;
                            p1.setStatus(56);
                        }
                    } else if (!isOutsideView(p1)) {
                        System.out.println("huamiannei");
                        p1.setAction(3);
                        if (randomInt(10) > 6) {
                            p1.originY = p1.y;
                            p1.originX = p1.x;
                            p1.targetX = player.x;
                            p1.targetY = (short) (player.y - (player.height << 1) / 3);
                            p1.mode = (short) (directionTo(player.x, p1.x) == 2 ? 358 : 180);
                            p1.setStatus(50);
                        } else {
                            p1.delay = 5;
                            p1.setStatus(55);
                        }
                        faceTowardPlayer(p1);
                    } else if (p1.y == mapRows * tileHeight - tileHeight) {
                        if (randomInt(100) < 10) {
                            p1.setStatus(51);
                        } else {
                            p1.delay = 2;
                            p1.setStatus(57);
                        }
                    } else {
                        p1.delay = 2;
                        p1.setStatus(57);
                    }
                } else if (p1.curStatus == 48) {
                    if (player.curStatus != 2 && player.curStatus != 3) {
                        int roll = randomInt(100);
                        if (roll < 5) {
                            p1.setStatus(51);
                        } else if (roll < 10) {
                            p1.setStatus(49);
                        } else if (roll < 10 + p1.hp * 15 / p1.maxHp) {
                            p1.setStatus(59);
                            p1.originY = p1.y;
                            p1.originX = p1.x;
                            p1.targetX = player.x;
                            p1.targetY = (short) (player.y - player.height - 10);
                            p1.mode = (short) (directionTo(player.x, p1.x) == 2 ? 358 : 180);
                            faceTowardPlayer(p1);
                        } else if (roll < 40) {
                            p1.originY = p1.y;
                            p1.originX = p1.x;
                            p1.targetX = player.x;
                            p1.targetY = (short) (player.y - (player.height << 1) / 3);
                            p1.mode = (short) (directionTo(player.x, p1.x) == 2 ? 358 : 180);
                            p1.setStatus(50);
                            faceTowardPlayer(p1);
                        } else if (roll < 70) {
                            p1.delay = 3;
                            p1.setStatus(54);
                        } else {
                            p1.originX = p1.x;
                            p1.range = (short) (2 * tileWidth);
                            p1.setStatus(52);
                        }
                    } else {
                        int roll = randomInt(100);
                        if (roll < 30) {
                            p1.delay = 3;
                            p1.setStatus(54);
                        } else if (roll < 60) {
                            p1.originX = p1.x;
                            p1.range = (short) (2 * tileWidth);
                            p1.setStatus(52);
                        } else if (roll < 60 + (10 + p1.hp * 20 / p1.maxHp)) {
                            p1.setStatus(49);
                        } else {
                            p1.originY = p1.y;
                            p1.originX = p1.x;
                            p1.targetX = player.x;
                            p1.targetY = (short) (player.y - (player.height << 1) / 3);
                            p1.mode = (short) (directionTo(player.x, p1.x) == 2 ? 358 : 180);
                            p1.setStatus(50);
                            faceTowardPlayer(p1);
                        }
                    }
                } else if (p1.curStatus == 49) {
                    faceTowardPlayer(p1);
                    if (p1.playAction(8, 1, 1)) {
                        p1.setStatus(p1.nextStatus);
                    }
                    if (p1.fireFrame != 0) {
                        // a fan of five shots from the screen edge with one random gap
                        int gap = randomInt(5);
                        for (int i = 0; i < 5; i++) {
                            if (i != gap) {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 6,
                                        (short) (p1.direction == 2 ? cameraX + 176 + 35 * (i - 2) - randomInt(2) * 35
                                        : 35 * (2 - i) + randomInt(2) * 35), (short) (cameraY + 35 * (i - 2)), 0});
                                shot.image = Resources.itemImages[17];
                                shot.type = 17;
                                actor2s.addElement(shot);
                            }
                        }
                    }
                } else if (p1.curStatus == 50) {
                    p1.loopAction(3);
                    // Direction 2 counts the angle down from 358 and direction 5 counts it up from
                    // 180. Both reach 270 at the bottom of the arc, and from there on the actor
                    // dashes in a straight line.
                    if (p1.direction == 2 && p1.mode <= 270 || p1.direction == 5 && p1.mode > 270) {
                        shiftSprite(p1, p1.direction, difficulty == 0 ? p1.speed << 1 : p1.speed * 3);
                        // cameraX + 176 is used as the right edge of the view. Leaving the view on
                        // the side the actor is heading reverses it and starts status 61.
                        if (p1.direction == 5 && p1.x - p1.width > cameraX + 176 || p1.direction == 2 && p1.x + p1.width < cameraX) {
                            p1.setDirection(oppositeDirection(p1.direction));
                            p1.setStatus(61);
                        }
                        if (isAtEdge(p1, 2 * tileWidth)) {
                            if (randomInt(10) < 3) {
                                p1.setDirection(oppositeDirection(p1.direction));
                                p1.setStatus(51);
                            } else {
                                p1.setStatus(57);
                            }
                        }
                    } else {
                        // swing along a circle around the origin, mode is the angle in degrees
                        short startY = p1.originY;
                        int radius = Math.abs(p1.originY - p1.targetY);
                        p1.x = (short) ((p1.direction == 2 ? p1.originX - radius : p1.originX + radius) + radius * GfxUtil.cos(p1.mode) / 1000);
                        p1.y = (short) (startY - radius * GfxUtil.sin(p1.mode) / 1000);
                        p1.mode += p1.direction == 2 ? -3 * p1.speed : 3 * p1.speed;
                        // Java's % keeps the sign of the left operand, so mode stays between -360
                        // and 360.
                        p1.mode %= 360;
                    }
                } else if (p1.curStatus == 51) {
                    faceTowardPlayer(p1);
                    // The volley alternates its vertical offset between 0 and 40 px by timer % 2,
                    // but timer only advances when attNum is 0.
                    if (p1.playAction(5, 2, 4)) {
                        p1.setStatus(53);
                    }
                    if (p1.fireFrame != 0) {
                        new Sprite();
                        // Type 23 is set explicitly, so the shots carry the first form's type even
                        // when fired by type 24.
                        Sprite shot = createSprite(new short[]{23, (short) oppositeDirection(p1.direction), 5, (short) (p1.x + p1.fireOffsetX),
                                (short) (p1.y + p1.fireOffsetY + p1.timer % 2 * 40), 0});
                        shot.image = Resources.itemImages[16];
                        shot.type = 16;
                        actor2s.addElement(shot);
                        if (p1.attNum == 0) {
                            p1.timer++;
                        }
                    }
                } else if (p1.curStatus == 59) {
                    // Status 59 swings only until angle 225 (direction 2) or past 315 (direction
                    // 5), or until it is near an edge. It then slides to targetX and drops.
                    if (p1.direction == 2 && p1.mode <= 225 || p1.direction == 5 && p1.mode > 315 || isAtEdge(p1, 2 * tileWidth)) {
                        p1.loopAction(3);
                        if (p1.direction == 2 && p1.x > p1.targetX) {
                            shiftSprite(p1, 2, difficulty == 0 ? p1.speed * 3 / 2 : 2 * p1.speed);
                        } else if (p1.direction == 5 && p1.x < p1.targetX) {
                            shiftSprite(p1, 5, difficulty == 0 ? p1.speed * 3 / 2 : 2 * p1.speed);
                        } else {
                            p1.x = p1.targetX;
                            // The drop grows every frame: with timer starting at 0 and speed 4, y
                            // increases by 0, 8, 16, 24 px and so on until checkLandingTile
                            // reports landing.
                            p1.y += 2 * p1.timer++ * p1.speed;
                            if (checkLandingTile(p1)) {
                                if (difficulty == 0) {
                                    p1.setStatus(60);
                                } else {
                                    p1.setStatus(60);
                                    pushCamera();
                                }
                            }
                        }
                    } else {
                        p1.loopAction(3);
                        short startY = p1.originY;
                        int radius = Math.abs(p1.originY - p1.targetY);
                        p1.x = (short) ((p1.direction == 2 ? p1.originX - radius : p1.originX + radius) + radius * GfxUtil.cos(p1.mode) / 1000);
                        p1.y = (short) (startY - radius * GfxUtil.sin(p1.mode) / 1000);
                        if (difficulty == 0) {
                            p1.mode += p1.direction == 2 ? -3 * p1.speed : 3 * p1.speed;
                        } else {
                            p1.mode += p1.direction == 2 ? -4 * p1.speed : 4 * p1.speed;
                        }
                        p1.mode %= 360;
                    }
                }
                // This is a second if chain that runs after the one above. A status chosen earlier
                // in this frame (52, 54 or 55) is therefore carried out in the same frame.
                if (p1.curStatus == 52) {
                    if (Math.abs(p1.originX - p1.x) <= p1.range
                            && GfxUtil.pointInRect(p1.x, p1.y, 2 * tileWidth, 0, mapCols * tileWidth - 4 * tileWidth, mapRows * tileHeight)) {
                        p1.loopAction(3);
                        shiftSprite(p1, oppositeDirection(p1.direction), 2 * p1.speed);
                    } else {
                        p1.loopAction(0);
                    }
                } else if (p1.curStatus == 53) {
                    p1.loopAction(0);
                    if (p1.timer++ < 10) {
                        return;
                    }
                    // setStatus(51) runs first, then curStatus is overwritten with 45, so the
                    // actor goes back to re-centring instead of firing.
                    p1.setStatus(51);
                    p1.curStatus = 45;
                } else if (p1.curStatus == 54) {
                    // Once the delay runs out, status 54 falls through to the shared tail below,
                    // which returns it to 47.
                    if (p1.delay-- > 0) {
                        p1.loopAction(0);
                        return;
                    }
                } else if (p1.curStatus == 55) {
                    if (p1.delay-- > 0) {
                        p1.loopAction(3);
                        shiftSprite(p1, p1.direction, 3 * p1.speed);
                    } else {
                        p1.setStatus(51);
                    }
                }
                if (p1.curStatus == 56) {
                    if (isNear(p1.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                        p1.loopAction(0);
                    } else {
                        p1.loopAction(3);
                        shiftSprite(p1, p1.y > mapRows * tileHeight / 2 + tileHeight / 2 ? 1 : 6, p1.speed);
                        shiftSprite(p1, oppositeDirection(p1.direction), p1.speed);
                    }
                }
                if (p1.curStatus != 58 && p1.curStatus != 57) {
                    if (p1.curStatus == 60) {
                        p1.loopAction(0);
                        if (p1.timer++ < 10) {
                            return;
                        }
                        if (difficulty != 0) {
                            popCamera();
                        }
                        p1.setStatus(51);
                        // Same pattern as in status 53: whatever setStatus(51) does is applied,
                        // then the status is forced to 45.
                        p1.curStatus = 45;
                    } else if (p1.curStatus == 61) {
                        p1.loopAction(3);
                        if (isAtEdge(p1, 2 * tileWidth)) {
                            faceTowardPlayer(p1);
                            p1.setStatus(57);
                            return;
                        }
                        shiftSprite(p1, p1.direction, difficulty == 0 ? p1.speed * 3 : 4 * p1.speed);
                        return;
                    }
                } else if (isNear(p1.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                    p1.loopAction(0);
                } else {
                    p1.loopAction(3);
                    shiftSprite(p1, p1.y > mapRows * tileHeight / 2 + tileHeight / 2 ? 1 : 6, 2 * p1.speed);
                    shiftSprite(p1, p1.direction, 2 * p1.speed);
                }
                System.out.println("finalen.curStatus=" + p1.curStatus);
                // Shared tail for statuses 47 to 89. Every second-form move that reaches this
                // point with actionId 0 drops back to 47, or to 48 when near the vertical centre
                // and close to the player. Being at an edge always forces the 51 volley first.
                if (p1.curStatus >= 47 && p1.curStatus < 90) {
                    if (isAtEdge(p1, 2 * tileWidth) && p1.curStatus != 51) {
                        faceTowardPlayer(p1);
                        p1.setStatus(51);
                        return;
                    }
                    // Statuses 49 to 61, except 54, keep running while an action is still playing
                    // (actionId not 0). They are only sent back to 47 after that.
                    if (p1.curStatus >= 49 && p1.curStatus <= 61 && p1.curStatus != 54 && p1.actionId != 0) {
                        break;
                    }
                    // The player point used here is 16 px from player.x, shifted left when the
                    // player faces direction 2 and right otherwise. The actor must be within 4
                    // tiles of it to switch to 48.
                    if (isNear(p1.y, mapRows * tileHeight / 2, tileHeight / 2)
                            && isNear(player.x + (player.direction == 2 ? -16 : 16), p1.x, 4 * tileWidth)) {
                        System.out.println("isjichusijichu");
                        if (p1.curStatus >= 49 && p1.curStatus <= 51 || p1.curStatus == 59 || p1.curStatus == 48) {
                            break;
                        }
                        p1.setStatus(48);
                        return;
                    }
                    if (p1.curStatus != 47) {
                        p1.setStatus(47);
                    }
                    break;
                }
                if (p1.curStatus == 90) {
                    if (p1.playAction(10, 1, 1)) {
                        loadText(56 + Resources.itemData[21][0], 56 + Resources.itemData[21][1]);
                        p1.setStatus(91);
                        player.setDirection(directionTo(p1.x, player.x));
                        faceTowardPlayer(p1);
                    }
                    break;
                }
                if (p1.curStatus == 91) {
                    p1.holdAction(10);
                    if (!paused) {
                        p1.setStatus(4);
                    }
                }
                break;
            case 25:
                if (p1.curStatus <= 1) {
                    if (p1.hp >= p1.maxHp * 70 / 100) {
                        if (isNear(p1.x, player.x, 80)) {
                            faceTowardPlayer(p1);
                            p1.setStatus(1);
                            if (Math.abs(p1.x - player.x) > 62) {
                                System.out.println("en.attNum=" + p1.attNum);
                                // attNum comes from randomInt(100). The bands 5-14, 40-49, 60-69
                                // and 80-89 cover 40 of those values and turn a distant approach
                                // into the ranged volley.
                                if (p1.attNum >= 5 && p1.attNum < 15 || p1.attNum >= 40 && p1.attNum < 50
                                        || p1.attNum >= 60 && p1.attNum < 70 || p1.attNum >= 80 && p1.attNum < 90) {
                                    p1.setStatus(40);
                                }
                            }
                            // This runs after the 62 px test, so within 50 px the roll here
                            // replaces any status chosen above. Rolls 0 and 1 give melee mode 1, 2
                            // to 5 give mode 0, and 6 to 9 give the volley.
                            if (isNear(p1.x, player.x, 50)) {
                                int roll = randomInt(10);
                                if (roll < 6) {
                                    p1.setStatus(41);
                                    p1.mode = (byte) (roll < 2 ? 1 : 0);
                                } else {
                                    p1.setStatus(40);
                                }
                            }
                        } else {
                            faceTowardPlayer(p1);
                            p1.setStatus(1);
                        }
                    } else if (p1.curStatus == 0) {
                        faceTowardPlayer(p1);
                        p1.setStatus(44);
                        velocityY = jumpSpeed;
                    } else if (p1.curStatus == 1) {
                        if (p1.nextStatus == 45) {
                            if (isNear(p1.x, p1.direction == 2 ? tileWidth : mapCols * tileWidth - tileWidth, 3 * tileWidth)) {
                                p1.setAction(0);
                                faceTowardPlayer(p1);
                                p1.setStatus(46);
                            }
                        } else if (isNear(p1.x, player.x, 68)) {
                            p1.setStatus(40);
                        } else {
                            faceTowardPlayer(p1);
                            p1.setStatus(1);
                        }
                    }
                } else if (p1.curStatus == 40) {
                    if (p1.playAction(11, 2, difficulty == 0 ? 12 : 7)) {
                        p1.setStatus(42);
                        p1.delay = 15;
                    } else if (p1.fireFrame != 0) {
                        // Rolls 0 to 4: 0 and 1 (40%) fire itemImages[2], 2 and 3 (40%) the
                        // power-17 shot, 4 (20%) itemImages[19].
                        int roll = randomInt(5);
                        if (roll <= 1) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) p1.direction, 4, (short) (p1.x + p1.fireOffsetX),
                                    (short) (p1.y + p1.fireOffsetY), 22});
                            shot.image = Resources.itemImages[2];
                            shot.type = 2;
                            actor2s.addElement(shot);
                        } else if (roll <= 3) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) p1.direction, 2, (short) (p1.x + p1.fireOffsetX),
                                    (short) (p1.y + p1.fireOffsetY), 9});
                            shot.image = Resources.itemImages[3];
                            shot.power = 17;
                            shot.type = 3;
                            actor2s.addElement(shot);
                        } else {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) p1.direction, 0, (short) (p1.x + p1.fireOffsetX),
                                    (short) (p1.y + p1.fireOffsetY), 6});
                            shot.image = Resources.itemImages[19];
                            shot.type = 19;
                            actor2s.addElement(shot);
                        }
                    }
                    if (difficulty == 0) {
                        p1.guard = p1.frameIndex <= p1.frameCount / 3 ? 2 : 0;
                    }
                } else if (p1.curStatus == 41) {
                    if (p1.timer++ > 8) {
                        if (p1.playAction(p1.mode == 0 ? 8 : 5, 3, 1)) {
                            p1.setStatus(42);
                            p1.delay = 4;
                        }
                        if (difficulty == 0) {
                            p1.guard = p1.frameIndex <= 1 ? 3 : 0;
                        }
                    } else {
                        p1.loopAction(0);
                    }
                } else if (p1.curStatus == 42) {
                    if (p1.timer == 0) {
                        p1.savedHp = p1.hp;
                    }
                    p1.holdAction(p1.nextStatus == 41 ? 4 : 0);
                    if (p1.timer++ >= p1.delay) {
                        if (p1.hp >= p1.maxHp * 70 / 100) {
                            // hit while waiting: jump away, otherwise start over
                            if (p1.savedHp != p1.hp) {
                                p1.setStatus(43);
                                velocityY = jumpSpeed;
                                turnAround(p1);
                                // If turning away would leave the actor within a tile of an edge,
                                // it turns back and jumps the original way.
                                if (isAtEdge(p1, tileWidth)) {
                                    turnAround(p1);
                                }
                            } else {
                                p1.setStatus(0);
                                p1.attNum = (byte) randomInt(100);
                            }
                        } else {
                            // Below 70% health the actor always jumps toward the map centre in
                            // status 45, with its single rebound re-armed.
                            p1.setDirection(directionTo(mapCols * tileWidth / 2, p1.x));
                            p1.setStatus(45);
                            velocityY = jumpSpeed;
                            rebounded = false;
                        }
                    }
                } else if (p1.curStatus == 43 || p1.curStatus == 44 || p1.curStatus == 45) {
                    // jump: rise while the vertical speed is positive, then fall until landing
                    if (!checkHit(p1, true, p1.direction) && !isAtMapEdge(p1)) {
                        shiftSprite(p1, p1.direction, 3 * p1.speed / 2);
                    }
                    if (velocityY > 0) {
                        p1.holdAction(2);
                        if (p1.curStatus == 45 && !rebounded && velocityY == gravity) {
                            rebounded = true;
                            velocityY = (byte) (jumpSpeed - gravity);
                            p1.setAction(2);
                        }
                    } else {
                        p1.holdAction(3);
                        if (checkCollisionSide(p1, p1.direction)) {
                            if (p1.curStatus == 43) {
                                p1.setStatus(0);
                            } else if (p1.curStatus == 44) {
                                p1.setStatus(1);
                            } else if (p1.curStatus == 45) {
                                p1.setStatus(1);
                            }
                            p1.attNum = (byte) randomInt(100);
                            return;
                        }
                    }
                    // Caps the fall speed at jumpSpeed, so a long fall never moves more than
                    // jumpSpeed px per frame.
                    if (velocityY < -jumpSpeed) {
                        velocityY = (byte) -jumpSpeed;
                    }
                    p1.y -= velocityY;
                    velocityY -= gravity;
                } else if (p1.curStatus == 46) {
                    p1.loopAction(0);
                    // Within 85 px a roll of 7 or more (30%) leads to melee, but only inside 68
                    // px; otherwise the actor stays in 46. Any other case starts the ranged volley
                    // with mode 1 (70%) or 2 (30%).
                    if (isNear(p1.x, player.x, 5 * tileWidth)) {
                        if (Math.abs(p1.x - player.x) <= 85 && randomInt(10) >= 7) {
                            if (isNear(p1.x, player.x, 68)) {
                                p1.setStatus(41);
                            }
                        } else {
                            p1.setStatus(47);
                            p1.mode = (byte) (randomInt(10) < 7 ? 1 : 2);
                        }
                    }
                } else if (p1.curStatus == 47) {
                    if (p1.playAction(11, p1.mode, 8)) {
                        p1.setStatus(42);
                        p1.delay = 5;
                    } else if (p1.fireFrame != 0) {
                        if (randomInt(10) >= 6) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) p1.direction, 2, (short) (p1.x + p1.fireOffsetX),
                                    (short) (p1.y + p1.fireOffsetY), 9});
                            shot.image = Resources.itemImages[3];
                            shot.power = 17;
                            shot.type = 3;
                            actor2s.addElement(shot);
                        } else {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) p1.direction, 0, (short) (p1.x + p1.fireOffsetX),
                                    (short) (p1.y + p1.fireOffsetY), 6});
                            shot.image = Resources.itemImages[19];
                            shot.type = 19;
                            actor2s.addElement(shot);
                        }
                    }
                } else if (p1.curStatus == 48) {
                    if (checkCollisionSide(p1, p1.direction)) {
                        p1.setAction(17);
                        loadText(56 + Resources.itemData[16][0], 56 + Resources.itemData[16][1]);
                        p1.setStatus(49);
                        player.setDirection(directionTo(p1.x, player.x));
                        faceTowardPlayer(p1);
                    } else {
                        p1.holdAction(3);
                        p1.y -= velocityY;
                        velocityY -= gravity;
                    }
                } else if (p1.curStatus == 49) {
                    p1.holdAction(15);
                    if (!paused) {
                        // After the dialogue ends this type goes to status 13, not 4.
                        p1.setStatus(13);
                    }
                }
                break;
            default:
                break;
        }
    }
}
