/*
 * Stand-in for the Play Games turn-based match server (not available here): matches live in
 * memory on this device, and every result is delivered later on the main thread with its status code
 * (0 OK, 2 reconnect required, 6500 out of turn, 6501 inactive match, 6502 wrong match state,
 * 6505 already rematched, 6506 no such match).
 */
package com.google.android.gms.games.multiplayer.b;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;

public class MatchStore implements f {
    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";
    public static final String ACTION_INBOX = "com.google.android.gms.games.SHOW_INBOX";

    static final HashMap<String, Match> sMatches = new HashMap<String, Match>();

    public Intent a(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return new Intent(ACTION_SELECT_OPPONENTS).putExtra("min_players", minPlayers)
                .putExtra("max_players", maxPlayers).putExtra("allow_automatch", allowAutomatch);
    }

    public Intent a(GoogleApiClient client) {
        return new Intent(ACTION_INBOX);
    }

    public PendingResult<f.b> a(GoogleApiClient client, com.google.android.gms.games.multiplayer.b.d config) {
        if (!client.isConnected()) return result(2, null);
        ArrayList<String> players = new ArrayList<String>();
        players.add(client.getPlayerId());
        players.addAll(config.mInvitees);
        int slots = config.mAutoMatchCriteria == null ? 0 : config.mAutoMatchCriteria.getInt(com.google.android.gms.games.multiplayer.a.c.MIN_AUTOMATCH);
        return result(0, new Match(players, slots));
    }

    public PendingResult<f.b> a(GoogleApiClient client, String matchId) {
        Match m = sMatches.get(matchId);
        if (m == null || !client.isConnected()) return result(m == null ? 6506 : 2, m);
        if (m.mStatus != Match.MATCH_STATUS_COMPLETE) return result(6502, m);
        if (m.mRematchId != null) return result(6505, m);
        ArrayList<String> players = new ArrayList<String>();
        for (com.google.android.gms.games.multiplayer.f p : m.mParticipants) players.add(p.f());
        Match again = new Match(players, 0);
        m.mRematchId = again.mId;
        return result(0, again);
    }

    public PendingResult<f.c> a(GoogleApiClient client, String matchId, String pendingParticipantId) {
        return leave(client, matchId, true, pendingParticipantId);
    }

    public void a(GoogleApiClient client, com.google.android.gms.games.multiplayer.b.a listener) {
        // the stand-in has no other players, so no match is ever updated from elsewhere
    }

    public PendingResult<f.e> b(GoogleApiClient client, String matchId) {
        Match m = sMatches.get(matchId);
        int code = check(client, m, true);
        if (code == 0) {
            m.mStatus = Match.MATCH_STATUS_COMPLETE;
            m.mTurnParticipantId = null;
        }
        return result(code, m);
    }

    public PendingResult<f.c> c(GoogleApiClient client, String matchId) {
        return leave(client, matchId, false, null);
    }

    public PendingResult<f.a> d(GoogleApiClient client, String matchId) {
        Match m = sMatches.get(matchId);
        int code = check(client, m, false);
        if (code == 0) m.mStatus = Match.MATCH_STATUS_CANCELED;
        return result(code, m);
    }

    public PendingResult<f.d> e(GoogleApiClient client, String matchId) {
        Match m = sMatches.get(matchId);
        return result(m == null ? 6506 : client.isConnected() ? 0 : 2, m);
    }

    private PendingResult<f.c> leave(GoogleApiClient client, String matchId, boolean duringTurn, String pendingParticipantId) {
        Match m = sMatches.get(matchId);
        int code = check(client, m, duringTurn);
        if (code == 0 && (m.me().b() == com.google.android.gms.games.multiplayer.f.STATUS_LEFT || !duringTurn && m.isMyTurn())) code = 6500;
        if (code == 0) {
            m.me().mStatus = com.google.android.gms.games.multiplayer.f.STATUS_LEFT;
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

    static class Result implements f.a, f.b, f.c, f.d, f.e {
        private final Status mStatus;
        private final Match mMatch;

        Result(Status status, Match match) {
            mStatus = status;
            mMatch = match;
        }

        public Status b() {
            return mStatus;
        }

        public com.google.android.gms.games.multiplayer.b.b c() {
            return mMatch;
        }
    }

    static class Match implements com.google.android.gms.games.multiplayer.b.b {
        final String mId = "match_" + (sMatches.size() + 1);
        final ArrayList<com.google.android.gms.games.multiplayer.f> mParticipants =
                new ArrayList<com.google.android.gms.games.multiplayer.f>();
        int mSlots;
        int mStatus;
        String mTurnParticipantId;
        String mRematchId;

        // the first player is the creator, who takes the first turn
        Match(ArrayList<String> players, int autoMatchSlots) {
            for (String player : players) {
                mParticipants.add(new com.google.android.gms.games.multiplayer.f("p_" + (mParticipants.size() + 1), player));
            }
            mSlots = autoMatchSlots;
            mStatus = autoMatchSlots > 0 ? MATCH_STATUS_AUTO_MATCHING : MATCH_STATUS_ACTIVE;
            mTurnParticipantId = mParticipants.get(0).i();
            sMatches.put(mId, this);
        }

        com.google.android.gms.games.multiplayer.f me() {
            for (com.google.android.gms.games.multiplayer.f p : mParticipants) {
                if (GoogleApiClient.PLAYER_ID.equals(p.f())) return p;
            }
            return null;
        }

        boolean isMyTurn() {
            return me() != null && me().i().equals(mTurnParticipantId);
        }

        public String a(String playerId) {
            for (com.google.android.gms.games.multiplayer.f p : mParticipants) {
                if (p.f().equals(playerId)) return p.i();
            }
            return null;
        }

        public String c() {
            return mId;
        }

        public int f() {
            return mStatus;
        }

        public int g() {
            if (mStatus == MATCH_STATUS_COMPLETE) return MATCH_TURN_STATUS_COMPLETE;
            return isMyTurn() ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
        }

        public ArrayList<com.google.android.gms.games.multiplayer.f> i() {
            return mParticipants;
        }

        // no call of this API submits turn data, so every match is a new one
        public byte[] n() {
            return null;
        }

        public int t() {
            return mSlots;
        }

        public ArrayList<String> v() {
            ArrayList<String> ids = new ArrayList<String>();
            for (com.google.android.gms.games.multiplayer.f p : mParticipants) ids.add(p.i());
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
                return sMatches.get(in.readString());
            }

            public Match[] newArray(int size) {
                return new Match[size];
            }
        };
    }
}
