import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    private Game game;
    private Thread gameThread;
    private int tick;

    private byte phase;

    private int cameraY;
    private int cameraX;

    private Vector[] spriteLists;
    private int[] flags;

    private byte lives;
    private byte level;
    private byte activeCount;
    Sprite player;
    private Sprite boss;
    private Vector enemies;
    private Vector entities;
    private Image background;

    private long startTime;
    private long lastTick;
    byte counter;
    private byte difficulty;
    private byte difficulty2;
    private byte combo3;
    private boolean soundOn;
    private boolean paused;
    private byte mode;

    private byte direction;

    Image[] icons;
    private byte animLimit;

    private boolean bossAlive;
    private boolean bridgeOpened;
    private byte pageIndex;
    private String[] labels;
    private byte flagP;
    private byte flagS;
    private byte flagD;
    private String[][] actionLabels;
    private short bonusScore;

    public static int cameraX2;
    public static int cameraY2;

    private static String[] strings;
    private static long keyOffset;

    private short tileWidth;
    private short tileHeight;
    private short[][] enemySpawns;
    private int cgId;
    private short ballX;
    private short gemX;
    private short mapCols;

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
        if (a.side == 2 && a.x - a.halfWidth <= margin) return true;
        if (a.side == 5 && a.x + a.halfWidth >= mapCols * tileWidth - margin) return true;
        return false;
    }

    /**
     * The patrol limit is 88 px either side of anchorX, clamped to the map, so an anchorX of 40
     * gives a left limit of 0.
     */
    private boolean isAtRoomEdge(Sprite a) {
        if (a.side == 2 && a.x - a.halfWidth <= Math.max(0, a.anchorX - 88)) return true;
        if (a.side == 5 && a.x + a.halfWidth >= Math.min(mapCols * tileWidth, a.anchorX + 88)) return true;
        return false;
    }

    /**
     * 176 is the view width. The result is true once the facing edge reaches or passes the
     * matching screen edge.
     */
    private static boolean isInView(Sprite a) {
        if (a.side == 2 && a.x - a.halfWidth <= cameraX2) return true;
        if (a.side == 5 && a.x + a.halfWidth >= cameraX2 + 176) return true;
        return false;
    }

    private boolean isAtMapEdge(Sprite a) {
        if (a.side == 2 && a.x - a.halfWidth <= 0) return true;
        if (a.side == 5 && a.x + a.halfWidth >= mapCols * tileWidth) return true;
        return false;
    }

    /**
     * A sprite that only touches a screen edge already counts as outside.
     */
    private static boolean isOutsideView(Sprite a) {
        return a.x + a.halfWidth <= cameraX2 || a.x - a.halfWidth >= cameraX2 + 176;
    }

    /**
     * y is the sprite's bottom. The visible height is 220 - 44 = 176, so with cameraY2 at 0 a top
     * at 176 or below counts as outside.
     */
    private static boolean isOutsideViewVertical(Sprite a) {
        return a.y <= cameraY2 || a.y - a.height >= cameraY2 + 220 - 44;
    }

    /**
     * True when the sprite reaches or crosses either map border, whatever way it faces.
     */
    private boolean isInsideMap(Sprite a) {
        return a.x - a.halfWidth <= 0 || a.x + a.halfWidth >= mapCols * tileWidth;
    }

    private void faceTowardPlayer(Sprite a) {
        a.setFacing(directionTo(player.x, a.x));
    }

    /**
     * Equal x values give 2.
     */
    private static byte directionTo(int sourceX, int targetX) {
        return (byte) (sourceX <= targetX ? 2 : 5);
    }

    private static void turnAround(Sprite a) {
        a.setFacing(a.side == 2 ? 5 : 2);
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
        int ax1 = a.x + a.boxX;
        int ay1 = a.y + a.boxY;
        int aw = a.boxW;
        int ah = a.boxH;
        int bx1 = b.x + b.hitX;
        int by1 = b.y + b.hitY;
        int bw = b.hitW;
        int bh = b.hitH;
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
                if (difficulty == 0 && containsSlot(1) && player.state == 0) {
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
        cameraX = 0;
        cameraY = 0;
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
                showDialog(new String[]{"0 \u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0443\u0437\u043a\u0438\u0439 \u043f\u0440\u043e\u0445\u043e\u0434, \u044f \u043d\u0435 \u043c\u043e\u0433\u0443 \u0437\u0434\u0435\u0441\u044c \u043f\u0440\u043e\u0439\u0442\u0438."});
            }
            case 1 -> {
                direction = -1;
                player.setFacing(5);
                short x1 = (short) (5 * tileWidth);
                short y1 = (short) (5 * tileHeight);
                loadAnimation(22);
                Sprite farDoor = createSprite(new short[]{22, 2, 0, x1, -2, 4});
                farDoor.setPosition(x1, -2);
                entities.addElement(farDoor);
                short enterX = (short) (mapCols * tileWidth + 2 * tileWidth);
                short enterY = (short) (7 * tileHeight);
                loadAnimation(8);
                Sprite enter = createSprite(new short[]{8, 2, 0, enterX, enterY, 6});
                entities.addElement(enter);
                boss.setPosition(x1, y1);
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
                player.setFacing(5);
                short x4 = (short) (8 * tileWidth);
                short y4 = (short) (7 * tileHeight);
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, x4, y4, 6});
                entities.addElement(door);
                loadAnimation(22);
                Sprite farDoor = createSprite(new short[]{22, 2, 0, (short) (10 * tileWidth), (short) (5 * tileHeight), 4});
                entities.addElement(farDoor);
                boss.setPosition(x4, -1);
                entities.addElement(boss);
            }
            case 8 -> {
                Sprite enemy = (Sprite) enemies.elementAt(0);
                Sprite warp = createSprite(new short[]{22, 2, 0, enemy.x, -2, 4});
                entities.addElement(warp);
                boss.setPosition(enemy.x, enemy.y);
                boss.setMode(0);
                entities.addElement(boss);
            }
            case 9 -> {
                loadAnimation(8);
                Sprite door = createSprite(new short[]{8, 2, 0, -1, -1, 6});
                entities.addElement(door);
                boss.setPosition(-1, -1);
                boss.setMode(0);
                entities.addElement(boss);
            }
            case 10 -> {
                Sprite enemy = (Sprite) enemies.elementAt(0);
                Sprite sword = createSprite(new short[]{23, 5, 0, enemy.x, enemy.y, 4});
                entities.addElement(sword);
            }
            case 13 -> showDialog(new String[]{"0 \u0421\u043b\u0438\u0448\u043a\u043e\u043c \u0432\u044b\u0441\u043e\u043a\u0430\u044f \u0441\u0442\u0435\u043d\u0430, \u044f \u043d\u0435 \u043c\u043e\u0433\u0443 \u0435\u0451 \u043f\u0440\u0435\u043e\u0434\u043e\u043b\u0435\u0442\u044c."});
            case 14 -> showDialog(new String[]{"0 \u0427\u0442\u043e \u044d\u0442\u043e \u0442\u0430\u043c \u0431\u043b\u0435\u0441\u0442\u0438\u0442? "});
        }
        cgId = id;
    }

    /**
     * Every entity's kind is unloaded, the boss included once it has been added, before the list
     * is emptied. Resetting cgId to -1 lets checkTriggers run again.
     */
    private void clearScene(int id) {
        switch (id) {
            case 2 -> showDialog(new String[]{"1 \u041d\u0430\u0436\u043c\u0438 \u043f\u0440\u0430\u0432\u044b\u0439 \u0441\u043e\u0444\u0442, \u0437\u0430\u0442\u0435\u043c 0 \u0434\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044f. \u0414\u043b\u044f \u0438\u0437\u0443\u0447\u0435\u043d\u0438\u044f \u043a\u0430\u0440\u0442\u044b \u043d\u0430\u0436\u043c\u0438 0 \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u0438\u0433\u0440\u044b. "});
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
        cameraX = 0;
        cameraY = 0;
    }

    private int checkResult;
    private static long check9 = 1788025160L;

}
