/*
 * Acts as the single hub that a host app builds once and then calls into for settings, analytics
 * and optional feature modules. Construction only reads the bundled SDK version; Init must then
 * run before lifecycle, event or loader calls, because it registers the static instance and
 * creates the connection monitor, activity tracker, download queue and settings loader those calls
 * use. Optional modules are created by reflection from fixed class names, kept in a locked list,
 * and sent every lifecycle and user-data call. Events recorded before settings load are queued and
 * flushed once they arrive. Small values persist in one SharedPreferences file, and hashes of
 * uploaded ADVID and conversion data keep identical data from being sent twice.
 */
package com.elravo.giservices;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elravo.giservices.billing.GIPurchaseValidator;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.settings.GISettingsListener;
import com.elravo.giservices.settings.SettingsLoader;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.stats.AmaStatsSender;
import com.elravo.giservices.stats.FirebaseStatsSender;
import com.elravo.giservices.stats.Stats;
import com.elravo.giservices.stats.StatsSender;
import com.elravo.giservices.utils.ActivityTracker;
import com.elravo.giservices.utils.ConnectionMonitor;
import com.elravo.giservices.utils.GIDownloadQueue;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.elravo.giservices.utils.GILogger;
import com.elravo.giservices.utils.GIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class GIServices {
    /**
     * Every registered module, in the order it was added; adds and copies both lock on this list.
     */
    private List<GIService> services = new LinkedList<GIService>();
    /**
     * Set at the start of InitAds, even if module creation later fails, so any second InitAds call
     * throws.
     */
    private boolean adsInited = false;
    /**
     * Assigned only in Init, not in the constructor, so GetInstance returns null until Init has
     * run.
     */
    private static GIServices instance;
    private User user;
    private Context context;

    private Stats stats;

    /**
     * Wall-clock seconds at the most recent OnPause, 0 after Init; OnResume compares against it to
     * decide whether a new session has begun.
     */
    private long lastSessionTime;

    /**
     * Events recorded while settings are not loaded; OnSettingsUpdated drains it. Guarded by
     * synchronizing on the list itself.
     */
    private List<AdsEvent> pendingEvents;
    private String projectId;
    private boolean loadingEnabled;

    private ConnectionMonitor connectionMonitor;
    private GISettings settings;
    private GISettingsListener settingsListener;
    private SettingsLoader settingsLoader;
    private GIDownloadQueue downloadQueue;

    private ActivityTracker activityTracker;

    private GIPurchaseValidator purchaseValidator;
    private String sdkVersion;

    enum SettingsState {
        SS_LOADED,
        SS_FAILED,
        SS_LOADING,
    }

    /**
     * Stays null until Init sets SS_LOADING, so IsInited is false and TryToInit does nothing
     * before Init.
     */
    private SettingsState settingsState;

    /**
     * Returns null until Init has completed on some instance.
     */
    public static GIServices GetInstance() {
        return instance;
    }

    /**
     * Refuses to run once Init has registered an instance. context is set before LoadFile because
     * LoadFile reads assets through it; if the version asset is missing, sdkVersion ends up as an
     * empty string.
     */
    public GIServices(Application application, String appID) {
        if (instance != null) {
            GILogger.d("GISERVICES already inited");
            throw throwUnchecked(new Exception("Already inited"));
        }

        user = new User(this);
        context = application.getApplicationContext();
        pendingEvents = new LinkedList<AdsEvent>();
        projectId = appID;
        settingsListener = null;
        settings = new GISettings(this);
        stats = new Stats(this);
        purchaseValidator = null;

        sdkVersion = LoadFile("gigs/v.json");
    }

    /**
     * Returns a snapshot taken under the lock, so callers can loop and call into modules without
     * holding it, and a module added meanwhile cannot disturb their iteration.
     */
    public List<GIService> GetServices() {
        LinkedList<GIService> copied = new LinkedList<GIService>();
        synchronized (services) {
            for (GIService s: services) {
                copied.add(s);
            }
        }
        return copied;
    }


    /**
     * A null or empty stored id is replaced by a new random UUID, which is persisted and returned.
     * Because apply writes in the background, the in-memory preference already holds the new id
     * for the next call.
     */
    public String CreateOrLoadDevID() {
        String saved = GetSettingString("devid", null);
        if (saved == null || saved.isEmpty()) {
            String newId = UUID.randomUUID().toString();
            SetSetting("devid", newId);
            return newId;
        } else {
            return saved;
        }
    }


    public String GetSDKVersion() {
        return sdkVersion;
    }

    public void SetPurchaseValidator(GIPurchaseValidator pv) {
        purchaseValidator = pv;
    }

    public GIPurchaseValidator GetPurchaseValidator() {
        return purchaseValidator;
    }

    public GISettings GetSettings() {
        return settings;
    }

    /**
     * The listener is read later by OnSettingsUpdated, OnSettingsFailed and UpdateSettings, so it
     * only hears results that arrive after this call.
     */
    public GIServices WithListener(GISettingsListener listener) {
        settingsListener = listener;
        return this;
    }

    /**
     * Throws the same unchecked error as the constructor when an instance is already registered.
     * Returns this so calls can be chained after the constructor.
     */
    public GIServices Init(Context context) {
        GILogger.d("Initing GISERVICES");

        if (instance != null) {
            GILogger.d("GISERVICES already inited");
            throw throwUnchecked(new Exception("Already inited"));
        }

        instance = this;
        // Replaces the application context stored by the constructor; all later preference, asset
        // and cache-file access uses this one.
        this.context = context;

        connectionMonitor = new ConnectionMonitor(context, this);

        activityTracker = new ActivityTracker(this);

        loadingEnabled = true;

        downloadQueue = new GIDownloadQueue();

        // Marks settings as loading before the loader is built, so events recorded from now on are
        // queued until OnSettingsUpdated or OnSettingsFailed changes the state.
        settingsState = SettingsState.SS_LOADING;
        settingsLoader = new SettingsLoader(this, projectId);

        // With 0 here, the first OnResume measures a gap equal to the current epoch seconds, so it
        // starts a session for any threshold smaller than that.
        lastSessionTime = 0;

        return this;
    }


//////////////////////////////////////////////////////////////////////////////////////////////////////////
// Creating modules
//////////////////////////////////////////////////////////////////////////////////////////////////////////
    public GIService InitTraf(Application application, final String devKey, final String appBackup) {
        // Loads the module class by name, builds it through its public constructor that takes
        // GIServices, then calls its Init(Application, String, String) by reflection. A missing
        // class is logged and returns null. A module whose Init call fails is still registered and
        // returned.
        GILogger.d("Trying to init traf");

        GIService instance = null;
        String className = "com.elravo.gitraf.GITraf";
        Class<?> cls = null;
        try {
            cls = Class.forName(className);
            Class<?>[] types = new Class[]{GIServices.class};
            Constructor<?> constructor = cls.getConstructor(types);
            Object object = constructor.newInstance(new Object[]{this});
            if (object instanceof GIService) {
                instance = (GIService)object;
            } else {
                GILogger.d("Can't init traf - instance not gi service");
            }

            try {
                Method method = instance.getClass().getMethod("Init", new Class[]{Application.class, String.class, String.class});
                method.invoke(instance, new Object[]{application, devKey, appBackup});
            } catch (Exception e) {
                GILogger.d("Can't init traf: " + e.getMessage());
                e.printStackTrace();
            }


        } catch (Exception e) {
            GILogger.d("Can't create traf by reflection: " + e.getMessage());
        }
        if (instance != null) {
            synchronized (services) {
                services.add(instance);
            }
        }
        return instance;
    }

    public GIService InitNoTraf(Application application) {
        // Same reflective path as InitTraf, but the module's Init takes only the Application.
        // Nothing is registered when the class cannot be loaded or built.
        GILogger.d("Trying to init notraf");

        GIService instance = null;
        String className = "com.elravo.ginotraf.GINoTraf";
        Class<?> cls = null;
        try {
            cls = Class.forName(className);
            Class<?>[] types = new Class[]{GIServices.class};
            Constructor<?> constructor = cls.getConstructor(types);
            Object object = constructor.newInstance(new Object[]{this});
            if (object instanceof GIService) {
                instance = (GIService)object;
            } else {
                GILogger.d("Can't init notraf - instance not gi service");
            }

            try {
                Method method = instance.getClass().getMethod("Init", new Class[]{Application.class});
                method.invoke(instance, new Object[]{application});
            } catch (Exception e) {
                GILogger.d("Can't init notraf: " + e.getMessage());
                e.printStackTrace();
            }


        } catch (Exception e) {
            GILogger.d("Can't create notraf by reflection: " + e.getMessage());
        }
        if (instance != null) {
            synchronized (services) {
                services.add(instance);
            }
        }
        return instance;
    }



    /**
     * The flag is checked and set first, so a second call throws whether or not the first one
     * succeeded. The module's Init receives the activity and this project id.
     */
    public GIService InitAds(Activity activity) {
        if (adsInited) {
            throw throwUnchecked(new Exception("Ads already inited"));
        }
        adsInited = true;

        GILogger.d("Trying to init ads");
        GIService instance = null;
        String className = "com.elravo.giads.GIAds";
        Class<?> cls = null;
        try {
            cls = Class.forName(className);
            Class<?>[] types = new Class[]{GIServices.class};
            Constructor<?> constructor = cls.getConstructor(types);
            Object object = constructor.newInstance(new Object[]{this});
            if (object instanceof GIService) {
                instance = (GIService)object;
            } else {
                GILogger.d("Can't init ads - instance not gi service");
            }
        } catch (Exception e) {
            GILogger.d("Can't create ads by reflection: " + e.getMessage());
        }
        try {
            final Method method = instance.getClass().getMethod("Init", new Class[]{Activity.class, String.class});
            method.invoke(instance, new Object[]{activity, projectId});
        } catch (Exception e) {
            GILogger.d("Can't init ads: " + e.getMessage());
        }
        if (instance != null) {
            synchronized (services) {
                services.add(instance);
            }
        }
        return instance;
    }

    /**
     * Reflective creation as in InitAds, passing the project id to the module's Init(String).
     * There is no repeat guard, so each call registers another module.
     */
    public GIService InitGameplay() {
        GILogger.d("Trying to init gameplay");
        GIService instance = null;
        String className = "com.elravo.gigameplay.GIGameplay";
        Class<?> cls = null;
        try {
            cls = Class.forName(className);
            Class<?>[] types = new Class[]{GIServices.class};
            Constructor<?> constructor = cls.getConstructor(types);
            Object object = constructor.newInstance(new Object[]{this});
            if (object instanceof GIService) {
                instance = (GIService)object;
            } else {
                GILogger.d("Can't init gameplay - instance not gi service");
            }
        } catch (Exception e) {
            GILogger.d("Can't create gameplay by reflection: " + e.getMessage());
        }
        try {
            final Method method = instance.getClass().getMethod("Init", new Class[]{String.class});
            method.invoke(instance, new Object[]{projectId});
        } catch (Exception e) {
            GILogger.d("Can't init gameplay: " + e.getMessage());
        }
        if (instance != null) {
            synchronized (services) {
                services.add(instance);
            }
        }
        return instance;
    }

    public String GetProjectID() {
        return projectId;
    }

    public Context GetContext() {
        return context;
    }

    public GIDownloadQueue GetDownloadQueue() {
        return downloadQueue;
    }

    /**
     * Modules see the resume first, then the activity tracker and stats. Times are in whole
     * seconds: after a pause at 1000, a resume at 1000 + NEW_SESSION_TIME + 1 starts a new
     * session, while one exactly NEW_SESSION_TIME later does not, since the test is strictly
     * greater.
     */
    public void OnResume(Activity activity) {
        for (GIService s : GetServices()) {
            s.OnResume(activity);
        }
        activityTracker.onActivityResumed(activity);
        stats.OnResume();

        long time = System.currentTimeMillis();
        time = time / 1000;
        if (time - lastSessionTime > AdsSettings.NEW_SESSION_TIME) {
            OnNewSession();
        }
    }

    /**
     * Only pauses update lastSessionTime, so the session gap is measured from the last time the
     * app left the foreground, not from the last resume.
     */
    public void OnPause(Activity activity) {
        for (GIService s: GetServices()) {
            s.OnPause(activity);
        }
        activityTracker.onActivityPaused(activity);
        stats.OnPause();

        lastSessionTime = System.currentTimeMillis();
        lastSessionTime = lastSessionTime / 1000;
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        for (GIService s: GetServices()) {
            s.OnActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Beyond informing modules, a connection coming back retries a failed settings load and
     * resends an ADVID whose hash differs from the last one the server accepted.
     */
    public void OnInternetAvailable() {
        for (GIService s: GetServices()) {
            s.OnInternetAvailable();
        }
        TryToInit();
        if (IsADVIDPending()) {
            WithADVID(user.GetADVID());
        }
    }

    public static void SetServer(String baseUrl) {
        // These are static and shared by every instance. Each URL but VALIDATE_URL (whose
        // parameters are posted) ends in '&' so that query parameters can be appended. Call this
        // before any request uses them.
        AdsSettings.BASE_URL = baseUrl;
        AdsSettings.FYBER_BID_URL = AdsSettings.BASE_URL + "external?provider=fyber&store=gp&key=YOUR_API_KEY&";
        AdsSettings.GI_BID_URL = AdsSettings.BASE_URL + "internal?key=YOUR_API_KEY&store=gp&promo=1&";
        AdsSettings.GI_VIDEO_URL = AdsSettings.BASE_URL + "get_video?key=YOUR_API_KEY&";
        AdsSettings.ADCOLONY_BID_URL = AdsSettings.BASE_URL + "external?provider=adcolony&store=gp&key=YOUR_API_KEY&";
        AdsSettings.VUNGLE_BID_URL = AdsSettings.BASE_URL + "external?provider=vungle&store=gp&key=YOUR_API_KEY&";
        AdsSettings.HYPRMX_BID_URL = AdsSettings.BASE_URL + "external?provider=hyprmx&store=gp&key=YOUR_API_KEY&";
        AdsSettings.UNITY_BID_URL = AdsSettings.BASE_URL + "external?provider=unity&store=gp&key=YOUR_API_KEY&";
        AdsSettings.MOPUB_BID_URL = AdsSettings.BASE_URL + "external?provider=mopub&store=gp&key=YOUR_API_KEY&";
        AdsSettings.GI_SETTINGS_URL = AdsSettings.BASE_URL + "config?key=YOUR_API_KEY&";
        AdsSettings.CONVERSION_URL = AdsSettings.BASE_URL + "conversion?key=YOUR_API_KEY&";
        AdsSettings.CONFIRM_URL = AdsSettings.BASE_URL + "impression?key=YOUR_API_KEY&";
        AdsSettings.BONUS_URL = AdsSettings.BASE_URL + "bonus?key=YOUR_API_KEY&";
        AdsSettings.ADVID_URL = AdsSettings.BASE_URL + "advid?key=YOUR_API_KEY&";
        AdsSettings.VALIDATE_URL = AdsSettings.BASE_URL + "validate";
    }

    /**
     * Only the exact string "v4" changes anything, pointing every URL at a fixed base; any other
     * value leaves the current URLs as they are.
     */
    public static void SetApiVersion(String ver) {
        if (ver.equals("v4")) {
            SetServer("https://ads-api.example/v4/");
        }
    }

    /**
     * Hands the sender to Stats and returns this for chaining.
     */
    public GIServices WithSender(StatsSender sender) {
        GILogger.d("With stats sender: " + sender);

        GetStats().WithSender(sender);

        return this;
    }

    /**
     * Does nothing when Stats already reports an integration of that name active, or when
     * createSender knows no sender for it.
     */
    public void OnAnalyticsActive(String sender, JSONObject integrationData) {
        if (GetStats().IsIntegrationActive(sender)) {
            GILogger.d("Can't activate sender: " + sender + " as it's already active");
            return;
        }

        StatsSender ss = createSender(sender, integrationData);
        if (ss == null) {
            GILogger.d("Can't activate sender: " + sender);
            return;
        }

        GILogger.d("Activating sender: " + sender);
        WithSender(ss);
    }

    /**
     * Names are matched exactly and case-sensitively, and unknown names return null. The "AMA"
     * branch reads "app" and "key" from integrationData; if either is missing, the resulting
     * JSONException is rethrown unchanged through throwUnchecked.
     */
    private StatsSender createSender(String sender, JSONObject integrationData) {
        try {
            if (sender.equals("AMA")) {
                return new AmaStatsSender(context.getApplicationContext(),
                        integrationData.getString("app"), integrationData.getString("key"));
            } else if (sender.equals("FIREBASE")) {
                return new FirebaseStatsSender(this);
            }
            return null;
        } catch (Throwable e) {
            throw throwUnchecked(e);
        }
    }

    /**
     * This and the next two methods pass the call to a snapshot of the modules and do nothing
     * else.
     */
    public void OnIntegrationActive(String integrationType, JSONObject integrationData) {
        for (GIService s: GetServices()) {
            s.OnIntegrationActive(integrationType, integrationData);
        }
    }

    public void OnPrerollEnabled(String placement) {
        for (GIService s: GetServices()) {
            s.OnPrerollEnabled(placement);
        }
    }

    public void OnInsentive(JSONObject integrationData) {
        for (GIService s: GetServices()) {
            s.OnInsentive(integrationData);
        }
    }

    /**
     * The state becomes SS_LOADED before modules are told, so IsInited already returns true inside
     * their callbacks and new events skip the queue. Queued events were already passed to
     * SendEvent when recorded; here each is also handed to SendQueued, then the queue is emptied
     * while the lock is held. The external listener is told last.
     */
    public void OnSettingsUpdated() {
        settingsState = SettingsState.SS_LOADED;
        for (GIService s: GetServices()) {
            s.OnSettingsUpdated();
        }
        GetStats().OnSettingsUpdated();

        synchronized (pendingEvents) {
            for (AdsEvent e : pendingEvents) {
                GetStats().SendQueued(e);
            }
            pendingEvents.clear();
        }

        if (settingsListener != null) {
            settingsListener.OnSettingsUpdated();
        }
    }

    /**
     * SS_FAILED is the only state that TryToInit and recordEvent will retry from.
     */
    public void OnSettingsFailed() {
        settingsState = SettingsState.SS_FAILED;
        for (GIService s: GetServices()) {
            s.OnSettingsFailed();
        }

        if (settingsListener != null) {
            settingsListener.OnSettingsFailed();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Incoming from game
    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    public GIServices WithIap(boolean iap) {
        // Stores the flag on the user and forwards it to modules registered so far; a module added
        // afterwards does not get this value from here.
        GILogger.d("With iap: " + iap);
        user.SetUserIap(iap);
        for (GIService s: GetServices()) {
            s.SetUserIap(iap);
        }
        return this;
    }


    public GIServices WithOrganic(boolean organic) {
        GILogger.d("With organic: " + organic);
        user.SetUserOrganic(organic);
        for (GIService s: GetServices()) {
            s.SetUserOrganic(organic);
        }
        return this;
    }

    public GIServices WithDaysSinceInstall(int days) {
        GILogger.d("With days since install: " + days);
        user.SetDaysSinceInstall(days);

        for (GIService s: GetServices()) {
            s.SetDaysSinceInstall(days);
        }

        return this;
    }

    /**
     * Besides updating user, stats and modules, it retries a pending ADVID upload, because
     * WithADVID skips sending while no user id is known.
     */
    public GIServices WithUser(String id) {
        GILogger.d("With user: " + id);
        user.SetUserID(id);
        GetStats().SetUserID(id);

        for (GIService s: GetServices()) {
            s.SetUserID(id);
        }

        if (IsADVIDPending()) {
            WithADVID(user.GetADVID());
        }

        return this;
    }

    public GIServices WithCountry(String country) {
        GILogger.d("With country: " + country);
        user.SetUserCountry(country);

        for (GIService s: GetServices()) {
            s.SetUserCountry(country);
        }
        return this;
    }

    public GIServices WithAFID(String afid) {
        GILogger.d("With AFID: " + afid);
        user.SetAFID(afid);

        for (GIService s: GetServices()) {
            s.SetAFID(afid);
        }
        return this;
    }

    /**
     * Pending means an ADVID is known and the String hash of its encoded form differs from the one
     * saved after the last accepted upload. With nothing saved, the default of -1 is compared
     * against.
     */
    public boolean IsADVIDPending() {
        String advid = user.GetADVID();
        if (advid == null || advid.isEmpty()) {
            return false;
        }
        String encoded = GIUtils.Encode(advid);
        long hash = encoded.hashCode();
        long savedHash = GetSettingLong("advid_hash", -1);

        if (hash == savedHash) {
            // no need to send advid
            return false;
        }

        return true;
    }

    /**
     * The ADVID is stored on the user before any check, so a later WithUser or OnInternetAvailable
     * can resend it. Nothing is sent while the user id is null or empty, or when the hash matches
     * the saved one.
     */
    public GIServices WithADVID(String advid) {
        GILogger.d("With ADVID: " + advid);
        user.SetADVID(advid);
        GILogger.d("With WithADVID: " + advid);
        if (user.GetUserID() == null || user.GetUserID().isEmpty()) {
            // no need to send advid
            GILogger.d("Not sending advid now: no user id");
            return this;
        }

        String encoded = GIUtils.Encode(advid);
        final long hash = encoded.hashCode();
        long savedHash = GetSettingLong("advid_hash", -1);

        if (hash == savedHash) {
            // no need to send advid
            GILogger.d("No need to send advid - is the same as it was");
            return this;
        }

        // The encoded ADVID is sent, not the raw value, together with the project and user ids.
        String url = AdsSettings.ADVID_URL + "&app=" + projectId + "&user_id=" + user.GetUserID() + "&advid=" + encoded;
        // The request is asynchronous. The hash is saved only on success, so a failed upload stays
        // pending and is tried again on the next WithUser or OnInternetAvailable.
        new GIHTTPHelper(url).MakeRequest(true, new GIHTTPListener() {
            @Override
            public void OnSuccess(String s) {
                GILogger.d("Advid saved: " + s);
                SetSetting("advid_hash", hash);
            }

            @Override
            public void OnError(String s) {
                GILogger.d("Advid save error: " + s);
            }
        });
        return this;
    }

    /**
     * The organic flag is true only when conversion equals "ORGANIC" exactly; any other value,
     * including different case, counts as non-organic.
     */
    public GIServices WithServerData(String country, String conversion) {
        GILogger.d("Loaded server data, country: " + country + " and conversion: " + conversion);
        user.SetServerData(country, conversion.equals("ORGANIC"));
        return this;
    }

    /**
     * Like the next several setters, this only updates the user record and is not forwarded to the
     * modules.
     */
    public GIServices WithUserLevel(int level) {
        GILogger.d("With level: " + level);
        user.SetUserLevel(level);
        return this;
    }

    public GIServices WithSessionNum(int session_num) {
        GILogger.d("With session: " + session_num);
       user.SetSessionNum(session_num);

       return this;
    }

    public GIServices WithDaysSincePayment(int days) {
        GILogger.d("With days since payment: " + days);
        user.SetDaysSincePayment(days);
        return this;
    }

    public GIServices WithBigIap(boolean big_iap) {
        GILogger.d("With big iap: " + big_iap);
        user.SetBigIap(big_iap);
        return this;
    }

    public GIServices WithSubscription(boolean subscription) {
        GILogger.d("With subscription: " + subscription);
        user.SetSubscription(subscription);
        return this;
    }

    public GIServices WithCustomProperty(String name, int value) {
        GILogger.d("With custom property: " + name + " / " + value);
        user.SetCustomProperty(name, value);
        return this;
    }

    public String GetServerCountry() {
        return user.GetServerCountry();
    }

    public boolean GetServerOrganic() {
        return user.GetServerOrganic();
    }

    /**
     * The map becomes a JSON object, which is encoded and hashed. An upload goes out only when
     * that hash differs from the one saved after the last accepted upload.
     */
    public GIServices WithConversion(Map<String, String> params) {
        GILogger.d("With WithConversion: " + params.size());

        JSONObject json = new JSONObject(params);
        GILogger.d("JSON: " + json);

        String encoded = GIUtils.Encode(json.toString());
        final long hash = encoded.hashCode();
        long savedHash = GetSettingLong("conversion_hash", -1);

        if (hash == savedHash) {
            // no need to send conversion
            GILogger.d("No need to send conversion - is the same as it was");
            return this;
        }

        // The AFID comes from whatever WithAFID last stored on the user.
        String url = AdsSettings.CONVERSION_URL + "&app=" + projectId + "&afid=" + user.GetAFID() + "&c=" + encoded;
        // As with the ADVID, the hash is saved only after the server accepts the data, so failed
        // uploads are retried on the next call with the same data.
        new GIHTTPHelper(url).MakeRequest(true, new GIHTTPListener() {
            @Override
            public void OnSuccess(String s) {
                GILogger.d("Conversion saved: " + s);
                SetSetting("conversion_hash", hash);
            }

            @Override
            public void OnError(String s) {
                GILogger.d("Conversion save error: " + s);
            }
        });


        return this;
    }


//////////////////////////////////////////////////////////////////////////////////////////////////////////
// Internal utils
//////////////////////////////////////////////////////////////////////////////////////////////////////////

    public long GetSettingLong(final String key, final long def_value) {
        // All four preference helpers use one private preferences file and swallow every
        // exception. A read of a key stored under another type raises ClassCastException and falls
        // back to the default.
        try {
            return context.getSharedPreferences(GISettings.TRAF_FILENAME,
                    Context.MODE_PRIVATE).getLong(key, def_value);
        } catch (Exception e) {

        }
        return def_value;
    }

    public String GetSettingString(final String key, final String def_value) {
        try {
            return context.getSharedPreferences(GISettings.TRAF_FILENAME,
                    Context.MODE_PRIVATE).getString(key, def_value);
        } catch (Exception e) {

        }
        return def_value;
    }

    public void SetSetting(final String key, final long value) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        try {
            SharedPreferences prefs = context.getSharedPreferences(GISettings.TRAF_FILENAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.apply();
        } catch (Exception e) {

        }
    }

    public void SetSetting(final String key, final String value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(GISettings.TRAF_FILENAME,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {

        }
    }


    /**
     * Needs Init to have run, since it passes the flag straight to the settings loader before
     * telling each module.
     */
    public void SetLoadingEnabled(boolean enabled) {
        loadingEnabled = enabled;
        settingsLoader.setLoadingEnabled(loadingEnabled);
        for (GIService s: GetServices()) {
            s.LoadingEnabled(enabled);
        }
    }

    /**
     * True only after a successful settings load; loading, failed and pre-Init states all report
     * false.
     */
    public boolean IsInited() {
        return settingsState == SettingsState.SS_LOADED;
    }

    /**
     * Starts a new load only from SS_FAILED, so a load already in progress or finished is never
     * started twice. The state is set to loading first, so repeat calls before the result arrives
     * do nothing.
     */
    public void TryToInit() {
        if (settingsState == SettingsState.SS_FAILED) {
            settingsState = SettingsState.SS_LOADING;
            settingsLoader.loadSettings(false, null);
        }
    }

    public User GetUser() {
        return user;
    }

    /**
     * Gives settings a retry before modules hear of the session.
     */
    public void OnNewSession() {
        TryToInit();

        for (GIService s: GetServices()) {
            s.OnNewSession();
        }
    }

    public int GetConnectionState() {
        return connectionMonitor.getConnectionState();
    }

    public Stats GetStats() {
        return stats;
    }

    /**
     * The prefixes "g", "a" and "d" set on the event tell game, custom and DWH events apart; all
     * three share recordEvent.
     */
    public void RecordGameEvent(AdsEvent event) {
        recordEvent("g", event);
    }

    public void RecordCustomEvent(AdsEvent event) {
        recordEvent("a", event);
    }

    public void RecordDWHEvent(AdsEvent event) {
        recordEvent("d", event);
    }

    private void recordEvent(String prefix, AdsEvent event) {
        event.SetPrefix(prefix);
        // Until settings load, the event is also queued for OnSettingsUpdated. Before Init the
        // state is null, so events queue but no load is started.
        if (settingsState != SettingsState.SS_LOADED) {
            synchronized (pendingEvents) {
                pendingEvents.add(event);
            }
            if (settingsState == SettingsState.SS_FAILED) {
                settingsState = SettingsState.SS_LOADING;
                settingsLoader.loadSettings(false, null);
            }
        }
        // Stats and every module receive the event now, whether or not it was queued.
        GetStats().SendEvent(event);
        for (GIService s: GetServices()) {
            s.IncomingEvent(event);
        }
    }

    public void RecordEventPurchase(String id, String price, String currency, final String type) {
        GetStats().RecordEventPurchase(id, price, currency, type);
    }

    /**
     * Reads an asset line by line and appends a newline after each, so a non-empty result always
     * ends in one. On failure it returns whatever was read before the error, which is an empty
     * string when the file cannot be opened.
     */
    public String LoadFile(String fileName) {
        StringBuilder buf = new StringBuilder();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
                buf.append("\n");
            }
        } catch (Exception e) {
            GILogger.d("Failed to load file: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // in is still null when open fails; the resulting exception is swallowed here like any
            // other close error.
            try {in.close(); } catch (Exception e) {}
        }

        return buf.toString();
    }

    /**
     * Static, so it affects logging for every instance and can be set before construction.
     */
    public static void SetLogging(final boolean value) {
        GISettings.mDebugLogging = value;
    }

    /**
     * Files live in the app's cache directory, which the platform may clear, so callers must cope
     * with missing files.
     */
    private File getCacheFile(String fileName) {
        File cacheDirectory = context.getCacheDir();
        return new File(cacheDirectory.getAbsolutePath(), fileName);
    }

    /**
     * Overwrites any existing file, since append is false. println adds a line separator after the
     * encoded text, and LoadEncodedFile drops it again.
     */
    public void SaveEncodedFile(String fileName, String data) {
        try {
            File file = getCacheFile(fileName);
            FileOutputStream fOut = new FileOutputStream(file, false);
            PrintWriter pw = new PrintWriter(fOut);
            pw.println(GIUtils.Encode(data));
            pw.close();
        } catch (Exception e) {
            GILogger.d("Failed to save encoded file: " + e.getMessage());
        }
    }

    /**
     * Lines are joined without separators before decoding, which undoes the separator added by
     * SaveEncodedFile: a file holding E plus a newline is read back as E and then decoded. Any
     * failure, including a missing file, returns an empty string.
     */
    public String LoadEncodedFile(String fileName) {
        try {
            File file = getCacheFile(fileName);
            BufferedReader br = new BufferedReader(new FileReader(file));
            String result = "";
            String line;
            while ((line = br.readLine()) != null) {
                result += line;
            }
            br.close();

            return GIUtils.Decode(result);
        } catch (Exception e) {
            GILogger.d("Failed to load encoded file: " + e.getMessage());
        }
        return "";
    }

    /**
     * Unlike TryToInit, this forces a reload whatever the state and passes the current listener to
     * the loader.
     */
    public void UpdateSettings() {
        settingsLoader.loadSettings(true, settingsListener);
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown as it
        // is. The RuntimeException return type lets callers write throw throwUnchecked(e) so the
        // compiler sees that the path ends; the method never actually returns.
        throw (T) thrown;
    }

}
