/*
 * Packages a checkout submission as a Runnable. The constructor captures the delivery and payment
 * spinners, the invoice, keep and acceptance checkboxes, the invoice type, the prepared checkout,
 * the form fields, the codes and the message view. run() passes them in the same order to
 * MainActivity.submitCheckout. Nothing is checked here, so any validation happens in
 * submitCheckout when run() is invoked.
 */
package com.valrovia.tienda;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;

/**
 * Runnable carrying the checkout submit state; the fields map and the codes array are held by
 * reference, so changes made elsewhere before run() are visible to it.
 */
public final class CheckoutSubmitAction implements Runnable {
    public final MainActivity activity;
    /**
     * severalDelivery, severalPayment and saved are copied when the object is built, so later
     * changes to the values they came from do not reach submitCheckout.
     */
    public final boolean severalDelivery;
    public final Spinner delivery;
    public final boolean severalPayment;
    public final Spinner payment;
    public final JSONObject prepared;
    public final CheckBox invoice;
    public final CheckBox keep;
    public final Spinner invoiceType;
    public final Map<String, EditText> fields;
    public final CheckBox accept;
    public final boolean saved;
    public final String[][] codes;
    public final TextView problem;

    public CheckoutSubmitAction(MainActivity activity, boolean severalDelivery, Spinner delivery, boolean severalPayment,
            Spinner payment, JSONObject prepared, CheckBox invoice, CheckBox keep, Spinner invoiceType,
            Map<String, EditText> fields, CheckBox accept, boolean saved, String[][] codes, TextView problem) {
        this.activity = activity;
        this.severalDelivery = severalDelivery;
        this.delivery = delivery;
        this.severalPayment = severalPayment;
        this.payment = payment;
        this.prepared = prepared;
        this.invoice = invoice;
        this.keep = keep;
        this.invoiceType = invoiceType;
        this.fields = fields;
        this.accept = accept;
        this.saved = saved;
        this.codes = codes;
        this.problem = problem;
    }

    @Override
    public final void run() {
        activity.submitCheckout(severalDelivery, delivery, severalPayment, payment, prepared, invoice, keep, invoiceType,
                fields, accept, saved, codes, problem);
    }
}
