/*
 * Shows a product's 3D models in a full-screen dialog. show asks the user to pick when there are
 * several models. open builds the dialog around a NativeScene, fetches the preview, and decodes it
 * on a background thread. The parts are then handed to the scene on the UI thread. The status text
 * reports progress or failure at each step.
 */
package com.valrovia.tienda;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;

/** Visor 3D de los modelos de un producto. */
final class ProductPreview {
    static void show(Activity owner, int product, JSONArray models) {
        // A null or empty list shows nothing.
        if (models == null || models.length() == 0) return;
        if (models.length() > 1) {
            // Con varios modelos se deja elegir cuál abrir.
            String[] labels = new String[models.length()];
            // A missing "label" gives an empty entry; the chosen index maps back to the same array
            // entry's "id".
            for (int i = 0; i < labels.length; i++) labels[i] = models.optJSONObject(i).optString("label");
            I18n.dialog(owner).setTitle("Modelo 3D").setItems(labels, (x, item) -> open(owner, product, models.optJSONObject(item).optInt("id"))).show();
        } else open(owner, product, models.optJSONObject(0).optInt("id"));
    }

    private static void open(Activity owner, int product, int model) {
        Dialog d=new Dialog(owner); d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout l=new LinearLayout(owner); l.setOrientation(LinearLayout.VERTICAL); l.setBackgroundColor(0xfff4f7fa);
        TextView t=new TextView(owner); t.setText(I18n.t("Preparando el modelo 3D…")); t.setPadding(20,25,20,20); l.addView(t);
        NativeScene scene=new NativeScene(owner); l.addView(scene,new LinearLayout.LayoutParams(-1,0,1));
        Button b=new Button(owner); b.setText(I18n.t("Cerrar")); l.addView(b); b.setOnClickListener(x->d.dismiss());
        // Dismissing the dialog pauses the scene's rendering.
        d.setOnDismissListener(x->scene.onPause());
        // The layout is set after show so the window fills the screen.
        d.setContentView(l); d.show(); d.getWindow().setLayout(-1,-1);
        // Results that arrive after dismissal are dropped, and server errors are shown as given.
        Api.INSTANCE.preview(product, model, (payload, error, http) -> { if (!d.isShowing()) return; if (error != null) t.setText(error);
            else new Thread(()->{ String failure=null; List<NativeScene.Part> parts=null; try { parts = PreviewMesh.decode(payload); } catch (Exception | OutOfMemoryError e) { failure="No se pudo mostrar este modelo en el móvil. Puede superar la memoria disponible."; }
                // The dialog and activity are checked again on the UI thread. scene.parts can also
                // run out of memory, and that is reported separately.
                final String finalFailure=failure; final List<NativeScene.Part> finalParts=parts; owner.runOnUiThread(()->{ if(!d.isShowing()||owner.isDestroyed())return; if(finalFailure!=null){ t.setText(I18n.t(finalFailure)); } else try { scene.parts(finalParts); t.setText(I18n.t("Arrastra para girar · pellizca para ampliar")); } catch (Exception | OutOfMemoryError e) { t.setText(I18n.t("El modelo es demasiado grande para el móvil.")); } }); },"sanitized-model-preview").start(); });
    }
}
