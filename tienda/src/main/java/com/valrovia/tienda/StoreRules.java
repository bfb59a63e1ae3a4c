/*
 * Static checks and formatting shared by the UI for colour strings, euro amounts and payment
 * links.
 */
package com.valrovia.tienda;

import java.net.URI;
import java.util.Locale;

/** Presentation and security rules shared by the Android UI. */
public final class StoreRules {
    private StoreRules() {
    }

    public static boolean hex(String value) {
        // Accepts only "#" followed by exactly six hex digits in either case; three-digit and
        // alpha forms fail.
        return value != null && value.matches("#[0-9a-fA-F]{6}");
    }

    public static String money(long cents) {
        // Spanish formatting uses a comma as the decimal separator and no grouping, so 123456
        // becomes "1234,56 €".
        return String.format(new Locale("es", "ES"), "%.2f €", cents / 100.0);
    }

    /** Accepts only HTTPS URLs on the known checkout hosts, without user info or explicit port. */
    public static boolean paymentUrl(String value) {
        // Backslashes are refused before parsing. Parse errors, and relative or opaque URIs whose
        // host is null, all give false.
        if (value == null || value.contains("\\")) return false;
        try {
            URI url = new URI(value);
            String host = url.getHost();
            // getPort is -1 only when no port is written, so even an explicit ":443" is rejected.
            return "https".equals(url.getScheme())
                    && ("checkout.stripe.com".equals(host)
                            || "checkout.revolut.com".equals(host))
                    && url.getUserInfo() == null
                    && url.getPort() == -1;
        } catch (Exception ignored) {
            return false;
        }
    }
}
