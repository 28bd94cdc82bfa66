/*
 * Static entry points mirroring the activity's lifecycle, its results, new intents and key
 * presses, each with an empty body. They need no setup and change nothing in any order, so the
 * activity can forward every callback unconditionally.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Hook for the PW purchase SDK, which is not part of this project: every callback is a no-op.
 */
public class PWPurchaseManager {
    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void onKeyDown(Activity activity, int keyCode, KeyEvent event) {
    }
}
