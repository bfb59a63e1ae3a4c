/*
 * Shows a full-screen dialog that hosts a web-based 3D editor in a WebView and mirrors the page's
 * menus as native Android panels. The page is fetched through Api and loaded with its own URL as
 * base. Then window.OlimpoNativeUI.poll() is called every 600 ms, and each JSON reply goes to
 * result, which updates the ready and dirty flags and the status line and builds or refreshes the
 * bottom sheet. Taps in the sheet and toolbars become OlimpoNativeUI.command calls carrying the
 * current field values, and their replies feed result the same way. Files cross over through
 * activity results passed to fileResult: imports are held in memory and served once at a private
 * path, and exports arrive as base64 chunks through OlimpoFiles before being copied to a chosen
 * document. A generation counter, bumped by load and by close, drops callbacks that belong to a
 * page or dialog that is gone.
 */
package com.valrovia.tienda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class CanvasEditor {
    /**
     * Callback for evaluate; it receives the parsed object, or null when the page returned
     * nothing, a non-object or unparsable text.
     */
    private interface Received { void got(JSONObject result); }
    /**
     * Invoked with a project id (possibly empty) when the page navigates to /formulario.php; the
     * editor closes itself first.
     */
    interface Request { void open(String project); }

    private final Activity activity;
    private final Dialog dialog;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinearLayout root;
    private final WebView web;
    private final TextView status;
    private final ScrollView sheet;
    private final LinearLayout panel;
    private final LinearLayout fields;
    private final TextView toolStatus;
    private final LinearLayout loadingScreen;
    /**
     * Run whenever the user leaves the editor by Volver or by navigating to /mis-modelos.php,
     * after close has torn the dialog down.
     */
    private final Runnable changed;
    private final Request request;
    private final NativeQrScanner qrScanner;
    private final Exports exports = new Exports();
    /**
     * Form controls of the current sheet keyed by each item's "key"; options keeps the raw option
     * array per select so a spinner position can be mapped back to its "value". LinkedHashMap
     * keeps render order in the payload built by values.
     */
    private final Map<String, EditText> inputs = new LinkedHashMap<>();
    private final Map<String, Spinner> selects = new LinkedHashMap<>();
    private final Map<String, JSONArray> options = new LinkedHashMap<>();
    private final List<Button> actions = new ArrayList<>();
    /**
     * Key of the menu currently shown in the sheet; a menu reply with the same non-empty key while
     * the sheet is visible only refreshes status, busy state and height instead of rebuilding the
     * views.
     */
    private String formKey = "";
    /**
     * Command sent when the sheet is dismissed by Volver or by Cerrar herramientas; when empty the
     * sheet is simply hidden locally.
     */
    private String cancelCommand = "";
    /**
     * Pending WebView file-chooser callback; it is answered exactly once, with a Uri, with null on
     * cancel, or with null when replaced or when the editor closes.
     */
    private ValueCallback<Uri[]> chooser;
    /**
     * Bytes of a picked import file, written on the import thread and read on the WebView request
     * thread, hence volatile; cleared as soon as the page fetches them once.
     */
    private volatile byte[] imported;
    /**
     * Suffix of the last "import:" command (for example "import:stl" gives "stl"), passed to
     * importFile once the bytes are ready.
     */
    private String importKind = "stl";
    /**
     * ready gates every command and the reveal of the editor; dirty triggers the exit
     * confirmation; closed makes every later callback a no-op; polling prevents overlapping poll
     * calls; stopped pauses the tick while the host is paused.
     */
    private boolean ready, dirty, closed, polling, stopped;
    /**
     * attempts counts consecutive null polls; generation identifies the current page load so late
     * callbacks from an earlier load can be dropped.
     */
    private int attempts, generation;
    /**
     * Earliest elapsedRealtime at which the loading screen may be hidden, set three seconds after
     * each load starts.
     */
    private long loadingUntil;

    /**
     * Builds the whole view tree, configures the WebView and shows the dialog immediately, then
     * starts loading the editor page for the given project, if any.
     */
    CanvasEditor(Activity host, JSONObject project, Runnable changed, Request openForm) {
        activity = host;
        this.changed = changed;
        request = openForm;
        qrScanner = new NativeQrScanner(host);
        dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // Orientation is read once here, so the split between controls and canvas is fixed for the
        // life of this dialog.
        boolean landscape = host.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        root = new LinearLayout(host);
        root.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffEEF3F8);
        // In landscape the controls take the left half and the canvas the right half.
        LinearLayout shell = landscape ? new LinearLayout(host) : root;
        shell.setOrientation(LinearLayout.VERTICAL);
        if (landscape) root.addView(shell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, .5f));
        // Pads the root by the system window insets so controls stay clear of the status and
        // navigation bars; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(8), dp(10), dp(8));
        header.setBackgroundColor(Color.WHITE);
        shell.addView(header, new LinearLayout.LayoutParams(-1, -2));

        Button back = button("‹  Volver", this::back);
        back.setTextColor(0xff0b6fb4);
        header.addView(back, new LinearLayout.LayoutParams(-2, dp(44)));
        LinearLayout titleBox = new LinearLayout(host);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.setPadding(dp(8), 0, dp(6), 0);
        TextView title = label("Editor 3D");
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(0xff102a43);
        titleBox.addView(title, new LinearLayout.LayoutParams(-1, -2));
        status = label("Preparando el lienzo 3D…");
        status.setTextSize(11);
        status.setMaxLines(1);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setTextColor(0xff718096);
        titleBox.addView(status, new LinearLayout.LayoutParams(-1, -2));
        header.addView(titleBox, new LinearLayout.LayoutParams(0, -2, 1));

        web = new WebView(host);
        root.addView(web, landscape ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, .5f)
                : new LinearLayout.LayoutParams(-1, 0, 1));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        // Appends an app marker and UpdatePolicy.VERSION_NAME to the default user agent string.
        settings.setUserAgentString(settings.getUserAgentString() + " OlimpoTiendaAndroid/" + UpdatePolicy.VERSION_NAME);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Exposes Exports as window.OlimpoFiles; the blob helper injected in onPageStarted calls
        // its begin, chunk, finish and abort methods.
        web.addJavascriptInterface(exports, "OlimpoFiles");
        web.setWebViewClient(new WebViewClient() {
            // Runs off the main thread for every subresource and main-frame request. Anything
            // CanvasPolicy.resource rejects gets the empty 403 from blocked().
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                String url = r.getUrl().toString();
                if (CanvasPolicy.sameOrigin(url) && r.getUrl().getPath().equals("/__olimpo_android/import")) {
                    // The import bytes are handed out once: the field is cleared before
                    // responding, so a second fetch of the path gets the 403 response.
                    byte[] file = imported; imported = null;
                    return file == null ? blocked() : new WebResourceResponse("application/octet-stream", null, new ByteArrayInputStream(file));
                }
                // Main-frame data: URLs are let through untouched.
                if (r.isForMainFrame() && "data".equals(r.getUrl().getScheme())) return null;
                return CanvasPolicy.resource(url) ? null : blocked();
            }
            // Returns true in every case, so the WebView never navigates on its own; main-frame
            // URLs go through navigate, and subframe navigations are dropped.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                if (r.isForMainFrame()) navigate(r.getUrl().toString());
                return true;
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // Pages that CanvasPolicy.editor rejects are stopped before the helper below is
                // injected into them.
                if (!CanvasPolicy.editor(url)) { v.stopLoading(); return; }
                // Exposes the chunked blob export helper to the page.
                v.evaluateJavascript("window.OlimpoNativePanels=1;"
                    + "window.OlimpoSaveBlob=async function(b,n){"
                    + "if(!OlimpoFiles.begin(n,b.size))throw Error('No se puede exportar este archivo.');"
                    + "try{for(let p=0;p<b.size;p+=49152){"
                    + "let a=new Uint8Array(await b.slice(p,p+49152).arrayBuffer()),s='';"
                    + "for(let i=0;i<a.length;i++)s+=String.fromCharCode(a[i]);"
                    + "if(!OlimpoFiles.chunk(btoa(s)))throw Error('No se pudo exportar.');"
                    + "}}catch(e){OlimpoFiles.abort();throw e;}OlimpoFiles.finish();};", null);
            }
            // When the renderer dies the WebView cannot be reused, so the user is told and the
            // dialog is closed; returning true keeps the app process alive.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                notice("El móvil se ha quedado sin memoria para este diseño. Vuelve a abrir un proyecto más pequeño.");
                close(); return true;
            }
            // Re-marks the page for native panels and restarts polling from a clean state,
            // removing any pending tick first so only one tick chain runs.
            @Override public void onPageFinished(WebView v, String url) {
                if (closed) return;
                v.evaluateJavascript("window.OlimpoNativePanels=1;", null);
                polling = false;
                main.removeCallbacks(tick);
                main.post(tick);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Page alerts become native notices and are confirmed at once, so the script continues
            // without waiting for the user.
            @Override public boolean onJsAlert(WebView v, String url, String message, JsResult result) {
                notice(message); result.confirm(); return true;
            }
            // Confirms map to a native dialog; dismissing it counts as Cancelar so the JsResult is
            // never left unanswered.
            @Override public boolean onJsConfirm(WebView v, String url, String message, JsResult result) {
                I18n.dialog(host).setMessage(message).setPositiveButton("Continuar", (d, w) -> result.confirm())
                .setNegativeButton("Cancelar", (d, w) -> result.cancel())
                .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }
            // Only images can be picked here, whatever the page's accept filter asks for; the
            // result comes back through fileResult with request code 85.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A still-pending chooser is answered with null before the new one replaces it.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
                try { host.startActivityForResult(intent, 85); }
                catch (Exception ignored) { chooser.onReceiveValue(null); chooser = null; }
                return true;
            }
        });

        LinearLayout toolbar = new LinearLayout(host);
        toolbar.setPadding(dp(10), dp(6), dp(10), dp(6));
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(0xffEEF3F8);
        for (String[] item : new String[][]{
            {"↶", "Deshacer", "action:undo"}, {"↷", "Rehacer", "action:redo"},
            {"＋", "Añadir", "menu:shapes"}
        }) {
            // Each toolbar button sends its command string through command, so none of them works
            // until the page reports ready.
            Button b = button(item[0], () -> command(item[2]));
            b.setContentDescription(I18n.t(item[1]));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(44), dp(44));
            p.setMargins(0, 0, dp(8), 0);
            toolbar.addView(b, p);
        }
        shell.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));

        sheet = new ScrollView(host);
        sheet.setFillViewport(true);
        sheet.setBackground(round(0xfffbfdff, 0xffdfe7f1, 22));
        sheet.setVisibility(View.GONE);
        shell.addView(sheet, landscape ? new LinearLayout.LayoutParams(-1, 0, 1)
                : new LinearLayout.LayoutParams(-1, dp(280)));
        // When the root is resized while the sheet is open, for example when the keyboard appears,
        // the sheet is resized to half the new height within 80 to 320 dp; with density 2 and a
        // 700 px root it becomes max(160, min(640, 350)) = 350 px.
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int height = bottom - top;
            if (height == oldBottom - oldTop || sheet.getVisibility() != View.VISIBLE) return;
            sheet.getLayoutParams().height = Math.max(dp(80), Math.min(dp(320), height / 2));
            sheet.requestLayout();
        });
        panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14), dp(12), dp(14), dp(12));
        sheet.addView(panel);
        fields = new LinearLayout(host);
        fields.setOrientation(LinearLayout.VERTICAL);
        // Status line of the current tool form; result re-adds it to every rebuilt panel and
        // updates its text in place on refreshes.
        toolStatus = label("");

        HorizontalScrollView tabsScroll = new HorizontalScrollView(host);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        tabsScroll.setBackgroundColor(Color.WHITE);
        tabsScroll.setPadding(dp(8), dp(7), dp(8), dp(7));
        LinearLayout tabs = new LinearLayout(host);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        tabs.setPadding(0, 0, dp(2), 0);
        tabsScroll.addView(tabs);
        shell.addView(tabsScroll, new LinearLayout.LayoutParams(-1, -2));
        // Module tabs open the page's menus; the replies arrive as "menu" results that build the
        // sheet.
        String[][] modules = {{"Piezas", "menu:objects"}, {"Propiedades", "menu:properties"},
            {"Herramientas", "menu:view"}, {"Proyecto", "menu:project"}};
        for (String[] module : modules) {
            Button b = button(module[0], () -> command(module[1]));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(42));
            p.setMargins(0, 0, dp(8), 0);
            tabs.addView(b, p);
        }

        // The loading screen sits above the editor in a FrameLayout, and being clickable keeps
        // taps from reaching the views underneath.
        FrameLayout overlay = new FrameLayout(host);
        overlay.addView(root, new FrameLayout.LayoutParams(-1, -1));
        loadingScreen = new LinearLayout(host);
        loadingScreen.setOrientation(LinearLayout.VERTICAL);
        loadingScreen.setGravity(Gravity.CENTER);
        loadingScreen.setPadding(dp(24), dp(24), dp(24), dp(24));
        loadingScreen.setBackgroundColor(0xffEEF3F8);
        loadingScreen.setClickable(true);
        TextView loadingTitle = label("Editor 3D");
        loadingTitle.setTextSize(26);
        loadingTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        loadingScreen.addView(loadingTitle);
        ProgressBar spinner = new ProgressBar(host);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xff087de0));
        LinearLayout.LayoutParams spin = new LinearLayout.LayoutParams(dp(48), dp(48));
        spin.setMargins(0, dp(24), 0, dp(20));
        loadingScreen.addView(spinner, spin);
        loadingScreen.addView(label("Preparando el lienzo 3D…"));
        // The loading screen covers the whole content area until the editor is revealed.
        loadingScreen.addView(button("‹  Volver", this::back));
        overlay.addView(loadingScreen, new FrameLayout.LayoutParams(-1, -1));
        dialog.setContentView(overlay);
        // Back is handled on key release and routed to back(), because the dialog is not
        // cancelable.
        dialog.setOnKeyListener((d, code, event) -> {
            if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) { back(); return true; }
            return false;
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            // Full-screen, transparent and undimmed window.
            window.setGravity(Gravity.TOP | Gravity.LEFT | Gravity.RIGHT | Gravity.BOTTOM | Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0f;
            window.setAttributes(params);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Only an id of 32 lowercase hex characters is added to the editor URL; anything else
        // opens the editor without a project.
        String id = project == null ? "" : project.optString("id");
        load(Api.ORIGIN + "/editor-3d.php?embedded=1"
                + (id.matches("[a-f0-9]{32}") ? "&id=" + id : ""));
    }

    /**
     * Polling loop run every 600 ms on the main thread. It sends at most one poll at a time, and
     * each reply, if any, goes to result.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed || stopped) return;
            if (!polling) {
                polling = true;
                evaluate("window.OlimpoNativeUI?window.OlimpoNativeUI.poll():null", value -> {
                    polling = false;
                    if (value != null) { attempts = 0; result(value); }
                    else if (++attempts == 90) {
                        notice("El editor no ha terminado de cargar. Comprueba Internet y que Android System WebView esté actualizado.");
                    }
                });
            }
            // Rescheduled even while a poll is in flight; only closing or pausing ends the chain.
            main.postDelayed(this, 600);
        }
    };

    /**
     * With the sheet open, Volver closes the sheet first. Otherwise it exits, asking for
     * confirmation only when the page last reported unsaved changes.
     */
    private void back() {
        if (sheet.getVisibility() == View.VISIBLE) {
            if (!cancelCommand.isEmpty()) command(cancelCommand);
            else hideSheet();
            return;
        }
        if (dirty) {
            I18n.dialog(activity).setMessage("Hay cambios sin guardar en tu cuenta. Puedes guardarlos desde Proyecto antes de salir.")
                .setNegativeButton("Seguir editando", null)
                .setPositiveButton("Salir", (d, w) -> { close(); changed.run(); })
                .show();
        } else { close(); changed.run(); }
    }

    /**
     * Starts a new page load. It bumps generation so callbacks from the previous page are ignored,
     * hides the editor behind the loading screen and fetches the document.
     */
    private void load(String url) {
        if (closed || !CanvasPolicy.editor(url)) return;
        ready = false; attempts = 0; polling = false; generation++; int expected = generation;
        sheet.setVisibility(View.GONE);
        status.setText("Preparando el lienzo 3D…");
        // Keep the loading screen up for at least three seconds and until the editor reports ready.
        loadingUntil = SystemClock.elapsedRealtime() + 3000;
        loadingScreen.setVisibility(View.VISIBLE);
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Reveals after three seconds only if this is still the current load and the page is ready
        // by then; otherwise the first poll reply after readiness reveals it through result.
        main.postDelayed(() -> {
            if (!closed && expected == generation) revealLoadedEditor();
        }, 3000);
        // On success the body is loaded with the URL as its base URL, so the page's relative
        // requests and origin checks behave as if it were loaded from that address.
        Api.INSTANCE.canvasDocument(url, (body, error) -> {
            if (closed || expected != generation) return;
            if (error != null) { notice(error); status.setText(error); return; }
            web.loadDataWithBaseURL(url, body, "text/html", "UTF-8", url);
        });
    }

    /**
     * Handles main-frame links from the page: other origins are ignored, editor URLs reload in
     * place, and two account pages close the editor and return to the host.
     */
    private void navigate(String url) {
        if (closed) return;
        Uri uri = Uri.parse(url);
        if (!CanvasPolicy.sameOrigin(url)) return;
        if (CanvasPolicy.editor(url)) { load(url); return; }
        if ("/formulario.php".equals(uri.getPath())) {
            String id = uri.getQueryParameter("project");
            close(); request.open(id == null ? "" : id);
        } else if ("/mis-modelos.php".equals(uri.getPath())) { close(); changed.run(); }
        else notice("Vuelve a tu cuenta en la app para continuar.");
    }

    /**
     * Runs a JavaScript expression and hands its result to received as a JSONObject. The callback
     * is skipped if the dialog closed or a new page loaded in between.
     */
    private void evaluate(String expression, Received received) {
        if (closed) return;
        int expected = generation;
        // The expression runs inside try/catch, so a thrown error comes back as a notice object
        // carrying e.message instead of failing silently.
        web.evaluateJavascript("JSON.stringify((function(){try{return " + expression
            + ";}catch(e){return {kind:'notice',text:e.message};}})())", raw -> {
            if (closed || expected != generation) return;
            try {
                // evaluateJavascript returns the stringified value JSON-encoded again. For
                // {kind:'x'} the raw text is "{\"kind\":\"x\"}", which parses to a String and then
                // to the object. A JavaScript null arrives as the string "null" and is treated as
                // null, as is any non-string value.
                Object value = new JSONTokener(raw).nextValue();
                received.got(value instanceof String && !"null".equals(value) ? new JSONObject((String) value) : null);
            } catch (Exception ignored) { received.got(null); }
        });
    }

    /**
     * Applies one reply from the page: it updates the state flags and status line, may reveal the
     * editor, and then shows a notice, hides the sheet or builds the menu sheet depending on
     * "kind".
     */
    private void result(final JSONObject value) {
        if (value == null || closed) return;
        String kind = value.optString("kind");
        // ready and dirty change only when the reply carries them, so replies without those keys
        // leave the previous values.
        if (value.has("ready")) ready = value.optBoolean("ready");
        if (value.has("dirty")) dirty = value.optBoolean("dirty");
        if (value.has("text") && !kind.equals("notice")) status.setText(value.optString("text"));
        revealLoadedEditor();
        if (kind.equals("notice")) { notice(value.optString("text")); return; }
        if (kind.equals("close")) { hideSheet(); return; }
        if (!kind.equals("menu")) return;
        String next = value.optString("formKey");
        // Same menu still on screen: only the status text, error color, busy state of buttons and
        // sheet height are refreshed, so typed text and spinner positions survive.
        if (!next.isEmpty() && next.equals(formKey) && sheet.getVisibility() == View.VISIBLE) {
            toolStatus.setText(value.optString("status"));
            toolStatus.setTextColor(value.optBoolean("error") ? 0xffbc3333 : 0xff172b42);
            for (Button b : actions) b.setEnabled(!value.optBoolean("busy"));
            int available = root.getHeight();
            // Height is heightDp (default 320) capped at half the root and floored at 130 dp; at
            // density 2 with a 1000 px root and heightDp 320 it is max(260, min(640, 500)) = 500
            // px.
            sheet.getLayoutParams().height = Math.max(dp(130), Math.min(dp(value.optInt("heightDp", 320)), available / 2));
            sheet.requestLayout();
            sheet.setVisibility(View.VISIBLE);
            return;
        }
        // A different or new menu: all previous controls and views are dropped and the panel is
        // rebuilt from the reply.
        inputs.clear(); selects.clear(); options.clear(); actions.clear();
        panel.removeAllViews(); fields.removeAllViews();
        formKey = next;
        cancelCommand = value.optString("cancelCommand");
        panel.addView(label(value.optString("title")));
        if (!value.optString("subtitle").isEmpty()) panel.addView(label(value.optString("subtitle")));
        panel.addView(fields);
        JSONArray items = value.optJSONArray("items");
        // Items, the primary action and the secondary actions all go into fields in that order, so
        // toolStatus, added to the panel after fields, appears below all of them.
        if (items != null) for (int i = 0; i < items.length(); i++) render(items.optJSONObject(i), fields);
        panel.addView(toolStatus);
        JSONObject primary = value.optJSONObject("primary"); if (primary != null) render(primary, fields);
        JSONArray secondary = value.optJSONArray("actions");
        if (secondary != null) for (int i = 0; i < secondary.length(); i++) render(secondary.optJSONObject(i), fields);
        panel.addView(button("Cerrar herramientas", () -> {
            if (!cancelCommand.isEmpty()) command(cancelCommand);
            else hideSheet();
        }));
        sheet.scrollTo(0, 0);
        toolStatus.setText(value.optString("status"));
        toolStatus.setTextColor(value.optBoolean("error") ? 0xffbc3333 : 0xff172b42);
        for (Button b : actions) b.setEnabled(!value.optBoolean("busy"));
        int available = root.getHeight();
        sheet.getLayoutParams().height = Math.max(dp(130), Math.min(dp(value.optInt("heightDp", 320)), available / 2));
        sheet.requestLayout();
        sheet.setVisibility(View.VISIBLE);
    }

    /**
     * Turns one item description into views inside target. "pair" nests two items side by side,
     * "input" and "select" register controls under their key, "action" adds a command button, and
     * any other kind becomes a plain label.
     */
    private void render(JSONObject item, LinearLayout target) {
        if (item == null) return;
        String kind = item.optString("kind");
        String field = item.optString("label");
        String key = item.optString("key");
        if (kind.equals("pair")) {
            LinearLayout pair = new LinearLayout(activity);
            target.addView(pair);
            render(item.optJSONObject("a"), pair);
            render(item.optJSONObject("b"), pair);
            // The two children get equal weight after being added, so each takes half the row
            // whatever views render created.
            for (int i = 0; i < pair.getChildCount(); i++)
                pair.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        } else if (kind.equals("input")) {
            target.addView(label(field));
            EditText input = new EditText(activity);
            inputs.put(key, input);
            input.setTextColor(0xff172b42);
            input.setSingleLine(true);
            // Numeric inputs accept signed decimals.
            if (item.optBoolean("numeric")) input.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            input.setText(item.optString("value"));
            target.addView(input);
        } else if (kind.equals("select")) {
            target.addView(label(field));
            JSONArray array = item.optJSONArray("options");
            // A select without an options array shows only its label and registers no control.
            if (array == null) return;
            String[] names = new String[array.length()]; int selection = 0;
            for (int i = 0; i < names.length; i++) {
                JSONObject option = array.optJSONObject(i);
                names[i] = option == null ? "" : I18n.t(option.optString("label"));
                // The spinner starts on the option whose value matches the item's value; with no
                // match it starts on the first option.
                if (option != null && option.optString("value").equals(item.optString("value"))) selection = i;
            }
            Spinner spinner = new Spinner(activity); selects.put(key, spinner); options.put(key, array);
            spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
            spinner.setSelection(selection); target.addView(spinner);
            final int initial = selection;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Skip the first callback when it only reports the preset selection.
                private boolean first = true;

                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Setting the adapter and selection makes the Spinner report the preset
                    // position once; that first report is ignored so opening a menu does not
                    // trigger the option's command.
                    if (first && position == initial) { first = false; return; }
                    first = false;
                    JSONObject choice = array.optJSONObject(position);
                    if (choice != null && !choice.optString("cmd").isEmpty()) command(choice.optString("cmd"));
                }

                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
        } else if (kind.equals("action")) {
            String text = (item.optBoolean("selected") ? "✓ " : "") + field;
            Button b = button(text, () -> command(item.optString("cmd")));
            if (item.optBoolean("selected") || item.optBoolean("accent")) {
                b.setBackground(round(0xff0877e8, 0xff0877e8, 18)); b.setTextColor(0xffffffff);
            }
            actions.add(b); target.addView(b);
        } else target.addView(label(field));
    }

    /**
     * Sends a command to the page, except for QR pairing and file import, which first need a
     * native activity.
     */
    private void command(String value) {
        // Every command is refused with a notice until a poll has reported ready.
        if (!ready) { notice("Espera a que el editor termine de preparar el modelo."); return; }
        if (value.equals("remote:scan")) {
            // Accept either a bare pairing code or a URL carrying it in its "code" parameter.
            qrScanner.open(code -> {
                String pairing = code;
                try {
                    Uri uri = Uri.parse(code);
                    if (uri.getQueryParameter("code") != null) pairing = uri.getQueryParameter("code");
                } catch (Exception ignored) {}
                evaluate("window.OlimpoNativeUI.command('remote:connect',{remoteCode:"
                    + JSONObject.quote(pairing) + "})", this::result);
            });
            return;
        }
        // The part after "import:" is remembered as the import kind and a document picker is
        // opened with request code 82; fileResult continues the import.
        if (value.startsWith("import:")) {
            importKind = value.substring(7);
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 82);
            return;
        }
        // The command is sent with the current form values, and the page's reply is handled like a
        // poll result.
        evaluate("window.OlimpoNativeUI.command(" + JSONObject.quote(value) + "," + values() + ")", this::result);
    }

    /**
     * Collects the current sheet's values: input text as a string, and for each select the "value"
     * of the chosen option. An exception stops collection and returns whatever was gathered so
     * far.
     */
    private JSONObject values() {
        JSONObject result = new JSONObject();
        try {
            for (Map.Entry<String, EditText> entry : inputs.entrySet())
                result.put(entry.getKey(), entry.getValue().getText().toString());
            for (Map.Entry<String, Spinner> entry : selects.entrySet()) {
                JSONObject option = options.get(entry.getKey()).optJSONObject(entry.getValue().getSelectedItemPosition());
                if (option != null) result.put(entry.getKey(), option.opt("value"));
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Tears the editor down once; later calls return at once. The closed flag and the generation
     * bump come first so that pending callbacks become no-ops before the WebView is destroyed.
     */
    void close() {
        if (closed) return;
        closed = true; generation++; main.removeCallbacks(tick);
        // A pending file chooser is answered with null and any partial export is deleted.
        if (chooser != null) { chooser.onReceiveValue(null); chooser = null; }
        exports.abort();
        web.stopLoading();
        // The interface is removed before destroy so the page cannot reach Exports during
        // teardown.
        web.removeJavascriptInterface("OlimpoFiles");
        web.destroy(); dialog.dismiss(); imported = null;
    }

    /**
     * Stops polling and pauses the WebView until resume is called.
     */
    void pause() { stopped = true; main.removeCallbacks(tick); web.onPause(); }
    /**
     * Restarts polling with a single tick chain, unless the editor has been closed.
     */
    void resume() {
        if (closed) return;
        stopped = false;
        web.onResume();
        main.removeCallbacks(tick);
        main.post(tick);
    }

    /**
     * Receives activity results for the editor's request codes: 86 for a scanner result, 85 for
     * the page's image chooser, 84 for the export destination and 82 for an import source. Other
     * codes are ignored.
     */
    void fileResult(int code, int resultCode, Intent data) {
        if (code == 86 && resultCode == Activity.RESULT_OK && data != null) {
            // The scanned text may be a bare pairing code or a URI carrying it in its "code"
            // parameter; if parsing or the lookup throws, a notice is shown instead.
            String contents = data.getStringExtra("SCAN_RESULT");
            if (contents != null) {
                try {
                    Uri uri = Uri.parse(contents);
                    String pairing = uri.getQueryParameter("code");
                    evaluate("window.OlimpoNativeUI.command('remote:connect',{remoteCode:"
                        + JSONObject.quote(pairing == null ? contents : pairing) + "})", this::result);
                } catch (Exception ignored) { notice("El QR no contiene un código válido."); }
            }
            return;
        }
        // A cancelled or empty result gives a null uri, which the chooser, the export and the
        // import each treat as cancellation.
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (code == 85 && chooser != null) {
            chooser.onReceiveValue(uri == null ? null : new Uri[]{uri}); chooser = null; return;
        }
        if (code == 84) { exports.write(uri); return; }
        if (code != 82 || uri == null) return;
        // Reads the picked file off the main thread, then asks the page to import it; the page
        // fetches the bytes from the intercepted import path.
        new Thread(() -> {
            try (InputStream input = activity.getContentResolver().openInputStream(uri);
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null) throw new IOException();
                byte[] buffer = new byte[32768]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before each write, so a file over 10,000,000 bytes fails
                    // without being fully buffered and gives the same notice as an unreadable
                    // file.
                    if (output.size() + read > 10_000_000) throw new IOException();
                    output.write(buffer, 0, read);
                }
                // The bytes are stored before importFile is posted, so they are in place when the
                // page requests them.
                imported = output.toByteArray();
                main.post(() -> evaluate("window.OlimpoNativeUI.importFile(" + JSONObject.quote(importKind) + ")", this::result));
            } catch (Exception ignored) { main.post(() -> notice("No se pudo leer el archivo. El máximo es 10 MB.")); }
        }, "Olimpo-import").start();
    }

    /**
     * Receives an export from the page in base64 pieces and writes them to a temporary cache file.
     * Afterwards it copies that file to a user-chosen document. Only one export can be in
     * progress; methods are synchronized because JavaScript interface calls arrive on a WebView
     * background thread.
     */
    public final class Exports {
        private File file;
        private OutputStream output;
        private long expected, written;
        private String name;

        /**
         * Starts an export of total bytes under a name derived by CanvasPolicy.exportName. It
         * returns false while another export still holds its temp file, when closed, or when total
         * lies outside 0 to 128,000,000.
         */
        @JavascriptInterface
        public synchronized boolean begin(String suggested, long total) {
            if (closed || file != null || total < 0 || total > 128_000_000) return false;
            try {
                // On any failure while creating the file or stream, abort removes whatever was
                // created, so the next begin can start fresh.
                file = File.createTempFile("olimpo-export-", ".tmp", activity.getCacheDir());
                output = new FileOutputStream(file);
                name = CanvasPolicy.exportName(suggested);
                expected = total;
                written = 0;
                return true;
            } catch (Exception ignored) { abort(); return false; }
        }

        /**
         * Appends one base64 piece; false makes the page's helper throw and call abort.
         */
        @JavascriptInterface
        public synchronized boolean chunk(String encoded) {
            // The page sends slices of 49152 bytes, which encode to exactly 65536 base64
            // characters, so a full slice just fits this limit.
            if (output == null || encoded == null || encoded.length() > 65536) return false;
            try {
                byte[] data = Base64.decode(encoded, Base64.DEFAULT);
                // Data past the total announced in begin is rejected.
                if (written + data.length > expected) return false;
                output.write(data);
                written += data.length;
                return true;
            } catch (Exception ignored) { return false; }
        }

        /**
         * Closes the stream only when exactly the announced number of bytes arrived, then asks the
         * user where to save; the temp file is kept for write, which runs when result code 84
         * comes back.
         */
        @JavascriptInterface
        public synchronized void finish() {
            try {
                if (output == null || written != expected) throw new IOException();
                output.close(); output = null;
                main.post(() -> {
                    if (closed) return;
                    activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/octet-stream")
                        .putExtra(Intent.EXTRA_TITLE, name), 84);
                });
            } catch (Exception ignored) { abort(); }
        }

        /**
         * Closes and deletes any partial export and frees the slot for a new begin.
         */
        @JavascriptInterface
        public synchronized void abort() {
            try { if (output != null) output.close(); } catch (Exception ignored) {}
            output = null;
            if (file != null) file.delete();
            file = null;
        }

        /**
         * Copies the finished temp file to the chosen document on a background thread; a null uri
         * (save cancelled) discards the export.
         */
        synchronized void write(Uri uri) {
            if (uri == null) { abort(); return; }
            // Taking the file out of the field transfers ownership to the copy thread, which
            // deletes it when done, and lets a new export begin meanwhile.
            File source = file; if (source == null) return; file = null;
            new Thread(() -> {
                try (InputStream input = new FileInputStream(source);
                     OutputStream target = activity.getContentResolver().openOutputStream(uri)) {
                    if (target == null) throw new IOException();
                    byte[] buffer = new byte[32768]; int read;
                    while ((read = input.read(buffer)) != -1) target.write(buffer, 0, read);
                    main.post(() -> notice("Archivo exportado."));
                } catch (Exception ignored) { main.post(() -> notice("No se pudo guardar el archivo.")); }
                finally { source.delete(); }
            }, "Olimpo-export").start();
        }
    }

    /**
     * Shows a message dialog, skipped once the editor is closed or the host activity is finishing.
     */
    private void notice(String text) {
        if (!closed && !activity.isFinishing())
            I18n.dialog(activity).setMessage(text).setPositiveButton("Entendido", null).show();
    }

    /**
     * Hides the sheet without telling the page, clears formKey so the next menu is built from
     * scratch, and hands focus back to the canvas after dismissing the keyboard.
     */
    private void hideSheet() {
        sheet.setVisibility(View.GONE); formKey = ""; inputs.clear(); selects.clear(); options.clear();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(root.getWindowToken(), 0);
        web.requestFocus();
    }

    /**
     * The loading screen goes away only when the page is ready and at least three seconds have
     * passed since the load started; the editor is then exposed to accessibility services again.
     */
    private void revealLoadedEditor() {
        if (!ready || SystemClock.elapsedRealtime() < loadingUntil) return;
        loadingScreen.setVisibility(View.GONE);
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /**
     * Text passes through I18n.t before display.
     */
    private TextView label(String text) {
        TextView view = new TextView(activity);
        view.setText(I18n.t(text)); view.setTextColor(0xff172b42); view.setTextSize(14);
        view.setPadding(dp(8), dp(6), dp(8), dp(6));
        return view;
    }
    /**
     * Builds a full-width rounded button whose text passes through I18n.t; callers replace the
     * layout params when they add it with their own.
     */
    private Button button(String text, Runnable command) {
        Button b = new Button(activity); b.setText(I18n.t(text)); b.setAllCaps(false); b.setTextSize(12);
        b.setTypeface(Typeface.DEFAULT, Typeface.NORMAL); b.setTextColor(0xff0877e8);
        b.setGravity(Gravity.CENTER); b.setMinHeight(dp(44)); b.setMinWidth(0); b.setPadding(dp(14), dp(8), dp(14), dp(8));
        b.setBackground(round(0xfff0f5fb, 0xffdfe7f1, 18)); b.setStateListAnimator(null);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(dp(3), dp(4), dp(3), dp(4));
        b.setLayoutParams(p); b.setOnClickListener(v -> command.run()); return b;
    }
    /**
     * Rounded background with a 1 dp border in the given stroke color; the radius is in dp.
     */
    private GradientDrawable round(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke); return drawable;
    }
    /**
     * Converts dp to pixels with rounding; at density 2.625, 44 dp becomes 115.5, rounded to 116
     * px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Empty 403 response returned for requests the editor does not allow.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(),
            new ByteArrayInputStream(new byte[0]));
    }
}
