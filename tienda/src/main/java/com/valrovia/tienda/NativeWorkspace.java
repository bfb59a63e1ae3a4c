/*
 * Builds a full-screen dialog that hosts the customer's account pages: saved 3D models and their
 * sharing, profile, addresses, custom-piece requests, quotes and payment. Each page method first
 * calls page(), which clears the scrollable body and bumps a generation counter, then asks the
 * server for data through call() and builds its views from the response. call() records the
 * generation and a shared busy flag, so only one request runs at a time and responses for a page
 * that has since been left are dropped. After a successful post, pages move on by calling another
 * page method from the success callback. The hosting activity must forward pause, resume, close
 * and activity results so the canvas editor, the remote panel and the attachment list stay in
 * step.
 */
package com.valrovia.tienda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance owns one dialog, which the constructor builds and shows straight away; pages are
 * then opened by the package-visible methods.
 */
final class NativeWorkspace {
    /**
     * Success callback for call(); any exception it throws, such as a JSONException from
     * getJSONArray on a missing key, is caught by call() and shown as a generic error.
     */
    interface Ready { void show(JSONObject response) throws Exception; }

    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout body;
    private final Api api = Api.INSTANCE;
    /**
     * URIs chosen in the file picker for a custom request; fileResult fills the list, opening the
     * custom page or tapping "Quitar adjuntos" empties it, and the submit step passes it to
     * api.custom.
     */
    private final List<Uri> references = new ArrayList<>();
    /**
     * referenceLabel is non-null only while the custom page is built, because page() resets it;
     * fileResult checks it, so picker results that arrive on other pages are ignored.
     */
    private TextView heading, referenceLabel;
    /**
     * True while a request is pending; buttons made by button() ignore clicks and the dialog
     * cannot be cancelled until the response arrives.
     */
    private boolean busy;
    /**
     * Bumped by page() and on dismiss; response callbacks compare it with the value they recorded
     * to tell whether their page is still current.
     */
    private int generation = 0;
    /**
     * Only the most recently created remote panel and editor are kept; pause, resume, close and
     * fileResult reach these two references.
     */
    private NativeRemote remote;
    private CanvasEditor editor;

    NativeWorkspace(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFF4F7FA);
        // The window is full screen, so the system bar insets become padding to keep the top bar
        // and content clear of the status and navigation bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(top);
        heading = text("Tu espacio Olimpo", 20);
        top.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Closing is refused while a request is pending, matching the setCancelable(false) that
        // call() applies.
        top.addView(button("Cerrar", () -> { if (!busy) dialog.dismiss(); }));

