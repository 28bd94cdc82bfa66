/*
 * Stand-in for FMOD's Java side (org.fmod.FMOD), which no registry serves: it keeps the context
 * that init gets until close, as the sound library would hold it.
 */
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static void close() {
        context = null;
    }
}
