/*
 * Models one analytics event as a name, an optional prefix and two ordered lists: string
 * attributes and numeric metrics. The With overloads append to those lists and return the same
 * instance, so calls can be chained.
 */
package com.elravo.giservices.stats;

import java.util.LinkedList;
import java.util.List;

public class AdsEvent {
	public String mPrefix;
	public String mEventName;
	public List<Attribute> mAttributes;
	public List<Metric> mMetrics;
	
	public static final String METRIC_LEVEL = "level";
	public static final String EVENT_LEVEL_UP = "levelup";
	
	public static class Attribute {
		public String mName;
		public String mValue;
		public Attribute(String name, String value) {
			mName = name;
			mValue = value;
		}
	}
	
	public static class Metric {
		public String mName;
		public double mValue;
		public Metric(String name, double value) {
			mName = name;
			mValue = value;
		}
	}
	
	public AdsEvent(String eventName) {
		mEventName = eventName;
		// The prefix starts as an empty string rather than null, and SetPrefix can replace it.
		mPrefix = "";
		mAttributes = new LinkedList<AdsEvent.Attribute>();
		mMetrics = new LinkedList<AdsEvent.Metric>();
	}
	
	public void SetPrefix(String prefix) {
		mPrefix = prefix;
	}
	
	public String GetPrefix() {
		return mPrefix;
	}
	
	/**
	 * An int value is widened to double and stored as a metric, not as an attribute.
	 */
	public AdsEvent With(String attrName, int attrValue) {
		mMetrics.add(new Metric(attrName, attrValue));
		return this;
	}
	
	public AdsEvent With(String attrName, double attrValue) {
		mMetrics.add(new Metric(attrName, attrValue));
		return this;
	}
	
	public AdsEvent With(String attrName, String attrValue) {
		mAttributes.add(new Attribute(attrName, attrValue));
		return this;
	}
}
