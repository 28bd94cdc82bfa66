/*
 * Shows a loaded Admob interstitial for one slot by handing the call to the integration, together
 * with the shared loader that holds the ad. It reports itself as ready and as not native, and it
 * takes its ad unit id from the loader.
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

import java.util.LinkedList;
import java.util.List;

public class AdmobInterstitialDisplayer implements Displayer {
    public AdmobIntegration integration;
    public InterstitialSlot slot;
    public InterstitialBidder bidder;

    public AdmobInterstitialLoader loader;

    public List<View> views;

    public AdmobInterstitialDisplayer(AdmobIntegration integration, InterstitialSlot slot, InterstitialBidder bidder, AdmobInterstitialLoader loader) {
        this.loader = loader;
        this.integration = integration;
        this.slot = slot;
        this.bidder = bidder;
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
        // Comes from the loader, so it is the unit the ad was requested for.
        return loader.getAdUnitId();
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
        // Showing is delegated to the integration, which receives the caller's listener, this
        // displayer and the loader.
        integration.showInterstitial(gsAds, activity, listener, this, loader);
    }

    @Override
    public void checkReady(Context context, ReadyCallback result) {
        // Readiness is reported without looking at the loader; the loader was last tested when the
        // bidder polled it before bidding.
        result.onReady();
    }

    @Override
    public boolean isNative() {
        return false;
    }

    @Override
    public void showNative(GSAds gsAds, Activity activity, InterstitialListener listener, ViewGroup parentView, ViewGroup parentViewGroup, ViewGroup buttonView, List<View> clickView) {

    }
}
