import java.io.DataInputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implementing Runnable lets an instance be handed to a Thread. Its run method then executes on
 * that new thread, apart from the thread that delivers paint and key events. Being final, the
 * class cannot be subclassed.
 */
public final class GameScreen extends Canvas implements Runnable {
   private int ticks;
   /**
    * Package-private, so other classes in the same package can read and write this directly, as
    * they can the other fields without an access modifier.
    */
   short areaId;
   private byte phase;
   private byte subPhase;
   private byte menuIndex;
   private String[] messages;
   private String[] labels;
   private boolean running;
   private byte level;
   private String[] menuItems;
   private short tileWidth;
   private short tileHeight;
   private short mapCols;
   private boolean loaded;
   /**
    * Byte fields such as this hold -128 to 127. Adding 1 to 127 wraps silently to -128, so counts
    * kept in bytes must stay inside that range.
    */
   private byte lives;
   private short heroX;
   private short heroY;
   private Game game;
   private Thread thread;
   private int frame;
   private long startTime;
   private long lastTick;
   private boolean paused;
   byte mode;
   private byte previousMode;
   private boolean busy;
   private byte counter;
   private byte direction;
   private byte facing;
   private byte attackSlot;
   private byte ammo;
   private Image background;
   /**
    * CLDC's Vector is untyped, so each element read from these lists needs a cast to its real
    * type. A wrong cast fails only at run time, with ClassCastException.
    */
   private Vector[] spriteLists;
   private Vector[] altItemLists;
   private Image[] frameImages;
   private Sprite introSprite;
   private Sprite focusSprite;
   private byte cursorMode;
   private short exitX;
   private short exitY;
   private short coinX;
   private short coinY;
   private short gemX;
   Image[] icons;
   private byte bonusScore;
   private byte exitMode;
   private byte scrollOffset;
   private byte currentItem;
   private byte animLimit;
   private byte defenseLevel;
   private String[][] actionLabels;
   private byte[][] menuEnabled;
   private byte currentGroup;
   private byte[] slots;
   private byte pageIndex;
   private byte soundOn;
   private byte activeCloud;
   private byte menuWidth;
   private byte difficulty;
   private Image[] bulletImages;
   private Image[] hudIcons;
   private Image[] pageImages;
   Sprite player;
   private boolean airborne;
   private boolean cutsceneDone;
   private boolean confirmPending;
   private byte aimDir;
   private byte comboIndex;
   private byte bestScore;
   private long comboTime;
   private byte dialogResult;
   private byte combo;
   private byte critPercent;
   private byte secondaryAmmo;
   private byte attackPhase;
   private byte activeCount;
   private byte directionMode;
   private byte fadeLevel;
   private byte targetFadeLevel;
   private byte bombs;
   private byte lineCount;
   private boolean cleared;
   private byte stage;
   private byte waveIndex;
   private long idleSince;
   private byte scrollStep;
   private byte selectedOption;
   private byte[] byteRow;
   private byte exitColumn;
   private byte lastCheckpoint;
   private boolean dying;
   private byte actionCount;
   /**
    * As a short this holds -32768 to 32767. 32767 plus 1 wraps silently to -32768.
    */
   private short heroGold;
   private Vector effects;
   private byte bonusStrength;
   private Sprite boss;
   private Sprite buttonSprite;
   private Sprite bossTarget;
   private Sprite activeSkill;
   private Vector effects2;
   private Sprite auxActor;
   private Sprite effectSprite;
   private Vector activeSprites;
   private byte currentSpriteType;
   private boolean finished;
   private short fadeAlpha;
   private short fadeTarget;
   private boolean gameOver;
   private byte currentMusic;
   private short bgOffset;
   private short bgOffset2;
   private Sprite cgSprite;
   private Sprite panelSprite;
   private VolumeControl volumeControl;
   private int volumeLevel;
   private int fadeVolume;
   private int fadeStep;
   private Player musicPlayer;
   private byte musicIndex;
   private byte soundIndex;
   private RecordStore recordStore;
   private DataInputStream dataStream;
   private Random random;
   private Font font;
   /**
    * Static, so every instance shares this one reference. MIDP only promises that a Graphics
    * passed to paint works during that paint call, so a reference kept here is tied to the call
    * that stored it.
    */
   static Graphics currentGraphics;
   private GameDialog dialog;
   private byte dialogType;
   private boolean dialogVisible;
   private int pixelW;
   private int pixelH;
   private byte cloudCount;
   private short[][] cloudPos;
   private int mapW;
   private int mapH;
   private int mapX;
   private int mapY;
   private int lastDrawX;
   private int lastDrawY;
   private boolean mapDirty;
   private short camX;
   private short camY;
   private int viewLeft;
   private int viewTop;
   private int viewRight;
   private int viewBottom;
   private int scrollX;
   private int scrollY;
   private byte scrollDirX;
   private byte scrollDirY;
   private int targetX;
   private int targetY;
   int scoreA;
   int scoreB;
   byte currentStage;
   byte currentArea;
   private boolean autoFire;
   private boolean bufferReady;
   private int clipLeft;
   private int clipTop;
   private int clipWidth;
   private int clipHeight;
   private Vector messageQueue;
   private int[] clipX;
   private int cameraX;
   private int cameraY;
   private boolean shaking;
   private int[] clipY;
   private int shakeX;
   private int shakeY;
   private short itemPrice;
   private short[][] tileLayer;
   private short[][] objectLayer;
   private short[][] collisionLayer;
   private short[][] itemTable;
   private short[][] enemyTable;
   private short[][] eventTable;
   private short[][] doorTable;
   private short[][] npcTable;
   private short[][] shopTable;
   private short layerWidth;
   private short layerHeight;
   private short spawnX;
   private short spawnY;
   private short doorX;
   private short doorY;
   private short bossX;
   private short bossY;
   private short[][] pathTable;
   private Vector groupLists;
   private short[][] animTable;
   private short[][][] frameData;
   private Vector imageList;
   private Vector pendingEvents;
   private Vector removedSprites;
   private short[][][] moduleData;
   private short bonusTimer;
   private short comboCount;
   private short itemCount;
   private short ammoBlink;
   private short boardCols;
   private short boardRows;
   private short fadeTimer;
   private short drift;
   private short flashTimer;
   private boolean autoTarget;
   private byte[] loadBytes;
   private byte saveSlot;
   private byte[] saveData;
   private String statusText;
   private String[] textLines;
   private boolean textVisible;
   private byte textLineIndex;
   private byte textLineCount;
   private byte textSpeed;
   private short textX;
   private short textY;
   private short textWidth;
   private short textHeight;
   private boolean timerStarted;
   private int timerTicks;
   private Timer timer;
   int animFrame;
   private boolean isKeyDown;
   boolean soundEnabled;
   boolean vibrationEnabled;
   private boolean upPressed;
   private boolean downPressed;
   private boolean leftPressed;
   private boolean rightPressed;
   private boolean firePressed;
   private boolean fireHeld;
   private boolean confirmHeld;
   private boolean cycleHeld;
   private boolean softLeftPressed;
   private boolean softRightPressed;
   private boolean starPressed;
   private boolean poundPressed;
   private boolean askTeleport;
   private boolean bridgeOpened;
   private short[] pageItems;
   boolean needsRepaint;
   private int inputLength;
   private char[] inputChars;
   private int inputCursor;
   private boolean inputActive;
   private boolean inputDone;
   private int energy;
   private int maxEnergy;
   private int[] hashWords;
   private int[] checkWords;
   private short panelX;
   private short panelY;
   private byte[][] menuLayout;
   private byte[][] shopLayout;
   private Image backgroundImage;
   private Image[] numberImages;
   /**
    * Public and static, so one pair of values serves every instance, and any class can read or
    * overwrite them.
    */
   public static int screenWidth;
   public static int screenHeight;
   private static int originX;
   private static int originY;
   private boolean exiting;
   private boolean saved;
   private Vector drawQueue;
   private Vector overlayQueue;
   private Vector deferredQueue;
   private Image backBuffer;
   private Graphics bufferGraphics;
   private boolean renderStarted;
   private int visibleRows;
   private int visibleCols;
   private int firstRow;
   private int firstCol;
   private int cursorIndex;
   private boolean sceneReady;
   private static String[] strings;
   private static byte[] data;
   private int stringIndex = 0;
   private int seed;
   private long checkCounter;
   private static long startStamp;
   private static MIDlet midlet;
   private Image splashImage;
   private byte divisor = 2;
   /**
    * The reference is final but the 256 entries are not, so their contents can still be rewritten.
    * The size covers every index an unsigned byte can give, 0 to 255, so any value masked with
    * 0xFF is always in range.
    */
   private final byte[] keyTable = new byte[256];
   private int guardState;
   private int guardStep;
   private int guardMask;
   private int guardShift;
   private int guardLimit;
   private int guardIndex;
   private int guardCount;
   private long guardValue;
   private int guardResult;
   private byte[] cipherBytes;
   private int[] cipherTable;
   private static int cursor;
   private static byte[] byteBuffer;
   /**
    * These statics are not final, so assigning one changes it for every instance and for any code
    * that reads it afterwards.
    */
   private static int hashSeed = -98818633;
   private static long hashOffset = 19526;
   private static int hashPrime = -1757983097;
   private static long keyOffset = 19526;
   private static int keyMask = 389218672;
   private static long keyMultiplier = -1710967897;
   private static int blockMask = 3173054;
   private static long blockSeed = 1003187502;
   private static int blockOffset = 19526;
   private static long blockMultiplier = 1788025160;
   private static int rotateMask = -1571181280;
   private static long rotateSeed = 1245681549;
   private static int mixMask = 1216465816;
   private static long mixOffset = 19526;
   private static int shuffleMask = 3173054;
   private static long shuffleSeed = 456141970;
   private static int checkMask = -2140767299;
   private static long checkSeed = 456141970;
   private static int finalMask = -1710967897;
   private static long finalSeed = 1362454174;
}
