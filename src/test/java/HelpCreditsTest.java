/*
 * Goes from the main menu to the help row and then the credits row, opening each with fire. For
 * each it checks that one down press scrolls by 18 and up undoes it, that scrolling stops at the
 * top, and that the right soft key returns to the menu on the same row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Помощь (35) and Авторы (40) scroll their lines; the right soft key goes back. */
public class HelpCreditsTest {

    /**
     * row is the menu cursor (the cooldown value) expected after coming back; screenState is the
     * state fire must open, 35 for help and 40 for credits.
     */
    private static void scrollsAndReturns(int row, int screenState) {
        Emulator.press(Emulator.FIRE);
        assertEquals(screenState, Emulator.state());
        Emulator.pause(300);
        assertTrue("the lines are read", Emulator.get("labels") != null);
        int top = Emulator.getInt("scrollOffset");
        Emulator.press(Emulator.DOWN);
        assertEquals(top + 18, Emulator.getInt("scrollOffset"));
        Emulator.press(Emulator.UP);
        assertEquals(top, Emulator.getInt("scrollOffset"));
        // A second UP at the top must leave the offset where it was; the pause lets any scrolling
        // finish before the check.
        Emulator.press(Emulator.UP);
        Emulator.pause(300);
        assertEquals("the panel keeps the first line at the top", top, Emulator.getInt("scrollOffset"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(25, Emulator.state());
        assertEquals("back on the same row", row, Emulator.getInt("cooldown"));
    }

    @Test
    public void helpAndCreditsScrollAndGoBack() {
        Emulator.toMainMenu(false);
        // Two DOWN presses from row 0 reach row 3, the help row; one more reaches row 4, credits.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(3, Emulator.getInt("cooldown"));
        scrollsAndReturns(3, 35);
        Emulator.press(Emulator.DOWN);
        scrollsAndReturns(4, 40);
    }
}
