/*
 * Registers UpdateFileProvider under its authority, writes a 1234-byte file where the provider
 * reads, and checks through a ContentResolver that the one URI gives size, bytes and package type
 * while every other request is refused. Order matters: the first query runs before the file exists
 * and must return null.
 */
package com.valrovia.tienda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The installer reads the verified update through this provider, and nothing else. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFileProviderTest {
    @Test public void servesOnlyTheVerifiedUpdateReadOnly() throws Exception {
        Robolectric.setupContentProvider(UpdateFileProvider.class, "com.valrovia.tienda.updates");
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        assertNull("no file yet", resolver.query(UpdateFileProvider.URI, null, null, null, null));

        // The provider's file is cache/app-updates/update.apk; its 1234 bytes are what the size
        // column and the full read below must both report.
        File dir = new File(context.getCacheDir(), "app-updates");
        dir.mkdirs();
        try (FileOutputStream output = new FileOutputStream(new File(dir, "update.apk"))) { output.write(new byte[1234]); }
        try (Cursor row = resolver.query(UpdateFileProvider.URI, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(1234, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream input = resolver.openInputStream(UpdateFileProvider.URI)) { assertEquals(1234, input.readAllBytes().length); }
        assertEquals("application/vnd.android.package-archive", resolver.getType(UpdateFileProvider.URI));

        // A path that climbs with .. gets no type, no row and no stream, rather than resolving to
        // the same file.
        Uri other = Uri.parse("content://com.valrovia.tienda.updates/../update.apk");
        assertNull(resolver.getType(other));
        assertNull(resolver.query(other, null, null, null, null));
        // Write mode and delete fail differently: opening for output reports the file as not
        // found, while delete is unsupported.
        try { resolver.openOutputStream(UpdateFileProvider.URI); fail("write mode"); } catch (FileNotFoundException expected) { }
        try { resolver.openInputStream(other); fail("other path"); } catch (FileNotFoundException expected) { }
        try { resolver.delete(UpdateFileProvider.URI, null, null); fail(); } catch (UnsupportedOperationException expected) { }
    }
}
