/*
 * Stand-in for the Play Games services entry points (the service is not available here): the
 * achievements and leaderboard screens are plain Intents, turn-based matches live in memory.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.MatchStore;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

public final class Games {
    public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Invitations Invitations = new Invitations();
    public static final TurnBasedMultiplayer TurnBasedMultiplayer = new MatchStore();
    public static final Players Players = new Players();

    public static class Achievements {
        /**
         * The client argument is ignored here, and the returned Intent is built from the action
         * string alone.
         */
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_ACHIEVEMENTS);
        }
    }

    public static class Leaderboards {
        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(ACTION_LEADERBOARDS);
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent(ACTION_LEADERBOARDS).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }
    }

    public static class Invitations {
        // the stand-in has no other players, so no invitation ever arrives
        public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
        }
    }

    public static class Players {
        public String getCurrentPlayerId(GoogleApiClient client) {
            return client.getPlayerId();
        }
    }
}
