/*
 * Static debug-logging helpers that send every message under the single tag XGEN, prefixed with
 * the caller's local tag; a private constructor that throws blocks instantiation.
 */
package com.garsanex.android.xgen;

import android.util.Log;

public final class XGenLog {

    private static final String _tag = "XGEN";

    private XGenLog() {
        throw new AssertionError();
    }

    public static void d(String localTag, String msg)
    {
        String result = String.format("%s: %s", localTag, msg);
        Log.d(_tag,  result);
    }

    public static void d(String localTag, String msg, Object... args)
    {
        String details = msg;
        // Formatting is skipped when no arguments are given, so msg is printed as-is.
        if (args != null && args.length > 0){
            details = String.format(msg, args);
        }
        String result = String.format("%s: %s", localTag, details);
        Log.d(_tag,  result);
    }
}
