/*
 * Builds a small catalog by hand and checks, through t and select, how labels inside longer texts
 * become their English cells while figures, separators, spacing and values typed after a label
 * stay as written. Both tests build from the same helper, so they start from the same rows.
 */
package com.valrovia.tienda;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The rules by which dynamic texts are translated while numbers and typed values stay. */
public class TranslationCatalogTest {
    /**
     * Each key is a Spanish source text; the tests expect the language given here, and later
     * select, to decide whether t answers with a row's cell or with the text itself.
     */
    private static TranslationCatalog catalog(String language) {
        Map<String, String[]> rows = new HashMap<>();
        rows.put("Color {n}", row("Colour {n}"));
        rows.put("Mínimo por pedido", row("Minimum per order"));
        rows.put("unidades", row("units"));
        rows.put("Nombre", row("Name"));
        rows.put("Hola,", row("Hello,"));
        rows.put("Envío", row("Shipping"));
        rows.put("Total", row("Total amount"));
        rows.put("Carrito", row("Cart"));
        rows.put("Vista previa por", row("Preview by"));
        return new TranslationCatalog(rows, language);
    }

    /**
     * Nine cells with only the second filled: under "en" t returns that cell, while "ca" in the
     * second test meets only empty cells.
     */
    private static String[] row(String english) {
        return new String[]{"", english, "", "", "", "", "", "", ""};
    }

    @Test public void keepsNumbersAndTypedValuesWhileTranslatingLabels() {
        TranslationCatalog catalog = catalog("en");
        assertEquals("Colour 3", catalog.t("Color 3"));
        assertEquals("Minimum per order: 12 units", catalog.t("Mínimo por pedido: 12 unidades"));
        // The word after "Nombre:" stays Spanish although "Envío" has a row of its own, whereas
        // the last word of the preview line below is translated.
        assertEquals("Name: Envío", catalog.t("Nombre: Envío"));
        assertEquals("Hello, Envío", catalog.t("Hola, Envío"));
        assertEquals("Preview by Cart", catalog.t("Vista previa por Carrito"));
        assertEquals("SHIPPING", catalog.t("ENVÍO"));
        // The leading space and the amount 12,50 € pass through untouched; only the label changes.
        assertEquals(" Total amount 12,50 €", catalog.t(" Total 12,50 €"));
        assertEquals("Cart · Shipping\n\n3 × Cart", catalog.t("Carrito · Envío\n\n3 × Carrito"));
        assertEquals("Sin traducir", catalog.t("Sin traducir"));
    }

    @Test public void spanishAndEmptyCellsLeaveTheTextAsWritten() {
        assertEquals("Carrito", catalog("es").t("Carrito"));
        TranslationCatalog catalog = catalog("en");
        assertEquals("Cart", catalog.t("Carrito"));
        assertEquals("Resultados para «Taza»", catalog.t("Resultados para «Taza»"));
        catalog.select("ca");
        assertEquals("Carrito", catalog.t("Carrito"));
        assertEquals("CARRITO", catalog.t("CARRITO"));
    }
}
