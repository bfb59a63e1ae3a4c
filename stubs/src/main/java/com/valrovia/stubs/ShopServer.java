/*
 * Stand-in for the shop's server, which can't be had here: one HTTPS server on 127.0.0.1:443 that
 * answers for valrovia.com, shop.example and store.example. The apps reach it through settings
 * only (a hosts file and a trust store made by the build). Its state lives in memory, loaded from
 * the data file shop.json, and every answer is computed from that state and the request.
 * Tests and starts run it in-process; `main` runs it alone.
 */
package com.valrovia.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ShopServer {
    /** One endpoint: computes the reply from the server's state and the call. */
    interface Route { Reply handle(Call call) throws Exception; }

    /** What a request carries, decoded. */
    static final class Call {
        final String host, path, method;
        final Headers headers;
        final byte[] body;
        final Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();

        Call(HttpExchange exchange) throws Exception {
            String header = exchange.getRequestHeaders().getFirst("Host");
            host = header == null ? "" : header.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = exchange.getRequestURI().getRawPath();
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            try (InputStream input = exchange.getRequestBody()) { body = input.readAllBytes(); }
            decode(exchange.getRequestURI().getRawQuery(), query);
            String type = headers.getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                decode(new String(body, StandardCharsets.UTF_8), form);
        }

        String param(String name) {
            String value = form.containsKey(name) ? form.get(name) : query.get(name);
            return value == null ? "" : value;
        }

        private static void decode(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int at = pair.indexOf('=');
                into.put(URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), StandardCharsets.UTF_8),
                        at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** An answer: status, content type, body and extra headers. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Reply json(int status, JSONObject json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) throws Exception {
            return json(status, new JSONObject().put("ok", false).put("error", message));
        }
    }

    private static ShopServer running;

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private JSONObject data;
    private HttpsServer server;

    private ShopServer() {
        routes.put("shop.example/app-version.php", this::appVersion);
        routes.put("store.example/descargar-app.php", this::appDownload);
    }

    /** Starts the server once for this JVM (or class loader) and gives it back with fresh state. */
    public static synchronized ShopServer start() throws Exception {
        if (running == null) {
            ShopServer shop = new ShopServer();
            shop.listen();
            running = shop;
        }
        running.reset();
        return running;
    }

    /** Puts the state back to what the data file holds. */
    public synchronized void reset() throws Exception {
        try (InputStream input = ShopServer.class.getResourceAsStream("/shop.json")) {
            data = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The setting that announces a newer release of the phone app: with required set, the
     * installed version is below the minimum supported one, so the app must update.
     */
    public synchronized void announce(String versionName, int versionCode, boolean required) throws Exception {
        JSONObject release = data.getJSONObject("release");
        int installed = release.getInt("version_code");
        release.put("version_name", versionName).put("version_code", versionCode)
                .put("min_supported_version_code", required ? versionCode : installed);
    }

    private void listen() throws Exception {
        String path = System.getProperty("shop.keystore", "target/tls/server.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(path)) { store.load(input, "changeit".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "shop-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) {
        Reply reply;
        try {
            Call call = new Call(exchange);
            Route route = routes.get(call.host + call.path);
            synchronized (this) {
                reply = route == null ? Reply.error(404, "No encontrado.") : route.handle(call);
            }
        } catch (Exception error) {
            reply = new Reply(500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream output = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            for (Map.Entry<String, String> header : reply.headers.entrySet())
                exchange.getResponseHeaders().add(header.getKey(), header.getValue());
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            output.write(reply.body);
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    // The phone app's release check (AppUpdater) and its download.

    private Reply appVersion(Call call) throws Exception {
        JSONObject release = data.getJSONObject("release");
        String name = release.getString("version_name");
        byte[] artifact = artifact(name);
        return Reply.json(200, new JSONObject(release.toString()).put("ok", true)
                .put("package", "com.valrovia.tienda")
                .put("apk_url", "https://store.example/descargar-app.php?v=" + name)
                .put("sha256", sha256(artifact)).put("size_bytes", artifact.length));
    }

    private Reply appDownload(Call call) throws Exception {
        JSONObject release = data.getJSONObject("release");
        if (!release.getString("version_name").equals(call.param("v"))) return Reply.error(404, "Versión no disponible.");
        return new Reply(200, "application/vnd.android.package-archive", artifact(call.param("v")));
    }

    /** The release archive the store serves for a version: a zip whose bytes follow from the name. */
    static byte[] artifact(String versionName) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("release.txt"));
            zip.write(("Tienda " + versionName + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("payload.bin"));
            byte[] payload = new byte[16384];
            new Random(versionName.hashCode()).nextBytes(payload);
            zip.write(payload);
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes))
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Shop server on https://127.0.0.1:443 (valrovia.com, shop.example, store.example)");
        Thread.currentThread().join();
    }
}
