/*
 * Part of the stand-in for the shop's server (see ShopServer): checkout.php of the mobile API.
 * prepare offers the delivery and payment methods and the customer's addresses; submit checks the
 * form, makes the order from the cart with the total computed here, empties the cart and answers a
 * payment link. Payment is a billing service that isn't rebuilt: the order stays unpaid.
 */
package com.valrovia.stubs;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;

final class Checkout {
    private final ShopServer shop;

    Checkout(ShopServer shop) {
        this.shop = shop;
        shop.routes.put("valrovia.com/api/mobile/checkout.php", this::checkout);
    }

    private ShopServer.Reply checkout(ShopServer.Call call) throws Exception {
        JSONObject customer = shop.customer(call.session.customer);
        if (customer == null) return ShopServer.Reply.error(403, "Inicia sesión para continuar.");
        JSONArray cart = call.session.cart;
        if (cart.length() == 0) return ShopServer.Reply.error(422, "Tu carrito está vacío.");
        JSONObject summary = Catalogue.summary(cart);
        JSONArray methods = new JSONArray();
        JSONArray delivery = shop.data.getJSONArray("delivery_methods");
        for (int i = 0; i < delivery.length(); i++) {
            JSONObject method = new JSONObject(delivery.getJSONObject(i).toString());
            method.put("cost_cents", shipping(method, summary.getLong("total_cents")));
            methods.put(method);
        }
        if (call.param("action").equals("prepare"))
            return Catalogue.ok().put("cart", summary).put("delivery_methods", methods)
                    .put("payment_methods", shop.data.getJSONArray("payment_methods"))
                    .put("addresses", customer.optJSONArray("addresses") == null ? new JSONArray() : customer.getJSONArray("addresses")).reply();
        if (!call.param("action").equals("submit")) return ShopServer.Reply.error(404, "Acción desconocida.");

        if (!call.param("privacy").equals("1")) return ShopServer.Reply.error(422, "Acepta la política de privacidad y las condiciones para continuar.");
        JSONObject method = Catalogue.find(methods, "code", call.param("fulfillment_method"));
        if (method == null) return ShopServer.Reply.error(422, "Elige un método de entrega.");
        JSONObject payment = Catalogue.find(shop.data.getJSONArray("payment_methods"), "code", call.param("payment_method"));
        if (payment == null) return ShopServer.Reply.error(422, "Elige un método de pago.");
        if (!call.param("phone").matches("[+0-9 ]{6,20}")) return ShopServer.Reply.error(422, "Revisa el teléfono.");
        JSONObject address = new JSONObject();
        if (method.getBoolean("needs_address")) {
            for (String field : new String[]{"address", "city", "postal_code"})
                if (call.param(field).trim().isEmpty()) return ShopServer.Reply.error(422, "Completa la dirección de entrega.");
            if (!call.param("postal_code").matches("[0-9]{5}")) return ShopServer.Reply.error(422, "Revisa el código postal.");
            address.put("address", call.param("address").trim()).put("city", call.param("city").trim())
                    .put("postal_code", call.param("postal_code")).put("phone", call.param("phone"));
        }
        JSONObject invoice = null;
        if (call.param("invoice").equals("1")) {
            if (call.param("invoice_name").trim().isEmpty() || !call.param("invoice_tax_id").trim().matches("[A-Za-z0-9]{8,12}"))
                return ShopServer.Reply.error(422, "Completa los datos de la factura.");
            invoice = new JSONObject().put("type", call.param("invoice_type")).put("name", call.param("invoice_name").trim())
                    .put("tax_id", call.param("invoice_tax_id").trim().toUpperCase());
        }
        if (call.param("save_address").equals("1") && address.length() > 0) {
            if (!customer.has("addresses")) customer.put("addresses", new JSONArray());
            JSONArray saved = customer.getJSONArray("addresses");
            saved.put(new JSONObject(address.toString()).put("id", Accounts.next(saved)).put("label", address.getString("address")));
        }
        JSONArray orders = shop.data.getJSONArray("orders");
        int id = Accounts.next(orders);
        long shipping = method.getLong("cost_cents");
        JSONObject order = new JSONObject().put("id", id).put("number", "V-" + id).put("customer_id", customer.getInt("id"))
                .put("customer_name", customer.getString("name") + " " + customer.optString("surname")).put("date", LocalDate.now().toString())
                .put("status", "pending").put("type", "catalogue").put("lines", new JSONArray(cart.toString()))
                .put("shipping_cents", shipping).put("total_cents", summary.getLong("total_cents") + shipping)
                .put("fulfillment_method", method.getString("code")).put("address", address).put("payment_method", payment.getString("code"))
                .put("customer_language", call.param("customer_language"));
        if (invoice != null) order.put("invoice", invoice);
        orders.put(order);
        while (cart.length() > 0) cart.remove(0);
        return Catalogue.ok().put("order", new JSONObject().put("id", id).put("number", order.getString("number")))
                .put("payment_url", shop.paymentOrigin(payment.getString("origin")) + "cs_" + ShopServer.token(12))
                .put("cart", Catalogue.summary(cart)).reply();
    }

    /** Home delivery is free from the method's threshold. */
    private static long shipping(JSONObject method, long total) throws Exception {
        long free = method.optLong("free_from_cents", 0);
        return free > 0 && total >= free ? 0 : method.getLong("cost_cents");
    }
}
