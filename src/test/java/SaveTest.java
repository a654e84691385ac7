/*
 * Plays from the main menu to the save room in area 5, accepts the save dialog, and notes the
 * player's position, gold, experience and item slots. It then walks on and quits through the pause
 * menu. Continuing from the main menu must then restore every noted value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save point (dialog in the save room, area 5): Да writes "ctv_db"; Продолжить restores it. */
public class SaveTest {

    /**
     * Enabled flag of the main menu's Продолжить row (menu 0, row 1): 0 disabled, 1 enabled.
     */
    static byte continueEnabled() {
        return ((byte[][]) Emulator.get("menuEnabled"))[0][1];
    }

    /**
     * Counts records in "ctv_db", creating the store if absent so that it reads 0 before any save;
     * any RecordStore error fails the test.
     */
    static int records() {
        try {
            RecordStore store = RecordStore.openRecordStore("ctv_db", true);
            int n = store.getNumRecords();
            store.closeRecordStore();
            return n;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void saveAndContinue() throws Exception {
        Emulator.toMainMenu(false);
        // nothing saved yet: Продолжить is disabled and the cursor skips it
        assertEquals(0, continueEnabled());
        // With row 1 disabled, DOWN from row 0 jumps to 2 and UP jumps back to 0.
        Emulator.press(Emulator.DOWN);
        assertEquals(2, Emulator.getInt("cooldown"));
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.getInt("cooldown"));

        Emulator.newGameFromMenu();
        Emulator.fightRightToQuestion(90000);
        assertEquals(5, Emulator.getInt("currentArea"));
        // The left soft key answers Да; the wait lets the record appear some time after the key
        // press.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the save", () -> records() == 1, 10000);
        GameScreen screen = Emulator.screen();
        short x = screen.player.x;
        short y = screen.player.y;
        int gold = screen.player.coins;
        int experience = screen.player.experience;
        // Cloned so that later play cannot change the expected copy through the live array.
        byte[] slots = ((byte[]) Emulator.get("slots")).clone();

        // walk on, then leave through the pause menu (right soft key, row 4 "В меню")
        Emulator.hold(Emulator.RIGHT, 300);
        // He is moved after the save, so a matching position later proves the saved one was
        // restored, not the last one.
        Emulator.waitFor("standing", () -> screen.player.state == 0, 5000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(25, 5000);
        // Four DOWN presses move the pause cursor from row 0 to row 4, В меню.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> Emulator.state() == 25 && Emulator.getInt("currentMenu") == 0, 10000);
        assertEquals(1, continueEnabled());

        // Now that Продолжить is enabled, DOWN stops at row 1.
        Emulator.press(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("cooldown"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play", () -> Emulator.state() == 15 && Emulator.getInt("state") == 100, 20000);
        GameScreen resumed = Emulator.screen();
        assertEquals(5, Emulator.getInt("currentArea"));
        assertEquals(x, resumed.player.x);
        assertEquals(y, resumed.player.y);
        assertEquals(gold, resumed.player.coins);
        assertEquals(experience, resumed.player.experience);
        assertArrayEquals(slots, (byte[]) Emulator.get("slots"));
        assertEquals(1, ((java.util.Vector[]) Emulator.get("itemLists"))[0].size());
    }
}
