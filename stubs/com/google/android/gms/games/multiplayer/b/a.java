/* Stand-in for Play Games' turn-based match update listener. */
package com.google.android.gms.games.multiplayer.b;

public interface a {
    void onTurnBasedMatchReceived(b match);

    void onTurnBasedMatchRemoved(String matchId);
}
