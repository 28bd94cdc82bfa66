/*
 * Converts each AdsEvent into a Firebase Analytics event. Its Bundle holds the user id, the
 * attributes as strings and the metrics as doubles, and it is logged under the prefixed name.
 */
package com.elravo.giservices.stats;

import android.os.Bundle;

import com.elravo.giservices.GIServices;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs to Firebase Analytics: an event's attributes and metrics become its parameters.
 */
public class FirebaseStatsSender extends EventStatsSender {
    private FirebaseAnalytics analytics;

    public FirebaseStatsSender(GIServices s) {
        super("FIREBASE");
        analytics = FirebaseAnalytics.getInstance(s.GetContext());
        CreateFilter(s, "FIREBASE");
    }

    @Override
    public void SendEvent(String uid, AdsEvent event) {
        Bundle params = new Bundle();
        // Put first, so an attribute that is also named user_id replaces this value in the Bundle.
        params.putString("user_id", uid);
        for (AdsEvent.Attribute a : event.mAttributes) {
            params.putString(a.mName, a.mValue);
        }
        for (AdsEvent.Metric m : event.mMetrics) {
            params.putDouble(m.mName, m.mValue);
        }
        analytics.logEvent(EventName(event), params);
    }

    /**
     * Nothing is held here between calls, since logEvent hands each event over immediately, so
     * there is nothing to flush.
     */
    @Override
    public void Flush() {
    }
}
