package com.valrovia.tienda;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable for saving a product edit; index and flag are copied at construction, while the list,
 * arrays and JSON objects are shared references.
 */
public final /* synthetic */ class RenderProductSaveAction implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ EditText text;
    public final /* synthetic */ int index;
    public final /* synthetic */ boolean flag;
    public final /* synthetic */ List list;
    public final /* synthetic */ LinearLayout layout;
    public final /* synthetic */ Spinner firstSpinner;
    public final /* synthetic */ JSONObject object;
    public final /* synthetic */ Spinner secondSpinner;
    public final /* synthetic */ JSONArray array;
    public final /* synthetic */ boolean[] flags;
    public final /* synthetic */ int[] ints;

    public /* synthetic */ RenderProductSaveAction(MainActivity activity, EditText text, int index, boolean flag, List list,
            LinearLayout layout, Spinner firstSpinner, JSONObject object, Spinner secondSpinner, JSONArray array,
            boolean[] flags, int[] ints) {
        this.activity = activity;
        this.text = text;
        this.index = index;
        this.flag = flag;
        this.list = list;
        this.layout = layout;
        this.firstSpinner = firstSpinner;
        this.object = object;
        this.secondSpinner = secondSpinner;
        this.array = array;
        this.flags = flags;
        this.ints = ints;
    }

    @Override
    public final void run() {
        // Arguments pass through in constructor order; the target method owns any mutation of the
        // shared list and arrays.
        activity._lambda$renderProduct$45$com_valrovia_tienda_MainActivity(text, index, flag, list, layout, firstSpinner, object, secondSpinner,
                array, flags, ints);
    }
}
