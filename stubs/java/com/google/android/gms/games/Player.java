/*
 * Stand-in for Play Games Services v2's Player, which no registry serves: the id and display
 * name of the player that a run or test signs in through PlayGames.setCurrentPlayer.
 */
package com.google.android.gms.games;

public class Player {
    private final String playerId;
    private final String displayName;

    /**
     * In the real SDK, Player is an interface that the SDK supplies, not built this way.
     */
    public Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
