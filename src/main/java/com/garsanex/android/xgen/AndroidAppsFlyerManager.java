/*
 * Static hook with an empty body; it needs no setup before being called.
 */
package com.garsanex.android.xgen;

/**
 * Hook for the AppsFlyer SDK, which is not part of this project: a no-op.
 */
public class AndroidAppsFlyerManager {
    public static void onCreate() {
    }
}
