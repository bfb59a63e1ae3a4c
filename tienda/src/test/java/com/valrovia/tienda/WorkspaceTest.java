/*
 * Drives MainActivity end to end against an in-process ShopServer, signing in accounts and
 * clicking by visible Spanish labels through the Shop helpers. Most steps read and fill the first
 * open dialog, and outcomes are checked both on screen and in the server's stored orders. Activity
 * results are injected by hand, with request code 81 for attachments, 84 for an export's save
 * target and 86 for a scanned QR, so no picker or scanner app actually runs.
 */
package com.valrovia.tienda;

import static com.valrovia.tienda.Shop.click;
import static com.valrovia.tienda.Shop.screen;
import static com.valrovia.tienda.Shop.until;
import static com.valrovia.tienda.Shop.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.valrovia.stubs.ShopServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** My models, sharing, profile, addresses, custom pieces, the 3D editor and the remote, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    /**
     * Started afresh before each test; tests use it to read orders, post quotes and open or expire
     * desktop editor sessions.
     */
    private ShopServer server;

    @Before public void serve() throws Exception {
        server = ShopServer.start();
        // Api.INSTANCE outlives a single test in the same JVM, so the signed-in customer is
        // cleared to make each test start signed out.
        Api.INSTANCE.customer = null;
    }

    /**
     * Signs in and returns only once the greeting with the given name shows, so callers start from
     * the signed-in home.
     */
    private static MainActivity account(String email, String password, String name) {
        MainActivity app = AccountTest.signIn(email, password);
        waitFor(app, "Hola, " + name);
        return app;
    }

    /**
     * Fills the first dialog's text fields by position; a null skips that field and leaves what it
     * holds, so a later call can correct one field without retyping the rest.
     */
    private static void fill(MainActivity app, String... values) {
        List<EditText> fields = Shop.all(Shop.dialogs().get(0).getWindow().getDecorView(), EditText.class);
        for (int i = 0; i < values.length; i++) if (values[i] != null) fields.get(i).setText(values[i]);
    }

    private static String shareCode(MainActivity app) {
        Matcher code = Pattern.compile("(?m)^[A-HJ-NP-Z2-9]{6}$").matcher(screen(app));
        return code.find() ? code.group() : null;
    }

    @Test public void myModelsAreListedSharedAndDeleted() {
        MainActivity app = account("ana@example.com", "secreto123", "Ana");
        click(app, "Mis modelos");
        waitFor(app, "Caja de regalo");
        click(app, "Compartir proyecto");
        click(app, "Compartir");
        waitFor(app, "Código para compartir");
        assertTrue(screen(app), shareCode(app) != null);
        click(app, "Entendido");
        waitFor(app, "Soporte de móvil · Cooperativo");
        click(app, "Eliminar");
        click(app, "Eliminar");
        // Deletion is checked both ways: the first model must be gone while the other remains, so
        // exactly one entry was removed.
        until("the deleted model gone", () -> !screen(app).contains("Caja de regalo") && screen(app).contains("Soporte de móvil · Cooperativo"));
    }

    @Test public void aMemberJoinsByCodeAndOnlyTheOwnerManagesTheRoom() {
        MainActivity ana = account("ana@example.com", "secreto123", "Ana");
        click(ana, "Mis modelos");
        waitFor(ana, "Compartir proyecto");
        click(ana, "Compartir proyecto");
        click(ana, "Compartir");
        waitFor(ana, "Código para compartir");
        String code = shareCode(ana);
        Shop.closeDialogs();
        // The dialog is closed and the session forgotten so the next account signs in from scratch
        // in the same process.
        Api.INSTANCE.forget();

        MainActivity luis = account("luis@example.com", "secreto456", "Luis");
        click(luis, "Mis modelos");
        waitFor(luis, "Todavía no tienes modelos guardados.");
        click(luis, "Unirme a un proyecto");
        // ZZZZZZ fits the code alphabet but matches no project, so it passes the format and fails
        // the lookup.
        fill(luis, "ZZZZZZ");
        click(luis, "Unirme");
        waitFor(luis, "El código no corresponde a ningún proyecto compartido.");
        click(luis, "Entendido");
        click(luis, "Unirme a un proyecto");
        fill(luis, code);
        click(luis, "Unirme");
        waitFor(luis, "Soporte de móvil · Cooperativo");
        click(luis, "Participantes y permisos");
        waitFor(luis, "Salir del proyecto");
        // Luis is a member, not the owner: he can leave but must not see the code renewal.
        assertFalse(screen(luis).contains("Renovar código"));
        Shop.closeDialogs();
        Api.INSTANCE.forget();

        MainActivity owner = account("ana@example.com", "secreto123", "Ana");
        click(owner, "Mis modelos");
        waitFor(owner, "Participantes y permisos");
        click(owner, "Participantes y permisos");
        waitFor(owner, "Permitir solicitar pedidos");
        click(owner, "Permitir solicitar pedidos");
        click(owner, "Confirmar");
        // Once the owner grants the permission, Luis's line states it and the grant button is
        // replaced by its withdrawal.
        waitFor(owner, "Luis · Puede solicitar pedidos");
        assertTrue(screen(owner).contains("Retirar permiso de pedido"));
    }

    @Test public void theProfileIsSaved() {
        MainActivity app = account("ana@example.com", "secreto123", "Ana");
        click(app, "Mis datos");
        waitFor(app, "ana@example.com");
        // The first field keeps its text; only the second is set to the new phone.
        fill(app, null, "611222333");
        click(app, "Guardar cambios");
        waitFor(app, "Datos actualizados correctamente.");
        click(app, "Entendido");
        // Waits until the dialog's second field shows the new phone again after the confirmation
        // is dismissed.
        until("the saved phone", () -> {
            List<EditText> fields = Shop.all(Shop.dialogs().get(0).getWindow().getDecorView(), EditText.class);
            return fields.size() > 1 && fields.get(1).getText().toString().equals("611222333");
        });
    }

    @Test public void addressesAreAddedEditedAndDeleted() {
        MainActivity app = account("ana@example.com", "secreto123", "Ana");
        click(app, "Mis direcciones");
        waitFor(app, "Casa · Principal");
        click(app, "Añadir dirección");
        // Postal code 4100 has only four digits, so the save must be refused with the postal-code
        // message.
        fill(app, "Trabajo", "Ana García", "600111222", "Calle Sol 5", "Sevilla", "4100");
        click(app, "Guardar cambios");
        waitFor(app, "Revisa el código postal.");
        click(app, "Entendido");
        // Only the sixth field is corrected to 41001; the nulls leave the other typed values in
        // place.
        fill(app, null, null, null, null, null, "41001");
        // Ticking the first checkbox makes the new address the main one, so the old Casa line must
        // lose its Principal mark.
        Shop.all(Shop.dialogs().get(0).getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        click(app, "Guardar cambios");
        waitFor(app, "Trabajo · Principal");
        assertTrue(screen(app).contains("Ana García\nCalle Sol 5\n41001 Sevilla"));
        assertFalse(screen(app).contains("Casa · Principal"));
        // skip(1) takes the second Editar button; the final check that Trabajo disappears after
        // deleting the second row shows that row is the new address.
        Shop.all(Shop.dialogs().get(0).getWindow().getDecorView(), android.widget.Button.class).stream()
                .filter(b -> b.getText().toString().equals("Editar")).skip(1).findFirst().get().performClick();
        fill(app, null, null, null, null, "Cádiz", "11001");
        click(app, "Guardar cambios");
        waitFor(app, "11001 Cádiz");
        Shop.all(Shop.dialogs().get(0).getWindow().getDecorView(), android.widget.Button.class).stream()
                .filter(b -> b.getText().toString().equals("Eliminar")).skip(1).findFirst().get().performClick();
        click(app, "Eliminar");
        until("the address gone", () -> !screen(app).contains("Trabajo"));
    }

    /** Sends a custom-piece request with one attachment and gives the app on its quote page. */
    private MainActivity customRequest() throws Exception {
        MainActivity app = account("ana@example.com", "secreto123", "Ana");
        click(app, "Personaliza tu pieza");
        waitFor(app, "Enviar para valoración");
        // Description and quantity 2; the spinner's third entry is chosen next.
        fill(app, "Un soporte para dos móviles", "2");
        Shop.all(Shop.dialogs().get(0).getWindow().getDecorView(), Spinner.class).get(0).setSelection(2);
        // Request code 81 hands the app a picked file as if the document picker had returned it.
        app.onActivityResult(81, Activity.RESULT_OK, new Intent().setData(Shop.file("pieza.stl", "solid a\nendsolid a\n".getBytes())));
        waitFor(app, "1 archivo(s) seleccionado(s)");
        List<CheckBox> boxes = Shop.all(Shop.dialogs().get(0).getWindow().getDecorView(), CheckBox.class);
        boxes.get(boxes.size() - 1).setChecked(true);
        click(app, "Enviar para valoración");
        click(app, "Enviar");
        waitFor(app, "Pendiente de valoración. El precio todavía no está definido.");
        return app;
    }

    @Test public void aCustomPieceGoesFromRequestToQuoteAcceptanceAndPayment() throws Exception {
        MainActivity app = customRequest();
        // Index 1 is the request just sent, so the server already held an order before it.
        JSONObject order = server.orders().getJSONObject(1);
        assertEquals("custom", order.getString("type"));
        // The attachment is listed as adjunto.stl, not under the picked name pieza.stl.
        assertTrue(screen(app).contains("Adjunto: adjunto.stl"));
        // Prices are in cents: 3500 appears after Actualizar as 35,00 €.
        server.quote(order.getInt("id"), 3500, "Pieza en PLA blanco", "Lista en 5 días");
        click(app, "Actualizar");
        waitFor(app, "Presupuesto: 35,00 €");
        click(app, "Revisar y aceptar presupuesto");
        waitFor(app, "Aceptar y continuar al pago");
        List<CheckBox> boxes = Shop.all(Shop.dialogs().get(0).getWindow().getDecorView(), CheckBox.class);
        boxes.get(boxes.size() - 1).setChecked(true);
        click(app, "Aceptar y continuar al pago");
        click(app, "Aceptar");
        until("the payment link", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Accepting opens the checkout page as an outside activity, and the server now marks the
        // order accepted.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://checkout.stripe.com/c/pay/cs_"));
        assertEquals("accepted", server.orders().getJSONObject(1).getString("status"));
    }

    @Test public void aQuoteThatChangedIsNotAccepted() throws Exception {
        MainActivity app = customRequest();
        int id = server.orders().getJSONObject(1).getInt("id");
        server.quote(id, 3500, "Primera valoración", "5 días");
        click(app, "Actualizar");
        waitFor(app, "Revisar y aceptar presupuesto");
        click(app, "Revisar y aceptar presupuesto");
        waitFor(app, "Aceptar y continuar al pago");
        // The quote moves to 4200 while the open review still shows 3500, so accepting must be
        // turned down and the order must stay quoted.
        server.quote(id, 4200, "Valoración revisada", "7 días");
        List<CheckBox> boxes = Shop.all(Shop.dialogs().get(0).getWindow().getDecorView(), CheckBox.class);
        boxes.get(boxes.size() - 1).setChecked(true);
        click(app, "Aceptar y continuar al pago");
        click(app, "Aceptar");
        waitFor(app, "El presupuesto ha cambiado. Revísalo de nuevo.");
        assertEquals("quoted", server.orders().getJSONObject(1).getString("status"));
    }

    @Test public void moreThanThreeAttachmentsAreRefused() throws Exception {
        MainActivity app = account("ana@example.com", "secreto123", "Ana");
        click(app, "Personaliza tu pieza");
        waitFor(app, "Enviar para valoración");
        // Four URIs in one ClipData: newRawUri gives the first item and the loop adds three more.
        ClipData four = ClipData.newRawUri("", Shop.file("a.png", Shop.png(4, 4)));
        for (String name : new String[]{"b.png", "c.png", "d.png"}) four.addItem(new ClipData.Item(Shop.file(name, Shop.png(4, 4))));
        Intent picked = new Intent();
        picked.setClipData(four);
        app.onActivityResult(81, Activity.RESULT_OK, picked);
        waitFor(app, "Adjunta como máximo tres archivos.");
        // No selection count appears, so none of the four files was kept.
        assertFalse(screen(app).contains("archivo(s) seleccionado(s)"));
    }

    @Test public void theEditorLoadsForASignedInCustomerAndExportsAFile() throws Exception {
        MainActivity app = account("ana@example.com", "secreto123", "Ana");
        click(app, "Mis modelos");
        waitFor(app, "Abrir modelo");
        click(app, "Abrir modelo");
        WebView web = Shop.all(Shop.dialogs().get(0).getWindow().getDecorView(), WebView.class).get(0);
        ShadowWebView page = shadowOf(web);
        until("the editor page", () -> page.getLastLoadDataWithBaseURL() != null);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("id=\"editor-shell\""));
        // The editor comes from inline HTML whose base URL is the editor page, carrying the
        // model's id.
        assertEquals("https://valrovia.com/editor-3d.php?embedded=1&id=0f1e2d3c4b5a69788796a5b4c3d2e1f0", page.getLastLoadDataWithBaseURL().baseUrl);
        // The page's part: it loads, answers the poll as ready, then exports through OlimpoFiles.
        String url = page.getLastLoadDataWithBaseURL().baseUrl;
        page.getWebViewClient().onPageStarted(web, url, null);
        page.getWebViewClient().onPageFinished(web, url);
        until("the poll", () -> page.getLastEvaluatedJavascript().contains("poll()"));
        // evaluateJavascript hands its result back JSON-encoded, so the status object is quoted as
        // a JSON string before reaching the callback.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"kind\":\"status\",\"ready\":true,\"text\":\"Soporte listo\"}"));
        waitFor(app, "Soporte listo");
        CanvasEditor.Exports files = (CanvasEditor.Exports) page.getJavascriptInterface("OlimpoFiles");
        byte[] model = NativeGeometry.stl(NativeGeometry.primitive("box"));
        // Export takes three calls: begin with the name and byte count, Base64 chunks without line
        // breaks, then finish.
        assertTrue(files.begin("soporte.stl", model.length));
        assertTrue(files.chunk(Base64.encodeToString(model, Base64.NO_WRAP)));
        files.finish();
        // Idling the main looper lets any work queued by finish run before the save intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent save = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("soporte.stl", save.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(app.getCacheDir(), "exportado.stl");
        // Request code 84 returns the chosen save target; the file's bytes must then equal the
        // exported model.
        app.onActivityResult(84, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(target)));
        waitFor(app, "Archivo exportado.");
        assertArrayEquals(model, Files.readAllBytes(target.toPath()));
    }

    private MainActivity remote() {
        MainActivity app = account("ana@example.com", "secreto123", "Ana");
        click(app, "Mis modelos");
        waitFor(app, "Solicitar una pieza personalizada");
        click(app, "Conectar con el editor del ordenador");
        // Returns on the pairing prompt, whose code field is the dialog's first text field.
        waitFor(app, "Escanea el QR del editor del ordenador o introduce su código de seis caracteres.");
        return app;
    }

    @Test public void theRemoteJoinsByCodeCommandsTheDesktopAndCloses() throws Exception {
        MainActivity app = remote();
        // ABC0O1 contains 0 and O, which the code alphabet leaves out, and is refused at once with
        // no wait, unlike ABC234, which is well formed and fails only once looked up.
        fill(app, "ABC0O1");
        click(app, "Conectar");
        assertTrue(screen(app).contains("Introduce un código válido de seis caracteres."));
        fill(app, "ABC234");
        click(app, "Conectar");
        waitFor(app, "Código no válido o caducado.");
        // openDesktop opens a session on the server and returns its code, which is typed straight
        // in.
        fill(app, server.openDesktop("Mesa de centro"));
        click(app, "Conectar");
        waitFor(app, "Modo ratón / touchpad");
        click(app, "Añadir forma");
        click(app, "Cilindro");
        // Adding a cylinder brings the desktop's count to two pieces, shown under its title.
        waitFor(app, "Mesa de centro\n2 piezas");
        click(app, "Seleccionar piezas");
        waitFor(app, "✓ Cilindro");
        // Reconnecting stops the polls, so the prompt stays and the next code connects.
        click(app, "Volver");
        click(app, "Modo ratón / touchpad");
        click(app, "Reconectar");
        // One second of looper time passes, so a poll still scheduled would have had its chance to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(screen(app).contains("Escanea el QR del editor del ordenador o introduce su código de seis caracteres."));
        fill(app, server.openDesktop("Estantería"));
        click(app, "Conectar");
        waitFor(app, "Modo ratón / touchpad");
        click(app, "Cerrar panel");
        shadowOf(Looper.getMainLooper()).idle();
        // With the panel closed, a scanner app's QR goes to the editor that asked for it.
        click(app, "Abrir modelo");
        ShadowWebView page = shadowOf(Shop.all(Shop.dialogs().get(0).getWindow().getDecorView(), WebView.class).get(0));
        until("the editor page", () -> page.getLastLoadDataWithBaseURL() != null);
        // Request code 86 carries a scanner's result in SCAN_RESULT; the code parameter of the URL
        // must reach the open editor page's script.
        app.onActivityResult(86, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://valrovia.com/remote?code=XYZ234"));
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().contains("remote:connect',{remoteCode:\"XYZ234\"}"));
    }

    @Test public void aQrFromAScannerAppPairsAndAnExpiredSessionReturnsToPairing() throws Exception {
        android.content.pm.ResolveInfo scanner = new android.content.pm.ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.scanner";
        scanner.activityInfo.name = "com.scanner.Scan";
        // Registering an activity for the ZXing scan action gives the app a scanner to start on
        // Escanear QR.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), scanner);
        MainActivity app = remote();
        click(app, "Escanear QR");
        Intent scan = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        String code = server.openDesktop("Lámpara");
        app.onActivityResult(86, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://valrovia.com/remote?code=" + code));
        waitFor(app, "Modo ratón / touchpad");
        // Expiring the session on the server makes the next command fail, which must send the app
        // back to the pairing prompt.
        server.expireDesktop();
        click(app, "Guardar proyecto");
        until("back to pairing", () -> !screen(app).contains("Guardar proyecto") && screen(app).contains("Conectar"));
    }

    @Test public void withoutAScannerAppTheQrIsReadInAppWithJsQr() throws Exception {
        // No scanner activity is registered here, only the camera permission, so the app opens its
        // own page running jsQR.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        MainActivity app = remote();
        click(app, "Escanear QR");
        WebView camera = Shop.all(Shop.dialogs().get(0).getWindow().getDecorView(), WebView.class).get(0);
        assertTrue(shadowOf(camera).getLastLoadDataWithBaseURL().data.contains("function jsQR"));
        Object page = shadowOf(camera).getJavascriptInterface("Scanner");
        String code = server.openDesktop("Estantería");
        // The test holds the Scanner bridge only as an Object, so scanned is called by reflection
        // with the code as if jsQR had read it.
        page.getClass().getMethod("scanned", String.class).invoke(page, code);
        waitFor(app, "Modo ratón / touchpad");
    }
}
