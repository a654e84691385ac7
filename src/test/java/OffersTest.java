import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The special offers (state 17, ActionMenu) of shop tab 3. The billing stand-in answers
 * unpaid, so an accepted offer ends in the failure state (Retry / Abandoned); only this test, by
 * setting Billing.paid, sees the success state.
 */
public class OffersTest {

    @After
    public void unpaid() {
        Billing.paid = false;
    }

    private static Sprite player() {
        return (Sprite) Emulator.get("player");
    }

    private static int offerState() {
        ActionMenu menu = ActionMenu.current;
        return menu == null ? -1 : menu.state;
    }

    /** Fire on the offers tab's first row opens the offer; its text shows whole, so "Да" is offered. */
    private static void openOffer() {
        Emulator.press(Emulator.FIRE);
        assertEquals(17, Emulator.state());
        assertEquals(5, offerState());
        Emulator.waitFor("the offer's end", () -> (Boolean) Emulator.get("buyConfirmed"), 3000);
    }

    private static void waitForShop() {
        Emulator.waitFor("the shop again", () -> Emulator.state() == 16 && ActionMenu.current == null, 3000);
    }

    @Test
    public void offerFailsUnpaidAndSucceedsOnlyWhenPaid() {
        Emulator.toPlay();
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(16, Emulator.state());
        assertEquals("the offers tab", 3, Emulator.getInt("itemTab"));
        int coins = player().coins;

        // Declined at once: back to the shop.
        Emulator.press(Emulator.FIRE);
        assertEquals(5, offerState());
        Emulator.press(Emulator.RIGHT_SOFT);
        waitForShop();

        // Accepted: processing, then the failure state, since the stand-in answers unpaid.
        openOffer();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the failure state", () -> offerState() == 25, 3000);
        Emulator.press(Emulator.LEFT_SOFT); // Retry: unpaid again
        Emulator.waitFor("the failure state again", () -> offerState() == 25, 3000);
        Emulator.press(Emulator.RIGHT_SOFT); // Abandoned
        waitForShop();
        assertEquals(coins, player().coins);

        // Paid (test only): success, and offer 0 lifts the level cap to 99 (ammo2 98).
        Billing.paid = true;
        openOffer();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the success state", () -> offerState() == 20, 3000);
        assertEquals(98, Emulator.getInt("ammo2"));
        Emulator.press(Emulator.LEFT_SOFT); // OK
        waitForShop();
        Emulator.press(Emulator.FIRE); // row 0 is spent: no offer opens
        assertEquals(16, Emulator.state());
        assertEquals(null, ActionMenu.current);

        // The purchase is kept in "ctv_sms": a new game from the main menu loads it.
        Emulator.press(Emulator.RIGHT_SOFT);
        while (Emulator.getInt("cooldown") != 4) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> Emulator.state() == 25 && Emulator.getInt("currentMenu") == 0, 10000);
        Emulator.newGameFromMenu();
        assertEquals(98, Emulator.getInt("ammo2"));
    }
}
