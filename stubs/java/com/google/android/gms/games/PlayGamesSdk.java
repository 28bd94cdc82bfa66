/*
 * Stand-in for Play Games Services v2's PlayGamesSdk, which no registry serves: initialize marks
 * the SDK ready, and the PlayGames client getters refuse to work before it.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    static boolean initialized;

    /**
     * Ignores the context and only sets the flag.
     */
    public static void initialize(Context context) {
        initialized = true;
    }
}
