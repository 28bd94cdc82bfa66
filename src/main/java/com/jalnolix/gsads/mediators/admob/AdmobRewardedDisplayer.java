/*
 * Shows the Admob rewarded video for one slot through the bound integration. checkReady reports
 * the integration's readiness. show lets the bidder prepare with the activity, then hands the
 * caller's listener and this displayer to the integration. If either step throws, the listener
 * gets the error and GSAds is told the displayer finished, with both flags false.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.ReadyCallback;
import com.jalnolix.gsads.rewarded.RewardedBidder;
import com.jalnolix.gsads.rewarded.RewardedDisplayer;
import com.jalnolix.gsads.rewarded.RewardedListener;
import com.jalnolix.gsads.rewarded.RewardedSlot;
import com.jalnolix.gsservices.utils.Logger;

public class AdmobRewardedDisplayer implements RewardedDisplayer {
    public AdmobIntegration integration;
    public RewardedSlot slot;
    /**
     * The constructor casts the given bidder, so it has to be an AdmobRewardedBidder.
     */
    public AdmobRewardedBidder bidder;
    public GSAds gsAds;
    /**
     * Set by show, and read only on its error path.
     */
    public RewardedListener callback;

    public AdmobRewardedDisplayer(AdmobIntegration integration, RewardedSlot slot, RewardedBidder bidder) {
        this.integration = integration;
        this.slot = slot;
        this.bidder = (AdmobRewardedBidder)bidder;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public RewardedSlot getSlot() {
        return slot;
    }

    @Override
    public String getAdId() {
        // The integration's unit id, not the adId that the bid server returned to the bidder.
        return integration.getUnitId();
    }

    @Override
    public RewardedBidder getBidder() {
        return bidder;
    }

    @Override
    public boolean isPrecached() {
        return false;
    }

    @Override
    public String getDescription() { return "";    }

    @Override
    public void checkReady(Context context, ReadyCallback result) {
        // Readiness is read fresh from the integration on each check.
        if (integration.isRewardedReady()) {
            result.onReady();
        } else {
            result.onNotReady("Video is not prepared for displayer");
        }
    }

    @Override
    public void show(GSAds gsAds, Activity activity, RewardedListener listener) {
        try {
            // The listener goes straight to the integration; callback and gsAds are kept first,
            // for the error path below.
            callback = listener;
            this.gsAds = gsAds;
            // prepareShow, inherited from the base bidder, runs with the activity before the
            // integration shows the ad.
            bidder.prepareShow(activity);

            integration.showRewarded(activity, listener, this);
        } catch (Exception ex) {
            Logger.log("Failed to show vungle: " + ex.getMessage());
            // This path also runs when prepareShow is the step that threw, since callback and
            // gsAds were stored before it.
            callback.onError(ex.getMessage());

            this.gsAds.DisplayerFinished(this, false, false);
        }

    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
