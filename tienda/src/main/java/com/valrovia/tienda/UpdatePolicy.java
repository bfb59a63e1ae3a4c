/*
 * Holds this build's version and decides whether a newer release must be installed and whether
 * server-supplied release metadata is acceptable before any download.
 */
package com.valrovia.tienda;

import java.net.URI;

/** Validation of the self-update metadata and the exact download URL. */
public final class UpdatePolicy {
    public static final int VERSION_CODE = 66;
    public static final String VERSION_NAME = "1.20.4";
    public static final long MAX_BYTES = 100 * 1024 * 1024L;

    public static boolean required(long installed, long latest) {
        // The comparison is strict, so equal version codes never require an update.
        return installed < latest;
    }

    public static boolean valid(long packageCode, long releaseCode, String releaseName,
                                String downloadUrl, String hash, long bytes, int sdk) {
        // Requires a release code from 1 up to packageCode, and a name made of three dot-separated
        // numbers such as "1.20.4". It also requires a 64-digit hex hash, a size from 10000 bytes
        // to MAX_BYTES (100 MiB) and an sdk value from 26 to 100.
        if (packageCode < 1 || releaseCode < 1 || releaseCode > packageCode
                || releaseName == null
                || !releaseName.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")
                || hash == null || !hash.matches("[a-fA-F0-9]{64}")
                || bytes < 10000 || bytes > MAX_BYTES || sdk < 26 || sdk > 100) {
            return false;
        }
        try {
            URI url = new URI(downloadUrl);
            // The URL must use https on the fixed host with no port, user info or fragment, and
            // have the fixed raw path. Its raw query must be exactly "v=" plus the name, for
            // example "v=1.20.4". A null or unparsable URL throws into the catch and gives false.
            return "https".equals(url.getScheme())
                    && "store.example".equals(url.getHost())
                    && url.getPort() == -1 && url.getUserInfo() == null
                    && url.getFragment() == null
                    && "/descargar-app.php".equals(url.getRawPath())
                    && ("v=" + releaseName).equals(url.getRawQuery());
        } catch (Exception ignored) {
            return false;
        }
    }
}
