import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Boss fight: continuing a save made in area 7 before the bosses fell brings back the
 * bosses (kind 20 and up), their music (track 3) and the shut portals; a boss of kind 22 dying
 * starts slow motion, and with both bosses down the area is cleared and the portals open.
 */
public class BossFightTest {

    @Test
    public void areaSevenHoldsTheBossesWithTheirMusicAndFallsClear() {
        Emulator.continueFrom(Emulator.saveRecord(1, 7, 3, new short[0][], 0, 5, 3));
        assertEquals(7, Emulator.getInt("currentArea"));
        Vector<?> enemies = (Vector<?>) Emulator.get("enemies");
        assertEquals(2, enemies.size());
        assertEquals(20, kind(enemies.elementAt(0)));
        assertEquals(22, kind(enemies.elementAt(1)));
        assertEquals(3, Emulator.getInt("currentMusic"));
        // The boss keeps the portals shut: flags[3] is still 0, no scene runs.
        assertEquals(0, ((int[]) Emulator.get("scenePlayed"))[3]);
        assertEquals(-1, Emulator.getInt("cgId"));
        assertTrue(Emulator.getInt("frameDelay") < 300);

        // The player walks up to the nearer boss and strikes; a boss's reach falls short of the sword.
        boolean slowMotion = false;
        long end = System.currentTimeMillis() + 60000;
        while (enemies.size() > 0 && System.currentTimeMillis() < end) {
            Sprite boss = (Sprite) enemies.elementAt(enemies.size() - 1);
            int toward = boss.x > Emulator.player().x ? 5 : 2;
            if ((Boolean) Emulator.get("textPending")) {
                Emulator.press(Emulator.FIRE);
            } else if (boss.hp > 0) {
                Emulator.hold(toward == 5 ? Emulator.RIGHT : Emulator.LEFT, 60);
                if (Emulator.player().direction == toward) {
                    Emulator.press(Emulator.FIRE);
                }
            } else {
                Emulator.pause(100);
            }
            slowMotion |= Emulator.getInt("frameDelay") == 300;
        }
        assertTrue("slow motion after the kind 22 boss fell", slowMotion);
        assertEquals(0, enemies.size());
        // Each boss is credited once (enemyStats[6] = 200): a falling boss takes no more blows.
        assertEquals(2 * 200 * Emulator.getInt("bonusStrength"), Emulator.player().experience);
        // Cleared: scene 3 runs and, once over, flags[3] opens the portals.
        end = System.currentTimeMillis() + 40000;
        while (((int[]) Emulator.get("scenePlayed"))[3] != 1 && System.currentTimeMillis() < end) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(1, ((int[]) Emulator.get("scenePlayed"))[3]);
    }

    private static int kind(Object sprite) {
        return ((Number) Emulator.field(sprite, "kind")).intValue();
    }
}
