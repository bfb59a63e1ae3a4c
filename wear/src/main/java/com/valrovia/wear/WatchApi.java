/*
 * Sends one HTTPS JSON request to the shop's wear endpoint for a fixed role, stamped with the
 * installed version and an optional session token. The constructor reads the version once. call
 * builds the URL and sends an optional JSON body as a POST. It then checks the status, content
 * type and size before parsing, and turns every unsuccessful outcome into a Failure carrying the
 * HTTP status.
 */
package com.valrovia.wear;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class WatchApi {
  /**
   * Carries the HTTP status, or 503 for an oversized body, so callers can react to specific codes
   * such as 401.
   */
  static final class Failure extends Exception {
    final int status;
    Failure(int status, String message) { super(message); this.status = status; }
  }
  final String role, versionName;
  final int versionCode;
  WatchApi(Context context, String role) {
    // Only two roles are accepted because the role is concatenated into the URL without encoding.
    if (!"tienda".equals(role) && !"pedidos".equals(role))
      throw new IllegalArgumentException();
    this.role = role;
    try {
      PackageInfo info = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      versionCode = (int) info.getLongVersionCode();
      versionName = info.versionName;
    } catch (Exception error) {
      throw new IllegalStateException("Installed version unavailable");
    }
  }
  /**
   * Callers encode each value they put in query, because call appends query verbatim; for example
   * "a b&c" becomes "a+b%26c".
   */
  static String encode(String value) {
    try { return URLEncoder.encode(value, "UTF-8"); }
    catch (Exception error) { throw new IllegalArgumentException(); }
  }
  JSONObject call(
      String action, String query, JSONObject body, String token
  ) throws Exception {
    // '#', CR and LF are refused so a query cannot start a fragment or break the request line; an
    // empty query adds nothing.
    if (!WearRules.route(action) || query == null || query.contains("#")
        || query.contains("\n") || query.contains("\r"))
      throw new IllegalArgumentException();
    URL url = new URL(WearRules.ORIGIN + "/api/wear/index.php?tipo="
        + role + "&action=" + action + (query.isEmpty() ? "" : "&" + query));
    HttpsURLConnection connection = (HttpsURLConnection)
        url.openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(20000);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent",
        "OlimpoWear/" + versionName);
    connection.setRequestProperty("X-Olimpo-Wear-Version",
        Integer.toString(versionCode));
    // A null or rejected token produces a request without the header rather than an error.
    if (WearRules.token(token))
      connection.setRequestProperty("X-Olimpo-Wear-Token", token);
    try {
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // A body over 8192 UTF-8 bytes is refused before anything is written. Any body switches
        // the request to POST; otherwise it stays GET.
        if (bytes.length > 8192)
          throw new IllegalArgumentException();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty(
            "Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("X-Olimpo-Wear-Action", "1");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream stream = connection.getOutputStream()) {
          stream.write(bytes);
        }
      }
      int status = connection.getResponseCode();
      // Redirects are refused so the session is never sent elsewhere.
      if (status >= 300 && status < 400)
        throw new Failure(status, "No se ha reenviado la sesión a otro destino.");
      String type = connection.getContentType();
      // contains lets "application/json; charset=utf-8" pass, and Locale.ROOT keeps the
      // lower-casing independent of the device language.
      if (type == null || !type.toLowerCase(Locale.ROOT)
          .contains("application/json"))
        throw new Failure(status, "Respuesta no válida. Inténtalo más tarde.");
      // Error statuses are read from the error stream so the server's JSON message can still be
      // surfaced.
      InputStream raw = status >= 400
          ? connection.getErrorStream() : connection.getInputStream();
      try (InputStream stream = raw;
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        if (raw == null)
          throw new Failure(status, "La tienda no responde.");
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) != -1) {
          // With 520000 bytes stored, a 4096-byte read (524096) still fits, but the next one
          // (528192) fails.
          if (output.size() + read > 524288)
            throw new Failure(503, "Respuesta demasiado grande.");
          output.write(buffer, 0, read);
        }
        JSONObject result = new JSONObject(output.toString("UTF-8"));
        // A 200 response without ok=true still fails, using the server's "error" text when
        // present.
        if (status >= 400 || !result.optBoolean("ok"))
          throw new Failure(status, result.optString(
              "error", "No se pudo completar la operación."));
        return result;
      }
    } finally {
      connection.disconnect();
    }
  }
}
