/*
 * Defers a product update until run() is called. run() hands the spinner, selection, options,
 * product, price view, layouts, state arrays and colour flag to MainActivity.productChanged in
 * constructor order. Nothing is computed here. Because the spinner, views and containers are held
 * by reference, productChanged works on their state at the moment run() executes, not when the
 * action was built.
 */
package com.valrovia.tienda;

import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable for a product render step; the selection, state and amount arrays are shared by
 * reference, which lets the target method read and update state that outlives this object.
 */
public final class RenderProductAction implements Runnable {
    public final MainActivity activity;
    public final Spinner spinner;
    public final int[] selected;
    public final JSONArray options;
    public final JSONObject product;
    public final TextView price;
    public final LinearLayout names;
    public final boolean[] state;
    public final int[] amount;
    public final LinearLayout colours;
    /**
     * askColours is the only value copied at construction; changing it requires building a new
     * action.
     */
    public final boolean askColours;

    public RenderProductAction(MainActivity activity, Spinner spinner, int[] selected, JSONArray options,
            JSONObject product, TextView price, LinearLayout names, boolean[] state, int[] amount, LinearLayout colours,
            boolean askColours) {
        this.activity = activity;
        this.spinner = spinner;
        this.selected = selected;
        this.options = options;
        this.product = product;
        this.price = price;
        this.names = names;
        this.state = state;
        this.amount = amount;
        this.colours = colours;
        this.askColours = askColours;
    }

    @Override
    public final void run() {
        activity.productChanged(spinner, selected, options, product, price, names, state, amount,
                colours, askColours);
    }
}
