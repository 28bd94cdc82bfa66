/*
 * Only logs each activity resume and pause; the services object passed to the constructor is not
 * kept.
 */
package com.elravo.giservices.utils;

import android.app.Activity;

import com.elravo.giservices.GIServices;

/**
 * Told by GIServices when an activity comes to the foreground and when it leaves it; sessions
 * themselves are timed by GIServices.
 */
public class ActivityTracker {

    public ActivityTracker(GIServices s) {
    }

    public void onActivityResumed(Activity activity) {
        GILogger.d("Activity resumed: " + activity);
    }

    public void onActivityPaused(Activity activity) {
        GILogger.d("Activity paused: " + activity);
    }
}
