/*
 * Fans analytics out to a list of registered StatsSender objects and builds the app's named
 * lifecycle events. Senders join through WithSender or WithEarlySender. Each broadcast method
 * logs, takes a copy of the list through GetSenders, then calls the matching sender method outside
 * the lock, passing the stored user id, the current connection state, or both. The Event and
 * record helpers do not call senders themselves: they build an AdsEvent and hand it to the
 * services object's RecordCustomEvent. First-time events are tracked in shared preferences by
 * CheckIfFirst, and the loading and tutorial timers live in fields between calls.
 */
package com.elravo.giservices.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.billing.GIPaymentFailReason;
import com.elravo.giservices.billing.GIPurchaseValidatorListener;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.utils.GILogger;

import java.util.LinkedList;
import java.util.List;

public class Stats {
    protected GIServices services;

    /**
     * Holds every registered sender, early ones included. Its monitor also guards earlySenders.
     */
    protected List<StatsSender> senders;
    /**
     * Holds the senders added through WithEarlySender. SendQueued skips them by reference
     * identity.
     */
    protected List<StatsSender> earlySenders;

    /**
     * Set by EventStartLoading. While it is still zero, a step or finish reports the current epoch
     * time in millis as time_since_start.
     */
    protected long loadingStartTime = 0;
    protected long lastLoadingStepTime = 0;
    /**
     * Set only by EventTutorialStart. The step and finish events measure from it.
     */
    protected long tutorialStartTime = 0;

    /**
     * Passed to most sender callbacks. It stays an empty string until SetUserID is called.
     */
    protected String userId;

    public Stats(GIServices s) {
        services = s;
        userId = "";
        senders = new LinkedList<StatsSender>();
        earlySenders = new LinkedList<StatsSender>();
    }

    /**
     * Registers an AmaStatsSender built from the application context rather than the given one,
     * and registers it as an early sender, so SendQueued will skip it. Nothing is added while a
     * sender with ID AMA is already present. Any exception, including one from the sender
     * constructor, is logged and swallowed.
     */
    public void ActivateAWSSender(Context c,String id,String locale)
    {
        try{
            GILogger.d("Activating AWS Sender: "+id+" / "+locale);
            if (!IsIntegrationActive("AMA")) {
                AmaStatsSender sender = new AmaStatsSender(c.getApplicationContext(),id,locale);
                WithEarlySender(sender);
            } else{
                GILogger.d("It's already activated!");
            }
        }catch (Exception e){
            GILogger.d("Can't activate AWS Sender: "+e.getMessage());
        }
    }

    /**
     * CheckIfFirst stores its marker on the first call, so Install is recorded only while no
     * marker exists, and always before App_launch.
     */
    public void Launched(){
        if (CheckIfFirst("install")){
            recordInstall();
        }
        recordAppLaunch();
    }

    /**
     * Copies the list under the lock so that callers iterate without holding it, and a sender
     * added during a broadcast does not disturb it.
     */
    public List<StatsSender> GetSenders() {
        List<StatsSender> result = new LinkedList<StatsSender>();
        synchronized(senders) {
            for (StatsSender sender : senders) {
                result.add(sender);
            }
        }
        return result;
    }

    /**
     * Adds to both lists in one locked step, so earlySenders never holds a sender that senders
     * lacks.
     */
    public Stats WithEarlySender(StatsSender sender) {
        synchronized(senders) {
            senders.add(sender);
            earlySenders.add(sender);
        }
        return this;
    }

