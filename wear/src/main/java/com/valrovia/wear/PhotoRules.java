/*
 * Which photo paths the watch may request and how much to subsample a photo for the watch screen.
 */
package com.valrovia.wear;

final class PhotoRules {
  /** The longest side a watch screen needs. */
  private static final int SCREEN = 480;
  /** Larger sides are not decoded at all. */
  private static final int LIMIT = 8192;

  private PhotoRules() {}

  /** A non-empty relative path with no colon, no .. and no leading slash, of a sane length. */
  static boolean path(String value) {
    return value != null && !value.isEmpty() && value.length() <= 512
        && !value.contains(":") && !value.contains("..") && !value.startsWith("/");
  }

  /** Power-of-two subsample that brings the longer side to the screen; 0 refuses the size. */
  static int sample(int width, int height) {
    if (width <= 0 || height <= 0 || width > LIMIT || height > LIMIT) return 0;
    int sample = 1;
    while (Math.max(width, height) / (sample * 2) >= SCREEN) sample *= 2;
    return sample;
  }
}
