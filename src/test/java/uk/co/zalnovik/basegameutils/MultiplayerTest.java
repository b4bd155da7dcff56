/*
 * Tests the base activity's turn-based multiplayer through TwoPlayerGame, a game subclass whose
 * hooks only record what the base passes to them. Before each test the activity is built in
 * landscape and signed in. Match operations finish on the main looper, so each call that creates,
 * leaves, finishes, rematches or cancels is followed by idle() before its effects are checked. The
 * tests cover starting matches, receiving updates, leaving in and out of turn, finishing,
 * rematching, cancelling and resuming from the inbox.
 */
package uk.co.zalnovik.basegameutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.MatchStore;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.zalnovik.moveit.MoveIt;

/** GooglePlusGameActivity_3's turn-based multiplayer through the Play Games stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MultiplayerTest {
    /** A two-player game's part: the hooks that the base calls. */
    public static class TwoPlayerGame extends MoveIt {
        /**
         * Filled in by the hooks below; errorCode stays -1 until showErrorMessage is called.
         */
        TurnBasedMatch started, updated;
        boolean updatedOnMyTurn;
        int ended, boardLocks, errorCode = -1;

        @Override public boolean UsesMultiplayer() { return true; }
        /**
         * Storing the match in mMatch as well lets later calls such as finishMatch and cancelMatch
         * act on it.
         */
        @Override public void startMultiplayerMatch(TurnBasedMatch match) { started = match; mMatch = match; }
        @Override public void updateMultiplayerMatch_Specific(TurnBasedMatch match, boolean isMyTurn, boolean showDialog) { updated = match; updatedOnMyTurn = isMyTurn; }
        @Override public void updateBoardLockMultiplayer() { boardLocks++; }
        @Override public void testForEndOfMatch_Specific() { ended++; }
        /**
         * Answering true sends every received match on to the update hook.
         */
        @Override public boolean testMatchNeedsToBeUpdated(TurnBasedMatch match) { return true; }
        @Override public void showErrorMessage(TurnBasedMatch match, int statusCode, String str) { errorCode = statusCode; }
    }

    private TwoPlayerGame game;

    /** Results come later on the main thread, as the service sends them. */
    private static void idle() {
        // Runs every task queued on the main looper, which is where the match results arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void signedIn() {
        game = Robolectric.buildActivity(TwoPlayerGame.class).setup().get();
        game.beginUserInitiatedSignIn();
        assertTrue(game.isSignedIn());
    }

    @Test
    public void aQuickMatchAndAMatchWithChosenPlayersStart() {
        assertTrue(game.onQuickMatchClicked());
        idle();
        // A quick match starts with one open auto-match slot and on our turn, so no next
        // participant exists yet and slot 0 is named "You".
        assertEquals(1, game.started.getAvailableAutoMatchSlots());
        assertTrue(game.isDoingTurn);
        assertNull(game.getNextParticipantId());
        assertEquals("You", game.getMultiplayerPlayerName(0, true));

        game.onStartMatchClicked();
        Intent picker = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(MatchStore.ACTION_SELECT_OPPONENTS, picker.getAction());
        Intent chosen = new Intent().putStringArrayListExtra("players", new ArrayList<>(Arrays.asList("ann", "bob")));
        // The picker result is delivered by hand with two chosen players under the "players"
        // extra.
        game.onActivityResult(GooglePlusGameActivity_3.RC_SELECT_PLAYERS, Activity.RESULT_OK, chosen);
        idle();
        // Three participants: we are p_1 in slot 0, p_2 at index 1 plays next, and slot 2 carries
        // the second chosen name.
        assertEquals(Arrays.asList("p_1", "p_2", "p_3"), game.started.getParticipantIds());
        assertEquals(0, game.started.getAvailableAutoMatchSlots());
        assertEquals("p_2", game.getNextParticipantId());
        assertEquals(1, game.getNextParticipantIndex());
        assertEquals(0, game.getMultiplayerMyParticipantSlot());
        assertEquals("bob", game.getMultiplayerPlayerName(2, true));
    }

    @Test
    public void updatesOnOurTurnAndTheirsAndLeavingInAndOutOfTurn() {
        game.onQuickMatchClicked();
        idle();
        TurnBasedMatch match = game.started;
        game.onTurnBasedMatchReceived(match);
        assertSame(match, game.updated);
        // Received on our turn, the match is forwarded with isMyTurn true.
        assertTrue(game.updatedOnMyTurn);

        game.leaveMatch();
        idle();
        // Leaving during our turn ends it: isDoingTurn is cleared and the turn passes to the
        // others, so the next receipt reports isMyTurn false.
        assertFalse(game.isDoingTurn);
        assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN, match.getTurnStatus());
        game.onTurnBasedMatchReceived(match);
        assertFalse(game.updatedOnMyTurn);

        int locks = game.boardLocks;
        game.leaveMatch();
        idle();
        // Leaving again, now out of turn, is answered with status code 6500 and leaves the
        // board-lock count unchanged.
        assertEquals(6500, game.errorCode);
        assertEquals(locks, game.boardLocks);
    }

    @Test
    public void finishRematchAndCancel() {
        game.onQuickMatchClicked();
        idle();
        TurnBasedMatch first = game.started;
        game.finishMatch();
        idle();
        assertEquals(TurnBasedMatch.MATCH_STATUS_COMPLETE, first.getStatus());
        // Finishing completes the match, and mMatch still refers to it.
        assertSame(first, game.mMatch);

        game.rematch(first);
        idle();
        TurnBasedMatch second = game.started;
        // A rematch creates a fresh match, on our turn; a second rematch of the same finished
        // match fails with status code 6505.
        assertNotEquals(first.getMatchId(), second.getMatchId());
        assertEquals(TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, second.getTurnStatus());
        game.rematch(first);
        idle();
        assertEquals(6505, game.errorCode);

        game.cancelMatch();
        idle();
        assertEquals(TurnBasedMatch.MATCH_STATUS_CANCELED, second.getStatus());
        // Cancelling marks the match canceled and calls the end hook once; checkMatchStatus then
        // rejects it, and updating it calls the end hook again, giving 2.
        assertEquals(1, game.ended);
        assertFalse(game.checkMatchStatus(second));
        game.updateMultiplayerMatch(second, false);
        assertEquals(2, game.ended);
    }

    @Test
    public void aMatchFromTheInboxResumesAndOnesThatEndedStop() {
        game.onQuickMatchClicked();
        idle();
        TurnBasedMatch match = game.started;
        // Cleared so that the assertion below proves the inbox pick started the match again.
        game.started = null;
        game.onCheckGamesClicked();
        assertEquals(MatchStore.ACTION_INBOX, shadowOf(game).getNextStartedActivityForResult().intent.getAction());
        Intent picked = new Intent().putExtra("turn_based_match", match);
        game.onActivityResult(GooglePlusGameActivity_3.RC_LOOK_AT_MATCHES, Activity.RESULT_OK, picked);
        // The picked match arrives in the "turn_based_match" extra and starts without idling.
        assertSame(match, game.started);

        TurnBasedMatch expired = new Ended(match, TurnBasedMatch.MATCH_STATUS_EXPIRED);
        game.isDoingTurn = true;
        // An expired match is rejected and isDoingTurn is cleared.
        assertFalse(game.checkMatchStatus(expired));
        assertFalse(game.isDoingTurn);

        // completed by the other player while our turn status is still ours: we finish it too
        game.onTurnBasedMatchReceived(new Ended(match, TurnBasedMatch.MATCH_STATUS_COMPLETE));
        idle();
        // After idling, the original match object is completed too, and the end hook has run once.
        assertEquals(TurnBasedMatch.MATCH_STATUS_COMPLETE, match.getStatus());
        assertEquals(1, game.ended);
    }

    /** A match that the server has ended: the stand-in keeps matches for ever and ends them only on our call. */
    static class Ended implements TurnBasedMatch {
        private final TurnBasedMatch m;
        private final int status;
        Ended(TurnBasedMatch match, int matchStatus) { m = match; status = matchStatus; }
        public String getParticipantId(String playerId) { return m.getParticipantId(playerId); }
        public String getMatchId() { return m.getMatchId(); }
        public int getStatus() { return status; }
        public int getTurnStatus() { return m.getTurnStatus(); }
        public ArrayList<Participant> getParticipants() { return m.getParticipants(); }
        public byte[] getData() { return null; }
        public int getAvailableAutoMatchSlots() { return m.getAvailableAutoMatchSlots(); }
        public ArrayList<String> getParticipantIds() { return m.getParticipantIds(); }
        public int describeContents() { return 0; }
        public void writeToParcel(Parcel out, int flags) { m.writeToParcel(out, flags); }
    }
}
