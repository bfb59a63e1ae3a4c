/*
 * Drives MainActivity through Shop's helpers against a ShopServer stub started fresh for each
 * test. It checks the cart's lines and totals, the navigation bar's layout, sign-in during
 * checkout, the refusals made before any order request, and the payment link handed to a browser.
 * The helpers lampInCart and checkout build on each other: one adds a product through
 * CatalogueTest.product and opens the cart, and the other then signs in from the checkout prompt,
 * so each test starts from the screen it needs. Order counts are read back from the stub's orders
 * list.
 */
package com.valrovia.tienda;

import static com.valrovia.tienda.Shop.click;
import static com.valrovia.tienda.Shop.screen;
import static com.valrovia.tienda.Shop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.valrovia.stubs.ShopServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cart and the checkout to a payment link, from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private ShopServer server;

    /**
     * Each test gets its own stub server and starts with no customer on the shared Api singleton,
     * which is why checkout stops at the sign-in prompt first.
     */
    @Before public void serve() throws Exception {
        server = ShopServer.start();
        Api.INSTANCE.customer = null;
    }

    /** Adds the small lamp to the cart and opens the cart. */
    private static MainActivity lampInCart() {
        MainActivity app = CatalogueTest.product("Decoración", "Lámpara Luna");
        click(app, "Añadir al carrito");
        waitFor(app, "Añadido al carrito.");
        click(app, "Entendido");
        click(app, "Carrito");
        waitFor(app, "Tramitar pedido");
        return app;
    }

    /**
     * Signs in from the prompt that checkout raises for a signed-out customer, and returns once
     * the payment button shows with one small lamp in the cart.
     */
    private static MainActivity checkout() {
        MainActivity app = lampInCart();
        click(app, "Tramitar pedido");
        waitFor(app, "Iniciar sesión");
        AccountTest.type(app, "ana@example.com", "secreto123");
        click(app, "Entrar");
        waitFor(app, "Ir al pago");
        return app;
    }

    @Test public void theCartChangesAsTheServerKeepsIt() {
        MainActivity app = CatalogueTest.product("Decoración", "Maceta geométrica");
        click(app, "Añadir al carrito");
        waitFor(app, "Añadido al carrito.");
        click(app, "Entendido");
        app = lampInCart();
        assertTrue(screen(app), screen(app).contains("Maceta geométrica\n45,00 €"));
        assertTrue(screen(app).contains("Lámpara Luna\n24,90 €\nTamaño: Pequeña\nLuz: Cálida"));
        assertTrue(screen(app).contains("Total: 69,90 €"));
        Shop.all(app.getWindow().getDecorView(), android.widget.Button.class).stream().filter(b -> b.getText().toString().equals("+"))
                .skip(1).findFirst().get().performClick();
        waitFor(app, "Total: 94,80 €");
        assertTrue(screen(app).contains("Lámpara Luna\n49,80 €"));
        // Removing the pot's line leaves the two lamps, so the total becomes 49,80 € and the
        // server's cart count 2.
        click(app, "Quitar");
        waitFor(app, "Total: 49,80 €");
        assertFalse(screen(app).contains("Maceta geométrica"));
        assertEquals(2, Api.INSTANCE.cartCount);
        // The bar: each label centred under its icon, the cart count whole beside its label.
        List<NavIcon> icons = Shop.all(app.getWindow().getDecorView(), NavIcon.class);
        // Each label is the second child of its icon's parent; left plus right is twice the
        // centre, so the first check puts the label's centre on the icon's centre within one
        // pixel.
        View first = ((ViewGroup) icons.get(0).getParent()).getChildAt(1), cart = ((ViewGroup) icons.get(2).getParent()).getChildAt(1);
        assertTrue(first.getLeft() > 0 && Math.abs(first.getLeft() + first.getRight() - 2 * icons.get(0).getLeft() - icons.get(0).getWidth()) <= 1);
        assertTrue(icons.get(2).getTop() > 0 && cart.getBottom() < ((View) cart.getParent()).getHeight() && screen(app).contains("Carrito\n 2"));
    }

    /**
     * Leaving the checkout's sign-in for the home tab and then signing in from the account tab
     * must land on the account greeting, not resume the checkout.
     */
    @Test public void signingInElsewhereAfterLeavingTheSignInOpensTheAccount() {
        MainActivity app = lampInCart();
        click(app, "Tramitar pedido");
        waitFor(app, "Iniciar sesión");
        click(app, "Inicio");
        click(app, "Cuenta");
        AccountTest.type(app, "ana@example.com", "secreto123");
        click(app, "Entrar");
        waitFor(app, "Hola, Ana");
    }

    @Test public void anEmptyCartSaysSo() {
        MainActivity app = CatalogueTest.home();
        click(app, "Carrito");
        waitFor(app, "Tu carrito está vacío.");
        assertFalse(screen(app).contains("Tramitar pedido"));
    }

    @Test public void checkoutReachesThePaymentLink() throws Exception {
        MainActivity app = checkout();
        // After the second spinner moves to its second entry, the first field holds a stored
        // street; the third check box is the acceptance that the refusal test asks for.
        Shop.all(app.getWindow().getDecorView(), Spinner.class).get(1).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        List<EditText> fields = Shop.all(app.getWindow().getDecorView(), EditText.class);
        assertEquals("Calle Mayor 1", fields.get(0).getText().toString());
        Shop.all(app.getWindow().getDecorView(), CheckBox.class).get(2).setChecked(true);
        click(app, "Ir al pago");
        // The order request runs off the main thread, so the browser intent is polled for rather
        // than read right after the click.
        Shop.until("the payment link", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("https://checkout.stripe.com/c/pay/cs_"));
        // The stub holds one order before this checkout, as the refusal test shows, so index 1 is
        // the new one; its total is 2490 + 495 = 2985 cents with the default delivery's shipping.
        JSONObject order = server.orders().getJSONObject(1);
        assertEquals("pending", order.getString("status"));
        assertEquals(2985, order.getLong("total_cents"));
        assertEquals("es", order.getString("customer_language"));
        waitFor(app, "Tu carrito está vacío.");
    }

    @Test public void theTotalsFollowTheDeliveryMethod() {
        MainActivity app = checkout();
        assertTrue(screen(app), screen(app).contains("Productos: 24,90 €\nEnvío: 4,95 €\nTotal: 29,85 €"));
        // The first spinner picks the delivery method; its second entry drops shipping, so the
        // total becomes the products alone.
        Shop.all(app.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        Shop.until("pickup totals", () -> screen(app).contains("Envío: Gratis\nTotal: 24,90 €"));
    }

    @Test public void aMissingAcceptanceOrFieldIsRefusedBeforeAnyRequest() throws Exception {
        MainActivity app = checkout();
        click(app, "Ir al pago");
        assertTrue(screen(app).contains("Acepta la política de privacidad y las condiciones para continuar."));
        Shop.all(app.getWindow().getDecorView(), CheckBox.class).get(2).setChecked(true);
        List<EditText> fields = Shop.all(app.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("Calle Luna 3");
        fields.get(2).setText("28001");
        click(app, "Ir al pago");
        assertTrue(screen(app), screen(app).contains("Completa estos datos: Ciudad, Teléfono"));
        // The pause and idle give any request sent in the background time to reach the stub, so an
        // order count still at 1 shows that none was made.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.orders().length());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void aPaymentLinkOutsideTheCheckoutHostsIsNotOpened() throws Exception {
        // A payment host that only begins with the checkout host's name: the order is still
        // created, making two on the stub, but no browser is opened.
        server.payments("https://checkout.stripe.com.example/pay/");
        MainActivity app = checkout();
        Shop.all(app.getWindow().getDecorView(), Spinner.class).get(1).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Shop.all(app.getWindow().getDecorView(), CheckBox.class).get(2).setChecked(true);
        click(app, "Ir al pago");
        waitFor(app, "El enlace de pago no está disponible. Tu pedido está en Mis pedidos.");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, server.orders().length());
    }
}
