/*
 * Runs the game's full-screen canvas: staged asset loading, the animated intro, the menus and the
 * pause on hide. stepLoading does one loading step per call, keyed by alertLevel, and after its
 * last step shows the music dialog; unloadAssets releases what that step built. drawIntro draws
 * one frame per call and moves introStage from 0 to 3 using its scroll, cloud, banner and fly
 * counters, then returns true once the final sprite has stopped. The menu methods share
 * menuIndex2, menuRow, menuTopRow and visibleCount: openMenu picks a menu, moveSelection moves the
 * cursor with wrap-around, and drawMenu calls clampScroll before it draws the rows and the scroll
 * arrows.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * Also the Runnable for the thread that startThread2 creates, so the run loop and these drawing
 * and menu methods work on the same fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Values for screenState; hideNotify compares against them, and openMenu sets M_MAINMENU.
	 */
	private static final byte M_MINIMENU = -4;
	private static final byte M_INACTIVE = 45;
	private static final byte M_INTRO1 = 17;
	private static final byte M_SPLASH = 10;
	private static final byte M_MAINMENU = 25;

	private int delay;
	private byte mode;
	private String[] messages;
	private String[] labels;
	private boolean paused;
	private byte stage;
	private short offsetY;
	private short cameraX;
	private short popupHoldTime;
	private boolean shaking;
	private byte shakeCount;
	private short shakeX;
	private short shakeY;
	private Game game;
	private Thread gameThread;
	private int frameCounter;
	private long lastTick;
	private boolean running;
	/**
	 * Current screen mode, read and written by hideNotify and openMenu and holding one of the M_
	 * values.
	 */
	byte screenState;
	/**
	 * Menu that was shown before the current one; openMenu copies menuIndex2 here before replacing
	 * it.
	 */
	private byte area;
	private byte subState;
	private Image backgroundImage;
	private Vector[] layerVectors;
	private Image[] bgImages;
	private Sprite playerSprite;
	private Sprite enemySprite;
	/**
	 * Intro phase: 0 while the clouds rise, 1 title drop, 2 banners and the flying image, 3 final
	 * sprite ascent.
	 */
	private byte introStage;
	private short bossCountdown;
	private short scrollX;
	private short cloudX;
	private short attackDelay;
	private short hitboxX;
	Image[] frameImages;
	private byte frameImageCount;
	private byte menuIndex2;
	private byte indexFirst;
	private byte indexSecond;
	private byte indexThird;
	private byte indexFourth;
	private String[][] dialogText;
	private byte[][] menuEnabled;
	private byte menuRow;
	private byte[] menuScrollPos;
	private byte visibleCount;
	private byte menuTopRow;
	/**
	 * Loading step counter; stepLoading acts on it and then increments it.
	 */
	private byte alertLevel;
	private byte difficulty;
	private boolean actionHeld;
	private boolean actionDone;
	private boolean flagged;
	private byte armorLevel;
	private byte maxEnergy;
	private byte reloadTime;
	private byte jumpForce;
	private byte marginX;
	private byte gravity;
	private byte friction;
	private byte decel;
	private byte pendingAction2;
	private byte alignY;
	private byte platformX;
	private byte platformY;
	private boolean onGround;
	private byte riderIndex;
	private short hitboxY;
	private Sprite boss;
	private Sprite bossSprite;
	private Sprite coin;
	private Sprite activeSpell;
	private Vector activeSprites2;
	private Sprite gunner;
	private Sprite companionActor;
	private Vector projectiles;
	private boolean gameOver;
	private short tileWidth;
	private short tileHeight;
	private boolean paused3;
	private byte animSpeed;
	private short fontSize;
	private short hitOffY;
	private VolumeControl volumeControl;
	private int baseVolume;
	private int fadeStep;
	private byte musicTrack;
	private byte musicState;
	private Random random;
	private Font font;
	private IntroScreen introScreen;
	private byte afterState;
	private boolean introDone;
	private int runnerX;
	private int runnerAnim;
	private byte activeBanner;
	/**
	 * One row per banner: current x and y, then the start x and y used when the banner is reset.
	 */
	private short[][] bannerPositions;
	private int flyX;
	private int flyY;
	private int flyWidth;
	private int flyHeight;
	private int flySpeed;
	/**
	 * Counts down from 8 while the flying image shakes at the centre, then keeps going negative to
	 * time the blink and the move to introStage 3.
	 */
	private int flyCountdown;
	private boolean keyLocked;
	private int backdropY;
	private int backdropX;
	private int backdropFrame;
	private int stepSmall;
	private int stepMedium;
	private int stepLarge;
	private byte pendingAction;
	private byte maxCharge;
	private int comboCount;
	private int comboTimer;
	int lives;
	int score;
	byte ammo;
	byte bonus;
	private boolean hasShield;
	private boolean bossActive;
	private int bossHealth;
	private int bossTimer;
	private int targetIndex;
	private Vector messageQueue;
	private int[] flags;
	private int killCount;
	private int hitCount;
	private boolean dirty;
	private int mapOffset;
	private short[][] mapStarts;
	private short[][] proTableB;
	private short[][] proTableC;
	private short[][] baseStats;
	private short[][] bonusTable;
	private short mapRowCount;
	private short levelIndex;
	private short currentMapType;
	private short exitY;
	private short checkpointX;
	private short currentLevel;
	private short bossTrigger;
	private short[][] collisionMap;
	private Vector enemySprites;
	private short[][] enemySpawns;
	private short[][][] itemTables;
	private Vector bulletList;
	private Vector effectList;
	private Vector pickupList;
	private short[][][] triggerTables;
	private short cursorX2;
	private short cursorY2;
	private short targetX;
	private short targetY;
	private short viewX;
	private short viewY;
	private short viewStep;
	private short centerX;
	private short centerY;
	private boolean firstRun;
	private byte[] keyCodes;
	private byte[] layoutCodes;
	private String currentText;
	private String[] softKeyLabels;
	private boolean textVisible;
	private byte textLine;
	private byte textPage;
	private short textX;
	private short textY;
	private short lineSpacing;
	private short textWidth;
	private boolean timerActive;
	private int timerTicks;
	private Timer timer;
	int elapsed;
	private short[] textOffsets;
	private int textLength;
	private char[] breakChars;
	private int lineGap;
	private boolean scrolling;
	private int scrollLimit;
	private int[] screenEdgesX;
	private int[] screenEdgesY;
	private byte[][] tileMap;
	private byte[][] backTilesAlt;
	private Image overlayImage;
	private Image[] overlayImages;
	private Vector soundQueue;
	private Vector dropQueue;
	private Vector frameImages2;
	private boolean showTiles;
	private int visibleCols;
	private int visibleRows;
	private boolean gridReady;
	/**
	 * Counts hides; when it is 1, hideNotify ignores the hide and moves it to 2.
	 */
	private static int cursor;

	public GameCanvas(Game game) {
		delay = 90;
		paused = false;
		cameraX = 0;
		popupHoldTime = 15;
		shaking = false;
		shakeCount = 0;
		shakeX = 0;
		shakeY = 0;
		running = false;
		subState = 0;
		backgroundImage = null;
		introStage = 0;
		bossCountdown = 0;
		scrollX = 0;
		cloudX = 0;
		attackDelay = 3;
		hitboxX = 2;
		frameImageCount = 8;
		indexFirst = 0;
		indexSecond = 1;
		indexThird = 2;
		indexFourth = 3;
		// Label lists, one per menu, indexed by menuIndex2; menuEnabled and menuScrollPos mirror
		// this shape.
		dialogText = new String[][] { { "Новая игра", "Продолжить", "Настройки",
				"Помощь", "Авторы", "На сайт", "Выход" },

		{ "В игру", "Инвентарь", "Помощь", "Настройки",
				"В меню" },

		{ "Music On ", "Music Off " },

		{ "Simple ", "Difficult " }

		};
		menuScrollPos = new byte[dialogText.length];
		int[] menuOffsets = { 63, 110 };
		difficulty = 0;
		actionHeld = false;
		actionDone = false;
		flagged = false;
		armorLevel = 10;
		maxEnergy = 30;
		reloadTime = 10;
		marginX = 15;
		gravity = 12;
		friction = 3;
		decel = 4;
		pendingAction2 = -1;
		alignY = -1;
		platformX = 0;
		platformY = 0;
		onGround = false;
		riderIndex = -1;
		hitboxY = 0;
		boss = null;
		bossSprite = null;
		coin = null;
		activeSpell = null;
		activeSprites2 = new Vector();
		gunner = null;
		companionActor = null;
		projectiles = new Vector();
		gameOver = false;
		tileWidth = 30;
		tileHeight = 30;
		paused3 = false;
		animSpeed = 7;
		fontSize = 12;
		hitOffY = 40;
		baseVolume = 3;
		fadeStep = 2;
		musicTrack = -1;
		musicState = -1;
		random = new Random();
		font = Font.getFont(0, 0, 8);
		afterState = 0;
		introDone = false;
		runnerX = 96;
		runnerAnim = 0;
		activeBanner = 0;
		bannerPositions = new short[][] { { 120, 70, 120, 70 }, { 120, 70, 120, 70 } };
		keyLocked = false;
		backdropY = 0;
		backdropX = 0;
		backdropFrame = 0;
		stepSmall = 2;
		stepMedium = 3;
		stepLarge = 4;
		pendingAction = -1;
		maxCharge = 8;
		comboCount = 0;
		comboTimer = 0;
		lives = 1;
		score = 0;
		ammo = 9;
		bonus = 0;
		hasShield = false;
		bossActive = false;
		bossHealth = 0;
		bossTimer = 0;
		targetIndex = -1;
		messageQueue = new Vector();
		flags = new int[20];
		killCount = 0;
		hitCount = 0;
		dirty = false;
		mapOffset = 0;
		mapStarts = null;
		proTableB = null;
		proTableC = null;
		baseStats = null;
		bonusTable = null;
		mapRowCount = 0;
		levelIndex = -1;
		currentMapType = 0;
		exitY = -1;
		checkpointX = 0;
		currentLevel = 0;
		bossTrigger = 0;
		collisionMap = null;
		enemySprites = new Vector();
		enemySpawns = null;
		itemTables = null;
		bulletList = new Vector();
		effectList = new Vector();
		pickupList = new Vector();
		triggerTables = null;
		cursorX2 = 0;
		cursorY2 = 0;
		targetX = 0;
		targetY = 0;
		viewX = 0;
		viewY = 0;
		viewStep = 0;
		// Centre offsets on a 240-wide view: (240 - 60) / 2 = 90 and (240 - 30) / 2 = 105.
		centerX = (short) ((240 - 2 * tileWidth) / 2);
		centerY = (short) ((240 - tileHeight) / 2);
		firstRun = true;
		keyCodes = new byte[] { 3, 52, 51, 19, 50, 46 };
		layoutCodes = new byte[] { 5, 23, 31, 40, 45 };
		currentText = null;
		softKeyLabels = new String[2];
		textVisible = false;
		textLine = 0;
		textPage = 0;
		textX = 0;
		textY = 0;
		lineSpacing = 8;
		// Text box width, measured as five times the width of the sample string in the current
		// font.
		textWidth = (short) (5 * font.stringWidth("Long "));
		timerActive = false;
		timerTicks = 0;
		timer = null;
		elapsed = 0;
		textOffsets = null;
		textLength = 0;
		// Full-width and ASCII punctuation after which a line of text may wrap.
		breakChars = new char[] { '\uff0c', '\u3002', '\uff1f', ',', '.', '!', '\uff01', '?', '\u3001' };
		lineGap = 2;
		scrolling = false;
		scrollLimit = 32;
		screenEdgesX = new int[] { 0, 240, 320, 0 };
		screenEdgesY = new int[] { 0, 0, 240, 320 };
		soundQueue = new Vector();
		frameImages2 = new Vector();
		showTiles = true;
		// One spare column and row covers partly shown tiles: (240 + 30) / 30 = 9.
		visibleCols = (240 + tileWidth) / tileWidth;
		visibleRows = (240 + tileHeight) / tileHeight;
		gridReady = false;
		this.game = game;
		introScreen = new IntroScreen();
		screenState = 0;
	}

	protected final void hideNotify() {
		// the first hide after startup is ignored
		if (GameCanvas.cursor == 1) {
			GameCanvas.cursor++;
			return;
		}
		// Only states from M_SPLASH up, except M_INTRO1 and the two excluded states, are saved to
		// afterState and parked; lower states such as the initial 0 are left as they are.
		if (screenState != M_MINIMENU
				&& screenState != M_INACTIVE) {
			if (screenState >= M_SPLASH
					&& screenState != M_INTRO1) {
				afterState = screenState;
				screenState = M_INACTIVE;
				stopMusic();
			}
		}

	}

	protected final void showNotify() {
	}

	/**
	 * Each call starts a new thread over this same canvas.
	 */
	public final void startThread2() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Music is stopped only when musicState is 0; the thread reference is cleared before the app
	 * is destroyed.
	 */
	private void exitApp() {
		volumeControl = null;
		if (musicState == 0) {
			stopMusic();
		}
		gameThread = null;
		game.destroyApp(true);
	}

	/**
	 * Performs the work for the current alertLevel; most levels do nothing but advance the
	 * counter, which spreads loading over several calls.
	 */
	private final void stepLoading() {
		switch (alertLevel) {
		// Creates the intro assets: the nine tile images, the fourth frame image and the two
		// animated sprites, and resets the intro counters. cloudX 270 with a step of 3 means the
		// clouds reach 320 after 17 frames.
		case 1:
			ImageUtil.images = new Image[42];
			ImageUtil.items = new Item[44];
			ImageUtil.images2 = new Image[42];
			bgImages = new Image[9];
			for (int i = 0; i < bgImages.length; i++)
				bgImages[i] = ImageUtil.loadImage("/t/t" + i
						+ ".png");
			frameImages = new Image[4];
			frameImages[3] = ImageUtil.loadImage("/s3.png");

			loadAnimation(0);
			loadAnimation(1);
			playerSprite = createSprite(new short[] { 0, 5, 0, 0,
					0, 0 });
			enemySprite = createSprite(new short[] { 1, 5, 0, 120,
					340, 0 });

			introStage = 0;
			bossCountdown = 0;
			scrollX = 0;
			cloudX = 270;
			attackDelay = 1;
			hitboxX = 3;
			break;
		case 8:
			loadTextOffsets();
			break;
		}
		// The dialog opens on the call that lifts alertLevel to 16 and on each call after that.
		alertLevel++;
		if (alertLevel > 15) {
			showDialog(5, "Music", "Да", "Нет");
		}
	}

	/**
	 * Undoes stepLoading case 1, releasing the image arrays and both animations and dropping the
	 * two intro sprites.
	 */
	private void unloadAssets() {
		ImageUtil.releaseImages(bgImages, null);
		bgImages = null;
		ImageUtil.releaseImages(frameImages, null);
		frameImages = null;
		ImageUtil.releaseImages(ImageUtil.images, null);
		ImageUtil.releaseItems(ImageUtil.items, null);
		unloadAnimation(0);
		unloadAnimation(1);

		playerSprite = null;
		enemySprite = null;
	}

	/**
	 * Every menu entry starts enabled (1). openMenu(0) writes into menuEnabled, so this must run
	 * before it.
	 */
	private void loadMenuImages() {
		menuEnabled = new byte[dialogText.length][];
		for (int j = 0; j < menuEnabled.length; j++) {
			menuEnabled[j] = new byte[dialogText[j].length];
			for (int i = 0; i < dialogText[j].length; i++)
				menuEnabled[j][i] = 1;
		}
		// This replaces the array filled during loading with frameImageCount images, /s0.png up to /s7.png.
		frameImages = new Image[frameImageCount];
		for (int i = 0; i < frameImageCount; i++) {
			frameImages[i] = ImageUtil.loadImage("/s" + i
					+ ".png");
		}
	}

	/**
	 * persistent selects which cached set to drop: overlayImages with backTilesAlt, or
	 * overlayImage with tileMap. hasLocalCache decides only whether the images go too.
	 */
	private void clearCaches(boolean hasLocalCache, boolean persistent) {
		if (persistent) {
			if (hasLocalCache && overlayImages != null) {
				ImageUtil.releaseImages(overlayImages, null);
				overlayImages = null;
			}
			backTilesAlt = null;
		} else {
			if (hasLocalCache && overlayImage != null) {
				overlayImage = null;
			}
			tileMap = null;
		}
		// dropQueue is emptied and then dropped, while soundQueue and frameImages2 are only
		// emptied and kept for reuse.
		if (dropQueue != null) {
			dropQueue.removeAllElements();
			dropQueue = null;
		}
		soundQueue.removeAllElements();
		frameImages2.removeAllElements();
	}

	/**
	 * config holds type, animation, state, x, y and kind in that order; x and y also become the
	 * start position. For example, enemySprite starts at 120, 340.
	 */
	private static Sprite createSprite(short[] config) {
		Sprite sprite = new Sprite(config[0], 0);
		sprite.setAnim(config[1]);
		sprite.setState(config[2]);
		sprite.posX = sprite.startX = config[3];
		sprite.posY = sprite.startY = config[4];
		sprite.kind = (byte) config[5];
		return sprite;
	}

	private Sprite createEnemy(short[] config) {
		Sprite sprite = createSprite(config);
		// Types below 20 read proTableB from 9 and the rest read proTableC from 20, so type 12
		// uses proTableB[3] and type 23 uses proTableC[3]. Each stats row holds width, height,
		// kind, hp, range, cooldown, power and speed, and its kind replaces the one from config.
		short[] stats = sprite.type < 20 ? proTableB[sprite.type - 9] : proTableC[sprite.type - 20];

		sprite.hitWidth = stats[0];
		sprite.hitHeight = stats[1];
		sprite.kind = (byte) stats[2];
		sprite.hp = sprite.maxHp = stats[3];
		sprite.range = stats[4];
		sprite.cooldown = stats[5];
		sprite.power = stats[6];

		sprite.setSpeed(stats[7]);
		return sprite;
	}

	/**
	 * Draws the first frame image when it is loaded and otherwise clears the 240x320 screen to
	 * black.
	 */
	final void drawBackground(Graphics g) {
		if (frameImages[0] != null) {
			ImageUtil.drawImage(g, frameImages[0], 0, 0, 20, 20);
			return;
		}
		ImageUtil.fillRect(g, 0, 0, 240, 320, 0);
	}

	// draws one frame of the animated intro; returns true once it has finished
	private boolean drawIntro(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (introStage >= 1) {
			g.setClip(0, 0, 240, 320);
			// The title falls 2 pixels per frame from y -15 and stops at 78 once bossCountdown
			// reaches 47; the backdrop image moves with it so that its bottom meets the title.
			int titleY = Math.min(-15 + 2 * bossCountdown, 78);
			ImageUtil.drawImage(g, bgImages[7], 0, titleY - 78, 20, 20);
			g.drawImage(bgImages[3], 120, titleY, 33);
			g.setClip(0, 15, 240, 183);
			// The logo rises 4 pixels per frame from y 198 to 15, inside a clip from y 15 to 198.
			g.drawImage(bgImages[2], 120, Math.max(198 - 4 * bossCountdown, 15), 17);
			bossCountdown = (short) Math.min(320, bossCountdown + 1);
			// Sets up the flying image: it starts a quarter width off the left edge, each half is
			// half the image width, and it moves at speed 4.
			if (titleY == 78 && introStage == 1) {
				introStage = 2;
				flyX = -bgImages[4].getWidth() / 4;
				flyY = 40;
				flyWidth = bgImages[4].getWidth() / 2;
				flyHeight = bgImages[4].getHeight();
				flySpeed = 4;
				flyCountdown = 8;
			}
		}
		if (introStage >= 2) {
			g.setClip(0, 0, 240, 320);
			if (activeBanner == 0) {
				ImageUtil.drawImage(g, bgImages[5], bannerPositions[activeBanner][0] - 79,
						bannerPositions[activeBanner][1], 20, 0);
				// Banner 0 moves left and banner 1 moves right, 18 pixels per frame, and both move
				// up 20.
				bannerPositions[activeBanner][0] -= 18;
			} else {
				ImageUtil.drawImage(g, bgImages[5], bannerPositions[activeBanner][0],
						bannerPositions[activeBanner][1], 20, 20);
				bannerPositions[activeBanner][0] += 18;
			}
			bannerPositions[activeBanner][1] -= 20;
			// Once the moving banner leaves 0 to 240 horizontally, a random banner restarts from
			// its saved start point, e.g. banner 0 from x 120 leaves after 7 frames at x -6.
			if (bannerPositions[activeBanner][0] < 0 || bannerPositions[activeBanner][0] > 240) {
				activeBanner = (byte) randomInt(2);
				bannerPositions[activeBanner][0] = bannerPositions[activeBanner][2];
				bannerPositions[activeBanner][1] = bannerPositions[activeBanner][3];
			}
			// Speed grows by 2 each frame, so the image accelerates and stops exactly at x 120.
			flySpeed = Math.min(flySpeed + 2, 240);
			flyX = Math.min(flyX + flySpeed, 120);
			// shake vertically for a few frames after reaching the centre
			if (flyX == 120 && flyCountdown-- > 0) {
				flyY += frameCounter % 2 == 0 ? -2 : 2;
			}
			// Blink window: at counts 0 and -1 only the left half is drawn, at -2 and -3 only the
			// right half, and so on down to -8.
			if (flyCountdown >= -8 && flyCountdown <= 0) {
				// blink between the two halves
				if (-flyCountdown % 4 < 2) {
					g.setClip(flyX - flyWidth / 2, flyY, flyWidth, flyHeight);
					g.drawImage(bgImages[4], flyX - flyWidth / 2, flyY, 20);
				} else {
					g.setClip(240 - flyX - flyWidth / 2, flyY, flyWidth, flyHeight);
					g.drawImage(bgImages[4], 240 - flyX - flyWidth / 2 - flyWidth, flyY, 20);
				}
			} else {
				// Outside the window both halves are drawn at mirrored positions, 240 - flyX, so
				// they slide in from opposite edges. When the count falls below -8 it is set to
				// -10 and introStage becomes 3.
				g.setClip(flyX - flyWidth / 2, flyY, flyWidth, flyHeight);
				g.drawImage(bgImages[4], flyX - flyWidth / 2, flyY, 20);
				g.setClip(240 - flyX - flyWidth / 2, flyY, flyWidth, flyHeight);
				g.drawImage(bgImages[4], 240 - flyX - flyWidth / 2 - flyWidth, flyY, 20);
				if (flyCountdown < -8) {
					introStage = 3;
					flyCountdown = -10;
				}
			}
		}
		// each row: screen y, source offset, height
		int[][] cloudRows = { { cloudX - 51 - 15 - 8 - 25 - 12, 0, 16 },
				{ cloudX - 51 - 15 - 8 - 25 - 12 - 20, 16, 29 },
				{ cloudX - 51 - 15 - 8, 0, 16 }, { cloudX - 51 - 15, 16, 29 }, { cloudX - 51, 45, 51 } };
		for (int row = 0; row < 5; row++) {
			// Even rows scroll left and odd rows scroll right. A second copy 240 pixels along
			// fills the gap, e.g. with scrollX -10 an even row is drawn at -10 and 230.
			int x1 = scrollX * (row % 2 == 0 ? 1 : -1);
			int x2 = (scrollX + 240) * (row % 2 == 0 ? 1 : -1);
			int rowY = cloudRows[row][0];
			int srcOffset = cloudRows[row][1];
			int rowHeight = cloudRows[row][2];
			g.setClip(x1, rowY, 240, rowHeight);
			ImageUtil.drawImage(g, bgImages[6], x1, rowY - srcOffset, 20, 20);
			g.setClip(x2, rowY, 240, rowHeight);
			ImageUtil.drawImage(g, bgImages[6], x2, rowY - srcOffset, 20, 20);
		}
		// Wraps the scroll once a whole screen width has passed, so the two copies repeat without
		// a seam.
		scrollX -= attackDelay;
		if (scrollX < -240) {
			scrollX = 0;
		}
		// The runner stands 64 above the cloud line, and its y is shifted by a random multiple of
		// 10 on each frame.
		playerSprite.setPosition(runnerX, cloudX - 64 - (randomInt(2) == 0 ? -1 : 1) * randomInt(3) * 10);
		if (playerSprite.animate(runnerAnim, 1, 1)) {
			// When the animation call returns true, a new column is chosen as (r + 1) * 48 + 24,
			// e.g. r 0 gives x 72, along with a new animation.
			runnerX = (randomInt(4) + 1) * 48 + 24;
			runnerAnim = randomInt(2);
		}
		playerSprite.update(0, 0);
		// A full-screen overlay image is drawn on the frame where the runner sprite shows frame 1.
		if (playerSprite.frame == 1) {
			g.setClip(0, 0, 240, 320);
			ImageUtil.drawImage(g, bgImages[8], 0, 0, 20, 20);
		}
		// cloudX is capped at 320, so introStage leaves 0 only once the clouds have fully risen.
		cloudX = (short) Math.min(320, cloudX + hitboxX);
		if (cloudX == 320 && introStage == 0) {
			introStage = 1;
		}
		// The final sprite rises 6 pixels per frame and never goes above y 300; from its start at
		// 340 it reaches 300 in 7 frames, and the intro then reports done.
		if (introStage == 3) {
			enemySprite.facing = 1;
			enemySprite.setState(0);
			enemySprite.setPosition(120, Math.max(300, enemySprite.posY - 6));
			enemySprite.update(0, 0);
			if (enemySprite.posY == 300) {
				introDone = true;
			}
		}
		g.setClip(0, 0, 240, 320);
		return introDone;
	}

	/**
	 * Moves the cursor one row with wrap-around, e.g. with 5 slots, up from 0 gives 4 and down
	 * from 4 gives 0. With 0 slots the cursor stays at 0.
	 */
	private void moveSelection(boolean goUp, boolean goDown, int slots) {
		if (goUp) {
			menuRow--;
			if (menuRow < 0) {
				menuRow = (byte) Math.max(0, slots - 1);
			}
		} else if (goDown) {
			menuRow++;
			if (menuRow > slots - 1) {
				menuRow = 0;
			}
		}
	}

	/**
	 * area must take the outgoing menuIndex2 before it is replaced. menuTopRow is reset so
	 * clampScroll recomputes the window from the new cursor.
	 */
	private void openMenu(int menuId, int cursorPos) {
		menuTopRow = 0;
		area = menuIndex2;
		menuRow = (byte) cursorPos;
		menuIndex2 = (byte) menuId;
		screenState = M_MAINMENU;
		// In the main menu, the second entry is greyed out when there is no saved data, and music
		// track 0 starts.
		if (menuId == 0) {
			if (hasNoSavedData())
				menuEnabled[menuId][1] = 0;
			else
				menuEnabled[menuId][1] = 1;
		}
		if (menuId == 0) {
			setMusicTrack(0, 3, false);
		}
	}

	/**
	 * Lays rows out on a diagonal with a 40 pixel pitch, centred vertically, e.g. 7 rows give y0
	 * (320 - 280) / 2 = 20.
	 */
	private void drawMenu(Graphics g) {
		visibleCount = (byte) Math.min(7, dialogText[menuIndex2].length);

		g.setClip(0, 0, 240, 320);

		final int menuHeight = 320;
		int y0 = (menuHeight - 40 * dialogText[menuIndex2].length) / 2;

		int x0 = 240 / 3;
		// Horizontal step between rows: (240 - 160) / (len - 1), so 7 rows step 13 pixels and 5
		// rows step 20.
		x0 = (240 - 2 * x0) / (dialogText[menuIndex2].length - 1);

		clampScroll(dialogText[menuIndex2].length);

		for (int i = menuTopRow; i < Math
				.min(menuTopRow + visibleCount,
						dialogText[menuIndex2].length); ++i) {
			g.setClip(20 + x0 * (i - menuTopRow), y0 + 40
					* (i - menuTopRow), 120, 31);
			// Each row shows a 31-pixel strip of the button image inside a 120x31 clip. Unselected
			// rows draw the image 31 pixels higher, so they show its second strip.
			ImageUtil.drawImage(
					g,
					frameImages[1],
					20 + x0 * (i - menuTopRow),
					y0
							+ 40
							* (i - menuTopRow)
							- ((menuRow == i ? 0 : 1) * 31), 20,
					20);
			// The label is centred on the button (+60) and coloured grey when disabled, light
			// yellow when selected, beige otherwise.
			ImageUtil.drawText(
					g,
					dialogText[menuIndex2][i],
					20 + x0
							* (i - menuTopRow) + 60,
					y0 + 40
							* (i - menuTopRow) + 7,
					17,
					menuEnabled[menuIndex2][i] == 0 ? 0x8E8C89
							: (menuRow == i ? 0xFFFFBF : 0xCBC3B3));
		}

		// The up arrow appears when rows are hidden above; the down arrow appears when the last
		// visible row is not the menu's last row.
		if (menuTopRow > 0)
			drawArrows(g, 1, 220, y0);

		if (menuTopRow + visibleCount - 1 < dialogText[menuIndex2].length - 1)
			drawArrows(g, 6, 220, 320 - y0);
	}

	/**
	 * Arrow type 1 bobs upward and type 6 bobs downward, offset by frameCounter % 3.
	 */
	private void drawArrows(Graphics g, int type, int x, int y) {
		if (type == 1)
			ImageUtil.drawImage(g, frameImages[2], x, y - frameCounter
					% 3, 20, 20);
		else if (type == 6)
			ImageUtil.drawImage(g, frameImages[2], x, y + frameCounter
					% 3, 20, 1);
	}

	/**
	 * Sets menuTopRow, the first visible row, so the cursor stays in view with one row of margin.
	 * Call it only after visibleCount is set, as drawMenu does. With visibleCount 1 the window
	 * simply follows the cursor.
	 */
	private void clampScroll(int len) {
		// A one-row menu forces the cursor to row 0.
		if (len == 1)
			menuRow = 0;
		if (visibleCount == 1) {
			menuTopRow = menuRow;
			return;
		} else if (menuRow == 0) {
			menuTopRow = 0;
			return;
		} else if (menuRow == len - 1) {
			menuTopRow = (byte) (len - visibleCount);
			return;
		} else {
			// Scrolls down until at least one row shows below the cursor, capped at len -
			// visibleCount. For len 5, visibleCount 3 and cursor 3, menuTopRow goes 0, 1, 2 and
			// stops, so rows 2 to 4 are shown.
			while (menuRow - menuTopRow + 1 > visibleCount - 1)
				menuTopRow = (byte) Math.min(
						menuTopRow + 1, len
								- visibleCount);
			// Scrolls up until at least one row shows above the cursor. From menuTopRow 3 with the
			// cursor on 2, menuTopRow goes to 2 and then 1.
			while (menuRow
					- menuTopRow <= 0)
				menuTopRow = (byte) Math.max(
						menuTopRow - 1, 0);
		}
	}

}
