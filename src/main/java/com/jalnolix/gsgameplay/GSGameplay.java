/*
 * Gameplay service module that owns the payment manager, bonus manager and bonus handler and
 * forwards lifecycle, settings, user and bonus callbacks to them. Init supplies the app key and
 * Activity, and that Activity is what marks the module as initialized. Prize timing and scale are
 * read from the shared settings and compared against the services clock. Launch intents are
 * reduced to their URI and sent to the hub as analytics events.
 */
package com.jalnolix.gsgameplay;

import android.app.Activity;
import android.content.Intent;

import logging.Logger;

import analytics.Event;
import bonus.BonusManager;
import bonusevents.BonusHandler;
import payment.PaymentManager;

import core.ServiceModule;
import core.Services;

public class GSGameplay implements ServiceModule
{
	public Services services = null;
	public String appKey;
	public Activity activity = null;
	
	public PaymentManager paymentManager = null;
	public BonusManager bonusManager = null;
	public BonusHandler bonusHandler = null;
	
	public GSGameplay (Services services)
	{
		Logger.info("Created gameplay service");
		this.services = services;
		
		// All three helpers get this module, so they can reach the services and activity through
		// its getters.
		bonusManager = new BonusManager(this);
		paymentManager = new PaymentManager(this);
		bonusHandler = new BonusHandler(this);
	}
	
	public Activity GetActivity ()
	{
		return this.activity;
	}
	
	public BonusManager GetBonusManager ()
	{
		return this.bonusManager;
	}
	
	public PaymentManager GetPaymentManager ()
	{
		return this.paymentManager;
	}
	
	public int GetPrizeEndTime ()
	{
		return this.services.getSettings().getInt("prize_end", 0);
	}
	
	public int GetPrizeLeftTime ()
	{
		// The end time is an absolute settings value; for example, an end of 1000 at time 940
		// leaves 60, and any end already passed yields 0.
		long endTime = this.GetPrizeEndTime();
		if (endTime < this.services.getTime())
			return 0;
		else
			return (int)(endTime - this.services.getTime());
	}
	
	public float GetPrizeScale ()
	{
		// Without an active prize, the multiplier stays neutral whatever the settings say.
		if (this.GetPrizeLeftTime() <= 0)
			return 1.0f;
		// The setting is a percentage clamped to 0.5 to 5.0: 250 gives 2.5, 30 is raised to 0.5
		// and 600 is lowered to 5.0.
		float scale = this.services.getSettings().getInt("prize_scale", 100) / 100.0f;
		if (scale < 0.5f)
			scale = 0.5f;
		if (scale >= 5.0f)
			scale = 5.0f;
		return scale; 
	}
	
	public Services GetServices ()
	{
		return this.services;
	}
	
	public void Init (String appKey, Activity activity)
	{
		this.appKey = appKey;
		this.activity = activity;
	}

	@Override
	public boolean IsInitialized ()
	{
		return this.activity != null;
	}
	
	public void OnBonusGiven (String bonus)
	{
		// Only the part before the first '#' is the ID, so "gold#3" becomes "gold", and a string
		// without '#' is used whole.
		String bonusId = bonus.split("#")[0];
		bonusHandler.onBonusGiven(bonusId);
	}
	
	public void OnBonusWontGive (String bonus)
	{
		String bonusId = bonus.split("#")[0];
		bonusHandler.onBonusWontGive(bonusId);
	}
	
	@Override
	public void OnIncomingBonus (String bonus, String param)
	{
		bonusHandler.onIncomingBonus(bonus, param);
	}
	
	@Override
	public void OnInternetAvailable ()
	{
		paymentManager.onInternetAvailable();
	}
	
	public void OnNewIntent (Intent intent)
	{
		Logger.info("OnNewIntent");
		if (intent == null)
			return;
		String uri = intent.toUri(0);
		// Drops everything from the first '#', so only the part before any fragment is reported.
		uri = uri.split("#")[0];
		Logger.info("URL: " + uri);
		// Only a non-empty URI produces a launch.reason event.
		if (uri != null && !uri.isEmpty())
			services.getHub().sendEvent(new Event("launch.reason").put("intent", uri));
	}
	
	@Override
	public void OnPause (Activity activity)
	{
		paymentManager.onPause(activity);
	}
	
	@Override
	public void OnResume(Activity activity)
	{
		paymentManager.onResume(activity);
	}
	
	@Override
	public void OnSettingsUpdated ()
	{
		paymentManager.onSettingsUpdated();
	}
	
	@Override
	public void SetUserID (String userID)
	{
		paymentManager.setUserId(userID);
	}
}
