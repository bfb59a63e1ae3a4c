package com.valrovia.tienda;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valrovia.stubs.ShopServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The phone app's start command (README), not a test: the stub server in-process, MainActivity
 * built and resumed, the update check passed and home shown; writes target/tienda.png and prints
 * the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class TiendaStart {
    @Test public void start() throws Exception {
        ShopServer.start();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shop.waitFor(app, "Regalos con significado");
        View screen = app.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/tienda.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("Screenshot: target/tienda.png\n" + Shop.screen(app));
    }
}
