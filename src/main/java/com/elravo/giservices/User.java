/*
 * Stores the user's properties as plain fields set one at a time, with no checks, and each setter
 * overwrites the last value. The device id is not stored here: GIServices is asked for it on every
 * GetDeviceID call. The country and organic flag that the server reports are kept apart from the
 * ones the game sets.
 */
package com.elravo.giservices;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's properties as the game and the server report them through GIServices' With* calls.
 */
public class User {
    /**
     * Used here only to get the device id.
     */
    private GIServices services;

    private String userId;
    private String advid;
    private String afid;
    private String userCountry;
    private boolean userIap;
    private boolean userOrganic;
    private int daysSinceInstall;
    private int userLevel;
    private int sessionNum;
    private int daysSincePayment;
    private boolean bigIap;
    private boolean subscription;
    /**
     * Holds one value per name, so setting the same name again replaces its earlier value.
     */
    private Map<String, Integer> customProperties = new HashMap<String, Integer>();

    private String serverCountry;
    private boolean serverOrganic;

    public User(GIServices s) {
        services = s;
    }

    /**
     * Calls CreateOrLoadDevID each time instead of caching the result in this object.
     */
    public String GetDeviceID() {
        return services.CreateOrLoadDevID();
    }

    public String GetUserID() {
        return userId;
    }

    public void SetUserID(String id) {
        userId = id;
    }

    public String GetADVID() {
        return advid;
    }

    public void SetADVID(String id) {
        advid = id;
    }

    public String GetAFID() {
        return afid;
    }

    public void SetAFID(String id) {
        afid = id;
    }

    public String GetUserCountry() {
        return userCountry;
    }

    public void SetUserCountry(String country) {
        userCountry = country;
    }

    public boolean GetUserIap() {
        return userIap;
    }

    public void SetUserIap(boolean iap) {
        userIap = iap;
    }

    public void SetUserOrganic(boolean organic) {
        userOrganic = organic;
    }

    public void SetDaysSinceInstall(int days) {
        daysSinceInstall = days;
    }

    public void SetUserLevel(int level) {
        userLevel = level;
    }

    public void SetSessionNum(int num) {
        sessionNum = num;
    }

    public void SetDaysSincePayment(int days) {
        daysSincePayment = days;
    }

    public void SetBigIap(boolean iap) {
        bigIap = iap;
    }

    public void SetSubscription(boolean value) {
        subscription = value;
    }

    public void SetCustomProperty(String name, int value) {
        customProperties.put(name, value);
    }

    /**
     * Both server values are set together. The game's own userCountry and userOrganic are left
     * untouched, so GetUserCountry and GetServerCountry can return different countries.
     */
    public void SetServerData(String country, boolean organic) {
        serverCountry = country;
        serverOrganic = organic;
    }

    public String GetServerCountry() {
        return serverCountry;
    }

    public boolean GetServerOrganic() {
        return serverOrganic;
    }
}
