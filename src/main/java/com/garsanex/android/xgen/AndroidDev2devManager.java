/*
 * Accepts an activity and a key; the empty body makes calling it do nothing.
 */
package com.garsanex.android.xgen;

import android.app.Activity;

/**
 * Hook for the dev2dev SDK, which is not part of this project: a no-op.
 */
public class AndroidDev2devManager {
    public static void onCreate(Activity activity, String key) {
    }
}
