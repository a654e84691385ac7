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
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Game, 10000);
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
        waitFor("the Music question", () -> state() == 5 && (Boolean) get("confirmPending"), 20000);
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
        waitFor("title or menu", () -> state() == 10 || state() == 20 || state() == 25, 10000);
        while (state() != 25) {
            press(FIRE);
            pause(200);
        }
    }

    // --- play helpers (worldjobs) ---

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
        return (Boolean) get("paused");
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
                press(FIRE);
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
