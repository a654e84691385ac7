import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Inventory and shop (state 16), opened from the pause menu's Инвентарь. '0' switches
 * between the two; the shop sells with gold ("Нет денег" without enough) and the inventory uses
 * what was bought. Prices from /ani/pro_60.bin: potion (item 16) 5, weapon 8 100.
 */
public class ShopTest {

    private static Sprite player() {
        return (Sprite) Emulator.get("player");
    }

    private static Vector owned(int tab) {
        return ((Vector[]) Emulator.get("itemLists"))[tab];
    }

    private static boolean owns(int tab, int item) {
        for (Object entry : owned(tab)) {
            if (((short[]) entry)[0] == item) {
                return true;
            }
        }
        return false;
    }

    private static void tab(int tab) {
        while (Emulator.getInt("itemTab") != tab) {
            Emulator.press(Emulator.LEFT);
        }
    }

    /** Fire on the shop's first row, then the answer to "Buy ...?". */
    private static void buy(boolean yes) {
        Emulator.waitFor("no bubble", () -> Emulator.bubble() == null, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForDialog();
        Emulator.press(yes ? Emulator.LEFT_SOFT : Emulator.RIGHT_SOFT);
        assertFalse((Boolean) Emulator.get("dialogOpen"));
    }

    @Test
    public void buyAndUseInTheShop() {
        Emulator.toPlay();
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(16, Emulator.state());
        assertEquals("the shop", 1, Emulator.getInt("shopMode"));
        assertEquals("on its offers tab", 3, Emulator.getInt("itemTab"));

        // '0' toggles to the inventory, first tab, and back to the shop.
        Emulator.press(Canvas.KEY_NUM0);
        assertEquals(0, Emulator.getInt("shopMode"));
        assertEquals(0, Emulator.getInt("itemTab"));
        Emulator.press(Canvas.KEY_NUM0);
        assertEquals(1, Emulator.getInt("shopMode"));

        // No gold: nothing is bought.
        tab(2);
        assertEquals(0, player().coins);
        buy(true);
        assertEquals("Нет денег", Emulator.bubble());
        assertTrue(owned(2).isEmpty());

        // The gold piles of areas 0 and 5 give 10: a potion costs 5. "Нет" buys nothing.
        player().coins = 10;
        buy(false);
        assertEquals(10, player().coins);
        buy(true);
        assertEquals(5, player().coins);
        assertTrue(owns(2, 16));

        // Weapons are owned once: a second purchase is refused with "Have ".
        tab(0);
        player().coins = 100;
        buy(true);
        assertEquals(0, player().coins);
        assertTrue(owns(0, 8));
        Emulator.waitFor("no bubble", () -> Emulator.bubble() == null, 5000);
        player().coins = 100;
        Emulator.press(Emulator.FIRE);
        assertEquals("Have ", Emulator.bubble());
        assertFalse((Boolean) Emulator.get("dialogOpen"));
        assertEquals(100, player().coins);

        // The inventory: the potion is used up, healing by 30 up to the maximum.
        Emulator.press(Canvas.KEY_NUM0);
        tab(2);
        int hp = player().hp;
        Emulator.waitFor("no bubble", () -> Emulator.bubble() == null, 5000);
        Emulator.press(Emulator.FIRE);
        assertEquals("Исп. Мал. Зелье Жизни", Emulator.bubble());
        assertEquals(Math.min(hp + 30, player().maxHp), player().hp);
        assertFalse(owns(2, 16));

        // The right soft key returns to the pause menu, on Инвентарь.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(25, Emulator.state());
        assertEquals(1, Emulator.getInt("cooldown"));
    }
}
