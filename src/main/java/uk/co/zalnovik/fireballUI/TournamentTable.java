package uk.co.zalnovik.fireballUI;

// utility for holding a particular version of a tournament table, showing matches, teams, and history.

public class TournamentTable {
	
	public class TournamentMatch {
		
		public TournamentMatch(int round)
		{
			mRound = round;
			mScore_Team1 = 0;
			mScore_Team2 = 0;
			mState = MATCH_NOT_DEFINED;
		}
		
		public void SetupMatchPlayers(int [] team1, int [] team2)
		{
			mPlayers_Team1 = team1;
			mPlayers_Team2 = team2;
			mState = MATCH_NOT_STARTED;
		}
		
		int [] mPlayers_Team1, mPlayers_Team2;
		
		int mScore_Team1, mScore_Team2;
		int mRound;
		
		int mState = MATCH_NOT_STARTED;
	}
	
	public static final int MATCH_ROUND_FINAL = 1;
	public static final int MATCH_ROUND_SEMIFINAL = 2;
	public static final int MATCH_ROUND_QUARTERFINAL = 3;
	
	public static final int MATCH_NOT_DEFINED = 0;
	public static final int MATCH_NOT_STARTED = 1;
	public static final int MATCH_IN_PROGRESS = 2;
	public static final int MATCH_COMPLETE = 3;
	
	// match data, ordered from the first round down to the final: [2 ^ rounds - 1]
	public TournamentMatch mMatches [] = null;
	
	public int mRoundsTotal = -1;
	
	
	// playerID array is based on simple addition:  match 1's team members are players 0 - x, and team 2's are x+1 - x2.
	public boolean tournamentInitialise(int roundsTotal, int teamSize, int[] playerIDs)
	{
		mRoundsTotal = roundsTotal;
		
		// A knockout with n rounds has 2^n - 1 matches. For example, 3 rounds gives 4 + 2 + 1 = 7.
		int totalmatches = (int)Math.pow(2, mRoundsTotal) - 1;
		
		mMatches = new TournamentMatch[totalmatches];

		// Initialise matches.
		int rounds = mRoundsTotal;
		int i = 0;
		// Rounds count down, so match numbers run from the widest round to the final. The final,
		// round 1 (MATCH_ROUND_FINAL), ends up in the last slot.
		while (rounds > 0)
		{
			// round's matches:
			int roundmatches = (int)Math.pow(2, rounds-1);
			for (int j=0; j < roundmatches; j++)
			{
				mMatches[i++] = new TournamentMatch(rounds);
			}
			
			rounds--;
		}
		
		//array length must be first round matches * teams * players per team.
		int ppr = (int)Math.pow(2, mRoundsTotal - 1);
		// The matches are already allocated when this check fails. false then leaves them all in
		// MATCH_NOT_DEFINED with no players set.
		if (playerIDs.length != ppr * 2 * teamSize)
			return false;
		
		int p = 0;
		// Only first-round matches, the first ppr entries, get players. Later rounds stay
		// MATCH_NOT_DEFINED. With teamSize 2, match m takes IDs 4m..4m+1 and 4m+2..4m+3.
		for (int m = 0; m < ppr; m++)
		{
			// Split into teams
			int [] t1 = new int[teamSize];
			int [] t2 = new int[teamSize];
	
			for (p=0; p < teamSize; p++)
				t1[p] = playerIDs[m * teamSize * 2 + p];
			
			for (p=0; p < teamSize; p++)
				t2[p] = playerIDs[m * teamSize * 2 + p + teamSize];
			
			mMatches[m].SetupMatchPlayers(t1, t2);
		}
		
		return true;
	}
}
