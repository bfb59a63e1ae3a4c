/*
 * Blocks the shop until the installed build satisfies the minimum version published by a release
 * endpoint. check fetches and validates the release JSON on a single worker thread, then on the
 * main thread either re-enables Api access and runs the caller's callback or shows a
 * mandatory-update dialog. download streams the APK into the cache while checking size and
 * SHA-256. verifyPackage then compares package name, version and signing certificates with the
 * installed app before install hands the file to the system installer through
 * UpdateFileProvider.URI. Worker results are applied only through posts to the main looper, and
 * close turns every later callback into a no-op.
 */
package com.valrovia.tienda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Obligatory in-app updater that downloads, verifies and installs the APK. */
public final class AppUpdater {
    private static final String MIME = "application/vnd.android.package-archive";

    private final Activity activity;
    /**
     * Worker code reaches views and fields only through this handler, so UI changes happen on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a release check and a download are queued one after the other and never
     * run in parallel; close shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AlertDialog dialog;
    private TextView message;
    private ProgressBar progress;
    /**
     * Last release JSON accepted by check. prompt, download and install read it, and each
     * successful check replaces it.
     */
    private JSONObject release;
    /**
     * Kept so that retry buttons can call check again with the same callback.
     */
    private Runnable allowed;
    /**
     * True while a check or download is in flight, so repeated calls return early; each
     * main-thread result post clears it.
     */
    private boolean working = false;
    /**
     * Set by close; it makes activityAlive false and aborts the download loop between chunks.
     */
    private boolean closed = false;
    /**
     * Set when the user is sent to the unknown-sources settings, so the next check tries to
     * install straight away instead of fetching again.
     */
    private boolean permissionPending = false;
    /**
     * APK that passed the hash and package checks, paired with the sha256 of the release it
     * matched; prompt offers a direct install only while this hash equals the current release's.
     */
    private File verified;
    private String verifiedHash = "";

    public AppUpdater(Activity activity) {
        this.activity = activity;
    }

