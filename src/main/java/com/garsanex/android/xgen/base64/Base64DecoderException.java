/*
 * Checked exception thrown when Base64.decode rejects its input.
 */
package com.garsanex.android.xgen.base64;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
