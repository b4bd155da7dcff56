/* Stand-in for Play Games' turn-based match. */
package com.google.android.gms.games.multiplayer.b;

import android.os.Parcelable;

import java.util.ArrayList;

public interface b extends Parcelable {
    // match status (f)
    int MATCH_STATUS_AUTO_MATCHING = 0;
    int MATCH_STATUS_ACTIVE = 1;
    int MATCH_STATUS_COMPLETE = 2;
    int MATCH_STATUS_EXPIRED = 3;
    int MATCH_STATUS_CANCELED = 4;
    // turn status (g)
    int MATCH_TURN_STATUS_INVITED = 0;
    int MATCH_TURN_STATUS_MY_TURN = 1;
    int MATCH_TURN_STATUS_THEIR_TURN = 2;
    int MATCH_TURN_STATUS_COMPLETE = 3;

    // getParticipantId(playerId)
    String a(String playerId);

    // getMatchId
    String c();

    // getStatus
    int f();

    // getTurnStatus
    int g();

    // getParticipants
    ArrayList<com.google.android.gms.games.multiplayer.f> i();

    // getData
    byte[] n();

    // getAvailableAutoMatchSlots
    int t();

    // getParticipantIds
    ArrayList<String> v();
}
