/*
 * Provides a hex digest helper and a reversible text transform. Encode XORs the text's bytes with
 * a repeating key joined from four parts, then Base64-encodes and URL-encodes the result; Decode
 * undoes those steps in reverse order. GIHTTPHelper applies Decode to the responses of requests
 * made with encoded set.
 */
package com.elravo.giservices.utils;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class GIUtils {
    // Parts of the XOR key used by Encode and Decode
    private static String xorKeyPart1 = ""; //$NON-NLS-1$
    private static String xorKeyPart2 = ""; //$NON-NLS-1$
    private static String xorKeyPart3 = ""; //$NON-NLS-1$
    private static String xorKeyPart4 = ""; //$NON-NLS-1$

    /**
     * Hashes the input's default-charset bytes with the named digest and returns lowercase hex,
     * two characters per byte; any failure, such as an unknown algorithm name, returns an empty
     * string.
     */
    public static String GetMD5Hash(String input) {
        try {
            final String digestAlgorithm = ""; //$NON-NLS-1$

            MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
            md.update(input.getBytes());
            byte[] digest = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns a negative byte into 0..255, e.g. -1 becomes 255 and
                // "ff"; the loop pads single digits, e.g. 10 gives "a" and then "0a".
                String hex = Integer.toHexString(b & 0xff);
                while (hex.length() < 2) {
                    hex = "0" + hex; //$NON-NLS-1$
                }
                sb.append(hex);
            }

            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String Encode(String data) {
        try {
            byte[] dataBytes = data.getBytes();

            // Encode and Decode must join the parts in this same 3-2-1-4 order, or Decode will not
            // reverse Encode.
            String xorKey = xorKeyPart3 + xorKeyPart2 + xorKeyPart1 + xorKeyPart4;
            byte[] keyBytes = xorKey.getBytes();
            char key;

            ByteBuffer encrypted = ByteBuffer.allocate(dataBytes.length);

            for (int i = 0; i < dataBytes.length; i++) {
                // The key repeats: byte i uses key byte i modulo the key length.
                key = (char) keyBytes[i % keyBytes.length];
                char dataByte = (char) dataBytes[i];

                // A negative byte cast to char lands above 0xFF, but the cast back to byte keeps
                // only the low 8 bits, so the per-byte XOR is exact.
                char xorByte = (char) (dataByte ^ key);
                encrypted.put((byte) xorByte);
            }

            String encoded = Base64.encodeToString(encrypted.array(), Base64.DEFAULT);
            encoded = URLEncoder.encode(encoded);
            GILogger.d("" //$NON-NLS-1$
                    + encoded);

            return encoded;
        } catch (Exception e) {
            GILogger.d("!!!! D FAIL: " //$NON-NLS-1$
                    + e.getMessage() + " / "); //$NON-NLS-1$
        }

        return ""; //$NON-NLS-1$
    }

    public static String Decode(String data) {
        try {
            String encoded = URLDecoder.decode(data);
            // Trailing '=' padding is stripped before Base64 decoding, e.g. "QUI=" becomes "QUI".
            while (encoded.length() > 0 && encoded.endsWith("=")) {
                encoded = encoded.substring(0, encoded.length() - 1);
            }
            byte[] dataBytes = Base64.decode(encoded, Base64.DEFAULT);

            String xorKey = xorKeyPart3 + xorKeyPart2 + xorKeyPart1 + xorKeyPart4;
            byte[] keyBytes = xorKey.getBytes();
            char key;

            StringBuffer decrypted = new StringBuffer();

            for (int i = 0; i < dataBytes.length; i++) {
                key = (char) keyBytes[i % keyBytes.length];
                char dataByte = (char) dataBytes[i];

                char xorByte = (char) (dataByte ^ key);
                // Each byte is appended as one char instead of being decoded with a charset, so
                // the result matches the original text when that text was ASCII.
                decrypted.append(xorByte);
            }

            String result = decrypted.toString();
            GILogger.d("" //$NON-NLS-1$
                    + result);

            return result;
        } catch (Exception e) {
            GILogger.d("!!!! D FAIL: " //$NON-NLS-1$
                    + e.getMessage() + " / "); //$NON-NLS-1$
        }

        return ""; //$NON-NLS-1$
    }
}
