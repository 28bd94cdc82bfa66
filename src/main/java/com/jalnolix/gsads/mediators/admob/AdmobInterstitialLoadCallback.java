/*
 * Receives the outcome of one interstitial load request and writes it into the loader's shared
 * fields. On success it stores the ad and attaches full-screen callbacks, which forward show,
 * show-failure and dismiss events to the listener that the loader's show stored. It also attaches
 * a paid-event listener that sends revenue statistics, and only after that does it mark the loader
 * loaded and no longer loading. On failure it records a short error name for the bidder's failure
 * message and clears both flags. Dismissal and a failed show both start the next load with the
 * same activity.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.jalnolix.gsservices.utils.Logger;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AdmobInterstitialLoadCallback extends InterstitialAdLoadCallback {
    public final AdmobInterstitialLoader loader;
    /**
     * Kept so that the full-screen callbacks can start the next load with the activity that
     * started this one.
     */
    public final Activity activity;

    public AdmobInterstitialLoadCallback(AdmobInterstitialLoader loader, Activity activity)
    {
        super();
        this.loader = loader;
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
        Logger.log("onAdLoaded");

        // Stored first because the callbacks below read the ad back through the loader.
        AdmobInterstitialLoader.setAd(loader, interstitialAd);

        AdmobInterstitialLoader.getAd(loader).setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // The listener is cleared after use, so a later event cannot report it again.
                // Without a listener only the reload happens, and that reload proceeds only if
                // loaded and loading are both false.
                Logger.log("onAdDismissedFullScreenContent");
                if (AdmobInterstitialLoader.getCallback(loader) != null) {
                    AdmobInterstitialLoader.getCallback(loader).onClosed();
                    AdmobInterstitialLoader.setCallback(loader, null);
                }

                // Start loading the next interstitial once this one is closed
                loader.load(activity);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Logger.log("onAdFailedToShowFullScreenContent");
                // Reported once, like a close, and the unusable ad is replaced by a new load.
                if (AdmobInterstitialLoader.getCallback(loader) != null) {
                    AdmobInterstitialLoader.getCallback(loader).onFailed(adError.getMessage());
                    AdmobInterstitialLoader.getGsAds(loader).DisplayerInterstitialFinished(AdmobInterstitialLoader.getDisplayer(loader), false, false);
                    AdmobInterstitialLoader.setCallback(loader, null);
                }

                // load starts a request only when both loaded and loading are false, so loaded is
                // cleared before the reload.
                AdmobInterstitialLoader.setLoaded(loader, false);
                loader.load(activity);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Logger.log("onAdShowedFullScreenContent");

                // Runs only when show supplied a listener.
                if (AdmobInterstitialLoader.getCallback(loader) != null) {
                    AdmobInterstitialLoader.getCallback(loader).onShown();

                    // Tells GSAds that this displayer finished, with true as the first flag; the
                    // show-failure path makes the same call with false.
                    AdmobInterstitialLoader.getGsAds(loader).DisplayerInterstitialFinished(AdmobInterstitialLoader.getDisplayer(loader), true, false);
                }
            }
        });

        // Each paid event is reported twice, once as paid_ad_impression and once as ad_impression,
        // with identical fields.
        AdmobInterstitialLoader.getAd(loader).setOnPaidEventListener(adValue -> {
            // Plain decimal notation for the revenue value, never scientific
            DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

            // Allowing 340 fraction digits keeps every digit a double can carry, and the English
            // symbols keep '.' as the separator. For example, 1500 micros prints as 0.0015.
            df.setMaximumFractionDigits(340);
            // Micros are millionths of the currency unit, so dividing by 1e6 gives the amount
            // itself.
            String val = df.format(adValue.getValueMicros() / 1000000.0);

            // The adapter class name of the network that served the ad, read from the ad's
            // response info.
            String network = AdmobInterstitialLoader.getAd(loader).getResponseInfo().getMediationAdapterClassName();

            com.jalnolix.gsservices.stats.StatsEvent event = new com.jalnolix.gsservices.stats.StatsEvent("paid_ad_impression", true).put("valuemicros", String.valueOf(adValue.getValueMicros()))
                    .put("value", val)
                    .put("currency", adValue.getCurrencyCode())
                    .put("precision", String.valueOf(adValue.getPrecisionType()))
                    .put("adunitid", AdmobInterstitialLoader.getAdUnitId(loader))
                    .put("network", network);

            AdmobInterstitialLoader.getGsAds(loader).GetServices().trackEvent(event);

            event = new com.jalnolix.gsservices.stats.StatsEvent("ad_impression", true).put("valuemicros", String.valueOf(adValue.getValueMicros()))
                    .put("value", val)
                    .put("currency", adValue.getCurrencyCode())
                    .put("precision", String.valueOf(adValue.getPrecisionType()))
                    .put("adunitid", AdmobInterstitialLoader.getAdUnitId(loader))
                    .put("network", network);

            AdmobInterstitialLoader.getGsAds(loader).GetServices().trackEvent(event);

        });

        // loaded is set before loading is cleared. The interstitial bidder's poll depends on this
        // order: once it sees loading cleared, a false loaded can only mean the load failed.
        AdmobInterstitialLoader.setLoaded(loader, true);
        AdmobInterstitialLoader.setLoading(loader, false);
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
        // Codes not matched below keep "unknown" in the log and "UNKNOWN" as lastError.
        String err = "unknown";

        AdmobInterstitialLoader.setLastError(loader, "UNKNOWN");

        if (adError.getCode() == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
            err = "AdRequest.ERROR_CODE_INTERNAL_ERROR - Something happened internally; for instance, an invalid response was received from the ad server";
            AdmobInterstitialLoader.setLastError(loader, "AdRequest.ERROR_CODE_INTERNAL_ERROR");
        } else
        if (adError.getCode() == AdRequest.ERROR_CODE_INVALID_REQUEST) {
            err = "AdRequest.ERROR_CODE_INVALID_REQUEST - The ad request was invalid; for instance, the ad unit ID was incorrect";
            AdmobInterstitialLoader.setLastError(loader, "AdRequest.ERROR_CODE_INVALID_REQUEST");
        } else
        if (adError.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR) {
            err = "AdRequest.ERROR_CODE_NETWORK_ERROR - The ad request was unsuccessful due to network connectivity";
            AdmobInterstitialLoader.setLastError(loader, "AdRequest.ERROR_CODE_NETWORK_ERROR");
        } else
        if (adError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
            err = "AdRequest.ERROR_CODE_NO_FILL - The ad request was successful, but no ad was returned due to lack of ad inventory";
            AdmobInterstitialLoader.setLastError(loader, "AdRequest.ERROR_CODE_NO_FILL");
        }

        // The log line carries the numeric code and the SDK's own message next to the name chosen
        // above.
        Logger.log("onAdFailedToLoad: " + adError.getCode() + ": " + err + " (" + adError.getMessage() + ")");

        // Both flags are cleared, so the loader is idle again and the next load call sends a new
        // request. A polling bidder sees loading end with loaded still false, and fails its bid.
        AdmobInterstitialLoader.setLoaded(loader, false);
        AdmobInterstitialLoader.setLoading(loader, false);
    }
}
