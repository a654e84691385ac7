/*
 * Runs scripted cutscenes, a timed overhead cue on a companion sprite, and the level setup they
 * rely on. runScene works as a per-call state machine: pendingAction picks the scene, comboCount
 * holds the step within it, and comboTimer counts calls inside a timed step. Steps that follow a
 * loadText call usually wait until paused is false. When a scene finishes, its entry in flags is
 * set to 1 and endEvent gets the scene id. startCue arms a 30-call countdown that
 * updateBossAttacks spends, and initLevel creates the player and companion sprites the other
 * methods move.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that also implements Runnable; the private methods below keep all their state
 * in these instance fields and the two static camera coordinates.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    private byte viewMode;
    private byte messageIndex;
    private String[] messages;
    private String[] textLines;
    /**
     * Acts as a gate: most scene steps after dialogue advance only once this is false, and
     * updateBossAttacks skips its countdown while it is true.
     */
    private boolean paused;
    private byte level;
    private String[] popupLines;
    private short popupHoldCount;
    private short popupHoldTime;
    private Game mainMidlet;
    private byte counter;
    private byte ammo;
    private byte difficulty3;
    private byte shopMode;
    private byte panelTab;
    private Image backgroundImage;
    private Vector[] itemLists;
    private Vector[] shopLists;
    private byte frameImageCount;
    private byte menuIndex2;
    private byte homeY;
    private byte saveSlot;
    private byte hintPage;
    private String[][] textTable;
    private byte alertLevel;
    private byte animFrame2;
    private byte difficulty;
    private Image[] actorImages;
    private Image[] backgroundImages;
    private Image[] itemImages;
    Sprite player;
    private byte armorLevel;
    private byte cursorX;
    private byte cursorY;
    private byte pendingAction2;
    private boolean attackQueued;
    private byte alignY;
    private byte[] flags2;
    private Vector activeObjects;
    private Sprite boss;
    private Sprite effectSprite;
    private Sprite coin;
    private Sprite activeSpell;
    private Sprite companionActor;
    private short tileWidth;
    private short tileHeight;
    private boolean paused3;
    private Sprite cursor2;
    private DataInputStream dataInput;
    /**
     * Id of the scene runScene advances; any negative value means no scene, and when a scene ends
     * the id also indexes flags.
     */
    private int pendingAction;
    private Vector messageQueue;
    /**
     * Per-scene done markers set to 1 by runScene; flags[4] also decides where updateBossAttacks
     * places the companion.
     */
    private int[] flags;
    /**
     * Step number inside the current scene; scene 4 also uses -1 and -2, which come between its
     * steps 2 and 3.
     */
    private int comboCount;
    /**
     * Call counter for the timed steps of scenes 4 and 15; scene 4 resets it to 0 whenever one of
     * its timed steps advances.
     */
    private int comboTimer;
    private boolean bossActive;
    private int[] cueData;
    private int cueParam;
    /**
     * Number of calls left during which updateBossAttacks holds the companion over the player;
     * startCue sets it to 30.
     */
    private int bossHealth;
    private short mapCount;
    private short[][] mapFloor;
    private short[][] mapTilesB;
    private short[][] mapItems;
    private short[][] layout;
    private short[][] mapStarts;
    private short levelIndex;
    private short exitY;
    private short currentLevel;
    private Vector enemySprites;
    private short[][][] itemTables;
    private short[][][] actorSpawns;
    private boolean dirty;
    private byte fireTimer;
    private boolean flashActive;
    private short mapCols;
    private short mapRows;
    /**
     * Left and top of the view in map pixels; several scene exits test a sprite against cameraX3 +
     * 240, the right side of the view.
     */
    public static int cameraX3;
    public static int cameraY3;
    private boolean needRedraw;
    private boolean autoFire;
    private Image backBuffer;
    private boolean created;
    /**
     * startCue compares magicKey with a value derived from encodedStrings[16] minus keyOffset and
     * changes nothing unless the two match.
     */
    private static String[] encodedStrings;
    private static long keyOffset;
    private int checksum;
    private static int magicKey = 19526;

    // Advances the scripted scene selected by pendingAction by one step.
    private void runScene() {
	// A negative pendingAction means no scene is running, so flags and endEvent are left
	// untouched.
	if (pendingAction < 0)
	    return;
	// Only a step that ends its scene sets this; the flag write and endEvent call at the bottom
	// depend on it.
	boolean finished = false;
	switch (pendingAction) {
	// These scenes have no steps of their own and finish on the first call where paused is false;
	// scene 14 then releases the camera, and scenes 16 to 19 start a cue that gives the companion
	// animation 12.
	case 0:
	case 7:
	case 12:
	case 13:
	case 14:
	case 16:
	case 17:
	case 18:
	case 19:
	    // Scene 14 re-aims the camera on every call, at the middle of tile column 1 on row 15,
	    // until it finishes.
	    if (pendingAction == 14)
		setCameraTarget(1 * this.tileWidth + this.tileWidth / 2, 15 * this.tileHeight, this.tileWidth / 2, this.tileHeight / 2);
	    if (!paused) {
		finished = true;
		if (pendingAction == 14) {
		    clearCameraMode();
		} else if (pendingAction >= 16) {
		    startCue(new int[] {35}, 12);
		}
	    }
	    break;
	case 1:
	    pendingAction2 = (byte) -1;
	    player.setDirection(5);
	    if (comboCount == 0) {
		getSpawned(0).setAnimation(0);
		// Step 0 makes the player walk until x is at least two tiles and mode is at most 1, and
		// only then plays spawned sprite 2.
		if (player.x >= 2 * tileWidth && player.mode <= 1) {
		    player.setAction(0);
		    pendingAction2 = (byte) -1;
		    if (getSpawned(2).animate(0, 1, 1)) {
			getSpawned(2).y = -2;
			comboCount = 1;
			loadText(56 + TextRanges.bounds[1][0], 56 + TextRanges.bounds[1][1]);
		    } else if (getSpawned(2).frame >= (getSpawned(2).frameCount << 1) / 3) {
			getSpawned(0).setPosition(getSpawned(2).x, getSpawned(2).y);
		    }
		} else {
		    player.setAction(1);
		}
	    } else if (comboCount == 1) {
		getSpawned(0).setAnimation(0);
		if (!paused) {
		    getSpawned(2).setPosition(getSpawned(0).x, getSpawned(0).y);
		    setCameraTarget(getSpawned(0).x, getSpawned(0).y, 6, 6);
		    // After tick 3 of the effect, sprite 0 is set to y = -2, and the effect sprite follows
		    // once animate returns true.
		    if (getSpawned(2).tick > 3) {
			getSpawned(0).y = -2;
		    }
		    if (getSpawned(2).animate(1, 1, 1)) {
			getSpawned(2).y = -2;
			clearCameraMode();
			comboCount = 2;
		    }
		}
	    } else if (comboCount == 2) {
		loadText(56 + TextRanges.bounds[2][0], 56 + TextRanges.bounds[2][1]);
		comboCount = 3;
	    } else if (comboCount == 3) {
		if (!paused) {
		    comboCount = 4;
		}
	    } else if (comboCount == 4) {
		getSpawned(1).setAnimation(1);
		setCameraTarget(getSpawned(1).x, getSpawned(1).y, 6, 6);
		moveSprite(getSpawned(1), 2, getSpawned(1).speed);
		// Sprite 1 stops once it is left of two thirds of the map width; with 20 columns of 16
		// pixels that is x < 213 (640 / 3).
		if (getSpawned(1).x < (this.mapCols * this.tileWidth << 1) / 3) {
		    clearCameraMode();
		    getSpawned(1).setAnimation(0);
		    loadText(56 + TextRanges.bounds[3][0], 56 + TextRanges.bounds[3][1]);
		    comboCount = 5;
		}
	    } else if (comboCount == 5) {
		if (!paused) {
		    getSpawned(1).setAnimation(1);
		    getSpawned(1).setDirection(5);
		    setCameraTarget(getSpawned(1).x, getSpawned(1).y, 6, 6);
		    moveSprite(getSpawned(1), 5, getSpawned(1).speed);
		    // The scene ends when sprite 1 is more than one tile past the right map edge.
		    if (getSpawned(1).x > this.mapCols * this.tileWidth + this.tileWidth) {
			clearCameraMode();
			comboCount = 6;
			finished = true;
		    }
		} else {
		    getSpawned(1).setAnimation(0);
		}
	    }
	    break;
	case 2:
	    if (comboCount == 0) {
		getSpawned(0).setAnimation(0);
		getSpawned(0).setDirection(2);
		loadText(56 + TextRanges.bounds[4][0], 56 + TextRanges.bounds[4][1]);
		comboCount = 1;
	    } else if (comboCount == 1) {
		if (!paused) {
		    getSpawned(0).setAnimation(1);
		    getSpawned(0).setDirection(5);
		    moveSprite(getSpawned(0), 5, getSpawned(0).speed);
		    if (getSpawned(0).x > cameraX3 + 240 + this.tileWidth) {
			comboCount = 2;
			finished = true;
		    }
		} else {
		    getSpawned(0).setAnimation(0);
		}
	    }
	    break;
	case 3: {
	    // Both limits come from the map middle; with 20 columns of 16 pixels, centerX is 160 and
	    // sprite 0 stops on passing below stopX 192.
	    final short centerX = (short) (this.mapCols * this.tileWidth / 2);
	    final short stopX = (short) (centerX + 2 * this.tileWidth);
	    if (comboCount == 0) {
		if (!paused) {
		    if (!isNear(player.x, centerX, 5)) {
			player.setDirection(directionBetween(centerX, player.x));
			player.setAction(1);
		    } else {
			player.setDirection(5);
			comboCount = 1;
			player.setAction(0);
		    }
		}
	    } else if (comboCount == 1) {
		getSpawned(0).setAnimation(1);
		getSpawned(0).setDirection(2);
		moveSprite(getSpawned(0), 2, getSpawned(0).speed);
		if (getSpawned(0).x < stopX) {
		    this.loadText(56 + TextRanges.bounds[7][0], 56 + TextRanges.bounds[7][1]);
		    comboCount = 2;
		}
	    } else if (comboCount == 2) {
		if (!paused) {
		    getSpawned(0).setAnimation(1);
		    getSpawned(0).setDirection(5);
		    moveSprite(getSpawned(0), 5, getSpawned(0).speed);
		    if (getSpawned(0).x > cameraX3 + 240 + this.tileWidth) {
			comboCount = 3;
			finished = true;
		    }
		} else {
		    getSpawned(0).setAnimation(0);
		}
	    }
	}
	    break;
	// Scene 4 runs steps 0, 1, 2, -1, -2, then either 3 and 4 or straight to 5, then 6 and 7;
	// finished is set at step 4 and again at step 7.
	case 4: {
	    pendingAction2 = (byte) -1;
	    if (comboCount == 0) {
		getSpawned(0).setDirection(5);
		getSpawned(0).setAnimation(0);
		getSpawned(1).setAnimation(0);
		player.setDirection(5);
		player.setAction(0);
		pendingAction2 = (byte) -1;
		setCameraTarget(getSpawned(0).x, getSpawned(0).y, 8, 0);
		// The wait grows with sprite 0's x: at x = 240 the limit is 20, so with post-increment the
		// text loads on the call where comboTimer was already 21.
		if (comboTimer++ > getSpawned(0).x / 12) {
		    loadText(56 + TextRanges.bounds[8][0], 56 + TextRanges.bounds[8][1]);
		    comboCount = 1;
		    comboTimer = 0;
		}
	    } else if (comboCount == 1) {
		player.setAction(0);
		setCameraTarget(getSpawned(0).x, getSpawned(0).y, 6, 0);
		getSpawned(0).setAnimation(0);
		getSpawned(1).setAnimation(0);
		if (!paused) {
		    getSpawned(2).setPosition(getSpawned(0).x, getSpawned(0).y);
		    getSpawned(2).setAnimation(0);
		    // Because of post-increment, this step advances on the call where comboTimer was 9,
		    // counting from its reset to 0.
		    if (comboTimer++ > 8) {
			loadText(56 + TextRanges.bounds[9][0], 56 + TextRanges.bounds[9][1]);
			comboCount = 2;
			comboTimer = 0;
		    }
		}
	    } else if (comboCount == 2) {
		getSpawned(0).setAnimation(0);
		getSpawned(1).setAnimation(0);
		getSpawned(2).setPosition(getSpawned(0).x, getSpawned(0).y);
		getSpawned(2).setAnimation(0);
		if (!paused) {
		    clearCameraMode();
		    // Walks the player until isNear places it at the middle of tile column 6 within 6
		    // pixels, then loads the next text.
		    if (!isNear(player.x, 6 * this.tileWidth + this.tileWidth / 2, 6)) {
			player.setDirection(5);
			player.setAction(1);
		    } else {
			player.setDirection(5);
			player.setAction(0);
			pendingAction2 = (byte) -1;
			loadText(56 + TextRanges.bounds[10][0], 56 + TextRanges.bounds[10][1]);
			comboCount = -1;
			comboTimer = 0;
		    }
		} else {
		    player.setAction(0);
		}
	    } else if (comboCount == -1) {
		player.setAction(0);
		getSpawned(1).setAnimation(0);
		getSpawned(2).setPosition(getSpawned(0).x, getSpawned(0).y);
		if (!paused) {
		    if (getSpawned(2).tick > 3) {
			getSpawned(0).y = -2;
		    }
		    if (getSpawned(2).animate(1, 1, 1)) {
			getSpawned(2).y = -2;
			comboCount = -2;
			this.loadText(56 + TextRanges.bounds[11][0], 56 + TextRanges.bounds[11][1]);
		    }
		} else {
		    getSpawned(2).setAnimation(0);
		}
		getSpawned(0).setAnimation(0);
	    } else if (comboCount == -2) {
		player.setAction(0);
		getSpawned(1).setAnimation(0);
		if (!paused) {
		    // With containsId(3), sprite 2 moves to sprite 1 and step 3 plays; without it the
		    // scene jumps to step 5, skipping the finish at step 4.
		    if (containsId(3)) {
			comboCount = 3;
			getSpawned(2).setPosition(getSpawned(1).x, getSpawned(1).y);
		    } else {
			comboCount = 5;
		    }
		}
	    } else if (comboCount == 3) {
		if (!paused) {
		    getSpawned(1).setAnimation(1);
		    if (getSpawned(2).tick > 3) {
			getSpawned(1).y = -2;
		    }
		    if (getSpawned(2).animate(1, 1, 1)) {
			getSpawned(2).y = -2;
			comboCount = 4;
			this.loadText(56 + TextRanges.bounds[12][0], 56 + TextRanges.bounds[12][1]);
		    }
		} else {
		    getSpawned(1).setAnimation(0);
		}
	    } else if (comboCount == 4) {
		if (!paused) {
		    comboCount = 5;
		    finished = true;
		}
	    } else if (comboCount == 5) {
		if (!paused) {
		    comboCount = 6;
		} else {
		    getSpawned(1).setAnimation(0);
		}
	    } else if (comboCount == 6) {
		if (!paused) {
		    // Step 6 launches the boss sprite's effect at the player and resets fireTimer and
		    // dirty; step 7 then waits for activeSpell to become null.
		    launchEffect(boss, 1, player.x, player.y, 5);
		    player.setAction(16);
		    fireTimer = 0;
		    dirty = false;
		    comboCount = 7;
		} else {
		    getSpawned(1).setAnimation(0);
		}
	    } else if (comboCount == 7) {
		if (activeSpell == null) {
		    finished = true;
		} else {
		    getSpawned(1).setAnimation(0);
		}
	    }
	}
	    break;
	// Scene 5 walks the player past five tiles, then after the dialogue sets enemy 0 to action 42
	// with timer 15; enemySprites must be non-empty or elementAt throws.
	case 5: {
	    getSpawned(0).setAnimation(0);
	    final short limitX = (short) (5 * this.tileWidth);
	    if (comboCount == 0) {
		this.player.setDirection(5);
		this.player.setAction(1);
		if (this.player.x > limitX) {
		    comboCount = 1;
		    this.loadText(56 + TextRanges.bounds[15][0], 56 + TextRanges.bounds[15][1]);
		}
	    } else if (comboCount == 1) {
		if (!paused) {
		    comboCount = 2;
		    ((Sprite) this.enemySprites.elementAt(0)).setAction(42);
		    ((Sprite) this.enemySprites.elementAt(0)).timer = 15;
		    this.messageQueue.removeAllElements();
		    finished = true;
		} else {
		    this.player.setAction(0);
		}
	    }
	}
	    break;
	// Scene 6 never sets finished; its last step hands over through changeScene(124) once
	// flashActive is false, so flags[6] is not written here.
	case 6: {
	    int step = 0;
	    if (comboCount == 0) {
		comboCount = 1;
	    } else if (comboCount == 1) {
		getSpawned(0).setAnimation(1);
		getSpawned(0).setDirection(2);
		moveSprite(getSpawned(0), 2, getSpawned(0).speed);
		short targetX;
		// targetX keeps the stop three tiles from the player on the side with room: with a
		// 320-pixel map and 16-pixel tiles, player x 100 gives 148, x 200 gives 248 (248 < 304),
		// and x 280 gives 232.
		if (this.player.x < this.mapCols * this.tileWidth / 2) {
		    targetX = (short) (this.player.x + 3 * this.tileWidth);
		} else if (this.player.x + 3 * this.tileWidth < this.mapCols * this.tileWidth - this.tileWidth) {
		    targetX = (short) (this.player.x + 3 * this.tileWidth);
		} else {
		    targetX = (short) (this.player.x - 3 * this.tileWidth);
		}
		if (getSpawned(0).x < targetX) {
		    this.loadText(56 + TextRanges.bounds[22][0], 56 + TextRanges.bounds[22][1]);
		    comboCount = 2;
		    this.player.setDirection(directionBetween(getSpawned(0).x, this.player.x));
		    getSpawned(0).setDirection(directionBetween(this.player.x, getSpawned(0).x));
		}
	    } else if (comboCount == 2) {
		if (!paused) {
		    getSpawned(0).setAnimation(1);
		    getSpawned(0).setDirection(5);
		    moveSprite(getSpawned(0), 5, getSpawned(0).speed);
		    this.player.setAction(1);
		    this.player.speed = getSpawned(0).speed;
		    this.player.setDirection(5);
		    // The player is parked outside the map once it passes the right edge; the view path
		    // and shake change only after sprite 0 is also within the last tile.
		    if (this.player.x > this.mapCols * this.tileWidth) {
			this.player.x = (short) (this.mapCols * this.tileWidth + this.tileWidth);
			this.player.y = (short) (this.mapRows * this.tileHeight + 5 * this.tileWidth);
			if (getSpawned(0).x > this.mapCols * this.tileWidth - this.tileWidth) {
			    this.initViewPath(1, 0, 0, 0, 240, 320);
			    this.endShakeCamera();
			    comboCount = 3;
			}
		    }
		} else if (messageIndex == this.messages.length / 2 + 1) {
		    this.beginShakeCamera();
		}
	    } else if (comboCount == 3) {
		if (!this.flashActive) {
		    this.changeScene(124);
		}
	    }
	}
	    break;
	// Scene 8 plays spawned sprite 1's effect, moving sprite 0 onto it from two thirds in, then
	// ends once its dialogue leaves paused false.
	case 8: {
	    getSpawned(0).setAnimation(0);
	    if (comboCount == 0) {
		this.player.setAction(0);
		pendingAction2 = -1;
		if (getSpawned(1).animate(0, 1, 1)) {
		    this.loadText(56 + TextRanges.bounds[17][0], 56 + TextRanges.bounds[17][1]);
		    comboCount = 1;
		    getSpawned(1).y = -2;
		} else if (getSpawned(1).frame >= (getSpawned(1).frameCount << 1) / 3) {
		    this.getSpawned(0).setPosition(getSpawned(1).x, getSpawned(1).y);
		}
	    } else if (comboCount == 1 && !paused) {
		comboCount = 2;
		this.messageQueue.removeAllElements();
		finished = true;
	    }
	}
	    break;
	// Scene 9 walks the player to tile column 10, puts sprite 1 two tiles to its right, and uses
	// that effect to bring in sprite 0 facing the player before it walks out of view.
	case 9: {
	    final short targetX = (short) (10 * this.tileWidth);
	    if (comboCount == 0) {
		if (!isNear(player.x, targetX, 5)) {
		    player.setDirection(directionBetween(targetX, player.x));
		    player.setAction(1);
		} else {
		    player.setDirection(5);
		    comboCount = 1;
		    player.setAction(0);
		    getSpawned(1).setPosition(player.x + 2 * tileWidth, player.y);
		}
	    } else if (comboCount == 1) {
		player.setAction(0);
		getSpawned(0).setAnimation(0);
		if (getSpawned(1).animate(0, 1, 1)) {
		    getSpawned(1).y = -2;
		    comboCount = 2;
		    this.loadText(56 + TextRanges.bounds[19][0], 56 + TextRanges.bounds[19][1]);
		} else if (getSpawned(1).frame >= (getSpawned(1).frameCount << 1) / 3) {
		    getSpawned(0).setPosition(getSpawned(1).x, getSpawned(1).y);
		    faceTowardPlayer(getSpawned(0));
		}
	    } else if (comboCount == 2) {
		if (!paused) {
		    getSpawned(0).setAnimation(1);
		    getSpawned(0).setDirection(5);
		    moveSprite(getSpawned(0), 5, getSpawned(0).speed);
		    if (getSpawned(0).x > cameraX3 + 240 + this.tileWidth) {
			comboCount = 3;
			finished = true;
		    }
		} else {
		    getSpawned(0).setAnimation(0);
		}
	    }
	}
	    break;
	// Step 0, and step 1 while paused, fall through to the player reset below; step 1 with paused
	// false finishes before it, and any other step breaks out at once.
	case 10:
	    getSpawned(0).setAnimation(1);
	    if (comboCount == 0) {
		comboCount = 1;
		this.loadText(56 + TextRanges.bounds[20][0], 56 + TextRanges.bounds[20][1]);
	    } else {
		if (comboCount != 1) {
		    break;
		}
		if (!paused) {
		    comboCount = 2;
		    this.messageQueue.removeAllElements();
		    finished = true;
		    break;
		}
	    }
	    player.setAction(0);
	    pendingAction2 = -1;
	    break;
	case 11:
	    player.setAction(1);
	    // Scene 11 ends once the player is within one tile of column 4, then updates object 2 and
	    // starts a cue with animation 13.
	    if (isNear(player.x, 4 * this.tileWidth, this.tileWidth)) {
		finished = true;
		player.setAction(0);
		updateObject(2, 0);
		startCue(new int[] { 54, -3, 52, -4 }, 13);
	    }
	    break;
	// Scene 15 pins the player one and a half tiles from the right edge and aims at enemy 0;
	// comboTimer is not reset here, so the scene ends at once if it is already above 30.
	case 15: {
	    player.setAction(0);
	    player.setFrame(0);
	    player.x = (short) (mapCols * tileWidth - tileWidth * 3 / 2);
	    pendingAction2 = (byte) -1;
	    final Sprite sprite2 = (Sprite) enemySprites.elementAt(0);
	    setCameraTarget(sprite2.x, sprite2.y, 8, 0);
	    if (comboTimer++ > 30) {
		clearCameraMode();
		finished = true;
	    }
	}
	    break;
	default:
	    break;
	}
	if (finished) {
	    // flags needs an entry at pendingAction; finishing ids reach 19, so it needs at least 20
	    // entries.
	    flags[pendingAction] = 1;
	    endEvent(pendingAction);
	    System.out.println("isCgEnd");
	}
    }

    /**
     * Arms the overhead cue: cueParam becomes the companion animation and bossHealth allows 30
     * calls of updateBossAttacks.
     */
    private void startCue(final int[] cueData, final int cueParam) {
        // integrity check against the encoded string table
        if (magicKey != decodeValue(encodedStrings[16]) - keyOffset)
            return;
        this.bossActive = true;
        this.cueData = cueData;
        this.cueParam = cueParam;
        this.bossHealth = 30;
    }

    /**
     * Works in two parts each call: the cue countdown first, then level placements that override
     * its position and end the cue.
     */
    private void updateBossAttacks() {
	if (this.bossActive && !this.paused && this.bossHealth > 0) {
	    this.companionActor.setDirection(5);
	    this.companionActor.x = this.player.x;
	    // Holds the companion at the player's x and at player.y minus the player's height minus 3
	    // while bossHealth lasts.
	    this.companionActor.y = (short) (this.player.y - this.player.height - 3);
	    this.companionActor.setAnimation(this.cueParam);
	    this.companionActor.updateView(cameraX3, cameraY3);
	    --this.bossHealth;
	}
	// Before flags[4] is set, level 4 shows the companion at the left edge once the view's left
	// lies within the first tile, which also cancels the cue.
	if (currentLevel == 4 && flags[4] == 0 && cameraX3 < 1 * tileWidth) {
	    bossActive = false;
	    companionActor.setDirection(5);
	    companionActor.setPosition(tileWidth / 2, 5 * tileHeight);
	    companionActor.setAnimation(18);
	    companionActor.updateView(cameraX3, cameraY3);
	}
	// Level 6 does the same near the bottom-right: with 20 columns of 16 pixels, cameraX3 must
	// exceed 64 (320 - 16 - 240), and the view bottom must come within two rows of the map bottom.
	if (currentLevel == 6 && flags[4] == 0
		&& cameraX3 + 240 > mapCols * tileWidth - 1 * tileWidth
		&& cameraY3 + 240 > mapRows * tileHeight - 2 * tileHeight) {
	    bossActive = false;
	    companionActor.setDirection(2);
	    companionActor.setPosition(mapCols * tileWidth - tileWidth / 2, 20 * tileHeight);
	    companionActor.setAnimation(18);
	    companionActor.updateView(cameraX3, cameraY3);
	}
	// After flags[4] is set and while containsId(3) is false, fixed spots apply on levels 2, 3, 4,
	// 34 and 35; elsewhere placed stays false and the cue keeps running.
	if (flags[4] != 0 && !containsId(3)) {
	    boolean placed = true;
	    if (currentLevel == 3) {
		companionActor.setDirection(2);
		companionActor.setPosition(mapCols * tileWidth - tileWidth / 2, mapCols * tileWidth / 2);
		companionActor.setAnimation(18);
	    } else if (currentLevel == 4) {
		// 320 - 80 equals 240; the upper spot with animation 21 is used until the view bottom
		// reaches two rows short of the map bottom.
		if (cameraY3 + 320 - 80 < mapRows * tileHeight - 2 * tileHeight) {
		    companionActor.setDirection(5);
		    companionActor.setPosition(3 * tileWidth, 8 * tileHeight);
		    companionActor.setAnimation(21);
		} else {
		    companionActor.setDirection(5);
		    companionActor.setPosition(3 * tileWidth, 14 * tileHeight);
		    companionActor.setAnimation(18);
		}
	    } else if (currentLevel == 2) {
		companionActor.setDirection(5);
		companionActor.setPosition(12 * tileWidth, 2 * tileHeight);
		companionActor.setAnimation(19);
	    } else if (currentLevel == 34) {
		companionActor.setDirection(2);
		companionActor.setPosition(mapCols * tileWidth - tileWidth / 2, 5 * tileHeight);
		companionActor.setAnimation(18);
	    } else if (currentLevel == 35) {
		companionActor.setDirection(2);
		companionActor.setPosition(mapCols * tileWidth - tileWidth / 2, 5 * tileHeight);
		companionActor.setAnimation(18);
	    } else {
		placed = false;
	    }
	    if (placed) {
		companionActor.updateView(cameraX3, cameraY3);
		bossActive = false;
	    }
	}
    }

    /**
     * tileWidth, tileHeight and mapStarts must be set before this runs, because the back buffer
     * size and the player's stats are taken from them.
     */
    private void initLevel() {
		    this.created = true;
		    // The buffer is one tile larger than the 240-pixel square each way, for example 256 by
		    // 256 with 16-pixel tiles.
		    this.backBuffer = Image.createImage(240 + this.tileWidth, 240 + this.tileHeight);
		    this.itemLists = new Vector[3];
		    for (int i = 0; i < this.itemLists.length; ++i) {
		      this.itemLists[i] = new Vector();
		    }
		    this.shopLists = new Vector[4];
		    for (int j = 0; j < this.shopLists.length; ++j) {
		      this.shopLists[j] = new Vector();
		    }
		    this.panelTab = 0;
		    this.shopMode = 0;
		    try {
		      // unit.bin is read in a fixed order: a short count, three sets of short arrays, then
		      // a table; a read out of order would misplace every later value.
		      this.dataInput = ImageUtil.openResource("/map/unit.bin");
		      this.mapCount = this.dataInput.readShort();
		      this.mapFloor = ImageUtil.readShortArrays(this.dataInput);
		      this.mapTilesB = ImageUtil.readShortArrays(this.dataInput);
		      this.mapItems = ImageUtil.readShortArrays(this.dataInput);
		      this.layout = ImageUtil.readShortTable(this.dataInput);
		      this.dataInput.close();
		      this.dataInput = null;
		    }
		    catch (Exception localException1)
		    {
		    }
		    // An exception while reading is dropped by the empty catch, so fields after the
		    // failing read keep their previous values; mapCount also sizes itemTables and
		    // actorSpawns below.
		    this.loadAnimations();
		    // Each animation is loaded just before createSprite gets the same id as its first
		    // element.
		    loadAnimation(41);
		    this.companionActor = createSprite(new short[]{41, 5, 0, 0, 0, 0});
		    loadAnimation(39);
		    this.effectSprite = createSprite(new short[]{39, 5, 0, 0, 0, 0});
		    loadAnimation(42);
		    this.coin = createSprite(new short[]{42, 5, 0, 0, 0, 0});
		    loadAnimation(40);
		    this.boss = createSprite(new short[]{40, 5, 0, 0, 0, 0});
		    loadAnimation(7);
		    // Row 0 of mapStarts supplies the player: index 2 goes into the sprite data, 0 and 1
		    // set its size, 3 and 4 set max life and power, and 5 to 7 set cursorX, cursorY and
		    // armorLevel.
		    this.player = createSprite(new short[]{7, 5, 0, 0, 0, this.mapStarts[0][2]});
		    this.player.width = this.mapStarts[0][0];
		    this.player.height = this.mapStarts[0][1];
		    this.player.maxLife = this.mapStarts[0][3];
		    this.player.maxPower = this.mapStarts[0][4];
		    this.player.life = this.player.maxLife;
		    this.cursorX = (byte)this.mapStarts[0][5];
		    this.cursorY = (byte)this.mapStarts[0][6];
		    this.armorLevel = (byte)this.mapStarts[0][7];
		    this.player.setDirection(5);
		    this.attackQueued = false;
		    this.pendingAction2 = -1;
		    this.alignY = -1;
		    this.levelIndex = -1;
		    this.exitY = -1;
		    loadAnimation(3);
		    this.cursor2 = createSprite(new short[]{3, 5, 0, 0, 320, 0});
		    this.actorImages = new Image[4];
		    for (int n3 = 0; n3 < this.actorImages.length; ++n3) {
		      this.actorImages[n3] = ImageUtil.loadImage("/g" + n3 + ".png");
		    }
		    this.backgroundImages = new Image[6];
		    for (int i1 = 0; i1 < this.backgroundImages.length; ++i1) {
		      this.backgroundImages[i1] = ImageUtil.loadImage("/p" + i1 + ".png");
		    }
		    // Only slots 20, 21 and 23 of the 26 item images are loaded; the rest stay null.
		    this.itemImages = new Image[26];
		    this.itemImages[20] = ImageUtil.loadImage("/item/itm20.png");
		    this.itemImages[21] = ImageUtil.loadImage("/item/itm21.png");
		    this.itemImages[23] = ImageUtil.loadImage("/item/itm23.png");
		    loadAnimation(5);
		    this.activeObjects = new Vector();
		    this.flags2 = new byte[4];
		    // One outer slot per map, each left null until filled elsewhere.
		    this.itemTables = new short[this.mapCount][][];
		    this.actorSpawns = new short[this.mapCount][][];
		    this.paused3 = false;
		    this.needRedraw = false;
		    this.autoFire = false;
		    this.paused = false;
  }

}
