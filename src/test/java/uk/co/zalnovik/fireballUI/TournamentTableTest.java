/*
 * Checks that tournamentInitialise builds a knockout bracket from a round count, a team size and a
 * flat list of player ids. Matches are stored with the earliest round first, first-round teams
 * take consecutive ids in order, and later-round matches start undefined with no players.
 */
package uk.co.zalnovik.fireballUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TournamentTableTest {
    @Test
    public void aKnockoutOfTwoRoundsTakesItsFirstRoundTeamsFromThePlayerIds() {
        TournamentTable table = new TournamentTable();
        // Two rounds of two-player teams need 8 ids. They fill the two semi-finals in order, two
        // ids per team.
        assertTrue(table.tournamentInitialise(2, 2, new int[] { 10, 11, 12, 13, 14, 15, 16, 17 }));
        assertEquals(3, table.mMatches.length);
        assertEquals(TournamentTable.MATCH_ROUND_SEMIFINAL, table.mMatches[0].mRound);
        assertEquals(TournamentTable.MATCH_ROUND_SEMIFINAL, table.mMatches[1].mRound);
        assertEquals(TournamentTable.MATCH_ROUND_FINAL, table.mMatches[2].mRound);
        assertArrayEquals(new int[] { 10, 11 }, table.mMatches[0].mPlayers_Team1);
        assertArrayEquals(new int[] { 12, 13 }, table.mMatches[0].mPlayers_Team2);
        assertArrayEquals(new int[] { 14, 15 }, table.mMatches[1].mPlayers_Team1);
        assertArrayEquals(new int[] { 16, 17 }, table.mMatches[1].mPlayers_Team2);
        assertEquals(TournamentTable.MATCH_NOT_STARTED, table.mMatches[1].mState);
        // The final's teams are not known yet, so it stays undefined with null teams.
        assertEquals(TournamentTable.MATCH_NOT_DEFINED, table.mMatches[2].mState);
        assertNull(table.mMatches[2].mPlayers_Team1);
    }

    @Test
    public void aKnockoutOfThreeRoundsHasItsRoundsInOrder() {
        TournamentTable table = new TournamentTable();
        // Three rounds of one-player teams give four matches, then two, then the final. Round
        // numbers count down to 1 for the final.
        assertTrue(table.tournamentInitialise(3, 1, new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }));
        int[] rounds = new int[table.mMatches.length];
        for (int i = 0; i < rounds.length; i++) rounds[i] = table.mMatches[i].mRound;
        assertArrayEquals(new int[] { 3, 3, 3, 3, 2, 2, 1 }, rounds);
        // The fourth first-round match takes the last two ids.
        assertArrayEquals(new int[] { 6 }, table.mMatches[3].mPlayers_Team1);
        assertArrayEquals(new int[] { 7 }, table.mMatches[3].mPlayers_Team2);
    }

    @Test
    public void aWrongPlayerCountIsRefusedWithNoPlayersSet() {
        TournamentTable table = new TournamentTable();
        // Three ids cannot fill four two-player teams, so the call returns false. The matches
        // array is still sized for two rounds, and the first match is left undefined.
        assertFalse(table.tournamentInitialise(2, 2, new int[] { 1, 2, 3 }));
        assertEquals(3, table.mMatches.length);
        assertEquals(TournamentTable.MATCH_NOT_DEFINED, table.mMatches[0].mState);
    }
}
