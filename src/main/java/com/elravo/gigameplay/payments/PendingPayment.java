/*
 * Holds a receipt's four strings in public mutable fields. They are the same four values
 * GIPurchaseValidator.Validate takes.
 */
package com.elravo.gigameplay.payments;

/**
 * A purchase receipt waiting in GIPaymentManager's queue.
 */
public class PendingPayment {
    public String json;
    public String sign;
    public String price;
    public String currency;

    public PendingPayment(String json, String sign, String price, String currency)
    {
        this.json = json;
        this.sign = sign;
        this.price = price;
        this.currency = currency;
    }
}
