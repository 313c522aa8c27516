// Stand-in for the payment service that collects scanned payment codes (not rebuilt): it answers unpaid unless a test sets it paid.
package backoffice;

public final class PayService {
    private static volatile boolean paid;

    private PayService() { }

    /** For tests only: makes the next collections succeed (true) or fail (false, the default). */
    public static void setPaid(boolean p) { paid = p; }

    static boolean collect(String code, double amount) {
        return paid && code != null && !code.isEmpty() && !code.equals("0");
    }
}
