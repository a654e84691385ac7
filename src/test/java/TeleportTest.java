import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The world map ('0' in play) and the teleport room (area 3): at its centre
 * "Teleportation?" opens the map (sub-state 101); a room not yet visited cannot be chosen, a
 * visited one (area 19) can, and the player travels there.
 */
public class TeleportTest {

    private static int chosenRoom() {
        return ((Number) java.lang.reflect.Array.get(Emulator.get("teleportAreas"), Emulator.getInt("teleportIndex"))).intValue();
    }

    @Test
    public void worldMapThenTeleportFromAreaThreeToNineteen() {
        // In the save room (5) past its centre; walking right into the teleport room (3) brings
        // the question at its centre.
        Emulator.continueFrom(Emulator.saveRecord(1, 5, 8, new short[0][], 0, 5, 3, 7, 19));
        Emulator.fightRightToQuestion(30000);
        assertEquals(3, Emulator.getInt("currentArea"));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the teleport map", () -> Emulator.state() == 15 && Emulator.getInt("state") == 101, 5000);
        // '0' leaves the teleport map back to play; in play '0' shows the world map and hides it.
        Emulator.press(Canvas.KEY_NUM0);
        assertTrue(Emulator.playing());
        Emulator.press(Canvas.KEY_NUM0);
        assertTrue("the world map", (Boolean) Emulator.get("mapOpen"));
        Emulator.press(Canvas.KEY_NUM0);
        assertFalse((Boolean) Emulator.get("mapOpen"));
        assertFalse((Boolean) Emulator.get("dialogOpen"));

        // Asked once per entry: out to the save room and back in, and the question comes again.
        Emulator.waitFor("area 5", () -> {
            Emulator.hold(Emulator.LEFT, 300);
            return Emulator.getInt("currentArea") == 5;
        }, 20000);
        Emulator.fightRightToQuestion(30000);
        assertEquals(3, Emulator.getInt("currentArea"));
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
        Emulator.waitFor("arrival in area 19", () -> Emulator.getInt("currentArea") == 19 && Emulator.playing(), 15000);
        assertEquals(19, Emulator.getInt("currentArea"));

        // Area 19 is a teleport room too: at its centre, back to area 3. The traveller arrives
        // off the centre, so the question does not come again at once.
        Emulator.fightRightToQuestion(30000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the teleport map", () -> Emulator.getInt("state") == 101, 5000);
        while (chosenRoom() != 3) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForDialog();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("arrival in area 3", () -> Emulator.getInt("currentArea") == 3 && Emulator.playing(), 15000);
        Emulator.waitFor("the arrival", () -> Emulator.player().state == 0, 10000);
        assertFalse((Boolean) Emulator.get("dialogOpen"));
    }
}
