/*
 * Bids the Admob interstitial into an auction once the shared loader holds an ad. bindSlot looks
 * up the Admob integration among the slot owner's integrations and keeps it for createDisplayer,
 * which passes it on together with the same loader. requestBid polls the loader on a background
 * thread, then reports a fixed bid or a failure carrying the loader's last error.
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

public class AdmobInterstitialBidder implements InterstitialBidder {

    /**
     * Shared with every displayer this bidder creates, so each one shows the ad this loader
     * loaded.
     */
    public AdmobInterstitialLoader loader;
    public AdmobIntegration integration;

    public AdmobInterstitialBidder(AdmobInterstitialLoader loader) {
        this.loader = loader;
    }

    @Override
    public void init() {

    }

    @Override
    public String getName() {
        return "ADMOB-I";
    }

    @Override
    public void bindSlot(InterstitialSlot slot) {
        // If the owner lists more than one Admob integration, the last one wins; with none, the
        // field keeps its earlier value, which is null on a first bind.
        for(MediationIntegration anIntegration : slot.getOwner().GetIntegrations()){
            if (anIntegration instanceof AdmobIntegration) integration = (AdmobIntegration)anIntegration;
        }

        if (integration == null){
            Logger.error("Can't bind admob bidder to slot - no integration registered");
        } else {
            Logger.log("AdmobBidderInterstitial binded to slot");
        }
    }

    @Override
    public void setListener(InterstitialBidder.BidListener listener) {

    }

    @Override
    public Displayer createDisplayer(InterstitialBidResult auction) {
        return new AdmobInterstitialDisplayer(integration, auction.slot, this, loader);
    }

    @Override
    public void requestBid(final InterstitialAuction auction) {
        final AdmobInterstitialBidder bidder = this;

        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                // The number of sleeps that fit in the timeout, by integer division. For example,
                // a timeout of 3000 and an interval of 100 give 30 polls, and a timeout shorter
                // than one interval gives 0, so the loader is checked only once.
                int pollsLeft = Settings.BID_TIMEOUT / Settings.BID_POLL_INTERVAL;

                // The loop stops as soon as the ad is loaded, the polls run out, or a load is no
                // longer in progress.
                while ((!loader.isLoaded()) && (pollsLeft > 0)) {
                    pollsLeft--;
                    try {

                        Thread.sleep(Settings.BID_POLL_INTERVAL);
                    } catch (Exception ex) {

                    }

                    // The loader sets loaded before clearing loading, so a cleared loading flag
                    // here means the load has ended; isLoaded below tells whether it succeeded.
                    if (!loader.isLoading()) break;
                }

                // A load that failed and one that did not finish in time both end here; the
                // message shows the loader's last error, or "null" if none was ever recorded.
                if (!loader.isLoaded()) {
                    auction.onBidFailed(bidder, "Interstitial is not created (" + loader.getLastError() + ")");
                } else {
                    // Bids the fixed Settings price with 1 as the last argument, whatever ad the
                    // loader holds.
                    auction.onBid(bidder, Settings.ADMOB_INTERSTITIAL_BID, 1);
                }
            }
        });
    }
}
