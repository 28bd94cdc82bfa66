/*
 * Gameplay service that plugs into the shared services hub: it owns one bonus manager and one
 * payment manager, each given this service on creation, and passes a few hub callbacks on to the
 * payment manager. Settings updates, internet becoming available, the user id and activity pause
 * and resume are forwarded; every other callback is empty.
 */
package com.elravo.gigameplay;

import android.app.Activity;
import android.content.Intent;

import com.elravo.gigameplay.bonuses.GIBonusManager;
import com.elravo.gigameplay.payments.GIPaymentManager;
import com.elravo.giservices.GIService;
import com.elravo.giservices.GIServices;
import com.elravo.giservices.stats.AdsEvent;
import com.elravo.giservices.utils.GILogger;

import org.json.JSONObject;

public class GIGameplay implements GIService {

    protected String gameId;
    protected GIServices services;
    protected GIBonusManager bonusManager;
    protected GIPaymentManager paymentManager;

    /**
     * Both managers are built here with a reference back to this service, so they exist before
     * Init sets the game id.
     */
    public GIGameplay(GIServices services) {
        GILogger.d("Created gameplay service");

        this.services = services;
        bonusManager = new GIBonusManager(this);
        paymentManager = new GIPaymentManager(this);
    }

    /**
     * Only stores the id; gameId stays null until this is called.
     */
    public void Init(String gameId) {
        this.gameId = gameId;
    }

    public GIBonusManager GetBonusManager() {
        return bonusManager;
    }

    public GIPaymentManager GetPaymentManager() {
        return paymentManager;
    }

    public GIServices GetServices() {
        return services;
    }

    @Override
    public void IncomingEvent(AdsEvent event) {

    }

    @Override
    public void OnIntegrationActive(String id, JSONObject settings) {

    }

    @Override
    public void OnNewSession() {

    }

    @Override
    public void OnSettingsFailed() {

    }

    /**
     * The bonus manager gets none of these callbacks; only the payment manager reacts to settings,
     * connectivity, user id and pause or resume.
     */
    @Override
    public void OnSettingsUpdated() {
        paymentManager.OnSettingsUpdated();
    }

    @Override
    public void OnInternetAvailable() {
        paymentManager.OnInternetAvailable();
    }

    @Override
    public void OnPrerollEnabled(String placement) {

    }

    @Override
    public void SetUserCountry(String userCountry) {

    }

    @Override
    public void SetUserOrganic(boolean userOrganic) {

    }

    @Override
    public void SetUserIap(boolean userIap) {

    }

    @Override
    public void SetUserID(String userID) {
        paymentManager.SetUserID(userID);
    }

    @Override
    public void SetDaysSinceInstall(int days) {

    }

    @Override
    public void SetAFID(String AFID) {

    }

    @Override
    public void OnInsentive(JSONObject insentiveData) {

    }

    @Override
    public void LoadingEnabled(boolean loadingEnabled) {

    }

    @Override
    public void OnPause(Activity activity) {
        paymentManager.OnPause(activity);
    }

    @Override
    public void OnResume(Activity activity) {
        paymentManager.OnResume(activity);
    }

    @Override
    public void OnActivityResult(int id, int res, Intent intent) {

    }

}
