/*
 * Drives MainActivity's account screens under Robolectric against a stub shop server started fresh
 * for each test, finding widgets by their visible text. signIn is the shared path: home, Cuenta,
 * then the sign-in form filled through type. Api.INSTANCE is one object for all tests, so setup
 * clears its customer and tests check it after each step; the I18n language is likewise shared and
 * set back to Spanish by the test that changes it.
 */
package com.valrovia.tienda;

import static com.valrovia.tienda.Shop.click;
import static com.valrovia.tienda.Shop.screen;
import static com.valrovia.tienda.Shop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valrovia.stubs.ShopServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, registration, the kept session, orders, language and sign-out, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ShopServer server;

    @Before public void serve() throws Exception {
        server = ShopServer.start();
        // Clears a customer left by an earlier test so each one starts signed out.
        Api.INSTANCE.customer = null;
    }

    static MainActivity signIn(String email, String password) {
        MainActivity app = CatalogueTest.home();
        click(app, "Cuenta");
        waitFor(app, "Iniciar sesión");
        type(app, email, password);
        click(app, "Entrar");
        return app;
    }

    static void type(MainActivity app, String... values) {
        List<EditText> fields = Shop.all(app.getWindow().getDecorView(), EditText.class);
        // Fills EditTexts in view-tree order, first value into the first field; fields beyond the
        // values keep their text.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    @Test public void signInGreetsTheCustomer() {
        MainActivity app = signIn("ana@example.com", "secreto123");
        waitFor(app, "Hola, Ana");
        assertEquals("Ana", Api.INSTANCE.customer.optString("name"));
    }

    @Test public void aWrongPasswordShowsTheServersAnswer() {
        MainActivity app = signIn("ana@example.com", "otra");
        waitFor(app, "El correo o la contraseña no son correctos.");
        assertNull(Api.INSTANCE.customer);
    }

    @Test public void registrationNeedsTheAcceptanceAndAFreeEmail() {
        MainActivity app = CatalogueTest.home();
        click(app, "Cuenta");
        click(app, "Crear una cuenta");
        // In form order: email, password, its repetition, name, surname and phone.
        type(app, "eva@example.com", "claveSegura1", "claveSegura1", "Eva", "Pérez", "600222333");
        click(app, "Crear cuenta");
        waitFor(app, "Acepta la política de privacidad para crear tu cuenta.");
        click(app, "Entendido");
        assertNull(Api.INSTANCE.customer);
        CheckBox privacy = Shop.all(app.getWindow().getDecorView(), CheckBox.class).get(0);
        privacy.setChecked(true);
        // Only the first field, the email, is rewritten; the rest of the form keeps its values.
        type(app, "ana@example.com");
        click(app, "Crear cuenta");
        waitFor(app, "Ya existe una cuenta con ese correo.");
        click(app, "Entendido");
        type(app, "eva@example.com");
        click(app, "Crear cuenta");
        waitFor(app, "Hola, Eva");
    }

    @Test public void recoverySaysAMessageWasSent() {
        MainActivity app = CatalogueTest.home();
        click(app, "Cuenta");
        // Types an email into the first field of the sign-in form before asking for recovery,
        // without signing in.
        type(app, "nadie@example.com");
        click(app, "¿Has olvidado tu contraseña?");
        waitFor(app, "Si el correo corresponde a una cuenta, te hemos enviado un enlace para restablecer la contraseña.");
    }

    @Test public void theSessionIsKeptAcrossARestart() {
        MainActivity app = signIn("ana@example.com", "secreto123");
        waitFor(app, "Hola, Ana");
        app.finish();
        // A new start: the server's session is gone and the app's memory too; the device token stays.
        server.expire();
        Api.INSTANCE.customer = null;
        MainActivity again = CatalogueTest.home();
        click(again, "Cuenta");
        // Reaching the greeting with no typing shows the sign-in was restored on start.
        waitFor(again, "Hola, Ana");
    }

    @Test public void ordersListTheCustomersOrders() {
        MainActivity app = signIn("ana@example.com", "secreto123");
        waitFor(app, "Hola, Ana");
        click(app, "Mis pedidos");
        waitFor(app, "Pedido V-1001 · 2026-11-30");
        // screen() puts status and total on consecutive lines, so this ties the total to the
        // order's status.
        assertTrue(screen(app).contains("En preparación\n24,90 €"));
        click(app, "Pedido V-1001 · 2026-11-30");
        waitFor(app, "1 × Lámpara Luna · 24,90 €");
    }

    @Test public void theLanguageChangesTheScreensAndArabicIsRightToLeft() {
        MainActivity app = signIn("ana@example.com", "secreto123");
        waitFor(app, "Hola, Ana");
        click(app, "Idioma");
        click(app, "English");
        waitFor(app, "My orders");
        assertTrue(screen(app).contains("Hello, Ana"));
        assertTrue(screen(app).contains("Cart"));
        click(app, "Language");
        click(app, "العربية");
        waitFor(app, "طلباتي");
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.getWindow().getDecorView().getLayoutDirection());
        // Resets the shared language so later tests find their Spanish labels.
        I18n.select("es");
    }

    @Test public void signOutForgetsTheCustomer() {
        MainActivity app = signIn("ana@example.com", "secreto123");
        waitFor(app, "Hola, Ana");
        click(app, "Cerrar sesión");
        waitFor(app, "Regalos con significado");
        assertNull(Api.INSTANCE.customer);
        click(app, "Cuenta");
        waitFor(app, "Iniciar sesión");
    }

    @Test public void aSessionThatEndsLeavesTheCustomerSignedOut() {
        MainActivity app = signIn("ana@example.com", "secreto123");
        waitFor(app, "Hola, Ana");
        // Ends the server's sessions while the app still holds Ana; the orders request that
        // follows is refused and the app drops its customer.
        server.endSessions();
        click(app, "Mis pedidos");
        waitFor(app, "Inicia sesión para continuar.");
        assertNull(Api.INSTANCE.customer);
        click(app, "Cuenta");
        waitFor(app, "Iniciar sesión");
        assertFalse(screen(app).contains("Hola, Ana"));
    }
}
