/* Stand-in for Play Games' turn-based match config and its builder. */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

public class TurnBasedMatchConfig {
    final ArrayList<String> mInvitees = new ArrayList<String>();
    int mVariant;
    Bundle mAutoMatchCriteria;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final TurnBasedMatchConfig mConfig = new TurnBasedMatchConfig();

        public Builder addInvitedPlayers(ArrayList<String> invitees) {
            mConfig.mInvitees.addAll(invitees);
            return this;
        }

        /**
         * The variant is only stored here, and the in-memory MatchStore never reads it.
         */
        public Builder setVariant(int variant) {
            mConfig.mVariant = variant;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            mConfig.mAutoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public TurnBasedMatchConfig build() {
            return mConfig;
        }
    }
}
