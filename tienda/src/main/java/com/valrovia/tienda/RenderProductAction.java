package com.valrovia.tienda;

import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable for a product render step; the int and boolean arrays are shared by reference, which
 * lets the target method read and update state that outlives this object.
 */
public final /* synthetic */ class RenderProductAction implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ Spinner spinner;
    public final /* synthetic */ int[] ints;
    public final /* synthetic */ JSONArray array;
    public final /* synthetic */ JSONObject object;
    public final /* synthetic */ TextView view;
    public final /* synthetic */ LinearLayout layout;
    public final /* synthetic */ boolean[] flags;
    public final /* synthetic */ int[] ints1;
    public final /* synthetic */ LinearLayout layout1;
    public final /* synthetic */ boolean flag;

    public /* synthetic */ RenderProductAction(MainActivity activity, Spinner spinner, int[] ints, JSONArray array,
            JSONObject object, TextView view, LinearLayout layout, boolean[] flags, int[] ints1, LinearLayout layout1,
            boolean flag) {
        this.activity = activity;
        this.spinner = spinner;
        this.ints = ints;
        this.array = array;
        this.object = object;
        this.view = view;
        this.layout = layout;
        this.flags = flags;
        this.ints1 = ints1;
        this.layout1 = layout1;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Spinners, layouts and arrays of matching types are easy to swap, so keep this order
        // identical to the target's parameters.
        activity._lambda$renderProduct$38$com_valrovia_tienda_MainActivity(spinner, ints, array, object, view, layout, flags, ints1,
                layout1, flag);
    }
}
