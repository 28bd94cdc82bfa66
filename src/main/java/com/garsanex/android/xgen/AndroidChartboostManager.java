/*
 * Static lifecycle entry points with empty bodies. They need no setup and do nothing in any order,
 * so an activity can call them unconditionally.
 */
package com.garsanex.android.xgen;

import android.app.Activity;

/**
 * Hook for the Chartboost SDK, which is not part of this project: every callback is a no-op.
 */
public class AndroidChartboostManager {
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

    public static void onDestroy(Activity activity) {
    }
}
