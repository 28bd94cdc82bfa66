/*
 * Static configuration shared by the whole library: endpoint URLs and timing values, all of them
 * assignable at run time.
 */
package com.elravo.giservices.settings;

import com.elravo.giservices.GIServices;

public class AdsSettings {
    public static String BASE_URL;
    public static String FYBER_BID_URL;
    public static String GI_BID_URL;
    public static String GI_VIDEO_URL;
    public static String ADCOLONY_BID_URL;
    public static String VUNGLE_BID_URL;
    public static String HYPRMX_BID_URL;
    public static String UNITY_BID_URL;
    public static String MOPUB_BID_URL;
    public static String GI_SETTINGS_URL;
    public static String CONVERSION_URL;
    public static String CONFIRM_URL;
    public static String BONUS_URL;
    public static String ADVID_URL;
    public static String VALIDATE_URL;

    // Seconds between a pause and the next resume that start a new session
    public static long NEW_SESSION_TIME = 1800;

    // Payment retry delays in seconds: the first, its growth factor and the cap. 1 blocks the queue.
    public static int PAY_RETRY = 5;
    /**
     * With these values, the cap of 320 is the first delay of 5 doubled six times.
     */
    public static int PAY_INCREASE = 2;
    public static int PAY_MAX_RETRY = 320;
    public static int PAY_QUEUE_BLOCKED = 0;

    static {
        // Runs once, when the class is first initialized, after the field initializers above it.
        // The URL fields have no value of their own until something assigns them.
        GIServices.SetServer("https://ads-api.example/");
    }
}
