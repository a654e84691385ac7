/*
 * Runs the level actors of a full-screen phone game and draws them with a camera offset.
 * updateActor advances one actor per call through a small state machine chosen by its kind. The
 * actor's state, timer, counter, limit and angle fields carry progress from one call to the next.
 * Some kinds read or change the player, the first entry of enemySprites, other members of the same
 * group, bulletList or actorSpawns. drawActors then renders the single actors first and every
 * group after them, so grouped actors are drawn on top.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Extends the Nokia full-screen canvas and implements Runnable; gameThread and running are the
 * thread fields it keeps for that.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Single actors, drawn before the groups; a kind 5 actor also looks up its linked actor here
     * by a 1-based index held in its angle.
     */
    private Vector actors;
    /**
     * Kind 17 actors append short arrays laid out as {type, 0, x, y} to this list.
     */
    private Vector bulletList;
    /**
     * Entry 0 is treated as the boss by kind 19, and kind 2 checks whether this list is empty
     * before reopening.
     */
    private Vector enemySprites;
    /**
     * Selects the row of actorSpawns written by kind 2; kind 2 only reopens by itself when this is
     * above 0.
     */
    private short currentLevel;
    Sprite player;
    private Sprite activeSpell;
    private byte difficulty;
    private byte backAvailable;
    /**
     * Kind 2 uses twice this value to stretch its detection box upward while deciding when to
     * close.
     */
    private short tileWidth;
    private short tileHeight;
    private boolean running;
    private Thread gameThread;
    private long lastFrameTime;
    private long frameTime;
    private int tickCounter;
    private short[][][] actorSpawns; // [level][actor][...]; index 5 keeps the actor's state
    private short hitboxX;
    private short hitboxY;
    private byte mode;
    private short popupHoldCount;
    private short popupCharCount;
    private short popupHoldTime;
    private boolean paused4;
    private byte armor;
    private byte homeY;
    /**
     * World coordinates minus cameraX3 and cameraY3 give screen coordinates, both for the chain
     * lines and for every render call.
     */
    public static int cameraX3;
    public static int cameraY3;
    private short bossCountdown;
    private byte level;
    private short popupY;
    private byte ammo2;
    /**
     * A Vector of Vectors of Sprite; each inner Vector is one group passed to updateActor with
     * each member's index.
     */
    private Vector actorGroups;
    private byte hintPage;
    private byte menuIndex2;
    private int elapsedTicks2;
    private String[] labels;
    private String[] popupLines;

    /*
     * Updates one actor of a group by its kind and state.
     * Returns true when the whole group was switched to a new state at once.
     */
    private boolean updateActor(Sprite sp, int idx, Vector group) {
        // Each kind has its own state machine; kind 9 and any other unlisted kind go to the
        // default branch and do nothing.
        switch (sp.kind) {
            case 0:
                    // Each active actor starts the next one of the group after a delay
                    if (sp.state > 0) {
                        // Math.min clamps the index, so the last member looks at itself; its own
                        // state is above 0 there, so the next.state == 0 test fails and the chain
                        // never wraps to member 0.
                        Sprite next = (Sprite)group.elementAt(Math.min(group.size() - 1, idx + 1));
                        // Here angle serves as a delay in ticks. With timer starting at 0 and
                        // angle 5, the check 6 > 5 first passes on the seventh call, because timer
                        // is raised after the test.
                        if (sp.timer > sp.angle && next.state == 0) {
                            next.setState(1);
                        }
                        sp.timer++;
                    }
                    switch (sp.state) {
                        case 0:
                            sp.setAnim(3);
                            return false;
                        case 1:
                            // Speed grows by 4 per tick up to 16 and is added before it grows, so
                            // from speed 0 the drops are 0, 4, 8, 12, 16, 16 and so on.
                            sp.y = (short)(sp.y + sp.speed);
                            sp.speed = (byte)Math.min(sp.speed + 4, 16);
                            // On collision, y is snapped to groundY minus height and the landed
                            // animation is set.
                            if (collideObjects(sp)) {
                                sp.setState(2);
                                sp.y = (short)(sp.groundY - sp.height);
                                sp.setAnim(6);
                            }
                            // Contact damage applies only while falling.
                            if (isTouchingHero(sp)) {
                                hurtPlayer(10, player.damage, player.knockback, false);
                            }
                            return false;
                        case 2:
                            sp.setAnim(6);
                            // Only the last member resets the group. When it lands, every member
                            // is moved to state 3 with timer 0, whatever state it was in, and true
                            // is returned.
                            if (idx == group.size() - 1) {
                                Object dummy = null;
                                for (int i = 0; i <= group.size() - 1; i++) {
                                    Sprite item = (Sprite)group.elementAt(i);
                                    item.setState(3);
                                    item.timer = 0;
                                }
                                return true;
                            }
                            return false;
                        case 3:
                            // Clearing timer each tick means the stagger restarts from 0 once the
                            // member is active again.
                            sp.timer = 0;
                            sp.setAnim(3);
                            // y is raised by 1 per tick while it is below groundY; a y already at
                            // or past groundY is set to groundY at once, and speed is cleared for
                            // the next fall.
                            if (sp.y < sp.groundY) {
                                sp.y++;
                                return false;
                            }
                            sp.y = sp.groundY;
                            sp.speed = 0;
                            // Kind 0 has no self-start in this branch, so member 0 stays idle
                            // until its state is set from outside.
                            sp.setState(0);
                            return false;
                    }
                    return false;
            case 1:
                    if (sp.state > 0) {
                        Sprite next = (Sprite)group.elementAt(Math.min(group.size() - 1, idx + 1));
                        if (sp.timer > sp.angle && next.state == 0) {
                            next.setState(1);
                        }
                        sp.timer++;
                    }
                    switch (sp.state) {
                        case 0:
                            sp.setAnim(7);
                            // First item in group starts the descent
                            if (idx == 0) {
                                sp.setState(1);
                            }
                            return false;
                        case 1:
                            sp.y = (short)(sp.y + sp.speed);
                            // Same fall as kind 0, but speed is capped at 12.
                            sp.speed = (byte)Math.min(sp.speed + 4, 12);
                            if (collideObjects(sp)) {
                                sp.setState(2);
                                sp.y = (short)(sp.groundY - sp.height);
                                sp.setAnim(6);
                            }
                            if (isTouchingHero(sp)) {
                                hurtPlayer(10, player.damage, player.knockback, false);
                            }
                            return false;
                        case 2:
                            sp.setAnim(6);
                            if (idx == group.size() - 1) {
                                Object dummy = null;
                                for (int i = 0; i <= group.size() - 1; i++) {
                                    Sprite item = (Sprite)group.elementAt(i);
                                    item.setState(3);
                                    item.timer = 0;
                                }
                                return true;
                            }
                            return false;
                        case 3:
                            sp.timer = 0;
                            sp.setAnim(7);
                            if (sp.y < sp.groundY) {
                                // Returns in steps of 4 and can pass groundY. For example, from
                                // groundY - 6 it goes to groundY - 2, then to groundY + 2, and on
                                // the next tick it is set to groundY.
                                sp.y = (short)(sp.y + 4);
                                return false;
                            }
                            sp.y = sp.groundY;
                            sp.speed = 0;
                            sp.setState(0);
                            return false;
                    }
                    return false;
            case 2:
                    if (sp.state == 0) {
                        // State 0 waits until the player's position point lies inside the actor's
                        // box, which is shifted by offsetX and offsetY.
                        if (ImageUtil.intersects(player.x, player.y, sp.x + sp.offsetX, sp.y + sp.offsetY, sp.boxWidth, sp.boxHeight)) {
                            sp.state = 1;
                        }
                    } else if (sp.state == 1) {
                        // The sequence started by advance(1, 1, 1) must report completion before
                        // the actor counts as fully open in state 2.
                        if (sp.advance(1, 1, 1)) {
                            sp.state = 2;
                        }
                    } else if (sp.state == 2) {
                        sp.setAnim(2);
                        // Closing needs both a negative vy and the player outside a box that
                        // reaches 2 * tileWidth higher than the normal one.
                        if (sp.vy < 0 && !ImageUtil.intersects(player.x, player.y, sp.x + sp.offsetX, sp.y + sp.offsetY - 2 * tileWidth, sp.boxWidth, sp.boxHeight + 2 * tileWidth)) {
                            sp.state = 3;
                        }
                    } else if (sp.state == 3 && sp.advance(2, 0, 0)) {
                        sp.state = 4;
                    }
                    // This is a plain if, not part of the else-if chain, so an actor that reaches
                    // state 4 in this call runs the state 4 logic at once.
                    if (sp.state == 4) {
                        sp.setAnim(0);
                        if (sp.vy >= 0) {
                            // With vy not negative, it reopens only on a level above 0 once
                            // enemySprites is empty; otherwise it goes back to idle when the
                            // player leaves the box.
                            if (currentLevel > 0 && enemySprites.size() == 0) {
                                sp.state = 1;
                            }
                        } else if (!ImageUtil.intersects(player.x, player.y, sp.x + sp.offsetX, sp.y + sp.offsetY, sp.boxWidth, sp.boxHeight)) {
                            sp.state = 0;
                        }
                    }
                    // Remember the state for this level
                    actorSpawns[currentLevel][idx][5] = (short)sp.state;
                    return false;
            case 3:
                    // Contact damage is checked before the paused4 test, so it still applies while
                    // paused4 holds the animation.
                    if (isTouchingHero(sp)) {
                        hurtPlayer(10, player.damage, player.knockback, false);
                    }
                    if (paused4) {
                        return false;
                    }
                    // States can change several times in one call: state 0 becomes 1 and the state
                    // 1 block runs in the same call.
                    if (sp.state == 0) {
                        sp.setAnim(8);
                        sp.setState(1);
                    }
                    if (sp.state == 1) {
                        sp.counter++;
                        // Counter goes up each tick, and advance only starts once counter passes
                        // limit, so limit acts as a start delay.
                        if (sp.counter > sp.limit) {
                            if (sp.advance(10, 1, 1)) {
                                sp.setState(2);
                            }
                        }
                    }
                    if (sp.state == 2) {
                        sp.setAnim(11);
                        // The reverse sweep gives member i a limit of angle * (size - 1 - i). With
                        // 3 members and angle 4, the limits are 8, 4 and 0, so the last member
                        // moves first.
                        if (idx == group.size() - 1) { // last in list
                            Object dummy = null;
                            for (int i = 0; i <= group.size() - 1; i++) {
                                Sprite sSp = (Sprite)group.elementAt(i);
                                sSp.limit = (short)(sSp.angle * (group.size() - 1 - i));
                                sSp.setState(3);
                            }
                            return true;
                        }
                    }
                    if (sp.state == 3) {
                        sp.counter++;
                        if (sp.counter > sp.limit) {
                            if (sp.advance(9, 1, 1)) {
                                sp.setState(4);
                            }
                        }
                    }
                    if (sp.state == 4) {
                        sp.setAnim(8);
                        // Member 0 restarts the forward sweep with limit angle * i, giving 0, 4
                        // and 8 for the same group, so member 0 moves first.
                        if (idx == 0) {
                            Object dummy = null;
                            for (int i = 0; i <= group.size() - 1; i++) {
                                Sprite sSp = (Sprite)group.elementAt(i);
                                sSp.limit = (short)(sSp.angle * i);
                                sSp.setState(1);
                            }
                            return true;
                        }
                    }
                    return false;
            case 4:
                    if (isTouchingHero(sp)) {
                        hurtPlayer(10, player.damage, player.knockback, false);
                    }
                    // Odd and even members of the group animate in opposite order
                    if (sp.state == 0 && sp.advance(idx % 2 == 0 ? 0 : 1, 1, 1)) {
                        sp.setState(1);
                    }
                    // The test uses counter before it is increased. With counter starting at 0 and
                    // angle 3, the switch happens on the fifth call, when 4 > 3.
                    if (sp.state == 1 && sp.counter++ > sp.angle) {
                        sp.setState(2);
                    }
                    if (sp.state == 2 && sp.advance(idx % 2 == 0 ? 1 : 0, 1, 1)) {
                        sp.setState(3);
                    }
                    if (sp.state == 3 && sp.counter++ > sp.angle) {
                        sp.setState(0);
                    }
                    return false;
            case 5:
                    if (isTouchingHero(sp)) {
                        hurtPlayer(10, player.damage, player.knockback, false);
                    }
                    // States 0, 1, 4 and 5 only choose frames; no transition out of them is made
                    // in this branch.
                    if (sp.state == 0 || sp.state == 5) {
                        sp.setAnim(2);
                    }
                    if (sp.state == 1 || sp.state == 4) {
                        sp.setAnim(12);
                    }
                    if (sp.state == 2) {
                        // During states 2 and 3 the camera follows the actor, and it is released
                        // through clearCameraMode when the sequence finishes.
                        setCameraTarget(sp.x, sp.y, 10, 10);
                        if (sp.advance(0, 1, 1)) {
                            sp.setState(4);
                            clearCameraMode();
                        }
                    }
                    if (sp.state == 3) {
                        setCameraTarget(sp.x, sp.y, 10, 10);
                        if (sp.advance(1, 1, 1)) {
                            sp.setState(5);
                            clearCameraMode();
                        }
                        // Push the linked actor up while it stands on the group
                        if (sp.angle > 0 && actors.size() > sp.angle - 1 && idx == 0) {
                            Sprite psp = (Sprite)actors.elementAt(sp.angle - 1);
                            // The test point is the horizontal centre of the linked actor's box, 4
                            // above its y. The box has a width of group.size() * halfWidth, ends
                            // at sp.x + halfWidth and spans sp.height above sp.y, and the linked
                            // actor is raised 1 per tick while inside it.
                            if (ImageUtil.intersects(psp.x + psp.offsetX + psp.boxWidth / 2, psp.y - 4, sp.x + sp.halfWidth - (group.size() * sp.halfWidth), sp.y - sp.height, group.size() * sp.halfWidth, sp.height)) {
                                psp.y--;
                            }
                        }
                    }
                    return false;
            case 6:
            case 7:
                    if (sp.state == 0) {
                        sp.setAnim(sp.kind == 6 ? 4 : 5);
                        // Only kind 6 triggers by itself, when the player is inside a box 2 *
                        // halfWidth wide centred on x, reaching height above y; kind 7 waits in
                        // state 0 until something else sets its state.
                        if (sp.kind == 6 && ImageUtil.intersects(player.x, player.y, sp.x - sp.halfWidth, sp.y - sp.height, 2 * sp.halfWidth, sp.height)) {
                            sp.setState(1);
                        }
                        return false;
                    }
                    if (sp.state == 1) {
                        if (sp.advance(sp.kind == 6 ? 0 : 1, 1, 1)) {
                            sp.setState(2);
                        }
                        // While kind 6 plays, the player is kept in state 0 and pinned to sp.y -
                        // height + landOffset.
                        if (sp.kind == 6) {
                            player.setState(0);
                            player.y = (short)(sp.y - sp.height + sp.landOffset);
                        }
                        return false;
                    }
                    if (sp.state == 2) {
                        // The player is released to state 0 unless already in state 1. Then
                        // upgradeObjects(5, idx) runs once, because the actor moves to state 3
                        // right away.
                        if (player.state != 1) {
                            player.setState(0);
                        }
                        sp.setAnim(sp.kind == 6 ? 2 : 3);
                        upgradeObjects(5, idx);
                        sp.setState(3);
                        return false;
                    }
                    if (sp.state == 3) {
                        sp.setAnim(sp.kind == 6 ? 2 : 3);
                    }
                    return false;
            case 8:
                    if (sp.state == 0) {
                        sp.setFrame(0);
                        return false;
                    }
                    // State 1 plays one sequence and then falls back to the idle frame.
                    if (sp.state == 1 && sp.advance(1, 1, 1)) {
                        sp.setState(0);
                    }
                    return false;
            case 10:
                    // The displayed frame index equals the state value.
                    sp.setFrame(sp.state);
                    return false;
            case 11:
                    {
                        // The knockback depends on the state: state 0 and any state other than 1
                        // and 2 use the player's own, state 1 uses 5 and state 2 uses 2.
                        byte knockback = player.knockback;
                        if (sp.state == 0) {
                            sp.setFrame(2);
                        } else if (sp.state == 1) {
                            sp.setFrame(5);
                            knockback = 5;
                        } else if (sp.state == 2) {
                            sp.setFrame(4);
                            knockback = 2;
                        }
                        if (isTouchingHero(sp)) {
                            hurtPlayer(10, player.damage, knockback, false);
                        }
                        return false;
                    }
            case 12:
                    // Swings on a radius of 125 around its origin between 230 and 310 degrees
                    sp.setFrame(0);
                    // The trig results are divided by 1000. With values scaled by 1000, angle 270
                    // gives x = originX and y = groundY + 125, the middle of the swing.
                    sp.x = (short)(sp.originX + 125 * ImageUtil.cos(sp.angle) / 1000);
                    sp.y = (short)(sp.groundY - 125 * ImageUtil.sin(sp.angle) / 1000);
                    if (sp.state == 0) {
                        sp.angle -= sp.angleStep;
                        // Moving down from 310, angleStep grows by 3 up to speed until 270 and
                        // then shrinks by 3 to no less than 3. Turning happens once the angle
                        // passes the limit, so it can overshoot 230 or 310 by up to one step.
                        if (sp.angle > 270) {
                            sp.angleStep = (byte)Math.min(sp.speed, sp.angleStep + 3);
                        } else {
                            sp.angleStep = (byte)Math.max(3, sp.angleStep - 3);
                        }
                        if (sp.angle < 230) {
                            sp.state = 1;
                            sp.angleStep = 0;
                        }
                        return false;
                    }
                    if (sp.state == 1) {
                        sp.angle += sp.angleStep;
                        if (sp.angle < 270) {
                            sp.angleStep = (byte)Math.min(sp.speed, sp.angleStep + 3);
                        } else {
                            sp.angleStep = (byte)Math.max(3, sp.angleStep - 3);
                        }
                        if (sp.angle > 310) {
                            sp.state = 0;
                            sp.angleStep = 0;
                        }
                    }
                    return false;
            case 13:
                    if (isTouchingHero(sp)) {
                        // Unlike the other hazards, this one passes true as the last argument to
                        // hurtPlayer.
                        hurtPlayer(10, player.damage, player.knockback, true);
                    }
                    sp.setFrame(0);
                    // A shorter swing of radius 72 with steps of 6; the smallest step is 3 on the
                    // way down and 5 on the way back.
                    sp.x = (short)(sp.originX + 72 * ImageUtil.cos(sp.angle) / 1000);
                    sp.y = (short)(sp.groundY - 72 * ImageUtil.sin(sp.angle) / 1000);
                    if (sp.state == 0) {
                        sp.angle -= sp.angleStep;
                        if (sp.angle > 270) {
                            sp.angleStep = (byte)Math.min(sp.speed, sp.angleStep + 6);
                        } else {
                            sp.angleStep = (byte)Math.max(3, sp.angleStep - 6);
                        }
                        if (sp.angle < 230) {
                            sp.state = 1;
                            sp.angleStep = 0;
                        }
                        return false;
                    }
                    if (sp.state == 1) {
                        sp.angle += sp.angleStep;
                        if (sp.angle < 270) {
                            sp.angleStep = (byte)Math.min(sp.speed, sp.angleStep + 6);
                        } else {
                            sp.angleStep = (byte)Math.max(5, sp.angleStep - 6);
                        }
                        if (sp.angle > 310) {
                            sp.state = 0;
                            sp.angleStep = 0;
                        }
                    }
                    return false;
            case 14:
                    sp.setFrame(0);
                    sp.hold = 2;
                    return false;
            case 15:
                    if (isTouchingHero(sp)) {
                        hurtPlayer(10, player.damage, player.knockback, true);
                    }
                    sp.setFrame(1);
                    // Circles around its origin
                    sp.x = (short)(sp.originX + 66 * ImageUtil.cos(sp.angle) / 1000);
                    // This adds the sine where kinds 12 and 13 subtract it. The modulo keeps the
                    // sign of Java's %, so a negative angleStep leaves angle between -359 and 0.
                    sp.y = (short)(sp.groundY + 66 * ImageUtil.sin(sp.angle) / 1000);
                    sp.angle += sp.angleStep;
                    sp.angle = sp.angle % 360;
                    return false;
            case 16:
                    sp.setAnim(0);
                    return false;
            case 17:
                    if (sp.state == 0) {
                        sp.setFrame(0);
                        sp.hold = 1;
                        return false;
                    }
                    if (sp.state == 1) {
                        sp.setFrame(1);
                        // Fires only when no activeSpell is set. If randomBelow(10) yields 0 to 9,
                        // types 20, 21 and 23 come up 4, 3 and 3 times in ten.
                        if (activeSpell == null) {
                            int iachoice = randomBelow(10);
                            bulletList.addElement(new short[]{(short)(iachoice < 4 ? 20 : iachoice < 7 ? 21 : 23), 0, sp.x, sp.y});
                            sp.state = 2;
                            // Returns true after adding one bullet, without touching other group
                            // members.
                            return true;
                        }
                        return false;
                    }
                    if (sp.state == 2) {
                        sp.setFrame(1);
                    }
                    return false;
            case 18:
                    if (sp.state == 0) {
                        sp.setFrame(0);
                    }
                    return false;
            case 19:
                    Sprite boss = null;
                    // With no enemies the state is forced to 0, which keeps state 1 from using the
                    // null boss.
                    if (enemySprites.size() > 0) {
                        boss = (Sprite)enemySprites.elementAt(0);
                    } else {
                        sp.state = 0;
                    }
                    if (sp.state == 0) {
                        sp.setAnim(0);
                        return false;
                    }
                    if (sp.state == 1) {
                        // Carries the first enemy along
                        boss.x = (short)sp.x;
                        boss.y = (short)sp.y;
                        if (sp.advance(1, 1, 1)) {
                            sp.setState(3);
                            // When the carry sequence ends, the boss is moved to state 41 unless
                            // it is in state 4.
                            if (boss.state != 4) {
                                boss.setState(41);
                            }
                        }
                        return false;
                    }
                    if (sp.state == 2) {
                        if (sp.advance(2, 1, 1)) {
                            sp.setState(0);
                        }
                        return false;
                    }
                    if (sp.state == 3) {
                        sp.setAnim(3);
                    }
                    return false;

            default:
                return false;
        }

    }



        // ── Rendering ─────────────────────────────────────────────────────
        /* Draws the single actors and then every actor group. */
        private void drawActors(Graphics g) {
            // Only kinds 12, 13 and 19 get special handling here; every other kind goes straight
            // to render.
            Sprite s = null;

            if (actors != null && actors.size() > 0) {
                for (int i = 0; i < actors.size(); i++) {
                    s = (Sprite)actors.elementAt(i);
                    if (s.kind == 12 || s.kind == 13) {
                        // Draw the chain from the origin to the actor
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0xffffff);
                        g.drawLine(s.originX - cameraX3, s.groundY - cameraY3, s.x - cameraX3, s.y - cameraY3);
                        g.setColor(0xa9a8a8);
                        g.drawLine(s.originX - cameraX3 + 1, s.groundY - cameraY3, s.x - cameraX3 + 1, s.y - cameraY3);
                        g.drawLine(s.originX - cameraX3 - 1, s.groundY - cameraY3, s.x - cameraX3 - 1, s.y - cameraY3);
                    } else if (s.kind == 19) {
                        // Kind 19 actors are never drawn in this loop.
                        continue;
                    }
                    // The chain is drawn first, so the actor's image covers its end of the line.
                    s.render(cameraX3, cameraY3);
                }
            }

            // Groups are drawn after the single actors, so their members appear over them.
            if (actorGroups != null && actorGroups.size() > 0) {
                s = null;
                for (int gn = 0; gn < actorGroups.size(); gn++) {
                    Vector actors2 = (Vector)actorGroups.elementAt(gn);
                    for (int i = 0; i < actors2.size(); i++) {
                        s = (Sprite)actors2.elementAt(i);
                        s.render(cameraX3, cameraY3);
                    }
                }
            }

        }

}
