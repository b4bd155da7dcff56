/*
 * Stand-in for the Play Games turn-based match server (not available here): matches live in
 * memory on this device, and every result is delivered later on the main thread with its status code
 * (0 OK, 2 reconnect required, 6500 out of turn, 6501 inactive match, 6502 wrong match state,
 * 6505 already rematched, 6506 no such match).
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class MatchStore implements TurnBasedMultiplayer {
    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";
    public static final String ACTION_INBOX = "com.google.android.gms.games.SHOW_INBOX";

    static final HashMap<String, Match> sMatches = new HashMap<String, Match>();

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return new Intent(ACTION_SELECT_OPPONENTS).putExtra("min_players", minPlayers)
                .putExtra("max_players", maxPlayers).putExtra("allow_automatch", allowAutomatch);
    }

    public Intent getInboxIntent(GoogleApiClient client) {
        return new Intent(ACTION_INBOX);
    }

    public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
        if (!client.isConnected()) return result(2, null);
        ArrayList<String> players = new ArrayList<String>();
        players.add(client.getPlayerId());
        players.addAll(config.mInvitees);
        // Only the minimum auto-match count is read, and it becomes the number of open slots.
        // Nothing here ever fills those slots, so such a match stays auto-matching until it is
        // finished or canceled.
        int slots = config.mAutoMatchCriteria == null ? 0 : config.mAutoMatchCriteria.getInt(RoomConfig.MIN_AUTOMATCH);
        return result(0, new Match(players, slots));
    }

    public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
        Match m = sMatches.get(matchId);
        if (m == null || !client.isConnected()) return result(m == null ? 6506 : 2, m);
        if (m.mStatus != Match.MATCH_STATUS_COMPLETE) return result(6502, m);
        if (m.mRematchId != null) return result(6505, m);
        ArrayList<String> players = new ArrayList<String>();
        // Players are copied in the old order, including any who have left. So the rematch's first
        // turn goes to the old match's first participant, not necessarily the caller.
        for (Participant p : m.mParticipants) players.add(p.getDisplayName());
        Match again = new Match(players, 0);
        m.mRematchId = again.mId;
        return result(0, again);
    }

    public PendingResult<LeaveMatchResult> leaveMatchDuringTurn(GoogleApiClient client, String matchId, String pendingParticipantId) {
        return leave(client, matchId, true, pendingParticipantId);
    }

    public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
        // the stand-in has no other players, so no match is ever updated from elsewhere
    }

    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId) {
        Match m = sMatches.get(matchId);
        int code = check(client, m, true);
        if (code == 0) {
            m.mStatus = Match.MATCH_STATUS_COMPLETE;
            m.mTurnParticipantId = null;
        }
        return result(code, m);
    }

    public PendingResult<LeaveMatchResult> leaveMatch(GoogleApiClient client, String matchId) {
        return leave(client, matchId, false, null);
    }

    public PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId) {
        Match m = sMatches.get(matchId);
        int code = check(client, m, false);
        if (code == 0) m.mStatus = Match.MATCH_STATUS_CANCELED;
        return result(code, m);
    }

    public PendingResult<LoadMatchResult> loadMatch(GoogleApiClient client, String matchId) {
        Match m = sMatches.get(matchId);
        return result(m == null ? 6506 : client.isConnected() ? 0 : 2, m);
    }

    private PendingResult<LeaveMatchResult> leave(GoogleApiClient client, String matchId, boolean duringTurn, String pendingParticipantId) {
        Match m = sMatches.get(matchId);
        int code = check(client, m, duringTurn);
        if (code == 0 && (m.me().getStatus() == Participant.STATUS_LEFT || !duringTurn && m.isMyTurn())) code = 6500;
        if (code == 0) {
            m.me().mStatus = Participant.STATUS_LEFT;
            if (duringTurn) m.mTurnParticipantId = pendingParticipantId;
        }
        return result(code, m);
    }

    // status code for an action on a match; some actions need our turn
    private static int check(GoogleApiClient client, Match m, boolean needsTurn) {
        if (m == null) return 6506;
        if (!client.isConnected()) return 2;
        if (m.mStatus == Match.MATCH_STATUS_COMPLETE || m.mStatus == Match.MATCH_STATUS_CANCELED) return 6501;
        if (needsTurn && !m.isMyTurn()) return 6500;
        return 0;
    }

    private static <R> PendingResult<R> result(int code, Match match) {
        @SuppressWarnings("unchecked")
        R r = (R) new Result(new Status(code), match);
        return new PendingResult<R>(r);
    }

    static class Result implements CancelMatchResult, InitiateMatchResult, LeaveMatchResult, LoadMatchResult, UpdateMatchResult {
        private final Status mStatus;
        private final Match mMatch;

        Result(Status status, Match match) {
            mStatus = status;
            mMatch = match;
        }

        public Status getStatus() {
            return mStatus;
        }

        public TurnBasedMatch getMatch() {
            return mMatch;
        }
    }

    static class Match implements TurnBasedMatch {
        /**
         * Ids come from the map's size, so the third match made is match_3. No match is ever
         * removed from the map, so ids stay unique.
         */
        final String mId = "match_" + (sMatches.size() + 1);
        final ArrayList<Participant> mParticipants =
                new ArrayList<Participant>();
        int mSlots;
        int mStatus;
        String mTurnParticipantId;
        String mRematchId;

        // the first player is the creator, who takes the first turn
        Match(ArrayList<String> players, int autoMatchSlots) {
            for (String player : players) {
                mParticipants.add(new Participant("p_" + (mParticipants.size() + 1), player));
            }
            mSlots = autoMatchSlots;
            mStatus = autoMatchSlots > 0 ? MATCH_STATUS_AUTO_MATCHING : MATCH_STATUS_ACTIVE;
            mTurnParticipantId = mParticipants.get(0).getParticipantId();
            sMatches.put(mId, this);
        }

        Participant me() {
            for (Participant p : mParticipants) {
                if (GoogleApiClient.PLAYER_ID.equals(p.getDisplayName())) return p;
            }
            return null;
        }

        boolean isMyTurn() {
            return me() != null && me().getParticipantId().equals(mTurnParticipantId);
        }

        public String getParticipantId(String playerId) {
            for (Participant p : mParticipants) {
                if (p.getDisplayName().equals(playerId)) return p.getParticipantId();
            }
            return null;
        }

        public String getMatchId() {
            return mId;
        }

        public int getStatus() {
            return mStatus;
        }

        public int getTurnStatus() {
            if (mStatus == MATCH_STATUS_COMPLETE) return MATCH_TURN_STATUS_COMPLETE;
            return isMyTurn() ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
        }

        public ArrayList<Participant> getParticipants() {
            return mParticipants;
        }

        // no call of this API submits turn data, so every match is a new one
        public byte[] getData() {
            return null;
        }

        public int getAvailableAutoMatchSlots() {
            return mSlots;
        }

        public ArrayList<String> getParticipantIds() {
            ArrayList<String> ids = new ArrayList<String>();
            for (Participant p : mParticipants) ids.add(p.getParticipantId());
            return ids;
        }

        public int describeContents() {
            return 0;
        }

        // a match travels in an Intent by its id
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mId);
        }

        public static final Parcelable.Creator<Match> CREATOR = new Parcelable.Creator<Match>() {
            public Match createFromParcel(Parcel in) {
                // Only the id crosses the parcel, and the match is looked up in this process's
                // map, so in another process this gives null. A Play Games match instead carries
                // its fields in the parcel.
                return sMatches.get(in.readString());
            }

            public Match[] newArray(int size) {
                return new Match[size];
            }
        };
    }
}
