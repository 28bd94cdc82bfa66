/*
 * Stand-in for Play Games Services v2's PlayGames and its sign-in, players, achievements and
 * leaderboards clients, which no registry serves. Nobody is signed in until a run or test sets a
 * player with setCurrentPlayer; without one, calls that need a player fail with SIGN_IN_REQUIRED
 * and unlocks and scores are dropped. Unlocked achievements and the best score of each
 * leaderboard are kept in memory; the intents returned name the screen they would show.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PlayGames {
    private static volatile Player currentPlayer;
    private static final Set<String> unlockedAchievements = Collections.synchronizedSet(new HashSet<>());
    private static final Map<String, Long> leaderboardScores = Collections.synchronizedMap(new HashMap<>());

    /** For runs and tests only: the signed-in player, or null for nobody. */
    public static void setCurrentPlayer(Player player) {
        currentPlayer = player;
    }

    /** For runs and tests only: the ids of the unlocked achievements. */
    public static Set<String> getUnlockedAchievements() {
        return unlockedAchievements;
    }

    /** For runs and tests only: the best (highest) score submitted to each leaderboard id. */
    public static Map<String, Long> getLeaderboardScores() {
        return leaderboardScores;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return ready(new GamesSignInClient());
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return ready(new PlayersClient());
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return ready(new AchievementsClient());
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return ready(new LeaderboardsClient());
    }

    private static <T> T ready(T client) {
        if (!PlayGamesSdk.initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize has not been called");
        }
        return client;
    }

    private static <T> Task<T> whenSignedIn(T result) {
        return currentPlayer != null ? Tasks.forResult(result)
                : Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public static class AuthenticationResult {
        private final boolean authenticated;

        AuthenticationResult(boolean authenticated) {
            this.authenticated = authenticated;
        }

        public boolean isAuthenticated() {
            return authenticated;
        }
    }

    public static class GamesSignInClient {
        public Task<AuthenticationResult> isAuthenticated() {
            return Tasks.forResult(new AuthenticationResult(currentPlayer != null));
        }
    }

    public static class PlayersClient {
        public Task<Player> getCurrentPlayer() {
            return whenSignedIn(currentPlayer);
        }
    }

    public static class AchievementsClient {
        public void unlock(String id) {
            if (currentPlayer != null) {
                unlockedAchievements.add(id);
            }
        }

        public Task<Intent> getAchievementsIntent() {
            return whenSignedIn(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
        }
    }

    public static class LeaderboardsClient {
        public void submitScore(String leaderboardId, long score) {
            if (currentPlayer != null) {
                // Keeps the highest score for every leaderboard, whereas a Play Games leaderboard
                // can be set so that lower scores are better.
                leaderboardScores.merge(leaderboardId, score, Math::max);
            }
        }

        public Task<Intent> getAllLeaderboardsIntent() {
            return whenSignedIn(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
        }
    }
}
