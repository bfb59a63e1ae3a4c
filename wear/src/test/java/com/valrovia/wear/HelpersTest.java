package com.valrovia.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrovia.stubs.ShopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The watch's photo rules through WatchPhotos, and its vault through the update trial. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private static final String TOKEN = "ab".repeat(32);

    @Test public void photosRequestOnlyRelativePathsAndSubsampleForTheScreen() throws Exception {
        ShopServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ImageView image = new ImageView(app);
        TextView status = new TextView(app);
        android.widget.LinearLayout column = new android.widget.LinearLayout(app);
        column.addView(image);
        column.addView(status);
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(column);
        WatchPhotos.load(image, status, "img/lampara-1.png");
        Screens.until("the photo", () -> status.getVisibility() == View.GONE);
        // The same view, reused for a path that is refused, drops the earlier photo and says so.
        for (String bad : new String[]{"", "../secret.png", "/etc/photo.png", "https://elsewhere/x.png", "a".repeat(513)}) {
            WatchPhotos.load(image, status, bad);
            assertEquals(bad, "Sin fotografía", status.getText().toString());
            assertEquals(View.VISIBLE, status.getVisibility());
            assertNull(image.getDrawable());
        }
        WatchPhotos.load(image, status, "img/taza.png");
        assertEquals("Cargando foto…", status.getText().toString());
        assertEquals(1, PhotoRules.sample(454, 454));
        assertEquals(8, PhotoRules.sample(4000, 3000));
        assertEquals(0, PhotoRules.sample(0, 100));
        assertEquals(0, PhotoRules.sample(100, 9000));
    }

    @Test public void theTrialReadsThePairingTokenFromTheVault() throws Exception {
        ShopServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        assertTrue(trial().contains("Vincula primero Olimpo Pedidos. La prueba no usa la contraseña."));

        Vault vault = new Vault(app);
        vault.put("token", TOKEN);
        assertEquals(TOKEN, new Vault(app).get("token"));
        assertFalse(trial().contains("Vincula primero Olimpo Pedidos. La prueba no usa la contraseña."));

        // A value moved under another name does not open, and counts as absent.
        String sealed = app.getSharedPreferences("wear-vault", 0).getString("value.token", "");
        app.getSharedPreferences("wear-vault", 0).edit().putString("value.notify", sealed).commit();
        assertEquals("", vault.get("notify"));
        assertFalse(app.getSharedPreferences("wear-vault", 0).contains("value.notify"));
        vault.remove("token");
        assertTrue(trial().contains("Vincula primero Olimpo Pedidos. La prueba no usa la contraseña."));

        assertFalse(vault.seen(7));
        vault.seen(7, true);
        assertTrue(new Vault(app).seen(7));
        vault.seen(7, false);
        assertFalse(vault.seen(7));
    }

    private static String trial() throws Exception {
        WatchUpdateActivity screen = Robolectric.buildActivity(WatchUpdateActivity.class).setup().get();
        String text = "";
        for (int i = 0; i < 100 && !text.contains("Prueba no completada"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            text = String.join("\n", Screens.texts(screen.getWindow().getDecorView()));
        }
        return text;
    }
}
