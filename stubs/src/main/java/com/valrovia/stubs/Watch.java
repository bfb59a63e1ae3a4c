/*
 * Part of the stand-in for the shop's server (see ShopServer): the watch app's API
 * (https://shop.example/api/wear/index.php?tipo=…&action=…) and the update trial's release
 * (https://store.example/api/wear/update-trial.php). Pairing codes are confirmed by the account
 * holder on the web, which isn't rebuilt: confirm(code) is that step.
 */
package com.valrovia.stubs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Watch {
    /** A pairing started by a watch: its code, and the session token once the holder confirms it. */
    private static final class Pairing {
        final String code = ShopServer.token(3).toUpperCase(), id = ShopServer.token(16);
        final long expires = System.currentTimeMillis() + 5 * 60_000;
        String token;
    }

    private final ShopServer shop;
    final Map<String, Pairing> pairings = new HashMap<>();
    /** Watch session tokens and their role. */
    final Map<String, String> sessions = new HashMap<>();
    /** Notification tokens and the order ids each has acknowledged. */
    final Map<String, Set<Integer>> notify = new HashMap<>();

    Watch(ShopServer shop) {
        this.shop = shop;
        shop.routes.put("shop.example/api/wear/index.php", this::api);
        shop.routes.put("store.example/api/wear/update-trial.php", this::trial);
    }

    void reset() {
        pairings.clear();
        sessions.clear();
        notify.clear();
    }

    /** The account holder confirms a watch's code on the web. */
    boolean confirm(String code) {
        for (Pairing pairing : pairings.values())
            if (pairing.code.equals(code) && pairing.token == null && pairing.expires > System.currentTimeMillis()) {
                pairing.token = ShopServer.token(32);
                return true;
            }
        return false;
    }

    private ShopServer.Reply api(ShopServer.Call call) throws Exception {
        String role = call.param("tipo"), action = call.param("action"), token = call.headers.getFirst("X-Olimpo-Wear-Token");
        if (!role.equals("pedidos") && !role.equals("tienda")) return ShopServer.Reply.error(400, "Aplicación desconocida.");
        if (call.method.equals("POST") && !"1".equals(call.headers.getFirst("X-Olimpo-Wear-Action")))
            return ShopServer.Reply.error(400, "Petición no válida.");
        JSONObject body = call.method.equals("POST") ? call.json() : new JSONObject();
        switch (action) {
            case "version":
                return ok().put("min_version_code", watch().getInt("min_version_code"))
                        .put("latest_version_code", watch().getInt("latest_version_code")).reply();
            case "begin": {
                Pairing pairing = new Pairing();
                pairings.put(pairing.id, pairing);
                return ok().put("code", pairing.code).put("pairing", pairing.id).put("expires_in", 300).reply();
            }
            case "poll": {
                Pairing pairing = pairings.get(body.optString("pairing"));
                if (pairing == null || pairing.expires < System.currentTimeMillis()) return ShopServer.Reply.error(410, "El código ha caducado.");
                if (pairing.token == null) return ok().put("confirmed", false).reply();
                pairings.remove(pairing.id);
                sessions.put(pairing.token, role);
                return ok().put("confirmed", true).put("token", pairing.token).reply();
            }
            case "events": case "ack": {
                Set<Integer> seen = token == null ? null : notify.get(token);
                if (seen == null) return ShopServer.Reply.error(401, "Los avisos ya no están activos.");
                if (action.equals("ack")) {
                    JSONArray ids = body.optJSONArray("ids");
                    for (int i = 0; ids != null && i < ids.length(); i++) seen.add(ids.getInt(i));
                    return ok().reply();
                }
                JSONArray ids = new JSONArray(), orders = shop.data.getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++)
                    if (!seen.contains(orders.getJSONObject(i).getInt("id"))) ids.put(orders.getJSONObject(i).getInt("id"));
                return ok().put("ids", ids).reply();
            }
            default:
                break;
        }
        if (token == null || !role.equals(sessions.get(token))) return ShopServer.Reply.error(401, "Vincula de nuevo el reloj.");
        JSONArray orders = shop.data.getJSONArray("orders");
        switch (action) {
            case "session":
                return ok().put("name", watch().getString("holder")).put("role", role).reply();
            case "logout":
                sessions.remove(token);
                return ok().reply();
            case "notifications": {
                // A new notification token has seen every order there is.
                Set<Integer> seen = new HashSet<>();
                for (int i = 0; i < orders.length(); i++) seen.add(orders.getJSONObject(i).getInt("id"));
                String value = ShopServer.token(32);
                notify.put(value, seen);
                return ok().put("token", value).reply();
            }
            case "products": {
                JSONArray products = shop.data.getJSONArray("products"), out = new JSONArray();
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    out.put(new JSONObject().put("id", product.getInt("id")).put("name", product.getString("name"))
                            .put("price_cents", product.getLong("price_cents")).put("photo", product.getJSONArray("images").optString(0)));
                }
                return ok().put("products", out).reply();
            }
            default:
                break;
        }
        if (!role.equals("pedidos")) return ShopServer.Reply.error(403, "Esta app no gestiona pedidos.");
        switch (action) {
            case "orders": {
                JSONArray out = new JSONArray();
                for (int i = orders.length() - 1; i >= 0; i--) out.put(summary(orders.getJSONObject(i)));
                return ok().put("orders", out).reply();
            }
            case "order": case "order_update": {
                JSONObject order = Catalogue.find(orders, action.equals("order") ? call.param("id") : body.optString("id"));
                if (order == null) return ShopServer.Reply.error(404, "Pedido no encontrado.");
                if (action.equals("order_update")) {
                    String state = body.optString("state");
                    if (!next(order.getString("status")).contains(state)) return ShopServer.Reply.error(422, "Estado no válido para este pedido.");
                    order.put("status", state);
                }
                JSONObject detail = summary(order).put("states", new JSONArray(next(order.getString("status")).toArray()));
                JSONArray lines = new JSONArray(), source = order.getJSONArray("lines");
                for (int i = 0; i < source.length(); i++) {
                    JSONObject line = source.getJSONObject(i);
                    String photo = line.optString("photo", line.optString("image"));
                    lines.put(new JSONObject().put("name", line.getString("name")).put("quantity", line.getInt("quantity"))
                            .put("photo", photo).put("colors", line.optJSONArray("color_codes") == null ? new JSONArray() : line.getJSONArray("color_codes")));
                }
                return ok().put("order", detail.put("lines", lines)).reply();
            }
            default:
                return ShopServer.Reply.error(404, "Acción desconocida.");
        }
    }

    /** The states an order may move to from its state; the shop also cancels pending orders. */
    private static java.util.List<String> next(String state) {
        switch (state) {
            case "pending": case "paid": return java.util.List.of("processing", "cancelled");
            case "processing": return java.util.List.of("shipped", "completed");
            case "shipped": return java.util.List.of("completed");
            default: return java.util.List.of();
        }
    }

    private static JSONObject summary(JSONObject order) throws Exception {
        return new JSONObject().put("id", order.getInt("id")).put("number", order.getString("number"))
                .put("customer", order.optString("customer_name")).put("state", order.getString("status"))
                .put("total_cents", order.getLong("total_cents"));
    }

    /** Release 1.0.2 of the watch app, for a paired watch only. */
    private ShopServer.Reply trial(ShopServer.Call call) throws Exception {
        String token = call.headers.getFirst("X-Olimpo-Wear-Token");
        if (token == null || !sessions.containsKey(token)) return ShopServer.Reply.error(401, "Vincula de nuevo el reloj.");
        byte[] artifact = ShopServer.artifact("Pedidos 1.0.2");
        if (call.param("action").equals("download")) return new ShopServer.Reply(200, "application/vnd.android.package-archive", artifact);
        if (!call.param("action").equals("metadata")) return ShopServer.Reply.error(404, "Acción desconocida.");
        return ok().put("package", "com.valrovia.pedidos").put("version_code", 100003).put("version_name", "1.0.2")
                .put("size_bytes", artifact.length).put("sha256", ShopServer.sha256(artifact)).reply();
    }

    private JSONObject watch() throws Exception { return shop.data.getJSONObject("watch"); }

    private static Catalogue.Answer ok() throws Exception { return Catalogue.ok(); }
}