        ScrollView scroll = new ScrollView(activity);
        // Height 0 with weight 1 lets the scroll view take all the height left under the top bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(20, 12, 20, 30);
        scroll.addView(body);
        dialog.setContentView(root);
        // Bumping generation on dismiss makes any response still in flight fail the token check
        // and do nothing.
        dialog.setOnDismissListener(d -> {
            generation++;
            if (editor != null) editor.close();
            if (remote != null) remote.close();
        });
        dialog.show();
        // The size is set after show(); -1 is MATCH_PARENT, so the dialog fills the screen.
        dialog.getWindow().setLayout(-1, -1);
        root.setLayoutDirection(AppLanguages.rtl(I18n.language()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Must run before a page adds its views; the generation bump invalidates responses requested
     * by the previous page.
     */
    private void page(String title) {
        generation++;
        body.removeAllViews();
        heading.setText(I18n.t(title));
        referenceLabel = null;
    }

    /**
     * The string passes through I18n.t before display, so callers pass untranslated Spanish keys.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(I18n.t(value));
        view.setTextSize(size);
        view.setTextColor(0xFF172B42);
        view.setPadding(12, 12, 12, 12);
        return view;
    }
    private void note(String value) { body.addView(text(value, 16)); }

    private Button button(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(I18n.t(label));
        button.setAllCaps(false);
        button.setTextColor(0xFF087FC3);
        // Every button built here ignores clicks while busy is set, so a second action cannot
        // start during a request.
        button.setOnClickListener(v -> { if (!busy) action.run(); });
        return button;
    }
    private void add(String label, Runnable action) { body.addView(button(label, action)); }

    /**
     * Adds a small label and then the field to the body; max caps the length in characters, and
     * numeric switches to a digits-only keyboard.
     */
    private EditText input(String label, String value, int max, boolean numeric) {
        body.addView(text(label, 13));
        EditText field = new EditText(activity);
        field.setText(value);
        field.setTextColor(0xFF172B42);
        field.setSingleLine(true);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        body.addView(field);
        return field;
    }

    private CheckBox check(String label) {
        CheckBox box = new CheckBox(activity);
        box.setText(I18n.t(label));
        box.setTextColor(0xFF172B42);
        body.addView(box);
        return box;
    }

    /**
     * Used for success messages as well as failures; nothing is shown once the dialog is hidden or
     * the activity is finishing.
     */
    private void error(String message) {
        if (!dialog.isShowing() || activity.isFinishing()) return;
        I18n.dialog(activity).setMessage(message).setPositiveButton("Entendido", null).show();
    }

    /**
     * A request made while another is pending is dropped silently, with no callback.
     */
    private void call(String endpoint, boolean post, Map<String, String> values, Ready ready) {
        if (busy) return;
        busy = true;
        dialog.setCancelable(false);
        // Responses that arrive after the page has changed are discarded.
        int token = generation;
        // The callback clears busy before the token check, so a response for a page that was left
        // still unlocks the UI.
        api.parity(endpoint, post, values, (response, failure, status) -> {
            busy = false;
            dialog.setCancelable(true);
            // For example, if page() raised generation from 3 to 4 while a request recorded with
            // token 3 was pending, its response is discarded.
            if (token != generation || !dialog.isShowing() || activity.isDestroyed()) return;
            if (failure != null) error(failure);
            else try { ready.show(response); } catch (Exception ignored) { error("No se pudo mostrar la respuesta. Vuelve a intentarlo."); }
        });
    }

    /**
     * The action buttons appear straight away; the model list and the custom-request button come
     * only after the list loads successfully.
     */
    void projects() {
        page("Mis modelos");
        add("Crear modelo 3D", () -> edit(null));
        // The new panel is stored so that pause, resume, close and result forwarding reach it.
        add("Conectar con el editor del ordenador", () -> remote = new NativeRemote(activity));
        add("Unirme a un proyecto", () -> {
            EditText code = new EditText(activity);
            code.setSingleLine(true);
            I18n.dialog(activity).setTitle("Código del proyecto").setView(code)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Unirme", (d, w) -> call("coop_join", true,
                    Api.fields("code", code.getText().toString()), r -> projects()))
                .show();
        });
        call("projects", false, Api.fields(), response -> {
            JSONArray projects = response.getJSONArray("projects");
            if (projects.length() == 0) note("Todavía no tienes modelos guardados.");
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                note(project.optString("name") + (project.optBoolean("cooperative") ? " · Cooperativo" : ""));
                add("Abrir modelo", () -> edit(project));
                // Cooperative projects get the members page, unshared ones get share and delete,
                // and shared but non-cooperative ones get only "Abrir modelo".
                if (project.optBoolean("cooperative")) {
                    add("Participantes y permisos", () -> cooperation(project.optString("id")));
                } else if (!project.optBoolean("shared")) {
                    add("Compartir proyecto", () -> I18n.dialog(activity)
                        .setMessage("Quien reciba el código podrá unirse y editar este proyecto. El permiso para pedirlo se concede por separado.")
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Compartir", (d, w) -> call("coop_activate", true,
                            Api.fields("id", project.optString("id"), "revision", project.optString("revision")),
                            r -> { showCode(r.optString("code")); projects(); }))
                        .show());
                    add("Eliminar", () -> I18n.dialog(activity).setMessage("¿Eliminar este modelo guardado?")
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Eliminar", (d, w) -> call("project_delete", true,
                            Api.fields("id", project.optString("id"), "revision", project.optString("revision")),
                            r -> projects()))
                        .show());
                }
            }
            add("Solicitar una pieza personalizada", this::custom);
        });
    }

    private void cooperation(String id) {
        page("Participantes y permisos");
        call("cooperation", false, Api.fields("id", id), response -> {
            JSONObject room = response.getJSONObject("room");
            // Ownership compares the signed-in customer's id with the room owner; if no customer
            // is loaded, the user is treated as a member and offered only "Salir del proyecto".
            boolean owner = api.customer != null && api.customer.optInt("id") == room.optInt("owner");
            JSONArray members = room.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject member = members.getJSONObject(i);
                note(member.optString("name") + (member.optBoolean("can_order") ? " · Puede solicitar pedidos" : ""));
                // The owner gets controls for every member except their own row.
                if (owner && member.optInt("id") != room.optInt("owner")) {
                    add(member.optBoolean("can_order") ? "Retirar permiso de pedido" : "Permitir solicitar pedidos",
                        () -> I18n.dialog(activity).setMessage("¿Cambiar el permiso de pedido de " + member.optString("name") + "?")
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Confirmar", (d, w) -> call("coop_permission", true,
                                Api.fields("id", id, "member", member.optString("id"),
                                    "allowed", member.optBoolean("can_order") ? "0" : "1"), r -> cooperation(id)))
                            .show());
                    add("Quitar participante", () -> I18n.dialog(activity)
                        .setMessage("¿Quitar a este participante del proyecto?")
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Quitar", (d, w) -> call("coop_manage", true,
                            Api.fields("id", id, "member", member.optString("id"), "operation", "remove"), r -> cooperation(id)))
                        .show());
                }
            }
            if (owner) {
                // Rotating shows the new code without reloading the page.
                add("Renovar código", () -> call("coop_manage", true, Api.fields("id", id, "operation", "rotate"),
                    r -> showCode(r.optString("code"))));
                // Stopping sharing and leaving both go back to the model list, since the members
                // page no longer applies.
                add("Dejar de compartir", () -> I18n.dialog(activity).setMessage("¿Desactivar el acceso compartido a este proyecto?")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Confirmar", (d, w) -> call("coop_manage", true,
                        Api.fields("id", id, "operation", "stop"), r -> projects()))
                    .show());
            } else {
                add("Salir del proyecto", () -> I18n.dialog(activity).setMessage("¿Salir de este proyecto compartido?")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Salir", (d, w) -> call("coop_manage", true,
                        Api.fields("id", id, "operation", "leave"), r -> projects()))
                    .show());
            }
            add("Volver", this::projects);
        });
    }

    private void showCode(String code) {
        TextView value = text(code, 22);
        value.setTextIsSelectable(true);
        I18n.dialog(activity).setTitle("Código para compartir").setView(value).setPositiveButton("Entendido", null).show();
    }

    void profile() {
        page("Mis datos");
        call("profile", false, Api.fields(), response -> {
            JSONObject customer = response.getJSONObject("customer");
            // Fields are prefilled from the response; name is capped at 120 characters and phone
            // at 40.
            EditText name = input("Nombre", customer.optString("name"), 120, false);
            note(customer.optString("email"));
            EditText phone = input("Teléfono", customer.optString("phone"), 40, false);
            add("Guardar cambios", () -> call("profile_save", true,
                Api.fields("name", name.getText().toString(), "phone", phone.getText().toString()),
                r -> { error("Datos actualizados correctamente."); profile(); }));
        });
    }

    void addresses() {
        page("Mis direcciones");
        call("addresses", false, Api.fields(), response -> {
            JSONArray addresses = response.getJSONArray("addresses");
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = addresses.getJSONObject(i);
                // The default address is marked by is_default equal to 1.
                note(address.optString("label") + (address.optInt("is_default") == 1 ? " · Principal" : ""));
                note(address.optString("recipient_name") + "\n" + address.optString("address") + "\n"
                    + address.optString("postal_code") + " " + address.optString("city"));
                add("Editar", () -> address(address));
                add("Eliminar", () -> I18n.dialog(activity).setMessage("¿Eliminar esta dirección?")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Eliminar", (d, w) -> call("address_delete", true,
                        Api.fields("id", address.optString("id")), r -> addresses()))
                    .show());
            }
            // An empty object opens the form blank and with no id, so it is saved as a new
            // address.
            add("Añadir dirección", () -> address(new JSONObject()));
        });
    }

    private void address(JSONObject address) {
        page("Dirección");
        Map<String, EditText> fields = new LinkedHashMap<>();
        // Each triple gives the request key, the label and the maximum length; the LinkedHashMap
        // keeps the form order.
        for (String[] spec : new String[][]{
            {"label", "Nombre", "100"}, {"recipient_name", "Destinatario", "120"},
            {"phone", "Teléfono", "40"}, {"address", "Dirección", "190"},
            {"city", "Ciudad", "100"}, {"postal_code", "Código postal", "15"}
        }) fields.put(spec[0], input(spec[1], address.optString(spec[0]), Integer.parseInt(spec[2]), false));
        CheckBox principal = check("Dirección principal");
        principal.setChecked(address.optInt("is_default") == 1);
        add("Guardar cambios", () -> {
            // A new address has no id, so optString falls back to "0"; editing address 12 sends
            // "12".
            Map<String, String> values = Api.fields("id", address.optString("id", "0"), "is_default", principal.isChecked() ? "1" : "0");
            for (Map.Entry<String, EditText> field : fields.entrySet()) values.put(field.getKey(), field.getValue().getText().toString());
            call("address_save", true, values, r -> addresses());
        });
        add("Volver", this::addresses);
    }

    /**
     * A response without a custom object belongs to a regular catalog order, so only a note is
     * shown.
     */
    void quote(int id) {
        page("Pedido personalizado");
        call("custom_detail", false, Api.fields("id", String.valueOf(id)), response -> {
            JSONObject custom = response.optJSONObject("custom");
            if (custom == null) { note("Este pedido pertenece al catálogo habitual."); return; }
            note(custom.optString("customer_message"));
            // Revision 0, which optInt also returns when the field is missing, means the request
            // has not been priced yet.
            int revision = custom.optInt("quote_revision");
            if (revision == 0) note("Pendiente de valoración. El precio todavía no está definido.");
            else {
                note("Presupuesto: " + StoreRules.money(custom.optLong("total_cents")));
                note(custom.optString("quote_note"));
                note(custom.optString("production_time"));
            }
            JSONArray files = custom.optJSONArray("files");
            if (files != null) for (int i = 0; i < files.length(); i++)
                note("Adjunto: " + files.getJSONObject(i).optString("label"));
            // The quote counts as accepted only if accepted_at is present, not JSON null and not
            // empty.
            boolean accepted = !custom.isNull("accepted_at") && !custom.optString("accepted_at").isEmpty();
            String status = custom.optString("status");
            // Cancelling is offered only before acceptance, in pending_review or quoted status,
            // and sends the revision shown on screen.
            if (!accepted && (status.equals("pending_review") || status.equals("quoted"))) add("Cancelar solicitud", () ->
                I18n.dialog(activity).setMessage("¿Cancelar esta solicitud?")
                    .setNegativeButton("Volver", null)
                    .setPositiveButton("Cancelar solicitud", (d, w) -> call("custom_cancel", true,
                        Api.fields("id", String.valueOf(id), "quote_revision", String.valueOf(revision)), r -> quote(id)))
                    .show());
            if (!accepted && status.equals("quoted")) add("Revisar y aceptar presupuesto", () -> accept(id, custom));
            // Payment is offered only after acceptance while payment_status is unpaid; the
            // response goes to payment().
            if (accepted && custom.optString("payment_status").equals("unpaid")) add("Continuar al pago", () ->
                call("custom_pay", true, Api.fields("id", String.valueOf(id)), this::payment));
            add("Actualizar", () -> quote(id));
        });
    }

    /**
     * Builds the acceptance form from the quote already loaded by quote(), without another
     * request.
     */
    private void accept(int id, JSONObject custom) {
        page("Aceptar presupuesto");
        note("Total: " + StoreRules.money(custom.optLong("total_cents")));
        note(custom.optString("quote_note"));
        // A missing delivery object becomes an empty one, so the optString reads below return
        // empty strings.
        JSONObject found = custom.optJSONObject("delivery"); JSONObject delivery = found == null ? new JSONObject() : found;
        note(delivery.optString("address") + " · " + delivery.optString("city"));
        EditText name = input("Nombre", delivery.optString("customer_name"), 120, false);
        EditText phone = input("Teléfono", delivery.optString("phone"), 40, false);
        CheckBox factura = check("Necesito factura");
        // The invoice section stays hidden until "Necesito factura" is checked, but its fields are
        // sent in either state.
        LinearLayout invoice = new LinearLayout(activity); invoice.setOrientation(LinearLayout.VERTICAL); body.addView(invoice); invoice.setVisibility(View.GONE);
        factura.setOnCheckedChangeListener((b,c) -> invoice.setVisibility(c ? View.VISIBLE : View.GONE));
        Spinner type = new Spinner(activity); type.setAdapter(I18n.adapter(activity, new String[]{"Particular", "Empresa"})); invoice.addView(type);
        Map<String, EditText> invoiceFields = new LinkedHashMap<>();
        for (String[] spec : new String[][]{{"invoice_name", "Nombre fiscal"}, {"invoice_tax_id", "NIF / identificación fiscal"}, {"invoice_address", "Dirección fiscal"}, {"invoice_city", "Ciudad fiscal"}, {"invoice_postal_code", "Código postal fiscal"}}) {
            // Length caps: tax id 30, city 100, postal code 15, name and address 190.
            invoice.addView(text(spec[1], 13)); EditText f = new EditText(activity); f.setSingleLine(true); f.setFilters(new InputFilter[]{new InputFilter.LengthFilter(spec[0].equals("invoice_tax_id") ? 30 : spec[0].equals("invoice_city") ? 100 : spec[0].equals("invoice_postal_code") ? 15 : 190)}); invoice.addView(f); invoiceFields.put(spec[0], f);
        }
        JSONObject payments = custom.optJSONObject("payments");
        List<String> methods = new ArrayList<>(); List<String> labels = new ArrayList<>();
        // Each key of payments is a method code and its value the label; both lists grow together,
        // so a spinner position indexes the matching code.
        if (payments != null) { java.util.Iterator<String> keys = payments.keys(); while (keys.hasNext()) { String method = keys.next(); methods.add(method); labels.add(payments.optString(method)); } }
        Spinner payment = new Spinner(activity); payment.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels)); body.addView(payment);
        CheckBox legal = check("Acepto el presupuesto, la Política de Privacidad y el Aviso Legal");
        add("Aceptar y continuar al pago", () -> {
            // The empty check also keeps methods.get from failing when no payment method was
            // offered.
            if (!legal.isChecked() || methods.isEmpty()) { error("Acepta las condiciones y selecciona un método disponible."); return; }
            // Spinner position 1 ("Empresa") sends company and any other position sends
            // individual.
            Map<String, String> values = Api.fields("id", String.valueOf(id), "quote_revision", custom.optString("quote_revision"), "legal_acceptance", "1", "payment_method", methods.get(payment.getSelectedItemPosition()), "name", name.getText().toString(), "phone", phone.getText().toString(), "request_invoice", factura.isChecked() ? "1" : "0", "invoice_type", type.getSelectedItemPosition() == 1 ? "company" : "individual");
            for (Map.Entry<String, EditText> f : invoiceFields.entrySet()) values.put(f.getKey(), f.getValue().getText().toString());
            // The delivery address is copied from the quote and cannot be edited here.
            for (String key : new String[]{"address", "city", "postal_code"}) values.put(key, delivery.optString(key));
            I18n.dialog(activity).setMessage("¿Aceptar el presupuesto de " + StoreRules.money(custom.optLong("total_cents")) + " y continuar al pago?")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Aceptar", (d, w) -> call("custom_accept", true, values, this::payment)).show();
        });
        add("Volver", () -> quote(id));
    }

    /**
     * Handles both custom_pay and custom_accept responses.
     */
    private void payment(JSONObject response) {
        String url = response.optString("payment_url");
        // An empty payment_url is not a failure: the quote is accepted, but the payment link is
        // not ready yet. A non-empty URL opens only if StoreRules.paymentUrl accepts it.
        if (url.isEmpty()) { error("El presupuesto se ha aceptado. La tienda preparará el enlace de pago; revisa Mis pedidos."); }
        else if (StoreRules.paymentUrl(url)) activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        else error("El enlace de pago no está disponible.");
    }

    /**
     * Opens the request form with no saved model preselected.
     */
    void custom() { custom(""); }

    void custom(String project) {
        page("Personaliza tu pieza");
        // Attachments picked on an earlier visit are dropped.
        references.clear();
        call("custom_prepare", false, Api.fields(), response -> {
            note("Cuéntanos tu idea o adjunta un diseño. Revisaremos el proyecto y recibirás un presupuesto en Mis pedidos. Este envío no realiza ningún cobro.");
            EditText message = input("Tu idea", "", 2000, false); message.setSingleLine(false); message.setMinLines(3);
            EditText quantity = input("Cantidad", "1", 3, true);
            JSONArray projects = response.getJSONArray("projects");
            Map<CheckBox, JSONObject> selectable = new LinkedHashMap<>();
            for (int i = 0; i < projects.length(); i++) {
                JSONObject item = projects.getJSONObject(i);
                CheckBox box = check(item.optString("name"));
                // Pre-checks the model whose id equals the project argument, as passed in from the
                // editor.
                box.setChecked(item.optString("id").equals(project));
                selectable.put(box, item);
            }
            // Setting referenceLabel is what lets fileResult accept picker results for this page.
            referenceLabel = text("Hasta tres archivos STL, 3MF o imágenes · 10 MB por archivo y 25 MB en total", 13);
            body.addView(referenceLabel);
            add("Adjuntar archivos", () -> {
                Intent file = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                file.setType("*/*");
                file.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                file.addCategory(Intent.CATEGORY_OPENABLE);
                // Request code 81 is matched in fileResult.
                activity.startActivityForResult(file, 81);
            });
            add("Quitar adjuntos", () -> { references.clear(); if (referenceLabel != null) referenceLabel.setText("Sin adjuntos"); });
            JSONObject methods = response.getJSONObject("delivery");
            List<String> deliveryCodes = new ArrayList<>(); List<String> deliveryLabels = new ArrayList<>();
            // A placeholder with an empty code sits at index 0, so codes and labels share indexes
            // and the submit step rejects position 0.
            deliveryLabels.add("Selecciona la entrega"); deliveryCodes.add("");
            if (methods.optBoolean("delivery")) { deliveryCodes.add("delivery"); deliveryLabels.add("Envío a domicilio"); }
            if (methods.optBoolean("pickup")) { deliveryCodes.add("pickup"); deliveryLabels.add("Recogida en local"); }
            Spinner delivery = new Spinner(activity);
            delivery.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, deliveryLabels));
            body.addView(delivery);
            Map<String, EditText> availability = new LinkedHashMap<>();
            for (String[] spec : new String[][]{{"address", "Dirección"}, {"city", "Ciudad"}, {"postal_code", "Código postal"}, {"phone", "Teléfono"}}) {
                // Only the phone field is prefilled, from the signed-in customer if one is loaded.
                String value = spec[0].equals("phone") && api.customer != null ? api.customer.optString("phone") : "";
                // Length caps: address 190, city 100, phone 40, postal code 15.
                availability.put(spec[0], input(spec[1], value, spec[0].equals("address") ? 190 : spec[0].equals("city") ? 100 : spec[0].equals("phone") ? 40 : 15, false));
            }
            // Uses call() without page(), so the form stays and the chosen address fills the
            // fields whose keys match: address, city, postal_code and phone.
            add("Usar dirección guardada", () -> call("addresses", false, Api.fields(), addressResponse -> {
                JSONArray addresses = addressResponse.getJSONArray("addresses");
                String[] names = new String[addresses.length()];
                for (int i = 0; i < addresses.length(); i++) names[i] = addresses.getJSONObject(i).optString("label");
                I18n.dialog(activity).setTitle("Mis direcciones").setItems(names, (d, which) -> {
                    JSONObject selected = addresses.optJSONObject(which);
                    for (Map.Entry<String, EditText> field : availability.entrySet()) field.getValue().setText(selected.optString(field.getKey()));
                }).show();
            }));
            CheckBox privacy = check("Acepto la Política de Privacidad");
            add("Enviar para valoración", () -> {
                if (!privacy.isChecked()) { error("Acepta la política de privacidad."); return; }
                if (delivery.getSelectedItemPosition() < 1) { error("Selecciona la entrega."); return; }
                // submit_token comes from the custom_prepare response that built this form.
                Map<String, String> values = Api.fields("submit_token", response.optString("submit_token"), "message", message.getText().toString(), "quantity", quantity.getText().toString(), "privacy", "1", "customer_language", I18n.language(), "fulfillment_method", deliveryCodes.get(delivery.getSelectedItemPosition()));
                int selected = 0;
                for (Map.Entry<CheckBox, JSONObject> item : selectable.entrySet()) if (item.getKey().isChecked()) {
                    // Each checked model adds a projects[id] entry holding its revision.
                    selected++; values.put("projects[" + item.getValue().optString("id") + "]", item.getValue().optString("revision"));
                }
                // The count is checked after the loop, so four checked models are refused before
                // anything is sent.
                if (selected > 3) { error("Puedes adjuntar hasta tres modelos guardados."); return; }
                for (Map.Entry<String, EditText> item : availability.entrySet()) values.put(item.getKey(), item.getValue().getText().toString());
                I18n.dialog(activity).setMessage("¿Enviar esta solicitud para que preparemos tu presupuesto? No se realizará ningún cobro.")
                    .setNegativeButton("Cancelar", null).setPositiveButton("Enviar", (d, w) -> {
                        // This submission uploads the attachments through api.custom, so it
                        // repeats call()'s busy and token handling instead of using call().
                        if (busy) return;
                        busy = true; dialog.setCancelable(false); int token = generation;
                        api.custom(values, activity.getContentResolver(), references, (r, failure, status) -> {
                            busy = false; dialog.setCancelable(true);
                            // On success the new order's quote page opens, where its status can be
                            // followed.
                            if (token == generation && dialog.isShowing()) { if (failure != null) error(failure); else quote(r.optInt("order_id")); }
                        });
                    }).show();
            });
        });
    }

    /**
     * The editor gets callbacks to return to the model list or to open a custom request, and
     * replaces any earlier editor reference.
     */
    private void edit(JSONObject project) { editor = new CanvasEditor(activity, project, this::projects, this::custom); }
    void pause() { if (remote != null) remote.pause(); if (editor != null) editor.pause(); }
    void resume() { if (remote != null) remote.resume(); if (editor != null) editor.resume(); }
    /**
     * Closes the remote and editor before dismissing; the dismiss listener then bumps generation
     * and closes them again.
     */
    void close() { if (remote != null) remote.close(); if (editor != null) editor.close(); dialog.dismiss(); }

    void fileResult(int request, int result, Intent data) {
        // Request 86 goes only to the remote while its panel is showing, and the return keeps it
        // from the editor.
        if (request == 86 && remote != null && remote.showing()) { remote.qrResult(result, data); return; }
        if (request == 81 && result == Activity.RESULT_OK && data != null && referenceLabel != null) {
            List<Uri> selected = new ArrayList<>();
            // Multiple selection arrives as ClipData; a single pick arrives through getData.
            if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) selected.add(data.getClipData().getItemAt(i).getUri());
            else if (data.getData() != null) selected.add(data.getData());
            // Four or more files are refused and the earlier selection is kept, since the list is
            // not cleared before this check.
            if (selected.size() > 3) { error("Adjunta como máximo tres archivos."); return; }
            references.clear(); references.addAll(selected);
            // The label changes only on an accepted pick, for example "2 archivo(s)
            // seleccionado(s)".
            referenceLabel.setText(selected.size() + " archivo(s) seleccionado(s)");
        }
        // Every result except a request-86 result handled by the remote's open panel is passed on
        // to the editor too, including request 81.
        if (editor != null) editor.fileResult(request, result, data);
    }
}
