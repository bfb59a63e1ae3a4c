/*
 * Maps 1-based color codes to a display name and a hex string, using two parallel arrays that must
 * keep the same order and length.
 */
package com.valrovia.wear;

public final class WatchPalette {
  private static final String[] NAMES = {
    "Blanco", "Negro", "Gris", "Rojo", "Naranja", "Amarillo",
    "Verde", "Verde oscuro", "Azul", "Azul marino", "Turquesa",
    "Morado", "Rosa", "Marrón", "Beige", "Dorado"
  };
  private static final String[] VALUES = {
    "#ffffff", "#000000", "#808080", "#ff0000", "#ff8000",
    "#ffff00", "#00aa00", "#006400", "#0066ff", "#000080",
    "#00cccc", "#800080", "#ff80ab", "#8b4513", "#f5deb3",
    "#d4af37"
  };
  private WatchPalette() {}
  public static int size() { return NAMES.length; }
  public static String name(int code) {
    // Code 1 reads index 0; codes such as 0 or 17 return an empty string.
    return code < 1 || code > size() ? "" : NAMES[code - 1];
  }
  public static String value(int code) {
    return code < 1 || code > size() ? "" : VALUES[code - 1];
  }
}
