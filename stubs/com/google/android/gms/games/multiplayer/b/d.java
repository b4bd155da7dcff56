/* Stand-in for Play Games' turn-based match config and its builder. */
package com.google.android.gms.games.multiplayer.b;

import android.os.Bundle;

import java.util.ArrayList;

public class d {
    final ArrayList<String> mInvitees = new ArrayList<String>();
    int mVariant;
    Bundle mAutoMatchCriteria;

    public static Builder e() {
        return new Builder();
    }

    public static class Builder {
        private final d mConfig = new d();

        public Builder a(ArrayList<String> invitees) {
            mConfig.mInvitees.addAll(invitees);
            return this;
        }

        public Builder a(int variant) {
            mConfig.mVariant = variant;
            return this;
        }

        public Builder a(Bundle autoMatchCriteria) {
            mConfig.mAutoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public d a() {
            return mConfig;
        }
    }
}
