/*
 * Stand-in for Amazon Mobile Analytics' MobileAnalyticsManager (AWS Android SDK), which no registry
 * serves: one manager per app id, keeping the ids it was created with and its event client.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> instances = new HashMap<String, MobileAnalyticsManager>();

    private final String appId;
    private final String identityPoolId;
    private final EventClient eventClient = new EventClient();

    private MobileAnalyticsManager(String appId, String identityPoolId) {
        this.appId = appId;
        this.identityPoolId = identityPoolId;
    }

    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId, String identityPoolId) {
        MobileAnalyticsManager manager = instances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager(appId, identityPoolId);
            instances.put(appId, manager);
        }
        return manager;
    }

    public static synchronized MobileAnalyticsManager getInstance(String appId) {
        return instances.get(appId);
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public EventClient getEventClient() {
        return eventClient;
    }
}
