import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu of play (right soft key): Назад, Инвентарь, Помощь, Настройки, В меню. */
public class PauseMenuTest {

    /** Opens the pause menu from play and moves its cursor to row. */
    private static void choose(int row) {
        if (Emulator.state() != 25) {
            Emulator.press(Emulator.RIGHT_SOFT);
        }
        assertEquals("the pause menu", 25, Emulator.state());
        assertEquals(1, Emulator.getInt("currentMenu"));
        while (Emulator.getInt("cooldown") != row) {
            Emulator.press(Emulator.DOWN);
        }
    }

    private static void assertPauseMenuAt(int row) {
        assertEquals(25, Emulator.state());
        assertEquals(1, Emulator.getInt("currentMenu"));
        assertEquals(row, Emulator.getInt("cooldown"));
    }

    /** One JVM runs one game: every row is tried in one session. */
    @Test
    public void everyRowOfThePauseMenu() {
        Emulator.toPlay();

        choose(0); // Назад; the cursor wraps: up from Назад lands on В меню and back
        Emulator.press(Emulator.UP);
        assertPauseMenuAt(4);
        Emulator.press(Emulator.DOWN);
        assertPauseMenuAt(0);
        Emulator.press(Emulator.FIRE);
        assertEquals("back in play", 15, Emulator.state());
        assertEquals(100, Emulator.getInt("state"));

        choose(1); // Инвентарь: the shop opens on its offers tab; the right soft key comes back
        Emulator.press(Emulator.FIRE);
        assertEquals(16, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertPauseMenuAt(1);

        choose(2); // Помощь, and back to the same row
        Emulator.press(Emulator.FIRE);
        assertEquals(35, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertPauseMenuAt(2);

        choose(3); // Настройки, and back
        Emulator.press(Emulator.FIRE);
        assertEquals(28, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(25, Emulator.state());
        assertEquals(1, Emulator.getInt("currentMenu"));

        // The right soft key in the pause menu itself returns to play.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(15, Emulator.state());

        choose(4); // В меню: the area is let go and the main menu opens
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(25, 5000);
        Emulator.waitFor("the main menu", () -> Emulator.getInt("currentMenu") == 0, 5000);
    }
}
