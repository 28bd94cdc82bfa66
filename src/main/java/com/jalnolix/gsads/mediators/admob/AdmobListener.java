/*
 * Receives lifecycle events from the native AdLoader built in AdmobIntegration.loadNative and
 * updates that integration through its static accessors. Closing or failing to load clears
 * nativeReady. When a native show is pending, a failure or an impression reports to the stored
 * listener, finishes the pending displayer through GSAds and clears both, so each show is reported
 * once. Other events are only logged.
 */
package com.jalnolix.gsads.mediators.admob;

import com.jalnolix.gsservices.utils.GSLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

public class AdmobListener extends AdListener
{
    public final AdmobIntegration integration;

    public AdmobListener(AdmobIntegration integration)
    {
        this.integration = integration;
    }

    @Override
    public void onAdClicked()
    {
        GSLog.info("AdmobIntegration: RegetNative: AdmobNative: onAdClicked");
    }

    @Override
    public void onAdClosed()
    {
        GSLog.info("AdmobIntegration: RegetNative: AdmobNative: onAdClosed");

        // no Ad is ready
        AdmobIntegration.setNativeReady(integration, false);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError)
    {
        // Readiness is cleared on every failure, but a listener is told only if showNative stored
        // one; a failure with no pending show just leaves native not ready.
        AdmobIntegration.setNativeReady(integration, false);

        GSLog.info("AdmobIntegration: RegetNative: AdmobNative: onAdFailedToLoad: " + loadAdError.getMessage() + " (" + loadAdError.getCode() + ")");

        if (AdmobIntegration.getInterstitialListener(integration) != null)
        {
            // The pending displayer is finished as unsuccessful before listener and displayer are
            // cleared, so a later event for the same show finds no listener and reports nothing.
            AdmobIntegration.getInterstitialListener(integration).onFailed("Failed to load " + loadAdError.getMessage() + " (" + loadAdError.getCode() + ")");

            AdmobIntegration.getAds(integration).DisplayerInterstitialFinished(AdmobIntegration.getInterstitialPending(integration), false, false);
            AdmobIntegration.setInterstitialListener(integration, null);
            AdmobIntegration.setInterstitialPending(integration, null);
        }
    }

    @Override
    public void onAdImpression()
    {
        GSLog.info("AdmobIntegration: RegetNative: AdmobNative: onAdImpression");

        if (AdmobIntegration.getInterstitialListener(integration) != null)
        {
            // The impression counts as both shown and closed, and the displayer is finished as a
            // success. Listener and pending displayer are then cleared so it is reported once.
            AdmobIntegration.getInterstitialListener(integration).onShown();
            AdmobIntegration.getInterstitialListener(integration).onClosed();

            AdmobIntegration.getAds(integration).DisplayerInterstitialFinished(AdmobIntegration.getInterstitialPending(integration), true, false);
            AdmobIntegration.setInterstitialListener(integration, null);
            AdmobIntegration.setInterstitialPending(integration, null);
        }
    }

    @Override
    public void onAdLoaded()
    {
        GSLog.info("AdmobIntegration: RegetNative: AdmobNative: onAdLoaded");
    }

    @Override
    public void onAdOpened()
    {
        GSLog.info("AdmobIntegration: RegetNative: AdmobNative: onAdOpened");
    }
}
