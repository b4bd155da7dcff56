/*
 * Stand-in for the Google Play services API client (sign-in service, not available here).
 * It is connected only after a user-started sign-in; the player's choice is remembered on the
 * device, so a later silent connect succeeds until the player signs out.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.SharedPreferences;

public class GoogleApiClient {
    public static final String PLAYER_ID = "local_player";

    private final SharedPreferences mAccount;
    private boolean mConnected;

    public GoogleApiClient(Context context) {
        mAccount = context.getSharedPreferences("games_stand_in", Context.MODE_PRIVATE);
    }

    public void connect() {
        // Connects at once from the saved flag; the real client connects asynchronously.
        mConnected = mAccount.getBoolean("signed_in", false);
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void signIn() {
        mAccount.edit().putBoolean("signed_in", true).commit();
        mConnected = true;
    }

    public void signOut() {
        mAccount.edit().putBoolean("signed_in", false).commit();
        mConnected = false;
    }

    public String getPlayerId() {
        return mConnected ? PLAYER_ID : null;
    }
}
