/*
 * Receives the outcome of a Validate call: validated, duplicate, or failed with a reason.
 */
package com.elravo.giservices.billing;

public interface GIPurchaseValidatorListener {
    public void OnPurchaseValidated();
    public void OnPurchaseDuplicate();
    public void OnPurchaseFailedToValidate(GIPaymentFailReason reason);
}