    /**
     * Linear search by exact ID. Each sender's GetID must be non-null, or equals throws
     * NullPointerException.
     */
    public boolean IsIntegrationActive(String id) {
        synchronized(senders) {
            for (StatsSender sender : senders) {
                if (sender.GetID().equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Stats WithSender(StatsSender sender) {
        synchronized(senders) {
            senders.add(sender);
        }
        return this;
    }

    /**
     * Lets each sender refresh its filter from the settings the services object now holds.
     */
    public void OnSettingsUpdated() {
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnSettingsUpdated();
        }
    }



    public void SetUserID(String id) {
        userId = id;
    }

    /**
     * Passes the current userId, so SetUserID must run first for the senders to see the real id.
     */
    public void OnInit(String testid) {
        GILogger.d("--- OnInit: "+testid);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            // The connection state is read again for each sender, not once per broadcast.
            sender.OnInit(userId,services.GetUser().GetAFID(),services.GetConnectionState(),testid,services.GetSDKVersion());
        }
    }

    public void OnAuctionStarted(String reqId,String reqType,String type) {
        GILogger.d("--- OnAuctionStarted: "+reqId+" / "+type);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnAuctionStarted(userId,services.GetConnectionState(),reqId,reqType,type);
        }
    }

    public void OnAuctionCompleted(String reqId,String reqType,String type,String result,float price) {
        GILogger.d("--- OnAuctionCompleted: "+reqId+" / "+type+" / "+result+" / "+price);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnAuctionCompleted(userId, services.GetConnectionState(),reqId,reqType,type,result,price);
        }
    }

