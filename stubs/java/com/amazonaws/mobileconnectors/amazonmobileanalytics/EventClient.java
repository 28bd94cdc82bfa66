/*
 * Stand-in for Amazon Mobile Analytics' EventClient (AWS Android SDK), which no registry serves: it
 * keeps and prints every recorded event; submitting sends nothing anywhere.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private final List<AnalyticsEvent> recorded = new ArrayList<AnalyticsEvent>();

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        System.out.println("AMA event: " + event);
        recorded.add(event);
    }

    /**
     * Recorded events also stay in the list, where the real client would upload them.
     */
    public void submitEvents() {
    }

    public synchronized List<AnalyticsEvent> getRecordedEvents() {
        return new ArrayList<AnalyticsEvent>(recorded);
    }
}
