/*
 * Runs a full-screen Nokia canvas game from one thread. On the first launch that thread plays a
 * timed splash and then hands off to startGame; otherwise it runs a fixed-rate loop that advances
 * the active screen, repaints, and waits out the rest of each frame. The active screen is chosen
 * by screenState. Inside the play screen a second pair, scene and nextScene, runs a one-time setup
 * for each new scene and then a per-frame update. Key events arrive separately: setKeyFlags turns
 * each key code into boolean flags, and keyPressed reads those flags to move cursors, switch
 * screens and request scene changes that the loop then carries out. The key handler and the loop
 * talk only through shared fields such as screenState, scene, cursor and the dialog flags.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Target frame length in milliseconds. The loop waits out whatever part of it a frame did not
     * use, and keyPressed ignores play input while it is above 100.
     */
    private int delay;
    short scrollOffset;
    private byte subState;
    private String[] messages;
    private String[] infoText;
    private byte resultPhase;
    private boolean inputLocked;
    private byte viewMode;
    private Game game;
    private Thread gameThread;
    private int frameCount;
    private long frameStart;
    private long frameTime;
    private boolean quitRequested;
    /**
     * Selects which branch of the run loop and of keyPressed is active. The values seen here are
     * 5, 10, 13, 15, 16, 17, 20, 25, 28, 35, 40, 45 and 60.
     */
    byte screenState;
    private byte previousMenu;
    /**
     * Screen that the inventory/shop screen (16) and an ItemEffect go back to when they close; the
     * value 25 makes the shop reopen the pause menu instead.
     */
    private byte returnScreen;
    /**
     * Running scene inside screen 15. The value -1 makes the next frame run the setup for
     * nextScene and then adopt it.
     */
    private byte scene;
    private byte nextScene;
    /**
     * 0 shows the owned-item lists (itemLists, three tabs) and 1 shows the shop lists (shopLists,
     * four tabs). The value decides both the tab count and which list the cursor walks.
     */
    private byte shopMode;
    private byte tab;
    private Image backgroundImage;
    /**
     * Each element is a short[] whose index 0 is an item id; equipItem receives that id for the
     * selected entry.
     */
    private Vector[] itemLists;
    /**
     * Each element is a short[] with the item id at index 0 and its base price at index 1.
     */
    private Vector[] shopLists;
    private Image[] tutorialImages;
    private byte tutorialDone;
    private short tutorialFrame;
    private short tutorialOffset;
    private short tutorialY;
    private byte mainMenu;
    private byte currentMenu;
    private byte pauseMenu;
    private byte helpMenu;
    private byte difficultyMenu;
    private String[][] menuTexts;
    /**
     * Parallel to menuTexts. An entry of 1 can be chosen with OK, and an entry of 0 is skipped by
     * the cursor.
     */
    private byte[][] menuEnabled;
    private byte cursor;
    /**
     * Last chosen entry of each menu, so that reopening a menu puts the cursor back where it was.
     */
    private byte[] menuSelection;
    private byte scrollTop;
    private byte loadingFrame;
    private byte difficulty;
    private Image[] backgroundImages;
    Sprite player;
    private boolean actionHeld;
    private boolean flagged2;
    private byte weaponId;
    private byte armorId;
    private byte hudMode;
    private byte hudFrame;
    private byte hintIndex;
    private byte hintTimer;
    private byte fadeStep;
    private byte fadeDir;
    private byte shakeX;
    private byte shakeY;
    private byte bonusCount;
    private byte currentItem;
    private byte[] itemFlags;
    private short tileWidth;
    private short tileHeight;
    private boolean paused;
    private Sprite menuWidget;
    private int volumeLevel;
    private int volume;
    private byte musicTrack;
    private byte soundOff;
    private byte savedScreen;
    private boolean keyReady;
    private int blinkCounter;
    /**
     * Number of 30% price cuts applied to every shop item except id 33.
     */
    private int bonusScore;
    int difficulty2;
    int bestTime;
    byte bestStage;
    private int level2Step;
    private int startCount;
    private int[] flags;
    private boolean scriptRunning;
    private int[] scriptData;
    private int triggerTile;
    private short[][] layout;
    private short currentLevel;
    private Vector spawnedEnemies;
    private short[][] spawnPoints;
    private boolean dirty;
    private byte[] locks;
    private byte lockIndex;
    /**
     * While true, the run loop skips all screen updates but keeps repainting, and keyPressed sends
     * keys only to onDialogAction, and only once dialogReady is set.
     */
    private boolean dialogOpen;
    private byte pendingAmount;
    private byte pendingItem;
    private short pendingPrice;
    private boolean dialogReady;
    int animFrame;
    boolean upPressed;
    boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean leftSoftPressed;
    private boolean rightSoftPressed;
    private boolean firePressed;
    private boolean okPressed;
    private boolean backPressed;
    private boolean starPressed;
    private boolean hashPressed;
    private boolean key0Pressed;
    private boolean key1Pressed;
    private boolean key3Pressed;
    private boolean key7Pressed;
    private boolean key9Pressed;
    private short[] charTable;
    private int frameIndex;
    private short mapRows;
    private int frameDelay;
    private long splashDuration;
    /**
     * Static, so time already spent on the splash persists across canvas instances in the same VM.
     */
    private static long splashElapsed;
    private byte splashMode = 2;
    private int splashFrame;
    private int splashStep;
    /**
     * Static launch counter; a value below 1 sends run through the splash path instead of the game
     * loop.
     */
    private static int launchCount;

    public final void run() {
        // On the first launch a timed splash runs before the game starts.
        if (launchCount < 1) {
            // splashElapsed grows only while the canvas is shown, so time spent hidden does not
            // shorten the splash.
            while (splashElapsed < splashDuration) {
                if (isShown()) {
                    long frameBegin = System.currentTimeMillis();
                    updateSplash();
                    repaint();
                    serviceRepaints();
                    int elapsed = (int) (System.currentTimeMillis() - frameBegin);
                    // Sleeps for the unused part of frameDelay. Example: frameDelay 80 with a 30
                    // ms frame sleeps 50 ms.
                    if (elapsed < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - elapsed);
                        } catch (Exception ignored) {}
                    }
                    // Adds the nominal frame length rather than the measured time, so the splash
                    // lasts a fixed number of shown frames whatever the device speed.
                    splashElapsed += (long) frameDelay;
                }
            }
            finishSplash();
            try {
                startGame();
            } catch (Exception ignored) {}
            // The splash path ends this thread here; the game loop below does not run in it.
            return;
        }
        try {
            while (!quitRequested) {
                // Frame counter that wraps to 0 after 30240. Callers use it for periodic work such
                // as frameCount % 20.
                frameCount = frameCount < 30240 ? frameCount + 1 : 0;
                frameStart = System.currentTimeMillis();
                // An open dialog freezes every screen's logic while repaint still runs below.
                if (!dialogOpen) {
                    screens: switch (screenState) {
                        case 5:
                            // Screen 5 first counts 16 frames, then calls stepLoading on every
                            // later frame.
                            if (loadingFrame < 16) {
                                loadingFrame++;
                                break;
                            }
                            stepLoading();
                            break;
                        case 15:
                            if (scene == -1) {
                                // Entering a new scene: prepare it once.
                                switch (nextScene) {
                                    case 0:
                                        resetScroll();
                                        messages = ImageUtil.loadText("/t.txt", 39, 40, charTable);
                                        break;
                                    case 1:
                                        // Breaking out to the screens label skips the scene =
                                        // nextScene assignment below, so scene 1 is never adopted
                                        // here and the change to scene 0 is left to changeScene.
                                        changeScene(0);
                                        break screens;
                                    // Continues a saved game: loads progress and settings, applies
                                    // the saved weapon and armor, then places the player on the
                                    // same tile of the current level.
                                    case 2:
                                        startTimer();
                                        stopMusic();
                                        musicTrack = -1;
                                        initLevel();
                                        loadProgress();
                                        loadSettings();
                                        updateWeaponStats(weaponId);
                                        updateArmorStats(armorId);
                                        // Pixel position is turned into tile coordinates. Example:
                                        // posX 100 with tileWidth 24 gives tile column 4.
                                        teleportTo(currentLevel, 2, player.posX / tileWidth, player.posY / tileHeight);
                                        dirty = false;
                                        // Ranks 3 and up swap in a rank background, capped at set
                                        // 2. Example: rank 4 loads "/p0_1.png", and rank 9 gives
                                        // 3, which is capped to "/p0_2.png".
                                        if (player.rank / 3 > 0) {
                                            // The old image is dropped before the new one loads,
                                            // so both are not held in memory at once.
                                            backgroundImages[0] = null;
                                            backgroundImages[0] = ImageUtil.loadImage(
                                                    "/p0_" + Math.min(2, player.rank / 3) + ".png");
                                        }
                                        stopTimer();
                                        chooseMusic(currentLevel);
                                        break;
                                    // New game: clears flags and stats, gives starting equipment
                                    // matching weaponId 7 and armorId 0, and adds one extra item
                                    // stack on difficulty 0 before teleporting into level 0.
                                    case 100:
                                        startTimer();
                                        initLevel();
                                        flags = new int[20];
                                        currentLevel = 0;
                                        player.rank = 0;
                                        weaponId = 7;
                                        armorId = 0;
                                        player.health = player.maxHealth;
                                        player.energy = player.maxEnergy;
                                        player.stepCount = 0;
                                        actionHeld = false;
                                        flagged2 = false;
                                        bestStage = 9;
                                        difficulty2 = 1;
                                        bestTime = 0;
                                        bonusScore = 0;
                                        loadSettings();
                                        updateWeaponStats(weaponId);
                                        updateArmorStats(armorId);
                                        itemLists[0].addElement(new short[]{7, 1});
                                        itemLists[1].addElement(new short[]{0, 1});
                                        if (difficulty == 0) {
                                            itemLists[2].addElement(new short[]{16, 3});
                                        }
                                        currentItem = 0;
                                        if (itemFlags != null) {
                                            currentItem = itemFlags[0];
                                        }
                                        bonusCount = 0;
                                        teleportTo(0, 5, -2, 7);
                                        stopTimer();
                                        // Set after teleportTo, so this is the step count the
                                        // player starts the level with.
                                        player.stepCount = 5;
                                        chooseMusic(currentLevel);
                                        break;
                                    case 101:
                                        // Finds the slot in locks holding the current level. If no
                                        // slot matches, lockIndex keeps its previous value.
                                        for (int i = 0; i < locks.length; i++) {
                                            if (currentLevel == locks[i]) {
                                                lockIndex = (byte) i;
                                                break;
                                            }
                                        }
                                        break;
                                    // Scene 120: loads the last text line, resets the animation
                                    // counters and draws the lose image with an effect.
                                    // resultPhase 1 blocks the left-soft exit until it returns to
                                    // 0.
                                    case 120:
                                        messages = ImageUtil.loadText("/t.txt", charTable.length - 1, charTable.length - 1, charTable);
                                        frameIndex = 0;
                                        animFrame = 0;
                                        resultPhase = 1;
                                        Image image = ImageUtil.loadImage("/lose.png");
                                        ImageUtil.addEffect(image, (image.getWidth() << 1) / 3, 10,
                                                image.getHeight() / 3, 0, (240 - image.getWidth()) / 2, 106, 25, 10);
                                        break;
                                    case 124:
                                        // Loads the nine tutorial frames /t/t0.png to /t/t8.png.
                                        // The per-frame step frees them again once tutorialDone
                                        // becomes 1.
                                        tutorialImages = new Image[9];
                                        for (int i = 0; i < tutorialImages.length; i++) {
                                            tutorialImages[i] = ImageUtil.loadImage("/t/t" + i + ".png");
                                        }
                                        tutorialFrame = 0;
                                        tutorialDone = 0;
                                        tutorialY = 270;
                                        tutorialOffset = 0;
                                        break;
                                    case 125:
                                        resetScroll();
                                        messages = ImageUtil.loadText("/t.txt", 41, 41, charTable);
                                        animFrame = 0;
                                        break;
                                    case 126:
                                        resetScroll();
                                        messages = ImageUtil.loadText("/t.txt", 144, 149, charTable);
                                        animFrame = 0;
                                        break;
                                    default:
                                        break;
                                }
                                scene = nextScene;
                                break;
                            }
                            // Per-frame work for the adopted scene, reached only when no setup ran
                            // this frame.
                            switch (scene) {
                                case 0:
                                    if (scrollOffset == 0) {
                                        changeScene(100);
                                    }
                                    break;
                                case 2:
                                    // Scene 2 has no per-frame work of its own; after its setup
                                    // frame it switches straight to gameplay scene 100 without
                                    // another setup pass.
                                    scene = 100;
                                    break;
                                case 100:
                                    if (!paused) {
                                        // Armor 30 regenerates 1 health every 20 frames while the
                                        // player is alive.
                                        if (armorId == 30 && player.health > 0 && frameCount % 20 == 0) {
                                            restoreHealth(1);
                                        }
                                        if (blinkCounter > 0) {
                                            blinkCounter--;
                                        }
                                        // Level-specific scripted events.
                                        switch (currentLevel) {
                                            case 0:
                                                // In level 0, while entry 4 of its layout row is 0,
                                                // the script first waits until the player is past
                                                // column 6 on trigger tile 13. It then keeps the
                                                // script cleared while fewer enemies have spawned
                                                // than there are spawn points, and otherwise starts
                                                // script {53, -5} with argument 5 on each such
                                                // frame.
                                                if (layout[currentLevel][4] == 0) {
                                                    if (level2Step == 0) {
                                                        if (player.posX > 6 * tileWidth && triggerTile == 13) {
                                                            scriptRunning = false;
                                                            scriptData = null;
                                                            level2Step = 1;
                                                        }
                                                        break;
                                                    }
                                                    if (spawnedEnemies != null && spawnedEnemies.size() < spawnPoints.length) {
                                                        scriptRunning = false;
                                                        scriptData = null;
                                                        break;
                                                    }
                                                    startScript(new int[]{53, -5}, 5);
                                                }
                                                break;
                                            case 4:
                                                // The level-4 checks are gated on layout row 6 entry
                                                // 4. The first fires within one tile of column 6's
                                                // centre on the bottom row, and the second at column
                                                // 19's centre on row 5 when item 1 is held and
                                                // difficulty is not 0. The !scriptRunning test stops
                                                // a running script from being restarted each frame.
                                                if (layout[6][4] == 0) {
                                                    if (isNear(player.posX, 6 * tileWidth + tileWidth / 2, tileWidth)
                                                            && player.posY == mapRows * tileHeight - tileHeight
                                                            && !scriptRunning) {
                                                        startScript(new int[]{51}, 14);
                                                    }
                                                    if (isNear(player.posX, 19 * tileWidth + tileWidth / 2, tileWidth)
                                                            && player.posY == 5 * tileHeight && hasItem(1)
                                                            && difficulty != 0 && !scriptRunning) {
                                                        startScript(new int[]{35}, 12);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Triggers, scene logic and update run every unpaused
                                        // frame. Bullets, actors, enemy triggers and the teleport
                                        // prompt run only once startCount is negative, or always
                                        // on level 32.
                                        checkTriggers();
                                        runScene();
                                        update();
                                        if (startCount < 0 || currentLevel == 32) {
                                            updateBullets();
                                            updateActors();
                                            checkEnemyTriggers();
                                            checkTeleportPrompt();
                                        }
                                    }
                                    break;
                                case 110:
                                    // Leaving play releases the level and opens the main menu at
                                    // its first entry.
                                    releaseLevel();
                                    openMenu(0, 0);
                                    break;
                                case 124:
                                    // The tutorial, then the two text scenes 125 and 126, run as a
                                    // chain ending in scene 110. Each text scene waits until its
                                    // messages are cleared and animFrame is back at 0.
                                    if (tutorialDone == 1) {
                                        ImageUtil.release(tutorialImages, null);
                                        tutorialImages = null;
                                        changeScene(125);
                                    }
                                    break;
                                case 125:
                                    if (messages == null && animFrame == 0) {
                                        changeScene(126);
                                    }
                                    break;
                                case 126:
                                    if (messages == null && animFrame == 0) {
                                        changeScene(110);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 17:
                            if (ItemEffect.current != null) {
                                ItemEffect effect = ItemEffect.current;
                                // An effect in state 10 is opened once and moved to 15. Nothing
                                // more happens until it reaches 30 or 35.
                                if (effect.state == 10) {
                                    effect.state = 15;
                                    effect.open();
                                    break;
                                }
                                if (effect.state != 30 && effect.state != 35) {
                                    break;
                                }
                                // params[0] 1 simply returns to the effect's screen. Type 3 also
                                // switches to the lose scene 120 when it ended in state 35.
                                switch (effect.params[0]) {
                                    case 1:
                                        effect.canvas.screenState = effect.returnScreen;
                                        break;
                                    case 3:
                                        if (effect.state == 35) {
                                            effect.canvas.changeScene(120);
                                        }
                                        effect.canvas.screenState = effect.returnScreen;
                                        break;
                                    default:
                                        break;
                                }
                                // Drops the effect's texts, image and frames and clears the static
                                // current reference, so a new effect can start, then asks for a
                                // collection.
                                effect.texts = null;
                                effect.state = 0;
                                ItemEffect.current = null;
                                effect.image = null;
                                effect.frames = null;
                                System.gc();
                            }
                            break;
                        case 20:
                            // Loads shared resources, builds the menus and opens the main menu.
                            loadResources();
                            initMenus();
                            openMenu(0, 0);
                            break;
                        case 60:
                            // Ends the loop; quitGame then runs after the loop.
                            quitRequested = true;
                            break;
                        default:
                            break;
                    }
                }
                // Screen 45 is excluded, matching keyPressed, which in that state only resumes
                // music on the right soft key.
                if (screenState != 45) {
                    autoAdjustVolume();
                }
                repaint();
                serviceRepaints();
                frameTime = System.currentTimeMillis() - frameStart;
                // wait must hold this object's monitor. Example: delay 50 with a 12 ms frame waits
                // 38 ms.
                synchronized (this) {
                    if (frameTime < delay) {
                        wait(delay - frameTime);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop and falls through to quitGame.
            System.out.println(e);
        }
        quitGame();
    }

    protected final void keyRepeated(int keyCode) {
        // Repeat events are handled as fresh presses, so holding a direction keeps moving cursors
        // and scrolling.
        keyPressed(keyCode);
    }

    /**
     * Clears only the direction, soft-key, fire, OK and back flags; the star, hash and digit flags
     * are left as they are.
     */
    private void resetKeys() {
        backPressed = false;
        okPressed = false;
        firePressed = false;
        rightSoftPressed = false;
        leftSoftPressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
    }

    /**
     * Every flag is recomputed from this one code, so only the latest key counts as pressed.
     * Negative codes are the Nokia arrow, select and soft keys, and positive ones are the ASCII
     * digits, star and hash.
     */
    private void setKeyFlags(int keyCode) {
        upPressed = keyCode == -1 || keyCode == 50;
        downPressed = keyCode == -2 || keyCode == 56;
        leftPressed = keyCode == -3 || keyCode == 52;
        rightPressed = keyCode == -4 || keyCode == 54;
        leftSoftPressed = keyCode == -6;
        rightSoftPressed = keyCode == -7;
        firePressed = keyCode == -5 || keyCode == 53;
        // OK is shared by the left soft key, the select key and 5. Example: code 53 sets both
        // firePressed and okPressed.
        okPressed = leftSoftPressed || keyCode == -5 || keyCode == 53;
        backPressed = rightSoftPressed;
        starPressed = keyCode == 42;
        hashPressed = keyCode == 35;
        key0Pressed = keyCode == 48;
        key1Pressed = keyCode == 49;
        key3Pressed = keyCode == 51;
        key7Pressed = keyCode == 55;
        key9Pressed = keyCode == 57;
    }

    protected final void keyPressed(int keyCode) {
        setKeyFlags(keyCode);
        try {
            // With a ready dialog open, only OK or back reach it and every other key is swallowed;
            // if the dialog is not yet ready, keys fall through to the screen below.
            if (dialogOpen && dialogReady) {
                if (okPressed) {
                    onDialogAction(true);
                    return;
                }
                if (backPressed) {
                    onDialogAction(false);
                }
                return;
            }
            switch (screenState) {
                case 10:
                    if (keyReady) {
                        screenState = 20;
                        return;
                    }
                    return;
                case 13:
                    keyReady = true;
                    // keyReady was just set, so this test always passes. Left soft turns sound on
                    // and starts track 0, right soft turns sound off with volume level 0, and both
                    // go to screen 10.
                    if (keyReady) {
                        if (leftSoftPressed) {
                            soundOff = 0;
                            setMusicTrack(0, 3, true);
                            screenState = 10;
                        }
                        if (rightSoftPressed) {
                            soundOff = 1;
                            volumeLevel = 0;
                            screenState = 10;
                            return;
                        }
                    }
                    return;
                case 15:
                    // In scene 0 only the star key does anything: it skips straight to gameplay.
                    if (scene == 0) {
                        if (starPressed) {
                            changeScene(100);
                            return;
                        }
                        return;
                    }
                    // Play keys are accepted only in scenes above 2 other than the tutorial and
                    // text scenes, not while scene 100's player is in state 18, with no dialog
                    // open, and while delay is 100 or less.
                    if (scene > 2 && scene != 125 && scene != 126 && scene != 124
                            && (scene != 100 || player.state != 18) && !dialogOpen && delay <= 100) {
                        if (scene == 120) {
                            // The lose scene exits to the main menu only after resultPhase returns
                            // to 0, and clears ImageUtil.canvas.
                            if (leftSoftPressed && resultPhase == 0) {
                                changeScene(110);
                                ImageUtil.canvas = null;
                                return;
                            }
                            return;
                        }
                        if (leftSoftPressed) {
                            openMenu(pauseMenu, 0);
                            return;
                        }
                        onKeyAction(keyCode);
                        return;
                    }
                    return;
                case 16:
                    // Inventory (mode 0) and shop (mode 1) screen.
                    if (key0Pressed) {
                        cursor = 0;
                        scrollTop = 0;
                        // Key 0 toggles inventory and shop and resets the cursor. The inventory
                        // opens on tab 0 and the shop on its special tab 3.
                        shopMode = (byte) (shopMode == 0 ? 1 : 0);
                        tab = (byte) (shopMode == 0 ? 0 : 3);
                    }
                    if (upPressed || downPressed) {
                        scrollOffset = 0;
                    }
                    if (menuWidget != null) {
                        // Tabs wrap around. Example: pressing left on tab 0 of the inventory goes
                        // to tab 2, and pressing right on shop tab 3 goes to tab 0.
                        int tabCount = shopMode == 0 ? 3 : 4;
                        if (leftPressed) {
                            tab--;
                            if (tab < 0) {
                                tab = (byte) (tabCount - 1);
                            }
                            cursor = 0;
                            scrollTop = 0;
                        } else if (rightPressed) {
                            tab++;
                            if (tab > tabCount - 1) {
                                tab = 0;
                            }
                            cursor = 0;
                            scrollTop = 0;
                        }
                        // Tab switching happens only while the tab widget exists, and the widget's
                        // frame mirrors the tab.
                        menuWidget.setFrame(tab);
                    }
                    moveCursor(upPressed, downPressed, shopMode == 0 ? itemLists[tab].size() : shopLists[tab].size());
                    if (rightSoftPressed) {
                        // Opened from the pause menu (returnScreen 25), closing reopens that menu
                        // on its last choice; otherwise it goes straight back to the stored
                        // screen.
                        if (returnScreen == 25) {
                            openMenu(pauseMenu, menuSelection[pauseMenu]);
                        } else {
                            screenState = returnScreen;
                        }
                        if (menuWidget != null) {
                            unloadAnimation(4);
                            menuWidget = null;
                        }
                        backgroundImage = null;
                    }
                    // OK acts only when input is not locked and the current list has entries; the
                    // inventory additionally range-checks the cursor before equipping.
                    if (okPressed && !inputLocked && (shopMode == 0 ? itemLists[tab].size() : shopLists[tab].size()) > 0) {
                        if (shopMode == 0) {
                            if (cursor >= 0 && cursor <= itemLists[tab].size() - 1) {
                                equipItem(tab, ((short[]) itemLists[tab].elementAt(cursor))[0]);
                                return;
                            }
                            return;
                        }
                        if (shopMode == 1) {
                            if (tab == 3) {
                                // Each of the three special entries is refused once its limit is
                                // reached: bestStage 98, difficulty2 at least 6, or bestTime at
                                // least 3. The break leaves the screen switch.
                                if (cursor == 0 && bestStage == 98 || cursor == 1 && difficulty2 >= 6 || cursor == 2 && bestTime >= 3) {
                                    break;
                                }
                                ItemEffect effect = new ItemEffect(game, this);
                                byte screen = screenState;
                                short[] params = new short[2];
                                params[0] = 1;
                                params[1] = (short) cursor;
                                // Params {1, cursor} make the run loop return to this screen when
                                // the effect finishes, per its params[0] == 1 branch.
                                effect.start(screen, params);
                                return;
                            }
                            pendingItem = (byte) ((short[]) shopLists[tab].elementAt(cursor))[0];
                            pendingAmount = 1;
                            pendingPrice = ((short[]) shopLists[tab].elementAt(cursor))[1];
                            // Each bonus point cuts the price to 70%, with a floor of 5, and item
                            // 33 is never discounted. Example: 100 with two points gives 70, then
                            // 49; 6 with one point gives 4, raised to 5. The multiply is done in
                            // int, so it cannot overflow short first.
                            if (bonusScore > 0 && pendingItem != 33) {
                                // Each bonus point lowers the price by 30%, down to 5.
                                for (int i = 0; i < bonusScore; i++) {
                                    pendingPrice = (short) Math.max(5, pendingPrice * 70 / 100);
                                }
                            }
                            int owned = 0;
                            // Only tabs 0 and 1 are checked for ownership, so items on other tabs
                            // can always be offered again.
                            if (tab < 2) {
                                for (int i = 0; i < itemLists[tab].size(); i++) {
                                    short[] item = (short[]) itemLists[tab].elementAt(i);
                                    if (pendingItem == item[0]) {
                                        owned = 1;
                                        break;
                                    }
                                }
                            }
                            if (owned == 0) {
                                // Dialog type 4 asks to confirm the purchase with two button
                                // labels; onDialogAction receives the answer.
                                showDialog(4, "Buy " + GameData.itemNames[pendingItem] + "?",
                                        "\u0414\u0430", "\u041d\u0435\u0442");
                                return;
                            }
                            showMessages(new String[]{"Have "}, 15, 120, 142);
                            return;
                        }
                    }
                    return;
                case 17:
                    if (ItemEffect.current != null) {
                        ItemEffect.current.handleKey(keyCode);
                        return;
                    }
                    return;
                case 25:
                    {
                        // The choice is computed before the cursor moves, so OK acts on the entry
                        // that was highlighted when the key came in.
                        boolean selected = okPressed && menuEnabled[currentMenu][cursor] == 1;
                        if (selected) {
                            menuSelection[currentMenu] = cursor;
                        }
                        // Skip disabled entries.
                        do {
                            // Repeats the move until the cursor lands on an enabled entry.
                            moveCursor(upPressed, downPressed, menuTexts[currentMenu].length);
                        } while (menuEnabled[currentMenu][cursor] == 0);
                        if (currentMenu == 0) {
                            if (selected) {
                                switch (cursor) {
                                    case 0:
                                        // New game from the main menu always uses difficulty 1 and
                                        // goes through scene 1.
                                        difficulty = 1;
                                        changeScene(1);
                                        return;
                                    case 1:
                                        changeScene(2);
                                        return;
                                    case 2:
                                        previousMenu = currentMenu;
                                        screenState = 28;
                                        return;
                                    case 3:
                                        previousMenu = currentMenu;
                                        // Both text screens start scrolled to 216 and move 18
                                        // pixels per key press.
                                        scrollOffset = 216;
                                        screenState = 35;
                                        return;
                                    case 4:
                                        previousMenu = currentMenu;
                                        scrollOffset = 216;
                                        screenState = 40;
                                        return;
                                    case 5:
                                        // Opens a web page through the MIDlet platform request,
                                        // ignores any failure, and then quits.
                                        try {
                                            ((MIDlet) game).platformRequest("http://forum.example/index.php?showtopic=2181");
                                        } catch (Exception ignored) {}
                                        quitGame();
                                        return;
                                    case 6:
                                        previousMenu = currentMenu;
                                        screenState = 60;
                                        return;
                                    default:
                                        return;
                                }
                            }
                            return;
                        }
                        if (currentMenu == pauseMenu) {
                            if (selected) {
                                switch (cursor) {
                                    case 0:
                                        screenState = 15;
                                        return;
                                    case 1:
                                        cursor = 0;
                                        scrollTop = 0;
                                        // The shop opens on its special tab with returnScreen 25,
                                        // so closing it returns here.
                                        shopMode = 1;
                                        tab = 3;
                                        returnScreen = screenState;
                                        screenState = 16;
                                        return;
                                    case 2:
                                        previousMenu = currentMenu;
                                        scrollOffset = 216;
                                        screenState = 35;
                                        return;
                                    case 3:
                                        previousMenu = currentMenu;
                                        screenState = 28;
                                        return;
                                    case 4:
                                        // Quitting to the menu goes through scene 110, which
                                        // releases the level and reopens the main menu.
                                        changeScene(110);
                                        return;
                                    default:
                                        return;
                                }
                            }
                            if (backPressed) {
                                screenState = 15;
                                return;
                            }
                            return;
                        }
                        if (currentMenu == helpMenu) {
                            if (!selected && backPressed) {
                                openMenu(previousMenu, menuSelection[previousMenu]);
                                return;
                            }
                            return;
                        }
                        if (currentMenu == difficultyMenu) {
                            if (selected) {
                                // The menu position is used directly as the difficulty value.
                                difficulty = cursor;
                                changeScene(1);
                                return;
                            }
                            if (backPressed) {
                                openMenu(previousMenu, menuSelection[previousMenu]);
                                return;
                            }
                        }
                        return;
                    }
                case 28:
                    // Volume settings.
                    if (rightPressed) {
                        // Volume level is kept in 0..5 and sent as a percentage in steps of 20.
                        // Example: level 3 gives 60. Any change while sound is off turns sound
                        // back on and restarts the current track.
                        volumeLevel++;
                        if (volumeLevel > 5) {
                            volumeLevel = 5;
                        }
                        if (soundOff == 1) {
                            soundOff = 0;
                            setMusicTrack(musicTrack, 3, true);
                        }
                        setVolume(volumeLevel * 20);
                        volume = volumeLevel * 20;
                        return;
                    }
                    if (leftPressed) {
                        volumeLevel--;
                        if (volumeLevel < 0) {
                            volumeLevel = 0;
                        }
                        if (soundOff == 1) {
                            soundOff = 0;
                            setMusicTrack(musicTrack, 3, true);
                        }
                        setVolume(volumeLevel * 20);
                        volume = volumeLevel * 20;
                        return;
                    }
                    if (backPressed) {
                        // Leaving with volume at 0 stops the music and marks sound off. The menu
                        // is restored without resetting its cursor.
                        if (volumeLevel == 0) {
                            stopMusic();
                            soundOff = 1;
                        }
                        currentMenu = previousMenu;
                        screenState = 25;
                    }
                    return;
                case 35:
                case 40:
                    if (upPressed) {
                        scrollOffset -= 18;
                        return;
                    }
                    if (downPressed) {
                        scrollOffset += 18;
                        return;
                    }
                    if (backPressed) {
                        // Going back reopens the previous menu on its last choice and drops the
                        // info text.
                        openMenu(previousMenu, menuSelection[previousMenu]);
                        infoText = null;
                        return;
                    }
                    return;
                case 45:
                    if (rightSoftPressed) {
                        // Restores the screen saved before this state and restarts the current
                        // track.
                        screenState = savedScreen;
                        setMusicTrack(musicTrack, 3, true);
                        return;
                    }
                    return;
                default:
                    return;
            }
            return;
        } catch (Exception e) {
            // Any exception in key handling is printed and the key is dropped, so one bad key
            // cannot stop input.
            System.out.println("method keyPressed error : " + e);
            return;
        }
    }
}
