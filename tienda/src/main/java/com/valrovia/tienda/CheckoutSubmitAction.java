package com.valrovia.tienda;

import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;

/**
 * Runnable carrying the checkout submit state; the map and the string array are held by reference,
 * so changes made elsewhere before run() are visible to it.
 */
public final /* synthetic */ class CheckoutSubmitAction implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ boolean flag;
    public final /* synthetic */ Spinner firstSpinner;
    public final /* synthetic */ boolean flag1;
    public final /* synthetic */ Spinner secondSpinner;
    public final /* synthetic */ JSONObject object;
    public final /* synthetic */ CheckBox firstBox;
    public final /* synthetic */ CheckBox secondBox;
    public final /* synthetic */ Spinner thirdSpinner;
    public final /* synthetic */ Map map;
    public final /* synthetic */ CheckBox thirdBox;
    public final /* synthetic */ boolean flag2;
    public final /* synthetic */ String[][] strings;
    public final /* synthetic */ TextView view;

    public /* synthetic */ CheckoutSubmitAction(MainActivity activity, boolean flag, Spinner firstSpinner, boolean flag1,
            Spinner secondSpinner, JSONObject object, CheckBox firstBox, CheckBox secondBox, Spinner thirdSpinner,
            Map map, CheckBox thirdBox, boolean flag2, String[][] strings, TextView view) {
        this.activity = activity;
        this.flag = flag;
        this.firstSpinner = firstSpinner;
        this.flag1 = flag1;
        this.secondSpinner = secondSpinner;
        this.object = object;
        this.firstBox = firstBox;
        this.secondBox = secondBox;
        this.thirdSpinner = thirdSpinner;
        this.map = map;
        this.thirdBox = thirdBox;
        this.flag2 = flag2;
        this.strings = strings;
        this.view = view;
    }

    @Override
    public final void run() {
        // All thirteen values go through unchanged and in constructor order, so reordering fields
        // here silently swaps same-typed spinners, boxes or flags.
        activity._lambda$checkoutForm$92$com_valrovia_tienda_MainActivity(flag, firstSpinner, flag1, secondSpinner, object, firstBox, secondBox, thirdSpinner,
                map, thirdBox, flag2, strings, view);
    }
}
