/*
 * Translates Spanish UI strings into the selected language column of a catalogue keyed by the
 * Spanish text. t caches results and calls translate, which splits multi-line text and then tries
 * an exact or case-insensitive match, numeric templates, personal labels, known prefixes,
 * separators and number or symbol affixes. It recurses on the pieces up to depth 8. Pieces that
 * have no entry come back unchanged, as do numbers and entered values.
 */
package com.valrovia.tienda;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates dynamic UI text through the catalogue with ordered rules,
 * leaving numbers and customer-entered values as they are.
 */
public final class TranslationCatalog {
    /**
     * Keys are stored normalized, with runs of whitespace and no-break spaces collapsed to one
     * space and trimmed.
     */
    private final Map<String, String[]> dictionary = new HashMap<>();
    /**
     * Maps each lowercased normalized key to its normalized form, for the case-insensitive
     * fallback in lookup.
     */
    private final Map<String, String> folded = new HashMap<>();
    /**
     * Maps each original string to its result for the current column. It is emptied on select and
     * whenever it grows past 4096 entries.
     */
    private final Map<String, String> cache = new HashMap<>();
    private String language;
    /**
     * Index into each row, equal to AppLanguages.index minus one. A negative value turns
     * translation off entirely.
     */
    private int column;

    private static final Pattern SPACE = Pattern.compile("[\\s\\u00a0]+");
    private static final Pattern PERSONAL = Pattern.compile(
        "(?iu)^(Nombre|Nombres personalizados|Nombre personalizado|Cliente|"
            + "Correo electrónico|Email|Dirección|Teléfono|Nombre fiscal|Notas)$");

    private static final String[] NUMERIC_TEMPLATES = {
        "La cantidad mínima para este producto es {n} unidades.",
        "Está disponible la versión {n}. Actualiza para continuar.",
        "Desliza para ver las {n} fotos →",
        "Mínimo por pedido: {n} unidades",
        "Color {n}",
        "Nombre de la unidad {n}",
        "Unidad {n}",
        "imagen {n}"
    };

    public TranslationCatalog(Map<String, String[]> dictionary, String language) {
        for (Map.Entry<String, String[]> entry : dictionary.entrySet()) {
            String normalized = normalize(entry.getKey());
            this.dictionary.put(normalized, entry.getValue());
            // When two keys normalize to the same text, only one survives, and which one depends
            // on the map's iteration order.
            this.folded.put(normalized.toLowerCase(Locale.ROOT), normalized);
        }
        select(language);
    }

    public void select(String value) {
        language = AppLanguages.normalize(value);
        column = AppLanguages.index(language) - 1;
        // Cached results belong to the previous column, so they must be dropped.
        cache.clear();
    }

    public String t(String original) {
        // Null, empty input and a negative column are returned as they are and never cached.
        if (original == null || column < 0 || original.isEmpty()) return original;
        String cached = cache.get(original);
        if (cached != null) return cached;
        String translated = translate(original, 0);
        // The cache is cleared before the insert, so it holds at most 4097 entries.
        if (cache.size() > 4096) cache.clear();
        cache.put(original, translated);
        return translated;
    }

