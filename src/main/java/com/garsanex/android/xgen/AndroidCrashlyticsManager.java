/*
 * The activity and the enabled flag are accepted, and calling this has no effect.
 */
package com.garsanex.android.xgen;

import android.app.Activity;

/**
 * Hook for Firebase Crashlytics, which is not part of this project: a no-op.
 */
public class AndroidCrashlyticsManager {
    public static void initializeCrashlytics(Activity activity, boolean enabled) {
    }
}
