import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Death: on the easy level a lethal blow uses up a potion instead; without one the player
 * dies, the resurrection offer (ActionMenu {3}) fails unpaid, and game over (120) leads back to
 * the main menu.
 */
public class DeathTest {

    private static Sprite player() {
        return Emulator.player();
    }

    /** Walks into the area-7 boss with 1 hp until its blow lands. */
    private static void takeLethalBlow() {
        player().hp = 1;
        long end = System.currentTimeMillis() + 20000;
        while (player().hp == 1 && System.currentTimeMillis() < end) {
            Emulator.hold(Emulator.RIGHT, 100);
        }
    }

    @Test
    public void potionOnEasyThenResurrectionOfferGameOverAndMenu() {
        Emulator.continueFrom(Emulator.saveRecord(0, 7, 3, new short[][] {{16, 1}}, 0, 5, 3));
        Vector<?> consumables = ((Vector<?>[]) Emulator.get("itemLists"))[2];
        assertEquals(1, consumables.size());

        takeLethalBlow();
        Emulator.pause(300);
        assertEquals("the potion was used", 0, consumables.size());
        assertTrue(player().hp > 0);
        assertNull(ActionMenu.current);

        takeLethalBlow();
        Emulator.waitFor("the resurrection offer", () -> Emulator.state() == 17 && ActionMenu.current != null, 25000);
        assertEquals(3, ActionMenu.current.order[0]);
        Emulator.waitFor("the offer drawn", () -> (Boolean) Emulator.get("buyConfirmed"), 3000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the failure (unpaid)", () -> ActionMenu.current != null && ActionMenu.current.state == 25, 3000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("game over", () -> Emulator.state() == 15 && Emulator.getInt("state") == 120, 5000);
        // The left soft key leaves once the game-over text is fully shown.
        Emulator.waitFor("the game-over text", () -> Emulator.getInt("textRevealing") == 0, 10000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForState(25, 10000);
    }
}
