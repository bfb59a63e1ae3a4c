/*
 * The app's language: the choice is kept in preferences (default: the device's), and Spanish
 * texts are translated through TranslationCatalog over R.raw.site_translations. Screens whose
 * views were given Spanish text directly are translated whole: every activity's window and every
 * dialog's custom view is walked after each layout, and each TextView not marked literal is
 * translated now and whenever its text changes. Layout direction follows AppLanguages.rtl.
 */
package com.valrovia.tienda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class I18n {
    private static final Set<View> LITERAL = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<View> HOOKED = Collections.newSetFromMap(new WeakHashMap<>());
    private static Application application;
    private static SharedPreferences preferences;
    private static TranslationCatalog catalog;
    private static String language;

    private I18n() {}

    /** Loads the kept language and the catalogue, and translates every activity of the app. */
    static synchronized void init(Context context) {
        Application app = (Application) context.getApplicationContext();
        if (app == application) return;
        application = app;
        preferences = app.getSharedPreferences("language", Context.MODE_PRIVATE);
        language = AppLanguages.normalize(preferences.getString("code", Locale.getDefault().getLanguage()));
        if (catalog == null) catalog = new TranslationCatalog(read(app), language);
        else catalog.select(language);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) { translate(activity.getWindow().getDecorView()); }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** Keeps the chosen language for later starts. */
    static synchronized void select(String code) {
        language = AppLanguages.normalize(code);
        if (preferences != null) preferences.edit().putString("code", language).apply();
        if (catalog != null) catalog.select(language);
    }

    public static synchronized String language() {
        return language != null ? language : AppLanguages.normalize(Locale.getDefault().getLanguage());
    }

    public static synchronized String t(String spanish) {
        return catalog == null ? spanish : catalog.t(spanish);
    }

    /** Marks a view whose text stays as typed: names, prices, customer values. */
    public static <T extends TextView> T literal(T view) {
        LITERAL.add(view);
        return view;
    }

    public static ArrayAdapter<String> adapter(Context context, String[] labels) {
        String[] translated = new String[labels.length];
        for (int i = 0; i < labels.length; i++) translated[i] = t(labels[i]);
        return new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, translated);
    }

    /** A dialog builder whose title, message, items, buttons and custom view are translated. */
    public static AlertDialog.Builder dialog(Context context) {
        return new AlertDialog.Builder(context) {
            @Override public AlertDialog.Builder setTitle(CharSequence title) { return super.setTitle(text(title)); }
            @Override public AlertDialog.Builder setMessage(CharSequence message) { return super.setMessage(text(message)); }
            @Override public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
                CharSequence[] translated = new CharSequence[items.length];
                for (int i = 0; i < items.length; i++) translated[i] = text(items[i]);
                return super.setItems(translated, listener);
            }
            @Override public AlertDialog.Builder setPositiveButton(CharSequence label, DialogInterface.OnClickListener listener) {
                return super.setPositiveButton(text(label), listener);
            }
            @Override public AlertDialog.Builder setNegativeButton(CharSequence label, DialogInterface.OnClickListener listener) {
                return super.setNegativeButton(text(label), listener);
            }
            @Override public AlertDialog.Builder setNeutralButton(CharSequence label, DialogInterface.OnClickListener listener) {
                return super.setNeutralButton(text(label), listener);
            }
            @Override public AlertDialog.Builder setView(View view) {
                translate(view);
                return super.setView(view);
            }
        };
    }

    private static CharSequence text(CharSequence value) {
        return value == null ? null : t(value.toString());
    }

    /** Translates a screen now and after each of its layouts, and sets its direction. */
    static void translate(View root) {
        root.setLayoutDirection(AppLanguages.rtl(language()) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        walk(root);
        if (HOOKED.add(root)) root.getViewTreeObserver().addOnGlobalLayoutListener(() -> walk(root));
    }

    private static void walk(View view) {
        if (LITERAL.contains(view)) return;
        if (view instanceof TextView && HOOKED.add(view)) {
            TextView text = (TextView) view;
            if (text.getHint() != null) text.setHint(t(text.getHint().toString()));
            if (!(text instanceof EditText)) {
                String original = text.getText().toString(), translated = t(original);
                if (!translated.equals(original)) text.setText(translated);
                text.addTextChangedListener(new TextWatcher() {
                    private boolean busy;
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override public void afterTextChanged(Editable value) {
                        if (busy || LITERAL.contains(text)) return;
                        String changed = value.toString(), again = t(changed);
                        if (again.equals(changed)) return;
                        busy = true;
                        text.setText(again);
                        busy = false;
                    }
                });
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i));
        }
    }

    /** Rows of the data file: a Spanish text, then its nine translations in AppLanguages order. */
    private static Map<String, String[]> read(Context context) {
        Map<String, String[]> rows = new HashMap<>();
        try (BufferedReader input = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.site_translations), StandardCharsets.UTF_8))) {
            for (String line = input.readLine(); line != null; line = input.readLine()) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] cells = line.split("\t", -1);
                if (cells.length == AppLanguages.count()) rows.put(cells[0], Arrays.copyOfRange(cells, 1, cells.length));
            }
        } catch (Exception error) {
            throw new IllegalStateException("Translations unavailable", error);
        }
        return rows;
    }
}
