/*
 * Drives the game from launch to the main menu: it waits for the splash's state 4, checks each
 * paint's clips while that state lasts, answers the Music question with the right soft key, then
 * presses fire until state 25.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Loader, logo splash, loading and the Music question, title intro, main menu. */
public class StartTest {

    @Test
    public void startReachesTheMainMenu() {
        Emulator.start();
        Emulator.waitFor("the splash's logo pieces", () -> Emulator.state() == 0 && Emulator.get("splashScreen") != null
                && (Integer) Emulator.field(Emulator.get("splashScreen"), "state") == 4, 30000);
        int[] pieceRects = (int[]) Emulator.field(Emulator.get("splashScreen"), "pieceRects");
        int[] offsets = (int[]) Emulator.field(Emulator.get("splashScreen"), "offsets");
        int pieces = 0;
        for (Object splash; (splash = Emulator.get("splashScreen")) != null && (Integer) Emulator.field(splash, "state") == 4; ) {
            for (int[] clip : Emulator.paint().clips) {
                for (int i = 1; i < 4; i++) {
                    // Piece i sits at 88,100 plus its offset pair: offsets 10 and -4 for i=1 give
                    // a clip at 98,96, whose width must be pieceRects entry i*4+2.
                    if (clip[0] == 88 + offsets[i * 2] && clip[1] == 100 + offsets[i * 2 + 1]) {
                        assertEquals("piece " + i + " is clipped to its own width", pieceRects[i * 4 + 2], clip[2]);
                        pieces++;
                    }
                }
            }
        }
        assertTrue("the extra pieces were drawn", pieces > 0);
        Emulator.waitForMusicQuestion();
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(10, 10000);
        // Fire is pressed on each poll, so intro screens are skipped until state 25 appears.
        Emulator.waitFor("main menu", () -> {
            Emulator.press(Emulator.FIRE);
            return Emulator.state() == 25;
        }, 20000);
        assertEquals(25, Emulator.state());
    }
}
