/*
 * Stand-in for the Play Games services entry points (the service is not available here): the
 * achievements and leaderboard screens are plain Intents, turn-based matches live in memory.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.b.MatchStore;
import com.google.android.gms.games.multiplayer.b.f;
import com.google.android.gms.games.multiplayer.e;

public final class c_2 {
    public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

    public static final Achievements g = new Achievements();
    public static final Leaderboards i = new Leaderboards();
    public static final Invitations j = new Invitations();
    public static final f k = new MatchStore();
    public static final Players m = new Players();

    public static class Achievements {
        public Intent a(GoogleApiClient client) {
            return new Intent(ACTION_ACHIEVEMENTS);
        }
    }

    public static class Leaderboards {
        public Intent a(GoogleApiClient client) {
            return new Intent(ACTION_LEADERBOARDS);
        }

        public Intent a(GoogleApiClient client, String leaderboardId) {
            return new Intent(ACTION_LEADERBOARDS).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }
    }

    public static class Invitations {
        // the stand-in has no other players, so no invitation ever arrives
        public void a(GoogleApiClient client, e listener) {
        }
    }

    public static class Players {
        public String a(GoogleApiClient client) {
            return client.getPlayerId();
        }
    }
}
