/* Stand-in for Play Games' match participant. */
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

public class Participant {
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_LEFT = 4;

    final String mParticipantId;
    final String mPlayerId;
    public int mStatus = STATUS_JOINED;

    public Participant(String participantId, String playerId) {
        mParticipantId = participantId;
        mPlayerId = playerId;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    /**
     * This returns the player id, not the player's display name as Play Games does.
     */
    public String getDisplayName() {
        return mPlayerId;
    }

    public int getStatus() {
        return mStatus;
    }

    // the stand-in has no avatars
    public Uri getIconImageUri() {
        return null;
    }
}