    public void OnAuctionFailed(String reqId,String reqType,String type) {
        GILogger.d("--- OnAuctionFailed: "+reqId+" / "+type);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnAuctionFailed(userId,services.GetConnectionState(),reqId,reqType,type);
        }
    }

    public void OnAuctionTimedout(String reqId,String reqType,String type) {
        GILogger.d("--- OnAuctionTimedout: "+reqId+" / "+type);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnAuctionTimedout(userId,services.GetConnectionState(),reqId,reqType,type);
        }
    }

    public void OnBidderFailed(String reqId, String bidder, String reason) {
        GILogger.d("--- OnBidderFailed: "+reqId+" / "+bidder+" / "+reason);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnBidderFailed(userId,services.GetConnectionState(),reqId,bidder,reason);
        }
    }

    public void OnRequestVideo(String reqId,String placement) {
        GILogger.d("--- OnRequestVideo: "+reqId+" / "+placement);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnRequestVideo(userId, services.GetConnectionState(),reqId, placement);
        }
    }

    public void OnRequestVideoCompleted(String reqId,String placement,String result,String reason) {
        GILogger.d("--- OnRequestVideoCompleted: "+reqId+" / "+placement+" / "+result+" / "+reason);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnRequestVideoCompleted(userId,services.GetConnectionState(),reqId,placement,result,reason);
        }
    }

    public void OnRequestVideoFailed(String reqId,String placement,String result,String reason,String msg) {
        GILogger.d("--- OnRequestVideoFailed: "+reqId+" / "+placement+" / "+reason+" / "+msg);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnRequestVideoFailed(userId,services.GetConnectionState(),reqId,placement,result,reason,msg);
        }
    }

    public void OnSlotOnScreen(String placement,String network,String type,boolean ready,boolean visible,boolean userOpen) {
        GILogger.d("--- OnSlotOnScreen: "+placement+" / "+network+" / "+type+" / "+ready+" / "+visible);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnSlotOnScreen(userId,services.GetConnectionState(),placement,network,type,ready,visible,userOpen);
        }
    }

    public void OnVideoStarted(String reqId,String placement,String result,String type,String name,String link) {
        GILogger.d("--- OnVideoStarted: "+placement+" / "+result+" / "+type+" / "+name +" / "+link);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnVideoStarted(userId, services.GetConnectionState(),reqId,placement,result,type,name,link);
        }
    }

    public void OnVideoFinished(String reqId,String placement,String result,boolean ready,boolean skipped,String rName,String rType,String rAmount) {
        GILogger.d("--- OnVideoFinished: "+placement+" / "+result+" / "+ready+" / "+skipped+" / "+rName +" / "+rType+" / "+rAmount);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnVideoFinished(userId,services.GetConnectionState(),reqId,placement,result,ready,skipped,rName,rType,rAmount);
        }
    }


    /**
     * Unlike most broadcasts, this passes no user id: only the connection state and the six
     * integers.
     */
    public void OnLogGIResult(int result,int budget,int attempt,int error,int videoId,int errorCode){
        GILogger.d("--- OnLogGIResult: "+result+" / "+budget+" / "+attempt+" / "+error +" / "+videoId+" / "+errorCode);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnLogGIResult(services.GetConnectionState(),result,budget,attempt,error,videoId,errorCode);
        }
    }

    /**
     * Pause and resume carry only the connection state, with no user id.
     */
    public void OnPause() {
        GILogger.d("--- OnPause");
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnPause(services.GetConnectionState());
        }
    }

    public void OnResume() {
        GILogger.d("--- OnResume");
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnResume(services.GetConnectionState());
        }
    }

    public void OnPrerollPlayed(String position) {
        GILogger.d("--- OnPrerollPlayed: "+position);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnPrerollPlayed(userId, services.GetConnectionState(),position);
        }
    }

    public void OnInsentiveShown(String placement,String type) {
        GILogger.d("--- OnInsentiveShown: "+placement+" / "+type);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnInsentiveShown(userId, services.GetConnectionState(),placement, type);
        }
    }

    public void OnItemUsed(String itemId) {
        GILogger.d("--- OnItemUsed: "+itemId);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnItemUsed(userId, services.GetConnectionState(),itemId);
        }
    }

    public void OnImpressionConfirm(String slot,String network,String format,String price, int adType) {
        GILogger.d("--- OnImpressionConfirm: "+slot+" / "+network+" / "+format+" / "+price +" / "+adType);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnImpressionConfirm(userId, services.GetConnectionState(),slot,network,format,price,adType);
        }
    }

    /**
     * Delivers through each sender's filter, skipping those registered with WithEarlySender. The
     * test compares references, not IDs. With n senders and m early ones, this costs up to n times
     * m comparisons.
     */
    public void SendQueued(AdsEvent event) {
        GILogger.d("--- Sending queued event: "+event.mEventName);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            // Senders registered through WithEarlySender are skipped
            boolean early = false;
            // Read under the lock that WithEarlySender adds under.
            synchronized(senders) {
                for (StatsSender esender : earlySenders) {
                    if (sender == esender) {
                        early = true;
                        break;
                    }
                }
            }
            if (!early) {
                sender.SendEventFiltered(userId,event);
            }
        }
    }

    /**
     * Reaches every sender, early ones included. Going through SendEventFiltered means each
     * sender's filter still applies.
     */
    public void SendEvent(AdsEvent event) {
        GILogger.d("--- Sending custom event: "+event.mEventName);
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.SendEventFiltered(userId,event);
        }
    }

    /**
     * Exact, case-sensitive match. An empty array gives false, and a null element throws
     * NullPointerException.
     */
    public boolean Contains(String[] list,String name) {
        for (String item : list) {
            if (item.equals(name)) return true;
        }
        return false;
    }

    /**
     * Only senders whose ID appears in list receive the event. SendEvent bypasses their filters.
     */
    public void SendEventTo(AdsEvent event,String[] list) {
        GILogger.d("--- Sending unfiltered event: "+event.mEventName+" to "+list.toString());
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            if (!Contains(list,sender.GetID())) {continue;}
            sender.SendEvent(userId,event);
        }
    }

    /**
     * No connection state is passed here. The four strings go to each sender's OnPurchase in the
     * same order.
     */
    public void RecordEventPurchase(String productId, String orderId, String purchaseToken, String receipt)
    {
        GILogger.d("--- Sending purchase event");
        List<StatsSender> sends = GetSenders();
        for (StatsSender sender : sends) {
            sender.OnPurchase(userId,productId,orderId,purchaseToken,receipt);
        }
    }

    /**
     * Returns true only the first time a key is checked: an absent key, or a stored 0, counts as
     * unseen, and the current time is written as the marker. apply writes to disk asynchronously
     * but updates the in-memory preferences at once, so an immediate second call returns false.
     */
    public boolean CheckIfFirst(String event){
        long oldts = services.GetContext().getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE).getLong(event, 0);
        if(oldts == 0){
            SharedPreferences.Editor editor = services.GetContext().getSharedPreferences(GISettings.TRAF_FILENAME, Context.MODE_PRIVATE).edit();
            editor.putLong(event, System.currentTimeMillis());
            editor.apply();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like the other record helpers, this goes through services.RecordCustomEvent rather than
     * straight to the senders.
     */
    protected void recordInstall() {
        AdsEvent event = new AdsEvent("Install");
        services.RecordCustomEvent(event);
    }

    protected void recordAppLaunch(){
        AdsEvent event = new AdsEvent("App_launch");
        services.RecordCustomEvent(event);
    }

    protected void recordFirstLoadingStart() {
        AdsEvent event = new AdsEvent("First_loading_start");
        services.RecordCustomEvent(event);
    }

    protected void recordFirstLoadingFinish() {
        AdsEvent event = new AdsEvent("First_loading_finish");
        services.RecordCustomEvent(event);
    }

    protected void recordFirstBuy() {
        AdsEvent event = new AdsEvent("af_firstbuy");
        services.RecordCustomEvent(event);
    }

    /**
     * The values are stored under keys that differ from the parameter names: network goes under
     * name, event under version and idfa under app_version.
     */
    public void EventSdkInit(String network,String event,String idfa) {
        AdsEvent event2 = new AdsEvent("SDK_Init").With("name",network).With("version",event).With("app_version",idfa);
        services.RecordCustomEvent(event2);
    }

    /**
     * The int level becomes a numeric metric, because With(String,int) adds to metrics.
     */
    public void EventLevelUp(int level) {
        AdsEvent event = new AdsEvent("Levelup").With("level", level);
        services.RecordCustomEvent(event);
    }

    public void EventDbProfileCreated() {
        AdsEvent event = new AdsEvent("DB_profile_created");
        services.RecordCustomEvent(event);
    }

    public void EventGameStarted() {
        AdsEvent event = new AdsEvent("Start_game");
        services.RecordCustomEvent(event);
    }

    public void EventConnectedFB() {
        AdsEvent event = new AdsEvent("FB_permisions_granted");
        services.RecordCustomEvent(event);
    }

    /**
     * The first call ever also records First_loading_start, ahead of Start_loading. Start_loading
     * always carries 0 for both values; both timers are reset after it is sent.
     */
    public void EventStartLoading() {
        if(CheckIfFirst("startloading")) {
            recordFirstLoadingStart();
        }
        AdsEvent event = new AdsEvent("Start_loading");
        event.With("time_since_start", 0);
        event.With("time_since_prev", 0);
        services.RecordCustomEvent(event);
        loadingStartTime = System.currentTimeMillis();
        lastLoadingStepTime = System.currentTimeMillis();
    }

    /**
     * Both times are long values, so With(String,double) takes them as metrics. For example, a
     * start at 1000 ms followed by steps at 1500 and 1800 gives time_since_start 500 then 800, and
     * time_since_prev 500 then 300.
     */
    public void EventStepLoading(String step) {
        long timeNow = System.currentTimeMillis();
        AdsEvent event = new AdsEvent("Loading_step");
        event.With("step", step);
        event.With("time_since_start", timeNow - loadingStartTime);
        event.With("time_since_prev", timeNow - lastLoadingStepTime);
        services.RecordCustomEvent(event);
        // Moves the previous-step mark, so the next step or finish measures from here.
        lastLoadingStepTime = timeNow;
    }

    /**
     * Unlike EventStartLoading, this leaves loadingStartTime alone, so a later step still measures
     * from the last start.
     */
    public void EventFinishLoading() {
        if(CheckIfFirst("endloading")) {
            recordFirstLoadingFinish();
        }
        long timeNow = System.currentTimeMillis();
        AdsEvent event = new AdsEvent("Finish_loading");
        event.With("time_since_start", timeNow - loadingStartTime);
        event.With("time_since_prev", timeNow - lastLoadingStepTime);
        services.RecordCustomEvent(event);
        lastLoadingStepTime = timeNow;
    }

    /**
     * time_since_start is computed after the timer is reset, so it is zero or only a few millis.
     */
    public void EventTutorialStart() {
        tutorialStartTime = System.currentTimeMillis();
        AdsEvent event = new AdsEvent("Tutorial_start");
        event.With("time_since_start", System.currentTimeMillis()-tutorialStartTime);
        services.RecordCustomEvent(event);
    }

    /**
     * Before any EventTutorialStart the timer is 0, so the value sent is the current epoch time in
     * millis.
     */
    public void EventTutorialStep(String step) {
        AdsEvent event = new AdsEvent("Tutorial_step");
        event.With("step", step);
        event.With("time_since_start", System.currentTimeMillis() - tutorialStartTime);
        services.RecordCustomEvent(event);
    }

    public void EventTutorialFinish() {
        AdsEvent event = new AdsEvent("Tutorial_finish");
        event.With("time_since_start", System.currentTimeMillis() - tutorialStartTime);
        services.RecordCustomEvent(event);
    }

    public void EventIntro(String type) {
        AdsEvent event = new AdsEvent("Intro");
        event.With("type", type);
        services.RecordCustomEvent(event);
    }


    /**
     * size and time_spent become numeric metrics, and the three strings become attributes.
     */
    public void EventAssetsDownloadStartWithType( String type,  int size,  int timeSpentSec,  String typeName,String connection) {
        AdsEvent event = new AdsEvent("Assets_download_start").With("type",type).With("assets_type",typeName).With("connection",connection).With("size",size).With("time_spent",timeSpentSec);
        services.RecordCustomEvent(event);
    }

    public void EventAssetsDownloadFinishWithType( String type,  int size,  int timeSpentSec,  String typeName,String connection) {
        AdsEvent event = new AdsEvent("Assets_download_finish").With("type",type).With("assets_type",typeName).With("connection",connection).With("size",size).With("time_spent",timeSpentSec);
        services.RecordCustomEvent(event);
    }

    /**
     * The result argument is stored under bank_type and IapPack under result.
     */
    public void EventBankWindowWithType( String result , String IapPack) {
        AdsEvent event = new AdsEvent("Bank_hud").With("bank_type",result).With("result",IapPack);
        services.RecordCustomEvent(event);
    }

    public void EventSmallBankWindowWithAmount(double amount, String type ) {
        AdsEvent event = new AdsEvent("Mini_bank_hud").With("amount",amount).With("result",type);
        services.RecordCustomEvent(event);
    }

    /**
     * free is turned into a metric named result, with 1 for true and 0 for false.
     */
    public void EventNoResource(String type, int amount, boolean free) {
        AdsEvent event = new AdsEvent("No_resources").With("res_name",type).With("amount",amount).With("result",free?1:0);
        services.RecordCustomEvent(event);
    }

    /**
     * With validation on, the purchase is recorded only in the validator's success callback, which
     * may run later. Duplicates and failures are only logged. With validation off, the purchase is
     * recorded at once. In both paths af_firstbuy follows only the first recorded purchase.
     */
    public void EventPurchase(final String mydata, final String mysignature, final String id, final String type) {
        if (GISettings.USE_VALIDATION) {
            GILogger.d("Trying to validate purchase");
            services.GetPurchaseValidator().Validate(mydata,mysignature,id,type, new GIPurchaseValidatorListener() {
                @Override
                public void OnPurchaseValidated() {
                    GILogger.d("Validated purchase");
                    services.RecordEventPurchase(mydata,mysignature,id,type);
                    if(CheckIfFirst("purchase")){
                        recordFirstBuy();
                    }
                }

                @Override
                public void OnPurchaseDuplicate() {
                    GILogger.d("Purchase already was validated");
                }

                @Override
                public void OnPurchaseFailedToValidate(GIPaymentFailReason reason) {
                    GILogger.d("OnPurchaseFailedToValidate: "+reason);
                }
            });
        } else {
            services.RecordEventPurchase(mydata,mysignature,id,type);
            if(CheckIfFirst("purchase")){
                recordFirstBuy();
            }
        }
    }

    /**
     * User fields are read when the call is made. The boolean paying becomes metric 1 or 0.
     */
    public void EventGameFree(int level) {

        AdsEvent event = new AdsEvent("Game_Free").
                With("level", level).
                With("country", services.GetUser().GetUserCountry()).
                With("user_id", services.GetUser().GetUserID()).
                With("dev_id", services.GetUser().GetDeviceID()).
                With("paying", services.GetUser().GetUserIap() ? 1 : 0);

        services.RecordCustomEvent(event);

    }

}
