/*
 * Keeps a set of event names read from a JSON config. It forwards to its sender only the events
 * whose unprefixed name is in the set, or every event once the config says all.
 */
package com.elravo.giservices.stats;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes on to its sender the events its config names: {"events": ["Install", "Levelup"]}, or
 * {"events": "all"} for every event.
 */
public class StatsFilter {
    public String filterName;
    protected StatsSender sender;
    protected boolean all;
    /**
     * Names are compared with mEventName exactly, case included, and mEventName carries no prefix,
     * so a config lists "Auction_started", not "a_Auction_started".
     */
    protected Set<String> events = new HashSet<String>();

    public StatsFilter(StatsSender sender, String name, JSONObject config) throws JSONException {
        this.sender = sender;
        filterName = name;
        parse(config);
    }

    public void clear() {
        all = false;
        events.clear();
    }

    /**
     * Adds to the names already held, so call clear() first to replace a config. {"events": "all"}
     * sets all and returns, keeping any names read earlier. A missing or non-array events value
     * makes getJSONArray throw JSONException.
     */
    public void parse(JSONObject config) throws JSONException {
        if ("all".equals(config.opt("events"))) {
            all = true;
            return;
        }
        JSONArray list = config.getJSONArray("events");
        for (int i = 0; i < list.length(); i++) {
            events.add(list.getString(i));
        }
    }

    public void filterEvent(String uid, AdsEvent event) {
        if (all || events.contains(event.mEventName)) {
            sender.SendEvent(uid, event);
        }
    }
}
