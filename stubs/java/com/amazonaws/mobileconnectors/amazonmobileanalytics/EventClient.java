/*
 * Stand-in for Amazon Mobile Analytics' EventClient (AWS Android SDK), which no registry serves: it
 * keeps every recorded event, prints it, and counts how many of them were submitted.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private final List<AnalyticsEvent> recorded = new ArrayList<AnalyticsEvent>();
    private int submitted;

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        System.out.println("AMA event: " + event);
        recorded.add(event);
    }

    public synchronized void submitEvents() {
        submitted = recorded.size();
    }

    public synchronized List<AnalyticsEvent> getRecordedEvents() {
        return new ArrayList<AnalyticsEvent>(recorded);
    }

    public synchronized int getSubmittedCount() {
        return submitted;
    }
}
