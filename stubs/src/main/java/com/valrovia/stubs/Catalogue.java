/*
 * Part of the stand-in for the shop's server (see ShopServer): the catalogue of the mobile API
 * (home, categories, a category, a product with its reviews), adding to and changing the cart,
 * and the 3D previews of a product's models. Prices are always computed here from the catalogue.
 */
package com.valrovia.stubs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalogue {
    private final ShopServer shop;

    Catalogue(ShopServer shop) {
        this.shop = shop;
        shop.routes.put("valrovia.com/api/mobile/index.php", this::index);
        shop.routes.put("valrovia.com/api/mobile/cart.php", this::cart);
        shop.routes.put("valrovia.com/api/mobile/preview.php", this::preview);
    }

    private ShopServer.Reply index(ShopServer.Call call) throws Exception {
        ShopServer.Route added = shop.actions.get(call.query.getOrDefault("action", ""));
        if (added != null) return added.handle(call);
        switch (call.query.getOrDefault("action", "")) {
            case "home": {
                JSONObject collection = shop.data.getJSONObject("collection");
                JSONArray seasonal = summaries(collection.getInt("category_id"));
                return ok().put("categories", shop.data.getJSONArray("categories"))
                        .put("seasonal", new JSONObject().put("appearance", collection.getString("appearance"))
                                .put("collection", collection).put("products", seasonal))
                        .put("cart_count", count(call.session.cart)).reply();
            }
            case "categories":
                return ok().put("categories", shop.data.getJSONArray("categories")).reply();
            case "category": {
                JSONObject category = find(shop.data.getJSONArray("categories"), call.param("id"));
                if (category == null) return ShopServer.Reply.error(404, "Categoría no encontrada.");
                return ok().put("category", category).put("products", summaries(category.getInt("id"))).reply();
            }
            case "product": {
                JSONObject product = product(call.param("id"));
                if (product == null) return ShopServer.Reply.error(404, "Producto no encontrado.");
                return ok().put("product", product).reply();
            }
            case "review":
                return review(call);
            default:
                return ShopServer.Reply.error(404, "Acción desconocida.");
        }
    }

    /** A review needs a rating of 1 to 5, a text, a name, and may carry a JPEG photo in Base64. */
    private ShopServer.Reply review(ShopServer.Call call) throws Exception {
        JSONObject product = product(call.param("product_id"));
        if (product == null) return ShopServer.Reply.error(404, "Producto no encontrado.");
        int rating = number(call.param("rating"));
        String text = call.param("text").trim(), name = call.param("name").trim();
        if (rating < 1 || rating > 5) return ShopServer.Reply.error(422, "Elige una valoración de 1 a 5.");
        if (text.length() < 3 || text.length() > 1000) return ShopServer.Reply.error(422, "Escribe tu opinión (de 3 a 1000 caracteres).");
        if (name.isEmpty() || name.length() > 60) return ShopServer.Reply.error(422, "Indica tu nombre.");
        String path = "";
        if (!call.param("photo").isEmpty()) {
            byte[] photo;
            try { photo = Base64.getDecoder().decode(call.param("photo")); }
            catch (IllegalArgumentException error) { return ShopServer.Reply.error(422, "La foto no es válida."); }
            if (photo.length < 4 || photo.length > 600 * 1024 || (photo[0] & 0xff) != 0xff || (photo[1] & 0xff) != 0xd8)
                return ShopServer.Reply.error(422, "La foto no es válida.");
            path = "reviews/" + ShopServer.token(6) + ".jpg";
            shop.files.put("/" + path, photo);
        }
        product.getJSONArray("reviews").put(new JSONObject().put("name", name).put("rating", rating).put("text", text).put("photo", path));
        return ok().put("reviews", product.getJSONArray("reviews")).reply();
    }

    /** add: a configured product; update: the line at index. Both answer the whole cart. */
    private ShopServer.Reply cart(ShopServer.Call call) throws Exception {
        String action = call.param("action");
        JSONArray cart = call.session.cart;
        if (action.equals("add") || action.equals("update")) {
            int index = action.equals("update") ? number(call.param("index")) : cart.length();
            if (index < 0 || index > cart.length() || action.equals("update") && index == cart.length())
                return ShopServer.Reply.error(404, "Esa línea ya no está en el carrito.");
            JSONObject product = product(call.param("product_id"));
            if (product == null) return ShopServer.Reply.error(404, "Producto no encontrado.");
            int quantity = number(call.param("quantity"));
            String refused = refusal(product, quantity);
            if (refused != null) return ShopServer.Reply.error(422, refused);
            JSONObject line = new JSONObject().put("product_id", product.getInt("id")).put("name", product.getString("name"))
                    .put("image", product.getJSONArray("images").optString(0)).put("quantity", quantity);
            long unit = product.getLong("price_cents");
            JSONObject chosen = new JSONObject(call.param("options").isEmpty() ? "{}" : call.param("options"));
            JSONArray labels = new JSONArray();
            JSONArray options = product.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.getJSONObject(i);
                JSONObject choice = find(option.getJSONArray("choices"), "value", chosen.optString(option.getString("name")));
                if (choice == null) return ShopServer.Reply.error(422, "Elige " + option.getString("label").toLowerCase() + ".");
                unit += choice.getLong("price_cents");
                labels.put(option.getString("label") + ": " + choice.getString("label"));
            }
            JSONArray names = new JSONArray(call.param("unit_names").isEmpty() ? "[]" : call.param("unit_names"));
            JSONArray colors = new JSONArray(call.param("unit_colors").isEmpty() ? "[]" : call.param("unit_colors"));
            if (product.optBoolean("unit_names")) {
                if (names.length() != quantity) return ShopServer.Reply.error(422, "Indica un nombre para cada unidad.");
                for (int i = 0; i < quantity; i++) {
                    String name = names.getString(i).trim();
                    if (name.isEmpty() || name.length() > 40) return ShopServer.Reply.error(422, "Indica un nombre para cada unidad.");
                }
                line.put("unit_names", names);
            }
            if (product.optBoolean("unit_colors")) {
                if (colors.length() != quantity) return ShopServer.Reply.error(422, "Elige un color para cada unidad.");
                for (int i = 0; i < quantity; i++)
                    if (!colors.getString(i).matches("#[0-9a-fA-F]{6}")) return ShopServer.Reply.error(422, "Elige un color para cada unidad.");
                line.put("unit_colors", colors);
            }
            java.util.List<ShopServer.Upload> design = call.files.get("design_image");
            if (design != null) {
                ShopServer.Upload image = design.get(0);
                if (!product.optBoolean("design_image")) return ShopServer.Reply.error(422, "Este producto no admite una imagen.");
                if (!image.type.matches("image/(png|jpeg|webp)") || image.bytes.length == 0 || image.bytes.length > 10_000_000)
                    return ShopServer.Reply.error(422, "La imagen del diseño no es válida.");
                String path = "/designs/" + ShopServer.token(6) + image.name.substring(image.name.lastIndexOf('.'));
                shop.files.put(path, image.bytes);
                line.put("design_image", path);
            } else if (action.equals("update") && cart.getJSONObject(index).has("design_image")
                    && cart.getJSONObject(index).getInt("product_id") == product.getInt("id")) {
                line.put("design_image", cart.getJSONObject(index).getString("design_image"));
            }
            line.put("options", chosen).put("option_labels", labels).put("unit_cents", unit).put("line_cents", unit * quantity);
            cart.put(index, line);
            return ok().put("cart", summary(cart)).reply();
        }
        if (action.equals("list")) return ok().put("cart", summary(cart)).reply();
        int index = number(call.param("index"));
        if (index < 0 || index >= cart.length()) return ShopServer.Reply.error(404, "Esa línea ya no está en el carrito.");
        if (action.equals("remove")) {
            cart.remove(index);
            return ok().put("cart", summary(cart)).reply();
        }
        if (action.equals("quantity")) {
            JSONObject line = cart.getJSONObject(index), product = product(line.getString("product_id"));
            int quantity = number(call.param("quantity"));
            String refused = refusal(product, quantity);
            if (refused != null) return ShopServer.Reply.error(422, refused);
            // Per-unit names and colours are given for each unit, so those lines change on the product page.
            if (line.has("unit_names") || line.has("unit_colors"))
                return ShopServer.Reply.error(422, "Cambia la cantidad desde Editar para indicar los datos de cada unidad.");
            line.put("quantity", quantity).put("line_cents", line.getLong("unit_cents") * quantity);
            return ok().put("cart", summary(cart)).reply();
        }
        return ShopServer.Reply.error(404, "Acción desconocida.");
    }

    /** Why a quantity of the product is refused, under its minimum or over 999; null when it is allowed. */
    private static String refusal(JSONObject product, int quantity) {
        int minimum = Math.max(1, product.optInt("min_quantity", 1));
        if (quantity > 999) return "La cantidad máxima por pedido es 999 unidades.";
        return quantity < minimum ? "La cantidad mínima para este producto es " + minimum + " unidades." : null;
    }

    /** A preview of one of the product's models, in the app's olimpo-view-1 format. */
    private ShopServer.Reply preview(ShopServer.Call call) throws Exception {
        JSONObject product = product(call.param("product_id"));
        JSONObject model = product == null ? null : find(product.getJSONArray("models"), call.param("model_id"));
        if (model == null) return ShopServer.Reply.error(404, "Modelo no encontrado.");
        JSONArray size = model.getJSONArray("size");
        float x = (float) size.getDouble(0) / 2, y = (float) size.getDouble(1) / 2, z = (float) size.getDouble(2);
        int rgb = Integer.parseInt(model.getString("color").substring(1), 16);
        JSONObject preview = new JSONObject().put("format", "olimpo-view-1").put("type", model.getString("kind"));
        if (model.getString("kind").equals("stl")) {
            float[] box = box(x, y, z);
            ByteBuffer positions = ByteBuffer.allocate(box.length * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (float value : box) positions.putFloat(value);
            // One colour a triangle: the model's colour, with the top face lighter.
            byte[] colours = new byte[box.length / 3];
            for (int triangle = 0; triangle < box.length / 9; triangle++) {
                int shade = triangle / 2 == 1 ? 0x202020 : 0;
                int value = Math.min(0xffffff, rgb + shade);
                colours[triangle * 3] = (byte) (value >> 16);
                colours[triangle * 3 + 1] = (byte) (value >> 8);
                colours[triangle * 3 + 2] = (byte) value;
            }
            return ShopServer.Reply.json(200, preview.put("positions", Base64.getEncoder().encodeToString(positions.array()))
                    .put("colors", Base64.getEncoder().encodeToString(colours)));
        }
        // A 3MF scene: the box as object 1, placed by a component of object 2, coloured by a
        // colour group and, on its top, painted with the second filament.
        float[] box = box(x, y, z);
        StringBuilder vertices = new StringBuilder(), triangles = new StringBuilder();
        for (int i = 0; i < box.length; i += 3)
            vertices.append("<vertex x=\"").append(box[i]).append("\" y=\"").append(box[i + 1]).append("\" z=\"").append(box[i + 2]).append("\"/>");
        for (int t = 0; t < box.length / 9; t++)
            triangles.append("<triangle v1=\"").append(t * 3).append("\" v2=\"").append(t * 3 + 1).append("\" v3=\"").append(t * 3 + 2)
                    .append(t / 2 == 1 ? "\" pid=\"0\" paint_color=\"8\"/>" : "\"/>");
        String xml = "<model unit=\"millimeter\"><resources><colorgroup id=\"5\"><color color=\"" + model.getString("color") + "\"/></colorgroup>"
                + "<object id=\"1\" pid=\"5\" pindex=\"0\"><mesh><vertices>" + vertices + "</vertices><triangles>" + triangles + "</triangles></mesh></object>"
                + "<object id=\"2\"><components><component objectid=\"1\" transform=\"1 0 0 0 1 0 0 0 1 0 0 0\"/></components></object>"
                + "</resources><build><item objectid=\"2\"/></build></model>";
        return ShopServer.Reply.json(200, preview.put("root", "3D/3dmodel.model")
                .put("documents", new JSONArray().put(new JSONObject().put("path", "3D/3dmodel.model").put("xml", xml)))
                .put("filamentColors", new JSONArray().put(model.getString("color")).put("#ffffff")));
    }

    /** The twelve triangles of a box from (-x, -y, 0) to (x, y, z); triangles 2 and 3 are its top. */
    private static float[] box(float x, float y, float z) {
        float[][] c = new float[8][];
        for (int i = 0; i < 8; i++) c[i] = new float[]{(i & 1) == 0 ? -x : x, (i & 2) == 0 ? -y : y, (i & 4) == 0 ? 0 : z};
        int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        float[] out = new float[faces.length * 18];
        int at = 0;
        for (int[] f : faces) for (int corner : new int[]{f[0], f[1], f[2], f[0], f[2], f[3]}) for (float v : c[corner]) out[at++] = v;
        return out;
    }

    private JSONArray summaries(int category) throws Exception {
        JSONArray out = new JSONArray(), products = shop.data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getInt("category_id") != category) continue;
            out.put(new JSONObject().put("id", product.getInt("id")).put("name", product.getString("name"))
                    .put("image", product.getJSONArray("images").optString(0)).put("price_cents", product.getLong("price_cents"))
                    .put("from_price", product.optBoolean("from_price")).put("normal_price_cents", product.optLong("normal_price_cents")));
        }
        return out;
    }

    static JSONObject summary(JSONArray cart) throws Exception {
        long total = 0;
        for (int i = 0; i < cart.length(); i++) total += cart.getJSONObject(i).getLong("line_cents");
        return new JSONObject().put("count", count(cart)).put("lines", cart).put("total_cents", total);
    }

    static int count(JSONArray cart) {
        int count = 0;
        for (int i = 0; i < cart.length(); i++) count += cart.optJSONObject(i).optInt("quantity");
        return count;
    }

    JSONObject product(String id) throws Exception {
        return find(shop.data.getJSONArray("products"), id);
    }

    static JSONObject find(JSONArray list, String id) throws Exception {
        return find(list, "id", id);
    }

    static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).optString(key).equals(value)) return list.getJSONObject(i);
        return null;
    }

    static int number(String value) {
        try { return Integer.parseInt(value.trim()); } catch (NumberFormatException error) { return -1; }
    }

    static Answer ok() throws Exception {
        return new Answer();
    }

    /** A successful JSON answer under construction. */
    static final class Answer {
        final JSONObject json;

        Answer() throws Exception { json = new JSONObject().put("ok", true); }

        Answer put(String key, Object value) throws Exception { json.put(key, value); return this; }

        ShopServer.Reply reply() { return ShopServer.Reply.json(200, json); }
    }
}
