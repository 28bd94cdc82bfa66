/*
 * Connects the game to Play Games services and relays sign-in state, achievements and leaderboards
 * through static entry points. The constructor stores itself as the shared instance, initializes
 * the SDK and asks asynchronously whether the player is already authenticated. If so, it loads the
 * current player, records the id and display name and sets isSignedIn before calling the native
 * success callback; any failure calls the failure callback. The static methods read the instance
 * and its activity under mLock, so a helper must be constructed before any of them is called. The
 * achievement, score and leaderboard calls do nothing until sign-in has completed.
 */
package com.garsanex.android.xgen;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;

public class GPGSHelper
{
    private static GPGSHelper instance;

    // Request codes
    private static final int RC_RESOLVE = 5000;
    /**
     * onActivityResult checks only RC_SHOW_ACHIEVEMENTS, which turns the closing of the
     * achievements screen into a native callback.
     */
    private static final int RC_SHOW_ACHIEVEMENTS = RC_RESOLVE + 1;
    private static final int RC_SHOW_LEADERBOARDS = RC_RESOLVE + 2;

    private boolean isSignedIn = false;
    private String playerId = "";
    private String playerDisplayName = "";

    private Activity mActivity = null;
    /**
     * Guards the shared instance across the static entry points and the lifecycle methods. The
     * task completion listeners run later, outside this lock.
     */
    private static Object mLock = new Object();

    public GPGSHelper(Activity activity)
    {
        synchronized (mLock) {
            instance = this;
            isSignedIn = false;
            mActivity = activity;
            PlayGamesSdk.initialize(mActivity);

            final GPGSHelper helper = this;
            // Only an existing authentication is checked, with no sign-in prompt. A result that is
            // not authenticated leaves isSignedIn false and calls onSignInFailed.
            PlayGames.getGamesSignInClient(mActivity).isAuthenticated().addOnCompleteListener(isAuthenticatedTask -> {
                if (isAuthenticatedTask.isSuccessful() && isAuthenticatedTask.getResult().isAuthenticated()) {
                    // Continue with sign-in flow
                    Log.d("GPGSHelper", "GPGS authenticated");
                    // The player fields and isSignedIn are set before onSignInSucceeded, so native
                    // code that reads them from its callback sees the signed-in player.
                    PlayGames.getPlayersClient(mActivity).getCurrentPlayer().addOnCompleteListener(playerTask -> {
                        if (playerTask.isSuccessful()) {
                            Player player = playerTask.getResult();
                            if (player != null) {
                                playerId = player.getPlayerId();
                                playerDisplayName = player.getDisplayName();
                                isSignedIn = true;
                                Log.d("GPGSHelper", "Signed in player: " + playerId + " " + playerDisplayName);
                                helper.onSignInSucceeded();
                            } else {
                                isSignedIn = false;
                                Log.d("GPGSHelper", "GPGS sign in failed, player is not initialized");    
                                helper.onSignInFailed();
                            }
                        } else {
                            isSignedIn = false;
                            Log.d("GPGSHelper", "GPGS sign in failed");
                            helper.onSignInFailed();
                        }
                    });
                } else {
                    Log.d("GPGSHelper", "GPGS didn't authenticate");    
                    helper.onSignInFailed();
                }
            });
        }
    }

    /**
     * Only swaps the activity that later builds clients and launches intents.
     */
    public void onStart(Activity activity)
    {
        synchronized (mLock) {
            mActivity = activity;
        }
    }

    public void onStop()
    {
        synchronized (mLock) {
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        synchronized (mLock) {
            if (requestCode == RC_SHOW_ACHIEVEMENTS) {
                onAchievementsShownCallback();
            }
        }
    }

    /**
     * Returns true only for a SUCCESS result code. A user-resolvable code shows the platform error
     * dialog on the UI thread unless silent is set, and still returns false. Other codes, a null
     * activity and exceptions also return false.
     */
    private static boolean checkGooglePlayServicesAvailabilityInternal(final Activity activity, boolean silent) {
        boolean isAvailable = false;
        try {
            if (activity != null) {
                int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
                if (resultCode == ConnectionResult.SUCCESS) {
                    isAvailable = true;
                } else if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                    if (!silent) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, 0).show();
                            }
                        });
                    }
                } else {
                    Log.d("GPGSHelper", "GPGSHelper.java: checkGooglePlayServicesAvailability device is not supported.");
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return isAvailable;
    }

    private static boolean isSignedInInternal() {
        return instance.isSignedIn;
    }

    private static native void onSignInSucceedCallback();

    private static native void onSignInFailedCallback();

    private static native void onAchievementsShownCallback();

    public static boolean checkGooglePlayServicesAvailability(Activity activity, boolean silent)
    {
        synchronized (mLock) {
            return checkGooglePlayServicesAvailabilityInternal(activity, silent);
        }
    }

    public static void signIn()
    {
    }

    public static boolean isSignedIn()
    {
        synchronized (mLock) {
            return isSignedInInternal();
        }
    }

    public static void signOut()
    {
    }

    public static void unlockAchievement(String id)
    {
        synchronized (mLock) {
            if (isSignedInInternal()) {
                // The unlock runs asynchronously; the log line follows the request, not its
                // completion.
                PlayGames.getAchievementsClient(instance.mActivity).unlock(id);
                Log.d("GPGSHelper", "Unlocked achievement: " + id);
            }
        }
    }

    public static void showAchievements()
    {
        synchronized (mLock) {
            if (isSignedInInternal()) {
                PlayGames.getAchievementsClient(instance.mActivity).getAchievementsIntent()
                    .addOnCompleteListener(task -> {
                        // Runs after the task completes, outside mLock. A failed task shows nothing.
                        if (task.isSuccessful()) {
                            Intent intent = task.getResult();
                            // Started for a result so that closing the screen reaches
                            // onActivityResult with RC_SHOW_ACHIEVEMENTS.
                            instance.mActivity.startActivityForResult(intent, RC_SHOW_ACHIEVEMENTS);
                        }
                    });
            }
        }
    }

    public static void reportScore(String leaderboardId, long score)
    {
        synchronized (mLock) {
            if (isSignedInInternal()) {
                // Submitted only while signed in; otherwise the score is dropped without notice.
                PlayGames.getLeaderboardsClient(instance.mActivity).submitScore(leaderboardId, score);
            }
        }
    }

    public static void showLeaderboard()
    {
        synchronized (mLock) {
            if (isSignedInInternal()) {
                PlayGames.getLeaderboardsClient(instance.mActivity).getAllLeaderboardsIntent()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Intent intent = task.getResult();
                            // onActivityResult has no branch for this request code, so closing the
                            // leaderboards raises no callback.
                            instance.mActivity.startActivityForResult(intent, RC_SHOW_LEADERBOARDS);
                        }
                    });
            }
        }
    }

    public void onSignInFailed() {
        Log.d("GPGSHelper", "onSignInFailed");
        onSignInFailedCallback();
    }

    public void onSignInSucceeded() {
        Log.d("GPGSHelper", "onSignInSucceeded");
        onSignInSucceedCallback();
    }

    /**
     * Empty strings until the current player loads; a failure path clears only isSignedIn.
     */
    public static String getPlayerId() {
        return instance.playerId;
    }

    public static String getPlayerDisplayName() {
        return instance.playerDisplayName;
    }
}
