/*
 * Runs a one-off self-update trial on a watch. It reads the installed version code, fetches
 * release metadata over HTTPS with the stored token, and downloads the APK into the cache while
 * hashing it. It then checks size, hash, package, version, the required watch feature and signer
 * before streaming the APK into a PackageInstaller session. Network and file work run on one
 * background executor and report back through runOnUiThread, gated by the volatile stopped flag
 * and by busy, which mutes buttons. WatchUpdateReceiver shares state through its preferences, its
 * static pending intent and the static visible reference.
 */
package com.valrovia.wear;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class WatchUpdateActivity extends Activity {
    /**
     * A single thread keeps check and the download from ever running at the same time; onDestroy
     * shuts it down and interrupts it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout column;
    private TextView progress;
    /**
     * Stays null until check accepts the metadata; onResume only redraws the offer once it is set,
     * and start reads size, hash and version code from it.
     */
    private JSONObject release;
    /**
     * Read once in onCreate, sent as a request header, and stored as "from" when a session is
     * created.
     */
    private long installed;
    /**
     * -1 means the current attempt has created no session, so the failure path abandons a session
     * only when the value is 0 or more.
     */
    private int session = -1;
    /**
     * Volatile because the worker reads it to stop its copy loops and to skip UI posts after
     * onDestroy.
     */
    private volatile boolean stopped;
    /**
     * Used only on the UI thread; while true, every button click is ignored.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps these screens out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Closes at once unless it runs under the expected package on a device that reports the
        // watch feature.
        if (!"com.valrovia.pedidos".equals(getPackageName())
                || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH)) {
            finish();
            return;
        }
        // screen must run first, because line() appends to the column it creates, including in the
        // error branch below.
        screen("Prueba de actualización");
        try {
            installed = current();
        } catch (Exception ignored) {
            line("No se pudo comprobar la versión instalada.");
            return;
        }
        // Version code 100003 goes straight to the summary, and any code other than 100002 stops
        // with a message. Only 100002, which the messages call 1.0.1, goes on to check().
        if (installed == 100003L) {
            completed();
            return;
        }
        if (installed != 100002L) {
            line("Esta prueba requiere primero la APK 1.0.1.");
            return;
        }
        line("Instalada: 1.0.1. Buscando la versión de prueba…");
        check();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this instance for the receiver while it is in the foreground; the weak
        // reference keeps the static field from holding the activity alive.
        WatchUpdateReceiver.visible = new WeakReference<>(this);
        SharedPreferences values = WatchUpdateReceiver.prefs(this);
        // When returning with metadata loaded, a session made by this attempt and prefs holding an
        // attempt from 100002 with an empty nonce and a stored result, the state the failure path
        // leaves behind, it re-enables buttons and redraws the offer with that result. A download
        // still running has made no session, so it keeps its screen.
        if (release != null && session >= 0 && values.getLong("from", 0) == 100002L
                && values.getString("nonce", "").isEmpty()
                && !values.getString("result", "").isEmpty()) {
            busy = false;
            offer();
        }
    }

    @Override
    protected void onPause() {
        // Clears the reference only if it still points here, so a newer instance's registration
        // survives.
        if (WatchUpdateReceiver.visible.get() == this) WatchUpdateReceiver.visible.clear();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopped = true;
        worker.shutdownNow();
        if (WatchUpdateReceiver.visible.get() == this) WatchUpdateReceiver.visible.clear();
        super.onDestroy();
    }

    private void check() {
        // Set before posting so no button acts until offer or fail resets it on the UI thread.
        busy = true;
        worker.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = connect("metadata", new Vault(this).get("token"));
                int status = connection.getResponseCode();
                if (status != HttpsURLConnection.HTTP_OK) {
                    // A 401 gets a re-link message, and any other non-200 status is put into the
                    // text that fail shows.
                    throw new IOException(status == HttpsURLConnection.HTTP_UNAUTHORIZED
                            ? "La sesión ha caducado. Vuelve a vincular desde la app."
                            : "No se pudo consultar la actualización (" + status + ").");
                }
                String type = connection.getContentType();
                // startsWith accepts a type with parameters such as a charset suffix.
                if (type == null || !type.startsWith("application/json")) {
                    throw new IOException("Respuesta de actualización no válida.");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[2048];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // The size test runs before writing, so the body never grows past 16 KiB.
                        // For example, 15000 bytes held plus 2048 read gives 17048, which is over
                        // 16384 and aborts.
                        if (bytes.size() + read > 16 * 1024) {
                            throw new IOException("Metadatos demasiado grandes.");
                        }
                        bytes.write(buffer, 0, read);
                    }
                }
                // getString and getLong throw when a key is missing, which lands in the catch and
                // reaches the user through fail.
                JSONObject data = new JSONObject(bytes.toString("UTF-8"));
                if (!data.optBoolean("ok") || !WatchUpdateRules.metadata(data.getString("package"),
                        installed, data.getLong("version_code"), data.getString("version_name"),
                        data.getLong("size_bytes"), data.getString("sha256"))) {
                    throw new IOException("La versión recibida no pertenece a esta prueba.");
                }
                // Assigned on the worker before the UI post that shows the offer.
                release = data;
                runOnUiThread(() -> {
                    if (!stopped) {
                        busy = false;
                        offer();
                    }
                });
            } catch (Exception error) {
                // fail posts to the UI thread itself, so it can be called from the worker.
                fail(error.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private void offer() {
        screen("1.0.1 → 1.0.2");
        line("Descargará y verificará una APK firmada de nuestra web. No borra tu sesión ni cambia pedidos.");
        line("Intentará instalar sin más pasos. Si el sistema necesita confirmación, te la solicitará. No se desactiva Play Protect.");
        // Shows the result text from an earlier attempt above the buttons.
        String old = WatchUpdateReceiver.prefs(this).getString("result", "");
        if (!old.isEmpty()) line(old);
        // Offered only while the receiver holds a system confirmation intent.
        if (WatchUpdateReceiver.pending != null) button("Confirmar instalación", this::confirmInstall);
        button("Iniciar prueba", this::start);
        button("Volver", this::finish);
    }

    private void start() {
        // Without the install-request grant it shows the settings route instead of downloading;
        // tapping "Iniciar prueba" again repeats this test.
        if (!getPackageManager().canRequestPackageInstalls()) {
            screen("Permiso del sistema");
            line("El reloj no permite a esta app solicitar instalaciones. Puedes revisar el permiso oficial; si no existe en tu Wear OS, la prueba no podrá continuar.");
            button("Revisar permiso", () -> {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception error) {
                    line("Este reloj no ofrece esa pantalla. No se ha instalado nada.");
                }
            });
            button("Ya lo he revisado", this::offer);
            button("Cancelar", this::finish);
            return;
        }
        busy = true;
        session = -1;
        screen("Descargando y verificando");
        progress.setText("0 %");
        worker.execute(() -> {
            // A fixed name, opened with append false, so each attempt overwrites the last
            // download; the catch deletes it on failure.
            File apk = new File(getCacheDir(), "wear-trial.apk");
            HttpsURLConnection connection = null;
            try {
                long expected = release.getLong("size_bytes");
                String expectedHash = release.getString("sha256");
                // Needs three times the published size free. A 20 MB APK needs 60 MB usable in the
                // cache directory.
                if (getCacheDir().getUsableSpace() < expected * 3) {
                    throw new IOException("Falta espacio libre en el reloj.");
                }
                connection = connect("download", new Vault(this).get("token"));
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                int reported = -1;
                int status = connection.getResponseCode();
                if (status != HttpsURLConnection.HTTP_OK) {
                    throw new IOException(status == HttpsURLConnection.HTTP_UNAUTHORIZED
                            ? "La sesión ha caducado. Vuelve a vincular."
                            : "No se pudo descargar (" + status + "). No se siguen redirecciones.");
                }
                // Exact equality, unlike the metadata check, so a content type carrying parameters
                // is rejected.
                if (!"application/vnd.android.package-archive".equals(connection.getContentType())) {
                    throw new IOException("La respuesta no es una APK.");
                }
                // Must equal the published size; a missing header yields -1 and also fails.
                if (connection.getContentLengthLong() != expected) {
                    throw new IOException("El tamaño publicado ha cambiado.");
                }
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(apk, false)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked on every chunk so that destroying the activity ends the download
                        // promptly.
                        if (stopped) throw new IOException("Prueba interrumpida.");
                        total += read;
                        // Aborts as soon as the byte count passes the published size, before that
                        // chunk is written or hashed.
                        if (total > expected) throw new IOException("Descarga fuera de tamaño.");
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        // With expected 2,000,000 and total 65,536 this gives 3. Posting only when
                        // the value changes limits UI updates to about 101.
                        int percent = (int) ((total * 100) / expected);
                        if (percent != reported) {
                            final int value = percent;
                            reported = percent;
                            runOnUiThread(() -> { if (!stopped) progress.setText(value + " %"); });
                        }
                    }
                }
                // Releases the connection before the slower verification; the finally block calls
                // disconnect again.
                connection.disconnect();
                // Compares the published size with the bytes received and the published hash with
                // the lowercase hex SHA-256 of those bytes.
                if (!WatchUpdateRules.artifact(expected, total, expectedHash, hex(digest.digest()))) {
                    throw new IOException("La integridad de la APK no coincide.");
                }
                PackageManager manager = getPackageManager();
                // Parses the downloaded archive to read its signing certificates and declared
                // hardware features.
                PackageInfo candidate = manager.getPackageArchiveInfo(apk.getAbsolutePath(),
                        PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_CONFIGURATIONS);
                PackageInfo existing = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // True only if the APK lists android.hardware.type.watch with the required flag
                // set.
                boolean watch = candidate != null && candidate.reqFeatures != null
                        && java.util.Arrays.stream(candidate.reqFeatures).anyMatch(feature -> "android.hardware.type.watch".equals(feature.name)
                        && (feature.flags & FeatureInfo.FLAG_REQUIRED) != 0);
                // An unparsable archive gives null and is rejected first. The rules then receive
                // the APK's package and version, the published version, the watch flag, and the
                // signer digests of the new and installed packages.
                if (candidate == null || !WatchUpdateRules.archive(candidate.packageName,
                        candidate.getLongVersionCode(), release.getLong("version_code"), watch,
                        signer(candidate), signer(existing))) {
                    throw new IOException("El paquete, versión o firma no corresponde al reloj.");
                }
                // Last stop check before an install session is created.
                if (stopped) throw new IOException("Prueba interrumpida.");
                commit(apk, total);
            } catch (Exception error) {
                // On any failure the cached APK is removed. A session created here is abandoned
                // and prefs are reset to session -1, no nonce and an interrupted message, written
                // with commit() before fail shows anything.
                apk.delete();
                if (session >= 0) {
                    try {
                        getPackageManager().getPackageInstaller().abandonSession(session);
                    } catch (Exception ignored) {}
                    WatchUpdateReceiver.prefs(this).edit().remove("nonce").putInt("session", -1)
                            .putString("result", "Intento interrumpido; no se ha completado la instalación.").commit();
                }
                fail(error.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Abandons any session id left in prefs and creates a full-install session for this package.
     * It saves the session, a fresh nonce, the starting version, confirmation false and a result
     * text, then copies the verified APK in as base.apk. It commits with a broadcast to
     * WatchUpdateReceiver carrying the nonce. size must be the verified byte count.
     */
    private void commit(File apk, long size) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        int old = WatchUpdateReceiver.prefs(this).getInt("session", -1);
        if (old >= 0) {
            try { installer.abandonSession(old); } catch (Exception ignored) {}
        }
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(getPackageName());
        parameters.setSize(size);
        // From API 31 it asks the system not to require user action; the system can still ask, and
        // the result is then delivered to the receiver.
        if (Build.VERSION.SDK_INT >= 31) {
            parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        session = installer.createSession(parameters);
        // The same random value goes into prefs and into the callback intent's extra.
        String nonce = UUID.randomUUID().toString();
        // commit() rather than apply() puts the state on disk before the session receives data; a
        // false return aborts the attempt.
        if (!WatchUpdateReceiver.prefs(this).edit().putInt("session", session)
                .putString("nonce", nonce).putLong("from", installed)
                .putBoolean("confirmation", false)
                .putString("result", "Instalación solicitada.").commit()) {
            throw new IOException("No se pudo guardar el estado de la prueba.");
        }
        // Drops any earlier confirmation intent so no screen offers a stale one.
        WatchUpdateReceiver.pending = null;
        try (PackageInstaller.Session active = installer.openSession(session)) {
            // Streams must be closed before the session is committed.
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = active.openWrite("base.apk", 0, size)) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (stopped) throw new IOException("Prueba interrumpida.");
                    output.write(buffer, 0, read);
                }
                // Flushes the written bytes to the session before the streams close.
                active.fsync(output);
            }
            Intent intent = new Intent(this, WatchUpdateReceiver.class)
                    .setAction(getPackageName() + ".WEAR_UPDATE_RESULT")
                    .putExtra("nonce", nonce);
            // From API 31 the PendingIntent must be mutable so the installer can add its status
            // extras. Using the session id as request code gives each session its own
            // PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent callback = PendingIntent.getBroadcast(this, session, intent, flags);
            runOnUiThread(() -> { if (!stopped) progress.setText("APK verificada. Esperando al instalador…"); });
            active.commit(callback.getIntentSender());
        }
    }

    /**
     * Reached from outside the class; stopped is checked again on the UI thread because it can
     * change between post and run. A confirmation button appears only for
     * STATUS_PENDING_USER_ACTION with an intent still held.
     */
    void installerResult(int status, String message) {
        if (stopped) return;
        runOnUiThread(() -> {
            if (stopped) return;
            busy = false;
            screen("Resultado de instalación");
            line(message);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && WatchUpdateReceiver.pending != null) {
                button("Confirmar instalación", this::confirmInstall);
            }
            button("Volver a Pedidos", this::finish);
        });
    }

    private void confirmInstall() {
        // Read once from the static field, so a later clear by the receiver does not affect this
        // launch.
        Intent confirmation = WatchUpdateReceiver.pending;
        if (confirmation == null) {
            line("La confirmación ya no está disponible. Vuelve a iniciar la prueba.");
            return;
        }
        try {
            startActivity(confirmation);
        } catch (Exception error) {
            // Reached when no activity handles the intent; nothing has been installed at that
            // point.
            line("Wear OS no ofrece el instalador necesario. La versión anterior sigue disponible.");
        }
    }

    /**
     * Builds the summary for the already-updated app. A "from" of 100002 in prefs means this watch
     * ran the trial, the confirmation flag tells whether the system asked, and the token check
     * shows whether the session survived.
     */
    private void completed() {
        screen("Actualización verificada");
        line("Instalada: 1.0.2");
        boolean userConfirmed = WatchUpdateReceiver.prefs(this).getBoolean("confirmation", false);
        line(WatchUpdateReceiver.prefs(this).getLong("from", 0)
                == 100002L
                ? (userConfirmed ? "El reloj solicitó confirmación del sistema."
                : "No se registró una solicitud de confirmación del sistema.")
                : "Esta versión ya está instalada; no hay un resultado previo de la prueba en este reloj.");
        line(WearRules.token(new Vault(this).get("token"))
                ? "La sesión cifrada sigue guardada. Vuelve a Pedidos para comprobar el acceso al servidor."
                : "No hay sesión guardada. Vincula la app para continuar.");
        button("Volver a Pedidos", this::finish);
    }

    private HttpsURLConnection connect(String action, String token) throws Exception {
        // The token is validated before any connection is opened; the caller's catch shows this
        // message.
        if (!WearRules.token(token)) {
            throw new IOException("Vincula primero Olimpo Pedidos. La prueba no usa la contraseña.");
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://store.example/api/wear/update-trial.php?action=" + action).openConnection();
        // With redirects off, a 3xx comes back as a non-200 status and is rejected by the callers.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        connection.setRequestProperty("X-Olimpo-Wear-Token", token);
        connection.setRequestProperty("X-Olimpo-Wear-Version", Long.toString(installed));
        return connection;
    }

    private long current() throws Exception {
        return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
    }

    /**
     * Hex SHA-256 of the single signing certificate; gives an empty string when signing info is
     * absent or there is more than one signer.
     */
    private static String signer(PackageInfo info) throws Exception {
        if (info.signingInfo == null) return "";
        Signature[] signers = info.signingInfo.getApkContentsSigners();
        return signers.length == 1 ? hex(MessageDigest.getInstance("SHA-256")
                .digest(signers[0].toByteArray())) : "";
    }

    /**
     * Callable from any thread; an exception without a message gets the generic text.
     */
    private void fail(String message) {
        runOnUiThread(() -> {
            if (stopped) return;
            busy = false;
            screen("Prueba no completada");
            line(message == null ? "No se pudo instalar. La app anterior sigue disponible." : message);
            button("Volver", this::finish);
        });
    }

    /**
     * Replaces the whole content view and resets column and progress, so earlier views and buttons
     * are discarded. Padding comes from the screen width in dp.
     */
    private void screen(String title) {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.BLACK);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int width = getResources().getConfiguration().screenWidthDp;
        column.setPadding(dp(WearRules.sidePadding(width)), dp(WearRules.endPadding(width)),
                dp(WearRules.sidePadding(width)), dp(WearRules.endPadding(width)));
        scroll.addView(column);
        setContentView(scroll);
        line(title);
        progress = new TextView(this);
        progress.setTextColor(0xFF9CCFFF);
        progress.setGravity(Gravity.CENTER);
        column.addView(progress);
    }

    private void line(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(14);
        view.setPadding(0, dp(8), 0, dp(8));
        column.addView(view);
    }

    private void button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        column.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The busy check also covers buttons that are still on screen while the worker runs.
        button.setOnClickListener(view -> { if (!busy) action.run(); });
    }

    private int dp(float value) {
        // At density 2.0, dp(8) returns 16 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xFF stops sign extension, so byte -1 prints as "ff"; Locale.ROOT keeps
        // ASCII digits.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        return result.toString();
    }
}
