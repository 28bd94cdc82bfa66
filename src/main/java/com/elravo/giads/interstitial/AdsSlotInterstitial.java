/*
 * Groups interstitial bidders under one slot id and the ads core they belong to, kept in insertion
 * order; registering a bidder here also points that bidder back at this slot.
 */
package com.elravo.giads.interstitial;

import com.elravo.giads.GIAds;

import java.util.LinkedList;
import java.util.List;

public class AdsSlotInterstitial {

    private GIAds ads;
    private String slotId;

    private List<InterstitialBidder> bidders;

    public AdsSlotInterstitial(GIAds ads, String slotId) {
        this.ads = ads;
        this.slotId = slotId;

        bidders = new LinkedList<InterstitialBidder>();
    }

    public GIAds GetAds() {
        return ads;
    }

    public String GetID() {
        return slotId;
    }

    /**
     * Appends the bidder, sets its back-reference to this slot and returns the slot so calls can
     * chain; the list allows the same bidder to be added twice.
     */
    public AdsSlotInterstitial AddBidder(InterstitialBidder bidder) {
        bidders.add(bidder);
        bidder.SetSlot(this);
        return this;
    }

    /**
     * Every name is followed by a comma, so bidders A and B give "A,B," and no bidders give an
     * empty string.
     */
    public String GetBiddersCSV() {
        String result = "";
        for (InterstitialBidder bidder : bidders) {
            result += bidder.GetName() + ",";
        }
        return result;
    }

    public List<InterstitialBidder> GetBidders() {
        return bidders;
    }

    @Override
    public String toString() {
        return slotId;
    }
}
