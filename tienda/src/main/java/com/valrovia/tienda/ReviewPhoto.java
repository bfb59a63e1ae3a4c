/*
 * Turns a picked image into a Base64 JPEG string for a review upload. The content is read fully
 * into memory under a 20 MiB cap, then probed for size and type, decoded with power-of-two
 * subsampling, turned or mirrored to match its EXIF orientation, and re-compressed at falling
 * quality until it fits in 600 KiB. Every failure is a plain Exception whose message is a short
 * code: image, size, format, decode or encode.
 */
package com.valrovia.tienda;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Validates, re-orients and re-encodes review photos as size-bounded Base64 JPEG. */
final class ReviewPhoto {
    static String encode(ContentResolver resolver, Uri uri) throws Exception {
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        try (InputStream input = resolver.openInputStream(uri)) {
            // openInputStream can return null when the provider has no data; that case is reported
            // as an unreadable image.
            if (input == null) throw new Exception("image");
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // The limit is checked before each write, so the buffer never holds more than 20
                // MiB, and a larger file fails with "size" partway through reading.
                if (source.size() + read > 20 * 1024 * 1024) throw new Exception("size");
                source.write(chunk, 0, read);
            }
        }
        byte[] bytes = source.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This bounds-only pass fills in the dimensions and MIME type without allocating pixels,
        // so anything that is not a decodable JPEG or PNG is rejected cheaply.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || !("image/jpeg".equals(bounds.outMimeType) || "image/png".equals(bounds.outMimeType))) {
            throw new Exception("format");
        }
        bounds.inSampleSize = 1;
        // Doubles the sample size until the longer side divided by it is at most 1200. For
        // example, 4000x3000 tries 1, 2 and then 4, and decodes at about 1000x750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1200) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (decoded == null) throw new Exception("decode");
        try {
            // The orientation is read from the original bytes because the decoded bitmap keeps no
            // EXIF data. Files without the tag, PNGs included, count as normal and are left
            // unchanged.
            int orientation = new ExifInterface(new ByteArrayInputStream(bytes))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix transform = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: transform.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: transform.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: transform.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: transform.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: transform.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE: transform.setRotate(90); transform.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: transform.setRotate(-90); transform.postScale(-1, 1); break;
                default: break;
            }
            if (!transform.isIdentity()) {
                Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0,
                        decoded.getWidth(), decoded.getHeight(), transform, true);
                // createBitmap can hand back the same instance when the transform changes nothing,
                // and recycling it then would destroy the bitmap that is still in use.
                if (oriented != decoded) {
                    decoded.recycle();
                    decoded = oriented;
                }
            }
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            // Each attempt starts from an empty buffer. The first quality whose output fits in 600
            // KiB is returned, and if even quality 45 is too large the method fails with "size".
            for (int quality : new int[]{85, 65, 45}) {
                encoded.reset();
                if (!decoded.compress(Bitmap.CompressFormat.JPEG, quality, encoded)) {
                    throw new Exception("encode");
                }
                if (encoded.size() <= 600 * 1024) {
                    return Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP);
                }
            }
            throw new Exception("size");
        } finally {
            // Releases whichever bitmap is current, which is the re-oriented one if it replaced
            // the original, on both success and failure.
            decoded.recycle();
        }
    }
}
