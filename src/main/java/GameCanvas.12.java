/*
 * Runs one tick of enemy behaviour. updateEnemy moves a single enemy sprite through a state
 * machine: statuses 3, 5 and 6 are handled first for every type, then a switch on enemy.type picks
 * the next status from the player sprite's position and status. Most attacks are sprites built by
 * createSprite from a six-value short array and appended to projectiles. Summoned, respawned or
 * replacing enemies go into enemySprites. Boss types also drive canvas-wide state: camera bounce
 * and shake calls, activeSpell, and dialog started with loadText and then held until paused
 * clears. Type 25 keeps its jump in the shared velocityY, cursorX, cursorY and gameOver fields,
 * while tile sizes, map size in tiles and difficulty scale most distances, timers and odds.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private int delay;
    private byte ammo;
    private String[] popupLines;
    /**
     * Read by types 22, 24 and 25 after they call loadText: their dialog statuses hold until this
     * is false, then move on to the next status.
     */
    private boolean paused;
    private byte mode;
    private String[] labels;
    private short popupHoldTime;
    private short popupCharCount;
    private byte animFrame2;
    /**
     * Used by type 20 as a clock: when it is a multiple of 23 and the enemy has a non-zero
     * emitOffsetX, a gunner effect is launched.
     */
    private int frameCounter;
    private long lastFrameTime;
    private long frameTime;
    byte screenState;
    private byte alertLevel;
    private Image canvasImage;
    private Vector[] itemLists;
    private short bossCountdown;
    Image[] frameImages;
    private byte frameImageCount;
    private byte menuTopRow;
    private byte visibleCount;
    private byte level;
    private byte popupLine;
    /**
     * Zero selects one tuning throughout updateEnemy and any other value selects the other; for
     * example type 11 rests 18 ticks at 0 and 8 otherwise, and type 20 attacks after its timer
     * passes 20 at 0 or 12 otherwise.
     */
    private byte difficulty;
    /**
     * Reference point for all enemy logic: its x, y, height, direction and status feed range
     * checks, aim points and attack choice.
     */
    Sprite player;
    /**
     * In the type 25 jump this is the launch speed copied into velocityY and also the cap on
     * falling speed, so one falling tick moves at most this many pixels.
     */
    private byte cursorX;
    /**
     * Subtracted from velocityY on each jumping tick of type 25, acting as gravity; with cursorX
     * 12 and cursorY 2 a jump rises 12, 10, 8, 6, 4 and 2 pixels, 42 in total.
     */
    private byte cursorY;
    /**
     * Passed as the first argument to launchEffect by type 22, both when its wait ends in status
     * 40 and when it starts its spell.
     */
    private Sprite boss;
    /**
     * Checked against null by types 20 and 22: while it is set they read its frame, frameCount and
     * animStep to time their own animation and position, and they only continue once it is null.
     */
    private Sprite activeSpell;
    /**
     * Passed to launchEffect by type 20, for its periodic emission and for the attack at the
     * second-to-last frame.
     */
    private Sprite gunner;
    /**
     * Shots built with createSprite in updateEnemy are appended here; the sprite type 20 builds
     * for its effect goes to launchEffect instead.
     */
    private Vector projectiles;
    /**
     * Vertical speed of the type 25 jump in pixels per tick; it is subtracted from y, so positive
     * values move the sprite up. It is a canvas field, so all type 25 enemies share one value.
     */
    private byte velocityY;
    /**
     * Used by type 25 status 45 as a once-per-jump latch: cleared when that jump starts, set when
     * its extra boost is applied.
     */
    private boolean gameOver;
    /**
     * Pixel size of a map tile; the map is mapCols * tileWidth wide, and most detection ranges are
     * multiples or halves of the tile sizes.
     */
    private short tileWidth;
    private short tileHeight;
    /**
     * Live enemies; updateEnemy appends respawns and summoned minions here and replaces element 0
     * when type 23 turns into type 24.
     */
    private Vector enemySprites;
    private short mapCols;
    private short mapRows;
    /**
     * Camera origin used by type 24 to place its volley and to detect leaving the view; the code
     * treats the view as 240 pixels wide.
     */
    public static int cameraX3;
    public static int cameraY3;

    /**
     * Advances one enemy by one tick. Statuses 3, 5 and 6 get shared handling first, and the type
     * switch still runs afterwards, so a type that also handles one of those status numbers can
     * act on the same call.
     */
    private void updateEnemy(Sprite enemy) {
        // Status 3 plays animation 3 once; when playAnim reports it finished, the enemy returns to
        // status 0.
        if (enemy.status == 3) {
            if (enemy.playAnim(3, 1, 1)) {
                enemy.setStatus(0);
            }
        } else if (enemy.status == 5) {
            enemy.loopAnim(0);
            // Status 5 is a timed wait. timer is compared before it is incremented, so if timer
            // starts at 0 and waitTime is 6, the switch to nextStatus happens on the eighth call,
            // when the old value 7 first exceeds 6. Some callers set nextStatus just before
            // entering; others leave the value it already holds.
            if (enemy.timer++ > enemy.waitTime) {
                enemy.setStatus(enemy.nextStatus);
            }
        } else if (enemy.status == 6) {
            // back off away from the player for a limited distance
            if (!this.checkHit(enemy, true, this.oppositeDirection(enemy.direction))
                    && this.collidesAhead(enemy, this.oppositeDirection(enemy.direction))
                    && Math.abs(enemy.originX - enemy.x) <= enemy.range && !this.isInsideMap(enemy)) {
                // The backing-off move needs all four checks to pass: no hit in the reverse
                // direction, collidesAhead true for that direction, still within range pixels of
                // originX, and isInsideMap false.
                enemy.loopAnim(1);
                this.moveSprite(enemy, this.oppositeDirection(enemy.direction), enemy.speed);
            } else if (enemy.timer++ > 15) {
                enemy.setStatus(0);
            } else {
                enemy.loopAnim(0);
            }
        }
        // The labelled switch lets inner cases leave with break dispatch. Nothing follows the
        // outer switch, so break dispatch, a plain break followed by the case's return, and return
        // all end the update the same way.
        dispatch: switch (enemy.type) {
            // Type 9 never walks: it faces the player, waits for them to come within 32 pixels,
            // attacks, then rests.
            case 9:
                switch (enemy.status) {
                    case 0:
                        this.faceTowardPlayer(enemy);
                        enemy.setStatus(1);
                        break dispatch;
                    case 1:
                        // Only the x coordinates are compared here, with 32 as the range passed to
                        // isNear.
                        if (this.isNear(enemy.x, this.player.x, 32)) {
                            enemy.setStatus(2);
                            this.faceTowardPlayer(enemy);
                            break dispatch;
                        }
                        break;
                    case 2:
                        // When attack animation 2 ends, a player who has moved out of range sends
                        // the enemy back to watching. Otherwise it waits 6 ticks in status 5 and
                        // then takes whatever nextStatus holds, which this type does not set.
                        if (enemy.playAnim(2, 1, 1)) {
                            if (!this.isNear(enemy.x, this.player.x, 32)) {
                                enemy.setStatus(1);
                                this.faceTowardPlayer(enemy);
                                break dispatch;
                            }
                            enemy.waitTime = 6;
                            enemy.setStatus(5);
                        }
                        break;
                    case 40:
                        // Status 40 waits for the current animation to report animDone, then
                        // returns to status 0.
                        if (enemy.animDone) {
                            enemy.setStatus(0);
                            break dispatch;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Type 10 drops toward a player below it. Type 21 also spawns it directly in status
            // 40, its homing flight.
            case 10:
                switch (enemy.status) {
                    case 0:
                        this.faceTowardPlayer(enemy);
                        enemy.loopAnim(0);
                        // Triggers only when the player's mid-height point is within four tile
                        // heights of the enemy and lower on screen (a larger y), and the player
                        // status is neither 2 nor 3. With tileHeight 16 the vertical range is 64
                        // pixels.
                        if (this.isNear(this.player.y - this.player.height / 2, enemy.y + this.tileHeight / 2, 4 * this.tileHeight)
                                && this.player.y - this.player.height / 3 > enemy.y + this.tileHeight / 3
                                && this.player.status != 2 && this.player.status != 3) {
                            enemy.setStatus(1);
                            enemy.setTarget(this.player.x, this.player.y - this.player.height / 2);
                            break dispatch;
                        }
                        break;
                    case 1:
                        // Status 1 moves with direction 6 at one and a half times speed while y is
                        // below targetY; speed 4 gives 6 pixels. Once the target is reached, speed
                        // is set to 5 for later moves.
                        if (enemy.y < enemy.targetY) {
                            this.moveSprite(enemy, 6, enemy.speed * 3 / 2);
                        } else {
                            enemy.speed = 5;
                        }
                        // Positions from -30 to mapCols * tileWidth + 30 are kept; anything beyond
                        // moves the enemy to status 4.
                        if (enemy.x >= -30 && enemy.x <= this.mapCols * this.tileWidth + 30) {
                            break;
                        }
                        enemy.setStatus(4);
                        break dispatch;
                    case 40:
                        // Status 40 homes on targetY with a half-tile dead zone, moving vertically
                        // at double speed. It also moves in its facing direction at double speed
                        // every tick until isOutsideMap ends it with status 4.
                        enemy.loopAnim(1);
                        if (!this.isNear(enemy.y, enemy.targetY, this.tileHeight / 2)) {
                            if (enemy.y > enemy.targetY + this.tileHeight / 2) {
                                this.moveSprite(enemy, 1, 2 * enemy.speed);
                            } else if (enemy.y < enemy.targetY - this.tileHeight / 2) {
                                this.moveSprite(enemy, 6, 2 * enemy.speed);
                            }
                        }
                        this.moveSprite(enemy, enemy.direction, 2 * enemy.speed);
                        if (this.isOutsideMap(enemy)) {
                            enemy.setStatus(4);
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Type 11 patrols, fires one shot per attack animation, and then either rests or steps
            // back a tile.
            case 11:
                switch (enemy.status) {
                    case 0:
                        this.faceTowardPlayer(enemy);
                        enemy.setStatus(1);
                        break dispatch;
                    case 1:
                        // The attack starts only when the player is within three tiles and the
                        // enemy's direction equals directionBetween(player.x, enemy.x), i.e. it
                        // already faces the player.
                        if (this.isNear(enemy.x, this.player.x, 3 * this.tileWidth)
                                && enemy.direction == this.directionBetween(this.player.x, enemy.x)) {
                            enemy.setStatus(2);
                        }
                        // The way ahead is checked even after a switch to status 2. A turn sets
                        // status 1 again, which replaces a status 2 chosen earlier in the same
                        // call.
                        if (!this.isNearEdge(enemy) && !this.checkHit(enemy, true, enemy.direction)
                                && this.collidesAhead(enemy, enemy.direction)) {
                            break;
                        }
                        this.turnAround(enemy);
                        enemy.setStatus(1);
                        break dispatch;
                    case 2:
                        this.faceTowardPlayer(enemy);
                        if (enemy.playAnim(2, 1, 1)) {
                            // At difficulty 0 the threshold is 0, so any non-negative roll picks
                            // the 18-tick rest. Otherwise rolls 50 to 99 pick an 8-tick rest, and
                            // rolls 0 to 49 a one-tile retreat through status 6.
                            if (this.randomBelow(100) >= (this.difficulty == 0 ? 0 : 50)) {
                                enemy.waitTime = (short) (this.difficulty == 0 ? 18 : 8);
                                enemy.setStatus(5);
                                break dispatch;
                            }
                            enemy.originX = enemy.x;
                            enemy.range = this.tileWidth;
                            enemy.setStatus(6);
                        }
                        // attackFrame is non-zero on the animation's attack frame. On that frame a
                        // shot with frame set 0 and damage 20 is built at the enemy position plus
                        // its fire offsets, carrying the enemy's direction.
                        if (enemy.attackFrame != 0) {
                            Sprite shot = new Sprite();
                            shot = null;
                            // The createSprite array holds the shooter's type, its direction, a
                            // per-shot value, the spawn x and y, and a last value that is 0 here;
                            // frames and type are set on the result afterwards.
                            shot = createSprite(new short[]{(short) enemy.type, (short) enemy.direction, 5,
                                    (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 0});
                            shot.frames = GameData.shotFrames[0];
                            shot.type = 0;
                            shot.damage = 20;
                            this.projectiles.addElement(shot);
                        }
                        // This check comes last, so a player beyond three tiles sends the enemy
                        // back to patrol even if the animation just chose status 5 or 6.
                        if (!this.isNear(enemy.x, this.player.x, 3 * this.tileWidth)) {
                            enemy.setStatus(1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Type 12 patrols and, within five tiles, picks one of two attacks at random: status 2
            // with animation 2, or status 40 with animation 5. Both fire frame set 4 shots at
            // speed 10.
            case 12:
                switch (enemy.status) {
                    case 0:
                        this.faceTowardPlayer(enemy);
                        enemy.setStatus(1);
                        break dispatch;
                    case 1:
                        if (this.isNear(enemy.x, this.player.x, 5 * this.tileWidth)) {
                            // randomBelow(2) returning 0 selects status 2; any other value selects
                            // 40.
                            enemy.setStatus(this.randomBelow(2) == 0 ? 2 : 40);
                        }
                        if (!this.isNearEdge(enemy) && !this.checkHit(enemy, true, enemy.direction)
                                && this.collidesAhead(enemy, enemy.direction)) {
                            break;
                        }
                        this.turnAround(enemy);
                        enemy.setStatus(1);
                        break dispatch;
                    case 2:
                    case 40:
                        this.faceTowardPlayer(enemy);
                        if (enemy.attackFrame != 0) {
                            Sprite shot = new Sprite();
                            shot = null;
                            shot = createSprite(new short[]{(short) enemy.type, (short) enemy.direction, 6,
                                    (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 0});
                            shot.frames = GameData.shotFrames[4];
                            shot.type = 4;
                            shot.speed = 10;
                            this.projectiles.addElement(shot);
                        }
                        if (enemy.playAnim(enemy.status == 2 ? 2 : 5, 1, 1)) {
                            // After the animation, rolls below 9 at difficulty 0 (9 of the 10
                            // values) or below 8 otherwise start a retreat of one and a half
                            // tiles, 24 pixels when tileWidth is 16. The rest return to status 0.
                            if (this.randomBelow(10) < (this.difficulty == 0 ? 9 : 8)) {
                                enemy.originX = enemy.x;
                                enemy.range = (short) (this.tileWidth + this.tileWidth / 2);
                                enemy.setStatus(6);
                                break dispatch;
                            }
                            enemy.setStatus(0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Type 13 idles briefly, walks until the player is close or the way is blocked,
            // sidesteps, and fires frame set 1 shots with damage 0.
            case 13:
                if (enemy.status == 0) {
                    enemy.loopAnim(0);
                    // The idle lasts until timer passes 6 at difficulty 0, or 3 otherwise.
                    if (enemy.timer++ > (this.difficulty == 0 ? 6 : 3)) {
                        enemy.setStatus(1);
                        return;
                    }
                    break;
                }
                if (enemy.status == 1) {
                    // Operator precedence groups the first two tests: the reaction fires when the
                    // player is within 70 pixels in x and 32 in y, or when the enemy is at an
                    // edge, blocked, or collidesAhead is false.
                    if (this.isNear(enemy.x, this.player.x, 70) && this.isNear(enemy.y, this.player.y, 32)
                            || this.isNearEdge(enemy) || this.checkHit(enemy, true, enemy.direction)
                            || !this.collidesAhead(enemy, enemy.direction)) {
                        // Each reaction shifts x by 12 pixels (plus for direction 2, minus
                        // otherwise), turns toward the player, and sets a 32-pixel range from the
                        // new originX for the move that follows.
                        enemy.range = 32;
                        enemy.originX = enemy.x;
                        enemy.x += enemy.direction == 2 ? 12 : -12;
                        this.faceTowardPlayer(enemy);
                        enemy.setStatus(41);
                        int roll;
                        // The roll splits the reaction. 0 to 4 gives variant 0, which moves in the
                        // reversed direction; 5 and 6 give variant 1, which moves forward; 7 to 9
                        // give variant 2, which attacks at once.
                        if ((roll = this.randomBelow(10)) < 5) {
                            enemy.variant = 0;
                            return;
                        }
                        if (roll < 7) {
                            enemy.variant = 1;
                            return;
                        }
                        enemy.variant = 2;
                        return;
                    }
                    break;
                }
                if (enemy.status == 41) {
                    if (enemy.variant == 2) {
                        // Player status 5 always selects status 40. Otherwise randomBelow(2)
                        // returning 0 also selects 40, and 1 selects status 2.
                        enemy.setStatus(this.randomBelow(2) != 0 && this.player.status != 5 ? 2 : 40);
                        return;
                    }
                    // Variants 0 and 1 move at the enemy's speed in their chosen direction until
                    // they are blocked or are more than range pixels from originX.
                    if (!this.checkHit(enemy, true, enemy.variant == 0 ? this.oppositeDirection(enemy.direction) : enemy.direction)
                            && this.collidesAhead(enemy, enemy.variant == 0 ? this.oppositeDirection(enemy.direction) : enemy.direction)
                            && Math.abs(enemy.originX - enemy.x) <= enemy.range) {
                        enemy.loopAnim(1);
                        this.moveSprite(enemy, enemy.variant == 0 ? this.oppositeDirection(enemy.direction) : enemy.direction, enemy.speed);
                        return;
                    }
                    // After stopping, timer must pass 1 before a final 12-pixel shift. For the
                    // same facing, variant 0 shifts the opposite way to variant 1; then an attack
                    // status is picked as for variant 2.
                    if (enemy.timer++ > 1) {
                        short startX = enemy.x;
                        int step;
                        if (enemy.variant == 0) {
                            if (enemy.direction != 2) {
                                step = 12;
                            } else {
                                step = -12;
                            }
                        } else if (enemy.direction == 2) {
                            step = 12;
                        } else {
                            step = -12;
                        }
                        enemy.x = (short) (startX + step);
                        enemy.setStatus(this.randomBelow(2) != 0 && this.player.status != 5 ? 2 : 40);
                        return;
                    }
                    enemy.loopAnim(0);
                    return;
                }
                if (enemy.status != 2 && enemy.status != 40) {
                    break;
                }
                // Both attack statuses return to 0 when their animation ends, and the shot check
                // still runs on that same call.
                if (enemy.playAnim(enemy.status == 2 ? 2 : 5, 1, 1)) {
                    enemy.setStatus(0);
                }
                if (enemy.attackFrame != 0) {
                    Sprite shot = new Sprite();
                    shot = null;
                    shot = createSprite(new short[]{(short) enemy.type, (short) enemy.direction, 6,
                            (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 0});
                    shot.frames = GameData.shotFrames[1];
                    shot.type = 1;
                    shot.damage = 0;
                    this.projectiles.addElement(shot);
                    return;
                }
                break;
            // Types 14 and 15 wait for the player to come level, then bob up and down until they
            // leave the map, where a fresh copy is created at their spawn point.
            case 14:
            case 15:
                if (enemy.status == 0) {
                    enemy.loopAnim(0);
                    // The window is tested on the player's mid-height. It runs from two and a half
                    // tile heights above the enemy's box top to two and a half tile heights plus 6
                    // pixels below its bottom; with tileHeight 16 that is 40 pixels above and 46
                    // below.
                    if (this.player.y - this.player.height / 2 >= enemy.y + enemy.boxTop - 2 * this.tileHeight - this.tileHeight / 2
                            && this.player.y - this.player.height / 2 <= enemy.y + enemy.boxTop + enemy.boxHeight + 6 + 2 * this.tileHeight + this.tileHeight / 2) {
                        enemy.setStatus(1);
                        return;
                    }
                    break;
                }
                if (enemy.status == 1) {
                    enemy.loopAnim(1);
                    // Leaving is tested only on the side the enemy moves toward: at or below -30
                    // for direction 2, at or above mapCols * tileWidth + 30 for direction 5.
                    if (enemy.direction == 2 && enemy.x <= -30 || enemy.direction == 5 && enemy.x >= this.mapCols * this.tileWidth + 30) {
                        enemy.setStatus(4);
                    }
                    // The replacement gets the same type, direction and speed (speed is the sixth
                    // createEnemy value) and is placed at spawnX and spawnY. Each time an enemy
                    // leaves this way, another copy is added.
                    if (enemy.status == 4) {
                        // respawn a fresh copy at the original position
                        this.enemySprites.addElement(this.createEnemy(new short[]{(short) enemy.type, (short) enemy.direction, 0,
                                enemy.spawnX, enemy.spawnY, (short) enemy.speed}));
                    }
                    // timer % 14 splits a 14-tick cycle into 7 ticks adding 6 to y and 7 ticks
                    // subtracting 6, so the net vertical drift over a cycle is zero.
                    if (enemy.timer % 14 < 7) {
                        enemy.y += 6;
                    } else {
                        enemy.y -= 6;
                    }
                    enemy.timer++;
                    return;
                }
                break;
            // Type 16 flies toward the point where it first saw the player, levels off, keeps its
            // distance, and fires aimed shots.
            case 16:
                if (enemy.status == 0) {
                    enemy.loopAnim(0);
                    // Detection uses a five-tile square around the enemy, measured against the
                    // player's mid-height, and fixes that point in targetX and targetY.
                    if (this.isNear(enemy.x, this.player.x, 5 * this.tileWidth)
                            && this.isNear(enemy.y, this.player.y - this.player.height / 2, 5 * this.tileHeight)) {
                        enemy.setStatus(1);
                        this.faceTowardPlayer(enemy);
                        enemy.targetX = this.player.x;
                        enemy.targetY = (short) (this.player.y - this.player.height / 2);
                        return;
                    }
                    break;
                }
                if (enemy.status == 1) {
                    enemy.loopAnim(1);
                    // Leaving the camera turns it back. Within four tiles of targetX it turns to
                    // the player, enters status 40 and sets aimed.
                    if (this.isOffCamera(enemy)) {
                        this.turnAround(enemy);
                    }
                    if (this.isNear(enemy.x, enemy.targetX, 4 * this.tileWidth)) {
                        this.faceTowardPlayer(enemy);
                        enemy.setStatus(40);
                        enemy.aimed = 1;
                        return;
                    }
                    break;
                }
                if (enemy.status == 2) {
                    if (enemy.playAnim(2, 1, 1)) {
                        enemy.waitTime = 4;
                        enemy.setStatus(5);
                        enemy.nextStatus = 0;
                    }
                    if (enemy.attackFrame != 0) {
                        Sprite shot = new Sprite();
                        shot = null;
                        int shotKind = 0;
                        int frameSet = 0;
                        // The shot follows the vertical offset from targetY. Within half the
                        // player height it uses kind 5 and frame set 6; an enemy below the target
                        // (larger y) uses kind 6 and set 7; an enemy above uses kind 7 and set 8.
                        if (this.isNear(enemy.y, enemy.targetY, this.player.height / 2)) {
                            shotKind = 5;
                            frameSet = 6;
                        } else if (enemy.y > enemy.targetY) {
                            shotKind = 6;
                            frameSet = 7;
                        } else {
                            shotKind = 7;
                            frameSet = 8;
                        }
                        // The direction is assigned inside the array expression, so the enemy
                        // turns toward targetX as the shot is built and the shot gets that same
                        // direction.
                        shot = createSprite(new short[]{(short) enemy.type,
                                (short) (enemy.direction = this.directionBetween(enemy.targetX, enemy.x)), (short) shotKind,
                                (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 0});
                        shot.frames = GameData.shotFrames[frameSet];
                        shot.type = (byte) frameSet;
                        shot.speed = 15;
                        this.projectiles.addElement(shot);
                        return;
                    }
                    break;
                }
                if (enemy.status == 40) {
                    enemy.loopAnim(1);
                    // Status 40 fires (status 2) once it is within two tile heights of targetY and
                    // more than one and a half tiles away in x. Meanwhile it closes any vertical
                    // gap larger than half a player height, and backs off while closer than one
                    // and a half tiles in x.
                    if (this.isNear(enemy.y, enemy.targetY, 2 * this.tileHeight)
                            && !this.isNear(enemy.x, enemy.targetX, 1 * this.tileWidth + this.tileWidth / 2)) {
                        enemy.setStatus(2);
                    }
                    if (enemy.y > enemy.targetY + this.player.height / 2) {
                        this.moveSprite(enemy, 1, enemy.speed);
                    } else if (enemy.y < enemy.targetY - this.player.height / 2) {
                        this.moveSprite(enemy, 6, enemy.speed);
                    }
                    if (this.isNear(enemy.x, enemy.targetX, this.tileWidth + this.tileWidth / 2) && !this.isInsideMap(enemy)) {
                        this.moveSprite(enemy, this.oppositeDirection(enemy.direction), enemy.speed);
                        return;
                    }
                }
                break;
            // Type 17 approaches, fires a frame set 5 shot with damage 16 from mid range, and
            // retreats two tiles when the player comes within two.
            case 17:
                if (enemy.status == 0) {
                    enemy.loopAnim(0);
                    if (this.isNear(enemy.x, this.player.x, 5 * this.tileWidth)) {
                        enemy.setStatus(1);
                        return;
                    }
                    break;
                }
                if (enemy.status == 1) {
                    this.faceTowardPlayer(enemy);
                    // Inside three and a half tiles it chooses by distance: within two tiles it
                    // backs off two tiles through status 6, farther out it attacks. With tileWidth
                    // 16 these are 56 and 32 pixels.
                    if (this.isNear(enemy.x, this.player.x, 3 * this.tileWidth + this.tileWidth / 2)) {
                        if (this.isNear(enemy.x, this.player.x, 2 * this.tileWidth)) {
                            enemy.originX = enemy.x;
                            enemy.range = (short) (2 * this.tileWidth);
                            enemy.setStatus(6);
                        } else {
                            enemy.setStatus(2);
                        }
                    }
                    if (!this.isNearEdge(enemy) && !this.checkHit(enemy, true, enemy.direction)
                            && this.collidesAhead(enemy, enemy.direction)) {
                        break;
                    }
                    // At an edge or a blocked path it first moves 12 pixels against its facing
                    // (minus for direction 2), then turns around.
                    enemy.x += enemy.direction == 2 ? -12 : 12;
                    this.turnAround(enemy);
                    enemy.setStatus(1);
                    return;
                }
                if (enemy.status == 2) {
                    if (enemy.playAnim(2, 1, 1)) {
                        // The rest after an attack lasts 14 ticks at difficulty 0 and 8 otherwise,
                        // then returns to status 0.
                        enemy.waitTime = (short) (this.difficulty == 0 ? 14 : 8);
                        enemy.setStatus(5);
                        enemy.nextStatus = 0;
                        return;
                    }
                    if (enemy.attackFrame != 0) {
                        Sprite shot = new Sprite();
                        shot = null;
                        shot = createSprite(new short[]{(short) enemy.type, (short) enemy.direction, 5,
                                (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 0});
                        shot.frames = GameData.shotFrames[5];
                        shot.type = 5;
                        shot.damage = 16;
                        this.projectiles.addElement(shot);
                        return;
                    }
                }
                break;
            case 18:
                if (enemy.status == 0) {
                    enemy.loopAnim(0);
                    // attackNum 0 or 1 decides how status 42 reacts to the player: walk in, or
                    // wait and lunge.
                    enemy.attackNum = (byte) this.randomBelow(2);
                    enemy.setStatus(42);
                    return;
                }
                if (enemy.status == 1) {
                    enemy.loopAnim(1);
                    this.faceTowardPlayer(enemy);
                    // 40 + randomBelow(2) gives status 40 or 41, the two lunges.
                    if (this.isNear(enemy.x, this.player.x, 2 * this.tileWidth)) {
                        enemy.setStatus(40 + this.randomBelow(2));
                    }
                    if (!this.isNearEdge(enemy) && !this.checkHit(enemy, true, enemy.direction)
                            && this.collidesAhead(enemy, enemy.direction)) {
                        break;
                    }
                    this.turnAround(enemy);
                    enemy.setStatus(1);
                    return;
                }
                if (enemy.status == 40) {
                    this.faceTowardPlayer(enemy);
                    // Status 40 advances 6 pixels per unblocked tick through animation 6. At its
                    // end it goes to status 41 or 43, and entering 43 reverses the facing.
                    if (enemy.playAnim(6, 1, 1)) {
                        enemy.setStatus(this.randomBelow(2) == 0 ? 41 : 43);
                        if (enemy.status == 43) {
                            enemy.setDirection(this.oppositeDirection(enemy.direction));
                        }
                    }
                    if (!this.checkHit(enemy, false, enemy.direction) && this.collidesAhead(enemy, enemy.direction)) {
                        this.moveSprite(enemy, enemy.direction, 6);
                        return;
                    }
                    break;
                }
                if (enemy.status == 41) {
                    this.faceTowardPlayer(enemy);
                    if (enemy.playAnim(5, 1, 1)) {
                        enemy.setStatus(43);
                        enemy.setDirection(this.oppositeDirection(enemy.direction));
                    }
                    // Status 41 moves 15 pixels only on ticks where animStep is 1, so the lunge
                    // advances in bursts rather than every tick.
                    if (!this.checkHit(enemy, false, enemy.direction) && this.collidesAhead(enemy, enemy.direction)
                            && enemy.animStep == 1) {
                        this.moveSprite(enemy, enemy.direction, 15);
                        return;
                    }
                    break;
                }
                if (enemy.status == 42) {
                    this.faceTowardPlayer(enemy);
                    enemy.loopAnim(0);
                    // Within four and a half tiles, attackNum 0 starts walking. attackNum 1 keeps
                    // waiting until two tiles and then lunges directly.
                    if (this.isNear(enemy.x, this.player.x, 4 * this.tileWidth + this.tileWidth / 2)) {
                        if (enemy.attackNum == 0) {
                            enemy.setStatus(1);
                            return;
                        }
                        if (this.isNear(enemy.x, this.player.x, 2 * this.tileWidth)) {
                            enemy.setStatus(40 + this.randomBelow(2));
                            return;
                        }
                    }
                    break;
                }
                if (enemy.status == 43) {
                    // Status 43 moves 8 pixels per unblocked tick while animation 1 plays, then
                    // restarts the cycle at status 0.
                    if (!this.checkHit(enemy, false, enemy.direction) && this.collidesAhead(enemy, enemy.direction)) {
                        this.moveSprite(enemy, enemy.direction, 8);
                    }
                    if (enemy.playAnim(1, 1, 1)) {
                        enemy.setStatus(0);
                        return;
                    }
                }
                break;
            // Type 19 closes in and then makes a short melee attack or backs off, deciding at one
            // and a half tiles.
            case 19:
                if (enemy.status == 0) {
                    enemy.loopAnim(0);
                    if (this.isNear(enemy.x, this.player.x, 6 * this.tileWidth)) {
                        // Within one and a half tiles randomBelow(2) picks between attacking (0)
                        // and backing off by the same distance. Farther out, but within six tiles,
                        // it walks.
                        if (this.isNear(enemy.x, this.player.x, 1 * this.tileWidth + this.tileWidth / 2)) {
                            if (this.randomBelow(2) == 0) {
                                this.faceTowardPlayer(enemy);
                                enemy.setStatus(2);
                                return;
                            }
                            enemy.originX = enemy.x;
                            enemy.range = (short) (1 * this.tileWidth + this.tileWidth / 2);
                            enemy.setStatus(6);
                            return;
                        }
                        enemy.setStatus(1);
                        this.faceTowardPlayer(enemy);
                        return;
                    }
                    break;
                }
                if (enemy.status == 1) {
                    if (this.isNear(enemy.x, this.player.x, 1 * this.tileWidth + this.tileWidth / 2)) {
                        this.faceTowardPlayer(enemy);
                        enemy.setStatus(2);
                    }
                    if (!this.isNearEdge(enemy) && !this.checkHit(enemy, true, enemy.direction)
                            && this.collidesAhead(enemy, enemy.direction)) {
                        break;
                    }
                    this.turnAround(enemy);
                    enemy.setStatus(1);
                    return;
                }
                if (enemy.status == 2) {
                    if (enemy.playAnim(2, 1, 1)) {
                        enemy.waitTime = 3;
                        enemy.setStatus(5);
                        enemy.nextStatus = 0;
                        return;
                    }
                    break;
                }
                // Status 40 plays animation 5 once and returns to status 0.
                if (enemy.status == 40 && enemy.playAnim(5, 1, 1)) {
                    enemy.setStatus(0);
                    return;
                }
                break;
            // Type 20 never walks. Its attack is chosen by the player's height, a spell-driven
            // change starts once hp is 20 below maxHp, and a side effect fires periodically.
            case 20:
                // phase 1 counts waitTime down and keeps the camera bouncing. With waitTime 5,
                // beginBounceCamera runs on six ticks (old values 5 to 0) and endBounceCamera on
                // the seventh, when the old value -1 is below zero.
                if (enemy.phase == 1) {
                    if (enemy.waitTime-- < 0) {
                        enemy.phase = 0;
                        this.endBounceCamera();
                    } else {
                        this.beginBounceCamera();
                    }
                }
                switch (enemy.status) {
                    case 0:
                        enemy.loopAnim(0);
                        // attackNum is re-chosen on each idle tick: 0 when the player's y is more
                        // than five tile heights, 1 otherwise. The value from the last idle tick
                        // decides the attack.
                        enemy.attackNum = (byte) (this.player.y > 5 * this.tileHeight ? 0 : 1);
                        if (enemy.timer++ > (this.difficulty == 0 ? 20 : 12)) {
                            enemy.setStatus(2);
                        }
                        break;
                    case 2:
                        // attackNum 0 plays animation 2 and attackNum 1 animation 3; both return
                        // to status 0 at the end.
                        if (enemy.playAnim(enemy.attackNum == 0 ? 2 : 3, 1, 1)) {
                            enemy.setStatus(0);
                        }
                        if (enemy.attackNum == 1) {
                            // For attackNum 1, every tick from the second-to-last frame on
                            // restarts the bounce, with waitTime 5 at difficulty 0 or 10
                            // otherwise. An attack frame at exactly that frame launches gunner
                            // effect 1, with 8 pixels added to the x fire offset.
                            if (enemy.frame >= enemy.frameCount - 2) {
                                enemy.phase = 1;
                                enemy.waitTime = (short) (this.difficulty == 0 ? 5 : 10);
                            }
                            if (enemy.attackFrame != 0 && enemy.frame == enemy.frameCount - 2) {
                                this.launchEffect(this.gunner, 1, enemy.x + enemy.fireOffsetX + 8,
                                        enemy.y + enemy.fireOffsetY + enemy.effectOffsetY, enemy.direction);
                            }
                        }
                        break;
                    case 40:
                        // Status 40 waits until hp is more than 20 below maxHp. A new sprite of
                        // the enemy's type is then created at x minus three tiles and passed to
                        // launchEffect with kind 8, one tile lower, and the enemy moves to status
                        // 41.
                        if (enemy.hp < enemy.maxHp - 20) {
                            enemy.loopAnim(6);
                            Sprite effect = new Sprite();
                            effect = null;
                            this.launchEffect(createSprite(new short[]{(short) enemy.type, 2, 8,
                                    (short) (enemy.x - 3 * this.tileWidth), enemy.y, 0}), 8, enemy.x,
                                    enemy.y + this.tileHeight, enemy.direction);
                            enemy.setStatus(41);
                            break;
                        }
                        enemy.loopAnim(5);
                        break;
                    case 41:
                        // When the spell ends, the hit box becomes three times as wide and four
                        // times as tall (height shifted left by 2). x jumps to mapCols * tileWidth
                        // - tileWidth / 2, half a tile inside the map's right end.
                        if (this.activeSpell == null) {
                            enemy.width *= 3;
                            enemy.height <<= 2;
                            enemy.setStatus(42);
                            enemy.x = (short) (this.mapCols * this.tileWidth - this.tileWidth / 2);
                            break;
                        }
                        // While the spell runs, the enemy shows animation 6 for the first half of
                        // the spell's frames and animation 9 after.
                        if (this.activeSpell.frame < this.activeSpell.frameCount / 2) {
                            enemy.loopAnim(6);
                            break;
                        }
                        enemy.loopAnim(9);
                        break;
                    case 42:
                        // Status 42 shakes the camera every tick and restarts animation 1 while
                        // the old timer is 4 or less, five ticks if timer starts at 0. After that
                        // it waits for animDone, then ends the shake and clears guard.
                        this.beginShakeCamera();
                        if (enemy.timer++ > 4) {
                            if (enemy.animDone) {
                                enemy.setStatus(0);
                                this.endShakeCamera();
                                enemy.guard = 0;
                            }
                            break;
                        }
                        enemy.startAnim(1);
                        break;
                    default:
                        break;
                }
                // Whatever the status, an enemy with a non-zero emitOffsetX launches gunner effect
                // 0 at its emit offsets whenever frameCounter is a multiple of 23.
                if (enemy.emitOffsetX != 0 && this.frameCounter % 23 == 0) {
                    this.launchEffect(this.gunner, 0, enemy.x + enemy.emitOffsetX, enemy.y + enemy.emitOffsetY, enemy.direction);
                    return;
                }
                break;
            // Type 21 cycles through three attack variants, each followed by a cool-down, and
            // picks the next variant with odds that shift below half hp.
            case 21:
                if (enemy.status == 0) {
                    // Status 0 calls updateObject with 19 and variant + 3, then moves to status
                    // 40, which only loops animation 0 in this method.
                    this.updateObject(19, enemy.variant + 3);
                    enemy.setStatus(40);
                    return;
                }
                if (enemy.status == 40) {
                    enemy.loopAnim(0);
                    return;
                }
                if (enemy.status == 41) {
                    enemy.loopAnim(0);
                    // Status 41 lasts until timer passes 5, then turns to the player and attacks.
                    if (enemy.timer++ > 5) {
                        this.faceTowardPlayer(enemy);
                        enemy.setStatus(42);
                        return;
                    }
                    break;
                }
                if (enemy.status == 42) {
                    boolean done = false;
                    if (enemy.variant == 0) {
                        // Variant 0 plays animations 2 and 3 in sequence. Attack frames during
                        // animIndex 2 fire a frame set 10 shot from the fire offset; those of the
                        // other animation place a frame set 11 shot at the player's x, at y
                        // mapRows * tileWidth - tileWidth.
                        if (enemy.playAnims(new int[]{2, 3})) {
                            done = true;
                        }
                        if (enemy.attackFrame != 0) {
                            if (enemy.animIndex == 2) {
                                Sprite shot = new Sprite();
                                shot = null;
                                shot = createSprite(new short[]{(short) enemy.type, (short) enemy.direction, 5,
                                        (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 0});
                                shot.frames = GameData.shotFrames[10];
                                shot.type = 10;
                                this.projectiles.addElement(shot);
                            } else {
                                Sprite shot = new Sprite();
                                shot = null;
                                shot = createSprite(new short[]{(short) enemy.type, (short) enemy.direction, 6, this.player.x,
                                        (short) (this.mapRows * this.tileWidth - this.tileWidth), 0});
                                shot.frames = GameData.shotFrames[11];
                                shot.type = 11;
                                this.projectiles.addElement(shot);
                            }
                        }
                    } else if (enemy.variant == 1 || enemy.variant == 2) {
                        // Variants 1 and 2 depend on hp: above 45% of maxHp at difficulty 0, or
                        // 70% otherwise, they use the summon attack. For example, maxHp 200 gives
                        // thresholds of 90 and 140.
                        if (enemy.hp > (this.difficulty == 0 ? enemy.maxHp * 45 / 100 : enemy.maxHp * 70 / 100)) {
                            // During the summon, variant 1 faces direction 5 and variant 2
                            // direction 2, whichever side the player is on.
                            enemy.setDirection(enemy.variant == 1 ? 5 : 2);
                            if (enemy.playAnim(1, 1, 1)) {
                                done = true;
                            }
                            if (this.difficulty == 0) {
                                // At difficulty 0, guard is 2 from frame 0 through frame
                                // frameCount / 3 and 0 after; with 9 frames, frames 0 to 3 are
                                // guarded.
                                enemy.guard = enemy.frame <= enemy.frameCount / 3 ? 2 : 0;
                            }
                            if (enemy.attackFrame != 0) {
                                // Each summon attack frame creates three type 10 enemies 30 pixels
                                // apart vertically, placed directly in their homing status 40.
                                // Their targets are at the player's x, 18 pixels apart, starting
                                // one full player height above the player's y.
                                for (int i = 0; i < 3; i++) {
                                    Sprite minion;
                                    (minion = this.createEnemy(new short[]{10, (short) enemy.direction, 1,
                                            (short) (enemy.x + enemy.fireOffsetX),
                                            (short) (enemy.y + enemy.fireOffsetY + i * 30), 0})).targetX = this.player.x;
                                    minion.targetY = (short) (this.player.y - this.player.height + i * 18);
                                    minion.setStatus(40);
                                    this.enemySprites.addElement(minion);
                                }
                            }
                        } else {
                            this.faceTowardPlayer(enemy);
                            // Below the hp threshold the enemy faces the player and plays
                            // animation 3, passing 26 (difficulty 0) or 18 as the last playAnim
                            // argument, and fires frame set 11 shots at the player's x.
                            if (enemy.playAnim(3, 2, this.difficulty == 0 ? 26 : 18)) {
                                done = true;
                            }
                            if (this.difficulty == 0) {
                                enemy.guard = enemy.frame <= enemy.frameCount / 3 ? 2 : 0;
                            }
                            if (enemy.attackFrame != 0) {
                                Sprite shot = new Sprite();
                                shot = null;
                                shot = createSprite(new short[]{(short) enemy.type, (short) enemy.direction, 6, this.player.x,
                                        (short) (this.mapRows * this.tileWidth - this.tileWidth), 0});
                                shot.frames = GameData.shotFrames[11];
                                shot.type = 11;
                                this.projectiles.addElement(shot);
                            }
                        }
                    }
                    // When any variant finishes, updateObject is called again and the cool-down of
                    // status 43 follows. Below half hp a variant of 1 or 2 is also drawn here, and
                    // status 43 draws again when it ends.
                    if (done) {
                        this.updateObject(19, enemy.variant + 3);
                        enemy.setStatus(43);
                        if (enemy.hp < enemy.maxHp / 2) {
                            enemy.variant = (short) (this.randomBelow(10) < 5 ? 1 : 2);
                            return;
                        }
                    }
                    break;
                }
                // When the cool-down ends, the next variant is drawn. From variant 0 it becomes 1
                // for rolls 0-4 and 2 otherwise. From 1 or 2 it becomes 0 for rolls 0-2 at half hp
                // or more (0-1 below half), otherwise 1 + randomBelow(2).
                if (enemy.status == 43 && enemy.playAnim(0, 2, 6)) {
                    if (enemy.hp >= enemy.maxHp / 2) {
                        int roll = this.randomBelow(10);
                        if (enemy.variant == 0) {
                            enemy.variant = (byte) (roll < 5 ? 1 : 2);
                        } else {
                            enemy.variant = (byte) (roll < 3 ? 0 : 1 + this.randomBelow(2));
                        }
                    } else {
                        int roll = this.randomBelow(10);
                        if (enemy.variant == 0) {
                            enemy.variant = (byte) (roll < 5 ? 1 : 2);
                        } else {
                            enemy.variant = (byte) (roll < 2 ? 0 : 1 + this.randomBelow(2));
                        }
                    }
                    enemy.setStatus(0);
                    return;
                }
                break;
            // Type 22 chooses one of three attacks, sets a target point for the one after it,
            // waits, and then snaps to that target while a spell effect plays.
            case 22:
                if (enemy.status == 0) {
                    enemy.setStatus(1);
                    // The first target is the map's horizontal centre at the current height.
                    enemy.targetX = (short) (this.mapCols * this.tileWidth / 2);
                    enemy.targetY = enemy.y;
                    return;
                }
                if (enemy.status == 1) {
                    boolean ready = false;
                    // Status 1 closes the vertical gap at double speed with a one-tile dead zone,
                    // then snaps y exactly. It is ready only when attackNum is 0 or lower, or once
                    // timer passes 5.
                    if (enemy.y > enemy.targetY + this.tileHeight) {
                        this.moveSprite(enemy, 1, 2 * enemy.speed);
                    } else if (enemy.y < enemy.targetY - this.tileHeight) {
                        this.moveSprite(enemy, 6, 2 * enemy.speed);
                    } else {
                        enemy.y = enemy.targetY;
                        if (enemy.attackNum <= 0 || enemy.timer++ > 5) {
                            ready = true;
                        }
                    }
                    // No horizontal move happens in status 1: the enemy faces targetX and attacks
                    // only when it is already within half a tile of it.
                    enemy.setDirection(this.directionBetween(enemy.targetX, enemy.x));
                    if (this.isNear(enemy.x, enemy.targetX, this.tileWidth / 2) && ready) {
                        enemy.setStatus(2);
                        return;
                    }
                    break;
                }
                if (enemy.status == 2) {
                    boolean done = false;
                    if (enemy.attackNum == 0) {
                        if (enemy.playAnim(2, 1, 1)) {
                            done = true;
                        }
                        if (enemy.attackFrame != 0) {
                            // The spread attack fires six frame set 12 shots at once: the first
                            // three with direction 2, the last three with direction 5, each trio
                            // numbered 0, 1 and 2 in attackNum.
                            for (int i = 0; i < 6; i++) {
                                Sprite shot = new Sprite();
                                shot = null;
                                shot = createSprite(new short[]{(short) enemy.type, (short) (i < 3 ? 2 : 5), 7,
                                        (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 0});
                                shot.frames = GameData.shotFrames[12];
                                shot.type = 12;
                                shot.attackNum = (byte) (i % 3 == 0 ? 0 : i % 3 == 1 ? 1 : 2);
                                this.projectiles.addElement(shot);
                            }
                        }
                    } else if (enemy.attackNum == 1) {
                        this.faceTowardPlayer(enemy);
                        if (enemy.playAnim(5, 1, 1)) {
                            done = true;
                            enemy.phase = 0;
                        }
                        if (enemy.attackFrame != 0) {
                            Sprite shot = new Sprite();
                            shot = null;
                            shot = createSprite(new short[]{(short) enemy.type, (short) enemy.direction, 8,
                                    (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 0});
                            shot.frames = GameData.shotFrames[13];
                            shot.type = 13;
                            // The frame set 13 shot keeps the player's x in targetX as it was at
                            // the moment of firing.
                            shot.targetX = this.player.x;
                            this.projectiles.addElement(shot);
                        }
                    } else if (enemy.attackNum == 2) {
                        this.faceTowardPlayer(enemy);
                        if (enemy.playAnim(3, 1, 1)) {
                            done = true;
                        }
                    }
                    // After an attack, the next one is drawn with randomBelow(3) and its target is
                    // set. For attackNum 0, targetX shifts two tiles (minus for direction 2) at
                    // spawn height; this leads to status 1 only if the previous attack was also 0,
                    // otherwise through the spell in status 40.
                    if (done) {
                        enemy.setStatus(42);
                        byte lastAttack = enemy.attackNum;
                        enemy.attackNum = (byte) this.randomBelow(3);
                        if (enemy.attackNum == 0) {
                            enemy.targetX += enemy.direction == 2 ? -2 * this.tileWidth : 2 * this.tileWidth;
                            enemy.targetY = enemy.spawnY;
                            enemy.nextStatus = lastAttack == 0 ? 1 : 40;
                        } else if (enemy.attackNum == 1) {
                            // attackNum 1 targets the bottom row, six and a half tiles from the
                            // player on the side toward the map centre. With tileWidth 16 and the
                            // player right of centre at x 300, targetX is 300 - 96 - 8 = 196.
                            enemy.targetX = (short) (this.player.x > this.mapCols * this.tileWidth / 2
                                    ? this.player.x - 6 * this.tileWidth - this.tileWidth / 2
                                    : this.player.x + 6 * this.tileWidth + this.tileWidth / 2);
                            enemy.targetY = (short) (this.mapRows * this.tileHeight - this.tileHeight);
                            enemy.nextStatus = 40;
                        } else if (enemy.attackNum == 2) {
                            enemy.targetX = this.player.x;
                            enemy.targetY = (short) (this.player.y - (this.player.height << 1) / 3);
                            enemy.nextStatus = 40;
                        }
                        // The wait before the next attack is 18 ticks for attackNum 1. Otherwise
                        // it is 12 while hp is at least 70% of maxHp, and 8 below that.
                        enemy.waitTime = (short) (enemy.attackNum == 1 ? 18 : enemy.hp >= enemy.maxHp * 70 / 100 ? 12 : 8);
                        return;
                    }
                    break;
                }
                if (enemy.status == 42) {
                    enemy.loopAnim(0);
                    // Status 42 counts waitTime down. On the tick the old value is below zero, a
                    // move to status 40 first launches boss effect 1 at the current position.
                    if (enemy.waitTime-- < 0) {
                        if (enemy.nextStatus == 40) {
                            this.launchEffect(this.boss, 1, enemy.x, enemy.y, 5);
                        }
                        enemy.setStatus(enemy.nextStatus);
                        return;
                    }
                    break;
                }
                if (enemy.status == 40) {
                    // Status 40 launches boss effect 0 at the target once no spell is active,
                    // re-aiming at the player first for attackNum 2. While a spell is still
                    // running, y is set to -2 once the spell's animStep passes 3.
                    if (this.activeSpell == null) {
                        if (enemy.attackNum == 2) {
                            enemy.targetX = this.player.x;
                            enemy.targetY = (short) (this.player.y - (this.player.height << 1) / 3);
                        }
                        this.launchEffect(this.boss, 0, enemy.targetX, enemy.targetY, 5);
                        enemy.setStatus(41);
                        return;
                    }
                    if (this.activeSpell.animStep > 3) {
                        enemy.y = -2;
                        return;
                    }
                    enemy.loopAnim(0);
                    return;
                }
                if (enemy.status == 41) {
                    if (this.activeSpell == null) {
                        enemy.setStatus(2);
                        return;
                    }
                    // In status 41 the enemy is placed at its target once the spell reaches a
                    // quarter of its frames. At non-zero difficulty, attackNum 2 attacks from
                    // there without waiting for the spell to end.
                    if (this.activeSpell.frame >= this.activeSpell.frameCount / 4) {
                        enemy.loopAnim(0);
                        enemy.x = enemy.targetX;
                        enemy.y = enemy.targetY;
                        if (this.difficulty != 0 && enemy.attackNum == 2) {
                            enemy.setStatus(2);
                            return;
                        }
                    }
                    break;
                }
                if (enemy.status == 48) {
                    // Because of the short-circuit, collideObjects is checked only after animation
                    // 13 reports finished. On contact, dialog row 18 of GameData.dialogRanges
                    // starts, the player turns toward the enemy, and status 49 holds until paused
                    // clears, then sets status 4.
                    if (enemy.playAnim(13, 2, 1) && this.collideObjects(this.player)) {
                        this.loadText(56 + GameData.dialogRanges[18][0], 56 + GameData.dialogRanges[18][1]);
                        enemy.setStatus(49);
                        this.player.setDirection(this.directionBetween(enemy.x, this.player.x));
                        return;
                    }
                    break;
                }
                if (enemy.status == 49) {
                    enemy.loopAnim(13);
                    if (!this.paused) {
                        enemy.setStatus(4);
                        return;
                    }
                }
                break;
            // Types 23 and 24 share one state machine. Type 23 vanishes, reappears and fires
            // volleys until its hp falls below half, then replaces itself with type 24, which
            // moves to the map's middle and chooses among dashes, arcs, drops, charges and
            // volleys.
            case 23:
            case 24:
                if (enemy.status == 0) {
                    if (enemy.playAnim(0, 1, 1)) {
                        enemy.setStatus(40);
                    }
                } else if (enemy.status == 40) {
                    // phase 0 plays animation 3 and parks the enemy at x -100; phase 1 waits until
                    // timer passes 10 and places it again; phase 2 plays animation 0 before the
                    // attack.
                    if (enemy.phase == 0) {
                        if (enemy.playAnim(3, 1, 1)) {
                            enemy.phase = 1;
                            enemy.x = -100;
                        }
                    } else if (enemy.phase == 1) {
                        if (enemy.timer++ > 10) {
                            enemy.phase = 2;
                            int roll;
                            // The reappear roll: 0-1 places it 3 tiles from the player and 2-5
                            // places it 5 tiles away, both on the side toward the map centre; 6-9
                            // picks a random slot.
                            if ((roll = this.randomBelow(10)) < 2) {
                                enemy.x = (short) (this.player.x < this.mapCols * this.tileWidth / 2
                                        ? this.player.x + 3 * this.tileWidth : this.player.x - 3 * this.tileWidth);
                            } else if (roll >= 6) {
                                // pick one of eight slots across the map that the player is not standing in
                                int slot = 0;
                                int slotWidth = 0;
                                // Eight equal slots span mapCols - 2 tiles, and the enemy goes to
                                // a slot centre shifted one tile in. With mapCols 18 and tileWidth
                                // 16, slotWidth is 32 and slot 3 gives x 128. A slot is drawn
                                // again while player.x lies strictly between slot * slotWidth and
                                // the next multiple.
                                do {
                                    slot = this.randomBelow(8);
                                    slotWidth = (this.mapCols - 2) * this.tileWidth / 8;
                                    enemy.x = (short) (this.tileWidth + slot * slotWidth + slotWidth / 2);
                                } while (this.player.x > slot * slotWidth && this.player.x < slot * slotWidth + slotWidth);
                            } else {
                                enemy.x = (short) (this.player.x < this.mapCols * this.tileWidth / 2
                                        ? this.player.x + 5 * this.tileWidth : this.player.x - 5 * this.tileWidth);
                            }
                            this.faceTowardPlayer(enemy);
                        }
                    } else if (enemy.phase == 2 && enemy.playAnim(0, 1, 1)) {
                        enemy.attackNum = (byte) this.randomBelow(3);
                        enemy.setStatus(41);
                    }
                } else if (enemy.status == 41) {
                    // attackNum 1 passes 3 and 12 as the last two playAnim arguments instead of 1
                    // and 1.
                    if (enemy.playAnim(2, enemy.attackNum != 0 && enemy.attackNum != 2 ? 3 : 1,
                            enemy.attackNum != 0 && enemy.attackNum != 2 ? 12 : 1)) {
                        enemy.phase = 0;
                        enemy.waitTime = 25;
                        enemy.setStatus(42);
                    }
                    // attackNum 0 fires three frame set 15 shots 20 pixels apart vertically; 1 and
                    // 2 fire one or two frame set 16 shots. All use the reverse of the facing
                    // direction.
                    if (enemy.attackFrame != 0) {
                        if (enemy.attackNum == 0) {
                            for (int i = 0; i < 3; i++) {
                                Sprite shot = new Sprite();
                                shot = null;
                                shot = createSprite(new short[]{(short) enemy.type, (short) this.oppositeDirection(enemy.direction), 4,
                                        (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY + i * 20), 0});
                                shot.frames = GameData.shotFrames[15];
                                shot.type = 15;
                                this.projectiles.addElement(shot);
                            }
                        } else {
                            // The shot height cycles through 0, 18 and 36 pixels via timer % 3,
                            // and timer advances by 1 or 2 per shot. With attackNum 2 and timer 0,
                            // the two shots get offsets 0 and 36 and timer ends at 4.
                            int count = enemy.attackNum == 1 ? 1 : 2;
                            for (int i = 0; i < count; i++) {
                                Sprite shot = new Sprite();
                                shot = null;
                                shot = createSprite(new short[]{(short) enemy.type, (short) this.oppositeDirection(enemy.direction), 5,
                                        (short) (enemy.x + enemy.fireOffsetX),
                                        (short) (enemy.y + enemy.fireOffsetY + enemy.timer % 3 * 18), 0});
                                shot.frames = GameData.shotFrames[16];
                                shot.type = 16;
                                this.projectiles.addElement(shot);
                                enemy.timer += enemy.attackNum == 1 ? 1 : 2;
                            }
                        }
                    }
                } else if (enemy.status == 42) {
                    // Status 42 rests on animation 1 until timer passes waitTime (25 after a
                    // volley). It then vanishes again through status 40, or, with hp below half,
                    // goes to status 43 for the change of form.
                    enemy.loopAnim(1);
                    if (enemy.timer++ > enemy.waitTime) {
                        enemy.setStatus(40);
                        if (enemy.hp < enemy.maxHp / 2) {
                            enemy.phase = 0;
                            enemy.setStatus(43);
                        }
                    }
                } else if (enemy.status == 43) {
                    // phase 0 plays animation 6. phase 1 builds the type 24 form at the same
                    // position and direction, already in status 44.
                    if (enemy.phase == 0) {
                        if (enemy.playAnim(6, 1, 1)) {
                            enemy.phase = 1;
                        }
                    } else if (enemy.phase == 1) {
                        // replace the first enemy slot with the second form
                        Sprite secondForm;
                        (secondForm = this.createEnemy(new short[]{24, (short) enemy.direction, 0, enemy.x, enemy.y, 0})).setStatus(44);
                        // Precondition: this sprite must be element 0 of enemySprites, because
                        // setElementAt discards whatever is stored there. The return stops any
                        // further update of the replaced sprite this tick.
                        this.enemySprites.setElementAt(secondForm, 0);
                        return;
                    }
                } else if (enemy.status == 44) {
                    // Status 44 holds for three ticks. Status 45 then moves 8 pixels per tick,
                    // first to the map's middle height and then to its horizontal centre, one axis
                    // at a time, before the decision status 47.
                    enemy.loopAnim(0);
                    if (enemy.timer++ > 2) {
                        enemy.setStatus(45);
                    }
                } else if (enemy.status == 45) {
                    enemy.setDirection(this.directionBetween(this.mapCols * this.tileWidth / 2, enemy.x));
                    enemy.loopAnim(3);
                    if (!this.isNear(enemy.y, this.mapRows * this.tileHeight / 2, this.tileHeight / 2)) {
                        this.moveSprite(enemy, enemy.y > this.mapRows * this.tileHeight / 2 + this.tileHeight / 2 ? 1 : 6, 8);
                    } else if (!this.isNear(enemy.x, this.mapCols * this.tileWidth / 2, this.tileWidth / 2)) {
                        this.moveSprite(enemy, enemy.direction, 8);
                    } else {
                        enemy.setStatus(47);
                    }
                } else if (enemy.status == 47) {
                    // At an edge (isAtEdge with two tiles), at mid height and facing the player,
                    // the result depends on isNear(enemy.y, player.x, 32). When it fails, rolls
                    // 0-1 start the arc dash 50, roll 2 an 8-tick charge 55 and rolls 3-9 a pause
                    // 54; when it passes, rolls 0-2 give the volley 49 and the rest a charge.
                    if (this.isAtEdge(enemy, 2 * this.tileWidth)) {
                        if (this.isNear(enemy.y, this.mapRows * this.tileHeight / 2, this.tileHeight / 2)) {
                            if (enemy.direction == this.directionBetween(this.player.x, enemy.x)) {
                                if (!this.isNear(enemy.y, this.player.x, 32)) {
                                    int roll;
                                    if ((roll = this.randomBelow(10)) < 2) {
                                        enemy.originY = enemy.y;
                                        enemy.originX = enemy.x;
                                        enemy.targetX = this.player.x;
                                        enemy.targetY = (short) (this.player.y - (this.player.height << 1) / 3);
                                        enemy.setStatus(50);
                                        this.faceTowardPlayer(enemy);
                                        enemy.variant = (short) (this.directionBetween(this.player.x, enemy.x) == 2 ? 358 : 180);
                                    } else if (roll < 3) {
                                        enemy.waitTime = 8;
                                        enemy.setStatus(55);
                                    } else {
                                        enemy.waitTime = 3;
                                        enemy.setStatus(54);
                                    }
                                } else {
                                    if (this.randomBelow(10) < 3) {
                                        enemy.setStatus(49);
                                    } else {
                                        enemy.waitTime = 8;
                                        enemy.setStatus(55);
                                    }
                                }
                            } else {
                                enemy.setDirection(this.oppositeDirection(enemy.direction));
                            }
                        } else if (enemy.direction == this.directionBetween(this.player.x, enemy.x)) {
                            if (!this.isNear(enemy.y, this.player.x, 32)) {
                                if (this.randomBelow(10) < 1) {
                                    enemy.setStatus(51);
                                } else {
                                    enemy.y = (short) (this.mapRows * this.tileHeight / 2);
                                }
                            } else {
                                int roll;
                                if ((roll = this.randomBelow(10)) < 1) {
                                    enemy.setStatus(51);
                                } else if (roll < 2) {
                                    enemy.waitTime = 8;
                                    enemy.setStatus(55);
                                } else {
                                    enemy.y = (short) (this.mapRows * this.tileHeight / 2);
                                }
                            }
                        } else {
                            enemy.setDirection(this.oppositeDirection(enemy.direction));
                            enemy.y = (short) (this.mapRows * this.tileHeight / 2);
                        }
                    } else if (this.isNear(enemy.y, this.player.x, 31)) {
                        if (this.isNear(enemy.y, this.mapRows * this.tileHeight / 2, this.tileHeight / 2)) {
                            if (enemy.direction == this.directionBetween(this.player.x, enemy.x)) {
                                int roll;
                                // At mid height facing the player: rolls 0-9 of 100 start the drop
                                // attack 59, aimed 10 pixels above the top of the player; 10-19
                                // start a charge; 20-99 start a one-tile back-off through 52.
                                if ((roll = this.randomBelow(100)) < 10) {
                                    enemy.setStatus(59);
                                    enemy.originY = enemy.y;
                                    enemy.originX = enemy.x;
                                    enemy.targetX = this.player.x;
                                    enemy.targetY = (short) (this.player.y - this.player.height - 10);
                                    enemy.variant = (short) (this.directionBetween(this.player.x, enemy.x) == 2 ? 358 : 180);
                                    this.faceTowardPlayer(enemy);
                                } else if (roll < 20) {
                                    enemy.waitTime = 8;
                                    enemy.setStatus(55);
                                } else {
                                    enemy.originX = enemy.x;
                                    enemy.range = this.tileWidth;
                                    enemy.setStatus(52);
                                }
                            } else {
                                int roll;
                                // At mid height facing away: rolls 0-5 turn around, 6-8 start the
                                // drop attack 59, and 9 starts a charge.
                                if ((roll = this.randomBelow(10)) < 6) {
                                    enemy.setDirection(this.oppositeDirection(enemy.direction));
                                } else if (roll < 9) {
                                    enemy.setStatus(59);
                                    this.faceTowardPlayer(enemy);
                                    enemy.originY = enemy.y;
                                    enemy.originX = enemy.x;
                                    enemy.targetX = this.player.x;
                                    enemy.targetY = (short) (this.player.y - this.player.height - 10);
                                    enemy.variant = (short) (this.directionBetween(this.player.x, enemy.x) == 2 ? 358 : 180);
                                } else {
                                    enemy.waitTime = 8;
                                    enemy.setStatus(55);
                                }
                            }
                        } else if (enemy.direction == this.directionBetween(this.player.x, enemy.x)) {
                            // Off mid height and facing the player: 5% shot burst. If the player
                            // status is not 2 or 3, 15% charge and 80% drift back (56); otherwise
                            // 10% drift forward (57) and 85% drift back.
                            if (this.player.status != 2 && this.player.status != 3) {
                                int roll;
                                if ((roll = this.randomBelow(100)) < 5) {
                                    enemy.setStatus(51);
                                } else if (roll < 20) {
                                    enemy.waitTime = 8;
                                    enemy.setStatus(55);
                                } else {
                                    enemy.waitTime = 4;
                                    enemy.setStatus(56);
                                }
                            } else {
                                int roll;
                                if ((roll = this.randomBelow(100)) < 5) {
                                    enemy.setStatus(51);
                                } else if (roll < 15) {
                                    enemy.waitTime = 4;
                                    enemy.setStatus(57);
                                } else {
                                    enemy.waitTime = 4;
                                    enemy.setStatus(56);
                                }
                            }
                        } else {
                            int roll;
                            // Facing away: rolls 0-3 turn and snap to mid height, 4-6 charge, 7-9
                            // turn and drift back.
                            if ((roll = this.randomBelow(10)) < 4) {
                                enemy.setDirection(this.oppositeDirection(enemy.direction));
                                enemy.y = (short) (this.mapRows * this.tileHeight / 2);
                            } else if (roll < 7) {
                                enemy.waitTime = 8;
                                enemy.setStatus(55);
                            } else {
                                enemy.setDirection(this.oppositeDirection(enemy.direction));
                                enemy.waitTime = 4;
                                enemy.setStatus(56);
                            }
                        }
                    } else if (!this.isNear(enemy.y, this.player.x, 31) && this.isNear(enemy.y, this.player.x, 64)
                            && !this.isNear(enemy.y, this.mapRows * this.tileHeight / 2, this.tileHeight / 2)) {
                        // In the 31-to-64 band away from mid height: 5% turn and re-centre, 60%
                        // drift forward, 35% drift back.
                        int roll;
                        if ((roll = this.randomBelow(100)) < 5) {
                            enemy.setDirection(this.oppositeDirection(enemy.direction));
                            enemy.y = (short) (this.mapRows * this.tileHeight / 2);
                        } else if (roll < 65) {
                            enemy.waitTime = 4;
                            enemy.setStatus(57);
                        } else {
                            enemy.waitTime = 2;
                            enemy.setStatus(56);
                        }
                    } else if (!this.isOffScreen(enemy)) {
                        System.out.println("huamiannei");
                        enemy.startAnim(3);
                        if (this.randomBelow(10) > 6) {
                            enemy.originY = enemy.y;
                            enemy.originX = enemy.x;
                            enemy.targetX = this.player.x;
                            enemy.targetY = (short) (this.player.y - (this.player.height << 1) / 3);
                            enemy.variant = (short) (this.directionBetween(this.player.x, enemy.x) == 2 ? 358 : 180);
                            enemy.setStatus(50);
                        } else {
                            enemy.waitTime = 5;
                            enemy.setStatus(55);
                        }
                        this.faceTowardPlayer(enemy);
                    } else if (enemy.y == this.mapRows * this.tileHeight - this.tileHeight) {
                        if (this.randomBelow(100) < 10) {
                            enemy.setStatus(51);
                        } else {
                            enemy.waitTime = 2;
                            enemy.setStatus(57);
                        }
                    } else {
                        enemy.waitTime = 2;
                        enemy.setStatus(57);
                    }
                } else if (enemy.status == 48) {
                    if (this.player.status != 2 && this.player.status != 3) {
                        int roll;
                        if ((roll = this.randomBelow(100)) < 5) {
                            enemy.setStatus(51);
                        } else if (roll < 10) {
                            enemy.setStatus(49);
                        } else if (roll < 10 + enemy.hp * 15 / enemy.maxHp) {
                            enemy.setStatus(59);
                            enemy.originY = enemy.y;
                            enemy.originX = enemy.x;
                            enemy.targetX = this.player.x;
                            enemy.targetY = (short) (this.player.y - this.player.height - 10);
                            enemy.variant = (short) (this.directionBetween(this.player.x, enemy.x) == 2 ? 358 : 180);
                            this.faceTowardPlayer(enemy);
                        } else if (roll < 40) {
                            enemy.originY = enemy.y;
                            enemy.originX = enemy.x;
                            enemy.targetX = this.player.x;
                            enemy.targetY = (short) (this.player.y - (this.player.height << 1) / 3);
                            enemy.variant = (short) (this.directionBetween(this.player.x, enemy.x) == 2 ? 358 : 180);
                            enemy.setStatus(50);
                            this.faceTowardPlayer(enemy);
                        } else if (roll < 70) {
                            enemy.waitTime = 3;
                            enemy.setStatus(54);
                        } else {
                            enemy.originX = enemy.x;
                            enemy.range = (short) (2 * this.tileWidth);
                            enemy.setStatus(52);
                        }
                    } else {
                        // With the player in status 2 or 3: 30% pause, 30% back off two tiles,
                        // then a volley band of 10 + hp * 20 / maxHp (30 points at full hp, rolls
                        // 60-89), and the rest the arc dash.
                        int roll;
                        if ((roll = this.randomBelow(100)) < 30) {
                            enemy.waitTime = 3;
                            enemy.setStatus(54);
                        } else if (roll < 60) {
                            enemy.originX = enemy.x;
                            enemy.range = (short) (2 * this.tileWidth);
                            enemy.setStatus(52);
                        } else if (roll < 60 + (10 + enemy.hp * 20 / enemy.maxHp)) {
                            enemy.setStatus(49);
                        } else {
                            enemy.originY = enemy.y;
                            enemy.originX = enemy.x;
                            enemy.targetX = this.player.x;
                            enemy.targetY = (short) (this.player.y - (this.player.height << 1) / 3);
                            enemy.variant = (short) (this.directionBetween(this.player.x, enemy.x) == 2 ? 358 : 180);
                            enemy.setStatus(50);
                            this.faceTowardPlayer(enemy);
                        }
                    }
                } else if (enemy.status == 49) {
                    // Volley status 49 keeps facing the player, fires on its attack frame, and
                    // moves to nextStatus when animation 8 ends.
                    this.faceTowardPlayer(enemy);
                    if (enemy.playAnim(8, 1, 1)) {
                        enemy.setStatus(enemy.nextStatus);
                    }
                    if (enemy.attackFrame != 0) {
                        // five shots across the screen, one randomly left out as a gap
                        int gap = this.randomBelow(5);
                        for (int i = 0; i < 5; i++) {
                            if (i != gap) {
                                Sprite shot = new Sprite();
                                shot = null;
                                shot = createSprite(new short[]{(short) enemy.type, (short) enemy.direction, 6,
                                        (short) (enemy.direction == 2 ? cameraX3 + 240 + 35 * (i - 2) - this.randomBelow(2) * 35
                                        : cameraX3 + 35 * (2 - i) + this.randomBelow(2) * 35), (short) (cameraY3 + 35 * (i - 2)), 0});
                                shot.frames = GameData.shotFrames[17];
                                shot.type = 17;
                                this.projectiles.addElement(shot);
                            }
                        }
                    }
                } else if (enemy.status == 50) {
                    enemy.loopAnim(3);
                    // Status 50 starts on a circular arc and switches to a straight dash after a
                    // quarter turn. Direction 2 lowers variant from 358 and dashes once it is 270
                    // or less; direction 5 raises it from 180 and dashes once it is above 270.
                    if (enemy.direction == 2 && enemy.variant <= 270 || enemy.direction == 5 && enemy.variant > 270) {
                        this.moveSprite(enemy, enemy.direction, this.difficulty == 0 ? enemy.speed << 1 : enemy.speed * 3);
                        // The dash moves at twice speed at difficulty 0 and three times otherwise.
                        // Fully leaving the 240-pixel camera view reverses it into the return run
                        // of status 61; reaching an edge ends it in a reversed shot burst (3 rolls
                        // in 10) or a forward drift 57.
                        if (enemy.direction == 5 && enemy.x - enemy.width > cameraX3 + 240
                                || enemy.direction == 2 && enemy.x + enemy.width < cameraX3) {
                            enemy.setDirection(this.oppositeDirection(enemy.direction));
                            enemy.setStatus(61);
                        }
                        if (this.isAtEdge(enemy, 2 * this.tileWidth)) {
                            if (this.randomBelow(10) < 3) {
                                enemy.setDirection(this.oppositeDirection(enemy.direction));
                                enemy.setStatus(51);
                            } else {
                                enemy.setStatus(57);
                            }
                        }
                    } else {
                        // follow a circular arc around the saved origin
                        short centerY = enemy.originY;
                        int radius = Math.abs(enemy.originY - enemy.targetY);
                        enemy.x = (short) ((enemy.direction == 2 ? enemy.originX - radius : enemy.originX + radius)
                                + radius * MathUtil.cos(enemy.variant) / 1000);
                        enemy.y = (short) (centerY - radius * MathUtil.sin(enemy.variant) / 1000);
                        // variant is the angle in degrees. It steps by three times speed per tick,
                        // with the sign taken from the direction, and % 360 keeps it within one
                        // turn.
                        enemy.variant += enemy.direction == 2 ? -3 * enemy.speed : 3 * enemy.speed;
                        enemy.variant %= 360;
                    }
                } else if (enemy.status == 51) {
                    // Status 51 fires one frame set 16 shot per attack frame, built with source
                    // type 23 and the reversed direction. While attackNum is 0, timer alternates
                    // the height between the fire offset and 40 pixels lower.
                    this.faceTowardPlayer(enemy);
                    if (enemy.playAnim(5, 2, 4)) {
                        enemy.setStatus(53);
                    }
                    if (enemy.attackFrame != 0) {
                        Sprite shot = new Sprite();
                        shot = null;
                        shot = createSprite(new short[]{23, (short) this.oppositeDirection(enemy.direction), 5,
                                (short) (enemy.x + enemy.fireOffsetX),
                                (short) (enemy.y + enemy.fireOffsetY + enemy.timer % 2 * 40), 0});
                        shot.frames = GameData.shotFrames[16];
                        shot.type = 16;
                        this.projectiles.addElement(shot);
                        if (enemy.attackNum == 0) {
                            enemy.timer++;
                        }
                    }
                } else if (enemy.status == 59) {
                    // Status 59 arcs like status 50 but switches at different angles (225 or less
                    // for direction 2, above 315 for direction 5) or at an edge. It then runs to
                    // targetX at 1.5 times speed (difficulty 0) or twice speed, and drops straight
                    // down.
                    if (enemy.direction == 2 && enemy.variant <= 225 || enemy.direction == 5 && enemy.variant > 315
                            || this.isAtEdge(enemy, 2 * this.tileWidth)) {
                        enemy.loopAnim(3);
                        if (enemy.direction == 2 && enemy.x > enemy.targetX) {
                            this.moveSprite(enemy, 2, this.difficulty == 0 ? enemy.speed * 3 / 2 : 2 * enemy.speed);
                        } else if (enemy.direction == 5 && enemy.x < enemy.targetX) {
                            this.moveSprite(enemy, 5, this.difficulty == 0 ? enemy.speed * 3 / 2 : 2 * enemy.speed);
                        } else {
                            enemy.x = enemy.targetX;
                            // The drop grows each tick: y increases by 2 * timer * speed before
                            // timer is incremented, so with speed 3 and timer 0 the steps are 0,
                            // 6, 12, 18 pixels until hasLanded.
                            enemy.y += 2 * enemy.timer++ * enemy.speed;
                            if (this.hasLanded(enemy)) {
                                // Both branches land in status 60; only non-zero difficulty also
                                // starts a camera bounce, which status 60 ends.
                                if (this.difficulty == 0) {
                                    enemy.setStatus(60);
                                } else {
                                    enemy.setStatus(60);
                                    this.beginBounceCamera();
                                }
                            }
                        }
                    } else {
                        enemy.loopAnim(3);
                        short centerY = enemy.originY;
                        int radius = Math.abs(enemy.originY - enemy.targetY);
                        enemy.x = (short) ((enemy.direction == 2 ? enemy.originX - radius : enemy.originX + radius)
                                + radius * MathUtil.cos(enemy.variant) / 1000);
                        enemy.y = (short) (centerY - radius * MathUtil.sin(enemy.variant) / 1000);
                        // Away from difficulty 0 the arc turns faster: four times speed per tick
                        // instead of three.
                        if (this.difficulty == 0) {
                            enemy.variant += enemy.direction == 2 ? -3 * enemy.speed : 3 * enemy.speed;
                        } else {
                            enemy.variant += enemy.direction == 2 ? -4 * enemy.speed : 4 * enemy.speed;
                        }
                        enemy.variant %= 360;
                    }
                }
                if (enemy.status == 52) {
                    // Status 52 backs off at double speed up to range pixels from originX, as long
                    // as MathUtil.inRect accepts the position for the rectangle that starts two
                    // tiles in, is four tiles narrower than the map and spans its full height;
                    // otherwise it idles on animation 0.
                    if (Math.abs(enemy.originX - enemy.x) <= enemy.range
                            && MathUtil.inRect(enemy.x, enemy.y, 2 * this.tileWidth, 0,
                            this.mapCols * this.tileWidth - 4 * this.tileWidth, this.mapRows * this.tileHeight)) {
                        enemy.loopAnim(3);
                        this.moveSprite(enemy, this.oppositeDirection(enemy.direction), 2 * enemy.speed);
                    } else {
                        enemy.loopAnim(0);
                    }
                } else if (enemy.status == 53) {
                    // Status 53 idles until timer reaches 10, returning early each tick so the
                    // shared checks below do not run, and then re-centres through status 45.
                    enemy.loopAnim(0);
                    if (enemy.timer++ < 10) {
                        return;
                    }
                    enemy.setStatus(51);
                    enemy.status = 45;
                } else if (enemy.status == 54) {
                    // Status 54 is a plain pause that returns while waitTime counts down; on the
                    // tick it runs out, the shared checks for statuses 47 to 89 below choose what
                    // follows.
                    if (enemy.waitTime-- > 0) {
                        enemy.loopAnim(0);
                        return;
                    }
                } else if (enemy.status == 55) {
                    // Status 55 charges forward at three times speed for waitTime ticks, then
                    // fires a shot burst.
                    if (enemy.waitTime-- > 0) {
                        enemy.loopAnim(3);
                        this.moveSprite(enemy, enemy.direction, 3 * enemy.speed);
                    } else {
                        enemy.setStatus(51);
                    }
                }
                // Status 56 moves toward mid height and backwards, at the enemy's speed on each
                // axis, until it is within half a tile of mid height; there it idles on animation
                // 0.
                if (enemy.status == 56) {
                    if (this.isNear(enemy.y, this.mapRows * this.tileHeight / 2, this.tileHeight / 2)) {
                        enemy.loopAnim(0);
                    } else {
                        enemy.loopAnim(3);
                        this.moveSprite(enemy, enemy.y > this.mapRows * this.tileHeight / 2 + this.tileHeight / 2 ? 1 : 6, enemy.speed);
                        this.moveSprite(enemy, this.oppositeDirection(enemy.direction), enemy.speed);
                    }
                }
                // Statuses 57 and 58 go to the else-if branches below: the same move toward mid
                // height as 56, but forward and at twice speed.
                if (enemy.status != 58 && enemy.status != 57) {
                    if (enemy.status == 60) {
                        // Status 60 rests ten ticks after a landing, ends a bounce started at
                        // non-zero difficulty, and re-centres through status 45.
                        enemy.loopAnim(0);
                        if (enemy.timer++ < 10) {
                            return;
                        }
                        if (this.difficulty != 0) {
                            this.endBounceCamera();
                        }
                        enemy.setStatus(51);
                        enemy.status = 45;
                    } else if (enemy.status == 61) {
                        // Status 61 runs back at three times speed (difficulty 0) or four times
                        // until isAtEdge, then faces the player and drifts in status 57.
                        enemy.loopAnim(3);
                        if (this.isAtEdge(enemy, 2 * this.tileWidth)) {
                            this.faceTowardPlayer(enemy);
                            enemy.setStatus(57);
                            return;
                        }
                        this.moveSprite(enemy, enemy.direction, this.difficulty == 0 ? enemy.speed * 3 : 4 * enemy.speed);
                        return;
                    }
                } else if (this.isNear(enemy.y, this.mapRows * this.tileHeight / 2, this.tileHeight / 2)) {
                    enemy.loopAnim(0);
                } else {
                    enemy.loopAnim(3);
                    this.moveSprite(enemy, enemy.y > this.mapRows * this.tileHeight / 2 + this.tileHeight / 2 ? 1 : 6, 2 * enemy.speed);
                    this.moveSprite(enemy, enemy.direction, 2 * enemy.speed);
                }
                System.out.println("finalen.curStatus=" + enemy.status);
                // Shared checks for statuses 47 to 89. Reaching an edge forces the shot burst.
                // Statuses 49 to 61, except 54, keep running while animIndex is not 0. Otherwise,
                // at mid height with the enemy within four tiles of the player's x shifted 16
                // pixels by the player's direction, it goes to 48; any other status falls back to
                // the decision status 47.
                if (enemy.status >= 47 && enemy.status < 90) {
                    if (this.isAtEdge(enemy, 2 * this.tileWidth) && enemy.status != 51) {
                        this.faceTowardPlayer(enemy);
                        enemy.setStatus(51);
                        return;
                    }
                    if (enemy.status >= 49 && enemy.status <= 61 && enemy.status != 54 && enemy.animIndex != 0) {
                        break;
                    }
                    if (this.isNear(enemy.y, this.mapRows * this.tileHeight / 2, this.tileHeight / 2)
                            && this.isNear(this.player.x + (this.player.direction == 2 ? -16 : 16), enemy.x, 4 * this.tileWidth)) {
                        System.out.println("isjichusijichu");
                        // Statuses 48 to 51 and 59 keep running rather than being restarted at 48.
                        if (enemy.status >= 49 && enemy.status <= 51 || enemy.status == 59 || enemy.status == 48) {
                            break;
                        }
                        enemy.setStatus(48);
                        return;
                    }
                    if (enemy.status != 47) {
                        enemy.setStatus(47);
                        return;
                    }
                    break;
                }
                if (enemy.status == 90) {
                    // Status 90 plays animation 10, then starts dialog row 21 and turns both
                    // sprites to face each other. Status 91 holds that animation until paused
                    // clears, then sets status 4.
                    if (enemy.playAnim(10, 1, 1)) {
                        this.loadText(56 + GameData.dialogRanges[21][0], 56 + GameData.dialogRanges[21][1]);
                        enemy.setStatus(91);
                        this.player.setDirection(this.directionBetween(enemy.x, this.player.x));
                        this.faceTowardPlayer(enemy);
                        return;
                    }
                    break;
                }
                if (enemy.status == 91) {
                    enemy.holdAnim(10);
                    if (!this.paused) {
                        enemy.setStatus(4);
                    }
                }
                break;
            // Type 25 splits its behaviour at 70% of maxHp. Above it, the enemy walks in, uses
            // melee or ranged attacks, and jumps away when hit during a rest. Below it, the enemy
            // jumps toward the map centre and attacks from status 46.
            case 25:
                if (enemy.status <= 1) {
                    // Above 70% hp, statuses 0 and 1 approach. Within 105 pixels the enemy faces
                    // the player, and beyond 85 pixels a ranged attack 40 starts when attackNum
                    // lies in 5-14, 40-49, 60-69 or 80-89, which is 40 of the values 0 to 99.
                    if (enemy.hp >= enemy.maxHp * 70 / 100) {
                        if (this.isNear(enemy.x, this.player.x, 105)) {
                            this.faceTowardPlayer(enemy);
                            enemy.setStatus(1);
                            if (Math.abs(enemy.x - this.player.x) > 85) {
                                System.out.println("en.attNum=" + enemy.attackNum);
                                if (enemy.attackNum >= 5 && enemy.attackNum < 15 || enemy.attackNum >= 40 && enemy.attackNum < 50
                                        || enemy.attackNum >= 60 && enemy.attackNum < 70 || enemy.attackNum >= 80 && enemy.attackNum < 90) {
                                    enemy.setStatus(40);
                                }
                            }
                            // Within 68 pixels, rolls 0-5 start the melee status 41 (variant 1 for
                            // rolls 0-1, else 0), and rolls 6-9 the ranged attack.
                            if (this.isNear(enemy.x, this.player.x, 68)) {
                                int roll;
                                if ((roll = this.randomBelow(10)) < 6) {
                                    enemy.setStatus(41);
                                    enemy.variant = (byte) (roll < 2 ? 1 : 0);
                                    return;
                                }
                                enemy.setStatus(40);
                                return;
                            }
                            break;
                        }
                        this.faceTowardPlayer(enemy);
                        enemy.setStatus(1);
                        return;
                    }
                    // Below 70% hp, status 0 starts the jump of status 44, with velocityY set to
                    // the launch speed cursorX.
                    if (enemy.status == 0) {
                        this.faceTowardPlayer(enemy);
                        enemy.setStatus(44);
                        this.velocityY = this.cursorX;
                        return;
                    }
                    if (enemy.status == 1) {
                        // With nextStatus 45, status 1 waits until the enemy is within three tiles
                        // of x tileWidth (direction 2) or mapCols * tileWidth - tileWidth, then
                        // faces the player and idles in 46.
                        if (enemy.nextStatus == 45) {
                            if (this.isNear(enemy.x, enemy.direction == 2 ? this.tileWidth : this.mapCols * this.tileWidth - this.tileWidth,
                                    3 * this.tileWidth)) {
                                enemy.startAnim(0);
                                this.faceTowardPlayer(enemy);
                                enemy.setStatus(46);
                                return;
                            }
                            break;
                        }
                        if (this.isNear(enemy.x, this.player.x, 68)) {
                            enemy.setStatus(40);
                            return;
                        }
                        this.faceTowardPlayer(enemy);
                        enemy.setStatus(1);
                        return;
                    }
                    break;
                }
                if (enemy.status == 40) {
                    // Ranged status 40 plays animation 11, passing 12 at difficulty 0 or 7 as the
                    // last argument, then rests 15 ticks in 42. Each attack frame rolls
                    // randomBelow(5): 0-1 fire a frame set 2 shot, 2-3 a frame set 3 shot with
                    // damage 24, and 4 a frame set 19 shot.
                    if (enemy.playAnim(11, 2, this.difficulty == 0 ? 12 : 7)) {
                        enemy.setStatus(42);
                        enemy.waitTime = 15;
                    } else if (enemy.attackFrame != 0) {
                        int roll;
                        if ((roll = this.randomBelow(5)) <= 1) {
                            Sprite shot = new Sprite();
                            shot = null;
                            shot = createSprite(new short[]{5, (short) enemy.direction, 4,
                                    (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 25});
                            shot.frames = GameData.shotFrames[2];
                            shot.type = 2;
                            this.projectiles.addElement(shot);
                        } else if (roll <= 3) {
                            Sprite shot = new Sprite();
                            shot = null;
                            shot = createSprite(new short[]{5, (short) enemy.direction, 2,
                                    (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 15});
                            shot.frames = GameData.shotFrames[3];
                            shot.damage = 24;
                            shot.type = 3;
                            this.projectiles.addElement(shot);
                        } else {
                            Sprite shot = new Sprite();
                            shot = null;
                            shot = createSprite(new short[]{5, (short) enemy.direction, 0,
                                    (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 6});
                            shot.frames = GameData.shotFrames[19];
                            shot.type = 19;
                            this.projectiles.addElement(shot);
                        }
                    }
                    // At difficulty 0, guard is 2 from frame 0 through frame frameCount / 3.
                    if (this.difficulty == 0) {
                        enemy.guard = enemy.frame <= enemy.frameCount / 3 ? 2 : 0;
                        return;
                    }
                    break;
                }
                if (enemy.status == 41) {
                    // Melee status 41 waits on animation 0 until timer passes 8, then plays
                    // animation 8 (variant 0) or 5 and rests 4 ticks. At difficulty 0, guard is 3
                    // on frames 0 and 1.
                    if (enemy.timer++ > 8) {
                        if (enemy.playAnim(enemy.variant == 0 ? 8 : 5, 3, 1)) {
                            enemy.setStatus(42);
                            enemy.waitTime = 4;
                        }
                        if (this.difficulty == 0) {
                            enemy.guard = enemy.frame <= 1 ? 3 : 0;
                            return;
                        }
                        break;
                    }
                    enemy.loopAnim(0);
                    return;
                }
                if (enemy.status == 42) {
                    // savedHp is taken on the first tick (timer 0), so the end of the rest can
                    // tell whether the enemy was hit during it. The pose held is animation 4 when
                    // nextStatus is 41, otherwise 0.
                    if (enemy.timer == 0) {
                        enemy.savedHp = enemy.hp;
                    }
                    enemy.holdAnim(enemy.nextStatus == 41 ? 4 : 0);
                    if (enemy.timer++ >= enemy.waitTime) {
                        // Above 70% hp, a hit during the rest starts the jump-away of status 43,
                        // turning around unless isAtEdge within a tile turns it back. With no hit
                        // it returns to status 0 with a fresh attackNum. Below 70% it jumps toward
                        // the map centre in status 45, clearing gameOver for its one extra boost.
                        if (enemy.hp >= enemy.maxHp * 70 / 100) {
                            if (enemy.savedHp != enemy.hp) {
                                // hit during the pause: jump away
                                enemy.setStatus(43);
                                this.velocityY = this.cursorX;
                                this.turnAround(enemy);
                                if (this.isAtEdge(enemy, this.tileWidth)) {
                                    this.turnAround(enemy);
                                    return;
                                }
                                break;
                            }
                            enemy.setStatus(0);
                            enemy.attackNum = (byte) this.randomBelow(100);
                            return;
                        }
                        enemy.setDirection(this.directionBetween(this.mapCols * this.tileWidth / 2, enemy.x));
                        enemy.setStatus(45);
                        this.velocityY = this.cursorX;
                        this.gameOver = false;
                        return;
                    }
                    break;
                }
                if (enemy.status != 43 && enemy.status != 44 && enemy.status != 45) {
                    if (enemy.status == 46) {
                        enemy.loopAnim(0);
                        // Status 46 waits for the player within five tiles. Within 85 pixels,
                        // rolls 7-9 go to melee if the player is within 68 pixels, and otherwise
                        // keep waiting. All other cases start ranged status 47 with variant 1 on
                        // rolls 0-6, or 2.
                        if (this.isNear(enemy.x, this.player.x, 5 * this.tileWidth)) {
                            if (Math.abs(enemy.x - this.player.x) <= 85 && this.randomBelow(10) >= 7) {
                                if (this.isNear(enemy.x, this.player.x, 68)) {
                                    enemy.setStatus(41);
                                    return;
                                }
                                break;
                            }
                            enemy.setStatus(47);
                            enemy.variant = (byte) (this.randomBelow(10) < 7 ? 1 : 2);
                            return;
                        }
                        break;
                    }
                    if (enemy.status == 47) {
                        // Status 47 plays animation 11, passing variant and 8, then rests 5 ticks.
                        // Attack frames fire a frame set 3 shot on rolls 6-9 and a frame set 19
                        // shot otherwise.
                        if (enemy.playAnim(11, enemy.variant, 8)) {
                            enemy.setStatus(42);
                            enemy.waitTime = 5;
                            return;
                        }
                        if (enemy.attackFrame != 0) {
                            if (this.randomBelow(10) >= 6) {
                                Sprite shot = new Sprite();
                                shot = null;
                                shot = createSprite(new short[]{5, (short) enemy.direction, 2,
                                        (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 15});
                                shot.frames = GameData.shotFrames[3];
                                shot.damage = 24;
                                shot.type = 3;
                                this.projectiles.addElement(shot);
                                return;
                            }
                            Sprite shot = new Sprite();
                            shot = null;
                            shot = createSprite(new short[]{5, (short) enemy.direction, 0,
                                    (short) (enemy.x + enemy.fireOffsetX), (short) (enemy.y + enemy.fireOffsetY), 6});
                            shot.frames = GameData.shotFrames[19];
                            shot.type = 19;
                            this.projectiles.addElement(shot);
                            return;
                        }
                        break;
                    }
                    if (enemy.status == 48) {
                        // Status 48 rises and falls with the shared velocityY until collidesAhead
                        // succeeds. It then starts dialog row 16 in status 49, which waits for
                        // paused to clear and then sets status 13.
                        if (this.collidesAhead(enemy, enemy.direction)) {
                            enemy.startAnim(17);
                            this.loadText(56 + GameData.dialogRanges[16][0], 56 + GameData.dialogRanges[16][1]);
                            enemy.setStatus(49);
                            this.player.setDirection(this.directionBetween(enemy.x, this.player.x));
                            this.faceTowardPlayer(enemy);
                            return;
                        }
                        enemy.holdAnim(3);
                        enemy.y -= this.velocityY;
                        this.velocityY -= this.cursorY;
                        return;
                    }
                    if (enemy.status == 49) {
                        enemy.holdAnim(15);
                        if (!this.paused) {
                            enemy.setStatus(13);
                            return;
                        }
                    }
                    break;
                }
                // jumping states: move forward, apply vertical speed and gravity
                if (!this.checkHit(enemy, true, enemy.direction) && !this.isOutsideMap(enemy)) {
                    this.moveSprite(enemy, enemy.direction, 3 * enemy.speed / 2);
                }
                if (this.velocityY > 0) {
                    enemy.holdAnim(2);
                    // Status 45 gets one extra boost. On the tick velocityY equals cursorY, its
                    // last rising value, velocityY is raised to cursorX - cursorY and gameOver
                    // latches; with cursorX 12 and cursorY 2 the speed goes from 2 to 10.
                    if (enemy.status == 45 && !this.gameOver && this.velocityY == this.cursorY) {
                        this.gameOver = true;
                        this.velocityY = (byte) (this.cursorX - this.cursorY);
                        enemy.startAnim(2);
                    }
                } else {
                    enemy.holdAnim(3);
                    // Landing is only tested while velocityY is 0 or less: 43 returns to status 0,
                    // 44 and 45 to status 1, and a new attackNum is drawn.
                    if (this.collidesAhead(enemy, enemy.direction)) {
                        if (enemy.status == 43) {
                            enemy.setStatus(0);
                        } else if (enemy.status == 44) {
                            enemy.setStatus(1);
                        } else if (enemy.status == 45) {
                            enemy.setStatus(1);
                        }
                        enemy.attackNum = (byte) this.randomBelow(100);
                        return;
                    }
                }
                // Falling speed is capped at cursorX before y moves, so no jump tick moves down
                // more than cursorX pixels. Gravity is applied after the move, ready for the next
                // tick.
                if (this.velocityY < -this.cursorX) {
                    this.velocityY = (byte) -this.cursorX;
                }
                enemy.y -= this.velocityY;
                this.velocityY -= this.cursorY;
                return;
            default:
                break;
        }
    }
}
