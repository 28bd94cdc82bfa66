/*
 * Plain holder with final fields. The pixel array is stored as passed, not copied.
 */
package com.garsanex.android.xgen;

/**
 * What makeNativeTextBitmap hands to the engine: RGBA pixels, width * height * 4 bytes, rows
 * bottom-up.
 */
public class NativeTextResult {
    /**
     * For example, a 10 by 2 bitmap holds 80 bytes.
     */
    public final byte[] pixels;
    public final int width;
    public final int height;

    public NativeTextResult(byte[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }
}
