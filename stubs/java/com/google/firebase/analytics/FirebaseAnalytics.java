/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which no
 * registry serves: one instance per process, keeping and printing every event logged to it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    public static class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;
    private final List<Event> events = new ArrayList<Event>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Real Firebase drops events whose names break its naming rules, but here every name is kept.
     */
    public synchronized void logEvent(String name, Bundle params) {
        System.out.println("Firebase event: " + name + " " + params);
        events.add(new Event(name, params));
    }

    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<Event>(events);
    }
}
