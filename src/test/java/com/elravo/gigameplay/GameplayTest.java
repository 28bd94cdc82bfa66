/*
 * Robolectric tests that launch the app through LaunchedApp, find the gameplay module among the
 * registered services, and check what its bonus and payment managers send to the shared backend.
 * Each test calls launch first, which notes how many backend requests already exist so sent() sees
 * only the ones made from then on. Some tests change the static AdsSettings payment-queue values
 * before launching, and restore() puts them back after every test. Private fields of the managers
 * are read by reflection to watch retry and queue state that has no getter.
 */
package com.elravo.gigameplay;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.elravo.gigameplay.bonuses.GIBonus;
import com.elravo.gigameplay.bonuses.GIBonusListener;
import com.elravo.gigameplay.bonuses.GIBonusManager;
import com.elravo.gigameplay.payments.GIPaymentManager;
import com.elravo.giservices.GIService;
import com.elravo.giservices.GIServices;
import com.elravo.giservices.settings.AdsSettings;
import com.garsanex.android.xgen.LaunchedApp;
import com.garsanex.android.xgen.XGenMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.ServicesBackend;

import static com.garsanex.android.xgen.LaunchedApp.backend;
import static com.garsanex.android.xgen.LaunchedApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameplayTest {
    /**
     * Controller of the launched activity; the retry test drives its pause and resume to reach the
     * payment manager's lifecycle handling.
     */
    private ActivityController<XGenMainActivity> app;
    private GIGameplay gameplay;
    /**
     * Index into backend.requests() taken just before launch, since the backend is static and
     * keeps the requests of earlier tests.
     */
    private int first;

    private void launch() throws Exception {
        first = backend.requests().size();
        app = LaunchedApp.launch();
        // Keeps the last GIGameplay found; if none is registered, gameplay stays null and the
        // tests fail on first use.
        for (GIService s : GIServices.GetInstance().GetServices())
            if (s instanceof GIGameplay) gameplay = (GIGameplay) s;
        // Settings tell the payment manager to send: let that pass before a test queues payments
        assertTrue(waitFor(() -> GIServices.GetInstance().IsInited()));
    }

    // What the backend got on the path since launch: queries, or bodies when posted
    private List<String> sent(String path) {
        List<String> out = new ArrayList<>();
        List<ServicesBackend.Request> all = backend.requests();
        // An empty body picks the query string, so GET and POST requests to the path land in one
        // list, in arrival order.
        for (ServicesBackend.Request r : all.subList(first, all.size()))
            if (r.path.equals(path)) out.add(r.body.isEmpty() ? r.query : r.body);
        return out;
    }

    /**
     * Only fields declared on the object's own class are found, not inherited ones; reflection
     * failures become an AssertionError so callers need no throws clause.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Identifiers of every recorded bonus-received event, in recording order; callers compare the
     * sublist after a size they saved earlier.
     */
    private static List<String> bonusEvents() {
        List<String> ids = new ArrayList<>();
        for (AnalyticsEvent e : MobileAnalyticsManager.getInstance("YOUR_IDENTITY_POOL_ID").getEventClient().getRecordedEvents())
            if (e.getEventType().equals("a_Bonus_received")) ids.add(e.getAttribute("identifier"));
        return ids;
    }

    @After
    public void restore() {
        // The fields are static, so without this reset a test's changed queue timing or block
        // would carry into the next test in the same JVM.
        AdsSettings.PAY_RETRY = 5;
        AdsSettings.PAY_INCREASE = 2;
        AdsSettings.PAY_MAX_RETRY = 320;
        AdsSettings.PAY_QUEUE_BLOCKED = 0;
    }

    @Test
    public void bonusesLoadFailConfirmOnceAndReloadWithConfirmIdsAfterSave() throws Exception {
        launch();
        GIBonusManager bonuses = gameplay.GetBonusManager();
        List<String> results = new CopyOnWriteArrayList<>();
        bonuses.LoadBonuses(new GIBonusListener() {
            public void OnBonusesLoaded() { results.add("loaded"); }
            public void OnBonusesFailed() { results.add("failed"); }
        });
        // The answer decodes to "", so the load fails
        assertTrue(waitFor(() -> !results.isEmpty()));
        assertEquals(Arrays.asList("failed"), results);
        // Exactly one bonus request since launch: the load itself, with no confirm ids yet.
        assertEquals(Arrays.asList("key=YOUR_API_KEY&app=mm&user=YOUR_USER_ID"), sent("bonus"));

        bonuses.BonusDataSaved("");
        AtomicInteger saves = new AtomicInteger();
        bonuses.SetOnSaveListener(saves::incrementAndGet);
        // Event count before the confirms, so only the events these confirms record are compared
        // at the end.
        int events = bonusEvents().size();
        // The first argument is the id that later shows up in the confirm list and as the event
        // identifier.
        GIBonus five = new GIBonus(5, 100, 0, "coins", "50");
        bonuses.ConfirmBonus(five);
        bonuses.ConfirmBonus(new GIBonus(9, 101, 0, "gems", "2"));
        // Feeding the manager's own save data back as saved triggers a second bonus request whose
        // query lists the confirmed ids, each followed by a comma: 5 then 9 gives confirm=5,9,.
        bonuses.BonusDataSaved(bonuses.GetBonusDataForSave());
        assertTrue(waitFor(() -> sent("bonus").size() >= 2));
        // waitFor accepts two or more; this pins the count at exactly two, so a repeated reload
        // would fail.
        assertEquals(2, sent("bonus").size());
        assertTrue(sent("bonus").get(1).endsWith("&user=YOUR_USER_ID&confirm=5,9,"));
        // The server has them: nothing is left pending for the next save to reload
        assertTrue(waitFor(() -> ((List<?>) field(bonuses, "pendingConfirmIds")).isEmpty()));

        // Saved data encodes to "", so loading it keeps the confirmed ids: no second event
        bonuses.BonusDataLoaded(bonuses.GetBonusDataForSave());
        // Confirming bonus 5 again after loading the saved data records no new event, so the new
        // events stay 5 and 9.
        bonuses.ConfirmBonus(five);
        assertEquals(Arrays.asList("5", "9"), bonusEvents().subList(events, bonusEvents().size()));
        assertEquals(3, saves.get());
    }

    // Queued and saved, held while blocked or without a user id, then posted one at a time
    @Test
    public void paymentsWaitForOpenQueueAndUserThenPostOneAtATime() throws Exception {
        launch();
        // The purchase validator is the gameplay module's payment manager, which ServicesTest also
        // asserts, so the cast holds.
        GIPaymentManager payments = (GIPaymentManager) GIServices.GetInstance().GetPurchaseValidator();
        // Even with the queue blocked, the payment is written to the cache file gi.p at once.
        AdsSettings.PAY_QUEUE_BLOCKED = 1;
        payments.Payment("{\"orderId\":\"1\"}", "sign1", "0.99", "USD");
        assertTrue(new File(app.get().getCacheDir(), "gi.p").exists());
        // An empty user id keeps holding the queue after it is unblocked, so the second payment is
        // queued too.
        GIServices.GetInstance().WithUser("");
        AdsSettings.PAY_QUEUE_BLOCKED = 0;
        payments.Payment("{\"orderId\":\"2\"}", "sign2", "1.99", "USD");
        GIServices.GetInstance().WithUser("u7");
        // Only with a user id set and the network reported available does the queue post; the
        // expected request carries user=u7.
        payments.OnInternetAvailable();
        // The receipt is encoded, so c is empty; the answer decodes to "" and the upload stays held
        assertTrue(waitFor(() -> !sent("validate").isEmpty()));
        // One validate request in the list: payments go one at a time, and the next waits behind
        // the one being held.
        assertEquals(Arrays.asList("c=&key=YOUR_VALIDATE_KEY&app=mm&user=u7&store=gp"), sent("validate"));
    }

    /**
     * A timed wait of the queue thread is taken as the sign that it is sleeping out a retry delay;
     * TIMED_WAITING covers sleep and timed waits alike.
     */
    private static boolean retryWaiting(GIPaymentManager payments) {
        Thread t = (Thread) field(payments, "queueThread");
        return t != null && t.getState() == Thread.State.TIMED_WAITING;
    }

    @Test
    public void paymentRetryDelayGrowsToCapAndPauseStopsIt() throws Exception {
        // Set before launch so the manager built at launch uses them; retryDelay is then 2 after
        // the first failure and 3, the cap, after the second.
        AdsSettings.PAY_RETRY = 1;
        AdsSettings.PAY_INCREASE = 2;
        AdsSettings.PAY_MAX_RETRY = 3;
        launch();
        // Every validate request fails from here, so each post ends in a retry wait.
        backend.setFailing("validate");
        GIPaymentManager payments = gameplay.GetPaymentManager();
        payments.Payment("{\"orderId\":\"1\"}", "sign1", "0.99", "USD");
        assertTrue(waitFor(() -> retryWaiting(payments)));
        assertEquals(2, field(payments, "retryDelay"));

        app.pause();
        // Pausing the activity clears the queued flag; with still only one validate request sent,
        // the pause stopped the retry before it fired.
        assertTrue(waitFor(() -> !(boolean) field(payments, "queued")));
        assertEquals(1, sent("validate").size());
        app.resume();
        // Resuming restarts the queue at once: a second validate request goes out, fails, and the
        // thread waits again with the delay raised to the cap.
        assertTrue(waitFor(() -> sent("validate").size() == 2 && retryWaiting(payments)));
        assertEquals(3, field(payments, "retryDelay"));
        // Pauses again so the retry thread stops before the next test.
        app.pause();
    }
}
