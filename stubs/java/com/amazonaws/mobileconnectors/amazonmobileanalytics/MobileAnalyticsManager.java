/*
 * Stand-in for Amazon Mobile Analytics' MobileAnalyticsManager (AWS Android SDK), which no registry
 * serves: one manager per app id, with its event client.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> instances = new HashMap<String, MobileAnalyticsManager>();

    private final EventClient eventClient = new EventClient();

    /**
     * The context and identity pool id are ignored. The real SDK uses the pool id to get the
     * credentials it uploads with.
     */
    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId, String identityPoolId) {
        MobileAnalyticsManager manager = instances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager();
            instances.put(appId, manager);
        }
        return manager;
    }

    public static synchronized MobileAnalyticsManager getInstance(String appId) {
        return instances.get(appId);
    }

    public EventClient getEventClient() {
        return eventClient;
    }
}
