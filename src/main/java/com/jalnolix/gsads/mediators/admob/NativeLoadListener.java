/*
 * Receives each native ad loaded by the AdLoader from AdmobIntegration.loadNative, stores it on
 * the integration and marks native as ready, so a later load replaces the earlier ad.
 */
package com.jalnolix.gsads.mediators.admob;

import androidx.annotation.NonNull;

import com.jalnolix.gsservices.utils.GSLog;
import com.google.android.gms.ads.nativead.NativeAd;

public class NativeLoadListener implements NativeAd.OnNativeAdLoadedListener
{
    public final AdmobIntegration integration;

    public NativeLoadListener(AdmobIntegration integration)
    {
        this.integration = integration;
    }

    @Override
    public void onNativeAdLoaded(@NonNull NativeAd ad)
    {
        GSLog.info("AdmobIntegration: RegetNative: AdmobNative: onAppInstallAdLoaded");

        AdmobIntegration.setNativeReady(integration, true);
        AdmobIntegration.setNativeAd(integration, ad);
    }
}
