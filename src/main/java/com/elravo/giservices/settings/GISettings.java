/*
 * Holds the last settings JSON as one object that SetSettings replaces whole, and serves named
 * sub-objects from it. The static flags are global switches, shared by every instance.
 */
package com.elravo.giservices.settings;

import com.elravo.giservices.GIServices;

import org.json.JSONObject;

/**
 * The settings the server sent last, kept by the settings loader, and the library's switches.
 */
public class GISettings {
    public static final String TRAF_FILENAME = "gi_traf";
    public static boolean USE_VALIDATION = false;
    public static boolean mDebugLogging = false;

    /**
     * Starts empty, so a lookup before the first load returns null instead of throwing.
     */
    private JSONObject settings = new JSONObject();

    public GISettings(GIServices s) {
    }

    public void SetSettings(JSONObject json) {
        settings = json;
    }

    /**
     * Returns null when the name is missing or when its value is not a JSON object.
     */
    public JSONObject GetSettingJSON(String name) {
        return settings.optJSONObject(name);
    }
}
