package com.elravo.giservices.utils;

import android.app.Activity;

import com.elravo.giservices.GIServices;

/**
 * Keeps the activity in the foreground: set on resume, cleared when that activity pauses.
 */
public class ActivityTracker {
    private Activity current;

    public ActivityTracker(GIServices s) {
    }

    public void onActivityResumed(Activity activity) {
        GILogger.d("Activity resumed: " + activity);
        current = activity;
    }

    public void onActivityPaused(Activity activity) {
        GILogger.d("Activity paused: " + activity);
        if (current == activity) {
            current = null;
        }
    }
}