    private String translate(String original, int depth) {
        // The depth limit bounds the recursion; text nested deeper than 8 levels comes back
        // untranslated.
        if (depth > 8 || original.isEmpty()) return original;
        if (original.contains("\n")) {
            // The limit of -1 keeps trailing empty lines, so the line count and blank lines
            // survive the rejoin.
            String[] lines = original.split("\n", -1);
            for (int i = 0; i < lines.length; i++) lines[i] = translate(lines[i], depth + 1);
            return String.join("\n", lines);
        }

        String normalized = normalize(original);
        if (normalized.isEmpty()) return original;
        String exact = lookup(normalized);
        // surround puts back the outer whitespace that normalization stripped for the lookup.
        if (exact != null) return surround(original, exact);

        for (String template : NUMERIC_TEMPLATES) {
            String[] parts = template.split("\\{n\\}", -1);
            // Each template becomes its prefix, a capture of ([0-9.]+), and its suffix. For
            // example, "Unidad 3" matches "Unidad {n}" and gets the template's translation with
            // "3" in place of {n}. A template is used only when it has a translation.
            Matcher number = Pattern.compile(
                    Pattern.quote(parts[0]) + "([0-9.]+)" + Pattern.quote(parts[1]))
                .matcher(normalized);
            String localized = lookup(template);
            if (localized != null && number.matches()) {
                return surround(original, localized.replace("{n}", number.group(1)));
            }
        }

        Matcher quantity = Pattern.compile(
            "^(Mínimo(?: por pedido)?): ([0-9]+) unidades$").matcher(normalized);
        if (quantity.matches()) {
            // Applies when the template route failed. "Mínimo por pedido: 12 unidades" has its
            // label and "unidades" translated separately while the number is kept; the calls go
            // through t, so the pieces are cached.
            return t(quantity.group(1)) + ": "
                + quantity.group(2) + " " + t("unidades");
        }

        Matcher personal = Pattern.compile("^([^:]+): (.*)$", Pattern.DOTALL)
            .matcher(original);
        // Only labels from the personal list, matched without regard to case, are translated. The
        // value after ": " is kept exactly as written, so "Email: x" keeps x.
        if (personal.matches() && PERSONAL.matcher(personal.group(1)).matches()) {
            return t(personal.group(1)) + ": " + personal.group(2);
        }

        if (original.startsWith("Resultados para «") && original.endsWith("»")) {
            return translate("Resultados para «{name}»", depth + 1).replace("{name}",
                original.substring(17, original.length() - 1));
        }
        for (String prefix : new String[]{"Foto de la opinión de ", "Hola, "}) {
            // The text after these prefixes is kept as is, and the prefix is looked up without its
            // trailing space.
            if (original.startsWith(prefix)) {
                return t(prefix.trim()) + " "
                    + original.substring(prefix.length());
            }
        }
        for (String prefix : new String[]{"Vista previa por ", "Consulta sobre "}) {
            if (original.startsWith(prefix)) {
                // Unlike the previous prefixes, the text after these ones is translated as well.
                return t(prefix.trim()) + " "
                    + translate(original.substring(prefix.length()), depth + 1);
            }
        }

        for (String separator : new String[]{" · ", "     ", ": ", " / ", " | ", " — "}) {
            // The first separator in list order that appears is used. Every piece, empty ones
            // included, is translated and then rejoined with that same separator.
            if (original.contains(separator)) {
                String[] parts = original.split(Pattern.quote(separator), -1);
                for (int i = 0; i < parts.length; i++) parts[i] = translate(parts[i], depth + 1);
                return String.join(separator, parts);
            }
        }

        Matcher leading = Pattern.compile("^(\\d+\\s*[×x]\\s*|\\d+\\s+)(.+)$")
            .matcher(original);
        if (leading.matches()) {
            // Keeps a leading count such as "3 × " or "2 " untouched and translates the rest.
            return leading.group(1) + translate(leading.group(2), depth + 1);
        }
        Matcher trailing = Pattern.compile("^(.+?)(\\s+\\(?[0-9][0-9., %€/()]*|\\s*[←→‹›★♥✦:]+)$")
            .matcher(original);
        if (trailing.matches()) {
            // The lazy first group leaves the longest trailing run of numbers, prices or symbols.
            // For example, "Total 12,50 €" becomes translate("Total") followed by " 12,50 €".
            return translate(trailing.group(1), depth + 1) + trailing.group(2);
        }
        Matcher symbols = Pattern.compile("^([←→‹›★♥✦\\s]+)(.+)$").matcher(original);
        if (symbols.matches()) {
            // Leading arrows, stars and hearts are kept, and the text after them is translated.
            return symbols.group(1) + translate(symbols.group(2), depth + 1);
        }
        return original;
    }

    private String lookup(String normalized) {
        // The exact key is tried first. On a miss, folded gives a case-insensitive match, and
        // all-uppercase input has the translation uppercased in the target locale, so "ENVÍO"
        // matches a "Envío" key.
        String[] row = dictionary.get(normalized);
        if (row == null) {
            String source = folded.get(normalized.toLowerCase(Locale.ROOT));
            if (source != null) {
                row = dictionary.get(source);
                if (column < row.length && !row[column].isEmpty()) {
                    String value = row[column];
                    return normalized.equals(normalized.toUpperCase(Locale.ROOT))
                        ? value.toUpperCase(AppLanguages.locale(language)) : value;
                }
            }
        }
        // Empty cells and rows shorter than the column give null, which callers treat as no
        // translation.
        return row != null && column < row.length && !row[column].isEmpty()
            ? row[column] : null;
    }

    private static String normalize(String value) {
        return SPACE.matcher(value).replaceAll(" ").trim();
    }

    private static String surround(String original, String translated) {
        // Both patterns can match an empty string, so find always succeeds and group returns the
        // whitespace run or "".
        Matcher leading = Pattern.compile("^[\\s\\u00a0]*").matcher(original);
        Matcher trailing = Pattern.compile("[\\s\\u00a0]*$").matcher(original);
        leading.find();
        trailing.find();
        return leading.group() + translated + trailing.group();
    }
}
