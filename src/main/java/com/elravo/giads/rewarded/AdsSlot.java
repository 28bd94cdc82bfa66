/*
 * Groups rewarded bidders under one slot id and the ads core they belong to, in insertion order;
 * adding a bidder also sets that bidder's slot to this one.
 */
package com.elravo.giads.rewarded;

import com.elravo.giads.GIAds;

import java.util.LinkedList;
import java.util.List;

public class AdsSlot {

    private GIAds ads;
    private String slotId;

    private List<RewardedBidder> bidders;

    public AdsSlot(GIAds ads, String slotId) {
        this.ads = ads;
        this.slotId = slotId;

        bidders = new LinkedList<RewardedBidder>();
    }

    public GIAds GetAds() {
        return ads;
    }

    public String GetID() {
        return slotId;
    }

    /**
     * Appends the bidder, sets its back-reference and returns this slot so additions can be
     * chained.
     */
    public AdsSlot AddBidder(RewardedBidder bidder) {
        bidders.add(bidder);
        bidder.SetSlot(this);
        return this;
    }

    /**
     * Each name ends with a comma, so "A,B," for two bidders and an empty string for none.
     */
    public String GetBiddersCSV() {
        String result = "";
        for (RewardedBidder bidder : bidders) {
            result += bidder.GetName() + ",";
        }
        return result;
    }

    /**
     * Returns the live list, so changes made by a caller change this slot.
     */
    public List<RewardedBidder> GetBidders() {
        return bidders;
    }

    @Override
    public String toString() {
        return slotId;
    }
}
