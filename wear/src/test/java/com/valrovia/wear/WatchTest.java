package com.valrovia.wear;

import static com.valrovia.wear.Screens.click;
import static com.valrovia.wear.Screens.screen;
import static com.valrovia.wear.Screens.until;
import static com.valrovia.wear.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import android.widget.Switch;

import com.valrovia.stubs.ShopServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The watch app from WatchActivity, WatchNotifications and the update trial, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private ShopServer server;
    private Application app;

    @Before public void serve() throws Exception {
        server = ShopServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
    }

    /** Starts the watch app, confirms its pairing code as the account holder would, waits for the orders. */
    WatchActivity paired() { return paired(server); }

    static WatchActivity paired(ShopServer server) {
        WatchActivity watch = Robolectric.buildActivity(WatchActivity.class).setup().get();
        waitFor(watch, "Vincular reloj");
        until("a pairing code", () -> code(watch) != null);
        assertTrue(server.confirmWatch(code(watch)));
        waitFor(watch, "Tienda Valrovia");
        return watch;
    }

    private static String code(WatchActivity watch) {
        Matcher code = Pattern.compile("(?m)^[0-9A-F]{6}$").matcher(screen(watch));
        return code.find() ? code.group() : null;
    }

    @Test public void pairingKeepsTheTokenAndARefusedTokenPairsAgain() {
        WatchActivity watch = paired();
        assertTrue(WearRules.token(new Vault(app).get("token")));
        watch.finish();
        WatchActivity again = Robolectric.buildActivity(WatchActivity.class).setup().get();
        waitFor(again, "Tienda Valrovia");
        assertFalse(screen(again).contains("Vincular reloj"));
        server.endSessions();
        WatchActivity refused = Robolectric.buildActivity(WatchActivity.class).setup().get();
        waitFor(refused, "Vincular reloj");
        assertEquals("", new Vault(app).get("token"));
    }

    @Test public void ordersShowTheirDetailAndChangeState() {
        WatchActivity watch = paired();
        waitFor(watch, "V-1001 · Ana García\nEn preparación · 24,90 €");
        click(watch, "V-1001 · Ana García\nEn preparación · 24,90 €");
        waitFor(watch, "1 × Lámpara Luna");
        assertTrue(screen(watch).contains("■ Rojo #ff0000\n■ Azul #0066ff"));
        TextView red = (TextView) Screens.find(watch.getWindow().getDecorView(), "■ Rojo #ff0000");
        assertEquals(Color.WHITE, red.getCurrentTextColor());
        assertEquals(0xffff0000, ((Spanned) red.getText()).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        until("the photo", () -> !screen(watch).contains("Cargando foto…"));
        assertFalse(screen(watch), screen(watch).contains("Foto no disponible"));
        click(watch, "Marcar como enviado");
        waitFor(watch, "Enviado · 24,90 €");
        assertFalse(screen(watch).contains("Marcar como enviado"));
        click(watch, "Marcar como entregado");
        waitFor(watch, "Entregado · 24,90 €");
    }

    @Test public void aStateTheWatchDoesNotAcceptIsNotOffered() throws Exception {
        int id = server.placeOrder("Luis Pérez", 1200);
        WatchActivity watch = paired();
        waitFor(watch, "V-" + id + " · Luis Pérez\nPagado · 12,00 €");
        click(watch, "V-" + id + " · Luis Pérez\nPagado · 12,00 €");
        waitFor(watch, "Marcar como en preparación");
        assertFalse(screen(watch).toLowerCase().contains("cancelado"));
    }

    @Test public void aNewOrderGivesOneNotificationAndAnEndedTokenCancelsTheJob() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WatchActivity watch = paired();
        Switch notices = Screens.find(watch.getWindow().getDecorView(), "Avisos de pedidos nuevos") instanceof Switch
                ? (Switch) Screens.find(watch.getWindow().getDecorView(), "Avisos de pedidos nuevos") : null;
        notices.setChecked(true);
        waitFor(watch, "Avisos activados.");
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(1, jobs.getAllPendingJobs().size());
        NotificationManager notes = app.getSystemService(NotificationManager.class);

        runJob();
        assertEquals("nothing new yet", 0, shadowOf(notes).size());
        int id = server.placeOrder("Luis Pérez", 1200);
        runJob();
        until("the notification", () -> shadowOf(notes).size() == 1);
        watch.onNewIntent(shadowOf(shadowOf(notes).getAllNotifications().get(0).contentIntent).getSavedIntent());
        waitFor(watch, "V-" + id + " · Luis Pérez");
        notes.cancelAll();
        runJob();
        assertEquals("acknowledged, not notified again", 0, shadowOf(notes).size());

        server.endSessions();
        runJob();
        until("the job cancelled", () -> jobs.getAllPendingJobs().isEmpty());
        assertEquals("", new Vault(app).get("notify"));
    }

    private static void runJob() throws Exception {
        WatchNotifications job = Robolectric.setupService(WatchNotifications.class);
        job.onStartJob(null);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("olimpo-wear-notifications")) thread.join(10000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test public void theTrialRunsFromItsReleaseToTheArchiveCheck() {
        WatchActivity watch = paired();
        click(watch, "Prueba de actualización");
        Intent started = shadowOf(watch).getNextStartedActivity();
        assertEquals(WatchUpdateActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // An earlier attempt ended without installing.
        WatchUpdateReceiver.prefs(app).edit().putLong("from", 100002).putString("result", "Intento interrumpido; no se ha completado la instalación.").commit();
        ActivityController<WatchUpdateActivity> controller = Robolectric.buildActivity(WatchUpdateActivity.class, started).setup();
        WatchUpdateActivity trial = controller.get();
        waitFor(trial, "1.0.1 → 1.0.2");
        synchronized (server) {
            // The download waits on the server while the screen goes off and on.
            Screens.click(trial, "Iniciar prueba");
            controller.pause().resume();
            assertFalse(screen(trial).contains("Iniciar prueba"));
        }
        waitFor(trial, "El paquete, versión o firma no corresponde al reloj.");
    }

    @Test public void theInstallersResultReachesTheTrialScreenOnlyWithItsNonce() {
        paired();
        ActivityController<WatchUpdateActivity> controller = Robolectric.buildActivity(WatchUpdateActivity.class).setup();
        WatchUpdateActivity trial = controller.get();
        until("the offer", () -> screen(trial).contains("1.0.1 → 1.0.2"));
        WatchUpdateReceiver.prefs(app).edit().putString("nonce", "n-1").putInt("session", 7).putLong("from", 100002).commit();
        Intent result = new Intent().putExtra("nonce", "n-2").putExtra(PackageInstaller.EXTRA_SESSION_ID, 7)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        new WatchUpdateReceiver().onReceive(app, result);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(screen(trial).contains("Resultado de instalación"));
        new WatchUpdateReceiver().onReceive(app, result.putExtra("nonce", "n-1"));
        waitFor(trial, "Resultado de instalación");
        assertTrue(screen(trial).contains("Instalación completada."));
        assertEquals("", WatchUpdateReceiver.prefs(app).getString("nonce", ""));
    }
}
