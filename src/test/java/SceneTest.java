import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Cut scenes and dialogues: the opening scene, pages with portraits, speech bubbles, Да/Нет dialogs. */
public class SceneTest {

    @Test
    public void scenesPagesBubblesAndDialogs() throws Exception {
        Emulator.newGame();
        GameScreen screen = Emulator.screen();
        int tile = Emulator.getInt("tileWidth");
        int[] flags = (int[]) Emulator.get("scenePlayed");
        // the opening scene (11) walked the player in to column 4 and closed the door behind him
        assertEquals(1, flags[11]);
        assertTrue("x " + screen.player.x, Math.abs(screen.player.x - 4 * tile) <= tile);
        assertEquals(1, ((Vector) Emulator.get("trapSprites")).size());

        // picking up the sub-weapon shows pages whose first digit picks the portrait
        Emulator.waitFor("the item's pages", () -> {
            Emulator.hold(Emulator.RIGHT, 200);
            return Emulator.paused();
        }, 20000);
        String[] pages = (String[]) Emulator.get("messages");
        assertTrue(pages[0], Character.isDigit(pages[0].charAt(0)) && pages[0].charAt(1) == ' ');
        // other keys are swallowed while a page is shown; fire turns the pages until they close
        short x = screen.player.x;
        Emulator.hold(Emulator.RIGHT, 300);
        assertEquals(x, screen.player.x);
        Emulator.waitFor("the pages closed", () -> {
            Emulator.press(Emulator.FIRE);
            return !Emulator.paused();
        }, 20000);

        // the first kill starts scene 0: its lines come from the text file
        Emulator.fightRightUntil("scene 0", () -> Emulator.getInt("cgId") == 0, 60000);
        assertTrue(((String[]) Emulator.get("messages"))[0].contains("\u0420\u0435\u043f\u043b\u0438\u043a\u0430"));
        Emulator.fightRightUntil("scene 0 over", () -> Emulator.getInt("cgId") == -1, 20000);
        assertEquals(1, flags[0]);

        // the save room's Да/Нет dialog: Нет closes it and writes nothing
        Emulator.fightRightToQuestion(90000);
        assertEquals(5, Emulator.getInt("currentArea"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertFalse((Boolean) Emulator.get("dialogOpen"));
        RecordStore store = RecordStore.openRecordStore("ctv_db", true);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();

        // asked once per entry: walk out and back in, then Да shows the bubble "Игра сохранена..."
        Emulator.waitFor("area 0", () -> {
            Emulator.hold(Emulator.LEFT, 300);
            return Emulator.getInt("currentArea") == 0;
        }, 20000);
        Emulator.fightRightToQuestion(30000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the bubble", () -> (Boolean) Emulator.get("bubbleVisible"), 10000);
        String[] bubble = (String[]) Emulator.get("dialogLines");
        assertNotNull(bubble);
        assertEquals("\u0418\u0433\u0440\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430...", bubble[0]);
    }
}
