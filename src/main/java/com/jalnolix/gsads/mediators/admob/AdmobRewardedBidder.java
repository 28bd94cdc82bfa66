/*
 * Bids the Admob rewarded video into auctions. It prices the bid from a bid server and caches the
 * eCPM for the rest of the day in static fields that all instances share. requestBid either reuses
 * the cached price (or bids 1 for a fast auction) and waits on a background thread, or sends an
 * HTTP request whose reply sets the price, the ad id and the cache before the same wait. The wait
 * polls the bound integration until its rewarded ad is ready, the load reports no fill, or a
 * higher bid already leads, and then bids or fails. bindSlot must run before requestBid, because
 * requestBid reads the integration that bindSlot sets.
 */
package com.jalnolix.gsads.mediators.admob;

import com.jalnolix.gsads.MediationIntegration;
import com.jalnolix.gsads.rewarded.BaseRewardedBidder;
import com.jalnolix.gsads.rewarded.RewardedBidder;
import com.jalnolix.gsads.rewarded.RewardedDisplayer;
import com.jalnolix.gsads.rewarded.RewardedSlot;
import com.jalnolix.gsads.rewarded.auctions.RewardedAuction;
import com.jalnolix.gsads.rewarded.auctions.RewardedBidResult;
import com.jalnolix.gsads.utils.LoadState;
import com.jalnolix.gsservices.settings.Settings;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.HttpCallback;
import com.jalnolix.gsservices.utils.HttpRequest;
import com.jalnolix.gsservices.utils.Logger;

import java.util.Calendar;

import org.json.JSONObject;

public class  AdmobRewardedBidder extends BaseRewardedBidder
{
    public String appId;
    public AdmobIntegration integration;
    /**
     * Static, so all instances share one cached price; 0 means that nothing is cached.
     */
    public static int cachedEcpm = 0;
    /**
     * Day of month of the last server reply, or -1 before any reply.
     */
    public static int lastBidDay = -1;

