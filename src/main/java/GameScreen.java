import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implementing Runnable lets an instance be handed to a Thread. Its run method then executes on
 * that new thread, apart from the thread that delivers paint and key events. Being final, the
 * class cannot be subclassed.
 */
public final class GameScreen extends Canvas implements Runnable {
   private int frameDelay;
   /**
    * Package-private, so other classes in the same package can read and write this directly, as
    * they can the other fields without an access modifier.
    */
   short scrollOffset;
   private byte textPage;
   private byte lastTextPage;
   private byte messageIndex;
   private String[] messages;
   private String[] labels;
   private boolean textPending;
   private byte textRevealing;
   private String[] dialogLines;
   private short typedChars;
   private short lineTimer;
   private short lineDelay;
   private boolean bubbleVisible;
   /**
    * Byte fields such as this hold -128 to 127. Adding 1 to 127 wraps silently to -128, so counts
    * kept in bytes must stay inside that range.
    */
   private byte bubbleLine;
   private short bubbleX;
   private short bubbleY;
   private Game game;
   private Thread thread;
   private int frame;
   private long startTime;
   private long frameTime;
   private boolean quitRequested;
   byte activeCount;
   private byte previousMenu;
   private boolean loadingShown;
   private byte returnMode;
   private byte state;
   private byte nextState;
   private byte shopMode;
   private byte itemTab;
   private Image background;
   /**
    * CLDC's Vector is untyped, so each element read from these lists needs a cast to its real
    * type. A wrong cast fails only at run time, with ClassCastException.
    */
   private Vector[] itemLists;
   private Vector[] shopLists;
   private Image[] introImages;
   private Sprite introSprite;
   private Sprite focusSprite;
   private byte introPhase;
   private short introCounter;
   private short bgOffset;
   private short bannerY;
   private short bgScrollSpeed;
   private short bannerSpeed;
   Image[] icons;
   private byte menuImageCount;
   private byte currentMenu;
   private byte menuMain;
   private byte menuPause;
   private byte menuSound;
   private byte menuDifficulty;
   private String[][] menuLabels;
   private byte[][] menuEnabled;
   private byte cooldown;
   private byte[] menuSelection;
   private byte visibleCount;
   private byte menuScroll;
   private byte loadProgress;
   private byte loadingFrame;
   private byte difficulty;
   private Image[] hudIcons;
   private Image[] pageImages;
   private Image[] pickupImages;
   Sprite player;
   private boolean hasDoubleJump;
   private boolean doubleJumped;
   private boolean hasSlide;
   private byte weaponId;
   private byte armorId;
   private byte slideSpeed;
   private long walkStartTime;
   private byte fallFrames;
   private byte playerSpeedY;
   private byte jumpSpeed;
   private byte gravity;
   private byte knockbackSpeedY;
   private byte knockbackSpeedX;
   private byte knockbackStartX;
   private byte knockbackStartY;
   private byte knockbackDecayX;
   private byte knockbackDecayY;
   private byte direction;
   private boolean sideJump;
   private byte airAttackType;
   private byte comboIndex;
   private long comboTime;
   private byte itemIndex;
   private byte currentItem;
   private byte[] slots;
   private byte knockbackDir;
   private byte triggerDelay;
   private boolean onPlatform;
   private byte platformIndex;
   /**
    * As a short this holds -32768 to 32767. 32767 plus 1 wraps silently to -32768.
    */
   private short drift;
   private Vector skillSprites;
   private byte liveSkill;
   private Sprite teleportEffect;
   private Sprite combatEffect;
   private Sprite saveEffect;
   private Sprite activeEffect;
   private Vector combatEffects;
   private Sprite bossEffect;
   private Sprite hintSprite;
   private Vector enemyShots;
   private byte velocityY;
   private boolean rebounded;
   private short tileWidth;
   private short tileHeight;
   private boolean mapOpen;
   private byte worldMapScale;
   private short worldMapX;
   private short worldMapY;
   private Sprite cgSprite;
   private Sprite inventoryPanel;
   private VolumeControl volumeControl;
   private int volumeLevel;
   private int fadeVolume;
   private int fadeStep;
   private Player musicPlayer;
   private byte currentMusic;
   private byte musicOff;
   private RecordStore recordStore;
   private DataInputStream dataStream;
   private Random random;
   private Font font;
   /**
    * Static, so every instance shares this one reference. MIDP only promises that a Graphics
    * passed to paint works during that paint call, so a reference kept here is tied to the call
    * that stored it.
    */
   static Graphics graphics;
   private SplashScreen splashScreen;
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
   private boolean levelUpShown;
   private short popupRise;
   private short popupSpeed;
   private int shownHp;
   private int shownMana;
   private int shownLevel;
   private int hpBlink;
   private int manaBlink;
   private int levelBlink;
   private byte newWeaponSlot;
   private byte slotBlinkTimer;
   private int invulnerableTime;
   private int xCardCount;
   int bonusStrength;
   int bestScore;
   byte ammo2;
   byte critPercent;
   private boolean timeSlowed;
   private boolean finished;
   private int activeEffectTimer;
   private int slopeDirection;
   private int tutorialStep;
   private int cgId;
   private Vector entities;
   private int[] scenePlayed;
   private int sceneStep;
   private int sceneTimer;
   private boolean hintActive;
   private int[] hintKeys;
   private int hintId;
   private int effectTicks;
   private short areaCount;
   private short[][] landingTiles;
   private short[][] solidTiles;
   private short[][] slopeTiles;
   private short[][] areaFlags;
   private short[][] unitStats;
   private short[][] enemyStats;
   private short[][] bossStats;
   private short[][] levelStats;
   private short[][] bonusStats;
   private short areaIndex;
   private short frontMapId;
   private short frontTileSet;
   private short backId;
   private short backTileSet;
   private short spawnFilter;
   private short currentArea;
   private short previousArea;
   private short[][] portals;
   private Vector enemies;
   private short[][] enemySpawns;
   private short[][][] areaItems;
   private Vector droppedItems;
   private Vector trapSprites;
   private Vector trapGroups;
   private short[][][] areaTraps;
   private short cameraTargetX;
   private short cameraTargetY;
   private short lastTargetX;
   private short lastTargetY;
   private short cameraStepX;
   private short cameraStepY;
   private short cameraMode;
   private short cameraMarginX;
   private short cameraMarginY;
   private boolean askTeleport;
   private byte[] teleportAreas;
   private byte teleportIndex;
   private byte[] saveAreas;
   private String dialogText;
   private String[] dialogOptions;
   private boolean dialogOpen;
   private byte dialogAction;
   private byte purchaseCount;
   private byte purchaseItem;
   private short itemPrice;
   private short dialogSlideX;
   private short dialogSlideStep;
   private short labelWidth;
   private boolean confirmPending;
   private int bubbleState;
   private Timer timer;
   int animFrame;
   private boolean isKeyDown;
   boolean upPressed;
   boolean downPressed;
   private boolean leftPressed;
   private boolean rightPressed;
   private boolean leftSoftPressed;
   private boolean rightSoftPressed;
   private boolean keyAttack;
   private boolean confirmPressed;
   private boolean cancelPressed;
   private boolean cyclePressed;
   private boolean keyMagic;
   private boolean zeroPressed;
   private boolean keyUpLeft;
   private boolean keyUpRight;
   private boolean keyDownLeft;
   private boolean keyDownRight;
   private short[] textOffsets;
   boolean buyConfirmed;
   private int charCount;
   private char[] markerChars;
   private int charIdx;
   private boolean inputActive;
   private boolean flashActive;
   private int flashLimit;
   private int flashTimer;
   private int[] clipX;
   private int[] clipY;
   private short mapCols;
   private short mapRows;
   private byte[][] activeLayer;
   private byte[][] backLayer;
   private Image backgroundImage;
   private Image[] tileImages;
   /**
    * Public and static, so one pair of values serves every instance, and any class can read or
    * overwrite them.
    */
   public static int cameraX;
   public static int cameraY;
   private static int savedCameraX;
   private static int savedCameraY;
   private boolean shakeActive;
   private boolean quakeActive;
   private Vector rectList;
   private Vector groupList;
   private Vector imageList;
   private Image backBuffer;
   private Graphics backBufferGraphics;
   private boolean bufferStale;
   private int lastStartCol;
   private int lastStartRow;
   private int colsVisible;
   private int visibleRows;
   private int stripTiles;
   private boolean musicChangePending;
   private static String[] strings;
   private static byte[] data;
   private int stringIndex = 0;
   private int frameStep;
   private long endTime;
   private static long keyOffset;
   private static MIDlet midlet;
   private Image splashImage;
   private byte divisor = 2;
   /**
    * The reference is final but the 256 entries are not, so their contents can still be rewritten.
    * The size covers every index an unsigned byte can give, 0 to 255, so any value masked with
    * 0xFF is always in range.
    */
   private final byte[] keyTable = new byte[256];
   private int fieldH;
   private int drawCount;
   private int fieldJ;
   private int fieldK;
   private int checkResult;
   private int fieldM;
   private int clock;
   private long fieldO;
   private int fieldP;
   private byte[] bytesQ;
   private int[] hashWords;
   private static int cursor;
   private static byte[] byteBuffer;
   /**
    * These statics are not final, so assigning one changes it for every instance and for any code
    * that reads it afterwards.
    */
   private static int hashSeed = -98818633;
   private static long hashOffset = 19526;
   private static int check2 = -1757983097;
   private static long keyOffset_301 = 19526;
   private static int check4 = 389218672;
   private static long keyF = -1710967897;
   private static int keyG = 3173054;
   private static long checksum = 1003187502;
   private static int guardValue = 19526;
   private static long check9 = 1788025160;
   private static int check10 = -1571181280;
   private static long rotateSeed = 1245681549;
   private static int mixMask = 1216465816;
   private static long checkA = 19526;
   private static int shuffleMask = 3173054;
   private static long keyCheck = 456141970;
   private static int checkMask = -2140767299;
   private static long checkSeed = 456141970;
   private static int expectedCheck = -1710967897;
   private static long checkB = 1362454174;

/**
 * The screen is a Canvas, so the platform calls its painting and key methods on the UI thread. It
 * also implements Runnable, so it can serve as the body of a separate thread. The static fields
 * below are shared by every instance and every thread that touches the class. None of them is
 * final or volatile, and no synchronization appears here, so cross-thread visibility depends on
 * the callers.
 */

	  static {
	    // Static initialization runs once per class loader, when GameScreen is first used. Any
	    // exception thrown in this block surfaces as ExceptionInInitializerError. After that,
	    // every later use of the class fails with NoClassDefFoundError.
	    GameScreen.strings = new String[20];
	    // The table length is fixed at 960, and the writes below fill indices 0 through 959
	    // exactly once each. Writing index 960 or higher would throw
	    // ArrayIndexOutOfBoundsException here, which would make the whole class unloadable. A
	    // longer table therefore needs a larger allocation as well.
	    GameScreen.data = new byte[960];
	    // cursor starts at 0, the first index of the arrays declared here. Because cursor is
	    // static, its position is shared by every GameScreen instance rather than reset per
	    // screen.
	    GameScreen.cursor = 0;
	    // The length of 18 must match the number of element writes at the end of this block.
	    // Lengthening one without the other leaves default 0 entries at the end, or throws during
	    // class initialization.
	    GameScreen.byteBuffer = new byte[18];
	    // graphics starts as null, so any read before it is assigned must handle null.
	    // Because it is static, the last value assigned is visible to every instance of the class.
	    GameScreen.graphics = null;

	    // Every element write below depends on data and byteBuffer having been allocated first.
	    // Java runs static assignments and blocks in textual order, so moving these writes above
	    // the allocations would throw NullPointerException during class initialization.
	    GameScreen.data[0] = 2;
	    // Java byte is signed, so each entry holds a value in -128..127. A byte written as a
	    // negative literal reads back as 256 plus that value when masked with & 0xFF. For example,
	    // -99 here gives 157, and the -128 at index 34 gives 128. Any code that does arithmetic on
	    // these entries has to choose between the signed and unsigned reading.
	    GameScreen.data[1] = -99;
	    GameScreen.data[2] = 92;
	    GameScreen.data[3] = 105;
	    GameScreen.data[4] = 71;
	    GameScreen.data[5] = -17;
	    GameScreen.data[6] = 7;
	    GameScreen.data[7] = -39;
	    GameScreen.data[8] = 61;
	    GameScreen.data[9] = 118;
	    GameScreen.data[10] = 55;
	    GameScreen.data[11] = -105;
	    GameScreen.data[12] = -61;
	    GameScreen.data[13] = 50;
	    GameScreen.data[14] = -44;
	    GameScreen.data[15] = -23;
	    GameScreen.data[16] = 21;
	    GameScreen.data[17] = 111;
	    GameScreen.data[18] = 56;
	    GameScreen.data[19] = 5;
	    GameScreen.data[20] = 90;
	    GameScreen.data[21] = -36;
	    GameScreen.data[22] = -106;
	    GameScreen.data[23] = -64;
	    GameScreen.data[24] = -115;
	    GameScreen.data[25] = -121;
	    GameScreen.data[26] = -127;
	    GameScreen.data[27] = 8;
	    GameScreen.data[28] = -39;
	    GameScreen.data[29] = -69;
	    GameScreen.data[30] = -81;
	    GameScreen.data[31] = 119;
	    GameScreen.data[32] = 58;
	    GameScreen.data[33] = -90;
	    // -128 is the smallest literal a byte accepts without a cast. The range of the table
	    // therefore runs from -128 here up to 127 at index 212 and 649.
	    GameScreen.data[34] = -128;
	    GameScreen.data[35] = -65;
	    GameScreen.data[36] = -9;
	    GameScreen.data[37] = -31;
	    GameScreen.data[38] = 54;
	    GameScreen.data[39] = 40;
	    GameScreen.data[40] = 115;
	    GameScreen.data[41] = 122;
	    GameScreen.data[42] = -32;
	    GameScreen.data[43] = -121;
	    GameScreen.data[44] = 23;
	    GameScreen.data[45] = -36;
	    GameScreen.data[46] = -108;
	    GameScreen.data[47] = 117;
	    GameScreen.data[48] = 23;
	    GameScreen.data[49] = -112;
	    GameScreen.data[50] = -109;
	    GameScreen.data[51] = 41;
	    GameScreen.data[52] = 91;
	    GameScreen.data[53] = 60;
	    GameScreen.data[54] = -87;
	    GameScreen.data[55] = 17;
	    GameScreen.data[56] = 112;
	    GameScreen.data[57] = -107;
	    GameScreen.data[58] = 8;
	    GameScreen.data[59] = 94;
	    GameScreen.data[60] = 18;
	    GameScreen.data[61] = 56;
	    GameScreen.data[62] = 39;
	    GameScreen.data[63] = -90;
	    GameScreen.data[64] = 17;
	    GameScreen.data[65] = -83;
	    GameScreen.data[66] = -93;
	    GameScreen.data[67] = -71;
	    GameScreen.data[68] = -66;
	    GameScreen.data[69] = 54;
	    GameScreen.data[70] = -14;
	    GameScreen.data[71] = 5;
	    GameScreen.data[72] = -12;
	    GameScreen.data[73] = 34;
	    GameScreen.data[74] = -118;
	    GameScreen.data[75] = -73;
	    GameScreen.data[76] = 122;
	    GameScreen.data[77] = 68;
	    GameScreen.data[78] = -51;
	    GameScreen.data[79] = -37;
	    GameScreen.data[80] = 97;
	    GameScreen.data[81] = 105;
	    GameScreen.data[82] = 61;
	    GameScreen.data[83] = 105;
	    GameScreen.data[84] = -5;
	    GameScreen.data[85] = 5;
	    GameScreen.data[86] = -78;
	    GameScreen.data[87] = -8;
	    GameScreen.data[88] = 82;
	    GameScreen.data[89] = -3;
	    GameScreen.data[90] = 7;
	    GameScreen.data[91] = -84;
	    GameScreen.data[92] = -24;
	    GameScreen.data[93] = -48;
	    GameScreen.data[94] = -9;
	    GameScreen.data[95] = 55;
	    GameScreen.data[96] = -11;
	    GameScreen.data[97] = -113;
	    GameScreen.data[98] = -19;
	    GameScreen.data[99] = -126;
	    GameScreen.data[100] = -96;
	    GameScreen.data[101] = -3;
	    GameScreen.data[102] = -67;
	    GameScreen.data[103] = 57;
	    GameScreen.data[104] = -40;
	    GameScreen.data[105] = 15;
	    GameScreen.data[106] = -94;
	    GameScreen.data[107] = 40;
	    GameScreen.data[108] = -105;
	    GameScreen.data[109] = -14;
	    GameScreen.data[110] = -98;
	    GameScreen.data[111] = 123;
	    GameScreen.data[112] = -35;
	    GameScreen.data[113] = 85;
	    GameScreen.data[114] = 85;
	    GameScreen.data[115] = 10;
	    GameScreen.data[116] = -97;
	    GameScreen.data[117] = 36;
	    GameScreen.data[118] = -12;
	    GameScreen.data[119] = -41;
	    GameScreen.data[120] = -18;
	    GameScreen.data[121] = -74;
	    GameScreen.data[122] = -53;
	    GameScreen.data[123] = -52;
	    GameScreen.data[124] = 12;
	    GameScreen.data[125] = -65;
	    GameScreen.data[126] = 60;
	    GameScreen.data[127] = -73;
	    GameScreen.data[128] = 68;
	    GameScreen.data[129] = -120;
	    GameScreen.data[130] = 18;
	    GameScreen.data[131] = -126;
	    GameScreen.data[132] = 93;
	    GameScreen.data[133] = 111;
	    GameScreen.data[134] = -20;
	    GameScreen.data[135] = 25;
	    GameScreen.data[136] = -123;
	    GameScreen.data[137] = -89;
	    GameScreen.data[138] = -16;
	    GameScreen.data[139] = 89;
	    GameScreen.data[140] = -118;
	    GameScreen.data[141] = 24;
	    GameScreen.data[142] = 30;
	    GameScreen.data[143] = -106;
	    GameScreen.data[144] = -15;
	    GameScreen.data[145] = -90;
	    GameScreen.data[146] = 89;
	    GameScreen.data[147] = 39;
	    GameScreen.data[148] = 123;
	    GameScreen.data[149] = 122;
	    GameScreen.data[150] = 46;
	    GameScreen.data[151] = 2;
	    GameScreen.data[152] = -8;
	    GameScreen.data[153] = 88;
	    GameScreen.data[154] = -104;
	    GameScreen.data[155] = 123;
	    GameScreen.data[156] = 1;
	    GameScreen.data[157] = 62;
	    GameScreen.data[158] = 103;
	    GameScreen.data[159] = 22;
	    GameScreen.data[160] = 39;
	    GameScreen.data[161] = 86;
	    GameScreen.data[162] = 20;
	    GameScreen.data[163] = 35;
	    GameScreen.data[164] = -67;
	    GameScreen.data[165] = -28;
	    GameScreen.data[166] = 5;
	    GameScreen.data[167] = 106;
	    GameScreen.data[168] = 82;
	    GameScreen.data[169] = -101;
	    GameScreen.data[170] = 33;
	    GameScreen.data[171] = -20;
	    GameScreen.data[172] = -59;
	    GameScreen.data[173] = -60;
	    GameScreen.data[174] = 29;
	    GameScreen.data[175] = 28;
	    GameScreen.data[176] = -61;
	    GameScreen.data[177] = 93;
	    GameScreen.data[178] = 117;
	    GameScreen.data[179] = 18;
	    GameScreen.data[180] = 3;
	    GameScreen.data[181] = 119;
	    GameScreen.data[182] = 112;
	    GameScreen.data[183] = -45;
	    GameScreen.data[184] = 64;
	    GameScreen.data[185] = -25;
	    GameScreen.data[186] = -99;
	    GameScreen.data[187] = 60;
	    GameScreen.data[188] = 57;
	    GameScreen.data[189] = 24;
	    GameScreen.data[190] = -53;
	    GameScreen.data[191] = 48;
	    GameScreen.data[192] = -20;
	    GameScreen.data[193] = 81;
	    GameScreen.data[194] = -66;
	    GameScreen.data[195] = -19;
	    GameScreen.data[196] = 98;
	    GameScreen.data[197] = 20;
	    GameScreen.data[198] = -5;
	    GameScreen.data[199] = 16;
	    GameScreen.data[200] = 75;
	    GameScreen.data[201] = -49;
	    GameScreen.data[202] = -121;
	    GameScreen.data[203] = 24;
	    GameScreen.data[204] = 26;
	    GameScreen.data[205] = -74;
	    GameScreen.data[206] = -9;
	    GameScreen.data[207] = 46;
	    GameScreen.data[208] = -43;
	    GameScreen.data[209] = -15;
	    GameScreen.data[210] = 111;
	    GameScreen.data[211] = -112;
	    GameScreen.data[212] = 127;
	    GameScreen.data[213] = -25;
	    GameScreen.data[214] = 57;
	    GameScreen.data[215] = -44;
	    GameScreen.data[216] = 92;
	    GameScreen.data[217] = 27;
	    GameScreen.data[218] = -10;
	    GameScreen.data[219] = -30;
	    GameScreen.data[220] = 75;
	    GameScreen.data[221] = 93;
	    GameScreen.data[222] = 53;
	    GameScreen.data[223] = -98;
	    GameScreen.data[224] = 113;
	    GameScreen.data[225] = -48;
	    GameScreen.data[226] = 34;
	    GameScreen.data[227] = 3;
	    GameScreen.data[228] = 2;
	    GameScreen.data[229] = 77;
	    GameScreen.data[230] = -69;
	    GameScreen.data[231] = 38;
	    GameScreen.data[232] = -66;
	    GameScreen.data[233] = -97;
	    GameScreen.data[234] = 54;
	    GameScreen.data[235] = 17;
	    GameScreen.data[236] = -126;
	    GameScreen.data[237] = 32;
	    GameScreen.data[238] = 25;
	    GameScreen.data[239] = -108;
	    GameScreen.data[240] = 14;
	    GameScreen.data[241] = -84;
	    GameScreen.data[242] = -91;
	    GameScreen.data[243] = 25;
	    GameScreen.data[244] = -88;
	    GameScreen.data[245] = 63;
	    GameScreen.data[246] = 86;
	    GameScreen.data[247] = 104;
	    GameScreen.data[248] = 38;
	    GameScreen.data[249] = -62;
	    GameScreen.data[250] = -49;
	    GameScreen.data[251] = -92;
	    GameScreen.data[252] = 14;
	    GameScreen.data[253] = 60;
	    GameScreen.data[254] = 46;
	    GameScreen.data[255] = 86;
	    GameScreen.data[256] = 119;
	    GameScreen.data[257] = 47;
	    GameScreen.data[258] = -115;
	    GameScreen.data[259] = 12;
	    GameScreen.data[260] = -120;
	    GameScreen.data[261] = -103;
	    GameScreen.data[262] = -42;
	    GameScreen.data[263] = 42;
	    GameScreen.data[264] = 118;
	    GameScreen.data[265] = 110;
	    GameScreen.data[266] = 74;
	    GameScreen.data[267] = 22;
	    GameScreen.data[268] = -99;
	    GameScreen.data[269] = -16;
	    GameScreen.data[270] = 54;
	    GameScreen.data[271] = -123;
	    GameScreen.data[272] = -1;
	    GameScreen.data[273] = 11;
	    GameScreen.data[274] = 71;
	    GameScreen.data[275] = 14;
	    GameScreen.data[276] = -90;
	    GameScreen.data[277] = -17;
	    GameScreen.data[278] = 7;
	    GameScreen.data[279] = 91;
	    GameScreen.data[280] = 123;
	    GameScreen.data[281] = -54;
	    GameScreen.data[282] = 30;
	    GameScreen.data[283] = -36;
	    GameScreen.data[284] = 110;
	    GameScreen.data[285] = -91;
	    GameScreen.data[286] = -38;
	    GameScreen.data[287] = -115;
	    GameScreen.data[288] = -58;
	    GameScreen.data[289] = 66;
	    GameScreen.data[290] = -87;
	    GameScreen.data[291] = -109;
	    GameScreen.data[292] = -80;
	    GameScreen.data[293] = 113;
	    GameScreen.data[294] = 8;
	    GameScreen.data[295] = -42;
	    GameScreen.data[296] = -59;
	    GameScreen.data[297] = 80;
	    GameScreen.data[298] = -39;
	    GameScreen.data[299] = -25;
	    GameScreen.data[300] = 47;
	    GameScreen.data[301] = -78;
	    GameScreen.data[302] = -100;
	    GameScreen.data[303] = 10;
	    GameScreen.data[304] = 91;
	    GameScreen.data[305] = 95;
	    GameScreen.data[306] = 68;
	    GameScreen.data[307] = -47;
	    GameScreen.data[308] = -90;
	    GameScreen.data[309] = 82;
	    GameScreen.data[310] = 55;
	    GameScreen.data[311] = -30;
	    GameScreen.data[312] = 109;
	    GameScreen.data[313] = 84;
	    GameScreen.data[314] = -13;
	    GameScreen.data[315] = -95;
	    GameScreen.data[316] = -63;
	    GameScreen.data[317] = -98;
	    GameScreen.data[318] = -24;
	    GameScreen.data[319] = 47;
	    GameScreen.data[320] = 113;
	    GameScreen.data[321] = -122;
	    GameScreen.data[322] = 54;
	    GameScreen.data[323] = 27;
	    GameScreen.data[324] = -81;
	    GameScreen.data[325] = 56;
	    GameScreen.data[326] = 50;
	    GameScreen.data[327] = 103;
	    GameScreen.data[328] = -51;
	    GameScreen.data[329] = 53;
	    GameScreen.data[330] = 46;
	    GameScreen.data[331] = -69;
	    GameScreen.data[332] = 13;
	    GameScreen.data[333] = 61;
	    GameScreen.data[334] = 65;
	    GameScreen.data[335] = 11;
	    GameScreen.data[336] = 110;
	    GameScreen.data[337] = -114;
	    GameScreen.data[338] = -18;
	    GameScreen.data[339] = 91;
	    GameScreen.data[340] = 27;
	    GameScreen.data[341] = 71;
	    GameScreen.data[342] = 83;
	    GameScreen.data[343] = 88;
	    GameScreen.data[344] = -22;
	    GameScreen.data[345] = -113;
	    GameScreen.data[346] = 112;
	    GameScreen.data[347] = -92;
	    GameScreen.data[348] = -14;
	    GameScreen.data[349] = 31;
	    GameScreen.data[350] = -55;
	    GameScreen.data[351] = -78;
	    GameScreen.data[352] = 125;
	    GameScreen.data[353] = 126;
	    GameScreen.data[354] = 32;
	    GameScreen.data[355] = -29;
	    GameScreen.data[356] = -21;
	    GameScreen.data[357] = 63;
	    GameScreen.data[358] = 14;
	    GameScreen.data[359] = -36;
	    GameScreen.data[360] = -100;
	    GameScreen.data[361] = 99;
	    GameScreen.data[362] = -109;
	    GameScreen.data[363] = 30;
	    GameScreen.data[364] = 7;
	    GameScreen.data[365] = 1;
	    GameScreen.data[366] = -114;
	    GameScreen.data[367] = -26;
	    GameScreen.data[368] = 66;
	    GameScreen.data[369] = -124;
	    GameScreen.data[370] = 57;
	    GameScreen.data[371] = -100;
	    GameScreen.data[372] = -56;
	    GameScreen.data[373] = -28;
	    GameScreen.data[374] = -41;
	    GameScreen.data[375] = 122;
	    GameScreen.data[376] = 55;
	    GameScreen.data[377] = 105;
	    GameScreen.data[378] = 21;
	    GameScreen.data[379] = 72;
	    GameScreen.data[380] = -68;
	    GameScreen.data[381] = -46;
	    GameScreen.data[382] = -9;
	    GameScreen.data[383] = -50;
	    GameScreen.data[384] = -49;
	    GameScreen.data[385] = 53;
	    GameScreen.data[386] = -17;
	    GameScreen.data[387] = -75;
	    GameScreen.data[388] = -52;
	    GameScreen.data[389] = 55;
	    GameScreen.data[390] = -11;
	    GameScreen.data[391] = -41;
	    GameScreen.data[392] = -75;
	    GameScreen.data[393] = 55;
	    GameScreen.data[394] = -39;
	    GameScreen.data[395] = -16;
	    GameScreen.data[396] = -112;
	    GameScreen.data[397] = -104;
	    GameScreen.data[398] = 104;
	    GameScreen.data[399] = -48;
	    GameScreen.data[400] = 59;
	    GameScreen.data[401] = 121;
	    GameScreen.data[402] = -34;
	    GameScreen.data[403] = -10;
	    GameScreen.data[404] = -48;
	    GameScreen.data[405] = -123;
	    GameScreen.data[406] = -10;
	    GameScreen.data[407] = -77;
	    GameScreen.data[408] = 2;
	    GameScreen.data[409] = 8;
	    GameScreen.data[410] = 6;
	    GameScreen.data[411] = -5;
	    GameScreen.data[412] = 99;
	    GameScreen.data[413] = 9;
	    GameScreen.data[414] = -90;
	    GameScreen.data[415] = -76;
	    GameScreen.data[416] = 41;
	    GameScreen.data[417] = -105;
	    GameScreen.data[418] = -84;
	    GameScreen.data[419] = 6;
	    GameScreen.data[420] = 57;
	    GameScreen.data[421] = -31;
	    GameScreen.data[422] = -128;
	    GameScreen.data[423] = -20;
	    GameScreen.data[424] = 30;
	    GameScreen.data[425] = 120;
	    GameScreen.data[426] = 116;
	    GameScreen.data[427] = 64;
	    GameScreen.data[428] = -19;
	    GameScreen.data[429] = 71;
	    GameScreen.data[430] = -60;
	    GameScreen.data[431] = 46;
	    GameScreen.data[432] = -108;
	    GameScreen.data[433] = 0;
	    GameScreen.data[434] = -49;
	    GameScreen.data[435] = -108;
	    GameScreen.data[436] = -73;
	    GameScreen.data[437] = -8;
	    GameScreen.data[438] = 45;
	    GameScreen.data[439] = -63;
	    GameScreen.data[440] = -49;
	    GameScreen.data[441] = 99;
	    GameScreen.data[442] = -8;
	    GameScreen.data[443] = 105;
	    GameScreen.data[444] = 76;
	    GameScreen.data[445] = 125;
	    GameScreen.data[446] = 12;
	    GameScreen.data[447] = -38;
	    GameScreen.data[448] = -100;
	    GameScreen.data[449] = 89;
	    GameScreen.data[450] = -105;
	    GameScreen.data[451] = -123;
	    GameScreen.data[452] = -63;
	    GameScreen.data[453] = 113;
	    GameScreen.data[454] = 103;
	    GameScreen.data[455] = -34;
	    GameScreen.data[456] = -12;
	    GameScreen.data[457] = 106;
	    GameScreen.data[458] = -77;
	    GameScreen.data[459] = 12;
	    GameScreen.data[460] = -19;
	    GameScreen.data[461] = -12;
	    GameScreen.data[462] = -30;
	    GameScreen.data[463] = 92;
	    GameScreen.data[464] = 42;
	    GameScreen.data[465] = -42;
	    GameScreen.data[466] = -82;
	    GameScreen.data[467] = 94;
	    GameScreen.data[468] = 108;
	    GameScreen.data[469] = 107;
	    GameScreen.data[470] = -75;
	    GameScreen.data[471] = 126;
	    GameScreen.data[472] = 30;
	    GameScreen.data[473] = -121;
	    GameScreen.data[474] = 105;
	    GameScreen.data[475] = 104;
	    GameScreen.data[476] = -53;
	    GameScreen.data[477] = -21;
	    GameScreen.data[478] = -62;
	    GameScreen.data[479] = -52;
	    GameScreen.data[480] = -116;
	    GameScreen.data[481] = 56;
	    GameScreen.data[482] = 111;
	    GameScreen.data[483] = 92;
	    GameScreen.data[484] = 96;
	    GameScreen.data[485] = 58;
	    GameScreen.data[486] = 113;
	    GameScreen.data[487] = 110;
	    GameScreen.data[488] = 84;
	    GameScreen.data[489] = -43;
	    GameScreen.data[490] = -54;
	    GameScreen.data[491] = 20;
	    GameScreen.data[492] = -114;
	    GameScreen.data[493] = 58;
	    GameScreen.data[494] = -21;
	    GameScreen.data[495] = -91;
	    GameScreen.data[496] = 38;
	    GameScreen.data[497] = 91;
	    GameScreen.data[498] = -102;
	    GameScreen.data[499] = -24;
	    GameScreen.data[500] = -12;
	    GameScreen.data[501] = -53;
	    GameScreen.data[502] = -46;
	    GameScreen.data[503] = 17;
	    GameScreen.data[504] = 62;
	    GameScreen.data[505] = -19;
	    GameScreen.data[506] = -128;
	    GameScreen.data[507] = 8;
	    GameScreen.data[508] = -78;
	    GameScreen.data[509] = -128;
	    GameScreen.data[510] = 37;
	    GameScreen.data[511] = -67;
	    GameScreen.data[512] = 105;
	    GameScreen.data[513] = -44;
	    GameScreen.data[514] = 126;
	    GameScreen.data[515] = 61;
	    GameScreen.data[516] = 20;
	    GameScreen.data[517] = -28;
	    GameScreen.data[518] = 119;
	    GameScreen.data[519] = -19;
	    GameScreen.data[520] = -44;
	    GameScreen.data[521] = -22;
	    GameScreen.data[522] = 80;
	    GameScreen.data[523] = -62;
	    GameScreen.data[524] = 113;
	    GameScreen.data[525] = -70;
	    GameScreen.data[526] = 48;
	    GameScreen.data[527] = -53;
	    GameScreen.data[528] = 58;
	    GameScreen.data[529] = 13;
	    GameScreen.data[530] = -68;
	    GameScreen.data[531] = 16;
	    GameScreen.data[532] = -59;
	    GameScreen.data[533] = -30;
	    GameScreen.data[534] = 126;
	    GameScreen.data[535] = 23;
	    GameScreen.data[536] = 70;
	    GameScreen.data[537] = 33;
	    GameScreen.data[538] = -102;
	    GameScreen.data[539] = 113;
	    GameScreen.data[540] = 43;
	    GameScreen.data[541] = 86;
	    GameScreen.data[542] = -34;
	    GameScreen.data[543] = 48;
	    GameScreen.data[544] = 97;
	    GameScreen.data[545] = 46;
	    GameScreen.data[546] = 27;
	    GameScreen.data[547] = 80;
	    GameScreen.data[548] = 2;
	    GameScreen.data[549] = 9;
	    GameScreen.data[550] = -123;
	    GameScreen.data[551] = -99;
	    GameScreen.data[552] = 82;
	    GameScreen.data[553] = 59;
	    GameScreen.data[554] = 3;
	    GameScreen.data[555] = -105;
	    GameScreen.data[556] = -71;
	    GameScreen.data[557] = 43;
	    GameScreen.data[558] = -96;
	    GameScreen.data[559] = -44;
	    GameScreen.data[560] = -51;
	    GameScreen.data[561] = -35;
	    GameScreen.data[562] = -19;
	    GameScreen.data[563] = -56;
	    GameScreen.data[564] = 80;
	    GameScreen.data[565] = -94;
	    GameScreen.data[566] = 52;
	    GameScreen.data[567] = -73;
	    GameScreen.data[568] = -64;
	    GameScreen.data[569] = -50;
	    GameScreen.data[570] = 83;
	    GameScreen.data[571] = -44;
	    GameScreen.data[572] = 17;
	    GameScreen.data[573] = 71;
	    GameScreen.data[574] = 60;
	    GameScreen.data[575] = 7;
	    GameScreen.data[576] = 89;
	    GameScreen.data[577] = -59;
	    GameScreen.data[578] = 115;
	    GameScreen.data[579] = 15;
	    GameScreen.data[580] = -15;
	    GameScreen.data[581] = 61;
	    GameScreen.data[582] = -111;
	    GameScreen.data[583] = 89;
	    GameScreen.data[584] = 70;
	    GameScreen.data[585] = 82;
	    GameScreen.data[586] = -33;
	    GameScreen.data[587] = -24;
	    GameScreen.data[588] = -73;
	    GameScreen.data[589] = 43;
	    GameScreen.data[590] = -101;
	    GameScreen.data[591] = 21;
	    GameScreen.data[592] = 65;
	    GameScreen.data[593] = -40;
	    GameScreen.data[594] = -59;
	    GameScreen.data[595] = 81;
	    GameScreen.data[596] = -99;
	    GameScreen.data[597] = -111;
	    GameScreen.data[598] = -114;
	    GameScreen.data[599] = -99;
	    GameScreen.data[600] = -14;
	    GameScreen.data[601] = 58;
	    GameScreen.data[602] = -76;
	    GameScreen.data[603] = -8;
	    GameScreen.data[604] = -88;
	    GameScreen.data[605] = -41;
	    GameScreen.data[606] = -104;
	    GameScreen.data[607] = -47;
	    GameScreen.data[608] = 13;
	    GameScreen.data[609] = -47;
	    GameScreen.data[610] = -29;
	    GameScreen.data[611] = -33;
	    GameScreen.data[612] = -16;
	    GameScreen.data[613] = -52;
	    GameScreen.data[614] = 5;
	    GameScreen.data[615] = -32;
	    GameScreen.data[616] = -79;
	    GameScreen.data[617] = -63;
	    GameScreen.data[618] = -36;
	    GameScreen.data[619] = 93;
	    GameScreen.data[620] = -18;
	    GameScreen.data[621] = -68;
	    GameScreen.data[622] = 99;
	    GameScreen.data[623] = -60;
	    GameScreen.data[624] = -49;
	    GameScreen.data[625] = 40;
	    GameScreen.data[626] = -41;
	    GameScreen.data[627] = -66;
	    GameScreen.data[628] = 6;
	    GameScreen.data[629] = 110;
	    GameScreen.data[630] = -48;
	    GameScreen.data[631] = 105;
	    GameScreen.data[632] = -110;
	    GameScreen.data[633] = -114;
	    GameScreen.data[634] = 4;
	    GameScreen.data[635] = -10;
	    GameScreen.data[636] = -54;
	    GameScreen.data[637] = -106;
	    GameScreen.data[638] = -1;
	    GameScreen.data[639] = 62;
	    GameScreen.data[640] = -38;
	    GameScreen.data[641] = -125;
	    GameScreen.data[642] = -82;
	    GameScreen.data[643] = -63;
	    GameScreen.data[644] = -78;
	    GameScreen.data[645] = 80;
	    GameScreen.data[646] = -29;
	    GameScreen.data[647] = -71;
	    GameScreen.data[648] = 97;
	    GameScreen.data[649] = 127;
	    GameScreen.data[650] = 43;
	    GameScreen.data[651] = 71;
	    GameScreen.data[652] = 94;
	    GameScreen.data[653] = 122;
	    GameScreen.data[654] = -119;
	    GameScreen.data[655] = -14;
	    GameScreen.data[656] = -83;
	    GameScreen.data[657] = -53;
	    GameScreen.data[658] = -104;
	    GameScreen.data[659] = -47;
	    GameScreen.data[660] = -59;
	    GameScreen.data[661] = -72;
	    GameScreen.data[662] = -102;
	    GameScreen.data[663] = -70;
	    GameScreen.data[664] = -88;
	    GameScreen.data[665] = 7;
	    GameScreen.data[666] = -105;
	    GameScreen.data[667] = -77;
	    GameScreen.data[668] = 126;
	    GameScreen.data[669] = 84;
	    GameScreen.data[670] = 97;
	    GameScreen.data[671] = -73;
	    GameScreen.data[672] = 104;
	    GameScreen.data[673] = -84;
	    GameScreen.data[674] = 104;
	    GameScreen.data[675] = 78;
	    GameScreen.data[676] = -33;
	    GameScreen.data[677] = 122;
	    GameScreen.data[678] = -45;
	    GameScreen.data[679] = 43;
	    GameScreen.data[680] = 97;
	    GameScreen.data[681] = -59;
	    GameScreen.data[682] = 116;
	    GameScreen.data[683] = -15;
	    GameScreen.data[684] = -60;
	    GameScreen.data[685] = 39;
	    GameScreen.data[686] = 79;
	    GameScreen.data[687] = -41;
	    GameScreen.data[688] = 85;
	    GameScreen.data[689] = -98;
	    GameScreen.data[690] = -57;
	    GameScreen.data[691] = -6;
	    GameScreen.data[692] = 31;
	    GameScreen.data[693] = 48;
	    GameScreen.data[694] = 21;
	    GameScreen.data[695] = -108;
	    GameScreen.data[696] = -42;
	    GameScreen.data[697] = 9;
	    GameScreen.data[698] = 29;
	    GameScreen.data[699] = -2;
	    GameScreen.data[700] = 20;
	    GameScreen.data[701] = -19;
	    GameScreen.data[702] = 76;
	    GameScreen.data[703] = 91;
	    GameScreen.data[704] = -75;
	    GameScreen.data[705] = 91;
	    GameScreen.data[706] = -46;
	    GameScreen.data[707] = -114;
	    GameScreen.data[708] = -74;
	    GameScreen.data[709] = 3;
	    GameScreen.data[710] = 113;
	    GameScreen.data[711] = -25;
	    GameScreen.data[712] = -66;
	    GameScreen.data[713] = -8;
	    GameScreen.data[714] = 120;
	    GameScreen.data[715] = 75;
	    GameScreen.data[716] = -49;
	    GameScreen.data[717] = -4;
	    GameScreen.data[718] = -88;
	    GameScreen.data[719] = 22;
	    GameScreen.data[720] = 121;
	    GameScreen.data[721] = -53;
	    GameScreen.data[722] = -101;
	    GameScreen.data[723] = 79;
	    GameScreen.data[724] = -4;
	    GameScreen.data[725] = 12;
	    GameScreen.data[726] = -37;
	    GameScreen.data[727] = 93;
	    GameScreen.data[728] = 67;
	    GameScreen.data[729] = -24;
	    GameScreen.data[730] = -1;
	    GameScreen.data[731] = -77;
	    GameScreen.data[732] = 107;
	    GameScreen.data[733] = 54;
	    GameScreen.data[734] = 83;
	    GameScreen.data[735] = -70;
	    GameScreen.data[736] = -103;
	    GameScreen.data[737] = 36;
	    GameScreen.data[738] = -58;
	    GameScreen.data[739] = -128;
	    GameScreen.data[740] = 58;
	    GameScreen.data[741] = 72;
	    GameScreen.data[742] = -56;
	    GameScreen.data[743] = -81;
	    GameScreen.data[744] = -79;
	    GameScreen.data[745] = -82;
	    GameScreen.data[746] = -47;
	    GameScreen.data[747] = 83;
	    GameScreen.data[748] = 31;
	    GameScreen.data[749] = -51;
	    GameScreen.data[750] = 100;
	    GameScreen.data[751] = -16;
	    GameScreen.data[752] = 105;
	    GameScreen.data[753] = 104;
	    GameScreen.data[754] = -63;
	    GameScreen.data[755] = -122;
	    GameScreen.data[756] = 10;
	    GameScreen.data[757] = -114;
	    GameScreen.data[758] = -82;
	    GameScreen.data[759] = -109;
	    GameScreen.data[760] = -54;
	    GameScreen.data[761] = 37;
	    GameScreen.data[762] = -78;
	    GameScreen.data[763] = -81;
	    GameScreen.data[764] = -124;
	    GameScreen.data[765] = 105;
	    GameScreen.data[766] = 13;
	    GameScreen.data[767] = -40;
	    GameScreen.data[768] = -14;
	    GameScreen.data[769] = 96;
	    GameScreen.data[770] = -3;
	    GameScreen.data[771] = -110;
	    GameScreen.data[772] = 74;
	    GameScreen.data[773] = 6;
	    GameScreen.data[774] = -3;
	    GameScreen.data[775] = 47;
	    GameScreen.data[776] = -49;
	    GameScreen.data[777] = -23;
	    GameScreen.data[778] = 123;
	    GameScreen.data[779] = 119;
	    GameScreen.data[780] = 45;
	    GameScreen.data[781] = 108;
	    GameScreen.data[782] = 1;
	    GameScreen.data[783] = -2;
	    GameScreen.data[784] = -5;
	    GameScreen.data[785] = -17;
	    GameScreen.data[786] = -105;
	    GameScreen.data[787] = 44;
	    GameScreen.data[788] = -102;
	    GameScreen.data[789] = -41;
	    GameScreen.data[790] = 45;
	    GameScreen.data[791] = -128;
	    GameScreen.data[792] = 97;
	    GameScreen.data[793] = 68;
	    GameScreen.data[794] = 49;
	    GameScreen.data[795] = -103;
	    GameScreen.data[796] = -23;
	    GameScreen.data[797] = -124;
	    GameScreen.data[798] = 81;
	    GameScreen.data[799] = -104;
	    GameScreen.data[800] = -29;
	    GameScreen.data[801] = -57;
	    GameScreen.data[802] = -55;
	    GameScreen.data[803] = -26;
	    GameScreen.data[804] = 111;
	    GameScreen.data[805] = -3;
	    GameScreen.data[806] = -26;
	    GameScreen.data[807] = 54;
	    GameScreen.data[808] = -28;
	    GameScreen.data[809] = 20;
	    GameScreen.data[810] = -119;
	    GameScreen.data[811] = 92;
	    GameScreen.data[812] = -15;
	    GameScreen.data[813] = -116;
	    GameScreen.data[814] = 50;
	    GameScreen.data[815] = 18;
	    GameScreen.data[816] = 120;
	    GameScreen.data[817] = 24;
	    GameScreen.data[818] = 46;
	    GameScreen.data[819] = -90;
	    GameScreen.data[820] = 23;
	    GameScreen.data[821] = -115;
	    GameScreen.data[822] = -86;
	    GameScreen.data[823] = 80;
	    GameScreen.data[824] = 117;
	    GameScreen.data[825] = -88;
	    GameScreen.data[826] = 119;
	    GameScreen.data[827] = 102;
	    GameScreen.data[828] = -85;
	    GameScreen.data[829] = 60;
	    GameScreen.data[830] = -102;
	    GameScreen.data[831] = 115;
	    GameScreen.data[832] = -53;
	    GameScreen.data[833] = -68;
	    GameScreen.data[834] = -94;
	    GameScreen.data[835] = -75;
	    GameScreen.data[836] = -56;
	    GameScreen.data[837] = 64;
	    GameScreen.data[838] = 79;
	    GameScreen.data[839] = 91;
	    GameScreen.data[840] = 37;
	    GameScreen.data[841] = -31;
	    GameScreen.data[842] = 22;
	    GameScreen.data[843] = -14;
	    GameScreen.data[844] = -47;
	    GameScreen.data[845] = 74;
	    GameScreen.data[846] = 39;
	    GameScreen.data[847] = 59;
	    GameScreen.data[848] = -118;
	    GameScreen.data[849] = 93;
	    GameScreen.data[850] = -90;
	    GameScreen.data[851] = 126;
	    GameScreen.data[852] = -36;
	    GameScreen.data[853] = 68;
	    GameScreen.data[854] = 81;
	    GameScreen.data[855] = -112;
	    GameScreen.data[856] = -3;
	    GameScreen.data[857] = 107;
	    GameScreen.data[858] = -47;
	    GameScreen.data[859] = 27;
	    GameScreen.data[860] = -125;
	    GameScreen.data[861] = 118;
	    GameScreen.data[862] = -16;
	    GameScreen.data[863] = -8;
	    GameScreen.data[864] = 77;
	    GameScreen.data[865] = 56;
	    GameScreen.data[866] = -29;
	    GameScreen.data[867] = -68;
	    GameScreen.data[868] = 112;
	    GameScreen.data[869] = 66;
	    GameScreen.data[870] = 52;
	    GameScreen.data[871] = 34;
	    GameScreen.data[872] = -100;
	    GameScreen.data[873] = -82;
	    GameScreen.data[874] = 73;
	    GameScreen.data[875] = -97;
	    GameScreen.data[876] = 41;
	    GameScreen.data[877] = -24;
	    GameScreen.data[878] = 73;
	    GameScreen.data[879] = 64;
	    GameScreen.data[880] = -65;
	    GameScreen.data[881] = 50;
	    GameScreen.data[882] = 38;
	    GameScreen.data[883] = 122;
	    GameScreen.data[884] = -126;
	    GameScreen.data[885] = -101;
	    GameScreen.data[886] = -110;
	    GameScreen.data[887] = -81;
	    GameScreen.data[888] = -8;
	    GameScreen.data[889] = 46;
	    GameScreen.data[890] = -120;
	    GameScreen.data[891] = 65;
	    GameScreen.data[892] = -66;
	    GameScreen.data[893] = -14;
	    GameScreen.data[894] = -36;
	    GameScreen.data[895] = -87;
	    GameScreen.data[896] = 103;
	    GameScreen.data[897] = -45;
	    GameScreen.data[898] = 111;
	    GameScreen.data[899] = -21;
	    GameScreen.data[900] = -30;
	    GameScreen.data[901] = -17;
	    GameScreen.data[902] = -57;
	    GameScreen.data[903] = -125;
	    GameScreen.data[904] = -95;
	    GameScreen.data[905] = -54;
	    GameScreen.data[906] = 66;
	    GameScreen.data[907] = 79;
	    GameScreen.data[908] = -33;
	    GameScreen.data[909] = 31;
	    GameScreen.data[910] = 27;
	    GameScreen.data[911] = 102;
	    GameScreen.data[912] = 67;
	    GameScreen.data[913] = -55;
	    GameScreen.data[914] = -33;
	    GameScreen.data[915] = 117;
	    GameScreen.data[916] = 53;
	    GameScreen.data[917] = 5;
	    GameScreen.data[918] = 79;
	    GameScreen.data[919] = 7;
	    GameScreen.data[920] = -111;
	    GameScreen.data[921] = 97;
	    GameScreen.data[922] = 20;
	    GameScreen.data[923] = -24;
	    GameScreen.data[924] = 4;
	    GameScreen.data[925] = -124;
	    GameScreen.data[926] = -68;
	    GameScreen.data[927] = 30;
	    GameScreen.data[928] = -121;
	    GameScreen.data[929] = -12;
	    GameScreen.data[930] = 44;
	    GameScreen.data[931] = -125;
	    GameScreen.data[932] = -26;
	    GameScreen.data[933] = -87;
	    GameScreen.data[934] = -126;
	    GameScreen.data[935] = -98;
	    GameScreen.data[936] = 88;
	    GameScreen.data[937] = -8;
	    GameScreen.data[938] = -20;
	    // This is the last valid index, 960 - 1, so the table is completely filled. No element
	    // keeps the default value of 0 unless it is written as 0 explicitly, as at index 433.
	    GameScreen.data[939] = 71;
	    GameScreen.data[940] = 125;
	    GameScreen.data[941] = 49;
	    GameScreen.data[942] = -9;
	    GameScreen.data[943] = -70;
	    GameScreen.data[944] = -66;
	    GameScreen.data[945] = -96;
	    GameScreen.data[946] = -3;
	    GameScreen.data[947] = -54;
	    GameScreen.data[948] = -38;
	    GameScreen.data[949] = 30;
	    GameScreen.data[950] = 99;
	    GameScreen.data[951] = -19;
	    GameScreen.data[952] = -24;
	    GameScreen.data[953] = 74;
	    GameScreen.data[954] = 1;
	    GameScreen.data[955] = -98;
	    GameScreen.data[956] = -25;
	    GameScreen.data[957] = 4;
	    GameScreen.data[958] = 7;
	    GameScreen.data[959] = -25;

	    // byteBuffer holds 18 entries, indices 0 through 17, and every one is written below. Its
	    // length is tied to the allocation of 18 above, so both must change together.
	    GameScreen.byteBuffer[0] = 102;
	    GameScreen.byteBuffer[1] = 111;
	    GameScreen.byteBuffer[2] = 114;
	    GameScreen.byteBuffer[3] = 117;
	    GameScreen.byteBuffer[4] = 109;
	    GameScreen.byteBuffer[5] = 46;
	    GameScreen.byteBuffer[6] = 104;
	    GameScreen.byteBuffer[7] = 111;
	    GameScreen.byteBuffer[8] = 115;
	    GameScreen.byteBuffer[9] = 116;
	    GameScreen.byteBuffer[10] = 46;
	    GameScreen.byteBuffer[11] = 101;
	    GameScreen.byteBuffer[12] = 120;
	    GameScreen.byteBuffer[13] = 97;
	    GameScreen.byteBuffer[14] = 109;
	    GameScreen.byteBuffer[15] = 112;
	    GameScreen.byteBuffer[16] = 108;
	    // All 18 values in byteBuffer are positive, so the signed and unsigned readings of each
	    // entry agree and no & 0xFF is needed when reading them.
	    GameScreen.byteBuffer[17] = 101;
	  }

    public GameScreen(Game game) {
        frameDelay = 90;
        textPending = false;
        lineTimer = 0;
        lineDelay = 15;
        bubbleVisible = false;
        bubbleLine = 0;
        bubbleX = 0;
        bubbleY = 0;
        quitRequested = false;
        nextState = 0;
        background = null;
        introPhase = 0;
        introCounter = 0;
        bgOffset = 0;
        bannerY = 0;
        bgScrollSpeed = 3;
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
        menuSelection = new byte[menuLabels.length];
        difficulty = 0;
        hasDoubleJump = false;
        doubleJumped = false;
        hasSlide = false;
        slideSpeed = 10;
        playerSpeedY = 30;
        jumpSpeed = 10;
        knockbackStartX = 15;
        knockbackStartY = 12;
        knockbackDecayX = 3;
        knockbackDecayY = 4;
        direction = -1;
        airAttackType = -1;
        itemIndex = 0;
        currentItem = 0;
        onPlatform = false;
        platformIndex = -1;
        drift = 0;
        teleportEffect = null;
        combatEffect = null;
        saveEffect = null;
        activeEffect = null;
        combatEffects = new Vector<>();
        bossEffect = null;
        hintSprite = null;
        enemyShots = new Vector<>();
        rebounded = false;
        tileWidth = 22;
        tileHeight = 22;
        mapOpen = false;
        worldMapScale = 5;
        worldMapX = 8;
        worldMapY = 15;
        volumeLevel = 3;
        fadeStep = 2;
        currentMusic = -1;
        musicOff = -1;
        random = new Random();
        font = Font.getFont(0, 0, 8);
        pausedState = 0;
        introDone = false;
        introSpriteX = 70;
        introSpriteAnim = 0;
        activeCloud = 0;
        cloudPos = new short[][]{{120, 70, 120, 70}, {56, 70, 56, 70}};
        levelUpShown = false;
        shownHp = 0;
        shownMana = 0;
        shownLevel = 0;
        hpBlink = 2;
        manaBlink = 3;
        levelBlink = 4;
        newWeaponSlot = -1;
        slotBlinkTimer = 8;
        invulnerableTime = 0;
        xCardCount = 0;
        bonusStrength = 1;
        bestScore = 0;
        ammo2 = 9;
        critPercent = 0;
        timeSlowed = false;
        finished = false;
        activeEffectTimer = 0;
        slopeDirection = 0;
        cgId = -1;
        entities = new Vector<>();
        scenePlayed = new int[20];
        sceneStep = 0;
        sceneTimer = 0;
        hintActive = false;
        effectTicks = 0;
        unitStats = null;
        enemyStats = null;
        bossStats = null;
        levelStats = null;
        bonusStats = null;
        frontMapId = 0;
        frontTileSet = -1;
        backId = 0;
        backTileSet = -1;
        spawnFilter = 0;
        currentArea = 0;
        previousArea = 0;
        portals = null;
        enemies = new Vector<>();
        enemySpawns = null;
        areaItems = null;
        droppedItems = new Vector<>();
        trapSprites = new Vector<>();
        trapGroups = new Vector<>();
        areaTraps = null;
        cameraTargetX = 0;
        cameraTargetY = 0;
        lastTargetX = 0;
        lastTargetY = 0;
        cameraStepX = 0;
        cameraStepY = 0;
        cameraMode = 0;
        // Centres a view two tiles wide and one tile high in 176 px: 66 and 77 with 22 px tiles
        cameraMarginX = (short) ((176 - 2 * tileWidth) / 2);
        cameraMarginY = (short) ((176 - tileHeight) / 2);
        askTeleport = true;
        teleportAreas = new byte[]{3, 52, 51, 19, 50, 46};
        saveAreas = new byte[]{5, 23, 31, 40, 45};
        dialogText = null;
        dialogOptions = new String[2];
        dialogOpen = false;
        dialogAction = 0;
        purchaseCount = 0;
        itemPrice = 0;
        dialogSlideX = 0;
        dialogSlideStep = 8;
        // Five times the width of "Long " in the small font
        labelWidth = (short) (5 * font.stringWidth("Long "));
        confirmPending = false;
        bubbleState = 0;
        timer = null;
        animFrame = 0;
        textOffsets = null;
        buyConfirmed = true;
        charCount = 0;
        markerChars = new char[]{'\uff0c', '\u3002', '\uff1f', ',', '.', '!', '\uff01', '?', '\u3001', ':', '\uff1a'};
        charIdx = 2;
        flashActive = false;
        flashLimit = 32;
        clipX = new int[]{0, 176, 220, 0};
        clipY = new int[]{0, 0, 176, 220};
        rectList = new Vector<>();
        imageList = new Vector<>();
        bufferStale = true;
        // One extra column and row cover partly shown tiles: (176 + 22) / 22 = 9
        colsVisible = (176 + tileWidth) / tileWidth;
        visibleRows = (176 + tileHeight) / tileHeight;
        musicChangePending = false;
        this.game = game;
        setFullScreenMode(true);
        splashScreen = new SplashScreen();
        activeCount = 0;
    }

    protected final void hideNotify() {
        // When the count is exactly 1 this one notification is swallowed and the count moves to 2;
        // any other count goes on to the pause check
        if (cursor == 1) {
            cursor++;
            return;
        }
        // Pause a running game when the canvas gets hidden
        if (activeCount != -4 && activeCount != 45 && activeCount >= 10 && activeCount != 17) {
            pausedState = activeCount;
            activeCount = 45;
            stopMusicPlayer();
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
        icons = new Image[menuImageCount];
        for (int index = 0; index < menuImageCount; index++) {
            icons[index] = GfxUtil.loadImage("/s" + index + ".png");
        }
    }

    /**
     * alternate picks which tile layer to drop; images are released only if asked, but the group
     * list, messages and image list are always cleared
     */
    private void freeLayers(boolean releaseImages, boolean alternate) {
        if (alternate) {
            if (releaseImages && tileImages != null) {
                GfxUtil.clearExcept(tileImages, null);
                tileImages = null;
            }
            backLayer = null;
        } else {
            if (releaseImages && backgroundImage != null) {
                backgroundImage = null;
            }
            activeLayer = null;
        }
        if (groupList != null) {
            groupList.removeAllElements();
            groupList = null;
        }
        rectList.removeAllElements();
        imageList.removeAllElements();
    }

    private static Sprite createSprite(short[] data) {
        Sprite sprite;
        (sprite = new Sprite(data[0], 0)).setDirection(data[1]);
        sprite.setAnimation(data[2]);
        sprite.x = sprite.homeX = data[3];
        sprite.y = sprite.homeY = data[4];
        sprite.state = (byte) data[5];
        return sprite;
    }

    private Sprite createEnemy(short[] data) {
        Sprite enemy;
        // Types below 20 read enemyStats from type 9 upward, others read bossStats from
        // type 20 upward, so type 9 is row 0 and type 25 is row 5; a type below 9 gives a negative
        // index
        short[] stats = (enemy = createSprite(data)).type < 20 ? enemyStats[enemy.type - 9] : bossStats[enemy.type - 20];
        enemy.hp = stats[0];
        // Types 13 and 18 move at half speed
        enemy.speed = (short) (stats[1] / (enemy.type != 13 && enemy.type != 18 ? 1 : 2));
        // Overwrites the state that createSprite took from data[5]
        enemy.state = (byte) stats[2];
        enemy.energy = enemy.maxEnergy = stats[3];
        enemy.attack = stats[4];
        enemy.defense = stats[5];
        enemy.experience = stats[6];
        enemy.setBehavior(stats[7]);
        return enemy;
    }

    static void drawFrame(Graphics graphics) {
        // The inner fill leaves a 2 px border of the first colour around the 176 x 220 screen
        GfxUtil.fillColorRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 4490630);
        GfxUtil.fillColorRect(graphics, 2, 2, 172, 216, 0);
    }

    /**
     * Clears the screen to black and advances the intro by one frame per call; returns true once
     * it has finished
     */
    private boolean drawIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (introPhase >= 1) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // top moves down 2 px per frame from -15 and stops at 55 when introCounter reaches 35;
            // the frame it reaches 55 starts phase 2
            int top = Math.min(-15 + 2 * introCounter, 55);
            GfxUtil.drawTransformed(graphics, introImages[7], 0, top - 55, Graphics.TOP | Graphics.LEFT, 20);
            graphics.drawImage(introImages[3], 88, top, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.setClip(0, 15, 176, 183);
            // Slides up 4 px per frame and stops at 15; the clip hides it above 15 and below 198
            graphics.drawImage(introImages[2], 88, Math.max(120 - 4 * introCounter, 15), Graphics.TOP | Graphics.HCENTER);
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
            GfxUtil.drawTransformed(graphics, introImages[6], x, bandY - offset, Graphics.TOP | Graphics.LEFT, 20);
            graphics.setClip(x2, bandY, 176, height);
            GfxUtil.drawTransformed(graphics, introImages[6], x2, bandY - offset, Graphics.TOP | Graphics.LEFT, 20);
        }
        bgOffset -= bgScrollSpeed;
        // Resetting after a full 176 px of travel makes the wrap invisible
        if (bgOffset < -176) {
            bgOffset = 0;
        }
        introSprite.moveTo(introSpriteX, bannerY - 64 - (randomInt(2) == 0 ? -1 : 1) * randomInt(3) * 10);
        if (introSprite.playAction(introSpriteAnim, 1, 1)) {
            introSpriteX = (randomInt(4) + 1) * 35 + 17;
            introSpriteAnim = randomInt(2);
        }
        introSprite.setCamera(0, 0);
        if (introSprite.frame == 1) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            GfxUtil.drawTransformed(graphics, introImages[8], 0, 0, Graphics.TOP | Graphics.LEFT, 20);
        }
        bannerY = (short) Math.min(220, bannerY + bannerSpeed);
        // Phase 0 ends once the bands reach the bottom; phases then run 1, 2, 3 and finally set
        // introDone
        if (bannerY == 220 && introPhase == 0) {
            introPhase = 1;
        }
        if (introPhase >= 2) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (activeCloud == 0) {
                GfxUtil.drawTransformed(graphics, introImages[5], cloudPos[activeCloud][0] - 79, cloudPos[activeCloud][1], Graphics.TOP | Graphics.LEFT, 0);
                // Cloud 0 drifts left and cloud 1 right, 18 px per frame, both rising 20; columns
                // 0 and 1 hold the current position, 2 and 3 the restart position
                cloudPos[activeCloud][0] -= 18;
            } else {
                GfxUtil.drawTransformed(graphics, introImages[5], cloudPos[activeCloud][0], cloudPos[activeCloud][1], Graphics.TOP | Graphics.LEFT, 20);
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
                logoY += frame % 2 == 0 ? -2 : 2;
            }
            if (logoShake >= -8 && logoShake <= 0) {
                // The two logo halves blink alternately before joining
                if (-logoShake % 4 < 2) {
                    graphics.setClip(logoX - logoWidth / 2, logoY, logoWidth, logoHeight);
                    graphics.drawImage(introImages[4], logoX - logoWidth / 2, logoY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(176 - logoX - logoWidth / 2, logoY, logoWidth, logoHeight);
                    // Drawing one logoWidth further left puts the image's right half inside the
                    // clip
                    graphics.drawImage(introImages[4], 176 - logoX - logoWidth / 2 - logoWidth, logoY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.setClip(logoX - logoWidth / 2, logoY, logoWidth, logoHeight);
                graphics.drawImage(introImages[4], logoX - logoWidth / 2, logoY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(176 - logoX - logoWidth / 2, logoY, logoWidth, logoHeight);
                graphics.drawImage(introImages[4], 176 - logoX - logoWidth / 2 - logoWidth, logoY, Graphics.TOP | Graphics.LEFT);
                if (logoShake < -8) {
                    introPhase = 3;
                    // Setting it to -10 keeps it below -8
                    logoShake = -10;
                }
            }
        }
        if (introPhase == 3) {
            focusSprite.mode = 1;
            focusSprite.setAnimation(0);
            // Moves up 6 px per frame and never above 200; reaching 200 ends the intro
            focusSprite.moveTo(88, Math.max(200, focusSprite.y - 6));
            focusSprite.setCamera(0, 0);
            if (focusSprite.y == 200) {
                introDone = true;
            }
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        return introDone;
    }

    private void moveSelection(boolean up, boolean down, int count) {
        if (up) {
            cooldown--;
            if (cooldown < 0) {
                // Up from the first item wraps to the last; with no items the selection stays 0.
                // Up wins if both are pressed
                cooldown = (byte) Math.max(0, count - 1);
                return;
            }
        } else if (down) {
            cooldown++;
            if (cooldown > count - 1) {
                cooldown = 0;
            }
        }
    }

    private void openMenu(int menu, int selection) {
        menuScroll = 0;
        // Recorded before currentMenu changes so the menu being left is kept
        previousMenu = currentMenu;
        cooldown = (byte) selection;
        currentMenu = (byte) menu;
        activeCount = 25;
        // "Continue" is disabled when there is nothing to continue
        if (menu == 0) {
            if (probeFirstRun()) {
                menuEnabled[menu][1] = 0;
            } else {
                menuEnabled[menu][1] = 1;
            }
        }
        if (menu == 0) {
            requestMusic(0, 3, false);
        }
    }

    private void drawMenu(Graphics graphics) {
        // At most 6 rows show at once; longer menus scroll
        visibleCount = (byte) Math.min(6, menuLabels[currentMenu].length);
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Rows are 34 px apart and the block is centred vertically, e.g. 6 rows give top 8
        int top = (220 - 34 * visibleCount) / 2;
        // Each row is shifted right by this much, so the rows step diagonally; 5 labels give 10
        // px, and a menu needs at least two labels or this divides by zero
        int indent = 40 / (menuLabels[currentMenu].length - 1);
        updateScrollOffset(menuLabels[currentMenu].length);
        for (int item = this.menuScroll; item < Math.min(this.menuScroll + visibleCount, menuLabels[currentMenu].length); item++) {
            graphics.setClip(8 + (item - this.menuScroll) * indent, top + (item - this.menuScroll) * 34, 120, 36);
            // The button image holds two 36 px states stacked; unselected rows draw it 36 px
            // higher so the clip shows the lower one
            GfxUtil.drawTransformed(graphics, icons[1], 8 + (item - this.menuScroll) * indent, top + (item - this.menuScroll) * 34 - (cooldown == item ? 0 : 1) * 36, Graphics.TOP | Graphics.LEFT, 20);
            GfxUtil.drawColorString(graphics, menuLabels[currentMenu][item], 8 + (item - this.menuScroll) * indent + 60, top + (item - this.menuScroll) * 34 + 8, Graphics.TOP | Graphics.HCENTER,
                    menuEnabled[currentMenu][item] == 0 ? 9342089 : cooldown == item ? 16777151 : 13353907);
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (this.menuScroll > 0) {
            drawMenuArrow(graphics, 1, 156, top);
        }
        // Down arrow only while the last item lies below the window
        if (this.menuScroll + visibleCount - 1 < menuLabels[currentMenu].length - 1) {
            drawMenuArrow(graphics, 6, 156, 220 - top - 5);
        }
    }

    private void drawMenuArrow(Graphics graphics, int direction, int x, int y) {
        if (direction == 1) {
            GfxUtil.drawTransformed(graphics, icons[2], x, y - frame % 3, Graphics.TOP | Graphics.LEFT, 20);
            return;
        }
        if (direction == 6) {
            GfxUtil.drawTransformed(graphics, icons[2], x, y + frame % 3, Graphics.TOP | Graphics.LEFT, 1);
        }
    }

    private void updateScrollOffset(int count) {
        if (count == 1) {
            cooldown = 0;
        }
        if (visibleCount == 1) {
            // With a single visible row the window simply follows the selection
            menuScroll = cooldown;
            return;
        }
        if (cooldown == 0) {
            menuScroll = 0;
            return;
        }
        if (cooldown == count - 1) {
            // The last item pins the window to the end, e.g. 7 labels with 6 visible gives scroll
            // 1
            menuScroll = (byte) (count - visibleCount);
            return;
        }
        // Stops the selection from sitting on the bottom row of the window: it must satisfy
        // selection - scroll <= visible - 2, so with 6 visible rows, selection 5 and scroll 0 the
        // window moves to scroll 1
        while (cooldown - menuScroll + 1 > visibleCount - 1) {
            menuScroll = (byte) Math.min(menuScroll + 1, count - visibleCount);
        }
        // Likewise keeps the selection off the top row, except for the first item, which is
        // handled above
        while (cooldown - menuScroll <= 0) {
            menuScroll = (byte) Math.max(menuScroll - 1, 0);
        }
    }

    private void processInput(int keyCode) {
        if (state != -1) {
            if (textPending) {
                // While textRevealing is above zero, a fire press only counts it down and repaints.
                // The line advances only on a later press.
                if (confirmPressed) {
                    if (textRevealing <= 0) {
                        // advance to the next line, then to the next page
                        textPage++;
                        charCount = 0;
                        textRevealing = 1;
                        if (textPage > lastTextPage) {
                            messageIndex++;
                            textPage = 0;
                        }
                        // messages is indexed by page. Going past the last page closes the dialog and
                        // releases the blocking flag.
                        if (messageIndex >= messages.length) {
                            messages = null;
                            textPending = false;
                            finished = false;
                            return;
                        }
                    } else {
                        if (messages != null) {
                            charCount = 1000;
                            repaint();
                        }
                        textRevealing--;
                    }
                }
                // While a dialog is shown, every other key is swallowed.
                return;
            }
            if (cgId >= 0) {
                return;
            }
            switch (state) {
                case 100:
                    // The menu saves the display mode to return to, and it opens even while
                    // mapOpen.
                    if (leftSoftPressed) {
                        cooldown = 0;
                        menuScroll = 0;
                        shopMode = 1;
                        itemTab = 3;
                        returnMode = activeCount;
                        activeCount = 16;
                        return;
                    }
                    if (zeroPressed) {
                        mapOpen = !mapOpen;
                    }
                    // While mapOpen, only the menu and pause keys get through.
                    if (mapOpen) {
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
                    // right beats left. The values 2 and 5 match the facings passed to setDirection.
                    if (leftPressed || keyUpLeft || keyDownLeft) {
                        direction = 2;
                    }
                    if (rightPressed || keyUpRight || keyDownRight) {
                        direction = 5;
                    }
                    if (upPressed) {
                        sideJump = false;
                        direction = 1;
                    }
                    if (downPressed) {
                        direction = 6;
                    }
                    if (cyclePressed) {
                        // cycle to the next available item
                        if (slots != null && slots[0] > 0) {
                            if (itemIndex + 1 < slots.length && slots[itemIndex + 1] > 0) {
                                itemIndex++;
                            } else {
                                itemIndex = 0;
                            }
                            currentItem = slots[itemIndex];
                        } else {
                            currentItem = 0;
                        }
                    }
                    // Action 5 is entered by pressing down. This branch always returns, so the
                    // player cannot walk from it.
                    if (player.state == 5) {
                        if (upPressed) {
                            player.setStatus(0);
                        }
                        if (keyAttack && !onPlatform) {
                            // A gap of more than 400 ms since the last attack restarts the combo.
                            if (currentMillis() - comboTime > 400L) {
                                comboIndex = 0;
                            }
                            player.setStatus(7);
                        }
                        if (keyMagic && !onPlatform) {
                            player.setStatus(9);
                        }
                        if (hasSlide && (keyDownLeft || keyDownRight)) {
                            player.setDirection(keyDownLeft ? 2 : 5);
                            player.setStatus(10);
                        }
                        return;
                    }
                    if (player.state == 2 || player.state == 3) {
                        // second jump while in the air
                        if ((upPressed || keyUpLeft || keyUpRight) && hasDoubleJump && !doubleJumped) {
                            player.setAnimation(4);
                            player.setStatus(2);
                            resetJump(jumpSpeed - gravity - 3);
                            doubleJumped = true;
                            if (!keyUpLeft && !keyUpRight) {
                                sideJump = false;
                                return;
                            }
                            sideJump = true;
                            return;
                        }
                        if (keyAttack) {
                            airAttackType = 0;
                        } else if (keyMagic) {
                            airAttackType = 1;
                        }
                    }
                    if (player.state == 3) {
                        if (keyAttack) {
                            airAttackType = 0;
                        } else if (keyMagic) {
                            airAttackType = 1;
                        }
                    }
                    // Any action above 1 except 12 and 14 blocks ground actions, so walking and
                    // jumping can't start mid-animation.
                    if (player.state > 1 && player.state != 12 && player.state != 14) {
                        return;
                    }
                    if (!leftPressed && !rightPressed) {
                        if (upPressed) {
                            player.setStatus(2);
                            resetJump(jumpSpeed);
                            doubleJumped = false;
                            return;
                        }
                        if (downPressed) {
                            player.setStatus(5);
                            return;
                        }
                        if (keyAttack && !onPlatform) {
                            if (currentMillis() - comboTime > 400L) {
                                comboIndex = 0;
                            }
                            player.setStatus(6);
                            return;
                        }
                        if (keyMagic && !onPlatform) {
                            player.setStatus(8);
                            return;
                        }
                        // With no left or right held, a diagonal up key gives a side jump. A
                        // diagonal down key gives a dash only once it is unlocked.
                        if (!keyUpLeft && !keyUpRight) {
                            if (hasSlide && (keyDownLeft || keyDownRight)) {
                                player.setDirection(keyDownLeft ? 2 : 5);
                                player.setStatus(10);
                                return;
                            }
                            break;
                        }
                        sideJump = true;
                        player.setStatus(2);
                        resetJump(jumpSpeed);
                        doubleJumped = false;
                        return;
                    }
                    // probe the next position to decide whether the player can walk there
                    player.x = (short) (direction == 2 ? player.x - player.width - player.speed
                            : player.x + player.width + player.speed);
                    // The move is refused only when the player stands idle (action 0), turns away
                    // from the current facing, the probe fails and the room is not 7. Otherwise
                    // walking starts.
                    if (player.state == 0 && direction != player.direction && !canMoveTo(player) && currentArea != 7) {
                        player.x = (short) (direction == 2 ? player.x + player.width + player.speed
                                : player.x - player.width - player.speed);
                        direction = -1;
                    } else {
                        player.setStatus(1);
                        player.x = (short) (direction == 2 ? player.x + player.width + player.speed
                                : player.x - player.width - player.speed);
                    }
                    // This is reached only with left or right held, so facing follows leftPressed.
                    player.setDirection(leftPressed ? 2 : 5);
                    return;
                case 101:
                    if (upPressed) {
                        teleportIndex++;
                        // The selection wraps in both directions over teleportAreas.
                        if (teleportIndex > teleportAreas.length - 1) {
                            teleportIndex = 0;
                            return;
                        }
                        break;
                    }
                    if (downPressed) {
                        teleportIndex--;
                        if (teleportIndex < 0) {
                            teleportIndex = (byte) (teleportAreas.length - 1);
                            return;
                        }
                        break;
                    }
                    if (confirmPressed) {
                        // Teleporting needs a different room whose flag at index 4 is 1.
                        if (teleportAreas[teleportIndex] != currentArea && areaFlags[teleportAreas[teleportIndex]][4] == 1) {
                            openDialog(2, "Teleportation?", "\u0414\u0430", "\u041d\u0435\u0442");
                            return;
                        }
                        break;
                    }
                    if (zeroPressed) {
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
        activeCount = 15;
    }

    private void updateState() {
        if (state == -1) {
            // load resources for the pending state
            switch (nextState) {
                case 0:
                    scrollOffset = 1;
                    messages = GfxUtil.readStrings("/t.txt", 39, 40, textOffsets);
                    break;
                case 1:
                    // Chains straight into the loader for state 0 on the next update.
                    changeState(0);
                    return;
                case 2:
                    startAnimation();
                    stopMusicPlayer();
                    currentMusic = -1;
                    loadResources();
                    loadState();
                    loadGame();
                    equipWeapon(weaponId);
                    equipArmor(armorId);
                    // Pixel coordinates are turned into tile coordinates by integer division.
                    enterArea(currentArea, 2, player.x / tileWidth, player.y / tileHeight);
                    askTeleport = false;
                    // The sprite set depends on level/3, capped at 2. Levels 0 to 2 keep the image
                    // already loaded, and level 7 loads "/p0_2.png". The old image is dropped
                    // before the new one loads.
                    if (player.level / 3 > 0) {
                        pageImages[0] = null;
                        pageImages[0] = GfxUtil.loadImage(new StringBuffer().append("/p0_")
                                .append(Math.min(2, player.level / 3)).append(".png").toString());
                    }
                    stopAnimation();
                    break;
                case 100:
                    startAnimation();
                    loadResources();
                    scenePlayed = new int[20];
                    currentArea = 0;
                    player.level = 0;
                    weaponId = 7;
                    armorId = 0;
                    player.hp = player.maxHp;
                    player.mana = player.maxMana;
                    player.points = 0;
                    hasDoubleJump = false;
                    hasSlide = false;
                    ammo2 = 9;
                    bonusStrength = 1;
                    bestScore = 0;
                    xCardCount = 0;
                    loadGame();
                    equipWeapon(weaponId);
                    equipArmor(armorId);
                    itemLists[0].addElement(new short[]{7, 1});
                    itemLists[1].addElement(new short[]{0, 1});
                    if (difficulty == 0) {
                        itemLists[2].addElement(new short[]{16, 3});
                    }
                    currentItem = 0;
                    if (slots != null) {
                        currentItem = slots[0];
                    }
                    itemIndex = 0;
                    enterArea(0, 5, -2, 7);
                    stopAnimation();
                    // Set after loadGame, so the new game starts with 5 points whatever was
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
                            if (index >= teleportAreas.length) {
                                state = nextState;
                                return;
                            }
                            if (currentArea == teleportAreas[index]) {
                                teleportIndex = (byte) index;
                                state = nextState;
                                return;
                            }
                            index++;
                        }
                    }
                case 120:
                    {
                        // Reads only the entry at the last slot of textOffsets.
                        messages = GfxUtil.readStrings("/t.txt", textOffsets.length - 1, textOffsets.length - 1, textOffsets);
                        charCount = 0;
                        animFrame = 0;
                        textRevealing = 1;
                        Image image;
                        // Centres the image on a 176-pixel width. A 120-pixel image is placed at x
                        // 28 with a frame width of 80.
                        GfxUtil.startTransition(image = GfxUtil.loadImage("/lose.png"), (image.getWidth() << 1) / 3, 10,
                                image.getHeight() / 3, 0, (176 - image.getWidth()) / 2, 73, 25, 10);
                        break;
                    }
                case 124:
                    introImages = new Image[9];
                    for (int index = 0; index < introImages.length; index++) {
                        introImages[index] = GfxUtil.loadImage(new StringBuffer().append("/t/t").append(index)
                                .append(".png").toString());
                    }
                    introCounter = 0;
                    introPhase = 0;
                    bannerY = 170;
                    bgOffset = 0;
                    break;
                case 125:
                    scrollOffset = 1;
                    messages = GfxUtil.readStrings("/t.txt", 41, 41, textOffsets);
                    animFrame = 0;
                    break;
                case 126:
                    scrollOffset = 1;
                    messages = GfxUtil.readStrings("/t.txt", 144, 149, textOffsets);
                    animFrame = 0;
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
                if (scrollOffset == 0) {
                    changeState(100);
                    return;
                }
                break;
            case 2:
                state = 100;
                return;
            case 100:
                {
                    if (mapOpen) {
                        return;
                    }
                    // Armor 30 restores 1 health every 20 frames while the player is alive.
                    if (armorId == 30 && player.hp > 0 && frame % 20 == 0) {
                        adjustHealth(1);
                    }
                    if (invulnerableTime > 0) {
                        invulnerableTime--;
                    }
                    // room-specific hints
                    switch (currentArea) {
                        case 0:
                            if (areaFlags[currentArea][4] == 0) {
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
                                // enemies is null.
                                if (enemies != null && enemies.size() < enemySpawns.length) {
                                    hintActive = false;
                                    hintKeys = null;
                                    break;
                                }
                                showHint(new int[]{KEY_NUM5, 5}, 5);
                            }
                            break;
                        case 4:
                            // Room 4 hints apply only while room 6's flag at index 4 is still 0.
                            if (areaFlags[6][4] == 0) {
                                if (isNear(player.x, 6 * tileWidth + tileWidth / 2, tileWidth)
                                        && player.y == mapRows * tileHeight - tileHeight && !hintActive) {
                                    showHint(new int[]{KEY_NUM3}, 14);
                                }
                                if (isNear(player.x, 19 * tileWidth + tileWidth / 2, tileWidth) && player.y == 5 * tileHeight
                                        && hasSlotItem(1) && difficulty != 0 && !hintActive) {
                                    showHint(new int[]{KEY_POUND}, 12);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    checkTriggers();
                    updateScene();
                    updatePlayer();
                    // During an event, outside room 32, the player, camera and triggers still
                    // update, but enemies, projectiles, items and effects freeze.
                    if (cgId >= 0 && currentArea != 32) {
                        return;
                    }
                    updateEnemies();
                    updateShots();
                    checkTileEvents();
                    checkTeleportPrompts();
                    break;
                }
            case 110:
                unloadResources();
                openMenu(0, 0);
                return;
            case 120:
                return;
            case 124:
                if (introPhase == 1) {
                    // Released before nulling so the title frames are not kept between states.
                    GfxUtil.clearExcept(introImages, null);
                    introImages = null;
                    changeState(125);
                    return;
                }
                break;
            case 125:
                // The intro runs 124, 125, 126 and then 110, each step waiting until its text is
                // gone and animFrame is back to 0.
                if (messages == null && animFrame == 0) {
                    changeState(126);
                    return;
                }
                break;
            case 126:
                if (messages == null && animFrame == 0) {
                    changeState(110);
                    return;
                }
                break;
            default:
                break;
        }
    }

/**
 * Main gameplay screen.
 */
	static final int SCREEN_WIDTH = 176;
	static final int SCREEN_HEIGHT = 220;
	static final int MID_Y = 110;


	private void paintScene(Graphics graphics) {
		switch (this.state) {
		case 0: // intro screen with text
			drawFrame(graphics);
			if (this.messages == null) {
				return;
			}
			graphics.setColor(16777215);
			graphics.setClip(0, 35, 176, 220 - 35 - 35);
			drawWrappedText(graphics, this.messages, 88, 144, 150, 35);

			graphics.setColor((this.frame % 2 == 0) ? 16776960 : 16777215);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			graphics.drawString(" * - \u043f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c",
					SCREEN_WIDTH >> 1, 218, Graphics.BOTTOM | Graphics.HCENTER);
			return;
		case 100: { // gameplay map
			if (this.mapOpen) {
				drawPortalScreen(graphics, 0);
				return;
			}

			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			GfxUtil.fillColorRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT,
					0x241717);
			drawTileMap(graphics, this.backLayer, this.tileImages);

			// When currentArea is 48, objects go under the active tile layer. Otherwise they go over it,
			// at the later check, so paintObjects runs once per frame either way.
			if (this.currentArea == 48) {
				paintObjects(graphics);
			}

			if (this.activeLayer != null && this.backgroundImage != null) {
				byte[][] mapToUse = this.activeLayer;

				// visible tile window around the camera, clamped to the board
				final int visibleCols = (1 + 176 / this.tileWidth);
				final int visibleRows = (1 + 176 / this.tileHeight);
				// The start column is clamped to 0..mapCols-visibleCols. With 40 columns,
				// tileWidth 16 and cameraX 600, 600/16=37 becomes 28. On a board narrower than
				// the window the result is 0.
				int col = Math.max(
						0,
						Math.min(cameraX / this.tileWidth,
								this.mapCols - visibleCols));
				int row = Math.max(
						0,
						Math.min(cameraY / this.tileHeight,
								this.mapRows - visibleRows));

				// The loops also stop at the layer's own size, so a layer smaller than
				// mapRows/mapCols is not overrun.
				for (int i = row; i < Math.min(row + visibleRows,
						mapToUse.length); i++) {
					for (int j = col; j < Math.min(col + visibleCols,
							mapToUse[i].length); j++) {
						// Zero or negative tile values leave the cell empty.
						if (mapToUse[i][j] <= 0)
							continue;

						byte tile = mapToUse[i][j];
						// Values 1..stripTiles pick strip cell tile-1 and draw it directly. Larger
						// values reuse the same strip through drawTransformed, counted from the
						// far end. With stripTiles 10, tile 3 uses cell 2 and tile 13 uses cell
						// 10-1-2=7.
						int tileId = tile <= this.stripTiles ? tile - 1
								: tile - this.stripTiles - 1;
						int flipMode = tile <= this.stripTiles ? 20 : 0;
						// The clip is one tile cell, so only the chosen cell of the strip, shifted
						// left by tileId tiles, shows.
						graphics.setClip(j * this.tileWidth - cameraX, i
								* this.tileHeight - cameraY, this.tileWidth,
								this.tileHeight);

						if (flipMode == 20)
							graphics.drawImage(this.backgroundImage, j
									* this.tileWidth - cameraX - tileId * this.tileWidth,
									i * this.tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
						else if (flipMode == 0) {
							GfxUtil.drawTransformed(graphics, this.backgroundImage,
									j * this.tileWidth - cameraX
											- (this.stripTiles - 1 - tileId)
											* this.tileWidth, i * this.tileHeight
											- cameraY, Graphics.TOP | Graphics.LEFT, 0);
						}
					}
				}
			}

			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			paintSprites(graphics);

			if (this.currentArea != 48) {
				paintObjects(graphics);
			}

			paintEnemies(graphics);

			// the player blinks while invulnerableTime is active
			boolean showPlayer = true;
			if (this.invulnerableTime > 0 && this.frame % 3 == 0) {
				showPlayer = false;
			}

			if (showPlayer)
				this.player.setCamera(cameraX, cameraY);

			if (this.cgId >= 0 && this.entities != null
					&& this.entities.size() > 0) {
				for (int i = 0; i < this.entities.size(); ++i) {
					Sprite sprite = (Sprite) this.entities.elementAt(i);
					sprite.setCamera(cameraX, cameraY);
				}
			}

			paintEffects();
			paintShots();
			updateEffects();

			drawHud(graphics);
			paintPage(graphics);

			paintHint();

			GfxUtil.drawTransition(graphics);

			if (this.levelUpShown) {
				graphics.drawImage(this.icons[6], this.player.x
						- cameraX, this.player.y - this.player.height
						/ 2 - this.popupRise - cameraY,
						Graphics.TOP | Graphics.HCENTER);
				// The icon rises by popupSpeed, which drops by 2 each frame, so the rise slows.
				// Starting at 6 it moves 6, 4 and 2 pixels, then holds. It is hidden once
				// popupSpeed passes -8, eight frames after the start.
				int rise = Math.max(0, this.popupSpeed);
				this.popupRise = (short) (this.popupRise + rise);
				this.popupSpeed = (short) (this.popupSpeed - 2);
				if (this.popupSpeed < -8) {
					this.levelUpShown = false;
				}
			}

			if (this.icons[2] != null && !this.textPending) {
				graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

				GfxUtil.drawTransformed(graphics, this.pickupImages[20], 1, 218
						+ (this.frame % 6 == 0 ? 1 : 0),
						Graphics.BOTTOM | Graphics.LEFT, 20);

				GfxUtil.drawTransformed(graphics, this.icons[2], 175, 219
						+ (this.frame % 6 == 0 ? 1 : 0),
						Graphics.BOTTOM | Graphics.RIGHT, 2);
				return;
			}
			break;
		}
		case 101:
			drawPortalScreen(graphics, 1);
			return;
		case 120:
			GfxUtil.fillColorRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x0);

			if (!GfxUtil.active) {
				// The window opens symmetrically about MID_Y by 10 pixels a frame, from 0 to 110
				// in 11 frames. Red 4-pixel bars mark its top and bottom edges.
				graphics.setClip(0, MID_Y - this.animFrame, SCREEN_WIDTH,
						2 * this.animFrame);
				GfxUtil.drawTransformed(graphics, this.pageImages[3],
						(SCREEN_WIDTH - this.pageImages[1].getWidth()) / 2, 20, Graphics.TOP | Graphics.LEFT,
						0);
				int textX = (SCREEN_WIDTH - 8 * font.charWidth('\u5bbd')) / 2;
				drawPagedText(graphics, this.messages[0], 100, 8, textX,
						20 + this.pageImages[1].getHeight() + 8, 20,
						0x807f7f, 0xffffff, true);

				GfxUtil.fillColorRect(graphics, 0, MID_Y - this.animFrame,
						SCREEN_WIDTH, 4, 0xff0000);
				GfxUtil.fillColorRect(graphics, 0,
						MID_Y + this.animFrame - 4, SCREEN_WIDTH, 4,
						0xff0000);

				// charCount is reset every frame until the window is fully open, so the paged text
				// only advances after that.
				if (this.animFrame != MID_Y) {
					this.charCount = 0;
				}
				this.animFrame = Math.min(this.animFrame + 10, MID_Y);
			}

			GfxUtil.drawTransition(graphics);
			if (this.textRevealing == 0) {
				drawSoftKeys(graphics, "\u041e\u041a", null, -1);
			}
			break;
		case 124: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// The top image scrolls up one pixel per frame but never by more than 55.
			int topY = Math.max((-1 * this.introCounter), -55);
			GfxUtil.drawTransformed(graphics, this.introImages[7], 0,
					topY, Graphics.LEFT | Graphics.TOP, 20);
			graphics.drawImage(this.introImages[3], 88,
					-this.introCounter / 2, Graphics.TOP
							| Graphics.HCENTER);
			// This image moves down 2 pixels a frame. On alternate frame pairs it jitters 2 or 4
			// pixels further, and it is capped at the screen bottom.
			int slideY = (this.frame / 2) % 2 == 0 ? (2 * this.introCounter)
					: (2 * (this.introCounter
							+ ((this.frame % 2 == 0) ? 1 : 2)));
			slideY = Math.min(slideY, 220);
			graphics.drawImage(this.introImages[2], 88, slideY, Graphics.TOP
					| Graphics.HCENTER);
			this.introCounter++;
			// Because of the cap, any overshoot also lands on exactly 220, so introPhase is set once
			// the image reaches the bottom.
			if (slideY == 220) {
				this.introPhase = 1;
			}

			int bandHeight = 29;

			// banner strips: top, source offset, height
			int[][] bands = {
					{ this.bannerY - 30 - 10 - 8 - 6 - 10, 16, bandHeight },
					{ this.bannerY - 30 - 10 - 8 - 6, 0, 16 },
					{ this.bannerY - 30 - 10 - 8, 0, 16 },
					{ this.bannerY - 30 - 10, 16, bandHeight },
					{ this.bannerY - 30, 45, 51 } };
			// Each row draws introImages[6] twice, one screen width apart. Even rows slide one way
			// and odd rows the other, which gives a seamless loop.
			for (int i = 0; i < 5; i += 1) {
				int x = this.bgOffset * ((i % 2 == 0) ? 1 : -1);
				int x2 = (this.bgOffset + SCREEN_WIDTH) * ((i % 2 == 0) ? 1 : -1);

				int bandY = bands[i][0];
				// The image top is placed at the row top minus offset, so rows offset..offset+height of the source
				// fill the band.
				int offset = bands[i][1];
				int height = bands[i][2];
				graphics.setClip(x, bandY, SCREEN_WIDTH, height);
				GfxUtil.drawTransformed(graphics, this.introImages[6],
						x, bandY - offset,
						Graphics.LEFT | Graphics.TOP, 20);

				graphics.setClip(x2, bandY, SCREEN_WIDTH, height);
				GfxUtil.drawTransformed(graphics,
						this.introImages[6], x2, bandY
								- offset, Graphics.LEFT
								| Graphics.TOP, 20);
			}

			this.bgOffset -= this.bgScrollSpeed;
			// Past one full screen width the offset wraps to 0. The second copy sits exactly where
			// the first started, so the wrap is invisible.
			if (this.bgOffset < -SCREEN_WIDTH) {
				this.bgOffset = 0;
			}
			// All rows are positioned relative to bannerY, so the whole banner slides down one
			// pixel per frame.
			this.bannerY++;
			return;
		}
		case 125:
		case 126:
			GfxUtil.fillColorRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x0);
			graphics.setClip(0, MID_Y - this.animFrame, SCREEN_WIDTH,
					2 * this.animFrame);
			GfxUtil.fillColorRect(graphics, 0, MID_Y - this.animFrame,
					SCREEN_WIDTH, 4, 0xff0000);
			GfxUtil.fillColorRect(graphics, 0,
					MID_Y + this.animFrame - 4, SCREEN_WIDTH, 4, 0xff0000);
			// The text clip excludes the 4-pixel bars at both edges.
			graphics.setClip(0, MID_Y - this.animFrame + 4, SCREEN_WIDTH,
					2 * this.animFrame - 2 * 4);
			// With no messages the window closes 12 pixels a frame. With messages it opens 10 a
			// frame up to 38.
			if (this.messages == null) {
				this.animFrame = Math.max(0, this.animFrame - 12);
				return;
			}

			this.animFrame = Math.min(this.animFrame + 10, 38);
			if (this.animFrame == 38) {
				graphics.setColor(16777215);
				drawWrappedText(graphics, this.messages, 88, 144, 76, 72);

				// When scrollOffset is 0 the text is dropped after one full frame, so later frames
				// close the window.
				if (this.scrollOffset == 0) {
					this.messages = null;
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	private void paintInventory(Graphics graphics) {
		Vector items = null;

		drawFrame(graphics);

		{
			// Panel and background are loaded lazily, so the panel rectangles are only filled from
			// the second call on.
			if (this.inventoryPanel == null) {
				loadAnimation(4);
				this.inventoryPanel = createSprite(new short[] { 4, 5, 0, 0, 0, 0 });
				this.background = GfxUtil.loadImage("/item/itm20.png");
			} else {
				graphics.setColor((this.shopMode == 0) ? 3036248 : 10379008);
				graphics.fillRect(this.inventoryPanel.x + this.inventoryPanel.hitX,
						this.inventoryPanel.y + this.inventoryPanel.hitY, this.inventoryPanel.hitWidth,
						this.inventoryPanel.hitHeight);
				graphics.fillRect(this.inventoryPanel.x + this.inventoryPanel.attackX,
						this.inventoryPanel.y + this.inventoryPanel.attackY,
						this.inventoryPanel.attackW, this.inventoryPanel.attackH);
				this.inventoryPanel.setCamera(0, 0);
				this.inventoryPanel.setAnimation(this.itemTab);
			}
			items = (this.shopMode == 0) ? this.itemLists[this.itemTab]
					: this.shopLists[this.itemTab];
		}

		GfxUtil.drawColorString(
				graphics,
				(this.shopMode == 0) ? "\u0418\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c"
						: "\u041c\u0430\u0433\u0430\u0437\u0438\u043d", 61, 2,
				Graphics.TOP | Graphics.HCENTER, 0xffffff);
		GfxUtil.drawColorString(graphics, (this.shopMode == 0) ? "(0 - \u043c\u0430\u0433\u0430\u0437\u0438\u043d)"
						: "(0 - \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c)",
				124, 2, Graphics.TOP | Graphics.HCENTER,
				(this.frame % 2 == 0) ? 0xffffff
						: 0xffff00);
		graphics.drawImage(background, 70, 214,
				Graphics.LEFT | Graphics.BOTTOM);
		GfxUtil.drawColorString(graphics, String.valueOf(this.player.coins), 88, 215,
				Graphics.LEFT | Graphics.BOTTOM, 0xffff00);

		StringBuffer line = new StringBuffer();

		int characterWidth = this.font.charWidth('\u5bbd');
		// weaponId holds the id equipped in tab 0 and armorId the id in tab 1, as the equipped
		// check below shows. Ids 7..23 map to entries 0..16 and ids 24..29 map to 5..10. An id of
		// 30 or more gives no bonus. Tab 1 indexes ids below 27 directly and maps ids 27..29 to
		// 5..7.
		int attackBonus = (this.weaponId < 30) ? this.bonusStats[0][(this.weaponId < 24) ? (this.weaponId - 7)
				: (this.weaponId - 24 + 5)] : 0;
		int defenseBonus = (this.armorId < 30) ? this.bonusStats[1][(this.armorId < 27) ? (this.armorId)
				: (this.armorId - 27 + 5)] : 0;
		graphics.drawImage(this.pageImages[0], 16, 177,
				Graphics.LEFT | Graphics.BOTTOM);
		graphics.setColor(16777215);

		if (this.itemTab == 3) {
			graphics.setClip(0, MID_Y + 12, SCREEN_WIDTH, 54);
			drawWrappedText(graphics,
					ItemNames.descriptions[this.cooldown], 107,
					MID_Y - 28, 54, 44);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		} else {
			line.delete(0, line.length());
			line.append("\u0423\u0440\u043e\u0432\u0435\u043d\u044c: ");
			line.append(this.player.level + 1);
			graphics.drawString(line.toString(), 64, MID_Y + 10,
					Graphics.TOP | Graphics.LEFT);

			if (this.itemTab == 2) {
				line.delete(0, line.length());
				line.append("\u0417\u0434\u043e\u0440\u043e\u0432\u044c\u0435: ");
				line.append(this.player.hp);
				graphics.drawString(line.toString(), 64, MID_Y + 30,
						Graphics.TOP | Graphics.LEFT);
				line.delete(0, line.length());
				line.append("\u041c\u0430\u0433\u0438\u044f: ");
				line.append(this.player.mana);
				graphics.drawString(line.toString(), 64, MID_Y + 50,
						Graphics.TOP | Graphics.LEFT);
			} else {
				line.delete(0, line.length());
				line.append("\u0410\u0442\u0430\u043a\u0430: ");
				// Beyond level 9 attack grows by 2 per level and defense by 1 per level. At level
				// 12 attack is levelStats[1][9]+6.
				line.append((this.player.level <= 9) ? levelStats[1][this.player.level]
						: (levelStats[1][9] + ((this.player.level - 9) << 1)));
				line.append("[+");
				line.append(attackBonus);
				line.append("]");
				graphics.drawString(line.toString(), 64, MID_Y
						+ 30, Graphics.TOP | Graphics.LEFT);
				line.delete(0, line.length());
				line.append("\u0417\u0430\u0449\u0438\u0442\u0430: ");
				line.append((this.player.level <= 9) ? levelStats[2][this.player.level]
						: (levelStats[2][9] + (this.player.level - 9)));
				line.append("[+");
				line.append(defenseBonus);
				line.append("]");
				graphics.drawString(line.toString(), 64, MID_Y
						+ 50, Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setColor(16777215);

		int columnStart = 0;
		if (this.itemTab == 3)
			++columnStart;
		for (int columnIndex = columnStart; columnIndex < (columnStart + 3); ++columnIndex) {
			graphics.drawString(
					ItemNames.columnTitles[columnIndex], 31
							+ (columnIndex - columnStart) * 42, 26, Graphics.TOP | Graphics.LEFT);
		}

		graphics.setColor(13353907);
		graphics.drawString(
				"\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", 26,
				48, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(
				(this.shopMode == 0) ? ((this.itemTab == 2) ? "\u041a\u043e\u043b-\u0432\u043e"
						: "\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
						: "\u0426\u0435\u043d\u0430", 152, 48,
				Graphics.TOP | Graphics.RIGHT);

		// An empty list leaves visibleCount and the selection untouched and shows only the right soft
		// key.
		if (items.size() == 0) {
			drawSoftKeys(graphics, null, "\u0412 \u0438\u0433\u0440\u0443",
					-1);
			return;
		}

		// visibleCount is the number of visible rows: up to 2 on tab 3, otherwise 1.
		this.visibleCount = (byte) Math.min(items.size(), (this.itemTab == 3) ? 2
				: 1);

		// cooldown is the selected index into items and must be clamped before it is used for the
		// highlight and elementAt.
		updateScrollOffset(items.size());
		graphics.setColor((this.shopMode == 0) ? 4490630 : 0);
		graphics.fillRect(23, 68 + (this.cooldown - this.menuScroll)
				* 20 + 1, 131, 19);

		if (this.menuScroll > 0) {
			drawMenuArrow(graphics, 1, 150, 68);
		}
		if ((this.menuScroll + this.visibleCount - 1) < (items.size() - 1)) {
			drawMenuArrow(graphics, 6, 150, 68 + this.visibleCount * 20 - 8);
		}

		for (int visibleIndex = this.menuScroll; visibleIndex < Math.min(
				this.menuScroll + this.visibleCount, items.size()); ++visibleIndex) {
			short[] item = (short[]) items.elementAt(visibleIndex);
			String itemName = ItemNames.names[item[0]];
			short displayPrice = item[1];
			boolean equipped = false;

			// each discount level takes 30% off the shop price, down to 5
			if ((this.shopMode == 1) && (this.itemTab < 3)
					&& (this.xCardCount > 0) && (item[0] != 33)) {
				// Integer division truncates. With xCardCount of 2, a price of 100 gives 70 and
				// then 49, and a price of 6 becomes 5. Item 33 and tab 3 keep their price.
				for (int discountStep = 0; discountStep < this.xCardCount; ++discountStep) {
					displayPrice = (short) Math.max(5, (displayPrice * 70)
							/ 100);
				}
			}
			if ((this.shopMode == 1) && (this.itemTab == 3) && (item[0] == 36)) {
				displayPrice = 1;
			}

			if (((this.itemTab == 0) && (this.weaponId == item[0]))
					|| ((this.itemTab == 1) && (this.armorId == item[0]))) {
				graphics.setColor(16711680);
				equipped = true;
			} else if (((this.shopMode == 1) && (this.player.coins < displayPrice))
					|| ((this.itemTab == 3) && (this.ammo2 == 98) && (item[0] == 34))) {
				graphics.setColor(13353907);
			} else {
				graphics.setColor(16777215);
			}

			if (this.itemTab == 3) {
				if (((visibleIndex == 0) && (this.ammo2 == 98))
						|| ((visibleIndex == 1) && (this.bonusStrength >= 6))
						|| ((visibleIndex == 2) && (this.bestScore >= 3))) {
					graphics.setColor(13353907);
				}
			}

			graphics.drawString(itemName, 26, 68
					+ (visibleIndex - this.menuScroll) * 20 + 2,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawString((this.shopMode == 0) ? ((this.itemTab == 2) ? String
					.valueOf(item[1]) : (equipped ? ("\u042d\u043a\u0438\u043f\u0438\u0440\u043e\u0432\u0430\u043d ")
					: ""))
					: String.valueOf(displayPrice), 152, 68
					+ (visibleIndex - this.menuScroll) * 20 + 2, Graphics.TOP
					| Graphics.RIGHT);
		}

		short[] selectedItem = (short[]) items
				.elementAt(this.cooldown);

		graphics.setColor((this.frame % 2 == 0) ? 16777215 : 65280);
		line.delete(0, line.length());

		int newAttackBonus = 0;
		int newDefenseBonus = 0;
		// Ids 30..33 show a name instead of a stat change, so line stays empty and no change
		// line is drawn.
		if ((selectedItem[0] >= 30) && ((selectedItem[0] <= 33))) {
			graphics.setClip(0, 94, SCREEN_WIDTH, 18);

			drawWrappedText(
					graphics,
					new String[] { ItemNames.specialNames[selectedItem[0] - 30] }, 88, 80,
					18, 108);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		} else if (this.itemTab == 0) {
			newAttackBonus = this.bonusStats[0][(selectedItem[0] < 24) ? (selectedItem[0] - 7)
					: (selectedItem[0] - 24 + 5)];
			line.append("\u0410\u0442\u0430\u043a\u0430 + ");
			line.append(newAttackBonus);
		} else if (this.itemTab == 1) {
			newDefenseBonus = this.bonusStats[1][(selectedItem[0] < 27) ? (selectedItem[0])
					: (selectedItem[0] - 27 + 5)];
			line.append("\u0417\u0430\u0449\u0438\u0442\u0430 + ");
			line.append(newDefenseBonus);
		} else if (this.itemTab == 2) {
			if (selectedItem[0] == 23) {
				line.append("\u041c\u0430\u0433\u0438\u044f + 10");
			} else if (selectedItem[0] <= 17) {
				line.append(
						(selectedItem[0] % 2 == 0) ? "\u0417\u0434\u043e\u0440\u043e\u0432\u044c\u0435 + 30"
								: "\u041c\u0430\u0433\u0438\u044f + 30");
			} else {
				line.append("\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c ");
				line.append((selectedItem[0] % 2 == 0) ? " \u0436\u0438\u0437\u043d\u044c"
						: " \u043c\u0430\u0433\u0438\u044e");
			}
		}

		if (!line.toString().equals("")) {
			graphics.drawString(line.toString(), 88, 94,
					Graphics.TOP | Graphics.HCENTER);
		}

		// up/down arrow next to the stat that the selected item would change
		if (this.itemTab == 0) {
			// The 9x12 clip shows one cell of icons[7]. It is the left cell when the selected
			// bonus beats the equipped one, the right cell otherwise.
			if (newAttackBonus != attackBonus) {
				graphics.setClip(
						64 + characterWidth * 3 + characterWidth * 3 + 9,
						MID_Y + 30, 9, 12);
				graphics.drawImage(this.icons[7], 64 + characterWidth * 3
						+ characterWidth * 3 + 9
						+ (((newAttackBonus > attackBonus) ? 0 : -9)),
						MID_Y + 30 + 2, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (this.itemTab == 1) {
			if (newDefenseBonus != defenseBonus) {
				graphics.setClip(
						64 + characterWidth * 3 + characterWidth * 3 + 9,
						MID_Y + 50, 9, 12);
				graphics.drawImage(this.icons[7], 64 + characterWidth * 3
						+ characterWidth * 3 + 9
						+ (((newDefenseBonus > defenseBonus) ? 0 : -9)),
						MID_Y + 50 + 2, Graphics.LEFT | Graphics.TOP);
			}
		}
		drawSoftKeys(graphics, (this.shopMode == 0) ? "Use "
				: "Buy ", "\u0412 \u0438\u0433\u0440\u0443",
				-1);
	}

	final void drawSoftKeys(Graphics graphics, String softLeft,
			String softRight, int color) {
		// A negative color draws the key images in the corners, and then only whether each label
		// is null matters. Otherwise the labels are drawn as text in that color.
		if (color < 0) {
			if (softLeft != null) {
				graphics.setClip(0, SCREEN_HEIGHT - 18, 57, 18);
				graphics.drawImage(this.icons[4], 0,
						SCREEN_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
			}
			if (softRight != null) {
				graphics.setClip(SCREEN_WIDTH - 57, SCREEN_HEIGHT - 18, 57,
						18);
				graphics.drawImage(this.icons[4], SCREEN_WIDTH,
						SCREEN_HEIGHT, Graphics.RIGHT | Graphics.BOTTOM);
			}
		} else {
			graphics.setColor(color);
			if (softLeft != null) {
				graphics.drawString(softLeft, 11 + 3, SCREEN_HEIGHT - 10,
						Graphics.LEFT | Graphics.BOTTOM);
			}
			if (softRight != null) {
				graphics.drawString(softRight, SCREEN_WIDTH
						- 12 - 2, SCREEN_HEIGHT - 10,
						Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}


   private void drawHud(Graphics g)
   {
      // The 44 px strip below y 176 is cleared first. When textPending, nothing else is drawn.
      GfxUtil.fillColorRect(g, 0, 176, 176, 44, 0x000000);
      if (this.textPending) {
         return;
      }
      this.cgSprite.setCamera(0, 0);
      // While a cg is showing, only its frame is drawn.
      if (this.cgId >= 0) {
         return;
      }
      // a value that just changed blinks for a few frames before the shown value catches up
      boolean visible = true;
      // shownMana shadows mana. It is hidden on even clock frames and caught up once manaBlink runs
      // from 3 to 0, which is about six frames.
      if (this.shownMana != this.player.mana) {
         if (this.frame % 2 == 0) {
            visible = false;
            this.manaBlink--;
         }

         if (this.manaBlink <= 0) {
            this.manaBlink = 3;
            this.shownMana = this.player.mana;
         }
      }

      if (visible) {
         GfxUtil.drawNumber(g, this.hudIcons[3], this.player.mana, 43, 189, 4, 6, 1);
      }

      visible = true;
      if (this.shownLevel != this.player.level) {
         if (this.frame % 2 == 0) {
            visible = false;
            this.levelBlink--;
         }

         if (this.levelBlink <= 0) {
            this.levelBlink = 4;
            this.shownLevel = this.player.level;
         }
      }

      if (visible) {
         // The level is stored from 0 and shown from 1.
         GfxUtil.drawNumber(g, this.hudIcons[2], this.player.level + 1, 42, 202, 8, 11, 1);
      }

      visible = true;
      if (this.shownHp != this.player.hp) {
         if (this.frame % 2 == 0) {
            visible = false;
            this.hpBlink--;
         }

         if (this.hpBlink <= 0) {
            this.hpBlink = 2;
            this.shownHp = this.player.hp;
         }
      }

      // The bar is hidden during the blink only while health is falling. A rise, where the shadow
      // is below the current value, is always drawn.
      if (visible || this.shownHp < this.player.hp) {
         if (this.player.shownHealth < this.player.hp) {
            // Rising health eases up by 3 per frame, while a fall snaps at once.
            this.player.shownHealth = (short)Math.min(this.player.hp, this.player.shownHealth + 3);
         } else {
            this.player.shownHealth = this.player.hp;
         }

         // The clip width scales the 96 px bar, so 50 of 100 health gives 48 px. maxHp must
         // not be zero.
         g.setClip(17, 185, this.player.shownHealth * 96 / this.player.maxHp, 44);
         GfxUtil.drawTransformed(g, this.hudIcons[0], 17, 185, Graphics.TOP | Graphics.LEFT, 20);
      }

      // The full 176x220 clip is restored before later drawing.
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      visible = true;
      // The page image blinks only when the level tier (level / 3, capped at 2) differs between
      // the shown and real level.
      if (Math.min(2, this.shownLevel / 3) != Math.min(2, this.player.level / 3) && this.frame % 2 == 0) {
         visible = false;
      }

      if  (visible) {
         GfxUtil.drawTransformed(g, this.pageImages[0], 176, 220, Graphics.BOTTOM | Graphics.RIGHT, 0);
      }

      // Slots are drawn right to left: slot 0 at x 103 and slot 3 at x 61.
      for (int i = 3; i >= 0; i--) {
         GfxUtil.fillColorRect(g, 103 - i * 14, 198, 13, 14, 0x464934);
         GfxUtil.fillColorRect(g, 103 - i * 14 + 1, 199, 11, 12, i == this.itemIndex && this.slots[this.itemIndex] > 0 ? 0xE63160 : 0x1A1E22);
         // If the selected slot is empty, no slot icons are drawn at all.
         if (this.slots[this.itemIndex] > 0 && this.slots[i] > 0) {
            visible = true;
            if (i == this.newWeaponSlot) {
               if (this.frame % 2 == 0) {
                  visible = false;
                  this.slotBlinkTimer--;
               }

               if (this.slotBlinkTimer <= 0) {
                  this.slotBlinkTimer = 8;
                  this.newWeaponSlot = -1;
               }
            }

            if (visible) {
               g.setClip(103 - i * 14 + 1, 199, 11, 11);
               // The icon strip is shifted by (item - 1) * 11 under an 11 px clip, so item 3 shows
               // the third cell.
               GfxUtil.drawTransformed(g, this.hudIcons[1], 103 - i * 14 + 1 - (this.slots[i] - 1) * 11, 199, Graphics.TOP | Graphics.LEFT, 20);
               g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            }
         }
      }
   }

   private void updatePlayer() {
      this.updateAttacks();
      byte comboType = 0;
      if (this.weaponId == 9 || this.weaponId == 11 || this.weaponId == 26) {
         comboType = 1;
      }

      if (this.weaponId == 7 || this.weaponId == 10 || this.weaponId == 25) {
         comboType = 2;
      }

      if (this.weaponId == 24 || this.weaponId == 8 || this.weaponId == 31) {
         comboType = 3;
      }

      // prevX is taken before any movement this frame.
      this.player.prevX = this.player.x;
      if (this.textPending && !this.finished) {
         // While textPending, the player is forced idle except when currentArea is 49 and sceneStep is 2.
         // Clearing direction stops all input-driven movement.
         if (currentArea != 49 || sceneStep != 2) this.player.setStatus(0);
         this.direction = -1;
      }

      if (this.direction != -1) {
         this.player.setMoveDirection(this.direction);
      }

      this.player.frameFlag = 0;
      // Auto fire applies only on the bottom map row, (mapRows - 1) * tileHeight, and not in
      // states 11, 14 or 15.
      if (this.quakeActive && this.player.y == this.mapRows * this.tileHeight - this.tileHeight
         && this.player.state != 11
         && this.player.state != 14
         && this.player.state != 15) {
         this.hurtPlayer(10, 0, this.player.direction, false);
      }

      switch (this.player.state) {
         case 0:
            this.player.setAnimation(0);
            if (this.direction == 2 || this.direction == 5) {
               this.player.setStatus(1);
            }

            if (!this.resolveCollisions(this.player)) {
               this.resetJump(0);
               this.player.setStatus(3);
            }
            break;
         case 2:
            this.player.setMoveDirection(1);
            if (this.applyRise(this.airAttackType != -1, this.doubleJumped ? 18 : 2)) {
               this.player.setStatus(3);
            }

            if ((this.direction == 2 || this.direction == 5 || this.sideJump) && !this.checkHit(this.player, true, this.player.direction)) {
               this.shiftSprite(this.player, this.player.direction, this.player.speed);
            }

            if (this.airAttackType == 0 && this.player.playFrames(5, 1, 3, 1) || this.airAttackType == 1 && this.player.playFrames(11, 0, 2, 1)) {
               this.airAttackType = -1;
            }
            break;
         case 3:
            this.player.setMoveDirection(6);
            if (this.applyGravity(this.airAttackType != -1) && this.airAttackType == -1) {
               this.triggerDelay = 5;
               // A fall of more than 3 while not onPlatform plays the landing state 4. Otherwise a
               // short recovery of 4 leads straight to idle.
               if (this.fallFrames > 3 && !this.onPlatform) {
                  this.player.setStatus(4);
               } else {
                  this.player.setAnimation(4);
                  this.player.setStatus(0);
               }

               this.sideJump = false;
            }

            if ((this.direction == 2 || this.direction == 5 || this.sideJump) && !this.checkHit(this.player, true, this.player.direction)) {
               this.shiftSprite(this.player, this.player.direction, this.player.speed);
            }

            if (this.airAttackType == 0 && this.player.playFrames(5, 1, 3, 1) || this.airAttackType == 1 && this.player.playFrames(11, 0, 2, 1)) {
               this.airAttackType = -1;
            }
            break;
         case 4:
            if (this.player.playAction(4, 1, 1)) {
               this.player.setStatus(0);
            }
            break;
         case 5:
            this.player.setAnimation(4);
            if (this.direction == 2 || this.direction == 5) {
               if (this.player.lastInput == this.direction) {
                  this.player.setStatus(1);
               }
            }

            if (!this.resolveCollisions(this.player)) {
               this.resetJump(0);
               this.player.setStatus(3);
            }
            break;
         case 6:
            if (comboType == 1) {
               if (this.player.playFrames(5 + this.comboIndex, 0, this.player.animation.sequences[5 + this.comboIndex].length - 1, 1)) {
                  this.player.setStatus(0);
                  // Type 1 combos cycle comboIndex 0, 1. Type 2 cycles 0, 1, 2. Type 3 steps by 2
                  // so it goes 0, 2, 0. Animations 5 to 7 must exist.
                  this.comboIndex++;
                  if (this.comboIndex > 1) {
                     this.comboIndex = 0;
                  }

                  this.comboTime = currentMillis();
               }
            } else if (comboType == 2) {
               if (this.player.playFrames(5 + this.comboIndex, 1, this.player.animation.sequences[5 + this.comboIndex].length - 2, 1)) {
                  this.player.setStatus(0);
                  this.comboIndex++;
                  if (this.comboIndex > 2) {
                     this.comboIndex = 0;
                  }

                  this.comboTime = currentMillis();
               }
            } else if (comboType == 3
               && this.player.playFrames(5 + this.comboIndex, 2, this.player.animation.sequences[5 + this.comboIndex].length - 3, 1)) {
               this.player.setStatus(0);
               this.comboIndex += 2;
               if (this.comboIndex > 2) {
                  this.comboIndex = 0;
               }

               this.comboTime = currentMillis();
            }

            if (!this.resolveCollisions(this.player)) {
               this.resetJump(0);
               this.player.setStatus(3);
            } else if (this.direction != 2 && this.direction != 5) {
               if (this.direction == 1) {
                  this.resetJump(this.jumpSpeed);
                  this.player.setStatus(2);
               } else if (this.direction == 6) {
                  this.player.setStatus(5);
               }
            } else {
               this.player.setStatus(1);
            }
            break;
         case 7:
            if (comboType == 1) {
               // The same combo rules apply here, but with animations 8 to 10 and state 5 as the
               // return state.
               if (this.player.playFrames(8 + this.comboIndex, 0, this.player.animation.sequences[8 + this.comboIndex].length - 1, 1)) {
                  this.player.setStatus(5);
                  this.comboIndex++;
                  if (this.comboIndex > 1) {
                     this.comboIndex = 0;
                  }

                  this.comboTime = currentMillis();
               }
            } else if (comboType == 2) {
               if (this.player.playFrames(8 + this.comboIndex, 1, this.player.animation.sequences[8 + this.comboIndex].length - 2, 1)) {
                  this.player.setStatus(5);
                  this.comboIndex++;
                  if (this.comboIndex > 2) {
                     this.comboIndex = 0;
                  }

                  this.comboTime = currentMillis();
               }
            } else if (comboType == 3
               && this.player.playFrames(8 + this.comboIndex, 1, this.player.animation.sequences[8 + this.comboIndex].length - 4, 1)) {
               this.player.setStatus(5);
               this.comboIndex += 2;
               if (this.comboIndex > 2) {
                  this.comboIndex = 0;
               }

               this.comboTime = currentMillis();
            }

            if (!this.resolveCollisions(this.player)) {
               this.resetJump(0);
               this.player.setStatus(3);
            } else if (this.direction != 2 && this.direction != 5) {
               if (this.direction == 1) {
                  this.player.setStatus(0);
               }
            } else if (this.player.lastInput == this.direction) {
               this.player.setStatus(1);
            }
            break;
         case 8:
            if (this.player.playAction(11, 1, 1)) {
               this.player.setStatus(0);
            }
            break;
         case 9:
            if (this.player.playAction(12, 1, 1)) {
               this.player.setStatus(5);
            }
            break;
         case 10:
            if (!this.checkHit(this.player, false, this.player.direction)) {
               this.shiftSprite(this.player, this.player.direction, this.slideSpeed);
            }

            this.player.setAnimation(13);
            // Sliding lasts until stateTimer has passed 4 and checkGround is false.
            if (this.player.stateTimer++ > 4 && !this.checkGround(this.player)) {
               this.player.setStatus(0);
            }

            if (!this.resolveCollisions(this.player)) {
               this.resetJump(0);
               this.player.setStatus(3);
            }
            break;
         case 11:
            this.player.setAnimation(this.player.hp > 0 ? 15 : 17);
            this.player.setMoveDirection(this.knockbackDir);
            // During knockback, x is shifted by knockbackSpeedX so that checkHit and isAtMapEdge test a
            // point ahead of the sprite. The shift is undone below using the already decayed
            // knockbackSpeedX.
            this.player.x = (short)(oppositeDirection(this.player.direction) == 2 ? this.player.x - this.knockbackSpeedX : this.player.x + this.knockbackSpeedX);
            if (!this.checkHit(this.player, true, oppositeDirection(this.player.direction)) && this.knockbackSpeedX > 0 && !this.isAtMapEdge(this.player)) {
               this.shiftSprite(this.player, oppositeDirection(this.player.direction), this.knockbackSpeedX);
               this.knockbackSpeedX -= this.knockbackDecayX;
            }

            this.player.x = (short)(oppositeDirection(this.player.direction) == 2 ? this.player.x + this.knockbackSpeedX : this.player.x - this.knockbackSpeedX);
            this.player.y -= this.knockbackSpeedY;
            // knockbackSpeedY acts as vertical speed and drops by knockbackDecayY each frame, floored at -1.5 times
            // knockbackStartY. For example, knockbackStartY 8 gives -8 - 4 = -12.
            this.knockbackSpeedY = (byte)Math.max(this.knockbackSpeedY - this.knockbackDecayY, -this.knockbackStartY - this.knockbackStartY / 2);
            if (this.knockbackSpeedY <= 0) {
               this.player.moveDirection = 6;
               if (this.resolveCollisions(this.player)) {
                  this.player.setStatus(this.player.hp > 0 ? 14 : 15);
               }
            } else {
               this.player.moveDirection = 1;
            }
            break;
         case 12:
            if (this.player.playAction(14, 1, 1)) {
               this.player.setStatus(0);
            }

            if (this.direction == 2 || this.direction == 5) {
               this.player.setStatus(1);
            }

            if (!this.resolveCollisions(this.player)) {
               this.resetJump(0);
               this.player.setStatus(3);
            }
            break;
         case 13:
            if (this.player.playAction(17, 1, 1)) {
               this.changeState(110);
            }
            break;
         case 14:
            if (this.player.playAction(22, 1, 1)) {
               this.player.setStatus(0);
            }

            if (!this.resolveCollisions(this.player)) {
               this.resetJump(0);
               this.player.setStatus(3);
            }
            break;
         case 15:
            // After the death animation, frameDelay is set to 90 and the menu opens with option 3.
            if (this.player.playAction(23, 2, 5)) {
               this.frameDelay = 90;
               ActionMenu actionMenu = new ActionMenu(this.game, this);
               actionMenu.show(this.activeCount, new short[]{3});
            }
            break;
         case 16:
            if (this.activeEffect == null) {
               this.startAnimation();
               this.enterArea(
                  this.teleportAreas[this.teleportIndex],
                  5,
                  this.teleportIndex <= 2 ? 176 / this.tileWidth / 2 + 1 : 176 / this.tileWidth / 2 - 2,
                  176 / this.tileHeight - 1
               );
               this.stopAnimation();
               // The teleportEffect is placed on the player's new spot after the area change.
               this.spawnEffect(this.teleportEffect, 0, this.player.x, this.player.y, 5);
               this.player.setStatus(17);
            } else if (this.activeEffect.loopCount > 3) {
               this.player.setAnimation(19);
            } else {
               this.player.setAnimation(0);
            }
            break;
         case 17:
            if (this.activeEffect == null) {
               this.player.setStatus(0);
               if (this.previousArea == 18) {
                  this.loadText(56 + ItemNames.sceneLines[12][0], 56 + ItemNames.sceneLines[12][1]);
               }
            } else if (this.activeEffect.frame < this.activeEffect.frameCount / 2) {
               this.player.setAnimation(19);
            } else {
               this.player.setAnimation(0);
            }
            break;
         case 18:
            this.player.setAnimation(0);
            if (this.activeEffect == null) {
               this.saveState();
               this.player.setStatus(0);
               this.showTypedText(new String[]{"Игра сохранена..."}, 15, 88, 92);
               this.adjustHealth(this.player.maxHp);
            }
            break;
         case 20:
            this.adjustHealth(this.player.maxHp);
            this.player.setStatus(0);
            this.invulnerableTime = 50;
            break;
         default:
            break;
      }

      // Walking is handled after the switch, so any case that sets state 1 also moves the player
      // in the same frame.
      if (this.player.state == 1) {
         if (this.player.animationMode != 1) {
            // walkStartTime marks when walking starts, taken before the walk animation is set.
            this.walkStartTime = currentMillis();
         }

         this.player.setAnimation(1);
         if (!this.checkHit(this.player, true, this.player.direction) && this.player.animationMode != 3) {
            this.shiftSprite(this.player, this.player.direction, this.player.speed);
            // drift sums signed horizontal travel only while onPlatform, with direction 2 counting
            // negative. It resets on the ground.
            if (this.onPlatform) {
               this.drift += this.player.direction == 2 ? -this.player.speed : this.player.speed;
            } else {
               this.drift = 0;
            }

            if (!this.resolveCollisions(this.player)) {
               this.resetJump(0);
               this.player.setStatus(3);
            }
         }
      }

      // cgId 6 suspends the player's own entity update but not camera or objects.
      if (this.cgId != 6) {
         this.clampPosition(this.player);
      }

      this.followTarget(this.player.x, this.player.y, this.player.direction);
      this.updateObjects();
      // Pickups are collected only while idle, walking or in state 5.
      if (this.player.state == 0 || this.player.state == 1 || this.player.state == 5) {
         this.collectPickups(this.player.x, this.player.y);
      }

      // Casting runs after movement, so the projectile starts from this frame's position.
      this.castSkill();
   }

   private boolean hasSlotItem(int item) {
      // An empty first slot counts as no items, even if later slots are filled.
      if (this.slots == null || this.slots[0] <= 0) {
         return false;
      } else {
         for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] == item) {
               return true;
            }
         }

         return false;
      }
   }

   private void castSkill() {
      if (this.currentItem == 0) {
         return;
      }
      // the skill is released on frame 2 of the casting animations
      if ((this.player.action == 11 || this.player.action == 12) && this.player.frame == 2) {
         int castX = this.player.x + this.player.offsetX;
         int castY = this.player.y + this.player.offsetY;
         byte castDir = this.player.direction;
         byte skill = this.currentItem;
         // The cost is the table cost reduced by 2 per bestScore, never below 5. For example, cost
         // 30 with bestScore 5 gives 20. Anything outside skills 1 to 4 leaves projectile null, so
         // nothing is spent.
         if (skill != 0 && Math.max(this.bonusStats[3][skill] - 2 * this.bestScore, 5) <= this.player.mana) {
            Sprite projectile = null;
            switch (skill) {
               case 1:
                  // A skill whose id equals liveSkill cannot be cast again. Skill 3 is also
                  // blocked by layer 6.
                  if (this.liveSkill != skill) {
                     // Skill 1 is placed at the fixed point 88,88 rather than at the caster.
                     projectile = createSprite(new short[]{5, 5, 1, 88, 88, 0});
                     this.setSlowMotion(true);
                  }
                  break;
               case 2:
                  projectile = createSprite(new short[]{5, castDir, 2, (short)castX, (short)castY, 9});
                  projectile.effectId = 17;
                  break;
               case 3:
                  if (this.liveSkill != skill && this.liveSkill != 6) {
                     projectile = createSprite(new short[]{5, castDir, 0, (short)castX, (short)castY, 6});
                  }
                  break;
               default:
                  break;
            }

            if (skill == 4) {
               if (this.liveSkill != skill) {
                  // Skill 4 makes four orbs at 0, 90, 180 and 270 degrees. Each orb is followed by
                  // two trails at radius 4 and 8, trailing by 15 and 30 degrees.
                  for (int i = 0; i < 2; i++) {
                     Sprite trail = createSprite(new short[]{5, castDir, 6, (short)castX, (short)castY, 22});
                     trail.kind = 5;
                     trail.orbitRadius = (short)(i + 1 << 2);
                     trail.angle = (short)(360 - (i + 1) * 15);
                     trail.lifetime = 30;
                     this.skillSprites.addElement(trail);
                  }

                  Sprite orb = createSprite(new short[]{5, castDir, 4, (short)castX, (short)castY, 22});
                  orb.angle = 0;
                  orb.kind = skill;
                  orb.orbitRadius = 0;
                  orb.lifetime = 30;
                  this.skillSprites.addElement(orb);

                  for (int i = 0; i < 3; i++) {
                     for (int j = 0; j < 2; j++) {
                        Sprite trail = createSprite(new short[]{5, castDir, 6, (short)castX, (short)castY, 22});
                        trail.kind = 5;
                        trail.orbitRadius = (short)(j + 1 << 2);
                        trail.angle = (short)((i + 1) * 90 - (j + 1) * 15);
                        trail.lifetime = 30;
                        this.skillSprites.addElement(trail);
                     }

                     Sprite nextOrb = createSprite(new short[]{5, castDir, 4, (short)castX, (short)castY, 22});
                     nextOrb.angle = (short)((i + 1) * 90);
                     nextOrb.kind = skill;
                     nextOrb.orbitIndex = (byte)(i + 1);
                     nextOrb.orbitRadius = 0;
                     nextOrb.lifetime = 30;
                     this.skillSprites.addElement(nextOrb);
                  }

                  // On difficulty 0 the charge is a third of the base cost and ignores bestScore,
                  // for example 30 gives 10. The check above still demands the reduced full cost.
                  this.adjustMana(
                     this.difficulty == 0
                        ? -this.bonusStats[3][skill] / 3
                        : -Math.max(this.bonusStats[3][skill] - 2 * this.bestScore, 5)
                  );
                  // Skill 4 returns here, so the shared spending below never charges it twice.
                  return;
               }
            } else if (projectile != null) {
               projectile.kind = skill;
               this.skillSprites.addElement(projectile);
               this.adjustMana(
                  this.difficulty == 0
                     ? -this.bonusStats[3][skill] / 3
                     : -Math.max(this.bonusStats[3][skill] - 2 * this.bestScore, 5)
               );
            }
         }
      }
   }

   private void collectPickups(int x, int y) {
      if (this.areaItems != null && this.areaItems[this.areaIndex] != null && this.areaItems[this.areaIndex].length > 0) {
         short[][] triggers = this.areaItems[this.areaIndex];

         for (int i = 0; i < triggers.length; i++) {
            // The hit box is one tile wide, centred on the trigger x, and spans a tile above to
            // half a tile below. With 16 px tiles that is x ±8 and y - 16 to y + 8.
            if (triggers[i][1] >= 0
               && GfxUtil.pointInRect(
                  x,
                  y,
                  triggers[i][2] - this.tileWidth / 2,
                  triggers[i][3] - this.tileHeight,
                  this.tileWidth,
                  this.tileHeight + this.tileHeight / 2
               )) {
               // Types 24 and 25 are consumed without an event. Type 22 fires on every frame the
               // player stands on it, because it is never marked used.
               if (triggers[i][0] != 24 && triggers[i][0] != 25) {
                  this.pickupItem(triggers[i][0], 1, 0);
               }

               if (triggers[i][0] != 22) {
                  // A negative field 1 marks the trigger used, so it is skipped from then on. Only
                  // one trigger is handled per call because of the break.
                  triggers[i][1] = -1;
               }
               break;
            }
         }
      }

      if (this.droppedItems != null && this.droppedItems.size() > 0) {
         for (int i = 0; i < this.droppedItems.size(); i++) {
            short[] drop = (short[])this.droppedItems.elementAt(i);
            // drops above the first row keep falling
            if (drop[1] < this.tileHeight) {
               // Both y fields advance together by 8 per call until the drop reaches the first
               // row.
               drop[3] += 8;
               drop[1] += 8;
            }

            if (GfxUtil.pointInRect(
               x, y, drop[2] - this.tileWidth / 2, drop[3] - this.tileHeight, this.tileWidth, this.tileHeight + this.tileHeight / 2
            )) {
               this.pickupItem(drop[0], 1, 0);
               // Returning right after removal keeps the loop index valid and collects at most one
               // drop per call.
               this.droppedItems.removeElementAt(i);
               return;
            }
         }
      }
   }


    /**
     * Applies the effect of an owned item, then updates its entry in list listIndex. An id that
     * has no entry in that list still takes effect, and the list stays unchanged.
     */
    private void useItem(int listIndex, int itemId) {
        switch (itemId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 27:
            case 28:
            case 29:
                equipArmor(itemId);
                showTypedText(new String[]{new StringBuffer().append("Экипирован ").append(ItemNames.names[itemId]).append(" ").toString()},15,88,92);
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 24:
            case 25:
            case 26:
                equipWeapon(itemId);
                showTypedText(new String[]{new StringBuffer().append("Экипирован ").append(ItemNames.names[itemId]).append(" ").toString()},15,88,92);
                break;
            case 16:
                adjustHealth(30);
                showTypedText(new String[]{"Исп. Мал. Зелье Жизни"},15,88,92);
                break;
            case 17:
                adjustMana(30);
                showTypedText(new String[]{"Исп. "},15,88,92);
                break;
            case 18:
                adjustHealth(player.maxHp);
                showTypedText(new String[]{"Исп. Бол. Зелье Жизни"},15,88,92);
                break;
            case 19:
                adjustMana(player.maxMana);
                showTypedText(new String[]{"Исп. "},15,88,92);
                break;
            case 30:
                armorId=(byte)itemId;
                showTypedText(new String[]{"Экипирована Броня Жизни"},15,88,92);
                break;
            case 31:
                weaponId=(byte)itemId;
                showTypedText(new String[]{"Экипирован Кнут Вампира"},15,88,92);
                break;
            case 32:
                invulnerableTime=100;
                showTypedText(new String[]{"Исп. Неуязвимость"},15,88,92);
                break;
            case 33:
                xCardCount++;
                showTypedText(new String[]{"Исп. X Card"},15,88,92);
                break;
            default:
        }
        // Each branch returns right after a removeElementAt, so the shifted indices are never
        // walked past.
        if(itemLists[listIndex].size()>0) {
            for(int k=0;k<itemLists[listIndex].size();k++) {
                short[] entry=(short[]) itemLists[listIndex].elementAt(k);
                if(itemId==entry[0]) {
                    // consumables lose one use, other items stay owned
                    if(listIndex==2) {
                        entry[1]--;
                        if(entry[1]<=0) {
                            itemLists[listIndex].removeElementAt(k);
                        }
                        return;
                    }
                    // Equipment entries never go above a count of 1, however often they are used.
                    entry[1]=1;
                    return;
                }
            }
        }
    }

    /**
     * listIndex selects the inventory list: 0 weapons, 1 armor, 2 consumables. It stays -1 for pickups
     * that only act once and are not stored.
     */
    final void pickupItem(int type, int count, int source) {
        String message="";
        int listIndex= -1;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 27:
            case 28:
            case 29:
                message = new StringBuffer().append("Получен ").append(ItemNames.names[type]).toString();
                showTypedText(new String[]{message},15,88,5);
                listIndex=1;
                break;
	        case 5:
                hasDoubleJump=true;
                setPageText(new String[]{"1 Сапоги двойного прыжка  ","1 С их помощью ты можешь достичь ранее недоступных мест. "});
                break;
            case 6:
                hasSlide=true;
                setPageText(new String[]{"1 Носки Скольжения ","1 Магический артефакт позволяющий тебе проникать в узкие проходы "});
                showHint(new int[]{KEY_NUM7},17);
                break;

            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 24:
            case 25:
            case 26:
                message = new StringBuffer().append("Получен ").append(ItemNames.names[type]).toString();
                showTypedText(new String[]{message},15,88,5);
                listIndex=0;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                if(type==12) {
                    setPageText(new String[]{new StringBuffer().append("1 Ты нашел ").append(ItemNames.names[type]).toString(),"1 С их помощью ты можешь замедлять время для некоторых объектов физического мира."});
                }
                if(type==13) {
                    setPageText(new String[]{new StringBuffer().append("1 Ты нашел ").append(ItemNames.names[type]).toString(),"1 Это волшебное метательное оружие "});
                }
                if(type==14) {
                    setPageText(new String[]{new StringBuffer().append("1 Ты нашел ").append(ItemNames.names[type]).toString(),"1 Используй её против восставшей нежити "});
                }
                if(type==15) {
                    setPageText(new String[]{new StringBuffer().append("1 Ты нашел ").append(ItemNames.names[type]).toString(),"1 Он создает защитный барьер из четырех вращающихся острозаточенных крестов "});
                }
                // Takes the first empty slot (0 means empty) and stores type-11, so ids 12..15
                // become codes 1..4. With no empty slot nothing is stored, and newWeaponSlot keeps
                // its previous value.
                for(int l=0;l<slots.length;l++) {
                    if(slots[l]==0) {
                        slots[l]=(byte)(type-12+1);
                        newWeaponSlot=(byte)l;
                        break;
                    }
                }
                currentItem=slots[itemIndex];
                // This runs only when the weapon landed beyond slot 0, that is, when there is more
                // than one secondary weapon to swap between.
                if(newWeaponSlot>0) {
                    messages[messages.length-1]=new StringBuffer().append(messages[messages.length-1]).append(" * - поменять вторичное оружие").toString();
                    showHint(new int[]{KEY_STAR},11);
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                // source 99 skips the pickup message for consumables, but they are still added
                // to the list.
                if(source!=99) {
                    message = new StringBuffer().append("Получен ").append(ItemNames.names[type]).toString();
                    showTypedText(new String[]{message},15,88,5);
                }
                listIndex=2;
                break;
            case 20:
                addCoins(1);
                showTypedText(new String[]{"Золотой"},15,88,5);
                break;
            case 21:
                addCoins(5);
                showTypedText(new String[]{"5 Золотых"},15,88,5);
                break;
            case 22:
                player.setStatus(0);
                player.setDirection(0);
                // Places the player at 2.5 tiles across and 15 tiles down. For example, with
                // 16-pixel tiles that is x=40, y=240.
                player.moveTo(2 * tileWidth + tileWidth / 2, 15 * tileHeight);
                player.setMode(2);
                openDialog(3, "Need to buy props? ", "Да", "Нет");
                break;
            case 23:
                adjustMana(5);
                break;
	        case 30:
                listIndex=1;
                showTypedText(new String[]{"Получена Броня Жизни"},15,88,5);
                break;
            case 31:
                listIndex=0;
                showTypedText(new String[]{"Получен Кнут Вампира"},15,88,5);
                break;
            case 32:
                invulnerableTime=100;
                showTypedText(new String[]{"Use the Invulnerability Potion "},15,88,5);
                break;
            case 33:
                xCardCount++;
                showTypedText(new String[]{"Получена X Card"},15,88,92);
                break;
            default:
        }
        if(listIndex>=0) {
            if(itemLists[listIndex].size()==0) {
                // Only consumables keep the picked-up quantity count. Equipment is always stored with
                // a count of 1.
                short[] newEntry = new short[] { (short)type, listIndex<2 ? (short)1: (short)count };
                itemLists[listIndex].addElement(newEntry);
                return;
            }
            short[] entry=null;
            int k;
            for(k=0;k<itemLists[listIndex].size();k++) {
                entry= (short[]) itemLists[listIndex].elementAt(k);
                if(type==entry[0]) {
                    // Repeated consumables stack their counts. Equipment that is already owned
                    // stays at 1.
                    if(listIndex==2) entry[1]+=count;
                    else entry[1]=1;
                    break;
                }
            }
            // k reaches size only when the loop ends without a break, meaning no entry had this
            // id.
            if(k==itemLists[listIndex].size()) {
                short[] newEntry = new short[] { (short)type, listIndex<2 ? (short)1: (short)count };
                itemLists[listIndex].addElement(newEntry);
            }
        }
    }

    private void paintObjects(Graphics g) {
        // An area can have no object table or an empty one. In that case only the dropped items are
        // drawn.
        if(areaItems!=null&&areaItems[areaIndex]!=null&&areaItems[areaIndex].length>0) {
            short[][] objects=areaItems[areaIndex];
            for (int i=0;i<objects.length;i++) {
                if(objects[i][0]==24) {
                    GfxUtil.drawTransformed(g,pickupImages[objects[i][0]], objects[i][2]-cameraX, objects[i][3]-cameraY,Graphics.TOP | Graphics.LEFT,20);
                    // Type 24 objects drift left one pixel per paint. Past x=-50 they wrap to the
                    // right edge of the map, for example 40 columns of 16 pixels gives x=640.
                    objects[i][2]--;
                    if(objects[i][2]<-50) objects[i][2]=(short)(mapCols*tileWidth);
                } else if(objects[i][0]==25) {
                    GfxUtil.drawTransformed(g,pickupImages[objects[i][0]], objects[i][2]-cameraX, objects[i][3]-cameraY,Graphics.TOP | Graphics.LEFT,20);
                } else if( objects[i][1]>=0 && GfxUtil.isOnScreen(objects[i][2],objects[i][3], 20, 50)
                        && pickupImages!=null && pickupImages[objects[i][0]]!=null) {
                    GfxUtil.drawTransformed(g,pickupImages[objects[i][0]], objects[i][2]-cameraX,
                            objects[i][3]-cameraY-3*(frame%8<4?-1:1)*frame%8, Graphics.BOTTOM | Graphics.HCENTER,20);
                }
            }
        }
        if(droppedItems!=null&&droppedItems.size()>0) {
            short[] drop=null;
            for(int k=0;k<droppedItems.size();k++) {
                drop= (short[]) droppedItems.elementAt(k);
                if(GfxUtil.isOnScreen(drop[2], drop[3], 20, 50)) {
                    if(pickupImages!=null&& pickupImages[drop[0]]!=null)
                        GfxUtil.drawTransformed(g,pickupImages[drop[0]], drop[2]-cameraX,
                                drop[3]-cameraY-3*(frame%8<4?-1:1)*frame%8, Graphics.BOTTOM | Graphics.HCENTER,20);
                }
            }
        }
    }

    private void activateLane(final int ID,int groupIndex) {
        if(trapGroups!=null&&trapGroups.size()>0) {
            Vector group=(Vector)trapGroups.elementAt(groupIndex);
            Sprite member=null;
            if(group!=null&&group.size()>0) for(int l=0;l<group.size();l++) {
                member=(Sprite)group.elementAt(l);
                if(member.type==0||member.type==5) {
                    if(member.type==0) {
                        if(member.state==0) member.setStatus(1);
                    } else if(member.type==5) {
                        if(member.state==0) member.setStatus(2);
                        else if(member.state==1) member.setStatus(3);
                    }
                }
            }

        }
    }

    private void handleMonsterEvent(int type, int allyIndex) {
        // skip unless the decoded key matches the expected value
        if( checkA != decodeString(strings[13])-keyOffset) {
            return;
        }
        // allyIndex is an index into trapSprites, and the event is ignored unless type equals that entity's
        // type.
        Sprite ally=(Sprite)trapSprites.elementAt(allyIndex);
        if(type!=ally.type) {
            return;
        }
        switch (type) {
            case 19:
                // For type 19, stage 0 goes to state 1 and stage 3 goes to state 2. Any other
                // stage is left alone.
                if(ally.state==0) {
                    ally.setStatus(1);
                } else if(ally.state==3)  {
                    ally.setStatus(2);
                    return;
                }
                break;
            case 2:
                // A type 2 entity only advances from stage 2 while currentArea is 0.
                if(currentArea==0&&ally.state==2) ally.setStatus(3);
                break;
            default:
        }
    }

    /**
     * Calls with true and false are expected in pairs, because most of the changes below are
     * relative rather than absolute.
     */
    private void setSlowMotion(final boolean set) {
        timeSlowed=set;
        Sprite ally;
        if(trapSprites!=null&&trapSprites.size()>0) for(int i=0;i<trapSprites.size();i++) {
            ally=(Sprite)trapSprites.elementAt(i);
            if(ally.type==8) {
                if(set) triggerDelay=15;
            } else if(ally.type==15) {
                // While the flag is set, width is an eighth of scale, for example scale 40 gives
                // width 5. Clearing the flag restores width to the full scale.
                ally.width=(byte) (set?ally.scale/8:ally.scale);
            } else if(ally.type==12||ally.type==13) {
                // Dividing by 4 and then shifting left by 2 returns the same value only for
                // multiples of 4. For example, 7 becomes 1 and then 4.
                if(set) { ally.scale/=4;
                } else { ally.scale<<=2;
                }
            }
        }
        Sprite member;
        if(trapGroups!=null&&trapGroups.size()>0) for(int i=0;i<trapGroups.size();i++) {
            Vector group=(Vector)trapGroups.elementAt(i);
            for(int j=0;j<group.size();j++) {
                member=(Sprite)group.elementAt(j);
                if(member.type==0||member.type==1) {
                    if(set) member.offset+=20;
                    else member.offset-=20;
                    // Each entity is spaced by offset times the number of entities after it in its
                    // list. With offset 30 and 4 entities, the first gets 90 and the last gets 0.
                    member.spacing=(short) (member.offset*(group.size()-1-j));
                }
            }
        }
    }

    /**
     * When stepBehavior returns true, the remaining entities of that list are skipped for this
     * update, but every later list is still stepped.
     */
    private void updateObjects() {
        if(trapSprites!=null&&trapSprites.size()>0) for(int i=0;i<trapSprites.size();i++) {
            if(stepBehavior((Sprite)trapSprites.elementAt(i),i,trapSprites)) {
                break;
            }
        }
        if(trapGroups!=null&&trapGroups.size()>0) for(int i=0;i<trapGroups.size();i++) {
            Vector group=(Vector)trapGroups.elementAt(i);
            for(int j=0;j<group.size();j++) {
                if(stepBehavior((Sprite)group.elementAt(j),j,group)) {
                    break;
                }
            }
        }
    }

/**
 * Canvas that runs the game loop on its own thread and keeps sprite groups as Vectors. trapGroups
 * holds Vectors of Sprites, and areaTraps keeps per-object state that outlives a sprite.
 */

   // Advances one sprite of a group by its kind; returns true when the whole group changed state.
   private boolean stepBehavior(Sprite sprite, int index, Vector group) {
      switch(sprite.kind) {
      case 0:
         if(sprite.state > 0) {
            // Each active member starts the next idle one after more than param ticks. The index
            // is clamped, so the last member looks at itself and, being active, changes nothing.
            Sprite next = (Sprite)group.elementAt(Math.min(group.size() - 1, index + 1));
            if(sprite.waitTicks > sprite.param && next.state == 0) {
               next.setStatus(1);
            }

            ++sprite.waitTicks;
         }

         if(sprite.state == 0) {
            sprite.setAnimation(3);
         } else if(sprite.state == 1) {
            sprite.y += sprite.speed;
            sprite.speed = (byte)Math.min(sprite.speed + 4, 16);
            if(this.resolveCollisions(sprite)) {
               sprite.setStatus(2);
               sprite.y = (short)(sprite.originY - sprite.height);
               sprite.setAnimation(6);
            }

            if(this.touchesPlayer(sprite)) {
               this.hurtPlayer(10, this.player.direction, this.player.moveDirection, false);
            }
         } else if(sprite.state == 2) {
            sprite.setAnimation(6);
            // Only the last member resets the group, so earlier members stay landed until the
            // final one lands. Every member then rises together.
            if(index == group.size() - 1) {
               Sprite member = null;

               for(int i = 0; i <= group.size() - 1; ++i) {
                  member = (Sprite)group.elementAt(i);
                  member.setStatus(3);
                  member.waitTicks = 0;
               }

               return true;
            }
         } else if(sprite.state == 3) {
            sprite.waitTicks = 0;

            sprite.setAnimation(3);
            // This kind rises back one pixel per tick; kind 1 rises four.
            if(sprite.y < sprite.originY) {
               ++sprite.y;
            } else {
               sprite.y = sprite.originY;
               sprite.speed = 0;
               sprite.setStatus(0);
            }
         }
         break;
      case 1:
         if(sprite.state > 0) {
            Sprite next = (Sprite)group.elementAt(Math.min(group.size() - 1, index + 1));
            if(sprite.waitTicks > sprite.param && next.state == 0) {
               next.setStatus(1);
            }

            ++sprite.waitTicks;
         }

         if(sprite.state == 0) {
            sprite.setAnimation(7);
            // Unlike kind 0, the first member restarts itself from idle, so this group cycles
            // without an outside trigger.
            if(index == 0) {
               sprite.setStatus(1);
            }
         } else if(sprite.state == 1) {
            sprite.y += sprite.speed;
            sprite.speed = (byte)Math.min(sprite.speed + 4, 12);
            if(this.resolveCollisions(sprite)) {
               sprite.setStatus(2);
               sprite.y = (short)(sprite.originY - sprite.height);
               sprite.setAnimation(6);
            }

            if(this.touchesPlayer(sprite)) {
               this.hurtPlayer(10, this.player.direction, this.player.moveDirection, false);
            }
         } else if(sprite.state == 2) {
            sprite.setAnimation(6);
            if(index == group.size() - 1) {
               Sprite member = null;

               for(int i = 0; i <= group.size() - 1; ++i) {
                  member = (Sprite)group.elementAt(i);
                  member.setStatus(3);
                  member.waitTicks = 0;
               }

               return true;
            }
         } else if(sprite.state == 3) {
            sprite.waitTicks = 0;

            sprite.setAnimation(7);
            if(sprite.y < sprite.originY) {
               sprite.y += 4;
            } else {
               sprite.y = sprite.originY;
               sprite.speed = 0;
               sprite.setStatus(0);
            }
         }
         break;
      case 2:
         if(sprite.state == 0) {
            if(GfxUtil.pointInRect(this.player.x, this.player.y, sprite.x + sprite.hitX, sprite.y + sprite.hitY, sprite.hitWidth, sprite.hitHeight)) {
               sprite.state = 1;
            }
         } else if(sprite.state == 1) {
            if(sprite.playAction(1, 1, 1)) {
               sprite.state = 2;
            }
         } else if(sprite.state == 2) {
            sprite.setAnimation(2);
            // Closing uses a zone stretched two tile widths upward, so the player must clear that
            // taller area before it shuts.
            if(sprite.triggerMode < 0 && !GfxUtil.pointInRect(this.player.x, this.player.y, sprite.x + sprite.hitX, sprite.y + sprite.hitY - 2 * this.tileWidth, sprite.hitWidth, sprite.hitHeight + 2 * this.tileWidth)) {
               sprite.state = 3;
            }
         } else if(sprite.state == 3) {
            if(sprite.playAction(2, 0, 0)) {
               sprite.state = 4;
            }
         }

         if(sprite.state == 4) {
            sprite.setAnimation(0);
            if(sprite.triggerMode >= 0) {
               // With triggerMode >= 0 it reopens only once currentArea is positive and no enemies
               // remain.
               if(this.currentArea > 0 && this.enemies.size() == 0) {
                  sprite.state = 1;
               }
            } else if(!GfxUtil.pointInRect(this.player.x, this.player.y, sprite.x + sprite.hitX, sprite.y + sprite.hitY, sprite.hitWidth, sprite.hitHeight)) {
               sprite.state = 0;
            }
         }

         // The state is written back into the map so it survives, which needs currentArea and index to
         // be valid indices there.
         this.areaTraps[this.currentArea][index][5] = (short)sprite.state;
         break;
      case 3:
         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, this.player.direction, this.player.moveDirection, false);
         }

         // Contact damage is applied before this exit, so it still counts while the player is
         // timeSlowed.
         if(this.timeSlowed) {
            return false;
         }

         if(sprite.state == 0) {
            sprite.setAnimation(8);
            sprite.setStatus(1);
         }

         if(sprite.state == 1) {
            ++sprite.tick;
            if(sprite.tick > sprite.delay && sprite.playAction(10, 1, 1)) {
               sprite.setStatus(2);
            }
         }

         if(sprite.state == 2) {
            sprite.setAnimation(11);
            if(index == group.size() - 1) {
               Sprite member = null;

               for(int i = 0; i <= group.size() - 1; ++i) {
                  member = (Sprite)group.elementAt(i);
                  // Delays count down from the last member, so the last reverses first. With 3
                  // members and param 5 the delays are 10, 5, 0.
                  member.delay = (short)(member.param * (group.size() - 1 - i));
                  member.setStatus(3);
               }

               return true;
            }
         }

         if(sprite.state == 3) {
            ++sprite.tick;
            if(sprite.tick > sprite.delay && sprite.playAction(9, 1, 1)) {
               sprite.setStatus(4);
            }
         }

         if(sprite.state == 4) {
            sprite.setAnimation(8);
            if(index == 0) {
               Sprite member = null;

               for(int i = 0; i <= group.size() - 1; ++i) {
                  member = (Sprite)group.elementAt(i);
                  // Reversed order here: index 0 starts first, with delays 0, 5, 10 for the same
                  // example.
                  member.delay = (short)(member.param * i);
                  member.setStatus(1);
               }

               return true;
            }
         }
         break;
      case 4:
         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, this.player.direction, this.player.moveDirection, false);
         }

         // Even and odd members play opposite animations, so neighbours stay out of phase.
         if(sprite.state == 0 && sprite.playAction(index % 2 == 0?0:1, 1, 1)) {
            sprite.setStatus(1);
         }

         // Post-increment: the tick counts up even on the check that moves the state on.
         if(sprite.state == 1 && sprite.tick++ > sprite.param) {
            sprite.setStatus(2);
         }

         if(sprite.state == 2 && sprite.playAction(index % 2 == 0?1:0, 1, 1)) {
            sprite.setStatus(3);
         }

         if(sprite.state == 3 && sprite.tick++ > sprite.param) {
            sprite.setStatus(0);
         }
         break;
      case 5:
         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, this.player.direction, this.player.moveDirection, false);
         }

         if(sprite.state == 0 || sprite.state == 5) {
            sprite.setAnimation(2);
         }

         if(sprite.state == 1 || sprite.state == 4) {
            sprite.setAnimation(12);
         }

         if(sprite.state == 2) {
            // The camera is held on the sprite while it animates and is released by resetScroll
            // once the animation ends.
            this.setCameraTarget(sprite.x, sprite.y, 10, 10);
            if(sprite.playAction(0, 1, 1)) {
               sprite.setStatus(4);
               this.resetScroll();
            }
         }

         if(sprite.state == 3) {
            this.setCameraTarget(sprite.x, sprite.y, 10, 10);
            if(sprite.playAction(1, 1, 1)) {
               sprite.setStatus(5);
               this.resetScroll();
            }

            // param is a 1-based index into trapSprites, and only the group's first member acts. The
            // linked ally rises one pixel per tick while its top-centre point is inside the span
            // of the whole group. That span ends at this sprite's right edge.
            if(sprite.param > 0 && this.trapSprites.size() > sprite.param - 1 && index == 0) {
               Sprite linked = (Sprite)this.trapSprites.elementAt(sprite.param - 1);
               if(GfxUtil.pointInRect(linked.x + linked.hitX + linked.hitWidth / 2, linked.y - 4, sprite.x + sprite.width - group.size() * sprite.width, sprite.y - sprite.height, group.size() * sprite.width, sprite.height)) {
                  --linked.y;
               }
            }
         }
         break;
      case 6:
      case 7:
         if(sprite.state == 0) {
            sprite.setAnimation(sprite.kind == 6?4:5);
            // Only kind 6 is triggered by the player, within two widths centred on the sprite and
            // one height above it.
            if(sprite.kind == 6 && GfxUtil.pointInRect(this.player.x, this.player.y, sprite.x - sprite.width, sprite.y - sprite.height, 2 * sprite.width, sprite.height)) {
               sprite.setStatus(1);
            }
         } else if(sprite.state == 1) {
            if(sprite.playAction(sprite.kind == 6?0:1, 1, 1)) {
               sprite.setStatus(2);
            }

            if(sprite.kind == 6) {
               this.player.setStatus(0);
               // The player is pinned to the sprite's top for as long as the animation runs.
               this.player.y = (short)(sprite.y - sprite.height + sprite.topOffset);
            }
         } else if(sprite.state == 2) {
            if(this.player.state != 1) {
               this.player.setStatus(0);
            }

            sprite.setAnimation(sprite.kind == 6?2:3);
            // Reached once, since the state moves straight to 3 afterwards.
            this.activateLane(5, index);
            sprite.setStatus(3);
         } else if(sprite.state == 3) {
            sprite.setAnimation(sprite.kind == 6?2:3);
         }
         break;
      case 8:
         if(sprite.state == 0) {
            sprite.setAnimation(0);
         } else if(sprite.state == 1 && sprite.playAction(1, 1, 1)) {
            sprite.setStatus(0);
         }
         break;
      case 9:
      default:
         break;
      case 10:
         sprite.setAnimation(sprite.state);
         break;
      case 11:
         byte pose = this.player.moveDirection;
         if(sprite.state == 0) {
            sprite.setAnimation(2);
         } else if(sprite.state == 1) {
            sprite.setAnimation(5);
            // Overrides the pose passed to hurtPlayer so the hit matches the frame shown.
            pose = 5;
         } else if(sprite.state == 2) {
            sprite.setAnimation(4);
            pose = 2;
         }

         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, this.player.direction, pose, false);
         }
         break;
      case 12:
         sprite.setAnimation(0);
         // cos and sin are taken in thousandths here, so the radius is 90 pixels. At param 270 the
         // sprite hangs directly below the pivot, at originY + 90.
         sprite.x = (short)(sprite.originX + 90 * GfxUtil.cos(sprite.param) / 1000);
         sprite.y = (short)(sprite.originY - 90 * GfxUtil.sin(sprite.param) / 1000);
         if(sprite.state == 0) {
            sprite.param -= sprite.angularSpeed;
            // Swings between about 230 and 310 degrees. It speeds up toward 270, up to speed, and
            // slows after it to no less than 3.
            if(sprite.param > 270) {
               sprite.angularSpeed = (byte)Math.min(sprite.speed, sprite.angularSpeed + 3);
            } else {
               sprite.angularSpeed = (byte)Math.max(3, sprite.angularSpeed - 3);
            }

            if(sprite.param < 230) {
               sprite.state = 1;
               sprite.angularSpeed = 0;
            }
         } else if(sprite.state == 1) {
            sprite.param += sprite.angularSpeed;
            if(sprite.param < 270) {
               sprite.angularSpeed = (byte)Math.min(sprite.speed, sprite.angularSpeed + 3);
            } else {
               sprite.angularSpeed = (byte)Math.max(3, sprite.angularSpeed - 3);
            }

            if(sprite.param > 310) {
               sprite.state = 0;
               sprite.angularSpeed = 0;
            }
         }
         break;
      case 13:
         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, this.player.direction, this.player.moveDirection, true);
         }

         sprite.setAnimation(0);
         // Same pendulum as kind 12 with radius 48 and steps of 6.
         sprite.x = (short)(sprite.originX + 48 * GfxUtil.cos(sprite.param) / 1000);
         sprite.y = (short)(sprite.originY - 48 * GfxUtil.sin(sprite.param) / 1000);
         if(sprite.state == 0) {
            sprite.param -= sprite.angularSpeed;
            if(sprite.param > 270) {
               sprite.angularSpeed = (byte)Math.min(sprite.speed, sprite.angularSpeed + 6);
            } else {
               sprite.angularSpeed = (byte)Math.max(3, sprite.angularSpeed - 6);
            }

            if(sprite.param < 230) {
               sprite.state = 1;
               sprite.angularSpeed = 0;
            }
         } else if(sprite.state == 1) {
            sprite.param += sprite.angularSpeed;
            if(sprite.param < 270) {
               sprite.angularSpeed = (byte)Math.min(sprite.speed, sprite.angularSpeed + 6);
            } else {
               sprite.angularSpeed = (byte)Math.max(5, sprite.angularSpeed - 6);
            }

            if(sprite.param > 310) {
               sprite.state = 0;
               sprite.angularSpeed = 0;
            }
         }
         break;
      case 14:
         sprite.setAnimation(0);
         sprite.variant = 2;
         break;
      case 15:
         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, this.player.direction, this.player.moveDirection, true);
         }

         sprite.setAnimation(1);
         sprite.x = (short)(sprite.originX + 44 * GfxUtil.cos(sprite.param) / 1000);
         sprite.y = (short)(sprite.originY + 44 * GfxUtil.sin(sprite.param) / 1000);
         sprite.param += sprite.angularSpeed;
         // Full circle of radius 44; the angle wraps to stay in 0..359.
         sprite.param %= 360;
         break;
      case 16:
         sprite.setAnimation(0);
         break;
      case 17:
         if(sprite.state == 0) {
            sprite.setAnimation(0);
            sprite.variant = 1;
         } else if(sprite.state == 1) {
            sprite.setAnimation(1);
            // The drop waits while a skill is active, retrying every tick in state 1.
            if(this.activeEffect == null) {
               int roll = this.randomInt(10);
               // Rolls below 4 give 20, 4 to 6 give 21, anything higher gives 23.
               short itemType = (short)(roll < 4?20:(roll < 7?21:23));
               // Element layout: type, 0, x, y.
               this.droppedItems.addElement(new short[]{itemType, 0, sprite.x, sprite.y});
               sprite.state = 2;
               return true;
            }
         } else if(sprite.state == 2) {
            sprite.setAnimation(1);
         }
         break;
      case 18:
         if(sprite.state == 0) {
            sprite.setAnimation(0);
         }
         break;
      case 19:
         Sprite carried = null;
         if(this.enemies.size() > 0) {
            carried = (Sprite)this.enemies.elementAt(0);
         } else {
            sprite.state = 0;
         }

         if(sprite.state == 0) {
            sprite.setAnimation(0);
         } else if(sprite.state == 1) {
            carried.x = sprite.x;
            carried.y = sprite.y;
            if(sprite.playAction(1, 1, 1)) {
               sprite.setStatus(3);
               // A carried sprite already in state 4 is left as it is.
               if(carried.state != 4) {
                  carried.setStatus(41);
               }
            }
         } else if(sprite.state == 2) {
            if(sprite.playAction(2, 1, 1)) {
               sprite.setStatus(0);
            }
         } else if(sprite.state == 3) {
            sprite.setAnimation(3);
         }
      }

      return false;
   }

   /**
    * Draws trapSprites, then every sprite of every trapGroups group, offset by the shared camera
    * position.
    */
   private void paintSprites(Graphics graphics) {
      // integrity check
      if(expectedCheck != decodeString(strings[18]) - keyOffset) {
         // When the check fails, no sprite is drawn for that frame.
         return;
      }

      Sprite sprite = null;
      int i;
      if(this.trapSprites != null && this.trapSprites.size() > 0) {
         for(i = 0; i < this.trapSprites.size(); ++i) {
            sprite = (Sprite)this.trapSprites.elementAt(i);
            if(sprite.kind == 12 || sprite.kind == 13) {
               // The clip is widened to the whole 176x220 screen before the rope lines are drawn.
               graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               graphics.setColor(16777215);
               // A white centre line from pivot to sprite, flanked by two lines one pixel to each
               // side in the second colour.
               graphics.drawLine(sprite.originX - cameraX, sprite.originY - cameraY, sprite.x - cameraX, sprite.y - cameraY);
               graphics.setColor(11118760);
               graphics.drawLine(sprite.originX - cameraX + 1, sprite.originY - cameraY, sprite.x - cameraX + 1, sprite.y - cameraY);
               graphics.drawLine(sprite.originX - cameraX - 1, sprite.originY - cameraY, sprite.x - cameraX - 1, sprite.y - cameraY);
            } else if(sprite.kind == 19) {
               // Kind 19 is never drawn in this loop.
               continue;
            }

            sprite.setCamera(cameraX, cameraY);
         }
      }

      if(this.trapGroups != null && this.trapGroups.size() > 0) {
         Vector group = null;

         for(i = 0; i < this.trapGroups.size(); ++i) {
            group = (Vector)this.trapGroups.elementAt(i);

            for(int j = 0; j < group.size(); ++j) {
               Sprite member = (Sprite)group.elementAt(j);
               member.setCamera(cameraX, cameraY);
            }
         }
      }

   }













  final void addCoins(int amount) {
    // Coins never go below zero.
    player.coins = Math.max(0, player.coins + amount);
  }

  private void adjustHealth(int amount) {
    // Health stays within 0..maxHp; 90 + 30 with maxHp 100 gives 100.
    player.hp = (short) Math.max(0, Math.min(player.hp + amount, player.maxHp));
  }

  private void adjustMana(int amount) {
    // Mana stays within 0..200.
    player.mana = (short) Math.max(0, Math.min(player.mana + amount, 200));
  }

  private void equipWeapon(int itemId) {
    // Attack is the level base (past 9, +2 per level) plus the slot bonus. Slots below 24 read
    // bonusStats[0][slot - 7], 24..29 read index slot - 19, and 30 or more add nothing; slots under 7
    // would index below zero.
    player.attack = (short) ((player.level <= 9 ? levelStats[1][player.level] : levelStats[1][9] + ((player.level - 9) << 1))
        + (itemId >= 30 ? 0 : bonusStats[0][itemId < 24 ? (itemId - 7) : (itemId - 24 + 5)]));
    weaponId = (byte) itemId;
  }

  private void equipArmor(int itemId) {
    // Armor grows by 1 per level past 9. Slots below 27 read bonusStats[1][slot], 27..29 read index
    // slot - 22, and 30 or more add nothing.
    player.armor = (short) ((player.level <= 9 ? levelStats[2][player.level] : levelStats[2][9] + (player.level - 9))
        + (itemId >= 30 ? 0 : bonusStats[1][itemId < 27 ? itemId : (itemId - 27 + 5)]));
    armorId = (byte) itemId;
  }























































  private void updateAttacks() {
    // 玩家攻击行为碰撞检测
    if (player.kind == 5 ||
        player.kind == 6 ||
        player.kind == 7 ||
        player.kind == 8 ||
        player.kind == 9 ||
        player.kind == 10 ||
        player.kind == 13) {
      if (enemies != null && enemies.size() > 0) {
        Sprite enemy = null;
        for (int i = 0; i < enemies.size(); i++) {
          enemy = (Sprite) enemies.elementAt(i);
          if (enemy != null) {
            if (isOutsideView(enemy)) {
              continue;
            }
            if (isOutsideViewVertical(enemy)) {
              continue;
            }
            if (!overlapsPlayer(enemy)) {
              continue;
            }
            // Stops the whole scan, so enemies after this one take no melee hit this frame.
            if (enemy.type == 21 && enemy.state == 40) {
              break;
            }
            if (enemy.type == 19) {
              // This monster cannot be hurt by the normal attack
              if (scenePlayed[15] == 0) {
                setPageText(new String[] { "0 \u041c\u043e\u0451 \u043e\u0440\u0443\u0436\u0438\u0435 \u0431\u0435\u0441\u043f\u043e\u043b\u0435\u0437\u043d\u043e \u043f\u0440\u043e\u0442\u0438\u0432 \u044d\u0442\u043e\u0439 \u043d\u0435\u0436\u0438\u0442\u0438! \u042f \u0434\u043e\u043b\u0436\u0435\u043d \u043d\u0430\u0439\u0442\u0438 \u0421\u0432\u044f\u0442\u0443\u044e \u0432\u043e\u0434\u0443, \u0442\u043e\u043b\u044c\u043a\u043e \u043e\u043d\u0430 \u043c\u043e\u0436\u0435\u0442 \u0441\u043f\u0440\u0430\u0432\u0438\u0442\u0441\u044f \u0441 \u043d\u0435\u0439!" });
                finished = true;
                scenePlayed[15] = 1;
              }
              enemy.setStatus(40);
              break;
            }

            // 普通怪物行为，被玩家攻击
            applyDamage(enemy, player.attack, enemy.armor, 0);
            // Melee hits at most one enemy per frame.
            break;
          }
        }
      }
      if (trapSprites != null && trapSprites.size() > 0) {
        Sprite ally = null;
        for (int i = 0; i < trapSprites.size(); i++) {
          ally = (Sprite) trapSprites.elementAt(i);
          if (!GfxUtil.isOnScreen(ally.x,
              ally.y,
              ally.width,
              ally.height)) {
            continue;
          }
          if (ally.type == 7) {
            if (overlapsPlayer(ally)) {
              if (ally.state == 0) {
                ally.setStatus(1);
              }
              break;
            }
          } else if (ally.type == 17 && overlapsPlayer(ally)) {
            if (ally.state == 0) {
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
                  ally.x,
                  ally.y,
                  player.direction);
              ally.setStatus(1);
            }
            break;
          }
        }
      }
    }
    // Ends holding the action of the last surviving effect this frame.
    liveSkill = 0;
    if (skillSprites.size() == 0)
      return;
    Sprite effect = null;
    for (int i = 0; i < skillSprites.size(); i++) {
      effect = (Sprite) skillSprites.elementAt(i);
      if (effect == null)
        continue;
      boolean remove = false;
      switch (effect.action) {
        case 1:
          if (effect.playAction(
              1,
              3 + (bestScore << 2),
              5)) {
            remove = true;
            setSlowMotion(false);
          }
          break;
        case 2:
          effect.setAnimation(2);
          shiftSprite(effect, effect.direction, effect.speed);
          shiftSprite(
              effect,
              1,
              effect.vy);
          // Removed once it sinks below 176 px under the camera top.
          if (effect.y > cameraY + 220 - 44) {
            remove = true;
          }
          effect.vy = (byte) Math.max(
              effect.vy - 6,
              -17);
          break;
        case 3:
          if (effect.state == 0) {
            effect.setAnimation(0);
            shiftSprite(effect,
                effect.direction,
                effect.speed);
            shiftSprite(
                effect,
                6,
                effect.vy);
            if (!GfxUtil.pointInRect(
                effect.x,
                effect.y,
                cameraX,
                cameraY,
                176,
                176)) {
              remove = true;
            } else if (
                resolveCollisions(effect)) {
              remove = true;
              final short startX = effect.x;
              final byte leftRight = effect.direction;
              // Spread a row of five follow-up sprites from the impact point
              for (int i4 = 0; i4 < 5; i4++) {
                final short[] data = new short[] {
                    5,
                    5,
                    3,
                    (short) (startX +
                        (leftRight == 2 ? -1 : 1) * i4 * 20),
                    effect.y,
                    (short) 8
                };
                // From here on effect is the newly created follow-up; the original is still removed
                // below because removal goes by index i, not by reference.
                effect = createSprite(data);
                // Staggers the follow-ups by 0, 4, 8, 12 and 16 frames.
                effect.delay = (short) (i4 << 2);
                effect.action =
                    6;
                if (!resolveCollisions(
                    effect)) {
                  if (leftRight == 2 &&
                      slopeDirection == 2 ||
                      leftRight == 5 &&
                          slopeDirection == 1) {
                    // Non-colliding follow-ups drop by two thirds of a tile when facing and
                    // slopeDirection match this way, otherwise by a full tile; a 24 px tile gives
                    // 16 or 24.
                    effect.y += (tileHeight
                        << 1) / 3;
                  } else {
                    effect.y += tileHeight;
                  }
                }
                if (this.checkHit(effect,
                    false,
                    leftRight) ||
                    this.isAtMapBorder(
                        effect)) {
                  break;
                }
                // Appended while the outer loop runs, so each follow-up is also processed later in
                // this same pass and its delay is decremented once at once.
                skillSprites.addElement(effect);
              }
            }
          }
          effect.vy = (byte) Math.min(effect.vy + 3, 20);
          break;
        case 4:
        case 5:
          // Rotate around player
          effect.setAnimation(effect.action == 4 ? 4 : 6);
          if (effect.state == 0) {
            effect.x = (short) (player.x +
                (effect.experience * GfxUtil.cos(effect.angle)
                    / 1000));
            effect.y = (short) (player.y -
                player.height / 2 +
                (effect.experience * GfxUtil.sin(effect.angle)
                    / 1000));
            // Orbit lasts 25 + 50 * bestScore frames. Action 5 then vanishes; action 4 shrinks its
            // radius by speed/2 each frame, then snaps to the player and flies off diagonally.
            if (effect.age++ > 25 +
                bestScore * 50) {
              if (effect.action == 5) {
                remove = true;
              } else {
                effect.experience -= effect.speed /
                    2;
                if (effect.experience <= 0) {
                  effect.setStatus(1);
                }
              }
            } else {
              effect.angle += effect.speed;
              // Keeps the angle within 0..359.
              effect.angle %= 360;
            }
          } else if (effect.state == 1) {
            effect.x = player.x;
            effect.y = (short) (player.y -
                player.height / 2);
            effect.setStatus(2);
          } else if (effect.state == 2) {
            if (effect.facing == 0) {
              effect.x += effect.speed /
                  2;
              effect.y -= effect.speed /
                  2;
            } else if (effect.facing == 1) {
              effect.x -= effect.speed /
                  2;
              effect.y -= effect.speed /
                  2;
            } else if (effect.facing == 2) {
              effect.x -= effect.speed /
                  2;
              effect.y += effect.speed /
                  2;
            } else if (effect.facing == 3) {
              effect.x += effect.speed /
                  2;
              effect.y += effect.speed /
                  2;
            }
            if (!GfxUtil.pointInRect(
                effect.x,
                effect.y,
                cameraX,
                cameraY,
                176,
                176)) {
              remove = true;
            }
          }
          break;
        case 6:
          // The post-decrement means a delay of d waits d+1 frames before stepping; a delay of 0
          // first steps on the next frame.
          if (effect.delay-- < 0 &&
              effect.playAction(3, 1, 1)) {
            remove = true;
          }
          break;
        default:
          break;
      }
      if (remove) {
        // Stepping i back keeps the element that slides into this index from being skipped.
        skillSprites.removeElementAt(i);
        i--;
      } else {
        // Check collision with monsters
        liveSkill = (byte) effect.action;
        if (enemies != null && enemies.size() > 0) {
          Sprite enemy = null;
          for (int i3 = 0; i3 < enemies.size(); i3++) {
            enemy = (Sprite) enemies.elementAt(i3);
            if (isOutsideView(enemy)) {
              continue;
            }
            if (isOutsideViewVertical(enemy)) {
              continue;
            }
            if (!intersects(effect, enemy)) {
              continue;
            }
            if (enemy.type == 21 && enemy.state == 40) {
              continue;
            }
            // Type 19 is hurt only by actions 3 and 6.
            if (enemy.type == 19 && effect.action != 3 && effect.action != 6) {
              enemy.setStatus(40);
              continue;
            }
            int extra = 0;
            if (effect.action == 2) {
              extra = bestScore * 10;
            } else if (effect.action == 3) {
              extra = bestScore * 5;
            } else if (effect.action == 6) {
              extra = bestScore * 5;
            }
            // Effects ignore monster armor and place the hit spark at the monster's middle.
            applyDamage(
                enemy,
                bonusStats[2][effect.action] + extra,
                0,
                1);
            break;
          }
        }
        if (effect.action == 2 && trapSprites != null && trapSprites.size() > 0) {
          Sprite target = null;
          for (int i3 = 0; i3 < trapSprites.size(); i3++) {
            target = (Sprite) trapSprites.elementAt(i3);
            if (GfxUtil.isOnScreen(target.x, target.y, target.width, target.height)
                && (target.type == 7 || target.type == 6) && intersects(effect, target)) {
              if (target.state == 0) {
                target.setStatus(1);
              }
              break;
            }
          }
        }
      }
    }
    System.out.println("****************************");
  }

  private void applyDamage(Sprite monster, int attack, int armor, int fromEffect) {
    // Damage is two thirds of attack, at least 2, then raised by critPercent; attack 30 with crit
    // 20 gives 20 + 4 = 24, and armor 5 leaves a loss of 19. A monster always loses at least 4.
    int damage = Math.max(2, (attack << 1) / 3);
    damage += damage * critPercent / 100;
    if (weaponId == 31) {
      // Slot 31 heals the player by the damage dealt
      adjustHealth(Math.max(2, damage - armor));
    }
    monster.hp -= Math.max(4, damage - armor);
    if (monster.type == 23) {
      // Type 23 never drops below 1 hp.
      monster.hp = (short) Math.max(1, monster.hp);
    }
    int centerY = player.y + player.headOffset + player.bodyHeight / 2;
    if (fromEffect == 1) {
      centerY = monster.y - monster.height / 2;
    }
    spawnEffect(
        combatEffect,
        0,
        monster.type == 20 ? Math.min(player.x + player.attackX + player.attackW, monster.x -
            monster.width / 2) : monster.x,
        centerY,
        oppositeDirection(monster.direction));
    if (monster.hp <= 0) {
      if (monster.type == 24) {
        monster.setStatus(90);
        popCamera();
      } else {
        monster.setStatus(monster.type != 25 &&
            monster.type != 22 ? 4 : 48);
      }
      // Killing any type 20 or above clears enemyShots.
      if (monster.type >= 20) {
        enemyShots.removeAllElements();
      }
      player.experience += monster.experience * bonusStrength;
      int newLevel;
      // Level is the first index whose threshold exceeds the score; past level 9 each threshold is
      // levelStats[0][9] plus 600 per level, so level 11 needs levelStats[0][9] + 1200. A score above every
      // threshold caps at levelCap.
      for (newLevel = 0; newLevel <= ammo2; newLevel++) {
        if (player.experience < (newLevel <= 9 ? this.levelStats[0][newLevel] : this.levelStats[0][9] + (newLevel -
            9) * 600)) {
          player.level = (short) newLevel;
          break;
        }
      }
      if (newLevel > ammo2) {
        player.level = (short)
            ammo2;
      }
      if (this.shownLevel != player.level) {
        // Level up
        combatEffect.action = 1;
        combatEffect.setAnimation(1);
        spawnEffect(
            combatEffect,
            1,
            player.x, player.y, 5);
        // Difficulty 0 refills health on a level change.
        if (difficulty == 0) {
          adjustHealth(player.maxHp);
        }
      }
      // Attack and armor depend on level, so both are recomputed after any kill.
      equipWeapon(weaponId);
      equipArmor(armorId);
    } else {
      if (monster.type < 20) {
        monster.setStatus(3);
      } else {
        monster.sfxCounter = 4;
        if (monster.type == 20) {
          spawnEffect(
              bossEffect,
              2,
              Math.min(player.x + player.attackX +
                  player.attackW, monster.x -
                  monster.width / 2),
              centerY,
              oppositeDirection(monster.direction));
        }
        if (monster.type == 24) {
          spawnEffect(
              combatEffect,
              3,
              monster.x,
              centerY,
              oppositeDirection(monster.direction));
        }
      }
    }
  }

  private void spawnEffect(Sprite effectSprite, int anim, int x, int y, int direction) {
    // On Actor Hit
    if (effectSprite.equals(combatEffect) && effectSprite.kind == 0) {
      final Sprite effect = createSprite(new short[] {
          39,
          5,
          0,
          0,
          0,
          0
      });
      effect.setAnimation(anim);
      effect.x = (short) x;
      effect.y = (short) y;
      effect.setDirection(direction);
      combatEffects.addElement(effect);
    } else {
      activeEffect = null;
      activeEffect = effectSprite;
      activeEffect.setAnimation(anim);
      activeEffect.x = (short) x;
      activeEffect.y = (short) y;
      activeEffect.setDirection(direction);
      if (activeEffect.action == 1) {
        // A level-up effect lasts six frames before the fade starts.
        activeEffectTimer = 6;
      }
    }
  }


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
      activeEffect.setCamera(
          cameraX,
          cameraY);
      if (activeEffect.playedOnce) {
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
          levelUpShown = true;
          popupRise = 0;
          popupSpeed = 16;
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
    if (combatEffects != null &&
        combatEffects.size() > 0) {
      Sprite effect = null;
      for (int i = 0; i <
          combatEffects.size(); i++) {
        effect = (Sprite) combatEffects.elementAt(i);
        effect.setCamera(
            cameraX,
            cameraY);
        if (effect.playedOnce) {
          // Same index step-back as in updateAttacks.
          combatEffects.removeElementAt(i);
          i--;
        }
      }
    }
  }

  private void hurtPlayer(int power, int attackerArmor, int attackerDir,
      boolean show) {
    // Incoming power is doubled and attacker armor raised by critPercent before subtracting. Power
    // 10 against armor 6 with no crit gives 20 - 6, so -14 hp, or -7 on difficulty 0. The loss is
    // never under 4 before halving.
    power <<= 1;
    attackerArmor += attackerArmor * critPercent /
        100;
    // No damage while invulnerableTime is positive or the player is already in the hurt state 11.
    if (invulnerableTime > 0) {
      return;
    }
    if (player.state == 11) {
      return;
    }
    // Calc the Player Hurt
    power = -Math.max(
        4,
        power - attackerArmor);
    if (difficulty == 0) {
      power /= 2;
    }
    adjustHealth(power);
    player.setDirection(attackerDir);
    knockbackDir = (byte) attackerDir;
    player.setStatus(11);
    knockbackSpeedY =
        knockbackStartY;
    knockbackSpeedX =
        knockbackStartX;
    if (player.hp <= 0) {
      switch (difficulty) {
        case 1:
          frameDelay = 300;
          startFlash(
              1,
              0,
              0,
              0,
              176,
              220);
          messages = null;
          textPending = false;
          break;
        case 0:
          short itemId = 0;
          boolean found = false;
          // On difficulty 0 the first item 16 or 18 in itemLists[2] is used up instead of dying;
          // difficulty 1 has no such rescue.
          iterator: if (itemLists[2].size() > 0) {
            for (int i = 0; i < itemLists[2].size(); i++) {
              itemId = ((short[]) itemLists[2].elementAt(i))[0];
              if (itemId == 16 ||
                  itemId == 18) {
                useItem(2, itemId);
                found = true;
                break iterator;
              }
            }
          }
          if (!found) {
            frameDelay = 300;
            startFlash(
                1,
                0,
                0,
                0,
                176,
                220);
            messages = null;
            textPending = false;
          }
          break;
      }
    }
    if (show) {
      combatEffect.action = 2;
      combatEffect.setAnimation(2);
      spawnEffect(
          combatEffect,
          2,
          player.x, player.y - player.height / 2,
          oppositeDirection(player.direction));
    }
    // currentArea 7 overrides the knockback direction taken from the attacker.
    if (currentArea == 7) {
      player.setDirection(5);
      knockbackDir = 5;
    }
  }

/**
 * Game canvas that draws the portal map screen and resolves player and sprite movement against map
 * tiles and ally sprites. Map-dependent tile lists are indexed by frontTileSet, and collisions test the
 * grid in activeLayer.
 */





   /**
    * In screenMode 1 the portal picker and its key hints are drawn, and any other mode shows only
    * the map and the exit hint. Nothing beyond the frame is drawn while areaFlags is null.
    */
   private void drawPortalScreen(Graphics graphics, int screenMode) {
      drawFrame(graphics);
      if(this.areaFlags == null) {
         return;
      }

      for(int area = 0; area < this.areaFlags.length; ++area) {
         GfxUtil.drawColorRect(graphics, this.worldMapX + this.areaFlags[area][0] * this.worldMapScale, this.worldMapY + this.areaFlags[area][1] * this.worldMapScale, this.areaFlags[area][2] * this.worldMapScale, this.areaFlags[area][3] * this.worldMapScale, 16777215);
         // These five areas are always filled with 0xFFFF00, whatever their flag or the current
         // area.
         if(area == 5 || area == 23 || area == 31 || area == 40 || area == 45) {
            GfxUtil.fillColorRect(graphics, this.worldMapX + this.areaFlags[area][0] * this.worldMapScale + 1, this.worldMapY + this.areaFlags[area][1] * this.worldMapScale + 1, this.areaFlags[area][2] * this.worldMapScale - 1, this.areaFlags[area][3] * this.worldMapScale - 1, 16776960);
         } else if(area != 3 && area != 19 && area != 46 && area <= 49) {
            int color = 6819616;
            if(this.areaFlags[area][4] == 1) {
               color = 14484258;
            } else if(area == this.currentArea) {
               color = 255;
            }

            GfxUtil.fillColorRect(graphics, this.worldMapX + this.areaFlags[area][0] * this.worldMapScale + 1, this.worldMapY + this.areaFlags[area][1] * this.worldMapScale + 1, this.areaFlags[area][2] * this.worldMapScale - 1, this.areaFlags[area][3] * this.worldMapScale - 1, color);
         } else if(screenMode == 1 && area == this.teleportAreas[this.teleportIndex] && this.currentArea != this.teleportAreas[this.teleportIndex] && this.frame % 2 == 0) {
            GfxUtil.drawColorRect(graphics, this.worldMapX + this.areaFlags[area][0] * this.worldMapScale + 2, this.worldMapY + this.areaFlags[area][1] * this.worldMapScale + 2, this.areaFlags[area][2] * this.worldMapScale - 4, this.areaFlags[area][3] * this.worldMapScale - 4, 16776960);
         } else {
            GfxUtil.fillColorRect(graphics, this.worldMapX + this.areaFlags[area][0] * this.worldMapScale + 1, this.worldMapY + this.areaFlags[area][1] * this.worldMapScale + 1, this.areaFlags[area][2] * this.worldMapScale - 1, this.areaFlags[area][3] * this.worldMapScale - 1, this.areaFlags[area][4] == 1 || area == this.currentArea?2010369:12256701);
         }
      }

      graphics.setColor(65280);

      for(int mark = 0; mark < this.portals.length; ++mark) {
         // Mark cells are scaled into the current area's box. Multiplying before dividing keeps
         // the precision, and tileWidth cancels out. Example: mapCols 40, box width 10, worldMapScale
         // 2 gives column 20 at 20*10*2/40 = 10 px.
         int markX = this.worldMapX + this.areaFlags[this.currentArea][0] * this.worldMapScale + this.portals[mark][1] * this.tileWidth * this.areaFlags[this.currentArea][2] * this.worldMapScale / (this.mapCols * this.tileWidth) - 1;
         int markY = this.worldMapY + this.areaFlags[this.currentArea][1] * this.worldMapScale + this.portals[mark][2] * this.tileHeight * this.areaFlags[this.currentArea][3] * this.worldMapScale / (this.mapRows * this.tileHeight) + 2;
         // The 3x2 floor keeps one-cell marks visible on small boxes.
         int markWidth = Math.max(3, this.portals[mark][3] * this.tileWidth * this.areaFlags[this.currentArea][2] * this.worldMapScale / (this.mapCols * this.tileWidth));
         int markHeight = Math.max(2, this.portals[mark][4] * this.tileHeight * this.areaFlags[this.currentArea][3] * this.worldMapScale / (this.mapRows * this.tileHeight));
         if(this.portals[mark][4] == 1) {
            markX += 2;
            markY -= 2;
            markWidth += 2;
         }

         graphics.fillRect(markX, markY, markWidth, markHeight);
      }

      // pulsing rings around the player's position on the map
      int outerRadius = 1 + this.frame / 3 % 4;
      // The outer radius cycles 1..4, stepping every 3 frames. The inner radius cycles 0..2,
      // stepping every 4 frames, so the two rings drift out of phase.
      graphics.setColor(16776960);
      graphics.drawArc(this.worldMapX + this.areaFlags[this.currentArea][0] * this.worldMapScale + this.player.x * this.areaFlags[this.currentArea][2] * this.worldMapScale / (this.mapCols * this.tileWidth) - outerRadius, this.worldMapY + this.areaFlags[this.currentArea][1] * this.worldMapScale + this.player.y * this.areaFlags[this.currentArea][3] * this.worldMapScale / (this.mapRows * this.tileHeight) - 2 - outerRadius, outerRadius * 2, outerRadius * 2, 0, 360);
      int innerRadius = 0 + this.frame / 4 % 3;
      graphics.drawArc(this.worldMapX + this.areaFlags[this.currentArea][0] * this.worldMapScale + this.player.x * this.areaFlags[this.currentArea][2] * this.worldMapScale / (this.mapCols * this.tileWidth) - innerRadius, this.worldMapY + this.areaFlags[this.currentArea][1] * this.worldMapScale + this.player.y * this.areaFlags[this.currentArea][3] * this.worldMapScale / (this.mapRows * this.tileHeight) - 2 - innerRadius, innerRadius * 2, innerRadius * 2, 0, 360);
      if(screenMode == 1) {
         // The target reads as open when its flag is set or the player is already in that area.
         if(this.areaFlags[this.teleportAreas[this.teleportIndex]][4] == 0 && this.currentArea != this.teleportAreas[this.teleportIndex]) {
            GfxUtil.drawColorString(graphics, "Портал: Закрыт", 88, 148, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
         } else {
            GfxUtil.drawColorString(graphics, "Портал: Открыт", 88, 148, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
         }

         GfxUtil.drawColorString(graphics, "Вверх/Вниз - выбор портала", 88, 166, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
         GfxUtil.drawColorString(graphics, "5 - телепортация", 88, 184, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
      }

      GfxUtil.drawColorString(graphics, "0 - выход", 88, 214, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
   }

   /**
    * While a cg is active, sprites get the camera only on map 32.
    */
   private void paintEnemies(Graphics graphics) {
      if(this.cgId >= 0 && this.currentArea != 32) {
         return;
      }

      if(this.enemies != null && this.enemies.size() > 0) {

         for(int index = 0; index < this.enemies.size(); ++index) {
            Sprite enemy;
            // Enemies outside the view get no camera update unless their type is 20 or more.
            if(!isOutsideView(enemy = (Sprite)this.enemies.elementAt(index)) && !isOutsideViewVertical(enemy) || enemy.type >= 20) {
               enemy.setCamera(cameraX, cameraY);
            }

            // On map 32 trapSprites 3..5 are updated once per call, on the first enemy. This needs at
            // least six trapSprites.
            if(index == 0 && this.currentArea == 32 && this.trapSprites != null && this.trapSprites.size() > 5) {

               for(int allyIndex = 3; allyIndex <= 5; ++allyIndex) {
                  ((Sprite)this.trapSprites.elementAt(allyIndex)).setCamera(cameraX, cameraY);
               }
            }
         }
      }

   }

   private void paintEffects() {
      if(this.skillSprites.size() == 0) {
         return;
      }


      // Layer 1 is screen-fixed at camera 0,0, and layers 2 and 3 follow the world camera. Layers
      // 4 and 5 wait until delay counts down to 0, and layer 6 only while delay is negative. Other
      // layers get no camera update.
      for(int index = 0; index < this.skillSprites.size(); ++index) {
         Sprite sprite;
         switch((sprite = (Sprite)this.skillSprites.elementAt(index)).layer) {
         case 1:
            sprite.setCamera(0, 0);
            break;
         case 2:
         case 3:
            sprite.setCamera(cameraX, cameraY);
            break;
         case 4:
         case 5:
            if(sprite.delay == 0) {
               sprite.setCamera(cameraX, cameraY);
            }

            sprite.delay = (short)Math.max(0, sprite.delay - 1);
            break;
         case 6:
            if(sprite.delay < 0) {
               sprite.setCamera(cameraX, cameraY);
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * playerSpeedY is vertical speed, with positive meaning up, because the step subtracts it from y.
    */
   private void resetJump(int speed) {
      this.airAttackType = -1;
      this.fallFrames = 0;
      this.playerSpeedY = (byte)speed;
      this.onPlatform = false;
   }

   /**
    * Returns true when the sprite lands, and then leaves y and playerSpeedY untouched this frame.
    * Otherwise it moves the sprite and slows the speed by gravity+3. playerSpeedY is floored at 2-jumpSpeed,
    * and fallFrames counts the frames spent at that floor. Example: jumpSpeed 10 caps the fall at 8 px per
    * frame.
    */
   private boolean applyGravity(boolean keepAnimation) {
      if(!keepAnimation) {
         this.player.setAnimation(3);
      }

      if(this.resolveCollisions(this.player)) {
         return true;
      } else {
         if(this.playerSpeedY < -this.jumpSpeed + 2) {
            this.playerSpeedY = (byte)(-this.jumpSpeed + 2);
            ++this.fallFrames;
         }

         this.player.y -= this.playerSpeedY;
         this.playerSpeedY -= this.gravity + 3;
         return false;
      }
   }

   /**
    * Rises while playerSpeedY >= 0, losing gravity each frame. Returns true once the speed turns negative,
    * so the caller can switch to applyGravity.
    */
   private boolean applyRise(boolean keepAnimation, int animation) {
      if(this.playerSpeedY >= 0) {
         if(!keepAnimation) {
            this.player.setAnimation(animation);
         }

         this.player.y -= this.playerSpeedY;
         this.playerSpeedY -= this.gravity;
         return false;
      } else {
         return true;
      }
   }

   private void clampPosition(Sprite sprite) {
      // Example: 20 columns of 16 px with halfWidth 8 keeps x in 8..312. posY stays 4 px short
      // of the map bottom.
      sprite.x = (short)Math.max(sprite.halfWidth, Math.min(sprite.x, this.mapCols * this.tileWidth - sprite.halfWidth));
      sprite.y = (short)Math.max(0, Math.min(sprite.y, this.mapRows * this.tileHeight - 4));
   }

   /**
    * Probes the cell reach pixels below y and snaps y to the top of that row, setting
    * slopeDirection 0. Out-of-map probes test the nearest edge cell. A null or empty list for the
    * map means this check never lands.
    */
   private boolean checkLandingTile(Sprite sprite) {
      short[] tiles;
      if((tiles = this.landingTiles[this.frontTileSet]) != null && tiles.length > 0) {
         int column = sprite.x / this.tileWidth;
         int row = (sprite.y + sprite.reach) / this.tileHeight;
         int clampedColumn = Math.max(0, Math.min(column, this.mapCols - 1));
         int clampedRow = Math.max(0, Math.min(row, this.mapRows - 1));

         for(int tile = 0; tile < tiles.length; ++tile) {
            if(this.activeLayer[clampedRow][clampedColumn] == tiles[tile]) {
               sprite.y = (short)(clampedRow * this.tileHeight);
               this.slopeDirection = 0;
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The order is fixed: landing tiles first, then ally platforms, then slopes. The first hit sets
    * y and ends the search.
    */
   private boolean resolveCollisions(Sprite sprite) {
      if(this.checkLandingTile(sprite)) {
         return true;
      }

      if(this.trapSprites != null && this.trapSprites.size() > 0) {

         for(int index = 0; index < this.trapSprites.size(); ++index) {
            Sprite other;
            if((other = (Sprite)this.trapSprites.elementAt(index)).type == 8) {
               if(other.subtype == 0 && GfxUtil.pointInRect(sprite.x, sprite.y, other.x + other.offX, other.y + other.offY, other.width, other.height)) {
                  sprite.y = (short)(other.y - other.halfHeight);
                  // The post-decrement means the trigger fires only after triggerDelay has already gone
                  // below zero. Example: triggerDelay 2 compares 2, 1, 0 and fires on the fourth
                  // contact.
                  if(sprite.type == 7 && (sprite.subtype == 0 || sprite.subtype == 1 || sprite.subtype == 5) && this.triggerDelay-- < 0) {
                     other.trigger(1);
                  }

                  return true;
               }
            } else if(other.type == 9) {
               if(GfxUtil.pointInRect(sprite.x, sprite.y, other.x + other.offX, other.y + other.offY, other.width, other.height)) {
                  sprite.y = (short)(other.y - other.halfHeight);
                  return true;
               }
            } else if(other.type == 10) {
               if(GfxUtil.pointInRect(sprite.x, sprite.y, other.x + other.offX, other.y + other.offY, other.width, other.height)) {
                  sprite.y = (short)(other.y - other.halfHeight);
                  if(other.subtype != 0) {
                     // Subtype 1 pushes left by half of reach, and any other nonzero subtype
                     // pushes right.
                     sprite.x += other.subtype == 1?-sprite.reach / 2:sprite.reach / 2;
                  }

                  return true;
               }
            } else if(other.type == 12) {
               // Riding platform platformIndex keeps the player centred on it plus drift.
               if(this.onPlatform && this.platformIndex == index && sprite.type == 7) {
                  sprite.x = (short)(other.x + other.offX + other.width / 2 + this.drift);
                  sprite.y = (short)(other.y + other.offY + 3);
               }

               if(GfxUtil.pointInRect(sprite.x, sprite.y, other.x + other.offX, other.y + other.offY, other.width, other.height)) {
                  // Attaching to a new platform resets drift and recentres the player.
                  if(sprite.type == 7 && this.platformIndex != index) {
                     this.drift = 0;
                     this.platformIndex = (byte)index;
                     sprite.x = (short)(other.x + other.offX + other.width / 2);
                     sprite.y = (short)(other.y + other.offY + 3);
                  }

                  this.onPlatform = true;
                  return true;
               }
            }
         }
      }

      // Type 7 subtype 10 never snaps to slopes.
      if(sprite.type == 7 && sprite.subtype == 10) {
         return false;
      }

      // sloped tiles: the sign of the tile id gives the slope direction
      short[] tiles;
      // The outer loop runs over tile ids, so an earlier id in the list wins over a closer row.
      // Using tileWidth as the rise gives a 45° slope only on square tiles. Example: tileWidth 16
      // and x 37 give offset 5, so a negative id puts posY at row*h+5 and a positive one at
      // row*h+11.
      if((tiles = this.slopeTiles[this.frontTileSet]) != null && tiles.length > 0) {
         int column = Math.max(0, Math.min(sprite.x / this.tileWidth, this.mapCols - 1));
         int row = Math.max(0, Math.min(sprite.y / this.tileHeight, this.mapRows - 1));
         int rowAbove = Math.max(0, Math.min(sprite.y / this.tileHeight - 1, this.mapRows - 1));
         int rowBelow = Math.max(0, Math.min(sprite.y / this.tileHeight + 1, this.mapRows - 1));

         for(int tile = 0; tile < tiles.length; ++tile) {
            if(this.activeLayer[row][column] == Math.abs(tiles[tile])) {
               int offset = sprite.x % this.tileWidth;
               if(tiles[tile] < 0) {
                  sprite.y = (short)(row * this.tileHeight + offset);
                  this.slopeDirection = 1;
               } else {
                  sprite.y = (short)(row * this.tileHeight + this.tileWidth - offset);
                  this.slopeDirection = 2;
               }

               return true;
            }

            if(this.activeLayer[rowAbove][column] == Math.abs(tiles[tile])) {
               int offset = sprite.x % this.tileWidth;
               if(tiles[tile] < 0) {
                  sprite.y = (short)(rowAbove * this.tileHeight + offset);
                  this.slopeDirection = 1;
               } else {
                  sprite.y = (short)(rowAbove * this.tileHeight + this.tileWidth - offset);
                  this.slopeDirection = 2;
               }

               return true;
            }

            if(this.activeLayer[rowBelow][column] == Math.abs(tiles[tile])) {
               int offset = sprite.x % this.tileWidth;
               if(tiles[tile] < 0) {
                  sprite.y = (short)(rowBelow * this.tileHeight + offset);
                  this.slopeDirection = 1;
               } else {
                  sprite.y = (short)(rowBelow * this.tileHeight + this.tileWidth - offset);
                  this.slopeDirection = 2;
               }

               return true;
            }
         }
      }

      return false;
   }

   /**
    * Tests the cell two rows above y for a ground tile.
    */
   private boolean checkGround(Sprite sprite) {
      // guard value check against the decoded string table
      if(guardValue != decodeString(strings[8]) - keyOffset) {
         return false;
      }
      short[] tiles;
      if((tiles = this.solidTiles[this.frontTileSet]) != null && tiles.length > 0) {
         int column = sprite.x / this.tileWidth;
         int row = sprite.y / this.tileHeight;
         int clampedColumn = Math.max(0, Math.min(column, this.mapCols - 1));
         int clampedRow = Math.max(0, Math.min(row - 2, this.mapRows - 1));

         for(int tile = 0; tile < tiles.length; ++tile) {
            if(this.activeLayer[clampedRow][clampedColumn] == tiles[tile]) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * checkHigh adds the cell two rows above the hit point. Only on-screen trap sprites can block.
    */
   private boolean checkHit(Sprite sprite, boolean checkHigh, int side) {
      short[] tiles;
      if((tiles = this.solidTiles[this.frontTileSet]) != null && tiles.length > 0) {
         int[] hitPoint = getHitPoint(sprite, side);
         int column = hitPoint[0] / this.tileWidth;
         int row = hitPoint[1] / this.tileHeight;
         int clampedColumn = Math.max(0, Math.min(column, this.mapCols - 1));
         int clampedRow = Math.max(0, Math.min(row, this.mapRows - 1));
         int rowAbove = Math.max(0, Math.min(row - 1, this.mapRows - 1));
         int rowTwoAbove = Math.max(0, Math.min(row - 2, this.mapRows - 1));
         int tile;
         // Before sideJump, subtype 2 tests only the hit point's own row.
         if(sprite.type == 7 && sprite.subtype == 2 && !this.sideJump) {
            for(tile = 0; tile < tiles.length; ++tile) {
               if(this.activeLayer[clampedRow][clampedColumn] == tiles[tile]) {
                  System.out.println("isHitTrue");
                  return true;
               }
            }
         } else if(sprite.type == 7 && sprite.subtype == 2 || sprite.subtype == 3) {
            for(tile = 0; tile < tiles.length; ++tile) {
               if(this.activeLayer[clampedRow][clampedColumn] == tiles[tile] || this.activeLayer[rowAbove][clampedColumn] == tiles[tile] || checkHigh && this.activeLayer[rowTwoAbove][clampedColumn] == tiles[tile]) {
                  System.out.println("isHitTrue");
                  return true;
               }
            }
         } else {
            for(tile = 0; tile < tiles.length; ++tile) {
               if(this.activeLayer[rowAbove][clampedColumn] == tiles[tile] || checkHigh && this.activeLayer[rowTwoAbove][clampedColumn] == tiles[tile]) {
                  System.out.println("isHitTrue");
                  return true;
               }
            }
         }
      }

      if(this.trapSprites != null && this.trapSprites.size() > 0) {

         for(int index = 0; index < this.trapSprites.size(); ++index) {
            Sprite other;
            if(GfxUtil.isOnScreen((other = (Sprite)this.trapSprites.elementAt(index)).x, other.y, other.halfWidth, other.halfHeight)) {
               switch(other.type) {
               case 2:
                  if(other.subtype != 2) {
                     boolean hittable = true;
                     // Subtype 1 stops blocking once counter reaches 3, and subtype 2 never
                     // blocks.
                     if(other.subtype == 1 && other.counter >= 3) {
                        hittable = false;
                     }

                     int[] hitPoint;
                     if(!hittable || !GfxUtil.pointInRect((hitPoint = getHitPoint(sprite, side))[0], hitPoint[1], other.x - other.halfWidth, other.y - other.halfHeight, 2 * other.halfWidth, 2 * other.halfHeight)) {
                        break;
                     }

                     return true;
                  }
                  break;
               case 9:
                  int[] playerPoint;
                  // The block is probed at the player's point half a tile higher. It still blocks
                  // this frame even when pushed.
                  if(other.subtype != 2 && GfxUtil.pointInRect((playerPoint = getHitPoint(this.player, side))[0], playerPoint[1] - this.tileHeight / 2, other.x + other.offX, other.y + other.offY, other.width, other.height)) {
                     if(this.player.subtype == 1) {
                        boolean canPush = true;
                        if(tiles != null && tiles.length > 0) {
                           for(int tile = 0; tile < tiles.length; ++tile) {
                              // The push is refused if a ground tile lies at the block's leading
                              // edge, half a tile above its bottom.
                              if(this.activeLayer[Math.max(0, Math.min((other.y + other.offY + other.height - this.tileHeight / 2) / this.tileHeight, this.mapRows - 1))][Math.max(0, Math.min((this.player.direction == 2?other.x + other.offX:other.x + other.offX + other.width) / this.tileWidth, this.mapCols - 1))] == tiles[tile]) {
                                 canPush = false;
                                 break;
                              }
                           }
                        }

                        if(canPush) {
                           shiftSprite(other, this.player.direction, 3);
                           this.player.phaseTimer = 2;
                        }
                     }

                     return true;
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

      return false;
   }

   /**
    * Side 2 probes reach past the left edge and side 5 past the right edge. Any other side gives
    * null.
    */
   private static int[] getHitPoint(Sprite sprite, int side) {
      switch(side) {
      case 2:
         return new int[]{sprite.x - sprite.reach - sprite.halfWidth, sprite.y};
      case 5:
         return new int[]{sprite.x + sprite.reach + sprite.halfWidth, sprite.y};
      default:
         return null;
      }
   }

   private static void shiftSprite(Sprite sprite, int side,
                                   int amount) {
      switch(side) {
      case 1:
         sprite.y -= amount;
         break;
      case 2:
         sprite.x -= amount;
         break;
      case 5:
         sprite.x += amount;
         break;
      case 6:
         sprite.y += amount;
         break;
      default:
         break;
      }

   }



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
        Sprite enemy = null;

        // Removing a dead enemy at the end of the loop steps i back so the element that shifts
        // into slot i is not skipped. The removal in the kind 20 branch needs no step back because
        // that branch always returns.
        for (int i = 0; i < enemies.size(); i++) {
            enemy = (Sprite) enemies.elementAt(i);

            // Off-screen enemies are frozen, except kinds 10, 14, 15 and 20 and above, which
            // always update.
            if (!isOutsideView(enemy) && !isOutsideViewVertical(enemy)
                    || enemy.kind >= 20 || enemy.kind == 10 || enemy.kind == 14 || enemy.kind == 15) {
                updateActor(enemy);
                if (enemy.state == 1) {
                    enemy.setAnimation(1);
                    shiftSprite(enemy, enemy.pushDirection, enemy.speed);
                }

                handleContact(enemy);

                // Dying enemies (state 4), kind 22 and kind 25 in state 13 deal no contact damage.
                if (enemy.state != 4 && enemy.kind != 22 && (enemy.kind != 25 || enemy.state != 13)) {
                    // In states 0, 1 and 12 only the lower two thirds of the player counts,
                    // measured up from y. With height 30 the box spans y-20 to y.
                    if ((player.state == 1 || player.state == 12 || player.state == 0)
                            && GfxUtil.rectsOverlap(
                                    player.x - player.halfWidth,
                                    player.y - (player.height << 1) / 3,
                                    2 * player.halfWidth,
                                    (player.height << 1) / 3,
                                    enemy.x - enemy.halfWidth,
                                    enemy.y - enemy.height,
                                    2 * enemy.halfWidth,
                                    enemy.height)) {
                        hurtPlayer(6, player.stance, directionTo(enemy.x, player.x), false);
                    }

                    if ((player.state == 3 || player.state == 2)
                            && GfxUtil.rectsOverlap(
                                    player.x - player.halfWidth,
                                    player.y - player.height,
                                    2 * player.halfWidth,
                                    player.height,
                                    enemy.x - enemy.halfWidth,
                                    enemy.y - enemy.height,
                                    2 * enemy.halfWidth,
                                    enemy.height)) {
                        // The player is pushed to the enemy's far side at one and a half times its
                        // speed, for example 9 for speed 6. The push is skipped when checkHit
                        // reports a block. An equal x pushes with direction 5.
                        if (!checkHit(player, true, player.x >= enemy.x ? 5 : 2)) {
                            shiftSprite(player, player.x >= enemy.x ? 5 : 2,
                                    player.speed + player.speed / 2);
                        }
                        hurtPlayer(6, player.stance, directionTo(enemy.x, player.x), false);
                    }
                }

                // State 4, or state 13 for kind 25, is the death sequence handled below.
                if (enemy.state == 4 || enemy.kind == 25 && enemy.state == 13) {
                    if (enemy.kind > 21 && enemy.kind != 25) {
                        frameDelay = 300;
                    }

                    if (enemy.kind == 20) {
                        // Kind 20 plays animation 4, then 10, and is removed once both finish.
                        // Every path through this branch returns, so later enemies are not updated
                        // on that tick.
                        if (enemy.playActions(new int[]{4, 10})) {
                            enemies.removeElementAt(i);
                            adjustHealth(player.hp);
                        } else if (enemy.frame == 0) {
                            playMusicForArea(currentArea, 2);
                        }

                        enemy.renderMode = 2;

                        if (enemy.action == 10) {
                            if (enemy.frame == 0) {
                                new Sprite();
                                // At the first frame of animation 10 a copy of this enemy appears
                                // three tiles to its left. It is sent toward the map's horizontal
                                // middle, and the update ends for this tick.
                                Sprite copy = createSprite(new short[]{
                                    (short) enemy.kind,
                                    2,
                                    8,
                                    (short) (enemy.x - 3 * tileWidth),
                                    enemy.y, 0
                                });
                                copy.renderMode = 2;
                                spawnEffect(copy, 8, mapCols * tileWidth / 2, enemy.y, enemy.direction);
                                return;
                            } else if (enemy.frame == enemy.frameCount - 3) {
                                // Stage 4 is set three frames before animation 10 ends.
                                enemy.state = 4;
                            }
                        }
                        return;
                    } else {
                        if (enemy.kind == 21) {
                            for (int j = 0; j < trapSprites.size(); j++) {
                                Sprite ally = (Sprite) trapSprites.elementAt(j);
                                if (ally.kind == 19) {
                                    ally.setStatus(3);
                                }
                            }
                        }

                        if (enemy.kind == 24) {
                            if (!resolveCollisions(enemy)) {
                                enemy.y += 6;
                            }
                        }

                        // Kind 25 dies with animation 17 and the others with 4. Until it finishes,
                        // kinds 20 and above play a sound on frame 0.
                        if (!enemy.playAction(
                                enemy.kind == 25 ? 17 : 4, 1, 1)) {
                            if (enemy.kind >= 20 && enemy.frame == 0) {
                                playMusicForArea(currentArea, 3);
                            }
                        } else {
                            if (enemy.kind >= 20) {
                                frameDelay = 90;
                                adjustHealth(player.hp);
                            }

                            if (enemy.kind == 9
                                    || enemy.kind == 11
                                    || enemy.kind == 12
                                    || enemy.kind == 13
                                    || enemy.kind == 17
                                    || enemy.kind == 18
                                    || enemy.kind == 19) {
                                int rand = randomInt(10);

                                // Below 4 gives drop 20, 4 to 6 gives 21, and anything higher
                                // gives 23.
                                short id = (short) (rand < 4 ? 20 : rand < 7 ? 21 : 23);
                                // A drop is queued as {id, 0, x, y}, with y one tile above the
                                // enemy's feet.
                                droppedItems.addElement(new short[]{
                                    id,
                                    0,
                                    enemy.x,
                                    (short) (enemy.y - tileHeight)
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

    private void updateShots() {
        if (enemyShots == null || enemyShots.size() == 0) {
            return;
        }

        Sprite shot = null;
        // Every removal steps i back so the shifted element is still visited on this pass.
        for (int i = 0; i < enemyShots.size(); i++) {
            shot = (Sprite) enemyShots.elementAt(i);

            switch (shot.kind) {
                case 16:
                case 15:
                    shot.setAnimation(shot.kind == 15 ? 4 : 5);
                    // Kinds 15 and 16 travel against their facing, at 7 on difficulty 0 and 10
                    // otherwise.
                    shiftSprite(shot, oppositeDirection(shot.direction), difficulty == 0 ? 7 : 10);
                    if (!GfxUtil.pointInRect(shot.x, shot.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)
                            || handleContact(shot)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 0:
                    shiftSprite(shot, shot.direction, 5);
                    shiftSprite(shot, 1, shot.verticalSpeed);

                    // Gravity: each tick vertical speed drops by 4, down to -20. This keeps the
                    // byte cast in range.
                    shot.verticalSpeed = (byte) Math.max(shot.verticalSpeed - 4, -20);
                    if ((handleContact(shot) || isOutsideView(shot)
                            || shot.y > cameraY + mapRows * tileHeight - tileHeight / 2)
                            || isOutsideView(shot)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 1:
                    shiftSprite(shot, shot.direction, 12);
                    if (handleContact(shot) || isOutsideView(shot)
                            || isOutsideViewVertical(shot)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 17:
                    shot.setAnimation(6);
                    shiftSprite(shot, shot.direction, 8);
                    shiftSprite(shot, 6, 8);
                    handleContact(shot);
                    // Kind 17 may wander four tiles beyond every map edge before removal. With 20
                    // columns of 16 pixels, x runs from -64 across 384 pixels.
                    if (!GfxUtil.pointInRect(
                            shot.x,
                            shot.y,
                            -4 * tileWidth,
                            -4 * tileHeight,
                            mapCols * tileWidth + 8 * tileWidth,
                            mapRows * tileHeight + 8 * tileHeight)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 2:
                    boolean hitPlayer = handleContact(shot);
                    shot.setAnimation(4);
                    shiftSprite(shot, shot.direction, shot.speed);
                    // Speed falls by 5 per tick down to -22. Once it is negative, state 1 is
                    // entered and the sprite moves backward.
                    shot.speed = (byte) Math.max(shot.speed - 5, -22);
                    if (shot.state == 0) {
                        if (shot.speed < 0) {
                            shot.setStatus(1);
                        }
                        if (hitPlayer) {
                            enemyShots.removeElementAt(i);
                            i--;
                        }
                    } else if (shot.state == 1) {
                        // In state 1 the sprite lives only inside the 176 by 176 area starting at
                        // the camera origin.
                        if (!GfxUtil.pointInRect(shot.x, shot.y, cameraX, cameraY, 176, 176)
                                || hitPlayer) {
                            enemyShots.removeElementAt(i);
                            i--;
                        }
                    }
                    break;

                case 18:
                    shot.setAnimation(7);
                    shiftSprite(shot, shot.direction, 8);
                    // When ticks reaches delay, y snaps to its lane once. Lane 2 sits 30 pixels
                    // below baseY.
                    if (shot.ticks == shot.delay) {
                        shot.y = (short) (shot.baseY + shot.lane * 15);
                    }
                    shot.ticks++;
                    if (!GfxUtil.pointInRect(shot.x, shot.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)
                            || handleContact(shot)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 3:
                    shot.setAnimation(2);
                    shiftSprite(shot, shot.direction, shot.speed);
                    shiftSprite(shot, 1, shot.verticalSpeed);

                    shot.verticalSpeed = (byte) Math.max(shot.verticalSpeed - 6, -17);
                    if (handleContact(shot) || isAtMapBorder(shot)
                            || shot.y >= cameraY + 220 - 44) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 19:
                    if (shot.state == 0) {
                        handleContact(shot);
                        shot.setAnimation(0);
                        shiftSprite(shot, shot.direction, shot.speed);
                        shiftSprite(shot, 6, shot.verticalSpeed);
                        // While falling, speed along direction 6 grows by 3 per tick, capped at
                        // 20.
                        shot.verticalSpeed = (byte) Math.min(shot.verticalSpeed + 3, 20);
                        if (!GfxUtil.pointInRect(shot.x, shot.y, cameraX, cameraY, 176, 176)
                                || resolveCollisions(shot)) {
                            short startX = shot.x;
                            byte heading = shot.direction;

                            // Break up into a row of five delayed pieces
                            for (int j = 0; j < 5; j++) {
                                // Pieces are spaced 20 pixels apart along the heading, leftward
                                // for direction 2. Delays are 0, 4, 8, 12 and 16 ticks.
                                shot = createSprite(new short[]{
                                    5, 5, 3,
                                    (short) (startX + (heading == 2 ? -1 : 1) * j * 20),
                                    shot.y,
                                    8
                                });
                                shot.delay = (short) (j << 2);
                                shot.image = ItemNames.projectileImages[20];
                                shot.kind = 20;

                                enemyShots.addElement(shot);
                                if (!resolveCollisions(shot)) {
                                    if ((heading == 2 && slopeDirection == 2)
                                            || (heading == 5 && slopeDirection == 1)) {
                                        // A piece that does not settle drops two thirds of a tile
                                        // when its heading matches slopeDirection, and a full tile
                                        // otherwise. With tileHeight 24 that is 16 against 24.
                                        shot.y += (tileHeight << 1) / 3;
                                    } else {
                                        shot.y += tileHeight;
                                    }
                                }
                            }

                            // shot now points at a new piece, so the pass ends here and the
                            // remaining sprites wait for the next tick.
                            enemyShots.removeElementAt(i);
                            return;
                        } else {
                            break;
                        }
                    }
                    break;

                case 20:
                    // The post-decrement makes a piece with delay d wait d+1 ticks and leave with
                    // delay -1. The refresh in paintShots relies on that negative value.
                    // Waiting ticks skip the removal check.
                    if (shot.delay-- >= 0) {
                        continue;
                    }

                    handleContact(shot);
                    if (shot.playAction(3, 1, 1)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 10:
                    shot.setAnimation(5);
                    shiftSprite(shot, shot.direction, 10);
                    if (!GfxUtil.pointInRect(shot.x, shot.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)
                            || handleContact(shot)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 11:
                    handleContact(shot);
                    if (difficulty == 0) {
                        // On difficulty 0 the first third of the frames draws with mode 2. With 9
                        // frames that is frames 0 to 3.
                        shot.renderMode = shot.frame <= shot.frameCount / 3 ? 2 : 0;
                    }
                    if (shot.playAction(6, 1, 1)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 12:
                    shot.setAnimation(7);
                    shiftSprite(shot, shot.direction, 5);
                    if (shot.driftMode == 0) {
                        shiftSprite(shot, 1, 12);
                    } else if (shot.driftMode == 2) {
                        shiftSprite(shot, 6, 12);
                    }
                    if (!GfxUtil.pointInRect(shot.x, shot.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)
                            || handleContact(shot)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 5:
                    if (shot.state == 0) {
                        shiftSprite(shot, shot.direction, 12);
                        shiftSprite(shot, 1, shot.verticalSpeed);

                        shot.verticalSpeed = (byte) Math.max(shot.verticalSpeed - 8, -20);

                        // The sprite keeps flying unless it makes contact, leaves the view, or
                        // hits terrain while falling at speed -16 or faster. Any of these starts
                        // the state 1 burst, which removes it when animation 6 ends.
                        if (!(handleContact(shot) || shot.verticalSpeed <= -16 && resolveCollisions(shot)
                                || isOutsideView(shot) || isOutsideViewVertical(shot))) {
                            break;
                        }
                        shot.setStatus(1);
                    } else if (shot.state == 1) {
                        handleContact(shot);
                        if (shot.playAction(6, 1, 1)) {
                            enemyShots.removeElementAt(i);
                            i--;
                        }
                    }
                    break;

                case 4:
                    shot.setAnimation(6);
                    shiftSprite(shot, shot.direction, shot.speed);
                    handleContact(shot);
                    if (!GfxUtil.pointInRect(shot.x, shot.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 6:
                case 7:
                case 8:
                    if (shot.kind != 6) {
                        // Kinds 7 and 8 also move vertically, 7 toward direction 1 and 8 toward 6,
                        // at the same speed as horizontally.
                        shiftSprite(shot, shot.kind == 7 ? 1 : 6,
                                difficulty == 0 ? 6 : 12);
                        shot.setAnimation(shot.kind == 7 ? 6 : 7);
                    } else {
                        shot.setAnimation(5);
                    }

                    shiftSprite(shot, shot.direction, difficulty == 0 ? 6 : 12);
                    if (!GfxUtil.pointInRect(shot.x, shot.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)
                            || handleContact(shot)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 13:
                    if (shot.state == 0) {
                        handleContact(shot);
                        // Touching the player turns the sprite around into state 1, where it
                        // damages enemies instead.
                        if (overlapsPlayer(shot)) {
                            shot.state = 1;
                            shot.setDirection(oppositeDirection(shot.direction));
                        }
                    } else if (shot.state == 1 && enemies.size() > 0) {
                        // Only the first enemy can be hit.
                        Sprite target = (Sprite) enemies.elementAt(0);
                        if (intersects(shot, target)) {
                            applyDamage(target, 30, target.stance, 0);
                        }
                    }

                    shot.setAnimation(8);
                    shiftSprite(shot, shot.direction, difficulty == 0 ? 9 : 15);
                    // This sprite is removed once it is more than one tile outside the map.
                    if (!GfxUtil.pointInRect(
                            shot.x,
                            shot.y,
                            -tileWidth,
                            -tileHeight,
                            mapCols * tileWidth + 2 * tileWidth,
                            mapRows * tileHeight + 2 * tileHeight)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;

                case 14:
                    if (shot.state == 0) {
                        shot.setAnimation(9);
                        // Kind 14 drifts back toward homeY whenever it strays more than half a
                        // tile. With tileHeight 16 that is 8 pixels.
                        if (shot.y > shot.homeY + tileHeight / 2) {
                            shiftSprite(shot, 1, 6);
                        } else if (shot.y < shot.homeY - tileHeight / 2) {
                            shiftSprite(shot, 6, 6);
                        }

                        if (overlapsPlayer(shot)) {
                            shot.state = 1;
                        }

                        shiftSprite(shot, shot.direction, 5);
                    } else if (shot.state == 1 && shot.playAction(10, 1, 1)) {
                        // After animation 10 the sprite reverses and resumes patrolling.
                        turnAround(shot);
                        shot.state = 0;
                    }

                    handleContact(shot);
                    if (!GfxUtil.pointInRect(shot.x, shot.y, 0, 0, mapCols * tileWidth, mapRows * tileHeight)) {
                        enemyShots.removeElementAt(i);
                        i--;
                    }
                    break;
            }
        }
    }

    private void paintShots() {
        // Sprite views are refreshed only while cgId is negative.
        if (cgId < 0) {
            if (enemyShots == null || enemyShots.size() == 0) {
                return;
            }

            // Delayed pieces are not repositioned until their delay has run out
            for (int i = 0; i < enemyShots.size(); i++) {
                Sprite shot = (Sprite) enemyShots.elementAt(i);
                if (shot.kind != 20 || shot.delay < 0) {
                    shot.setCamera(cameraX, cameraY);
                }
            }
        }
    }

    /**
     * Per-frame update for one actor. Statuses 3, 5 and 6 are handled for every type before the
     * type switch runs. A status set here, such as 0 when the hurt action ends, is therefore acted
     * on by the type's own case in the same frame. Directions as the code uses them: 2 means
     * smaller x, 5 larger x, 1 smaller y and 6 larger y.
     */
    private void updateActor(Sprite actor) {
        // shared states: 3 = hurt, 5 = wait, 6 = back off
        if (actor.state == 3) {
            if (actor.playAction(3, 1, 1)) {
                actor.setStatus(0);
            }
        } else if (actor.state == 5) {
            actor.setAnimation(0);
            // Post-increment: if timer starts at 0 and delay is 6, nextStatus is applied on the
            // eighth call.
            if (actor.timer++ > actor.delay) {
                actor.setStatus(actor.nextStatus);
            }
        } else if (actor.state == 6) {
            // Back-off: the actor moves opposite to its facing while nothing blocks it, there is
            // floor on that side, and it is within range of originX. Once blocked, timer counts
            // only the blocked frames; after 15 of them the actor returns to status 0.
            if (!checkHit(actor, true, oppositeDirection(actor.direction)) && hasFloorAhead(actor, oppositeDirection(actor.direction))
                    && Math.abs(actor.originX - actor.x) <= actor.range && !isAtMapBorder(actor)) {
                actor.setAnimation(1);
                shiftSprite(actor, oppositeDirection(actor.direction), actor.speed);
            } else if (actor.timer++ > 15) {
                actor.setStatus(0);
            } else {
                actor.setAnimation(0);
            }
        }
        switch (actor.type) {
            case 9:
                switch (actor.state) {
                    case 0:
                        faceTowardPlayer(actor);
                        actor.setStatus(1);
                        break;
                    case 1:
                        if (isNear(actor.x, player.x, 32)) {
                            actor.setStatus(2);
                            faceTowardPlayer(actor);
                        }
                        break;
                    case 2:
                        if (actor.playAction(2, 1, 1)) {
                            if (!isNear(actor.x, player.x, 32)) {
                                actor.setStatus(1);
                                faceTowardPlayer(actor);
                                break;
                            }
                            actor.delay = 6;
                            actor.setStatus(5);
                        }
                        break;
                    case 40:
                        if (actor.actionFinished) {
                            actor.setStatus(0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                switch (actor.state) {
                    case 0:
                        faceTowardPlayer(actor);
                        actor.setAnimation(0);
                        // Type 10 only triggers when the player is within 4 tiles vertically, the
                        // player's point a third of its height above player.y lies below the
                        // actor's point a third of a tile below actor.y, and the player is not in
                        // status 2 or 3.
                        if (isNear(player.y - player.height / 2, actor.y + tileHeight / 2, 4 * tileHeight)
                                && player.y - player.height / 3 > actor.y + tileHeight / 3 && player.state != 2 && player.state != 3) {
                            actor.setStatus(1);
                            actor.setTarget(player.x, player.y - player.height / 2);
                        }
                        break;
                    case 1:
                        if (actor.y < actor.targetY) {
                            shiftSprite(actor, 6, actor.speed * 3 / 2);
                        } else {
                            actor.speed = 5;
                        }
                        // Going 30 px past either end of the map sets status 4.
                        if (actor.x < -30 || actor.x > mapCols * tileWidth + 30) {
                            actor.setStatus(4);
                        }
                        break;
                    case 40:
                        actor.setAnimation(1);
                        // Vertical moves stop inside a half-tile band around targetY; horizontal
                        // flight at twice the speed continues every frame.
                        if (!isNear(actor.y, actor.targetY, tileHeight / 2)) {
                            if (actor.y > actor.targetY + tileHeight / 2) {
                                shiftSprite(actor, 1, 2 * actor.speed);
                            } else if (actor.y < actor.targetY - tileHeight / 2) {
                                shiftSprite(actor, 6, 2 * actor.speed);
                            }
                        }
                        shiftSprite(actor, actor.direction, 2 * actor.speed);
                        if (isAtMapEdge(actor)) {
                            actor.setStatus(4);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 11:
                switch (actor.state) {
                    case 0:
                        faceTowardPlayer(actor);
                        actor.setStatus(1);
                        break;
                    case 1:
                        if (isNear(actor.x, player.x, 3 * tileWidth) && actor.direction == directionTo(player.x, actor.x)) {
                            actor.setStatus(2);
                        }
                        if (isAtPatrolEdge(actor) || checkHit(actor, true, actor.direction) || !hasFloorAhead(actor, actor.direction)) {
                            turnAround(actor);
                            actor.setStatus(1);
                        }
                        break;
                    case 2:
                        faceTowardPlayer(actor);
                        if (actor.playAction(2, 1, 1)) {
                            // Difficulty 0 compares against 0, so every non-negative roll takes
                            // the 18-frame wait. Otherwise rolls 50 to 99 wait 8 frames and the
                            // rest back off one tile.
                            if (randomInt(100) >= (difficulty == 0 ? 0 : 50)) {
                                actor.delay = (short) (difficulty == 0 ? 18 : 8);
                                actor.setStatus(5);
                                break;
                            }
                            actor.originX = actor.x;
                            actor.range = tileWidth;
                            actor.setStatus(6);
                        }
                        if (actor.fireFrame != 0) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{(short) actor.type, (short) actor.direction, 5, (short) (actor.x + actor.fireOffsetX),
                                    (short) (actor.y + actor.fireOffsetY), 0});
                            shot.image = ItemNames.projectileImages[0];
                            shot.type = 0;
                            shot.power = 20;
                            enemyShots.addElement(shot);
                        }
                        // This runs after the completion check, so moving out of 3-tile range
                        // replaces the wait or back-off chosen above in the same frame.
                        if (!isNear(actor.x, player.x, 3 * tileWidth)) {
                            actor.setStatus(1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 12:
                switch (actor.state) {
                    case 0:
                        faceTowardPlayer(actor);
                        actor.setStatus(1);
                        break;
                    case 1:
                        if (isNear(actor.x, player.x, 5 * tileWidth)) {
                            actor.setStatus(randomInt(2) == 0 ? 2 : 40);
                        }
                        // This runs after the range check, so at an edge or obstacle the turn wins
                        // and the attack picked above becomes walking again.
                        if (isAtPatrolEdge(actor) || checkHit(actor, true, actor.direction) || !hasFloorAhead(actor, actor.direction)) {
                            turnAround(actor);
                            actor.setStatus(1);
                        }
                        break;
                    case 2:
                    case 40:
                        faceTowardPlayer(actor);
                        if (actor.fireFrame != 0) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{(short) actor.type, (short) actor.direction, 6, (short) (actor.x + actor.fireOffsetX),
                                    (short) (actor.y + actor.fireOffsetY), 0});
                            shot.image = ItemNames.projectileImages[4];
                            shot.type = 4;
                            shot.speed = 10;
                            enemyShots.addElement(shot);
                        }
                        if (actor.playAction(actor.state == 2 ? 2 : 5, 1, 1)) {
                            // After the attack, difficulty 0 backs off 1.5 tiles on 9 rolls in 10
                            // and other difficulties on 8 in 10; the rest restart at status 0.
                            if (randomInt(10) < (difficulty == 0 ? 9 : 8)) {
                                actor.originX = actor.x;
                                actor.range = (short) (tileWidth + tileWidth / 2);
                                actor.setStatus(6);
                                break;
                            }
                            actor.setStatus(0);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                if (actor.state == 0) {
                    actor.setAnimation(0);
                    if (actor.timer++ > (difficulty == 0 ? 6 : 3)) {
                        actor.setStatus(1);
                    }
                } else if (actor.state == 1) {
                    // && binds tighter than ||: being within 70 px and 32 px of the player, or any
                    // of the edge and obstacle tests, starts the evasive move.
                    if (isNear(actor.x, player.x, 70) && isNear(actor.y, player.y, 32) || isAtPatrolEdge(actor) || checkHit(actor, true, actor.direction)
                            || !hasFloorAhead(actor, actor.direction)) {
                        actor.range = 32;
                        actor.originX = actor.x;
                        actor.x += actor.direction == 2 ? 12 : -12;
                        faceTowardPlayer(actor);
                        actor.setStatus(41);
                        // Rolls 0 to 4 (50%) give mode 0, which moves away from the facing; 5 and
                        // 6 (20%) give mode 1, which moves along it; 7 to 9 (30%) give mode 2,
                        // which attacks at once.
                        int roll = randomInt(10);
                        if (roll < 5) {
                            actor.mode = 0;
                        } else if (roll < 7) {
                            actor.mode = 1;
                        } else {
                            actor.mode = 2;
                        }
                    }
                } else if (actor.state == 41) {
                    if (actor.mode == 2) {
                        actor.setStatus(randomInt(2) != 0 && player.state != 5 ? 2 : 40);
                    } else if (!checkHit(actor, true, actor.mode == 0 ? oppositeDirection(actor.direction) : actor.direction)
                            && hasFloorAhead(actor, actor.mode == 0 ? oppositeDirection(actor.direction) : actor.direction)
                            && Math.abs(actor.originX - actor.x) <= actor.range) {
                        actor.setAnimation(1);
                        shiftSprite(actor, actor.mode == 0 ? oppositeDirection(actor.direction) : actor.direction, actor.speed);
                    } else if (actor.timer++ > 1) {
                        int step;
                        if (actor.mode == 0) {
                            step = actor.direction != 2 ? 12 : -12;
                        } else {
                            step = actor.direction == 2 ? 12 : -12;
                        }
                        actor.x = (short) (actor.x + step);
                        // While the player is in status 5 the choice is always 40.
                        actor.setStatus(randomInt(2) != 0 && player.state != 5 ? 2 : 40);
                    } else {
                        actor.setAnimation(0);
                    }
                } else if (actor.state == 2 || actor.state == 40) {
                    if (actor.playAction(actor.state == 2 ? 2 : 5, 1, 1)) {
                        actor.setStatus(0);
                    }
                    if (actor.fireFrame != 0) {
                        new Sprite();
                        Sprite shot = createSprite(new short[]{(short) actor.type, (short) actor.direction, 6, (short) (actor.x + actor.fireOffsetX),
                                (short) (actor.y + actor.fireOffsetY), 0});
                        shot.image = ItemNames.projectileImages[1];
                        shot.type = 1;
                        shot.power = 0;
                        enemyShots.addElement(shot);
                    }
                }
                break;
            case 14:
            case 15:
                if (actor.state == 0) {
                    actor.setAnimation(0);
                    // The player's mid-height must lie within 2.5 tiles above the actor's box top
                    // and 2.5 tiles plus 6 px below its box bottom.
                    if (player.y - player.height / 2 >= actor.y + actor.boxTop - 2 * tileHeight - tileHeight / 2
                            && player.y - player.height / 2 <= actor.y + actor.boxTop + actor.boxHeight + 6 + 2 * tileHeight + tileHeight / 2) {
                        actor.setStatus(1);
                    }
                } else if (actor.state == 1) {
                    actor.setAnimation(1);
                    if (actor.direction == 2 && actor.x <= -30 || actor.direction == 5 && actor.x >= mapCols * tileWidth + 30) {
                        actor.setStatus(4);
                    }
                    // once it has left the map, queue a fresh one at its spawn point
                    if (actor.state == 4) {
                        enemies.addElement(createEnemy(new short[]{(short) actor.type, (short) actor.direction, 0, actor.spawnX, actor.spawnY, actor.speed}));
                    }
                    // Bobbing: 7 frames of +6 px, then 7 of -6 px, so the actor swings 42 px and
                    // returns to the same y every 14 frames.
                    if (actor.timer % 14 < 7) {
                        actor.y += 6;
                    } else {
                        actor.y -= 6;
                    }
                    actor.timer++;
                }
                break;
            case 16:
                if (actor.state == 0) {
                    actor.setAnimation(0);
                    if (isNear(actor.x, player.x, 5 * tileWidth) && isNear(actor.y, player.y - player.height / 2, 5 * tileHeight)) {
                        actor.setStatus(1);
                        faceTowardPlayer(actor);
                        actor.targetX = player.x;
                        actor.targetY = (short) (player.y - player.height / 2);
                    }
                } else if (actor.state == 1) {
                    actor.setAnimation(1);
                    if (isAtViewEdge(actor)) {
                        turnAround(actor);
                    }
                    if (isNear(actor.x, actor.targetX, 4 * tileWidth)) {
                        faceTowardPlayer(actor);
                        actor.setStatus(40);
                        actor.soundFlag = 1;
                    }
                } else if (actor.state == 2) {
                    if (actor.playAction(2, 1, 1)) {
                        actor.delay = 4;
                        actor.setStatus(5);
                        actor.nextStatus = 0;
                    }
                    if (actor.fireFrame != 0) {
                        new Sprite();
                        int shape;
                        int imageIndex;
                        // The shot shape follows the vertical gap to targetY: within half the
                        // player's height it fires level, otherwise it fires up or down.
                        if (isNear(actor.y, actor.targetY, player.height / 2)) {
                            shape = 5;
                            imageIndex = 6;
                        } else if (actor.y > actor.targetY) {
                            shape = 6;
                            imageIndex = 7;
                        } else {
                            shape = 7;
                            imageIndex = 8;
                        }
                        // The assignment inside the array also turns the actor toward targetX on
                        // every fire frame.
                        Sprite shot = createSprite(new short[]{(short) actor.type, (short) (actor.direction = directionTo(actor.targetX, actor.x)), (short) shape,
                                (short) (actor.x + actor.fireOffsetX), (short) (actor.y + actor.fireOffsetY), 0});
                        shot.image = ItemNames.projectileImages[imageIndex];
                        shot.type = (byte) imageIndex;
                        shot.speed = 15;
                        enemyShots.addElement(shot);
                    }
                } else if (actor.state == 40) {
                    actor.setAnimation(1);
                    if (isNear(actor.y, actor.targetY, 2 * tileHeight) && !isNear(actor.x, actor.targetX, 1 * tileWidth + tileWidth / 2)) {
                        actor.setStatus(2);
                    }
                    if (actor.y > actor.targetY + player.height / 2) {
                        shiftSprite(actor, 1, actor.speed);
                    } else if (actor.y < actor.targetY - player.height / 2) {
                        shiftSprite(actor, 6, actor.speed);
                    }
                    if (isNear(actor.x, actor.targetX, tileWidth + tileWidth / 2) && !isAtMapBorder(actor)) {
                        shiftSprite(actor, oppositeDirection(actor.direction), actor.speed);
                    }
                }
                break;
            case 17:
                if (actor.state == 0) {
                    actor.setAnimation(0);
                    if (isNear(actor.x, player.x, 5 * tileWidth)) {
                        actor.setStatus(1);
                    }
                } else if (actor.state == 1) {
                    faceTowardPlayer(actor);
                    if (isNear(actor.x, player.x, 3 * tileWidth + tileWidth / 2)) {
                        if (isNear(actor.x, player.x, 2 * tileWidth)) {
                            actor.originX = actor.x;
                            actor.range = (short) (2 * tileWidth);
                            actor.setStatus(6);
                        } else {
                            actor.setStatus(2);
                        }
                    }
                    if (isAtPatrolEdge(actor) || checkHit(actor, true, actor.direction) || !hasFloorAhead(actor, actor.direction)) {
                        turnAround(actor);
                        actor.setStatus(1);
                    }
                } else if (actor.state == 2) {
                    if (actor.playAction(2, 1, 1)) {
                        actor.delay = (short) (difficulty == 0 ? 14 : 8);
                        actor.setStatus(5);
                        actor.nextStatus = 0;
                    } else if (actor.fireFrame != 0) {
                        new Sprite();
                        Sprite shot = createSprite(new short[]{(short) actor.type, (short) actor.direction, 5, (short) (actor.x + actor.fireOffsetX),
                                (short) (actor.y + actor.fireOffsetY), 0});
                        shot.image = ItemNames.projectileImages[5];
                        shot.type = 5;
                        shot.power = 16;
                        enemyShots.addElement(shot);
                    }
                }
                break;
            case 18:
                if (actor.state == 0) {
                    actor.setAnimation(0);
                    // attNum 0 makes status 42 walk in; 1 waits until the player is within 2 tiles
                    // and then attacks.
                    actor.attNum = (byte) randomInt(2);
                    actor.setStatus(42);
                } else if (actor.state == 1) {
                    actor.setAnimation(1);
                    faceTowardPlayer(actor);
                    if (isNear(actor.x, player.x, 2 * tileWidth)) {
                        actor.setStatus(40 + randomInt(2));
                    }
                    if (isAtPatrolEdge(actor) || checkHit(actor, true, actor.direction) || !hasFloorAhead(actor, actor.direction)) {
                        turnAround(actor);
                        actor.setStatus(1);
                    }
                } else if (actor.state == 40) {
                    faceTowardPlayer(actor);
                    if (actor.playAction(6, 1, 1)) {
                        // Action 6 leads to the 41 lunge or straight to the 43 retreat with equal
                        // odds, and 41 always ends in 43, which faces away.
                        actor.setStatus(randomInt(2) == 0 ? 41 : 43);
                        if (actor.state == 43) {
                            actor.setDirection(oppositeDirection(actor.direction));
                        }
                    }
                    if (!checkHit(actor, false, actor.direction) && hasFloorAhead(actor, actor.direction)) {
                        shiftSprite(actor, actor.direction, 6);
                    }
                } else if (actor.state == 41) {
                    faceTowardPlayer(actor);
                    if (actor.playAction(5, 1, 1)) {
                        actor.setStatus(43);
                        actor.setDirection(oppositeDirection(actor.direction));
                    }
                    // The 15 px lunge step is applied only on frames where frameTick is 1.
                    if (!checkHit(actor, false, actor.direction) && hasFloorAhead(actor, actor.direction) && actor.frameTick == 1) {
                        shiftSprite(actor, actor.direction, 15);
                    }
                } else if (actor.state == 42) {
                    faceTowardPlayer(actor);
                    actor.setAnimation(0);
                    if (isNear(actor.x, player.x, 4 * tileWidth + tileWidth / 2)) {
                        if (actor.attNum == 0) {
                            actor.setStatus(1);
                        } else if (isNear(actor.x, player.x, 2 * tileWidth)) {
                            actor.setStatus(40 + randomInt(2));
                        }
                    }
                } else if (actor.state == 43) {
                    if (!checkHit(actor, false, actor.direction) && hasFloorAhead(actor, actor.direction)) {
                        shiftSprite(actor, actor.direction, 8);
                    }
                    if (actor.playAction(1, 1, 1)) {
                        actor.setStatus(0);
                    }
                }
                break;
            case 19:
                if (actor.state == 0) {
                    actor.setAnimation(0);
                    if (isNear(actor.x, player.x, 6 * tileWidth)) {
                        if (isNear(actor.x, player.x, 1 * tileWidth + tileWidth / 2)) {
                            if (randomInt(2) == 0) {
                                faceTowardPlayer(actor);
                                actor.setStatus(2);
                            } else {
                                actor.originX = actor.x;
                                actor.range = (short) (1 * tileWidth + tileWidth / 2);
                                actor.setStatus(6);
                            }
                        } else {
                            actor.setStatus(1);
                            faceTowardPlayer(actor);
                        }
                    }
                } else if (actor.state == 1) {
                    if (isNear(actor.x, player.x, 1 * tileWidth + tileWidth / 2)) {
                        faceTowardPlayer(actor);
                        actor.setStatus(2);
                    }
                    if (isAtPatrolEdge(actor) || checkHit(actor, true, actor.direction) || !hasFloorAhead(actor, actor.direction)) {
                        turnAround(actor);
                        actor.setStatus(1);
                    }
                } else if (actor.state == 2) {
                    if (actor.playAction(2, 1, 1)) {
                        actor.delay = 3;
                        actor.setStatus(5);
                        actor.nextStatus = 0;
                    }
                } else if (actor.state == 40 && actor.playAction(5, 1, 1)) {
                    actor.setStatus(0);
                }
                break;
            case 20:
                if (actor.phase == 1) {
                    if (actor.delay-- < 0) {
                        actor.phase = 0;
                        popCamera();
                    } else {
                        pushCamera();
                    }
                }
                switch (actor.state) {
                    case 0:
                        actor.setAnimation(0);
                        // Re-evaluated every idle frame: attack 2 when player.y is greater than 5
                        // tiles, attack 3 otherwise.
                        actor.attNum = (byte) (player.y > 5 * tileHeight ? 0 : 1);
                        if (actor.timer++ > (difficulty == 0 ? 20 : 12)) {
                            actor.setStatus(2);
                        }
                        break;
                    case 2:
                        if (actor.playAction(actor.attNum == 0 ? 2 : 3, 1, 1)) {
                            actor.setStatus(0);
                        }
                        if (actor.attNum == 1) {
                            if (actor.frame >= actor.frameCount - 2) {
                                actor.phase = 1;
                                actor.delay = (short) (difficulty == 0 ? 5 : 10);
                            }
                            if (actor.fireFrame != 0 && actor.frame == actor.frameCount - 2) {
                                spawnEffect(bossEffect, 1, actor.x + actor.fireOffsetX + 8, actor.y + actor.fireOffsetY, actor.direction);
                            }
                        }
                        break;
                    case 40:
                        // The change only starts once hp is more than 20 below maxHp.
                        if (actor.hp < actor.maxHp - 20) {
                            actor.setAnimation(6);
                            new Sprite();
                            spawnEffect(createSprite(new short[]{(short) actor.type, 2, 8, (short) (actor.x - 3 * tileWidth), actor.y, 0}), 8, actor.x,
                                    actor.y, actor.direction);
                            actor.setStatus(41);
                            break;
                        }
                        actor.setAnimation(5);
                        break;
                    case 41:
                        if (activeEffect == null) {
                            // Once activeEffect is null the box grows to 3 times the width and 4 times
                            // the height (<<= 2), and the actor moves to half a tile from the
                            // map's right end.
                            actor.width *= 3;
                            actor.height <<= 2;
                            actor.setStatus(42);
                            actor.x = (short) (mapCols * tileWidth - tileWidth / 2);
                            break;
                        }
                        if (activeEffect.frame < activeEffect.frameCount / 2) {
                            actor.setAnimation(6);
                            break;
                        }
                        actor.setAnimation(9);
                        break;
                    case 42:
                        pushShake();
                        // For the first five frames of status 42 the action is restarted each
                        // frame; after that the actor waits for it to finish, then stops the shake
                        // and clears guard.
                        if (actor.timer++ > 4) {
                            if (actor.actionFinished) {
                                actor.setStatus(0);
                                popShake();
                                actor.guard = 0;
                            }
                            break;
                        }
                        actor.setAnimation(1);
                        break;
                    default:
                        break;
                }
                // With a non-zero effectX an effect spawns on every frame number divisible by 23.
                if (actor.effectX != 0 && frame % 23 == 0) {
                    spawnEffect(bossEffect, 0, actor.x + actor.effectX, actor.y + actor.effectY, actor.direction);
                }
                break;
            case 21:
                if (actor.state == 0) {
                    // Status 40 only loops the idle action; nothing in this method moves it on to
                    // 41.
                    handleMonsterEvent(19, actor.mode + 3);
                    actor.setStatus(40);
                } else if (actor.state == 40) {
                    actor.setAnimation(0);
                } else if (actor.state == 41) {
                    actor.setAnimation(0);
                    if (actor.timer++ > 5) {
                        faceTowardPlayer(actor);
                        actor.setStatus(42);
                    }
                } else if (actor.state == 42) {
                    boolean done = false;
                    if (actor.mode == 0) {
                        if (actor.playActions(new int[]{2, 3})) {
                            done = true;
                        }
                        if (actor.fireFrame != 0) {
                            if (actor.action == 2) {
                                for (int i = 0; i < 2; i++) {
                                    new Sprite();
                                    Sprite shot = createSprite(new short[]{(short) actor.type, (short) actor.direction, 5, (short) (actor.x + actor.fireOffsetX),
                                            (short) (actor.y + actor.fireOffsetY + i * tileHeight), 0});
                                    shot.image = ItemNames.projectileImages[10];
                                    shot.type = 10;
                                    enemyShots.addElement(shot);
                                }
                            } else {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) actor.type, (short) actor.direction, 6, player.x,
                                        (short) (mapRows * tileHeight - tileHeight), 0});
                                shot.image = ItemNames.projectileImages[11];
                                shot.type = 11;
                                enemyShots.addElement(shot);
                            }
                        }
                    } else if (actor.mode == 1 || actor.mode == 2) {
                        // Example: with maxHp 200 the charge is used while hp is above 90 on
                        // difficulty 0, or above 140 otherwise.
                        if (actor.hp > (difficulty == 0 ? actor.maxHp * 45 / 100 : actor.maxHp * 70 / 100)) {
                            actor.setDirection(actor.mode == 1 ? 5 : 2);
                            if (actor.playAction(1, 1, 1)) {
                                done = true;
                            }
                            if (difficulty == 0) {
                                // Only on difficulty 0, guard is 2 for the first third of the
                                // frames; with frameCount 9 that covers frames 0 to 3.
                                actor.guard = actor.frame <= actor.frameCount / 3 ? 2 : 0;
                            }
                            if (actor.fireFrame != 0) {
                                for (int i = 0; i < 3; i++) {
                                    // Spawns three type-10 enemies 30 px apart, already in status
                                    // 40, so they home on the player at heights 18 px apart.
                                    Sprite shot = createEnemy(new short[]{10, (short) actor.direction, 1, (short) (actor.x + actor.fireOffsetX),
                                            (short) (actor.y + actor.fireOffsetY + i * 30), 0});
                                    shot.targetX = player.x;
                                    shot.targetY = (short) (player.y - player.height + i * 18);
                                    shot.setStatus(40);
                                    enemies.addElement(shot);
                                }
                            }
                        } else {
                            faceTowardPlayer(actor);
                            if (actor.playAction(3, 2, difficulty == 0 ? 26 : 18)) {
                                done = true;
                            }
                            if (difficulty == 0) {
                                actor.guard = actor.frame <= actor.frameCount / 3 ? 2 : 0;
                            }
                            if (actor.fireFrame != 0) {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) actor.type, (short) actor.direction, 6, player.x,
                                        (short) (mapRows * tileHeight - tileHeight), 0});
                                shot.image = ItemNames.projectileImages[11];
                                shot.type = 11;
                                enemyShots.addElement(shot);
                            }
                        }
                    }
                    if (done) {
                        handleMonsterEvent(19, actor.mode + 3);
                        actor.setStatus(43);
                        // Below half health mode becomes 1 or 2 here, so the reroll in status 43
                        // uses its lower 20% chance of mode 0.
                        if (actor.hp < actor.maxHp / 2) {
                            actor.mode = (short) (randomInt(10) < 5 ? 1 : 2);
                        }
                    }
                } else if (actor.state == 43 && actor.playAction(0, 2, 6)) {
                    // pick the next attack; below half health the plain attack comes less often
                    if (actor.hp >= actor.maxHp / 2) {
                        int roll = randomInt(10);
                        if (actor.mode == 0) {
                            actor.mode = (byte) (roll < 5 ? 1 : 2);
                        } else {
                            actor.mode = (byte) (roll < 3 ? 0 : 1 + randomInt(2));
                        }
                    } else {
                        int roll = randomInt(10);
                        if (actor.mode == 0) {
                            actor.mode = (byte) (roll < 5 ? 1 : 2);
                        } else {
                            actor.mode = (byte) (roll < 2 ? 0 : 1 + randomInt(2));
                        }
                    }
                    actor.setStatus(0);
                }
                break;
            case 22:
                if (actor.state == 0) {
                    actor.setStatus(1);
                    actor.targetX = (short) (mapCols * tileWidth / 2);
                    actor.targetY = actor.y;
                } else if (actor.state == 1) {
                    boolean arrived = false;
                    if (actor.y > actor.targetY + tileHeight) {
                        shiftSprite(actor, 1, 2 * actor.speed);
                    } else if (actor.y < actor.targetY - tileHeight) {
                        shiftSprite(actor, 6, 2 * actor.speed);
                    } else {
                        actor.y = actor.targetY;
                        // With attNum 0 or less the actor arrives as soon as it is level with
                        // targetY; otherwise it waits more than 5 frames there.
                        if (actor.attNum <= 0 || actor.timer++ > 5) {
                            arrived = true;
                        }
                    }
                    actor.setDirection(directionTo(actor.targetX, actor.x));
                    if (isNear(actor.x, actor.targetX, tileWidth / 2) && arrived) {
                        actor.setStatus(2);
                    }
                } else if (actor.state == 2) {
                    boolean done = false;
                    if (actor.attNum == 0) {
                        if (actor.playAction(2, 1, 1)) {
                            done = true;
                        }
                        if (actor.fireFrame != 0) {
                            // Six shots: the first three go in direction 2 and the rest in
                            // direction 5, with attNum 0, 1, 2 on each side.
                            for (int i = 0; i < 6; i++) {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) actor.type, (short) (i < 3 ? 2 : 5), 7,
                                        (short) (actor.x + actor.fireOffsetX), (short) (actor.y + actor.fireOffsetY), 0});
                                shot.image = ItemNames.projectileImages[12];
                                shot.type = 12;
                                shot.attNum = (byte) (i % 3 == 0 ? 0 : i % 3 == 1 ? 1 : 2);
                                enemyShots.addElement(shot);
                            }
                        }
                    } else if (actor.attNum == 1) {
                        faceTowardPlayer(actor);
                        if (actor.playAction(5, 1, 1)) {
                            done = true;
                            actor.phase = 0;
                        }
                        if (actor.fireFrame != 0) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{(short) actor.type, (short) actor.direction, 8, (short) (actor.x + actor.fireOffsetX),
                                    (short) (actor.y + actor.fireOffsetY), 0});
                            shot.image = ItemNames.projectileImages[13];
                            shot.type = 13;
                            shot.targetX = player.x;
                            enemyShots.addElement(shot);
                        }
                    } else if (actor.attNum == 2) {
                        faceTowardPlayer(actor);
                        if (actor.playAction(3, 1, 1)) {
                            done = true;
                        }
                    }
                    if (done) {
                        actor.setStatus(42);
                        byte lastAttack = actor.attNum;
                        actor.attNum = (byte) randomInt(3);
                        if (actor.attNum == 0) {
                            actor.targetX += actor.direction == 2 ? -2 * tileWidth : 2 * tileWidth;
                            actor.targetY = actor.spawnY;
                            // Repeating attack 0 walks to the new target (status 1); every other
                            // case teleports (status 40).
                            actor.nextStatus = lastAttack == 0 ? 1 : 40;
                        } else if (actor.attNum == 1) {
                            // The target is 6.5 tiles from the player on the map-centre side, on
                            // the bottom row; with 16 px tiles that is 104 px.
                            actor.targetX = (short) (player.x > mapCols * tileWidth / 2 ? player.x - 6 * tileWidth - tileWidth / 2
                                    : player.x + 6 * tileWidth + tileWidth / 2);
                            actor.targetY = (short) (mapRows * tileHeight - tileHeight);
                            actor.nextStatus = 40;
                        } else if (actor.attNum == 2) {
                            actor.targetX = player.x;
                            actor.targetY = (short) (player.y - (player.height << 1) / 3);
                            actor.nextStatus = 40;
                        }
                        // Example: attack 1 waits 18; others wait 12 at or above 70% health and 8
                        // below.
                        actor.delay = (short) (actor.attNum == 1 ? 18 : actor.hp >= actor.maxHp * 70 / 100 ? 12 : 8);
                    }
                } else if (actor.state == 42) {
                    actor.setAnimation(0);
                    // Post-decrement: delay 12 moves on at the fourteenth call.
                    if (actor.delay-- < 0) {
                        if (actor.nextStatus == 40) {
                            spawnEffect(teleportEffect, 1, actor.x, actor.y, 5);
                        }
                        actor.setStatus(actor.nextStatus);
                    }
                } else if (actor.state == 40) {
                    if (activeEffect == null) {
                        if (actor.attNum == 2) {
                            actor.targetX = player.x;
                            actor.targetY = (short) (player.y - (player.height << 1) / 3);
                        }
                        spawnEffect(teleportEffect, 0, actor.targetX, actor.targetY, 5);
                        actor.setStatus(41);
                    } else if (activeEffect.frameTick > 3) {
                        actor.y = -2;
                    } else {
                        actor.setAnimation(0);
                    }
                } else if (actor.state == 41) {
                    if (activeEffect == null) {
                        actor.setStatus(2);
                    } else if (activeEffect.frame >= activeEffect.frameCount / 4) {
                        actor.setAnimation(0);
                        actor.x = actor.targetX;
                        actor.y = actor.targetY;
                        // Above difficulty 0 attack 2 starts as soon as the actor lands, without
                        // waiting for activeEffect to end.
                        if (difficulty != 0 && actor.attNum == 2) {
                            actor.setStatus(2);
                        }
                    }
                } else if (actor.state == 48) {
                    if (actor.playAction(13, 2, 1) && resolveCollisions(player)) {
                        loadText(56 + ItemNames.sceneLines[18][0], 56 + ItemNames.sceneLines[18][1]);
                        actor.setStatus(49);
                        player.setDirection(directionTo(actor.x, player.x));
                    }
                } else if (actor.state == 49) {
                    actor.setAnimation(13);
                    if (!textPending) {
                        actor.setStatus(4);
                    }
                }
                break;
            case 23:
            case 24:
                if (actor.type == 24) {
                    System.out.println("finalen.curStatus000=" + actor.state);
                }
                if (actor.state == 0) {
                    if (actor.playAction(0, 1, 1)) {
                        actor.setStatus(40);
                    }
                } else if (actor.state == 40) {
                    if (actor.phase == 0) {
                        if (actor.playAction(3, 1, 1)) {
                            actor.phase = 1;
                            // x = -100 keeps the actor out of sight until phase 2 places it again.
                            actor.x = -100;
                        }
                    } else if (actor.phase == 1) {
                        // After more than 10 frames hidden, the reappear position is picked with
                        // rolls 0 to 9. 0 and 1 (20%) put the actor 3 tiles from the player toward
                        // the map centre, 6 to 9 (40%) pick a column, and 2 to 5 (40%) put it 5
                        // tiles toward the centre.
                        if (actor.timer++ > 10) {
                            actor.phase = 2;
                            int roll = randomInt(10);
                            if (roll < 2) {
                                actor.x = (short) (player.x < mapCols * tileWidth / 2 ? player.x + 3 * tileWidth : player.x - 3 * tileWidth);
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
                                    actor.x = (short) (tileWidth + column * columnWidth + columnWidth / 2);
                                } while (player.x > tileWidth + column * columnWidth && player.x < tileWidth + column * columnWidth + columnWidth);
                            } else {
                                actor.x = (short) (player.x < mapCols * tileWidth / 2 ? player.x + 5 * tileWidth : player.x - 5 * tileWidth);
                            }
                            faceTowardPlayer(actor);
                        }
                    } else if (actor.phase == 2 && actor.playAction(0, 1, 1)) {
                        actor.attNum = (byte) randomInt(3);
                        actor.setStatus(41);
                    }
                } else if (actor.state == 41) {
                    if (actor.playAction(2, actor.attNum != 0 && actor.attNum != 2 ? 3 : 1, actor.attNum != 0 && actor.attNum != 2 ? 12 : 1)) {
                        actor.phase = 0;
                        actor.delay = 25;
                        actor.setStatus(42);
                    }
                    if (actor.fireFrame != 0) {
                        if (actor.attNum == 0) {
                            // The three shots are 20 px apart vertically and travel opposite to
                            // the actor's facing.
                            for (int i = 0; i < 3; i++) {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) actor.type, (short) oppositeDirection(actor.direction), 4, (short) (actor.x + actor.fireOffsetX),
                                        (short) (actor.y + actor.fireOffsetY + i * 20), 0});
                                shot.image = ItemNames.projectileImages[15];
                                shot.type = 15;
                                enemyShots.addElement(shot);
                            }
                        } else {
                            // attNum 1 fires one shot per fire frame and attNum 2 fires two. The
                            // vertical offset cycles through 0, 18 and 36 px by timer % 3. Because
                            // attNum 2 adds 2 per shot, it visits the offsets in the order 0, 36,
                            // 18.
                            int count = actor.attNum == 1 ? 1 : 2;
                            for (int i = 0; i < count; i++) {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) actor.type, (short) oppositeDirection(actor.direction), 5, (short) (actor.x + actor.fireOffsetX),
                                        (short) (actor.y + actor.fireOffsetY + actor.timer % 3 * 18), 0});
                                shot.image = ItemNames.projectileImages[16];
                                shot.type = 16;
                                enemyShots.addElement(shot);
                                actor.timer += actor.attNum == 1 ? 1 : 2;
                            }
                        }
                    }
                } else if (actor.state == 42) {
                    actor.setAnimation(1);
                    if (actor.timer++ > actor.delay) {
                        actor.setStatus(40);
                        // Below half health the actor leaves the normal loop and starts the form
                        // change in status 43 instead of reappearing.
                        if (actor.hp < actor.maxHp / 2) {
                            actor.phase = 0;
                            actor.setStatus(43);
                        }
                    }
                } else if (actor.state == 43) {
                    if (actor.phase == 0) {
                        if (actor.playAction(6, 1, 1)) {
                            actor.phase = 1;
                        }
                    } else if (actor.phase == 1) {
                        // turn into the second form in the first enemy slot
                        Sprite secondForm = createEnemy(new short[]{24, (short) actor.direction, 0, actor.x, actor.y, 0});
                        secondForm.setStatus(44);
                        enemies.setElementAt(secondForm, 0);
                        return;
                    }
                } else if (actor.state == 44) {
                    actor.setAnimation(0);
                    if (actor.timer++ > 2) {
                        actor.setStatus(45);
                    }
                } else if (actor.state == 45) {
                    // Re-centring moves 8 px per frame, vertical first and then horizontal, each
                    // with a half-tile tolerance; when both are met it goes to 47.
                    actor.setDirection(directionTo(mapCols * tileWidth / 2, actor.x));
                    actor.setAnimation(3);
                    if (!isNear(actor.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                        shiftSprite(actor, actor.y > mapRows * tileHeight / 2 + tileHeight / 2 ? 1 : 6, 8);
                    } else if (!isNear(actor.x, mapCols * tileWidth / 2, tileWidth / 2)) {
                        shiftSprite(actor, actor.direction, 8);
                    } else {
                        actor.setStatus(47);
                    }
                } else if (actor.state == 47) {
                    if (isAtEdge(actor, 2 * tileWidth)) {
                        if (isNear(actor.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                            if (actor.direction == directionTo(player.x, actor.x)) {
                                if (!isNear(actor.x, player.x, 32)) {
                                    // With rolls 0 to 9: 20% swing toward the player (status 50),
                                    // 10% dash (55) and 70% short wait (54).
                                    int roll = randomInt(10);
                                    if (roll < 2) {
                                        actor.originY = actor.y;
                                        actor.originX = actor.x;
                                        actor.targetX = player.x;
                                        actor.targetY = (short) (player.y - (player.height << 1) / 3);
                                        actor.setStatus(50);
                                        faceTowardPlayer(actor);
                                        actor.mode = (short) (directionTo(player.x, actor.x) == 2 ? 358 : 180);
                                    } else if (roll < 3) {
                                        actor.delay = 8;
                                        actor.setStatus(55);
                                    } else {
                                        actor.delay = 3;
                                        actor.setStatus(54);
                                    }
                                } else {
                                    if (randomInt(10) < 3) {
                                        actor.setStatus(49);
                                    } else {
                                        actor.delay = 8;
                                        actor.setStatus(55);
                                    }
                                }
                            } else {
                                actor.setDirection(oppositeDirection(actor.direction));
                            }
                        } else if (actor.direction == directionTo(player.x, actor.x)) {
                            if (!isNear(actor.x, player.x, 32)) {
                                if (randomInt(10) < 1) {
                                    actor.setStatus(51);
                                } else {
                                    actor.y = (short) (mapRows * tileHeight / 2);
                                }
                            } else {
                                int roll = randomInt(10);
                                if (roll < 1) {
                                    actor.setStatus(51);
                                } else if (roll < 2) {
                                    actor.delay = 8;
                                    actor.setStatus(55);
                                } else {
                                    actor.y = (short) (mapRows * tileHeight / 2);
                                }
                            }
                        } else {
                            actor.setDirection(oppositeDirection(actor.direction));
                            actor.y = (short) (mapRows * tileHeight / 2);
                        }
                    } else if (isNear(actor.x, player.x, 31)) {
                        if (isNear(actor.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                            if (actor.direction == directionTo(player.x, actor.x)) {
                                int roll = randomInt(100);
                                if (roll < 10) {
                                    actor.setStatus(59);
                                    actor.originY = actor.y;
                                    actor.originX = actor.x;
                                    actor.targetX = player.x;
                                    actor.targetY = (short) (player.y - player.height - 10);
                                    actor.mode = (short) (directionTo(player.x, actor.x) == 2 ? 358 : 180);
                                    faceTowardPlayer(actor);
                                } else if (roll < 20) {
                                    actor.delay = 8;
                                    actor.setStatus(55);
                                } else {
                                    actor.originX = actor.x;
                                    actor.range = tileWidth;
                                    actor.setStatus(52);
                                }
                            } else {
                                int roll = randomInt(10);
                                if (roll < 6) {
                                    actor.setDirection(oppositeDirection(actor.direction));
                                } else if (roll < 9) {
                                    actor.setStatus(59);
                                    faceTowardPlayer(actor);
                                    actor.originY = actor.y;
                                    actor.originX = actor.x;
                                    actor.targetX = player.x;
                                    actor.targetY = (short) (player.y - player.height - 10);
                                    actor.mode = (short) (directionTo(player.x, actor.x) == 2 ? 358 : 180);
                                } else {
                                    actor.delay = 8;
                                    actor.setStatus(55);
                                }
                            }
                        } else if (actor.direction == directionTo(player.x, actor.x)) {
                            if (player.state != 2 && player.state != 3) {
                                int roll = randomInt(100);
                                if (roll < 5) {
                                    actor.setStatus(51);
                                } else if (roll < 20) {
                                    actor.delay = 8;
                                    actor.setStatus(55);
                                } else {
                                    actor.delay = 4;
                                    actor.setStatus(56);
                                }
                            } else {
                                int roll = randomInt(100);
                                if (roll < 5) {
                                    actor.setStatus(51);
                                } else if (roll < 15) {
                                    actor.delay = 4;
                                    actor.setStatus(57);
                                } else {
                                    actor.delay = 4;
                                    actor.setStatus(56);
                                }
                            }
                        } else {
                            int roll = randomInt(10);
                            if (roll < 4) {
                                actor.setDirection(oppositeDirection(actor.direction));
                                actor.y = (short) (mapRows * tileHeight / 2);
                            } else if (roll < 7) {
                                actor.delay = 8;
                                actor.setStatus(55);
                            } else {
                                actor.setDirection(oppositeDirection(actor.direction));
                                actor.delay = 4;
                                actor.setStatus(56);
                            }
                        }
                    } else if (!isNear(actor.x, player.x, 31) && isNear(actor.x, player.x, 64)
                            && !isNear(actor.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                        int roll = randomInt(100);
                        if (roll < 5) {
                            actor.setDirection(oppositeDirection(actor.direction));
                            actor.y = (short) (mapRows * tileHeight / 2);
                        } else if (roll < 65) {
                            actor.delay = 4;
                            actor.setStatus(57);
                        } else {
                            actor.delay = 2;
                            actor.setStatus(56);
                        }
                    } else if (!isOutsideView(actor)) {
                        System.out.println("huamiannei");
                        actor.setAnimation(3);
                        if (randomInt(10) > 6) {
                            actor.originY = actor.y;
                            actor.originX = actor.x;
                            actor.targetX = player.x;
                            actor.targetY = (short) (player.y - (player.height << 1) / 3);
                            actor.mode = (short) (directionTo(player.x, actor.x) == 2 ? 358 : 180);
                            actor.setStatus(50);
                        } else {
                            actor.delay = 5;
                            actor.setStatus(55);
                        }
                        faceTowardPlayer(actor);
                    } else if (actor.y == mapRows * tileHeight - tileHeight) {
                        if (randomInt(100) < 10) {
                            actor.setStatus(51);
                        } else {
                            actor.delay = 2;
                            actor.setStatus(57);
                        }
                    } else {
                        actor.delay = 2;
                        actor.setStatus(57);
                    }
                } else if (actor.state == 48) {
                    if (player.state != 2 && player.state != 3) {
                        int roll = randomInt(100);
                        if (roll < 5) {
                            actor.setStatus(51);
                        } else if (roll < 10) {
                            actor.setStatus(49);
                        } else if (roll < 10 + actor.hp * 15 / actor.maxHp) {
                            actor.setStatus(59);
                            actor.originY = actor.y;
                            actor.originX = actor.x;
                            actor.targetX = player.x;
                            actor.targetY = (short) (player.y - player.height - 10);
                            actor.mode = (short) (directionTo(player.x, actor.x) == 2 ? 358 : 180);
                            faceTowardPlayer(actor);
                        } else if (roll < 40) {
                            actor.originY = actor.y;
                            actor.originX = actor.x;
                            actor.targetX = player.x;
                            actor.targetY = (short) (player.y - (player.height << 1) / 3);
                            actor.mode = (short) (directionTo(player.x, actor.x) == 2 ? 358 : 180);
                            actor.setStatus(50);
                            faceTowardPlayer(actor);
                        } else if (roll < 70) {
                            actor.delay = 3;
                            actor.setStatus(54);
                        } else {
                            actor.originX = actor.x;
                            actor.range = (short) (2 * tileWidth);
                            actor.setStatus(52);
                        }
                    } else {
                        int roll = randomInt(100);
                        if (roll < 30) {
                            actor.delay = 3;
                            actor.setStatus(54);
                        } else if (roll < 60) {
                            actor.originX = actor.x;
                            actor.range = (short) (2 * tileWidth);
                            actor.setStatus(52);
                        } else if (roll < 60 + (10 + actor.hp * 20 / actor.maxHp)) {
                            actor.setStatus(49);
                        } else {
                            actor.originY = actor.y;
                            actor.originX = actor.x;
                            actor.targetX = player.x;
                            actor.targetY = (short) (player.y - (player.height << 1) / 3);
                            actor.mode = (short) (directionTo(player.x, actor.x) == 2 ? 358 : 180);
                            actor.setStatus(50);
                            faceTowardPlayer(actor);
                        }
                    }
                } else if (actor.state == 49) {
                    faceTowardPlayer(actor);
                    if (actor.playAction(8, 1, 1)) {
                        actor.setStatus(actor.nextStatus);
                    }
                    if (actor.fireFrame != 0) {
                        // a fan of five shots from the screen edge with one random gap
                        int gap = randomInt(5);
                        for (int i = 0; i < 5; i++) {
                            if (i != gap) {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) actor.type, (short) actor.direction, 6,
                                        (short) (actor.direction == 2 ? cameraX + 176 + 35 * (i - 2) - randomInt(2) * 35
                                        : cameraX + 35 * (2 - i) + randomInt(2) * 35), (short) (cameraY + 35 * (i - 2)), 0});
                                shot.image = ItemNames.projectileImages[17];
                                shot.type = 17;
                                enemyShots.addElement(shot);
                            }
                        }
                    }
                } else if (actor.state == 50) {
                    actor.setAnimation(3);
                    // Direction 2 counts the angle down from 358 and direction 5 counts it up from
                    // 180. Both reach 270 at the bottom of the arc, and from there on the actor
                    // dashes in a straight line.
                    if (actor.direction == 2 && actor.mode <= 270 || actor.direction == 5 && actor.mode > 270) {
                        shiftSprite(actor, actor.direction, difficulty == 0 ? actor.speed << 1 : actor.speed * 3);
                        // cameraX + 176 is used as the right edge of the view. Leaving the view on
                        // the side the actor is heading reverses it and starts status 61.
                        if (actor.direction == 5 && actor.x - actor.width > cameraX + 176 || actor.direction == 2 && actor.x + actor.width < cameraX) {
                            actor.setDirection(oppositeDirection(actor.direction));
                            actor.setStatus(61);
                        }
                        if (isAtEdge(actor, 2 * tileWidth)) {
                            if (randomInt(10) < 3) {
                                actor.setDirection(oppositeDirection(actor.direction));
                                actor.setStatus(51);
                            } else {
                                actor.setStatus(57);
                            }
                        }
                    } else {
                        // swing along a circle around the origin, mode is the angle in degrees
                        int radius = Math.abs(actor.originY - actor.targetY);
                        actor.x = (short) ((actor.direction == 2 ? actor.originX - radius : actor.originX + radius) + radius * GfxUtil.cos(actor.mode) / 1000);
                        actor.y = (short) (actor.originY - radius * GfxUtil.sin(actor.mode) / 1000);
                        actor.mode += actor.direction == 2 ? -3 * actor.speed : 3 * actor.speed;
                        // Java's % keeps the sign of the left operand, so mode stays between -360
                        // and 360.
                        actor.mode %= 360;
                    }
                } else if (actor.state == 51) {
                    faceTowardPlayer(actor);
                    // The volley alternates its vertical offset between 0 and 40 px by timer % 2,
                    // but timer only advances when attNum is 0.
                    if (actor.playAction(5, 2, 4)) {
                        actor.setStatus(53);
                    }
                    if (actor.fireFrame != 0) {
                        new Sprite();
                        // Type 23 is set explicitly, so the shots carry the first form's type even
                        // when fired by type 24.
                        Sprite shot = createSprite(new short[]{23, (short) oppositeDirection(actor.direction), 5, (short) (actor.x + actor.fireOffsetX),
                                (short) (actor.y + actor.fireOffsetY + actor.timer % 2 * 40), 0});
                        shot.image = ItemNames.projectileImages[16];
                        shot.type = 16;
                        enemyShots.addElement(shot);
                        if (actor.attNum == 0) {
                            actor.timer++;
                        }
                    }
                } else if (actor.state == 59) {
                    // Status 59 swings only until angle 225 (direction 2) or past 315 (direction
                    // 5), or until it is near an edge. It then slides to targetX and drops.
                    if (actor.direction == 2 && actor.mode <= 225 || actor.direction == 5 && actor.mode > 315 || isAtEdge(actor, 2 * tileWidth)) {
                        actor.setAnimation(3);
                        if (actor.direction == 2 && actor.x > actor.targetX) {
                            shiftSprite(actor, 2, difficulty == 0 ? actor.speed * 3 / 2 : 2 * actor.speed);
                        } else if (actor.direction == 5 && actor.x < actor.targetX) {
                            shiftSprite(actor, 5, difficulty == 0 ? actor.speed * 3 / 2 : 2 * actor.speed);
                        } else {
                            actor.x = actor.targetX;
                            // The drop grows every frame: with timer starting at 0 and speed 4, y
                            // increases by 0, 8, 16, 24 px and so on until checkLandingTile
                            // reports landing.
                            actor.y += 2 * actor.timer++ * actor.speed;
                            if (checkLandingTile(actor)) {
                                if (difficulty == 0) {
                                    actor.setStatus(60);
                                } else {
                                    actor.setStatus(60);
                                    pushCamera();
                                }
                            }
                        }
                    } else {
                        actor.setAnimation(3);
                        int radius = Math.abs(actor.originY - actor.targetY);
                        actor.x = (short) ((actor.direction == 2 ? actor.originX - radius : actor.originX + radius) + radius * GfxUtil.cos(actor.mode) / 1000);
                        actor.y = (short) (actor.originY - radius * GfxUtil.sin(actor.mode) / 1000);
                        if (difficulty == 0) {
                            actor.mode += actor.direction == 2 ? -3 * actor.speed : 3 * actor.speed;
                        } else {
                            actor.mode += actor.direction == 2 ? -4 * actor.speed : 4 * actor.speed;
                        }
                        actor.mode %= 360;
                    }
                }
                // This is a second if chain that runs after the one above. A status chosen earlier
                // in this frame (52, 54 or 55) is therefore carried out in the same frame.
                if (actor.state == 52) {
                    if (Math.abs(actor.originX - actor.x) <= actor.range
                            && GfxUtil.pointInRect(actor.x, actor.y, 2 * tileWidth, 0, mapCols * tileWidth - 4 * tileWidth, mapRows * tileHeight)) {
                        actor.setAnimation(3);
                        shiftSprite(actor, oppositeDirection(actor.direction), 2 * actor.speed);
                    } else {
                        actor.setAnimation(0);
                    }
                } else if (actor.state == 53) {
                    actor.setAnimation(0);
                    if (actor.timer++ < 10) {
                        return;
                    }
                    // setStatus(51) runs first, then state is overwritten with 45, so the
                    // actor goes back to re-centring instead of firing.
                    actor.setStatus(51);
                    actor.state = 45;
                } else if (actor.state == 54) {
                    // Once the delay runs out, status 54 falls through to the shared tail below,
                    // which returns it to 47.
                    if (actor.delay-- > 0) {
                        actor.setAnimation(0);
                        return;
                    }
                } else if (actor.state == 55) {
                    if (actor.delay-- > 0) {
                        actor.setAnimation(3);
                        shiftSprite(actor, actor.direction, 3 * actor.speed);
                    } else {
                        actor.setStatus(51);
                    }
                }
                if (actor.state == 56) {
                    if (isNear(actor.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                        actor.setAnimation(0);
                    } else {
                        actor.setAnimation(3);
                        shiftSprite(actor, actor.y > mapRows * tileHeight / 2 + tileHeight / 2 ? 1 : 6, actor.speed);
                        shiftSprite(actor, oppositeDirection(actor.direction), actor.speed);
                    }
                }
                if (actor.state != 58 && actor.state != 57) {
                    if (actor.state == 60) {
                        actor.setAnimation(0);
                        if (actor.timer++ < 10) {
                            return;
                        }
                        if (difficulty != 0) {
                            popCamera();
                        }
                        actor.setStatus(51);
                        // Same pattern as in status 53: whatever setStatus(51) does is applied,
                        // then the status is forced to 45.
                        actor.state = 45;
                    } else if (actor.state == 61) {
                        actor.setAnimation(3);
                        if (isAtEdge(actor, 2 * tileWidth)) {
                            faceTowardPlayer(actor);
                            actor.setStatus(57);
                            return;
                        }
                        shiftSprite(actor, actor.direction, difficulty == 0 ? actor.speed * 3 : 4 * actor.speed);
                        return;
                    }
                } else if (isNear(actor.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                    actor.setAnimation(0);
                } else {
                    actor.setAnimation(3);
                    shiftSprite(actor, actor.y > mapRows * tileHeight / 2 + tileHeight / 2 ? 1 : 6, 2 * actor.speed);
                    shiftSprite(actor, actor.direction, 2 * actor.speed);
                }
                System.out.println("finalen.state=" + actor.state);
                // Shared tail for statuses 47 to 89. Every second-form move that reaches this
                // point with action 0 drops back to 47, or to 48 when near the vertical centre
                // and close to the player. Being at an edge always forces the 51 volley first.
                if (actor.state >= 47 && actor.state < 90) {
                    if (isAtEdge(actor, 2 * tileWidth) && actor.state != 51) {
                        faceTowardPlayer(actor);
                        actor.setStatus(51);
                        return;
                    }
                    // Statuses 49 to 61, except 54, keep running while an action is still playing
                    // (actionId not 0). They are only sent back to 47 after that.
                    if (actor.state >= 49 && actor.state <= 61 && actor.state != 54 && actor.action != 0) {
                        break;
                    }
                    // The player point used here is 16 px from player.x, shifted left when the
                    // player faces direction 2 and right otherwise. The actor must be within 4
                    // tiles of it to switch to 48.
                    if (isNear(actor.y, mapRows * tileHeight / 2, tileHeight / 2)
                            && isNear(player.x + (player.direction == 2 ? -16 : 16), actor.x, 4 * tileWidth)) {
                        System.out.println("isjichusijichu");
                        if (actor.state >= 49 && actor.state <= 51 || actor.state == 59 || actor.state == 48) {
                            break;
                        }
                        actor.setStatus(48);
                        return;
                    }
                    if (actor.state != 47) {
                        actor.setStatus(47);
                    }
                    break;
                }
                if (actor.state == 90) {
                    if (actor.playAction(10, 1, 1)) {
                        loadText(56 + ItemNames.sceneLines[21][0], 56 + ItemNames.sceneLines[21][1]);
                        actor.setStatus(91);
                        player.setDirection(directionTo(actor.x, player.x));
                        faceTowardPlayer(actor);
                    }
                    break;
                }
                if (actor.state == 91) {
                    actor.holdAction(10);
                    if (!textPending) {
                        actor.setStatus(4);
                    }
                }
                break;
            case 25:
                if (actor.state <= 1) {
                    if (actor.hp >= actor.maxHp * 70 / 100) {
                        if (isNear(actor.x, player.x, 80)) {
                            faceTowardPlayer(actor);
                            actor.setStatus(1);
                            if (Math.abs(actor.x - player.x) > 62) {
                                System.out.println("en.attNum=" + actor.attNum);
                                // attNum comes from randomInt(100). The bands 5-14, 40-49, 60-69
                                // and 80-89 cover 40 of those values and turn a distant approach
                                // into the ranged volley.
                                if (actor.attNum >= 5 && actor.attNum < 15 || actor.attNum >= 40 && actor.attNum < 50
                                        || actor.attNum >= 60 && actor.attNum < 70 || actor.attNum >= 80 && actor.attNum < 90) {
                                    actor.setStatus(40);
                                }
                            }
                            // This runs after the 62 px test, so within 50 px the roll here
                            // replaces any status chosen above. Rolls 0 and 1 give melee mode 1, 2
                            // to 5 give mode 0, and 6 to 9 give the volley.
                            if (isNear(actor.x, player.x, 50)) {
                                int roll = randomInt(10);
                                if (roll < 6) {
                                    actor.setStatus(41);
                                    actor.mode = (byte) (roll < 2 ? 1 : 0);
                                } else {
                                    actor.setStatus(40);
                                }
                            }
                        } else {
                            faceTowardPlayer(actor);
                            actor.setStatus(1);
                        }
                    } else if (actor.state == 0) {
                        faceTowardPlayer(actor);
                        actor.setStatus(44);
                        velocityY = jumpSpeed;
                    } else if (actor.state == 1) {
                        if (actor.nextStatus == 45) {
                            if (isNear(actor.x, actor.direction == 2 ? tileWidth : mapCols * tileWidth - tileWidth, 3 * tileWidth)) {
                                actor.setAnimation(0);
                                faceTowardPlayer(actor);
                                actor.setStatus(46);
                            }
                        } else if (isNear(actor.x, player.x, 68)) {
                            actor.setStatus(40);
                        } else {
                            faceTowardPlayer(actor);
                            actor.setStatus(1);
                        }
                    }
                } else if (actor.state == 40) {
                    if (actor.playAction(11, 2, difficulty == 0 ? 12 : 7)) {
                        actor.setStatus(42);
                        actor.delay = 15;
                    } else if (actor.fireFrame != 0) {
                        // Rolls 0 to 4: 0 and 1 (40%) fire projectileImages[2], 2 and 3 (40%) the
                        // power-17 shot, 4 (20%) projectileImages[19].
                        int roll = randomInt(5);
                        if (roll <= 1) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) actor.direction, 4, (short) (actor.x + actor.fireOffsetX),
                                    (short) (actor.y + actor.fireOffsetY), 22});
                            shot.image = ItemNames.projectileImages[2];
                            shot.type = 2;
                            enemyShots.addElement(shot);
                        } else if (roll <= 3) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) actor.direction, 2, (short) (actor.x + actor.fireOffsetX),
                                    (short) (actor.y + actor.fireOffsetY), 9});
                            shot.image = ItemNames.projectileImages[3];
                            shot.power = 17;
                            shot.type = 3;
                            enemyShots.addElement(shot);
                        } else {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) actor.direction, 0, (short) (actor.x + actor.fireOffsetX),
                                    (short) (actor.y + actor.fireOffsetY), 6});
                            shot.image = ItemNames.projectileImages[19];
                            shot.type = 19;
                            enemyShots.addElement(shot);
                        }
                    }
                    if (difficulty == 0) {
                        actor.guard = actor.frame <= actor.frameCount / 3 ? 2 : 0;
                    }
                } else if (actor.state == 41) {
                    if (actor.timer++ > 8) {
                        if (actor.playAction(actor.mode == 0 ? 8 : 5, 3, 1)) {
                            actor.setStatus(42);
                            actor.delay = 4;
                        }
                        if (difficulty == 0) {
                            actor.guard = actor.frame <= 1 ? 3 : 0;
                        }
                    } else {
                        actor.setAnimation(0);
                    }
                } else if (actor.state == 42) {
                    if (actor.timer == 0) {
                        actor.savedHp = actor.hp;
                    }
                    actor.holdAction(actor.nextStatus == 41 ? 4 : 0);
                    if (actor.timer++ >= actor.delay) {
                        if (actor.hp >= actor.maxHp * 70 / 100) {
                            // hit while waiting: jump away, otherwise start over
                            if (actor.savedHp != actor.hp) {
                                actor.setStatus(43);
                                velocityY = jumpSpeed;
                                turnAround(actor);
                                // If turning away would leave the actor within a tile of an edge,
                                // it turns back and jumps the original way.
                                if (isAtEdge(actor, tileWidth)) {
                                    turnAround(actor);
                                }
                            } else {
                                actor.setStatus(0);
                                actor.attNum = (byte) randomInt(100);
                            }
                        } else {
                            // Below 70% health the actor always jumps toward the map centre in
                            // status 45, with its single rebound re-armed.
                            actor.setDirection(directionTo(mapCols * tileWidth / 2, actor.x));
                            actor.setStatus(45);
                            velocityY = jumpSpeed;
                            rebounded = false;
                        }
                    }
                } else if (actor.state == 43 || actor.state == 44 || actor.state == 45) {
                    // jump: rise while the vertical speed is positive, then fall until landing
                    if (!checkHit(actor, true, actor.direction) && !isAtMapEdge(actor)) {
                        shiftSprite(actor, actor.direction, 3 * actor.speed / 2);
                    }
                    if (velocityY > 0) {
                        actor.holdAction(2);
                        if (actor.state == 45 && !rebounded && velocityY == gravity) {
                            rebounded = true;
                            velocityY = (byte) (jumpSpeed - gravity);
                            actor.setAnimation(2);
                        }
                    } else {
                        actor.holdAction(3);
                        if (hasFloorAhead(actor, actor.direction)) {
                            if (actor.state == 43) {
                                actor.setStatus(0);
                            } else if (actor.state == 44) {
                                actor.setStatus(1);
                            } else if (actor.state == 45) {
                                actor.setStatus(1);
                            }
                            actor.attNum = (byte) randomInt(100);
                            return;
                        }
                    }
                    // Caps the fall speed at jumpSpeed, so a long fall never moves more than
                    // jumpSpeed px per frame.
                    if (velocityY < -jumpSpeed) {
                        velocityY = (byte) -jumpSpeed;
                    }
                    actor.y -= velocityY;
                    velocityY -= gravity;
                } else if (actor.state == 46) {
                    actor.setAnimation(0);
                    // Within 85 px a roll of 7 or more (30%) leads to melee, but only inside 68
                    // px; otherwise the actor stays in 46. Any other case starts the ranged volley
                    // with mode 1 (70%) or 2 (30%).
                    if (isNear(actor.x, player.x, 5 * tileWidth)) {
                        if (Math.abs(actor.x - player.x) <= 85 && randomInt(10) >= 7) {
                            if (isNear(actor.x, player.x, 68)) {
                                actor.setStatus(41);
                            }
                        } else {
                            actor.setStatus(47);
                            actor.mode = (byte) (randomInt(10) < 7 ? 1 : 2);
                        }
                    }
                } else if (actor.state == 47) {
                    if (actor.playAction(11, actor.mode, 8)) {
                        actor.setStatus(42);
                        actor.delay = 5;
                    } else if (actor.fireFrame != 0) {
                        if (randomInt(10) >= 6) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) actor.direction, 2, (short) (actor.x + actor.fireOffsetX),
                                    (short) (actor.y + actor.fireOffsetY), 9});
                            shot.image = ItemNames.projectileImages[3];
                            shot.power = 17;
                            shot.type = 3;
                            enemyShots.addElement(shot);
                        } else {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) actor.direction, 0, (short) (actor.x + actor.fireOffsetX),
                                    (short) (actor.y + actor.fireOffsetY), 6});
                            shot.image = ItemNames.projectileImages[19];
                            shot.type = 19;
                            enemyShots.addElement(shot);
                        }
                    }
                } else if (actor.state == 48) {
                    if (hasFloorAhead(actor, actor.direction)) {
                        actor.setAnimation(17);
                        loadText(56 + ItemNames.sceneLines[16][0], 56 + ItemNames.sceneLines[16][1]);
                        actor.setStatus(49);
                        player.setDirection(directionTo(actor.x, player.x));
                        faceTowardPlayer(actor);
                    } else {
                        actor.holdAction(3);
                        actor.y -= velocityY;
                        velocityY -= gravity;
                    }
                } else if (actor.state == 49) {
                    actor.holdAction(15);
                    if (!textPending) {
                        // After the dialogue ends this type goes to status 13, not 4.
                        actor.setStatus(13);
                    }
                }
                break;
            default:
                break;
        }
    }













    /**
     * Probes one step ahead of the enemy in direction dir (2 steps left, any other value right).
     * It checks the landing tile there and falls back to resolveCollisions at the enemy's real
     * position.
     */
    private boolean hasFloorAhead(Sprite enemy, int dir) {
        boolean floorFound = false;
        // The sprite is shifted temporarily by halfWidth + gap + 6, e.g. halfWidth 8 and gap 2
        // give a probe 16 px ahead.
        enemy.x += (dir == 2) ? -enemy.halfWidth - enemy.gap - 6 : enemy.halfWidth + enemy.gap + 6;
        if (checkLandingTile(enemy)) floorFound = true;
        // The exact reverse of the shift above, done before the early return so the probe never
        // leaves the sprite moved.
        enemy.x -= (dir == 2) ? -enemy.halfWidth - enemy.gap - 6 : enemy.halfWidth + enemy.gap + 6;
        if (floorFound) return true;
        if (resolveCollisions(enemy)) floorFound = true;
        return floorFound;
    }

    private boolean handleContact(Sprite a) {
        long key2 = decodeString(strings[0x9]) - keyOffset;
        if (check9 != key2) return false;
        if (touchesPlayer(a)) {
            // Kind 20 deals a third of its damage with integer division, so 10 becomes 3 and 2
            // becomes 0.
            int dmg = (a.kind == 20) ? a.damage / 3 : a.damage;
            // Knockback direction comes from the contact's x relative to the player.
            hurtPlayer(dmg, player.lane, directionTo(a.x, player.x), true);
            return true;
        }
        return false;
    }

    private static boolean isNear(int a, int b, int range) {
        return Math.abs(a - b) <= range;
    }

    /**
     * Only the side the sprite faces is tested (2 left, 5 right); mapCols * tileWidth is the map
     * width in pixels.
     */
    private boolean isAtEdge(Sprite sprite, int margin) {
        if (sprite.direction == 2 && sprite.x - sprite.halfWidth <= margin) return true;
        if (sprite.direction == 5 && sprite.x + sprite.halfWidth >= mapCols * tileWidth - margin) return true;
        return false;
    }

    /**
     * The patrol limit is 88 px either side of anchorX, clamped to the map, so an anchorX of 40
     * gives a left limit of 0.
     */
    private boolean isAtPatrolEdge(Sprite sprite) {
        if (sprite.direction == 2 && sprite.x - sprite.halfWidth <= Math.max(0, sprite.anchorX - 88)) return true;
        if (sprite.direction == 5 && sprite.x + sprite.halfWidth >= Math.min(mapCols * tileWidth, sprite.anchorX + 88)) return true;
        return false;
    }

    /**
     * 176 is the view width. The result is true once the facing edge reaches or passes the
     * matching screen edge.
     */
    private static boolean isAtViewEdge(Sprite sprite) {
        if (sprite.direction == 2 && sprite.x - sprite.halfWidth <= cameraX) return true;
        if (sprite.direction == 5 && sprite.x + sprite.halfWidth >= cameraX + 176) return true;
        return false;
    }

    private boolean isAtMapEdge(Sprite sprite) {
        if (sprite.direction == 2 && sprite.x - sprite.halfWidth <= 0) return true;
        if (sprite.direction == 5 && sprite.x + sprite.halfWidth >= mapCols * tileWidth) return true;
        return false;
    }

    /**
     * A sprite that only touches a screen edge already counts as outside.
     */
    private static boolean isOutsideView(Sprite sprite) {
        return sprite.x + sprite.halfWidth <= cameraX || sprite.x - sprite.halfWidth >= cameraX + 176;
    }

    /**
     * y is the sprite's bottom. The visible height is 220 - 44 = 176, so with cameraY at 0 a top
     * at 176 or below counts as outside.
     */
    private static boolean isOutsideViewVertical(Sprite sprite) {
        return sprite.y <= cameraY || sprite.y - sprite.height >= cameraY + 220 - 44;
    }

    /**
     * True when the sprite reaches or crosses either map border, whatever way it faces.
     */
    private boolean isAtMapBorder(Sprite sprite) {
        return sprite.x - sprite.halfWidth <= 0 || sprite.x + sprite.halfWidth >= mapCols * tileWidth;
    }

    private void faceTowardPlayer(Sprite sprite) {
        sprite.setDirection(directionTo(player.x, sprite.x));
    }

    /**
     * Equal x values give 2.
     */
    private static byte directionTo(int towardX, int fromX) {
        return (byte) (towardX <= fromX ? 2 : 5);
    }

    private static void turnAround(Sprite sprite) {
        sprite.setDirection(sprite.direction == 2 ? 5 : 2);
    }

    private static byte oppositeDirection(int d) {
        return (byte) (d == 2 ? 5 : 2);
    }

    /**
     * Argument order matters: this uses the player's box against a's hit area, and touchesPlayer
     * does the reverse.
     */
    private boolean overlapsPlayer(Sprite sprite) {
        return intersects(player, sprite);
    }

    private boolean touchesPlayer(Sprite sprite) {
        return intersects(sprite, player);
    }

    /**
     * A zero width or height on either rectangle turns the test off.
     */
    private static boolean intersects(Sprite a, Sprite b) {
        int ax1 = a.x + a.attackX;
        int ay1 = a.y + a.attackY;
        int aw = a.attackW;
        int ah = a.attackH;
        int bx1 = b.x + b.hitX;
        int by1 = b.y + b.hitY;
        int bw = b.hitWidth;
        int bh = b.hitHeight;
        return aw != 0 && ah != 0 && bw != 0 && bh != 0
                && GfxUtil.rectsOverlap(ax1, ay1, aw, ah, bx1, by1, bw, bh);
    }

    /**
     * Null for a missing list, an empty list or an index past the end; a negative index is not
     * guarded.
     */
    private Sprite entityAt(int index) {
        return entities == null || entities.size() <= 0 || index >= entities.size() ? null
                : (Sprite) entities.elementAt(index);
    }

    /**
     * Triggers run only while no scene is active. Each scenePlayed entry left at 0 lets its scene start.
     */
    private void checkTriggers() {
        if (cgId >= 0) return;
        switch (currentArea) {
            case 0 -> {
                if (enemies != null && enemies.size() < enemySpawns.length && scenePlayed[0] == 0) setupScene(0);
                if (scenePlayed[11] == 0) setupScene(11);
            }
            case 1 -> { if (scenePlayed[1] == 0) setupScene(1); }
            case 2 -> { if (scenePlayed[2] == 0) setupScene(2); }
            case 7 -> {
                if (scenePlayed[3] == 0 && enemies != null && enemies.size() == 0 && resolveCollisions(player)) setupScene(3);
            }
            case 12 -> {
                // Within 1.5 tiles of column 12's centre and standing exactly on row 23. With
                // tileWidth 16 that is x from 176 to 224.
                if (!hasSlide && scenePlayed[7] == 0 &&
                    isNear(player.x, 12 * tileWidth + tileWidth / 2, tileWidth + tileWidth / 2) &&
                    player.y == 23 * tileHeight)
                    setupScene(7);
            }
            case 18 -> { if (scenePlayed[4] == 0) setupScene(4); }
            case 24 -> { if (scenePlayed[5] == 0) setupScene(5); }
            case 36 -> {
                if (!hasSlide && scenePlayed[12] == 0 &&
                    isNear(player.x, 5 * tileWidth + tileWidth / 2, tileWidth + tileWidth / 2) &&
                    player.y == 39 * tileHeight)
                    setupScene(12);
            }
            case 41 -> {
                if (scenePlayed[8] == 0) setupScene(8);
                if (scenePlayed[9] == 0 && enemies.size() == 0 && (player.state == 0 || player.state == 1) &&
                    resolveCollisions(player))
                    setupScene(9);
            }
            case 17 -> {
                if (!hasDoubleJump && scenePlayed[13] == 0 &&
                    isNear(player.x, 7 * tileWidth, tileWidth) &&
                    player.y == 9 * tileHeight)
                    setupScene(13);
            }
            case 32 -> { if (scenePlayed[15] == 0) setupScene(15); }
            // One case serves four values of currentArea, and each inner test repeats the currentArea check to
            // pick its own flag, columns and row.
            case 4, 6, 8, 37 -> {
                // Hints appear only on difficulty 0, with slot 1 held and the player in state 0.
                // Each one covers two tile columns on one row.
                if (difficulty == 0 && hasSlotItem(1) && player.state == 0) {
                    if (scenePlayed[16] == 0 && currentArea == 8 && (player.x / tileWidth == 8 || player.x / tileWidth == 9) &&
                        player.y / tileHeight == 14) setupScene(16);
                    if (scenePlayed[17] == 0 && currentArea == 6 && (player.x / tileWidth == 12 || player.x / tileWidth == 13) &&
                        player.y / tileHeight == 23) setupScene(17);
                    if (scenePlayed[18] == 0 && currentArea == 4 && (player.x / tileWidth == 17 || player.x / tileWidth == 18) &&
                        player.y / tileHeight == 5) setupScene(18);
                    if (scenePlayed[19] == 0 && currentArea == 37 && (player.x / tileWidth == 24 || player.x / tileWidth == 25) &&
                        player.y / tileHeight == 23) setupScene(19);
                }
            }
            // Scenes 10 and 6 set their flags here so each fires only once.
            case 49 -> {
                if (enemies.size() > 0) {
                    Sprite enemy = (Sprite) enemies.elementAt(0);
                    if (scenePlayed[10] == 0 && enemy.state > 0) {
                        setupScene(10);
                        scenePlayed[10] = 1;
                    } else if (enemy.state == 0) {
                        player.setPhase(0);
                        direction = -1;
                    }
                } else if (scenePlayed[6] == 0) {
                    setupScene(6);
                    scenePlayed[6] = 1;
                }
            }
        }
    }

    /**
     * Key states and camera offsets are cleared before the scene is built. cgId is set last, so it
     * also blocks triggers for ids with no case here.
     */
    private void setupScene(int id) {
        cameraMode = 0;
        resetKeyStates();
        sceneStep = 0;
        sceneTimer = 0;
        switch (id) {
            case 0 -> {
                loadText(56 + ItemNames.sceneLines[0][0], 56 + ItemNames.sceneLines[0][1]);
            }
            case 3 -> {
                // Two tiles past the map's right edge. The short cast wraps if the sum exceeds
                // 32767.
                short doorX = (short) (mapCols * tileWidth + 2 * tileWidth);
                short doorY = (short) (7 * tileHeight);
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, doorX, doorY, 6});
                entities.addElement(door);
                loadText(56 + ItemNames.sceneLines[6][0], 56 + ItemNames.sceneLines[6][1]);
            }
            case 2 -> {
                short doorX = (short) (4 * tileWidth);
                short doorY = (short) (7 * tileHeight);
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, doorX, doorY, 6});
                entities.addElement(door);
            }
            case 7, 12 -> {
                setPageText(new String[]{"0 \u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0443\u0437\u043a\u0438\u0439 \u043f\u0440\u043e\u0445\u043e\u0434, \u044f \u043d\u0435 \u043c\u043e\u0433\u0443 \u0437\u0434\u0435\u0441\u044c \u043f\u0440\u043e\u0439\u0442\u0438."});
            }
            case 1 -> {
                direction = -1;
                player.setDirection(5);
                short bossX = (short) (5 * tileWidth);
                short bossY = (short) (5 * tileHeight);
                loadAnimation(22);
                Sprite farDoor = createSprite(new short[]{22, 2, 0, bossX, -2, 4});
                farDoor.moveTo(bossX, -2);
                entities.addElement(farDoor);
                short doorX = (short) (mapCols * tileWidth + 2 * tileWidth);
                short doorY = (short) (7 * tileHeight);
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, doorX, doorY, 6});
                entities.addElement(door);
                teleportEffect.moveTo(bossX, bossY);
                entities.addElement(teleportEffect);
            }
            case 5 -> {
                Sprite enemy = (Sprite) enemies.elementAt(0);
                Object info = createSprite(new short[]{25, 2, 0, enemy.x, enemy.y, 4});
                entities.addElement(info);
            }
            case 6 -> {
                short doorX = (short) (mapCols * tileWidth + 2 * tileWidth);
                short doorY = (short) (7 * tileHeight);
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, doorX, doorY, 6});
                entities.addElement(door);
            }
            case 4 -> {
                direction = -1;
                player.setDirection(5);
                short doorX = (short) (8 * tileWidth);
                short doorY = (short) (7 * tileHeight);
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, doorX, doorY, 6});
                entities.addElement(door);
                loadAnimation(22);
                Sprite farDoor = createSprite(new short[]{22, 2, 0, (short) (10 * tileWidth), (short) (5 * tileHeight), 4});
                entities.addElement(farDoor);
                teleportEffect.moveTo(doorX, -1);
                entities.addElement(teleportEffect);
            }
            case 8 -> {
                Sprite enemy = (Sprite) enemies.elementAt(0);
                Sprite warp = createSprite(new short[]{22, 2, 0, enemy.x, -2, 4});
                entities.addElement(warp);
                teleportEffect.moveTo(enemy.x, enemy.y);
                teleportEffect.setMode(0);
                entities.addElement(teleportEffect);
            }
            case 9 -> {
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, -1, -1, 6});
                entities.addElement(door);
                teleportEffect.moveTo(-1, -1);
                teleportEffect.setMode(0);
                entities.addElement(teleportEffect);
            }
            case 10 -> {
                Sprite enemy = (Sprite) enemies.elementAt(0);
                Sprite sword = createSprite(new short[]{23, 5, 0, enemy.x, enemy.y, 4});
                entities.addElement(sword);
            }
            case 13 -> setPageText(new String[]{"0 \u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0432\u044b\u0441\u043e\u043a\u0430\u044f \u0441\u0442\u0435\u043d\u0430, \u044f \u043d\u0435 \u043c\u043e\u0433\u0443 \u0435\u0451 \u043f\u0440\u0435\u043e\u0434\u043e\u043b\u0435\u0442\u044c."});
            case 14 -> setPageText(new String[]{"0 \u0427\u0442\u043e \u044d\u0442\u043e \u0442\u0430\u043c \u0431\u043b\u0435\u0441\u0442\u0438\u0442? "});
        }
        cgId = id;
    }

    /**
     * Every entity's kind is unloaded, the teleportEffect included once it has been added, before the list
     * is emptied. Resetting cgId to -1 lets checkTriggers run again.
     */
    private void clearScene(int id) {
        switch (id) {
            case 2 -> setPageText(new String[]{"1 \u041d\u0430\u0436\u043c\u0438 \u043f\u0440\u0430\u0432\u044b\u0439 \u0441\u043e\u0444\u0442, \u0437\u0430\u0442\u0435\u043c 0 \u0434\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044f. \u0414\u043b\u044f \u0438\u0437\u0443\u0447\u0435\u043d\u0438\u044f \u043a\u0430\u0440\u0442\u044b \u043d\u0430\u0436\u043c\u0438 0 \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u0438\u0433\u0440\u044b. "});
        }
        if (entities != null && entities.size() > 0) {
            Sprite entity = null;
            for (int i = 0; i < entities.size(); i++) {
                entity = (Sprite) entities.elementAt(i);
                unloadAnimation(entity.kind);
            }
            entities.removeAllElements();
        }
        cgId = -1;
        sceneStep = 0;
        sceneTimer = 0;
    }



   // Runs one tick of the active cutscene; sceneStep holds the cutscene's current step.
   private void updateScene() {
      // A negative cgId means no cutscene is running.
      if (this.cgId < 0) {
         return;
      } else {
         boolean done = false;
         switch (this.cgId) {
            case 0:
            case 7:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
               if (this.cgId == 14) {
                  // Scene 14 re-aims the camera on every tick, textPending or not.
                  this.setCameraTarget(1 * this.tileWidth + this.tileWidth / 2, 15 * this.tileHeight, this.tileWidth / 2, this.tileHeight / 2);
               }

               if (!this.textPending) {
                  done = true;
                  if (this.cgId == 14) {
                     this.resetScroll();
                  } else if (this.cgId >= 16) {
                     // Scenes 16 and above schedule the follow effect with animation 12 as they
                     // finish.
                     this.showHint(new int[]{KEY_POUND}, 12);
                  }
               }
               break;
            case 1:
               this.direction = -1;
               this.player.setDirection(5);
               if (this.sceneStep == 0) {
                  this.entityAt(0).setAnimation(0);
                  // The player keeps walking until x reaches two tiles and stage is at most 1.
                  // Only then do the entity moves run.
                  if (this.player.x >= 2 * this.tileWidth && this.player.state <= 1) {
                     this.player.setStatus(0);
                     this.direction = -1;
                     if (this.entityAt(2).playAction(0, 1, 1)) {
                        // Setting y to -2 parks an entity above the map once its part in the
                        // scene is done.
                        this.entityAt(2).y = -2;
                        this.sceneStep = 1;
                        this.loadText(56 + ItemNames.sceneLines[1][0], 56 + ItemNames.sceneLines[1][1]);
                     } else if (this.entityAt(2).progress >= (this.entityAt(2).span << 1) / 3) {
                        this.entityAt(0).moveTo(this.entityAt(2).x, this.entityAt(2).y);
                     }
                  } else {
                     this.player.setStatus(1);
                  }
               } else if (this.sceneStep == 1) {
                  this.entityAt(0).setAnimation(0);
                  if (!this.textPending) {
                     this.entityAt(2).moveTo(this.entityAt(0).x, this.entityAt(0).y);
                     this.setCameraTarget(this.entityAt(0).x, this.entityAt(0).y, 6, 6);
                     // More than 3 bounces parks entity 0 as well.
                     if (this.entityAt(2).bounces > 3) {
                        this.entityAt(0).y = -2;
                     }

                     if (this.entityAt(2).playAction(1, 1, 1)) {
                        this.entityAt(2).y = -2;
                        this.resetScroll();
                        this.sceneStep = 2;
                     }
                  }
               } else if (this.sceneStep == 2) {
                  this.loadText(56 + ItemNames.sceneLines[2][0], 56 + ItemNames.sceneLines[2][1]);
                  this.sceneStep = 3;
               } else if (this.sceneStep == 3) {
                  if (!this.textPending) {
                     this.sceneStep = 4;
                  }
               } else if (this.sceneStep == 4) {
                  this.entityAt(1).setAnimation(1);
                  this.setCameraTarget(this.entityAt(1).x, this.entityAt(1).y, 6, 6);
                  this.shiftSprite(this.entityAt(1), 2, this.entityAt(1).speed);
                  // This step exits once entity 1 is left of two thirds of the map width in
                  // pixels. With 30 columns of 16 px, that is 960 / 3 = 320.
                  if (this.entityAt(1).x < (this.mapCols * this.tileWidth << 1) / 3) {
                     this.resetScroll();
                     this.entityAt(1).setAnimation(0);
                     this.loadText(56 + ItemNames.sceneLines[3][0], 56 + ItemNames.sceneLines[3][1]);
                     this.sceneStep = 5;
                  }
               } else if (this.sceneStep == 5) {
                  if (!this.textPending) {
                     this.entityAt(1).setAnimation(1);
                     this.entityAt(1).setDirection(5);
                     this.setCameraTarget(this.entityAt(1).x, this.entityAt(1).y, 6, 6);
                     this.shiftSprite(this.entityAt(1), 5, this.entityAt(1).speed);
                     // The entity keeps walking until it is a full tile past the right edge of the
                     // map.
                     if (this.entityAt(1).x > this.mapCols * this.tileWidth + this.tileWidth) {
                        this.resetScroll();
                        this.sceneStep = 6;
                        done = true;
                     }
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               }
               break;
            case 2:
               if (this.sceneStep == 0) {
                  this.entityAt(0).setAnimation(0);
                  this.entityAt(0).setDirection(2);
                  this.loadText(56 + ItemNames.sceneLines[4][0], 56 + ItemNames.sceneLines[4][1]);
                  this.sceneStep = 1;
               } else if (this.sceneStep == 1) {
                  if (!this.textPending) {
                     this.entityAt(0).setAnimation(1);
                     this.entityAt(0).setDirection(5);
                     this.shiftSprite(this.entityAt(0), 5, this.entityAt(0).speed);
                     // 176 is the view width used throughout, so this waits until the sprite is
                     // one tile beyond the right edge of the view.
                     if (this.entityAt(0).x > cameraX + 176 + this.tileWidth) {
                        this.sceneStep = 2;
                        done = true;
                     }
                  } else {
                     this.entityAt(0).setAnimation(0);
                  }
               }
               break;
            case 3:
               short centerX = (short)(this.mapCols * this.tileWidth / 2);
               short stopX = (short)(centerX + 2 * this.tileWidth);
               if (this.sceneStep == 0) {
                  if (!this.textPending) {
                     if (!this.isNear(this.player.x, centerX, 5)) {
                        this.player.setDirection(directionTo(centerX, this.player.x));
                        this.player.setStatus(1);
                     } else {
                        this.player.setDirection(5);
                        this.sceneStep = 1;
                        this.player.setStatus(0);
                     }
                  }
               } else if (this.sceneStep == 1) {
                  this.entityAt(0).setAnimation(1);
                  this.entityAt(0).setDirection(2);
                  this.shiftSprite(this.entityAt(0), 2, this.entityAt(0).speed);
                  if (this.entityAt(0).x < stopX) {
                     this.loadText(56 + ItemNames.sceneLines[7][0], 56 + ItemNames.sceneLines[7][1]);
                     this.sceneStep = 2;
                  }
               } else if (this.sceneStep == 2) {
                  if (!this.textPending) {
                     this.entityAt(0).setAnimation(1);
                     this.entityAt(0).setDirection(5);
                     this.shiftSprite(this.entityAt(0), 5, this.entityAt(0).speed);
                     if (this.entityAt(0).x > cameraX + 176 + this.tileWidth) {
                        this.sceneStep = 3;
                        done = true;
                     }
                  } else {
                     this.entityAt(0).setAnimation(0);
                  }
               }
               break;
            case 4:
               this.direction = -1;
               if (this.sceneStep == 0) {
                  this.entityAt(0).setDirection(5);
                  this.entityAt(0).setAnimation(0);
                  this.entityAt(1).setAnimation(0);
                  this.player.setDirection(5);
                  this.player.setStatus(0);
                  this.direction = -1;
                  this.setCameraTarget(this.entityAt(0).x, this.entityAt(0).y, 8, 0);
                  // sceneTimer doubles as a tick counter here, and the post-increment compares the
                  // old value. Starting from 0 with posX 240, the limit is 20 and the step
                  // advances on the 22nd tick.
                  if (this.sceneTimer++ > this.entityAt(0).x / 12) {
                     this.loadText(56 + ItemNames.sceneLines[8][0], 56 + ItemNames.sceneLines[8][1]);
                     this.sceneStep = 1;
                     this.sceneTimer = 0;
                  }
               } else if (this.sceneStep == 1) {
                  this.player.setStatus(0);
                  this.setCameraTarget(this.entityAt(0).x, this.entityAt(0).y, 6, 0);
                  this.entityAt(0).setAnimation(0);
                  this.entityAt(1).setAnimation(0);
                  if (!this.textPending) {
                     this.entityAt(2).moveTo(this.entityAt(0).x, this.entityAt(0).y);
                     this.entityAt(2).setAnimation(0);
                     // This counts only unpaused ticks. Starting from 0, the step advances on the
                     // 10th one.
                     if (this.sceneTimer++ > 8) {
                        this.loadText(56 + ItemNames.sceneLines[9][0], 56 + ItemNames.sceneLines[9][1]);
                        this.sceneStep = 2;
                        this.sceneTimer = 0;
                     }
                  }
               } else if (this.sceneStep == 2) {
                  this.entityAt(0).setAnimation(0);
                  this.entityAt(1).setAnimation(0);
                  this.entityAt(2).moveTo(this.entityAt(0).x, this.entityAt(0).y);
                  this.entityAt(2).setAnimation(0);
                  if (!this.textPending) {
                     this.resetScroll();
                     if (!this.isNear(this.player.x, 6 * this.tileWidth + this.tileWidth / 2, 6)) {
                        this.player.setDirection(5);
                        this.player.setStatus(1);
                     } else {
                        this.player.setDirection(5);
                        this.player.setStatus(0);
                        this.direction = -1;
                        this.loadText(56 + ItemNames.sceneLines[10][0], 56 + ItemNames.sceneLines[10][1]);
                        this.sceneStep = -1;
                        this.sceneTimer = 0;
                     }
                  } else {
                     this.player.setStatus(0);
                  }
               } else if (this.sceneStep == -1) {
                  this.player.setStatus(0);
                  this.entityAt(1).setAnimation(0);
                  this.entityAt(2).moveTo(this.entityAt(0).x, this.entityAt(0).y);
                  if (!this.textPending) {
                     if (this.entityAt(2).bounces > 3) {
                        this.entityAt(0).y = -2;
                     }

                     if (this.entityAt(2).playAction(1, 1, 1)) {
                        this.entityAt(2).y = -2;
                        this.sceneStep = -2;
                        this.loadText(56 + ItemNames.sceneLines[11][0], 56 + ItemNames.sceneLines[11][1]);
                     }
                  } else {
                     this.entityAt(2).setAnimation(0);
                  }

                  this.entityAt(0).setAnimation(0);
               } else if (this.sceneStep == -2) {
                  this.player.setStatus(0);
                  this.entityAt(1).setAnimation(0);
                  if (!this.textPending) {
                     if (this.hasSlotItem(3)) {
                        this.sceneStep = 3;
                        this.entityAt(2).moveTo(this.entityAt(1).x, this.entityAt(1).y);
                     } else {
                        this.sceneStep = 5;
                     }
                  }
               } else if (this.sceneStep == 3) {
                  if (!this.textPending) {
                     this.entityAt(1).setAnimation(1);
                     if (this.entityAt(2).bounces > 3) {
                        this.entityAt(1).y = -2;
                     }

                     if (this.entityAt(2).playAction(1, 1, 1)) {
                        this.entityAt(2).y = -2;
                        this.sceneStep = 4;
                        this.loadText(56 + ItemNames.sceneLines[12][0], 56 + ItemNames.sceneLines[12][1]);
                     }
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               } else if (this.sceneStep == 4) {
                  // Finishing here leaves sceneStep at 5, the same step the no-slot path reaches
                  // from -2.
                  if (!this.textPending) {
                     this.sceneStep = 5;
                     done = true;
                  }
               } else if (this.sceneStep == 5) {
                  if (!this.textPending) {
                     this.sceneStep = 6;
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               } else if (this.sceneStep == 6) {
                  if (!this.textPending) {
                     this.spawnEffect(this.teleportEffect, 1, this.player.x, this.player.y, 5);
                     this.player.setStatus(16);
                     this.teleportIndex = 0;
                     this.askTeleport = false;
                     this.sceneStep = 7;
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               } else if (this.sceneStep == 7) {
                  // The scene ends only once activeEffect is null. Until then, entity 1 is held in
                  // animation 0.
                  if (this.activeEffect == null) {
                     done = true;
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               }
               break;
            case 5:
               this.entityAt(0).setAnimation(0);
               short triggerX = (short)(5 * this.tileWidth);
               if (this.sceneStep == 0) {
                  this.player.setDirection(5);
                  this.player.setStatus(1);
                  if (this.player.x > triggerX) {
                     this.sceneStep = 1;
                     this.loadText(56 + ItemNames.sceneLines[15][0], 56 + ItemNames.sceneLines[15][1]);
                  }
               } else if (this.sceneStep == 1) {
                  if (!this.textPending) {
                     this.sceneStep = 2;
                     ((Sprite)this.enemies.elementAt(0)).setStatus(42);
                     ((Sprite)this.enemies.elementAt(0)).timeLeft = 15;
                     this.entities.removeAllElements();
                     done = true;
                  } else {
                     this.player.setStatus(0);
                  }
               }
               break;
            case 6:
               if (this.sceneStep == 0) {
                  this.sceneStep = 1;
               } else if (this.sceneStep == 1) {
                  this.entityAt(0).setAnimation(1);
                  this.entityAt(0).setDirection(2);
                  this.shiftSprite(this.entityAt(0), 2, this.entityAt(0).speed);
                  short targetX;
                  // The stop point is three tiles to the player's right. If that would land inside
                  // the last tile of the map, it is three tiles to the left instead.
                  if (this.player.x < this.mapCols * this.tileWidth / 2) {
                     targetX = (short)(this.player.x + 3 * this.tileWidth);
                  } else if (this.player.x + 3 * this.tileWidth < this.mapCols * this.tileWidth - this.tileWidth) {
                     targetX = (short)(this.player.x + 3 * this.tileWidth);
                  } else {
                     targetX = (short)(this.player.x - 3 * this.tileWidth);
                  }

                  if (this.entityAt(0).x < targetX) {
                     this.loadText(56 + ItemNames.sceneLines[22][0], 56 + ItemNames.sceneLines[22][1]);
                     this.sceneStep = 2;
                     this.player.setDirection(directionTo(this.entityAt(0).x, this.player.x));
                     this.entityAt(0).setDirection(directionTo(this.player.x, this.entityAt(0).x));
                  }
               } else if (this.sceneStep == 2) {
                  if (!this.textPending) {
                     this.entityAt(0).setAnimation(1);
                     this.entityAt(0).setDirection(5);
                     this.shiftSprite(this.entityAt(0), 5, this.entityAt(0).speed);
                     this.player.setStatus(1);
                     this.player.speed = this.entityAt(0).speed;
                     this.player.setDirection(5);
                     if (this.player.x > this.mapCols * this.tileWidth) {
                        // The player is moved one tile past the right edge and below the last map
                        // row.
                        this.player.x = (short)(this.mapCols * this.tileWidth + this.tileWidth);
                        this.player.y = (short)(this.mapRows * this.tileHeight + 5 * this.tileWidth);
                        if (this.entityAt(0).x > this.mapCols * this.tileWidth) {
                           this.startFlash(1, 0, 0, 0, 176, 220);
                           this.popShake();
                           this.sceneStep = 3;
                        }
                     }
                  } else if (this.messageIndex == this.messages.length / 2 + 1) {
                     this.pushShake();
                  }
               } else if (this.sceneStep == 3 && !this.flashActive) {
                  this.changeState(124);
               }
               break;
            case 8:
               this.entityAt(0).setAnimation(0);
               if (this.sceneStep == 0) {
                  this.player.setStatus(0);
                  this.direction = -1;
                  if (this.entityAt(1).playAction(0, 1, 1)) {
                     this.loadText(56 + ItemNames.sceneLines[17][0], 56 + ItemNames.sceneLines[17][1]);
                     this.sceneStep = 1;
                     this.entityAt(1).y = -2;
                  } else if (this.entityAt(1).progress >= (this.entityAt(1).span << 1) / 3) {
                     this.entityAt(0).moveTo(this.entityAt(1).x, this.entityAt(1).y);
                  }
               } else if (this.sceneStep == 1) {
                  if (!this.textPending) {
                     this.sceneStep = 2;
                     this.entities.removeAllElements();
                     done = true;
                  }
               }
               break;
            case 9:
               short walkToX = (short)(10 * this.tileWidth);
               if (this.sceneStep == 0) {
                  if (!this.isNear(this.player.x, walkToX, 5)) {
                     this.player.setDirection(directionTo(walkToX, this.player.x));
                     this.player.setStatus(1);
                  } else {
                     this.player.setDirection(5);
                     this.sceneStep = 1;
                     this.player.setStatus(0);
                     // Entity 1 is sent to a spot two tiles right of where the player stopped.
                     this.entityAt(1).moveTo(this.player.x + 2 * this.tileWidth, this.player.y);
                  }
               } else if (this.sceneStep == 1) {
                  this.player.setStatus(0);
                  this.entityAt(0).setAnimation(0);
                  if (this.entityAt(1).playAction(0, 1, 1)) {
                     this.entityAt(1).y = -2;
                     this.sceneStep = 2;
                     this.loadText(56 + ItemNames.sceneLines[19][0], 56 + ItemNames.sceneLines[19][1]);
                  } else if (this.entityAt(1).progress >= (this.entityAt(1).span << 1) / 3) {
                     this.entityAt(0).moveTo(this.entityAt(1).x, this.entityAt(1).y);
                     this.faceTowardPlayer(this.entityAt(0));
                  }
               } else if (this.sceneStep == 2) {
                  if (!this.textPending) {
                     this.entityAt(0).setAnimation(1);
                     this.entityAt(0).setDirection(5);
                     this.shiftSprite(this.entityAt(0), 5, this.entityAt(0).speed);
                     if (this.entityAt(0).x > cameraX + 176 + this.tileWidth) {
                        this.sceneStep = 3;
                        done = true;
                     }
                  } else {
                     this.entityAt(0).setAnimation(0);
                  }
               }
               break;
            case 10:
               this.entityAt(0).setAnimation(1);
               if (this.sceneStep == 0) {
                  this.sceneStep = 1;
                  this.loadText(56 + ItemNames.sceneLines[20][0], 56 + ItemNames.sceneLines[20][1]);
                  this.player.setStatus(0);
                  this.direction = -1;
               } else if (this.sceneStep == 1) {
                  if (!this.textPending) {
                     this.sceneStep = 2;
                     this.entities.removeAllElements();
                     done = true;
                  } else {
                     this.player.setStatus(0);
                     this.direction = -1;
                  }
               }
               break;
            case 11:
               this.player.setStatus(1);
               // The player walks until within one tile of the x position of column 4.
               if (this.isNear(this.player.x, 4 * this.tileWidth, this.tileWidth)) {
                  done = true;
                  this.player.setStatus(0);
                  this.handleMonsterEvent(2, 0);
                  this.showHint(new int[]{KEY_NUM6, 3, KEY_NUM4, 4}, 13);
               }
               break;
            case 15:
               this.player.setStatus(0);
               this.player.setAnimation(0);
               // tileWidth * 3 / 2 is one and a half tiles, which is 24 px for 16-px tiles,
               // measured left of the map's right edge.
               this.player.x = (short)(this.mapCols * this.tileWidth - this.tileWidth * 3 / 2);
               this.direction = -1;
               Sprite target = (Sprite)this.enemies.elementAt(0);
               this.setCameraTarget(target.x, target.y, 8, 0);
               // This counts from whatever sceneTimer holds. From 0, the scene ends on the 32nd tick.
               // posX is rewritten every tick, so the player stays pinned while the camera aims at
               // the first enemy.
               if (this.sceneTimer++ > 30) {
                  this.resetScroll();
                  done = true;
               }
         }

         // scenePlayed is indexed by cgId, so it needs an entry for every scene id handled above, up to
         // 19. paintHint reads scenePlayed[4] to choose where to place the effect sprite.
         if (done) {
            this.scenePlayed[this.cgId] = 1;
            this.clearScene(this.cgId);
            System.out.println("isCgEnd");
         }
      }
   }

   /**
    * animation is passed to setAnimation by paintHint, so it is an animation index, not a time.
    * effectTicks caps the tracking phase at 30 unpaused ticks.
    */
   private void showHint(int[] keys, int animation) {
      this.hintActive = true;
      this.hintKeys = keys;
      this.hintId = animation;
      this.effectTicks = 30;
   }

   private void paintHint() {
      // While active, the effect sprite tracks the player and is drawn 3 px above the top of the
      // player's hit box.
      if (this.hintActive && !this.textPending && this.effectTicks > 0) {
         this.hintSprite.setDirection(5);
         this.hintSprite.x = this.player.x;
         this.hintSprite.y = (short)(this.player.y - this.player.hitHeight - 3);
         this.hintSprite.setAnimation(this.hintId);
         this.hintSprite.setCamera(cameraX, cameraY);
         --this.effectTicks;
      }

      // The fixed placements below run after the tracking step and clear hintActive, which ends
      // tracking on the tick they apply. Within one call, a later block overrides an earlier one.
      if (this.currentArea == 4 && this.scenePlayed[4] == 0 && cameraX < 1 * this.tileWidth) {
         this.hintActive = false;
         this.hintSprite.setDirection(5);
         this.hintSprite.moveTo(this.tileWidth / 2, 5 * this.tileHeight);
         this.hintSprite.setAnimation(18);
         this.hintSprite.setCamera(cameraX, cameraY);
      }

      // This applies only when the view's right edge is inside the last tile column and its bottom
      // edge is inside the last two tile rows.
      if (this.currentArea == 6 && this.scenePlayed[4] == 0 && cameraX + 176 > this.mapCols * this.tileWidth - 1 * this.tileWidth && cameraY + 176 > this.mapRows * this.tileHeight - 2 * this.tileHeight) {
         this.hintActive = false;
         this.hintSprite.setDirection(2);
         this.hintSprite.moveTo(this.mapCols * this.tileWidth - this.tileWidth / 2, 20 * this.tileHeight);
         this.hintSprite.setAnimation(18);
         this.hintSprite.setCamera(cameraX, cameraY);
      }

      if (this.scenePlayed[4] != 0 && !this.hasSlotItem(3)) {
         boolean placed = true;
         if (this.currentArea == 3) {
            this.hintSprite.setDirection(2);
            this.hintSprite.moveTo(this.mapCols * this.tileWidth - this.tileWidth / 2, this.mapCols * this.tileWidth / 2);
            this.hintSprite.setAnimation(18);
         } else if (this.currentArea == 4) {
            // 220 - 44 gives the same 176 offset used above. The placement depends on whether the
            // view bottom is above the last two tile rows.
            if (cameraY + 220 - 44 < this.mapRows * this.tileHeight - 2 * this.tileHeight) {
               this.hintSprite.setDirection(5);
               this.hintSprite.moveTo(3 * this.tileWidth, 8 * this.tileHeight);
               this.hintSprite.setAnimation(21);
            } else {
               this.hintSprite.setDirection(5);
               this.hintSprite.moveTo(3 * this.tileWidth, 14 * this.tileHeight);
               this.hintSprite.setAnimation(18);
            }
         } else if (this.currentArea == 2) {
            this.hintSprite.setDirection(5);
            this.hintSprite.moveTo(12 * this.tileWidth, 2 * this.tileHeight);
            this.hintSprite.setAnimation(19);
         } else if (this.currentArea == 34) {
            this.hintSprite.setDirection(2);
            this.hintSprite.moveTo(this.mapCols * this.tileWidth - this.tileWidth / 2, 5 * this.tileHeight);
            this.hintSprite.setAnimation(18);
         } else if (this.currentArea == 35) {
            this.hintSprite.setDirection(2);
            this.hintSprite.moveTo(this.mapCols * this.tileWidth - this.tileWidth / 2, 5 * this.tileHeight);
            this.hintSprite.setAnimation(18);
         } else {
            placed = false;
         }

         if (placed) {
            this.hintSprite.setCamera(cameraX, cameraY);
            this.hintActive = false;
         }
      }
   }

   private void loadResources() {
      this.bufferStale = true;
      // The back buffer is one tile larger than the 176-pixel view in each direction.
      this.backBuffer = Image.createImage(176 + this.tileWidth, 176 + this.tileHeight);

      this.itemLists = new Vector[3];
      for (int i = 0; i < this.itemLists.length; i++) {
         this.itemLists[i] = new Vector();
      }

      this.shopLists = new Vector[4];
      for (int i = 0; i < this.shopLists.length; i++) {
         this.shopLists[i] = new Vector();
      }

      this.itemTab = 0;
      this.shopMode = 0;

      try {
         this.dataStream = GfxUtil.openResource("/map/unit.bin");
         // The read order must match the layout of unit.bin: a short area count, three jagged
         // short matrices, then one rectangular matrix. If any read throws, the exception is
         // swallowed and the remaining fields keep their previous values.
         this.areaCount = this.dataStream.readShort();
         this.landingTiles = GfxUtil.readJaggedShortMatrix(this.dataStream);
         this.solidTiles = GfxUtil.readJaggedShortMatrix(this.dataStream);
         this.slopeTiles = GfxUtil.readJaggedShortMatrix(this.dataStream);
         this.areaFlags = GfxUtil.readShortMatrix(this.dataStream);
         this.dataStream.close();
         this.dataStream = null;
      } catch (Exception ignored) {
      }

      this.loadTables();
      // Each animation is loaded before creating a sprite whose first array value is that
      // animation id.
      loadAnimation(41);
      this.hintSprite = createSprite(new short[]{41, 5, 0, 0, 0, 0});
      loadAnimation(39);
      this.combatEffect = createSprite(new short[]{39, 5, 0, 0, 0, 0});
      loadAnimation(42);
      this.saveEffect = createSprite(new short[]{42, 5, 0, 0, 0, 0});
      loadAnimation(40);
      this.teleportEffect = createSprite(new short[]{40, 5, 0, 0, 0, 0});
      loadAnimation(7);
      // unitStats was filled by loadTables above, from /ani/pro_60.bin.
      // Row 0 feeds the player: [0] hit width, [1] hit height, [2] the last createSprite value,
      // [3] max health and [4] max mana, then [5] jump speed, [6] gravity and [7] slide step, each narrowed to byte.
      this.player = createSprite(new short[]{7, 5, 0, 0, 0, this.unitStats[0][2]});
      this.player.hitWidth = this.unitStats[0][0];
      this.player.hitHeight = this.unitStats[0][1];
      this.player.maxHp = this.unitStats[0][3];
      this.player.maxMana = this.unitStats[0][4];
      this.player.hp = this.player.maxHp;
      this.jumpSpeed = (byte)this.unitStats[0][5];
      this.gravity = (byte)this.unitStats[0][6];
      this.slideSpeed = (byte)this.unitStats[0][7];
      this.player.setDirection(5);
      this.sideJump = false;
      this.direction = -1;
      this.airAttackType = -1;
      this.frontTileSet = -1;
      this.backTileSet = -1;
      loadAnimation(3);
      this.cgSprite = createSprite(new short[]{3, 5, 0, 0, 214, 0});
      this.hudIcons = new Image[4];

      for (int i = 0; i < 4; i++) {
         this.hudIcons[i] = GfxUtil.loadImage(new StringBuffer().append("/g").append(i).append(".png").toString());
      }

      this.pageImages = new Image[6];

      for (int i = 0; i < 6; i++) {
         this.pageImages[i] = GfxUtil.loadImage(new StringBuffer().append("/p").append(i).append(".png").toString());
      }

      // Only slots 20, 21 and 23 are filled. Every other entry stays null.
      this.pickupImages = new Image[26];
      this.pickupImages[20] = GfxUtil.loadImage("/item/itm20.png");
      this.pickupImages[21] = GfxUtil.loadImage("/item/itm21.png");
      this.pickupImages[23] = GfxUtil.loadImage("/item/itm23.png");
      loadAnimation(5);
      this.skillSprites = new Vector();
      this.slots = new byte[4];
      // areaCount comes from unit.bin. If that read failed, it keeps its previous value (0 on a
      // fresh object), and that value sizes both per-layer tables.
      this.areaItems = new short[this.areaCount][][];
      this.areaTraps = new short[this.areaCount][][];
      this.mapOpen = false;
      this.shakeActive = false;
      this.quakeActive = false;
      this.textPending = false;
   }


   /**
    * Reads must follow the file order exactly; shopLists must have at least as many lists as
    * the count read.
    */
   private void loadTables() {
      try {
         this.dataStream = GfxUtil.openResource("/ani/pro_60.bin");
         this.unitStats = GfxUtil.readShortMatrix(this.dataStream);
         this.enemyStats = GfxUtil.readShortMatrix(this.dataStream);
         this.bossStats = GfxUtil.readShortMatrix(this.dataStream);
         this.levelStats = GfxUtil.readShortMatrix(this.dataStream);
         this.bonusStats = GfxUtil.readJaggedShortMatrix(this.dataStream);
         short count = this.dataStream.readShort();

         for(int i = 0; i < count; ++i) {
            short[][] rows = GfxUtil.readShortMatrix(this.dataStream);

            for(int j = 0; j < rows.length; ++j) {
               this.shopLists[i].addElement(rows[j]);
            }
         }

         this.dataStream.close();
         this.dataStream = null;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void unloadResources() {
      int i;
      // guard value check; nothing is released when it fails
      if(keyF != decodeString(strings[5]) - keyOffset) {
         return;
      }

      GfxUtil.clearExcept(GfxUtil.images, (byte[])null);
      GfxUtil.clearExcept(GfxUtil.animations, (byte[])null);
      this.freeLayers(true, true);
      this.freeLayers(true, false);
      this.player = null;
      this.messages = null;
      this.textPending = false;
      this.textRevealing = 0;
      this.dialogLines = null;
      this.portals = null;
      this.landingTiles = null;
      this.solidTiles = null;
      this.slopeTiles = null;
      this.areaFlags = null;
      this.unitStats = null;
      this.enemyStats = null;
      this.bossStats = null;
      this.levelStats = null;
      this.bonusStats = null;
      this.cgSprite = null;
      this.inventoryPanel = null;
      this.frontTileSet = -1;
      GfxUtil.clearExcept(this.hudIcons, (byte[])null);
      this.hudIcons = null;
      GfxUtil.clearExcept(this.pageImages, (byte[])null);
      this.pageImages = null;
      GfxUtil.clearExcept(this.pickupImages, (byte[])null);
      this.pickupImages = null;
      if(this.skillSprites != null) {
         this.skillSprites.removeAllElements();
         this.skillSprites = null;
      }

      if(this.slots != null) {
         this.slots = null;
      }

      this.trapSprites.removeAllElements();
      this.areaItems = null;
      this.areaTraps = null;
      this.droppedItems.removeAllElements();
      this.enemies.removeAllElements();
      this.enemyShots.removeAllElements();
      this.enemySpawns = null;
      this.teleportEffect = null;
      this.saveEffect = null;
      this.activeEffect = null;
      this.combatEffects.removeAllElements();
      this.combatEffect = null;
      this.bossEffect = null;
      this.hintSprite = null;

      // cgId is -1 afterwards, meaning no scene graphics are held.
      clearScene(this.cgId);
      this.cgId = -1;
      if(this.itemLists != null) {
         for(i = 0; i < this.itemLists.length; ++i) {
            this.itemLists[i].removeAllElements();
            this.itemLists[i] = null;
         }

         this.itemLists = null;
      }

      if(this.shopLists != null) {
         for(i = 0; i < this.shopLists.length; ++i) {
            this.shopLists[i].removeAllElements();
            this.shopLists[i] = null;
         }

         this.shopLists = null;
      }

      this.hintActive = false;
      this.doubleJumped = false;
   }

   private void enterArea(int area, int direction, int tileX, int tileY) {
      this.critPercent = 0;
      this.timeSlowed = false;
      // previousArea keeps the previous area before currentArea is overwritten further down.
      this.previousArea = this.currentArea;
      this.bufferStale = true;
      this.bossEffect = null;
      GfxUtil.currentImage = null;
      GfxUtil.phaseState = 0;
      GfxUtil.active = false;
      this.levelUpShown = false;
      this.sideJump = false;
      this.doubleJumped = false;
      this.askTeleport = true;
      this.platformIndex = -1;
      this.onPlatform = false;
      this.activeEffectTimer = 0;
      this.hintActive = false;
      this.hintKeys = null;
      // currentArea still holds the area being left, so this marks the old area and the cleanup below
      // indexes its trap list.
      if(this.currentArea != area) {
         this.areaFlags[this.currentArea][4] = 1;
      }

      this.skillSprites.removeAllElements();
      this.enemyShots.removeAllElements();
      int i;
      if(this.enemySpawns != null) {
         for(i = 0; i < this.enemySpawns.length; ++i) {
            // Must match the animation id formula in loadScene so every animation loaded there is
            // unloaded here: id 3 gives 12, id 102 gives 22.
            int animId = (this.enemySpawns[i][0] < 100?9:20) + this.enemySpawns[i][0] % 100;
            System.out.println(new StringBuffer().append("delAni_").append(this.enemySpawns[i][0] >= 100?"boss":"enemy").append(i).append("=").append(9 + this.enemySpawns[i][0]).toString());
            unloadAnimation(animId);
         }

         this.enemySpawns = null;
      }

      this.enemies.removeAllElements();
      // Item images 20, 21 and 23 are kept across area changes; all other item images are dropped.
      GfxUtil.clearExcept(this.pickupImages, new byte[]{(byte)20, (byte)21, (byte)23});
      if(this.areaTraps != null && this.areaTraps[this.currentArea] != null) {
         for(i = 0; i < this.areaTraps[this.currentArea].length; ++i) {
            unloadAnimation(26 + this.areaTraps[this.currentArea][i][8]);
         }
      }

      this.trapSprites.removeAllElements();
      if(this.trapGroups != null && this.trapGroups.size() > 0) {
         unloadAnimation(26);

         for(i = 0; i < this.trapGroups.size(); ++i) {
            ((Vector)this.trapGroups.elementAt(i)).removeAllElements();
         }
      }

      this.trapGroups.removeAllElements();
      this.droppedItems.removeAllElements();
      if(GfxUtil.images[17] == null) {
         GfxUtil.images[17] = GfxUtil.loadImage("/ani/a17.png");
      }

      loadScene(area);
      // Entry point is the tile's horizontal centre and top edge; with 16-pixel tiles, tile (3, 2)
      // gives (56, 32).
      int x = tileX * this.tileWidth + this.tileWidth / 2;
      int y = tileY * this.tileHeight;
      this.player.setDirection(direction);
      this.player.moveTo(x, y);
      this.clampPosition(this.player);
      // Places the camera so the player sits cameraMarginX from the left and cameraMarginY above the bottom of
      // the 176-pixel view.
      this.clampCamera(this.player.x - this.cameraMarginX, this.player.y - (176 - this.cameraMarginY));
      this.cameraStepX = 0;
      this.cameraStepY = 0;
      // lastTargetX/lastTargetY are the reference that followTarget measures its next step from.
      this.lastTargetX = this.player.x;
      this.lastTargetY = this.player.y;
      // Updated only after the old-area cleanup above, which must still see the old index.
      this.currentArea = (short)area;
      short current = this.currentArea;
      // These areas request track 0; 7, 24, 32, 41 and 49 request track 3 until their flag at
      // index 4 is set; every other area picks music by level.
      if(current != 3 && current != 5 && current != 23 && current != 19 && current != 31 && current != 40 && current != 45 && current != 46 && current != 50 && current != 51 && current != 52) {
         if(current != 7 && current != 24 && current != 32 && current != 41 && current != 49 || this.areaFlags[this.currentArea][4] != 0) {
            this.playMusicForArea(current, 5);
         } else {
            this.requestMusic(3, 5, false);
         }
      } else {
         this.requestMusic(0, 3, false);
      }

      // Mode 0 leaves the camera still until followTarget sets a mode.
      this.cameraMode = 0;
   }

   /**
    * Groups are not in tile set order; 3 and 4 map to 1 while 1 and 2 map to 2.
    */
   private static int groupOfTile(int tileSet) {
      switch(tileSet) {
      case 0:
         return 0;
      case 1:
      case 2:
         return 2;
      case 3:
      case 4:
         return 1;
      case 5:
         return 3;
      case 6:
      case 7:
         return 4;
      default:
         return -1;
      }
   }

   private void loadScene(int area) {
      // Old tile set ids are kept so the header just read can be compared to decide whether tiles
      // must reload.
      short oldTileSet = this.frontTileSet;
      short oldBackTileSet = this.backTileSet;
      // Cleared first so a failed read leaves no spawns from the previous scene.
      this.enemySpawns = null;
      short[][] items = null;
      short[][] traps = null;

      try {
         this.dataStream = GfxUtil.openResource(new StringBuffer().append("/map/sc").append(area).append(".bin").toString());
         this.frontTileSet = this.dataStream.readShort();
         this.frontMapId = this.dataStream.readShort();
         this.spawnFilter = this.dataStream.readShort();
         this.portals = GfxUtil.readShortMatrix(this.dataStream);
         boolean hasOptionalBlock = this.dataStream.readBoolean();
         // The length is read even when no block follows, so the header layout is fixed.
         long blockLength = this.dataStream.readLong();
         // on difficulty 0 the optional block is skipped
         if(this.difficulty == 0 && hasOptionalBlock) {
            this.dataStream.skip(blockLength);
         }

         this.enemySpawns = GfxUtil.readShortMatrix(this.dataStream);
         items = GfxUtil.readShortMatrix(this.dataStream);
         traps = GfxUtil.readShortMatrix(this.dataStream);
         this.dataStream.close();
         this.dataStream = null;
      } catch (Exception e) {
      }

      // The back tile set always follows the front one, so both change together.
      this.backTileSet = this.frontTileSet;
      this.backId = this.frontMapId;
      boolean tileSetChanged = this.frontTileSet != oldTileSet;
      this.freeLayers(tileSetChanged, false);
      // Background ids >= 100, 24 and 32 load no front map; the back load then points activeLayer
      // at the back layer.
      if(this.frontMapId < 100 && this.frontMapId != 24 && this.frontMapId != 32) {
         this.loadMapFiles(this.frontMapId, this.frontTileSet, tileSetChanged, false);
      }

      boolean backTileSetChanged = this.backTileSet != oldBackTileSet;
      this.freeLayers(backTileSetChanged, true);
      if(this.backId != 48) {
         this.loadMapFiles(this.backId, this.backTileSet, backTileSetChanged, true);
      }

      // Group -1 from an unknown old tile set always differs, so the title image shows after an
      // unload.
      int group = groupOfTile(this.frontTileSet);
      if(this.frontTileSet <= 7 && group != groupOfTile(oldTileSet)) {
         Image image = GfxUtil.loadImage(new StringBuffer().append("/sn").append(group).append(".png").toString());
         if(image != null) {
            // Centred horizontally: a 96-pixel image starts at (176 - 96) / 2 = 40.
            GfxUtil.startTransition(image, image.getWidth(), 15, image.getHeight() / 2, 0, (176 - image.getWidth()) / 2, 2 * this.tileHeight, 15, 3);
         }
      }

      if(this.enemySpawns != null) {
         for(int i = 0; i < this.enemySpawns.length; ++i) {
            int animId;
            // A spawn is loaded only if all three hold. In area 6, spawn id 2 (9 + id == 11) is
            // never loaded. spawnFilter from the scene header decides entries whose column 1 is 100: 0
            // drops them; -1 drops them unless scenePlayed[4] is 1 or slot 3 is held, and then keeps
            // only column 1 >= 100; -2 keeps them only when scenePlayed[4] is 1 or slot 3 is held; other
            // values keep everything. Boss animations (id >= 20) are skipped once
            // areaFlags[area][4] is 1.
            if((area != 6 || this.enemySpawns[i][0] + 9 != 11) && (this.spawnFilter == 0?this.enemySpawns[i][1] != 100:(this.spawnFilter == -1?(this.scenePlayed[4] != 1 && !hasSlotItem(3)?this.enemySpawns[i][1] != 100:this.enemySpawns[i][1] >= 100):this.spawnFilter != -2 || this.scenePlayed[4] == 1 || hasSlotItem(3) || this.enemySpawns[i][1] != 100)) && ((animId = (this.enemySpawns[i][0] < 100?9:20) + this.enemySpawns[i][0] % 100) < 20 || this.areaFlags[area][4] != 1)) {
               System.out.println(new StringBuffer().append("loadAni_").append(this.enemySpawns[i][0] >= 100?"boss":"enemy").append(i).append("=").append(9 + this.enemySpawns[i][0]).toString());
               loadAnimation(animId);
               if(this.enemySpawns[i][1] >= 0) {
                  // Column 1 of 100 is created as 2; negative column 1 loads the animation without
                  // adding a sprite.
                  Sprite enemy = createEnemy(new short[]{(short)animId, this.enemySpawns[i][1] == 100?2:this.enemySpawns[i][1], this.enemySpawns[i][4], (short)(this.enemySpawns[i][2] * this.tileWidth + this.tileWidth / 2), (short)(this.enemySpawns[i][3] * this.tileHeight), 0});
                  this.enemies.addElement(enemy);
                  if(enemy.kind == 20) {
                     loadAnimation(43);
                     this.bossEffect = createSprite(new short[]{43, 5, 0, 0, 0, 0});
                  }
               }
            }
         }
      }

      if(items != null) {
         for(int i = 0; i < items.length; ++i) {
            // Item 22 uses item 18's image and id.
            if(items[i][0] == 22) {
               items[i][0] = 18;
            }

            // Tile coordinates become pixels in place; item ids must stay below
            // pickupImages.length.
            items[i][2] = (short)(items[i][2] * this.tileWidth + this.tileWidth / 2);
            items[i][3] = (short)(items[i][3] * this.tileHeight);
            if(this.pickupImages[items[i][0]] == null) {
               this.pickupImages[items[i][0]] = GfxUtil.loadImage(new StringBuffer().append("/item/itm").append(items[i][0]).append(".png").toString());
            }
         }

         // Stored only on the first visit; later visits keep the stored array and its state.
         if(this.areaItems[area] == null) {
            this.areaItems[area] = items;
         }
      }

      if(traps != null) {
         // Same for traps: the first visit's array is reused, so changes made to it persist across
         // visits.
         if(this.areaTraps[area] == null) {
            this.areaTraps[area] = traps;
         }

         for(int i = 0; i < this.areaTraps[area].length; ++i) {
            // Difficulty 0 skips entries 1 and 4 of area 11; difficulty 1 skips entries 2 and 6.
            if((this.difficulty != 0 || area != 11 || i != 1 && i != 4) && (this.difficulty != 1 || area != 11 || i != 2 && i != 6)) {
               int animId = 26 + this.areaTraps[area][i][8];
               loadAnimation(animId);
               short trapType = this.areaTraps[area][i][0];
               // Types 0, 1, 3, 4, 5 and 11 become a group of parts in trapGroups; every other type
               // is one sprite in trapSprites.
               if(trapType != 0 && trapType != 1 && trapType != 3 && trapType != 4 && trapType != 5 && trapType != 11) {
                  Sprite trap = createSprite(new short[]{(short)animId, this.areaTraps[area][i][1], trapType != 15 && trapType != 12 && trapType != 13?this.areaTraps[area][i][4]:0, (short)(this.areaTraps[area][i][2] * this.tileWidth + this.tileWidth / 2), (short)(this.areaTraps[area][i][3] * this.tileHeight), 0});
                  trap.kind = (byte)trapType;
                  trap.span = this.areaTraps[area][i][6];
                  trap.trapValue = this.areaTraps[area][i][7];
                  trap.orientation = this.areaTraps[area][i][5];
                  if(trapType != 12 && trapType != 13) {
                     if(trapType == 15) {
                        trap.groupTime = this.areaTraps[area][i][4];
                        trap.width = 18;
                        trap.height = 18;
                     } else if(trapType == 2 && area > 0 && (trap.areaRef < 0?this.areaFlags[Math.abs(trap.areaRef)][4] == 1:this.areaFlags[area][4] == 1)) {
                        continue;
                     }
                  } else {
                     trap.groupTime = this.areaTraps[area][i][4];
                     trap.width = 20;
                     trap.height = 20;
                     // Types 12 and 13 sit half a tile higher; baseY keeps that resting height.
                     trap.y -= this.tileHeight / 2;
                     trap.baseY = trap.y;
                  }

                  this.trapSprites.addElement(trap);
               } else {
                  Vector parts = new Vector();

                  // Part count is column 6 / column 4 with integer division; column 4 must not be
                  // 0. Span 64 with size 16 gives 4 parts.
                  for(int j = 0; j < this.areaTraps[area][i][6] / this.areaTraps[area][i][4]; ++j) {
                     // Parts run leftwards from the tile's left edge: tile column 10, 16-pixel
                     // tiles, size 16 give x = 152, 136, and so on.
                     Sprite part = createSprite(new short[]{(short)animId, 5, 0, (short)(this.areaTraps[area][i][2] * this.tileWidth - this.areaTraps[area][i][4] - j * this.areaTraps[area][i][4] + this.areaTraps[area][i][4] / 2), (short)(this.areaTraps[area][i][3] * this.tileHeight), 0});
                     part.kind = (byte)trapType;
                     part.span = this.areaTraps[area][i][4];
                     part.trapValue = this.areaTraps[area][i][7];
                     part.orientation = this.areaTraps[area][i][5];
                     // Each part's timing is offset by j times column 1, so the group animates in
                     // sequence.
                     part.groupOffset = (short)(j * this.areaTraps[area][i][1]);
                     part.groupTime = this.areaTraps[area][i][1];
                     System.out.println(new StringBuffer().append("actor.groupTTime=").append(part.groupTime).toString());
                     // vertical groups are stacked downwards from the tile
                     if(trapType == 11 && (part.orientation == 1 || part.orientation == 2)) {
                        part.x = (short)(this.areaTraps[area][i][2] * this.tileWidth);
                        part.y = (short)(this.areaTraps[area][i][3] * this.tileHeight + j * this.areaTraps[area][i][4]);
                     }

                     parts.addElement(part);
                  }

                  this.trapGroups.addElement(parts);
               }
            }
         }
      }

      this.areaIndex = (short)area;
   }

   private void checkTileEvents() {
      // In area 7 portals stay inactive until scenePlayed[3] is set.
      if(this.currentArea == 7 && this.scenePlayed[3] == 0) {
         return;
      }

      // Portals are disabled while the first enemy is kind 20.
      if(this.enemies != null && this.enemies.size() > 0 && ((Sprite)this.enemies.elementAt(0)).kind == 20) {
         return;
      }

      int half = this.tileWidth / 2;

      for(int i = 0; i < this.portals.length; ++i) {
         // Type 5 covers the right half of its tile and type 6 the lower half; types 2 and 5 are
         // half a tile wide and types 1 and 6 half a tile high. A portal only fires when
         // player.moveDirection (the move direction) equals its type.
         int left = this.portals[i][0] == 5?this.portals[i][1] * this.tileWidth + (this.tileWidth - half):this.portals[i][1] * this.tileWidth;
         int top = this.portals[i][0] == 6?this.portals[i][2] * this.tileHeight + (this.tileHeight - half):this.portals[i][2] * this.tileHeight;
         int width = this.portals[i][0] != 2 && this.portals[i][0] != 5?this.portals[i][3] * this.tileWidth:half;
         int height = this.portals[i][0] != 6 && this.portals[i][0] != 1?this.portals[i][4] * this.tileHeight:half;
         if(this.player.moveDirection == this.portals[i][0] && GfxUtil.pointInRect(this.player.x, this.player.y, left, top, width, height)) {
            this.startAnimation();
            // Returns right after, because portals now belongs to the new scene.
            this.enterArea(this.portals[i][5], this.portals[i][6], this.portals[i][7], this.portals[i][8]);
            this.stopAnimation();
            return;
         }
      }

   }

   /**
    * Shares the saved position with pushShake; mixing the two overwrites the first saved position.
    */
   private void pushCamera() {
      this.quakeActive = true;
      savedCameraX = cameraX;
      savedCameraY = cameraY;
   }

   private void popCamera() {
      if(this.quakeActive) {
         this.quakeActive = false;
         cameraX = savedCameraX;
         cameraY = savedCameraY;
      }
   }

   private void pushShake() {
      // guard value check; nothing is saved when it fails
      if(keyG != decodeString(strings[6]) - keyOffset) {
         return;
      }

      this.shakeActive = true;
      savedCameraX = cameraX;
      savedCameraY = cameraY;
   }

   /**
    * Restores even if no shake was pushed.
    */
   private void popShake() {
      this.shakeActive = false;
      cameraX = savedCameraX;
      cameraY = savedCameraY;
   }

   /**
    * Mode -1 pans toward a fixed point; followTarget is ignored until resetScroll sets mode 0.
    */
   private void setCameraTarget(int targetX, int targetY, int stepX, int stepY) {
      this.cameraStepX = (short)stepX;
      this.cameraStepY = (short)stepY;
      this.cameraTargetX = (short)targetX;
      this.cameraTargetY = (short)targetY;
      this.cameraMode = -1;
      this.updateCamera();
   }

   private void resetScroll() {
      this.cameraMode = 0;
   }

   /**
    * followMode 0 only moves the target; a non-zero mode also records the step from the last
    * target.
    */
   private void followTarget(int targetX, int targetY, int followMode) {
      if(this.cameraMode == -1) {
         return;
      }

      if(followMode != 0) {
         this.cameraStepX = (short)(targetX - this.lastTargetX);
         this.cameraStepY = (short)(targetY - this.lastTargetY);
         this.cameraMode = (short)followMode;
         this.lastTargetX = (short)targetX;
         this.lastTargetY = (short)targetY;
      }

      this.cameraTargetX = (short)targetX;
      this.cameraTargetY = (short)targetY;
      this.updateCamera();
   }

   private void clampCamera(int x, int y) {
      // 176 is the view size; a 20-column map of 16-pixel tiles caps x at 144, and maps smaller
      // than the view pin to 0.
      cameraX = Math.max(0, Math.min(x, this.mapCols * this.tileWidth - 176));
      cameraY = Math.max(0, Math.min(y, this.mapRows * this.tileHeight - 176));
   }

   private void updateCamera() {
      // guard value check; the camera does not move when it fails
      if(check4 != decodeString(strings[4]) - keyOffset) {
         return;
      }

      if(this.cameraMode == -1) {
         // Pans by the step only when the view centre (88) is more than 8 pixels from the target.
         if(cameraX + 88 < this.cameraTargetX - 8) {
            cameraX += this.cameraStepX;
         }

         if(cameraX + 88 > this.cameraTargetX + 8) {
            cameraX -= this.cameraStepX;
         }

         if(cameraY + 88 < this.cameraTargetY - 8) {
            cameraY += this.cameraStepY;
         }

         if(cameraY + 88 > this.cameraTargetY + 8) {
            cameraY -= this.cameraStepY;
         }
      } else if(this.cameraMode != 0) {
         if(this.cameraTargetX >= cameraX + this.cameraMarginX || this.cameraTargetX <= cameraX + 176 - this.cameraMarginX) {
            cameraX += this.cameraStepX;
         }

         if(this.cameraStepY < 0 && this.cameraTargetY <= cameraY + this.cameraMarginY || this.cameraStepY > 0 && this.cameraTargetY >= cameraY + 220 - 44 - this.cameraMarginY) {
            cameraY += this.cameraStepY;
         }

         // Mode 5 eases 8 pixels at a time to keep the target cameraMarginX from the left edge; within 4
         // pixels it stops.
         if(this.cameraMode == 5) {
            if(cameraX + this.cameraMarginX > this.cameraTargetX + 4) {
               cameraX -= 8;
            } else if(cameraX + this.cameraMarginX < this.cameraTargetX - 4) {
               cameraX += 8;
            }
         }

         if(this.cameraMode == 2) {
            if(cameraX + 176 - this.cameraMarginX > this.cameraTargetX + 4) {
               cameraX -= 8;
            } else if(cameraX + 176 - this.cameraMarginX < this.cameraTargetX - 4) {
               cameraX += 8;
            }
         }

         // Vertical easing is off in modes 1 and 6 and while a vertical step is set; 220 - 44 is
         // the 176-pixel view.
         if(this.cameraMode != 1 && this.cameraMode != 6 && this.cameraStepY == 0) {
            if(cameraY + 220 - 44 - this.cameraMarginY > this.cameraTargetY + 4) {
               cameraY -= 8;
            } else if(cameraY + 220 - 44 - this.cameraMarginY < this.cameraTargetY - 4) {
               cameraY += 8;
            }
         }
      }

      this.clampCamera(cameraX, cameraY);
      // Shake is added after clamping, so it may move past the map edge by a few pixels.
      if(this.shakeActive) {
         cameraY += this.frame % 2 == 0?0:2;
      }

      if(this.quakeActive) {
         cameraY += this.frame % 2 == 0?-1:5;
      }

   }

   private void loadMapFiles(int mapId, int tileSetId, boolean reloadTiles, boolean back) {
      if(!back) {
         // Slots 1 and 0 hold the front map and tiles, 4 and 3 the back ones; tiles reload only on
         // a tile set change.
         this.loadResource(1, new StringBuffer().append("/map/").append(mapId).append(".map").toString());
         if(reloadTiles) {
            this.loadResource(0, new StringBuffer().append("/map/").append(tileSetId).append(".mtp").toString());
         }
      } else {
         this.loadResource(4, new StringBuffer().append("/map/back/").append(mapId).append(".map").toString());
         if(reloadTiles) {
            this.loadResource(3, new StringBuffer().append("/map/back/").append(tileSetId).append(".mtp").toString());
         }

         if(mapId >= 100 || mapId == 24 || mapId == 32) {
            this.activeLayer = this.backLayer;
         }
      }

   }

   private void checkTeleportPrompts() {
      // Asked once per area entry; enterArea sets the flag again.
      if(this.askTeleport) {
         int found = 0;

         for(int i = 0; i < this.teleportAreas.length; ++i) {
            if(this.currentArea == this.teleportAreas[i]) {
               found = 1;
               break;
            }
         }

         // Fires only within half a tile of the map's horizontal centre. The teleport prompt is
         // checked before the save prompt.
         if(found != 0 && isNear(this.player.x, this.mapCols * this.tileWidth / 2, this.tileWidth / 2)) {
            this.openDialog(1, "Teleportation?", "\u0414\u0430", "\u041d\u0435\u0442");
            this.askTeleport = false;
            return;
         }

         for(int i = 0; i < this.saveAreas.length; ++i) {
            if(this.currentArea == this.saveAreas[i]) {
               found = 1;
               break;
            }
         }

         if(found != 0 && isNear(this.player.x, this.mapCols * this.tileWidth / 2, this.tileWidth / 2)) {
            this.openDialog(0, "Save?", "\u0414\u0430", "\u041d\u0435\u0442");
            this.askTeleport = false;
            return;
         }
      }

   }

   private void openDialog(int result, String dialogText, String yesLabel, String noLabel) {
      // Ignored while a dialog is open, so the first request wins.
      if(this.dialogOpen) {
         return;
      }

      this.dialogText = dialogText;
      this.dialogOptions[0] = yesLabel;
      this.dialogOptions[1] = noLabel;
      this.dialogOpen = true;
      this.dialogAction = (byte)result;
      this.dialogSlideX = 88;
      this.confirmPending = false;
   }














































































    /**
     * Nothing is drawn unless checkA matches the decoded strings[13] minus keyOffset, so this
     * relies on the splash stage having decoded that entry first.
     */
    private void paintDialog(Graphics graphics) {
        // integrity check against the decoded string table
        if (checkA != decodeString(strings[13]) - keyOffset) {
            return;
        }
        if (dialogOpen) {
            if (dialogAction == 5) {
                GfxUtil.fillColorRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x448586);
                GfxUtil.fillColorRect(graphics, 5, 5, 166, 220 - 10, 0x000000);
            }
            // Both edges close in by dialogSlideStep pixels per frame and stop at the centred label edge, 88
            // - labelWidth/2; with labelWidth 60 that is x 58.
            dialogSlideX = (short) Math.max(176 / 2 - labelWidth / 2, dialogSlideX - dialogSlideStep);
            graphics.setClip(dialogSlideX - 20, 58, 20, 60);
            GfxUtil.drawTransformed(graphics, icons[3], dialogSlideX - 20, 58, Graphics.TOP | Graphics.LEFT, 20);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // While still sliding, a band 2 * (88 - dialogSlideX) wide is filled, centred on x 88,
            // between the two edge icons.
            if (dialogSlideX > 176 / 2 - labelWidth / 2) {
                GfxUtil.fillColorRect(graphics, dialogSlideX, 65, 2 * (176 / 2 - dialogSlideX), 46, 0x448586);
            } else {
                // Once fully open the dialog counts as pending and only now shows its text.
                confirmPending = true;
                // Tiles the 10px middle slice of the 20px icon across the label, one extra column
                // to cover the remainder of labelWidth / 10.
                for (int i = 0;
                        i < labelWidth / 10 + 1;
                        i++) {
                    graphics.setClip(dialogSlideX + i * 10, 58, 10, 60);
                    GfxUtil.drawTransformed(graphics, icons[3], dialogSlideX + i * 10 - 20, 58, Graphics.TOP | Graphics.LEFT, 20);
                }
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawPagedText(graphics, dialogText, 2, 5, 176 / 2, 73, 17, 0x807F7F, 0xFFFFFF, false);
            }
            // The right edge mirrors the left one about the screen width of 176.
            graphics.setClip(176 - dialogSlideX, 58, 20, 60);
            GfxUtil.drawTransformed(graphics, icons[3], 176 - dialogSlideX - 40, 58, Graphics.TOP | Graphics.LEFT, 20);
        }
    }
    private void setPageText(String[] lines) {
        textRevealing = 1;
        messages = null;
        messages = lines;
        messageIndex = 0;
        textPage = 0;
        textPending = true;
        charCount = 0;
    }
    /**
     * Lines startLine to endLine of /t.txt become the pages, starting again from the first page.
     */
    private void loadText(int startLine, int endLine) {
        messages = null;
        messages = GfxUtil.readStrings("/t.txt", startLine, endLine, textOffsets);
        messageIndex = 0;
        textPage = 0;
        textPending = true;
        textRevealing = 1;
        charCount = 0;
    }
    /**
     * Nothing is drawn unless checkB matches the decoded strings[19] minus keyOffset.
     */
    private void paintPage(Graphics graphics) {
        // integrity check against the decoded string table
        if (checkB != decodeString(strings[19]) - keyOffset) {
            return;
        }
        if (messages != null && textPending) {
            // Without a cg sprite no page is drawn, even if messages are waiting.
            if (cgSprite == null) {
                return;
            }
            cgSprite.setMode(1);
            cgSprite.setCamera(0, 0);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // the first character of each line selects the portrait
            int portrait = Integer.parseInt(messages[messageIndex].substring(0, 1));
            String line = messages[messageIndex].substring(1, messages[messageIndex].length());
            // Portraits 5 and 9 have no image; their text starts at x 20, portrait 0 at x 4 and
            // all others at x 49.
            if (portrait != 9 && portrait != 5) {
                GfxUtil.drawTransformed(graphics, pageImages[portrait], portrait == 0 ? 176 : 0, 220, portrait == 0 ? 40 : 36, 0);
            }
            drawPagedText(graphics, line, 2, 7, portrait != 9 && portrait != 5 ? (portrait == 0 ? 4 : 49) : 20, 180, 20, 8421247, 16777215, true);
            // The continue marker shows only while more lines remain, bobbing one pixel up or down
            // every two frames.
            if (textPage < lastTextPage) {
                GfxUtil.drawTransformed(graphics, icons[2],
                        (portrait != 9 && portrait != 5 ? (portrait == 0 ? 4 : 49) : 20) + font.charWidth('宽') * 7 + 2,
                        208 + (frame % 4 < 2 ? 1 : -1), Graphics.TOP | Graphics.LEFT, 1);
            }
        } else if (cgSprite != null) {
            cgSprite.setMode(cgId < 0 ? 0 : 3);
        }
    }
    /**
     * The dialog is closed whatever the answer; confirm selects the first action set, otherwise
     * only results 5 and 0 do anything.
     */
    private void handleAction(boolean confirm) {
        if (confirm) {
            if (dialogAction == 5) {
                musicOff = 0;
                requestMusic(0, 3, false);
                activeCount = 10;
            } else if (dialogAction == 0) {
                player.setStatus(18);
                spawnEffect(saveEffect, 0, player.x, player.y - player.height, 5);
            } else if (dialogAction == 1) {
                changeState(101);
            } else if (dialogAction == 2) {
                spawnEffect(teleportEffect, 1, player.x, player.y, 5);
                player.setStatus(16);
                state = 100;
            } else if (dialogAction == 3) {
                cooldown = 0;
                menuScroll = 0;
                shopMode = 1;
                itemTab = 0;
                returnMode = 15;
                activeCount = 16;
            } else if (dialogAction == 4) {
                // Gold is taken only when it covers the price; otherwise nothing is bought and a
                // message is typed out instead.
                if (player.coins >= itemPrice) {
                    player.coins -= itemPrice;
                    pickupItem(purchaseItem, purchaseCount, 1);
                } else {
                    showTypedText(new String[]{"Нет денег"}, 15, 176 / 2, 92);
                }
            }
        } else if (dialogAction == 5) {
            musicOff = 1;
            volumeLevel = 0;
            activeCount = 10;
        } else if (dialogAction == 0) {
            adjustHealth(player.hp);
        }
        dialogOpen = false;
        confirmPending = false;
    }
    private void showTypedText(String[] lines, int delay, int x, int y) {
        dialogLines = null;
        dialogLines = lines;
        typedChars = 0;
        bubbleVisible = true;
        bubbleLine = 0;
        lineDelay = 15;
        bubbleX = 88;
        bubbleY = (short) y;
        // the bubble only stays while this state is shown
        bubbleState = activeCount;
    }
    private void startAnimation() {
        if (!loadingShown) {
            // The Timer is created once and repaints every 100 ms until stopAnimation cancels it.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new RepaintTask(this), 0L, 100L);
            }
            animFrame = 0;
            loadingShown = true;
            // serviceRepaints forces the first loading frame out right away instead of waiting for
            // the next tick.
            repaint();
            serviceRepaints();
        }
    }
    private void stopAnimation() {
        loadingShown = false;
        // A cancelled java.util.Timer cannot schedule again, so it is dropped and the next start
        // makes a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    protected final void paint(Graphics g) {
        if (cursor < 1) {
            // decode one entry of the string table per frame
            if (stringIndex < 20) {
                strings[stringIndex] = unscrambleString(strings[stringIndex]);
                stringIndex++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (splashImage != null) {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            drawOutlinedText(g, new String(byteBuffer), 2, 2);
            return;
        }
        // graphics is only set for the length of this call and is cleared at the end.
        graphics = g;
        g.setFont(font);
        if (loadingShown) {
            String[][] arrows = {{"", ">", ">>", ">>>", ">>>>"}, {"", "<", "<<", "<<<", "<<<<"}};
            // The loading band opens from the middle: 6px taller and 3px higher per frame, until
            // it is 2 * (fontHeight / 2 + 5) tall and its top reaches y 105; with a 14px font that
            // is 24px by frame 4.
            int height = Math.min(6 * animFrame, 2 * (font.getHeight() / 2 + 5));
            int top = Math.max(110 + font.getHeight() / 2 - font.getHeight() / 2 - 5,
                    110 + font.getHeight() / 2 - 3 * animFrame);
            g.setClip(0, top, 176, height + 1);
            GfxUtil.fillColorRect(g, 0, top, 176, height, 0);
            GfxUtil.drawColorRect(g, 1, top, 174, height, 16777215);
            g.setColor(16777215);
            // The arrows grow on both sides and repeat every five frames.
            g.drawString(arrows[1][animFrame % 5] + " Загрузка " + arrows[0][animFrame % 5], 91, 110, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        switch (activeCount) {
            case 0:
                // drawFrame returns true once the splash dialog is done; it is then released and
                // the loading state follows.
                if (splashScreen.drawFrame(g)) {
                    splashScreen = null;
                    activeCount = 5;
                    break;
                }
                break;
            case 17:
                if (ActionMenu.current != null) {
                    ActionMenu shop = ActionMenu.current;
                    switch (shop.state) {
                        case 5: {
                            drawFrame(g);
                            g.setColor(16777215);
                            String[] prompt = shop.prompt == null ? new String[]{"Buy? "} : shop.prompt;
                            shop.owner.drawTextPanel(g, prompt, -88, 146, 127, 36, shop.owner.icons[2]);
                            g.setClip(0, 0, 176, 220);
                            shop.owner.drawSoftKeys(g, shop.owner.buyConfirmed ? "Да" : null, "Нет", 16777215);
                            break;
                        }
                        case 15: {
                            drawFrame(g);
                            g.setColor(16777215);
                            g.drawString("Взлом...", 88, 58, 17);
                            g.drawString("Загрузка...", 88, 79, 17);
                            break;
                        }
                        case 20: {
                            drawFrame(g);
                            g.setColor(16777215);
                            g.drawString("Успешная покупка!", 88, 29, 17);
                            switch (shop.order[0]) {
                                case 1: {
                                    String[] lines = null;
                                    if (shop.order[1] == 0) {
                                        lines = new String[]{"Макс. уровень = 99 ",
                                                "400 Золотых",
                                                "Два больших зелья жизни"};
                                    } else if (shop.order[1] == 1) {
                                        lines = new String[]{"Двойной опыт",
                                                "500 Золотых",
                                                "Два малых зелья жизни"};
                                    } else if (shop.order[1] == 2) {
                                        lines = new String[]{"Эффект Часы +400%; Потребление магии -20%",
                                                "Атака Крест +300%; Потребление магии -20%",
                                                "Атака Секира +200%; Потребление магии -15%",
                                                "500 Золотых",
                                                "Два больших зелья жизни"};
                                    } else if (shop.order[1] == 3) {
                                        lines = new String[]{"3000 золотых"};
                                    }
                                    shop.owner.drawTextPanel(g, lines, -88, 156, 126, 36, shop.owner.icons[2]);
                                    break;
                                }
                                case 3: {
                                    String[] lines = {"Поздравляю тебя с воскрешением читер!"};
                                    shop.owner.drawTextPanel(g, lines, -88, 80, 126, 36, shop.owner.icons[2]);
                                    break;
                                }
                                default:
                                    break;
                            }
                            g.setClip(0, 0, 176, 220);
                            shop.owner.drawSoftKeys(g, "\u041e\u041a", null, 16777215);
                            break;
                        }
                        case 25: {
                            drawFrame(g);
                            g.setColor(16777215);
                            g.drawString("Неудачный взлом!", 88, 58, 17);
                            g.drawString("Retry? ", 88, 79, 17);
                            shop.owner.drawSoftKeys(g, "Retry ", "Abandoned ", 16777215);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 35:
                drawFrame(g);
                GfxUtil.drawColorString(g, "Помощь", 176 / 2, 25, Graphics.TOP | Graphics.HCENTER, 13101043);
                // The help lines are read on the first frame and drawn only from the next one on.
                if (labels == null) {
                    labels = GfxUtil.readStrings("/t.txt", 0, 29, textOffsets);
                } else {
                    drawTextPanel(g, labels, 6, 180 - 14, 126, 36, icons[2]);
                }
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawSoftKeys(g, null, "В игру", -1);
                break;
            case 5: {
                g.setColor(0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                String loading = "Загрузка...";
                // outline first, then the text on top
                g.setColor(11180288);
                g.drawString(loading, 87, 72, Graphics.TOP | Graphics.HCENTER);
                g.drawString(loading, 87, 74, Graphics.TOP | Graphics.HCENTER);
                g.drawString(loading, 89, 72, Graphics.TOP | Graphics.HCENTER);
                g.drawString(loading, 89, 74, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16776977);
                g.drawString(loading, 88, 73, Graphics.TOP | Graphics.HCENTER);
                g.setColor(14998532);
                g.drawRoundRect(37, 205, 101, 6, 4, 4);
                // Each 3px step is one bar segment; loadProgress 15 gives 33 segments, 99px,
                // inside the 101px outline, while the colour shifts from red toward green.
                for (int i = 0; i < loadProgress * 33 / 15; i++) {
                    g.setColor(250 - i * 7, 150 + i * 3, i * 3);
                    g.fillRect(37 + i * 3 + 2, 207, 2, 3);
                }
                break;
            }
            case 40:
                drawFrame(g);
                GfxUtil.drawColorString(g, "Castlevania Vampire Castle ", 176 / 2, 20, Graphics.TOP | Graphics.HCENTER, 13101043);
                // The title lines are read on the first frame and drawn only from the next one on.
                if (labels == null) {
                    labels = GfxUtil.readStrings("/t.txt", 30, 38, textOffsets);
                } else {
                    drawTextPanel(g, labels, 6, 180 - 24, 126, 36, icons[2]);
                }
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawSoftKeys(g, null, "В игру", -1);
                break;
            case 45:
                drawFrame(g);
                GfxUtil.drawColorString(g, "Пауза", 176 / 2, 91, Graphics.TOP | Graphics.HCENTER, 16777215);
                GfxUtil.drawColorString(g, "прав. софт - назад", 176 / 2, 109, Graphics.TOP | Graphics.HCENTER, 16777215);
                break;
            case 10:
                drawIntro(g);
                break;
            case 28:
                drawFrame(g);
                GfxUtil.drawColorString(g, "Громкость", 176 / 2, 40, Graphics.TOP | Graphics.HCENTER, 13101043);
                g.drawImage(icons[5], 38, 73, Graphics.TOP | Graphics.LEFT);
                if (volumeLevel > 0) {
                    // Volume bars are 12px wide on a 13px step, starting at x 56.
                    for (int i = 0;
                            i < volumeLevel;
                            i++) {
                        GfxUtil.fillColorRect(g, 56 + i * 13, 78, 12, 18, 13439744);
                        GfxUtil.fillColorRect(g, 56 + i * 13 + 2, 80, 8, 14, 16544000);
                    }
                }
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawSoftKeys(g, null, "В игру", -1);
                break;
            case 25:
                drawFrame(g);
                drawMenu(g);
                // The right soft key appears only while the highlighted group is the actual one.
                drawSoftKeys(g, "\u041e\u041a", currentMenu == menuPause ? "В игру" : null, -1);
                break;
            case 16:
                paintInventory(g);
                break;
            case 13:
                GfxUtil.fillColorRect(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
                break;
            case 15:
                paintScene(g);
                break;
        }
        // flashTimer runs by 2 per frame; flashing stops once it reaches flashLimit.
        if ((flashTimer += 2) >= flashLimit) {
            flashActive = false;
        }
        // speech bubble typed out one character per frame
        if (dialogLines != null && bubbleVisible && bubbleState == activeCount && activeCount != 25 && !mapOpen) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            String line = dialogLines[bubbleLine];
            String shown = line.substring(0, typedChars);
            // The box is centred on bubbleX around the part typed so far, with 4px padding on each
            // side.
            GfxUtil.fillColorRect(g, (2 * bubbleX - font.stringWidth(shown)) / 2 - 4, bubbleY - 3,
                    font.stringWidth(shown) + 8, 24, 0);
            GfxUtil.drawColorRect(g, (2 * bubbleX - font.stringWidth(shown)) / 2 - 4, bubbleY - 3,
                    font.stringWidth(shown) + 8, 24, 16777215);
            g.setColor(16777215);
            g.drawString(shown, bubbleX, bubbleY, Graphics.TOP | Graphics.HCENTER);
            typedChars = (short) Math.min(line.length(), typedChars + 1);
            // After a line is fully typed it stays for more than lineDelay frames, then the next
            // line starts from its first character.
            if (typedChars == line.length() && lineTimer++ > lineDelay) {
                lineTimer = 0;
                bubbleLine++;
                typedChars = 0;
                // After the last line the bubble is cleared for good.
                if (bubbleLine > dialogLines.length - 1) {
                    dialogLines = null;
                    bubbleVisible = false;
                    bubbleLine = 0;
                }
            }
        } else {
            dialogLines = null;
            bubbleVisible = false;
            bubbleLine = 0;
        }
        // The slide-in dialog is painted last so it sits above every state's screen.
        paintDialog(g);
        graphics = null;
    }

/**
 * Canvas that drives the game from its own thread. activeCount is the current screen state; both
 * the loop in run and keyPressed branch on it.
 */

    public final void run() {
        // timed loop that runs until endTime, then hands over to the game
        if(cursor < 1) {
            // keyOffset and cursor are static, so they outlive this screen instance. keyOffset
            // only advances on ticks where the screen is shown, so time spent hidden does not
            // count toward endTime.
            while(keyOffset < endTime)
                if(isShown()) {
                    long l0 = System.currentTimeMillis();
                    noop();
                    repaint();
                    serviceRepaints();
                    int i = (int)(System.currentTimeMillis() - l0);
                    // Tops each frame up to frameStep. For example, with frameStep 50 and a 20 ms
                    // frame, it sleeps 30 ms. A frame longer than frameStep is not made up later.
                    if(i < frameStep)
                        try {
                            Thread.sleep(frameStep - i);
                        }
                        catch(Exception exception) {
                        }
                    keyOffset += frameStep;
                }
            incrementDepth();
            try {
                startGame();
            }
            catch(Exception exception1) {
            }
            return;
        }
        try {
            while(!quitRequested)  {
                // Wraps to 0 after 30240, so the counter never overflows an int.
                frame = frame < 30240 ? frame + 1 : 0;
                startTime = System.currentTimeMillis();
                // Music is left alone while in state 45 (pressing the soft key there goes back to
                // pausedState) and while musicOff is nonzero.
                if(activeCount != 45 && musicOff == 0) {
                    if(musicChangePending) {
                        // fade out the running player, or start a new one
                        if(musicPlayer != null && volumeControl != null) {
                            // The level is set before it is lowered, so level 0 is never written.
                            // For example, fadeVolume 60 with fadeStep 20 writes 60, 40 and 20,
                            // then stops the player on the third tick.
                            volumeControl.setLevel(fadeVolume);
                            fadeVolume = Math.max(0, fadeVolume - fadeStep);
                            if(fadeVolume == 0)
                                stopMusicPlayer();
                        } else {
                            // Runs when there is no player or no volume control.
                            try {
                                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/mid/" + currentMusic + ".mid"), "audio/midi");
                                musicPlayer.realize();
                                musicPlayer.prefetch();
                                volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
                                // A loop count of -1 repeats the MIDI until it is stopped.
                                musicPlayer.setLoopCount(-1);
                                // volumeLevel is kept in 0..5, so this gives 0..100, the range
                                // VolumeControl takes.
                                setVolume(volumeLevel * 20);
                                musicPlayer.start();
                                setVolume(volumeLevel * 20);
                                // The next fade starts from the level the track began at.
                                fadeVolume = volumeLevel * 20;
                                // Cleared only after a successful start. If anything throws,
                                // musicChangePending stays true and the next tick tries again.
                                musicChangePending = false;
                            }
                            catch(Exception exception2) {
                                exception2.printStackTrace();
                                // The next tick makes a new player, so this one is released.
                                if(musicPlayer != null) {
                                    musicPlayer.close();
                                    musicPlayer = null;
                                }
                            }
                        }
                    }
                }
                // While a dialog is open the state machine pauses, but repainting and timing go
                // on.
                if(!dialogOpen)
                    switch(activeCount) {
                    // Ends the loop, which leads to the shutdown below.
                    case 60:
                        quitRequested = true;
                        break;

                    case 5:
                        // Waits 16 ticks before loading. loadProgress then counts ticks: at 1 it
                        // loads the intro assets, at 8 the text offsets, and once it passes 15 it
                        // opens the music dialog.
                        if(loadingFrame < 16)
                            loadingFrame++;
                        else {
                            if(loadProgress <= 1) {
                                if(loadProgress == 1) {
                                    GfxUtil.images = new Image[42];
                                    GfxUtil.animations = new AnimationData[44];
                                    GfxUtil.altImages = new Image[42];
                                    introImages = new Image[9];
                                    for(int j = 0; j < introImages.length; j++)
                                        introImages[j] = GfxUtil.loadImage("/t/t" + (j + 0) + ".png");
                                    icons = new Image[4];
                                    // Only slot 3 of icons is filled here.
                                    icons[3] = GfxUtil.loadImage("/s3.png");
                                    loadAnimation(0);
                                    loadAnimation(1);
                                    introSprite = createSprite(new short[] {
                                        0, 5, 0, 0, 0, 0
                                    });
                                    focusSprite = createSprite(new short[] {
                                        1, 5, 0, 88, 240, 0
                                    });
                                    introPhase = 0;
                                    introCounter = 0;
                                    bgOffset = 0;
                                    bannerY = 170;
                                    bgScrollSpeed = 1;
                                    bannerSpeed = 3;
                                }
                            } else if(loadProgress == 8)
                                loadTextOffsets();
                            loadProgress++;
                            if(loadProgress > 15) {
                                // MUSIC ASKING
                                openDialog(5, "Music", "\u0414\u0430", "\u041d\u0435\u0442");
                            }
                        }
                        break;

                    case 15:
                        updateState();
                        break;

                    // Frees every intro asset before loadMenu, so the two sets are never held at
                    // the same time.
                    case 20:
                        GfxUtil.clearExcept(introImages, null);
                        introImages = null;
                        GfxUtil.clearExcept(icons, null);
                        icons = null;
                        GfxUtil.clearExcept(GfxUtil.images, null);
                        GfxUtil.clearExcept(GfxUtil.animations, null);
                        unloadAnimation(0);
                        unloadAnimation(1);
                        introSprite = null;
                        focusSprite = null;
                        loadMenu();
                        openMenu(0, 0);
                        break;

                    case 17:
                        if(ActionMenu.current != null) {
                            ActionMenu actionmenu;
                            // State 10 moves to 15 and updates once. States 30 and 35 close the
                            // menu. params[0] decides whether the owner returns to savedMode: 3
                            // does, and with state 35 also queues state 120; 1 does; 2 leaves the
                            // owner's state as it is.
                            if((actionmenu = ActionMenu.current).state == 10) {
                                actionmenu.state = 15;
                                actionmenu.update();
                            } else
                            if(actionmenu.state == 30 || actionmenu.state == 35) {
                                switch(actionmenu.order[0]) {
                                case 3:
                                    if(actionmenu.state == 35)
                                        actionmenu.owner.changeState(120);
                                    actionmenu.owner.activeCount = actionmenu.savedMode;
                                    break;

                                case 1:
                                    actionmenu.owner.activeCount = actionmenu.savedMode;
                                    break;

                                case 2:
                                default:
                                    break;
                                }
                                // The menu drops its arrays and ActionMenu.current is cleared, so
                                // this branch runs only once per menu.
                                actionmenu.labels = null;
                                actionmenu.state = 0;
                                ActionMenu.current = null;
                                actionmenu.items = null;
                                actionmenu.choices = null;
                                System.gc();
                                System.gc();
                            }
                        }
                        break;
                    }
                repaint();
                serviceRepaints();
                frameTime = System.currentTimeMillis() - startTime;
                // wait(timeout) rather than sleep, so a notify on this object can end the pause
                // early. The frameTime < frameDelay guard keeps the argument above zero, since wait(0)
                // would block until notified. For example, with frameDelay 60 and a 25 ms frame, it
                // waits 35 ms.
                synchronized(this) {
                    if(frameTime < frameDelay)
                        wait(frameDelay - frameTime);
                }
            }
        }
        catch(Exception exception3) {
            System.out.println(exception3);
        }
        // Shutdown order: the player is stopped only when music is on, then the thread reference
        // is cleared, then game.destroyApp(true) is called.
        volumeControl = null;
        if(musicOff == 0)
            stopMusicPlayer();
        thread = null;
        game.destroyApp(true);
    }

    protected final void keyRepeated(int keyCode) {
        // A held key repeats its full press action.
        keyPressed(keyCode);
    }

    private void resetKeyStates() {
        // cyclePressed, keyMagic and the digit flags are not cleared here. They keep their value
        // until the next key press overwrites them.
        cancelPressed = false;
        confirmPressed = false;
        keyAttack = false;
        rightSoftPressed = false;
        leftSoftPressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        isKeyDown = false;
    }

    private void updateKeyStates(int keyCode) {
        // abs folds negative key codes onto the same flags, so -6 and 6 both set leftSoftPressed.
        // The 2, 4, 6, 8 and 5 digits double as up, left, right, down and select.
        int code = Math.abs(keyCode);
        upPressed = code == 1 || code == KEY_NUM2;
        downPressed = code == 2 || code == KEY_NUM8;
        leftPressed = code == 3 || code == KEY_NUM4;
        rightPressed = code == 4 || code == KEY_NUM6;
        leftSoftPressed = code == 6;
        rightSoftPressed = code == 7;
        isKeyDown = code == 11;
        keyAttack = code == 5 || code == KEY_NUM5;
        // confirmPressed covers fire and select. cancelPressed covers codes 7 and 11.
        confirmPressed = leftSoftPressed || code == 5 || code == KEY_NUM5;
        cancelPressed = rightSoftPressed || isKeyDown;
        cyclePressed = code == KEY_STAR;
        keyMagic = code == KEY_POUND;
        zeroPressed = code == KEY_NUM0;
        keyUpLeft = code == KEY_NUM1;
        keyUpRight = code == KEY_NUM3;
        keyDownLeft = code == KEY_NUM7;
        keyDownRight = code == KEY_NUM9;
    }

    protected final void keyPressed(int keyCode) {
        updateKeyStates(keyCode);
        try {
            // While a confirm dialog is pending, only confirm and cancel do anything. Every other
            // key is ignored.
            if(dialogOpen && confirmPending)
                if(confirmPressed)
                    handleAction(true);
                else
                if(cancelPressed)
                    handleAction(false);
                else
                    return;
            else
            switch(activeCount) {
            case 10:
                if(introDone)
                    activeCount = 20;
                break;

            case 17:
                // The game thread may clear current meanwhile, so it is read once.
                ActionMenu menu = ActionMenu.current;
                if(menu != null)
                    menu.handleKey(keyCode);
                break;

            case 45:
                if(rightSoftPressed) {
                    activeCount = pausedState;
                    requestMusic(currentMusic, 3, true);
                }
                break;

            case 13:
                introDone = true;
                if(introDone) {
                    if(leftSoftPressed) {
                        musicOff = 0;
                        requestMusic(0, 3, true);
                        activeCount = 10;
                    }
                    if(rightSoftPressed) {
                        musicOff = (byte)1;
                        volumeLevel = 0;
                        activeCount = 10;
                    }
                }
                break;

            case 25:
                // Computed before the cursor moves, so confirm acts on the row that was
                // highlighted when the key arrived. menuSelection remembers the chosen row for each
                // group, so openMenu can restore it later.
                boolean confirmed = confirmPressed && menuEnabled[currentMenu][cooldown] == 1;
                if(confirmed)
                    menuSelection[currentMenu] = cooldown;
                // Skips rows whose menuEnabled entry is 0. The group needs at least one enabled
                // row, or this loop never ends.
                do
                    moveSelection(upPressed, downPressed, menuLabels[currentMenu].length);
                while(menuEnabled[currentMenu][cooldown] == 0);
                if(currentMenu == 0) {
                    if(confirmed)
                        switch(cooldown) {
                        case 0:
                            difficulty = 1;
                            changeState(1);
                            break;

                        case 1:
                            changeState(2);
                            break;

                        case 2:
                            previousMenu = currentMenu;
                            activeCount = 28;
                            break;

                        case 3:
                            previousMenu = currentMenu;
                            scrollOffset = 126;
                            activeCount = 35;
                            break;

                        case 4:
                            previousMenu = currentMenu;
                            scrollOffset = 126;
                            activeCount = 40;
                            break;

                        case 5:
                            try {
                                game.platformRequest("http://forum.example/index.php?showtopic=2181");
                            }
                            catch(Exception exception) {
                            }
                            break;

                        case 6:
                            previousMenu = currentMenu;
                            activeCount = 60;
                            break;
                        }
                    break;
                }
                if(currentMenu == menuPause) {
                    if(confirmed)
                        switch(cooldown) {
                        case 3:
                            previousMenu = currentMenu;
                            activeCount = 28;
                            break;

                        case 1:
                            cooldown = 0;
                            menuScroll = 0;
                            shopMode = 1;
                            itemTab = 3;
                            // returnMode records the state state 16 was entered from. Leaving state 16
                            // uses it to decide where to return.
                            returnMode = activeCount;
                            activeCount = 16;
                            break;

                        case 2:
                            previousMenu = currentMenu;
                            scrollOffset = 126;
                            activeCount = 35;
                            break;

                        case 0:
                            activeCount = 15;
                            break;

                        case 4:
                            changeState(110);
                            break;
                        }
                    else
                    if(cancelPressed)
                        activeCount = 15;
                    break;
                }
                if(currentMenu == menuSound) {
                    if(confirmed) {
                        break;
                    }
                    if(cancelPressed)
                        openMenu(previousMenu, menuSelection[previousMenu]);
                    break;
                }
                if(currentMenu != menuDifficulty)
                    break;
                if(confirmed) {
                    difficulty = cooldown;
                    changeState(1);
                    break;
                }
                if(cancelPressed)
                    openMenu(previousMenu, menuSelection[previousMenu]);
                break;

            case 35:
            case 40:
                if(upPressed)
                    scrollOffset -= 18;
                else
                if(downPressed)
                    scrollOffset += 18;
                else
                if(cancelPressed) {
                    openMenu(previousMenu, menuSelection[previousMenu]);
                    labels = null;
                }
                break;

            case 28:
                if(rightPressed) {
                    volumeLevel++;
                    if(volumeLevel > 5)
                        volumeLevel = 5;
                    // Raising the volume while muted turns music back on and restarts the track.
                    if(musicOff == 1) {
                        musicOff = 0;
                        requestMusic(currentMusic, 3, true);
                    }
                    setVolume(volumeLevel * 20);
                    break;
                }
                if(leftPressed) {
                    volumeLevel--;
                    if(volumeLevel < 0)
                        volumeLevel = 0;
                    if(musicOff == 1) {
                        musicOff = 0;
                        requestMusic(currentMusic, 3, true);
                    }
                    setVolume(volumeLevel * 20);
                    break;
                }
                if(cancelPressed) {
                    // Leaving this screen at volume 0 stops the player and marks music off, so the
                    // loop will not start a new one.
                    if(volumeLevel == 0) {
                        stopMusicPlayer();
                        musicOff = (byte)1;
                    }
                    currentMenu = previousMenu;
                    activeCount = 25;
                }
                break;

            case 15:
                if(state == 0) {
                    if(cyclePressed)
                        changeState(100);
                } else
                if(state > 2 && state != 125 && state != 126 && state != 124 && (state != 100 || player.state != 18) && !dialogOpen && frameDelay <= 100) {
                    if(state == 120) {
                        if(leftSoftPressed && textRevealing == 0) {
                            changeState(110);
                            GfxUtil.currentImage = null;
                        }
                    } else
                    if(state != 101 && rightSoftPressed && !mapOpen)
                        openMenu(menuPause, 0);
                    else
                        processInput(keyCode);
                }
                break;

            case 16:
                if(zeroPressed) {
                    cooldown = 0;
                    menuScroll = 0;
                    // The zero key toggles between the two lists and resets the cursor. There are
                    // 4 tabs when shopMode is set and 3 otherwise.
                    shopMode = (byte)(shopMode != 0 ? 0 : 1);
                    itemTab = (byte)(shopMode != 0 ? 3 : 0);
                }
                if(upPressed || downPressed)
                    scrollOffset = 0;
                if(inventoryPanel != null) {
                    int tabCount = shopMode != 0 ? 4 : 3;
                    if(leftPressed) {
                        itemTab--;
                        // Wraps around. For example, with shopMode set, moving left from tab 0 goes
                        // to tab 3.
                        if(itemTab < 0)
                            itemTab = (byte)(tabCount - 1);
                        cooldown = 0;
                        menuScroll = 0;
                    } else
                    if(rightPressed) {
                        itemTab++;
                        if(itemTab > tabCount - 1)
                            itemTab = 0;
                        cooldown = 0;
                        menuScroll = 0;
                    }
                    inventoryPanel.setAnimation(itemTab);
                }
                moveSelection(upPressed, downPressed, shopMode != 0 ? shopLists[itemTab].size() : itemLists[itemTab].size());
                if(rightSoftPressed) {
                    // Returns to the pause menu, at its remembered row, if state 16 was entered
                    // from state 25. Otherwise it returns to the saved state. Either way the shop
                    // animation is released.
                    if(returnMode == 25)
                        openMenu(menuPause, menuSelection[menuPause]);
                    else
                        activeCount = returnMode;
                    if(inventoryPanel != null) {
                        unloadAnimation(4);
                        inventoryPanel = null;
                    }
                    background = null;
                }
                // No selection is acted on while bubbleVisible is true.
                if(confirmPressed && !bubbleVisible) {
                    int itemCount = shopMode != 0 ? shopLists[itemTab].size() : itemLists[itemTab].size();
                    if(itemCount > 0)
                        if(shopMode == 0) {
                            // Guards against a cursor outside the list before reading the entry.
                            if(cooldown >= 0 && cooldown <= itemLists[itemTab].size() - 1)
                                useItem(itemTab, ((short[])itemLists[itemTab].elementAt(cooldown))[0]);
                        } else
                        if(shopMode == 1) {
                            if(itemTab != 3) {
                                purchaseItem = (byte)((short[])shopLists[itemTab].elementAt(cooldown))[0];
                                purchaseCount = (byte)1;
                                itemPrice = ((short[])shopLists[itemTab].elementAt(cooldown))[1];
                                if(xCardCount > 0 && purchaseItem != 33) {
                                    // Each xCardCount step cuts the price to 70%, rounded down,
                                    // with a floor of 5. Item 33 is exempt. For example, 200 at
                                    // level 2 becomes 140 and then 98; 6 becomes 5.
                                    for(int l0 = 0; l0 < xCardCount; l0++)
                                        itemPrice = (short)Math.max(5, (itemPrice * 70) / 100);
                                }
                                int owned = 0;
                                // items of the first two groups can only be owned once
                                if(itemTab < 2) {
                                    for(int l2 = 0; l2 < itemLists[itemTab].size(); l2++) {
                                        short entry[] = (short[])itemLists[itemTab].elementAt(l2);
                                        if(purchaseItem == entry[0]) {
                                            owned = 1;
                                            break;
                                        }
                                    }

                                }
                                if(owned == 0) {
                                    openDialog(4, "Buy " + ItemNames.names[purchaseItem] + "?", "\u0414\u0430", "\u041d\u0435\u0442"); //"Buy %item%?", "Yes", "No"
                                } else
                                    showTypedText(new String[] {
                                        "Have "
                                    }, 15, 88, 92);
                                break;
                            }
                            // Row 0 is skipped once ammo2 is 98, row 1 once bonusStrength reaches
                            // 6, and row 2 once bestScore reaches 3.
                            if(!(cooldown == 0 && ammo2 == 98 || cooldown == 1 && bonusStrength >= 6 || cooldown == 2 && bestScore >= 3)) {
                                ActionMenu actionmenu = new ActionMenu(game, this);
                                byte byte0 = activeCount;
                                short[] aword = new short[2];
                                aword[0] = 1;
                                aword[1] = (short)cooldown;
                                actionmenu.show(byte0, aword);
                            }
                        }
                }
                break;
            }
            return;
        }
        catch(Exception exception1) {
            System.out.println((new StringBuffer("method keyPressed error : ")).append(exception1).toString());
        }
    }

    protected final void keyReleased(int keyCode) {
        if(activeCount == 15) {
            direction = -1;
            // In state 15, releasing a key in situation 100 with a walking (state 1) player sets state 0 if
            // walkStartTime is under 1000 ms ago, and state 12 otherwise.
            if(state != -1) {
                switch(state) {
                case 100:
                    if(player.state == 1) {
                        long walkTime = currentMillis() - walkStartTime;
                        player.setStatus(walkTime < 1000L ? 0 : 12);
                    }
                    break;
                }
            }
        }
        resetKeyStates();
    }

    private void loadTextOffsets() {
        try {
        	
            dataStream = GfxUtil.openResource("/textOffset.bin");
      
            // The first byte is the count, then that many big-endian shorts follow. A read at end
            // of stream returns -1, so the array allocation throws and textOffsets stays null. Any
            // failure returns silently.
            short count = (short)(dataStream.read() + 0);
            textOffsets = null;
            textOffsets = new short[count];
            for(int i = 0; i < count; i++)
                textOffsets[i] = dataStream.readShort();
            dataStream.close();
            dataStream = null;
        }
        catch(Exception exception) {
            return;
        }
    }

    // draws scrollable text; lines starting with '$' use a wider character cell
    final void drawTextPanel(Graphics graphics, String[] lines, int x, int width, int height, int l, Image image) {
        buyConfirmed = true;
        // The viewport is k pixels tall and its bottom sits at y 184. For example, k = 90 puts its
        // top at 94.
        int top = (220 - height) - 36;
        graphics.setClip(0, top, 176, height);
        int totalRows = 0;
        int[] lineRows = new int[lines.length];
        for(int j1 = 0; j1 < lines.length; j1++) {
            int k2;
            int k1;
            if(lines[j1].charAt(0) == '$') {
                k1 = width / 3;
                k2 = lines[j1].length() - 1;
            } else {
                k1 = width / 18;
                k2 = lines[j1].length();
            }
            // Rows per line by ceiling division. For example, j 144 gives 8 characters per row, so
            // a 20-character line takes 3 rows.
            lineRows[j1] = k2 % k1 != 0 ? (k2 / k1) + 1 : k2 / k1;
            totalRows += lineRows[j1];
        }

        // scrollOffset is clamped to [k, total rows × 18]. buyConfirmed ends up true only when the
        // text was already scrolled to its end on entry. A down arrow is drawn when more text lies
        // below.
        if(scrollOffset >= totalRows * 18)
            scrollOffset = (short)(totalRows * 18);
        else {
            if(image == null) {
                graphics.setColor(0xffff00);
                for(int i4 = 0; i4 < 2; i4++) {
                    graphics.drawLine((x + width) + 3, 177, ((x + width) + 3) + (i4 != 0 ? -2 : 2), 174);
                }

            } else {
                drawMenuArrow(graphics, 6, 160, 172);
            }
            buyConfirmed = false;
        }
        // An up arrow is drawn when the text has scrolled past the first screen.
        if(scrollOffset <= height)
            scrollOffset = (short)height;
        else
        if(image == null) {
            graphics.setColor(0xffff00);
            for(int jj1 = 0; jj1 < 2; jj1++) {
                graphics.drawLine((x + width) + 3, (184 - height) + 0, ((x + width) + 3) + (jj1 != 0 ? -2 : 2), ((184 - height) + 0) + 3);
            }

        } else {
            drawMenuArrow(graphics, 1, 160, ((184 - height) + 0) + 2);
        }
        graphics.setColor(0xffffff);
        for(int k1 = 0; k1 < lines.length; k1++) {
            int lineTop = 0;
            if(k1 > 0) {
                for(int k2 = 0; k2 < k1; k2++)
                    lineTop += lineRows[k2] * 18;

            }
            // scrolled is how far scrolling has passed this line's top. A negative value means the line
            // is not reached yet.
            int scrolled = scrollOffset - lineTop;
            int bottomMargin = 36;
            String line = lines[k1];
            if(scrolled >= 0) {
                int firstRow = 0;
                int rowsShown = height / 18;
                int charsPerRow;
                int l2;
                if(line.charAt(firstRow) == '$') {
                    line = line.substring(1, line.length());
                    charsPerRow = width / 3;
                    l2 = line.length();
                } else {
                    charsPerRow = width / 18;
                    l2 = line.length();
                }
                int rowCount = l2 % charsPerRow != 0 ? (l2 / charsPerRow) + 1 : l2 / charsPerRow;
                int endRow;
                int end;
                int rowY;
                // While a line is still entering, it draws the rows that have scrolled in,
                // bottom-anchored. For example, scrolled 50 draws rows 0 to 2 starting at y 134. Once
                // the line reaches the top, the rows above the viewport are skipped and y is
                // shifted by the remainder.
                if(scrolled < height) {
                    firstRow = 0;
                    endRow = Math.min((scrolled / 18) + 1, rowCount);
                    rowY = (220 - bottomMargin) - scrolled;
                } else {
                    firstRow = Math.max(0, (scrolled - height) / 18);
                    endRow = Math.min((firstRow + rowsShown) + 1, rowCount);
                    rowY = ((220 - bottomMargin) - height) - (scrolled - height) % 18;
                }
                for(int i6 = firstRow; i6 < endRow; i6++)
                    if(x > 0) {
                        end = Math.min(i6 * charsPerRow + charsPerRow, line.length());
                        graphics.drawString(stripMarker(line.substring(i6 * charsPerRow, end)), x, (rowY + ((i6 - firstRow) * 18)), Graphics.TOP | Graphics.LEFT);
                    } else {
                        end = Math.min(i6 * charsPerRow + charsPerRow, line.length());
                        graphics.drawString(stripMarker(line.substring(i6 * charsPerRow, end)), 88, (rowY + ((i6 - firstRow) * 18)), Graphics.TOP | Graphics.HCENTER);
                    }
            }


        }

    }


  private void drawWrappedText(Graphics g, String[] lines, int centerX, int width, int height, int bottomMargin)
  {
      // A negative scrollOffset pauses the scroller and draws nothing.
      if(scrollOffset < 0){
      return;
  }
      if(lines == null || lines.length == 0)
      {
          return;
      }
      // Characters per line, from the width at 18 px per character. Each message takes ceil(length
      // / capacity) lines, e.g. 20 characters at capacity 9 need 3 lines. lineStarts holds the index
      // of each message's first line.
      int capacity = width / 18;
      int visibleLines = height / 18;
      int totalLines = 0;
      int endLine = 0;
      int[] lineStarts = new int[lines.length];
      for(int j2 = 0; j2 < lines.length; j2++)
      {
          lineStarts[j2] = totalLines;
          totalLines += lines[j2].length() % capacity != 0 ? lines[j2].length() / capacity + 1 : lines[j2].length() / capacity;
      }

      int firstLine;
      int startY = 0;
      // While scrollOffset is below height the text is still rising into the box. After that,
      // lines scroll off the top and the y start is offset by the pixels of the partly scrolled
      // line.
      if(scrollOffset < height)
      {
          firstLine = 0;
          endLine = Math.min(scrollOffset / 18 + 1, totalLines);
          startY = 220 - bottomMargin - scrollOffset;
      } else
      {
          firstLine = Math.max(0, (scrollOffset - height) / 18);
          endLine = Math.min(firstLine + visibleLines + 1 + 1, totalLines);
          startY = 220 - bottomMargin - height - (scrollOffset - height) % 18;
      }
      // A single message that fits on one line is pinned in place instead of scrolling.
      if(lines.length == 1 && lines[0].length() <= capacity)
      {
          startY = 220 - bottomMargin - height;
      }
      for(int l1 = firstLine; l1 < endLine; l1++)
      {
          
          // Search messages from the last one back to find the one whose first line is at or
          // before l1.
          for(int j2 = lineStarts.length - 1; j2 >= 0; j2--)
          {
              if(l1 < lineStarts[j2])
              {
                  continue;
              }
              String message = lines[j2];
              g.drawString(stripMarker(message.substring((l1 - lineStarts[j2]) * capacity, Math.min((l1 - lineStarts[j2]) * capacity + capacity, message.length()))), centerX, startY + (l1 - firstLine) * 18, Graphics.TOP | Graphics.HCENTER);
              break;
          }
      }

      // Advances one pixel per call and restarts once the first drawn line passes the total line
      // count.
      scrollOffset++;
      if(firstLine >= totalLines)
      {
          scrollOffset = 0;
      }
  }
  private void drawPagedText(Graphics g, String text, int linesPerPage, int charsPerLine, int x, int y, int anchor, int dimColor, int color, boolean typed)
  {
      // A page is linesPerPage lines of charsPerLine characters, and lastTextPage is the last page index. Length 100
      // with charsPerLine 10 and linesPerPage 4 gives (99 / 10) / 4 = 2, so pages 0..2.
      lastTextPage = (byte)((text.length() - 1) / charsPerLine / linesPerPage);
      int pageStart = textPage * linesPerPage * charsPerLine;
      if(typed)
      {
          // Typewriter reveal, one character per call, capped at 1000 so the counter stays bounded
          // on long pauses.
          charCount = Math.min(charCount + 1, 1000);
          String page = text.substring(pageStart, Math.min(text.length(), pageStart + linesPerPage * charsPerLine));
          String revealed = page.substring(0, Math.min(charCount, page.length()));
          // Lines not yet fully revealed are first drawn in dimColor. The revealed part is then
          // drawn over them in color.
          if(revealed.length() < page.length())
          {
              g.setColor(dimColor);
              for(int k = charCount / charsPerLine; k < linesPerPage; k++)
              {
                  if(k * charsPerLine < page.length())
                  {
                      g.drawString(stripMarker(page.substring(k * charsPerLine, Math.min(page.length(), k * charsPerLine + charsPerLine))), x, y + k * 18, anchor);
                  }
              }

          } else
          {
              // textRevealing drops to 0 once the whole page is revealed.
              textRevealing = 0;
          }
          g.setColor(color);
          for(int k = 0; k < linesPerPage; k++)
          {
              if(k * charsPerLine < revealed.length())
              {
                  g.drawString(stripMarker(revealed.substring(k * charsPerLine, Math.min(revealed.length(), k * charsPerLine + charsPerLine))), x, y + k * 18, anchor);
              }
          }

      } else
      {
          g.setColor(color);
          for(int k = 0; k < linesPerPage; k++)
          {
              if(pageStart + k * charsPerLine < text.length())
              {
                  g.drawString(stripMarker(text.substring(pageStart + k * charsPerLine, Math.min(text.length(), pageStart + k * charsPerLine + charsPerLine))), x, y + k * 18, anchor);
              }
          }

      }
  }
  /**
   * v must not be empty. A leading character found in markerChars is dropped before drawing.
   */
  private String stripMarker(String text)
  {
      char ch = text.charAt(0);
      for(int k = 0; k < markerChars.length; k++)
      {
          if(ch == markerChars[k])
          {
              return text.substring(1);
          }
      }

      return text;
  }
  
  private int randomInt(int bound)
  {
      // The shift pair clears the sign bit, so the result lies in 0..bound-1. bound must be
      // positive.
      return (random.nextInt() << 1 >>> 1) % bound;
  }
  private void startFlash(int x1, int h2, int w2, int y2, int x3, int h3)
    {
        // Runs only once until flashActive is cleared. Sets the four corners of the 176 x 220 screen
        // clockwise from the top left.
        if(!flashActive)
        {
            flashActive = true;
            flashTimer = 0;
            clipX[0] = 0;
            clipX[1] = 176;
            clipX[2] = 176;
            clipX[3] = 0;
            clipY[0] = 0;
            clipY[1] = 0;
            clipY[2] = 220;
            clipY[3] = 220;
        }
    }
  private void drawTileMap(Graphics g, byte layer[][], Image images[])
  {
      if(layer == null || images == null)
      {
          return;
      }
      // Clamp the first visible tile so the view never runs past the map edge. With tileWidth 16
      // the view spans 176 / 16 = 11 columns, so on a 40-column map startCol is held to 0..29.
      int startCol = cameraX / tileWidth;
      int startRow = cameraY / tileHeight;
      startCol = Math.max(0, Math.min(startCol, mapCols - 176 / tileWidth));
      startRow = Math.max(0, Math.min(startRow, mapRows - 176 / tileHeight));
      // the back buffer wraps around; pixelX / pixelY is the camera position inside it
      int pixelX = cameraX % (176 + tileWidth);
      int bufferCol = pixelX / tileWidth;
      int pixelY = cameraY % (176 + tileHeight);
      int bufferRow = pixelY / tileHeight;
      // First row index that wraps to the top of the back buffer. Tiles from this row on are drawn
      // from buffer row 0 instead of below the camera row.
      int wrapRow = startRow + visibleRows - bufferRow;
      // First column index that wraps to the left edge of the back buffer, the column counterpart
      // of wrapRow.
      int wrapCol = startCol + colsVisible - bufferCol;
      // Number of columns and rows scrolled since the last frame. lastStartCol and lastStartRow still hold the
      // previous frame's start column and row here.
      int scrolledCols = Math.abs(startCol - lastStartCol);
      int scrolledRows = Math.abs(startRow - lastStartRow);
      int i2;
      int j2;
      if(!bufferStale)
      {
          // only the columns and rows that scrolled into view are drawn into the back buffer
    	  if(startCol > lastStartCol)
          {
              for(j2 = startRow; j2 < Math.min(startRow + (176 / tileHeight + 1), layer.length); j2++)
              {
                  for(i2 = 0; i2 < scrolledCols; i2++)
                  {
                      if(layer[j2][Math.min(startCol + 176 / tileWidth - i2, layer[j2].length - 1)] > 0)
                      {
                          byte tile = layer[j2][Math.min(startCol + 176 / tileWidth - i2, layer[j2].length - 1)];
                          // Tile values 1..images.length use image value-1 with argument 20.
                          // Larger values reuse image value-length-1 with argument 0. With 10
                          // images, value 13 draws image 2. Values of 0 or less are empty cells
                          // and are skipped.
                          int imageIndex = tile <= images.length ? tile - 1 : tile - images.length - 1;
                          int flipMode = tile <= images.length ? 20 : 0;
                          if(j2 < wrapRow)
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, images[imageIndex], ((bufferCol == 0 ? colsVisible - 1 : bufferCol - 1) - i2) * tileWidth, (j2 - startRow + bufferRow) * tileHeight, Graphics.TOP | Graphics.LEFT, flipMode);
                          } else
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, images[imageIndex], ((bufferCol == 0 ? colsVisible - 1 : bufferCol - 1) - i2) * tileWidth, (j2 - wrapRow) * tileHeight, Graphics.TOP | Graphics.LEFT, flipMode);
                          }
                      }
                  }

              }

          } else
          if(startCol < lastStartCol)
          {
              for(j2 = startRow; j2 < Math.min(startRow + (176 / tileHeight + 1), layer.length); j2++)
              {
                  for(i2 = 0; i2 < scrolledCols; i2++)
                  {
                      if(layer[j2][Math.max(startCol + i2, 0)] > 0)
                      {
                          byte tile = layer[j2][Math.max(startCol + i2, 0)];
                          int imageIndex = tile <= images.length ? tile - 1 : tile - images.length - 1;
                          int flipMode = tile <= images.length ? 20 : 0;
                          if(j2 < wrapRow)
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, images[imageIndex], (bufferCol + i2) * tileWidth, (j2 - startRow + bufferRow) * tileHeight, Graphics.TOP | Graphics.LEFT, flipMode);
                          } else
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, images[imageIndex], (bufferCol + i2) * tileWidth, (j2 - wrapRow) * tileHeight, Graphics.TOP | Graphics.LEFT, flipMode);
                          }
                      }
                  }

              }

          }
          if(startRow > lastStartRow){
              for(j2 = startCol; j2 < Math.min(startCol + (176 / tileWidth + 1), layer[0].length); j2++)
              {
                  for(i2 = 0; i2 < scrolledRows; i2++)
                  {
                      if(layer[Math.min(startRow + 176 / tileHeight - i2, layer.length - 1)][j2] > 0)
                      {
                          byte tile = layer[Math.min(startRow + 176 / tileHeight - i2, layer.length - 1)][j2];
                          int imageIndex = tile <= images.length ? tile - 1 : tile - images.length - 1;
                          int flipMode = tile <= images.length ? 20 : 0;
                          if(j2 < wrapCol)
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, images[imageIndex], (j2 - startCol + bufferCol) * tileWidth, ((bufferRow == 0 ? visibleRows - 1 : bufferRow - 1) - i2) * tileHeight, Graphics.TOP | Graphics.LEFT, flipMode);
                          } else
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, images[imageIndex], (j2 - wrapCol) * tileWidth, ((bufferRow == 0 ? visibleRows - 1 : bufferRow - 1) - i2) * tileHeight, Graphics.TOP | Graphics.LEFT, flipMode);
                          }
                      }
                  }

              }
          } else if(startRow < lastStartRow){
              for(j2 = startCol; j2 < Math.min(startCol + (176 / tileWidth + 1), layer[0].length); j2++)
              {
                  for(i2 = 0; i2 < scrolledRows; i2++)
                  {
                      if(layer[startRow + i2][j2] > 0){
                      byte tile = layer[startRow + i2][j2];
                      int imageIndex = tile <= images.length ? tile - 1 : tile - images.length - 1;
                      int flipMode = tile <= images.length ? 20 : 0;
                      if(j2 < wrapCol)
                      {
                          GfxUtil.drawTransformed(backBufferGraphics, images[imageIndex], (j2 - startCol + bufferCol) * tileWidth, (bufferRow + i2) * tileHeight, Graphics.TOP | Graphics.LEFT, flipMode);
                      } else
                      {
                          GfxUtil.drawTransformed(backBufferGraphics, images[imageIndex], (j2 - wrapCol) * tileWidth, (bufferRow + i2) * tileHeight, Graphics.TOP | Graphics.LEFT, flipMode);
                      }
                  }
              }

          }
      }
   
          
      } else
      {
          // A full redraw clears the whole wrapped buffer first, because empty cells are never
          // drawn and would keep stale pixels.
          backBufferGraphics = backBuffer.getGraphics();
          backBufferGraphics.setColor(0x101010);
          backBufferGraphics.fillRect(0, 0, 176 + tileWidth, 176 + tileHeight);
          for(j2 = startRow; j2 < Math.min(startRow + (176 / tileHeight + 1), layer.length); j2++)
          {
              for(i2 = startCol; i2 < Math.min(startCol + (176 / tileWidth + 1), layer[j2].length); i2++)
              {
                  if(layer[j2][i2] <= 0)
                  {
                      continue;
                  }
                  byte tile = layer[j2][i2];
                  int imageIndex = tile <= images.length ? tile - 1 : tile - images.length - 1;
                  int flipMode = tile <= images.length ? 20 : 0;
                  if(j2 < wrapRow && i2 < wrapCol)
                  {
                      GfxUtil.drawTransformed(backBufferGraphics, images[imageIndex], (i2 - startCol + bufferCol) * tileWidth, (j2 - startRow + bufferRow) * tileHeight, Graphics.TOP | Graphics.LEFT,  flipMode);
                  } else if(j2 >= wrapRow && i2 >= wrapCol)
                  {
                      GfxUtil.drawTransformed(backBufferGraphics, images[imageIndex], (i2 - wrapCol) * tileWidth, (j2 - wrapRow) * tileHeight, Graphics.TOP | Graphics.LEFT, flipMode);
                  } else if(j2 < wrapRow && i2 >= wrapCol)
                  {
                      GfxUtil.drawTransformed(backBufferGraphics, images[imageIndex], (i2 - wrapCol) * tileWidth, (j2 - startRow + bufferRow) * tileHeight, Graphics.TOP | Graphics.LEFT,flipMode);
                  } else
                  {
                      GfxUtil.drawTransformed(backBufferGraphics, images[imageIndex], (i2 - startCol + bufferCol) * tileWidth, (j2 - wrapRow) * tileHeight, Graphics.TOP | Graphics.LEFT, flipMode);
                  }
              }

          }

          
          
          // After one full redraw, later frames only paint the edge strips that scrolled into
          // view. This works only while lastStartCol and lastStartRow track the buffer contents.
          bufferStale = false;
      }
      // The back buffer is (176 + tileWidth) by (176 + tileHeight) and wraps at the camera offset.
      // Four blits stitch its quadrants back into screen order.
      g.drawImage(backBuffer, -pixelX, -pixelY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(backBuffer, 176 + tileWidth - pixelX, -pixelY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(backBuffer, -pixelX, 176 + tileHeight - pixelY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(backBuffer, 176 + tileWidth - pixelX, 176 + tileHeight - pixelY, Graphics.TOP | Graphics.LEFT);

      // Remember this frame's start tile so the next call can tell how far the view scrolled.
      lastStartCol = startCol;
      lastStartRow = startRow;
  }

  private void loadResource(int slot, String path)
  {
	  // Nothing is loaded unless checksum equals the value derived from strings[7] minus
	  // keyOffset.
	  if(checksum != GameScreen.decodeString(strings[7]) - GameScreen.keyOffset){
		  return;
	  }
      try
      {
          dataStream = new DataInputStream(openResource(getClass(), path));
          int tag;
          // slot picks the chunk reader: 0 and 3 read images, 1 and 4 read maps, 2 reads tiles.
          // Reading stops at the 1160851505 end tag or at any unknown tag, which the readers turn
          // into -1.
          do
          {
              switch(slot)
              {
              case 0:
              case 3:
                  tag = readImageChunk(slot);
                  break;

              case 1:
              case 4:
                  tag = readMapChunk(slot);
                  break;

              case 2:
                  tag = readTileChunk();
                  break;

              default:
                  tag = -1;
                  break;
              }
          } while(tag != 1160851505 && tag != -1);
          dataStream.close();
          dataStream = null;
      }
      catch(Exception exception)
      {
          // A read failure is only logged, so the layers and images filled so far are kept.
          System.out.println("Map - loadFile() error: " + exception);
              }

  }
  private int readImageChunk(int slot)
  {
      try
      {
          int tileIndex = 0;
          int tag = dataStream.readInt();
          switch(tag)
          {
          case 1160851505:
              break;

          default:
              tag = -1;
              break;

          case 1412509745:
              // The size chunk must come before the image chunk, since the sheet is cut using
              // tileWidth and tileHeight.
              tileWidth = dataStream.readShort();
              tileHeight = dataStream.readShort();
              break;
              
          case 1345400881:
              short sheetCount = dataStream.readShort();
              short tileCount = dataStream.readShort();
              for(int i1 = 0; i1 < sheetCount; i1++)
              {
                  byte buffer[] = new byte[dataStream.readInt()];
                  for(int j4 = 0; j4 < buffer.length; j4++)
                  {
                      buffer[j4] = dataStream.readByte();
                  }

                  Image img = Image.createImage(buffer, 0, buffer.length);
                  stripTiles = img.getWidth() / tileWidth;
                  // For slot 0 with frontTileSet up to 7 the whole image is kept as the background.
                  // Otherwise it is cut row by row into tileCount tiles, so tileCount must be at least
                  // the number of tiles in all the chunk's sheets.
                  if(slot == 0 && frontTileSet <= 7)
                  {
                      backgroundImage = img;
                  } else
                  {
                      // cut the sheet into single tiles, after those of the chunk's earlier sheets
                      if(tileIndex == 0)
                          tileImages = new Image[tileCount];
                      for(int k5 = 0; k5 < img.getHeight() / tileHeight; k5++)
                      {
                          for(int l5 = 0; l5 < img.getWidth() / tileWidth; l5++)
                          {
                              tileImages[tileIndex] = Image.createImage(tileWidth, tileHeight);
                              tileImages[tileIndex].getGraphics().drawImage(img, -l5 * tileWidth, -k5 * tileHeight, Graphics.TOP | Graphics.LEFT);
                              tileIndex++;
                          }

                      }

                  }
              }

              break;
              
          case 1127297073:
              // These chunk tags carry fixed payloads of 4 and 1 bytes that are skipped unread.
              dataStream.skip(4L);
              break;
              
          case 1311846449:
              dataStream.skip(1L);
              break;
          }
          return tag;
      }
      catch(Throwable throwable)
      {
          throw rethrow(throwable);
      }
  }

  private int readMapChunk(int slot)
  {
      try
      {
          int tag = dataStream.readInt();
          switch(tag)
          {
          default:
              tag = -1;
              break;
              
          case 1295069233:
              mapCols = dataStream.readShort();
              mapRows = dataStream.readShort();
              // The map is stored row-major, mapRows rows of mapCols bytes. slot 1 fills
              // activeLayer and field 4 fills backLayer.
              byte layer[][] = new byte[mapRows][mapCols];
              for(int i2 = 0; i2 < mapRows; i2++)
              {
                  for(int j2 = 0; j2 < mapCols; j2++)
                  {
                      layer[i2][j2] = dataStream.readByte();
                  }

              }
              if(slot == 1)
              {
                  activeLayer = layer;
              } else
              {
                  backLayer = layer;
              }
             
              break;
              
          case 1227960369:
              short groupCount = dataStream.readShort();
              groupList = new Vector(groupCount);
              for(int i3 = 0; i3 < groupCount; i3++)
              {
                  short entryCount = dataStream.readShort();
                  Vector group = new Vector(entryCount);
                  for(int i4 = 0; i4 < entryCount; i4++)
                  {                                        
                      // Each group entry is exactly three shorts.
                      short entry[] = new short[3];
                      for(int i5 = 0; i5 < entry.length; i5++)
                      {
                          entry[i5] = dataStream.readShort();
                      }

                      group.addElement(entry);
                  }

                  groupList.addElement(group);
                 
              }

              break;
          }
          return tag;
      }
      catch(Throwable throwable)
      {
          throw rethrow(throwable);
      }
  }

  private int readTileChunk()
  {
      try
      {
          int tag = dataStream.readInt();
          short rectangles[][];
          int count;
          switch(tag)
          {
          default:
              tag = -1;
              break;
              
          case 1345400881:
              // Image bytes are prefixed by an int length and appended to imageList in file order.
              count = dataStream.readInt();
              byte buffer[] = new byte[count];
              for(int i1 = 0; i1 < count; i1++)
              {
                  buffer[i1] = dataStream.readByte();
              }

              Image img = Image.createImage(buffer, 0, buffer.length);
              imageList.addElement(img);              
              break;
              
          case 1227960369:
              // The rectangle count is a signed byte, so at most 127 rectangles of four shorts
              // each.
              count = dataStream.readByte();// rects length
              rectangles = new short[count][4];// [length][4]
              for(int i7 = 0; i7 < count; i7++)
              {
                  for(int k7 = 0; k7 < rectangles[i7].length; k7++)
                  {
                      rectangles[i7][k7] = dataStream.readShort();
                  }

              }

              rectList.addElement(rectangles);
              break; 
          }
          return tag;
      }
      catch(Throwable throwable)
      {
          throw rethrow(throwable);
      }
  }
  private void playMusicForArea(int area, int fadeSpeed)
  {
	  // Areas up to 9 and 34..41 get track 1. Areas 10..33 and 42 on get track 2.
	  if(area > 9 && (area < 34 || area > 41))
      {
          if(area >= 42 || (area >= 10 && area <= 33))
          {
              requestMusic(2, fadeSpeed, false);
              System.out.println("play music_game2");
          }
      } else
      {
          requestMusic(1, fadeSpeed, false);
          System.out.println("play music_game1");
      }
  }

  private void requestMusic(int track, int fadeSpeed, boolean force)
  {
	  musicChangePending = false;
      byte previous = currentMusic;
      currentMusic = (byte)track;
      // currentMusic is always updated. A change is signalled through musicChangePending only when force
      // forces it, or when musicOff is 0 and the track differs.
      if((musicOff == 0 && track == previous || musicOff == 1) && !force)
          return;
      musicChangePending = true;
      fadeStep = fadeSpeed;
  }
  private void setVolume(int level)
  {
      // Volume is only touched while musicOff is 0.
      if(musicOff == 0)
          volumeControl.setLevel(level);
  }
  private void stopMusicPlayer()
  {
      // With musicOff at 1 no player is released.
      if(musicOff == 1)
          return;
  
      try
      {
          if(musicPlayer != null)
          {
              musicPlayer.stop();
              musicPlayer.deallocate();
              musicPlayer = null;
              volumeControl = null;
          }
      }
      catch(Exception exception)
      {
          exception.printStackTrace();
      }
  }

  final void saveGame()
  {
      try
      {
          openSmsStore();
          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          DataOutputStream stream1 = new DataOutputStream(stream);
          // Field order and widths must match loadGame exactly: short, byte, int, int, int, int,
          // short.
          stream1.writeShort(player.level);
          stream1.writeByte(ammo2);
          stream1.writeInt(bonusStrength);
          stream1.writeInt(bestScore);
          stream1.writeInt(player.score);
          stream1.writeInt(player.coins);
          stream1.writeShort(player.stars);
          byte[] bs = stream.toByteArray();
          // The save always lives in record 1, the first record added to an empty store.
          if(isStoreEmpty())
          {
              recordStore.addRecord(bs, 0, bs.length);
          } else
          {
              recordStore.setRecord(1, bs, 0, bs.length);
          }
          stream.close();
          stream1.close();
          closeStore();
      }
      catch(Exception exception)
      {
          exception.printStackTrace();
          try
          {
              closeStore();
          }
          catch(Exception closeError)
          {
          }
      }
  }

  private void openSmsStore()
  {
      try
      {
          recordStore = RecordStore.openRecordStore("ctv_sms", true);
      }
      catch(Throwable throwable)
      {
          throw rethrow(throwable);
      }
  }

  private void loadGame()
  {
      try
      {
          openSmsStore();
          if(!isStoreEmpty())
          {
              byte[] record = recordStore.getRecord(1);
              ByteArrayInputStream stream = new ByteArrayInputStream(record);
              DataInputStream stream1 = new DataInputStream(stream);
              // stored values only ever raise the current ones
              player.level = (short)Math.max(player.level, stream1.readShort());
              ammo2 = (byte)Math.max(ammo2, stream1.readByte());
              bonusStrength = Math.max(bonusStrength, stream1.readInt());
              bestScore = Math.max(bestScore, stream1.readInt());
              player.score = Math.max(player.score, stream1.readInt());
              player.coins = Math.max(player.coins, stream1.readInt());
              player.stars = (short)Math.max(player.stars, stream1.readShort());
              player.maxLevel = (short)Math.max(player.level, player.maxLevel);
              stream.close();
              stream1.close();
          }
          closeStore();
      }
      catch(Exception exception)
      {
          exception.printStackTrace();
          try
          {
              closeStore();
          }
          catch(Exception closeError)
          {
          }
      }
  }



    











    // Record store persistence
    private void saveState() {
        // Saving happens only when the hash of strings[4], minus keyOffset, equals check4.
        // Otherwise the method returns without opening the store or writing anything.
        if (check4 != decodeString(strings[4]) - keyOffset) {
            return;
        }
        try {
            openStore();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(xCardCount);
            out.writeByte(difficulty);
            out.writeShort(player.x);
            out.writeShort(player.y);
            out.writeInt(player.experience);
            out.writeShort(player.hp);
            out.writeInt(player.coins);
            out.writeShort(currentArea);
            out.writeShort(player.width);
            out.writeShort(player.height);
            out.writeByte(weaponId);
            out.writeByte(armorId);
            out.writeBoolean(hasDoubleJump);
            out.writeBoolean(hasSlide);
            out.writeByte(itemIndex);
            for (int i = 0; i < slots.length; i++) {
                out.writeByte(slots[i]);
            }
            // Both dimensions are written before the cells so the reader can size the matrix.
            // Every row is assumed to be as long as row 0, and an empty areaFlags throws here; the
            // catch below logs it and no record is written.
            out.writeShort(areaFlags.length);
            out.writeShort(areaFlags[0].length);
            for (int i = 0; i < areaFlags.length; i++) {
                for (int j = 0; j < areaFlags[0].length; j++) {
                    out.writeShort(areaFlags[i][j]);
                }
            }
            for (int i = 0; i < scenePlayed.length; i++) {
                out.writeShort(scenePlayed[i]);
            }
            // Each list is written as its element count followed by every short of every entry. An
            // empty list therefore costs just one zero short.
            for (int i = 0; i < itemLists.length; i++) {
                out.writeShort((itemLists[i]).size());
                if ((itemLists[i]).size() > 0) {
                    for (int j = 0; j < (itemLists[i]).size(); j++) {
                        short[] entry = (short[]) (itemLists[i]).elementAt(j);
                        for (int k = 0; k < entry.length; k++) {
                            out.writeShort(entry[k]);
                        }
                    }
                }
            }
            if (areaItems != null) {
                for (int i = 0; i < areaItems.length; i++) {
                    short[][] matrix;
                    if ((matrix = areaItems[i]) != null) {
                        out.writeShort(matrix.length);
                        out.writeShort(matrix[0].length);
                        for (int j = 0; j < matrix.length; j++) {
                            for (int k = 0; k < matrix[j].length; k++) {
                                out.writeShort(matrix[j][k]);
                            }
                        }
                    } else {
                        // A null matrix is written as a single zero short instead of two
                        // dimensions. This keeps the stream aligned for the reads that follow.
                        out.writeShort(0);
                    }
                }
            }
            if (areaTraps != null) {
                for (int i = 0; i < areaTraps.length; i++) {
                    short[][] matrix;
                    if ((matrix = areaTraps[i]) != null) {
                        out.writeShort(matrix.length);
                        out.writeShort(matrix[0].length);
                        for (int j = 0; j < matrix.length; j++) {
                            for (int k = 0; k < matrix[j].length; k++) {
                                out.writeShort(matrix[j][k]);
                            }
                        }
                    } else {
                        out.writeShort(0);
                    }
                }
            }
            byte[] record = buffer.toByteArray();
            // In a freshly created store the first added record gets ID 1. Every later save
            // overwrites that same record.
            if (isStoreEmpty()) {
                recordStore.addRecord(record, 0, record.length);
            } else {
                recordStore.setRecord(1, record, 0, record.length);
            }
            buffer.close();
            out.close();
            closeStore();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                closeStore();
            } catch (Exception closeError) {
            }
        }
    }

    private void loadState() {
        try {
            openStore();
            // The read order must mirror the write order in saveState exactly. Any shift makes
            // every later field decode from the wrong bytes.
            if (!isStoreEmpty()) {
                byte[] record = null;
                record = recordStore.getRecord(1);
                ByteArrayInputStream buffer = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(buffer);
                xCardCount = in.readInt();
                difficulty = in.readByte();
                player.x = in.readShort();
                player.y = in.readShort();
                player.experience = in.readInt();
                player.hp = in.readShort();
                player.coins = in.readInt();
                currentArea = in.readShort();
                player.width = in.readShort();
                player.height = in.readShort();
                weaponId = in.readByte();
                armorId = in.readByte();
                hasDoubleJump = in.readBoolean();
                hasSlide = in.readBoolean();
                itemIndex = in.readByte();
                for (int i = 0; i < slots.length; i++) {
                    slots[i] = in.readByte();
                }
                // itemIndex must be a valid index into slots. If it is not, the exception is
                // caught below, and the fields read so far stay overwritten while the rest keep
                // their old values.
                currentItem = slots[itemIndex];
                areaFlags = GfxUtil.readShortMatrix(in);
                for (int i = 0; i < scenePlayed.length; i++) {
                    scenePlayed[i] = in.readShort();
                }
                for (int i = 0; i < itemLists.length; i++) {
                    short count;
                    if ((count = in.readShort()) > 0) {
                        for (int j = 0; j < count; j++) {
                            itemLists[i].addElement(new short[] { in.readShort(), in.readShort() });
                        }
                    }
                }
                if (areaItems != null) {
                    for (int i = 0; i < areaItems.length; i++) {
                        areaItems[i] = GfxUtil.readShortMatrix(in);
                    }
                }
                if (areaTraps != null) {
                    for (int i = 0; i < areaTraps.length; i++) {
                        areaTraps[i] = GfxUtil.readShortMatrix(in);
                    }
                }
                buffer.close();
                in.close();
            }
            closeStore();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                closeStore();
            } catch (Exception closeError) {
            }
        }
    }

    private void openStore() throws RecordStoreException {
        recordStore = RecordStore.openRecordStore("ctv_db", true);
    }

    private void closeStore() throws RecordStoreException {
        if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
        }
    }

    /**
     * A missing store, zero records or any failure all count as empty. saveState then adds a new
     * record instead of setting record 1.
     */
    private boolean isStoreEmpty() {
        try {
            if (recordStore == null) {
                return true;
            }
            if (recordStore.getNumRecords() == 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns true when the store holds no record or cannot be opened at all.
     */
    private boolean probeFirstRun() {
        boolean empty;
        try {
            openStore();
            empty = isStoreEmpty();
            closeStore();
        } catch (Exception e) {
            empty = true;
        }
        return empty;
    }

    // Animation management
    private static void loadAnimation(int index) {
        String path = null;
        if (index < 2) {
            path = (new StringBuffer()).append("/ani/t").append(index).toString();
        } else if (index < 2) {
            path = (new StringBuffer()).append("/ani/m").append(index - 2).toString();
        } else if (index < 3) {
            path = (new StringBuffer()).append("/ani/s").append(index - 2).toString();
        } else if (index < 5) {
            path = (new StringBuffer()).append("/ani/in").append(index - 3).toString();
        } else if (index < 6) {
            path = (new StringBuffer()).append("/ani/sw").append(index - 5).toString();
        } else if (index < 7) {
            path = (new StringBuffer()).append("/ani/ca").append(index - 6).toString();
        } else if (index < 9) {
            path = (new StringBuffer()).append("/ani/p").append(index - 7).toString();
        } else if (index < 20) {
            path = (new StringBuffer()).append("/ani/en").append(index - 9).toString();
        } else if (index < 26) {
            path = (new StringBuffer()).append("/ani/boss").append(index - 20).toString();
        } else if (index < 39) {
            path = (new StringBuffer()).append("/ani/jg").append(index - 26).toString();
        } else if (index < 44) {
            path = (new StringBuffer()).append("/ani/effect").append(index - 39).toString();
        }
        // Animation data is loaded only once. Image loading still runs every call, but it skips
        // ids that are already present.
        if (GfxUtil.animations[index] == null) {
            GfxUtil.loadAnimation((new StringBuffer()).append(path).append(".dat").toString(), index);
        }
        System.out.println((new StringBuffer()).append("file=").append(path).toString());
        for (int i = 0; i < GfxUtil.animations[index].moduleCount; i++) {
            // Entries come in groups of five shorts, and the first short of each group is the
            // image id.
            short imageId = GfxUtil.animations[index].modules[i * 5];
            if (GfxUtil.images[imageId] == null) {
                // Indices below 2 take their images from the /t folder; all others use /ani.
                GfxUtil.images[imageId] = index < 2
                        ? GfxUtil.loadImage((new StringBuffer()).append("/t/t").append(imageId).append(".png").toString())
                        : GfxUtil.loadImage((new StringBuffer()).append("/ani/a").append(imageId).append(".png").toString());
            }
            if (GfxUtil.altImages[imageId] == null) {
                GfxUtil.altImages[imageId] = GfxUtil.loadImage(
                        (new StringBuffer()).append("/ani/aa").append(imageId * 10).append(".png").toString());
            }
        }
    }

    private static void unloadAnimation(int index) {
        if (GfxUtil.animations[index] != null) {
            for (int i = 0; i < GfxUtil.animations[index].moduleCount; i++) {
                short imageId;
                // Image ids 2 and 37 are never released here, so they stay loaded across unloads.
                if ((imageId = GfxUtil.animations[index].modules[i * 5]) != 2
                        && imageId != 37) {
                    if (GfxUtil.images[imageId] != null) {
                        GfxUtil.images[imageId] = null;
                    }
                    if (GfxUtil.altImages[imageId] != null) {
                        GfxUtil.altImages[imageId] = null;
                    }
                }
            }
            GfxUtil.animations[index] = null;
        }
    }

    // Crypto
    private void initRc4(byte[] key) {
        for (int i = 0; i < 256; i++) {
            keyTable[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The + operations bind before & 255, so j stays in 0..255 even though the table holds
            // signed bytes. An empty key throws ArithmeticException from the modulo.
            j = j + keyTable[i] + key[i % key.length] & 255;
            byte swap = keyTable[i];
            keyTable[i] = keyTable[j];
            keyTable[j] = swap;
        }
        fieldH = 0;
        drawCount = 0;
    }

    /**
     * Walks the bytes from last to first, multiplying by 147 and then XOR-ing in each signed byte.
     * The int is allowed to overflow.
     */
    private static final int decodeString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int position = bytes.length;
            while (position > 0) {
                --position;
                hash *= 147;
                hash ^= bytes[position];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    // System
    public static long currentMillis() {
        // This gate, like openResource and currentDisplayable, yields 0 or null until
        // incrementDepth has run at least once.
        return cursor >= 1 ? System.currentTimeMillis() : 0L;
    }

    public static InputStream openResource(Class owner, String name) {
        if (cursor >= 1) {
            if (owner != null) {
                return owner.getResourceAsStream(name);
            } else {
                // Class.getResourceAsStream resolves a name without a leading slash relative to
                // the class's package. Through String's class that would be java/lang, so a slash
                // is added.
                if (!name.startsWith("/")) {
                    name = (new StringBuffer()).append("/").append(name).toString();
                }
                return "".getClass().getResourceAsStream(name);
            }
        } else {
            return null;
        }
    }

    // Reverses the per-character scrambling of an embedded string
    private String unscrambleString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int shift = (char) 0;
        for (int i = 0; i < chars.length; i++) {
            // The minus binds before the XOR. For example, 'c' (99) at position 2 gives (99 - 1) ^
            // 2 = 96.
            chars[i] = (char) (chars[i] - 1 ^ shift++);
        }
        return new String(chars);
    }

    /**
     * The i and j indices are stored between calls, so two consecutive calls produce the same
     * keystream as one longer call.
     */
    private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        int i = fieldH;
        int j = drawCount;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 255;
            j = j + keyTable[i] & 255;
            byte swap = keyTable[i];
            keyTable[i] = keyTable[j];
            keyTable[j] = swap;
            output[outOffset + n] = (byte) (input[inOffset + n] ^ keyTable[keyTable[i] + keyTable[j] & 255]);
        }
        fieldH = i;
        drawCount = j;
    }

    /**
     * These are the standard SHA-1 initial chaining values. The fifth word ends up as 0xc3d2e1f0.
     */
    private final void resetHash() {
        fieldJ = 0x67452301;
        fieldK = 0xefcdab89;
        checkResult = 0x98badcfe;
        fieldM = 0x10325476;
        clock = 0;
        fieldO = 0L;
        fieldP = 0;
        clock = 0xc3d2e1f0;
        bytesQ = new byte[64];
        hashWords = new int[80];
    }

    private static void writeIntBE(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    private void processBlock(byte[] block, int offset) {
        int[] words = hashWords;
        int i = 0;
        while (i < 16) {
            // The first byte needs no mask because shifting it left by 24 drops any sign-extension
            // bits.
            words[i] = block[offset]
                    << 24 | (block[offset + 1] & 255)
                    << 16 | (block[offset + 2] & 255)
                    << 8 | block[offset + 3] & 255;
            i++;
            offset += 4;
        }
        for (int t = 16; t < 80; t++) {
            int mixed = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = mixed << 1 | mixed >>> 31;
        }
        int a = fieldJ;
        int b = fieldK;
        int c = checkResult;
        int d = fieldM;
        int e = clock;
        int t;
        for (t = 0; t < 20; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + words[t] + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        while (t < 40) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            t++;
        }
        while (t < 60) {
            // Subtracting 0x70e44324 equals adding 0x8f1bbcdc modulo 2^32, which is the SHA-1
            // constant for rounds 40 to 59.
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + words[t] - 0x70e44324;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            t++;
        }
        while (t < 80) {
            // Subtracting 0x359d3e2a equals adding 0xca62c1d6, the constant for rounds 60 to 79.
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + words[t] - 0x359d3e2a;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            t++;
        }
        fieldJ += a;
        fieldK += b;
        checkResult += c;
        fieldM += d;
        clock += e;
        // fieldO counts the message bits already compressed, 512 per full block.
        fieldO += 512L;
    }

    private final void finishHash(byte[] out, int offset) {
        byte[] buffer = bytesQ;
        if (buffer != null) {
            int position = fieldP;
            // Total bit length is the bits of the full blocks plus 8 per buffered byte. For
            // example, 2 blocks and 10 buffered bytes give 1024 + 80 = 1104.
            long bitCount = fieldO + ((position) << 3);
            buffer[position++] = (byte) -128;
            // When the 0x80 byte leaves no room for the 8-byte length, the rest of this block is
            // zero-filled and an extra block is hashed.
            if (position > 56) {
                while (position < 64) {
                    buffer[position++] = (byte) 0;
                }
                processBlock(buffer, 0);
                position = 0;
            }
            while (position < 56) {
                buffer[position++] = (byte) 0;
            }
            writeIntBE(buffer, 56, (int) (bitCount >> 32));
            writeIntBE(buffer, 60, (int) bitCount);
            processBlock(buffer, 0);
            // With the buffers dropped, a second call only rewrites the same digest, and
            // updateHash would fail until resetHash runs again.
            bytesQ = null;
            hashWords = null;
        }
        writeIntBE(out, offset, fieldJ);
        writeIntBE(out, offset + 4, fieldK);
        writeIntBE(out, offset + 8, checkResult);
        writeIntBE(out, offset + 12, fieldM);
        writeIntBE(out, offset + 16, clock);
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        finishHash(result, 0);
        return result;
    }

    private final void updateHash(byte[] input, int offset, int length) {
        // A partly filled buffer is topped up first. If the input cannot fill it, the input is
        // simply appended by the copy below.
        if (fieldP > 0) {
            int free = 64 - fieldP;
            if (length >= free) {
                System.arraycopy(input, offset, bytesQ, fieldP, free);
                processBlock(bytesQ, 0);
                fieldP = 0;
                offset += free;
                length -= free;
            }
        }
        // Full blocks are hashed straight from the input without being copied.
        while (length >= 64) {
            processBlock(input, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(input, offset, bytesQ, fieldP, length);
        fieldP += length;
    }

    // Display
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null
                ? null
                : cursor < 1
                        ? null
                        : Display.getDisplay(midlet).getCurrent();
    }

    private void incrementDepth() {
        cursor++;
    }

    private static int readIntBE(byte[] buffer, int offset) {
        return (buffer[offset] & 255)
                << 24 | (buffer[offset + 1] & 255)
                << 16 | (buffer[offset + 2] & 255)
                << 8 | buffer[offset + 3] & 255;
    }

    // Decrypts the blob with an RC4 key derived by SHA-1 and checks its trailing SHA-1 digest
    private byte[] decryptBlob(byte[] key, byte[] blob) {
        int length;
        // Layout: byte 0 must equal divisor, bytes 1 to 7 are mixed into the RC4 key, and
        // ciphertext starts at byte 8. The plaintext holds a 4-byte size, a 4-byte marker, the
        // payload and a 20-byte digest, so the minimum is 8 + 8 + 20 = 36 bytes.
        if ((length = blob.length) >= 36 && blob[0] == divisor) {
            resetHash();
            updateHash(blob, 1, 7);
            updateHash(key, 0, key.length);
            initRc4(digest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(blob, 8, plain, 0, length - 8);
            resetHash();
            updateHash(blob, 0, 8);
            // The digest covers the 8 header bytes plus all plaintext except its last 20 bytes.
            // For a 100-byte blob, plain is 92 bytes, 72 of them are hashed, and the stored digest
            // sits at plain[72..91].
            updateHash(plain, 0, length - 28);
            byte[] check = digest();
            for (int i = 0; i < 20; i++) {
                if (check[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int size = readIntBE(plain, 0);
            int marker = readIntBE(plain, 4);
            // The declared size sets the result length. If it is below length - 36 the copy
            // throws, and if it is above, the tail stays zero.
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    private byte[] loadEncryptedData() {
        try {
            byte[] key = new byte[16];
            // Each half must yield at least 8 bytes from getBytes, or the copy throws and null is
            // returned.
            System.arraycopy(unscrambleString("2:df>bh8").getBytes(), 0, key, 0, 8);
            System.arraycopy(unscrambleString("feeg5a8d").getBytes(), 0, key, 8, 8);
            return decryptBlob(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    private void initResources() {
        try {
            data = loadEncryptedData();
            int offset = 0;
            for (int i = 0; i < strings.length; i++) {
                // Each string becomes the decimal text of one big-endian int taken from the front
                // of the payload.
                strings[i] = (new StringBuffer()).append("")
                        .append((data[offset] & 255)
                                << 24 | (data[offset + 1] & 255)
                                << 16 | (data[offset + 2] & 255)
                                << 8 | data[offset + 3] & 255)
                        .toString();
                offset += 4;
            }
            // The image starts at byte 80. With more than 20 strings, the ints would overlap the
            // image bytes.
            splashImage = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void drawOutlinedText(Graphics graphics, String text, int x, int y) {
        // Four black copies offset by one pixel are drawn first, then white on top, giving a
        // one-pixel outline. Reversing the order would cover the white text.
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void startGame() throws Exception {
        ((Game) midlet).prepareGame();
        ((Game) midlet).launchGame();
    }

    private void noop() {
    }

    public GameScreen(MIDlet owner, int option) {
        frameStep = 64;
        endTime = 2048L;
        // keyOffset is reset and midlet is set before initResources. Its failure path calls
        // notifyDestroyed on midlet.
        keyOffset = 0L;
        midlet = owner;
        initResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void startThread() {
        new Thread(this).start();
    }

    public static boolean isCheck2Invalid() {
        // True when the hash of strings[2], minus keyOffset, differs from check2. The two check
        // methods below work the same way with their own index.
        return check2 != decodeString(strings[2]) - keyOffset;
    }

    public static boolean isCheck10Invalid() {
        return check10 != decodeString(strings[10]) - keyOffset;
    }

    public static boolean isCheck9Invalid() {
        return check9 != decodeString(strings[9]) - keyOffset;
    }

    /**
     * Ground probe for a standing turn (processInput): true when the sprite's current point has
     * something to stand on, tested like resolveCollisions (landing tile under the feet, slope
     * tile in the row or the rows above and below, or a platform) but without moving the sprite
     * or touching platform state, since the caller only shifts x to probe and then restores it.
     */
    private boolean canMoveTo(Sprite sprite) {
        int column = Math.max(0, Math.min(sprite.x / tileWidth, mapCols - 1));
        short[] tiles;
        if ((tiles = landingTiles[frontTileSet]) != null) {
            int row = Math.max(0, Math.min((sprite.y + sprite.reach) / tileHeight, mapRows - 1));
            for (int tile = 0; tile < tiles.length; tile++) {
                if (activeLayer[row][column] == tiles[tile]) {
                    return true;
                }
            }
        }
        if ((tiles = slopeTiles[frontTileSet]) != null) {
            for (int dy = -1; dy <= 1; dy++) {
                int row = Math.max(0, Math.min(sprite.y / tileHeight + dy, mapRows - 1));
                for (int tile = 0; tile < tiles.length; tile++) {
                    if (activeLayer[row][column] == Math.abs(tiles[tile])) {
                        return true;
                    }
                }
            }
        }
        if (trapSprites != null) {
            for (int index = 0; index < trapSprites.size(); index++) {
                Sprite other = (Sprite) trapSprites.elementAt(index);
                // platform kinds that resolveCollisions lands on: 8 (subtype 0), 9, 10 and 12
                if ((other.type == 8 && other.subtype == 0 || other.type == 9 || other.type == 10 || other.type == 12)
                        && GfxUtil.pointInRect(sprite.x, sprite.y, other.x + other.offX, other.y + other.offY,
                                other.width, other.height)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rethrows any Throwable from the chunk readers unchecked: runtime exceptions and errors as
     * they are, anything else wrapped (CLDC's RuntimeException takes only a message).
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new RuntimeException(t.toString());
    }
}
