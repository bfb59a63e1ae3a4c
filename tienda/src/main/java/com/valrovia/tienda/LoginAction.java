/*
 * Defers a login or registration attempt until run() is called, which forwards every captured
 * input to MainActivity.submitLogin in constructor order. The EditText and CheckBox views are
 * stored rather than their text, so submitLogin gets the views as they stand when run() executes.
 * register is the one value fixed at construction.
 */
package com.valrovia.tienda;

import android.widget.CheckBox;
import android.widget.EditText;

public final class LoginAction implements Runnable {
    public final MainActivity activity;
    public final EditText email;
    public final EditText password;
    public final boolean register;
    public final EditText name;
    public final EditText surname;
    public final EditText phone;
    public final EditText repeat;
    public final CheckBox privacy;

    public LoginAction(MainActivity activity, EditText email, EditText password, boolean register,
            EditText name, EditText surname, EditText phone, EditText repeat, CheckBox privacy) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.register = register;
        this.name = name;
        this.surname = surname;
        this.phone = phone;
        this.repeat = repeat;
        this.privacy = privacy;
    }

    @Override
    public final void run() {
        activity.submitLogin(email, password, register, name, surname, phone, repeat, privacy);
    }
}
