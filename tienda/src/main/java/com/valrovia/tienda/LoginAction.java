package com.valrovia.tienda;

import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Runnable that forwards its captured login form fields to MainActivity; every field is fixed at
 * construction, so the values seen in run() are the ones present when it was created.
 */
public final /* synthetic */ class LoginAction implements Runnable {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ EditText firstText;
    public final /* synthetic */ EditText secondText;
    public final /* synthetic */ boolean flag;
    public final /* synthetic */ EditText thirdText;
    public final /* synthetic */ EditText fourthText;
    public final /* synthetic */ EditText fifthText;
    public final /* synthetic */ EditText sixthText;
    public final /* synthetic */ CheckBox box;

    public /* synthetic */ LoginAction(MainActivity activity, EditText firstText, EditText secondText, boolean flag,
            EditText thirdText, EditText fourthText, EditText fifthText, EditText sixthText, CheckBox box) {
        this.activity = activity;
        this.firstText = firstText;
        this.secondText = secondText;
        this.flag = flag;
        this.thirdText = thirdText;
        this.fourthText = fourthText;
        this.fifthText = fifthText;
        this.sixthText = sixthText;
        this.box = box;
    }

    @Override
    public final void run() {
        // Arguments are passed in the constructor's order; the target method's parameter order
        // must match if either side changes.
        activity._lambda$login$118$com_valrovia_tienda_MainActivity(firstText, secondText, flag, thirdText, fourthText, fifthText, sixthText, box);
    }
}
