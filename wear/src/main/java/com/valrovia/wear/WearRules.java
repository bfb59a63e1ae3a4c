/*
 * Validation and layout helpers with no Android dependencies: package-to-role mapping, token,
 * order state and API route checks, and screen padding.
 */
package com.valrovia.wear;

/** Pure application rules independent from Android views and networking. */
public final class WearRules {
  public static final String ORIGIN = "https://shop.example";
  public static final int VERSION_CODE = 100001;
  public static final String VERSION_NAME = "1.0.0";

  /**
   * Only the two listed packages map to a role; anything else, including null, throws.
   */
  public static String role(String packageName) {
    if("com.valrovia.pedidos".equals(packageName)) return "pedidos";
    if("com.valrovia.tienda".equals(packageName)) return "tienda";
    throw new IllegalArgumentException("Unknown application");
  }

  public static boolean token(String value) {
    return value != null && value.matches("[a-f0-9]{64}");
  }

  /**
   * Example: diameter 400 gives side 40 and end 96; diameter 100 gives 10 and 24, raised to the
   * minimums 16 and 44.
   */
  public static int sidePadding(int diameter) { return Math.max(16, Math.round(diameter * .10f)); }
  public static int endPadding(int diameter) { return Math.max(44, Math.round(diameter * .24f)); }
  public static boolean state(String value) {
    return "processing".equals(value) || "shipped".equals(value) || "completed".equals(value);
  }
  public static boolean route(String value) {
    // matches needs the whole string, so a route with extra characters such as orders2 is
    // rejected.
    return value != null && value.matches("version|begin|poll|session|logout|orders|order|products|favorites|order_update|notifications|events|ack|shop_product|shop_cart|shop_options|shop_update|shop_quote|shop_create|shop_status");
  }
}
