import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Game in MicroEmulator without a window, as the README's headless command
 * does, and drives it: keys go to the current screen, fields are read by name.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    static Game game;

    private Emulator() {
    }

    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Game, 30000);
        game = (Game) MIDletBridge.getCurrentMIDlet();
    }

    static GameScreen screen() {
        Displayable current = Display.getDisplay(game).getCurrent();
        return current instanceof GameScreen ? (GameScreen) current : null;
    }

    /** The game screen's state (its screen-state field), once the loader has handed over. */
    static int state() {
        GameScreen screen = screen();
        return screen == null ? -100 : screen.activeCount;
    }

    static void press(int keyCode) {
        GameScreen screen = screen();
        screen.keyPressed(keyCode);
        pause(120);
        screen.keyReleased(keyCode);
        pause(120);
    }

    static void hold(int keyCode, long millis) {
        GameScreen screen = screen();
        screen.keyPressed(keyCode);
        pause(millis);
        screen.keyReleased(keyCode);
    }

    static Object get(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(field.getType().isPrimitive() && java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : screen());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    /** The loading state (5) ends in the Music question, a Да/Нет dialog. */
    static void waitForMusicQuestion() {
        waitFor("the Music question", () -> state() == 5 && (Boolean) get("confirmPending"), 60000);
    }

    static void waitForState(int state, long millis) {
        waitFor("state " + state, () -> state() == state, millis);
    }

    static void waitFor(String what, java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the game and answers the loading questions up to the main menu (25). */
    static void toMainMenu(boolean music) {
        start();
        waitForMusicQuestion();
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("title or menu", () -> state() == 10 || state() == 20 || state() == 25, 30000);
        while (state() != 25) {
            press(FIRE);
            pause(200);
        }
    }

    /** The player's health, width and height as a new game sets them (unitStats of pro_60.bin). */
    static final int SAVE_HP = 100, SAVE_WIDTH = 12, SAVE_HEIGHT = 36;

    /** A field of an object (a Sprite, say), read by name. */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A Graphics that keeps what a paint asks of it: strings {x, y, anchor}, clips, and regions. */
    static final class Recorder extends javax.microedition.lcdui.Graphics {
        final java.util.List<int[]> strings = new java.util.ArrayList<>();
        final java.util.List<int[]> clips = new java.util.ArrayList<>();
        /** {x_src, y_src, width, height, x_dest, y_dest} of each drawRegion. */
        final java.util.List<int[]> regions = new java.util.ArrayList<>();

        @Override
        public void drawString(String text, int x, int y, int anchor) {
            strings.add(new int[] {x, y, anchor});
        }

        @Override
        public void setClip(int x, int y, int width, int height) {
            clips.add(new int[] {x, y, width, height});
        }

        @Override
        public void drawRegion(javax.microedition.lcdui.Image image, int xSrc, int ySrc, int width, int height,
                int transform, int xDest, int yDest, int anchor) {
            regions.add(new int[] {xSrc, ySrc, width, height, xDest, yDest});
        }
    }

    /**
     * One more frame of the game screen's own paint, drawn into a Recorder on the display's event
     * thread, so that it never runs beside the screen's own paint.
     */
    static Recorder paint() {
        Recorder recorder = new Recorder();
        GameScreen screen = screen();
        Throwable[] failure = new Throwable[1];
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(game).callSerially(() -> {
            try {
                java.lang.reflect.Method paint = GameScreen.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
                paint.setAccessible(true);
                paint.invoke(screen, recorder);
            } catch (Throwable e) {
                failure[0] = e;
            }
            done.countDown();
        });
        try {
            if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS) || failure[0] != null) {
                throw new AssertionError("the paint", failure[0]);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return recorder;
    }

    /** A static field of a class, read by name. */
    static int staticInt(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return ((Number) field.get(null)).intValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The play state: the state machine (15) running sub-state 100. */
    static boolean playing() {
        return state() == 15 && getInt("state") == 100;
    }

    /**
     * A save record laid out as GameScreen.saveState writes it: the player standing on row 7 of
     * area at tileX with full health, starting weapon and armour, the given consumables
     * ({id, count} rows), areaFlags as /map/unit.bin holds them with the visited areas marked, no
     * story flags, and no item or trap lists stored yet.
     */
    static byte[] saveRecord(int difficulty, int area, int tileX, short[][] consumables, int... visited) {
        try {
            java.io.DataInputStream unit = new java.io.DataInputStream(Emulator.class.getResourceAsStream("/map/unit.bin"));
            int areas = unit.readShort();
            for (int matrix = 0; matrix < 3; matrix++) {
                for (int rows = unit.readShort(), row = 0; row < rows; row++) {
                    unit.skipBytes(2 * unit.readShort());
                }
            }
            short[][] areaFlags = new short[unit.readShort()][unit.readShort()];
            for (short[] row : areaFlags) {
                for (int j = 0; j < row.length; j++) {
                    row[j] = unit.readShort();
                }
            }
            for (int a : visited) {
                areaFlags[a][4] = 1;
            }
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(buffer);
            out.writeInt(0);
            out.writeByte(difficulty);
            out.writeShort(tileX * 22 + 11);
            out.writeShort(7 * 22);
            out.writeInt(0);
            out.writeShort(SAVE_HP);
            out.writeInt(0);
            out.writeShort(area);
            out.writeShort(SAVE_WIDTH);
            out.writeShort(SAVE_HEIGHT);
            out.writeByte(7);
            out.writeByte(0);
            out.writeBoolean(false);
            out.writeBoolean(false);
            out.writeByte(0);
            out.write(new byte[4]);
            out.writeShort(areaFlags.length);
            out.writeShort(areaFlags[0].length);
            for (short[] row : areaFlags) {
                for (short cell : row) {
                    out.writeShort(cell);
                }
            }
            out.write(new byte[2 * 20]);
            short[][][] lists = {{{7, 1}}, {{0, 1}}, consumables};
            for (short[][] list : lists) {
                out.writeShort(list.length);
                for (short[] entry : list) {
                    out.writeShort(entry[0]);
                    out.writeShort(entry[1]);
                }
            }
            out.write(new byte[2 * areas * 2]);
            return buffer.toByteArray();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the game with record as the save in "ctv_db", and continues it from the main menu. */
    static void continueFrom(byte[] record) {
        start();
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("ctv_db", true);
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new AssertionError(e);
        }
        waitForMusicQuestion();
        press(RIGHT_SOFT);
        waitFor("title or menu", () -> state() == 10 || state() == 20 || state() == 25, 30000);
        while (state() != 25) {
            press(FIRE);
            pause(200);
        }
        press(DOWN);
        press(FIRE);
        waitFor("play", Emulator::playing, 20000);
    }

    /** Main menu, Новая игра, the story skipped with '*', up to play (state 15, sub-state 100). */
    static void toPlay() {
        toMainMenu(false);
        press(FIRE);
        waitFor("the story", () -> state() == 15 && getInt("state") == 0, 10000);
        press(STAR);
        waitFor("play", () -> state() == 15 && getInt("state") == 100 && !(Boolean) get("dialogOpen"), 15000);
    }

    /** Waits until the slide-in Да/Нет dialog is fully open and takes keys. */
    static void waitForDialog() {
        waitFor("a Да/Нет dialog", () -> (Boolean) get("dialogOpen") && (Boolean) get("confirmPending"), 5000);
    }

    /** The first line of the typed-out bubble, or null when none shows. */
    static String bubble() {
        String[] lines = (String[]) get("dialogLines");
        return (Boolean) get("bubbleVisible") && lines != null ? lines[0] : null;
    }

    /** The player sprite of the current game screen (null before a game is loaded). */
    static Sprite player() {
        return (Sprite) get("player");
    }

    // --- play helpers ---

    /** Новая игра from the main menu, the story skipped with '*', up to play after the opening scene. */
    static void newGame() {
        toMainMenu(false);
        newGameFromMenu();
    }

    static void newGameFromMenu() {
        press(FIRE);
        waitFor("the story", () -> getInt("state") == 0, 10000);
        press(STAR);
        waitFor("play after the opening scene", () -> getInt("state") == 100 && getInt("cgId") == -1, 20000);
    }

    static boolean paused() {
        return (Boolean) get("textPending");
    }

    /** Walks right and strikes, turning the pages of any text shown, until done or the time is up. */
    static void fightRightUntil(String what, java.util.function.BooleanSupplier done, long millis) {
        waitFor(what, () -> {
            if (done.getAsBoolean()) {
                return true;
            }
            if (paused()) {
                press(FIRE);
            } else if (!(Boolean) get("dialogOpen")) {
                hold(RIGHT, 100);
                // a key pressed mid-strike does not turn the player: strike only once he faces right
                if (player().direction == 5) {
                    press(FIRE);
                }
            }
            return done.getAsBoolean();
        }, millis);
    }

    /** Walks right (fighting) until a Да/Нет dialog waits for its answer. */
    static void fightRightToQuestion(long millis) {
        fightRightUntil("a Да/Нет dialog", () -> (Boolean) get("dialogOpen"), millis);
        waitFor("the dialog's answer keys", () -> (Boolean) get("confirmPending"), 10000);
    }
}
