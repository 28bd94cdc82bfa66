/*
 * Holds one GIServices in a static field that initGIAds fills, and forwards lifecycle calls to it
 * only once that field is set. Calls made before initGIAds are dropped, not queued. Calling
 * initGIAds again replaces the stored services.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Intent;

import com.elravo.gigameplay.GIGameplay;
import com.elravo.giservices.GIServices;

/**
 * Joins the services library to the app: initGIAds creates and starts GIServices, and the
 * activity's pause, resume and results reach it once it exists. The ad-network ids and tracking
 * flags are for the ads module, which this build does not have.
 */
public class AndroidVideoAdvertisementManager {
    private static GIServices mServices = null;

    public static void initGIAds(String appId, String gaMeasurementId, String identityPoolId, String userId,
                                 String streamName, String adMobAppId, String facebookAppId,
                                 boolean personalizedGoogleAds, boolean limitAdTrackingApple,
                                 boolean limitAdTrackingFacebook, boolean logTest) {
        Activity activity = XGenEngineStarter.getActivity();
        // Set before the services are constructed, so the logging choice already applies inside
        // Init.
        GIServices.SetLogging(logTest);
        GIServices services = new GIServices(activity.getApplication(), appId).Init(activity);
        // Stored right after Init, so from here on pause and resume reach the services even if a
        // later step throws.
        mServices = services;
        services.WithUser(userId);
        services.GetStats().ActivateAWSSender(activity, identityPoolId, streamName);
        // The cast throws ClassCastException unless InitGameplay returns a GIGameplay. That
        // object's payment manager then becomes the purchase validator.
        GIGameplay gameplay = (GIGameplay) services.InitGameplay();
        services.SetPurchaseValidator(gameplay.GetPaymentManager());
        // Ads start last, once the user, the stats sender and the validator are in place.
        services.InitAds(activity);
    }

    public static void onPause(Activity activity) {
        if (mServices != null)
            mServices.OnPause(activity);
    }

    public static void onResume(Activity activity) {
        if (mServices != null)
            mServices.OnResume(activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mServices != null)
            mServices.OnActivityResult(requestCode, resultCode, data);
    }
}
