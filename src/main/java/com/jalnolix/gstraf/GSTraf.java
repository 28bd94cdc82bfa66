/*
 * Traffic-tracking service module that, in Init, checks the given user ID against the hub's, then
 * registers an AppsFlyer tracker and attempts a Facebook tracker with the hub. Purchase validation
 * defaults to on, but Init turns it off when the AppsFlyer tracker reports that validation is
 * forbidden. Later calls to enable it are refused in that case. The setter reads the tracker, so
 * it relies on Init having run first.
 */
package com.jalnolix.gstraf;

import logging.Logger;

import tracking.AppsFlyerTracker;
import tracking.FacebookTracker;

import core.ServiceModule;
import core.Services;

public class GSTraf implements ServiceModule
{
	public Services services = null;
	
	public AppsFlyerTracker appsFlyer = null;
	public boolean appsFlyerPurchaseValidation = true;
	
	public GSTraf (Services services)
	{
		Logger.info("Created traf service");
		this.services = services;
	}
	
	public boolean GetAppsFlyerPurchaseValidation ()
	{
		return this.appsFlyerPurchaseValidation;
	}
	
	public Services GetServices ()
	{
		return this.services;
	}
	
	public void Init (String appsFlyerDevKey, String appsFlyerUserId)
	{
		Logger.info("Initing traf with AppsFlyerID " + appsFlyerDevKey + " / (customer user ID) " + appsFlyerUserId);
	
		String userId = services.getHub().getUserId();
		// An empty hub ID with a non-empty given ID only warns; any other mismatch, such as hub
		// "a" with given "", is reported as an error, and equal IDs, including both empty, pass
		// silently.
		if (userId.isEmpty() && !appsFlyerUserId.isEmpty())
			Logger.warning("GSTraf: initializing with UserID '" + appsFlyerUserId + "' while there was no call to GSServices.WithUser(id)");
		else if (userId.compareTo(appsFlyerUserId) != 0)
			services.reportError("GSTraf: initializing with UserID '" + appsFlyerUserId + "' which differs from main one '" + userId + "' (settled through GSServices.WithUser(id))", "gstraf_check_user_id_differss");
	
		appsFlyer = new AppsFlyerTracker(this, appsFlyerDevKey, appsFlyerUserId);
		services.getHub().addModule(appsFlyer);
		
		// Stays null if the constructor throws, so the check below catches both a failed
		// construction and a tracker that did not initialize.
		FacebookTracker facebook = null;
		try
		{
			facebook = new FacebookTracker(this);
			services.getHub().addModule(facebook);
		}
		catch (Exception e)
		{
			Logger.error("Initing traf: Can't init GSFacebook: " + e.getMessage() + " (cause: " + (e.getCause() != null ? e.getCause().toString() : "unknown") + ")");
		}
		
		if (facebook == null || !facebook.isInitialized())
			services.reportError("GSTraf: GSFacebook wasn't initialized, please recheck ID", "gstraf_fb_check_initialized_error_dialog");
		
		// This must follow the tracker's creation, because the setter asks the tracker whether
		// validation is forbidden.
		if (appsFlyer.isValidationForbidden())
		{
			Logger.info("GSTraf: As validation is forbidden of platform make auto call to forbid purchase validation");
			this.SetAppsFlyerPurchaseValidation(false);
		}
	}
	
	@Override
	public boolean IsInitialized ()
	{
		return this.appsFlyer != null;
	}
	
	public void SetAppsFlyerPurchaseValidation (boolean value)
	{
		// Only enabling is refused on a forbidden platform; disabling is always accepted and
		// logged.
		if (value && appsFlyer.isValidationForbidden())
		{
			services.reportError("GSTraf: SetAppsFlyerPurchaseValidation: trying to enable validation for non Google Play platform", "gstraf_validation_non_gp");
			return;
		}
		Logger.info("GSTraf: SetAppsFlyerPurchaseValidation: " + appsFlyerPurchaseValidation + " -> " + value);	
		this.appsFlyerPurchaseValidation = value;
	}
}