    public void check(Runnable allowed) {
        // Stored before the early return, so a check already in flight runs the newest callback
        // when it finishes.
        this.allowed = allowed;
        if (working || !activityAlive()) return;
        // Coming back from settings: if the permission is now granted and a verified file exists,
        // install at once; otherwise fall through to a fresh check.
        if (permissionPending) {
            permissionPending = false;
            if (activity.getPackageManager().canRequestPackageInstalls() && verified != null) {
                install();
                return;
            }
        }
        working = true;
        // Access stays off until the release data shows that the installed build needs no update.
        Api.INSTANCE.accessAllowed = false;
        show("Comprobando la app", "Buscando actualizaciones de Tienda Lumen…", null, null, true);
        worker.execute(() -> {
            try {
                JSONObject info = readLatestRelease();
                // A false ok flag, a wrong package name or fields rejected by UpdatePolicy.valid
                // become an IOException. Missing keys also throw from getLong, getString and
                // getInt, so every case ends in the same retry dialog.
                if (!info.optBoolean("ok")
                        || !"com.valrovia.tienda".equals(info.optString("package"))
                        || !UpdatePolicy.valid(
                        info.getLong("version_code"),
                        info.getLong("min_supported_version_code"),
                        info.getString("version_name"),
                        info.getString("apk_url"),
                        info.getString("sha256"),
                        info.getLong("size_bytes"),
                        info.getInt("min_android_sdk"))) {
                    throw new IOException();
                }
                // The installed version code is read on the worker, before switching to the main
                // thread.
                long current = version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
                main.post(() -> {
                    working = false;
                    if (!activityAlive()) return;
                    release = info;
                    // When UpdatePolicy.required reports no update is needed, access is
                    // re-enabled, any dialog is dismissed and the stored callback runs.
                    if (!UpdatePolicy.required(current, info.optLong("min_supported_version_code"))) {
                        Api.INSTANCE.accessAllowed = true;
                        if (dialog != null) { dialog.dismiss(); dialog = null; }
                        this.allowed.run();
                        return;
                    }
                    // If the device is older than the release's minimum SDK, no download is
                    // offered, only the web shop.
                    if (Build.VERSION.SDK_INT < info.optInt("min_android_sdk")) {
                        show("Android no compatible",
                                "Esta actualización necesita una versión de Android más reciente. Puedes utilizar la tienda desde el navegador.",
                                "Abrir la web", () -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://shop.example"))), false);
                        return;
                    }
                    prompt();
                });
            } catch (Exception ignored) {
                // Every failure, including JSON errors, ends here; the retry button restarts check
                // with the same callback.
                main.post(() -> {
                    working = false;
                    if (activityAlive()) {
                        show("No se pudo comprobar la versión",
                                "Comprueba tu conexión e inténtalo de nuevo. Es necesario verificar la versión antes de utilizar la tienda.",
                                "Reintentar", () -> check(this.allowed), false);
                    }
                });
            }
        });
    }

    private void prompt() {
        // Example: if the release has moved to a new sha256 since the last download, ready is
        // false and the APK is fetched again.
        boolean ready = verified != null && verified.isFile()
                && verifiedHash.equalsIgnoreCase(release.optString("sha256"));
        show("Actualización obligatoria",
                "Está disponible la versión " + release.optString("version_name")
                        + ". Actualiza para continuar.\n\n"
                        + release.optString("release_notes", "Mejoras de la tienda.")
                        + "\n\nAndroid te pedirá confirmar la instalación. No desinstales la app.",
                ready ? "Instalar actualización" : "Descargar y actualizar",
                ready ? this::install : this::download,
                false);
    }

    private void download() {
        // Local snapshot, so the worker keeps using this release even if a later check replaces
        // the field.
        JSONObject release = this.release;
        if (working || release == null) return;
        working = true;
        show("Descargando actualización", "Preparando la descarga segura…", null, null, true);
        worker.execute(() -> {
            File dir = null, part = null, apk = null;
            try {
                dir = new File(activity.getCacheDir(), "app-updates");
                // The cache subfolder is created on demand; if mkdirs fails, the download is
                // aborted.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
                // Bytes go to the .part file and are renamed to update.apk only after every check
                // has passed.
                part = new File(dir, "update.part.apk");
                apk = new File(dir, "update.apk");
                HttpURLConnection connection = connection(release.getString("apk_url"));
                long expected = release.getLong("size_bytes");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0;
                try {
                    // Redirects are not followed, so a 3xx answer fails here. Only HTTP 200 with a
                    // content type starting with the APK MIME type is accepted.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                            || connection.getContentType() == null
                            || !connection.getContentType().toLowerCase(Locale.ROOT)
                            .startsWith(MIME)) throw new IOException();
                    long advertised = connection.getContentLengthLong();
                    // getContentLengthLong returns -1 when the length is unknown, so only a
                    // declared length that differs from size_bytes is rejected.
                    if (advertised > 0 && advertised != expected) throw new IOException();
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(part, false)) {
                        byte[] buffer = new byte[32 * 1024];
                        int read, lastPercent = -1;
                        while ((read = input.read(buffer)) != -1) {
                            // close sets closed, and shutdownNow interrupts this thread; either
                            // one stops the download after the current chunk.
                            if (closed || Thread.currentThread().isInterrupted())
                                throw new IOException();
                            downloaded += read;
                            // Checked before hashing and writing, so no byte beyond size_bytes or
                            // MAX_BYTES reaches the file.
                            if (downloaded > expected || downloaded > UpdatePolicy.MAX_BYTES)
                                throw new IOException();
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                            // Example: 3,276,800 of 6,553,600 bytes gives 50. A post is made only
                            // when the whole percent changes, and the check above keeps it at or
                            // below 100.
                            int percent = (int) ((downloaded * 100) / expected);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                main.post(() -> {
                                    if (!activityAlive()) return;
                                    progress.setIndeterminate(false);
                                    progress.setProgress(percent);
                                    message.setText("Descargando actualización: " + percent + " %");
                                });
                            }
                        }
                        // Forces the data to storage before the file is verified and renamed.
                        output.getFD().sync();
                    }
                } finally {
                    connection.disconnect();
                }
                // The full length must match, and the lowercase hex SHA-256 must equal the
                // release's sha256 in either case.
                if (downloaded != expected
                        || !hex(digest.digest()).equalsIgnoreCase(release.getString("sha256")))
                    throw new IOException();
                // Inspects the still-unrenamed .part file as a package archive.
                verifyPackage(part, release.getLong("version_code"));
                // Any older update.apk is removed first so the rename has a free target.
                if (apk.exists() && !apk.delete()) throw new IOException();
                if (!part.renameTo(apk)) throw new IOException();
                File target = apk;
                main.post(() -> {
                    working = false;
                    if (!activityAlive()) return;
                    verified = target;
                    verifiedHash = release.optString("sha256");
                    install();
                });
            } catch (Exception ignored) {
                // Only the .part file is deleted; an earlier update.apk and the verified field
                // stay as they were.
                if (part != null) //noinspection ResultOfMethodCallIgnored
                    part.delete();
                main.post(() -> {
                    working = false;
                    if (activityAlive()) {
                        show("No se pudo preparar la actualización",
                                "La descarga no se ha completado o no supera la verificación de seguridad. Comprueba la conexión y el espacio libre. No se ha instalado ningún archivo.",
                                "Volver a comprobar", () -> check(allowed), false);
                    }
                });
            }
        });
    }

    /**
     * Throws IOException unless the archive parses, its minSdk fits this device, its package name
     * matches, and its version equals the release's version_code and is higher than the installed
     * one. Example: with 41 installed and a release of 42, an archive with code 42 passes but one
     * with code 41 fails. Its signer certificates must also match the installed app's, compared as
     * sets of SHA-256 digests.
     */
    private void verifyPackage(File file, long expectedVersion) throws Exception {
        PackageManager pm = activity.getPackageManager();
        // Android P and later use the signing-certificate flag, older versions the legacy
        // signatures flag; signatures() reads the matching field.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        if (archive == null || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || !activity.getPackageName().equals(archive.packageName)
                || version(archive) != expectedVersion || version(archive) <= version(installed))
            throw new IOException();
        Signature[] downloaded = signatures(archive), current = signatures(installed);
        // Lengths are compared here because the sets below collapse duplicate certificates.
        if (downloaded == null || current == null || downloaded.length == 0
                || downloaded.length != current.length) throw new IOException();
        // Sets make the comparison ignore signer order.
        Set<String> a = new HashSet<>(), b = new HashSet<>();
        for (Signature signature : downloaded) {
            a.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        for (Signature signature : current) {
            b.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        if (!a.equals(b)) throw new IOException();
    }

    private void install() {
        if (!activityAlive() || verified == null || release == null) return;
        // Without permission to install from this app, the user is sent to the system setting.
        // permissionPending lets the next check install directly.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            show("Permitir esta actualización",
                    "Android necesita tu autorización para instalar actualizaciones desde Tienda Lumen. Activa «Permitir desde esta fuente» y vuelve a la app. Si Play Protect o tu dispositivo bloquea la instalación, no desactives sus protecciones.",
                    "Abrir ajustes de Android",
                    () -> {
                        try {
                            permissionPending = true;
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            // If the settings screen cannot be opened, the flag is cleared and the
                            // update prompt shown again.
                            permissionPending = false;
                            prompt();
                        }
                    }, false);
            return;
        }
        try {
            // Shown before the installer starts, so after a cancel the user returns to a retry
            // button.
            show("Confirma la instalación",
                    "Confirma la actualización en la pantalla de Android. Si la cancelas, la tienda seguirá bloqueada hasta actualizar.",
                    "Volver a comprobar", () -> check(allowed), false);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The installer receives a content URI from UpdateFileProvider, not a file path. The
            // read-grant flag together with the ClipData lets it open that URI.
            intent.setDataAndType(UpdateFileProvider.URI, MIME);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("Actualización de Lumen", UpdateFileProvider.URI));
            activity.startActivity(intent);
        } catch (Exception ignored) {
            // If no installer can be started, the fallback opens apk_url outside the app.
            show("Instalación no disponible",
                    "Tu dispositivo no ha permitido abrir el instalador. Puedes descargar la APK desde la web e instalarla con las opciones admitidas por Android.",
                    "Abrir descarga oficial",
                    () -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(release.optString("apk_url")))), false);
        }
    }

    /**
     * Each call replaces the current dialog. The dialog cannot be cancelled, so only its buttons
     * leave it, and every variant includes a close-app button. message and progress are rebuilt
     * each time, so download progress posts update whichever dialog is current.
     */
    private void show(String title, String body, String button, Runnable action, boolean loading) {
        if (!activityAlive()) return;
        if (dialog != null) dialog.dismiss();
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(12), dp(24), dp(12));
        message = new TextView(activity);
        message.setText(body);
        message.setTextSize(16);
        message.setTextColor(Color.rgb(28, 43, 62));
        message.setPadding(0, 0, 0, dp(16));
        box.addView(message);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // -1 is MATCH_PARENT, so the bar spans the full width at 8 dp high.
        box.addView(progress, new LinearLayout.LayoutParams(-1, dp(8)));
        if (button != null) {
            Button primary = new Button(activity);
            primary.setText(button);
            primary.setAllCaps(false);
            box.addView(primary);
            primary.setOnClickListener(v -> action.run());
        }
        Button exit = new Button(activity);
        exit.setText("Cerrar app");
        exit.setAllCaps(false);
        box.addView(exit);
        // close runs before finish so the worker stops and pending posts do nothing.
        exit.setOnClickListener(v -> { close(); activity.finish(); });
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        dialog = I18n.dialog(activity).setTitle(title).setView(scroll)
                .setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Connections use no redirects, no caches, 15 s to connect and 30 s to read. Identity encoding
     * keeps the body uncompressed, so byte counts can be compared with size_bytes and
     * Content-Length.
     */
    private HttpURLConnection connection(String text) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(text).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "LumenTiendaUpdater/" + UpdatePolicy.VERSION_NAME);
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private JSONObject readLatestRelease() throws Exception {
        HttpURLConnection connection = connection("https://shop.example/app-version.php");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentType() == null
                    || !connection.getContentType().toLowerCase(Locale.ROOT)
                    .contains("application/json")) throw new IOException();
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so a body over 32 KiB throws instead of growing the
                    // buffer.
                    if (output.size() + read > 32 * 1024) throw new IOException();
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    private Signature[] signatures(PackageInfo info) {
        // Returns null when signingInfo is missing on Android P and later, and verifyPackage
        // rejects that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
    }

    private static long version(PackageInfo info) {
        // Android P and later give the long version code; older versions give the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff".
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    private boolean activityAlive() {
        // Guards every UI step, because the worker may finish after the activity has closed.
        return !closed && !activity.isDestroyed() && !activity.isFinishing();
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, 24 at density 2.75 gives 66.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public void close() {
        closed = true;
        worker.shutdownNow();
        if (dialog != null) dialog.dismiss();
    }
}
