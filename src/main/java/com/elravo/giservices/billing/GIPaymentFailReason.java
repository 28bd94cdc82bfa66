/*
 * Why a purchase validation failed: the receipt was rejected, or the network failed.
 */
package com.elravo.giservices.billing;

public enum GIPaymentFailReason {
    WRONG_RECEIPT,
    NETWORK_ERROR,
}
