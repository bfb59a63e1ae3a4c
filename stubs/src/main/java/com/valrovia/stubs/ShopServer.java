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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopServer {
    /** One endpoint: computes the reply from the server's state and the call. */
    interface Route { Reply handle(Call call) throws Exception; }

    /** One uploaded file of a multipart body. */
    static final class Upload {
        final String name, type;
        final byte[] bytes;

        Upload(String name, String type, byte[] bytes) { this.name = name; this.type = type; this.bytes = bytes; }
    }

    /** What a request carries, decoded. */
    static final class Call {
        final String host, path, method;
        final Headers headers;
        final byte[] body;
        final Map<String, String> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
        final Map<String, List<Upload>> files = new LinkedHashMap<>();
        /** The shop session of the cookie, made by the server when the request has none. */
        Session session;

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
            if (type != null && type.startsWith("multipart/form-data; boundary=")) multipart(type.substring(30));
        }

        String cookie(String name) {
            String header = headers.getFirst("Cookie");
            if (header != null) for (String pair : header.split(";\\s*"))
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
            return null;
        }

        JSONObject json() throws Exception { return new JSONObject(new String(body, StandardCharsets.UTF_8)); }

        /** Splits a multipart body into its fields and files. */
        private void multipart(String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1), marker = "--" + boundary;
            for (int at = text.indexOf(marker); at >= 0; ) {
                int start = at + marker.length();
                if (text.startsWith("--", start)) break;
                int next = text.indexOf("\r\n" + marker, start);
                if (next < 0) break;
                String part = text.substring(start + 2, next);
                int split = part.indexOf("\r\n\r\n");
                String head = part.substring(0, split);
                byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = attribute(head, "name"), file = attribute(head, "filename");
                if (file == null) form.put(name, new String(content, StandardCharsets.UTF_8));
                else {
                    String type = head.replaceAll("(?s).*Content-Type: ([^\r\n]+).*", "$1");
                    files.computeIfAbsent(name, key -> new ArrayList<>()).add(new Upload(file, type, content));
                }
                at = next + 2;
            }
        }

        private static String attribute(String head, String name) {
            java.util.regex.Matcher match = java.util.regex.Pattern.compile("; " + name + "=\"([^\"]*)\"").matcher(head);
            return match.find() ? match.group(1) : null;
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

        static Reply json(int status, JSONObject json, Map<String, String> headers) {
            Reply reply = json(status, json);
            reply.headers.putAll(headers);
            return reply;
        }

        static Reply error(int status, String message) throws Exception {
            return json(status, new JSONObject().put("ok", false).put("error", message));
        }
    }

    /** A visitor of the shop: its cookie, the token that its POSTs must carry, its cart. */
    static final class Session {
        final String id = token(16), csrf = token(16);
        final JSONArray cart = new JSONArray();
        /** The signed-in customer's id, 0 when signed out. */
        int customer;
    }

    static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private static ShopServer running;

    final Map<String, Route> routes = new LinkedHashMap<>();
    /** Actions of the mobile API's index.php beyond the catalogue's. */
    final Map<String, Route> actions = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** Device tokens of signed-in phones: token to customer id. */
    final Map<String, Integer> devices = new HashMap<>();
    /** Files the server holds, by path on valrovia.com: review photos and design images. */
    final Map<String, byte[]> files = new HashMap<>();
    JSONObject data;
    private final Watch watch;
    private final Workspace workspace;
    private final Editor editor;
    private HttpsServer server;
    private boolean down;
    /** Where payment links point; a run may point them elsewhere. */
    private String payments;

    private ShopServer() {
        routes.put("shop.example/app-version.php", this::appVersion);
        routes.put("store.example/descargar-app.php", this::appDownload);
        new Catalogue(this);
        new Accounts(this);
        new Checkout(this);
        watch = new Watch(this);
        workspace = new Workspace(this);
        editor = new Editor(this);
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
        sessions.clear();
        devices.clear();
        files.clear();
        down = false;
        payments = null;
        if (watch != null) { watch.reset(); workspace.reset(); editor.reset(); }
    }

    /** The setting that makes payment links start with another origin, as a misconfigured shop would. */
    public synchronized void payments(String origin) { payments = origin; }

    String paymentOrigin(String origin) { return payments == null ? origin : payments; }

    /** The shop's staff quote a custom-piece request on the web. */
    public synchronized void quote(int id, long totalCents, String note, String productionTime) throws Exception {
        workspace.quote(id, totalCents, note, productionTime);
    }

    /** The desktop editor opens a remote session for a project; gives its six-character code. */
    public synchronized String openDesktop(String project) throws Exception { return editor.open(project); }

    /** Every desktop editor session expires (the remote then answers 410). */
    public synchronized void expireDesktop() { editor.expire(); }

    /** The account holder confirms a watch's pairing code on the shop's web. */
    public synchronized boolean confirmWatch(String code) { return watch.confirm(code); }

    /** An order placed on the shop's website, which isn't rebuilt; gives its id. */
    public synchronized int placeOrder(String customer, long totalCents) throws Exception {
        JSONArray orders = data.getJSONArray("orders");
        int id = Accounts.next(orders);
        orders.put(new JSONObject().put("id", id).put("number", "V-" + id).put("customer_id", 0).put("customer_name", customer)
                .put("date", java.time.LocalDate.now().toString()).put("status", "paid").put("type", "catalogue")
                .put("total_cents", totalCents).put("lines", new JSONArray()));
        return id;
    }

    /** Ends every session, as when they expire; device tokens stay. */
    public synchronized void expire() { sessions.clear(); }

    /** Signs every session out and forgets the device tokens: the next request needing a customer gets 401. */
    public synchronized void endSessions() {
        for (Session session : sessions.values()) session.customer = 0;
        devices.clear();
        watch.reset();
    }

    JSONObject customer(int id) throws Exception {
        JSONArray customers = data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++) if (customers.getJSONObject(i).getInt("id") == id) return customers.getJSONObject(i);
        return null;
    }

    /** The lines of every cart the server holds, as the shop's staff would see them. */
    public synchronized JSONArray carts() throws Exception {
        JSONArray lines = new JSONArray();
        for (Session session : sessions.values())
            for (int i = 0; i < session.cart.length(); i++) lines.put(new JSONObject(session.cart.getJSONObject(i).toString()));
        return lines;
    }

    /** Every order the shop holds, as its staff would see them. */
    public synchronized JSONArray orders() throws Exception { return new JSONArray(data.getJSONArray("orders").toString()); }

    /** A file the server holds, such as a review photo or a design image, by its path. */
    public synchronized byte[] file(String path) { return files.get(path); }

    /** The setting that makes the server answer nothing but 503, as when it can't be reached. */
    public synchronized void down(boolean value) { down = value; }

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
        server.setExecutor(Executors.newCachedThreadPool(task -> {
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
            boolean picture = route == null && call.host.matches("valrovia.com|shop.example") && call.path.matches("/(img|reviews)/[a-z0-9-]+\\.(png|jpg)");
            if (picture) route = this::file;
            synchronized (this) {
                if (down) reply = new Reply(503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
                else if (route == null) reply = Reply.error(404, "No encontrado.");
                else {
                    String cookie = call.cookie("OLIMPOSESSID");
                    call.session = cookie == null ? null : sessions.get(cookie);
                    // Pages and the API of the shop's site keep a session; pictures don't.
                    boolean fresh = call.session == null && call.host.equals("valrovia.com") && !picture;
                    if (fresh) { call.session = new Session(); sessions.put(call.session.id, call.session); }
                    boolean mobile = call.path.startsWith("/api/mobile/");
                    // A phone's device token brings its customer back into a new session.
                    String device = call.headers.getFirst("X-Olimpo-Device-Token");
                    boolean forget = false;
                    if (mobile && device != null && call.session.customer == 0) {
                        if (devices.containsKey(device)) call.session.customer = devices.get(device);
                        else forget = true;
                    }
                    // Every POST of the mobile API carries the session's token.
                    if (mobile && call.method.equals("POST") && !call.session.csrf.equals(call.param("csrf")))
                        reply = Reply.error(403, "La sesión ha caducado. Vuelve a intentarlo.");
                    else reply = route.handle(call);
                    if (mobile && reply.type.startsWith("application/json")) {
                        JSONObject json = new JSONObject(new String(reply.body, StandardCharsets.UTF_8)).put("csrf", call.session.csrf);
                        if (!json.has("customer")) json.put("customer", Accounts.visible(customer(call.session.customer)));
                        reply = Reply.json(reply.status, json, reply.headers);
                    }
                    if (forget) reply.headers.put("X-Olimpo-Forget-Device", "1");
                    if (fresh) reply.headers.put("Set-Cookie", "OLIMPOSESSID=" + call.session.id + "; Path=/; Secure; HttpOnly");
                }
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
        byte[] artifact = artifact("Tienda " + name);
        return Reply.json(200, new JSONObject(release.toString()).put("ok", true)
                .put("package", "com.valrovia.tienda")
                .put("apk_url", "https://store.example/descargar-app.php?v=" + name)
                .put("sha256", sha256(artifact)).put("size_bytes", artifact.length));
    }

    private Reply appDownload(Call call) throws Exception {
        JSONObject release = data.getJSONObject("release");
        if (!release.getString("version_name").equals(call.param("v"))) return Reply.error(404, "Versión no disponible.");
        return new Reply(200, "application/vnd.android.package-archive", artifact("Tienda " + call.param("v")));
    }

    /** Product pictures are plain placeholders, one colour a name; held files are served as kept. */
    private Reply file(Call call) {
        byte[] held = files.get(call.path);
        if (held != null) return new Reply(200, "image/jpeg", held);
        if (!call.path.startsWith("/img/") || !data.toString().replace("\\/", "/").contains("\"" + call.path.substring(1) + "\""))
            return new Reply(404, "text/plain", new byte[0]);
        return new Reply(200, "image/png", png(96, 96, 0x404040 | (call.path.hashCode() & 0xbfbfbf)));
    }

    /** A solid PNG of the given size and RGB colour. */
    static byte[] png(int width, int height, int rgb) {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            rows.write(0);
            for (int x = 0; x < width; x++) { rows.write(rgb >> 16 & 255); rows.write(rgb >> 8 & 255); rows.write(rgb & 255); }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
        chunk(out, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream deflate = new java.util.zip.DeflaterOutputStream(packed)) { rows.writeTo(deflate); }
        catch (java.io.IOException impossible) { throw new IllegalStateException(impossible); }
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(name);
        crc.update(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** The release archive the store serves for a release: a zip whose bytes follow from its name. */
    static byte[] artifact(String release) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Fixed entry times, so that a release gives the same bytes, and hash, at every request.
        ZipEntry notes = new ZipEntry("release.txt"), data = new ZipEntry("payload.bin");
        notes.setTime(0);
        data.setTime(0);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(notes);
            zip.write((release + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(data);
            byte[] payload = new byte[16384];
            new Random(release.hashCode()).nextBytes(payload);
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
