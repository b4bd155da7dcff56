/* Stand-in for Play Games' invitation. */
package com.google.android.gms.games.multiplayer;

public interface a_2 {
    // getInviter
    f d();
}
