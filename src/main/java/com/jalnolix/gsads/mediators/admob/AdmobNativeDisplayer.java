/*
 * Prepares and shows the integration's current native ad for one slot. checkReady is the only code
 * that fills assetData and nativeAd: it copies the headline, store, body, call-to-action and icon
 * address into a NativeAssets record and keeps the ad itself. showNative passes this displayer,
 * carrying that data, to the integration together with the caller's views. isNative reports true.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.ReadyCallback;
import com.jalnolix.gsads.interstitial.Displayer;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsads.interstitial.InterstitialSlot;
import com.jalnolix.gsads.interstitial.NativeAssets;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.LinkedList;
import java.util.List;

public class AdmobNativeDisplayer implements Displayer {
    public final AdmobIntegration integration;
    public final InterstitialSlot slot;
    public final InterstitialBidder bidder;
    /**
     * Null until a checkReady call succeeds.
     */
    public NativeAssets assetData;
    public List<View> views;
    /**
     * The ad that checkReady saw, kept alongside the assets copied from it.
     */
    public NativeAd nativeAd;

    public AdmobNativeDisplayer(AdmobIntegration integration, InterstitialSlot slot, InterstitialBidder bidder) {
        this.integration = integration;
        this.slot = slot;
        this.bidder = bidder;
        assetData = null;
        views = new LinkedList<View>();
    }

    @Override
    public InterstitialSlot getSlot() {
        return slot;
    }

    @Override
    public String getName() {
        return slot.getName();
    }

    @Override
    public String getAdId() {
        // The unit id comes from the integration, since this displayer has no loader.
        return integration.getNativeUnitId();
    }

    @Override
    public InterstitialBidder getBidder() {
        return bidder;
    }

    @Override
    public boolean isPrecached() {
        return false;
    }

    @Override
    public void show(GSAds gsAds, Activity activity, InterstitialListener listener) {

    }

    @Override
    public void checkReady(Context context, ReadyCallback result) {
        // Requires the integration to hold a native ad with an icon; without one it is not ready.
        NativeAd ad = integration.getNativeAd();
        // The icon is checked here because its URI is read below without another check.
        if ((ad == null) || (ad.getIcon() == null)) {
            result.onNotReady("Native ad is not prepared for displayer");
            return;
        }

        // A new record is built on each successful check, so the assets describe the ad the
        // integration held at that moment.
        NativeAssets data = new NativeAssets();

        data.headline = ad.getHeadline();
        data.store = ad.getStore();
        data.body = ad.getBody();
        data.callToAction = ad.getCallToAction();
        data.iconUrl = ad.getIcon().getUri().toString();

        setAssets(data);

        // Kept next to the assets so both refer to the same ad, even if the integration later
        // holds a different one.
        nativeAd = ad;

        result.onReady();
    }

    @Override
    public boolean isNative() {
        return true;
    }

    @Override
    public void showNative(GSAds gsAds, Activity activity, InterstitialListener listener, ViewGroup parentView, ViewGroup adView, ViewGroup buttonView, List<View> clickView) {
        // Rendering and click handling are delegated to the integration, which receives this
        // displayer with its assets and ad.
        integration.showNative(activity, listener, this, parentView, adView, buttonView, clickView);
    }

    public void setAssets(NativeAssets asset) {
        assetData = asset;
    }
}
