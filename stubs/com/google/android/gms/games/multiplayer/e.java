/* Stand-in for Play Games' invitation listener. */
package com.google.android.gms.games.multiplayer;

public interface e {
    void onInvitationReceived(a_2 invitation);

    void onInvitationRemoved(String invitationId);
}
