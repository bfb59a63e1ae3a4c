/*
 * Unit tests pin the watch rules: which packages map to which role, which routes and order states
 * are accepted, the token format and the screen padding. They also check the update trial's
 * metadata, download and archive steps, and palette lookup by colour code.
 */
package com.valrovia.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The watch's rules: roles, routes, states, the update trial's checks and the colour codes. */
public class WearRulesTest {
    /**
     * Sixty-four lowercase hex characters, passed as both expected and actual hash so that
     * matching checks pass; its upper-cased copy shows that case matters.
     */
    private static final String HASH = "0f".repeat(32);

    @Test public void rolesRoutesStatesAndTokens() {
        assertEquals("pedidos", WearRules.role("com.valrovia.pedidos"));
        assertEquals("tienda", WearRules.role("com.valrovia.tienda"));
        // An unknown package must throw rather than fall back to a default role.
        try { WearRules.role("com.valrovia.otra"); fail(); } catch (IllegalArgumentException expected) { }
        assertTrue(WearRules.route("order_update"));
        assertFalse(WearRules.route("orders2"));
        // A null route is rejected by returning false, not by throwing.
        assertFalse(WearRules.route(null));
        assertTrue(WearRules.state("shipped"));
        assertFalse(WearRules.state("cancelled"));
        assertTrue(WearRules.token(HASH));
        // The same characters in upper case fail, so the token check is case-sensitive.
        assertFalse(WearRules.token(HASH.toUpperCase()));
        assertEquals(40, WearRules.sidePadding(400));
        assertEquals(44, WearRules.endPadding(100));
    }

    @Test public void updateTrialAcceptsOnlyTheNextReleaseWithItsExactBytes() {
        // Accepted because installed code 100002 is below offered 100003, the package matches and
        // 20000 bytes is within the limit.
        assertTrue(WatchUpdateRules.metadata("com.valrovia.pedidos", 100002, 100003, "1.0.2", 20000, HASH));
        assertFalse("already updated", WatchUpdateRules.metadata("com.valrovia.pedidos", 100003, 100003, "1.0.2", 20000, HASH));
        assertFalse("other app", WatchUpdateRules.metadata("com.valrovia.tienda", 100002, 100003, "1.0.2", 20000, HASH));
        assertFalse("too large", WatchUpdateRules.metadata("com.valrovia.pedidos", 100002, 100003, "1.0.2", WatchUpdateRules.MAX_BYTES + 1, HASH));
        assertTrue(WatchUpdateRules.artifact(20000, 20000, HASH, HASH));
        // One byte short of the declared 20000 fails the download check.
        assertFalse("short download", WatchUpdateRules.artifact(19999, 20000, HASH, HASH));
        assertFalse(WatchUpdateRules.artifact(20000, 20000, HASH, null));
        assertTrue(WatchUpdateRules.archive("com.valrovia.pedidos", 100003, 100003, true, HASH, HASH));
        assertFalse("not an upgrade", WatchUpdateRules.archive("com.valrovia.pedidos", 100003, 100003, false, HASH, HASH));
        // Equal hashes still fail when upper-cased, so the archive check needs lowercase hex.
        assertFalse(WatchUpdateRules.archive("com.valrovia.pedidos", 100003, 100003, true, HASH.toUpperCase(), HASH.toUpperCase()));
    }

    /**
     * Codes run from one to size(); 0 and 17 fall outside and yield empty strings.
     */
    @Test public void paletteCodesStartAtOne() {
        assertEquals("Blanco", WatchPalette.name(1));
        assertEquals("#d4af37", WatchPalette.value(WatchPalette.size()));
        assertEquals("", WatchPalette.name(0));
        assertEquals("", WatchPalette.value(17));
    }
}
