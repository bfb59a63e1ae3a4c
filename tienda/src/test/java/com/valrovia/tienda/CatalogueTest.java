/*
 * Exercises MainActivity's start-up check, home, category lists and product page under Robolectric
 * against a stub shop server started before each test. start runs the full activity lifecycle,
 * home waits for the home heading, and product walks home, category and product until the reviews
 * section shows; AccountTest reuses home. Tests act by clicking visible text or feeding
 * onActivityResult directly, then read the screen's text, Api.INSTANCE's shared state and the cart
 * lines the server received. Waits go through waitFor and until so background requests can finish
 * before assertions.
 */
package com.valrovia.tienda;

import static com.valrovia.tienda.Shop.click;
import static com.valrovia.tienda.Shop.find;
import static com.valrovia.tienda.Shop.screen;
import static com.valrovia.tienda.Shop.until;
import static com.valrovia.tienda.Shop.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.valrovia.stubs.ShopServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The phone app's start, home, catalogue and product page, from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private ShopServer server;

    @Before public void serve() throws Exception { server = ShopServer.start(); }

    static MainActivity start() {
        // setup() runs create, start, resume and visible in turn.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static MainActivity home() {
        MainActivity app = start();
        waitFor(app, "Regalos con significado");
        return app;
    }

    static MainActivity product(String category, String name) {
        MainActivity app = home();
        click(app, category);
        waitFor(app, name);
        click(app, name);
        // Opiniones is taken as the sign the product page has loaded.
        waitFor(app, "Opiniones");
        return app;
    }

    @Test public void startIsBlockedUntilTheServerAllowsIt() {
        // create() only: the activity exists but has not started or resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity app = controller.get();
        assertFalse(Api.INSTANCE.accessAllowed);
        // Before the server answers, only the checking screen shows and access stays closed.
        assertTrue(screen(app), screen(app).contains("Comprobando la app"));
        assertFalse(screen(app).contains("Categorías"));
        controller.start().resume().visible();
        waitFor(app, "Regalos con significado");
        assertTrue(Api.INSTANCE.accessAllowed);
    }

    @Test public void anUnreachableServerOffersARetry() {
        // With the server down the version check fails and a retry is offered instead of the
        // catalogue.
        server.down(true);
        MainActivity app = start();
        waitFor(app, "No se pudo comprobar la versión");
        assertFalse(screen(app).contains("Categorías"));
        server.down(false);
        click(app, "Reintentar");
        waitFor(app, "Regalos con significado");
    }

    @Test public void aRequiredReleaseOffersItsDownloadAndNothingElse() throws Exception {
        // The server announces 1.20.5 as required, so the app offers only the download and keeps
        // access closed.
        server.announce("1.20.5", 67, true);
        MainActivity app = start();
        waitFor(app, "Actualización obligatoria");
        assertTrue(screen(app).contains("Está disponible la versión 1.20.5. Actualiza para continuar."));
        find(app, "Descargar y actualizar");
        assertFalse(Api.INSTANCE.accessAllowed);
        assertFalse(screen(app).contains("Categorías"));
    }

    @Test public void homeShowsTheCategoriesAndTheChristmasSection() {
        MainActivity app = home();
        String shown = screen(app);
        for (String text : new String[]{"Inicio", "Carrito", "Decoración", "Navidad", "Llaveros", "Edición Navidad", "Bola de Navidad con nombre", "Estrella para el árbol"})
            assertTrue(text, shown.contains(text));
        assertTrue(shown, shown.contains("Desde 6,50"));
        click(app, "Descubrir regalos");
        waitFor(app, "Estrella para el árbol");
        assertTrue(screen(app).contains("12,00 €"));
    }

    @Test public void aCategoryListsItsProductsWithPrices() {
        MainActivity app = home();
        click(app, "Decoración");
        waitFor(app, "Maceta geométrica");
        assertTrue(screen(app).contains("Lámpara Luna\n24,90 €"));
        assertTrue(screen(app).contains("Maceta geométrica\n9,00 €"));
        assertFalse(screen(app).contains("Bola de Navidad"));
    }

    @Test public void thePriceFollowsTheChoicesAndTheQuantity() {
        MainActivity app = product("Decoración", "Lámpara Luna");
        assertTrue(screen(app).contains("24,90 €"));
        // Choosing the second option of the first selector raises the unit price from 24,90 € to
        // 34,90 €.
        Shop.all(app.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        until("the price of the big lamp", () -> screen(app).contains("34,90 €"));
        quantity(app).setText("2");
        // Quantity 2 gives 2 × 34,90 = 69,80 €, shown with its breakdown.
        assertTrue(screen(app), screen(app).contains("69,80 € · 2 × 34,90 €"));
        click(app, "Añadir al carrito");
        waitFor(app, "Añadido al carrito.");
        // cartCount counts units: one line of two lamps gives 2.
        assertEquals(2, Api.INSTANCE.cartCount);
    }

    @Test public void addingToTheCartKeepsTheChoicesAndADesignImage() throws Exception {
        MainActivity app = product("Navidad", "Estrella para el árbol");
        click(app, "Añadir al carrito");
        waitFor(app, "Añadido al carrito.");
        click(app, "Entendido");
        byte[] picture = Shop.png(40, 30);
        // Request code 71 hands the activity a picked design image directly, skipping the picker.
        app.onActivityResult(71, Activity.RESULT_OK, new Intent().setData(Shop.file("diseno.png", picture)));
        waitFor(app, "Imagen elegida");
        click(app, "Añadir al carrito");
        // Each line holds one unit, so the count reaches 2 once the second line is stored.
        until("the second line", () -> Api.INSTANCE.cartCount == 2);
        JSONArray lines = server.carts();
        // 1200 cents is 12,00 €; the first line was added before the image was chosen and carries
        // none, while the second names a stored file with the same bytes.
        assertEquals(1200, lines.getJSONObject(0).getLong("line_cents"));
        assertFalse(lines.getJSONObject(0).has("design_image"));
        assertArrayEquals(picture, server.file(lines.getJSONObject(1).getString("design_image")));
    }

    @Test public void perUnitFieldsFollowTheQuantityAndColoursAreChecked() throws Exception {
        MainActivity app = product("Navidad", "Bola de Navidad con nombre");
        // A minimum of 2 units shows two unit-name fields and not a third.
        assertTrue(screen(app).contains("Mínimo por pedido: 2 unidades"));
        assertTrue(screen(app).contains("Nombre de la unidad 2"));
        assertFalse(screen(app).contains("Nombre de la unidad 3"));
        quantity(app).setText("3");
        waitFor(app, "Color 3");
        java.util.List<EditText> fields = Shop.all(app.getWindow().getDecorView(), EditText.class);
        String[] values = {"Ana", "Luis", "Eva", "#ff0000", "#00ff00", "#12"};
        // Field 0 is the quantity; fields 1-3 take the unit names and 4-6 the colours, where #12
        // is too short for #RRGGBB.
        for (int i = 0; i < values.length; i++) fields.get(i + 1).setText(values[i]);
        click(app, "Añadir al carrito");
        waitFor(app, "Revisa el color de la unidad 3: usa el formato #RRGGBB.");
        // The bad colour stops the line before anything reaches the server.
        assertEquals(0, server.carts().length());
        click(app, "Entendido");
        fields.get(6).setText("#0000FF");
        click(app, "Añadir al carrito");
        waitFor(app, "Añadido al carrito.");
        JSONObject line = server.carts().getJSONObject(0);
        assertEquals("[\"Ana\",\"Luis\",\"Eva\"]", line.getJSONArray("unit_names").toString());
        // Three units at 6,50 € are 1950 cents, and the names are sent in unit order.
        assertEquals(1950, line.getLong("line_cents"));
    }

    @Test public void aQuantityBelowTheMinimumIsRefusedBeforeAnyRequest() throws Exception {
        MainActivity app = product("Decoración", "Maceta geométrica");
        // A minimum of 5 makes 5 × 9,00 = 45,00 € the starting total.
        assertTrue(screen(app).contains("45,00 € · 5 × 9,00 €"));
        quantity(app).setText("3");
        assertTrue(screen(app).contains("La cantidad mínima para este producto es 5 unidades."));
        quantity(app).setText("1000");
        // 999 is the upper bound per order; both messages appear inline, before any tap.
        assertTrue(screen(app).contains("La cantidad máxima por pedido es 999 unidades."));
        click(app, "Añadir al carrito");
        // Idle, wait 200 ms, idle again: time for any background request to reach the server and
        // its reply to be handled, so the empty cart means nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.carts().length());
        assertEquals(0, Api.INSTANCE.cartCount);
    }

    @Test public void photosOpenInTheViewer() {
        MainActivity app = product("Decoración", "Lámpara Luna");
        assertTrue(screen(app).contains("Desliza para ver las 3 fotos →"));
        Shop.all(app.getWindow().getDecorView(), android.widget.ImageView.class).stream()
                .filter(view -> "Fotografía del producto".contentEquals(view.getContentDescription())).skip(1).findFirst().get().performClick();
        waitFor(app, "2 / 3");
        click(app, "Siguiente");
        waitFor(app, "3 / 3");
    }

    @Test public void the3dPreviewShowsBothModelFormats() {
        MainActivity app = product("Decoración", "Lámpara Luna");
        click(app, "Ver en 3D");
        waitFor(app, "Arrastra para girar · pellizca para ampliar");
        click(app, "Cerrar");
        app = product("Navidad", "Estrella para el árbol");
        click(app, "Ver en 3D");
        // The star offers a choice of models first; Base is picked before the viewer opens.
        waitFor(app, "Modelo 3D");
        click(app, "Base");
        waitFor(app, "Arrastra para girar · pellizca para ampliar");
    }

    @Test public void theArButtonOpensTheArScreenForTheModel() throws Exception {
        MainActivity app = product("Decoración", "Lámpara Luna");
        click(app, "Ver en tu espacio (realidad aumentada)");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductArActivity.class.getName(), started.getComponent().getClassName());
        // The intent carries the product id and the model id: the lamp is product 1 with model 11.
        assertEquals(1, started.getIntExtra("product", 0));
        assertEquals(11, started.getIntExtra("model", 0));
        // Granting the camera before building the activity keeps the permission and error messages
        // off the screen.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ProductArActivity ar = Robolectric.buildActivity(ProductArActivity.class, started).setup().get();
        until("the AR screen", () -> screen(ar).contains("Girar"));
        assertFalse(screen(ar).contains("No se pudo"));
        assertFalse(screen(ar).contains("Permite la cámara"));
        // The 90 mm lamp stands upright: its height is on the scene's up axis (Y), in metres.
        Object view = Shop.all(ar.getWindow().getDecorView(), android.opengl.GLSurfaceView.class).get(0);
        // Reads the view's private mesh field by reflection and waits until it is set.
        java.lang.reflect.Field field = view.getClass().getDeclaredField("mesh");
        field.setAccessible(true);
        until("the model", () -> { try { return field.get(view) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        java.nio.FloatBuffer mesh = (java.nio.FloatBuffer) field.get(view);
        float top = 0;
        // Takes every sixth float from index 1, the Y of each vertex in a six-float stride; the
        // highest is the lamp's top.
        for (int i = 1; i < mesh.capacity(); i += 6) top = Math.max(top, mesh.get(i));
        // 0.090 m is the lamp's 90 mm height, within 0.1 mm.
        assertEquals(0.090f, top, 1e-4f);
    }

    @Test public void aReviewWithAPhotoIsPublished() throws Exception {
        MainActivity app = product("Decoración", "Lámpara Luna");
        assertTrue(screen(app).contains("Preciosa y muy bien acabada."));
        java.util.List<EditText> fields = Shop.all(app.getWindow().getDecorView(), EditText.class);
        // Field 0 is the quantity; 1 and 2 are the review's name and text.
        fields.get(1).setText("Lucía");
        fields.get(2).setText("Me encanta la luz que da.");
        // Request code 72 hands in the review photo, a 300 × 200 PNG.
        app.onActivityResult(72, Activity.RESULT_OK, new Intent().setData(Shop.file("foto.png", Shop.png(300, 200))));
        waitFor(app, "Foto elegida");
        click(app, "Publicar opinión");
        waitFor(app, "Gracias por tu opinión.");
        click(app, "Entendido");
        waitFor(app, "Me encanta la luz que da.");
        assertTrue(screen(app).contains("Foto de la opinión de Lucía"));
    }

    @Test public void aFileThatIsNotAPhotoIsRefused() throws Exception {
        MainActivity app = product("Decoración", "Lámpara Luna");
        Uri text = Shop.file("nota.png", "no soy una foto".getBytes());
        // The name ends in .png but the bytes are text; the refusal comes when publishing.
        app.onActivityResult(72, Activity.RESULT_OK, new Intent().setData(text));
        click(app, "Publicar opinión");
        waitFor(app, "El archivo elegido no es una foto JPEG o PNG.");
    }

    private static EditText quantity(MainActivity app) {
        // The quantity is the first EditText on the product page.
        return Shop.all(app.getWindow().getDecorView(), EditText.class).get(0);
    }
}
