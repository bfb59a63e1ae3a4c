/*
 * Calls the policy classes directly, without Robolectric, each test pairing an accepted case with
 * refusals that differ in one detail. The rules covered are update offers, money and colour
 * formatting, payment links, seasonal content, the 3D editor's URLs and export names, language
 * codes and paint strings.
 */
package com.valrovia.tienda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The static rules that the update check, the catalogue, checkout and the 3D views rest on. */
public class RulesTest {
    /**
     * 64 hex characters, a length the update policy accepts; a two-character hash is refused
     * below.
     */
    private static final String HASH = "ab".repeat(32);

    @Test public void updatePolicyAcceptsOnlyTheExactReleaseDownload() {
        String url = "https://store.example/descargar-app.php?v=1.20.5";
        // The accepted baseline; each refusal below changes one argument, as its message says.
        assertTrue(UpdatePolicy.valid(67, 67, "1.20.5", url, HASH, 20000, 26));
        assertFalse("minimum above the release", UpdatePolicy.valid(67, 68, "1.20.5", url, HASH, 20000, 26));
        assertFalse("query for another version", UpdatePolicy.valid(67, 67, "1.20.6", url, HASH, 20000, 26));
        assertFalse("other host", UpdatePolicy.valid(67, 67, "1.20.5", url.replace("store.example", "store.example.net"), HASH, 20000, 26));
        assertFalse("explicit port", UpdatePolicy.valid(67, 67, "1.20.5", url.replace("example/", "example:443/"), HASH, 20000, 26));
        assertFalse("short hash", UpdatePolicy.valid(67, 67, "1.20.5", url, "ab", 20000, 26));
        // The size threshold lies above 9999, and 20000 passes.
        assertFalse("too small", UpdatePolicy.valid(67, 67, "1.20.5", url, HASH, 9999, 26));
        assertFalse("sdk below 26", UpdatePolicy.valid(67, 67, "1.20.5", url, HASH, 20000, 25));
        // Whether an update is required turns between the minimums 66 and 67 against the app's own
        // version code.
        assertFalse(UpdatePolicy.required(UpdatePolicy.VERSION_CODE, 66));
        assertTrue(UpdatePolicy.required(UpdatePolicy.VERSION_CODE, 67));
    }

    @Test public void storeRulesFormatMoneyAndRefuseForeignPaymentLinks() {
        // Cents become euros with a comma and no thousands separator, padded to two decimals, so 5
        // gives 0,05 €.
        assertEquals("1234,56 €", StoreRules.money(123456));
        assertEquals("0,05 €", StoreRules.money(5));
        assertTrue(StoreRules.hex("#A1b2C3"));
        // Exactly a # and six hex digits in any case; three or eight digits are refused.
        assertFalse(StoreRules.hex("#abc"));
        assertFalse(StoreRules.hex("#a1b2c3ff"));
        assertTrue(StoreRules.paymentUrl("https://checkout.stripe.com/c/pay/1"));
        assertFalse(StoreRules.paymentUrl("http://checkout.stripe.com/c/pay/1"));
        // An explicit port, user info, a backslash before @, or a host that only starts with the
        // checkout host's name is each refused.
        assertFalse(StoreRules.paymentUrl("https://checkout.stripe.com:443/c/pay/1"));
        assertFalse(StoreRules.paymentUrl("https://x@checkout.stripe.com/c"));
        assertFalse(StoreRules.paymentUrl("https://evil.example\\@checkout.stripe.com/"));
        assertFalse(StoreRules.paymentUrl("https://checkout.stripe.com.evil.example/"));
    }

    @Test public void seasonalPolicyShowsOnlyChristmasAndRelativeImages() {
        assertTrue(SeasonalPolicy.active("christmas", 3, 1));
        assertFalse(SeasonalPolicy.active("christmas", 3, 0));
        assertFalse(SeasonalPolicy.active("summer", 3, 4));
        // current holds only when the request number matches the latest and the screen is still
        // home.
        assertTrue(SeasonalPolicy.current(2, 2, "home"));
        assertFalse("a newer request was made", SeasonalPolicy.current(1, 2, "home"));
        assertFalse("the user left home", SeasonalPolicy.current(2, 2, "category"));
        // A relative image path is accepted; a full URL, a parent segment, a leading slash or a
        // blank name is refused.
        assertTrue(SeasonalPolicy.product(1, "Bola", "img/bola.png", 0));
        assertFalse(SeasonalPolicy.product(1, "Bola", "https://x/bola.png", 100));
        assertFalse(SeasonalPolicy.product(1, "Bola", "img/../bola.png", 100));
        assertFalse(SeasonalPolicy.product(1, "Bola", "/img/bola.png", 100));
        assertFalse(SeasonalPolicy.product(1, " ", "img/bola.png", 100));
    }

    @Test public void canvasPolicyOpensOnlyTheShopsEditorAndPinnedLibrary() {
        assertTrue(CanvasPolicy.editor("https://valrovia.com/editor-3d.php?project=4"));
        assertFalse(CanvasPolicy.editor("https://shop.example/editor-3d.php"));
        assertFalse(CanvasPolicy.editor("https://valrovia.com/editor-3d.php?signin=1"));
        assertFalse(CanvasPolicy.editor("https://valrovia.com:8443/editor-3d.php"));
        assertTrue(CanvasPolicy.resource("https://valrovia.com/js/editor.js"));
        // Library files are accepted at one pinned version only, and a parent segment cannot reach
        // another version.
        assertTrue(CanvasPolicy.resource("https://cdn.jsdelivr.net/npm/three@0.160.1/build/three.module.js"));
        assertFalse(CanvasPolicy.resource("https://cdn.jsdelivr.net/npm/three@0.161.0/build/three.module.js"));
        assertFalse(CanvasPolicy.resource("https://cdn.jsdelivr.net/npm/three@0.160.1/../three@0.161.0/build/three.module.js"));
        // Characters outside the kept set become underscores; an unknown extension gives the
        // default name, and a long name keeps its extension.
        assertEquals("pieza_1_.stl", CanvasPolicy.exportName("pieza/1?.stl"));
        assertEquals("modelo.olimpo3d", CanvasPolicy.exportName("pieza.exe"));
        assertTrue(CanvasPolicy.exportName("a".repeat(200) + ".json").endsWith(".json"));
    }

    @Test public void languagesFallBackToSpanishAndOnlyArabicIsRightToLeft() {
        assertEquals("es", AppLanguages.normalize("xx"));
        assertEquals("es", AppLanguages.normalize(null));
        assertEquals("ar", AppLanguages.code(9));
        // Index 10 gives Spanish, the same fallback as an unknown code.
        assertEquals("es", AppLanguages.code(10));
        assertTrue(AppLanguages.rtl("ar"));
        assertFalse(AppLanguages.rtl("he"));
        assertEquals("Hans", AppLanguages.locale("zh").getScript());
        assertEquals(AppLanguages.count(), AppLanguages.names().length);
    }

    @Test public void bambuPaintCountsLeavesAndLongColours() {
        // Read from the end: "3" is a node with four children; leaves "4" (colour 1) three times
        // and "c" (colour 3) escaped by "f" then "2": 2 + 15 + 3 = 20.
        assertEquals(1, BambuPaint.dominant("2fc4443"));
        assertEquals(20, BambuPaint.dominant("2fc"));
        // Characters that are not paint codes, and an empty string, give 0.
        assertEquals(0, BambuPaint.dominant("zz"));
        assertEquals(0, BambuPaint.dominant(""));
    }
}
