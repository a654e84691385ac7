/**
 * Stands in for the phone's billing (SMS payment) service that paid for the special offers. There
 * is no such service here: every payment answers unpaid. Only a test may set paid.
 */
public final class Billing {

    /** Set by tests only; no production code sets it. */
    public static boolean paid = false;

    private Billing() {
    }

    /** Asks for payment of the given offer; true only when it was paid. */
    public static boolean pay(int offer) {
        return paid;
    }
}
