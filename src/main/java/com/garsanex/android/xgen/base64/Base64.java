/*
 * Wraps the JDK's standard Base64 decoder so that malformed input surfaces as the checked
 * Base64DecoderException, carrying the decoder's message.
 */
package com.garsanex.android.xgen.base64;

public class Base64 {
    /**
     * Decodes standard Base64 (RFC 4648 alphabet, with padding). Anything else throws.
     */
    public static byte[] decode(String source) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(source);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
