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
   private int tick;
   /**
    * Package-private, so other classes in the same package can read and write this directly, as
    * they can the other fields without an access modifier.
    */
   short scrollOffset;
   private byte mode;
   private byte lineCount;
   private byte pageIndex;
   private String[] messages;
   private String[] labels;
   private boolean paused;
   private byte phase;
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
   private long lastTick;
   private boolean loaded;
   byte activeCount;
   private byte difficulty2;
   private boolean running;
   private byte combo3;
   private byte state;
   private byte nextState;
   private byte ammo3;
   private byte animLimit;
   private Image background;
   /**
    * CLDC's Vector is untyped, so each element read from these lists needs a cast to its real
    * type. A wrong cast fails only at run time, with ClassCastException.
    */
   private Vector[] spriteLists;
   private Vector[] altItemLists;
   private Image[] introImages;
   private Sprite introSprite;
   private Sprite focusSprite;
   private byte introPhase;
   private short introCounter;
   private short bgOffset;
   private short bannerX;
   private short bgOffset2;
   private short bannerSpeed;
   Image[] icons;
   private byte menuImageCount;
   private byte currentGroup;
   private byte menuMain;
   private byte pauseGroup;
   private byte menuSound;
   private byte menuDifficulty;
   private String[][] menuLabels;
   private byte[][] menuEnabled;
   private byte cooldown;
   private byte[] byteRow;
   private byte menuVisible;
   private byte scrollOffset2;
   private byte fadeLevel2;
   private byte cursorMode;
   private byte difficulty;
   private Image[] hudIcons;
   private Image[] pageImages;
   private Image[] bulletImages;
   Sprite player;
   private boolean bridgeOpened;
   private boolean doubleJumped;
   private boolean bossAlive;
   private byte attackSlot;
   private byte defenseLevel;
   private byte playerStamina;
   private long idleSince;
   private byte flagE;
   private byte flagF;
   private byte jumpSpeed;
   private byte gravity;
   private byte combo2;
   private byte bonus;
   private byte invincibleTime;
   private byte maxFallSpeed;
   private byte lives;
   private byte cols;
   private byte direction;
   private boolean cutsceneDone;
   private byte facing;
   private byte comboIndex;
   private long comboTime;
   private byte itemIndex;
   private byte currentItem;
   private byte[] slots;
   private byte aimDir;
   private byte flagU2;
   private boolean airborne;
   private byte flagV2;
   /**
    * As a short this holds -32768 to 32767. 32767 plus 1 wraps silently to -32768.
    */
   private short drift;
   private Vector effects;
   private byte spriteLayer;
   private Sprite boss;
   private Sprite button;
   private Sprite bossTarget;
   private Sprite activeEffect;
   private Vector effects2;
   private Sprite auxActor;
   private Sprite effectSprite;
   private Vector activeSprites;
   private byte velocityY;
   private boolean rebounded;
   private short tileWidth;
   private short tileHeight;
   private boolean bgmPlaying;
   private byte fadeLevel;
   private short boardCols;
   private short boardRows;
   private Sprite cgSprite;
   private Sprite panelJ;
   private VolumeControl volumeControl;
   private int healthBars;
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
   private SplashScreen dialog;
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
   private short fadeAlpha;
   private short fadeTarget;
   private int bonusTimer;
   private int scoreB;
   private int scoreA;
   private int currentLevelIndex;
   private int comboCount;
   private int ammoBlink;
   private byte newWeaponSlot;
   private byte slotBlinkTimer;
   private int energy;
   private int debuffLevel;
   int bonusStrength;
   int bestScore;
   byte ammo2;
   byte critPercent;
   private boolean dying;
   private boolean finished;
   private int activeEffectTimer;
   private int directionMode;
   private int tutorialStep;
   private int cgId;
   private Vector entities;
   private int[] flags;
   private int sceneStep;
   private int sceneTimer;
   private boolean autoTarget;
   private int[] hintKeys;
   private int hintId;
   private int effectTicks;
   private short layerCount;
   private short[][] itemData;
   private short[][] groundTiles;
   private short[][] ladderTiles;
   private short[][] areaFlags;
   private short[][] unitStats;
   private short[][] enemyStats;
   private short[][] advancedEnemyStats;
   private short[][] animD;
   private short[][] animE;
   private short areaIndex;
   private short backgroundId;
   private short dogX;
   private short backId;
   private short lastCheckpoint;
   private short heroX;
   private short ballX;
   private short ballY;
   private short[][] portalMarks;
   private Vector enemies;
   private short[][] enemySpawns;
   private short[][][] frameTilesA;
   private Vector bullets;
   private Vector allies;
   private Vector bullets2;
   private short[][][] altLayerMaps;
   private short coinX;
   private short coinY;
   private short exitX;
   private short exitY;
   private short deltaX;
   private short deltaY;
   private short gemX;
   private short heroXP;
   private short heroGold;
   private boolean askTeleport;
   private byte[] order;
   private byte teleportIndex;
   private byte[] loadBytes;
   private String dialogText;
   private String[] dialogOptions;
   private boolean dialogOpen;
   private byte dialogResult;
   private byte shopItemId;
   private byte purchaseItem;
   private short itemPrice;
   private short dialogTimer;
   private short menuW;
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
   private boolean fireHeld;
   private boolean softKeyPressed;
   private boolean keyAttack;
   private boolean confirmHeld;
   private boolean cancelPressed;
   private boolean cycleHeld;
   private boolean keyMagic;
   private boolean zeroPressed;
   private boolean keyUpLeft;
   private boolean keyUpRight;
   private boolean keyDownLeft;
   private boolean keyDownRight;
   private short[] pageItems;
   boolean buyConfirmed;
   private int charCount;
   private char[] chars;
   private int charIdx;
   private boolean inputActive;
   private boolean flagM3;
   private int flashLimit;
   private int flashTimer;
   private int[] clipX;
   private int[] clipY;
   private short mapCols;
   private short mapRows;
   private byte[][] activeLayer;
   private byte[][] backLayer;
   private Image backgroundImage;
   private Image[] digits;
   /**
    * Public and static, so one pair of values serves every instance, and any class can read or
    * overwrite them.
    */
   public static int cameraX;
   public static int cameraY;
   private static int savedCameraX;
   private static int savedCameraY;
   private boolean flagN4;
   private boolean autoFire;
   private Vector messages2;
   private Vector groupList;
   private Vector imageList;
   private Image backBuffer;
   private Graphics backBufferGraphics;
   private boolean bufferReady;
   private int countP;
   private int countQ;
   private int colsVisible;
   private int visibleRows;
   private int countT;
   private boolean exiting;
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
	    // currentGraphics starts as null, so any read before it is assigned must handle null.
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
        tick = 90;
        paused = false;
        lineTimer = 0;
        lineDelay = 15;
        bubbleVisible = false;
        bubbleLine = 0;
        bubbleX = 0;
        bubbleY = 0;
        loaded = false;
        nextState = 0;
        background = null;
        introPhase = 0;
        introCounter = 0;
        bgOffset = 0;
        bannerX = 0;
        bgOffset2 = 3;
        bannerSpeed = 2;
        menuImageCount = 8;
        menuMain = 0;
        pauseGroup = 1;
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
        byteRow = new byte[menuLabels.length];
        int[] points = {31, 110};
        difficulty = 0;
        bridgeOpened = false;
        doubleJumped = false;
        bossAlive = false;
        playerStamina = 10;
        flagF = 30;
        jumpSpeed = 10;
        invincibleTime = 15;
        maxFallSpeed = 12;
        lives = 3;
        cols = 4;
        direction = -1;
        facing = -1;
        itemIndex = 0;
        currentItem = 0;
        airborne = false;
        flagV2 = -1;
        drift = 0;
        boss = null;
        button = null;
        bossTarget = null;
        activeEffect = null;
        effects2 = new Vector<>();
        auxActor = null;
        effectSprite = null;
        activeSprites = new Vector<>();
        rebounded = false;
        tileWidth = 22;
        tileHeight = 22;
        bgmPlaying = false;
        fadeLevel = 5;
        boardCols = 8;
        boardRows = 15;
        healthBars = 3;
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
        cleared = false;
        bonusTimer = 0;
        scoreB = 0;
        scoreA = 0;
        currentLevelIndex = 2;
        comboCount = 3;
        ammoBlink = 4;
        newWeaponSlot = -1;
        slotBlinkTimer = 8;
        energy = 0;
        debuffLevel = 0;
        bonusStrength = 1;
        bestScore = 0;
        ammo2 = 9;
        critPercent = 0;
        dying = false;
        finished = false;
        activeEffectTimer = 0;
        directionMode = 0;
        cgId = -1;
        entities = new Vector<>();
        flags = new int[20];
        sceneStep = 0;
        sceneTimer = 0;
        autoTarget = false;
        effectTicks = 0;
        unitStats = null;
        enemyStats = null;
        advancedEnemyStats = null;
        animD = null;
        animE = null;
        backgroundId = 0;
        dogX = -1;
        backId = 0;
        lastCheckpoint = -1;
        heroX = 0;
        ballX = 0;
        ballY = 0;
        portalMarks = null;
        enemies = new Vector<>();
        enemySpawns = null;
        frameTilesA = null;
        bullets = new Vector<>();
        allies = new Vector<>();
        bullets2 = new Vector<>();
        altLayerMaps = null;
        coinX = 0;
        coinY = 0;
        exitX = 0;
        exitY = 0;
        deltaX = 0;
        deltaY = 0;
        gemX = 0;
        // Centres a view two tiles wide and one tile high in 176 px: 66 and 77 with 22 px tiles
        heroXP = (short) ((176 - 2 * tileWidth) / 2);
        heroGold = (short) ((176 - tileHeight) / 2);
        askTeleport = true;
        order = new byte[]{3, 52, 51, 19, 50, 46};
        loadBytes = new byte[]{5, 23, 31, 40, 45};
        dialogText = null;
        dialogOptions = new String[2];
        dialogOpen = false;
        dialogResult = 0;
        shopItemId = 0;
        itemPrice = 0;
        dialogTimer = 0;
        menuW = 8;
        // Five times the width of "Long " in the small font
        labelWidth = (short) (5 * font.stringWidth("Long "));
        confirmPending = false;
        bubbleState = 0;
        timer = null;
        animFrame = 0;
        pageItems = null;
        buyConfirmed = true;
        charCount = 0;
        chars = new char[]{'\uff0c', '\u3002', '\uff1f', ',', '.', '!', '\uff01', '?', '\u3001', ':', '\uff1a'};
        charIdx = 2;
        flagM3 = false;
        flashLimit = 32;
        clipX = new int[]{0, 176, 220, 0};
        clipY = new int[]{0, 0, 176, 220};
        messages2 = new Vector<>();
        imageList = new Vector<>();
        bufferReady = true;
        // One extra column and row cover partly shown tiles: (176 + 22) / 22 = 9
        colsVisible = (176 + tileWidth) / tileWidth;
        visibleRows = (176 + tileHeight) / tileHeight;
        exiting = false;
        this.game = game;
        setFullScreenMode(true);
        dialog = new SplashScreen();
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
            if (releaseImages && digits != null) {
                GfxUtil.clearExcept(digits, null);
                digits = null;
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
        messages2.removeAllElements();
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
        // Types below 20 read enemyStats from type 9 upward, others read advancedEnemyStats from
        // type 20 upward, so type 9 is row 0 and type 25 is row 5; a type below 9 gives a negative
        // index
        short[] stats = (enemy = createSprite(data)).type < 20 ? enemyStats[enemy.type - 9] : advancedEnemyStats[enemy.type - 20];
        enemy.hp = stats[0];
        // Types 13 and 18 move at half speed
        enemy.speed = (short) (stats[1] / (enemy.type != 13 && enemy.type != 18 ? 1 : 2));
        // Overwrites the state that createSprite took from data[5]
        enemy.state = (byte) stats[2];
        enemy.energy = enemy.maxEnergy = stats[3];
        enemy.attack = stats[4];
        enemy.defense = stats[5];
        enemy.value = stats[6];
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
        int[][] bands = {{bannerX - 30 - 10 - 8 - 6 - 10, 16, 29}, {bannerX - 30 - 10 - 8 - 6, 0, 16}, {bannerX - 30 - 10 - 8, 0, 16},
                {bannerX - 30 - 10, 16, 29}, {bannerX - 30, 45, 51}};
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
        bgOffset -= bgOffset2;
        // Resetting after a full 176 px of travel makes the wrap invisible
        if (bgOffset < -176) {
            bgOffset = 0;
        }
        introSprite.moveTo(introSpriteX, bannerX - 64 - (randomInt(2) == 0 ? -1 : 1) * randomInt(3) * 10);
        if (introSprite.playAction(introSpriteAnim, 1, 1)) {
            introSpriteX = (randomInt(4) + 1) * 35 + 17;
            introSpriteAnim = randomInt(2);
        }
        introSprite.setCamera(0, 0);
        if (introSprite.frame == 1) {
            graphics.setClip(0, 0, 176, 220);
            GfxUtil.drawTransformed(graphics, introImages[8], 0, 0, 20, 20);
        }
        bannerX = (short) Math.min(220, bannerX + bannerSpeed);
        // Phase 0 ends once the bands reach the bottom; phases then run 1, 2, 3 and finally set
        // introDone
        if (bannerX == 220 && introPhase == 0) {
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
        graphics.setClip(0, 0, 176, 220);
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
        scrollOffset2 = 0;
        // Recorded before menuId changes so the menu being left is kept
        difficulty2 = currentGroup;
        cooldown = (byte) selection;
        currentGroup = (byte) menu;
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
        menuVisible = (byte) Math.min(6, menuLabels[currentGroup].length);
        graphics.setClip(0, 0, 176, 220);
        // Rows are 34 px apart and the block is centred vertically, e.g. 6 rows give top 8
        int top = (220 - 34 * menuVisible) / 2;
        // Each row is shifted right by this much, so the rows step diagonally; 5 labels give 10
        // px, and a menu needs at least two labels or this divides by zero
        int indent = 40 / (menuLabels[currentGroup].length - 1);
        updateScrollOffset(menuLabels[currentGroup].length);
        for (int item = this.scrollOffset2; item < Math.min(this.scrollOffset2 + menuVisible, menuLabels[currentGroup].length); item++) {
            graphics.setClip(8 + (item - this.scrollOffset2) * indent, top + (item - this.scrollOffset2) * 34, 120, 36);
            // The button image holds two 36 px states stacked; unselected rows draw it 36 px
            // higher so the clip shows the lower one
            GfxUtil.drawTransformed(graphics, icons[1], 8 + (item - this.scrollOffset2) * indent, top + (item - this.scrollOffset2) * 34 - (cooldown == item ? 0 : 1) * 36, 20, 20);
            GfxUtil.drawColorString(graphics, menuLabels[currentGroup][item], 8 + (item - this.scrollOffset2) * indent + 60, top + (item - this.scrollOffset2) * 34 + 8, 17,
                    menuEnabled[currentGroup][item] == 0 ? 9342089 : cooldown == item ? 16777151 : 13353907);
        }
        graphics.setClip(0, 0, 176, 220);
        if (this.scrollOffset2 > 0) {
            drawMenuArrow(graphics, 1, 156, top);
        }
        // Down arrow only while the last item lies below the window
        if (this.scrollOffset2 + menuVisible - 1 < menuLabels[currentGroup].length - 1) {
            drawMenuArrow(graphics, 6, 156, 220 - top - 5);
        }
    }

    private void drawMenuArrow(Graphics graphics, int direction, int x, int y) {
        if (direction == 1) {
            GfxUtil.drawTransformed(graphics, icons[2], x, y - frame % 3, 20, 20);
            return;
        }
        if (direction == 6) {
            GfxUtil.drawTransformed(graphics, icons[2], x, y + frame % 3, 20, 1);
        }
    }

    private void updateScrollOffset(int count) {
        if (count == 1) {
            cooldown = 0;
        }
        if (menuVisible == 1) {
            // With a single visible row the window simply follows the selection
            scrollOffset2 = cooldown;
            return;
        }
        if (cooldown == 0) {
            scrollOffset2 = 0;
            return;
        }
        if (cooldown == count - 1) {
            // The last item pins the window to the end, e.g. 7 labels with 6 visible gives scroll
            // 1
            scrollOffset2 = (byte) (count - menuVisible);
            return;
        }
        // Stops the selection from sitting on the bottom row of the window: it must satisfy
        // selection - scroll <= visible - 2, so with 6 visible rows, selection 5 and scroll 0 the
        // window moves to scroll 1
        while (cooldown - scrollOffset2 + 1 > menuVisible - 1) {
            scrollOffset2 = (byte) Math.min(scrollOffset2 + 1, count - menuVisible);
        }
        // Likewise keeps the selection off the top row, except for the first item, which is
        // handled above
        while (cooldown - scrollOffset2 <= 0) {
            scrollOffset2 = (byte) Math.max(scrollOffset2 - 1, 0);
        }
    }

    private void processInput(int keyCode) {
        if (state != -1) {
            if (paused) {
                // While dialogDelay is above zero, a fire press only counts it down and repaints.
                // The line advances only on a later press.
                if (confirmHeld) {
                    if (phase <= 0) {
                        // advance to the next line, then to the next page
                        mode++;
                        charCount = 0;
                        phase = 1;
                        if (mode > lineCount) {
                            pageIndex++;
                            mode = 0;
                        }
                        // texts is indexed by page. Going past the last page closes the dialog and
                        // releases the blocking flag.
                        if (pageIndex >= messages.length) {
                            messages = null;
                            paused = false;
                            finished = false;
                            return;
                        }
                    } else {
                        if (messages != null) {
                            charCount = 1000;
                            repaint();
                        }
                        phase--;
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
                    // paused.
                    if (fireHeld) {
                        cooldown = 0;
                        scrollOffset2 = 0;
                        ammo3 = 1;
                        animLimit = 3;
                        combo3 = activeCount;
                        activeCount = 16;
                        return;
                    }
                    if (zeroPressed) {
                        bgmPlaying = !bgmPlaying;
                    }
                    // While paused, only the menu and pause keys get through.
                    if (bgmPlaying) {
                        return;
                    }
                    // a hint is dismissed by pressing one of its keys
                    if (autoTarget && hintId != 13 && hintKeys != null) {
                        for (int index = 0; index < hintKeys.length; index++) {
                            if (keyCode == hintKeys[index]) {
                                autoTarget = false;
                                hintKeys = null;
                                hintId = -1;
                                break;
                            }
                        }
                    }
                    // Later checks override earlier ones, so down beats up, up beats right, and
                    // right beats left. The values 2 and 5 match the facings passed to setFacing.
                    if (leftPressed || keyUpLeft || keyDownLeft) {
                        direction = 2;
                    }
                    if (rightPressed || keyUpRight || keyDownRight) {
                        direction = 5;
                    }
                    if (upPressed) {
                        cutsceneDone = false;
                        direction = 1;
                    }
                    if (downPressed) {
                        direction = 6;
                    }
                    if (cycleHeld) {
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
                        if (keyAttack && !airborne) {
                            // A gap of more than 400 ms since the last attack restarts the combo.
                            if (currentMillis() - comboTime > 400L) {
                                comboIndex = 0;
                            }
                            player.setStatus(7);
                        }
                        if (keyMagic && !airborne) {
                            player.setStatus(9);
                        }
                        if (bossAlive && (keyDownLeft || keyDownRight)) {
                            player.setDirection(keyDownLeft ? 2 : 5);
                            player.setStatus(10);
                        }
                        return;
                    }
                    if (player.state == 2 || player.state == 3) {
                        // second jump while in the air
                        if ((upPressed || keyUpLeft || keyUpRight) && bridgeOpened && !doubleJumped) {
                            player.setAnimation(4);
                            player.setStatus(2);
                            resetJump(jumpSpeed - gravity - 3);
                            doubleJumped = true;
                            if (!keyUpLeft && !keyUpRight) {
                                cutsceneDone = false;
                                return;
                            }
                            cutsceneDone = true;
                            return;
                        }
                        if (keyAttack) {
                            facing = 0;
                        } else if (keyMagic) {
                            facing = 1;
                        }
                    }
                    if (player.state == 3) {
                        if (keyAttack) {
                            facing = 0;
                        } else if (keyMagic) {
                            facing = 1;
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
                        if (keyAttack && !airborne) {
                            if (currentMillis() - comboTime > 400L) {
                                comboIndex = 0;
                            }
                            player.setStatus(6);
                            return;
                        }
                        if (keyMagic && !airborne) {
                            player.setStatus(8);
                            return;
                        }
                        // With no left or right held, a diagonal up key gives a side jump. A
                        // diagonal down key gives a dash only once it is unlocked.
                        if (!keyUpLeft && !keyUpRight) {
                            if (bossAlive && (keyDownLeft || keyDownRight)) {
                                player.setDirection(keyDownLeft ? 2 : 5);
                                player.setStatus(10);
                                return;
                            }
                            break;
                        }
                        cutsceneDone = true;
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
                    if (player.state == 0 && direction != player.direction && !canMoveTo(player) && ballX != 7) {
                        player.x = (short) (direction == 2 ? player.x + player.width + player.speed
                                : player.x - player.width - player.speed);
                        direction = -1;
                    } else {
                        player.setStatus(1);
                        player.x = (short) (direction == 2 ? player.x + player.width + player.speed
                                : player.x - player.width - player.speed);
                    }
                    // This is reached only with left or right held, so facing follows keyLeft.
                    player.setDirection(leftPressed ? 2 : 5);
                    return;
                case 101:
                    if (upPressed) {
                        teleportIndex++;
                        // The selection wraps in both directions over teleportRooms.
                        if (teleportIndex > order.length - 1) {
                            teleportIndex = 0;
                            return;
                        }
                        break;
                    }
                    if (downPressed) {
                        teleportIndex--;
                        if (teleportIndex < 0) {
                            teleportIndex = (byte) (order.length - 1);
                            return;
                        }
                        break;
                    }
                    if (confirmHeld) {
                        // Teleporting needs a different room whose flag at index 4 is 1.
                        if (order[teleportIndex] != ballX && areaFlags[order[teleportIndex]][4] == 1) {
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
                    messages = GfxUtil.readStrings("/t.txt", 39, 40, pageItems);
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
                    setSpeedLevel(attackSlot);
                    setDefenseLevel(defenseLevel);
                    // Pixel coordinates are turned into tile coordinates by integer division.
                    enterArea(ballX, 2, player.x / tileWidth, player.y / tileHeight);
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
                    flags = new int[20];
                    ballX = 0;
                    player.level = 0;
                    attackSlot = 7;
                    defenseLevel = 0;
                    player.hp = player.maxHp;
                    player.mana = player.maxMana;
                    player.points = 0;
                    bridgeOpened = false;
                    bossAlive = false;
                    ammo2 = 9;
                    bonusStrength = 1;
                    bestScore = 0;
                    debuffLevel = 0;
                    loadGame();
                    setSpeedLevel(attackSlot);
                    setDefenseLevel(defenseLevel);
                    spriteLists[0].addElement(new short[]{7, 1});
                    spriteLists[1].addElement(new short[]{0, 1});
                    if (difficulty == 0) {
                        spriteLists[2].addElement(new short[]{16, 3});
                    }
                    currentItem = 0;
                    if (slots != null) {
                        currentItem = slots[0];
                    }
                    itemIndex = 0;
                    enterArea(0, 5, -2, 7);
                    stopAnimation();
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
                            if (index >= order.length) {
                                state = nextState;
                                return;
                            }
                            if (ballX == order[index]) {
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
                        messages = GfxUtil.readStrings("/t.txt", pageItems.length - 1, pageItems.length - 1, pageItems);
                        charCount = 0;
                        animFrame = 0;
                        phase = 1;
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
                    bannerX = 170;
                    bgOffset = 0;
                    break;
                case 125:
                    scrollOffset = 1;
                    messages = GfxUtil.readStrings("/t.txt", 41, 41, pageItems);
                    animFrame = 0;
                    break;
                case 126:
                    scrollOffset = 1;
                    messages = GfxUtil.readStrings("/t.txt", 144, 149, pageItems);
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
                    if (bgmPlaying) {
                        return;
                    }
                    // Armor 30 restores 1 health every 20 frames while the player is alive.
                    if (defenseLevel == 30 && player.hp > 0 && frame % 20 == 0) {
                        adjustHealth(1);
                    }
                    if (energy > 0) {
                        energy--;
                    }
                    // room-specific hints
                    switch (ballX) {
                        case 0:
                            if (areaFlags[ballX][4] == 0) {
                                if (tutorialStep == 0) {
                                    if (player.x > 6 * tileWidth && hintId == 13) {
                                        autoTarget = false;
                                        hintKeys = null;
                                        tutorialStep = 1;
                                    }
                                    break;
                                }
                                // After the first step, the hint is cleared while any item spawn
                                // remains unpicked. It is shown once all are picked or when
                                // pickedItems is null.
                                if (enemies != null && enemies.size() < enemySpawns.length) {
                                    autoTarget = false;
                                    hintKeys = null;
                                    break;
                                }
                                scheduleEffect(new int[]{53, 5}, 5);
                            }
                            break;
                        case 4:
                            // Room 4 hints apply only while room 6's flag at index 4 is still 0.
                            if (areaFlags[6][4] == 0) {
                                if (isNear(player.x, 6 * tileWidth + tileWidth / 2, tileWidth)
                                        && player.y == mapRows * tileHeight - tileHeight && !autoTarget) {
                                    scheduleEffect(new int[]{51}, 14);
                                }
                                if (isNear(player.x, 19 * tileWidth + tileWidth / 2, tileWidth) && player.y == 5 * tileHeight
                                        && hasSlotItem(1) && difficulty != 0 && !autoTarget) {
                                    scheduleEffect(new int[]{35}, 12);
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
                    if (cgId >= 0 && ballX != 32) {
                        return;
                    }
                    updateEnemies();
                    updateSprites2();
                    checkTileEvents();
                    checkTeleportPrompts();
                    break;
                }
            case 110:
                unloadScene();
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
                // gone and textOffset is back to 0.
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
			graphics.setClip(0, 0, 176, 220);

			graphics.drawString(" * - \u043f\u0440\u043e\u043f\u0443\u0441\u0442\u0438\u0442\u044c",
					SCREEN_WIDTH >> 1, 218, Graphics.BOTTOM | Graphics.HCENTER);
			return;
		case 100: { // gameplay map
			if (this.bgmPlaying) {
				drawPortalScreen(graphics, 0);
				return;
			}

			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			GfxUtil.fillColorRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT,
					0x241717);
			drawTileMap(graphics, this.backLayer, this.digits);

			// When ballX is 48, objects go under the active tile layer. Otherwise they go over it,
			// at the later check, so paintObjects runs once per frame either way.
			if (this.ballX == 48) {
				paintObjects(graphics);
			}

			if (this.activeLayer != null && this.backgroundImage != null) {
				byte[][] mapToUse = this.activeLayer;

				// visible tile window around the camera, clamped to the board
				final int visibleCols = (1 + 176 / this.tileWidth);
				final int visibleRows = (1 + 176 / this.tileHeight);
				// The start column is clamped to 0..boardCols-visibleCols. With 40 columns,
				// tileWidth 16 and cameraX2 600, 600/16=37 becomes 28. On a board narrower than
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
				// boardRows/boardCols is not overrun.
				for (int i = row; i < Math.min(row + visibleRows,
						mapToUse.length); i++) {
					for (int j = col; j < Math.min(col + visibleCols,
							mapToUse[i].length); j++) {
						// Zero or negative tile values leave the cell empty.
						if (mapToUse[i][j] <= 0)
							continue;

						byte tile = mapToUse[i][j];
						// Values 1..countT pick strip cell tile-1 and draw it directly. Larger
						// values reuse the same strip through drawTransformed, counted from the
						// far end. With countT 10, tile 3 uses cell 2 and tile 13 uses cell
						// 10-1-2=7.
						int tileId = tile <= this.countT ? tile - 1
								: tile - this.countT - 1;
						int flag = tile <= this.countT ? 20 : 0;
						// The clip is one tile cell, so only the chosen cell of the strip, shifted
						// left by tileId tiles, shows.
						graphics.setClip(j * this.tileWidth - cameraX, i
								* this.tileHeight - cameraY, this.tileWidth,
								this.tileHeight);

						if (flag == 20)
							graphics.drawImage(this.backgroundImage, j
									* this.tileWidth - cameraX - tileId * this.tileWidth,
									i * this.tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
						else if (flag == 0) {
							GfxUtil.drawTransformed(graphics, this.backgroundImage,
									j * this.tileWidth - cameraX
											- (this.countT - 1 - tileId)
											* this.tileWidth, i * this.tileHeight
											- cameraY, 20, 0);
						}
					}
				}
			}

			graphics.setClip(0, 0, 176, 220);

			paintSprites(graphics);

			if (this.ballX != 48) {
				paintObjects(graphics);
			}

			updateMonsters(graphics);

			// the player blinks while combo3 is active
			boolean ok = true;
			if (this.energy > 0 && this.frame % 3 == 0) {
				ok = false;
			}

			if (ok)
				this.player.setCamera(cameraX, cameraY);

			if (this.cgId >= 0 && this.entities != null
					&& this.entities.size() > 0) {
				for (int i = 0; i < this.entities.size(); ++i) {
					Sprite sprite = (Sprite) this.entities.elementAt(i);
					sprite.setCamera(cameraX, cameraY);
				}
			}

			updateSprites();
			refreshSprites();
			updateEffects();

			drawHud(graphics);
			paintPage(graphics);

			spawnEffects();

			GfxUtil.drawTransition(graphics);

			if (this.cleared) {
				graphics.drawImage(this.icons[6], this.player.x
						- cameraX, this.player.y - this.player.height
						/ 2 - this.fadeAlpha - cameraY,
						Graphics.TOP | Graphics.HCENTER);
				// The icon rises by fadeTarget, which drops by 2 each frame, so the rise slows.
				// Starting at 6 it moves 6, 4 and 2 pixels, then holds. It is hidden once
				// fadeTarget passes -8, eight frames after the start.
				int rise = Math.max(0, this.fadeTarget);
				this.fadeAlpha = (short) (this.fadeAlpha + rise);
				this.fadeTarget = (short) (this.fadeTarget - 2);
				if (this.fadeTarget < -8) {
					this.cleared = false;
				}
			}

			if (this.icons[2] != null && !this.paused) {
				graphics.setClip(0, 0, 176, 220);

				GfxUtil.drawTransformed(graphics, this.bulletImages[20], 1, 218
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
						(SCREEN_WIDTH - this.pageImages[1].getWidth()) / 2, 20, 20,
						0);
				int xx2 = (SCREEN_WIDTH - 8 * font.charWidth('\u5bbd')) / 2;
				drawPagedText(graphics, this.messages[0], 100, 8, xx2,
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
			if (this.phase == 0) {
				drawSoftKeys(graphics, "\u041e\u041a", null, -1);
			}
			break;
		case 124: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
			graphics.setClip(0, 0, 176, 220);
			// The top image scrolls up one pixel per frame but never by more than 55.
			int dy_0 = Math.max((-1 * this.introCounter), -55);
			GfxUtil.drawTransformed(graphics, this.introImages[7], 0,
					dy_0, Graphics.LEFT | Graphics.TOP, 20);
			graphics.drawImage(this.introImages[3], 88,
					-(int) this.introCounter / 2, Graphics.TOP
							| Graphics.HCENTER);
			// This image moves down 2 pixels a frame. On alternate frame pairs it jitters 2 or 4
			// pixels further, and it is capped at the screen bottom.
			int dy_1 = (this.frame / 2) % 2 == 0 ? (2 * this.introCounter)
					: (2 * (this.introCounter
							+ ((this.frame % 2 == 0) ? 1 : 2)));
			dy_1 = Math.min(dy_1, 220);
			graphics.drawImage(this.introImages[2], 88, dy_1, Graphics.TOP
					| Graphics.HCENTER);
			this.introCounter++;
			// Because of the cap, any overshoot also lands on exactly 220, so flagO is set once
			// the image reaches the bottom.
			if (dy_1 == 220) {
				this.introPhase = 1;
			}

			int hh = 29;

			// banner strips: top, source offset, height
			int[][] imgTop = {
					{ this.bannerX - 30 - 10 - 8 - 6 - 10, 16, hh },
					{ this.bannerX - 30 - 10 - 8 - 6, 0, 16 },
					{ this.bannerX - 30 - 10 - 8, 0, 16 },
					{ this.bannerX - 30 - 10, 16, hh },
					{ this.bannerX - 30, 45, 51 } };
			// Each row draws frameImages[6] twice, one screen width apart. Even rows slide one way
			// and odd rows the other, which gives a seamless loop.
			for (int i = 0; i < 5; i += 1) {
				int v6 = this.bgOffset * ((i % 2 == 0) ? 1 : -1);
				int v7 = (this.bgOffset + SCREEN_WIDTH) * ((i % 2 == 0) ? 1 : -1);

				int dx_0 = imgTop[i][0];
				// The image top is placed at the row top minus v8, so rows v8..v8+v9 of the source
				// fill the band.
				int v8 = imgTop[i][1];
				int v9 = imgTop[i][2];
				graphics.setClip(v6, dx_0, SCREEN_WIDTH, v9);
				GfxUtil.drawTransformed(graphics, this.introImages[6],
						v6, dx_0 - v8,
						Graphics.LEFT | Graphics.TOP, 20);

				graphics.setClip(v7, dx_0, SCREEN_WIDTH, v9);
				GfxUtil.drawTransformed(graphics,
						this.introImages[6], v7, dx_0
								- v8, Graphics.LEFT
								| Graphics.TOP, 20);
			}

			this.bgOffset -= this.bgOffset2;
			// Past one full screen width the offset wraps to 0. The second copy sits exactly where
			// the first started, so the wrap is invisible.
			if (this.bgOffset < -SCREEN_WIDTH) {
				this.bgOffset = 0;
			}
			// All rows are positioned relative to bannerX, so the whole banner slides down one
			// pixel per frame.
			this.bannerX++;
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
			if (this.panelJ == null) {
				loadAnimation(4);
				this.panelJ = createSprite(new short[] { 4, 5, 0, 0, 0, 0 });
				this.background = GfxUtil.loadImage("/item/itm20.png");
			} else {
				graphics.setColor((this.ammo3 == 0) ? 3036248 : 10379008);
				graphics.fillRect(this.panelJ.x + this.panelJ.hitX,
						this.panelJ.y + this.panelJ.hitY, this.panelJ.hitWidth,
						this.panelJ.hitHeight);
				graphics.fillRect(this.panelJ.x + this.panelJ.attackX,
						this.panelJ.y + this.panelJ.attackY,
						this.panelJ.attackW, this.panelJ.attackH);
				this.panelJ.setCamera(0, 0);
				this.panelJ.setAnimation(this.animLimit);
			}
			items = (this.ammo3 == 0) ? this.spriteLists[this.animLimit]
					: this.altItemLists[this.animLimit];
		}

		GfxUtil.drawColorString(
				graphics,
				(this.ammo3 == 0) ? "\u0418\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c"
						: "\u041c\u0430\u0433\u0430\u0437\u0438\u043d", 61, 2,
				Graphics.TOP | Graphics.HCENTER, 0xffffff);
		GfxUtil.drawColorString(graphics, (this.ammo3 == 0) ? "(0 - \u043c\u0430\u0433\u0430\u0437\u0438\u043d)"
						: "(0 - \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c)",
				124, 2, Graphics.TOP | Graphics.HCENTER,
				(this.frame % 2 == 0) ? 0xffffff
						: 0xffff00);
		graphics.drawImage(background, 70, 214,
				Graphics.LEFT | Graphics.BOTTOM);
		GfxUtil.drawColorString(graphics, String.valueOf(this.player.coins), 88, 215,
				Graphics.LEFT | Graphics.BOTTOM, 0xffff00);

		StringBuffer header = new StringBuffer();

		int characterWidth = this.font.charWidth('\u5bbd');
		// defenseLevel holds the id equipped in tab 0 and combo the id in tab 1, as the equipped
		// check below shows. Ids 7..23 map to entries 0..16 and ids 24..29 map to 5..10. An id of
		// 30 or more gives no bonus. Tab 1 indexes ids below 27 directly and maps ids 27..29 to
		// 5..7.
		int equipBonus1 = (this.attackSlot < 30) ? this.animE[0][(this.attackSlot < 24) ? (this.attackSlot - 7)
				: (this.attackSlot - 24 + 5)] : 0;
		int equipBonus2 = (this.defenseLevel < 30) ? this.animE[1][(this.defenseLevel < 27) ? (this.defenseLevel)
				: (this.defenseLevel - 27 + 5)] : 0;
		graphics.drawImage(this.pageImages[0], 16, 177,
				Graphics.LEFT | Graphics.BOTTOM);
		graphics.setColor(16777215);

		if (this.animLimit == 3) {
			graphics.setClip(0, MID_Y + 12, SCREEN_WIDTH, 54);
			drawWrappedText(graphics,
					ItemNames.descriptions[this.cooldown], 107,
					MID_Y - 28, 54, 44);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		} else {
			header.delete(0, header.length());
			header.append("\u0423\u0440\u043e\u0432\u0435\u043d\u044c: ");
			header.append(this.player.level + 1);
			graphics.drawString(header.toString(), 64, MID_Y + 10,
					Graphics.TOP | Graphics.LEFT);

			if (this.animLimit == 2) {
				header.delete(0, header.length());
				header.append("\u0417\u0434\u043e\u0440\u043e\u0432\u044c\u0435: ");
				header.append(this.player.hp);
				graphics.drawString(header.toString(), 64, MID_Y + 30,
						Graphics.TOP | Graphics.LEFT);
				header.delete(0, header.length());
				header.append("\u041c\u0430\u0433\u0438\u044f: ");
				header.append(this.player.mana);
				graphics.drawString(header.toString(), 64, MID_Y + 50,
						Graphics.TOP | Graphics.LEFT);
			} else {
				header.delete(0, header.length());
				header.append("\u0410\u0442\u0430\u043a\u0430: ");
				// Beyond level 9 attack grows by 2 per level and defense by 1 per level. At level
				// 12 attack is animD[1][9]+6.
				header.append((this.player.level <= 9) ? animD[1][this.player.level]
						: (animD[1][9] + ((this.player.level - 9) << 1)));
				header.append("[+");
				header.append(equipBonus1);
				header.append("]");
				graphics.drawString(header.toString(), 64, MID_Y
						+ 30, Graphics.TOP | Graphics.LEFT);
				header.delete(0, header.length());
				header.append("\u0417\u0430\u0449\u0438\u0442\u0430: ");
				header.append((this.player.level <= 9) ? animD[2][this.player.level]
						: (animD[2][9] + (this.player.level - 9)));
				header.append("[+");
				header.append(equipBonus2);
				header.append("]");
				graphics.drawString(header.toString(), 64, MID_Y
						+ 50, Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setColor(16777215);

		int columnStart = 0;
		if (this.animLimit == 3)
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
				(this.ammo3 == 0) ? ((this.animLimit == 2) ? "\u041a\u043e\u043b-\u0432\u043e"
						: "\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435")
						: "\u0426\u0435\u043d\u0430", 152, 48,
				Graphics.TOP | Graphics.RIGHT);

		// An empty list leaves exitMode and the selection untouched and shows only the right soft
		// key.
		if (items.size() == 0) {
			drawSoftKeys(graphics, null, "\u0412 \u0438\u0433\u0440\u0443",
					-1);
			return;
		}

		// exitMode is the number of visible rows: up to 2 on tab 3, otherwise 1.
		this.menuVisible = (byte) Math.min(items.size(), (this.animLimit == 3) ? 2
				: 1);

		// cooldown is the selected index into items and must be clamped before it is used for the
		// highlight and elementAt.
		updateScrollOffset(items.size());
		graphics.setColor((this.ammo3 == 0) ? 4490630 : 0);
		graphics.fillRect(23, 68 + (this.cooldown - this.scrollOffset2)
				* 20 + 1, 131, 19);

		if (this.scrollOffset2 > 0) {
			drawMenuArrow(graphics, 1, 150, 68);
		}
		if ((this.scrollOffset2 + this.menuVisible - 1) < (items.size() - 1)) {
			drawMenuArrow(graphics, 6, 150, 68 + this.menuVisible * 20 - 8);
		}

		for (int visibleIndex = this.scrollOffset2; visibleIndex < Math.min(
				this.scrollOffset2 + this.menuVisible, items.size()); ++visibleIndex) {
			short[] item = (short[]) items.elementAt(visibleIndex);
			String itemName = ItemNames.names[item[0]];
			short displayPrice = item[1];
			boolean equipped = false;

			// each discount level takes 30% off the shop price, down to 5
			if ((this.ammo3 == 1) && (this.animLimit < 3)
					&& (this.debuffLevel > 0) && (item[0] != 33)) {
				// Integer division truncates. With difficulty2 of 2, a price of 100 gives 70 and
				// then 49, and a price of 6 becomes 5. Item 33 and tab 3 keep their price.
				for (int discountStep = 0; discountStep < this.debuffLevel; ++discountStep) {
					displayPrice = (short) Math.max(5, (displayPrice * 70)
							/ 100);
				}
			}
			if ((this.ammo3 == 1) && (this.animLimit == 3) && (item[0] == 36)) {
				displayPrice = 1;
			}

			if (((this.animLimit == 0) && (this.attackSlot == item[0]))
					|| ((this.animLimit == 1) && (this.defenseLevel == item[0]))) {
				graphics.setColor(16711680);
				equipped = true;
			} else if (((this.ammo3 == 1) && (this.player.coins < displayPrice))
					|| ((this.animLimit == 3) && (this.ammo2 == 98) && (item[0] == 34))) {
				graphics.setColor(13353907);
			} else {
				graphics.setColor(16777215);
			}

			if (this.animLimit == 3) {
				if (((visibleIndex == 0) && (this.ammo2 == 98))
						|| ((visibleIndex == 1) && (this.bonusStrength >= 6))
						|| ((visibleIndex == 2) && (this.bestScore >= 3))) {
					graphics.setColor(13353907);
				}
			}

			graphics.drawString(itemName, 26, 68
					+ (visibleIndex - this.scrollOffset2) * 20 + 2,
					Graphics.TOP | Graphics.LEFT);
			graphics.drawString((this.ammo3 == 0) ? ((this.animLimit == 2) ? String
					.valueOf(item[1]) : (equipped ? ("\u042d\u043a\u0438\u043f\u0438\u0440\u043e\u0432\u0430\u043d ")
					: ""))
					: String.valueOf(displayPrice), 152, 68
					+ (visibleIndex - this.scrollOffset2) * 20 + 2, Graphics.TOP
					| Graphics.RIGHT);
		}

		short[] selectedItem = (short[]) items
				.elementAt(this.cooldown);

		graphics.setColor((this.frame % 2 == 0) ? 16777215 : 65280);
		header.delete(0, header.length());

		int equipBonusDelta1 = 0;
		int equipBonusDelta2 = 0;
		// Ids 30..33 show a name instead of a stat change, so header stays empty and no change
		// line is drawn.
		if ((selectedItem[0] >= 30) && ((selectedItem[0] <= 33))) {
			graphics.setClip(0, 94, SCREEN_WIDTH, 18);

			drawWrappedText(
					graphics,
					new String[] { ItemNames.specialNames[selectedItem[0] - 30] }, 88, 80,
					18, 108);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		} else if (this.animLimit == 0) {
			equipBonusDelta1 = this.animE[0][(selectedItem[0] < 24) ? (selectedItem[0] - 7)
					: (selectedItem[0] - 24 + 5)];
			header.append("\u0410\u0442\u0430\u043a\u0430 + ");
			header.append(equipBonusDelta1);
		} else if (this.animLimit == 1) {
			equipBonusDelta2 = this.animE[1][(selectedItem[0] < 27) ? (selectedItem[0])
					: (selectedItem[0] - 27 + 5)];
			header.append("\u0417\u0430\u0449\u0438\u0442\u0430 + ");
			header.append(equipBonusDelta2);
		} else if (this.animLimit == 2) {
			if (selectedItem[0] == 23) {
				header.append("\u041c\u0430\u0433\u0438\u044f + 10");
			} else if (selectedItem[0] <= 17) {
				header.append(
						(selectedItem[0] % 2 == 0) ? "\u0417\u0434\u043e\u0440\u043e\u0432\u044c\u0435 + 30"
								: "\u041c\u0430\u0433\u0438\u044f + 30");
			} else {
				header.append("\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c ");
				header.append((selectedItem[0] % 2 == 0) ? " \u0436\u0438\u0437\u043d\u044c"
						: " \u043c\u0430\u0433\u0438\u044e");
			}
		}

		if (!header.toString().equals("")) {
			graphics.drawString(header.toString(), 88, 94,
					Graphics.TOP | Graphics.HCENTER);
		}

		// up/down arrow next to the stat that the selected item would change
		if (this.animLimit == 0) {
			// The 9x12 clip shows one cell of icons[7]. It is the left cell when the selected
			// bonus beats the equipped one, the right cell otherwise.
			if (equipBonusDelta1 != equipBonus1) {
				graphics.setClip(
						64 + characterWidth * 3 + characterWidth * 3 + 9,
						MID_Y + 30, 9, 12);
				graphics.drawImage(this.icons[7], 64 + characterWidth * 3
						+ characterWidth * 3 + 9
						+ (((equipBonusDelta1 > equipBonus1) ? 0 : -9)),
						MID_Y + 30 + 2, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (this.animLimit == 1) {
			if (equipBonusDelta2 != equipBonus2) {
				graphics.setClip(
						64 + characterWidth * 3 + characterWidth * 3 + 9,
						MID_Y + 50, 9, 12);
				graphics.drawImage(this.icons[7], 64 + characterWidth * 3
						+ characterWidth * 3 + 9
						+ (((equipBonusDelta2 > equipBonus2) ? 0 : -9)),
						MID_Y + 50 + 2, Graphics.LEFT | Graphics.TOP);
			}
		}
		drawSoftKeys(graphics, (this.ammo3 == 0) ? "Use "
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
      // The 44 px strip below y 176 is cleared first. When paused, nothing else is drawn.
      GfxUtil.fillColorRect(g, 0, 176, 176, 44, 0x000000);
      if (this.paused) {
         return;
      }
      this.cgSprite.setCamera(0, 0);
      // While a cg is showing, only its frame is drawn.
      if (this.cgId >= 0) {
         return;
      }
      // a value that just changed blinks for a few frames before the shown value catches up
      boolean temp = true;
      // scoreB shadows mana. It is hidden on even clock frames and caught up once comboCount runs
      // from 3 to 0, which is about six frames.
      if (this.scoreB != this.player.mana) {
         if (this.frame % 2 == 0) {
            temp = false;
            this.comboCount--;
         }

         if (this.comboCount <= 0) {
            this.comboCount = 3;
            this.scoreB = this.player.mana;
         }
      }

      if (temp) {
         GfxUtil.drawNumber(g, this.hudIcons[3], this.player.mana, 43, 189, 4, 6, 1);
      }

      temp = true;
      if (this.scoreA != this.player.level) {
         if (this.frame % 2 == 0) {
            temp = false;
            this.ammoBlink--;
         }

         if (this.ammoBlink <= 0) {
            this.ammoBlink = 4;
            this.scoreA = this.player.level;
         }
      }

      if (temp) {
         // The level is stored from 0 and shown from 1.
         GfxUtil.drawNumber(g, this.hudIcons[2], this.player.level + 1, 42, 202, 8, 11, 1);
      }

      temp = true;
      if (this.bonusTimer != this.player.hp) {
         if (this.frame % 2 == 0) {
            temp = false;
            this.currentLevelIndex--;
         }

         if (this.currentLevelIndex <= 0) {
            this.currentLevelIndex = 2;
            this.bonusTimer = this.player.hp;
         }
      }

      // The bar is hidden during the blink only while health is falling. A rise, where the shadow
      // is below the current value, is always drawn.
      if (temp || this.bonusTimer < this.player.hp) {
         if (this.player.shownHealth < this.player.hp) {
            // Rising health eases up by 3 per frame, while a fall snaps at once.
            this.player.shownHealth = (short)Math.min(this.player.hp, this.player.shownHealth + 3);
         } else {
            this.player.shownHealth = this.player.hp;
         }

         // The clip width scales the 96 px bar, so 50 of 100 health gives 48 px. maxHealth must
         // not be zero.
         g.setClip(17, 185, this.player.shownHealth * 96 / this.player.maxHp, 44);
         GfxUtil.drawTransformed(g, this.hudIcons[0], 17, 185, 20, 20);
      }

      // The full 176x220 clip is restored before later drawing.
      g.setClip(0, 0, 176, 220);
      temp = true;
      // The page image blinks only when the level tier (level / 3, capped at 2) differs between
      // the shown and real level.
      if (Math.min(2, this.scoreA / 3) != Math.min(2, this.player.level / 3) && this.frame % 2 == 0) {
         temp = false;
      }

      if  (temp) {
         GfxUtil.drawTransformed(g, this.pageImages[0], 176, 220, 40, 0);
      }

      // Slots are drawn right to left: slot 0 at x 103 and slot 3 at x 61.
      for (int i = 3; i >= 0; i--) {
         GfxUtil.fillColorRect(g, 103 - i * 14, 198, 13, 14, 0x464934);
         GfxUtil.fillColorRect(g, 103 - i * 14 + 1, 199, 11, 12, i == this.itemIndex && this.slots[this.itemIndex] > 0 ? 0xE63160 : 0x1A1E22);
         // If the selected slot is empty, no slot icons are drawn at all.
         if (this.slots[this.itemIndex] > 0 && this.slots[i] > 0) {
            temp = true;
            if (i == this.newWeaponSlot) {
               if (this.frame % 2 == 0) {
                  temp = false;
                  this.slotBlinkTimer--;
               }

               if (this.slotBlinkTimer <= 0) {
                  this.slotBlinkTimer = 8;
                  this.newWeaponSlot = -1;
               }
            }

            if (temp) {
               g.setClip(103 - i * 14 + 1, 199, 11, 11);
               // The icon strip is shifted by (item - 1) * 11 under an 11 px clip, so item 3 shows
               // the third cell.
               GfxUtil.drawTransformed(g, this.hudIcons[1], 103 - i * 14 + 1 - (this.slots[i] - 1) * 11, 199, 20, 20);
               g.setClip(0, 0, 176, 220);
            }
         }
      }
   }

   private void updatePlayer() {
      this.updateActors();
      byte comboType = 0;
      if (this.attackSlot == 9 || this.attackSlot == 11 || this.attackSlot == 26) {
         comboType = 1;
      }

      if (this.attackSlot == 7 || this.attackSlot == 10 || this.attackSlot == 25) {
         comboType = 2;
      }

      if (this.attackSlot == 24 || this.attackSlot == 8 || this.attackSlot == 31) {
         comboType = 3;
      }

      // prevX is taken before any movement this frame.
      this.player.prevX = this.player.x;
      if (this.paused && !this.finished) {
         // While paused, the player is forced idle except when ballX is 49 and cameraX is 2.
         // Clearing direction stops all input-driven movement.
         if (ballX != 49 || sceneStep != 2) this.player.setStatus(0);
         this.direction = -1;
      }

      if (this.direction != -1) {
         this.player.setMoveDirection(this.direction);
      }

      this.player.frameFlag = 0;
      // Auto fire applies only on the bottom map row, (mapRows - 1) * tileHeight, and not in
      // states 11, 14 or 15.
      if (this.autoFire && this.player.y == this.mapRows * this.tileHeight - this.tileHeight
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
            if (this.applyRise(this.facing != -1, this.doubleJumped ? 18 : 2)) {
               this.player.setStatus(3);
            }

            if ((this.direction == 2 || this.direction == 5 || this.cutsceneDone) && !this.checkHit(this.player, true, this.player.direction)) {
               this.shiftSprite(this.player, this.player.direction, this.player.speed);
            }

            if (this.facing == 0 && this.player.playFrames(5, 1, 3, 1) || this.facing == 1 && this.player.playFrames(11, 0, 2, 1)) {
               this.facing = -1;
            }
            break;
         case 3:
            this.player.setMoveDirection(6);
            if (this.applyGravity(this.facing != -1) && this.facing == -1) {
               this.flagU2 = 5;
               // A fall of more than 3 while not airborne plays the landing state 4. Otherwise a
               // short recovery of 4 leads straight to idle.
               if (this.flagE > 3 && !this.airborne) {
                  this.player.setStatus(4);
               } else {
                  this.player.setAnimation(4);
                  this.player.setStatus(0);
               }

               this.cutsceneDone = false;
            }

            if ((this.direction == 2 || this.direction == 5 || this.cutsceneDone) && !this.checkHit(this.player, true, this.player.direction)) {
               this.shiftSprite(this.player, this.player.direction, this.player.speed);
            }

            if (this.facing == 0 && this.player.playFrames(5, 1, 3, 1) || this.facing == 1 && this.player.playFrames(11, 0, 2, 1)) {
               this.facing = -1;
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
               this.shiftSprite(this.player, this.player.direction, this.playerStamina);
            }

            this.player.setAnimation(13);
            // Sliding lasts until stateTimer has passed 4 and isSliding is false.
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
            this.player.setMoveDirection(this.aimDir);
            // During knockback, x is shifted by bonus so that isBlocked and hitsObstacle test a
            // point ahead of the sprite. The shift is undone below using the already decayed
            // bonus.
            this.player.x = (short)(oppositeDirection(this.player.direction) == 2 ? this.player.x - this.bonus : this.player.x + this.bonus);
            if (!this.checkHit(this.player, true, oppositeDirection(this.player.direction)) && this.bonus > 0 && !this.isAtMapEdge(this.player)) {
               this.shiftSprite(this.player, oppositeDirection(this.player.direction), this.bonus);
               this.bonus -= this.lives;
            }

            this.player.x = (short)(oppositeDirection(this.player.direction) == 2 ? this.player.x + this.bonus : this.player.x - this.bonus);
            this.player.y -= this.combo2;
            // combo2 acts as vertical speed and drops by cols each frame, floored at -1.5 times
            // maxFallSpeed. For example, maxFallSpeed 8 gives -8 - 4 = -12.
            this.combo2 = (byte)Math.max(this.combo2 - this.cols, -this.maxFallSpeed - this.maxFallSpeed / 2);
            if (this.combo2 <= 0) {
               this.player.pose = 6;
               if (this.resolveCollisions(this.player)) {
                  this.player.setStatus(this.player.hp > 0 ? 14 : 15);
               }
            } else {
               this.player.pose = 1;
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
            // After the death animation, tick is set to 90 and the menu opens with option 3.
            if (this.player.playAction(23, 2, 5)) {
               this.tick = 90;
               ActionMenu actionMenu = new ActionMenu(this.game, this);
               actionMenu.show(this.activeCount, new short[]{3});
            }
            break;
         case 16:
            if (this.activeEffect == null) {
               this.startAnimation();
               this.enterArea(
                  this.order[this.teleportIndex],
                  5,
                  this.teleportIndex <= 2 ? 176 / this.tileWidth / 2 + 1 : 176 / this.tileWidth / 2 - 2,
                  176 / this.tileHeight - 1
               );
               this.stopAnimation();
               // The boss is placed on the player's new spot after the area change.
               this.spawnEffect(this.boss, 0, this.player.x, this.player.y, 5);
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
               if (this.ballY == 18) {
                  this.loadText(56 + ItemNames.positions[12][0], 56 + ItemNames.positions[12][1]);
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
            this.energy = 50;
            break;
         default:
            break;
      }

      // Walking is handled after the switch, so any case that sets state 1 also moves the player
      // in the same frame.
      if (this.player.state == 1) {
         if (this.player.animationMode != 1) {
            // idleSince marks when walking starts, taken before the walk animation is set.
            this.idleSince = currentMillis();
         }

         this.player.setAnimation(1);
         if (!this.checkHit(this.player, true, this.player.direction) && this.player.animationMode != 3) {
            this.shiftSprite(this.player, this.player.direction, this.player.speed);
            // drift sums signed horizontal travel only while airborne, with direction 2 counting
            // negative. It resets on the ground.
            if (this.airborne) {
               this.drift += this.player.direction == 2 ? -this.player.speed : (int)this.player.speed;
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
         if (skill != 0 && Math.max(this.animE[3][skill] - 2 * this.bestScore, 5) <= this.player.mana) {
            Sprite projectile = null;
            switch (skill) {
               case 1:
                  // A skill whose id equals spriteLayer cannot be cast again. Skill 3 is also
                  // blocked by layer 6.
                  if (this.spriteLayer != skill) {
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
                  if (this.spriteLayer != skill && this.spriteLayer != 6) {
                     projectile = createSprite(new short[]{5, castDir, 0, (short)castX, (short)castY, 6});
                  }
                  break;
               default:
                  break;
            }

            if (skill == 4) {
               if (this.spriteLayer != skill) {
                  // Skill 4 makes four orbs at 0, 90, 180 and 270 degrees. Each orb is followed by
                  // two trails at radius 4 and 8, trailing by 15 and 30 degrees.
                  for (int i = 0; i < 2; i++) {
                     Sprite trail = createSprite(new short[]{5, castDir, 6, (short)castX, (short)castY, 22});
                     trail.kind = 5;
                     trail.orbitRadius = (short)(i + 1 << 2);
                     trail.angle = (short)(360 - (i + 1) * 15);
                     trail.lifetime = 30;
                     this.effects.addElement(trail);
                  }

                  Sprite orb = createSprite(new short[]{5, castDir, 4, (short)castX, (short)castY, 22});
                  orb.angle = 0;
                  orb.kind = skill;
                  orb.orbitRadius = 0;
                  orb.lifetime = 30;
                  this.effects.addElement(orb);

                  for (int i = 0; i < 3; i++) {
                     for (int j = 0; j < 2; j++) {
                        Sprite trail = createSprite(new short[]{5, castDir, 6, (short)castX, (short)castY, 22});
                        trail.kind = 5;
                        trail.orbitRadius = (short)(j + 1 << 2);
                        trail.angle = (short)((i + 1) * 90 - (j + 1) * 15);
                        trail.lifetime = 30;
                        this.effects.addElement(trail);
                     }

                     Sprite nextOrb = createSprite(new short[]{5, castDir, 4, (short)castX, (short)castY, 22});
                     nextOrb.angle = (short)((i + 1) * 90);
                     nextOrb.kind = skill;
                     nextOrb.orbitIndex = (byte)(i + 1);
                     nextOrb.orbitRadius = 0;
                     nextOrb.lifetime = 30;
                     this.effects.addElement(nextOrb);
                  }

                  // On difficulty 0 the charge is a third of the base cost and ignores bestScore,
                  // for example 30 gives 10. The check above still demands the reduced full cost.
                  this.adjustMana(
                     this.difficulty == 0
                        ? -this.animE[3][skill] / 3
                        : -Math.max(this.animE[3][skill] - 2 * this.bestScore, 5)
                  );
                  // Skill 4 returns here, so the shared spending below never charges it twice.
                  return;
               }
            } else if (projectile != null) {
               projectile.kind = skill;
               this.effects.addElement(projectile);
               this.adjustMana(
                  this.difficulty == 0
                     ? -this.animE[3][skill] / 3
                     : -Math.max(this.animE[3][skill] - 2 * this.bestScore, 5)
               );
            }
         }
      }
   }

   private void collectPickups(int x, int y) {
      if (this.frameTilesA != null && this.frameTilesA[this.areaIndex] != null && this.frameTilesA[this.areaIndex].length > 0) {
         short[][] triggers = this.frameTilesA[this.areaIndex];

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

      if (this.bullets != null && this.bullets.size() > 0) {
         for (int i = 0; i < this.bullets.size(); i++) {
            short[] drop = (short[])this.bullets.elementAt(i);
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
               this.bullets.removeElementAt(i);
               return;
            }
         }
      }
   }


    /**
     * Applies the effect of an owned item, then updates its entry in list listIndex. An id that
     * has no entry in that list still takes effect, and the list stays unchanged.
     */
    private void collectLoot(int listIndex, int itemId) {
        switch (itemId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 27:
            case 28:
            case 29:
                setDefenseLevel(itemId);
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
                setSpeedLevel(itemId);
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
                defenseLevel=(byte)itemId;
                showTypedText(new String[]{"Экипирована Броня Жизни"},15,88,92);
                break;
            case 31:
                attackSlot=(byte)itemId;
                showTypedText(new String[]{"Экипирован Кнут Вампира"},15,88,92);
                break;
            case 32:
                energy=100;
                showTypedText(new String[]{"Исп. Неуязвимость"},15,88,92);
                break;
            case 33:
                debuffLevel++;
                showTypedText(new String[]{"Исп. X Card"},15,88,92);
                break;
            default:
        }
        // Each branch returns right after a removeElementAt, so the shifted indices are never
        // walked past.
        if(spriteLists[listIndex].size()>0) {
            for(int k=0;k<spriteLists[listIndex].size();k++) {
                short[] entry=(short[]) spriteLists[listIndex].elementAt(k);
                if(itemId==entry[0]) {
                    // consumables lose one use, other items stay owned
                    if(listIndex==2) {
                        entry[1]--;
                        if(entry[1]<=0) {
                            spriteLists[listIndex].removeElementAt(k);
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
     * v selects the inventory list: 0 weapons, 1 armor, 2 consumables. It stays -1 for pickups
     * that only act once and are not stored.
     */
    final void pickupItem(int type, int nr, int searchType) {
        String tr="";
        int v= -1;
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 27:
            case 28:
            case 29:
                tr = new StringBuffer().append("Получен ").append(ItemNames.names[type]).toString();
                showTypedText(new String[]{tr},15,88,5);
                v=1;
                break;
	        case 5:
                bridgeOpened=true;
                setPageText(new String[]{"1 Сапоги двойного прыжка  ","1 С их помощью ты можешь достичь ранее недоступных мест. "});
                break;
            case 6:
                bossAlive=true;
                setPageText(new String[]{"1 Носки Скольжения ","1 Магический артефакт позволяющий тебе проникать в узкие проходы "});
                scheduleEffect(new int[]{55},17);
                break;

            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 24:
            case 25:
            case 26:
                tr = new StringBuffer().append("Получен ").append(ItemNames.names[type]).toString();
                showTypedText(new String[]{tr},15,88,5);
                v=0;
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
                    scheduleEffect(new int[]{42},11);
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                // searchType 99 skips the pickup message for consumables, but they are still added
                // to the list.
                if(searchType!=99) {
                    tr = new StringBuffer().append("Получен ").append(ItemNames.names[type]).toString();
                    showTypedText(new String[]{tr},15,88,5);
                }
                v=2;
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
                v=1;
                showTypedText(new String[]{"Получена Броня Жизни"},15,88,5);
                break;
            case 31:
                v=0;
                showTypedText(new String[]{"Получен Кнут Вампира"},15,88,5);
                break;
            case 32:
                energy=100;
                showTypedText(new String[]{"Use the Invulnerability Potion "},15,88,5);
                break;
            case 33:
                debuffLevel++;
                showTypedText(new String[]{"Получена X Card"},15,88,92);
                break;
            default:
        }
        if(v>=0) {
            if(spriteLists[v].size()==0) {
                // Only consumables keep the picked-up quantity nr. Equipment is always stored with
                // a count of 1.
                short[] vaNr = new short[] { (short)type, v<2 ? (short)1: (short)nr };
                spriteLists[v].addElement(vaNr);
                return;
            }
            short[] rFound=null;
            int k;
            for(k=0;k<spriteLists[v].size();k++) {
                rFound= (short[]) spriteLists[v].elementAt(k);
                if(type==rFound[0]) {
                    // Repeated consumables stack their counts. Equipment that is already owned
                    // stays at 1.
                    if(v==2) rFound[1]+=nr;
                    else rFound[1]=1;
                    break;
                }
            }
            // k reaches size only when the loop ends without a break, meaning no entry had this
            // id.
            if(k==spriteLists[v].size()) {
                short[] vaNr = new short[] { (short)type, v<2 ? (short)1: (short)nr };
                spriteLists[v].addElement(vaNr);
            }
        }
    }

    private void paintObjects(Graphics g) {
        // An area can have no object table or an empty one. In that case only the bullets are
        // drawn.
        if(frameTilesA!=null&&frameTilesA[areaIndex]!=null&&frameTilesA[areaIndex].length>0) {
            short[][] ren=frameTilesA[areaIndex];
            for (int i=0;i<ren.length;i++) {
                if(ren[i][0]==24) {
                    GfxUtil.drawTransformed(g,bulletImages[ren[i][0]], ren[i][2]-cameraX, ren[i][3]-cameraY,20,20);
                    // Type 24 objects drift left one pixel per paint. Past x=-50 they wrap to the
                    // right edge of the map, for example 40 columns of 16 pixels gives x=640.
                    ren[i][2]--;
                    if(ren[i][2]<-50) ren[i][2]=(short)(mapCols*tileWidth);
                } else if(ren[i][0]==25) {
                    GfxUtil.drawTransformed(g,bulletImages[ren[i][0]], ren[i][2]-cameraX, ren[i][3]-cameraY,20,20);
                } else if( ren[i][1]>=0 && GfxUtil.isOnScreen(ren[i][2],ren[i][3], 20, 50)
                        && bulletImages!=null && bulletImages[ren[i][0]]!=null) {
                    GfxUtil.drawTransformed(g,bulletImages[ren[i][0]], ren[i][2]-cameraX,
                            ren[i][3]-cameraY-3*(frame%8<4?-1:1)*frame%8, 33,20);
                }
            }
        }
        if(bullets!=null&&bullets.size()>0) {
            short[] arow=null;
            for(int k=0;k<bullets.size();k++) {
                arow= (short[]) bullets.elementAt(k);
                if(GfxUtil.isOnScreen(arow[2], arow[3], 20, 50)) {
                    if(bulletImages!=null&& bulletImages[arow[0]]!=null)
                        GfxUtil.drawTransformed(g,bulletImages[arow[0]], arow[2]-cameraX,
                                arow[3]-cameraY-3*(frame%8<4?-1:1)*frame%8, 33,20);
                }
            }
        }
    }

    private void activateLane(final int ID,int direction) {
        if(bullets2!=null&&bullets2.size()>0) {
            Vector enemies=(Vector)bullets2.elementAt(direction);
            Sprite als=null;
            if(enemies!=null&&enemies.size()>0) for(int l=0;l<enemies.size();l++) {
                als=(Sprite)enemies.elementAt(l);
                if(als.type==0||als.type==5) {
                    if(als.type==0) {
                        if(als.state==0) als.setStatus(1);
                    } else if(als.type==5) {
                        if(als.state==0) als.setStatus(2);
                        else if(als.state==1) als.setStatus(3);
                    }
                }
            }

        }
    }

    private void handleMonsterEvent(int MSG, int wNr) {
        // skip unless the decoded key matches the expected value
        if( checkA != decodeString(strings[13])-keyOffset) {
            return;
        }
        // wNr is an index into allies, and the event is ignored unless MSG equals that entity's
        // type.
        Sprite lol=(Sprite)allies.elementAt(wNr);
        if(MSG!=lol.type) {
            return;
        }
        switch (MSG) {
            case 19:
                // For type 19, stage 0 goes to state 1 and stage 3 goes to state 2. Any other
                // stage is left alone.
                if(lol.state==0) {
                    lol.setStatus(1);
                } else if(lol.state==3)  {
                    lol.setStatus(2);
                    return;
                }
                break;
            case 2:
                // A type 2 entity only advances from stage 2 while ballX is 0.
                if(ballX==0&&lol.state==2) lol.setStatus(3);
                break;
            default:
        }
    }

    /**
     * Calls with true and false are expected in pairs, because most of the changes below are
     * relative rather than absolute.
     */
    private void setSlowMotion(final boolean set) {
        dying=set;
        Sprite als;
        if(allies!=null&&allies.size()>0) for(int i=0;i<allies.size();i++) {
            als=(Sprite)allies.elementAt(i);
            if(als.type==8) {
                if(set) flagU2=15;
            } else if(als.type==15) {
                // While the flag is set, width is an eighth of scale, for example scale 40 gives
                // width 5. Clearing the flag restores width to the full scale.
                als.width=(byte) (set?als.scale/8:als.scale);
            } else if(als.type==12||als.type==13) {
                // Dividing by 4 and then shifting left by 2 returns the same value only for
                // multiples of 4. For example, 7 becomes 1 and then 4.
                if(set) { als.scale/=4;
                } else { als.scale<<=2;
                }
            }
        }
        Sprite les;
        if(bullets2!=null&&bullets2.size()>0) for(int i=0;i<bullets2.size();i++) {
            Vector wal=(Vector)bullets2.elementAt(i);
            for(int j=0;j<wal.size();j++) {
                les=(Sprite)wal.elementAt(j);
                if(les.type==0||les.type==1) {
                    if(set) les.offset+=20;
                    else les.offset-=20;
                    // Each entity is spaced by offset times the number of entities after it in its
                    // list. With offset 30 and 4 entities, the first gets 90 and the last gets 0.
                    les.spacing=(short) (les.offset*(wal.size()-1-j));
                }
            }
        }
    }

    /**
     * When stepBehavior returns true, the remaining entities of that list are skipped for this
     * update, but every later list is still stepped.
     */
    private void updateObjects() {
        if(allies!=null&&allies.size()>0) for(int i=0;i<allies.size();i++) {
            if(stepBehavior((Sprite)allies.elementAt(i),i,allies)) {
                break;
            }
        }
        if(bullets2!=null&&bullets2.size()>0) for(int i=0;i<bullets2.size();i++) {
            Vector wal=(Vector)bullets2.elementAt(i);
            for(int j=0;j<wal.size();j++) {
                if(stepBehavior((Sprite)wal.elementAt(j),j,wal)) {
                    break;
                }
            }
        }
    }

/**
 * Canvas that runs the game loop on its own thread and keeps sprite groups as Vectors. bullets2
 * holds Vectors of Sprites, and altLayerMaps keeps per-object state that outlives a sprite.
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
               this.hurtPlayer(10, (int)this.player.direction, (int)this.player.pose, false);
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
               this.hurtPlayer(10, (int)this.player.direction, (int)this.player.pose, false);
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
               // With triggerMode >= 0 it reopens only once ballX is positive and no enemies
               // remain.
               if(this.ballX > 0 && this.enemies.size() == 0) {
                  sprite.state = 1;
               }
            } else if(!GfxUtil.pointInRect(this.player.x, this.player.y, sprite.x + sprite.hitX, sprite.y + sprite.hitY, sprite.hitWidth, sprite.hitHeight)) {
               sprite.state = 0;
            }
         }

         // The state is written back into the map so it survives, which needs ballX and index to
         // be valid indices there.
         this.altLayerMaps[this.ballX][index][5] = (short)sprite.state;
         break;
      case 3:
         if(this.touchesPlayer(sprite)) {
            this.hurtPlayer(10, (int)this.player.direction, (int)this.player.pose, false);
         }

         // Contact damage is applied before this exit, so it still counts while the player is
         // dying.
         if(this.dying) {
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
            this.hurtPlayer(10, (int)this.player.direction, (int)this.player.pose, false);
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
            this.hurtPlayer(10, (int)this.player.direction, (int)this.player.pose, false);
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

            // param is a 1-based index into allies, and only the group's first member acts. The
            // linked ally rises one pixel per tick while its top-centre point is inside the span
            // of the whole group. That span ends at this sprite's right edge.
            if(sprite.param > 0 && this.allies.size() > sprite.param - 1 && index == 0) {
               Sprite linked = (Sprite)this.allies.elementAt(sprite.param - 1);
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
         byte pose = this.player.pose;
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
            this.hurtPlayer(10, (int)this.player.direction, (int)pose, false);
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
            this.hurtPlayer(10, (int)this.player.direction, (int)this.player.pose, true);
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
            this.hurtPlayer(10, (int)this.player.direction, (int)this.player.pose, true);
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
               this.bullets.addElement(new short[]{itemType, 0, sprite.x, sprite.y});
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
    * Draws allies, then every sprite of every bullets2 group, offset by the shared camera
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
      if(this.allies != null && this.allies.size() > 0) {
         for(i = 0; i < this.allies.size(); ++i) {
            sprite = (Sprite)this.allies.elementAt(i);
            if(sprite.kind == 12 || sprite.kind == 13) {
               // The clip is widened to the whole 176x220 screen before the rope lines are drawn.
               graphics.setClip(0, 0, 176, 220);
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

      if(this.bullets2 != null && this.bullets2.size() > 0) {
         Vector group = null;

         for(i = 0; i < this.bullets2.size(); ++i) {
            group = (Vector)this.bullets2.elementAt(i);

            for(int j = 0; j < group.size(); ++j) {
               Sprite member = (Sprite)group.elementAt(j);
               member.setCamera(cameraX, cameraY);
            }
         }
      }

   }













  final void addCoins(int i) {
    // Coins never go below zero.
    player.coins = Math.max(0, player.coins + i);
  }

  private void adjustHealth(int i) {
    // Health stays within 0..maxHp; 90 + 30 with maxHp 100 gives 100.
    player.hp = (short) Math.max(0, Math.min(player.hp + i, player.maxHp));
  }

  private void adjustMana(int amount) {
    // Mana stays within 0..200.
    player.mana = (short) Math.max(0, Math.min(player.mana + amount, 200));
  }

  private void setSpeedLevel(int i5) {
    // Attack is the level base (past 9, +2 per level) plus the slot bonus. Slots below 24 read
    // animE[0][slot - 7], 24..29 read index slot - 19, and 30 or more add nothing; slots under 7
    // would index below zero.
    player.attack = (short) ((player.level <= 9 ? animD[1][player.level] : animD[1][9] + ((player.level - 9) << 1))
        + (i5 >= 30 ? 0 : animE[0][i5 < 24 ? (i5 - 7) : (i5 - 24 + 5)]));
    attackSlot = (byte) i5;
  }

  private void setDefenseLevel(int i5) {
    // Armor grows by 1 per level past 9. Slots below 27 read animE[1][slot], 27..29 read index
    // slot - 22, and 30 or more add nothing.
    player.armor = (short) ((player.level <= 9 ? animD[2][player.level] : animD[2][9] + (player.level - 9))
        + (i5 >= 30 ? 0 : animE[1][i5 < 27 ? i5 : (i5 - 27 + 5)]));
    defenseLevel = (byte) i5;
  }























































  private void updateActors() {
    // 玩家攻击行为碰撞检测
    if (player.kind == 5 ||
        player.kind == 6 ||
        player.kind == 7 ||
        player.kind == 8 ||
        player.kind == 9 ||
        player.kind == 10 ||
        player.kind == 13) {
      if (enemies != null && enemies.size() > 0) {
        Sprite e = null;
        for (int i = 0; i < enemies.size(); i++) {
          e = (Sprite) enemies.elementAt(i);
          if (e != null) {
            if (isOutsideView(e)) {
              continue;
            }
            if (isOutsideViewVertical(e)) {
              continue;
            }
            if (!overlapsPlayer(e)) {
              continue;
            }
            // Stops the whole scan, so enemies after this one take no melee hit this frame.
            if (e.type == 21 && e.state == 40) {
              break;
            }
            if (e.type == 19) {
              // This monster cannot be hurt by the normal attack
              if (flags[15] == 0) {
                setPageText(new String[] { "0 \u041c\u043e\u0451 \u043e\u0440\u0443\u0436\u0438\u0435 \u0431\u0435\u0441\u043f\u043e\u043b\u0435\u0437\u043d\u043e \u043f\u0440\u043e\u0442\u0438\u0432 \u044d\u0442\u043e\u0439 \u043d\u0435\u0436\u0438\u0442\u0438! \u042f \u0434\u043e\u043b\u0436\u0435\u043d \u043d\u0430\u0439\u0442\u0438 \u0421\u0432\u044f\u0442\u0443\u044e \u0432\u043e\u0434\u0443, \u0442\u043e\u043b\u044c\u043a\u043e \u043e\u043d\u0430 \u043c\u043e\u0436\u0435\u0442 \u0441\u043f\u0440\u0430\u0432\u0438\u0442\u0441\u044f \u0441 \u043d\u0435\u0439!" });
                finished = true;
                flags[15] = 1;
              }
              e.setStatus(40);
              break;
            }

            // 普通怪物行为，被玩家攻击
            applyDamage(e, player.attack, e.armor, 0);
            // Melee hits at most one enemy per frame.
            break;
          }
        }
      }
      if (allies != null && allies.size() > 0) {
        Sprite a = null;
        for (int i = 0; i < allies.size(); i++) {
          a = (Sprite) allies.elementAt(i);
          if (!GfxUtil.isOnScreen(a.x,
              a.y,
              a.width,
              a.height)) {
            continue;
          }
          if (a.type == 7) {
            if (overlapsPlayer(a)) {
              if (a.state == 0) {
                a.setStatus(1);
              }
              break;
            }
          } else if (a.type == 17 && overlapsPlayer(a)) {
            if (a.state == 0) {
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
                  a.x,
                  a.y,
                  player.direction);
              a.setStatus(1);
            }
            break;
          }
        }
      }
    }
    // Ends holding the action of the last surviving effect this frame.
    spriteLayer = 0;
    if (effects.size() == 0)
      return;
    Sprite sp = null;
    for (int i = 0; i < effects.size(); i++) {
      sp = (Sprite) effects.elementAt(i);
      if (sp == null)
        continue;
      boolean remove = false;
      switch (sp.action) {
        case 1:
          if (sp.playAction(
              1,
              3 + (bestScore << 2),
              5)) {
            remove = true;
            setSlowMotion(false);
          }
          break;
        case 2:
          sp.setAnimation(2);
          shiftSprite(sp, sp.direction, sp.speed);
          shiftSprite(
              sp,
              1,
              sp.vy);
          // Removed once it sinks below 176 px under the camera top.
          if (sp.y > cameraY + 220 - 44) {
            remove = true;
          }
          sp.vy = (byte) Math.max(
              sp.vy - 6,
              -17);
          break;
        case 3:
          if (sp.state == 0) {
            sp.setAnimation(0);
            shiftSprite(sp,
                sp.direction,
                sp.speed);
            shiftSprite(
                sp,
                6,
                sp.vy);
            if (!GfxUtil.pointInRect(
                sp.x,
                sp.y,
                cameraX,
                cameraY,
                176,
                176)) {
              remove = true;
            } else if (
                resolveCollisions(sp)) {
              remove = true;
              final short startX = sp.x;
              final byte leftRight = sp.direction;
              // Spread a row of five follow-up sprites from the impact point
              for (int i4 = 0; i4 < 5; i4++) {
                final short sy = sp.y;
                final short[] data = new short[] {
                    5,
                    5,
                    3,
                    (short) (startX +
                        (leftRight == 2 ? -1 : 1) * i4 * 20),
                    sy,
                    (short) 8
                };
                // From here on sp is the newly created follow-up; the original is still removed
                // below because removal goes by index i, not by reference.
                sp = createSprite(data);
                // Staggers the follow-ups by 0, 4, 8, 12 and 16 frames.
                sp.delay = (short) (i4 << 2);
                sp.action =
                    6;
                if (!resolveCollisions(
                    sp)) {
                  if (leftRight == 2 &&
                      directionMode == 2 ||
                      leftRight == 5 &&
                          directionMode == 1) {
                    // Non-colliding follow-ups drop by two thirds of a tile when facing and
                    // directionMode match this way, otherwise by a full tile; a 24 px tile gives
                    // 16 or 24.
                    sp.y += (tileHeight
                        << 1) / 3;
                  } else {
                    sp.y += tileHeight;
                  }
                }
                if (this.checkHit(sp,
                    false,
                    leftRight) ||
                    this.isInsideMap(
                        sp)) {
                  break;
                }
                // Appended while the outer loop runs, so each follow-up is also processed later in
                // this same pass and its delay is decremented once at once.
                effects.addElement(sp);
              }
            }
          }
          sp.vy = (byte) Math.min(sp.vy + 3, 20);
          break;
        case 4:
        case 5:
          // Rotate around player
          sp.setAnimation(sp.action == 4 ? 4 : 6);
          if (sp.state == 0) {
            sp.x = (short) (player.x +
                (sp.value * GfxUtil.cos(sp.angle)
                    / 1000));
            sp.y = (short) (player.y -
                player.height / 2 +
                (sp.value * GfxUtil.sin(sp.angle)
                    / 1000));
            // Orbit lasts 25 + 50 * bestScore frames. Action 5 then vanishes; action 4 shrinks its
            // radius by speed/2 each frame, then snaps to the player and flies off diagonally.
            if (sp.age++ > 25 +
                bestScore * 50) {
              if (sp.action == 5) {
                remove = true;
              } else {
                sp.value -= sp.speed /
                    2;
                if (sp.value <= 0) {
                  sp.setStatus(1);
                }
              }
            } else {
              sp.angle += sp.speed;
              // Keeps the angle within 0..359.
              sp.angle %= 360;
            }
          } else if (sp.state == 1) {
            sp.x = player.x;
            sp.y = (short) (player.y -
                player.height / 2);
            sp.setStatus(2);
          } else if (sp.state == 2) {
            if (sp.facing == 0) {
              sp.x += sp.speed /
                  2;
              sp.y -= sp.speed /
                  2;
            } else if (sp.facing == 1) {
              sp.x -= sp.speed /
                  2;
              sp.y -= sp.speed /
                  2;
            } else if (sp.facing == 2) {
              sp.x -= sp.speed /
                  2;
              sp.y += sp.speed /
                  2;
            } else if (sp.facing == 3) {
              sp.x += sp.speed /
                  2;
              sp.y += sp.speed /
                  2;
            }
            if (!GfxUtil.pointInRect(
                sp.x,
                sp.y,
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
          if (sp.delay-- < 0 &&
              sp.playAction(3, 1, 1)) {
            remove = true;
          }
          break;
        default:
          break;
      }
      if (remove) {
        // Stepping i back keeps the element that slides into this index from being skipped.
        effects.removeElementAt(i);
        i--;
      } else {
        // Check collision with monsters
        spriteLayer = (byte) sp.action;
        if (enemies != null && enemies.size() > 0) {
          Sprite m = null;
          for (int i3 = 0; i3 < enemies.size(); i3++) {
            m = (Sprite) enemies.elementAt(i3);
            if (isOutsideView(m)) {
              continue;
            }
            if (isOutsideViewVertical(m)) {
              continue;
            }
            if (!intersects(sp, m)) {
              continue;
            }
            if (m.type == 21 && m.state == 40) {
              continue;
            }
            // Type 19 is hurt only by actions 3 and 6.
            if (m.type == 19 && sp.action != 3 && sp.action != 6) {
              m.setStatus(40);
              continue;
            }
            int extra = 0;
            if (sp.action == 2) {
              extra = bestScore * 10;
            } else if (sp.action == 3) {
              extra = bestScore * 5;
            } else if (sp.action == 6) {
              extra = bestScore * 5;
            }
            // Effects ignore monster armor and place the hit spark at the monster's middle.
            applyDamage(
                m,
                animE[2][sp.action] + extra,
                0,
                1);
            break;
          }
        }
        if (sp.action == 2 && allies != null && allies.size() > 0) {
          Sprite target = null;
          for (int i3 = 0; i3 < allies.size(); i3++) {
            target = (Sprite) allies.elementAt(i3);
            if (GfxUtil.isOnScreen(target.x, target.y, target.width, target.height)
                && (target.type == 7 || target.type == 6) && intersects(sp, target)) {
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

  private void applyDamage(Sprite monster, int attack, int armor, int fadeOnly) {
    // Damage is two thirds of attack, at least 2, then raised by critPercent; attack 30 with crit
    // 20 gives 20 + 4 = 24, and armor 5 leaves a loss of 19. A monster always loses at least 4.
    int damage = Math.max(2, (attack << 1) / 3);
    damage += damage * critPercent / 100;
    if (attackSlot == 31) {
      // Slot 31 heals the player by the damage dealt
      adjustHealth(Math.max(2, damage - armor));
    }
    monster.hp -= Math.max(4, damage - armor);
    if (monster.type == 23) {
      // Type 23 never drops below 1 hp.
      monster.hp = (short) Math.max(1, monster.hp);
    }
    int centerY = player.y + player.headOffset + player.bodyHeight / 2;
    if (fadeOnly == 1) {
      centerY = monster.y - monster.height / 2;
    }
    spawnEffect(
        button,
        0,
        monster.type == 20 ? Math.min(player.x + player.attackX + player.attackW, monster.x -
            monster.width / 2) : (int) monster.x,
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
      // Killing any type 20 or above clears activeEffects.
      if (monster.type >= 20) {
        activeSprites.removeAllElements();
      }
      player.value += monster.value * bonusStrength;
      int newLevel;
      // Level is the first index whose threshold exceeds the score; past level 9 each threshold is
      // animD[0][9] plus 600 per level, so level 11 needs animD[0][9] + 1200. A score above every
      // threshold caps at maxLevel.
      for (newLevel = 0; newLevel <= ammo2; newLevel++) {
        if (player.value < (newLevel <= 9 ? (int) this.animD[0][newLevel] : this.animD[0][9] + (newLevel -
            9) * 600)) {
          player.level = (short) newLevel;
          break;
        }
      }
      if (newLevel > ammo2) {
        player.level = (short)
            ammo2;
      }
      if (this.scoreA != player.level) {
        // Level up
        button.action = 1;
        button.setAnimation(1);
        spawnEffect(
            button,
            1,
            player.x, player.y, 5);
        // Difficulty 0 refills health on a level change.
        if (difficulty == 0) {
          adjustHealth(player.maxHp);
        }
      }
      // Attack and armor depend on level, so both are recomputed after any kill.
      setSpeedLevel(attackSlot);
      setDefenseLevel(defenseLevel);
    } else {
      if (monster.type < 20) {
        monster.setStatus(3);
      } else {
        monster.sfxCounter = 4;
        if (monster.type == 20) {
          spawnEffect(
              auxActor,
              2,
              Math.min(player.x + player.attackX +
                  player.attackW, monster.x -
                  monster.width / 2),
              centerY,
              oppositeDirection(monster.direction));
        }
        if (monster.type == 24) {
          spawnEffect(
              button,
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
    if (effectSprite.equals(button) && effectSprite.kind == 0) {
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
      effects2.addElement(effect);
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
      if (activeEffect.dead) {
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
          cleared = true;
          fadeAlpha = 0;
          fadeTarget = 16;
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
    if (effects2 != null &&
        effects2.size() > 0) {
      Sprite as = null;
      for (int i = 0; i <
          effects2.size(); i++) {
        as = (Sprite) effects2.elementAt(i);
        as.setCamera(
            cameraX,
            cameraY);
        if (as.dead) {
          // Same index step-back as in updateActors.
          effects2.removeElementAt(i);
          i--;
        }
      }
    }
  }

  private void hurtPlayer(int fadeOnly, int attackerArmor, int attackerDir,
      boolean show) {
    // Incoming power is doubled and attacker armor raised by critPercent before subtracting. Power
    // 10 against armor 6 with no crit gives 20 - 6, so -14 hp, or -7 on difficulty 0. The loss is
    // never under 4 before halving.
    fadeOnly <<= 1;
    attackerArmor += attackerArmor * critPercent /
        100;
    // No damage while energy is positive or the player is already in the hurt state 11.
    if (energy > 0) {
      return;
    }
    if (player.state == 11) {
      return;
    }
    // Calc the Player Hurt
    fadeOnly = -Math.max(
        4,
        fadeOnly - attackerArmor);
    if (difficulty == 0) {
      fadeOnly /= 2;
    }
    adjustHealth(fadeOnly);
    player.setDirection(attackerDir);
    aimDir = (byte) attackerDir;
    player.setStatus(11);
    combo2 =
        maxFallSpeed;
    bonus =
        invincibleTime;
    if (player.hp <= 0) {
      switch (difficulty) {
        case 1:
          tick = 300;
          resetScrollBuffers(
              1,
              0,
              0,
              0,
              176,
              220);
          messages = null;
          paused = false;
          break;
        case 0:
          short itemId = 0;
          boolean found = false;
          // On difficulty 0 the first item 16 or 18 in spriteLists[2] is used up instead of dying;
          // difficulty 1 has no such rescue.
          iterator: if (spriteLists[2].size() > 0) {
            for (int i = 0; i < spriteLists[2].size(); i++) {
              itemId = ((short[]) spriteLists[2].elementAt(i))[0];
              if (itemId == 16 ||
                  itemId == 18) {
                collectLoot(2, itemId);
                found = true;
                break iterator;
              }
            }
          }
          if (!found) {
            tick = 300;
            resetScrollBuffers(
                1,
                0,
                0,
                0,
                176,
                220);
            messages = null;
            paused = false;
          }
          break;
      }
    }
    if (show) {
      button.action = 2;
      button.setAnimation(2);
      spawnEffect(
          button,
          2,
          player.x, player.y - player.height / 2,
          oppositeDirection(player.direction));
    }
    // ballX 7 overrides the knockback direction taken from the attacker.
    if (ballX == 7) {
      player.setDirection(5);
      aimDir = 5;
    }
  }

/**
 * Game canvas that draws the portal map screen and resolves player and sprite movement against map
 * tiles and ally sprites. Map-dependent tile lists are indexed by dogX, and collisions test the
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
         GfxUtil.drawColorRect(graphics, this.boardCols + this.areaFlags[area][0] * this.fadeLevel, this.boardRows + this.areaFlags[area][1] * this.fadeLevel, this.areaFlags[area][2] * this.fadeLevel, this.areaFlags[area][3] * this.fadeLevel, 16777215);
         // These five areas are always filled with 0xFFFF00, whatever their flag or the current
         // area.
         if(area == 5 || area == 23 || area == 31 || area == 40 || area == 45) {
            GfxUtil.fillColorRect(graphics, this.boardCols + this.areaFlags[area][0] * this.fadeLevel + 1, this.boardRows + this.areaFlags[area][1] * this.fadeLevel + 1, this.areaFlags[area][2] * this.fadeLevel - 1, this.areaFlags[area][3] * this.fadeLevel - 1, 16776960);
         } else if(area != 3 && area != 19 && area != 46 && area <= 49) {
            int color = 6819616;
            if(this.areaFlags[area][4] == 1) {
               color = 14484258;
            } else if(area == this.ballX) {
               color = 255;
            }

            GfxUtil.fillColorRect(graphics, this.boardCols + this.areaFlags[area][0] * this.fadeLevel + 1, this.boardRows + this.areaFlags[area][1] * this.fadeLevel + 1, this.areaFlags[area][2] * this.fadeLevel - 1, this.areaFlags[area][3] * this.fadeLevel - 1, color);
         } else if(screenMode == 1 && area == this.order[this.teleportIndex] && this.ballX != this.order[this.teleportIndex] && this.frame % 2 == 0) {
            GfxUtil.drawColorRect(graphics, this.boardCols + this.areaFlags[area][0] * this.fadeLevel + 2, this.boardRows + this.areaFlags[area][1] * this.fadeLevel + 2, this.areaFlags[area][2] * this.fadeLevel - 4, this.areaFlags[area][3] * this.fadeLevel - 4, 16776960);
         } else {
            GfxUtil.fillColorRect(graphics, this.boardCols + this.areaFlags[area][0] * this.fadeLevel + 1, this.boardRows + this.areaFlags[area][1] * this.fadeLevel + 1, this.areaFlags[area][2] * this.fadeLevel - 1, this.areaFlags[area][3] * this.fadeLevel - 1, this.areaFlags[area][4] == 1 || area == this.ballX?2010369:12256701);
         }
      }

      graphics.setColor(65280);

      for(int mark = 0; mark < this.portalMarks.length; ++mark) {
         // Mark cells are scaled into the current area's box. Multiplying before dividing keeps
         // the precision, and tileWidth cancels out. Example: mapCols 40, box width 10, fadeLevel
         // 2 gives column 20 at 20*10*2/40 = 10 px.
         int markX = this.boardCols + this.areaFlags[this.ballX][0] * this.fadeLevel + this.portalMarks[mark][1] * this.tileWidth * this.areaFlags[this.ballX][2] * this.fadeLevel / (this.mapCols * this.tileWidth) - 1;
         int markY = this.boardRows + this.areaFlags[this.ballX][1] * this.fadeLevel + this.portalMarks[mark][2] * this.tileHeight * this.areaFlags[this.ballX][3] * this.fadeLevel / (this.mapRows * this.tileHeight) + 2;
         // The 3x2 floor keeps one-cell marks visible on small boxes.
         int markWidth = Math.max(3, this.portalMarks[mark][3] * this.tileWidth * this.areaFlags[this.ballX][2] * this.fadeLevel / (this.mapCols * this.tileWidth));
         int markHeight = Math.max(2, this.portalMarks[mark][4] * this.tileHeight * this.areaFlags[this.ballX][3] * this.fadeLevel / (this.mapRows * this.tileHeight));
         if(this.portalMarks[mark][4] == 1) {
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
      graphics.drawArc(this.boardCols + this.areaFlags[this.ballX][0] * this.fadeLevel + this.player.x * this.areaFlags[this.ballX][2] * this.fadeLevel / (this.mapCols * this.tileWidth) - outerRadius, this.boardRows + this.areaFlags[this.ballX][1] * this.fadeLevel + this.player.y * this.areaFlags[this.ballX][3] * this.fadeLevel / (this.mapRows * this.tileHeight) - 2 - outerRadius, outerRadius * 2, outerRadius * 2, 0, 360);
      int innerRadius = 0 + this.frame / 4 % 3;
      graphics.drawArc(this.boardCols + this.areaFlags[this.ballX][0] * this.fadeLevel + this.player.x * this.areaFlags[this.ballX][2] * this.fadeLevel / (this.mapCols * this.tileWidth) - innerRadius, this.boardRows + this.areaFlags[this.ballX][1] * this.fadeLevel + this.player.y * this.areaFlags[this.ballX][3] * this.fadeLevel / (this.mapRows * this.tileHeight) - 2 - innerRadius, innerRadius * 2, innerRadius * 2, 0, 360);
      if(screenMode == 1) {
         // The target reads as open when its flag is set or the player is already in that area.
         if(this.areaFlags[this.order[this.teleportIndex]][4] == 0 && this.ballX != this.order[this.teleportIndex]) {
            GfxUtil.drawColorString(graphics, "Портал: Закрыт", 88, 148, 33, 16777215);
         } else {
            GfxUtil.drawColorString(graphics, "Портал: Открыт", 88, 148, 33, 16777215);
         }

         GfxUtil.drawColorString(graphics, "Вверх/Вниз - выбор портала", 88, 166, 33, 16777215);
         GfxUtil.drawColorString(graphics, "5 - телепортация", 88, 184, 33, 16777215);
      }

      GfxUtil.drawColorString(graphics, "0 - выход", 88, 214, 33, 16777215);
   }

   /**
    * While a cg is active, sprites get the camera only on map 32.
    */
   private void updateMonsters(Graphics graphics) {
      if(this.cgId >= 0 && this.ballX != 32) {
         return;
      }

      if(this.enemies != null && this.enemies.size() > 0) {
         Object unusedRef = null;

         for(int index = 0; index < this.enemies.size(); ++index) {
            Sprite enemy;
            // Enemies outside the view get no camera update unless their type is 20 or more.
            if(!isOutsideView(enemy = (Sprite)this.enemies.elementAt(index)) && !isOutsideViewVertical(enemy) || enemy.type >= 20) {
               enemy.setCamera(cameraX, cameraY);
            }

            // On map 32 allies 3..5 are updated once per call, on the first enemy. This needs at
            // least six allies.
            if(index == 0 && this.ballX == 32 && this.allies != null && this.allies.size() > 5) {
               Object unusedAllyRef = null;

               for(int allyIndex = 3; allyIndex <= 5; ++allyIndex) {
                  ((Sprite)this.allies.elementAt(allyIndex)).setCamera(cameraX, cameraY);
               }
            }
         }
      }

   }

   private void updateSprites() {
      if(this.effects.size() == 0) {
         return;
      }

      Object unusedRef = null;

      // Layer 1 is screen-fixed at camera 0,0, and layers 2 and 3 follow the world camera. Layers
      // 4 and 5 wait until delay counts down to 0, and layer 6 only while delay is negative. Other
      // layers get no camera update.
      for(int index = 0; index < this.effects.size(); ++index) {
         Sprite sprite;
         switch((sprite = (Sprite)this.effects.elementAt(index)).layer) {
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
    * flagF is vertical speed, with positive meaning up, because the step subtracts it from posY.
    */
   private void resetJump(int speed) {
      this.facing = -1;
      this.flagE = 0;
      this.flagF = (byte)speed;
      this.airborne = false;
   }

   /**
    * Returns true when the sprite lands, and then leaves posY and flagF untouched this frame.
    * Otherwise it moves the sprite and slows the speed by flagH+3. flagF is floored at 2-flagG,
    * and flagE counts the frames spent at that floor. Example: flagG 10 caps the fall at 8 px per
    * frame.
    */
   private boolean applyGravity(boolean keepAnimation) {
      if(!keepAnimation) {
         this.player.setAnimation(3);
      }

      if(this.resolveCollisions(this.player)) {
         return true;
      } else {
         if(this.flagF < -this.jumpSpeed + 2) {
            this.flagF = (byte)(-this.jumpSpeed + 2);
            ++this.flagE;
         }

         this.player.y -= this.flagF;
         this.flagF -= this.gravity + 3;
         return false;
      }
   }

   /**
    * Rises while flagF >= 0, losing flagH each frame. Returns true once the speed turns negative,
    * so the caller can switch to applyGravity.
    */
   private boolean applyRise(boolean keepAnimation, int animation) {
      if(this.flagF >= 0) {
         if(!keepAnimation) {
            this.player.setAnimation(animation);
         }

         this.player.y -= this.flagF;
         this.flagF -= this.gravity;
         return false;
      } else {
         return true;
      }
   }

   private void clampPosition(Sprite sprite) {
      // Example: 20 columns of 16 px with halfWidth 8 keeps posX in 8..312. posY stays 4 px short
      // of the map bottom.
      sprite.x = (short)Math.max(sprite.halfWidth, Math.min(sprite.x, this.mapCols * this.tileWidth - sprite.halfWidth));
      sprite.y = (short)Math.max(0, Math.min(sprite.y, this.mapRows * this.tileHeight - 4));
   }

   /**
    * Probes the cell reach pixels below posY and snaps posY to the top of that row, setting
    * directionMode 0. Out-of-map probes test the nearest edge cell. A null or empty list for the
    * map means this check never lands.
    */
   private boolean checkLandingTile(Sprite sprite) {
      short[] tiles;
      if((tiles = this.itemData[this.dogX]) != null && tiles.length > 0) {
         int column = sprite.x / this.tileWidth;
         int row = (sprite.y + sprite.reach) / this.tileHeight;
         int clampedColumn = Math.max(0, Math.min(column, this.mapCols - 1));
         int clampedRow = Math.max(0, Math.min(row, this.mapRows - 1));

         for(int tile = 0; tile < tiles.length; ++tile) {
            if(this.activeLayer[clampedRow][clampedColumn] == tiles[tile]) {
               sprite.y = (short)(clampedRow * this.tileHeight);
               this.directionMode = 0;
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The order is fixed: landing tiles first, then ally platforms, then slopes. The first hit sets
    * posY and ends the search.
    */
   private boolean resolveCollisions(Sprite sprite) {
      if(this.checkLandingTile(sprite)) {
         return true;
      }

      if(this.allies != null && this.allies.size() > 0) {
         Object unusedRef = null;

         for(int index = 0; index < this.allies.size(); ++index) {
            Sprite other;
            if((other = (Sprite)this.allies.elementAt(index)).type == 8) {
               if(other.subtype == 0 && GfxUtil.pointInRect(sprite.x, sprite.y, other.x + other.offX, other.y + other.offY, other.width, other.height)) {
                  sprite.y = (short)(other.y - other.halfHeight);
                  // The post-decrement means the trigger fires only after flagU2 has already gone
                  // below zero. Example: flagU2 2 compares 2, 1, 0 and fires on the fourth
                  // contact.
                  if(sprite.type == 7 && (sprite.subtype == 0 || sprite.subtype == 1 || sprite.subtype == 5) && this.flagU2-- < 0) {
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
               // Riding platform flagV2 keeps the player centred on it plus drift.
               if(this.airborne && this.flagV2 == index && sprite.type == 7) {
                  sprite.x = (short)(other.x + other.offX + other.width / 2 + this.drift);
                  sprite.y = (short)(other.y + other.offY + 3);
               }

               if(GfxUtil.pointInRect(sprite.x, sprite.y, other.x + other.offX, other.y + other.offY, other.width, other.height)) {
                  // Attaching to a new platform resets drift and recentres the player.
                  if(sprite.type == 7 && this.flagV2 != index) {
                     this.drift = 0;
                     this.flagV2 = (byte)index;
                     sprite.x = (short)(other.x + other.offX + other.width / 2);
                     sprite.y = (short)(other.y + other.offY + 3);
                  }

                  this.airborne = true;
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
      // and posX 37 give offset 5, so a negative id puts posY at row*h+5 and a positive one at
      // row*h+11.
      if((tiles = this.ladderTiles[this.dogX]) != null && tiles.length > 0) {
         int column = Math.max(0, Math.min(sprite.x / this.tileWidth, this.mapCols - 1));
         int row = Math.max(0, Math.min(sprite.y / this.tileHeight, this.mapRows - 1));
         int rowAbove = Math.max(0, Math.min(sprite.y / this.tileHeight - 1, this.mapRows - 1));
         int rowBelow = Math.max(0, Math.min(sprite.y / this.tileHeight + 1, this.mapRows - 1));

         for(int tile = 0; tile < tiles.length; ++tile) {
            if(this.activeLayer[row][column] == Math.abs(tiles[tile])) {
               int offset = sprite.x % this.tileWidth;
               if(tiles[tile] < 0) {
                  sprite.y = (short)(row * this.tileHeight + offset);
                  this.directionMode = 1;
               } else {
                  sprite.y = (short)(row * this.tileHeight + this.tileWidth - offset);
                  this.directionMode = 2;
               }

               return true;
            }

            if(this.activeLayer[rowAbove][column] == Math.abs(tiles[tile])) {
               int offset = sprite.x % this.tileWidth;
               if(tiles[tile] < 0) {
                  sprite.y = (short)(rowAbove * this.tileHeight + offset);
                  this.directionMode = 1;
               } else {
                  sprite.y = (short)(rowAbove * this.tileHeight + this.tileWidth - offset);
                  this.directionMode = 2;
               }

               return true;
            }

            if(this.activeLayer[rowBelow][column] == Math.abs(tiles[tile])) {
               int offset = sprite.x % this.tileWidth;
               if(tiles[tile] < 0) {
                  sprite.y = (short)(rowBelow * this.tileHeight + offset);
                  this.directionMode = 1;
               } else {
                  sprite.y = (short)(rowBelow * this.tileHeight + this.tileWidth - offset);
                  this.directionMode = 2;
               }

               return true;
            }
         }
      }

      return false;
   }

   /**
    * Tests the cell two rows above posY for a ground tile.
    */
   private boolean checkGround(Sprite sprite) {
      // guard value check against the decoded string table
      if(guardValue != decodeString(strings[8]) - keyOffset) {
         return false;
      }
      short[] tiles;
      if((tiles = this.groundTiles[this.dogX]) != null && tiles.length > 0) {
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
    * checkHigh adds the cell two rows above the hit point. Only on-screen allies can block.
    */
   private boolean checkHit(Sprite sprite, boolean checkHigh, int side) {
      short[] tiles;
      if((tiles = this.groundTiles[this.dogX]) != null && tiles.length > 0) {
         int[] hitPoint = getHitPoint(sprite, side);
         int column = hitPoint[0] / this.tileWidth;
         int row = hitPoint[1] / this.tileHeight;
         int clampedColumn = Math.max(0, Math.min(column, this.mapCols - 1));
         int clampedRow = Math.max(0, Math.min(row, this.mapRows - 1));
         int rowAbove = Math.max(0, Math.min(row - 1, this.mapRows - 1));
         int rowTwoAbove = Math.max(0, Math.min(row - 2, this.mapRows - 1));
         int tile;
         // Before cutsceneDone, subtype 2 tests only the hit point's own row.
         if(sprite.type == 7 && sprite.subtype == 2 && !this.cutsceneDone) {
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

      if(this.allies != null && this.allies.size() > 0) {
         Object unusedRef = null;

         for(int index = 0; index < this.allies.size(); ++index) {
            Sprite other;
            if(GfxUtil.isOnScreen((other = (Sprite)this.allies.elementAt(index)).x, other.y, other.halfWidth, other.halfHeight)) {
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
                        if (sprite2.playActions(new int[]{4, 10})) {
                            enemies.removeElementAt(i);
                            adjustHealth(player.hp);
                        } else if (sprite2.frame == 0) {
                            playMusicForLevel(ballX, 2);
                        }

                        sprite2.renderMode = 2;

                        if (sprite2.action == 10) {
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
                                sprite2.state = 4;
                            }
                        }
                        return;
                    } else {
                        if (sprite2.kind == 21) {
                            for (int j = 0; j < allies.size(); j++) {
                                Sprite sprite4 = (Sprite) allies.elementAt(j);
                                if (sprite4.kind == 19) {
                                    sprite4.setStatus(3);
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
                        if (!sprite2.playAction(
                                sprite2.kind == 25 ? 17 : 4, 1, 1)) {
                            if (sprite2.kind >= 20 && sprite2.frame == 0) {
                                playMusicForLevel(ballX, 3);
                            }
                        } else {
                            if (sprite2.kind >= 20) {
                                tick = 90;
                                adjustHealth(player.hp);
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
                            || sprite1.y > cameraY + mapRows * tileHeight - tileHeight / 2)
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
                            sprite1.setStatus(1);
                        }
                        if (handledMove) {
                            activeSprites.removeElementAt(i);
                            i--;
                        }
                    } else if (sprite1.state == 1) {
                        // In state 1 the sprite lives only inside the 176 by 176 area starting at
                        // the camera origin.
                        if (!GfxUtil.pointInRect(sprite1.x, sprite1.y, cameraX, cameraY, 176, 176)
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
                            || sprite1.y >= cameraY + 220 - 44) {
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
                        if (!GfxUtil.pointInRect(sprite1.x, sprite1.y, cameraX, cameraY, 176, 176)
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
                                sprite1.image = ItemNames.itemImages[20];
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
                    if (sprite1.playAction(3, 1, 1)) {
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
                    if (sprite1.playAction(6, 1, 1)) {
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
                        sprite1.setStatus(1);
                    } else if (sprite1.state == 1) {
                        handleContact(sprite1);
                        if (sprite1.playAction(6, 1, 1)) {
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
                    } else if (sprite1.state == 1 && enemies.size() > 0) {
                        // Only the first enemy can be hit.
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
                    } else if (sprite1.state == 1 && sprite1.playAction(10, 1, 1)) {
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
                    sprite1.setCamera(cameraX, cameraY);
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
    private void updateActor(Sprite p1) {
        // shared states: 3 = hurt, 5 = wait, 6 = back off
        if (p1.state == 3) {
            if (p1.playAction(3, 1, 1)) {
                p1.setStatus(0);
            }
        } else if (p1.state == 5) {
            p1.setAnimation(0);
            // Post-increment: if timer starts at 0 and delay is 6, nextStatus is applied on the
            // eighth call.
            if (p1.timer++ > p1.delay) {
                p1.setStatus(p1.nextStatus);
            }
        } else if (p1.state == 6) {
            // Back-off: the actor moves opposite to its facing while nothing blocks it, there is
            // floor on that side, and it is within range of originX. Once blocked, timer counts
            // only the blocked frames; after 15 of them the actor returns to status 0.
            if (!checkHit(p1, true, oppositeDirection(p1.direction)) && checkCollisionSide(p1, oppositeDirection(p1.direction))
                    && Math.abs(p1.originX - p1.x) <= p1.range && !isInsideMap(p1)) {
                p1.setAnimation(1);
                shiftSprite(p1, oppositeDirection(p1.direction), p1.speed);
            } else if (p1.timer++ > 15) {
                p1.setStatus(0);
            } else {
                p1.setAnimation(0);
            }
        }
        switch (p1.type) {
            case 9:
                switch (p1.state) {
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
                switch (p1.state) {
                    case 0:
                        faceTowardPlayer(p1);
                        p1.setAnimation(0);
                        // Type 10 only triggers when the player is within 4 tiles vertically, the
                        // player's point a third of its height above player.y lies below the
                        // actor's point a third of a tile below p1.y, and the player is not in
                        // status 2 or 3.
                        if (isNear(player.y - player.height / 2, p1.y + tileHeight / 2, 4 * tileHeight)
                                && player.y - player.height / 3 > p1.y + tileHeight / 3 && player.state != 2 && player.state != 3) {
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
                        p1.setAnimation(1);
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
                switch (p1.state) {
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
                            shot.image = ItemNames.itemImages[0];
                            shot.type = 0;
                            shot.power = 20;
                            activeSprites.addElement(shot);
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
                switch (p1.state) {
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
                            shot.image = ItemNames.itemImages[4];
                            shot.type = 4;
                            shot.speed = 10;
                            activeSprites.addElement(shot);
                        }
                        if (p1.playAction(p1.state == 2 ? 2 : 5, 1, 1)) {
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
                if (p1.state == 0) {
                    p1.setAnimation(0);
                    if (p1.timer++ > (difficulty == 0 ? 6 : 3)) {
                        p1.setStatus(1);
                    }
                } else if (p1.state == 1) {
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
                } else if (p1.state == 41) {
                    if (p1.mode == 2) {
                        p1.setStatus(randomInt(2) != 0 && player.state != 5 ? 2 : 40);
                    } else if (!checkHit(p1, true, p1.mode == 0 ? oppositeDirection(p1.direction) : p1.direction)
                            && checkCollisionSide(p1, p1.mode == 0 ? oppositeDirection(p1.direction) : p1.direction)
                            && Math.abs(p1.originX - p1.x) <= p1.range) {
                        p1.setAnimation(1);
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
                        p1.setStatus(randomInt(2) != 0 && player.state != 5 ? 2 : 40);
                    } else {
                        p1.setAnimation(0);
                    }
                } else if (p1.state == 2 || p1.state == 40) {
                    if (p1.playAction(p1.state == 2 ? 2 : 5, 1, 1)) {
                        p1.setStatus(0);
                    }
                    if (p1.fireFrame != 0) {
                        new Sprite();
                        Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 6, (short) (p1.x + p1.fireOffsetX),
                                (short) (p1.y + p1.fireOffsetY), 0});
                        shot.image = ItemNames.itemImages[1];
                        shot.type = 1;
                        shot.power = 0;
                        activeSprites.addElement(shot);
                    }
                }
                break;
            case 14:
            case 15:
                if (p1.state == 0) {
                    p1.setAnimation(0);
                    // The player's mid-height must lie within 2.5 tiles above the actor's box top
                    // and 2.5 tiles plus 6 px below its box bottom.
                    if (player.y - player.height / 2 >= p1.y + p1.boxTop - 2 * tileHeight - tileHeight / 2
                            && player.y - player.height / 2 <= p1.y + p1.boxTop + p1.boxHeight + 6 + 2 * tileHeight + tileHeight / 2) {
                        p1.setStatus(1);
                    }
                } else if (p1.state == 1) {
                    p1.setAnimation(1);
                    if (p1.direction == 2 && p1.x <= -30 || p1.direction == 5 && p1.x >= mapCols * tileWidth + 30) {
                        p1.setStatus(4);
                    }
                    // once it has left the map, queue a fresh one at its spawn point
                    if (p1.state == 4) {
                        enemies.addElement(createEnemy(new short[]{(short) p1.type, (short) p1.direction, 0, p1.spawnX, p1.spawnY, p1.speed}));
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
                if (p1.state == 0) {
                    p1.setAnimation(0);
                    if (isNear(p1.x, player.x, 5 * tileWidth) && isNear(p1.y, player.y - player.height / 2, 5 * tileHeight)) {
                        p1.setStatus(1);
                        faceTowardPlayer(p1);
                        p1.targetX = player.x;
                        p1.targetY = (short) (player.y - player.height / 2);
                    }
                } else if (p1.state == 1) {
                    p1.setAnimation(1);
                    if (isInView(p1)) {
                        turnAround(p1);
                    }
                    if (isNear(p1.x, p1.targetX, 4 * tileWidth)) {
                        faceTowardPlayer(p1);
                        p1.setStatus(40);
                        p1.soundFlag = 1;
                    }
                } else if (p1.state == 2) {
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
                        shot.image = ItemNames.itemImages[imageIndex];
                        shot.type = (byte) imageIndex;
                        shot.speed = 15;
                        activeSprites.addElement(shot);
                    }
                } else if (p1.state == 40) {
                    p1.setAnimation(1);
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
                if (p1.state == 0) {
                    p1.setAnimation(0);
                    if (isNear(p1.x, player.x, 5 * tileWidth)) {
                        p1.setStatus(1);
                    }
                } else if (p1.state == 1) {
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
                } else if (p1.state == 2) {
                    if (p1.playAction(2, 1, 1)) {
                        p1.delay = (short) (difficulty == 0 ? 14 : 8);
                        p1.setStatus(5);
                        p1.nextStatus = 0;
                    } else if (p1.fireFrame != 0) {
                        new Sprite();
                        Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 5, (short) (p1.x + p1.fireOffsetX),
                                (short) (p1.y + p1.fireOffsetY), 0});
                        shot.image = ItemNames.itemImages[5];
                        shot.type = 5;
                        shot.power = 16;
                        activeSprites.addElement(shot);
                    }
                }
                break;
            case 18:
                if (p1.state == 0) {
                    p1.setAnimation(0);
                    // attNum 0 makes status 42 walk in; 1 waits until the player is within 2 tiles
                    // and then attacks.
                    p1.attNum = (byte) randomInt(2);
                    p1.setStatus(42);
                } else if (p1.state == 1) {
                    p1.setAnimation(1);
                    faceTowardPlayer(p1);
                    if (isNear(p1.x, player.x, 2 * tileWidth)) {
                        p1.setStatus(40 + randomInt(2));
                    }
                    if (isAtRoomEdge(p1) || checkHit(p1, true, p1.direction) || !checkCollisionSide(p1, p1.direction)) {
                        turnAround(p1);
                        p1.setStatus(1);
                    }
                } else if (p1.state == 40) {
                    faceTowardPlayer(p1);
                    if (p1.playAction(6, 1, 1)) {
                        // Action 6 leads to the 41 lunge or straight to the 43 retreat with equal
                        // odds, and 41 always ends in 43, which faces away.
                        p1.setStatus(randomInt(2) == 0 ? 41 : 43);
                        if (p1.state == 43) {
                            p1.setDirection(oppositeDirection(p1.direction));
                        }
                    }
                    if (!checkHit(p1, false, p1.direction) && checkCollisionSide(p1, p1.direction)) {
                        shiftSprite(p1, p1.direction, 6);
                    }
                } else if (p1.state == 41) {
                    faceTowardPlayer(p1);
                    if (p1.playAction(5, 1, 1)) {
                        p1.setStatus(43);
                        p1.setDirection(oppositeDirection(p1.direction));
                    }
                    // The 15 px lunge step is applied only on frames where frameTick is 1.
                    if (!checkHit(p1, false, p1.direction) && checkCollisionSide(p1, p1.direction) && p1.frameTick == 1) {
                        shiftSprite(p1, p1.direction, 15);
                    }
                } else if (p1.state == 42) {
                    faceTowardPlayer(p1);
                    p1.setAnimation(0);
                    if (isNear(p1.x, player.x, 4 * tileWidth + tileWidth / 2)) {
                        if (p1.attNum == 0) {
                            p1.setStatus(1);
                        } else if (isNear(p1.x, player.x, 2 * tileWidth)) {
                            p1.setStatus(40 + randomInt(2));
                        }
                    }
                } else if (p1.state == 43) {
                    if (!checkHit(p1, false, p1.direction) && checkCollisionSide(p1, p1.direction)) {
                        shiftSprite(p1, p1.direction, 8);
                    }
                    if (p1.playAction(1, 1, 1)) {
                        p1.setStatus(0);
                    }
                }
                break;
            case 19:
                if (p1.state == 0) {
                    p1.setAnimation(0);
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
                } else if (p1.state == 1) {
                    if (isNear(p1.x, player.x, 1 * tileWidth + tileWidth / 2)) {
                        faceTowardPlayer(p1);
                        p1.setStatus(2);
                    }
                    if (isAtRoomEdge(p1) || checkHit(p1, true, p1.direction) || !checkCollisionSide(p1, p1.direction)) {
                        turnAround(p1);
                        p1.setStatus(1);
                    }
                } else if (p1.state == 2) {
                    if (p1.playAction(2, 1, 1)) {
                        p1.delay = 3;
                        p1.setStatus(5);
                        p1.nextStatus = 0;
                    }
                } else if (p1.state == 40 && p1.playAction(5, 1, 1)) {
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
                switch (p1.state) {
                    case 0:
                        p1.setAnimation(0);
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
                            if (p1.frame >= p1.frameCount - 2) {
                                p1.phase = 1;
                                p1.delay = (short) (difficulty == 0 ? 5 : 10);
                            }
                            if (p1.fireFrame != 0 && p1.frame == p1.frameCount - 2) {
                                spawnEffect(auxActor, 1, p1.x + p1.fireOffsetX + 8, p1.y + p1.fireOffsetY, p1.direction);
                            }
                        }
                        break;
                    case 40:
                        // The change only starts once hp is more than 20 below maxHp.
                        if (p1.hp < p1.maxHp - 20) {
                            p1.setAnimation(6);
                            new Sprite();
                            spawnEffect(createSprite(new short[]{(short) p1.type, 2, 8, (short) (p1.x - 3 * tileWidth), p1.y, 0}), 8, p1.x,
                                    p1.y, p1.direction);
                            p1.setStatus(41);
                            break;
                        }
                        p1.setAnimation(5);
                        break;
                    case 41:
                        if (activeEffect == null) {
                            // Once actor2 is null the box grows to 3 times the width and 4 times
                            // the height (<<= 2), and the actor moves to half a tile from the
                            // map's right end.
                            p1.width *= 3;
                            p1.height <<= 2;
                            p1.setStatus(42);
                            p1.x = (short) (mapCols * tileWidth - tileWidth / 2);
                            break;
                        }
                        if (activeEffect.frame < activeEffect.frameCount / 2) {
                            p1.setAnimation(6);
                            break;
                        }
                        p1.setAnimation(9);
                        break;
                    case 42:
                        pushShake();
                        // For the first five frames of status 42 the action is restarted each
                        // frame; after that the actor waits for it to finish, then stops the shake
                        // and clears guard.
                        if (p1.timer++ > 4) {
                            if (p1.actionFinished) {
                                p1.setStatus(0);
                                popShake();
                                p1.guard = 0;
                            }
                            break;
                        }
                        p1.setAnimation(1);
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
                if (p1.state == 0) {
                    // Status 40 only loops the idle action; nothing in this method moves it on to
                    // 41.
                    handleMonsterEvent(19, p1.mode + 3);
                    p1.setStatus(40);
                } else if (p1.state == 40) {
                    p1.setAnimation(0);
                } else if (p1.state == 41) {
                    p1.setAnimation(0);
                    if (p1.timer++ > 5) {
                        faceTowardPlayer(p1);
                        p1.setStatus(42);
                    }
                } else if (p1.state == 42) {
                    boolean done = false;
                    if (p1.mode == 0) {
                        if (p1.playActions(new int[]{2, 3})) {
                            done = true;
                        }
                        if (p1.fireFrame != 0) {
                            if (p1.action == 2) {
                                for (int i = 0; i < 2; i++) {
                                    new Sprite();
                                    Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 5, (short) (p1.x + p1.fireOffsetX),
                                            (short) (p1.y + p1.fireOffsetY + i * tileHeight), 0});
                                    shot.image = ItemNames.itemImages[10];
                                    shot.type = 10;
                                    activeSprites.addElement(shot);
                                }
                            } else {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 6, player.x,
                                        (short) (mapRows * tileHeight - tileHeight), 0});
                                shot.image = ItemNames.itemImages[11];
                                shot.type = 11;
                                activeSprites.addElement(shot);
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
                                p1.guard = p1.frame <= p1.frameCount / 3 ? 2 : 0;
                            }
                            if (p1.fireFrame != 0) {
                                for (int i = 0; i < 3; i++) {
                                    // Spawns three type-10 enemies 30 px apart, already in status
                                    // 40, so they home on the player at heights 18 px apart.
                                    Sprite shot = createEnemy(new short[]{10, (short) p1.direction, 1, (short) (p1.x + p1.fireOffsetX),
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
                                p1.guard = p1.frame <= p1.frameCount / 3 ? 2 : 0;
                            }
                            if (p1.fireFrame != 0) {
                                new Sprite();
                                Sprite shot = createSprite(new short[]{(short) p1.type, (short) p1.direction, 6, player.x,
                                        (short) (mapRows * tileHeight - tileHeight), 0});
                                shot.image = ItemNames.itemImages[11];
                                shot.type = 11;
                                activeSprites.addElement(shot);
                            }
                        }
                    }
                    if (done) {
                        handleMonsterEvent(19, p1.mode + 3);
                        p1.setStatus(43);
                        // Below half health mode becomes 1 or 2 here, so the reroll in status 43
                        // uses its lower 20% chance of mode 0.
                        if (p1.hp < p1.maxHp / 2) {
                            p1.mode = (short) (randomInt(10) < 5 ? 1 : 2);
                        }
                    }
                } else if (p1.state == 43 && p1.playAction(0, 2, 6)) {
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
                if (p1.state == 0) {
                    p1.setStatus(1);
                    p1.targetX = (short) (mapCols * tileWidth / 2);
                    p1.targetY = p1.y;
                } else if (p1.state == 1) {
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
                } else if (p1.state == 2) {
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
                                shot.image = ItemNames.itemImages[12];
                                shot.type = 12;
                                shot.attNum = (byte) (i % 3 == 0 ? 0 : i % 3 == 1 ? 1 : 2);
                                activeSprites.addElement(shot);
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
                            shot.image = ItemNames.itemImages[13];
                            shot.type = 13;
                            shot.targetX = player.x;
                            activeSprites.addElement(shot);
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
                } else if (p1.state == 42) {
                    p1.setAnimation(0);
                    // Post-decrement: delay 12 moves on at the fourteenth call.
                    if (p1.delay-- < 0) {
                        if (p1.nextStatus == 40) {
                            spawnEffect(boss, 1, p1.x, p1.y, 5);
                        }
                        p1.setStatus(p1.nextStatus);
                    }
                } else if (p1.state == 40) {
                    if (activeEffect == null) {
                        if (p1.attNum == 2) {
                            p1.targetX = player.x;
                            p1.targetY = (short) (player.y - (player.height << 1) / 3);
                        }
                        spawnEffect(boss, 0, p1.targetX, p1.targetY, 5);
                        p1.setStatus(41);
                    } else if (activeEffect.frameTick > 3) {
                        p1.y = -2;
                    } else {
                        p1.setAnimation(0);
                    }
                } else if (p1.state == 41) {
                    if (activeEffect == null) {
                        p1.setStatus(2);
                    } else if (activeEffect.frame >= activeEffect.frameCount / 4) {
                        p1.setAnimation(0);
                        p1.x = p1.targetX;
                        p1.y = p1.targetY;
                        // Above difficulty 0 attack 2 starts as soon as the actor lands, without
                        // waiting for actor2 to end.
                        if (difficulty != 0 && p1.attNum == 2) {
                            p1.setStatus(2);
                        }
                    }
                } else if (p1.state == 48) {
                    if (p1.playAction(13, 2, 1) && resolveCollisions(player)) {
                        loadText(56 + ItemNames.positions[18][0], 56 + ItemNames.positions[18][1]);
                        p1.setStatus(49);
                        player.setDirection(directionTo(p1.x, player.x));
                    }
                } else if (p1.state == 49) {
                    p1.setAnimation(13);
                    if (!paused) {
                        p1.setStatus(4);
                    }
                }
                break;
            case 23:
            case 24:
                if (p1.type == 24) {
                    System.out.println("finalen.curStatus000=" + p1.state);
                }
                if (p1.state == 0) {
                    if (p1.playAction(0, 1, 1)) {
                        p1.setStatus(40);
                    }
                } else if (p1.state == 40) {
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
                                } while (player.x > tileWidth + column * columnWidth && player.x < tileWidth + column * columnWidth + columnWidth);
                            } else {
                                p1.x = (short) (player.x < mapCols * tileWidth / 2 ? player.x + 5 * tileWidth : player.x - 5 * tileWidth);
                            }
                            faceTowardPlayer(p1);
                        }
                    } else if (p1.phase == 2 && p1.playAction(0, 1, 1)) {
                        p1.attNum = (byte) randomInt(3);
                        p1.setStatus(41);
                    }
                } else if (p1.state == 41) {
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
                                shot.image = ItemNames.itemImages[15];
                                shot.type = 15;
                                activeSprites.addElement(shot);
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
                                shot.image = ItemNames.itemImages[16];
                                shot.type = 16;
                                activeSprites.addElement(shot);
                                p1.timer += p1.attNum == 1 ? 1 : 2;
                            }
                        }
                    }
                } else if (p1.state == 42) {
                    p1.setAnimation(1);
                    if (p1.timer++ > p1.delay) {
                        p1.setStatus(40);
                        // Below half health the actor leaves the normal loop and starts the form
                        // change in status 43 instead of reappearing.
                        if (p1.hp < p1.maxHp / 2) {
                            p1.phase = 0;
                            p1.setStatus(43);
                        }
                    }
                } else if (p1.state == 43) {
                    if (p1.phase == 0) {
                        if (p1.playAction(6, 1, 1)) {
                            p1.phase = 1;
                        }
                    } else if (p1.phase == 1) {
                        // turn into the second form in the first enemy slot
                        Sprite next = createEnemy(new short[]{24, (short) p1.direction, 0, p1.x, p1.y, 0});
                        next.setStatus(44);
                        enemies.setElementAt(next, 0);
                        return;
                    }
                } else if (p1.state == 44) {
                    p1.setAnimation(0);
                    if (p1.timer++ > 2) {
                        p1.setStatus(45);
                    }
                } else if (p1.state == 45) {
                    // Re-centring moves 8 px per frame, vertical first and then horizontal, each
                    // with a half-tile tolerance; when both are met it goes to 47.
                    p1.setDirection(directionTo(mapCols * tileWidth / 2, p1.x));
                    p1.setAnimation(3);
                    if (!isNear(p1.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                        shiftSprite(p1, p1.y > mapRows * tileHeight / 2 + tileHeight / 2 ? 1 : 6, 8);
                    } else if (!isNear(p1.x, mapCols * tileWidth / 2, tileWidth / 2)) {
                        shiftSprite(p1, p1.direction, 8);
                    } else {
                        p1.setStatus(47);
                    }
                } else if (p1.state == 47) {
                    if (isAtEdge(p1, 2 * tileWidth)) {
                        if (isNear(p1.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                            if (p1.direction == directionTo(player.x, p1.x)) {
                                if (!isNear(p1.x, player.x, 32)) {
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
                            if (!isNear(p1.x, player.x, 32)) {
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
                    } else if (isNear(p1.x, player.x, 31)) {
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
                            if (player.state != 2 && player.state != 3) {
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
                    } else if (!isNear(p1.x, player.x, 31) && isNear(p1.x, player.x, 64)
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
                        p1.setAnimation(3);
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
                } else if (p1.state == 48) {
                    if (player.state != 2 && player.state != 3) {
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
                } else if (p1.state == 49) {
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
                                        : cameraX + 35 * (2 - i) + randomInt(2) * 35), (short) (cameraY + 35 * (i - 2)), 0});
                                shot.image = ItemNames.itemImages[17];
                                shot.type = 17;
                                activeSprites.addElement(shot);
                            }
                        }
                    }
                } else if (p1.state == 50) {
                    p1.setAnimation(3);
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
                } else if (p1.state == 51) {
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
                        shot.image = ItemNames.itemImages[16];
                        shot.type = 16;
                        activeSprites.addElement(shot);
                        if (p1.attNum == 0) {
                            p1.timer++;
                        }
                    }
                } else if (p1.state == 59) {
                    // Status 59 swings only until angle 225 (direction 2) or past 315 (direction
                    // 5), or until it is near an edge. It then slides to targetX and drops.
                    if (p1.direction == 2 && p1.mode <= 225 || p1.direction == 5 && p1.mode > 315 || isAtEdge(p1, 2 * tileWidth)) {
                        p1.setAnimation(3);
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
                        p1.setAnimation(3);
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
                if (p1.state == 52) {
                    if (Math.abs(p1.originX - p1.x) <= p1.range
                            && GfxUtil.pointInRect(p1.x, p1.y, 2 * tileWidth, 0, mapCols * tileWidth - 4 * tileWidth, mapRows * tileHeight)) {
                        p1.setAnimation(3);
                        shiftSprite(p1, oppositeDirection(p1.direction), 2 * p1.speed);
                    } else {
                        p1.setAnimation(0);
                    }
                } else if (p1.state == 53) {
                    p1.setAnimation(0);
                    if (p1.timer++ < 10) {
                        return;
                    }
                    // setStatus(51) runs first, then curStatus is overwritten with 45, so the
                    // actor goes back to re-centring instead of firing.
                    p1.setStatus(51);
                    p1.state = 45;
                } else if (p1.state == 54) {
                    // Once the delay runs out, status 54 falls through to the shared tail below,
                    // which returns it to 47.
                    if (p1.delay-- > 0) {
                        p1.setAnimation(0);
                        return;
                    }
                } else if (p1.state == 55) {
                    if (p1.delay-- > 0) {
                        p1.setAnimation(3);
                        shiftSprite(p1, p1.direction, 3 * p1.speed);
                    } else {
                        p1.setStatus(51);
                    }
                }
                if (p1.state == 56) {
                    if (isNear(p1.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                        p1.setAnimation(0);
                    } else {
                        p1.setAnimation(3);
                        shiftSprite(p1, p1.y > mapRows * tileHeight / 2 + tileHeight / 2 ? 1 : 6, p1.speed);
                        shiftSprite(p1, oppositeDirection(p1.direction), p1.speed);
                    }
                }
                if (p1.state != 58 && p1.state != 57) {
                    if (p1.state == 60) {
                        p1.setAnimation(0);
                        if (p1.timer++ < 10) {
                            return;
                        }
                        if (difficulty != 0) {
                            popCamera();
                        }
                        p1.setStatus(51);
                        // Same pattern as in status 53: whatever setStatus(51) does is applied,
                        // then the status is forced to 45.
                        p1.state = 45;
                    } else if (p1.state == 61) {
                        p1.setAnimation(3);
                        if (isAtEdge(p1, 2 * tileWidth)) {
                            faceTowardPlayer(p1);
                            p1.setStatus(57);
                            return;
                        }
                        shiftSprite(p1, p1.direction, difficulty == 0 ? p1.speed * 3 : 4 * p1.speed);
                        return;
                    }
                } else if (isNear(p1.y, mapRows * tileHeight / 2, tileHeight / 2)) {
                    p1.setAnimation(0);
                } else {
                    p1.setAnimation(3);
                    shiftSprite(p1, p1.y > mapRows * tileHeight / 2 + tileHeight / 2 ? 1 : 6, 2 * p1.speed);
                    shiftSprite(p1, p1.direction, 2 * p1.speed);
                }
                System.out.println("finalen.state=" + p1.state);
                // Shared tail for statuses 47 to 89. Every second-form move that reaches this
                // point with actionId 0 drops back to 47, or to 48 when near the vertical centre
                // and close to the player. Being at an edge always forces the 51 volley first.
                if (p1.state >= 47 && p1.state < 90) {
                    if (isAtEdge(p1, 2 * tileWidth) && p1.state != 51) {
                        faceTowardPlayer(p1);
                        p1.setStatus(51);
                        return;
                    }
                    // Statuses 49 to 61, except 54, keep running while an action is still playing
                    // (actionId not 0). They are only sent back to 47 after that.
                    if (p1.state >= 49 && p1.state <= 61 && p1.state != 54 && p1.action != 0) {
                        break;
                    }
                    // The player point used here is 16 px from player.x, shifted left when the
                    // player faces direction 2 and right otherwise. The actor must be within 4
                    // tiles of it to switch to 48.
                    if (isNear(p1.y, mapRows * tileHeight / 2, tileHeight / 2)
                            && isNear(player.x + (player.direction == 2 ? -16 : 16), p1.x, 4 * tileWidth)) {
                        System.out.println("isjichusijichu");
                        if (p1.state >= 49 && p1.state <= 51 || p1.state == 59 || p1.state == 48) {
                            break;
                        }
                        p1.setStatus(48);
                        return;
                    }
                    if (p1.state != 47) {
                        p1.setStatus(47);
                    }
                    break;
                }
                if (p1.state == 90) {
                    if (p1.playAction(10, 1, 1)) {
                        loadText(56 + ItemNames.positions[21][0], 56 + ItemNames.positions[21][1]);
                        p1.setStatus(91);
                        player.setDirection(directionTo(p1.x, player.x));
                        faceTowardPlayer(p1);
                    }
                    break;
                }
                if (p1.state == 91) {
                    p1.holdAction(10);
                    if (!paused) {
                        p1.setStatus(4);
                    }
                }
                break;
            case 25:
                if (p1.state <= 1) {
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
                    } else if (p1.state == 0) {
                        faceTowardPlayer(p1);
                        p1.setStatus(44);
                        velocityY = jumpSpeed;
                    } else if (p1.state == 1) {
                        if (p1.nextStatus == 45) {
                            if (isNear(p1.x, p1.direction == 2 ? tileWidth : mapCols * tileWidth - tileWidth, 3 * tileWidth)) {
                                p1.setAnimation(0);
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
                } else if (p1.state == 40) {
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
                            shot.image = ItemNames.itemImages[2];
                            shot.type = 2;
                            activeSprites.addElement(shot);
                        } else if (roll <= 3) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) p1.direction, 2, (short) (p1.x + p1.fireOffsetX),
                                    (short) (p1.y + p1.fireOffsetY), 9});
                            shot.image = ItemNames.itemImages[3];
                            shot.power = 17;
                            shot.type = 3;
                            activeSprites.addElement(shot);
                        } else {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) p1.direction, 0, (short) (p1.x + p1.fireOffsetX),
                                    (short) (p1.y + p1.fireOffsetY), 6});
                            shot.image = ItemNames.itemImages[19];
                            shot.type = 19;
                            activeSprites.addElement(shot);
                        }
                    }
                    if (difficulty == 0) {
                        p1.guard = p1.frame <= p1.frameCount / 3 ? 2 : 0;
                    }
                } else if (p1.state == 41) {
                    if (p1.timer++ > 8) {
                        if (p1.playAction(p1.mode == 0 ? 8 : 5, 3, 1)) {
                            p1.setStatus(42);
                            p1.delay = 4;
                        }
                        if (difficulty == 0) {
                            p1.guard = p1.frame <= 1 ? 3 : 0;
                        }
                    } else {
                        p1.setAnimation(0);
                    }
                } else if (p1.state == 42) {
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
                } else if (p1.state == 43 || p1.state == 44 || p1.state == 45) {
                    // jump: rise while the vertical speed is positive, then fall until landing
                    if (!checkHit(p1, true, p1.direction) && !isAtMapEdge(p1)) {
                        shiftSprite(p1, p1.direction, 3 * p1.speed / 2);
                    }
                    if (velocityY > 0) {
                        p1.holdAction(2);
                        if (p1.state == 45 && !rebounded && velocityY == gravity) {
                            rebounded = true;
                            velocityY = (byte) (jumpSpeed - gravity);
                            p1.setAnimation(2);
                        }
                    } else {
                        p1.holdAction(3);
                        if (checkCollisionSide(p1, p1.direction)) {
                            if (p1.state == 43) {
                                p1.setStatus(0);
                            } else if (p1.state == 44) {
                                p1.setStatus(1);
                            } else if (p1.state == 45) {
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
                } else if (p1.state == 46) {
                    p1.setAnimation(0);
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
                } else if (p1.state == 47) {
                    if (p1.playAction(11, p1.mode, 8)) {
                        p1.setStatus(42);
                        p1.delay = 5;
                    } else if (p1.fireFrame != 0) {
                        if (randomInt(10) >= 6) {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) p1.direction, 2, (short) (p1.x + p1.fireOffsetX),
                                    (short) (p1.y + p1.fireOffsetY), 9});
                            shot.image = ItemNames.itemImages[3];
                            shot.power = 17;
                            shot.type = 3;
                            activeSprites.addElement(shot);
                        } else {
                            new Sprite();
                            Sprite shot = createSprite(new short[]{5, (short) p1.direction, 0, (short) (p1.x + p1.fireOffsetX),
                                    (short) (p1.y + p1.fireOffsetY), 6});
                            shot.image = ItemNames.itemImages[19];
                            shot.type = 19;
                            activeSprites.addElement(shot);
                        }
                    }
                } else if (p1.state == 48) {
                    if (checkCollisionSide(p1, p1.direction)) {
                        p1.setAnimation(17);
                        loadText(56 + ItemNames.positions[16][0], 56 + ItemNames.positions[16][1]);
                        p1.setStatus(49);
                        player.setDirection(directionTo(p1.x, player.x));
                        faceTowardPlayer(p1);
                    } else {
                        p1.holdAction(3);
                        p1.y -= velocityY;
                        velocityY -= gravity;
                    }
                } else if (p1.state == 49) {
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













    /**
     * Probes one step ahead of the enemy in direction dir (2 steps left, any other value right).
     * It checks the landing tile there and falls back to resolveCollisions at the enemy's real
     * position.
     */
    private boolean checkCollisionSide(Sprite enemy, int dir) {
        boolean blocked = false;
        // The sprite is shifted temporarily by halfWidth + gap + 6, e.g. halfWidth 8 and gap 2
        // give a probe 16 px ahead.
        enemy.x += (dir == 2) ? -enemy.halfWidth - enemy.gap - 6 : enemy.halfWidth + enemy.gap + 6;
        if (checkLandingTile(enemy)) blocked = true;
        // The exact reverse of the shift above, done before the early return so the probe never
        // leaves the sprite moved.
        enemy.x -= (dir == 2) ? -enemy.halfWidth - enemy.gap - 6 : enemy.halfWidth + enemy.gap + 6;
        if (blocked) return true;
        if (resolveCollisions(enemy)) blocked = true;
        return blocked;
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
    private boolean isAtEdge(Sprite a, int margin) {
        if (a.direction == 2 && a.x - a.halfWidth <= margin) return true;
        if (a.direction == 5 && a.x + a.halfWidth >= mapCols * tileWidth - margin) return true;
        return false;
    }

    /**
     * The patrol limit is 88 px either side of anchorX, clamped to the map, so an anchorX of 40
     * gives a left limit of 0.
     */
    private boolean isAtRoomEdge(Sprite a) {
        if (a.direction == 2 && a.x - a.halfWidth <= Math.max(0, a.anchorX - 88)) return true;
        if (a.direction == 5 && a.x + a.halfWidth >= Math.min(mapCols * tileWidth, a.anchorX + 88)) return true;
        return false;
    }

    /**
     * 176 is the view width. The result is true once the facing edge reaches or passes the
     * matching screen edge.
     */
    private static boolean isInView(Sprite a) {
        if (a.direction == 2 && a.x - a.halfWidth <= cameraX) return true;
        if (a.direction == 5 && a.x + a.halfWidth >= cameraX + 176) return true;
        return false;
    }

    private boolean isAtMapEdge(Sprite a) {
        if (a.direction == 2 && a.x - a.halfWidth <= 0) return true;
        if (a.direction == 5 && a.x + a.halfWidth >= mapCols * tileWidth) return true;
        return false;
    }

    /**
     * A sprite that only touches a screen edge already counts as outside.
     */
    private static boolean isOutsideView(Sprite a) {
        return a.x + a.halfWidth <= cameraX || a.x - a.halfWidth >= cameraX + 176;
    }

    /**
     * y is the sprite's bottom. The visible height is 220 - 44 = 176, so with cameraY2 at 0 a top
     * at 176 or below counts as outside.
     */
    private static boolean isOutsideViewVertical(Sprite a) {
        return a.y <= cameraY || a.y - a.height >= cameraY + 220 - 44;
    }

    /**
     * True when the sprite reaches or crosses either map border, whatever way it faces.
     */
    private boolean isInsideMap(Sprite a) {
        return a.x - a.halfWidth <= 0 || a.x + a.halfWidth >= mapCols * tileWidth;
    }

    private void faceTowardPlayer(Sprite a) {
        a.setDirection(directionTo(player.x, a.x));
    }

    /**
     * Equal x values give 2.
     */
    private static byte directionTo(int sourceX, int targetX) {
        return (byte) (sourceX <= targetX ? 2 : 5);
    }

    private static void turnAround(Sprite a) {
        a.setDirection(a.direction == 2 ? 5 : 2);
    }

    private static byte oppositeDirection(int d) {
        return (byte) (d == 2 ? 5 : 2);
    }

    /**
     * Argument order matters: this uses the player's box against a's hit area, and touchesPlayer
     * does the reverse.
     */
    private boolean overlapsPlayer(Sprite a) {
        return intersects(player, a);
    }

    private boolean touchesPlayer(Sprite a) {
        return intersects(a, player);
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
     * Triggers run only while no scene is active. Each flags entry left at 0 lets its scene start.
     */
    private void checkTriggers() {
        if (cgId >= 0) return;
        switch (ballX) {
            case 0 -> {
                if (enemies != null && enemies.size() < enemySpawns.length && flags[0] == 0) setupScene(0);
                if (flags[11] == 0) setupScene(11);
            }
            case 1 -> { if (flags[1] == 0) setupScene(1); }
            case 2 -> { if (flags[2] == 0) setupScene(2); }
            case 7 -> {
                if (flags[3] == 0 && enemies != null && enemies.size() == 0 && resolveCollisions(player)) setupScene(3);
            }
            case 12 -> {
                // Within 1.5 tiles of column 12's centre and standing exactly on row 23. With
                // tileWidth 16 that is x from 176 to 224.
                if (!bossAlive && flags[7] == 0 &&
                    isNear(player.x, 12 * tileWidth + tileWidth / 2, tileWidth + tileWidth / 2) &&
                    player.y == 23 * tileHeight)
                    setupScene(7);
            }
            case 18 -> { if (flags[4] == 0) setupScene(4); }
            case 24 -> { if (flags[5] == 0) setupScene(5); }
            case 36 -> {
                if (!bossAlive && flags[12] == 0 &&
                    isNear(player.x, 5 * tileWidth + tileWidth / 2, tileWidth + tileWidth / 2) &&
                    player.y == 39 * tileHeight)
                    setupScene(12);
            }
            case 41 -> {
                if (flags[8] == 0) setupScene(8);
                if (flags[9] == 0 && enemies.size() == 0 && (player.state == 0 || player.state == 1) &&
                    resolveCollisions(player))
                    setupScene(9);
            }
            case 17 -> {
                if (!bridgeOpened && flags[13] == 0 &&
                    isNear(player.x, 7 * tileWidth, tileWidth) &&
                    player.y == 9 * tileHeight)
                    setupScene(13);
            }
            case 32 -> { if (flags[15] == 0) setupScene(15); }
            // One case serves four values of ballX, and each inner test repeats the ballX check to
            // pick its own flag, columns and row.
            case 4, 6, 8, 37 -> {
                // Hints appear only on difficulty 0, with slot 1 held and the player in state 0.
                // Each one covers two tile columns on one row.
                if (difficulty == 0 && hasSlotItem(1) && player.state == 0) {
                    if (flags[16] == 0 && ballX == 8 && (player.x / tileWidth == 8 || player.x / tileWidth == 9) &&
                        player.y / tileHeight == 14) setupScene(16);
                    if (flags[17] == 0 && ballX == 6 && (player.x / tileWidth == 12 || player.x / tileWidth == 13) &&
                        player.y / tileHeight == 23) setupScene(17);
                    if (flags[18] == 0 && ballX == 4 && (player.x / tileWidth == 17 || player.x / tileWidth == 18) &&
                        player.y / tileHeight == 5) setupScene(18);
                    if (flags[19] == 0 && ballX == 37 && (player.x / tileWidth == 24 || player.x / tileWidth == 25) &&
                        player.y / tileHeight == 23) setupScene(19);
                }
            }
            // Scenes 10 and 6 set their flags here so each fires only once.
            case 49 -> {
                if (enemies.size() > 0) {
                    Sprite e = (Sprite) enemies.elementAt(0);
                    if (flags[10] == 0 && e.state > 0) {
                        setupScene(10);
                        flags[10] = 1;
                    } else if (e.state == 0) {
                        player.setPhase(0);
                        direction = -1;
                    }
                } else if (flags[6] == 0) {
                    setupScene(6);
                    flags[6] = 1;
                }
            }
        }
    }

    /**
     * Key states and camera offsets are cleared before the scene is built. cgId is set last, so it
     * also blocks triggers for ids with no case here.
     */
    private void setupScene(int id) {
        gemX = 0;
        resetKeyStates();
        sceneStep = 0;
        sceneTimer = 0;
        switch (id) {
            case 0 -> {
                loadText(56 + ItemNames.positions[0][0], 56 + ItemNames.positions[0][1]);
            }
            case 3 -> {
                // Two tiles past the map's right edge. The short cast wraps if the sum exceeds
                // 32767.
                short x3 = (short) (mapCols * tileWidth + 2 * tileWidth);
                short y3 = (short) (7 * tileHeight);
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, x3, y3, 6});
                entities.addElement(door);
                loadText(56 + ItemNames.positions[6][0], 56 + ItemNames.positions[6][1]);
            }
            case 2 -> {
                short x2 = (short) (4 * tileWidth);
                short y2 = (short) (7 * tileHeight);
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, x2, y2, 6});
                entities.addElement(door);
            }
            case 7, 12 -> {
                setPageText(new String[]{"0 \u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0443\u0437\u043a\u0438\u0439 \u043f\u0440\u043e\u0445\u043e\u0434, \u044f \u043d\u0435 \u043c\u043e\u0433\u0443 \u0437\u0434\u0435\u0441\u044c \u043f\u0440\u043e\u0439\u0442\u0438."});
            }
            case 1 -> {
                direction = -1;
                player.setDirection(5);
                short x1 = (short) (5 * tileWidth);
                short y1 = (short) (5 * tileHeight);
                loadAnimation(22);
                Sprite farDoor = createSprite(new short[]{22, 2, 0, x1, -2, 4});
                farDoor.moveTo(x1, -2);
                entities.addElement(farDoor);
                short enterX = (short) (mapCols * tileWidth + 2 * tileWidth);
                short enterY = (short) (7 * tileHeight);
                loadAnimation(8);
                Sprite enter = createSprite(new short[]{8, 2, 0, enterX, enterY, 6});
                entities.addElement(enter);
                boss.moveTo(x1, y1);
                entities.addElement(boss);
            }
            case 5 -> {
                Sprite enemy = (Sprite) enemies.elementAt(0);
                Object info = createSprite(new short[]{25, 2, 0, enemy.x, enemy.y, 4});
                entities.addElement(info);
            }
            case 6 -> {
                short x6 = (short) (mapCols * tileWidth + 2 * tileWidth);
                short y6 = (short) (7 * tileHeight);
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, x6, y6, 6});
                entities.addElement(door);
            }
            case 4 -> {
                direction = -1;
                player.setDirection(5);
                short x4 = (short) (8 * tileWidth);
                short y4 = (short) (7 * tileHeight);
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, x4, y4, 6});
                entities.addElement(door);
                loadAnimation(22);
                Sprite farDoor = createSprite(new short[]{22, 2, 0, (short) (10 * tileWidth), (short) (5 * tileHeight), 4});
                entities.addElement(farDoor);
                boss.moveTo(x4, -1);
                entities.addElement(boss);
            }
            case 8 -> {
                Sprite enemy = (Sprite) enemies.elementAt(0);
                Sprite warp = createSprite(new short[]{22, 2, 0, enemy.x, -2, 4});
                entities.addElement(warp);
                boss.moveTo(enemy.x, enemy.y);
                boss.setMode(0);
                entities.addElement(boss);
            }
            case 9 -> {
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, -1, -1, 6});
                entities.addElement(door);
                boss.moveTo(-1, -1);
                boss.setMode(0);
                entities.addElement(boss);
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
     * Every entity's kind is unloaded, the boss included once it has been added, before the list
     * is emptied. Resetting cgId to -1 lets checkTriggers run again.
     */
    private void clearScene(int id) {
        switch (id) {
            case 2 -> setPageText(new String[]{"1 \u041d\u0430\u0436\u043c\u0438 \u043f\u0440\u0430\u0432\u044b\u0439 \u0441\u043e\u0444\u0442, \u0437\u0430\u0442\u0435\u043c 0 \u0434\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044f. \u0414\u043b\u044f \u0438\u0437\u0443\u0447\u0435\u043d\u0438\u044f \u043a\u0430\u0440\u0442\u044b \u043d\u0430\u0436\u043c\u0438 0 \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u0438\u0433\u0440\u044b. "});
        }
        if (entities != null && entities.size() > 0) {
            Sprite obj = null;
            for (int i = 0; i < entities.size(); i++) {
                obj = (Sprite) entities.elementAt(i);
                unloadAnimation(obj.kind);
            }
            entities.removeAllElements();
        }
        cgId = -1;
        sceneStep = 0;
        sceneTimer = 0;
    }



   // Runs one tick of the active cutscene; cameraX holds the cutscene's current step.
   private void updateScene() {
      // A negative cgId means no cutscene is running.
      if (this.cgId < 0) {
         return;
      } else {
         boolean finished = false;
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
                  // Scene 14 re-aims the camera on every tick, paused or not.
                  this.setCameraTarget(1 * this.tileWidth + this.tileWidth / 2, 15 * this.tileHeight, this.tileWidth / 2, this.tileHeight / 2);
               }

               if (!this.paused) {
                  finished = true;
                  if (this.cgId == 14) {
                     this.resetScroll();
                  } else if (this.cgId >= 16) {
                     // Scenes 16 and above schedule the follow effect with animation 12 as they
                     // finish.
                     this.scheduleEffect(new int[]{35}, 12);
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
                        // Setting posY to -2 parks an entity above the map once its part in the
                        // scene is done.
                        this.entityAt(2).y = -2;
                        this.sceneStep = 1;
                        this.loadText(56 + ItemNames.positions[1][0], 56 + ItemNames.positions[1][1]);
                     } else if (this.entityAt(2).progress >= (this.entityAt(2).span << 1) / 3) {
                        this.entityAt(0).moveTo(this.entityAt(2).x, this.entityAt(2).y);
                     }
                  } else {
                     this.player.setStatus(1);
                  }
               } else if (this.sceneStep == 1) {
                  this.entityAt(0).setAnimation(0);
                  if (!this.paused) {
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
                  this.loadText(56 + ItemNames.positions[2][0], 56 + ItemNames.positions[2][1]);
                  this.sceneStep = 3;
               } else if (this.sceneStep == 3) {
                  if (!this.paused) {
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
                     this.loadText(56 + ItemNames.positions[3][0], 56 + ItemNames.positions[3][1]);
                     this.sceneStep = 5;
                  }
               } else if (this.sceneStep == 5) {
                  if (!this.paused) {
                     this.entityAt(1).setAnimation(1);
                     this.entityAt(1).setDirection(5);
                     this.setCameraTarget(this.entityAt(1).x, this.entityAt(1).y, 6, 6);
                     this.shiftSprite(this.entityAt(1), 5, this.entityAt(1).speed);
                     // The entity keeps walking until it is a full tile past the right edge of the
                     // map.
                     if (this.entityAt(1).x > this.mapCols * this.tileWidth + this.tileWidth) {
                        this.resetScroll();
                        this.sceneStep = 6;
                        finished = true;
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
                  this.loadText(56 + ItemNames.positions[4][0], 56 + ItemNames.positions[4][1]);
                  this.sceneStep = 1;
               } else if (this.sceneStep == 1) {
                  if (!this.paused) {
                     this.entityAt(0).setAnimation(1);
                     this.entityAt(0).setDirection(5);
                     this.shiftSprite(this.entityAt(0), 5, this.entityAt(0).speed);
                     // 176 is the view width used throughout, so this waits until the sprite is
                     // one tile beyond the right edge of the view.
                     if (this.entityAt(0).x > cameraX + 176 + this.tileWidth) {
                        this.sceneStep = 2;
                        finished = true;
                     }
                  } else {
                     this.entityAt(0).setAnimation(0);
                  }
               }
               break;
            case 3:
               short centerX = (short)(this.mapCols * this.tileWidth / 2);
               short exitX = (short)(centerX + 2 * this.tileWidth);
               if (this.sceneStep == 0) {
                  if (!this.paused) {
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
                  if (this.entityAt(0).x < exitX) {
                     this.loadText(56 + ItemNames.positions[7][0], 56 + ItemNames.positions[7][1]);
                     this.sceneStep = 2;
                  }
               } else if (this.sceneStep == 2) {
                  if (!this.paused) {
                     this.entityAt(0).setAnimation(1);
                     this.entityAt(0).setDirection(5);
                     this.shiftSprite(this.entityAt(0), 5, this.entityAt(0).speed);
                     if (this.entityAt(0).x > cameraX + 176 + this.tileWidth) {
                        this.sceneStep = 3;
                        finished = true;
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
                  // cameraY doubles as a tick counter here, and the post-increment compares the
                  // old value. Starting from 0 with posX 240, the limit is 20 and the step
                  // advances on the 22nd tick.
                  if (this.sceneTimer++ > this.entityAt(0).x / 12) {
                     this.loadText(56 + ItemNames.positions[8][0], 56 + ItemNames.positions[8][1]);
                     this.sceneStep = 1;
                     this.sceneTimer = 0;
                  }
               } else if (this.sceneStep == 1) {
                  this.player.setStatus(0);
                  this.setCameraTarget(this.entityAt(0).x, this.entityAt(0).y, 6, 0);
                  this.entityAt(0).setAnimation(0);
                  this.entityAt(1).setAnimation(0);
                  if (!this.paused) {
                     this.entityAt(2).moveTo(this.entityAt(0).x, this.entityAt(0).y);
                     this.entityAt(2).setAnimation(0);
                     // This counts only unpaused ticks. Starting from 0, the step advances on the
                     // 10th one.
                     if (this.sceneTimer++ > 8) {
                        this.loadText(56 + ItemNames.positions[9][0], 56 + ItemNames.positions[9][1]);
                        this.sceneStep = 2;
                        this.sceneTimer = 0;
                     }
                  }
               } else if (this.sceneStep == 2) {
                  this.entityAt(0).setAnimation(0);
                  this.entityAt(1).setAnimation(0);
                  this.entityAt(2).moveTo(this.entityAt(0).x, this.entityAt(0).y);
                  this.entityAt(2).setAnimation(0);
                  if (!this.paused) {
                     this.resetScroll();
                     if (!this.isNear(this.player.x, 6 * this.tileWidth + this.tileWidth / 2, 6)) {
                        this.player.setDirection(5);
                        this.player.setStatus(1);
                     } else {
                        this.player.setDirection(5);
                        this.player.setStatus(0);
                        this.direction = -1;
                        this.loadText(56 + ItemNames.positions[10][0], 56 + ItemNames.positions[10][1]);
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
                  if (!this.paused) {
                     if (this.entityAt(2).bounces > 3) {
                        this.entityAt(0).y = -2;
                     }

                     if (this.entityAt(2).playAction(1, 1, 1)) {
                        this.entityAt(2).y = -2;
                        this.sceneStep = -2;
                        this.loadText(56 + ItemNames.positions[11][0], 56 + ItemNames.positions[11][1]);
                     }
                  } else {
                     this.entityAt(2).setAnimation(0);
                  }

                  this.entityAt(0).setAnimation(0);
               } else if (this.sceneStep == -2) {
                  this.player.setStatus(0);
                  this.entityAt(1).setAnimation(0);
                  if (!this.paused) {
                     if (this.hasSlotItem(3)) {
                        this.sceneStep = 3;
                        this.entityAt(2).moveTo(this.entityAt(1).x, this.entityAt(1).y);
                     } else {
                        this.sceneStep = 5;
                     }
                  }
               } else if (this.sceneStep == 3) {
                  if (!this.paused) {
                     this.entityAt(1).setAnimation(1);
                     if (this.entityAt(2).bounces > 3) {
                        this.entityAt(1).y = -2;
                     }

                     if (this.entityAt(2).playAction(1, 1, 1)) {
                        this.entityAt(2).y = -2;
                        this.sceneStep = 4;
                        this.loadText(56 + ItemNames.positions[12][0], 56 + ItemNames.positions[12][1]);
                     }
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               } else if (this.sceneStep == 4) {
                  // Finishing here leaves cameraX at 5, the same step the no-slot path reaches
                  // from -2.
                  if (!this.paused) {
                     this.sceneStep = 5;
                     finished = true;
                  }
               } else if (this.sceneStep == 5) {
                  if (!this.paused) {
                     this.sceneStep = 6;
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               } else if (this.sceneStep == 6) {
                  if (!this.paused) {
                     this.spawnEffect(this.boss, 1, this.player.x, this.player.y, 5);
                     this.player.setStatus(16);
                     this.teleportIndex = 0;
                     this.askTeleport = false;
                     this.sceneStep = 7;
                  } else {
                     this.entityAt(1).setAnimation(0);
                  }
               } else if (this.sceneStep == 7) {
                  // The scene ends only once activeSkill is null. Until then, entity 1 is held in
                  // animation 0.
                  if (this.activeEffect == null) {
                     finished = true;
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
                     this.loadText(56 + ItemNames.positions[15][0], 56 + ItemNames.positions[15][1]);
                  }
               } else if (this.sceneStep == 1) {
                  if (!this.paused) {
                     this.sceneStep = 2;
                     ((Sprite)this.enemies.elementAt(0)).setStatus(42);
                     ((Sprite)this.enemies.elementAt(0)).timeLeft = 15;
                     this.entities.removeAllElements();
                     finished = true;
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
                     this.loadText(56 + ItemNames.positions[22][0], 56 + ItemNames.positions[22][1]);
                     this.sceneStep = 2;
                     this.player.setDirection(directionTo(this.entityAt(0).x, this.player.x));
                     this.entityAt(0).setDirection(directionTo(this.player.x, this.entityAt(0).x));
                  }
               } else if (this.sceneStep == 2) {
                  if (!this.paused) {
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
                           this.resetScrollBuffers(1, 0, 0, 0, 176, 220);
                           this.popShake();
                           this.sceneStep = 3;
                        }
                     }
                  } else if (this.pageIndex == this.messages.length / 2 + 1) {
                     this.pushShake();
                  }
               } else if (this.sceneStep == 3 && !this.flagM3) {
                  this.changeState(124);
               }
               break;
            case 8:
               this.entityAt(0).setAnimation(0);
               if (this.sceneStep == 0) {
                  this.player.setStatus(0);
                  this.direction = -1;
                  if (this.entityAt(1).playAction(0, 1, 1)) {
                     this.loadText(56 + ItemNames.positions[17][0], 56 + ItemNames.positions[17][1]);
                     this.sceneStep = 1;
                     this.entityAt(1).y = -2;
                  } else if (this.entityAt(1).progress >= (this.entityAt(1).span << 1) / 3) {
                     this.entityAt(0).moveTo(this.entityAt(1).x, this.entityAt(1).y);
                  }
               } else if (this.sceneStep == 1) {
                  if (!this.paused) {
                     this.sceneStep = 2;
                     this.entities.removeAllElements();
                     finished = true;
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
                     this.loadText(56 + ItemNames.positions[19][0], 56 + ItemNames.positions[19][1]);
                  } else if (this.entityAt(1).progress >= (this.entityAt(1).span << 1) / 3) {
                     this.entityAt(0).moveTo(this.entityAt(1).x, this.entityAt(1).y);
                     this.faceTowardPlayer(this.entityAt(0));
                  }
               } else if (this.sceneStep == 2) {
                  if (!this.paused) {
                     this.entityAt(0).setAnimation(1);
                     this.entityAt(0).setDirection(5);
                     this.shiftSprite(this.entityAt(0), 5, this.entityAt(0).speed);
                     if (this.entityAt(0).x > cameraX + 176 + this.tileWidth) {
                        this.sceneStep = 3;
                        finished = true;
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
                  this.loadText(56 + ItemNames.positions[20][0], 56 + ItemNames.positions[20][1]);
                  this.player.setStatus(0);
                  this.direction = -1;
               } else if (this.sceneStep == 1) {
                  if (!this.paused) {
                     this.sceneStep = 2;
                     this.entities.removeAllElements();
                     finished = true;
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
                  finished = true;
                  this.player.setStatus(0);
                  this.handleMonsterEvent(2, 0);
                  this.scheduleEffect(new int[]{54, 3, 52, 4}, 13);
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
               // This counts from whatever cameraY holds. From 0, the scene ends on the 32nd tick.
               // posX is rewritten every tick, so the player stays pinned while the camera aims at
               // the first enemy.
               if (this.sceneTimer++ > 30) {
                  this.resetScroll();
                  finished = true;
               }
         }

         // flags is indexed by cgId, so it needs an entry for every scene id handled above, up to
         // 19. spawnEffects reads flags[4] to choose where to place the effect sprite.
         if (finished) {
            this.flags[this.cgId] = 1;
            this.clearScene(this.cgId);
            System.out.println("isCgEnd");
         }
      }
   }

   /**
    * duration is passed to setAnimation by spawnEffects, so it is an animation index, not a time.
    * effectTicks caps the tracking phase at 30 unpaused ticks.
    */
   private void scheduleEffect(int[] counts, int duration) {
      this.autoTarget = true;
      this.hintKeys = counts;
      this.hintId = duration;
      this.effectTicks = 30;
   }

   private void spawnEffects() {
      // While active, the effect sprite tracks the player and is drawn 3 px above the top of the
      // player's hit box.
      if (this.autoTarget && !this.paused && this.effectTicks > 0) {
         this.effectSprite.setDirection(5);
         this.effectSprite.x = this.player.x;
         this.effectSprite.y = (short)(this.player.y - this.player.hitHeight - 3);
         this.effectSprite.setAnimation(this.hintId);
         this.effectSprite.setCamera(cameraX, cameraY);
         --this.effectTicks;
      }

      // The fixed placements below run after the tracking step and clear autoTarget, which ends
      // tracking on the tick they apply. Within one call, a later block overrides an earlier one.
      if (this.ballX == 4 && this.flags[4] == 0 && cameraX < 1 * this.tileWidth) {
         this.autoTarget = false;
         this.effectSprite.setDirection(5);
         this.effectSprite.moveTo(this.tileWidth / 2, 5 * this.tileHeight);
         this.effectSprite.setAnimation(18);
         this.effectSprite.setCamera(cameraX, cameraY);
      }

      // This applies only when the view's right edge is inside the last tile column and its bottom
      // edge is inside the last two tile rows.
      if (this.ballX == 6 && this.flags[4] == 0 && cameraX + 176 > this.mapCols * this.tileWidth - 1 * this.tileWidth && cameraY + 176 > this.mapRows * this.tileHeight - 2 * this.tileHeight) {
         this.autoTarget = false;
         this.effectSprite.setDirection(2);
         this.effectSprite.moveTo(this.mapCols * this.tileWidth - this.tileWidth / 2, 20 * this.tileHeight);
         this.effectSprite.setAnimation(18);
         this.effectSprite.setCamera(cameraX, cameraY);
      }

      if (this.flags[4] != 0 && !this.hasSlotItem(3)) {
         boolean placed = true;
         if (this.ballX == 3) {
            this.effectSprite.setDirection(2);
            this.effectSprite.moveTo(this.mapCols * this.tileWidth - this.tileWidth / 2, this.mapCols * this.tileWidth / 2);
            this.effectSprite.setAnimation(18);
         } else if (this.ballX == 4) {
            // 220 - 44 gives the same 176 offset used above. The placement depends on whether the
            // view bottom is above the last two tile rows.
            if (cameraY + 220 - 44 < this.mapRows * this.tileHeight - 2 * this.tileHeight) {
               this.effectSprite.setDirection(5);
               this.effectSprite.moveTo(3 * this.tileWidth, 8 * this.tileHeight);
               this.effectSprite.setAnimation(21);
            } else {
               this.effectSprite.setDirection(5);
               this.effectSprite.moveTo(3 * this.tileWidth, 14 * this.tileHeight);
               this.effectSprite.setAnimation(18);
            }
         } else if (this.ballX == 2) {
            this.effectSprite.setDirection(5);
            this.effectSprite.moveTo(12 * this.tileWidth, 2 * this.tileHeight);
            this.effectSprite.setAnimation(19);
         } else if (this.ballX == 34) {
            this.effectSprite.setDirection(2);
            this.effectSprite.moveTo(this.mapCols * this.tileWidth - this.tileWidth / 2, 5 * this.tileHeight);
            this.effectSprite.setAnimation(18);
         } else if (this.ballX == 35) {
            this.effectSprite.setDirection(2);
            this.effectSprite.moveTo(this.mapCols * this.tileWidth - this.tileWidth / 2, 5 * this.tileHeight);
            this.effectSprite.setAnimation(18);
         } else {
            placed = false;
         }

         if (placed) {
            this.effectSprite.setCamera(cameraX, cameraY);
            this.autoTarget = false;
         }
      }
   }

   private void loadResources() {
      this.bufferReady = true;
      // The back buffer is one tile larger than the 176-pixel view in each direction.
      this.backBuffer = Image.createImage(176 + this.tileWidth, 176 + this.tileHeight);

      this.spriteLists = new Vector[3];
      for (int i = 0; i < this.spriteLists.length; i++) {
         this.spriteLists[i] = new Vector();
      }

      this.altItemLists = new Vector[4];
      for (int i = 0; i < this.altItemLists.length; i++) {
         this.altItemLists[i] = new Vector();
      }

      this.animLimit = 0;
      this.ammo3 = 0;

      try {
         this.dataStream = GfxUtil.openResource("/map/unit.bin");
         // The read order must match the layout of unit.bin: a short layer count, three jagged
         // short matrices, then one rectangular matrix. If any read throws, the exception is
         // swallowed and the remaining fields keep their previous values.
         this.layerCount = this.dataStream.readShort();
         this.itemData = GfxUtil.readJaggedShortMatrix(this.dataStream);
         this.groundTiles = GfxUtil.readJaggedShortMatrix(this.dataStream);
         this.ladderTiles = GfxUtil.readJaggedShortMatrix(this.dataStream);
         this.areaFlags = GfxUtil.readShortMatrix(this.dataStream);
         this.dataStream.close();
         this.dataStream = null;
      } catch (Exception ignored) {
      }

      this.loadAnimations();
      // Each animation is loaded before creating a sprite whose first array value is that
      // animation id.
      loadAnimation(41);
      this.effectSprite = createSprite(new short[]{41, 5, 0, 0, 0, 0});
      loadAnimation(39);
      this.button = createSprite(new short[]{39, 5, 0, 0, 0, 0});
      loadAnimation(42);
      this.bossTarget = createSprite(new short[]{42, 5, 0, 0, 0, 0});
      loadAnimation(40);
      this.boss = createSprite(new short[]{40, 5, 0, 0, 0, 0});
      loadAnimation(7);
      // unitStats was filled by loadAnimations above, from /ani/pro_60.bin.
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
      this.playerStamina = (byte)this.unitStats[0][7];
      this.player.setDirection(5);
      this.cutsceneDone = false;
      this.direction = -1;
      this.facing = -1;
      this.dogX = -1;
      this.lastCheckpoint = -1;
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
      this.bulletImages = new Image[26];
      this.bulletImages[20] = GfxUtil.loadImage("/item/itm20.png");
      this.bulletImages[21] = GfxUtil.loadImage("/item/itm21.png");
      this.bulletImages[23] = GfxUtil.loadImage("/item/itm23.png");
      loadAnimation(5);
      this.effects = new Vector();
      this.slots = new byte[4];
      // layerCount comes from unit.bin. If that read failed, it keeps its previous value (0 on a
      // fresh object), and that value sizes both per-layer tables.
      this.frameTilesA = new short[this.layerCount][][];
      this.altLayerMaps = new short[this.layerCount][][];
      this.bgmPlaying = false;
      this.flagN4 = false;
      this.autoFire = false;
      this.paused = false;
   }


   /**
    * Reads must follow the file order exactly; altItemLists must have at least as many lists as
    * the count read.
    */
   private void loadAnimations() {
      try {
         this.dataStream = GfxUtil.openResource("/ani/pro_60.bin");
         this.unitStats = GfxUtil.readShortMatrix(this.dataStream);
         this.enemyStats = GfxUtil.readShortMatrix(this.dataStream);
         this.advancedEnemyStats = GfxUtil.readShortMatrix(this.dataStream);
         this.animD = GfxUtil.readShortMatrix(this.dataStream);
         this.animE = GfxUtil.readJaggedShortMatrix(this.dataStream);
         short count = this.dataStream.readShort();

         for(int i = 0; i < count; ++i) {
            short[][] rows = GfxUtil.readShortMatrix(this.dataStream);

            for(int j = 0; j < rows.length; ++j) {
               this.altItemLists[i].addElement(rows[j]);
            }
         }

         this.dataStream.close();
         this.dataStream = null;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private void unloadScene() {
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
      this.paused = false;
      this.phase = 0;
      this.dialogLines = null;
      this.portalMarks = null;
      this.itemData = null;
      this.groundTiles = null;
      this.ladderTiles = null;
      this.areaFlags = null;
      this.unitStats = null;
      this.enemyStats = null;
      this.advancedEnemyStats = null;
      this.animD = null;
      this.animE = null;
      this.cgSprite = null;
      this.panelJ = null;
      this.dogX = -1;
      GfxUtil.clearExcept(this.hudIcons, (byte[])null);
      this.hudIcons = null;
      GfxUtil.clearExcept(this.pageImages, (byte[])null);
      this.pageImages = null;
      GfxUtil.clearExcept(this.bulletImages, (byte[])null);
      this.bulletImages = null;
      if(this.effects != null) {
         this.effects.removeAllElements();
         this.effects = null;
      }

      if(this.slots != null) {
         this.slots = null;
      }

      this.allies.removeAllElements();
      this.frameTilesA = null;
      this.altLayerMaps = null;
      this.bullets.removeAllElements();
      this.enemies.removeAllElements();
      this.activeSprites.removeAllElements();
      this.enemySpawns = null;
      this.boss = null;
      this.bossTarget = null;
      this.activeEffect = null;
      this.effects2.removeAllElements();
      this.button = null;
      this.auxActor = null;
      this.effectSprite = null;

      // cgId is -1 afterwards, meaning no scene graphics are held.
      clearScene(this.cgId);
      this.cgId = -1;
      if(this.spriteLists != null) {
         for(i = 0; i < this.spriteLists.length; ++i) {
            this.spriteLists[i].removeAllElements();
            this.spriteLists[i] = null;
         }

         this.spriteLists = null;
      }

      if(this.altItemLists != null) {
         for(i = 0; i < this.altItemLists.length; ++i) {
            this.altItemLists[i].removeAllElements();
            this.altItemLists[i] = null;
         }

         this.altItemLists = null;
      }

      this.autoTarget = false;
      this.doubleJumped = false;
   }

   private void enterArea(int area, int direction, int tileX, int tileY) {
      this.critPercent = 0;
      this.dying = false;
      // ballY keeps the previous area before ballX is overwritten further down.
      this.ballY = this.ballX;
      this.bufferReady = true;
      this.auxActor = null;
      GfxUtil.currentImage = null;
      GfxUtil.phaseState = 0;
      GfxUtil.active = false;
      this.cleared = false;
      this.cutsceneDone = false;
      this.doubleJumped = false;
      this.askTeleport = true;
      this.flagV2 = -1;
      this.airborne = false;
      this.activeEffectTimer = 0;
      this.autoTarget = false;
      this.hintKeys = null;
      // ballX still holds the area being left, so this marks the old area and the cleanup below
      // indexes its trap list.
      if(this.ballX != area) {
         this.areaFlags[this.ballX][4] = 1;
      }

      this.effects.removeAllElements();
      this.activeSprites.removeAllElements();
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
      GfxUtil.clearExcept(this.bulletImages, new byte[]{(byte)20, (byte)21, (byte)23});
      if(this.altLayerMaps != null && this.altLayerMaps[this.ballX] != null) {
         for(i = 0; i < this.altLayerMaps[this.ballX].length; ++i) {
            unloadAnimation(26 + this.altLayerMaps[this.ballX][i][8]);
         }
      }

      this.allies.removeAllElements();
      if(this.bullets2 != null && this.bullets2.size() > 0) {
         unloadAnimation(26);

         for(i = 0; i < this.bullets2.size(); ++i) {
            ((Vector)this.bullets2.elementAt(i)).removeAllElements();
         }
      }

      this.bullets2.removeAllElements();
      this.bullets.removeAllElements();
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
      // Places the camera so the player sits heroXP from the left and heroGold above the bottom of
      // the 176-pixel view.
      this.clampCamera(this.player.x - this.heroXP, this.player.y - (176 - this.heroGold));
      this.deltaX = 0;
      this.deltaY = 0;
      // exitX/exitY are the reference that followTarget measures its next step from.
      this.exitX = this.player.x;
      this.exitY = this.player.y;
      // Updated only after the old-area cleanup above, which must still see the old index.
      this.ballX = (short)area;
      short current = this.ballX;
      // These areas request track 0; 7, 24, 32, 41 and 49 request track 3 until their flag at
      // index 4 is set; every other area picks music by level.
      if(current != 3 && current != 5 && current != 23 && current != 19 && current != 31 && current != 40 && current != 45 && current != 46 && current != 50 && current != 51 && current != 52) {
         if(current != 7 && current != 24 && current != 32 && current != 41 && current != 49 || this.areaFlags[this.ballX][4] != 0) {
            this.playMusicForLevel(current, 5);
         } else {
            this.requestMusic(3, 5, false);
         }
      } else {
         this.requestMusic(0, 3, false);
      }

      // Mode 0 leaves the camera still until followTarget sets a mode.
      this.gemX = 0;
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
      short oldTileSet = this.dogX;
      short oldBackTileSet = this.lastCheckpoint;
      // Cleared first so a failed read leaves no spawns from the previous scene.
      this.enemySpawns = null;
      short[][] items = null;
      short[][] traps = null;

      try {
         this.dataStream = GfxUtil.openResource(new StringBuffer().append("/map/sc").append(area).append(".bin").toString());
         this.dogX = this.dataStream.readShort();
         this.backgroundId = this.dataStream.readShort();
         this.heroX = this.dataStream.readShort();
         this.portalMarks = GfxUtil.readShortMatrix(this.dataStream);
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
      this.lastCheckpoint = this.dogX;
      this.backId = this.backgroundId;
      boolean tileSetChanged = this.dogX != oldTileSet;
      this.freeLayers(tileSetChanged, false);
      // Background ids >= 100, 24 and 32 load no front map; the back load then points activeLayer
      // at the back layer.
      if(this.backgroundId < 100 && this.backgroundId != 24 && this.backgroundId != 32) {
         this.loadMapFiles(this.backgroundId, this.dogX, tileSetChanged, false);
      }

      boolean backTileSetChanged = this.lastCheckpoint != oldBackTileSet;
      this.freeLayers(backTileSetChanged, true);
      if(this.backId != 48) {
         this.loadMapFiles(this.backId, this.lastCheckpoint, backTileSetChanged, true);
      }

      // Group -1 from an unknown old tile set always differs, so the title image shows after an
      // unload.
      int group = groupOfTile(this.dogX);
      if(this.dogX <= 7 && group != groupOfTile(oldTileSet)) {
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
            // never loaded. heroX from the scene header decides entries whose column 1 is 100: 0
            // drops them; -1 drops them unless flags[4] is 1 or slot 3 is held, and then keeps
            // only column 1 >= 100; -2 keeps them only when flags[4] is 1 or slot 3 is held; other
            // values keep everything. Boss animations (id >= 20) are skipped once
            // areaFlags[area][4] is 1.
            if((area != 6 || this.enemySpawns[i][0] + 9 != 11) && (this.heroX == 0?this.enemySpawns[i][1] != 100:(this.heroX == -1?(this.flags[4] != 1 && !hasSlotItem(3)?this.enemySpawns[i][1] != 100:this.enemySpawns[i][1] >= 100):this.heroX != -2 || this.flags[4] == 1 || hasSlotItem(3) || this.enemySpawns[i][1] != 100)) && ((animId = (this.enemySpawns[i][0] < 100?9:20) + this.enemySpawns[i][0] % 100) < 20 || this.areaFlags[area][4] != 1)) {
               System.out.println(new StringBuffer().append("loadAni_").append(this.enemySpawns[i][0] >= 100?"boss":"enemy").append(i).append("=").append(9 + this.enemySpawns[i][0]).toString());
               loadAnimation(animId);
               if(this.enemySpawns[i][1] >= 0) {
                  // Column 1 of 100 is created as 2; negative column 1 loads the animation without
                  // adding a sprite.
                  Sprite enemy = createEnemy(new short[]{(short)animId, this.enemySpawns[i][1] == 100?2:this.enemySpawns[i][1], this.enemySpawns[i][4], (short)(this.enemySpawns[i][2] * this.tileWidth + this.tileWidth / 2), (short)(this.enemySpawns[i][3] * this.tileHeight), 0});
                  this.enemies.addElement(enemy);
                  if(enemy.kind == 20) {
                     loadAnimation(43);
                     this.auxActor = createSprite(new short[]{43, 5, 0, 0, 0, 0});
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
            // bulletImages.length.
            items[i][2] = (short)(items[i][2] * this.tileWidth + this.tileWidth / 2);
            items[i][3] = (short)(items[i][3] * this.tileHeight);
            if(this.bulletImages[items[i][0]] == null) {
               this.bulletImages[items[i][0]] = GfxUtil.loadImage(new StringBuffer().append("/item/itm").append(items[i][0]).append(".png").toString());
            }
         }

         // Stored only on the first visit; later visits keep the stored array and its state.
         if(this.frameTilesA[area] == null) {
            this.frameTilesA[area] = items;
         }
      }

      if(traps != null) {
         // Same for traps: the first visit's array is reused, so changes made to it persist across
         // visits.
         if(this.altLayerMaps[area] == null) {
            this.altLayerMaps[area] = traps;
         }

         for(int i = 0; i < this.altLayerMaps[area].length; ++i) {
            // Difficulty 0 skips entries 1 and 4 of area 11; difficulty 1 skips entries 2 and 6.
            if((this.difficulty != 0 || area != 11 || i != 1 && i != 4) && (this.difficulty != 1 || area != 11 || i != 2 && i != 6)) {
               int animId = 26 + this.altLayerMaps[area][i][8];
               loadAnimation(animId);
               short trapType = this.altLayerMaps[area][i][0];
               // Types 0, 1, 3, 4, 5 and 11 become a group of parts in bullets2; every other type
               // is one sprite in allies.
               if(trapType != 0 && trapType != 1 && trapType != 3 && trapType != 4 && trapType != 5 && trapType != 11) {
                  Sprite trap = createSprite(new short[]{(short)animId, this.altLayerMaps[area][i][1], trapType != 15 && trapType != 12 && trapType != 13?this.altLayerMaps[area][i][4]:0, (short)(this.altLayerMaps[area][i][2] * this.tileWidth + this.tileWidth / 2), (short)(this.altLayerMaps[area][i][3] * this.tileHeight), 0});
                  trap.kind = (byte)trapType;
                  trap.span = this.altLayerMaps[area][i][6];
                  trap.trapValue = this.altLayerMaps[area][i][7];
                  trap.orientation = this.altLayerMaps[area][i][5];
                  if(trapType != 12 && trapType != 13) {
                     if(trapType == 15) {
                        trap.groupTime = this.altLayerMaps[area][i][4];
                        trap.width = 18;
                        trap.height = 18;
                     } else if(trapType == 2 && area > 0 && (trap.areaRef < 0?this.areaFlags[Math.abs(trap.areaRef)][4] == 1:this.areaFlags[area][4] == 1)) {
                        continue;
                     }
                  } else {
                     trap.groupTime = this.altLayerMaps[area][i][4];
                     trap.width = 20;
                     trap.height = 20;
                     // Types 12 and 13 sit half a tile higher; baseY keeps that resting height.
                     trap.y -= this.tileHeight / 2;
                     trap.baseY = trap.y;
                  }

                  this.allies.addElement(trap);
               } else {
                  Vector group2 = new Vector();

                  // Part count is column 6 / column 4 with integer division; column 4 must not be
                  // 0. Span 64 with size 16 gives 4 parts.
                  for(int j = 0; j < this.altLayerMaps[area][i][6] / this.altLayerMaps[area][i][4]; ++j) {
                     // Parts run leftwards from the tile's left edge: tile column 10, 16-pixel
                     // tiles, size 16 give x = 152, 136, and so on.
                     Sprite part = createSprite(new short[]{(short)animId, 5, 0, (short)(this.altLayerMaps[area][i][2] * this.tileWidth - this.altLayerMaps[area][i][4] - j * this.altLayerMaps[area][i][4] + this.altLayerMaps[area][i][4] / 2), (short)(this.altLayerMaps[area][i][3] * this.tileHeight), 0});
                     part.kind = (byte)trapType;
                     part.span = this.altLayerMaps[area][i][4];
                     part.trapValue = this.altLayerMaps[area][i][7];
                     part.orientation = this.altLayerMaps[area][i][5];
                     // Each part's timing is offset by j times column 1, so the group animates in
                     // sequence.
                     part.groupOffset = (short)(j * this.altLayerMaps[area][i][1]);
                     part.groupTime = this.altLayerMaps[area][i][1];
                     System.out.println(new StringBuffer().append("actor.groupTTime=").append(part.groupTime).toString());
                     // vertical groups are stacked downwards from the tile
                     if(trapType == 11 && (part.orientation == 1 || part.orientation == 2)) {
                        part.x = (short)(this.altLayerMaps[area][i][2] * this.tileWidth);
                        part.y = (short)(this.altLayerMaps[area][i][3] * this.tileHeight + j * this.altLayerMaps[area][i][4]);
                     }

                     group2.addElement(part);
                  }

                  this.bullets2.addElement(group2);
               }
            }
         }
      }

      this.areaIndex = (short)area;
   }

   private void checkTileEvents() {
      // In area 7 portals stay inactive until flags[3] is set.
      if(this.ballX == 7 && this.flags[3] == 0) {
         return;
      }

      // Portals are disabled while the first enemy is kind 20.
      if(this.enemies != null && this.enemies.size() > 0 && ((Sprite)this.enemies.elementAt(0)).kind == 20) {
         return;
      }

      int half = this.tileWidth / 2;

      for(int i = 0; i < this.portalMarks.length; ++i) {
         // Type 5 covers the right half of its tile and type 6 the lower half; types 2 and 5 are
         // half a tile wide and types 1 and 6 half a tile high. A portal only fires when
         // player.pose (the move direction) equals its type.
         int left = this.portalMarks[i][0] == 5?this.portalMarks[i][1] * this.tileWidth + (this.tileWidth - half):this.portalMarks[i][1] * this.tileWidth;
         int top = this.portalMarks[i][0] == 6?this.portalMarks[i][2] * this.tileHeight + (this.tileHeight - half):this.portalMarks[i][2] * this.tileHeight;
         int width = this.portalMarks[i][0] != 2 && this.portalMarks[i][0] != 5?this.portalMarks[i][3] * this.tileWidth:half;
         int height = this.portalMarks[i][0] != 6 && this.portalMarks[i][0] != 1?this.portalMarks[i][4] * this.tileHeight:half;
         if(this.player.pose == this.portalMarks[i][0] && GfxUtil.pointInRect(this.player.x, this.player.y, left, top, width, height)) {
            this.startAnimation();
            // Returns right after, because portalMarks now belongs to the new scene.
            this.enterArea(this.portalMarks[i][5], this.portalMarks[i][6], this.portalMarks[i][7], this.portalMarks[i][8]);
            this.stopAnimation();
            return;
         }
      }

   }

   /**
    * Shares the saved position with pushShake; mixing the two overwrites the first saved position.
    */
   private void pushCamera() {
      this.autoFire = true;
      savedCameraX = cameraX;
      savedCameraY = cameraY;
   }

   private void popCamera() {
      if(this.autoFire) {
         this.autoFire = false;
         cameraX = savedCameraX;
         cameraY = savedCameraY;
      }
   }

   private void pushShake() {
      // guard value check; nothing is saved when it fails
      if(keyG != decodeString(strings[6]) - keyOffset) {
         return;
      }

      this.flagN4 = true;
      savedCameraX = cameraX;
      savedCameraY = cameraY;
   }

   /**
    * Restores even if no shake was pushed.
    */
   private void popShake() {
      this.flagN4 = false;
      cameraX = savedCameraX;
      cameraY = savedCameraY;
   }

   /**
    * Mode -1 pans toward a fixed point; followTarget is ignored until resetScroll sets mode 0.
    */
   private void setCameraTarget(int targetX, int targetY, int stepX, int stepY) {
      this.deltaX = (short)stepX;
      this.deltaY = (short)stepY;
      this.coinX = (short)targetX;
      this.coinY = (short)targetY;
      this.gemX = -1;
      this.updateCamera();
   }

   private void resetScroll() {
      this.gemX = 0;
   }

   /**
    * followMode 0 only moves the target; a non-zero mode also records the step from the last
    * target.
    */
   private void followTarget(int targetX, int targetY, int followMode) {
      if(this.gemX == -1) {
         return;
      }

      if(followMode != 0) {
         this.deltaX = (short)(targetX - this.exitX);
         this.deltaY = (short)(targetY - this.exitY);
         this.gemX = (short)followMode;
         this.exitX = (short)targetX;
         this.exitY = (short)targetY;
      }

      this.coinX = (short)targetX;
      this.coinY = (short)targetY;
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

      if(this.gemX == -1) {
         // Pans by the step only when the view centre (88) is more than 8 pixels from the target.
         if(cameraX + 88 < this.coinX - 8) {
            cameraX += this.deltaX;
         }

         if(cameraX + 88 > this.coinX + 8) {
            cameraX -= this.deltaX;
         }

         if(cameraY + 88 < this.coinY - 8) {
            cameraY += this.deltaY;
         }

         if(cameraY + 88 > this.coinY + 8) {
            cameraY -= this.deltaY;
         }
      } else if(this.gemX != 0) {
         if(this.coinX >= cameraX + this.heroXP || this.coinX <= cameraX + 176 - this.heroXP) {
            cameraX += this.deltaX;
         }

         if(this.deltaY < 0 && this.coinY <= cameraY + this.heroGold || this.deltaY > 0 && this.coinY >= cameraY + 220 - 44 - this.heroGold) {
            cameraY += this.deltaY;
         }

         // Mode 5 eases 8 pixels at a time to keep the target heroXP from the left edge; within 4
         // pixels it stops.
         if(this.gemX == 5) {
            if(cameraX + this.heroXP > this.coinX + 4) {
               cameraX -= 8;
            } else if(cameraX + this.heroXP < this.coinX - 4) {
               cameraX += 8;
            }
         }

         if(this.gemX == 2) {
            if(cameraX + 176 - this.heroXP > this.coinX + 4) {
               cameraX -= 8;
            } else if(cameraX + 176 - this.heroXP < this.coinX - 4) {
               cameraX += 8;
            }
         }

         // Vertical easing is off in modes 1 and 6 and while a vertical step is set; 220 - 44 is
         // the 176-pixel view.
         if(this.gemX != 1 && this.gemX != 6 && this.deltaY == 0) {
            if(cameraY + 220 - 44 - this.heroGold > this.coinY + 4) {
               cameraY -= 8;
            } else if(cameraY + 220 - 44 - this.heroGold < this.coinY - 4) {
               cameraY += 8;
            }
         }
      }

      this.clampCamera(cameraX, cameraY);
      // Shake is added after clamping, so it may move past the map edge by a few pixels.
      if(this.flagN4) {
         cameraY += this.frame % 2 == 0?0:2;
      }

      if(this.autoFire) {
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

         for(int i = 0; i < this.order.length; ++i) {
            if(this.ballX == this.order[i]) {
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

         for(int i = 0; i < this.loadBytes.length; ++i) {
            if(this.ballX == this.loadBytes[i]) {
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
      this.dialogResult = (byte)result;
      this.dialogTimer = 88;
      this.confirmPending = false;
   }














































































    /**
     * Nothing is drawn unless checkA matches the decoded strings[13] minus keyOffset, so this
     * relies on the splash stage having decoded that entry first.
     */
    private void paintSlideText(Graphics graphics) {
        // integrity check against the decoded string table
        if (checkA != decodeString(strings[13]) - keyOffset) {
            return;
        }
        if (dialogOpen) {
            if (dialogResult == 5) {
                GfxUtil.fillColorRect(graphics, 0, 0, 176, 220, 0x448586);
                GfxUtil.fillColorRect(graphics, 5, 5, 166, 220 - 10, 0x000000);
            }
            // Both edges close in by menuW pixels per frame and stop at the centred label edge, 88
            // - labelWidth/2; with labelWidth 60 that is x 58.
            dialogTimer = (short) Math.max(176 / 2 - labelWidth / 2, dialogTimer - menuW);
            graphics.setClip(dialogTimer - 20, 58, 20, 60);
            GfxUtil.drawTransformed(graphics, icons[3], dialogTimer - 20, 58, 20, 20);
            graphics.setClip(0, 0, 176, 220);
            // While still sliding, a band 2 * (88 - dialogTimer) wide is filled, centred on x 88,
            // between the two edge icons.
            if (dialogTimer > 176 / 2 - labelWidth / 2) {
                GfxUtil.fillColorRect(graphics, dialogTimer, 65, 2 * (176 / 2 - dialogTimer), 46, 0x448586);
            } else {
                // Once fully open the dialog counts as pending and only now shows its text.
                confirmPending = true;
                // Tiles the 10px middle slice of the 20px icon across the label, one extra column
                // to cover the remainder of labelWidth / 10.
                for (int i = 0;
                        i < labelWidth / 10 + 1;
                        i++) {
                    graphics.setClip(dialogTimer + i * 10, 58, 10, 60);
                    GfxUtil.drawTransformed(graphics, icons[3], dialogTimer + i * 10 - 20, 58, 20, 20);
                }
                graphics.setClip(0, 0, 176, 220);
                drawPagedText(graphics, dialogText, 2, 5, 176 / 2, 73, 17, 0x807F7F, 0xFFFFFF, false);
            }
            // The right edge mirrors the left one about the screen width of 176.
            graphics.setClip(176 - dialogTimer, 58, 20, 60);
            GfxUtil.drawTransformed(graphics, icons[3], 176 - dialogTimer - 40, 58, 20, 20);
        }
    }
    private void setPageText(String[] lines) {
        phase = 1;
        messages = null;
        messages = lines;
        pageIndex = 0;
        mode = 0;
        paused = true;
        charCount = 0;
    }
    /**
     * Lines startLine to endLine of /t.txt become the pages, starting again from the first page.
     */
    private void loadText(int startLine, int endLine) {
        messages = null;
        messages = GfxUtil.readStrings("/t.txt", startLine, endLine, pageItems);
        pageIndex = 0;
        mode = 0;
        paused = true;
        phase = 1;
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
        if (messages != null && paused) {
            // Without a cg sprite no page is drawn, even if messages are waiting.
            if (cgSprite == null) {
                return;
            }
            cgSprite.setMode(1);
            cgSprite.setCamera(0, 0);
            graphics.setClip(0, 0, 176, 220);
            // the first character of each line selects the portrait
            int page = Integer.parseInt(messages[pageIndex].substring(0, 1));
            String line = messages[pageIndex].substring(1, messages[pageIndex].length());
            // Portraits 5 and 9 have no image; their text starts at x 20, portrait 0 at x 4 and
            // all others at x 49.
            if (page != 9 && page != 5) {
                GfxUtil.drawTransformed(graphics, pageImages[page], page == 0 ? 176 : 0, 220, page == 0 ? 40 : 36, 0);
            }
            drawPagedText(graphics, line, 2, 7, page != 9 && page != 5 ? (page == 0 ? 4 : 49) : 20, 180, 20, 8421247, 16777215, true);
            // The continue marker shows only while more lines remain, bobbing one pixel up or down
            // every two frames.
            if (mode < lineCount) {
                GfxUtil.drawTransformed(graphics, icons[2],
                        (page != 9 && page != 5 ? (page == 0 ? 4 : 49) : 20) + font.charWidth('宽') * 7 + 2,
                        208 + (frame % 4 < 2 ? 1 : -1), 20, 1);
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
            if (dialogResult == 5) {
                musicOff = 0;
                requestMusic(0, 3, false);
                activeCount = 10;
            } else if (dialogResult == 0) {
                player.setStatus(18);
                spawnEffect(bossTarget, 0, player.x, player.y - player.height, 5);
            } else if (dialogResult == 1) {
                changeState(101);
            } else if (dialogResult == 2) {
                spawnEffect(boss, 1, player.x, player.y, 5);
                player.setStatus(16);
                state = 100;
            } else if (dialogResult == 3) {
                cooldown = 0;
                scrollOffset2 = 0;
                ammo3 = 1;
                animLimit = 0;
                combo3 = 15;
                activeCount = 16;
            } else if (dialogResult == 4) {
                // Gold is taken only when it covers the price; otherwise nothing is bought and a
                // message is typed out instead.
                if (player.coins >= itemPrice) {
                    player.coins -= itemPrice;
                    pickupItem(purchaseItem, shopItemId, 1);
                } else {
                    showTypedText(new String[]{"Нет денег"}, 15, 176 / 2, 92);
                }
            }
        } else if (dialogResult == 5) {
            musicOff = 1;
            healthBars = 0;
            activeCount = 10;
        } else if (dialogResult == 0) {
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
        if (!running) {
            // The Timer is created once and repaints every 100 ms until stopAnimation cancels it.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new RepaintTask(this), 0L, 100L);
            }
            animFrame = 0;
            running = true;
            // serviceRepaints forces the first loading frame out right away instead of waiting for
            // the next tick.
            repaint();
            serviceRepaints();
        }
    }
    private void stopAnimation() {
        running = false;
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
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            DrawEffect(g, new String(byteBuffer), 2, 2);
            return;
        }
        // currentGraphics is only set for the length of this call and is cleared at the end.
        graphics = g;
        g.setFont(font);
        if (running) {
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
                if (dialog.drawFrame(g)) {
                    dialog = null;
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
                            g.drawString("Взлом...", 88, 58, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("Загрузка...", 88, 79, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        case 20: {
                            drawFrame(g);
                            g.setColor(16777215);
                            g.drawString("Успешная покупка!", 88, 29, Graphics.TOP | Graphics.HCENTER);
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
                            g.drawString("Неудачный взлом!", 88, 58, Graphics.TOP | Graphics.HCENTER);
                            g.drawString("Retry? ", 88, 79, Graphics.TOP | Graphics.HCENTER);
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
                GfxUtil.drawColorString(g, "Помощь", 176 / 2, 25, 17, 13101043);
                // The help lines are read on the first frame and drawn only from the next one on.
                if (labels == null) {
                    labels = GfxUtil.readStrings("/t.txt", 0, 29, pageItems);
                } else {
                    drawTextPanel(g, labels, 6, 180 - 14, 126, 36, icons[2]);
                }
                g.setClip(0, 0, 176, 220);
                drawSoftKeys(g, null, "В игру", -1);
                break;
            case 5: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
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
                for (int i = 0; i < fadeLevel2 * 33 / 15; i++) {
                    g.setColor(250 - i * 7, 150 + i * 3, i * 3);
                    g.fillRect(37 + i * 3 + 2, 207, 2, 3);
                }
                break;
            }
            case 40:
                drawFrame(g);
                GfxUtil.drawColorString(g, "Castlevania Vampire Castle ", 176 / 2, 20, 17, 13101043);
                // The title lines are read on the first frame and drawn only from the next one on.
                if (labels == null) {
                    labels = GfxUtil.readStrings("/t.txt", 30, 38, pageItems);
                } else {
                    drawTextPanel(g, labels, 6, 180 - 24, 126, 36, icons[2]);
                }
                g.setClip(0, 0, 176, 220);
                drawSoftKeys(g, null, "В игру", -1);
                break;
            case 45:
                drawFrame(g);
                GfxUtil.drawColorString(g, "Пауза", 176 / 2, 91, 17, 16777215);
                GfxUtil.drawColorString(g, "прав. софт - назад", 176 / 2, 109, 17, 16777215);
                break;
            case 10:
                drawIntro(g);
                break;
            case 28:
                drawFrame(g);
                GfxUtil.drawColorString(g, "Громкость", 176 / 2, 40, 17, 13101043);
                g.drawImage(icons[5], 38, 73, Graphics.TOP | Graphics.LEFT);
                if (healthBars > 0) {
                    // Volume bars are 12px wide on a 13px step, starting at x 56.
                    for (int i = 0;
                            i < healthBars;
                            i++) {
                        GfxUtil.fillColorRect(g, 56 + i * 13, 78, 12, 18, 13439744);
                        GfxUtil.fillColorRect(g, 56 + i * 13 + 2, 80, 8, 14, 16544000);
                    }
                }
                g.setClip(0, 0, 176, 220);
                drawSoftKeys(g, null, "В игру", -1);
                break;
            case 25:
                drawFrame(g);
                drawMenu(g);
                // The right soft key appears only while the highlighted group is the actual one.
                drawSoftKeys(g, "\u041e\u041a", currentGroup == pauseGroup ? "В игру" : null, -1);
                break;
            case 16:
                paintInventory(g);
                break;
            case 13:
                GfxUtil.fillColorRect(g, 0, 0, 176, 220, 0);
                break;
            case 15:
                paintScene(g);
                break;
        }
        // flashTimer runs by 2 per frame; flashing stops once it reaches flashLimit.
        if ((flashTimer += 2) >= flashLimit) {
            flagM3 = false;
        }
        // speech bubble typed out one character per frame
        if (dialogLines != null && bubbleVisible && bubbleState == activeCount && activeCount != 25 && !bgmPlaying) {
            g.setClip(0, 0, 176, 220);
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
        paintSlideText(g);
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
            while(!loaded)  {
                // Wraps to 0 after 30240, so the counter never overflows an int.
                frame = frame < 30240 ? frame + 1 : 0;
                startTime = System.currentTimeMillis();
                // Music is left alone while in state 45 (pressing the soft key there goes back to
                // pausedState) and while musicOff is nonzero.
                if(activeCount != 45 && musicOff == 0) {
                    if(exiting) {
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
                                // healthBars is kept in 0..5, so this gives 0..100, the range
                                // VolumeControl takes.
                                setVolume(healthBars * 20);
                                musicPlayer.start();
                                setVolume(healthBars * 20);
                                // The next fade starts from the level the track began at.
                                fadeVolume = healthBars * 20;
                                // Cleared only after a successful start. If anything throws,
                                // exiting stays true and the next tick tries again.
                                exiting = false;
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
                        loaded = true;
                        break;

                    case 5:
                        // Waits 16 ticks before loading. fadeLevel2 then counts ticks: at 1 it
                        // loads the intro assets, at 8 the text offsets, and once it passes 15 it
                        // opens the music dialog.
                        if(cursorMode < 16)
                            cursorMode++;
                        else {
                            if(fadeLevel2 <= 1) {
                                if(fadeLevel2 == 1) {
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
                                    bannerX = 170;
                                    bgOffset2 = 1;
                                    bannerSpeed = 3;
                                }
                            } else if(fadeLevel2 == 8)
                                loadTextOffsets();
                            fadeLevel2++;
                            if(fadeLevel2 > 15) {
                                // MUSIC ASKING
                                openDialog(5, "Music", "\u0414\u0430", "\u041d\u0435\u0442");
                            }
                        }
                        break;

                    case 15:
                        updateState();
                        break;

                    // Frees every intro asset before loadImages, so the two sets are never held at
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
                lastTick = System.currentTimeMillis() - startTime;
                // wait(timeout) rather than sleep, so a notify on this object can end the pause
                // early. The lastTick < tick guard keeps the argument above zero, since wait(0)
                // would block until notified. For example, with tick 60 and a 25 ms frame, it
                // waits 35 ms.
                synchronized(this) {
                    if(lastTick < (long)tick)
                        wait((long)tick - lastTick);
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
        // cycleHeld, hashPressed and the digit flags are not cleared here. They keep their value
        // until the next key press overwrites them.
        cancelPressed = false;
        confirmHeld = false;
        keyAttack = false;
        softKeyPressed = false;
        fireHeld = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        isKeyDown = false;
    }

    private void updateKeyStates(int keyCode) {
        // abs folds negative key codes onto the same flags, so -6 and 6 both set fireHeld. 42, 35
        // and 48 to 57 are the MIDP codes for '*', '#' and '0' to '9'. The 2, 4, 6, 8 and 5 digits
        // double as up, left, right, down and select.
        int act = Math.abs(keyCode);
        upPressed = act == 1 || act == 50;
        downPressed = act == 2 || act == 56;
        leftPressed = act == 3 || act == 52;
        rightPressed = act == 4 || act == 54;
        fireHeld = act == 6;
        softKeyPressed = act == 7;
        isKeyDown = act == 11;
        keyAttack = act == 5 || act == 53;
        // confirmHeld covers fire and select. cancelPressed covers codes 7 and 11.
        confirmHeld = fireHeld || act == 5 || act == 53;
        cancelPressed = softKeyPressed || isKeyDown;
        cycleHeld = act == 42;
        keyMagic = act == 35;
        zeroPressed = act == 48;
        keyUpLeft = act == 49;
        keyUpRight = act == 51;
        keyDownLeft = act == 55;
        keyDownRight = act == 57;
    }

    protected final void keyPressed(int keyCode) {
        updateKeyStates(keyCode);
        try {
            // While a confirm dialog is pending, only confirm and cancel do anything. Every other
            // key is ignored.
            if(dialogOpen && confirmPending)
                if(confirmHeld)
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
                if(softKeyPressed) {
                    activeCount = pausedState;
                    requestMusic(currentMusic, 3, true);
                }
                break;

            case 13:
                introDone = true;
                if(introDone) {
                    if(fireHeld) {
                        musicOff = 0;
                        requestMusic(0, 3, true);
                        activeCount = 10;
                    }
                    if(softKeyPressed) {
                        musicOff = (byte)1;
                        healthBars = 0;
                        activeCount = 10;
                    }
                }
                break;

            case 25:
                // Computed before the cursor moves, so confirm acts on the row that was
                // highlighted when the key arrived. byteRow remembers the chosen row for each
                // group, so selectMenuItem can restore it later.
                boolean flag0 = confirmHeld && menuEnabled[currentGroup][cooldown] == 1;
                if(flag0)
                    byteRow[currentGroup] = cooldown;
                // Skips rows whose menuEnabled entry is 0. The group needs at least one enabled
                // row, or this loop never ends.
                do
                    moveSelection(upPressed, downPressed, menuLabels[currentGroup].length);
                while(menuEnabled[currentGroup][cooldown] == 0);
                if(currentGroup == 0) {
                    if(flag0)
                        switch(cooldown) {
                        case 0:
                            difficulty = 1;
                            changeState(1);
                            break;

                        case 1:
                            changeState(2);
                            break;

                        case 2:
                            difficulty2 = currentGroup;
                            activeCount = 28;
                            break;

                        case 3:
                            difficulty2 = currentGroup;
                            scrollOffset = 126;
                            activeCount = 35;
                            break;

                        case 4:
                            difficulty2 = currentGroup;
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
                            difficulty2 = currentGroup;
                            activeCount = 60;
                            break;
                        }
                    break;
                }
                if(currentGroup == pauseGroup) {
                    if(flag0)
                        switch(cooldown) {
                        case 3:
                            difficulty2 = currentGroup;
                            activeCount = 28;
                            break;

                        case 1:
                            cooldown = 0;
                            scrollOffset2 = 0;
                            ammo3 = 1;
                            animLimit = 3;
                            // combo3 records the state state 16 was entered from. Leaving state 16
                            // uses it to decide where to return.
                            combo3 = activeCount;
                            activeCount = 16;
                            break;

                        case 2:
                            difficulty2 = currentGroup;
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
                if(currentGroup == menuSound) {
                    if(flag0) {
                        break;
                    }
                    if(cancelPressed)
                        openMenu(difficulty2, byteRow[difficulty2]);
                    break;
                }
                if(currentGroup != menuDifficulty)
                    break;
                if(flag0) {
                    difficulty = cooldown;
                    changeState(1);
                    break;
                }
                if(cancelPressed)
                    openMenu(difficulty2, byteRow[difficulty2]);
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
                    openMenu(difficulty2, byteRow[difficulty2]);
                    labels = null;
                }
                break;

            case 28:
                if(rightPressed) {
                    healthBars++;
                    if(healthBars > 5)
                        healthBars = 5;
                    // Raising the volume while muted turns music back on and restarts the track.
                    if(musicOff == 1) {
                        musicOff = 0;
                        requestMusic(currentMusic, 3, true);
                    }
                    setVolume(healthBars * 20);
                    break;
                }
                if(leftPressed) {
                    healthBars--;
                    if(healthBars < 0)
                        healthBars = 0;
                    if(musicOff == 1) {
                        musicOff = 0;
                        requestMusic(currentMusic, 3, true);
                    }
                    setVolume(healthBars * 20);
                    break;
                }
                if(cancelPressed) {
                    // Leaving this screen at volume 0 stops the player and marks music off, so the
                    // loop will not start a new one.
                    if(healthBars == 0) {
                        stopMusicPlayer();
                        musicOff = (byte)1;
                    }
                    currentGroup = difficulty2;
                    activeCount = 25;
                }
                break;

            case 15:
                if(state == 0) {
                    if(cycleHeld)
                        changeState(100);
                } else
                if(state > 2 && state != 125 && state != 126 && state != 124 && (state != 100 || player.state != 18) && !dialogOpen && tick <= 100) {
                    if(state == 120) {
                        if(fireHeld && phase == 0) {
                            changeState(110);
                            GfxUtil.currentImage = null;
                        }
                    } else
                    if(state != 101 && softKeyPressed && !bgmPlaying)
                        openMenu(pauseGroup, 0);
                    else
                        processInput(keyCode);
                }
                break;

            case 16:
                if(zeroPressed) {
                    cooldown = 0;
                    scrollOffset2 = 0;
                    // The zero key toggles between the two lists and resets the cursor. There are
                    // 4 tabs when ammo3 is set and 3 otherwise.
                    ammo3 = (byte)(ammo3 != 0 ? 0 : 1);
                    animLimit = (byte)(ammo3 != 0 ? 3 : 0);
                }
                if(upPressed || downPressed)
                    scrollOffset = 0;
                if(panelJ != null) {
                    int j0 = ammo3 != 0 ? 4 : 3;
                    if(leftPressed) {
                        animLimit--;
                        // Wraps around. For example, with ammo3 set, moving left from tab 0 goes
                        // to tab 3.
                        if(animLimit < 0)
                            animLimit = (byte)(j0 - 1);
                        cooldown = 0;
                        scrollOffset2 = 0;
                    } else
                    if(rightPressed) {
                        animLimit++;
                        if(animLimit > j0 - 1)
                            animLimit = 0;
                        cooldown = 0;
                        scrollOffset2 = 0;
                    }
                    panelJ.setAnimation(animLimit);
                }
                moveSelection(upPressed, downPressed, ammo3 != 0 ? altItemLists[animLimit].size() : spriteLists[animLimit].size());
                if(softKeyPressed) {
                    // Returns to the pause menu, at its remembered row, if state 16 was entered
                    // from state 25. Otherwise it returns to the saved state. Either way the shop
                    // animation is released.
                    if(combo3 == 25)
                        openMenu(pauseGroup, byteRow[pauseGroup]);
                    else
                        activeCount = combo3;
                    if(panelJ != null) {
                        unloadAnimation(4);
                        panelJ = null;
                    }
                    background = null;
                }
                // No selection is acted on while soundOn is true.
                if(confirmHeld && !bubbleVisible) {
                    int k0 = ammo3 != 0 ? altItemLists[animLimit].size() : spriteLists[animLimit].size();
                    if(k0 > 0)
                        if(ammo3 == 0) {
                            // Guards against a cursor outside the list before reading the entry.
                            if(cooldown >= 0 && cooldown <= spriteLists[animLimit].size() - 1)
                                collectLoot(animLimit, ((short[])spriteLists[animLimit].elementAt(cooldown))[0]);
                        } else
                        if(ammo3 == 1) {
                            if(animLimit != 3) {
                                purchaseItem = (byte)((short[])altItemLists[animLimit].elementAt(cooldown))[0];
                                shopItemId = (byte)1;
                                itemPrice = ((short[])altItemLists[animLimit].elementAt(cooldown))[1];
                                if(debuffLevel > 0 && purchaseItem != 33) {
                                    // Each debuffLevel step cuts the price to 70%, rounded down,
                                    // with a floor of 5. Item 33 is exempt. For example, 200 at
                                    // level 2 becomes 140 and then 98; 6 becomes 5.
                                    for(int l0 = 0; l0 < debuffLevel; l0++)
                                        itemPrice = (short)Math.max(5, (itemPrice * 70) / 100);
                                }
                                int flag2 = 0;
                                // items of the first two groups can only be owned once
                                if(animLimit < 2) {
                                    for(int l2 = 0; l2 < spriteLists[animLimit].size(); l2++) {
                                        short aword1[] = (short[])spriteLists[animLimit].elementAt(l2);
                                        if(purchaseItem == aword1[0]) {
                                            flag2 = 1;
                                            break;
                                        }
                                    }

                                }
                                if(flag2 == 0) {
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
            // idleSince is under 1000 ms ago, and state 12 otherwise.
            if(state != -1) {
                switch(state) {
                case 100:
                    if(player.state == 1) {
                        long l2 = currentMillis() - idleSince;
                        player.setStatus(l2 < 1000L ? 0 : 12);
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
            // of stream returns -1, so the array allocation throws and pageItems stays null. Any
            // failure returns silently.
            short word0 = (short)(dataStream.read() + 0);
            pageItems = null;
            pageItems = new short[word0];
            for(int i = 0; i < word0; i++)
                pageItems[i] = dataStream.readShort();
            dataStream.close();
            dataStream = null;
        }
        catch(Exception exception) {
            return;
        }
    }

    // draws scrollable text; lines starting with '$' use a wider character cell
    final void drawTextPanel(Graphics graphics, String[] astring, int i, int j, int k, int l, Image image) {
        buyConfirmed = true;
        // The viewport is k pixels tall and its bottom sits at y 184. For example, k = 90 puts its
        // top at 94.
        int i3 = (220 - k) - 36;
        int j3 = 0;
        graphics.setClip(j3, i3, 176, k);
        int k0 = 0;
        int l0 = 0;
        int i1 = 0;
        int[] ai = new int[astring.length];
        for(int j1 = 0; j1 < astring.length; j1++) {
            int k2;
            int k1;
            if(astring[j1].charAt(0) == '$') {
                k1 = j / 3;
                k2 = astring[j1].length() - 1;
            } else {
                k1 = j / 18;
                k2 = astring[j1].length();
            }
            // Rows per line by ceiling division. For example, j 144 gives 8 characters per row, so
            // a 20-character line takes 3 rows.
            ai[j1] = k2 % k1 != 0 ? (k2 / k1) + 1 : k2 / k1;
            i1 += ai[j1];
        }

        // scrollOffset is clamped to [k, total rows × 18]. buyConfirmed ends up true only when the
        // text was already scrolled to its end on entry. A down arrow is drawn when more text lies
        // below.
        if(scrollOffset >= i1 * 18)
            scrollOffset = (short)(i1 * 18);
        else {
            if(image == null) {
                graphics.setColor(0xffff00);
                for(int i4 = 0; i4 < 2; i4++) {
                    graphics.drawLine((i + j) + 3, 177, ((i + j) + 3) + (i4 != 0 ? -2 : 2), 174);
                }

            } else {
                drawMenuArrow(graphics, 6, 160, 172);
            }
            buyConfirmed = false;
        }
        // An up arrow is drawn when the text has scrolled past the first screen.
        if(scrollOffset <= k)
            scrollOffset = (short)k;
        else
        if(image == null) {
            graphics.setColor(0xffff00);
            for(int jj1 = 0; jj1 < 2; jj1++) {
                graphics.drawLine((i + j) + 3, (184 - k) + 0, ((i + j) + 3) + (jj1 != 0 ? -2 : 2), ((184 - k) + 0) + 3);
            }

        } else {
            drawMenuArrow(graphics, 1, 160, ((184 - k) + 0) + 2);
        }
        graphics.setColor(0xffffff);
        for(int k1 = 0; k1 < astring.length; k1++) {
            int l1 = 0;
            if(k1 > 0) {
                for(int k2 = 0; k2 < k1; k2++)
                    l1 += ai[k2] * 18;

            }
            String s0 = astring[k1];
            // k3 is how far scrolling has passed this line's top. A negative value means the line
            // is not reached yet.
            int k3 = scrollOffset - l1;
            int l3 = 36;
            int i4 = k;
            int j4 = j;
            int k4 = i;
            String s1 = s0;
            Graphics g = graphics;
            if(k3 >= 0) {
                int j5 = 0;
                int k5 = i4 / 18;
                int c0;
                int l2;
                if(s1.charAt(j5) == '$') {
                    s1 = s1.substring(1, s1.length());
                    c0 = j4 / 3;
                    l2 = s1.length();
                } else {
                    c0 = j4 / 18;
                    l2 = s1.length();
                }
                int c1 = l2 % c0 != 0 ? (l2 / c0) + 1 : l2 / c0;
                int l4;
                int k6;
                int i7;
                // While a line is still entering, it draws the rows that have scrolled in,
                // bottom-anchored. For example, k3 50 draws rows 0 to 2 starting at y 134. Once
                // the line reaches the top, the rows above the viewport are skipped and y is
                // shifted by the remainder.
                if(k3 < i4) {
                    j5 = 0;
                    l4 = Math.min((k3 / 18) + 1, c1);
                    i7 = (220 - l3) - k3;
                } else {
                    j5 = Math.max(0, (k3 - i4) / 18);
                    l4 = Math.min((j5 + k5) + 1, c1);
                    i7 = ((220 - l3) - i4) - (k3 - i4) % 18;
                }
                for(int i6 = j5; i6 < l4; i6++)
                    if(k4 > 0) {
                        k6 = Math.min(i6 * c0 + c0, s1.length());
                        g.drawString(stripMarker(s1.substring(i6 * c0, k6)), k4, (i7 + ((i6 - j5) * 18)), Graphics.TOP | Graphics.LEFT);
                    } else {
                        k6 = Math.min(i6 * c0 + c0, s1.length());
                        g.drawString(stripMarker(s1.substring(i6 * c0, k6)), 88, (i7 + ((i6 - j5) * 18)), Graphics.TOP | Graphics.HCENTER);
                    }
            }


        }

    }


  private void drawWrappedText(Graphics g, String[] messages, int alignLeft, int offsetP, int offsetQ, int countS2)
  {
      // A negative scrollOffset pauses the scroller and draws nothing.
      if(scrollOffset < 0){
      return;
  }
      if(messages == null || messages.length == 0)
      {
          return;
      }
      // Characters per line, from the width at 18 px per character. Each message takes ceil(length
      // / capacity) lines, e.g. 20 characters at capacity 9 need 3 lines. countQ holds the index
      // of each message's first line.
      int capacity = offsetP / 18;
      int additional = offsetQ / 18;
      int countP = 0;
      int ex = 0;
      int[] countQ = new int[messages.length];
      for(int j2 = 0; j2 < messages.length; j2++)
      {
          countQ[j2] = countP;
          countP += messages[j2].length() % capacity != 0 ? messages[j2].length() / capacity + 1 : messages[j2].length() / capacity;
      }

      int countS;
      int countT = 0;
      // While scrollOffset is below offsetQ the text is still rising into the box. After that,
      // lines scroll off the top and the y start is offset by the pixels of the partly scrolled
      // line.
      if(scrollOffset < offsetQ)
      {
          countS = 0;
          ex = Math.min(scrollOffset / 18 + 1, countP);
          countT = 220 - countS2 - scrollOffset;
      } else
      {
          countS = Math.max(0, (scrollOffset - offsetQ) / 18);
          ex = Math.min(countS + additional + 1 + 1, countP);
          countT = 220 - countS2 - offsetQ - (scrollOffset - offsetQ) % 18;
      }
      // A single message that fits on one line is pinned in place instead of scrolling.
      if(messages.length == 1 && messages[0].length() <= capacity)
      {
          countT = 220 - countS2 - offsetQ;
      }
      for(int l1 = countS; l1 < ex; l1++)
      {
          
          // Search messages from the last one back to find the one whose first line is at or
          // before l1.
          for(int j2 = countQ.length - 1; j2 >= 0; j2--)
          {
              if(l1 < countQ[j2])
              {
                  continue;
              }
              String message = messages[j2];
              g.drawString(stripMarker(message.substring((l1 - countQ[j2]) * capacity, Math.min((l1 - countQ[j2]) * capacity + capacity, message.length()))), alignLeft, countT + (l1 - countS) * 18, Graphics.TOP | Graphics.HCENTER);
              break;
          }
      }

      // Advances one pixel per call and restarts once the first drawn line passes the total line
      // count.
      scrollOffset++;
      if(countS >= countP)
      {
          scrollOffset = 0;
      }
  }
  private void drawPagedText(Graphics g, String m, int countS, int ex, int offsetP, int countT, int ex_2, int offsetK, int texOffsetQ, boolean countU)
  {
      // A page is countS lines of ex characters, and lineCount is the last page index. Length 100
      // with ex 10 and countS 4 gives (99 / 10) / 4 = 2, so pages 0..2.
      lineCount = (byte)((m.length() - 1) / ex / countS);
      int offsetQ = mode * countS * ex;
      if(countU)
      {
          // Typewriter reveal, one character per call, capped at 1000 so the counter stays bounded
          // on long pauses.
          charCount = Math.min(charCount + 1, 1000);
          String v1 = m.substring(offsetQ, Math.min(m.length(), offsetQ + countS * ex));
          String v2 = v1.substring(0, Math.min(charCount, v1.length()));
          // Lines not yet fully revealed are first drawn in offsetK. The revealed part is then
          // drawn over them in texOffsetQ.
          if(v2.length() < v1.length())
          {
              g.setColor(offsetK);
              for(int k = charCount / ex; k < countS; k++)
              {
                  if(k * ex < v1.length())
                  {
                      g.drawString(stripMarker(v1.substring(k * ex, Math.min(v1.length(), k * ex + ex))), offsetP, countT + k * 18, ex_2);
                  }
              }

          } else
          {
              // phase drops to 0 once the whole page is revealed.
              phase = 0;
          }
          g.setColor(texOffsetQ);
          for(int k = 0; k < countS; k++)
          {
              if(k * ex < v2.length())
              {
                  g.drawString(stripMarker(v2.substring(k * ex, Math.min(v2.length(), k * ex + ex))), offsetP, countT + k * 18, ex_2);
              }
          }

      } else
      {
          g.setColor(texOffsetQ);
          for(int k = 0; k < countS; k++)
          {
              if(offsetQ + k * ex < m.length())
              {
                  g.drawString(stripMarker(m.substring(offsetQ + k * ex, Math.min(m.length(), offsetQ + k * ex + ex))), offsetP, countT + k * 18, ex_2);
              }
          }

      }
  }
  /**
   * v must not be empty. A leading character found in chars is dropped before drawing.
   */
  private String stripMarker(String v)
  {
      char ch = v.charAt(0);
      for(int k = 0; k < chars.length; k++)
      {
          if(ch == chars[k])
          {
              return v.substring(1);
          }
      }

      return v;
  }
  
  private int randomInt(int margin)
  {
      // The shift pair clears the sign bit, so the result lies in 0..margin-1. margin must be
      // positive.
      return (random.nextInt() << 1 >>> 1) % margin;
  }
  private void resetScrollBuffers(int x1, int h2, int w2, int y2, int x3, int h3)
    {
        // Runs only once until flagM3 is cleared. Sets the four corners of the 176 x 220 screen
        // clockwise from the top left.
        if(!flagM3)
        {
            flagM3 = true;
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
  private void drawTileMap(Graphics gp, byte myLayer[][], Image myImages[])
  {
      if(myLayer == null || myImages == null)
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
      int ex = pixelX / tileWidth;
      int pixelY = cameraY % (176 + tileHeight);
      int offsetP = pixelY / tileHeight;
      // First row index that wraps to the top of the back buffer. Tiles from this row on are drawn
      // from buffer row 0 instead of below the camera row.
      int texOffsetQ = startRow + visibleRows - offsetP;
      // First column index that wraps to the left edge of the back buffer, the column counterpart
      // of texOffsetQ.
      int texOffsetK = startCol + colsVisible - ex;
      // Number of columns and rows scrolled since the last frame. countP and countQ still hold the
      // previous frame's start column and row here.
      int countR = Math.abs(startCol - countP);
      int countS2 = Math.abs(startRow - countQ);
      int i2;
      int j2;
      if(!bufferReady)
      {
          // only the columns and rows that scrolled into view are drawn into the back buffer
    	  if(startCol > countP)
          {
              for(j2 = startRow; j2 < Math.min(startRow + (176 / tileHeight + 1), myLayer.length); j2++)
              {
                  for(i2 = 0; i2 < countR; i2++)
                  {
                      if(myLayer[j2][Math.min(startCol + 176 / tileWidth - i2, myLayer[j2].length - 1)] > 0)
                      {
                          byte countW2 = myLayer[j2][Math.min(startCol + 176 / tileWidth - i2, myLayer[j2].length - 1)];
                          // Tile values 1..myImages.length use image value-1 with argument 20.
                          // Larger values reuse image value-length-1 with argument 0. With 10
                          // images, value 13 draws image 2. Values of 0 or less are empty cells
                          // and are skipped.
                          int m = countW2 <= myImages.length ? countW2 - 1 : countW2 - myImages.length - 1;
                          int ex_2 = countW2 <= myImages.length ? 20 : 0;
                          if(j2 < texOffsetQ)
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, myImages[m], ((ex == 0 ? colsVisible - 1 : ex - 1) - i2) * tileWidth, (j2 - startRow + offsetP) * tileHeight, 20, ex_2);
                          } else
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, myImages[m], ((ex == 0 ? colsVisible - 1 : ex - 1) - i2) * tileWidth, (j2 - texOffsetQ) * tileHeight, 20, ex_2);
                          }
                      }
                  }

              }

          } else
          if(startCol < countP)
          {
              for(j2 = startRow; j2 < Math.min(startRow + (176 / tileHeight + 1), myLayer.length); j2++)
              {
                  for(i2 = 0; i2 < countR; i2++)
                  {
                      if(myLayer[j2][Math.max(startCol + i2, 0)] > 0)
                      {
                          byte countW2 = myLayer[j2][Math.max(startCol + i2, 0)];
                          int m = countW2 <= myImages.length ? countW2 - 1 : countW2 - myImages.length - 1;
                          int ex_2 = countW2 <= myImages.length ? 20 : 0;
                          if(j2 < texOffsetQ)
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (ex + i2) * tileWidth, (j2 - startRow + offsetP) * tileHeight, 20, ex_2);
                          } else
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (ex + i2) * tileWidth, (j2 - texOffsetQ) * tileHeight, 20, ex_2);
                          }
                      }
                  }

              }

          }
          if(startRow > countQ){
              for(j2 = startCol; j2 < Math.min(startCol + (176 / tileWidth + 1), myLayer[0].length); j2++)
              {
                  for(i2 = 0; i2 < countS2; i2++)
                  {
                      if(myLayer[Math.min(startRow + 176 / tileHeight - i2, myLayer.length - 1)][j2] > 0)
                      {
                          byte countW2 = myLayer[Math.min(startRow + 176 / tileHeight - i2, myLayer.length - 1)][j2];
                          int m = countW2 <= myImages.length ? countW2 - 1 : countW2 - myImages.length - 1;
                          int ex_2 = countW2 <= myImages.length ? 20 : 0;
                          if(j2 < texOffsetK)
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (j2 - startCol + ex) * tileWidth, ((offsetP == 0 ? visibleRows - 1 : offsetP - 1) - i2) * tileHeight, 20, ex_2);
                          } else
                          {
                              GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (j2 - texOffsetK) * tileWidth, ((offsetP == 0 ? visibleRows - 1 : offsetP - 1) - i2) * tileHeight, 20, ex_2);
                          }
                      }
                  }

              }
          } else if(startRow < countQ){
              for(j2 = startCol; j2 < Math.min(startCol + (176 / tileWidth + 1), myLayer[0].length); j2++)
              {
                  for(i2 = 0; i2 < countS2; i2++)
                  {
                      if(myLayer[startRow + i2][j2] > 0){
                      byte countW2 = myLayer[startRow + i2][j2];
                      int m = countW2 <= myImages.length ? countW2 - 1 : countW2 - myImages.length - 1;
                      int ex_2 = countW2 <= myImages.length ? 20 : 0;
                      if(j2 < texOffsetK)
                      {
                          GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (j2 - startCol + ex) * tileWidth, (offsetP + i2) * tileHeight, 20, ex_2);
                      } else
                      {
                          GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (j2 - texOffsetK) * tileWidth, (offsetP + i2) * tileHeight, 20, ex_2);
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
          for(j2 = startRow; j2 < Math.min(startRow + (176 / tileHeight + 1), myLayer.length); j2++)
          {
              for(i2 = startCol; i2 < Math.min(startCol + (176 / tileWidth + 1), myLayer[j2].length); i2++)
              {
                  if(myLayer[j2][i2] <= 0)
                  {
                      continue;
                  }
                  byte countW2 = myLayer[j2][i2];
                  int m = countW2 <= myImages.length ? countW2 - 1 : countW2 - myImages.length - 1;
                  int n = countW2 <= myImages.length ? 20 : 0;
                  if(j2 < texOffsetQ && i2 < texOffsetK)
                  {
                      GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (i2 - startCol + ex) * tileWidth, (j2 - startRow + offsetP) * tileHeight, 20,  n);
                  } else if(j2 >= texOffsetQ && i2 >= texOffsetK)
                  {
                      GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (i2 - texOffsetK) * tileWidth, (j2 - texOffsetQ) * tileHeight, 20, n);
                  } else if(j2 < texOffsetQ && i2 >= texOffsetK)
                  {
                      GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (i2 - texOffsetK) * tileWidth, (j2 - startRow + offsetP) * tileHeight, 20,n);
                  } else
                  {
                      GfxUtil.drawTransformed(backBufferGraphics, myImages[m], (i2 - startCol + ex) * tileWidth, (j2 - texOffsetQ) * tileHeight, 20, n);
                  }
              }

          }

          
          
          // After one full redraw, later frames only paint the edge strips that scrolled into
          // view. This works only while countP and countQ track the buffer contents.
          bufferReady = false;
      }
      // The back buffer is (176 + tileWidth) by (176 + tileHeight) and wraps at the camera offset.
      // Four blits stitch its quadrants back into screen order.
      gp.drawImage(backBuffer, -pixelX, -pixelY, Graphics.TOP | Graphics.LEFT);
      gp.drawImage(backBuffer, 176 + tileWidth - pixelX, -pixelY, Graphics.TOP | Graphics.LEFT);
      gp.drawImage(backBuffer, -pixelX, 176 + tileHeight - pixelY, Graphics.TOP | Graphics.LEFT);
      gp.drawImage(backBuffer, 176 + tileWidth - pixelX, 176 + tileHeight - pixelY, Graphics.TOP | Graphics.LEFT);

      // Remember this frame's start tile so the next call can tell how far the view scrolled.
      countP = startCol;
      countQ = startRow;
  }

  private void loadResource(int field, String v)
  {
	  // Nothing is loaded unless checksum equals the value derived from strings[7] minus
	  // keyOffset.
	  if(checksum != GameScreen.decodeString(strings[7]) - GameScreen.keyOffset){
		  return;
	  }
      try
      {
          dataStream = new DataInputStream(openResource(getClass(), v));
          int v2;
          // field picks the chunk reader: 0 and 3 read images, 1 and 4 read maps, 2 reads tiles.
          // Reading stops at the 1160851505 end tag or at any unknown tag, which the readers turn
          // into -1.
          do
          {
              switch(field)
              {
              case 0:
              case 3:
                  v2 = readImageChunk(field);
                  break;

              case 1:
              case 4:
                  v2 = readMapChunk(field);
                  break;

              case 2:
                  v2 = readTileChunk();
                  break;

              default:
                  v2 = -1;
                  break;
              }
          } while(v2 != 1160851505 && v2 != -1);
          dataStream.close();
          dataStream = null;
      }
      catch(Exception exception)
      {
          // A read failure is only logged, so the layers and images filled so far are kept.
          System.out.println("Map - loadFile() error: " + exception);
              }

  }
  private int readImageChunk(int index)
  {
      try
      {
          int j5 = 0;
          int v = dataStream.readInt();
          switch(v)
          {
          case 1160851505:
              break;

          default:
              v = -1;
              break;

          case 1412509745:
              // The size chunk must come before the image chunk, since the sheet is cut using
              // tileWidth and tileHeight.
              tileWidth = dataStream.readShort();
              tileHeight = dataStream.readShort();
              break;
              
          case 1345400881:
              short countV = dataStream.readShort();
              short countW = dataStream.readShort();
              for(int i1 = 0; i1 < countV; i1++)
              {
                  byte buffer[] = new byte[dataStream.readInt()];
                  for(int j4 = 0; j4 < buffer.length; j4++)
                  {
                      buffer[j4] = dataStream.readByte();
                  }

                  Image img = Image.createImage(buffer, 0, buffer.length);
                  countT = img.getWidth() / tileWidth;
                  // For field 0 with dogX up to 7 the whole image is kept as the background.
                  // Otherwise it is cut row by row into countW tiles, so countW must be at least
                  // the number of tiles in all the chunk's sheets.
                  if(index == 0 && dogX <= 7)
                  {
                      backgroundImage = img;
                  } else
                  {
                      // cut the sheet into single tiles, after those of the chunk's earlier sheets
                      if(j5 == 0)
                          digits = new Image[countW];
                      for(int k5 = 0; k5 < img.getHeight() / tileHeight; k5++)
                      {
                          for(int l5 = 0; l5 < img.getWidth() / tileWidth; l5++)
                          {
                              digits[j5] = Image.createImage(tileWidth, tileHeight);
                              digits[j5].getGraphics().drawImage(img, -l5 * tileWidth, -k5 * tileHeight, Graphics.TOP | Graphics.LEFT);
                              j5++;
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
          return v;
      }
      catch(Throwable throwable)
      {
          throw rethrow(throwable);
      }
  }

  private int readMapChunk(int index)
  {
      try
      {
          int v = dataStream.readInt();
          switch(v)
          {
          default:
              v = -1;
              break;
              
          case 1295069233:
              mapCols = dataStream.readShort();
              mapRows = dataStream.readShort();
              // The map is stored row-major, mapRows rows of mapCols bytes. field 1 fills
              // activeLayer and field 4 fills backLayer.
              byte myData[][] = new byte[mapRows][mapCols];
              for(int i2 = 0; i2 < mapRows; i2++)
              {
                  for(int j2 = 0; j2 < mapCols; j2++)
                  {
                      myData[i2][j2] = dataStream.readByte();
                  }

              }
              if(index == 1)
              {
                  activeLayer = myData;
              } else
              {
                  backLayer = myData;
              }
             
              break;
              
          case 1227960369:
              short v1 = dataStream.readShort();
              groupList = new Vector(v1);
              for(int i3 = 0; i3 < v1; i3++)
              {
                  short k3 = dataStream.readShort();
                  Vector v3 = new Vector(k3);
                  for(int i4 = 0; i4 < k3; i4++)
                  {                                        
                      // Each group entry is exactly three shorts.
                      short currentGroup[] = new short[3];
                      for(int i5 = 0; i5 < currentGroup.length; i5++)
                      {
                          currentGroup[i5] = dataStream.readShort();
                      }

                      v3.addElement(currentGroup);
                  }

                  groupList.addElement(v3);
                 
              }

              break;
          }
          return v;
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
          int offsetQ = dataStream.readInt();
          short rectangles[][];
          int countS2;
          switch(offsetQ)
          {
          default:
              offsetQ = -1;
              break;
              
          case 1345400881:
              // Image bytes are prefixed by an int length and appended to imageList in file order.
              countS2 = dataStream.readInt();
              byte buffer[] = new byte[countS2];
              for(int i1 = 0; i1 < countS2; i1++)
              {
                  buffer[i1] = dataStream.readByte();
              }

              Image img = Image.createImage(buffer, 0, buffer.length);
              imageList.addElement(img);              
              break;
              
          case 1227960369:
              // The rectangle count is a signed byte, so at most 127 rectangles of four shorts
              // each.
              countS2 = dataStream.readByte();// rects length
              rectangles = new short[countS2][4];// [length][4]
              for(int i7 = 0; i7 < countS2; i7++)
              {
                  for(int k7 = 0; k7 < rectangles[i7].length; k7++)
                  {
                      rectangles[i7][k7] = dataStream.readShort();
                  }

              }

              messages2.addElement(rectangles);
              break; 
          }
          return offsetQ;
      }
      catch(Throwable throwable)
      {
          throw rethrow(throwable);
      }
  }
  private void playMusicForLevel(int i, int j)
  {
	  // Levels up to 9 and 34..41 get track 1. Levels 10..33 and 42 on get track 2.
	  if(i > 9 && (i < 34 || i > 41))
      {
          if(i >= 42 || (i >= 10 && i <= 33))
          {
              requestMusic(2, j, false);
              System.out.println("play music_game2");
          }
      } else
      {
          requestMusic(1, j, false);
          System.out.println("play music_game1");
      }
  }

  private void requestMusic(int m, int i, boolean flag)
  {
	  exiting = false;
      byte back = currentMusic;
      currentMusic = (byte)m;
      // currentMusic is always updated. A change is signalled through exiting only when flag
      // forces it, or when flagAA is 0 and the track differs.
      if((musicOff == 0 && m == back || musicOff == 1) && !flag)
          return;
      exiting = true;
      fadeStep = i;
  }
  private void setVolume(int level)
  {
      // Volume is only touched while flagAA is 0.
      if(musicOff == 0)
          volumeControl.setLevel(level);
  }
  private void stopMusicPlayer()
  {
      // With flagAA at 1 no player is released.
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
            out.writeInt(debuffLevel);
            out.writeByte(difficulty);
            out.writeShort(player.x);
            out.writeShort(player.y);
            out.writeInt(player.value);
            out.writeShort(player.hp);
            out.writeInt(player.coins);
            out.writeShort(ballX);
            out.writeShort(player.width);
            out.writeShort(player.height);
            out.writeByte(attackSlot);
            out.writeByte(defenseLevel);
            out.writeBoolean(bridgeOpened);
            out.writeBoolean(bossAlive);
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
            for (int i = 0; i < flags.length; i++) {
                out.writeShort(flags[i]);
            }
            // Each list is written as its element count followed by every short of every entry. An
            // empty list therefore costs just one zero short.
            for (int i = 0; i < spriteLists.length; i++) {
                out.writeShort((spriteLists[i]).size());
                if ((spriteLists[i]).size() > 0) {
                    for (int j = 0; j < (spriteLists[i]).size(); j++) {
                        short[] entry = (short[]) (spriteLists[i]).elementAt(j);
                        for (int k = 0; k < entry.length; k++) {
                            out.writeShort(entry[k]);
                        }
                    }
                }
            }
            if (frameTilesA != null) {
                for (int i = 0; i < frameTilesA.length; i++) {
                    short[][] matrix;
                    if ((matrix = frameTilesA[i]) != null) {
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
            if (altLayerMaps != null) {
                for (int i = 0; i < altLayerMaps.length; i++) {
                    short[][] matrix;
                    if ((matrix = altLayerMaps[i]) != null) {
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
            Exception error = e;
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
                debuffLevel = in.readInt();
                difficulty = in.readByte();
                player.x = in.readShort();
                player.y = in.readShort();
                player.value = in.readInt();
                player.hp = in.readShort();
                player.coins = in.readInt();
                ballX = in.readShort();
                player.width = in.readShort();
                player.height = in.readShort();
                attackSlot = in.readByte();
                defenseLevel = in.readByte();
                bridgeOpened = in.readBoolean();
                bossAlive = in.readBoolean();
                itemIndex = in.readByte();
                for (int i = 0; i < slots.length; i++) {
                    slots[i] = in.readByte();
                }
                // itemIndex must be a valid index into slots. If it is not, the exception is
                // caught below, and the fields read so far stay overwritten while the rest keep
                // their old values.
                currentItem = slots[itemIndex];
                areaFlags = GfxUtil.readShortMatrix(in);
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = in.readShort();
                }
                for (int i = 0; i < spriteLists.length; i++) {
                    short count;
                    if ((count = in.readShort()) > 0) {
                        for (int j = 0; j < count; j++) {
                            spriteLists[i].addElement(new short[] { in.readShort(), in.readShort() });
                        }
                    }
                }
                if (frameTilesA != null) {
                    for (int i = 0; i < frameTilesA.length; i++) {
                        frameTilesA[i] = GfxUtil.readShortMatrix(in);
                    }
                }
                if (altLayerMaps != null) {
                    for (int i = 0; i < altLayerMaps.length; i++) {
                        altLayerMaps[i] = GfxUtil.readShortMatrix(in);
                    }
                }
                buffer.close();
                in.close();
            }
            closeStore();
        } catch (Exception e) {
            Exception error = e;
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
        int index = 0;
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

    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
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
        if ((tiles = itemData[dogX]) != null) {
            int row = Math.max(0, Math.min((sprite.y + sprite.reach) / tileHeight, mapRows - 1));
            for (int tile = 0; tile < tiles.length; tile++) {
                if (activeLayer[row][column] == tiles[tile]) {
                    return true;
                }
            }
        }
        if ((tiles = ladderTiles[dogX]) != null) {
            for (int dy = -1; dy <= 1; dy++) {
                int row = Math.max(0, Math.min(sprite.y / tileHeight + dy, mapRows - 1));
                for (int tile = 0; tile < tiles.length; tile++) {
                    if (activeLayer[row][column] == Math.abs(tiles[tile])) {
                        return true;
                    }
                }
            }
        }
        if (allies != null) {
            for (int index = 0; index < allies.size(); index++) {
                Sprite other = (Sprite) allies.elementAt(index);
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
