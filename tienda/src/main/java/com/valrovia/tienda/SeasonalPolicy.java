/*
 * Static checks for the seasonal section: whether it shows, whether a generation matches the
 * active one on the home screen, and whether a product is usable.
 */
package com.valrovia.tienda;

final class SeasonalPolicy {
    static boolean active(String appearance, int categoryId, int productCount) {
        return "christmas".equals(appearance) && categoryId > 0 && productCount > 0;
    }

    static boolean current(int generation, int active, String screen) {
        return generation == active && "home".equals(screen);
    }

    /**
     * The image must be a non-empty relative path, with no colon, no .. and no leading slash.
     */
    static boolean product(int id, String name, String image, long priceCents) {
        return id > 0 && name != null && !name.trim().isEmpty()
                && image != null && !image.isEmpty() && !image.contains(":")
                && !image.contains("..") && !image.startsWith("/") && priceCents >= 0;
    }
}
