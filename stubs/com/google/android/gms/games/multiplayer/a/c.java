/* Stand-in for Play Games' room config: only the auto-match criteria are used. */
package com.google.android.gms.games.multiplayer.a;

import android.os.Bundle;

public class c {
    public static final String MIN_AUTOMATCH = "min_automatch_players";
    public static final String MAX_AUTOMATCH = "max_automatch_players";

    // createAutoMatchCriteria
    public static Bundle a(int minPlayers, int maxPlayers, long exclusiveBitMask) {
        Bundle b = new Bundle();
        b.putInt(MIN_AUTOMATCH, minPlayers);
        b.putInt(MAX_AUTOMATCH, maxPlayers);
        return b;
    }

    // Builder
    public static class a {
    }
}
