/*
 * Starts a new game from the main menu and checks the story screen, which waits until '*' skips
 * it. It then checks that the area title's rows wave within a set amplitude while it shows, and
 * that area 0 begins with a full health bar. In area 0 it drives the player through walking,
 * stopping, jumping, crouching and attacking, judging each by his position and state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New Game shows the story text (15, sub 0), '*' skips it, area 0 plays (sub 100). */
public class NewGameTest {

    @Test
    public void newGamePlaysAreaZero() {
        Emulator.toMainMenu(false);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the story text", () -> Emulator.state() == 15 && Emulator.getInt("state") == 0, 10000);
        Emulator.pause(500);
        // Half a second later the sub-state must still be 0, so the story does not move on by
        // itself.
        assertEquals("the story waits for '*'", 0, Emulator.getInt("state"));
        Emulator.waitFor("three story lines", () -> Emulator.getInt("scrollOffset") >= 40, 10000);
        java.util.List<int[]> lines = Emulator.paint().strings;
        // Only painted strings whose third field is 17 are kept as story lines; the check is that
        // each is 18 px below the one before.
        lines.removeIf(line -> line[2] != 17);
        assertTrue(lines.size() >= 3);
        for (int i = 1; i < lines.size(); i++) {
            assertEquals("the story lines are one 18 px row apart", 18, lines.get(i)[1] - lines.get(i - 1)[1]);
        }
        Emulator.press(Emulator.STAR);
        Emulator.waitFor("the area title", () -> GfxUtil.currentImage != null, 10000);
        // Each region flagged 1 in its fourth field must stay within startAmplitude of offsetX,
        // measured against its first field; for example, row[4] 15, offsetX 10 and row[0] 2 give
        // 3.
        int offsetX = Emulator.staticInt(GfxUtil.class, "offsetX"), amplitude = Emulator.staticInt(GfxUtil.class, "startAmplitude");
        // Checks every frame painted until the title image is cleared or ten seconds pass.
        for (long end = System.currentTimeMillis() + 10000; GfxUtil.currentImage != null && System.currentTimeMillis() < end; ) {
            for (int[] row : Emulator.paint().regions) {
                if (row[3] == 1) {
                    assertTrue("the title's rows wave by at most " + amplitude + " px",
                            Math.abs(row[4] - offsetX - row[0]) <= amplitude);
                }
            }
        }
        Emulator.waitFor("area 0, opening scene over", () -> Emulator.playing() && Emulator.getInt("cgId") < 0, 20000);
        Sprite player = Emulator.player();
        assertEquals(0, Emulator.getInt("currentArea"));
        assertTrue(player.maxHp > 0);
        // The HUD's shown health rises to maxHp over time instead of being set at once, so the
        // test waits for it.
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

        // keyPressed is called without a release so that DOWN stays held while crouch (state 5) is
        // checked; UP afterwards stands him up.
        Emulator.screen().keyPressed(Emulator.DOWN);
        Emulator.pause(150);
        assertEquals("crouches", 5, player.state);
        Emulator.screen().keyReleased(Emulator.DOWN);
        Emulator.press(Emulator.UP);
        Emulator.waitFor("standing", () -> player.state == 0, 3000);

        // FIRE is held the same way, and 60 ms in the state must be 6, the attack.
        Emulator.screen().keyPressed(Emulator.FIRE);
        Emulator.pause(60);
        assertEquals("attacks", 6, player.state);
        Emulator.screen().keyReleased(Emulator.FIRE);
        Emulator.waitFor("the attack ends", () -> player.state == 0, 3000);
    }
}
