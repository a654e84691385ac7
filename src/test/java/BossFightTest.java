import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 16, boss fight: continuing a save made in area 7 before the boss fell brings back the boss
 * (kind 20 and up), its music (track 3) and the shut portals.
 */
public class BossFightTest {

    @Test
    public void areaSevenHoldsTheBossWithItsMusic() {
        Emulator.continueFrom(Emulator.saveRecord(1, 7, 3, new short[0][], 0, 5, 3));
        assertEquals(7, Emulator.getInt("ballX"));
        Vector<?> enemies = (Vector<?>) Emulator.get("enemies");
        assertEquals(1, enemies.size());
        assertTrue(((Number) Emulator.field(enemies.elementAt(0), "kind")).intValue() >= 20);
        assertEquals(3, Emulator.getInt("currentMusic"));
        // The boss keeps the portals shut: flags[3] is still 0, no scene runs.
        assertEquals(0, ((int[]) Emulator.get("flags"))[3]);
        assertEquals(-1, Emulator.getInt("cgId"));
    }
}
