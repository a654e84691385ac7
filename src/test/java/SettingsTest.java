/*
 * Opens Настройки from a fresh main menu and checks that the volume stays within 0-5. Reaching 0
 * sets musicOff only on leaving the screen, and raising the volume again clears it at once.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Настройки (28), volume 0-5, 0 turns music off; Продолжить is disabled without a save. */
public class SettingsTest {

    @Test
    public void volumeStaysInRangeAndZeroTurnsMusicOff() {
        Emulator.toMainMenu(true);
        assertEquals("no save in ctv_db: Продолжить disabled", 0, ((byte[][]) Emulator.get("menuEnabled"))[0][1]);
        Emulator.press(Emulator.DOWN);
        assertEquals("down skips the disabled row", 2, Emulator.getInt("cooldown"));
        Emulator.press(Emulator.FIRE);
        assertEquals(28, Emulator.state());

        // Seven presses pass either end from any start in 0-5, so the limits 5 and then 0 are
        // surely reached.
        for (int i = 0; i < 7; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals("volume stops at 5", 5, Emulator.getInt("volumeLevel"));
        for (int i = 0; i < 7; i++) {
            Emulator.press(Emulator.LEFT);
        }
        assertEquals("volume stops at 0", 0, Emulator.getInt("volumeLevel"));
        // musicOff is not set while still in the screen; leaving with the right soft key applies
        // it.
        assertEquals("music still on until leaving", 0, Emulator.getInt("musicOff"));

        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("back to the main menu", 25, Emulator.state());
        assertEquals("on the Настройки row", 2, Emulator.getInt("cooldown"));
        assertEquals("volume 0 turns music off", 1, Emulator.getInt("musicOff"));

        // Fire reopens Настройки from row 2; one RIGHT takes the volume from 0 to 1 and clears
        // musicOff straight away.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("volumeLevel"));
        assertEquals("raising the volume turns music on", 0, Emulator.getInt("musicOff"));
    }
}
