/* Stand-in for Play Games' turn-based multiplayer API. */
package com.google.android.gms.games.multiplayer.b;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface f {
    // getSelectOpponentsIntent
    Intent a(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch);

    // getInboxIntent
    Intent a(GoogleApiClient client);

    // createMatch
    PendingResult<f.b> a(GoogleApiClient client, com.google.android.gms.games.multiplayer.b.d config);

    // rematch
    PendingResult<f.b> a(GoogleApiClient client, String matchId);

    // leaveMatchDuringTurn
    PendingResult<f.c> a(GoogleApiClient client, String matchId, String pendingParticipantId);

    // registerMatchUpdateListener
    void a(GoogleApiClient client, com.google.android.gms.games.multiplayer.b.a listener);

    // finishMatch
    PendingResult<f.e> b(GoogleApiClient client, String matchId);

    // leaveMatch
    PendingResult<f.c> c(GoogleApiClient client, String matchId);

    // cancelMatch
    PendingResult<f.a> d(GoogleApiClient client, String matchId);

    // loadMatch
    PendingResult<f.d> e(GoogleApiClient client, String matchId);

    // CancelMatchResult
    interface a {
        Status b();
    }

    // InitiateMatchResult
    interface b {
        Status b();

        com.google.android.gms.games.multiplayer.b.b c();
    }

    // LeaveMatchResult
    interface c {
        Status b();

        com.google.android.gms.games.multiplayer.b.b c();
    }

    // LoadMatchResult
    interface d {
        Status b();

        com.google.android.gms.games.multiplayer.b.b c();
    }

    // UpdateMatchResult
    interface e {
        Status b();

        com.google.android.gms.games.multiplayer.b.b c();
    }
}
