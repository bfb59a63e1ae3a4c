/*
 * A content provider that serves one file, the downloaded update APK in the cache's app-updates
 * directory, under a single fixed content URI. Every entry point first requires exact equality
 * with that URI, so no other path or file can be reached. openFile gives a read-only descriptor,
 * query reports a display name and size, getType gives the APK MIME type, and all write operations
 * throw.
 */
package com.valrovia.tienda;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Exposes only the cached update APK, read-only, for installation. */
public final class UpdateFileProvider extends ContentProvider {
    /**
     * Callers must pass exactly this URI, since every check compares against it with equals.
     */
    public static final Uri URI = Uri.parse(
            "content://com.valrovia.tienda.updates/release.apk");

    @Override
    public boolean onCreate() {
        // Nothing is set up here; the context and cache directory are resolved on each access.
        return true;
    }

    private File file(Uri uri) throws FileNotFoundException {
        if (!URI.equals(uri)) throw new FileNotFoundException();
        File source = new File(getContext().getCacheDir(),
                "app-updates/update.apk");
        // A missing file or a directory at the path is reported the same way as an unknown URI.
        if (!source.isFile()) throw new FileNotFoundException();
        return source;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" and any other mode are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return URI.equals(uri) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File source = file(uri);
            if (projection == null) {
                // A null projection defaults to the display-name and size columns.
                projection = new String[]{
                        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
                };
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            // Requested columns other than these two are left null, and the size is read from the
            // file at query time.
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                    values[i] = "Sample-Store.apk";
                } else if (OpenableColumns.SIZE.equals(projection[i])) {
                    values[i] = source.length();
                }
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // A missing file or a different URI yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The single file is read-only through this provider, so insert, delete and update all
        // throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
