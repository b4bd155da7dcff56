/* Stand-in for Play Games' turn-based multiplayer API. */
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Declares only part of Play Games' turn-based API, lacking takeTurn, dismissMatch and the
 * invitation calls, and its result types do not extend Result as the library's do.
 */
public interface TurnBasedMultiplayer {
    Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch);

    Intent getInboxIntent(GoogleApiClient client);

    PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config);

    PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId);

    PendingResult<LeaveMatchResult> leaveMatchDuringTurn(GoogleApiClient client, String matchId, String pendingParticipantId);

    void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener);

    PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId);

    PendingResult<LeaveMatchResult> leaveMatch(GoogleApiClient client, String matchId);

    PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId);

    PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId);

    interface CancelMatchResult {
        Status getStatus();
    }

    interface InitiateMatchResult {
        Status getStatus();

        TurnBasedMatch getMatch();
    }

    interface LeaveMatchResult {
        Status getStatus();

        TurnBasedMatch getMatch();
    }

    interface LoadMatchResult {
        Status getStatus();

        TurnBasedMatch getMatch();
    }

    interface UpdateMatchResult {
        Status getStatus();

        TurnBasedMatch getMatch();
    }
}
