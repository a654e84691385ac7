/*
 * Starts a new game and walks right until the found sub-weapon's pages pause play, then closes
 * them with fire. It then casts with '#' and checks that mana drops by exactly the charge the test
 * works out from the skill's cost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The secondary weapon found in area 0 is cast with '#' and costs mana. */
public class SecondaryWeaponTest {

    @Test
    public void foundWeaponCastsAndSpendsMana() {
        Emulator.newGame();
        Sprite player = Emulator.player();
        assertTrue("max mana " + player.maxMana, player.maxMana > 0);
        assertEquals(player.maxMana, player.mana);

        Emulator.waitFor("the find's pages", () -> {
            Emulator.hold(Emulator.RIGHT, 200);
            return Emulator.paused();
        }, 20000);
        Emulator.waitFor("the pages closed", () -> {
            Emulator.press(Emulator.FIRE);
            return !Emulator.paused();
        }, 20000);
        // After the find the selected item is 2, which also indexes the cost in bonusStats[3].
        int skill = Emulator.getInt("currentItem");
        assertEquals(2, skill);

        Vector effects = (Vector) Emulator.get("skillSprites");
        int before = effects.size();
        Emulator.waitFor("standing", () -> player.state == 0, 3000);
        Emulator.press(Emulator.POUND);
        // A cast adds a sprite to skillSprites, so growth past the earlier size marks it.
        Emulator.waitFor("the cast", () -> effects.size() > before, 3000);
        int cost = ((short[][]) Emulator.get("bonusStats"))[3][skill];
        // At difficulty 0 the charge is a third of the cost; otherwise it is the cost less twice
        // bestScore, but at least 5. With cost 12 and bestScore 2, that gives 4 at difficulty 0
        // and 8 otherwise.
        int charge = Emulator.getInt("difficulty") == 0 ? cost / 3 : Math.max(cost - 2 * Emulator.getInt("bestScore"), 5);
        assertEquals(player.maxMana - charge, player.mana);
    }
}
