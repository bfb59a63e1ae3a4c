/*
 * Gives the Robolectric tests a person's way in. Helpers find a view by its exact text or content
 * description, click it or its clickable ancestor, read all visible text of an activity and its
 * dialogs, and wait by idling the main looper until a condition holds. dialogs lists the shown
 * dialogs newest first, and find, click and screen all rely on that order. The class also serves
 * picked files through the Pictures content provider from the cache folder, and makes solid-colour
 * PNG images.
 */
package com.valrovia.tienda;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens as a person would, against the stub server. */
final class Shop {
    private Shop() {}

    /** Runs the main looper until the condition holds, letting the network threads work. */
    static void until(String what, BooleanSupplier condition) { until(what, condition, null); }

    /**
     * Up to 400 rounds of idling followed by a 25 ms sleep, about ten seconds of sleeping in all;
     * an interrupt ends the wait early as a failure, and the optional supplier adds what was on
     * screen to the message.
     */
    static void until(String what, BooleanSupplier condition, java.util.function.Supplier<String> shown) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException stop) { break; }
        }
        fail("Never happened: " + what + (shown == null ? "" : " in\n" + shown.get()));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        else if (view.getContentDescription() != null) out.add(view.getContentDescription().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The dialogs on show, newest first. */
    static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        // Inserting at the front reverses the shown order so the newest comes first, and dismissed
        // dialogs are left out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) shown.add(0, dialog);
        return shown;
    }

    /** Closes every dialog on show, as when the activity that showed them is gone. */
    static void closeDialogs() {
        for (Dialog dialog : dialogs()) dialog.dismiss();
        // Idling runs whatever the dismissals posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the activity and its dialogs show. */
    static String screen(Activity activity) {
        String shown = String.join("\n", texts(activity.getWindow().getDecorView()));
        for (Dialog dialog : dialogs()) shown += "\n" + String.join("\n", texts(dialog.getWindow().getDecorView()));
        return shown;
    }

    static void waitFor(Activity activity, String text) {
        until(text, () -> screen(activity).contains(text), () -> screen(activity));
    }

    /** Finds the view showing this text, in the newest dialog first, then in the activity. */
    static View find(Activity activity, String text) {
        View found = null;
        for (Dialog dialog : dialogs()) if (found == null) found = find(dialog.getWindow().getDecorView(), text);
        if (found == null) found = find(activity.getWindow().getDecorView(), text);
        assertNotNull("No view shows " + text + " in\n" + screen(activity), found);
        return found;
    }

    /**
     * Depth first over visible views only, with an exact whole-text match; the first hit in child
     * order wins.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (!(view instanceof TextView) && view.getContentDescription() != null && view.getContentDescription().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void click(Activity activity, String text) {
        Dialog dialog = dialogs().isEmpty() ? null : dialogs().get(0);
        // The top dialog is searched by adapter item only when no visible view in it shows the
        // text.
        if (dialog != null && find(dialog.getWindow().getDecorView(), text) == null)
            // A list item not laid out yet: picked through its adapter.
            for (android.widget.AdapterView<?> list : all(dialog.getWindow().getDecorView(), android.widget.AdapterView.class))
                for (int i = 0; i < list.getCount(); i++)
                    if (String.valueOf(list.getItemAtPosition(i)).equals(text)) {
                        list.performItemClick(null, i, i);
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
        View view = find(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView)) view = (View) view.getParent();
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else view.performClick();
        // Idles so the click's posted work has run by the time click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Views of a type under a root, in order. */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        // The root itself counts, then its children depth first.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return out;
    }

    /** A picked file, served with its type by the Pictures provider. */
    static Uri file(String name, byte[] bytes) throws Exception {
        // Registers the provider under the authority the returned URI names and writes the bytes
        // into the cache folder, where the provider finds them by the URI's last segment.
        Robolectric.setupContentProvider(Pictures.class, "com.valrovia.tienda.test.pictures");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
        return Uri.parse("content://com.valrovia.tienda.test.pictures/" + name);
    }

    static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One solid colour over the whole bitmap, compressed to PNG bytes.
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Stands for the picker's document provider: files of the cache folder, typed by name. */
    public static final class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        private File file(Uri uri) { return new File(getContext().getCacheDir(), uri.getLastPathSegment()); }
        @Override public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            // The type comes from the name's ending only; anything but .png or .jpg is served as a
            // byte stream.
            return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            // One row with the name and the file's current length in bytes.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length()});
            return cursor;
        }
        /**
         * Writes are not supported: no row is added, deleted or updated.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
