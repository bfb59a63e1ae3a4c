package com.valrovia.tienda;

import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that hands the captured view, JSON object, flag and spinner to MainActivity's checkout
 * form step.
 */
public final /* synthetic */ class CheckoutFormAction implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ TextView view;
    public final /* synthetic */ JSONObject object;
    public final /* synthetic */ boolean flag;
    public final /* synthetic */ Spinner spinner;

    public /* synthetic */ CheckoutFormAction(MainActivity activity, TextView view, JSONObject object, boolean flag,
            Spinner spinner) {
        this.activity = activity;
        this.view = view;
        this.object = object;
        this.flag = flag;
        this.spinner = spinner;
    }

    @Override
    public final void run() {
        // Argument order here must stay aligned with the target method's signature.
        activity._lambda$checkoutForm$90$com_valrovia_tienda_MainActivity(view, object, flag, spinner);
    }
}