    @Override
    public int getCurrentDay()
    {
        // Only the day of the month is returned, and it is compared with lastBidDay to decide
        // whether the cache is still current.
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public void init() {

    }

    public String adId;
    public AdmobRewardedBidder(String appId) {
        super("ADMOB");

        this.appId = appId;
        integration = null;
        // Stays empty until a server reply carries an id.
        adId = "";
    }

    @Override
    public String getName() {
        return "ADMOB";
    }
    @Override
    public String getAdId() { return adId;  }

    @Override
    public void setListener(RewardedBidder.BidListener listener) {

    }

    public boolean shouldSkipWait(RewardedAuction auction, int bid) {
        // NO_BID_WAIT_SKIP turns this early exit off, so the wait runs on until the ad is ready,
        // no fill is reported or the polls run out.
        if (Settings.NO_BID_WAIT_SKIP) return false;
        int max = auction.getHighestBid();
        // Only a strictly higher leading bid ends the wait. For example, a highest bid of 250
        // against this bidder's 200 stops it, but an equal 200 does not.
        if (max > bid) {
            Logger.log("Skipping Admob wait: " + max + " > " + bid);
            return true;
        }
        return false;
    }

    @Override
    public void requestBid(RewardedAuction auction) {
        // The status is copied from the integration on every request, before either path runs.
        setStatus(integration.getStatus());
        int day = getCurrentDay();
        String country = auction.getRequestInfo().getCountry();
        Logger.log("Requesting Admob for " + country);

        // Reuse the eCPM fetched earlier today instead of asking the bid server again
        if (((cachedEcpm != 0)&&(day == lastBidDay)&&(!Settings.DISABLE_BID_CACHE))&&(!Settings.FORCE_BID_REQUEST) || auction.isFast()) {
            // && binds tighter than ||, so a fast auction enters this branch whatever the cache
            // flags are. It bids 1 and leaves the shared cache as it is. The bid is fixed here, at
            // request time, whatever other requests cache meanwhile.
            final int bid = auction.isFast() ? 1 : cachedEcpm;
            if (auction.isFast())
            {
                Logger.log("Running fast rewarded auction");
            }
            // For example, with 150 cached today the bid is 150; a fast auction bids 1 whatever is
            // cached.
            Logger.log("Return cached value: " + bid + " for date " + day);

            final AdmobRewardedBidder bidder = this;

            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    // The poll budget is the Settings timeout plus the auction timeout (seconds,
                    // converted to ms), divided by the poll interval. For example, (2000 + 3 *
                    // 1000) / 100 gives 50 polls.
                    int pollsLeft = (Settings.BID_TIMEOUT + auction.getTimeout() * 1000) / Settings.BID_POLL_INTERVAL;

                    while ((!getIntegration(AdmobRewardedBidder.this).isRewardedReady()) && (pollsLeft > 0)) {
                        pollsLeft--;
                        try {

                            Thread.sleep(Settings.BID_POLL_INTERVAL);
                        } catch (Exception ex) {

                        }
                        // Once the load reports no fill, no ad will arrive, so further waiting
                        // cannot help.
                        if (getIntegration(AdmobRewardedBidder.this).getLoadState() == LoadState.NO_FILL) break;
                        // Another bidder already leads above this price, so this bid could not
                        // win.
                        if (shouldSkipWait(auction, bid)) break;
                    }

                    // Readiness is tested again after the loop, so an exit for no fill or for a
                    // higher bid still bids if the ad became ready meanwhile.
                    if (getIntegration(AdmobRewardedBidder.this).isRewardedReady()) {
                       auction.onBid(bidder, bid, "");
                    } else {
                        auction.onBidFailed(bidder, "Has bid but video not prepared / " + getIntegration(AdmobRewardedBidder.this).getLoadState());
                    }
                }
            });
            // The cached and fast paths never contact the bid server.
            return;
        }

        final AdmobRewardedBidder bidder = this;
        // The query carries the app id, the auction's country and user id, and the win count from
        // the base class.
        final String url = Settings.ADMOB_BIDDER_URL + "app=" + appId + "&country=" + country + "&user_id=" + auction.getRequestInfo().getUserId() + "&wins=" + getWins();
        Logger.log("ADMOB URL: " + url);

        new HttpRequest(url).send(true, new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                try {
                    JSONObject js = new JSONObject(s);

                    // ecpm is a decimal price, scaled by 100 and truncated toward zero; for
                    // example, 1.239 becomes 123.
                    int eCpm = (int)(js.getDouble("ecpm")*100);

                    int pollsLeft = (Settings.BID_TIMEOUT + auction.getTimeout() * 1000) / Settings.BID_POLL_INTERVAL;

                    // The id is optional; without it, adId keeps its previous value.
                    if (js.has("id")) {
                        setAdId(AdmobRewardedBidder.this, js.getString("id"));
                    }

                    // The cache is written before the wait, so other requests today reuse this
                    // price even if this one never gets the ad ready. A reply of 0 leaves nothing
                    // cached, because 0 means empty.
                    setCachedEcpm(eCpm);
                    setLastBidDay(getCurrentDay());

                    while ((!getIntegration(AdmobRewardedBidder.this).isRewardedReady()) && (pollsLeft > 0)) {
                        pollsLeft--;
                        try {

                            Thread.sleep(Settings.BID_POLL_INTERVAL);
                        } catch (Exception ex) {
                        }

                        if (getIntegration(AdmobRewardedBidder.this).getLoadState() == LoadState.NO_FILL) break;
                        if (shouldSkipWait(auction, eCpm)) break;
                    }

                    // As on the cached path, readiness decides the outcome after the loop,
                    // whatever ended it.
                    if (getIntegration(AdmobRewardedBidder.this).isRewardedReady()) {
                        auction.onBid(bidder, eCpm, "");
                    } else {
                        auction.onBidFailed(bidder, "Has bid but video not prepared / " + getIntegration(AdmobRewardedBidder.this).getLoadState());
                    }
                } catch (Exception exp) {
                    // Any parse error, such as a missing ecpm field, fails the bid with the
                    // exception's message; if parsing fails before setCachedEcpm runs, the cache
                    // is left unchanged.
                    auction.onBidFailed(bidder, exp.getMessage());
                }
            }

            @Override
            public void onFailure(String s) {
                // A request failure passes its message straight to the auction.
                auction.onBidFailed(bidder, s);
            }
        });
    }

    @Override
    public void bindSlot(RewardedSlot slot) {
        // If several Admob integrations are listed, the last one is kept.
        for(MediationIntegration anIntegration : slot.getOwner().GetIntegrations()){
            if (anIntegration instanceof AdmobIntegration) integration = (AdmobIntegration)anIntegration;
        }

        if (integration == null){
            Logger.error("Can't bind admob bidder to slot - no integration registered");
        } else {
            Logger.log("AdmobBidder binded to slot");
        }
    }

    @Override
    public RewardedDisplayer createDisplayer(RewardedBidResult auction) {
        // The displayer casts this bidder back to its own class.
        return new AdmobRewardedDisplayer(integration, auction.slot, this);
    }

    @Override
    public String toString() {
        return getName();
    }

    public static int getCachedEcpm() {
        return cachedEcpm;
    }

    public static int setCachedEcpm(int value) {
        cachedEcpm = value;
        return value;
    }

    public static int setLastBidDay(int value) {
        lastBidDay = value;
        return value;
    }

    public static AdmobIntegration getIntegration(AdmobRewardedBidder parent) {
        return parent.integration;
    }

    public static String setAdId(AdmobRewardedBidder parent, String value) {
        parent.adId = value;
        return value;
    }
}
