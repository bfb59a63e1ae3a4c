/*
 * Returns the most frequent non-zero colour value in a hex string, or 0 when the string is null,
 * empty, non-hex or longer than 16,384 characters. walk reads nibbles backwards from the end
 * through a shared position array and tallies colours. dominant then picks the highest count; ties
 * go to the value met first, because of the LinkedHashMap order and the strict comparison.
 */
package com.valrovia.tienda;

import java.util.LinkedHashMap;
import java.util.Map;

/** Extrae el color más frecuente de los datos de pintura hexadecimales, con límites de tamaño y profundidad. */
final class BambuPaint {
    static int dominant(String value) {
        if (value == null || value.length() > 16_384 || !value.matches("[0-9a-fA-F]+")) return 0;
        int[] position = {value.length() - 1, 0};
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        walk(value, position, 0, counts);
        int best = 0, bestCount = 0;
        for (Map.Entry<Integer, Integer> item : counts.entrySet()) {
            if (item.getKey() > 0 && item.getValue() > bestCount) {
                best = item.getKey();
                bestCount = item.getValue();
            }
        }
        return best;
    }

    private static void walk(String data, int[] position, int depth, Map<Integer, Integer> counts) {
        // Stops at depth 80, at the start of the data, or when a node budget of four times the
        // length, clamped to 64–250,000, runs out. Each stop counts as colour 0, which dominant
        // ignores.
        if (depth > 80 || position[0] < 0 || ++position[1] > Math.min(250_000, Math.max(64, data.length() * 4))) {
            counts.put(0, counts.getOrDefault(0, 0) + 1);
            return;
        }
        int code = Character.digit(data.charAt(position[0]--), 16);
        // Low bits n greater than 0 mean n+1 child nodes. Otherwise bits 2–3 give the colour, and
        // 3 means extended: for nibbles C, F, 2, the F adds 15, so colour = 2 + 15 + 3 = 20.
        int children = code & 3;
        int color = (code >> 2) & 3;
        if (children > 0) {
            for (int i = 0; i < children + 1; i++) walk(data, position, depth + 1, counts);
            return;
        }
        if (color == 3) {
            int extra = 0;
            int next = position[0] >= 0 ? Character.digit(data.charAt(position[0]--), 16) : 0;
            while (next == 15 && position[0] >= 0 && extra < 24) {
                extra++;
                next = Character.digit(data.charAt(position[0]--), 16);
            }
            color = next + extra * 15 + 3;
        }
        counts.put(color, counts.getOrDefault(color, 0) + 1);
    }
}
