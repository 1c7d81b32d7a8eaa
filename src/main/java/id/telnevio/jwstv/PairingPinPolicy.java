/*
 * Rules for the six-digit pairing PIN. create always returns DEFAULT_PIN, validSaved accepts any
 * six ASCII digits, and validNew also rejects repeated and consecutive patterns.
 */
package id.telnevio.jwstv;

/** Aturan PIN pairing: tepat enam digit, tanpa pola yang mudah ditebak. */
final class PairingPinPolicy {
    static final String DEFAULT_PIN = "310031";
    private PairingPinPolicy() { }

    static String create() {
        return DEFAULT_PIN;
    }

    static boolean validSaved(String pin) {
        return pin != null && pin.matches("[0-9]{6}");
    }

    /**
     * Rejects, for example, "111111" (repeated), "345678" (ascending by one) and "987654"
     * (descending by one), while "135790" passes. Because only ASCII digits pass validSaved, the
     * char differences equal the digit differences.
     */
    static boolean validNew(String pin) {
        if (!validSaved(pin)) return false;
        if ("123456".equals(pin) || "654321".equals(pin)) return false;
        boolean repeated = true;
        boolean ascending = true;
        boolean descending = true;
        for (int i = 1; i < 6; i++) {
            repeated &= pin.charAt(i) == pin.charAt(0);
            ascending &= pin.charAt(i) - pin.charAt(i - 1) == 1;
            descending &= pin.charAt(i - 1) - pin.charAt(i) == 1;
        }
        return !repeated && !ascending && !descending;
    }
}
