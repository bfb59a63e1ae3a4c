/*
 * Maps between language codes, list positions and native display names for a fixed set of ten
 * languages. Unknown codes and out-of-range indexes both fall back to the first entry, "es".
 * locale gives Chinese the simplified-script tag, and rtl marks only Arabic as right-to-left.
 */
package com.valrovia.tienda;

import java.util.Locale;

/** Idiomas admitidos por la app, con sus códigos y nombres nativos. */
public final class AppLanguages {
    /**
     * CODES and NAMES are parallel arrays, so an index from index(code) also selects that
     * language's name in names().
     */
    private static final String[] CODES = {"es", "ca", "en", "fr", "de", "it", "pt", "zh", "ja", "ar"};
    private static final String[] NAMES = {
            "Español", "Català", "English", "Français", "Deutsch", "Italiano",
            "Português", "简体中文", "日本語", "العربية"
    };

    private AppLanguages() {}

    public static int count() {
        return CODES.length;
    }

    public static String code(int index) {
        return CODES[index < 0 || index >= CODES.length ? 0 : index];
    }

    public static int index(String code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) return i;
        }
        return 0;
    }

    public static String normalize(String code) {
        return code(index(code));
    }

    public static String[] names() {
        return NAMES.clone();
    }

    public static boolean rtl(String code) {
        return "ar".equals(code);
    }

    public static Locale locale(String code) {
        String tag = "zh".equals(code) ? "zh-Hans" : normalize(code);
        return Locale.forLanguageTag(tag);
    }
}
