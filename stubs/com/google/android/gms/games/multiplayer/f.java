/* Stand-in for Play Games' match participant. */
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

public class f {
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_LEFT = 4;

    final String mParticipantId;
    final String mPlayerId;
    public int mStatus = STATUS_JOINED;

    public f(String participantId, String playerId) {
        mParticipantId = participantId;
        mPlayerId = playerId;
    }

    // getParticipantId
    public String i() {
        return mParticipantId;
    }

    // getDisplayName
    public String f() {
        return mPlayerId;
    }

    // getStatus
    public int b() {
        return mStatus;
    }

    // getIconImageUri: the stand-in has no avatars
    public Uri g() {
        return null;
    }
}
