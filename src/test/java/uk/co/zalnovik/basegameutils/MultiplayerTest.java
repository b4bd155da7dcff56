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

import com.google.android.gms.games.multiplayer.b.MatchStore;
import com.google.android.gms.games.multiplayer.b.b;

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
        b started, updated;
        boolean updatedOnMyTurn;
        int ended, boardLocks, errorCode = -1;

        @Override public boolean UsesMultiplayer() { return true; }
        @Override public void startMultiplayerMatch(b match) { started = match; mMatch = match; }
        @Override public void updateMultiplayerMatch_Specific(b match, boolean isMyTurn, boolean showDialog) { updated = match; updatedOnMyTurn = isMyTurn; }
        @Override public void updateBoardLockMultiplayer() { boardLocks++; }
        @Override public void testForEndOfMatch_Specific() { ended++; }
        @Override public boolean testMatchNeedsToBeUpdated(b match) { return true; }
        @Override public void showErrorMessage(b match, int statusCode, String str) { errorCode = statusCode; }
    }

    private TwoPlayerGame game;

    /** Results come later on the main thread, as the service sends them. */
    private static void idle() {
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
        assertEquals(1, game.started.t());
        assertTrue(game.isDoingTurn);
        assertNull(game.getNextParticipantId());
        assertEquals("You", game.getMultiplayerPlayerName(0, true));

        game.onStartMatchClicked();
        Intent picker = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(MatchStore.ACTION_SELECT_OPPONENTS, picker.getAction());
        Intent chosen = new Intent().putStringArrayListExtra("players", new ArrayList<>(Arrays.asList("ann", "bob")));
        game.onActivityResult(GooglePlusGameActivity_3.RC_SELECT_PLAYERS, Activity.RESULT_OK, chosen);
        idle();
        assertEquals(Arrays.asList("p_1", "p_2", "p_3"), game.started.v());
        assertEquals(0, game.started.t());
        assertEquals("p_2", game.getNextParticipantId());
        assertEquals(1, game.getNextParticipantIndex());
        assertEquals(0, game.getMultiplayerMyParticipantSlot());
        assertEquals("bob", game.getMultiplayerPlayerName(2, true));
    }

    @Test
    public void updatesOnOurTurnAndTheirsAndLeavingInAndOutOfTurn() {
        game.onQuickMatchClicked();
        idle();
        b match = game.started;
        game.onTurnBasedMatchReceived(match);
        assertSame(match, game.updated);
        assertTrue(game.updatedOnMyTurn);

        game.leaveMatch();
        idle();
        assertFalse(game.isDoingTurn);
        assertEquals(b.MATCH_TURN_STATUS_THEIR_TURN, match.g());
        game.onTurnBasedMatchReceived(match);
        assertFalse(game.updatedOnMyTurn);

        int locks = game.boardLocks;
        game.leaveMatch();
        idle();
        assertEquals(6500, game.errorCode);
        assertEquals(locks, game.boardLocks);
    }

    @Test
    public void finishRematchAndCancel() {
        game.onQuickMatchClicked();
        idle();
        b first = game.started;
        game.finishMatch();
        idle();
        assertEquals(b.MATCH_STATUS_COMPLETE, first.f());
        assertSame(first, game.mMatch);

        game.rematch(first);
        idle();
        b second = game.started;
        assertNotEquals(first.c(), second.c());
        assertEquals(b.MATCH_TURN_STATUS_MY_TURN, second.g());
        game.rematch(first);
        idle();
        assertEquals(6505, game.errorCode);

        game.cancelMatch();
        idle();
        assertEquals(b.MATCH_STATUS_CANCELED, second.f());
        assertEquals(1, game.ended);
        assertFalse(game.checkMatchStatus(second));
        game.updateMultiplayerMatch(second, false);
        assertEquals(2, game.ended);
    }

    @Test
    public void aMatchFromTheInboxResumesAndOnesThatEndedStop() {
        game.onQuickMatchClicked();
        idle();
        b match = game.started;
        game.started = null;
        game.onCheckGamesClicked();
        assertEquals(MatchStore.ACTION_INBOX, shadowOf(game).getNextStartedActivityForResult().intent.getAction());
        Intent picked = new Intent().putExtra("turn_based_match", match);
        game.onActivityResult(GooglePlusGameActivity_3.RC_LOOK_AT_MATCHES, Activity.RESULT_OK, picked);
        assertSame(match, game.started);

        b expired = new Ended(match, b.MATCH_STATUS_EXPIRED);
        game.isDoingTurn = true;
        assertFalse(game.checkMatchStatus(expired));
        assertFalse(game.isDoingTurn);

        // completed by the other player while our turn status is still ours: we finish it too
        game.onTurnBasedMatchReceived(new Ended(match, b.MATCH_STATUS_COMPLETE));
        idle();
        assertEquals(b.MATCH_STATUS_COMPLETE, match.f());
        assertEquals(1, game.ended);
    }

    /** A match that the server has ended: the stand-in keeps matches for ever and ends them only on our call. */
    static class Ended implements b {
        private final b m;
        private final int status;
        Ended(b match, int matchStatus) { m = match; status = matchStatus; }
        public String a(String playerId) { return m.a(playerId); }
        public String c() { return m.c(); }
        public int f() { return status; }
        public int g() { return m.g(); }
        public ArrayList<com.google.android.gms.games.multiplayer.f> i() { return m.i(); }
        public byte[] n() { return null; }
        public int t() { return m.t(); }
        public ArrayList<String> v() { return m.v(); }
        public int describeContents() { return 0; }
        public void writeToParcel(Parcel out, int flags) { m.writeToParcel(out, flags); }
    }
}
