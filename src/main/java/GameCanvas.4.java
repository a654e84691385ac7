/*
 * Key handling and painting for a full-screen MIDP canvas, both dispatched on the same `screen`
 * id. `handleKeyPressed` reads the boolean press flags and applies them in a fixed order. Paging
 * text comes first, and a running cutscene blocks input next. After that, gameplay (100) changes
 * the player sprite's state, direction, jumps and weapon, while the teleport list (101) moves a
 * cursor and asks for confirmation. `paintScreen` draws the matching view: a splash with text, the
 * tile map with its sprites and HUD, menus, a curtain that reveals a message, or the scrolling
 * intro. `switchScreen` sets `screen` to -1, which makes both methods do nothing until `screen` is
 * given a value again.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements `Runnable`, so an instance can be run on a thread. The fields below hold all the
 * state shared by input handling and painting.
 */
public final class GameCanvas
extends FullCanvas
implements Runnable {
    private int pendingValue;
    /**
     * When it is zero while the 125/126 curtain is fully open, the message lines are cleared and
     * the curtain starts closing.
     */
    short messageTimer;
    /**
     * Counts fire presses within the current text line. Once it passes `textStepCount`, `textLine`
     * advances and this resets to 0.
     */
    private byte textStep;
    private byte textStepCount;
    /**
     * Index into `textLines`. Reaching the array length ends the paging and resumes normal input.
     */
    private byte textLine;
    private String[] textLines;
    private String[] altTextLines;
    /**
     * While true, every key is consumed by the paging code and the gameplay soft-key icons are not
     * drawn.
     */
    private boolean textScrolling;
    /**
     * Fire presses to swallow before the next advance. It is set to 1 after each advance, so only
     * every second press advances the text.
     */
    private byte textDelay;
    private short textX;
    private short textY;
    private short textWidth;
    private byte textFlags;
    private short textHeight;
    private int frameCount;
    private long startTime;
    private long elapsedTime;
    /**
     * Set to 15 by `switchScreen` and to 16 when the in-game menu opens.
     */
    byte gameState;
    private byte stateFlag;
    /**
     * Holds the state that was active before the menu opened.
     */
    private byte previousGameState;
    /**
     * Selects the branch in both input and paint. A value of -1 means no screen.
     */
    private byte screen;
    private byte nextScreen;
    private byte menuMode;
    private byte menuItemCount;
    private Image[] introImages;
    private byte introState;
    /**
     * Grows by 1 per intro frame. The sky offset and the logo position are derived from it.
     */
    private short introScroll;
    /**
     * Horizontal drift of the intro cloud strips. It wraps back to 0 once below -240.
     */
    private short cloudOffset;
    /**
     * Base y of all cloud strips. It grows by 1 per intro frame, so the strips sink slowly.
     */
    private short introBaseY;
    private short cloudSpeed;
    /**
     * Index 6 is drawn as the rising popup over the player, and index 2 is the bottom-left
     * soft-key icon.
     */
    Image[] hudImages;
    private byte menuTarget;
    private byte menuCursor;
    private byte menuScroll;
    private Image[] titleImages;
    private Image[] iconImages;
    Sprite player;
    /**
     * A second jump is allowed only while `doubleJumped` is false. Every jump from the ground
     * clears that flag.
     */
    private boolean canDoubleJump;
    private boolean doubleJumped;
    private boolean dashEnabled;
    private byte jumpPower;
    /**
     * Subtracted from `jumpPower` for the second jump. With power 12 and penalty 4, the double
     * jump starts at 8.
     */
    private byte doubleJumpPenalty;
    /**
     * 2 comes from left keys and 5 from right keys, 1 from up and 6 from down. It becomes -1 after
     * a turn is refused.
     */
    private byte moveDirection;
    private boolean jumpMoving;
    /**
     * 0 when attack was pressed in the air, 1 when special was pressed.
     */
    private byte airAttackType;
    private byte comboCount;
    /**
     * If more than 400 has passed since this time, as measured by `now()`, the combo count
     * restarts at 0.
     */
    private long lastAttackTime;
    private byte weaponIndex;
    private byte currentWeapon;
    /**
     * Weapon slots in order. Cycling moves to the next slot only while that slot is positive,
     * otherwise it returns to slot 0.
     */
    private byte[] weapons;
    private boolean attackLocked;
    /**
     * Divisors for the camera-to-tile conversion, so a zero here would throw.
     */
    private short tileWidth;
    private short tileHeight;
    /**
     * Toggled by the back key. While true, gameplay input stops after the toggle and the menu is
     * painted instead of the map.
     */
    private boolean overlayVisible;
    private Font font;
    private boolean popupActive;
    private short popupRise;
    /**
     * Added to `popupRise` while positive and reduced by 2 each frame. The popup ends once this
     * drops below -8.
     */
    private short popupSpeed;
    /**
     * While positive, the player is hidden on every third frame.
     */
    private int hurtTimer;
    private boolean textPending;
    /**
     * A value of 0 or more means a cutscene is running. Input is then ignored and `cutsceneActors`
     * are drawn.
     */
    private int cutsceneIndex;
    private Vector cutsceneActors;
    private boolean keyHintActive;
    private int[] keyHintKeys;
    private int keyHintId;
    /**
     * One row per level. Column 4 equal to 1 makes that level a valid teleport destination.
     */
    private short[][] levelInfo;
    private short currentLevel;
    private byte[] teleportTargets;
    private byte teleportCursor;
    /**
     * Half-height of the band revealed around y 160. At 160 the band covers all 320 pixels.
     */
    int curtainHeight;
    /**
     * Current key state read by `handleKeyPressed`. The diagonal flags count toward horizontal
     * movement and also trigger diagonal jumps and dashes.
     */
    boolean upPressed;
    boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean menuPressed;
    private boolean attackPressed;
    private boolean firePressed;
    private boolean switchPressed;
    private boolean specialPressed;
    private boolean backPressed;
    private boolean upLeftPressed;
    private boolean upRightPressed;
    private boolean downLeftPressed;
    private boolean downRightPressed;
    private int frameDelay;
    private short mapCols;
    private short mapRows;
    /**
     * Tile value 0 is empty. Values up to `tilesetColumns` pick a frame directly, and larger
     * values pick the frame drawn by the `GfxUtil` path.
     */
    private byte[][] foregroundTiles;
    private byte[][] backgroundTiles;
    private Image foregroundTileset;
    private Image[] backgroundTileset;
    /**
     * World-to-screen offset subtracted from every map and sprite coordinate when drawing.
     */
    public static int cameraX;
    public static int cameraY;
    private int tilesetColumns;
    private int tickCount;

    /**
     * `keyCode` is used only to close a key hint. Everything else is decided by the press flags,
     * checked in priority order, and most branches return after the first action taken.
     */
    private void handleKeyPressed(int keyCode) {
        if (screen != -1) {
            if (textScrolling) {
                if (firePressed) {
                    GameCanvas canvas = this;
                    // Trace with `textDelay` 0. The first press advances and sets `textDelay` to
                    // 1. The second press only decrements it to 0 and requests a repaint. The
                    // third press advances again.
                    if (textDelay <= 0) {
                        canvas.textStep++;
                        canvas.frameDelay = 0;
                        canvas.textDelay = 1;
                        // With `textStepCount` 2, steps 0, 1 and 2 stay on one line, and the press
                        // that would make the step 3 moves to the next line.
                        if (canvas.textStep > canvas.textStepCount) {
                            canvas.textLine++;
                            canvas.textStep = 0;
                        }
                        // `textLines` must be non-null here. Clearing all three fields ends
                        // paging, and gameplay input resumes on the next press.
                        if (canvas.textLine >= canvas.textLines.length) {
                            canvas.textLines = null;
                            canvas.textScrolling = false;
                            canvas.textPending = false;
                            return;
                        }
                    } else {
                        if (canvas.textLines != null) {
                            canvas.frameDelay = 1000;
                            canvas.repaint();
                        }
                        canvas.textDelay--;
                    }
                }
                // Keys other than fire are consumed here too, so nothing below runs while text is
                // paging.
                return;
            }
            // Input is ignored while a cutscene runs
            if (cutsceneIndex >= 0) {
                return;
            }
            switch (screen) {
                case 100:
                    // Opening the menu resets its cursor and scroll and saves the current
                    // `gameState` for the way back.
                    if (menuPressed) {
                        menuCursor = 0;
                        menuScroll = 0;
                        menuMode = 1;
                        menuItemCount = 3;
                        previousGameState = gameState;
                        gameState = 16;
                        return;
                    }
                    if (backPressed) {
                        overlayVisible = !overlayVisible;
                    }
                    if (overlayVisible) {
                        return;
                    }
                    // A hint waiting for one of its keys is closed by that key
                    if (keyHintActive && keyHintId != 13 && keyHintKeys != null) {
                        for (int i = 0; i < keyHintKeys.length; i++) {
                            if (keyCode == keyHintKeys[i]) {
                                keyHintActive = false;
                                keyHintKeys = null;
                                keyHintId = -1;
                                break;
                            }
                        }
                    }
                    // Checks run in order and later ones overwrite earlier ones. With up-left
                    // held, the direction ends as 1, not 2.
                    if (leftPressed || upLeftPressed || downLeftPressed) {
                        moveDirection = 2;
                    }
                    if (rightPressed || upRightPressed || downRightPressed) {
                        moveDirection = 5;
                    }
                    if (upPressed) {
                        jumpMoving = false;
                        moveDirection = 1;
                    }
                    if (downPressed) {
                        moveDirection = 6;
                    }
                    if (switchPressed) {
                        GameCanvas canvas = this;
                        // With weapons {3, 7, 0}, index 0 goes to 1 (7 > 0). From 1 it wraps to 0
                        // because slot 2 is 0. An empty first slot or a null array sets the
                        // current weapon to 0.
                        if (weapons != null && canvas.weapons[0] > 0) {
                            if (canvas.weaponIndex + 1 < canvas.weapons.length && canvas.weapons[canvas.weaponIndex + 1] > 0) {
                                canvas.weaponIndex++;
                            } else {
                                canvas.weaponIndex = 0;
                            }
                            canvas.currentWeapon = canvas.weapons[canvas.weaponIndex];
                        } else {
                            canvas.currentWeapon = 0;
                        }
                    }
                    // State 5 is entered by pressing down while standing. Inside it, up leaves to
                    // state 0, attack uses state 7 and special uses state 9, and the method
                    // returns without any walking.
                    if (player.state == 5) {
                        if (upPressed) {
                            player.setState(0);
                        }
                        if (attackPressed && !attackLocked) {
                            Object target = null;
                            long elapsed = 0L;
                            Object source = null;
                            if (now() - lastAttackTime > 400L) {
                                comboCount = 0;
                            }
                            player.setState(7);
                        }
                        if (specialPressed && !attackLocked) {
                            player.setState(9);
                        }
                        // A dash faces the diagonal's side and switches to state 10. It needs
                        // `dashEnabled`.
                        if (dashEnabled && (downLeftPressed || downRightPressed)) {
                            player.setDirection(downLeftPressed ? 2 : 5);
                            player.setState(10);
                        }
                        return;
                    }
                    // In states 2 and 3, an up key triggers at most one extra jump at reduced
                    // power. `jumpMoving` stays true only when that jump was diagonal.
                    if (player.state == 2 || player.state == 3) {
                        if ((upPressed || upLeftPressed || upRightPressed) && canDoubleJump && !doubleJumped) {
                            player.setFrame(4);
                            player.setState(2);
                            startJump(jumpPower - doubleJumpPenalty);
                            doubleJumped = true;
                            if (!upLeftPressed && !upRightPressed) {
                                jumpMoving = false;
                                return;
                            }
                            jumpMoving = true;
                            return;
                        }
                        if (attackPressed) {
                            airAttackType = 0;
                        } else if (specialPressed) {
                            airAttackType = 1;
                        }
                    }
                    if (player.state == 3) {
                        if (attackPressed) {
                            airAttackType = 0;
                        } else if (specialPressed) {
                            airAttackType = 1;
                        }
                    }
                    // Only states 0, 1, 12 and 14 go on to the ground actions below.
                    if (player.state > 1 && player.state != 12 && player.state != 14) {
                        return;
                    }
                    // Without plain left or right, the order of precedence is up jump, down,
                    // attack, special, dash, then diagonal jump.
                    if (!leftPressed && !rightPressed) {
                        if (upPressed) {
                            player.setState(2);
                            startJump(jumpPower);
                            doubleJumped = false;
                            return;
                        }
                        if (downPressed) {
                            player.setState(5);
                            return;
                        }
                        if (attackPressed && !attackLocked) {
                            Object target = null;
                            long elapsed = 0L;
                            Object source = null;
                            if (now() - lastAttackTime > 400L) {
                                comboCount = 0;
                            }
                            player.setState(6);
                            return;
                        }
                        if (specialPressed && !attackLocked) {
                            player.setState(8);
                            return;
                        }
                        if (!upLeftPressed && !upRightPressed) {
                            if (dashEnabled && (downLeftPressed || downRightPressed)) {
                                player.setDirection(downLeftPressed ? 2 : 5);
                                player.setState(10);
                                return;
                            }
                            // Leaves the switch and ends the method with no movement.
                            break;
                        }
                        jumpMoving = true;
                        player.setState(2);
                        startJump(jumpPower);
                        doubleJumped = false;
                        return;
                    }
                    // Probe one step ahead; a blocked turn while standing is undone
                    player.x = (short) (moveDirection == 2 ? player.x - player.halfWidth - player.speed : player.x + player.halfWidth + player.speed);
                    // `canTurn` sees x shifted by half-width plus speed toward the new direction.
                    // With x 100, half-width 8, speed 3 moving left, it probes 89. Both branches
                    // restore x to 100 afterwards. Level 7 skips the check.
                    if (player.state == 0 && moveDirection != player.direction && !canTurn(player) && currentLevel != 7) {
                        player.x = (short) (moveDirection == 2 ? player.x + player.halfWidth + player.speed : player.x - player.halfWidth - player.speed);
                        moveDirection = -1;
                    } else {
                        player.setState(1);
                        player.x = (short) (moveDirection == 2 ? player.x + player.halfWidth + player.speed : player.x - player.halfWidth - player.speed);
                    }
                    // This point is reached only with plain left or right held, so facing is 2 for
                    // left and 5 otherwise.
                    player.setDirection(leftPressed ? 2 : 5);
                    return;
                case 101:
                    if (upPressed) {
                        // Up moves to the next index and down to the previous one, and both wrap
                        // around the list ends.
                        teleportCursor++;
                        if (teleportCursor > teleportTargets.length - 1) {
                            teleportCursor = 0;
                            return;
                        }
                        break;
                    }
                    if (downPressed) {
                        teleportCursor--;
                        if (teleportCursor < 0) {
                            teleportCursor = (byte) (teleportTargets.length - 1);
                            return;
                        }
                        break;
                    }
                    if (firePressed) {
                        // The question appears only for a destination other than the current level
                        // that is marked usable in `levelInfo`.
                        if (teleportTargets[teleportCursor] != currentLevel && levelInfo[teleportTargets[teleportCursor]][4] == 1) {
                            showQuestion(2, "Teleportation?", "\u0414\u0430", "\u041d\u0435\u0442");
                            return;
                        }
                        break;
                    }
                    if (backPressed) {
                        // Back returns to gameplay without teleporting.
                        screen = 100;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Setting `screen` to -1 makes key handling return at once and leaves painting with no
     * matching case. The requested id waits in `nextScreen`.
     */
    final void switchScreen(int screenId) {
        screen = -1;
        nextScreen = (byte) screenId;
        gameState = 15;
    }

    /**
     * Several cases also change state while painting (scroll offsets, curtain size, popup motion),
     * so these values advance once per paint.
     */
    private void paintScreen(Graphics graphics) {
        switch (screen) {
            case 0:
                paintSplash(graphics);
                if (textLines == null) {
                    return;
                }
                // The text is clipped to the band from y 35 to 285. The skip prompt switches color
                // on every frame because of `frameCount` parity.
                graphics.setColor(16777215);
                graphics.setClip(0, 35, 240, 250);
                drawTextLines(graphics, textLines, 120, 208, 250, 35);
                graphics.setColor(frameCount % 2 == 0 ? 16776960 : 16777215);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawString(" * - \u043f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c", 120, 318, 33);
                return;
            case 100:
                {
                    // The overlay replaces the whole map view.
                    if (overlayVisible) {
                        paintMenu(graphics, 0);
                        return;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    GfxUtil.fillRect(graphics, 0, 0, 240, 320, 2365207);
                    drawTileLayer(graphics, backgroundTiles, backgroundTileset);
                    // On level 48 the objects are drawn before the foreground tiles. On other
                    // levels they are drawn after them, so they appear on top.
                    if (currentLevel == 48) {
                        paintObjects(graphics);
                    }
                    int unusedIndex = 0;
                    Graphics graphics1 = graphics;
                    GameCanvas canvas = this;
                    Object unusedRef = null;
                    // Foreground layer: only the visible tiles are drawn, mirrored ones past the tileset columns
                    if (canvas.foregroundTiles != null && canvas.foregroundTileset != null) {
                        byte[][] tiles = canvas.foregroundTiles;
                        int unusedA = 0;
                        int unusedB = 0;
                        int unusedC = 0;
                        // The start tile is clamped so a window of 240/tile-size + 1 tiles fits
                        // inside the map. With 16-pixel tiles and 40 columns, `cameraX` 500 gives
                        // column 31, which is clamped to 24.
                        int firstCol = cameraX / canvas.tileWidth;
                        int firstRow = cameraY / canvas.tileHeight;
                        int startCol = Math.max(0, Math.min(firstCol, canvas.mapCols - (240 / canvas.tileWidth + 1)));
                        int startRow;
                        for (int row = startRow = Math.max(0, Math.min(firstRow, canvas.mapRows - (240 / canvas.tileHeight + 1))); row
                                < Math.min(startRow + (240 / canvas.tileHeight + 1), tiles.length); row++) {
                            for (int col = startCol; col < Math.min(startCol + (240 / canvas.tileWidth + 1), tiles[row].length); col++) {
                                if (tiles[row][col] > 0) {
                                    byte tile;
                                    // With `tilesetColumns` 10, tile 3 uses frame 2 on the normal
                                    // path. Tile 13 also uses frame 2, but is drawn from offset
                                    // column 10 - 1 - 2 = 7.
                                    int frame = (tile = tiles[row][col]) <= canvas.tilesetColumns ? tile - 1 : tile - canvas.tilesetColumns - 1;
                                    int anchor = tile <= canvas.tilesetColumns ? 20 : 0;
                                    // The clip limits drawing to one tile cell. The whole tileset
                                    // strip is shifted left so that only the chosen frame falls
                                    // inside the cell. Anchor 20 is top-left.
                                    graphics1.setClip(col * canvas.tileWidth - cameraX, row * canvas.tileHeight - cameraY, canvas.tileWidth, canvas.tileHeight);
                                    if (anchor == 20) {
                                        graphics1.drawImage(canvas.foregroundTileset, col * canvas.tileWidth - cameraX - frame * canvas.tileWidth,
                                                row * canvas.tileHeight - cameraY, 20);
                                    } else if (anchor == 0) {
                                        GfxUtil.drawImage(graphics1, canvas.foregroundTileset, col * canvas.tileWidth - cameraX - (canvas.tilesetColumns - 1 - frame) * canvas.tileWidth,
                                                row * canvas.tileHeight - cameraY, 20, 0);
                                    }
                                }
                            }
                        }
                    }
                    graphics.setClip(0, 0, 240, 320);
                    paintItems(graphics);
                    if (currentLevel != 48) {
                        paintObjects(graphics);
                    }
                    paintEnemies(graphics);
                    // The player blinks while hurt
                    int drawPlayer = 1;
                    // Hides the player on frames where `frameCount` is divisible by 3 while
                    // `hurtTimer` is positive.
                    if (hurtTimer > 0 && frameCount % 3 == 0) {
                        drawPlayer = 0;
                    }
                    if (drawPlayer != 0) {
                        player.draw(cameraX, cameraY);
                    }
                    GameCanvas canvas1 = this;
                    // Cutscene actors are drawn after the player, with the same camera offset.
                    if (cutsceneIndex >= 0 && canvas1.cutsceneActors != null && canvas1.cutsceneActors.size() > 0) {
                        Object unusedRef1 = null;
                        for (int i = 0; i < canvas1.cutsceneActors.size(); i++) {
                            Sprite actor;
                            (actor = (Sprite) canvas1.cutsceneActors.elementAt(i)).draw(cameraX, cameraY);
                        }
                    }
                    // These calls run every time this screen is painted, between the sprites and
                    // the HUD.
                    updateProjectiles();
                    updateEffects();
                    updatePickups();
                    paintEffects(graphics);
                    paintHud(graphics);
                    updateTriggers();
                    GfxUtil.drawOverlay(graphics);
                    if (popupActive) {
                        // Anchor 17 centers the icon horizontally above the player's top edge. It
                        // rises by `popupRise`.
                        graphics.drawImage(hudImages[6], player.x - cameraX, player.y - player.height / 2 - popupRise - cameraY, 17);
                        // Starting at speed 6, the rise grows by 6, 4 and 2, then stays put. The
                        // popup ends on the eighth frame, when speed reaches -10, after a total
                        // rise of 12.
                        int rise = Math.max(0, popupSpeed);
                        popupRise += rise;
                        popupSpeed -= 2;
                        if (popupSpeed < -8) {
                            popupActive = false;
                        }
                    }
                    if (hudImages[2] != null && !textScrolling) {
                        graphics.setClip(0, 0, 240, 320);
                        // The two corner icons drop by one pixel on every sixth frame. They are
                        // not drawn while text is paging.
                        GfxUtil.drawImage(graphics, hudImages[2], 1, 318 + (frameCount % 6 == 0 ? 1 : 0), 36, 2);
                        GfxUtil.drawImage(graphics, iconImages[20], 239, 319 + (frameCount % 6 == 0 ? 1 : 0), 40, 20);
                        return;
                    }
                    break;
                }
            case 101:
                paintMenu(graphics, 1);
                return;
            case 120:
                GfxUtil.fillRect(graphics, 0, 0, 240, 320, 0);
                if (!GfxUtil.transitionActive) {
                    // Curtain opening from the middle of the screen
                    graphics.setClip(0, 160 - curtainHeight, 240, 2 * curtainHeight);
                    GfxUtil.drawImage(graphics, titleImages[3], (240 - titleImages[1].getWidth()) / 2, 40, 20, 0);
                    // The text is centered as if it were 8 characters of the measured glyph's
                    // width, placed 8 pixels below the title image height.
                    drawBoxedText(graphics, textLines[0], 100, 8, (240 - 8 * font.charWidth('\u5bbd')) / 2, 40 + titleImages[1].getHeight() + 8,
                            20, 8421247, 16777215, true);
                    // Bars 4 pixels thick mark the top and bottom edges of the open band.
                    GfxUtil.fillRect(graphics, 0, 160 - curtainHeight, 240, 4, 16711680);
                    GfxUtil.fillRect(graphics, 0, 160 + curtainHeight - 4, 240, 4, 16711680);
                    // While the curtain is still opening, `frameDelay` is held at 0.
                    if (curtainHeight != 160) {
                        frameDelay = 0;
                    }
                    curtainHeight = Math.min(curtainHeight + 10, 160);
                }
                GfxUtil.drawOverlay(graphics);
                // The soft key appears only once `textDelay` has reached zero.
                if (textDelay == 0) {
                    drawSoftKeys(graphics, "\u041e\u041a", null, -1);
                }
                break;
            case 124:
                {
                    Graphics graphics1 = graphics;
                    GameCanvas canvas = this;
                    graphics1.setColor(0);
                    graphics1.fillRect(0, 0, 240, 320);
                    graphics1.setClip(0, 0, 240, 320);
                    // The sky image moves up with `introScroll` but stops at y -78.
                    int skyY = Math.max(-1 * canvas.introScroll, -78);
                    GfxUtil.drawImage(graphics1, canvas.introImages[7], 0, skyY, 20, 20);
                    graphics1.drawImage(canvas.introImages[3], 120, -canvas.introScroll / 2, 17);
                    // The logo y is 2 × `introScroll`. On frames where `frameCount` / 2 is odd it
                    // is nudged 2 or 4 pixels lower, which makes it jitter. The cap at 320 lets
                    // the equality check below end this phase.
                    int logoY = Math.min(canvas.frameCount / 2 % 2 == 0 ? 2 * canvas.introScroll : 2 * (canvas.introScroll + (canvas.frameCount % 2 == 0 ? 1 : 2)), 320);
                    graphics1.drawImage(canvas.introImages[2], 120, logoY, 17);
                    canvas.introScroll++;
                    if (logoY == 320) {
                        canvas.introState = 1;
                    }
                    // Cloud strips: top, source offset, height
                    int[][] layers = {{canvas.introBaseY - 51 - 15 - 8 - 25 - 12, 0, 16},
                            {canvas.introBaseY - 51 - 15 - 8 - 25 - 12 - 20, 16, 29}, {canvas.introBaseY - 51 - 15 - 8, 0, 16},
                            {canvas.introBaseY - 51 - 15, 16, 29}, {canvas.introBaseY - 51, 45, 51}};
                    for (int i = 0; i < 5; i++) {
                        // Even strips drift one way and odd strips the other. With `cloudOffset`
                        // -100, even strips are drawn at -100 and 140, and odd strips at 100 and
                        // -140.
                        int left = canvas.cloudOffset * (i % 2 == 0 ? 1 : -1);
                        int right = (canvas.cloudOffset + 240) * (i % 2 == 0 ? 1 : -1);
                        int top = layers[i][0];
                        int srcOffset = layers[i][1];
                        int height = layers[i][2];
                        graphics1.setClip(left, top, 240, height);
                        // The vertical source offset picks which slice of the cloud image fills
                        // this strip's clipped height.
                        GfxUtil.drawImage(graphics1, canvas.introImages[6], left, top - srcOffset, 20, 20);
                        graphics1.setClip(right, top, 240, height);
                        GfxUtil.drawImage(graphics1, canvas.introImages[6], right, top - srcOffset, 20, 20);
                    }
                    // Wrapping at -240 matches the 240-pixel spacing between the two copies, so
                    // the pattern repeats.
                    canvas.cloudOffset -= canvas.cloudSpeed;
                    if (canvas.cloudOffset < -240) {
                        canvas.cloudOffset = 0;
                    }
                    canvas.introBaseY++;
                    return;
                }
            case 125:
            case 126:
                GfxUtil.fillRect(graphics, 0, 0, 240, 320, 0);
                // The same curtain band as screen 120, but with a maximum half-height of 88, from
                // y 72 to 248.
                graphics.setClip(0, 160 - curtainHeight, 240, 2 * curtainHeight);
                GfxUtil.fillRect(graphics, 0, 160 - curtainHeight, 240, 4, 16711680);
                GfxUtil.fillRect(graphics, 0, 160 + curtainHeight - 4, 240, 4, 16711680);
                // The inner clip excludes the two red-edge bars, so text cannot draw over them.
                graphics.setClip(0, 160 - curtainHeight + 4, 240, 2 * curtainHeight - 8);
                if (textLines == null) {
                    // With no text, the band shrinks by 12 per paint. From 88 it closes in 8
                    // paints.
                    curtainHeight = Math.max(0, curtainHeight - 12);
                    return;
                }
                curtainHeight = Math.min(curtainHeight + 10, 88);
                if (curtainHeight == 88) {
                    graphics.setColor(16777215);
                    // The text is drawn only once the band is fully open, in the same 176-pixel
                    // area starting at y 72.
                    drawTextLines(graphics, textLines, 120, 208, 176, 72);
                    // When `messageTimer` is zero, clearing the text makes the following paints
                    // close the curtain.
                    if (messageTimer == 0) {
                        textLines = null;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }
}
