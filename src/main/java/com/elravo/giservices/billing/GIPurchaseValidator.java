/*
 * Checks a receipt, its signature, price and currency, and reports to the given listener.
 */
package com.elravo.giservices.billing;

public interface GIPurchaseValidator {
    public void Validate(String json, String sign, String price, String currency, GIPurchaseValidatorListener listener);
}
