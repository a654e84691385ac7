import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    private int frameDelay;
    private byte gameMode;
    private String[] helpLines;
    private String[] creditLines;
    private boolean textReady;
    private byte textPage;
    private short textScroll;
    private short lineHeight;
    private boolean scrolling;
    private byte level;
    private short score;
    private short bonus;
    private Game game;
    private Thread thread;
    private int frameCount;
    private long lastTick;
    private boolean running;
    byte state;
    private byte previousMenu;
    private byte loadStep;
    private Image background;
    private Vector[] layers;
    private Image[] introImages;
    private Sprite introSprite;
    private Sprite player;
    private byte introPhase;
    private short introCounter;
    private short bgOffset;
    private short bannerY;
    private short bgSpeed;
    private short bannerSpeed;
    Image[] menuImages;
    private byte menuImageCount;
    private byte menuId;
    private byte menuMain;
    private byte menuPause;
    private byte menuSound;
    private byte menuDifficulty;
    private String[][] menuLabels;
    private byte[][] menuEnabled;
    private byte menuSelection;
    private byte[] menuPositions;
    private byte menuVisible;
    private byte menuScroll;
    private byte difficulty;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;
    private byte jumpPower;
    private byte jumpCounter;
    private byte maxEnergy;
    private byte energy;
    private byte invincibleTime;
    private byte attackTime;
    private byte lives;
    private byte ammo;
    private byte facing;
    private byte action;
    private byte animStep;
    private byte hitTimer;
    private boolean airborne;
    private byte nextAction;
    private short drift;
    private Sprite boss;
    private Sprite bossPart;
    private Sprite weaponSprite;
    private Sprite effectSprite;
    private Vector effects;
    private Sprite auxActor;
    private Sprite activeSkill;
    private Vector activeSprites;
    private boolean gameOver;
    private short tileWidth;
    private short tileHeight;
    private boolean bgmPlaying;
    private byte fadeLevel;
    private short boardCols;
    private short boardRows;
    private int healthBars;
    private int fadeStep;
    private byte pendingSound;
    private byte pendingMusic;
    private Random random;
    private Font font;
    private SplashScreen splash;
    private byte pausedState;
    private boolean introDone;
    private int introSpriteX;
    private int introSpriteAnim;
    private byte activeCloud;
    private short[][] cloudPos;
    private int logoX;
    private int logoY;
    private int logoWidth;
    private int logoHeight;
    private int logoSpeed;
    private int logoShake;
    private boolean cleared;
    private int scoreA;
    private int scoreB;
    private int bonusTimer;
    private int currentLevelIndex;
    private int comboCount;
    private int comboMax;
    private byte selectedItem;
    private byte itemCount;
    private int energyValue;
    private int debuffLevel;
    int bonusStrength;
    int bestScore;
    byte maxAmmo;
    byte critPercent;
    private boolean dying;
    private boolean finished;
    private int skillTimer;
    private int skillCooldown;
    private int cgId;
    private Vector entities;
    private int[] flags;
    private int cameraX;
    private int cameraY;
    private boolean autoTarget;
    private int effectTicks;
    private short[][] tileAnims;
    private short[][] enemyStats;
    private short[][] advancedEnemyStats;
    private short[][] itemStats;
    private short[][] bulletStats;
    private short backgroundId;
    private short checkpointId;
    private short backId;
    private short lastCheckpoint;
    private short heroStartX;
    private short ballX;
    private short ballY;
    private short[][] portalMarks;
    private Vector enemies;
    private short[][] enemySpawns;
    private short[][][] frameTiles;
    private Vector bullets;
    private Vector allies;
    private Vector enemyBullets;
    private short[][][] layerMaps;
    private short coinX;
    private short coinY;
    private short exitX;
    private short exitY;
    private short deltaX;
    private short deltaY;
    private short gemX;
    private short viewOffsetX;
    private short viewOffsetY;
    private boolean firstFrame;
    private byte[] solidTiles;
    private byte[] specialTiles;
    private String dialogText;
    private String[] dialogOptions;
    private boolean dialogOpen;
    private byte dialogSelRow;
    private byte dialogCols;
    private short slotOffset;
    private short itemPrice;
    private short listPadding;
    private short labelWidth;
    private boolean confirmPending;
    private int animTick;
    private Timer timer;
    int animFrame;
    private short[] pageItems;
    boolean buyConfirmed;
    private int charCount;
    private char[] punctuation;
    private int charIdx;
    private boolean flashOn;
    private int flashLimit;
    private int[] clipX;
    private int[] clipY;
    private byte[][] tileLayer;
    private byte[][] altTileLayer;
    private Image tileImage;
    private Image[] altTileImages;
    private Vector messages;
    private Vector groupList;
    private Vector imageList;
    private boolean redraw;
    private int visibleCols;
    private int visibleRows;
    private boolean exiting;
    private static int hideCount;

    public GameScreen(Game game) {
        frameDelay = 90;
        textReady = false;
        textScroll = 0;
        lineHeight = 15;
        scrolling = false;
        level = 0;
        score = 0;
        bonus = 0;
        running = false;
        loadStep = 0;
        background = null;
        introPhase = 0;
        introCounter = 0;
        bgOffset = 0;
        bannerY = 0;
        bgSpeed = 3;
        bannerSpeed = 2;
        menuImageCount = 8;
        menuMain = 0;
        menuPause = 1;
        menuSound = 2;
        menuDifficulty = 3;
        // Row order matches the menu ids set above: main, pause, sound, difficulty
        menuLabels = new String[][]{{"\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430",
                "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
                "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u041f\u043e\u043c\u043e\u0449\u044c",
                "\u0410\u0432\u0442\u043e\u0440\u044b", "\u041d\u0430 \u0441\u0430\u0439\u0442",
                "\u0412\u044b\u0445\u043e\u0434"},
                {"\u041d\u0430\u0437\u0430\u0434", "\u0418\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c",
                "\u041f\u043e\u043c\u043e\u0449\u044c", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
                "\u0412 \u043c\u0435\u043d\u044e"}, {"Music On ", "Music Off "}, {"Simple ", "Difficult "}};
        menuPositions = new byte[menuLabels.length];
        int[] points = {31, 110};
        difficulty = 0;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        jumpPower = 10;
        maxEnergy = 30;
        energy = 10;
        invincibleTime = 15;
        attackTime = 12;
        lives = 3;
        ammo = 4;
        facing = -1;
        action = -1;
        animStep = 0;
        hitTimer = 0;
        airborne = false;
        nextAction = -1;
        drift = 0;
        boss = null;
        bossPart = null;
        weaponSprite = null;
        effectSprite = null;
        effects = new Vector<>();
        auxActor = null;
        activeSkill = null;
        activeSprites = new Vector<>();
        gameOver = false;
        tileWidth = 22;
        tileHeight = 22;
        bgmPlaying = false;
        fadeLevel = 5;
        boardCols = 8;
        boardRows = 15;
        healthBars = 3;
        fadeStep = 2;
        pendingSound = -1;
        pendingMusic = -1;
        random = new Random();
        font = Font.getFont(0, 0, 8);
        pausedState = 0;
        introDone = false;
        introSpriteX = 70;
        introSpriteAnim = 0;
        activeCloud = 0;
        cloudPos = new short[][]{{120, 70, 120, 70}, {56, 70, 56, 70}};
        cleared = false;
        scoreA = 0;
        scoreB = 0;
        bonusTimer = 0;
        currentLevelIndex = 2;
        comboCount = 3;
        comboMax = 4;
        selectedItem = -1;
        itemCount = 8;
        energyValue = 0;
        debuffLevel = 0;
        bonusStrength = 1;
        bestScore = 0;
        maxAmmo = 9;
        critPercent = 0;
        dying = false;
        finished = false;
        skillTimer = 0;
        skillCooldown = 0;
        cgId = -1;
        entities = new Vector<>();
        flags = new int[20];
        cameraX = 0;
        cameraY = 0;
        autoTarget = false;
        effectTicks = 0;
        tileAnims = null;
        enemyStats = null;
        advancedEnemyStats = null;
        itemStats = null;
        bulletStats = null;
        backgroundId = 0;
        checkpointId = -1;
        backId = 0;
        lastCheckpoint = -1;
        heroStartX = 0;
        ballX = 0;
        ballY = 0;
        portalMarks = null;
        enemies = new Vector<>();
        enemySpawns = null;
        frameTiles = null;
        bullets = new Vector<>();
        allies = new Vector<>();
        enemyBullets = new Vector<>();
        layerMaps = null;
        coinX = 0;
        coinY = 0;
        exitX = 0;
        exitY = 0;
        deltaX = 0;
        deltaY = 0;
        gemX = 0;
        // Centres a view two tiles wide and one tile high in 176 px: 66 and 77 with 22 px tiles
        viewOffsetX = (short) ((176 - 2 * tileWidth) / 2);
        viewOffsetY = (short) ((176 - tileHeight) / 2);
        firstFrame = true;
        solidTiles = new byte[]{3, 52, 51, 19, 50, 46};
        specialTiles = new byte[]{5, 23, 31, 40, 45};
        dialogText = null;
        dialogOptions = new String[2];
        dialogOpen = false;
        dialogSelRow = 0;
        dialogCols = 0;
        slotOffset = 0;
        itemPrice = 0;
        listPadding = 8;
        // Five times the width of "Long " in the small font
        labelWidth = (short) (5 * font.stringWidth("Long "));
        confirmPending = false;
        animTick = 0;
        timer = null;
        animFrame = 0;
        pageItems = null;
        buyConfirmed = true;
        charCount = 0;
        punctuation = new char[]{'\uff0c', '\u3002', '\uff1f', ',', '.', '!', '\uff01', '?', '\u3001', ':', '\uff1a'};
        charIdx = 2;
        flashOn = false;
        flashLimit = 32;
        clipX = new int[]{0, 176, 220, 0};
        clipY = new int[]{0, 0, 176, 220};
        messages = new Vector<>();
        imageList = new Vector<>();
        redraw = true;
        // One extra column and row cover partly shown tiles: (176 + 22) / 22 = 9
        visibleCols = (176 + tileWidth) / tileWidth;
        visibleRows = (176 + tileHeight) / tileHeight;
        exiting = false;
        this.game = game;
        setFullScreenMode(true);
        splash = new SplashScreen();
        state = 0;
    }

    protected final void hideNotify() {
        // When the count is exactly 1 this one notification is swallowed and the count moves to 2;
        // any other count goes on to the pause check
        if (hideCount == 1) {
            hideCount++;
            return;
        }
        // Pause a running game when the canvas gets hidden
        if (state != -4 && state != 45 && state >= 10 && state != 17) {
            pausedState = state;
            state = 45;
            pauseGame();
        }
    }

    protected final void showNotify() {}

    public final void start() {
        // Each call starts another thread running run()
        thread = new Thread(this);
        thread.start();
    }

    private void loadMenu() {
        menuEnabled = new byte[menuLabels.length][];
        for (int menu = 0; menu < menuEnabled.length; menu++) {
            menuEnabled[menu] = new byte[menuLabels[menu].length];
            for (int item = 0; item < menuLabels[menu].length; item++) {
                menuEnabled[menu][item] = 1;
            }
        }
        // Loads /s0.png to /s7.png; every menu item starts enabled
        menuImages = new Image[menuImageCount];
        for (int index = 0; index < menuImageCount; index++) {
            menuImages[index] = GfxUtil.loadImage("/s" + index + ".png");
        }
    }

    /**
     * alternate picks which tile layer to drop; images are released only if asked, but the group
     * list, messages and image list are always cleared
     */
    private void freeLayers(boolean releaseImages, boolean alternate) {
        if (alternate) {
            if (releaseImages && altTileImages != null) {
                GfxUtil.releaseImages(altTileImages, null);
                altTileImages = null;
            }
            altTileLayer = null;
        } else {
            if (releaseImages && tileImage != null) {
                tileImage = null;
            }
            tileLayer = null;
        }
        if (groupList != null) {
            groupList.removeAllElements();
            groupList = null;
        }
        messages.removeAllElements();
        imageList.removeAllElements();
    }

    private static Sprite createSprite(short[] data) {
        Sprite sprite;
        (sprite = new Sprite(data[0], 0)).setDirection(data[1]);
        sprite.setAction(data[2]);
        sprite.x = sprite.homeX = data[3];
        sprite.y = sprite.homeY = data[4];
        sprite.state = (byte) data[5];
        return sprite;
    }

    private Sprite createEnemy(short[] data) {
        Sprite enemy;
        // Types below 20 read enemyStats from type 9 upward, others read advancedEnemyStats from
        // type 20 upward, so type 9 is row 0 and type 25 is row 5; a type below 9 gives a negative
        // index
        short[] stats = (enemy = createSprite(data)).type < 20 ? enemyStats[enemy.type - 9] : advancedEnemyStats[enemy.type - 20];
        enemy.health = stats[0];
        // Types 13 and 18 move at half speed
        enemy.speed = (short) (stats[1] / (enemy.type != 13 && enemy.type != 18 ? 1 : 2));
        // Overwrites the state that createSprite took from data[5]
        enemy.state = (byte) stats[2];
        enemy.energy = enemy.maxEnergy = stats[3];
        enemy.attack = stats[4];
        enemy.defense = stats[5];
        enemy.points = stats[6];
        enemy.setBehavior(stats[7]);
        return enemy;
    }

    static void drawFrame(Graphics graphics) {
        // The inner fill leaves a 2 px border of the first colour around the 176 x 220 screen
        GfxUtil.fillColorRect(graphics, 0, 0, 176, 220, 4490630);
        GfxUtil.fillColorRect(graphics, 2, 2, 172, 216, 0);
    }

    /**
     * Clears the screen to black and advances the intro by one frame per call; returns true once
     * it has finished
     */
    private boolean drawIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        if (introPhase >= 1) {
            graphics.setClip(0, 0, 176, 220);
            // top moves down 2 px per frame from -15 and stops at 55 when introCounter reaches 35;
            // the frame it reaches 55 starts phase 2
            int top = Math.min(-15 + 2 * introCounter, 55);
            GfxUtil.drawTransformed(graphics, introImages[7], 0, top - 55, 20, 20);
            graphics.drawImage(introImages[3], 88, top, 33);
            graphics.setClip(0, 15, 176, 183);
            // Slides up 4 px per frame and stops at 15; the clip hides it above 15 and below 198
            graphics.drawImage(introImages[2], 88, Math.max(120 - 4 * introCounter, 15), 17);
            // The cap keeps the short from growing without end; top stays at 55 anyway
            introCounter = (short) Math.min(220, introCounter + 1);
            if (top == 55 && introPhase == 1) {
                introPhase = 2;
                // The logo image holds two halves side by side; each half is logoWidth wide and
                // enters from off-screen
                logoX = -introImages[4].getWidth() / 4;
                logoY = 40;
                logoWidth = introImages[4].getWidth() / 2;
                logoHeight = introImages[4].getHeight();
                logoSpeed = 4;
                logoShake = 8;
            }
        }
        // Each band: top y, source offset, height
        int[][] bands = {{bannerY - 30 - 10 - 8 - 6 - 10, 16, 29}, {bannerY - 30 - 10 - 8 - 6, 0, 16}, {bannerY - 30 - 10 - 8, 0, 16},
                {bannerY - 30 - 10, 16, 29}, {bannerY - 30, 45, 51}};
        for (int band = 0; band < 5; band++) {
            // Even bands scroll left, odd bands right; x2 draws a second copy one screen width
            // further on so the strip has no gap
            int x = bgOffset * (band % 2 == 0 ? 1 : -1);
            int x2 = (bgOffset + 176) * (band % 2 == 0 ? 1 : -1);
            int bandY = bands[band][0];
            int offset = bands[band][1];
            int height = bands[band][2];
            graphics.setClip(x, bandY, 176, height);
            GfxUtil.drawTransformed(graphics, introImages[6], x, bandY - offset, 20, 20);
            graphics.setClip(x2, bandY, 176, height);
            GfxUtil.drawTransformed(graphics, introImages[6], x2, bandY - offset, 20, 20);
        }
        bgOffset -= bgSpeed;
        // Resetting after a full 176 px of travel makes the wrap invisible
        if (bgOffset < -176) {
            bgOffset = 0;
        }
        introSprite.setPosition(introSpriteX, bannerY - 64 - (randomInt(2) == 0 ? -1 : 1) * randomInt(3) * 10);
        if (introSprite.playAnimation(introSpriteAnim, 1, 1)) {
            introSpriteX = (randomInt(4) + 1) * 35 + 17;
            introSpriteAnim = randomInt(2);
        }
        introSprite.tick(0, 0);
        if (introSprite.currentFrame == 1) {
            graphics.setClip(0, 0, 176, 220);
            GfxUtil.drawTransformed(graphics, introImages[8], 0, 0, 20, 20);
        }
        bannerY = (short) Math.min(220, bannerY + bannerSpeed);
        // Phase 0 ends once the bands reach the bottom; phases then run 1, 2, 3 and finally set
        // introDone
        if (bannerY == 220 && introPhase == 0) {
            introPhase = 1;
        }
        if (introPhase >= 2) {
            graphics.setClip(0, 0, 176, 220);
            if (activeCloud == 0) {
                GfxUtil.drawTransformed(graphics, introImages[5], cloudPos[activeCloud][0] - 79, cloudPos[activeCloud][1], 20, 0);
                // Cloud 0 drifts left and cloud 1 right, 18 px per frame, both rising 20; columns
                // 0 and 1 hold the current position, 2 and 3 the restart position
                cloudPos[activeCloud][0] -= 18;
            } else {
                GfxUtil.drawTransformed(graphics, introImages[5], cloudPos[activeCloud][0], cloudPos[activeCloud][1], 20, 20);
                cloudPos[activeCloud][0] += 18;
            }
            cloudPos[activeCloud][1] -= 20;
            // Once the cloud leaves the screen sideways, a random cloud restarts from its stored
            // start
            if (cloudPos[activeCloud][0] < 0 || cloudPos[activeCloud][0] > 176) {
                activeCloud = (byte) randomInt(2);
                cloudPos[activeCloud][0] = cloudPos[activeCloud][2];
                cloudPos[activeCloud][1] = cloudPos[activeCloud][3];
            }
            logoSpeed = Math.min(logoSpeed + 2, 176);
            // logoX stops at 88, the middle of the 176 px width; the other half is mirrored at 176
            // - logoX, so both meet in the middle
            logoX = Math.min(logoX + logoSpeed, 88);
            // The post-decrement runs on every frame at the centre, so logoShake keeps falling
            // past 0; the shake only happens while it is still positive
            if (logoX == 88 && logoShake-- > 0) {
                logoY += frameCount % 2 == 0 ? -2 : 2;
            }
            if (logoShake >= -8 && logoShake <= 0) {
                // The two logo halves blink alternately before joining
                if (-logoShake % 4 < 2) {
                    graphics.setClip(logoX - logoWidth / 2, logoY, logoWidth, logoHeight);
                    graphics.drawImage(introImages[4], logoX - logoWidth / 2, logoY, 20);
                } else {
                    graphics.setClip(176 - logoX - logoWidth / 2, logoY, logoWidth, logoHeight);
                    // Drawing one logoWidth further left puts the image's right half inside the
                    // clip
                    graphics.drawImage(introImages[4], 176 - logoX - logoWidth / 2 - logoWidth, logoY, 20);
                }
            } else {
                graphics.setClip(logoX - logoWidth / 2, logoY, logoWidth, logoHeight);
                graphics.drawImage(introImages[4], logoX - logoWidth / 2, logoY, 20);
                graphics.setClip(176 - logoX - logoWidth / 2, logoY, logoWidth, logoHeight);
                graphics.drawImage(introImages[4], 176 - logoX - logoWidth / 2 - logoWidth, logoY, 20);
                if (logoShake < -8) {
                    introPhase = 3;
                    // Setting it to -10 keeps it below -8
                    logoShake = -10;
                }
            }
        }
        if (introPhase == 3) {
            player.mode = 1;
            player.setAction(0);
            // Moves up 6 px per frame and never above 200; reaching 200 ends the intro
            player.setPosition(88, Math.max(200, player.y - 6));
            player.tick(0, 0);
            if (player.y == 200) {
                introDone = true;
            }
        }
        graphics.setClip(0, 0, 176, 220);
        return introDone;
    }

    private void moveSelection(boolean up, boolean down, int count) {
        if (up) {
            menuSelection--;
            if (menuSelection < 0) {
                // Up from the first item wraps to the last; with no items the selection stays 0.
                // Up wins if both are pressed
                menuSelection = (byte) Math.max(0, count - 1);
                return;
            }
        } else if (down) {
            menuSelection++;
            if (menuSelection > count - 1) {
                menuSelection = 0;
            }
        }
    }

    private void openMenu(int menu, int selection) {
        menuScroll = 0;
        // Recorded before menuId changes so the menu being left is kept
        previousMenu = menuId;
        menuSelection = (byte) selection;
        menuId = (byte) menu;
        state = 25;
        // "Continue" is disabled when there is nothing to continue
        if (menu == 0) {
            if (isSaveEmpty()) {
                menuEnabled[menu][1] = 0;
            } else {
                menuEnabled[menu][1] = 1;
            }
        }
        if (menu == 0) {
            playSound(0, 3, false);
        }
    }

    private void drawMenu(Graphics graphics) {
        // At most 6 rows show at once; longer menus scroll
        menuVisible = (byte) Math.min(6, menuLabels[menuId].length);
        graphics.setClip(0, 0, 176, 220);
        // Rows are 34 px apart and the block is centred vertically, e.g. 6 rows give top 8
        int top = (220 - 34 * menuVisible) / 2;
        // Each row is shifted right by this much, so the rows step diagonally; 5 labels give 10
        // px, and a menu needs at least two labels or this divides by zero
        int indent = 40 / (menuLabels[menuId].length - 1);
        updateScrollOffset(menuLabels[menuId].length);
        for (int item = this.menuScroll; item < Math.min(this.menuScroll + menuVisible, menuLabels[menuId].length); item++) {
            graphics.setClip(8 + (item - this.menuScroll) * indent, top + (item - this.menuScroll) * 34, 120, 36);
            // The button image holds two 36 px states stacked; unselected rows draw it 36 px
            // higher so the clip shows the lower one
            GfxUtil.drawTransformed(graphics, menuImages[1], 8 + (item - this.menuScroll) * indent, top + (item - this.menuScroll) * 34 - (menuSelection == item ? 0 : 1) * 36, 20, 20);
            GfxUtil.drawColorString(graphics, menuLabels[menuId][item], 8 + (item - this.menuScroll) * indent + 60, top + (item - this.menuScroll) * 34 + 8, 17,
                    menuEnabled[menuId][item] == 0 ? 9342089 : menuSelection == item ? 16777151 : 13353907);
        }
        graphics.setClip(0, 0, 176, 220);
        if (this.menuScroll > 0) {
            drawMenuArrow(graphics, 1, 156, top);
        }
        // Down arrow only while the last item lies below the window
        if (this.menuScroll + menuVisible - 1 < menuLabels[menuId].length - 1) {
            drawMenuArrow(graphics, 6, 156, 220 - top - 5);
        }
    }

    private void drawMenuArrow(Graphics graphics, int direction, int x, int y) {
        if (direction == 1) {
            GfxUtil.drawTransformed(graphics, menuImages[2], x, y - frameCount % 3, 20, 20);
            return;
        }
        if (direction == 6) {
            GfxUtil.drawTransformed(graphics, menuImages[2], x, y + frameCount % 3, 20, 1);
        }
    }

    private void updateScrollOffset(int count) {
        if (count == 1) {
            menuSelection = 0;
        }
        if (menuVisible == 1) {
            // With a single visible row the window simply follows the selection
            menuScroll = menuSelection;
            return;
        }
        if (menuSelection == 0) {
            menuScroll = 0;
            return;
        }
        if (menuSelection == count - 1) {
            // The last item pins the window to the end, e.g. 7 labels with 6 visible gives scroll
            // 1
            menuScroll = (byte) (count - menuVisible);
            return;
        }
        // Stops the selection from sitting on the bottom row of the window: it must satisfy
        // selection - scroll <= visible - 2, so with 6 visible rows, selection 5 and scroll 0 the
        // window moves to scroll 1
        while (menuSelection - menuScroll + 1 > menuVisible - 1) {
            menuScroll = (byte) Math.min(menuScroll + 1, count - menuVisible);
        }
        // Likewise keeps the selection off the top row, except for the first item, which is
        // handled above
        while (menuSelection - menuScroll <= 0) {
            menuScroll = (byte) Math.max(menuScroll - 1, 0);
        }
    }
}
