/*
 * Scans a QR code. Where an installed scanner app handles com.google.zxing.client.android.SCAN it
 * is started for result 86, whose SCAN_RESULT the workspace and the editor already read.
 * Otherwise the scan runs in-app: a WebView shows the camera and runs jsQR (R.raw.jsqr) on its
 * frames, and the decoded text comes back to the callback on the UI thread.
 */
package com.valrovia.tienda;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class NativeQrScanner {
    /**
     * Receives the decoded text on the UI thread, only for the in-app scan.
     */
    interface Result { void scanned(String text); }

    /**
     * Opens the page and a script element; open() inserts the library source between HEAD and
     * SCAN.
     */
    private static final String HEAD = "<!doctype html><meta name=viewport content='width=device-width'>"
            + "<body style='margin:0;background:#000'><video id=v playsinline autoplay muted style='width:100%'></video>"
            + "<canvas id=c hidden></canvas><script>";
    /**
     * Closes the library script and asks for the rear camera; each animation frame copies the
     * video into the hidden canvas and hands its pixels to jsQR. The first text found stops every
     * camera track and ends the loop; a refused or missing camera calls Scanner.failed().
     */
    private static final String SCAN = "</script><script>"
            + "navigator.mediaDevices.getUserMedia({video:{facingMode:'environment'}})"
            + ".then(function(s){v.srcObject=s;requestAnimationFrame(tick);})"
            + ".catch(function(){Scanner.failed();});"
            + "function tick(){if(v.readyState===v.HAVE_ENOUGH_DATA){c.width=v.videoWidth;c.height=v.videoHeight;"
            + "var g=c.getContext('2d');g.drawImage(v,0,0);var d=g.getImageData(0,0,c.width,c.height);"
            + "var r=jsQR(d.data,d.width,d.height);if(r&&r.data){v.srcObject.getTracks().forEach(function(t){t.stop();});"
            + "Scanner.scanned(r.data);return;}}requestAnimationFrame(tick);}</script>";

    private final Activity activity;

    NativeQrScanner(Activity activity) {
        this.activity = activity;
    }

    void open(Result result) {
        Intent app = new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE");
        if (app.resolveActivity(activity.getPackageManager()) != null) {
            // The external app's answer reaches the activity's onActivityResult with request code
            // 86, so result is not called on this path.
            activity.startActivityForResult(app, 86);
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // open() returns after the request without scanning; the message asks the user to
            // press the button again once allowed.
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 86);
            I18n.dialog(activity).setMessage("Permite la cámara y vuelve a pulsar Escanear QR.")
                    .setPositiveButton("Entendido", null).show();
            return;
        }
        String script;
        // The library is read from the raw resource on every open; any read error shows a message
        // and no WebView is made.
        try (InputStream input = activity.getResources().openRawResource(R.raw.jsqr)) {
            script = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception error) {
            I18n.dialog(activity).setMessage("No se pudo abrir el escáner.").setPositiveButton("Entendido", null).show();
            return;
        }
        WebView web = new WebView(activity);
        web.getSettings().setJavaScriptEnabled(true);
        // Lets the muted video autoplay without a tap.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        AlertDialog dialog = I18n.dialog(activity).setTitle("Escanear QR").setView(web)
                .setNegativeButton("Cancelar", null).create();
        // However the dialog closes, by Cancelar, a scan or a failure, the WebView is destroyed.
        dialog.setOnDismissListener(ignored -> web.destroy());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // Only the camera, which the app already holds, is granted to the page.
                activity.runOnUiThread(() -> request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}));
            }
        });
        // Exposed to the page as Scanner, the name SCAN calls; these methods are not called on the
        // UI thread, hence runOnUiThread.
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface public void scanned(String text) {
                activity.runOnUiThread(() -> {
                    // Acting only while the dialog shows, and dismissing before the callback,
                    // means at most one result or failure is handled per dialog.
                    if (!dialog.isShowing()) return;
                    dialog.dismiss();
                    result.scanned(text);
                });
            }

            @JavascriptInterface public void failed() {
                activity.runOnUiThread(() -> {
                    if (!dialog.isShowing()) return;
                    dialog.dismiss();
                    I18n.dialog(activity).setMessage("No se pudo usar la cámara para escanear.").setPositiveButton("Entendido", null).show();
                });
            }
        }, "Scanner");
        // The base URL makes the page run under the API's origin.
        web.loadDataWithBaseURL(Api.ORIGIN + "/", HEAD + script + SCAN, "text/html", "utf-8", null);
        dialog.show();
    }
}
