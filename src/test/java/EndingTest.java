import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Ending: arriving in area 49 starts scene 6, whose figure walks up to the player and away;
 * then the ending states 124, 125 and 126 run and the game goes back to the main menu.
 */
public class EndingTest {

    @Test
    public void sceneSixLeadsThroughTheEndingToTheMenu() {
        Emulator.continueFrom(Emulator.saveRecord(1, 49, 3, new short[0][], 0, 5, 3, 7, 19));
        Emulator.waitFor("scene 6", () -> Emulator.getInt("cgId") == 6, 5000);
        Emulator.waitFor("the figure's words", () -> Emulator.getInt("sceneStep") == 2, 10000);
        int[] seen = new int[127];
        long end = System.currentTimeMillis() + 60000;
        while (Emulator.state() != 25 && System.currentTimeMillis() < end) {
            if (Emulator.state() == 15) {
                seen[Math.min(126, Math.max(0, Emulator.getInt("state")))] = 1;
            }
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(25, Emulator.state());
        assertEquals(1, seen[124] + seen[125] + seen[126] == 3 ? 1 : 0);
    }
}
