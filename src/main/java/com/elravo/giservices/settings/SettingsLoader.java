/*
 * Requests the settings JSON for one project. A parsed answer is stored in GISettings before
 * success is reported to GIServices. A failed request or an unparsable body reports failure and
 * leaves the previous settings in place. The first load starts from the constructor. While loading
 * is disabled, non-forced requests are only remembered, and re-enabling runs a single load for all
 * of them.
 */
package com.elravo.giservices.settings;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONObject;

/**
 * Loads the project's settings from the server into GISettings and reports the result to
 * GIServices, which tells its services and its listener.
 */
public class SettingsLoader {
    private GIServices services;
    private String projectId;
    private boolean loadingEnabled = true;
    /**
     * Set by a non-forced load that was refused while loading was disabled. Several refused loads
     * leave one flag, so they replay as a single load.
     */
    private boolean pending = false;

    public SettingsLoader(GIServices s, String projectId) {
        services = s;
        this.projectId = projectId;
        // loadingEnabled starts true, so this first request always goes out.
        loadSettings(false, null);
    }

    /**
     * A forced load runs even while loading is disabled; any other one waits for it to be enabled.
     * The result reaches the listener through GIServices, which holds the same one.
     */
    public void loadSettings(boolean forced, GISettingsListener listener) {
        if (!loadingEnabled && !forced) {
            pending = true;
            return;
        }
        // Cleared here, so a forced load also satisfies any non-forced load that was waiting.
        pending = false;

        // The project id is appended straight after GI_SETTINGS_URL as app=, so that URL must
        // already end where a query parameter can begin.
        new GIHTTPHelper(AdsSettings.GI_SETTINGS_URL + "app=" + projectId).MakeRequest(false, new GIHTTPListener() {
            @Override
            public void OnSuccess(String data) {
                try {
                    // The body is parsed before SetSettings is called, so a bad body throws first
                    // and the old settings stay.
                    services.GetSettings().SetSettings(new JSONObject(data));
                } catch (Exception e) {
                    GILogger.d("Failed to parse settings: " + e.getMessage());
                    services.OnSettingsFailed();
                    // Returning here keeps OnSettingsUpdated from firing after a failure has been
                    // reported.
                    return;
                }
                services.OnSettingsUpdated();
            }

            @Override
            public void OnError(String error) {
                GILogger.d("Failed to load settings: " + error);
                services.OnSettingsFailed();
            }
        });
    }

    public void setLoadingEnabled(boolean enabled) {
        // Disabling does not stop a request that has already been sent.
        loadingEnabled = enabled;
        if (enabled && pending) {
            loadSettings(false, null);
        }
    }
}
