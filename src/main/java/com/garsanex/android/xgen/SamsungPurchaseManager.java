/*
 * Accepts an activity and a test-mode flag; calling it has no effect.
 */
package com.garsanex.android.xgen;

import android.app.Activity;

/**
 * Hook for the Samsung in-app purchase SDK, which is not part of this project: a no-op.
 */
public class SamsungPurchaseManager {
    public static void onCreate(Activity activity, boolean testMode) {
    }
}
