/*
 * Part of the stand-in for the shop's server (see ShopServer): customers of the mobile API. Sign
 * in, registration, sign out, password recovery, the device token that restores a phone's session,
 * and the customer's orders.
 */
package com.valrovia.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

final class Accounts {
    private final ShopServer shop;

    Accounts(ShopServer shop) {
        this.shop = shop;
        shop.routes.put("valrovia.com/api/mobile/recover.php", this::recover);
        shop.actions.put("login", this::login);
        shop.actions.put("register", this::register);
        shop.actions.put("logout", this::logout);
        shop.actions.put("orders", this::orders);
    }

    /** The id after the highest in a list. */
    static int next(JSONArray list) throws Exception {
        int id = 0;
        for (int i = 0; i < list.length(); i++) id = Math.max(id, list.getJSONObject(i).getInt("id"));
        return id + 1;
    }

    /** What the app may see of a customer. */
    static Object visible(JSONObject customer) throws Exception {
        if (customer == null) return JSONObject.NULL;
        return new JSONObject().put("id", customer.getInt("id")).put("name", customer.getString("name"))
                .put("surname", customer.optString("surname")).put("email", customer.getString("email"))
                .put("phone", customer.optString("phone"));
    }

    private ShopServer.Reply login(ShopServer.Call call) throws Exception {
        JSONArray customers = shop.data.getJSONArray("customers");
        String email = call.param("email").trim().toLowerCase();
        for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            if (customer.getString("email").equals(email)
                    && customer.getString("password_sha256").equals(ShopServer.sha256(call.param("password").getBytes("UTF-8"))))
                return signedIn(call, customer);
        }
        return ShopServer.Reply.error(422, "El correo o la contraseña no son correctos.");
    }

    private ShopServer.Reply register(ShopServer.Call call) throws Exception {
        String email = call.param("email").trim().toLowerCase(), name = call.param("name").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}")) return ShopServer.Reply.error(422, "Escribe un correo electrónico válido.");
        if (call.param("password").length() < 8) return ShopServer.Reply.error(422, "La contraseña debe tener al menos 8 caracteres.");
        if (name.isEmpty() || name.length() > 60) return ShopServer.Reply.error(422, "Escribe tu nombre.");
        if (!call.param("privacy").equals("1")) return ShopServer.Reply.error(422, "Acepta la política de privacidad para crear tu cuenta.");
        JSONArray customers = shop.data.getJSONArray("customers");
        for (int i = 0; i < customers.length(); i++)
            if (customers.getJSONObject(i).getString("email").equals(email)) return ShopServer.Reply.error(409, "Ya existe una cuenta con ese correo.");
        int id = next(customers);
        JSONObject customer = new JSONObject().put("id", id).put("email", email).put("name", name)
                .put("surname", call.param("surname").trim()).put("phone", call.param("phone").trim())
                .put("password_sha256", ShopServer.sha256(call.param("password").getBytes("UTF-8")));
        customers.put(customer);
        return signedIn(call, customer);
    }

    /** Signs the session in and gives the phone a new 64-hex device token. */
    private ShopServer.Reply signedIn(ShopServer.Call call, JSONObject customer) throws Exception {
        call.session.customer = customer.getInt("id");
        String device = ShopServer.token(32);
        shop.devices.put(device, customer.getInt("id"));
        return ShopServer.Reply.json(200, new JSONObject().put("ok", true).put("customer", visible(customer)).put("device_token", device));
    }

    private ShopServer.Reply logout(ShopServer.Call call) throws Exception {
        String device = call.headers.getFirst("X-Olimpo-Device-Token");
        if (device != null) shop.devices.remove(device);
        call.session.customer = 0;
        return ShopServer.Reply.json(200, new JSONObject().put("ok", true).put("customer", JSONObject.NULL));
    }

    /** Says a message was sent whether or not the email has an account. */
    private ShopServer.Reply recover(ShopServer.Call call) throws Exception {
        if (!call.param("email").trim().matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}"))
            return ShopServer.Reply.error(422, "Escribe un correo electrónico válido.");
        return ShopServer.Reply.json(200, new JSONObject().put("ok", true)
                .put("message", "Si el correo corresponde a una cuenta, te hemos enviado un enlace para restablecer la contraseña."));
    }

    private ShopServer.Reply orders(ShopServer.Call call) throws Exception {
        if (call.session.customer == 0) return ShopServer.Reply.error(401, "Inicia sesión para continuar.");
        JSONArray mine = new JSONArray(), all = shop.data.getJSONArray("orders");
        for (int i = all.length() - 1; i >= 0; i--)
            if (all.getJSONObject(i).getInt("customer_id") == call.session.customer) mine.put(all.getJSONObject(i));
        return ShopServer.Reply.json(200, new JSONObject().put("ok", true).put("orders", mine));
    }
}
