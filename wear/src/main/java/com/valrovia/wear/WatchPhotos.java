/*
 * Shows a product photo by relative path, first from a 3 MiB memory cache. Otherwise it downloads
 * and downsamples the image on one background thread and posts the result to the main thread. The
 * view's tag holds the requested path, and both threads compare it, so a view that was reused,
 * detached or collected is left untouched.
 */
package com.valrovia.wear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

final class WatchPhotos {
  /**
   * One thread makes downloads run one at a time, in request order.
   */
  private static final ExecutorService WORK =
      Executors.newSingleThreadExecutor();
  private static final Handler MAIN =
      new Handler(Looper.getMainLooper());
  private static final LruCache<String, Bitmap> CACHE =
      new LruCache<String, Bitmap>(3 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) {
          return value.getByteCount();
        }
      };
  static void load(ImageView view, TextView status, String path) {
    view.setTag(path);
    // A reused view drops its earlier photo and shows the caption again until this one is shown.
    view.setImageDrawable(null);
    status.setVisibility(View.VISIBLE);
    status.setText(PhotoRules.path(path) ? "Cargando foto…" : "Sin fotografía");
    // Rejected paths show the no-photo caption and never reach the cache or the network.
    if (!PhotoRules.path(path)) return;
    Bitmap cached = CACHE.get(path);
    if (cached != null) {
      view.setImageBitmap(cached);
      status.setVisibility(View.GONE);
      return;
    }
    // Weak references keep queued tasks from holding views alive.
    final WeakReference<ImageView> imageRef = new WeakReference<>(view);
    final WeakReference<TextView> statusRef = new WeakReference<>(status);
    WORK.execute(() -> {
      ImageView image = imageRef.get();
      // Checked again because the view may have been retagged or detached while the task waited.
      if (image == null || !image.isAttachedToWindow()
          || !path.equals(image.getTag())) return;
      Bitmap bitmap = null;
      HttpsURLConnection connection = null;
      try {
        // The multi-argument URI constructor quotes illegal path characters.
        URL url = new URI("https", "shop.example",
            "/" + path, null).toURL();
        connection = (HttpsURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        // A missing length (-1) passes this check and is caught by the running total below.
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
            || connection.getContentType() == null
            || !connection.getContentType().startsWith("image/")
            || connection.getContentLengthLong() > 8L * 1024 * 1024) {
          throw new IOException();
        }
        byte[] encoded;
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[8192];
          long total = 0;
          for (int read = input.read(buffer); read != -1;
               read = input.read(buffer)) {
            total += read;
            if (total > 8L * 1024 * 1024) throw new IOException();
            output.write(buffer, 0, read);
          }
          encoded = output.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the dimensions; PhotoRules.sample returning 0 rejects the
        // image.
        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
        bounds.inSampleSize = PhotoRules.sample(
            bounds.outWidth, bounds.outHeight);
        if (bounds.inSampleSize == 0) throw new IOException();
        bounds.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel instead of 4.
        bounds.inPreferredConfig = Bitmap.Config.RGB_565;
        bitmap = BitmapFactory.decodeByteArray(
            encoded, 0, encoded.length, bounds);
        if (bitmap != null) CACHE.put(path, bitmap);
      } catch (Exception ignored) {
      } catch (OutOfMemoryError ignored) {
        // Running out of memory empties the cache; any failure leaves bitmap null.
        CACHE.evictAll();
      } finally {
        if (connection != null) connection.disconnect();
      }
      Bitmap loaded = bitmap;
      MAIN.post(() -> {
        ImageView target = imageRef.get();
        TextView captionView = statusRef.get();
        if (target == null || !target.isAttachedToWindow()
            || !path.equals(target.getTag())) return;
        if (loaded != null) {
          target.setImageBitmap(loaded);
          if (captionView != null) captionView.setVisibility(View.GONE);
        } else if (captionView != null) {
          captionView.setText("Foto no disponible");
        }
      });
    });
  }
}
