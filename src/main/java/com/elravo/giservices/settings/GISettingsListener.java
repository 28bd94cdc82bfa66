/*
 * Two callbacks, one for updated settings and one for a failed load.
 */
package com.elravo.giservices.settings;

public interface GISettingsListener {
    public void OnSettingsUpdated();
    public void OnSettingsFailed();
}
