package com.valrovia.wear;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valrovia.stubs.ShopServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The watch app's start command (README), not a test: the stub server in-process, WatchActivity
 * started, its pairing code confirmed through the stub, the orders shown; writes target/pedidos.png
 * and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES-w454dp-h454dp-round-watch")
public class WatchStart {
    @Test public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        WatchActivity watch = WatchTest.paired(ShopServer.start());
        Screens.waitFor(watch, "V-1001");
        View screen = watch.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/pedidos.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("Screenshot: target/pedidos.png\n" + Screens.screen(watch));
    }
}
