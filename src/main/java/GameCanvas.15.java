/*
 * Loads, tracks and tears down the level content for a full-screen game canvas, and moves its
 * camera. Each scene's binary file supplies the map layers, enemies, items and object actors; the
 * shared projectile animation tables come from one separate file. When the player stands in an
 * exit rectangle, checkExits calls beforeSceneChange, enterScene and afterSceneChange in that
 * order. enterScene frees the old scene's animations before loadScene loads the new ones, then
 * places the player and the camera. The static cameraX/cameraY and the target, step and mode
 * fields are shared by panning, following, clamping and the two shake effects. checkPrompts raises
 * at most one yes/no prompt per scene entry.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private int screenState;
    private byte mode;
    private String[] texts;
    private String[] menuItems;
    private boolean textShown;
    private byte textIndex;
    private String[] dialogLines;
    private short hudX;
    private short hudY;
    private short hudValue;
    private Game game;
    private Thread gameThread;
    private int frameCounter;
    private long lastFrameTime;
    private long startTime;
    private boolean running;
    private byte menuIndex;
    private byte menuTop;
    private byte menuSize;
    private Image backgroundImage;
    private Vector[] spriteSets;
    private Vector[] proGroups;
    private byte keyCode;
    private byte lastKey;
    private byte keyRepeat;
    private byte keyHold;
    private byte softKey;
    private byte pressedKey;
    private byte[][] levelFlags;
    private byte soundLevel;
    private byte vibration;
    private byte language;
    private byte brightness;
    private byte speedSetting;
    private byte difficulty;
    private Image[] hudImages;
    private Image[] effectImages;
    private Image[] itemImages;
    Actor player;
    private boolean sceneReady;
    private byte menuCursor;
    private byte menuPage;
    private byte menuFrame;
    private byte menuDelay;
    private boolean playerHit;
    private byte[] saveData;
    private boolean playerLocked;
    private byte activeSpell;
    private Vector bullets;
    private Actor boss;
    private Actor bossPart;
    private Actor cursorActor;
    private Actor markerActor;
    private Vector effects;
    private Actor bossHelper;
    private Actor pointerActor;
    private Vector particles;
    /**
     * Pixel size of one map tile. Every tile coordinate read from a scene file is multiplied by
     * these values to get pixel positions.
     */
    private short tileWidth;
    private short tileHeight;
    private Actor targetActor;
    private Actor heldActor;
    private DataInputStream input;
    private boolean attacking;
    private int score;
    byte actionState;
    private boolean dialogActive;
    private int comboCount;
    private int loadedResource;
    /**
     * Story progress values; the code shown reads entries 3 and 4 to gate exits and enemy spawns.
     */
    private int[] progress;
    private boolean bossActive;
    private int[] pendingEvent;
    private short[][] frameTable;
    private short[][] moduleTable;
    private short[][] animTable;
    private short[][] sceneStates;
    private short[][] proFrames;
    private short[][] proModules;
    private short[][] proAnims;
    private short[][] proBoxes;
    private short[][] proOffsets;
    private short loadedScene;
    private short mapId;
    private short tilesetId;
    private short backMapId;
    private short backTilesetId;
    private short sceneVariant;
    private short currentScene;
    private short previousScene;
    private short[][] exits;
    private Vector enemies;
    private short[][] enemySpawns;
    private short[][][] sceneItems;
    private Vector itemActors;
    private Vector objects;
    private Vector objectGroups;
    private short[][][] sceneObjects;
    private short cameraTargetX;
    private short cameraTargetY;
    private short lastTargetX;
    private short lastTargetY;
    private short cameraStepX;
    private short cameraStepY;
    /**
     * Camera mode: -1 pans toward a fixed target in fixed steps and blocks followTarget; 0 leaves
     * updateCamera to clamping only; other values select a follow behaviour.
     */
    private short cameraMode;
    private short cameraMarginX;
    private short cameraMarginY;
    /**
     * Re-armed on every enterScene and cleared when a prompt is raised, so each scene entry offers
     * at most one prompt.
     */
    private boolean promptEnabled;
    private byte[] teleportScenes;
    private byte[] saveScenes;
    private String promptText;
    private String[] promptOptions;
    private boolean promptVisible;
    private byte promptType;
    private short promptTimer;
    private boolean promptAnswered;
    private short mapColumns;
    private short mapRows;
    private byte[][] backLayer;
    /**
     * Substituted for the background layer when the background map id marks a scene with no
     * background.
     */
    private byte[][] blankLayer;
    /**
     * Top-left corner of the view in map pixels. It is clamped by setCamera and offset afterwards
     * by the shake effects.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera position stored when a shake starts and written back when it stops. A second shake
     * started before the first stops overwrites it.
     */
    private static int savedCameraX;
    private static int savedCameraY;
    private boolean lightShake;
    private boolean heavyShake;
    private boolean sceneChanged;
    private static String[] integrityKeys;
    private static long integrityOffset;
    private int integrityState;
    private static int integrityCheck14 = 1259352572;
    private static long integrityCheck17 = 19526;

    /**
     * Reads pro.bin in a fixed order: four plain tables, one packed table, a group count, and then
     * that many tables. Each row of a group table is appended to proGroups[i], so proGroups must
     * already hold at least groupCount Vectors. If the integrity comparison fails, nothing is read
     * and the fields keep their old values. Read errors are printed and otherwise ignored.
     */
    private void loadProData() {
        if (integrityCheck14 != integrityHash(integrityKeys[14]) - integrityOffset) {
            return;
        }
        try {
            input = Util.openStream("/ani/pro.bin");
            proFrames = Util.readTable(input);
            proModules = Util.readTable(input);
            proAnims = Util.readTable(input);
            proBoxes = Util.readTable(input);
            proOffsets = Util.readPackedTable(input);
            short groupCount = input.readShort();
            for (int i = 0; i < groupCount; i++) {
                short[][] rows = Util.readTable(input);
                for (int j = 0; j < rows.length; j++) {
                    proGroups[i].addElement(rows[j]);
                }
            }
            input.close();
            input = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Drops everything loaded for a level. It frees both map layers together with their tilesets,
     * the images, animation tables, actors and sprite groups. objects, itemActors, enemies,
     * particles and effects are cleared without a null check, so they must exist.
     */
    private void releaseLevel() {
        Util.releaseImages(Util.images, null);
        Util.releaseImages(Util.extraImages, null);
        unloadMap(true, true);
        unloadMap(true, false);
        player = null;
        texts = null;
        textShown = false;
        textIndex = 0;
        dialogLines = null;
        exits = null;
        frameTable = null;
        moduleTable = null;
        animTable = null;
        sceneStates = null;
        proFrames = null;
        proModules = null;
        proAnims = null;
        proBoxes = null;
        proOffsets = null;
        targetActor = null;
        heldActor = null;
        // Setting -1 makes the next loadScene see a changed tileset, so the tiles are reloaded.
        // Because regionOf(-1) is -1, the region banner also shows for the first scene.
        tilesetId = -1;
        Util.releaseImages(hudImages, null);
        hudImages = null;
        Util.releaseImages(effectImages, null);
        effectImages = null;
        Util.releaseImages(itemImages, null);
        itemImages = null;
        if (bullets != null) {
            bullets.removeAllElements();
            bullets = null;
        }
        if (saveData != null) {
            saveData = null;
        }
        objects.removeAllElements();
        sceneItems = null;
        sceneObjects = null;
        itemActors.removeAllElements();
        enemies.removeAllElements();
        particles.removeAllElements();
        enemySpawns = null;
        boss = null;
        cursorActor = null;
        markerActor = null;
        effects.removeAllElements();
        bossPart = null;
        bossHelper = null;
        pointerActor = null;
        // Frees the resource that was in use; -1 then marks that none is loaded.
        releaseResource(loadedResource);
        loadedResource = -1;
        if (spriteSets != null) {
            for (int i = 0; i < spriteSets.length; i++) {
                spriteSets[i].removeAllElements();
                spriteSets[i] = null;
            }
            spriteSets = null;
        }
        if (proGroups != null) {
            for (int i = 0; i < proGroups.length; i++) {
                proGroups[i].removeAllElements();
                proGroups[i] = null;
            }
            proGroups = null;
        }
        bossActive = false;
        sceneReady = false;
    }

    /**
     * Switches to a new scene. It first resets the per-scene flags and frees the old scene's enemy
     * and object animations, then loads the new scene. Next it puts the player at the given tile
     * and direction and centres the camera on the player using the margins. currentScene is
     * updated only after loadScene, so until then it still names the scene being left.
     */
    private void enterScene(int scene, int direction, int tileX, int tileY) {
        actionState = 0;
        dialogActive = false;
        previousScene = currentScene;
        sceneChanged = true;
        bossHelper = null;
        Util.effectTarget = null;
        Util.effectTimer = 0;
        Util.effectActive = false;
        attacking = false;
        playerHit = false;
        sceneReady = false;
        promptEnabled = true;
        activeSpell = -1;
        playerLocked = false;
        comboCount = 0;
        bossActive = false;
        pendingEvent = null;
        // Mark the scene being left as visited
        if (currentScene != scene) {
            // The visited flag in column 4 later keeps loadScene from respawning bosses, and from
            // recreating kind-2 objects, in this scene.
            sceneStates[currentScene][4] = 1;
        }
        bullets.removeAllElements();
        particles.removeAllElements();
        if (enemySpawns != null) {
            for (int i = 0; i < enemySpawns.length; i++) {
                // The animation id is 9 + kind for normal enemies and 20 + kind % 100 for bosses
                // (kind 100 and above). For example, kind 3 gives 12 and kind 102 gives 22. This
                // matches the ids loaded in loadScene.
                int anim = (enemySpawns[i][0] < 100 ? 9 : 20) + enemySpawns[i][0] % 100;
                System.out.println(new StringBuffer().append("delAni_").append(enemySpawns[i][0] >= 100 ? "boss" : "enemy")
                        .append(i).append("=").append(9 + enemySpawns[i][0]).toString());
                freeAnimation(anim);
            }
            enemySpawns = null;
        }
        enemies.removeAllElements();
        Util.releaseImages(itemImages, new byte[]{20, 21, 23});
        if (sceneObjects != null && sceneObjects[currentScene] != null) {
            for (int i = 0; i < sceneObjects[currentScene].length; i++) {
                // Object animation ids are 26 plus the value in column 8 of the object row. This
                // is the same formula loadScene uses.
                freeAnimation(26 + sceneObjects[currentScene][i][8]);
            }
        }
        objects.removeAllElements();
        if (objectGroups != null && objectGroups.size() > 0) {
            freeAnimation(26);
            for (int i = 0; i < objectGroups.size(); i++) {
                ((Vector) objectGroups.elementAt(i)).removeAllElements();
            }
        }
        objectGroups.removeAllElements();
        itemActors.removeAllElements();
        if (Util.images[17] == null) {
            Util.images[17] = Util.loadImage("/ani/a17.png");
        }
        loadScene(scene);
        // The player goes to the horizontal centre of the tile and the top edge of its row. For
        // example, with tileWidth 24 and tileX 3, startX is 84.
        int startX = tileX * tileWidth + tileWidth / 2;
        int startY = tileY * tileHeight;
        player.setDirection(direction);
        player.setPosition(startX, startY);
        updateActor(player);
        // The camera is placed so the player sits cameraMarginX from the left edge and 240 -
        // cameraMarginY below the top. setCamera then clamps it to the map.
        setCamera(player.x - cameraMarginX, player.y - (240 - cameraMarginY));
        // Zeroed steps and mode 0 make the first followTarget call after entry measure its
        // movement from the new player position.
        cameraStepX = 0;
        cameraStepY = 0;
        lastTargetX = player.x;
        lastTargetY = player.y;
        currentScene = (short) scene;
        cameraMode = 0;
    }

    // Maps a tileset id to the region whose title banner is shown
    private static int regionOf(int tileset) {
        switch (tileset) {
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

    /**
     * Reads sc<scene>.bin in this order: tileset id, map id, variant, exits table, a flag and the
     * length of an optional block, then the enemy, item and object tables. Read errors are
     * swallowed, so any table not reached stays null. Afterwards it loads the map layers and shows
     * a region banner when needed. It then builds enemy actors and converts item positions. Last,
     * it builds single object actors or timed rows of grouped ones.
     */
    private void loadScene(int scene) {
        short oldTilesetId = this.tilesetId;
        short oldBackTilesetId = this.backTilesetId;
        enemySpawns = null;
        short[][] items = null;
        short[][] sceneObjectData = null;
        try {
            input = Util.openStream(new StringBuffer().append("/map/sc").append(scene).append(".bin").toString());
            this.tilesetId = input.readShort();
            mapId = input.readShort();
            sceneVariant = input.readShort();
            exits = Util.readTable(input);
            boolean hasSkippable = input.readBoolean();
            long skipLength = input.readLong();
            // With difficulty 0 the optional block is skipped, so the tables that follow are read
            // from after it. At other difficulties reading continues at the block itself.
            if (difficulty == 0 && hasSkippable) {
                input.skip(skipLength);
            }
            enemySpawns = Util.readTable(input);
            items = Util.readTable(input);
            sceneObjectData = Util.readTable(input);
            input.close();
            input = null;
        } catch (Exception e) {}
        // The background layer uses the same tileset and map ids as the foreground.
        this.backTilesetId = this.tilesetId;
        backMapId = mapId;
        boolean tilesetChanged = this.tilesetId != oldTilesetId;
        unloadMap(tilesetChanged, false);
        // Map ids of 100 and above, 24 and 32 have no foreground layer. For the background, only
        // map 48 is skipped here.
        if (mapId < 100 && mapId != 24 && mapId != 32) {
            loadMapLayer(mapId, this.tilesetId, tilesetChanged, false);
        }
        boolean backTilesetChanged = this.backTilesetId != oldBackTilesetId;
        unloadMap(backTilesetChanged, true);
        if (backMapId != 48) {
            loadMapLayer(backMapId, this.backTilesetId, backTilesetChanged, true);
        }
        int region = regionOf(this.tilesetId);
        // Show the region title when entering a new region
        if (this.tilesetId <= 7 && region != regionOf(oldTilesetId)) {
            Image image;
            if ((image = Util.loadImage(new StringBuffer().append("/sn").append(region).append(".png").toString())) != null) {
                Util.showBanner(image, image.getWidth(), 15, image.getHeight() / 2, 0, (240 - image.getWidth()) / 2,
                        2 * this.tileHeight, 15, 3);
            }
        }
        if (enemySpawns != null) {
            for (int i = 0; i < enemySpawns.length; i++) {
                int anim;
                // Which spawns appear depends on the scene variant and story progress
                if ((scene != 6 || enemySpawns[i][0] + 9 != 11) && (sceneVariant == 0 ? enemySpawns[i][1] != 100
                        : sceneVariant == -1 ? progress[4] != 1 && !hasProgress(3) ? enemySpawns[i][1] != 100
                        : enemySpawns[i][1] >= 100
                        : sceneVariant != -2 || progress[4] == 1 || hasProgress(3) || enemySpawns[i][1] != 100)
                        && ((anim = (enemySpawns[i][0] < 100 ? 9 : 20) + enemySpawns[i][0] % 100) < 20
                        || sceneStates[scene][4] != 1)) {
                    System.out.println(new StringBuffer().append("loadAni_")
                            .append(enemySpawns[i][0] >= 100 ? "boss" : "enemy").append(i).append("=")
                            .append(9 + enemySpawns[i][0]).toString());
                    loadAnimation(anim);
                    // A negative column 1 loads the animation but creates no actor. A value of 100
                    // is passed on as 2.
                    if (enemySpawns[i][1] >= 0) {
                        Actor enemy = createEnemy(new short[]{(short) anim,
                                enemySpawns[i][1] == 100 ? (short) 2 : enemySpawns[i][1], enemySpawns[i][4],
                                (short) (enemySpawns[i][2] * tileWidth + tileWidth / 2),
                                (short) (enemySpawns[i][3] * tileHeight), 0});
                        enemies.addElement(enemy);
                        // An enemy of type 20 gets an extra actor that uses animation 43.
                        if (enemy.type == 20) {
                            loadAnimation(43);
                            bossHelper = createActor(new short[]{43, 5, 0, 0, 0, 0});
                        }
                    }
                }
            }
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // Item id 22 is shown with id 18's image and behaviour.
                if (items[i][0] == 22) {
                    items[i][0] = 18;
                }
                // Tile coordinates are turned into pixels in place: the tile's horizontal centre
                // and the top of its row.
                items[i][2] = (short) (items[i][2] * tileWidth + tileWidth / 2);
                items[i][3] = (short) (items[i][3] * tileHeight);
                if (itemImages[items[i][0]] == null) {
                    itemImages[items[i][0]] = Util.loadImage(new StringBuffer().append("/item/itm").append(items[i][0])
                            .append(".png").toString());
                }
            }
            // The first table read for a scene is kept. Later visits convert a fresh copy but
            // discard it, so changes made to the stored items persist.
            if (sceneItems[scene] == null) {
                sceneItems[scene] = items;
            }
        }
        if (sceneObjectData != null) {
            // As with items, the first object table read for a scene is kept and reused on later
            // visits.
            if (sceneObjects[scene] == null) {
                sceneObjects[scene] = sceneObjectData;
            }
            for (int i = 0; i < sceneObjects[scene].length; i++) {
                // In scene 11, difficulty 0 leaves out objects 1 and 4, and difficulty 1 leaves
                // out objects 2 and 6.
                if ((difficulty != 0 || scene != 11 || i != 1 && i != 4)
                        && (difficulty != 1 || scene != 11 || i != 2 && i != 6)) {
                    int anim;
                    loadAnimation(anim = 26 + sceneObjects[scene][i][8]);
                    short kind;
                    // Kinds 0, 1, 3, 4, 5 and 11 become grouped rows; every other kind becomes a
                    // single actor.
                    if ((kind = sceneObjects[scene][i][0]) != 0 && kind != 1 && kind != 3 && kind != 4 && kind != 5
                            && kind != 11) {
                        Actor actor;
                        (actor = createActor(new short[]{(short) anim, sceneObjects[scene][i][1],
                                kind != 15 && kind != 12 && kind != 13 ? sceneObjects[scene][i][4] : (short) 0,
                                (short) (sceneObjects[scene][i][2] * tileWidth + tileWidth / 2),
                                (short) (sceneObjects[scene][i][3] * tileHeight), 0})).type = (byte) kind;
                        actor.range = sceneObjects[scene][i][6];
                        actor.speed = sceneObjects[scene][i][7];
                        actor.mode = sceneObjects[scene][i][5];
                        if (kind != 12 && kind != 13) {
                            if (kind == 15) {
                                actor.groupTime = sceneObjects[scene][i][4];
                                actor.width = 18;
                                actor.height = 18;
                            } else if (kind == 2 && scene > 0
                                    && (actor.state < 0 ? sceneStates[Math.abs(actor.state)][4] == 1
                                    : sceneStates[scene][4] == 1)) {
                                continue;
                            }
                        } else {
                            // Kinds 12 and 13 get a 20x20 box, are raised half a tile, and record
                            // that height in baseY.
                            actor.groupTime = sceneObjects[scene][i][4];
                            actor.width = 20;
                            actor.height = 20;
                            actor.y -= tileHeight / 2;
                            actor.baseY = actor.y;
                        }
                        objects.addElement(actor);
                    } else {
                        // Grouped objects are laid out in a row, each starting at a staggered time
                        Vector group = new Vector();
                        // The row holds column 6 / column 4 actors, for example 96 / 32 = 3, so
                        // column 4 must be nonzero. Each actor sits one spacing further left. With
                        // tileWidth 24, column 2 = 10 and spacing 32, j = 0 gives x = 224 and j =
                        // 1 gives 192. Start times are staggered by j times column 1.
                        for (int j = 0; j < sceneObjects[scene][i][6] / sceneObjects[scene][i][4]; j++) {
                            Actor actor;
                            (actor = createActor(new short[]{(short) anim, 5, 0,
                                    (short) (sceneObjects[scene][i][2] * tileWidth - sceneObjects[scene][i][4]
                                            - j * sceneObjects[scene][i][4] + sceneObjects[scene][i][4] / 2),
                                    (short) (sceneObjects[scene][i][3] * tileHeight), 0})).type = (byte) kind;
                            actor.range = sceneObjects[scene][i][4];
                            actor.speed = sceneObjects[scene][i][7];
                            actor.mode = sceneObjects[scene][i][5];
                            actor.timer = (short) (j * sceneObjects[scene][i][1]);
                            actor.groupTime = sceneObjects[scene][i][1];
                            System.out.println(new StringBuffer().append("actor.groupTTime=").append(actor.groupTime)
                                    .toString());
                            // Kind 11 in mode 1 or 2 is stacked downward in one column instead of
                            // a row, spaced by column 4.
                            if (kind == 11 && (actor.mode == 1 || actor.mode == 2)) {
                                actor.x = (short) (sceneObjects[scene][i][2] * tileWidth);
                                actor.y = (short) (sceneObjects[scene][i][3] * tileHeight + j * sceneObjects[scene][i][4]);
                            }
                            group.addElement(actor);
                        }
                        objectGroups.addElement(group);
                    }
                }
            }
        }
        loadedScene = (short) scene;
    }

    /**
     * Runs the first exit the player matches, and at most one per call. Exits are blocked in scene
     * 7 while progress[3] is 0, and while the first enemy is of type 20. Each exit row gives the
     * required player.state and a tile rectangle in columns 0 to 4, then the target scene,
     * direction and tile in columns 5 to 8.
     */
    private void checkExits() {
        if (currentScene == 7 && progress[3] == 0) {
            return;
        }
        if (enemies != null && enemies.size() > 0 && ((Actor) enemies.elementAt(0)).type == 20) {
            return;
        }
        int edge = tileWidth / 3;
        for (int i = 0; i < exits.length; i++) {
            // For kinds 5 and 2 the rectangle narrows to a strip tileWidth/3 wide; for kind 5 the
            // strip lies at the right edge of its tile. Kinds 6 and 1 narrow the height in the
            // same way, with kind 6 at the bottom. For example, tileWidth 24 gives an 8-pixel
            // strip; kind 5 at column 9 starts at x = 232.
            int areaX = exits[i][0] == 5 ? exits[i][1] * tileWidth + (tileWidth - edge) : exits[i][1] * tileWidth;
            int areaY = exits[i][0] == 6 ? exits[i][2] * tileHeight + (tileHeight - edge) : exits[i][2] * tileHeight;
            int areaW = exits[i][0] != 2 && exits[i][0] != 5 ? exits[i][3] * tileWidth : edge;
            int areaH = exits[i][0] != 6 && exits[i][0] != 1 ? exits[i][4] * tileHeight : edge;
            if (player.state == exits[i][0] && Util.contains(player.x, player.y, areaX, areaY, areaW, areaH)) {
                beforeSceneChange();
                enterScene(exits[i][5], exits[i][6], exits[i][7], exits[i][8]);
                afterSceneChange();
                onSceneEntered(currentScene);
                return;
            }
        }
    }

    private void startHeavyShake() {
        heavyShake = true;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
    }

    /**
     * Restores the camera only if a heavy shake was active.
     */
    private void stopHeavyShake() {
        if (heavyShake) {
            heavyShake = false;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
        }
    }

    private void startLightShake() {
        lightShake = true;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
    }

    /**
     * Unlike stopHeavyShake, this restores the saved camera even when no light shake was running.
     */
    private void stopLightShake() {
        lightShake = false;
        cameraX = savedCameraX;
        cameraY = savedCameraY;
    }

    /**
     * Mode -1 makes followTarget ignore calls until resetCameraMode sets the mode back to 0.
     */
    private void startCameraPan(int targetX, int targetY, int stepX, int stepY) {
        cameraStepX = (short) stepX;
        cameraStepY = (short) stepY;
        cameraTargetX = (short) targetX;
        cameraTargetY = (short) targetY;
        cameraMode = -1;
        updateCamera();
    }

    private void resetCameraMode() {
        cameraMode = 0;
    }

    /**
     * A nonzero followMode sets the step to how far the target moved since the last recorded
     * position. For example, lastTargetX 100 and targetX 104 give stepX 4. Mode 0 only updates the
     * target. Nothing happens while a pan is active or the integrity comparison fails.
     */
    private void followTarget(int targetX, int targetY, int followMode) {
        if (integrityCheck17 != integrityHash(integrityKeys[17]) - integrityOffset) {
            return;
        }
        if (cameraMode == -1) {
            return;
        }
        if (followMode != 0) {
            cameraStepX = (short) (targetX - lastTargetX);
            cameraStepY = (short) (targetY - lastTargetY);
            cameraMode = (short) followMode;
            lastTargetX = (short) targetX;
            lastTargetY = (short) targetY;
        }
        cameraTargetX = (short) targetX;
        cameraTargetY = (short) targetY;
        updateCamera();
    }

    /**
     * Clamps the view to the range 0 to map size - 240 on each axis. For example, 20 columns of 24
     * pixels give a maximum x of 240. On a map smaller than 240, Math.max pins the view at 0.
     */
    private void setCamera(int x, int y) {
        cameraX = Math.max(0, Math.min(x, mapColumns * tileWidth - 240));
        cameraY = Math.max(0, Math.min(y, mapRows * tileHeight - 240));
    }

    private void updateCamera() {
        // The view centre (camera + 120) moves one step whenever it is more than 8 pixels from the
        // target, giving a 16-pixel dead zone on each axis.
        if (cameraMode == -1) {
            // Pan towards the target by fixed steps
            if (cameraX + 120 < cameraTargetX - 8) {
                cameraX += cameraStepX;
            }
            if (cameraX + 120 > cameraTargetX + 8) {
                cameraX -= cameraStepX;
            }
            if (cameraY + 120 < cameraTargetY - 8) {
                cameraY += cameraStepY;
            }
            if (cameraY + 120 > cameraTargetY + 8) {
                cameraY -= cameraStepY;
            }
        } else if (cameraMode != 0) {
            if (cameraTargetX >= cameraX + cameraMarginX || cameraTargetX <= cameraX + 240 - cameraMarginX) {
                cameraX += cameraStepX;
            }
            if (cameraStepY < 0 && cameraTargetY <= cameraY + cameraMarginY
                    || cameraStepY > 0 && cameraTargetY >= cameraY + 320 - 80 - cameraMarginY) {
                cameraY += cameraStepY;
            }
            // Modes 5 and 2 ease horizontally by 8 pixels per call. Mode 5 keeps the target at the
            // left margin and mode 2 at the right margin, each within 4 pixels.
            if (cameraMode == 5) {
                if (cameraX + cameraMarginX > cameraTargetX + 4) {
                    cameraX -= 8;
                } else if (cameraX + cameraMarginX < cameraTargetX - 4) {
                    cameraX += 8;
                }
            }
            if (cameraMode == 2) {
                if (cameraX + 240 - cameraMarginX > cameraTargetX + 4) {
                    cameraX -= 8;
                } else if (cameraX + 240 - cameraMarginX < cameraTargetX - 4) {
                    cameraX += 8;
                }
            }
            // With no vertical step, every mode except 1 and 6 eases the target toward the lower
            // margin line by 8 pixels per call.
            if (cameraMode != 1 && cameraMode != 6 && cameraStepY == 0) {
                if (cameraY + 320 - 80 - cameraMarginY > cameraTargetY + 4) {
                    cameraY -= 8;
                } else if (cameraY + 320 - 80 - cameraMarginY < cameraTargetY - 4) {
                    cameraY += 8;
                }
            }
        }
        setCamera(cameraX, cameraY);
        // Shake offsets are added after clamping, so they can push the view past the map edge.
        // They alternate with the parity of frameCounter.
        if (lightShake) {
            cameraY += frameCounter % 2 == 0 ? 0 : 2;
        }
        if (heavyShake) {
            cameraY += frameCounter % 2 == 0 ? -1 : 5;
        }
    }

    /**
     * Foreground files go to layer slots 1 (.map) and 0 (.mtp); background files come from
     * /map/back/ into slots 4 and 3. The tileset file is read only when loadTiles is true.
     */
    private void loadMapLayer(int map, int tileset, boolean loadTiles, boolean back) {
        if (!back) {
            loadLayer(1, new StringBuffer().append("/map/").append(map).append(".map").toString());
            if (loadTiles) {
                loadLayer(0, new StringBuffer().append("/map/").append(tileset).append(".mtp").toString());
                return;
            }
        } else {
            loadLayer(4, new StringBuffer().append("/map/back/").append(map).append(".map").toString());
            if (loadTiles) {
                loadLayer(3, new StringBuffer().append("/map/back/").append(tileset).append(".mtp").toString());
            }
            // Background map ids of 100 and above, 24 and 32 swap in the blank layer for the one
            // just read.
            if (map >= 100 || map == 24 || map == 32) {
                backLayer = blankLayer;
            }
        }
    }

    /**
     * Teleport scenes are checked before save scenes. Each check passes the player x, the map's
     * horizontal centre and half a tile width to isWithin. Raising either prompt disables further
     * checks until the next scene entry.
     */
    private void checkPrompts() {
        if (promptEnabled) {
            int found = 0;
            for (int i = 0; i < teleportScenes.length; i++) {
                if (currentScene == teleportScenes[i]) {
                    found = 1;
                    break;
                }
            }
            if (found != 0 && isWithin(player.x, mapColumns * tileWidth / 2, tileWidth / 2)) {
                showPrompt(1, "Teleportation?", "\u0414\u0430", "\u041d\u0435\u0442");
                promptEnabled = false;
                return;
            }
            for (int i = 0; i < saveScenes.length; i++) {
                if (currentScene == saveScenes[i]) {
                    found = 1;
                    break;
                }
            }
            if (found != 0 && isWithin(player.x, mapColumns * tileWidth / 2, tileWidth / 2)) {
                showPrompt(0, "Save?", "\u0414\u0430", "\u041d\u0435\u0442");
                promptEnabled = false;
                return;
            }
            return;
        }
    }

    /**
     * Ignored while a prompt is already showing, so a pending prompt is never replaced. Callers
     * use type 1 for teleport and 0 for save. The prompt starts with a timer of 120 and no answer.
     */
    private void showPrompt(int type, String text, String yes, String no) {
        if (promptVisible) {
            return;
        }
        this.promptText = text;
        promptOptions[0] = yes;
        promptOptions[1] = no;
        promptVisible = true;
        promptType = (byte) type;
        promptTimer = 120;
        promptAnswered = false;
    }
}
