/*
 * Pure checks for the watch update, applied in three stages: hosted metadata, then the downloaded
 * bytes against that metadata's size and hash, then the parsed archive. Each returns false rather
 * than throwing on null or out-of-range input.
 */
package com.valrovia.wear;

/** Side-effect-free validation used by the watch update trial. */
public final class WatchUpdateRules {
  /** Updated application and its minimum installed version code. */
  public static final String PACKAGE = "com.valrovia.pedidos";
  public static final int BASE = 100002;
  /** Only version code accepted as the update. */
  public static final int TARGET = 100003;
  /** Largest accepted artifact size in bytes. */
  public static final long MAX_BYTES = 10L * 1024 * 1024;
  public static final String ENDPOINT =
      "https://shop.example/api/wear/update-trial.php";

  /** Checks the hosted update metadata against the installed version. */
  public static boolean metadata(String packageName, long installed, long target,
                                 String name, long size, String sha256) {
    // Example: installed 100002 with target 100003 passes; installed 100003 fails because target
    // must exceed it. Hashes must be exactly 64 lowercase hex characters.
    return PACKAGE.equals(packageName) && installed >= BASE &&
        target == TARGET && target > installed &&
        "1.0.2".equals(name) && size >= 10_000 && size <= MAX_BYTES &&
        sha256 != null && sha256.matches("[a-f0-9]{64}");
  }

  /** Requires the received artifact to match the expected size and hash. */
  public static boolean artifact(long received, long expectedSize,
                                 String actualSha256, String expectedSha256) {
    // Size must lie in range and equal the advertised size exactly; a null expected hash always
    // fails.
    return received >= 10_000 && received <= MAX_BYTES &&
        received == expectedSize && actualSha256 != null &&
        actualSha256.equals(expectedSha256);
  }

  /** Requires the installer archive to be this application at the target version code. */
  public static boolean archive(String archivePackage, long versionCode, long installed,
                                boolean upgrade, String actualSha256, String expectedSha256) {
    // Here installed must itself equal TARGET, and the hash is compared case-sensitively.
    return PACKAGE.equals(archivePackage) &&
        versionCode == installed && versionCode == TARGET && upgrade &&
        actualSha256 != null && actualSha256.matches("[a-f0-9]{64}") &&
        actualSha256.equals(expectedSha256);
  }
}
