/*
 * Part of the stand-in for the shop's server (see ShopServer): parity.php of the mobile API, the
 * customer's workspace. Saved models and their sharing rooms, profile, addresses, and custom-piece
 * requests with their quotes. Quoting is the shop staff's work on the web, which isn't rebuilt:
 * quote(...) is that step. Payment is a billing service: accepted requests stay unpaid.
 */
package com.valrovia.stubs;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Workspace {
    private final ShopServer shop;
    /** Submit tokens handed out by custom_prepare, and the request each one made once used. */
    private final java.util.Map<String, Integer> submits = new java.util.HashMap<>();

    Workspace(ShopServer shop) {
        this.shop = shop;
        shop.routes.put("valrovia.com/api/mobile/parity.php", this::parity);
    }

    void reset() { submits.clear(); }

    private ShopServer.Reply parity(ShopServer.Call call) throws Exception {
        JSONObject me = shop.customer(call.session.customer);
        boolean post = call.method.equals("POST");
        // A GET that needs a customer answers 401; a POST answers 403, since the host's
        // HttpURLConnection can't read a 401 on a streamed POST.
        if (me == null) return ShopServer.Reply.error(post ? 403 : 401, "Inicia sesión para continuar.");
        int id = me.getInt("id");
        String action = call.query.getOrDefault("action", "");
        switch (action) {
            case "projects": {
                JSONArray out = new JSONArray(), projects = shop.data.getJSONArray("projects");
                for (int i = 0; i < projects.length(); i++) {
                    JSONObject project = projects.getJSONObject(i);
                    if (!member(project, id)) continue;
                    out.put(new JSONObject().put("id", project.getString("id")).put("name", project.getString("name"))
                            .put("revision", project.getInt("revision")).put("cooperative", project.getBoolean("cooperative"))
                            .put("shared", project.getInt("owner") != id));
                }
                return Catalogue.ok().put("projects", out).reply();
            }
            case "coop_join": {
                JSONArray projects = shop.data.getJSONArray("projects");
                for (int i = 0; i < projects.length(); i++) {
                    JSONObject project = projects.getJSONObject(i);
                    if (!project.getBoolean("cooperative") || !project.getString("code").equalsIgnoreCase(call.param("code").trim())) continue;
                    if (!member(project, id)) project.getJSONArray("members").put(new JSONObject().put("id", id).put("can_order", false));
                    return Catalogue.ok().put("project", project.getString("id")).reply();
                }
                return ShopServer.Reply.error(404, "El código no corresponde a ningún proyecto compartido.");
            }
            case "profile":
                return Catalogue.ok().put("customer", Accounts.visible(me)).reply();
            case "profile_save": {
                String name = call.param("name").trim(), phone = call.param("phone").trim();
                if (name.isEmpty() || name.length() > 120) return ShopServer.Reply.error(422, "Escribe tu nombre.");
                if (!phone.isEmpty() && !phone.matches("[+0-9 ]{6,20}")) return ShopServer.Reply.error(422, "Revisa el teléfono.");
                me.put("name", name).put("phone", phone);
                return Catalogue.ok().put("customer", Accounts.visible(me)).reply();
            }
            case "addresses":
                return Catalogue.ok().put("addresses", addresses(me)).reply();
            case "address_save": return saveAddress(call, me);
            case "address_delete": {
                JSONArray list = addresses(me);
                for (int i = 0; i < list.length(); i++)
                    if (list.getJSONObject(i).optString("id").equals(call.param("id"))) { list.remove(i); return Catalogue.ok().reply(); }
                return ShopServer.Reply.error(404, "Esa dirección ya no existe.");
            }
            case "custom_prepare": {
                String token = ShopServer.token(16);
                submits.put(token, 0);
                JSONArray mine = new JSONArray(), projects = shop.data.getJSONArray("projects");
                for (int i = 0; i < projects.length(); i++) {
                    JSONObject project = projects.getJSONObject(i);
                    if (member(project, id)) mine.put(new JSONObject().put("id", project.getString("id"))
                            .put("name", project.getString("name")).put("revision", project.getInt("revision")));
                }
                return Catalogue.ok().put("submit_token", token).put("projects", mine)
                        .put("delivery", new JSONObject().put("delivery", true).put("pickup", true)).reply();
            }
            case "custom_submit": return submit(call, me);
            default:
                break;
        }
        if (action.startsWith("custom_")) return custom(call, me, action);
        return room(call, me, action);
    }

    /** The sharing of a saved model; only its owner manages it. */
    private ShopServer.Reply room(ShopServer.Call call, JSONObject me, String action) throws Exception {
        int id = me.getInt("id");
        JSONObject project = Catalogue.find(shop.data.getJSONArray("projects"), call.param("id"));
        if (project == null || !member(project, id)) return ShopServer.Reply.error(404, "Proyecto no encontrado.");
        boolean owner = project.getInt("owner") == id;
        if (action.equals("cooperation")) {
            if (!project.getBoolean("cooperative")) return ShopServer.Reply.error(409, "Este proyecto ya no se comparte.");
            JSONArray members = new JSONArray().put(new JSONObject().put("id", project.getInt("owner"))
                    .put("name", shop.customer(project.getInt("owner")).getString("name")).put("can_order", true));
            JSONArray list = project.getJSONArray("members");
            for (int i = 0; i < list.length(); i++) {
                JSONObject member = list.getJSONObject(i);
                members.put(new JSONObject().put("id", member.getInt("id")).put("name", shop.customer(member.getInt("id")).getString("name"))
                        .put("can_order", member.getBoolean("can_order")));
            }
            return Catalogue.ok().put("room", new JSONObject().put("owner", project.getInt("owner")).put("members", members)).reply();
        }
        if (action.equals("coop_manage") && call.param("operation").equals("leave")) {
            if (owner) return ShopServer.Reply.error(409, "El propietario no puede salir; puede dejar de compartir.");
            removeMember(project, id);
            return Catalogue.ok().reply();
        }
        if (!owner) return ShopServer.Reply.error(403, "Solo el propietario puede gestionar el proyecto.");
        switch (action) {
            case "project_delete": case "coop_activate": {
                // The revision shown must still be the project's, or someone changed it meanwhile.
                if (!call.param("revision").equals(String.valueOf(project.getInt("revision"))))
                    return ShopServer.Reply.error(409, "El proyecto ha cambiado. Actualiza la lista.");
                if (action.equals("project_delete")) {
                    JSONArray projects = shop.data.getJSONArray("projects");
                    for (int i = 0; i < projects.length(); i++) if (projects.getJSONObject(i) == project) projects.remove(i);
                    return Catalogue.ok().reply();
                }
                project.put("cooperative", true).put("code", code()).put("revision", project.getInt("revision") + 1);
                return Catalogue.ok().put("code", project.getString("code")).reply();
            }
            case "coop_permission": {
                JSONObject member = findMember(project, call.param("member"));
                if (member == null) return ShopServer.Reply.error(404, "Ese participante ya no está en el proyecto.");
                member.put("can_order", call.param("allowed").equals("1"));
                return Catalogue.ok().reply();
            }
            case "coop_manage":
                switch (call.param("operation")) {
                    case "remove":
                        if (findMember(project, call.param("member")) == null) return ShopServer.Reply.error(404, "Ese participante ya no está en el proyecto.");
                        removeMember(project, Catalogue.number(call.param("member")));
                        return Catalogue.ok().reply();
                    case "rotate":
                        project.put("code", code());
                        return Catalogue.ok().put("code", project.getString("code")).reply();
                    case "stop":
                        project.put("cooperative", false).put("code", "").put("members", new JSONArray());
                        return Catalogue.ok().reply();
                    default:
                        return ShopServer.Reply.error(422, "Operación desconocida.");
                }
            default:
                return ShopServer.Reply.error(404, "Acción desconocida.");
        }
    }

    private ShopServer.Reply saveAddress(ShopServer.Call call, JSONObject me) throws Exception {
        JSONArray list = addresses(me);
        JSONObject address = call.param("id").equals("0") ? null : Catalogue.find(list, call.param("id"));
        if (!call.param("id").equals("0") && address == null) return ShopServer.Reply.error(404, "Esa dirección ya no existe.");
        for (String field : new String[]{"label", "recipient_name", "address", "city"})
            if (call.param(field).trim().isEmpty()) return ShopServer.Reply.error(422, "Completa el nombre, el destinatario, la dirección y la ciudad.");
        if (!call.param("postal_code").matches("[0-9]{5}")) return ShopServer.Reply.error(422, "Revisa el código postal.");
        if (address == null) { address = new JSONObject().put("id", Accounts.next(list)); list.put(address); }
        for (String field : new String[]{"label", "recipient_name", "phone", "address", "city", "postal_code"}) address.put(field, call.param(field).trim());
        boolean principal = call.param("is_default").equals("1");
        if (principal) for (int i = 0; i < list.length(); i++) list.getJSONObject(i).put("is_default", 0);
        address.put("is_default", principal ? 1 : 0);
        return Catalogue.ok().put("address", address).reply();
    }

    /** A custom-piece request with up to three reference files; the token makes a repeated send idempotent. */
    private ShopServer.Reply submit(ShopServer.Call call, JSONObject me) throws Exception {
        Integer made = submits.get(call.param("submit_token"));
        if (made == null) return ShopServer.Reply.error(409, "El formulario ha caducado. Ábrelo de nuevo.");
        if (made > 0) return Catalogue.ok().put("order_id", made).reply();
        String message = call.param("message").trim();
        int quantity = Catalogue.number(call.param("quantity"));
        if (message.isEmpty() || message.length() > 2000) return ShopServer.Reply.error(422, "Cuéntanos tu idea.");
        if (quantity < 1 || quantity > 999) return ShopServer.Reply.error(422, "Revisa la cantidad.");
        if (!call.param("privacy").equals("1")) return ShopServer.Reply.error(422, "Acepta la política de privacidad.");
        String method = call.param("fulfillment_method");
        if (!method.equals("delivery") && !method.equals("pickup")) return ShopServer.Reply.error(422, "Selecciona la entrega.");
        JSONObject delivery = new JSONObject().put("customer_name", me.getString("name") + " " + me.optString("surname")).put("phone", call.param("phone").trim());
        if (method.equals("delivery")) {
            if (call.param("address").trim().isEmpty() || call.param("city").trim().isEmpty() || !call.param("postal_code").matches("[0-9]{5}"))
                return ShopServer.Reply.error(422, "Completa la dirección de entrega.");
            delivery.put("address", call.param("address").trim()).put("city", call.param("city").trim()).put("postal_code", call.param("postal_code"));
        }
        JSONArray files = new JSONArray();
        Set<String> projects = new HashSet<>();
        for (String key : call.form.keySet()) {
            if (!key.matches("projects\\[[a-f0-9]{32}]")) continue;
            JSONObject project = Catalogue.find(shop.data.getJSONArray("projects"), key.substring(9, 41));
            if (project == null || !member(project, me.getInt("id"))) return ShopServer.Reply.error(404, "Proyecto no encontrado.");
            if (!call.form.get(key).equals(String.valueOf(project.getInt("revision"))))
                return ShopServer.Reply.error(409, "Un modelo ha cambiado desde que abriste el formulario. Ábrelo de nuevo.");
            projects.add(project.getString("id"));
            files.put(new JSONObject().put("label", project.getString("name")));
        }
        List<ShopServer.Upload> references = call.files.getOrDefault("references[]", List.of());
        if (projects.size() > 3 || references.size() > 3) return ShopServer.Reply.error(422, "Adjunta como máximo tres archivos.");
        JSONArray orders = shop.data.getJSONArray("orders");
        int id = Accounts.next(orders);
        for (ShopServer.Upload file : references) {
            if (!file.name.matches("adjunto\\.(stl|3mf|jpg|jpeg|png|webp)") || file.bytes.length == 0 || file.bytes.length > 10_000_000)
                return ShopServer.Reply.error(422, "Los adjuntos deben ser STL, 3MF o imágenes de hasta 10 MB.");
            String path = "/custom/" + id + "/" + files.length() + file.name.substring(7);
            shop.files.put(path, file.bytes);
            files.put(new JSONObject().put("label", file.name).put("path", path));
        }
        shop.data.getJSONArray("customs").put(new JSONObject().put("id", id).put("customer_id", me.getInt("id"))
                .put("customer_message", message).put("quantity", quantity).put("status", "pending_review").put("quote_revision", 0)
                .put("total_cents", 0).put("quote_note", "").put("production_time", "").put("files", files)
                .put("projects", new JSONArray(projects)).put("delivery", delivery).put("fulfillment_method", method)
                .put("accepted_at", JSONObject.NULL).put("payment_status", "unpaid").put("customer_language", call.param("customer_language"))
                .put("payments", new JSONObject().put("card", "Tarjeta").put("revolut", "Revolut Pay")));
        orders.put(new JSONObject().put("id", id).put("number", "P-" + id).put("customer_id", me.getInt("id"))
                .put("customer_name", delivery.getString("customer_name")).put("date", LocalDate.now().toString())
                .put("status", "quote_requested").put("type", "custom").put("total_cents", 0).put("lines", new JSONArray()));
        submits.put(call.param("submit_token"), id);
        return Catalogue.ok().put("order_id", id).reply();
    }

    private ShopServer.Reply custom(ShopServer.Call call, JSONObject me, String action) throws Exception {
        JSONObject order = Catalogue.find(shop.data.getJSONArray("orders"), call.param("id"));
        if (order == null || order.getInt("customer_id") != me.getInt("id")) return ShopServer.Reply.error(404, "Pedido no encontrado.");
        JSONObject custom = Catalogue.find(shop.data.getJSONArray("customs"), call.param("id"));
        if (action.equals("custom_detail")) return Catalogue.ok().put("custom", custom == null ? JSONObject.NULL : custom).reply();
        if (custom == null) return ShopServer.Reply.error(404, "Este pedido pertenece al catálogo habitual.");
        String status = custom.getString("status");
        boolean accepted = !custom.isNull("accepted_at");
        if (action.equals("custom_pay")) {
            if (!accepted || !custom.getString("payment_status").equals("unpaid")) return ShopServer.Reply.error(409, "Este pedido no tiene un pago pendiente.");
            return Catalogue.ok().put("payment_url", payment(custom)).reply();
        }
        // A quote that changed since the customer saw it can't be accepted or cancelled blind.
        if (!call.param("quote_revision").equals(String.valueOf(custom.getInt("quote_revision"))))
            return ShopServer.Reply.error(409, "El presupuesto ha cambiado. Revísalo de nuevo.");
        if (action.equals("custom_cancel")) {
            if (accepted || !(status.equals("pending_review") || status.equals("quoted"))) return ShopServer.Reply.error(409, "Esta solicitud ya no se puede cancelar.");
            custom.put("status", "cancelled");
            order.put("status", "cancelled");
            return Catalogue.ok().reply();
        }
        if (!action.equals("custom_accept")) return ShopServer.Reply.error(404, "Acción desconocida.");
        if (accepted || !status.equals("quoted")) return ShopServer.Reply.error(409, "Este presupuesto ya no se puede aceptar.");
        if (!call.param("legal_acceptance").equals("1")) return ShopServer.Reply.error(422, "Acepta las condiciones.");
        if (!custom.getJSONObject("payments").has(call.param("payment_method"))) return ShopServer.Reply.error(422, "Selecciona un método de pago.");
        if (call.param("request_invoice").equals("1") && (call.param("invoice_name").trim().isEmpty() || call.param("invoice_tax_id").trim().isEmpty()))
            return ShopServer.Reply.error(422, "Completa los datos de la factura.");
        custom.put("accepted_at", LocalDate.now().toString()).put("status", "accepted").put("payment_method", call.param("payment_method"));
        order.put("status", "accepted");
        return Catalogue.ok().put("payment_url", payment(custom)).reply();
    }

    /** The shop staff quote a request on the web; the quote's revision goes up. */
    void quote(int id, long totalCents, String note, String productionTime) throws Exception {
        JSONObject custom = Catalogue.find(shop.data.getJSONArray("customs"), String.valueOf(id));
        custom.put("status", "quoted").put("quote_revision", custom.getInt("quote_revision") + 1).put("total_cents", totalCents)
                .put("quote_note", note).put("production_time", productionTime);
        Catalogue.find(shop.data.getJSONArray("orders"), String.valueOf(id)).put("status", "quoted").put("total_cents", totalCents);
    }

    private String payment(JSONObject custom) throws Exception {
        String method = custom.optString("payment_method", "card");
        JSONObject found = Catalogue.find(shop.data.getJSONArray("payment_methods"), "code", method);
        return shop.paymentOrigin(found.getString("origin")) + "cs_" + ShopServer.token(12);
    }

    private static JSONArray addresses(JSONObject me) throws Exception {
        if (!me.has("addresses")) me.put("addresses", new JSONArray());
        return me.getJSONArray("addresses");
    }

    private static boolean member(JSONObject project, int id) throws Exception {
        return project.getInt("owner") == id || findMember(project, String.valueOf(id)) != null;
    }

    private static JSONObject findMember(JSONObject project, String id) throws Exception {
        return Catalogue.find(project.getJSONArray("members"), id);
    }

    private static void removeMember(JSONObject project, int id) throws Exception {
        JSONArray members = project.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) if (members.getJSONObject(i).getInt("id") == id) members.remove(i);
    }

    /** Six characters without I, O, 0 and 1. */
    static String code() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        java.security.SecureRandom random = new java.security.SecureRandom();
        for (int i = 0; i < 6; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return code.toString();
    }
}
