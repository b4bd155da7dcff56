/* Stand-in for Play Games' room config: only the auto-match criteria are used. */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

public class RoomConfig {
    public static final String MIN_AUTOMATCH = "min_automatch_players";
    public static final String MAX_AUTOMATCH = "max_automatch_players";

    public static Bundle createAutoMatchCriteria(int minPlayers, int maxPlayers, long exclusiveBitMask) {
        // Drops exclusiveBitMask, unlike the library.
        Bundle b = new Bundle();
        b.putInt(MIN_AUTOMATCH, minPlayers);
        b.putInt(MAX_AUTOMATCH, maxPlayers);
        return b;
    }

    public static class Builder {
    }
}
