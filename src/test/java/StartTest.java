import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: loader, logo splash, loading and the Music question, title intro, main menu. */
public class StartTest {

    @Test
    public void startReachesTheMainMenu() {
        Emulator.start();
        Emulator.waitForMusicQuestion();
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(10, 10000);
        Emulator.waitFor("main menu", () -> {
            Emulator.press(Emulator.FIRE);
            return Emulator.state() == 25;
        }, 20000);
        assertEquals(25, Emulator.state());
    }
}
