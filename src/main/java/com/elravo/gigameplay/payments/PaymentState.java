/*
 * Two states of a payment upload: idle (None) or Uploading.
 */
package com.elravo.gigameplay.payments;

public enum PaymentState {
    None,
    Uploading
}
