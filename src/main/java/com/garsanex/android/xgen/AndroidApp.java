/*
 * Static hook with an empty body, so calling it at any time has no effect.
 */
package com.garsanex.android.xgen;

import android.app.Activity;

/**
 * Hook for app-wide work on resume, which is not part of this project: a no-op.
 */
public class AndroidApp {
    public static void onResume(Activity activity) {
    }
}
