package com.valrovia.tienda;

import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that hands the captured totals view, prepared checkout, delivery choice flag and
 * delivery spinner to MainActivity's totals step.
 */
public final class CheckoutFormAction implements Runnable {
    public final MainActivity activity;
    public final TextView totals;
    public final JSONObject prepared;
    public final boolean several;
    public final Spinner method;

    public CheckoutFormAction(MainActivity activity, TextView totals, JSONObject prepared, boolean several,
            Spinner method) {
        this.activity = activity;
        this.totals = totals;
        this.prepared = prepared;
        this.several = several;
        this.method = method;
    }

    @Override
    public final void run() {
        // Argument order here must stay aligned with the target method's signature.
        activity.showTotals(totals, prepared, several, method);
    }
}
