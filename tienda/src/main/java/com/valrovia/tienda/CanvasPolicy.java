/*
 * URL and file-name checks. sameOrigin accepts only HTTPS on one fixed host, with the default port
 * and no user info. editor and resource build on it, and any URI parse error makes them return
 * false. exportName cleans a file name for export.
 */
package com.valrovia.tienda;

import java.net.URI;

final class CanvasPolicy {
    /**
     * Requires the exact editor path and rejects any text containing "signin=", including in the
     * query.
     */
    static boolean editor(String value) {
        try {
            return sameOrigin(value) && "/editor-3d.php".equals(new URI(value).getPath())
                    && !value.contains("signin=");
        } catch (Exception e) { return false; }
    }

    static boolean resource(String value) {
        try {
            URI uri = new URI(value);
            if (sameOrigin(value)) return true;
            // Outside the shop origin only one pinned three.js version on jsDelivr over
            // default-port HTTPS is allowed. The path is checked with its dot segments resolved,
            // as the browser loads it.
            return "https".equals(uri.getScheme()) && uri.getPort() == -1 && uri.getUserInfo() == null
                    && "cdn.jsdelivr.net".equals(uri.getHost())
                    && new URI(null, null, uri.getPath(), null).normalize().getPath().startsWith("/npm/three@0.160.1/");
        } catch (Exception e) { return false; }
    }

    static boolean sameOrigin(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && "valrovia.com".equals(uri.getHost())
                    && uri.getPort() == -1 && uri.getUserInfo() == null;
        } catch (Exception e) { return false; }
    }

    /**
     * Disallowed characters become "_", and the name is trimmed to its last 120 characters so the
     * extension survives; "a/b.stl" becomes "a_b.stl". A name without an accepted extension is
     * replaced by the default name.
     */
    static String exportName(String fileName) {
        String name = (fileName == null ? "" : fileName)
                .replaceAll("[^a-zA-Z0-9áéíóúÁÉÍÓÚñÑ _.-]", "_");
        if (name.length() > 120) name = name.substring(name.length() - 120);
        return name.matches("(?i).+\\.(stl|json|olimpo3d)") ? name : "modelo.olimpo3d";
    }
}
