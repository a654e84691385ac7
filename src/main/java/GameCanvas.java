/*
 * Declares the state of a full-screen game canvas. It extends the Nokia UI FullCanvas, which
 * covers the whole display, and implements Runnable, so an instance can serve as the body of a
 * Thread such as the one kept in gameThread. The fields group into several areas: key flags, frame
 * timing, camera and scroll positions, and tile, spawn and stat tables held as nested short
 * arrays. The rest hold sprite references and Vectors of actors, popup and dialog text, audio
 * through an MMAPI Player and VolumeControl, persistence through an RMS RecordStore, and a fixed
 * 256-byte buffer with its indices. Static fields are shared by every instance and by the whole
 * program.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private int delay;
    /**
     * A short holds -32768 to 32767. Any scroll value stored here must stay inside that range, or
     * the cast back to short wraps it to the opposite sign.
     */
    short scrollOffset;
    private byte mode;
    private byte pageCount;
    /**
     * Byte fields such as this one hold only -128 to 127. Adding 1 to 127 and casting back to byte
     * gives -128, so counters kept in bytes must stay within that range.
     */
    private byte armor;
    private String[] messages;
    private String[] labels;
    private boolean paused;
    private byte level;
    private String[] popupLines;
    private short popupCharCount;
    private short popupHoldCount;
    private short popupHoldTime;
    private boolean popupShown;
    private byte popupLine;
    private short popupX;
    private short popupY;
    private Game game;
    /**
     * Since the class implements Runnable, a thread built on this object runs its run method; this
     * reference keeps that thread reachable from the canvas.
     */
    private Thread gameThread;
    private int frameCounter;
    private long lastFrameTime;
    private long frameTime;
    private boolean running;
    byte screenState;
    private byte area;
    private boolean timerRunning;
    private byte ammo;
    private byte difficulty3;
    private byte ammo2;
    private byte shopMode;
    private byte panelTab;
    private Image backgroundImage;
    /**
     * Creating a Vector array allocates only the slots. Each element stays null until a Vector is
     * assigned to it, so code must fill a slot before adding to it.
     */
    private Vector[] itemLists;
    private Vector[] shopLists;
    private Image[] bgImages;
    private Sprite playerSprite;
    private Sprite enemySprite;
    private byte introStage;
    private short bossCountdown;
    private short scrollX;
    private short cloudX;
    private short attackDelay;
    private short hitboxX;
    Image[] frameImages;
    private byte frameImageCount;
    private byte menuIndex2;
    private byte homeY;
    private byte saveSlot;
    private byte hintPage;
    private byte backAvailable;
    /**
     * Both levels of this nested array start as null. Each row may be given its own length, since
     * Java arrays of arrays are jagged.
     */
    private String[][] dialogText;
    private byte[][] menuEnabled;
    private byte menuRow;
    private byte[] menuScrollPos;
    private byte visibleCount;
    private byte menuTopRow;
    private byte alertLevel;
    private byte animFrame2;
    private byte difficulty;
    private Image[] actorImages;
    private Image[] backgroundImages;
    private Image[] itemImages;
    Sprite player;
    private boolean actionHeld;
    private boolean actionDone;
    private boolean flagged2;
    private byte weaponId;
    private byte armorId;
    private byte armorLevel;
    private long keyPressTime;
    private byte enemies;
    private byte directionX;
    private byte cursorX;
    private byte cursorY;
    private byte fallSpeed;
    private byte focusIndex;
    private byte marginX;
    private byte gravity;
    private byte friction;
    private byte decel;
    private byte pendingAction2;
    private boolean attackQueued;
    private byte alignY;
    private byte frameIdx;
    private long hitTime;
    private byte pickupCount;
    private byte currentItem;
    private byte[] flags2;
    private byte jumpTarget;
    private byte charge;
    private boolean hasShield;
    private byte riderIndex;
    private short hitboxY;
    private Vector activeSprites;
    private byte currentType;
    private Sprite boss;
    private Sprite bossSprite;
    private Sprite coin;
    private Sprite activeSpell;
    private Vector activeSprites2;
    private Sprite gunner;
    private Sprite companionActor;
    private Vector projectiles;
    private byte velocityY;
    private boolean gameOver;
    private short tileWidth;
    private short tileHeight;
    private boolean paused3;
    private byte animSpeed;
    private short fontSize;
    private short hitOffY;
    private Sprite cursor2;
    private Sprite menuWidget;
    /**
     * An MMAPI VolumeControl works on levels from 0 to 100. Its setLevel returns the level
     * actually applied, which can differ from the one requested.
     */
    private VolumeControl volumeControl;
    private int baseVolume;
    private int currentVolume;
    private int fadeStep;
    /**
     * An MMAPI Player moves through the unrealized, realized, prefetched and started states. It
     * must be at least realized before getControl can supply a VolumeControl.
     */
    private Player musicPlayer;
    private byte musicTrack;
    private byte menuIndex;
    /**
     * An RMS record store keeps its byte-array records on the device between runs of the MIDlet.
     * Each open call should be matched by a close.
     */
    private RecordStore recordStore;
    private DataInputStream dataInput;
    private Random random;
    private Font font;
    /**
     * Static, so one Graphics reference is shared by the class rather than held per canvas.
     * Whatever assigns it last is what every user of the field sees.
     */
    static Graphics g;
    private IntroScreen introScreen;
    private byte afterState;
    private boolean confirmed;
    private int backdropY;
    private int backdropX;
    private byte activeBanner;
    private short[][] bannerPositions;
    private int flyX;
    private int flyY;
    private int flyWidth;
    private int flyHeight;
    private int flySpeed;
    private int flyCountdown;
    private boolean hintShown;
    private short scrollX2;
    private short scrollY;
    private int lastHealth;
    private int elapsedTicks;
    private int tickCounter;
    private int elapsedTicks2;
    private int lives;
    private int levelBlink;
    private byte flashSlot;
    private byte flashTimer2;
    private int blinkCounter;
    private int bonusScore;
    int difficulty2;
    int bestTime;
    byte bestStage;
    byte bonusPercent;
    private boolean paused4;
    private boolean busy;
    private int cameraX;
    private int cameraY;
    private int introStep;
    private int pendingAction;
    private Vector messageQueue;
    private int[] flags;
    private int comboCount;
    private int comboTimer;
    private boolean bossActive;
    private int[] cueData;
    private int cueParam;
    private int bossHealth;
    private short mapCount;
    /**
     * Each map table is an array of short rows. Rows can differ in length, so any index into a row
     * must be checked against that row's own length.
     */
    private short[][] mapFloor;
    private short[][] mapTilesB;
    private short[][] mapItems;
    private short[][] layout;
    private short[][] mapStarts;
    private short[][] proTableB;
    private short[][] proTableC;
    private short[][] baseStats;
    private short[][] bonusTable;
    private short areaId;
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
    /**
     * Three levels of arrays, with each outer entry holding its own table of short rows.
     */
    private short[][][] itemTables;
    private Vector bulletList;
    private Vector actors;
    private Vector actorGroups;
    private short[][][] actorSpawns;
    private short cameraTargetX;
    private short cameraTargetY;
    private short lastPlayerX;
    private short lastPlayerY;
    private short cameraStepX;
    private short cameraStepY;
    private short cameraMode;
    private short cameraHalfWidth;
    private short cameraHalfHeight;
    private boolean dirty;
    private byte[] keyCodes;
    private byte fireTimer;
    private byte[] levelCodes;
    private String dialogText2;
    private String[] dialogOptions;
    private boolean dialogOpen;
    private byte dialogType;
    private byte hasSelection;
    private byte pendingIndex;
    private short bossX;
    private short bossY;
    private short bossSpeed;
    private short longTextWidth;
    private boolean confirmReady;
    private int messageStartState;
    /**
     * A java.util.Timer runs its scheduled tasks on a background thread of its own, separate from
     * both the game thread and the UI thread.
     */
    private Timer timer;
    int frameIndex;
    boolean upPressed;
    boolean downPressed;
    private boolean leftPressed;
    private boolean downHeld;
    private boolean softKeyRight;
    private boolean softKeyLeft;
    private boolean fireKey;
    private boolean okPressed;
    private boolean backPressed;
    private boolean cyclePressed;
    private boolean cancelPressed;
    private boolean key0Pressed;
    private boolean key1Pressed;
    private boolean key3Pressed;
    private boolean key7Pressed;
    private boolean downAltHeld;
    private short[] charTable;
    private int frameIndex2Unused;
    private char[] markerChars;
    private int frameIndex_J;
    private boolean wrapEnabled;
    private boolean flashActive;
    private int charsPerLine;
    private int flashTimer;
    private int flashDirection;
    private int flashColor;
    private int[] pathX;
    private int[] pathY;
    private short mapCols;
    private short mapRows;
    private byte[][] tileMap;
    private byte[][] backTilesAlt;
    private Image overlayImage;
    private Image[] overlayImages;
    /**
     * Public and static, so these two camera values are one pair for the whole program and can be
     * read or changed from any class.
     */
    public static int cameraX3;
    public static int cameraY3;
    private static int lastMapWidth;
    private static int lastMapHeight;
    private boolean needRedraw;
    private boolean autoFire;
    private Vector soundQueue;
    private Vector dropQueue;
    private Vector frameImages2;
    /**
     * An offscreen Image paired with the Graphics kept in bufferGraphics. Drawing into that
     * Graphics changes this Image rather than the display.
     */
    private Image backBuffer;
    private Graphics bufferGraphics;
    private boolean created;
    private int lastTileX;
    private int lastTileY;
    private int stepX;
    private int stepY;
    private int tileSetSplit;
    private boolean debugMode;
    /**
     * Static tables start as null and are shared by all instances once assigned.
     */
    private static String[] stringTable;
    private static byte[] data;
    /**
     * Set to 0 explicitly, which is also the default for an int field.
     */
    private int stateIndex = 0;
    private int tickValue;
    private long startTime;
    private static long launchTime;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * Starts at 2 rather than the default 0, so any code that reads stage before assigning it sees
     * 2.
     */
    private byte stage = 2;
    /**
     * The final modifier fixes which array this field refers to, but the array's contents can
     * still change. Valid offsets into it run from 0 to 255, so the offset, length, read and write
     * indices must keep within those bounds.
     */
    private final byte[] buffer = new byte[256];
    private int bufferOffset;
    private int bufferLength;
    private int readIndex;
    private int writeIndex;
    private int areaWidth;
    private int areaHeight;
    private int drawColor;
    private long timestamp;
    private int checksum;
    private byte[] payload;
    private int[] lookupTable;
    /**
     * A static int counter starts at 0 and is shared across every instance of the class.
     */
    private static int instanceCount;
    private static byte[] cache;
    /**
     * These static values are set once when the class is initialized and are shared by every
     * instance. Several of the int and long fields start from the same literal.
     */
    private static int storedInt0 = 19526;
    private static long storedLong1 = 420231888;
    private static int storedInt2 = 19526;
    private static long storedLong3 = -72193853;
    private static int storedInt4 = -1571181280;
    private static long storedLong5 = -989949539;
    private static int storedInt6 = 19526;
    private static long storedLong7 = -126577053;
    private static int storedInt8 = 735241049;
    private static long storedLong9 = -157039901;
    private static int storedInt10 = -73442286;
    private static long storedLong11 = -36140827;
    private static int storedInt12 = 3172467;
    private static long storedLong13 = -1710967897;
    private static int storedInt14 = 1259352572;
    private static long storedLong15 = 19526;
    private static int storedInt16 = 19526;
    private static long storedLong17 = 19526;
    private static int storedInt18 = 1779230842;
    private static long storedLong19 = 1779230842;
}
