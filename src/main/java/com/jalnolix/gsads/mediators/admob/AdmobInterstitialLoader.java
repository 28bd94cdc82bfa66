/*
 * Holds the load state of one interstitial ad unit, and the ad it loaded, for the bidder, the
 * displayer and the load callback to share. load starts a request on the UI thread only when the
 * unit id is set and the loader is idle; the callback later sets ad, loaded and loading. show
 * stores the listener and displayer for the callback's full-screen events, shows the ad and clears
 * loaded. The static accessors give the callback the same fields.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsservices.utils.Logger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AdmobInterstitialLoader {
    public String adUnitId;
    public String placement;
    // Volatile: a bidder's background thread polls them while the UI thread's callbacks set them.
    public volatile boolean loading;
    /**
     * True from a successful load until show runs, or until a show fails.
     */
    public volatile boolean loaded;
    public InterstitialAd ad;
    /**
     * Short error name from the latest failed load; a successful load does not clear it.
     */
    public String lastError;
    public AdmobInterstitialDisplayer displayer;
    public GSAds gsAds;
    /**
     * Listener from the latest show; the full-screen callbacks clear it after a dismiss or a
     * failed show.
     */
    public InterstitialListener callback;

    public AdmobInterstitialLoader(String placement, GSAds gsAds, String adUnitId) {
        this.placement = placement;

        this.gsAds = gsAds;

        this.adUnitId = adUnitId;
        loaded = false;
        loading = false;
    }

    public boolean hasAdUnitId() {
        // A null id and an empty id both count as missing; load repeats the same test.
        if ((adUnitId == null)||(adUnitId.equals(""))) {
            return false;
        }

        return true;
    }
    public String getLastError() {
        return lastError;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getPlacement() {
        return placement;
    }
    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isIdle() {
        // Idle means neither loaded nor loading, and only then does load send a request.
        return (!loaded) && (!loading);
    }

    public void load(final Activity activity) {
        Logger.log("Admob trying to load interstitial " + getPlacement());

        if ((adUnitId == null)||(adUnitId.equals(""))) {
            Logger.log("Admob interstitial key fail");
            return;
        }

        // While a load is in flight, or a loaded ad has not yet been shown, further calls return
        // without requesting.
        if (!isIdle()) {
            return;
        }

        // Set on the calling thread before the request is posted, so a second load call made
        // before the runnable runs already finds the loader busy.
        loading = true;

        activity.runOnUiThread(() -> {
            AdRequest adRequest =
                    new AdRequest.Builder().build();

            // The callback receives this loader and the activity, and it resets the flags when the
            // request ends.
            InterstitialAd.load(activity,adUnitId, adRequest, new AdmobInterstitialLoadCallback(AdmobInterstitialLoader.this, activity));
        });
    }



    /**
     * Expects ad to be set by a successful load, because the runnable calls ad.show directly.
     */
    public void show(final Activity activity, InterstitialListener listener, AdmobInterstitialDisplayer displayer) {
        // Stored before posting, so the full-screen callbacks can read them through the static
        // getters.
        this.callback = listener;
        this.displayer = displayer;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ad.show(activity);
                // loaded is cleared after showing while loading stays false, so the loader is idle
                // and the dismiss or show-failure callback can load the next ad.
                loaded = false;

                Logger.log("Shown for placement: " + adUnitId + " / " + ad.getAdUnitId());
            }
        });
    }

    /**
     * Static accessors over the public fields, used by the load callback.
     */
    public static InterstitialAd getAd(AdmobInterstitialLoader loader) {
        return loader.ad;
    }

    public static InterstitialAd setAd(AdmobInterstitialLoader loader, InterstitialAd ad) {
        loader.ad = ad;
        return ad;
    }

    public static boolean setLoaded(AdmobInterstitialLoader loader, boolean loaded) {
        loader.loaded = loaded;
        return loaded;
    }

    public static String getAdUnitId(AdmobInterstitialLoader loader) {
        return loader.adUnitId;
    }

    public static InterstitialListener getCallback(AdmobInterstitialLoader loader) {
        return loader.callback;
    }

    public static InterstitialListener setCallback(AdmobInterstitialLoader loader, InterstitialListener callback) {
        loader.callback = callback;
        return callback;
    }

    public static AdmobInterstitialDisplayer getDisplayer(AdmobInterstitialLoader loader) {
        return loader.displayer;
    }

    public static GSAds getGsAds(AdmobInterstitialLoader loader) {
        return loader.gsAds;
    }

    public static boolean setLoading(AdmobInterstitialLoader loader, boolean loading) {
        loader.loading = loading;
        return loading;
    }

    public static String setLastError(AdmobInterstitialLoader loader, String lastError) {
        loader.lastError = lastError;
        return lastError;
    }
}
