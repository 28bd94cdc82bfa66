/*
 * Connects the GSAds mediation layer to the Google Mobile Ads SDK for rewarded video, native ads,
 * interstitial pools and banners. The constructor builds the interstitial loader list from a
 * default pool plus an "admob_pool" settings array. On the UI thread it then optionally starts
 * extra mediations, initializes MobileAds, applies a test device, starts the first rewarded and
 * native loads and registers banners. Rewarded state lives in loadState, rewardedReady and
 * rewardedAd: the SDK load callback sets them, and the full-screen callback resets them and
 * reloads. showRewarded stores the listener and displayer that those callbacks report to and then
 * clear. Native results arrive through NativeLoadListener and AdmobListener, which reach this
 * object's fields through the static accessors.
 */
package com.jalnolix.gsads.mediators.admob;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.jalnolix.gsadmob.GSAdmob;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.MediationIntegration;
import com.jalnolix.gsads.interstitial.Displayer;
import com.jalnolix.gsads.interstitial.InterstitialBidFactory;
import com.jalnolix.gsads.interstitial.InterstitialListener;
import com.jalnolix.gsads.interstitial.auctions.AdType;
import com.jalnolix.gsads.mediators.ActivityLifecycleListener;
import com.jalnolix.gsads.mediators.admob.banners.AdmobBannerProvider;
import com.jalnolix.gsads.rewarded.RewardedBidFactory;
import com.jalnolix.gsads.rewarded.RewardedBidder;
import com.jalnolix.gsads.rewarded.RewardedListener;
import com.jalnolix.gsads.utils.LoadState;
import com.jalnolix.gsservices.settings.Config;
import com.jalnolix.gsservices.stats.StatsEvent;
import com.jalnolix.gsservices.utils.BackgroundThread;
import com.jalnolix.gsservices.utils.GSLog;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.nativead.AdChoicesView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdmobIntegration implements MediationIntegration
{
    // Properties
    public final String adUnitId;
    /**
     * A null or empty native unit id turns off both native loading in loadNative and the native
     * bidder in collectInterstitialBidders.
     */
    public final String nativeAdUnitId;
    /**
     * A null or empty key makes createBanners skip registering the banner provider.
     */
    public final String bannerKey;
    public final String adapterName;
    public Activity activity;
    public GSAds ads;

    // Loading
    public LoadState loadState;
    /**
     * Set true only in the rewarded onAdLoaded callback and cleared on load failure or when a
     * shown ad ends; isRewardedReady also requires rewardedAd to be non-null.
     */
    public boolean rewardedReady;
    public boolean nativeReady;
    /**
     * Stays null if createRewarded returned early in admob-only mode; requestVideo checks the same
     * mode before passing it to RewardedAd.load.
     */
    public RewardedAdLoadCallback rewardedCallback;
    public OnUserEarnedRewardListener earnedCallback;
    public FullScreenContentCallback fullscreenContentCallback;

    public RewardedListener rewardedListener;
    /**
     * Set by earnedCallback while the ad is on screen and read on dismissal to choose onRewarded
     * over onCancelled; it is reset only on the rewarded path, because the cancelled path already
     * sees it false.
     */
    public boolean rewardEarned;

    /**
     * Native displayer waiting for an impression or a load failure; AdmobListener finishes it
     * through GSAds and then clears it with the listener.
     */
    public Displayer interstitialPending;
    public InterstitialListener interstitialListener;
    /**
     * Rewarded displayer handed to DisplayerFinished when the current rewarded show ends or cannot
     * start; it is cleared together with rewardedListener.
     */
    public AdmobRewardedDisplayer displayer;

    public RewardedAd rewardedAd;
    public NativeAd nativeAd;

    /**
     * The first entry is always the default pool. Because findPool returns the first placement
     * match, a settings entry that reuses an earlier pool name is never chosen.
     */
    public final List<AdmobInterstitialLoader> pools;

    /**
     * The caller's thread only builds the pool list; SDK work is posted to the activity's UI
     * thread, so the ad state may still be NONE right after construction.
     */
    public AdmobIntegration(GSAds ads, Activity activity, String adapterName, String adUnitId, String nativeAdUnitId, String interstitialAdUnitId, String bannerKey)
    {
        this.activity = activity;

        this.adapterName = adapterName;

        this.loadState = LoadState.NONE;
        this.rewardedReady = false;
        this.nativeReady = false;
        this.ads = ads;
        this.adUnitId = adUnitId;
        this.nativeAdUnitId = nativeAdUnitId;

        this.interstitialPending = null;
        this.rewardEarned = false;

        this.pools = new LinkedList<>();

        // Add main pool
        this.pools.add(new AdmobInterstitialLoader(Config.defaultPool, this.ads, interstitialAdUnitId));

        // Construct pool list from settings
        JSONObject settings = this.ads.GetServices().getSettings().getJson("admob_pool");

        this.bannerKey = bannerKey;

        // Without an "admob_pool" object only the default pool exists.
        if (settings != null)
        {
            // One malformed entry ends the loop, but entries added before it stay; e.g. with ids
            // [{pool:"a",id:"x"},{pool:"b"}], pool "a" is added, getString("id") then throws on
            // the second entry and only a warning is logged.
            try
            {
                JSONArray array = settings.getJSONArray("ids");

                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject item = array.getJSONObject(i);

                    this.pools.add(new AdmobInterstitialLoader(item.getString("pool"), this.ads, item.getString("id")));

                    GSLog.info("AdmobIntegration: constructor: Loaded admob " + item.getString("pool") + " / " + item.getString("id"));
                }
            }
            catch (Exception e)
            {
                GSLog.warning("AdmobIntegration: constructor: Failed to load admob pools: " + e.getMessage());
            }
        }

        // Init mediations and adapters
        activity.runOnUiThread(() ->
        {
            // initialize mediations only if they are enabled
            int type = Math.max(this.ads.GetServices().getSettings().getInt("admob_only", 0),
                    this.ads.GetServices().getSettings().getInt("admob_only2", 0));

            // type is the larger of the two settings: 1 starts the extra mediations, and 2 is
            // admob-only mode (see isAdmobOnly). With admob_only=1 and admob_only2=2, type is 2,
            // so mediations are not started here and rewarded loading is off.
            if (type == 1)
            {
                initMediations(this.ads, this.activity);
            }

            // init Admob
            MobileAds.initialize(this.activity, initializationStatus ->
            {
                GSLog.info("AdmobIntegration: onInitializationComplete: checking adapter status map...");

                // Guards against a null status before walking the adapter map, which is used only
                // for logging.
                if (initializationStatus != null)
                {
                    // Print the status of the provided adapters
                    for (Map.Entry<String, AdapterStatus> entry : initializationStatus.getAdapterStatusMap().entrySet())
                    {
                        // Get current adapter
                        AdapterStatus adapter = entry.getValue();

                        // Log status
                        GSLog.info("AdmobIntegration: onInitializationComplete: adapter = " + entry.getKey() + ", state = " + ((adapter != null && adapter.getInitializationState() != null) ? adapter.getInitializationState().name() : "null") + ", desc = " + ((adapter != null) ? adapter.getDescription() : "null") + "version = " + MobileAds.getVersion());
                    }
                }
            });

            // Set test devices
            if (Config.testDeviceId != null && !Config.testDeviceId.isEmpty())
            {
                // Registering the configured device as a test device makes the SDK serve test ads
                // to it; checkTestRequest later logs if a request disagrees.
                List<String> testDevices = Collections.singletonList(Config.testDeviceId);
                RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDevices).build();

                MobileAds.setRequestConfiguration(configuration);
            }

            // Create video ad
            this.createRewarded();
            // createRewarded must run before this, because requestVideo hands rewardedCallback to
            // RewardedAd.load.
            this.requestVideo();
            this.loadNative();

            // Create banners entry
            this.createBanners();
        });
    }

    // Accessors used by the native ad listeners
    public static InterstitialListener getInterstitialListener(AdmobIntegration integration)
    {
        return integration.interstitialListener;
    }

    /**
     * The setters return the value they were given; AdmobListener uses them with null to clear a
     * finished native show.
     */
    public static InterstitialListener setInterstitialListener(AdmobIntegration integration, InterstitialListener listener)
    {
        integration.interstitialListener = listener;
        return listener;
    }

    public static Displayer getInterstitialPending(AdmobIntegration integration)
    {
        return integration.interstitialPending;
    }

    public static Displayer setInterstitialPending(AdmobIntegration integration, Displayer pending)
    {
        integration.interstitialPending = pending;
        return pending;
    }

    public static NativeAd setNativeAd(AdmobIntegration integration, NativeAd nativeAd)
    {
        integration.nativeAd = nativeAd;
        return nativeAd;
    }

    public static GSAds getAds(AdmobIntegration integration)
    {
        return integration.ads;
    }

    public static boolean setNativeReady(AdmobIntegration integration, boolean nativeReady)
    {
        integration.nativeReady = nativeReady;
        return nativeReady;
    }

    /**
     * Only logs when the request's test status differs from whether a test device is configured;
     * the request itself is never changed, and any exception is caught so loading goes on.
     */
    public final void checkTestRequest(AdRequest request)
    {
        try
        {
            boolean shouldBe = Config.testDeviceId != null && !Config.testDeviceId.isEmpty();

            boolean is = this.activity != null && request.isTestDevice(this.activity.getApplicationContext());

            if (shouldBe != is)
            {
                GSLog.warning("AdmobIntegration: CheckAdRequestIfTest: ad request test status (" + is + ") doesn't match requested (test device settled: " + Config.testDeviceId + ")");
            }
        }
        catch (Exception e)
        {
            GSLog.warning("AdmobIntegration: CheckAdRequestIfTest: exception arised: " + e.getMessage());
        }
    }

    /**
     * When consent for personalized ads is absent, adds the AdMob adapter extra "npa" = "1", which
     * asks the SDK for non-personalized ads; otherwise a plain request is built.
     */
    public final AdRequest buildAdRequest()
    {
        if (GSAds.GetConsentPersonalizedAdsAdmob())
        {
            return new AdRequest.Builder().build();
        }
        else
        {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
    }

    /**
     * Banners are handled by AdmobBannerProvider registered with the shared banner manager; this
     * class keeps no banner state.
     */
    public void createBanners()
    {
        if (this.bannerKey != null && !this.bannerKey.equals(""))
        {
            ads.GetBannerManager().addProvider(new AdmobBannerProvider(ads.GetBannerManager(), this, this.bannerKey));
        }
        else
        {
            GSLog.info("AdmobIntegration: CreateBanners: Skipping Admob banners");
        }
    }

    /**
     * Builds the three rewarded callbacks that requestVideo and showRewarded rely on; in
     * admob-only mode they stay null and no rewarded ad is ever loaded or shown.
     */
    public void createRewarded()
    {
        // Not creating rewarded callbacks if admob only
        if (this.isAdmobOnly())
        {
            GSLog.info("AdmobIntegration: CreateRewarded: Not creating rewarded");
            return;
        }

        this.rewardedCallback = new RewardedAdLoadCallback()
        {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad)
            {
                String adapterClassName = getMediationAdapter(ad);

                GSLog.info("AdmobIntegration: CreateRewarded: onRewardedAdLoaded, mediation adapter responsible: " + adapterClassName);

                rewardedAd = ad;
                rewardedAd.setOnPaidEventListener(new OnPaidEventListener()
                {
                    @Override
                    public void onPaidEvent(@NonNull AdValue adValue)
                    {
                        // Pattern "0" with up to 340 fraction digits and English symbols prints
                        // the amount in plain decimal form with a dot; e.g. 12345 micros /
                        // 1,000,000 gives 0.012345 and is sent as "0.012345".
                        DecimalFormat d = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                        d.setMaximumFractionDigits(340);

                        // get sum in root
                        String value = d.format(adValue.getValueMicros() / 1000000.00);

                        // send both events
                        ads.GetServices().sendEvent(new StatsEvent("paid_ad_impression", true)
                                .add("valuemicros", String.valueOf(adValue.getValueMicros()))
                                .add("value", value)
                                .add("currency", adValue.getCurrencyCode())
                                .add("precision", String.valueOf(adValue.getPrecisionType()))
                                .add("adunitid", getUnitId())
                                .add("network", getMediationAdapter(rewardedAd))
                        );

                        // Same fields as the paid_ad_impression event, sent again under a second
                        // event name.
                        ads.GetServices().sendEvent(new StatsEvent("ad_impression", true)
                                .add("valuemicros", String.valueOf(adValue.getValueMicros()))
                                .add("value", value)
                                .add("currency", adValue.getCurrencyCode())
                                .add("precision", String.valueOf(adValue.getPrecisionType()))
                                .add("adunitid", getUnitId())
                                .add("network", getMediationAdapter(rewardedAd))
                        );
                    }
                });

                // Marks the ad as displayable; OnInternetAvailable, OnNewSession and
                // reloadIfNeeded stop reloading once rewardedAd is set and rewardedReady is true.
                loadState = LoadState.HAS_VIDEO;
                rewardedReady = true;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError)
            {
                GSLog.info("AdmobIntegration: CreateRewarded: onRewardedAdFailedToLoad: " + loadAdError.toString());

                rewardedReady = false;

                // No-fill is kept apart from other errors; the reload guards retry on NO_FILL even
                // when a previous rewardedAd object is still present.
                if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL)
                {
                    loadState = LoadState.NO_FILL;
                }
                else
                {
                    loadState = LoadState.ERROR_LOAD;
                }
            }
        };

        // Only flags the reward; the listener is told on dismissal, so a reward earned during the
        // show is reported once, when the ad closes.
        this.earnedCallback = (item) ->
        {
            GSLog.info("AdmobIntegration: CreateRewarded: onUserEarnedReward: " + item.getAmount() + " of '" + item.getType() + "'");

            rewardEarned = true;
        };

        this.fullscreenContentCallback = new FullScreenContentCallback()
        {
            @Override
            public void onAdShowedFullScreenContent()
            {
                String adapterClassName = getMediationAdapter(rewardedAd);
                GSLog.info("AdmobIntegration: CreateRewarded: onAdShowedFullScreenContent, mediation adapter responsible: " + adapterClassName);

                if (rewardedListener != null)
                {
                    rewardedListener.onShown();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent()
            {
                String adapterClassName = getMediationAdapter(rewardedAd);
                GSLog.info("AdmobIntegration: CreateRewarded: onAdDismissedFullScreenContent, mediation adapter responsible: " + adapterClassName);

                // has the user been rewarded?
                if (rewardEarned)
                {
                    // With no listener stored nothing is reported, but the state is still reset
                    // and a new load starts below.
                    if (rewardedListener != null)
                    {
                        rewardedReady = false;
                        rewardedListener.onRewarded();
                        ads.DisplayerFinished(displayer, true, false);

                        rewardedListener = null;
                        displayer = null;
                        rewardEarned = false;
                    }
                }
                else
                {
                    if (rewardedListener != null)
                    {
                        rewardedReady = false;
                        rewardedListener.onCancelled();
                        ads.DisplayerFinished(displayer, false, false);

                        rewardedListener = null;
                        displayer = null;
                    }
                }

                // Resets to NONE before reloadVideo, which at once sets LOADING (outside
                // admob-only mode) and then requests a new ad.
                loadState = LoadState.NONE;
                reloadVideo();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                // A failed show is reported as a cancel, with the same listener and displayer
                // cleanup as a dismissal without reward.
                GSLog.info("AdmobIntegration: CreateRewarded: onAdFailedToShowFullScreenContent: " + adError.getMessage());

                if (rewardedListener != null)
                {
                    rewardedReady = false;
                    rewardedListener.onCancelled();
                    ads.DisplayerFinished(displayer, false, false);

                    rewardedListener = null;
                    displayer = null;
                }

                loadState = LoadState.NONE;
                reloadVideo();
            }
        };
    }

    public LoadState getLoadState()
    {
        return this.loadState;
    }

    /**
     * Returns the mediation adapter class name from the ad's response info; it is used in logs and
     * as the "network" field of the paid events.
     */
    public final String getMediationAdapter(@NonNull RewardedAd ad)
    {
        ResponseInfo rInfo = ad.getResponseInfo();

        return rInfo.getMediationAdapterClassName();
    }

    /**
     * Both conditions are needed: rewardedAd keeps the last loaded ad after it is shown, while
     * rewardedReady is cleared when that show ends.
     */
    public boolean isRewardedReady()
    {
        return this.rewardedAd != null && this.rewardedReady;
    }

    /**
     * Each call makes one native request on the UI thread. NativeLoadListener receives the ad and
     * AdmobListener the lifecycle events; nothing here retries after a failure.
     */
    public void loadNative()
    {
        GSLog.info("AdmobIntegration: RegetNative: Admob trying to load native");

        if (this.nativeAdUnitId == null || this.nativeAdUnitId.equals("")) {
            GSLog.info("AdmobIntegration: RegetNative: Admob native key fail");
            return;
        }

        this.activity.runOnUiThread(() ->
        {
            AdLoader.Builder builder = new AdLoader.Builder(this.activity, this.nativeAdUnitId);
            AdLoader adLoader = builder
                    .forNativeAd(new NativeLoadListener(this))
                    .withAdListener(new AdmobListener(this))
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();

            AdRequest adRequest = this.buildAdRequest();
            this.checkTestRequest(adRequest);

            adLoader.loadAd(adRequest);
            GSLog.info("AdmobIntegration: RegetNative: Admob loading ad");
        });
    }

    /**
     * Settings are read again on every call. Since isEnabled always returns true, this is true
     * exactly when max(admob_only, admob_only2) equals 2.
     */
    public boolean isAdmobOnly()
    {
        int type = Math.max(this.ads.GetServices().getSettings().getInt("admob_only", 0),
                this.ads.GetServices().getSettings().getInt("admob_only2", 0));

        return type == 2 && this.isEnabled();
    }

    /**
     * Setting LOADING on the calling thread means a reload guard checked during the delay sees
     * LOADING instead of NONE. The background thread waits 10 ms and calls requestVideo, which
     * moves to the UI thread; if the sleep is interrupted, it only logs and still requests.
     */
    public void reloadVideo()
    {
        if (!this.isAdmobOnly())
        {
            GSLog.info("AdmobIntegration: RegetVideo: admob requesting video");
            this.loadState = LoadState.LOADING;
        }

        // run background thread, to delay and not block calling one
        new BackgroundThread(() ->
        {
            // Wait a bit before the request
            try
            {
                Thread.sleep(10);
            }
            catch (Exception e)
            {
                GSLog.warning("AdmobIntegration: RegetVideo: exception: " + e.getMessage());
            }

            this.requestVideo();
        });
    }

    /**
     * Does nothing in admob-only mode, so loadState keeps its previous value; otherwise it marks
     * LOADING and starts the SDK load on the UI thread.
     */
    public void requestVideo()
    {
        if (!this.isAdmobOnly())
        {
            GSLog.info("AdmobIntegration: RequestVideo: admob requesting video");
            this.loadState = LoadState.LOADING;

            this.activity.runOnUiThread(() ->
            {
                AdRequest request = this.buildAdRequest();
                this.checkTestRequest(request);

                RewardedAd.load(this.activity, this.adUnitId, request, this.rewardedCallback);
            });
        }
    }

    /**
     * Always true, so isAdmobOnly depends only on the settings.
     */
    public boolean isEnabled()
    {
        return true;
    }

    public boolean isNativeReady()
    {
        return this.nativeReady;
    }

    // Finding pool by name
    public AdmobInterstitialLoader findPool(String name)
    {
        // Linear scan in list order, returning the first pool whose placement equals name, or null
        // when none matches.
        for (AdmobInterstitialLoader pool : this.pools)
        {
            if (pool.getPlacement().equals(name))
            {
                return pool;
            }
        }

        return null;
    }

    /**
     * Replaces the stored GSAds with the caller's. pool must not be null.
     */
    public void showInterstitial(GSAds ads, Activity activity, InterstitialListener listener, AdmobInterstitialDisplayer displayer, AdmobInterstitialLoader pool)
    {
        // The caller's GSAds replaces the stored one before the pool shows the ad, so later
        // reporting through this integration uses it.
        GSLog.info("AdmobIntegration: ShowInterstitial: Showing admob interstitial from pool: " + pool.getPlacement());

        // Save endpoint
        this.ads = ads;

        // Display
        pool.show(activity, listener, displayer);
    }

    /**
     * Listener and displayer are stored before the views are built, because AdmobListener reports
     * the impression or failure through these fields.
     */
    public void showNative(Activity activity, InterstitialListener listener, AdmobNativeDisplayer displayer, ViewGroup iconHolder, ViewGroup adChoicesHolder, ViewGroup mediaHolder, List<View> callToActions)
    {
        // Save listener
        this.interstitialListener = listener;

        // Storing displayer to report to
        this.interstitialPending = displayer;

        GSLog.info("AdmobIntegration: ShowNative: Showing native ad");

        this.buildNativeAd(activity, displayer, iconHolder, adChoicesHolder, mediaHolder, callToActions);
    }

    /**
     * Each view created here is recorded in displayer.views. iconHolder may be null;
     * adChoicesHolder and mediaHolder may not. callToActions needs at least one element, and an
     * image ad needs at least one image.
     */
    public void buildNativeAd(Activity activity, AdmobNativeDisplayer displayer, ViewGroup iconHolder, ViewGroup adChoicesHolder, ViewGroup mediaHolder, List<View> callToActions)
    {
        displayer.views = new LinkedList<>();

        NativeAd ad = displayer.nativeAd;
        // Every created view, this NativeAdView included, goes into displayer.views so the
        // displayer can find them later.
        NativeAdView adView = new NativeAdView(activity);
        displayer.views.add(adView);

        MediaContent mediaContent = ad.getMediaContent();

        // opt: Set icon
        if (iconHolder != null)
        {
            ImageView icon = new ImageView(activity);

            // add holder
            iconHolder.addView(icon);

            displayer.views.add(icon);

            // configure holder
            adView.setIconView(icon);
            ((ImageView) adView.getIconView()).setImageDrawable(
                    ad.getIcon().getDrawable());
        }

        // opt 2: set media holder; falls back to an image if the video check fails
        boolean hasVideo;
        // An exception from the video check is treated as no video, so the image branch runs and
        // needs at least one image.
        try
        {
            hasVideo = mediaContent.hasVideoContent();
        }
        catch (Exception ep)
        {
            // Handle exception
            GSLog.info("AdmobIntegration: ShowNativeAd: exception on getting video content: " + ep.getMessage());
            hasVideo = false;
        }

        if (hasVideo)
        {
            // Log that view content is video
            GSLog.info("AdmobIntegration: ShowNativeAd: Ad has video content");

            // Create media view
            MediaView mediaView = new MediaView(activity);
            displayer.views.add(mediaView);

            // Adding to holder
            mediaHolder.addView(mediaView);

            // Set media view
            adView.setMediaView(mediaView);
        }
        else
        {
            // Log that view content is image
            GSLog.info("AdmobIntegration: ShowNativeAd: Ad has no video content");

            // Creating image view
            ImageView imageView = new ImageView(activity);
            // The image view is registered with the ad view as well as placed in mediaHolder, and
            // it shows the first image of the ad.
            displayer.views.add(imageView);

            // Adding to holder
            mediaHolder.addView(imageView);

            // Set view to ad view
            adView.setImageView(imageView);

            // Set image to view
            imageView.setImageDrawable(ad.getImages().get(0).getDrawable());
        }

        // opt 3: add choices holder
        AdChoicesView adChoicesView = new AdChoicesView(activity);
        displayer.views.add(adChoicesView);
        adChoicesHolder.addView(adChoicesView);
        // Next the NativeAdView itself goes into mediaHolder, the first call-to-action view is
        // registered, and setNativeAd is called last, after all asset views are in place.
        adView.setAdChoicesView(adChoicesView);

        // dock the ad into holder
        mediaHolder.addView(adView);

        // Opt 3: Assets
        adView.setCallToActionView(callToActions.get(0));

        // Finalize
        adView.setNativeAd(ad);
    }

    /**
     * Listener and displayer are stored before posting to the UI thread, where readiness is
     * checked. The ad is shown on the stored activity; the activity argument only supplies the UI
     * thread. When not ready, the listener gets onFailed, the displayer finishes as failed and
     * both are cleared.
     */
    public void showRewarded(Activity activity, RewardedListener listener, AdmobRewardedDisplayer displayer)
    {
        // save handlers
        this.rewardedListener = listener;
        this.displayer = displayer;

        // dispatch on ui thread
        activity.runOnUiThread(() ->
        {
            if (this.isRewardedReady())
            {
                this.rewardedAd.setFullScreenContentCallback(this.fullscreenContentCallback);
                this.rewardedAd.show(this.activity, earnedCallback);
            }
            else
            {
                // report error
                if (this.rewardedListener != null)
                {
                    this.rewardedListener.onFailed("Video is not prepared for displayer");
                }

                this.ads.DisplayerFinished(this.displayer, false, false);

                this.rewardedListener = null;
                this.displayer = null;
            }
        });
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void OnInternetAvailable()
    {
        // Reloads after no fill, when no ad has loaded yet, or when the ad isn't ready and no load
        // is running. After an ERROR_LOAD failure rewardedReady is false and the state isn't
        // LOADING, so a reload starts; a running load is never doubled unless the last result was
        // NO_FILL or no ad exists.
        if (this.loadState == LoadState.NO_FILL || this.rewardedAd == null || ((!this.rewardedReady) && this.loadState != LoadState.LOADING))
        {
            this.reloadVideo();
        }
    }

    @Override
    public void OnNewSession()
    {
        // Same reload condition as OnInternetAvailable, applied at the start of a new session.
        if (this.loadState == LoadState.NO_FILL || this.rewardedAd == null || ((!this.rewardedReady) && this.loadState != LoadState.LOADING))
        {
            this.reloadVideo();
        }
    }

    @Override
    public void SetLandscape(boolean isLandscape)
    {

    }

    /**
     * In admob-only mode no rewarded bidder is offered, which matches createRewarded and
     * requestVideo skipping rewarded loading.
     */
    @Override
    public RewardedBidder createRewardedBidder(RewardedBidFactory factory, String pool)
    {
        // For video: no bidder if admob only
        if (this.isAdmobOnly())
        {
            return null;
        }

        return new AdmobRewardedBidder(factory.getRequest());
    }

    /**
     * ANY adds both kinds of bidder. The native bidder is added whenever a native unit id exists,
     * whether or not an ad is loaded yet. The interstitial bidder needs a pool matching the
     * placement that has a unit id; an idle pool starts loading before its bidder is added.
     */
    @Override
    public void collectInterstitialBidders(String placement, InterstitialBidFactory factory, AdType type)
    {
        // Native
        if (type == AdType.NATIVE || type == AdType.ANY)
        {
            if (this.nativeAdUnitId != null && !this.nativeAdUnitId.equals(""))
            {
                AdmobNativeBidder nativeBidder = new AdmobNativeBidder();
                factory.addBidder(nativeBidder);
            }
        }

        // Interstitial
        if (type == AdType.INTERSTITIAL || type == AdType.ANY)
        {
            // Search for requested interstitial pool
            AdmobInterstitialLoader pool = this.findPool(placement);

            // Add ad to list if found
            if (pool != null)
            {
                // if it has an unit id
                if (pool.hasAdUnitId())
                {
                    // if idle, start request
                    if (pool.isIdle())
                    {
                        pool.load(this.activity);
                    }

                    AdmobInterstitialBidder bidder = new AdmobInterstitialBidder(pool);
                    factory.addBidder(bidder);
                }
            }
        }
    }

    @Override
    public String getAdapterName()
    {
        return this.adapterName;
    }

    @Override
    public void SetDaysSinceInstall(int days)
    {

    }

    @Override
    public void reloadIfNeeded()
    {
        // Same reload condition as OnInternetAvailable.
        if (this.loadState == LoadState.NO_FILL || this.rewardedAd == null || ((!this.rewardedReady) && this.loadState != LoadState.LOADING))
        {
            this.reloadVideo();
        }
    }

    @Override
    public void SetUserCountry(String country)
    {

    }

    @Override
    public void SetUserID(String id)
    {

    }

    @Override
    public void SetUserIap(boolean isIap)
    {

    }

    @Override
    public void SetUserOrganic(boolean isOrganic)
    {

    }

    public Activity getActivity()
    {
        return activity;
    }

    public NativeAd getNativeAd()
    {
        return this.nativeAd;
    }

    /**
     * Runs only when the larger admob_only setting equals 1. If GSAdmob cannot be constructed the
     * method returns early, skipping the Vungle and Mopub steps; a GSAdmob that is not an
     * ActivityLifecycleListener only logs an error and the later steps still run.
     */
    public void initMediations(GSAds ads, Activity activity)
    {
        GSLog.info("AdmobIntegration: InitMediations: ADMOB initing mediations");

        // Call init
        try
        {
            Object obj = GSAdmob.class.getConstructor().newInstance();

            if (obj instanceof ActivityLifecycleListener)
            {
                ads.AddActivityLifecycleListener((ActivityLifecycleListener) obj);
            }
            else
            {
                GSLog.error("AdmobIntegrations: InitMediations: Can't settle GSAdmob as lifecycle listener - instance doesn't implement interface");
            }
        }
        catch (Exception e)
        {
            GSLog.error("AdmobIntegration: InitMediations: Cannot settle ADMOB's lifecycle listener mediation due to an exception: " + e.getMessage());

            return;
        }

        // init vungle mediation ad, based on config key
        String admobVungle = ads.GetServices().getSettings().getString("admob_vungle", "");
        if (admobVungle != null && !admobVungle.isEmpty())
        {
            try
            {
                GSLog.info("AdmobIntegration: InitMediations: ADMOB found inner class");

                // Preparing parameters
                Class[] cArg = new Class[1];
                cArg[0] = String.class;

                // invoke vungle init
                Method m = GSAdmob.class.getMethod("InitVungleMediation", cArg);
                // invoke with a null target needs InitVungleMediation to be a static method taking
                // one String; any reflection failure is logged and setup continues.
                m.invoke(null, admobVungle);

                GSLog.info("AdmobIntegration: InitMediations: ADMOB inner class run");
            }
            catch (Exception e)
            {
                GSLog.info("AdmobIntegration: InitMediations: Can't create admob by reflection: " + e.getMessage());
            }
        }

        // init mopub mediation, based on config key
        String admobMopub = ads.GetServices().getSettings().getString("admob_mopub", "");

        // nothing to do for mopub, but send report
        if (admobMopub != null && !admobMopub.isEmpty())
        {
            // The Mopub setting starts nothing and only sends a report, so the setting can be
            // switched off.
            ads.GetServices().sendReport("AdmobIntegration: InitMediations: attempt init deprecated Mopub mediation, please switch off in settings", "admob_integration_mopub");
        }

        GSLog.info("AdmobIntegration: InitMediations: ADMOB inited mediations");
    }

    /**
     * Rewarded unit id, also sent as "adunitid" in the paid impression events.
     */
    public String getUnitId()
    {
        return this.adUnitId;
    }

    public String getNativeUnitId()
    {
        return this.nativeAdUnitId;
    }

}
