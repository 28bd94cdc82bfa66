/*
 * Tracks bonuses issued by the server until they are confirmed. LoadBonuses fetches the current
 * list and fills unconfirmedBonuses. ConfirmBonus records a bonus id in confirmedBonusIds and
 * pendingConfirmIds, then asks the save listener to persist the data. confirmedBonusIds is stored
 * and restored as an encoded JSON object with a "bonuses" array, through GetBonusDataForSave and
 * BonusDataLoaded. BonusDataSaved reloads whenever ids still wait to be reported, and that reload
 * passes them to the server as the confirm parameter, so each confirmation reaches the server
 * through a save followed by a reload.
 */
package com.elravo.gigameplay.bonuses;

import com.elravo.gigameplay.GIGameplay;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;
import com.elravo.giservices.utils.GIUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GIBonusManager {
    protected GIGameplay gameplay;
    /**
     * Bonuses from the last successful load that are neither confirmed nor waiting for
     * confirmation. LoadBonuses swaps in a new list on each success rather than clearing this one.
     */
    protected List<GIBonus> unconfirmedBonuses;
    protected BonusSaveListener saveListener;
    /**
     * Ids the user has confirmed at any time. It persists across sessions and decides which
     * offered bonuses are hidden.
     */
    protected List<Long> confirmedBonusIds;
    /**
     * Ids to report on the next load. It may hold one id more than once, since ConfirmBonus
     * appends without checking.
     */
    protected List<Long> pendingConfirmIds;

    public GIBonusManager(GIGameplay gm)
    {
        this.gameplay = gm;
        this.unconfirmedBonuses = new LinkedList<GIBonus>();
        this.confirmedBonusIds = new LinkedList<Long>();
        this.pendingConfirmIds = new LinkedList<Long>();
    }

    public void BonusDataLoaded(String encodedJson)
    {
        // Get bonus id's which are already confirmed
        try {
            JSONObject obj = new JSONObject(GIUtils.Decode(encodedJson));
            JSONArray bonuses = obj.getJSONArray("bonuses");
            // The list is replaced only after the "bonuses" array is found. Undecodable data or a
            // missing key keeps the ids already held. A bad element partway through leaves the ids
            // read before it.
            this.confirmedBonusIds = new LinkedList<Long>();
            for (int i=0;i<bonuses.length();i++)
                this.confirmedBonusIds.add(bonuses.getLong(i));

        } catch (Exception e)
        {
            GILogger.d("Failed to load bonus data: " + e.getMessage());
        }
    }

    public void BonusDataSaved(String encodedJson)
    {
        // Check if need to reload
        if (this.pendingConfirmIds.size() > 0)
        {
            // The reload reports the pending ids. When none wait, a save causes no network call.
            ReloadBonuses();
            return;
        }

    }

    public void ConfirmBonus(GIBonus bn)
    {
        // Removed from the shown list even when the id was confirmed before. The stats event below
        // fires only the first time an id is confirmed.
        this.unconfirmedBonuses.remove(bn);
        if (!this.confirmedBonusIds.contains(bn.GetID()))
        {
            this.confirmedBonusIds.add(bn.GetID());
            // Send stats about confirmed bonus
            this.gameplay.GetServices().GetStats().SendEvent(
                    new AdsEvent("a_Bonus_received").With("type", bn.GetType()).With("amount_string", bn.GetAmount())
                            .With("identifier", Long.toString(bn.GetID())).With("ts", Long.toString(bn.GetTS()))
            );
        }
        // Added on every call, including repeats. The server is told again about an id even when
        // it was already known locally.
        this.pendingConfirmIds.add(bn.GetID());
        if (this.saveListener != null)
            this.saveListener.onSaveRequested();
    }

    public String GetBonusDataForSave()
    {
        try
        {
            // Ids 5 and 9 give {"bonuses":[5,9]} before encoding. On any failure an empty string
            // is returned instead.
            JSONArray ar = new JSONArray(this.confirmedBonusIds);
            JSONObject obj = new JSONObject();
            obj.put("bonuses", ar);
            String data = obj.toString();
            GILogger.d("Saving bonuses: " + data);
            return GIUtils.Encode(data);
        }catch (Exception e)
        {
            GILogger.d("Failed to prepare bonus data");
            return "";
        }
    }

    public List<GIBonus> GetUnconfirmedBonuses()
    {
        // The live list is returned. After a successful LoadBonuses the field points to a new
        // list, so a reference kept by the caller goes stale.
        return  this.unconfirmedBonuses;
    }

    public void LoadBonuses(final GIBonusListener listener)
    {
        // Get url
        String url = AdsSettings.BONUS_URL + "app=" + this.gameplay.GetServices().GetProjectID() + "&user=" + this.gameplay.GetServices().GetUser().GetUserID();
        // The ids are joined with a trailing comma, so ids 5 and 9 give "&confirm=5,9,". They stay
        // pending until the server has answered this request.
        final List<Long> sentConfirmIds = new LinkedList<Long>(this.pendingConfirmIds);
        if (this.pendingConfirmIds.size() > 0)
        {
            String confirm = "";
            for (Long id : this.pendingConfirmIds)
                confirm += id + ",";
            url += "&confirm=" +confirm;
        }

        // And load


        GILogger.d("Loading bonuses from: " + url);
        GIHTTPHelper helper = new GIHTTPHelper(url);
        helper.MakeRequest(true, new GIHTTPListener() {
            @Override
            public void OnSuccess(String data) {
                GILogger.d("Loaded bonuses: " + data);
                // Only the ids sent with this request are dropped. Ids confirmed while it was in
                // flight stay pending for the next load. The drop happens before the body is
                // parsed.
                GIBonusManager.this.pendingConfirmIds.removeAll(sentConfirmIds);
                // Replaced before parsing, so a malformed body leaves only the bonuses read before
                // the failure.
                GIBonusManager.this.unconfirmedBonuses = new LinkedList<GIBonus>();
                try
                {
                    JSONObject obj = new JSONObject(data);
                    JSONArray bonArr = obj.getJSONArray("bonuses");
                    for (int i=0;i<bonArr.length();i++)
                    {
                        JSONObject bonObj = bonArr.getJSONObject(i);
                        // Each of id, ts, state, type and amount must be present. A missing field
                        // throws and turns the whole load into OnBonusesFailed.
                        GIBonus bonus = new GIBonus(bonObj.getLong("id"), bonObj.getLong("ts"), bonObj.getLong("state"), bonObj.getString("type"), bonObj.getString("amount"));
                        // A bonus the server still offers after it was confirmed is queued for
                        // confirmation again, once, and not shown. A bonus already pending
                        // confirmation is also kept out of the list.
                        if (GIBonusManager.this.confirmedBonusIds.contains(bonus.GetID()))
                        {
                            if (!GIBonusManager.this.pendingConfirmIds.contains(bonus.GetID()))
                                GIBonusManager.this.pendingConfirmIds.add(bonus.GetID());
                        } else
                        {
                            if (!GIBonusManager.this.pendingConfirmIds.contains(bonus.GetID()))
                            {
                                GIBonusManager.this.unconfirmedBonuses.add(bonus);
                            }
                         }
                    }
                    if (listener != null)
                        listener.OnBonusesLoaded();
                }catch (Exception e)
                {
                    GILogger.d("Failed to load/create bonuses: " + e.getMessage());
                    if (listener != null)
                        listener.OnBonusesFailed();
                }
            }

            @Override
            public void OnError(String error) {
                GILogger.d("Failed to load bonuses: " + error);
                // On a transport error nothing changes. The pending ids and the previous list
                // remain for the next attempt.
                if (listener != null)
                    listener.OnBonusesFailed();
            }
        });
    }

    public void SetOnSaveListener( BonusSaveListener listener)
    {
        // Called from ConfirmBonus on each confirmation. With no listener set, confirmations are
        // held in memory only until something else triggers a save.
        this.saveListener = listener;
    }

    /**
     * Reloads without a listener: the pending confirm ids are sent and unconfirmedBonuses is
     * refreshed.
     */
    protected void ReloadBonuses()
    {
        LoadBonuses(null);
    }


}
