/*
 * Pauses play by calling hideNotify directly, then checks that in state 45 held movement and fire
 * change nothing. It also checks that the right soft key returns to play (state 15, sub-state
 * 100), after which movement works again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hiding the screen during play pauses it (45); the right soft key resumes. */
public class PauseOnHideTest {

    @Test
    public void hidePausesAndRightSoftResumes() {
        Emulator.toPlay();
        // cgId below zero means no scene is running, so the player can move before the pause is
        // tested.
        Emulator.waitFor("the opening scene to end", () -> Emulator.getInt("cgId") < 0, 20000);
        Emulator.screen().hideNotify();
        assertEquals("paused", 45, Emulator.state());
        Sprite player = Emulator.player();
        int x = player.x;
        Emulator.hold(Emulator.RIGHT, 400);
        assertEquals("nothing moves while paused", x, player.x);
        Emulator.press(Emulator.FIRE);
        assertEquals("only the right soft key resumes", 45, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("back in play", 15, Emulator.state());
        assertEquals(100, Emulator.getInt("state"));
        Emulator.hold(Emulator.RIGHT, 400);
        org.junit.Assert.assertTrue("moves again", player.x > x);
    }
}
