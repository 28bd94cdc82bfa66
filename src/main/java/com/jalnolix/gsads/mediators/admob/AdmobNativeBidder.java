/*
 * Bids the Admob native ad into an interstitial auction once the bound integration reports a
 * native ad ready. bindSlot picks the Admob integration from the slot owner's list. requestBid
 * polls that integration on a background thread and then either bids the fixed native price or
 * fails. createDisplayer hands the same integration to the native displayer.
 */
package com.jalnolix.gsads.mediators.admob;

import com.jalnolix.gsads.MediationIntegration;
import com.jalnolix.gsads.interstitial.Displayer;
import com.jalnolix.gsads.interstitial.InterstitialBidder;
import com.jalnolix.gsads.interstitial.InterstitialSlot;
import com.jalnolix.gsads.interstitial.auctions.InterstitialAuction;
import com.jalnolix.gsads.interstitial.auctions.InterstitialBidResult;
import com.jalnolix.gsservices.settings.Settings;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.Logger;

public class AdmobNativeBidder implements InterstitialBidder {

    /**
     * Set by bindSlot and read by both requestBid and the displayer, so bindSlot has to run first.
     */
    public AdmobIntegration integration;

    @Override
    public void init() {

    }

    @Override
    public String getName() {
        return "ADMOB-N";
    }

    @Override
    public void bindSlot(InterstitialSlot slot) {
        // If several Admob integrations are listed, the last one is kept.
        for(MediationIntegration anIntegration : slot.getOwner().GetIntegrations()){
            if (anIntegration instanceof AdmobIntegration) integration = (AdmobIntegration)anIntegration;
        }

        if (integration == null){
            Logger.error("Can't bind admob bidder to slot - no integration registered");
        } else {
            Logger.log("AdmobBidderNative binded to slot");
        }
    }

    @Override
    public void setListener(InterstitialBidder.BidListener listener) {

    }

    @Override
    public Displayer createDisplayer(InterstitialBidResult auction) {
        return new AdmobNativeDisplayer(integration, auction.slot, this);
    }

    @Override
    public void requestBid(final InterstitialAuction auction) {
        final AdmobNativeBidder bidder = this;

        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                // At most 10 sleeps of 100 ms, so the wait is capped at about one second; unlike
                // the interstitial bidder, this wait does not use the Settings timeout.
                int pollsLeft = 10;

                while ((!integration.isNativeReady()) && (pollsLeft > 0)) {
                    pollsLeft--;
                    try {

                        Thread.sleep(100);
                    } catch (Exception ex) {

                    }
                }

                // Readiness is checked once more, so an ad that became ready during the last poll
                // still bids.
                if (!integration.isNativeReady()) {
                    // Fails when the integration still has no native ad ready after the full wait.
                    auction.onBidFailed(bidder, "Native is not created");
                } else {
                    // Bids the fixed native price from Settings with 1 as the last argument.
                    auction.onBid(bidder, Settings.ADMOB_NATIVE_BID, 1);
                }
            }
        });
    }
}
