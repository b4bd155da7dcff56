/* Stand-in for Play Games' invitation. */
package com.google.android.gms.games.multiplayer;

public interface Invitation {
    Participant getInviter();
}
