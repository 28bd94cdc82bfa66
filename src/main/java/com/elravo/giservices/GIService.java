/*
 * Declares a callback contract for a service: notifications about integrations, connectivity,
 * settings loading, sessions, activity lifecycle and results, ad stats events and incentives, plus
 * setters that pass user attributes in. Every method returns void, and the interface defines no
 * call order.
 */
package com.elravo.giservices;

import android.app.Activity;
import android.content.Intent;

import com.elravo.giservices.stats.AdsEvent;

import org.json.JSONObject;

public interface GIService {
	public void OnIntegrationActive(String name, JSONObject data);		
	public void OnInternetAvailable();
	//ElraVo settings updated or failed to load
	public void OnSettingsUpdated();
	public void OnSettingsFailed();
	public void OnPrerollEnabled(String placement);
	public void LoadingEnabled(boolean state);
	//Notifies about a new session
	public void OnNewSession();
	/**
	 * Takes the same three parameters as Activity.onActivityResult.
	 */
	public void OnActivityResult(final int requestCode, final int resultCode, final Intent data);
	public void OnPause(Activity activity);
	public void OnResume(Activity activity);
	//Notifies about ad stats events
	public void IncomingEvent(final AdsEvent event);
	public void OnInsentive(final JSONObject incentive);
	public void SetAFID(String afid);
	public void SetUserID(String uid);
	public void SetUserCountry(String country);
	public void SetUserOrganic(boolean isOrganic);
	public void SetUserIap(boolean isPaying);
	/**
	 * Takes a plain int, so this contract enforces no range on days.
	 */
	public void SetDaysSinceInstall(int days);  
}
