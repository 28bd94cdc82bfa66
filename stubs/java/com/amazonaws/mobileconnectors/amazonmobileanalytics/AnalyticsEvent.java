/*
 * Stand-in for Amazon Mobile Analytics' AnalyticsEvent (AWS Android SDK), which no registry serves:
 * an event type with its string attributes and numeric metrics.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsEvent {
    private final String eventType;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final Map<String, Double> metrics = new LinkedHashMap<String, Double>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public AnalyticsEvent withMetric(String name, Double value) {
        metrics.put(name, value);
        return this;
    }

    public String getEventType() {
        return eventType;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public Double getMetric(String name) {
        return metrics.get(name);
    }

    @Override
    public String toString() {
        return eventType + " " + attributes + " " + metrics;
    }
}
