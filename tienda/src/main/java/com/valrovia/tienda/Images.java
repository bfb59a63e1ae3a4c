/*
 * Shows a product image by its path relative to the shop's origin, first from a memory cache,
 * otherwise downloaded and downsampled on one background thread. The view's tag holds the path it
 * asked for, so a view that was reused or cleared in the meantime is never written by a late
 * result.
 */
package com.valrovia.tienda;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Images {
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long MAX_BYTES = 8L * 1024 * 1024;
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    private Images() {}

    static void load(ImageView view, String path) {
        view.setTag(path);
        // The same rule as the seasonal products: a relative path with no scheme, no .. and no
        // leading slash; anything else shows nothing and never reaches the network.
        if (path == null || path.isEmpty() || path.length() > 512 || path.contains(":")
                || path.contains("..") || path.startsWith("/")) { view.setImageDrawable(null); return; }
        Bitmap cached = CACHE.get(path);
        if (cached != null) { view.setImageBitmap(cached); return; }
        view.setImageDrawable(null);
        WORK.execute(() -> {
            if (!path.equals(view.getTag())) return;
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                URI origin = URI.create(Api.ORIGIN);
                connection = (HttpURLConnection) new URI(origin.getScheme(), origin.getHost(), "/" + path, null)
                        .toURL().openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || connection.getContentType() == null
                        || !connection.getContentType().startsWith("image/") || connection.getContentLengthLong() > MAX_BYTES)
                    throw new IOException();
                byte[] encoded;
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                        if (output.size() + read > MAX_BYTES) throw new IOException();
                        output.write(buffer, 0, read);
                    }
                    encoded = output.toByteArray();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
                if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException();
                // Power-of-two subsampling down to at most 1024 pixels on the longer side.
                int sample = 1;
                while (Math.max(options.outWidth, options.outHeight) / sample > 1024) sample *= 2;
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
                bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, options);
                if (bitmap != null) CACHE.put(path, bitmap);
            } catch (Exception ignored) {
            } catch (OutOfMemoryError ignored) {
                CACHE.evictAll();
            } finally {
                if (connection != null) connection.disconnect();
            }
            Bitmap loaded = bitmap;
            MAIN.post(() -> { if (loaded != null && path.equals(view.getTag())) view.setImageBitmap(loaded); });
        });
    }
}
