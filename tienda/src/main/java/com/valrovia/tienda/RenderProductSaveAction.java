/*
 * Defers saving a product form. The constructor captures the quantity field, position and editing
 * flag, the chosen image URIs, the per-unit layout, both spinners, the product data and the shared
 * state arrays. run() forwards all eleven to MainActivity.saveProduct in the same order. No checks
 * happen here, so saveProduct receives the widgets and containers as they stand when run() is
 * called.
 */
package com.valrovia.tienda;

import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable for saving a product edit; index and editing are copied at construction, while the
 * image list, arrays and JSON objects are shared references.
 */
public final class RenderProductSaveAction implements Runnable {
    public final MainActivity activity;
    public final EditText quantity;
    public final int index;
    public final boolean editing;
    /**
     * The image list is not copied, so URIs added or removed before run() are what saveProduct
     * sees.
     */
    public final List<Uri> images;
    public final LinearLayout perUnit;
    public final Spinner first;
    public final JSONObject product;
    public final Spinner second;
    public final JSONArray options;
    public final boolean[] state;
    public final int[] amount;

    public RenderProductSaveAction(MainActivity activity, EditText quantity, int index, boolean editing, List<Uri> images,
            LinearLayout perUnit, Spinner first, JSONObject product, Spinner second, JSONArray options,
            boolean[] state, int[] amount) {
        this.activity = activity;
        this.quantity = quantity;
        this.index = index;
        this.editing = editing;
        this.images = images;
        this.perUnit = perUnit;
        this.first = first;
        this.product = product;
        this.second = second;
        this.options = options;
        this.state = state;
        this.amount = amount;
    }

    @Override
    public final void run() {
        activity.saveProduct(quantity, index, editing, images, perUnit, first, product, second,
                options, state, amount);
    }
}
