import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: New Game shows the story text (15, sub 0), '*' skips it, area 0 plays (sub 100). */
public class NewGameTest {

    @Test
    public void newGamePlaysAreaZero() {
        Emulator.toMainMenu(false);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the story text", () -> Emulator.state() == 15 && Emulator.getInt("state") == 0, 10000);
        Emulator.pause(500);
        assertEquals("the story waits for '*'", 0, Emulator.getInt("state"));
        Emulator.press(Emulator.STAR);
        Emulator.waitFor("area 0, opening scene over", () -> Emulator.playing() && Emulator.getInt("cgId") < 0, 20000);
        Sprite player = Emulator.player();
        assertEquals(0, Emulator.getInt("ballX"));
        assertTrue(player.maxHp > 0);
        Emulator.waitFor("the HUD's health bar to fill", () -> player.shownHealth == player.maxHp, 5000);

        int x = player.x;
        Emulator.hold(Emulator.RIGHT, 600);
        assertTrue("walks right", player.x > x);
        Emulator.pause(200);
        assertEquals("stops when the key is released", 0, player.state);

        int y = player.y;
        Emulator.press(Emulator.UP);
        assertTrue("jumps", player.y < y);
        Emulator.waitFor("landing", () -> player.state == 0 && player.y == y, 5000);

        Emulator.screen().keyPressed(Emulator.DOWN);
        Emulator.pause(150);
        assertEquals("crouches", 5, player.state);
        Emulator.screen().keyReleased(Emulator.DOWN);
        Emulator.press(Emulator.UP);
        Emulator.waitFor("standing", () -> player.state == 0, 3000);

        Emulator.screen().keyPressed(Emulator.FIRE);
        Emulator.pause(60);
        assertEquals("attacks", 6, player.state);
        Emulator.screen().keyReleased(Emulator.FIRE);
        Emulator.waitFor("the attack ends", () -> player.state == 0, 3000);
    }
}
