import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 13 and 20: the world map ('0' in play) and the teleport room (area 3): at its centre
 * "Teleportation?" opens the map (sub-state 101); a room not yet visited cannot be chosen, a
 * visited one (area 19) can, and the player travels there.
 */
public class TeleportTest {

    private static int chosenRoom() {
        return ((Number) java.lang.reflect.Array.get(Emulator.get("order"), Emulator.getInt("teleportIndex"))).intValue();
    }

    @Test
    public void worldMapThenTeleportFromAreaThreeToNineteen() {
        // In the teleport room (3) at its centre. Continue clears the question that a walk in
        // through a portal would bring; test set-up brings it back.
        Emulator.continueFrom(Emulator.saveRecord(1, 3, 6, new short[0][], 0, 5, 7, 19));
        assertFalse((Boolean) Emulator.get("dialogOpen"));
        Emulator.set("askTeleport", true);
        Emulator.waitForDialog();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the teleport map", () -> Emulator.state() == 15 && Emulator.getInt("state") == 101, 5000);
        // '0' leaves the teleport map back to play; in play '0' shows the world map and hides it.
        Emulator.press(48);
        assertTrue(Emulator.playing());
        Emulator.press(48);
        assertTrue("the world map", (Boolean) Emulator.get("bgmPlaying"));
        Emulator.press(48);
        assertFalse((Boolean) Emulator.get("bgmPlaying"));
        assertFalse((Boolean) Emulator.get("dialogOpen"));

        // Once more through the prompt (re-armed as above).
        Emulator.set("askTeleport", true);
        Emulator.waitForDialog();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the teleport map", () -> Emulator.state() == 15 && Emulator.getInt("state") == 101, 5000);

        // A room never visited (52, the next in the list) is refused: no dialog.
        while (chosenRoom() != 52) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.pause(300);
        assertFalse((Boolean) Emulator.get("dialogOpen"));

        while (chosenRoom() != 19) {
            Emulator.press(Emulator.UP);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForDialog();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("arrival in area 19", () -> Emulator.getInt("ballX") == 19 && Emulator.playing(), 15000);
        assertEquals(19, Emulator.getInt("ballX"));
    }
}
