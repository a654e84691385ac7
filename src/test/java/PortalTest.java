import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Portals: the loading band, the next area, the area's music. */
public class PortalTest {

    @Test
    public void walkingThroughPortalsChangesAreaAndMusic() {
        Emulator.newGame();
        assertEquals(1, Emulator.getInt("currentMusic"));
        Emulator.fightRightUntil("area 5", () -> Emulator.getInt("currentArea") == 5, 90000);
        GameScreen screen = Emulator.screen();
        int tile = Emulator.getInt("tileWidth");
        // area 0's right portal lands at tile (2, 7) of area 5, facing right, with area 5's track
        assertEquals(12, Emulator.getInt("mapCols"));
        assertTrue("arrived at x " + screen.player.x, screen.player.x < 4 * tile);
        assertEquals(7 * Emulator.getInt("tileHeight"), screen.player.y);
        assertEquals(0, Emulator.getInt("currentMusic"));
        // the loading band (startAnimation's repaint timer) is gone again after the switch
        assertFalse((Boolean) Emulator.get("loadingShown"));
        // area 0 now counts as visited
        assertEquals(1, ((short[][]) Emulator.get("areaFlags"))[0][4]);

        // a portal fires only for the move direction of its type: walking left at the left
        // edge leads back into area 0, at its right end, with its own track again
        Emulator.waitFor("back in area 0", () -> {
            if ((Boolean) Emulator.get("dialogOpen")) {
                Emulator.press(Emulator.RIGHT_SOFT);
            } else if (Emulator.paused()) {
                Emulator.press(Emulator.FIRE);
            } else {
                Emulator.hold(Emulator.LEFT, 300);
            }
            return Emulator.getInt("currentArea") == 0;
        }, 30000);
        // the held key may carry the player a tile further after he arrives
        assertTrue(screen.player.x >= 21 * tile);
        assertEquals(1, Emulator.getInt("currentMusic"));
    }
}
