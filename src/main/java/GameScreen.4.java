import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    short textActive;
    private byte lineIndex;
    private byte linesPerPage;
    private byte pageIndex;
    private String[] texts;
    private String[] extraTexts;
    private boolean dialogShowing;
    private byte dialogDelay;
    private short scrollOffset;
    private byte textColor;
    private short textHeight;
    private Game game;
    private int frameCount;
    private long startTime;
    private long lastTime;
    byte displayMode;
    private byte menuIndex;
    private byte previousDisplayMode;
    private byte state;
    private byte nextState;
    private byte menuCursor;
    private byte menuItemCount;
    private Image backgroundImage;
    private Vector[] spawnLists;
    private Image[] titleImages;
    private Sprite targetSprite;
    private byte titleFinished;
    private short titleFrame;
    private short titleY;
    private short titleX;
    private byte optionIndex;
    private byte optionCount;
    private byte optionTimer;
    private byte menuScroll;
    private byte menuOffset;
    private byte gameMode;
    private Image[] playerImages;
    Sprite player;
    private boolean jumpUnlocked;
    private boolean doubleJumped;
    private boolean dashUnlocked;
    private byte weaponId;
    private byte armorId;
    private byte fallSpeed;
    private byte jumpPower;
    private byte jumpPenalty;
    private byte attackFrame;
    private byte inputDirection;
    private boolean sideJump;
    private byte airAttackSide;
    private byte comboCount;
    private long lastAttackTime;
    private byte itemIndex;
    private byte selectedItem;
    private byte[] items;
    private boolean attackLocked;
    private short tileWidth;
    private short tileHeight;
    private boolean paused;
    private byte lastTrigger;
    private int cooldown;
    private int killCount;
    int stage;
    int gold;
    byte potions;
    private boolean dialogBlocking;
    private int tutorialStep;
    private int activeEvent;
    private int[] gameVars;
    private boolean hintActive;
    private int[] hintKeys;
    private int hintId;
    private short[][] rooms;
    private short currentRoom;
    private Vector pickedItems;
    private short[][] itemSpawns;
    private boolean mapDirty;
    private byte[] teleportRooms;
    private byte teleportIndex;
    int textOffset;
    boolean keyUp;
    boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyMenu;
    private boolean keyAttack;
    private boolean keyFire;
    private boolean keyItem;
    private boolean keyMagic;
    private boolean keyPause;
    private boolean keyUpLeft;
    private boolean keyUpRight;
    private boolean keyDownLeft;
    private boolean keyDownRight;
    private short[] textIndex;
    private int repaintDelay;
    private short mapRows;
    private int timeValue;

    private void processInput(int keyCode) {
        if (state != -1) {
            if (dialogShowing) {
                // While dialogDelay is above zero, a fire press only counts it down and repaints.
                // The line advances only on a later press.
                if (keyFire) {
                    if (dialogDelay <= 0) {
                        // advance to the next line, then to the next page
                        lineIndex++;
                        repaintDelay = 0;
                        dialogDelay = 1;
                        if (lineIndex > linesPerPage) {
                            pageIndex++;
                            lineIndex = 0;
                        }
                        // texts is indexed by page. Going past the last page closes the dialog and
                        // releases the blocking flag.
                        if (pageIndex >= texts.length) {
                            texts = null;
                            dialogShowing = false;
                            dialogBlocking = false;
                            return;
                        }
                    } else {
                        if (texts != null) {
                            repaintDelay = 1000;
                            repaint();
                        }
                        dialogDelay--;
                    }
                }
                // While a dialog is shown, every other key is swallowed.
                return;
            }
            if (activeEvent >= 0) {
                return;
            }
            switch (state) {
                case 100:
                    // The menu saves the display mode to return to, and it opens even while
                    // paused.
                    if (keyMenu) {
                        menuScroll = 0;
                        menuOffset = 0;
                        menuCursor = 1;
                        menuItemCount = 3;
                        previousDisplayMode = displayMode;
                        displayMode = 16;
                        return;
                    }
                    if (keyPause) {
                        paused = !paused;
                    }
                    // While paused, only the menu and pause keys get through.
                    if (paused) {
                        return;
                    }
                    // a hint is dismissed by pressing one of its keys
                    if (hintActive && hintId != 13 && hintKeys != null) {
                        for (int index = 0; index < hintKeys.length; index++) {
                            if (keyCode == hintKeys[index]) {
                                hintActive = false;
                                hintKeys = null;
                                hintId = -1;
                                break;
                            }
                        }
                    }
                    // Later checks override earlier ones, so down beats up, up beats right, and
                    // right beats left. The values 2 and 5 match the facings passed to setFacing.
                    if (keyLeft || keyUpLeft || keyDownLeft) {
                        inputDirection = 2;
                    }
                    if (keyRight || keyUpRight || keyDownRight) {
                        inputDirection = 5;
                    }
                    if (keyUp) {
                        sideJump = false;
                        inputDirection = 1;
                    }
                    if (keyDown) {
                        inputDirection = 6;
                    }
                    if (keyItem) {
                        // cycle to the next available item
                        if (items != null && items[0] > 0) {
                            if (itemIndex + 1 < items.length && items[itemIndex + 1] > 0) {
                                itemIndex++;
                            } else {
                                itemIndex = 0;
                            }
                            selectedItem = items[itemIndex];
                        } else {
                            selectedItem = 0;
                        }
                    }
                    // Action 5 is entered by pressing down. This branch always returns, so the
                    // player cannot walk from it.
                    if (player.action == 5) {
                        if (keyUp) {
                            player.setAction(0);
                        }
                        if (keyAttack && !attackLocked) {
                            // A gap of more than 400 ms since the last attack restarts the combo.
                            if (currentTime() - lastAttackTime > 400L) {
                                comboCount = 0;
                            }
                            player.setAction(7);
                        }
                        if (keyMagic && !attackLocked) {
                            player.setAction(9);
                        }
                        if (dashUnlocked && (keyDownLeft || keyDownRight)) {
                            player.setFacing(keyDownLeft ? 2 : 5);
                            player.setAction(10);
                        }
                        return;
                    }
                    if (player.action == 2 || player.action == 3) {
                        // second jump while in the air
                        if ((keyUp || keyUpLeft || keyUpRight) && jumpUnlocked && !doubleJumped) {
                            player.setFrame(4);
                            player.setAction(2);
                            startJump(jumpPower - jumpPenalty - 3);
                            doubleJumped = true;
                            if (!keyUpLeft && !keyUpRight) {
                                sideJump = false;
                                return;
                            }
                            sideJump = true;
                            return;
                        }
                        if (keyAttack) {
                            airAttackSide = 0;
                        } else if (keyMagic) {
                            airAttackSide = 1;
                        }
                    }
                    if (player.action == 3) {
                        if (keyAttack) {
                            airAttackSide = 0;
                        } else if (keyMagic) {
                            airAttackSide = 1;
                        }
                    }
                    // Any action above 1 except 12 and 14 blocks ground actions, so walking and
                    // jumping can't start mid-animation.
                    if (player.action > 1 && player.action != 12 && player.action != 14) {
                        return;
                    }
                    if (!keyLeft && !keyRight) {
                        if (keyUp) {
                            player.setAction(2);
                            startJump(jumpPower);
                            doubleJumped = false;
                            return;
                        }
                        if (keyDown) {
                            player.setAction(5);
                            return;
                        }
                        if (keyAttack && !attackLocked) {
                            if (currentTime() - lastAttackTime > 400L) {
                                comboCount = 0;
                            }
                            player.setAction(6);
                            return;
                        }
                        if (keyMagic && !attackLocked) {
                            player.setAction(8);
                            return;
                        }
                        // With no left or right held, a diagonal up key gives a side jump. A
                        // diagonal down key gives a dash only once it is unlocked.
                        if (!keyUpLeft && !keyUpRight) {
                            if (dashUnlocked && (keyDownLeft || keyDownRight)) {
                                player.setFacing(keyDownLeft ? 2 : 5);
                                player.setAction(10);
                                return;
                            }
                            break;
                        }
                        sideJump = true;
                        player.setAction(2);
                        startJump(jumpPower);
                        doubleJumped = false;
                        return;
                    }
                    // probe the next position to decide whether the player can walk there
                    player.x = (short) (inputDirection == 2 ? player.x - player.width - player.speed
                            : player.x + player.width + player.speed);
                    // The move is refused only when the player stands idle (action 0), turns away
                    // from the current facing, the probe fails and the room is not 7. Otherwise
                    // walking starts.
                    if (player.action == 0 && inputDirection != player.facing && !canMoveTo(player) && currentRoom != 7) {
                        player.x = (short) (inputDirection == 2 ? player.x + player.width + player.speed
                                : player.x - player.width - player.speed);
                        inputDirection = -1;
                    } else {
                        player.setAction(1);
                        player.x = (short) (inputDirection == 2 ? player.x + player.width + player.speed
                                : player.x - player.width - player.speed);
                    }
                    // This is reached only with left or right held, so facing follows keyLeft.
                    player.setFacing(keyLeft ? 2 : 5);
                    return;
                case 101:
                    if (keyUp) {
                        teleportIndex++;
                        // The selection wraps in both directions over teleportRooms.
                        if (teleportIndex > teleportRooms.length - 1) {
                            teleportIndex = 0;
                            return;
                        }
                        break;
                    }
                    if (keyDown) {
                        teleportIndex--;
                        if (teleportIndex < 0) {
                            teleportIndex = (byte) (teleportRooms.length - 1);
                            return;
                        }
                        break;
                    }
                    if (keyFire) {
                        // Teleporting needs a different room whose flag at index 4 is 1.
                        if (teleportRooms[teleportIndex] != currentRoom && rooms[teleportRooms[teleportIndex]][4] == 1) {
                            showConfirm(2, "Teleportation?", "\u0414\u0430", "\u041d\u0435\u0442");
                            return;
                        }
                        break;
                    }
                    if (keyPause) {
                        // Returning to play sets state directly, so no loader runs and the current
                        // room is kept.
                        state = 100;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * State -1 makes the next updateState run the loader for nextState before switching to it.
     * processInput ignores all keys until then. nextState is a byte, so targets above 127 would
     * wrap.
     */
    final void changeState(int newState) {
        state = -1;
        nextState = (byte) newState;
        displayMode = 15;
    }

    private void updateState() {
        if (state == -1) {
            // load resources for the pending state
            switch (nextState) {
                case 0:
                    textActive = 1;
                    texts = GfxUtil.readStrings("/t.txt", 39, 40, textIndex);
                    break;
                case 1:
                    // Chains straight into the loader for state 0 on the next update.
                    changeState(0);
                    return;
                case 2:
                    clearScene();
                    loadMap();
                    lastTrigger = -1;
                    resetSprites();
                    initCamera();
                    applyStats();
                    setWeapon(weaponId);
                    setArmor(armorId);
                    // Pixel coordinates are turned into tile coordinates by integer division.
                    enterRoom(currentRoom, 2, player.x / tileWidth, player.y / tileHeight);
                    mapDirty = false;
                    // The sprite set depends on level/3, capped at 2. Levels 0 to 2 keep the image
                    // already loaded, and level 7 loads "/p0_2.png". The old image is dropped
                    // before the new one loads.
                    if (player.level / 3 > 0) {
                        playerImages[0] = null;
                        playerImages[0] = GfxUtil.loadImage(new StringBuffer().append("/p0_")
                                .append(Math.min(2, player.level / 3)).append(".png").toString());
                    }
                    finishLoading();
                    break;
                case 100:
                    clearScene();
                    resetSprites();
                    gameVars = new int[20];
                    currentRoom = 0;
                    player.level = 0;
                    weaponId = 7;
                    armorId = 0;
                    player.health = player.maxHealth;
                    player.mana = player.maxMana;
                    player.points = 0;
                    jumpUnlocked = false;
                    dashUnlocked = false;
                    potions = 9;
                    stage = 1;
                    gold = 0;
                    killCount = 0;
                    applyStats();
                    setWeapon(weaponId);
                    setArmor(armorId);
                    spawnLists[0].addElement(new short[]{7, 1});
                    spawnLists[1].addElement(new short[]{0, 1});
                    if (gameMode == 0) {
                        spawnLists[2].addElement(new short[]{16, 3});
                    }
                    selectedItem = 0;
                    if (items != null) {
                        selectedItem = items[0];
                    }
                    itemIndex = 0;
                    enterRoom(0, 5, -2, 7);
                    finishLoading();
                    // Set after finishLoading, so the new game starts with 5 points whatever was
                    // there before.
                    player.points = 5;
                    break;
                case 101:
                    {
                        // select the current room in the teleport list
                        int index = 0;
                        while (true) {
                            // If the current room is not in the list, teleportIndex keeps its
                            // earlier value.
                            if (index >= teleportRooms.length) {
                                state = nextState;
                                return;
                            }
                            if (currentRoom == teleportRooms[index]) {
                                teleportIndex = (byte) index;
                                state = nextState;
                                return;
                            }
                            index++;
                        }
                    }
                case 120:
                    {
                        // Reads only the entry at the last slot of textIndex.
                        texts = GfxUtil.readStrings("/t.txt", textIndex.length - 1, textIndex.length - 1, textIndex);
                        repaintDelay = 0;
                        textOffset = 0;
                        dialogDelay = 1;
                        Image image;
                        // Centres the image on a 176-pixel width. A 120-pixel image is placed at x
                        // 28 with a frame width of 80.
                        GfxUtil.startTransition(image = GfxUtil.loadImage("/lose.png"), (image.getWidth() << 1) / 3, 10,
                                image.getHeight() / 3, 0, (176 - image.getWidth()) / 2, 73, 25, 10);
                        break;
                    }
                case 124:
                    titleImages = new Image[9];
                    for (int index = 0; index < titleImages.length; index++) {
                        titleImages[index] = GfxUtil.loadImage(new StringBuffer().append("/t/t").append(index)
                                .append(".png").toString());
                    }
                    titleFrame = 0;
                    titleFinished = 0;
                    titleX = 170;
                    titleY = 0;
                    break;
                case 125:
                    textActive = 1;
                    texts = GfxUtil.readStrings("/t.txt", 41, 41, textIndex);
                    textOffset = 0;
                    break;
                case 126:
                    textActive = 1;
                    texts = GfxUtil.readStrings("/t.txt", 144, 149, textIndex);
                    textOffset = 0;
                    break;
                default:
                    break;
            }
            // Every loader except those that return early falls through to here, so it runs once
            // per changeState.
            state = nextState;
            return;
        }
        switch (state) {
            case 0:
                // The intro text leads into state 100, whose loader resets everything for a new
                // game.
                if (textActive == 0) {
                    changeState(100);
                    return;
                }
                break;
            case 2:
                state = 100;
                return;
            case 100:
                {
                    if (paused) {
                        return;
                    }
                    // Armor 30 restores 1 health every 20 frames while the player is alive.
                    if (armorId == 30 && player.health > 0 && frameCount % 20 == 0) {
                        restoreHealth(1);
                    }
                    if (cooldown > 0) {
                        cooldown--;
                    }
                    // room-specific hints
                    switch (currentRoom) {
                        case 0:
                            if (rooms[currentRoom][4] == 0) {
                                if (tutorialStep == 0) {
                                    if (player.x > 6 * tileWidth && hintId == 13) {
                                        hintActive = false;
                                        hintKeys = null;
                                        tutorialStep = 1;
                                    }
                                    break;
                                }
                                // After the first step, the hint is cleared while any item spawn
                                // remains unpicked. It is shown once all are picked or when
                                // pickedItems is null.
                                if (pickedItems != null && pickedItems.size() < itemSpawns.length) {
                                    hintActive = false;
                                    hintKeys = null;
                                    break;
                                }
                                showHint(new int[]{53, 5}, 5);
                            }
                            break;
                        case 4:
                            // Room 4 hints apply only while room 6's flag at index 4 is still 0.
                            if (rooms[6][4] == 0) {
                                if (isNear(player.x, 6 * tileWidth + tileWidth / 2, tileWidth)
                                        && player.y == mapRows * tileHeight - tileHeight && !hintActive) {
                                    showHint(new int[]{51}, 14);
                                }
                                if (isNear(player.x, 19 * tileWidth + tileWidth / 2, tileWidth) && player.y == 5 * tileHeight
                                        && hasItem(1) && gameMode != 0 && !hintActive) {
                                    showHint(new int[]{35}, 12);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    updatePlayer();
                    updateCamera();
                    updateTriggers();
                    // During an event, outside room 32, the player, camera and triggers still
                    // update, but enemies, projectiles, items and effects freeze.
                    if (activeEvent >= 0 && currentRoom != 32) {
                        return;
                    }
                    updateEnemies();
                    updateProjectiles();
                    updateItems();
                    updateEffects();
                    break;
                }
            case 110:
                resetProgress();
                beginPlay(0, 0);
                return;
            case 120:
                return;
            case 124:
                if (titleFinished == 1) {
                    // Released before nulling so the title frames are not kept between states.
                    GfxUtil.releaseImages(titleImages, null);
                    titleImages = null;
                    changeState(125);
                    return;
                }
                break;
            case 125:
                // The intro runs 124, 125, 126 and then 110, each step waiting until its text is
                // gone and textOffset is back to 0.
                if (texts == null && textOffset == 0) {
                    changeState(126);
                    return;
                }
                break;
            case 126:
                if (texts == null && textOffset == 0) {
                    changeState(110);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
