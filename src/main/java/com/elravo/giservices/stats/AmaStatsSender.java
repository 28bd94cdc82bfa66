/*
 * Turns each AdsEvent into an Amazon Mobile Analytics event tagged with the user id and records it
 * in the event client. What has been recorded goes out when Flush submits it. The callbacks
 * inherited from EventStatsSender feed SendEvent.
 */
package com.elravo.giservices.stats;

import android.content.Context;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.elravo.giservices.GIServices;

/**
 * Records to Amazon Mobile Analytics: an event's attributes and metrics become the Amazon event's.
 */
public class AmaStatsSender extends EventStatsSender {
    private EventClient client;

    public AmaStatsSender(Context context, String appId, String identityPoolId) {
        super("AMA");
        // getOrCreateInstance returns the existing analytics manager for an app id that has been
        // seen before, so senders created for the same app share one client.
        client = MobileAnalyticsManager.getOrCreateInstance(context, appId, identityPoolId).getEventClient();
        // Takes the services from GIServices.GetInstance(), whereas FirebaseStatsSender is handed
        // them in its constructor.
        CreateFilter(GIServices.GetInstance(), "AMA");
    }

    @Override
    public void SendEvent(String uid, AdsEvent event) {
        AnalyticsEvent ae = client.createEvent(EventName(event)).withAttribute("user_id", uid);
        for (AdsEvent.Attribute a : event.mAttributes) {
            ae.withAttribute(a.mName, a.mValue);
        }
        for (AdsEvent.Metric m : event.mMetrics) {
            ae.withMetric(m.mName, m.mValue);
        }
        // recordEvent only stores the event; submitEvents in Flush sends what has been stored.
        client.recordEvent(ae);
    }

    @Override
    public void Flush() {
        client.submitEvents();
    }
}
