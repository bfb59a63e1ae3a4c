/*
 * Selects a language through I18n and builds ProductArActivity with Robolectric. It checks that
 * the activity's Spanish labels, views added later, changed texts and dialogs built by I18n.dialog
 * come out translated, while a view passed through I18n.literal keeps its text. The second test
 * checks right-to-left layout for Arabic and that the last selection is the one kept in the
 * language preferences.
 */
package com.valrovia.tienda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A screen that was given Spanish text directly is shown in the chosen language. */
@RunWith(RobolectricTestRunner.class)
public class I18nTest {
    @Test public void translatesAWholeScreenButNotItsLiteralValues() {
        I18n.init(RuntimeEnvironment.getApplication());
        I18n.select("en");
        ProductArActivity screen = Robolectric.buildActivity(ProductArActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> labels = texts(screen.getWindow().getDecorView());
        assertTrue(labels.toString(), labels.containsAll(List.of("Rotate", "Original size", "View in 3D", "Close")));

        // The literal view and the plain button get the same Spanish text; only the button is
        // translated, and only after a global layout pass reaches the tree.
        TextView name = I18n.literal(new TextView(screen));
        Button later = new Button(screen);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(name);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(later);
        name.setText("Cerrar");
        later.setText("Cerrar");
        shadowOf(Looper.getMainLooper()).idle();
        screen.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("Cerrar", name.getText().toString());
        assertEquals("Close", later.getText().toString());
        // No idle or layout pass runs here, so a changed text is translated at once.
        later.setText("Reintentar");
        assertEquals("a changed text is translated again", "Retry", later.getText().toString());

        I18n.dialog(screen).setTitle("Modelo 3D").setMessage("Mejoras de la tienda.").setPositiveButton("Entendido", null).show();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("3D model", shadowOf(dialog).getTitle().toString());
        assertEquals("Shop improvements.", shadowOf(dialog).getMessage().toString());
        assertEquals("Got it", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test public void arabicIsRightToLeftAndTheChoiceIsKept() {
        I18n.init(RuntimeEnvironment.getApplication());
        I18n.select("ar");
        ProductArActivity screen = Robolectric.buildActivity(ProductArActivity.class).setup().get();
        assertEquals(View.LAYOUT_DIRECTION_RTL, screen.getWindow().getDecorView().getLayoutDirection());
        assertTrue(texts(screen.getWindow().getDecorView()).contains("إغلاق"));
        I18n.select("es");
        I18n.select("de");
        // Only the last choice survives: the preferences hold German though Spanish was chosen
        // just before.
        assertEquals("de", RuntimeEnvironment.getApplication().getSharedPreferences("language", 0).getString("code", ""));
        assertEquals("Schließen", I18n.t("Cerrar"));
    }

    /**
     * Unlike Shop.texts, gathers every TextView's text depth first, hidden ones included, and
     * ignores content descriptions.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
