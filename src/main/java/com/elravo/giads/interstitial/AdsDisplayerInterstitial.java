/*
 * Declares what an interstitial ad source must provide: loading from a context and an ad request,
 * taking activity results, reporting readiness or expiry, and showing the ad full screen or, when
 * native, inside caller-given views with chosen clickable views, reporting to a listener. It also
 * exposes its bidder, slot, placement, ad id and native data.
 */
package com.elravo.giads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elravo.giads.AdsRequest;
import com.elravo.giads.GIAds;

import java.util.List;

public interface AdsDisplayerInterstitial {

    void RequestInterstitial(Context ctx, AdsRequest request);
    void OnActivityResult(int id, int result, Intent data);

    boolean IsInterstitialPrepared();

    void ShowInterstitial(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener);

    boolean IsOutofTime();
    InterstitialBidder GetBidder();
    AdsSlotInterstitial GetSlot();

    AdsNativeData GetNativeData();

    String GetPlacement();
    String GetAdID();

    boolean IsNative();
    void ShowNative(GIAds ads, Activity activity, AdsDisplayInterstitialListener listener, ViewGroup conteinerView, ViewGroup mainView1, ViewGroup mainView2, List<View> clickables);

    void OnCloseNative();
}
