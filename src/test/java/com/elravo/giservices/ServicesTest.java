/*
 * Robolectric tests of the services singleton as the launched app leaves it: initialisation,
 * settings loads and their listener, sessions, user properties, analytics routing, HTTP batching,
 * the download queue and encoded cache files. Each launch builds a fresh GIServices instance, and
 * the tests wait until it reports IsInited before acting. The backend records every request by
 * path and can be told to fail paths, answer malformed or serve chosen settings; helpers count
 * those requests and collect the events the analytics clients recorded, so checks compare counts
 * or sublists from a saved point. Answers come back asynchronously, so every check on them goes
 * through waitFor.
 */
package com.elravo.giservices;

import android.content.Context;
import android.net.ConnectivityManager;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.elravo.gigameplay.GIGameplay;
import com.elravo.giservices.settings.AdsSettings;
import com.elravo.giservices.settings.GISettings;
import com.elravo.giservices.settings.GISettingsListener;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.stats.Stats;
import com.elravo.giservices.utils.GIDownloadQueueListener;
import com.elravo.giservices.utils.GIHTTPBatching;
import com.elravo.giservices.utils.GIHTTPHelper;
import com.elravo.giservices.utils.GIHTTPListener;
import com.garsanex.android.xgen.LaunchedApp;
import com.garsanex.android.xgen.XGenMainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static com.garsanex.android.xgen.LaunchedApp.backend;
import static com.garsanex.android.xgen.LaunchedApp.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The services library as initGIAds creates it in the launched app, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Test
    public void initKeepsOneInstanceDeviceIdSdkVersionAndModules() throws Exception {
        XGenMainActivity activity = LaunchedApp.launch().get();
        GIServices s = GIServices.GetInstance();
        // Init on the live instance and a second constructor call both throw, so there is one
        // instance per launch.
        assertThrows(Exception.class, () -> s.Init(activity));
        assertThrows(Exception.class, () -> new GIServices(activity.getApplication(), "other"));
        // The expected version string keeps its trailing newline.
        assertEquals("1.0.0\n", s.GetSDKVersion());
        List<GIService> modules = s.GetServices();
        // Only the gameplay module is registered, and its payment manager is the purchase
        // validator.
        assertEquals(1, modules.size());
        assertSame(((GIGameplay) modules.get(0)).GetPaymentManager(), s.GetPurchaseValidator());
        // Both traffic inits return null here and add no module, as the size check after InitAds
        // confirms.
        assertNull(s.InitTraf(activity.getApplication(), "key", "backup"));
        assertNull(s.InitNoTraf(activity.getApplication()));
        assertThrows(Exception.class, () -> s.InitAds(activity)); // initGIAds tried it; no ads module here
        assertEquals(1, s.GetServices().size());
        // The device id is stored so that the next launch's new instance loads the same id.
        String id = s.CreateOrLoadDevID();
        assertEquals(id, s.GetUser().GetDeviceID());
        LaunchedApp.launch();
        assertNotSame(s, GIServices.GetInstance());
        assertEquals(id, GIServices.GetInstance().CreateOrLoadDevID());
    }

    @Test
    public void settingsStatesRetriesAndReplayOfQueuedEvents() throws Exception {
        GIServices s = launched();
        // told[0] counts settings updates and told[1] failures from here on.
        AtomicInteger[] told = listen(s);
        backend.setSettings("{\"game\":{\"level\":3}}");
        s.UpdateSettings();
        assertTrue(waitFor(() -> told[0].get() == 1));
        assertEquals(3, s.GetSettings().GetSettingJSON("game").getInt("level"));
        long configs = count("config");
        backend.setFailing("config");
        s.UpdateSettings();
        assertTrue(waitFor(() -> told[1].get() == 1));
        // A failed load leaves the instance not inited, and that is what makes the next session,
        // queued event and TryToInit reload settings.
        assertFalse(s.IsInited());
        s.OnNewSession();
        assertTrue(waitFor(() -> told[1].get() == 2));
        s.RecordCustomEvent(new AdsEvent("Queued")); // queued, and retries the load
        assertTrue(waitFor(() -> told[1].get() == 3));
        int f = firebase().size();
        // FIREBASE is activated while settings are not loaded, so it receives the queued event
        // later, in the replay after the load succeeds.
        s.OnAnalyticsActive("FIREBASE", null);
        // With no paths given, no request fails any more.
        backend.setFailing();
        s.TryToInit();
        assertTrue(waitFor(() -> told[0].get() == 2));
        s.RecordCustomEvent(new AdsEvent("Late")); // loaded: neither queued nor reloading
        // Settings are loaded now, so this TryToInit sends no config request.
        s.TryToInit();
        s.UpdateSettings();
        assertTrue(waitFor(() -> told[0].get() == 3));
        // Five config requests since the first success: the failed update, the new session, the
        // queued event's retry, the TryToInit that loaded and the final UpdateSettings.
        assertEquals(configs + 5, count("config"));
        // AMA, an early sender, had the queued event at once and not from the replay
        assertEquals(1, Collections.frequency(ama(), "a_Queued"));
        assertEquals(asList("a_Queued", "a_Late"), since(firebase(), f));
    }

    @Test
    public void newSessionOnlyAfterNewSessionTimeBetweenPauseAndResume() throws Exception {
        ActivityController<XGenMainActivity> app = LaunchedApp.launch();
        GIServices s = GIServices.GetInstance();
        assertTrue(waitFor(s::IsInited));
        AtomicInteger[] told = listen(s);
        backend.setFailing("config");
        s.UpdateSettings(); // failed settings: a new session's TryToInit reloads them
        assertTrue(waitFor(() -> told[1].get() == 1));
        long configs = count("config");
        // A pause and resume within the default new-session time starts no session, so no config
        // request is sent.
        app.pause().resume();
        // A completed files/sync round trip serves as a wait before counting, since nothing
        // reports that no request was made.
        answer("files/sync", false);
        assertEquals(configs, count("config"));
        long newSessionTime = AdsSettings.NEW_SESSION_TIME;
        AdsSettings.NEW_SESSION_TIME = 0;
        try {
            app.pause();
            long paused = System.currentTimeMillis() / 1000;
            // Waits for the wall-clock second to change so the pause lasts at least one whole
            // second on a seconds clock; with NEW_SESSION_TIME at 0 the resume then counts as a
            // new session.
            while (System.currentTimeMillis() / 1000 == paused)
                Thread.sleep(10);
            app.resume();
            assertTrue(waitFor(() -> told[1].get() == 2));
            assertEquals(configs + 1, count("config"));
        } finally {
            // NEW_SESSION_TIME is static, so it is put back even when an assertion fails.
            AdsSettings.NEW_SESSION_TIME = newSessionTime;
        }
    }

    @Test
    public void userPropertiesAdvidOnceUserIdExistsAndConversionHash() throws Exception {
        GIServices s = launched();
        long advids = count("advid");
        // With an empty user id the ADVID stays pending; setting a user id below sends it.
        s.WithUser("").WithADVID("ad-1");
        assertTrue(s.IsADVIDPending());
        s.WithUser("u1").WithCountry("de").WithIap(true).WithAFID("af-1");
        assertTrue(waitFor(() -> !s.IsADVIDPending()));
        // The same ADVID again sends nothing, so the advid count rises by one in all.
        s.WithADVID("ad-1");
        long conversions = count("conversion");
        s.WithConversion(Collections.singletonMap("campaign", "c1"));
        // conversion_hash is stored once the first conversion is sent; later maps with an equal
        // hash send nothing, so one conversion request in all.
        assertTrue(waitFor(() -> s.GetSettingLong("conversion_hash", -1) != -1));
        s.WithConversion(Collections.singletonMap("campaign", "c1"));
        // Encode gives "" for any set (GIUtils' key hidden), so another set has the same hash too
        s.WithConversion(Collections.singletonMap("campaign", "c2"));
        answer("files/sync", false);
        assertEquals(advids + 1, count("advid"));
        assertTrue(last("advid").query.endsWith("&app=mm&user_id=u1&advid="));
        assertEquals(conversions + 1, count("conversion"));
        assertTrue(last("conversion").query.endsWith("&app=mm&afid=af-1&c="));
        // The event carries the country and user set above plus the device id, and paying is 1.0
        // after WithIap(true).
        s.GetStats().EventGameFree(7);
        List<AnalyticsEvent> events = amaEvents();
        AnalyticsEvent free = events.get(events.size() - 1);
        assertEquals(asList("a_Game_Free", "de", "u1", s.CreateOrLoadDevID(), 1.0), asList(free.getEventType(),
                free.getAttribute("country"), free.getAttribute("user_id"), free.getAttribute("dev_id"), free.getMetric("paying")));
        // Only the exact upper-case ORGANIC sets the flag; lower-case organic gives false.
        s.WithServerData("fr", "ORGANIC");
        assertEquals("fr", s.GetServerCountry());
        assertTrue(s.GetServerOrganic());
        s.WithServerData("fr", "organic");
        assertFalse(s.GetServerOrganic());
    }

    @Test
    public void eventsReachEverySenderThroughItsFilterAndSendEventTo() throws Exception {
        GIServices s = launched();
        AtomicInteger[] told = listen(s);
        s.OnAnalyticsActive("FIREBASE", null);
        backend.setSettings("{\"FIREBASE\":{\"events\":[\"Levelup\"]}}"); // replaces the bundled "all"
        s.UpdateSettings();
        assertTrue(waitFor(() -> told[0].get() == 1));
        int a = ama().size(), f = firebase().size();
        // AMA gets every kind with its prefix: game g_, custom a_, DWH d_. FIREBASE's filter lets
        // only Levelup through, and SendEventTo reaches just FIREBASE and keeps the bare name.
        s.RecordGameEvent(new AdsEvent("Tap"));
        s.RecordCustomEvent(new AdsEvent("Levelup"));
        s.RecordDWHEvent(new AdsEvent("Store"));
        s.GetStats().SendEventTo(new AdsEvent("Direct"), new String[] {"FIREBASE"});
        assertEquals(asList("g_Tap", "a_Levelup", "d_Store"), since(ama(), a));
        assertEquals(asList("a_Levelup", "Direct"), since(firebase(), f));
    }

    @Test
    public void statsEventHelpers() throws Exception {
        GIServices s = launched();
        Stats st = s.GetStats();
        s.WithUser("buyer");
        int a = ama().size();
        // The first call also records a_Install ahead of a_App_launch; the second records only
        // a_App_launch.
        st.Launched();
        st.Launched();
        // The first loading start also records a_First_loading_start, and the finish records
        // a_First_loading_finish before a_Finish_loading.
        st.EventStartLoading();
        st.EventStepLoading("assets");
        st.EventFinishLoading();
        st.EventTutorialStart();
        st.EventTutorialStep("move");
        st.EventTutorialFinish();
        st.EventLevelUp(4);
        // USE_VALIDATION is static, so the finally block turns it off again even when an assertion
        // fails.
        GISettings.USE_VALIDATION = true;
        try {
            // the validator's answer decodes to "" (key hidden), so this purchase is never recorded
            st.EventPurchase("{\"order\":1}", "sig", "0.99", "USD");
            assertTrue(waitFor(() -> backend.requests().stream().anyMatch(r -> r.path.equals("validate")
                    && r.body.matches("c=&key=.*&app=mm&user=buyer&store=gp"))));
            // A files/sync round trip as a wait, so the validation answer is handled before the
            // next purchases.
            answer("files/sync", false);
        } finally {
            GISettings.USE_VALIDATION = false;
        }
        // Without validation each purchase is recorded at once; order 2 is the first recorded, so
        // it alone is followed by a_af_firstbuy.
        st.EventPurchase("{\"order\":2}", "sig", "0.99", "USD");
        st.EventPurchase("{\"order\":3}", "sig", "0.99", "USD");
        st.EventSdkInit("net", "1.0", "idfa");
        st.EventDbProfileCreated();
        st.EventGameStarted();
        st.EventConnectedFB();
        st.EventIntro("skip");
        st.EventAssetsDownloadStartWithType("obb", 10, 1, "pack", "wifi");
        st.EventAssetsDownloadFinishWithType("obb", 10, 2, "pack", "wifi");
        st.EventBankWindowWithType("big", "pack1");
        st.EventSmallBankWindowWithAmount(2.5, "coins");
        st.EventNoResource("gold", 5, true);
        List<AnalyticsEvent> events = since(amaEvents(), a);
        assertEquals(asList("a_Install", "a_App_launch", "a_App_launch", "a_First_loading_start", "a_Start_loading",
                "a_Loading_step", "a_First_loading_finish", "a_Finish_loading", "a_Tutorial_start", "a_Tutorial_step",
                "a_Tutorial_finish", "a_Levelup", "Purchase", "a_af_firstbuy", "Purchase", "a_SDK_Init",
                "a_DB_profile_created", "a_Start_game", "a_FB_permisions_granted", "a_Intro", "a_Assets_download_start",
                "a_Assets_download_finish", "a_Bank_hud", "a_Mini_bank_hud", "a_No_resources"),
                events.stream().map(AnalyticsEvent::getEventType).collect(Collectors.toList()));
        // Index 4 is a_Start_loading, the event that starts the loading timer, so its own time is
        // 0.
        assertEquals(0.0, events.get(4).getMetric("time_since_start"), 0);
        for (int timed : new int[] {5, 7, 10}) // timers run from their start, not from 0
            assertTrue(events.get(timed).getMetric("time_since_start") < 60000);
        // Index 11 is a_Levelup, and index 12 the first recorded purchase, whose product_id is the
        // receipt given for order 2.
        assertEquals(4.0, events.get(11).getMetric("level"), 0);
        assertEquals("{\"order\":2}", events.get(12).getAttribute("product_id"));
    }

    @Test
    public void sendersActivatedOnceEach() throws Exception {
        GIServices s = launched(); // initGIAds activated AMA
        // A second AWS or AMA activation is ignored: no manager exists for the new pool or app id.
        s.GetStats().ActivateAWSSender(s.GetContext(), "other-pool", "stream");
        s.OnAnalyticsActive("AMA", new JSONObject("{\"app\":\"other-app\",\"key\":\"k\"}"));
        assertNull(MobileAnalyticsManager.getInstance("other-pool"));
        assertNull(MobileAnalyticsManager.getInstance("other-app"));
        int a = ama().size(), f = firebase().size();
        s.OnAnalyticsActive("FIREBASE", null);
        s.OnAnalyticsActive("FIREBASE", new JSONObject());
        // A repeated FIREBASE activation and an unknown name are both ignored, so the event
        // reaches each sender exactly once.
        s.OnAnalyticsActive("UNKNOWN", null);
        s.RecordCustomEvent(new AdsEvent("Once"));
        assertEquals(asList("a_Once"), since(ama(), a));
        assertEquals(asList("a_Once"), since(firebase(), f));
    }

    @Test
    public void httpRequestsAndBatchRoutingAndFailure() throws Exception {
        launched();
        // The backend answers a known path with the path itself and an unknown one with error 404.
        assertEquals("ok:files/a", answer("files/a", false));
        assertEquals("error:404", answer("none", false));
        assertEquals("ok:", answer("files/a", true)); // encoded answers decode to "" (key hidden)
        backend.setFailing("files/c");
        long batches = count("batch");
        try {
            GIHTTPBatching.StartBatching();
            // The four requests made between StartBatching and EndBatching go out as one batch
            // request; inside it, the failing files/c gets its own error while the others get
            // their answers.
            List<AtomicReference<String>> asked = asList(ask("files/a", false), ask("files/a", false), ask("files/b", false), ask("files/c", false));
            GIHTTPBatching.EndBatching();
            assertEquals(asList("ok:files/a", "ok:files/a", "ok:files/b", "error:Batch non-200"), answers(asked));
            assertEquals(batches + 1, count("batch"));
            backend.setFailing("batch");
            GIHTTPBatching.StartBatching();
            asked = asList(ask("files/a", false), ask("files/b", false));
            GIHTTPBatching.EndBatching();
            // When the batch request itself fails, every request in it gets the same error.
            assertEquals(asList("error:Failed batch", "error:Failed batch"), answers(asked));
            backend.setFailing();
            backend.setMalformed("batch"); // an answer that does not parse fails them too
            GIHTTPBatching.StartBatching();
            asked = asList(ask("files/a", false), ask("files/b", false));
            GIHTTPBatching.EndBatching();
            assertEquals(asList("error:Failed batch", "error:Failed batch"), answers(asked));
        } finally {
            // Ends batching again so a failed assertion does not leave it on for later tests.
            GIHTTPBatching.EndBatching();
        }
    }

    @Test
    public void downloadQueueDownloadsEachQueuedFile() throws Exception {
        GIServices s = launched();
        File dir = s.GetContext().getCacheDir();
        List<String> results = new CopyOnWriteArrayList<>();
        // "three" lacks the files/ prefix, so the backend answers it with an error and that item
        // fails; results arrive in the order queued.
        for (String name : new String[] {"files/one", "files/two", "three"}) {
            // Each target is the last path segment, placed in the cache directory.
            s.GetDownloadQueue().AddItemToDownload(AdsSettings.BASE_URL + name, new File(dir, new File(name).getName()).getPath(),
                    new GIDownloadQueueListener() {
                @Override
                public void ItemDownloaded() {
                    results.add(name);
                }

                @Override
                public void ItemFailed(String error) {
                    results.add(name + " failed");
                }
            });
        }
        assertTrue(waitFor(() -> results.size() == 3));
        assertEquals(asList("files/one", "files/two", "three failed"), results);
        // A downloaded file holds the backend's answer, which is the path itself.
        assertEquals("files/one", new String(Files.readAllBytes(new File(dir, "one").toPath())));
        assertEquals("files/two", new String(Files.readAllBytes(new File(dir, "two").toPath())));
    }

    @Test
    public void encodedCacheFilesAndOnInternetAvailable() throws Exception {
        GIServices s = launched();
        s.SaveEncodedFile("gi.test", "payload"); // encodes to "" (key hidden): only the line end is stored
        assertEquals(System.lineSeparator(), new String(Files.readAllBytes(new File(s.GetContext().getCacheDir(), "gi.test").toPath())));
        // Both an empty stored file and a missing one load as "", so the result cannot tell them
        // apart.
        assertEquals("", s.LoadEncodedFile("gi.test"));
        assertEquals("", s.LoadEncodedFile("gi.absent"));
        AtomicInteger[] told = listen(s);
        backend.setFailing("config", "advid");
        s.UpdateSettings();
        assertTrue(waitFor(() -> told[1].get() == 1));
        long advids = count("advid");
        // The ADVID request fails, so the ADVID stays pending.
        s.WithADVID("ad-2");
        assertTrue(waitFor(() -> count("advid") == advids + 1));
        // Only advid fails now, so the settings reload can succeed while the ADVID still fails and
        // stays pending.
        backend.setFailing("advid");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls onAvailable on each network callback registered with the connectivity manager, as
        // the system does when a network comes up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(cm.getActiveNetwork());
        // settings reloaded and the still pending ADVID sent again
        assertTrue(waitFor(() -> s.IsInited() && count("advid") == advids + 2));
    }

    /**
     * Launches a new activity and returns the fresh singleton only once its settings have loaded.
     */
    private static GIServices launched() throws Exception {
        LaunchedApp.launch();
        GIServices s = GIServices.GetInstance();
        assertTrue(waitFor(s::IsInited));
        return s;
    }

    // Counts of OnSettingsUpdated and OnSettingsFailed reaching the listener
    private static AtomicInteger[] listen(GIServices s) {
        // An array of atomics lets the anonymous listener change counts that the lambdas passed to
        // waitFor read.
        AtomicInteger[] told = {new AtomicInteger(), new AtomicInteger()};
        s.WithListener(new GISettingsListener() {
            @Override
            public void OnSettingsUpdated() {
                told[0].incrementAndGet();
            }

            @Override
            public void OnSettingsFailed() {
                told[1].incrementAndGet();
            }
        });
        return told;
    }

    // "ok:" + data or "error:" + error once answered
    private static AtomicReference<String> ask(String path, boolean encoded) {
        // Stays null until one of the callbacks runs; answers() waits for that.
        AtomicReference<String> got = new AtomicReference<>();
        new GIHTTPHelper(AdsSettings.BASE_URL + path).MakeRequest(encoded, new GIHTTPListener() {
            @Override
            public void OnSuccess(String data) {
                got.set("ok:" + data);
            }

            @Override
            public void OnError(String error) {
                got.set("error:" + error);
            }
        });
        return got;
    }

    private static String answer(String path, boolean encoded) throws InterruptedException {
        return answers(asList(ask(path, encoded))).get(0);
    }

    /**
     * Waits until every reference is set, then returns the answers in the order asked, not the
     * order they arrived.
     */
    private static List<String> answers(List<AtomicReference<String>> asked) throws InterruptedException {
        assertTrue(waitFor(() -> asked.stream().allMatch(got -> got.get() != null)));
        return asked.stream().map(AtomicReference::get).collect(Collectors.toList());
    }

    private static long count(String path) {
        return backend.requests().stream().filter(r -> r.path.equals(path)).count();
    }

    private static standin.ServicesBackend.Request last(String path) {
        // The last request to the path in arrival order; get() throws if there is none.
        return backend.requests().stream().filter(r -> r.path.equals(path)).reduce((first, next) -> next).get();
    }

    private static List<AnalyticsEvent> amaEvents() {
        // The pool id under which the app's AMA sender is registered; other ids have no manager.
        return MobileAnalyticsManager.getInstance("YOUR_IDENTITY_POOL_ID").getEventClient().getRecordedEvents();
    }

    private static List<String> ama() {
        return amaEvents().stream().map(AnalyticsEvent::getEventType).collect(Collectors.toList());
    }

    private static List<String> firebase() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents().stream().map(e -> e.name).collect(Collectors.toList());
    }

    /**
     * A view over the given list, starting at a size saved earlier.
     */
    private static <T> List<T> since(List<T> all, int from) {
        return all.subList(from, all.size());
    }
}
