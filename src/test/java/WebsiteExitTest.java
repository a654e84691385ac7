/*
 * Two UP presses from the main menu select index 5, На сайт, whose fire leaves state 25 and the
 * "cooldown" value at 5; one DOWN then selects index 6, whose fire ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** На сайт asks the device to open the URL and the menu stays; Выход (60) ends the MIDlet. */
public class WebsiteExitTest {

    @Test
    public void websiteKeepsTheMenuAndExitEndsTheMidlet() {
        Emulator.toMainMenu(false);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals("На сайт", ((String[][]) Emulator.get("menuLabels"))[0][5]);
        assertEquals(5, Emulator.getInt("cooldown"));
        Emulator.press(Emulator.FIRE);
        assertEquals("the menu stays", 25, Emulator.state());
        assertEquals(5, Emulator.getInt("cooldown"));

        Emulator.press(Emulator.DOWN);
        assertEquals(6, Emulator.getInt("cooldown"));
        Game game = Emulator.game;
        Emulator.press(Emulator.FIRE);
        // The MIDlet counts as ended once MIDletBridge holds no context for the captured game.
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(game) == null, 5000);
        assertNull(MIDletBridge.getMIDletContext(game));
    }
}
