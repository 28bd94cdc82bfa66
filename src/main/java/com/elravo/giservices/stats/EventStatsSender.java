/*
 * Maps each StatsSender callback onto one AdsEvent, built by chained With calls, and passes it
 * straight to the subclass's SendEvent, so a subclass only decides how an event leaves the device.
 * Event names are fixed strings that StatsFilter configs match against, so renaming one stops a
 * configured filter from passing that event. Booleans go out as 1 or 0. The callbacks that receive
 * no user id send an empty one.
 */
package com.elravo.giservices.stats;

/**
 * What the analytics senders share: each callback becomes one event named after it, with its
 * arguments, handed to the sender's SendEvent; an event's prefix, when it has one, leads its name
 * ("a_Install").
 */
public abstract class EventStatsSender extends StatsSender {

    public EventStatsSender(String id) {
        super(id);
    }

    /**
     * With prefix "a" and name "Install" this returns "a_Install". An empty prefix returns
     * "Install" alone, with no leading underscore.
     */
    protected static String EventName(AdsEvent event) {
        return event.mPrefix.isEmpty() ? event.mEventName : event.mPrefix + "_" + event.mEventName;
    }

    @Override
    public void OnInit(String uid, String afid, int connection, String testid, String sdkv) {
        // testid goes out as test_id and sdkv as sdk_version; the other keys are the argument
        // names in snake case.
        SendEvent(uid, new AdsEvent("Init").With("connection", connection).With("afid", afid).With("test_id", testid).With("sdk_version", sdkv));
    }

    @Override
    public void OnPrerollPlayed(String userId, int connection, String position) {
        // Each callback builds a fresh event, so nothing carries over from one call to the next.
        SendEvent(userId, new AdsEvent("Preroll_played").With("connection", connection).With("position", position));
    }

    @Override
    public void OnInsentiveShown(String userId, int connection, String placement, String type) {
        // Filters match this event name exactly as it is written here, spelling included.
        SendEvent(userId, new AdsEvent("Insentive_shown").With("connection", connection).With("placement", placement).With("type", type));
    }

    @Override
    public void OnItemUsed(String userId, int connection, String itemId) {
        SendEvent(userId, new AdsEvent("Item_used").With("connection", connection).With("item_id", itemId));
    }

    @Override
    public void OnImpressionConfirm(String userId, int connection, String slot, String network, String format, String price, int adType) {
        // price arrives as a string and is added as given, whereas OnAuctionCompleted passes a
        // float price.
        SendEvent(userId, new AdsEvent("Impression_confirm").With("connection", connection).With("slot", slot).With("network", network)
                .With("format", format).With("price", price).With("ad_type", adType));
    }

    @Override
    public void OnLogGIResult(int connection, int result, int budget, int attempt, int error, int videoId, int errorCode) {
        // No user id is passed to this callback, so the event goes out with an empty one.
        SendEvent("", new AdsEvent("GI_result").With("connection", connection).With("result", result).With("budget", budget)
                .With("attempt", attempt).With("error", error).With("video_id", videoId).With("error_code", errorCode));
    }

    @Override
    public void OnPurchase(String userId, String productId, String orderId, String currency, String receipt) {
        // The whole receipt string is attached to the event as one value.
        SendEvent(userId, new AdsEvent("Purchase").With("product_id", productId).With("order_id", orderId).With("currency", currency).With("receipt", receipt));
    }

    @Override
    public void OnAuctionStarted(String userId, int connection, String reqId, String reqType, String type) {
        SendEvent(userId, new AdsEvent("Auction_started").With("connection", connection).With("req_id", reqId).With("req_type", reqType).With("type", type));
    }

    @Override
    public void OnAuctionCompleted(String userId, int connection, String reqId, String reqType, String type, String result, float price) {
        // price is a float here, not a string as in OnImpressionConfirm.
        SendEvent(userId, new AdsEvent("Auction_completed").With("connection", connection).With("req_id", reqId).With("req_type", reqType).With("type", type)
                .With("result", result).With("price", price));
    }

    @Override
    public void OnAuctionFailed(String userId, int connection, String reqId, String reqType, String type) {
        SendEvent(userId, new AdsEvent("Auction_failed").With("connection", connection).With("req_id", reqId).With("req_type", reqType).With("type", type));
    }

    @Override
    public void OnAuctionTimedout(String userId, int connection, String reqId, String reqType, String type) {
        SendEvent(userId, new AdsEvent("Auction_timedout").With("connection", connection).With("req_id", reqId).With("req_type", reqType).With("type", type));
    }

    @Override
    public void OnBidderFailed(String userId, int connection, String reqId, String bidder, String reason) {
        SendEvent(userId, new AdsEvent("Bidder_failed").With("connection", connection).With("req_id", reqId).With("bidder", bidder).With("reason", reason));
    }

    @Override
    public void OnRequestVideo(String userId, int connection, String reqId, String placement) {
        SendEvent(userId, new AdsEvent("Request_video").With("connection", connection).With("req_id", reqId).With("placement", placement));
    }

    @Override
    public void OnRequestVideoCompleted(String userId, int connection, String reqId, String placement, String result, String reason) {
        SendEvent(userId, new AdsEvent("Request_video_completed").With("connection", connection).With("req_id", reqId).With("placement", placement)
                .With("result", result).With("reason", reason));
    }

    @Override
    public void OnRequestVideoFailed(String userId, int connection, String reqId, String placement, String result, String reason, String msg) {
        SendEvent(userId, new AdsEvent("Request_video_failed").With("connection", connection).With("req_id", reqId).With("placement", placement)
                .With("result", result).With("reason", reason).With("msg", msg));
    }

    @Override
    public void OnSlotOnScreen(String userId, int connection, String placement, String network, String type, boolean ready, boolean visible, boolean userOpen) {
        // ready, visible and userOpen become 1 or 0. For example, a slot that is ready but neither
        // visible nor opened sends ready=1, visible=0, user_open=0.
        SendEvent(userId, new AdsEvent("Slot_on_screen").With("connection", connection).With("placement", placement).With("network", network)
                .With("type", type).With("ready", ready ? 1 : 0).With("visible", visible ? 1 : 0).With("user_open", userOpen ? 1 : 0));
    }

    @Override
    public void OnVideoStarted(String userId, int connection, String reqId, String placement, String result, String type, String name, String link) {
        SendEvent(userId, new AdsEvent("Video_started").With("connection", connection).With("req_id", reqId).With("placement", placement)
                .With("result", result).With("type", type).With("name", name).With("link", link));
    }

    @Override
    public void OnVideoFinished(String userId, int connection, String reqId, String placement, String result, boolean ready, boolean skipped, String rName, String rType, String rAmount) {
        // rName, rType and rAmount go out as reward_name, reward_type and reward_amount.
        SendEvent(userId, new AdsEvent("Video_finished").With("connection", connection).With("req_id", reqId).With("placement", placement)
                .With("result", result).With("ready", ready ? 1 : 0).With("skipped", skipped ? 1 : 0)
                .With("reward_name", rName).With("reward_type", rType).With("reward_amount", rAmount));
    }

    @Override
    public void OnPause(int connection) {
        // Pause and Resume carry only the connection value, with an empty user id.
        SendEvent("", new AdsEvent("Pause").With("connection", connection));
    }

    @Override
    public void OnResume(int connection) {
        SendEvent("", new AdsEvent("Resume").With("connection", connection));
    }
}
