/*
 * Base type for one analytics destination. Subclasses implement the abstract callbacks, and this
 * class adds an ID and an optional StatsFilter. CreateFilter stores the services reference and the
 * filter that OnSettingsUpdated later reads, so a refresh does nothing useful before it has run.
 * Custom events arrive through SendEventFiltered, which hands them to the filter when one is set
 * and straight to SendEvent otherwise.
 */
package com.elravo.giservices.stats;

import com.elravo.giservices.GIServices;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONObject;

public abstract class StatsSender {
    protected String senderId;
    protected StatsFilter filter;
    protected GIServices services;

    public StatsSender(String id) {
        senderId = id;
    }

    public String GetID() {
        return senderId;
    }

    /**
     * Loads the bundled gigs/<fName>.json and uses the server setting of the same name instead
     * when one exists. Either way, the chosen JSON builds the filter. The bundled text is parsed
     * before the server copy is checked, so if it fails to parse, no filter is set and the
     * exception is only logged.
     */
    public void CreateFilter(GIServices s,String fName){
        services = s;
        String settings = s.LoadFile("gigs/"+fName+".json");
        try{
            JSONObject jsonObject = new JSONObject(settings);
            JSONObject serverJson = s.GetSettings().GetSettingJSON(fName);
            if(serverJson!=null){
                GILogger.d("Using for filter "+fName+" server-side config");
                jsonObject = serverJson;
            } else {
                GILogger.d("Using for filter "+fName+" client-side config");
            }
            SetFilter(new StatsFilter(this,fName,jsonObject));
        }catch (Exception e){
            GILogger.d("Failed to create filter: "+e.getMessage());
        }
    }

    public void OnSettingsUpdated(){
        try{
            if(filter!=null){
                // services is assigned only in CreateFilter, so this refresh depends on that
                // having run. Any exception here is silently ignored.
                JSONObject serverJson = services.GetSettings().GetSettingJSON(filter.filterName);
                if(serverJson!=null){
                   // The same filter object is refilled rather than replaced, so GetFilter keeps
                   // returning the same reference.
                   filter.clear();
                   filter.parse(serverJson);
                    GILogger.d("Updated filter from server-side settings");
                }
            }
        }catch (Exception e){}
    }

    public void SetFilter(StatsFilter f) {
        filter = f;
    }

    public StatsFilter GetFilter() {
        return filter;
    }

    public abstract void OnPrerollPlayed(String userId,int connection, String position);

    public abstract void OnInsentiveShown(String userId,int connection, String placement,String type);
    public abstract void OnItemUsed(String userId,int connection, String itemId);

    public abstract void OnImpressionConfirm(String userId,int connection,String slot,String network,String format,String price,int adType);

    public abstract void OnLogGIResult(int connection, int result,int budget,int attempt,int error,int videoId,int errorCode);

    public abstract void OnPurchase(String userId, String productId,String orderId,String currency, String receipt);

    public abstract void OnAuctionStarted(String userId,int connection,String reqId,String reqType,String type);
    public abstract void OnAuctionCompleted(String userId,int connection,String reqId,String reqType,String type,String result,float price);
    public abstract void OnAuctionFailed(String userId,int connection,String reqId,String reqType,String type);
    public abstract void OnAuctionTimedout(String userId,int connection,String reqId,String reqType,String type);
    public abstract void OnBidderFailed(String userId,int connection,String reqId,String bidder,String reason);

    public abstract void OnRequestVideo(String userId,int connection,String reqId,String placement);
    public abstract void OnRequestVideoCompleted(String userId,int connection,String reqId,String placement,String result,String reason);
    public abstract void OnRequestVideoFailed(String userId,int connection,String reqId,String placement,String result,String reason,String msg);

    public abstract void OnSlotOnScreen(String userId,int connection,String placement,String network,String type,boolean ready,boolean visible,boolean userOpen);

    public abstract void OnVideoStarted(String userId,int connection,String reqId,String placement,String result,String type,String name,String link);
    public abstract void OnVideoFinished(String userId,int connection,String reqId,String placement,String result,boolean ready,boolean skipped,String rName,String rType,String rAmount);

    public abstract void OnPause(int connection);
    public abstract void OnResume(int connection);

    /**
     * With a filter set, filterEvent takes over delivery. Without one, every event goes to
     * SendEvent unchanged.
     */
    public void SendEventFiltered(String uid ,AdsEvent event) {
        if (filter!=null){
            filter.filterEvent(uid,event);
        }else{
            SendEvent(uid,event);
        }
    }
    public abstract void SendEvent(String uid,AdsEvent event);
    public abstract void Flush();

    public abstract void OnInit(String uid,String afid,int connection,String testid,String sdkv);



}
