/*
 * Checks the Play Games helper through a full launch; the test sets PlayGames' static current
 * player, unlocked achievements and leaderboard scores, and reads them back. Sign-in is decided at
 * launch by whoever is the current player at that moment. The helper keeps that outcome: later
 * changes to the player neither sign it in nor out. Screens opened through the helper are checked
 * as intents started for a result and answered with receiveResult.
 */
package com.garsanex.android.xgen;

import android.app.Activity;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * PlayGames state is static and survives between tests, so each test ends signed out with no
     * achievements or scores.
     */
    @After
    public void signOut() {
        PlayGames.setCurrentPlayer(null);
        PlayGames.getUnlockedAchievements().clear();
        PlayGames.getLeaderboardScores().clear();
    }

    @Test
    public void signedInPlayerUnlocksScoresAndShowsScreens() throws Exception {
        // Set before launch so the sign-in run during launch finds this player.
        PlayGames.setCurrentPlayer(new Player("p7", "Ann"));
        XGenMainActivity activity = LaunchedApp.launch().get();
        assertTrue(LaunchedApp.waitFor(() -> LaunchedApp.engineSaid("GPGSHelper.onSignInSucceedCallback()")));
        assertFalse(LaunchedApp.engineSaid("GPGSHelper.onSignInFailedCallback()"));
        assertTrue(GPGSHelper.isSignedIn());
        assertEquals("p7", GPGSHelper.getPlayerId());
        assertEquals("Ann", GPGSHelper.getPlayerDisplayName());
        // No Play Store under Robolectric: 9, user-resolvable, so a dialog unless silent.
        assertFalse(GPGSHelper.checkGooglePlayServicesAvailability(activity, true));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(GPGSHelper.checkGooglePlayServicesAvailability(activity, false));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        GPGSHelper.unlockAchievement("ach1");
        GPGSHelper.reportScore("lb1", 42);
        assertEquals(Set.of("ach1"), PlayGames.getUnlockedAchievements());
        assertEquals(Map.of("lb1", 42L), PlayGames.getLeaderboardScores());
        GPGSHelper.showAchievements();
        LaunchedApp.idle();
        // getNextStartedActivityForResult removes the intent it returns, so the achievements
        // intent is taken before the leaderboard screen is started.
        ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
        GPGSHelper.showLeaderboard();
        LaunchedApp.idle();
        ShadowActivity.IntentForResult leaderboards = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", achievements.intent.getAction());
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", leaderboards.intent.getAction());
        // Only the achievements result reaches the engine's callback; a leaderboard result, even a
        // cancelled one, does not.
        shadowOf(activity).receiveResult(leaderboards.intent, Activity.RESULT_CANCELED, null);
        assertFalse(LaunchedApp.engineSaid("GPGSHelper.onAchievementsShownCallback()"));
        shadowOf(activity).receiveResult(achievements.intent, Activity.RESULT_CANCELED, null);
        assertTrue(LaunchedApp.engineSaid("GPGSHelper.onAchievementsShownCallback()"));

        // The account went away: the failed intent tasks open nothing
        PlayGames.setCurrentPlayer(null);
        GPGSHelper.showAchievements();
        GPGSHelper.showLeaderboard();
        LaunchedApp.idle();
        // With no current player the helper's intent tasks fail, and nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void signedOutAtLaunchFailsAndDropsEverything() throws Exception {
        XGenMainActivity activity = LaunchedApp.launch().get();
        assertTrue(LaunchedApp.waitFor(() -> LaunchedApp.engineSaid("GPGSHelper.onSignInFailedCallback()")));
        assertFalse(LaunchedApp.engineSaid("GPGSHelper.onSignInSucceedCallback()"));
        assertFalse(GPGSHelper.isSignedIn());
        // While signed out, the player id is an empty string rather than null.
        assertEquals("", GPGSHelper.getPlayerId());
        // A player the stand-in would accept now: only the helper's signed-out state drops the calls.
        PlayGames.setCurrentPlayer(new Player("p7", "Ann"));
        GPGSHelper.unlockAchievement("ach1");
        GPGSHelper.reportScore("lb1", 42);
        GPGSHelper.showAchievements();
        GPGSHelper.showLeaderboard();
        LaunchedApp.idle();
        assertTrue(PlayGames.getUnlockedAchievements().isEmpty());
        assertTrue(PlayGames.getLeaderboardScores().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
