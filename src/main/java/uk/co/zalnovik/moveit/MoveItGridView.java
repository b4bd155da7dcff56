/*
 * Android board view for a sliding-block puzzle whose rules, move history and solutions live in a
 * native engine reached through the eng_ methods. The view turns engine state into grid images,
 * and turns taps, drags and keys into engine moves. Input sets m_animateMoveDestination and
 * m_animateMoveType and starts an animation; gameSpecificMakeMove then plays, replays or skips the
 * move, and refreshBoardState redraws every cell from the engine's shape records. Best scores live
 * in mBestScores as two bytes per level and are saved with the last chosen levels, while the game
 * save stores the current puzzle and its moves so they can be replayed. Hint and solution playback
 * step through the engine's stored history one animated move at a time, with optional pauses, and
 * report to the activity through mActivityHandler messages. initView must run first, since it
 * loads the native library and allocates the score and move buffers that the other methods index.
 */
package uk.co.zalnovik.moveit;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import uk.co.zalnovik.fireballUI.GridBaseView;
import uk.co.zalnovik.fireballUI.GridSquareBase;

public class MoveItGridView extends GridBaseView
{
	/**
	 * Optional status widgets supplied by initView; updateInGameIndicators skips any that is null.
	 */
	private TextView mMovesTextView;
	private TextView mTargetTextView;
	private TextView mPuzzleNumberTextView;
	private TextView mBestScoreTextView;
	/**
	 * Undo and menu buttons, which updateInGameIndicators enables or disables by view mode and
	 * draws at half alpha when disabled.
	 */
	private ImageButton mUndoButton;
	private ImageButton mMenuButton;

	/**
	 * One-based difficulty, so mBestScores row difficulty - 1; 0 marks a demo board, which neither
	 * save method records.
	 */
	public int mCurrentDifficulty = 1;
	/**
	 * Zero-based puzzle index within the difficulty; the engine receives it plus one and the label
	 * shows it plus one.
	 */
	public int mCurrentPuzzle = 1;
	/**
	 * Results of the last finished puzzle for the activity to read: the cup level from getCupType,
	 * the milestone count from getAchievementAfterPuzzleComplete, and whether the move count was
	 * at most the engine's solution length without a hint.
	 */
	public int mLastWonCup = 0;
	public int mLastAchievement = 0;
	public boolean mLastPuzzleWasPerfect = false;
	/**
	 * Demo mode plays the stored solution automatically; touch, keys, saving and indicator updates
	 * are all switched off while it is set.
	 */
	public boolean mDemoMode;
	/**
	 * When false (portrait), onSizeChangedSpecific switches the board to the rotated layout.
	 */
	public boolean mLandscapeMode;
	/**
	 * Only the number of entries is used here, as the wrap-around point for SetUpNextDemoLevel.
	 */
	public byte[][] levelsDemo = { { 0, 1 }, { 0, 2 }, { 0, 3 }, { 0, 4 }, { 0, 5 }, { 0, 6 }, { 0, 7 }, { 0, 8 },
			{ 0, 9 }, { 0, 10 }, { 0, 11 }, { 0, 12 } };
	public byte[][] basicBoardDef;
	public short [][] basicBoardIDs;		//	blockID of each board location	
	/**
	 * Relative layout weight of each cell; SetUpNewGame sets every cell to 10, so
	 * refreshGridPositions scales all cells equally.
	 */
	public short [][] basicBoardEstateX;
	public short [][] basicBoardEstateY;
    /**
     * Image set selector: 1 picks pieceIDs_2 in refreshBoardState, any other value pieceIDs_1.
     */
    public int mPieces;
    /**
     * Set by the first tap after a finished puzzle so further taps send no more next-puzzle
     * messages; SetUpNewGame clears it.
     */
    public boolean mViewLocked;
    /**
     * Set when the end-of-level animation ends so refreshBoardState stops drawing the main piece
     * (block ID 1); SetUpNewGame clears it.
     */
    public boolean mHideMainPiece;
    /**
     * When true, pieces with a non-negative overlay number show it during normal play.
     */
    public boolean mRenderNumbers;
    /**
     * 0 for normal play or a hint run, 1 while a full solution replays from the start, 2 when that
     * replay began from a finished puzzle; testAfterHintAccepted only records scores when it is 0.
     */
    public int mShowingSolution;
	/**
	 * Six rows, one per difficulty, of two bytes per level, low byte first; see setBestScore for
	 * the encoding.
	 */
	byte[][] mBestScores;			//	save this
	/**
	 * Two bytes per move, block ID then direction delta, sized by initView to the engine's maximum
	 * history.
	 */
	byte[] mMoveHistory;			//	moves of the game currently in play
	/**
	 * One byte per difficulty holding the puzzle index last played there.
	 */
	byte[] mLastChosenLevels;		//	save this: remember the last level we showed
	/**
	 * 1 once a hint or solution was shown for the current puzzle; it is stored with the best score
	 * as the hint marker and saved in the game file.
	 */
	byte mHintUsedThisGame;
	public int[] mMoveData = new int[2];	//	needed for passing move data over JNI
	/**
	 * Shape records from eng_getShape use [0] block ID (1 is the main piece), [1] the KShapeList
	 * row, [3] and [4] the board position, [5] the overlay number or a negative value for none,
	 * and [6] the colour group; the field is replaced by each engine call that returns one.
	 */
	public int[] mShapeLocation = new int[7];	//	needed for passing shape data over JNI
	/**
	 * Direction of the pending animated move as a board-index delta: -1 or 1 along a row, -KStepY
	 * or KStepY between rows, or 0 for a pause or a slide back that plays no move.
	 */
	int m_animateMoveDestination;
	/**
	 * Which ANIMATION_TYPE value the pending animation belongs to; gameSpecificMakeMove and
	 * gameSpecificGetNextAnimation branch on it.
	 */
	int m_animateMoveType;
	
	/**
	 * Written as the first byte of each save file; the matching reader rejects a file whose first
	 * byte is larger than this.
	 */
	public static final byte SAVE_VERSION_NUMBER_RECORDS = 2;
	public static final byte SAVE_VERSION_NUMBER_GAME = 2;			//	2 = adds hint-usage byte

	/**
	 * Solution playback state: each flag marks a one-off pause as already done or not wanted,
	 * MovesTotal and MovesLeft count the stored moves, and moves whose history index is below
	 * MovesFast run at the quicker speed.
	 */
	boolean m_solutionModeFirstPauseDone;
	boolean m_solutionModeSecondPauseDone;
	boolean m_solutionModeEndPauseDone;
	int m_solutionModeMovesTotal;
	int m_solutionModeMovesFast;
	int m_solutionModeMovesLeft;
	private static final int ANIMATION_TYPE_STANDARD = 0;
	private static final int ANIMATION_TYPE_HINT = 1;
	private static final int ANIMATION_TYPE_ENDLEVEL_FADE = 2;
	/**
	 * Results of eng_testGameState; anything other than TEST_CONTINUES makes isGameOver true.
	 */
	public static final int TEST_CONTINUES = 0;
	public static final int TEST_LIMITHIT = 1;
	public static final int TEST_SOLUTIONFOUND = 2;
	public static final int EGenre_NULL = 0x00;
	public static final int EGenre_Easy_Ones = 0x01;
	public static final int EGenre_Anything_goes = 0x02;
	public static final int EGenre_ZigZag = 0x03;
	public static final int EGenre_Fortress = 0x04;
	public static final int EGenre_Log_Jam = 0x05;
	public static final int EGenre_Make_Room = 0x06;
	public static final int EGenre_Beans_and_rods = 0x07;
	public static final int EGenre_Corner_Jam = 0x08;
	public static final int EGenre_Jigsaw = 0x09;
	public static final int EGenre_Gridlock = 0x0a;
	public static final int EGenre_Entangled = 0x0b;
	public static final int EGenre_Totally_Entangled = 0x0c;
	public static final int EGenre_DEMO = 0x0d;
	public static final int EGenre_END = 0x0e;
	public static final int AWARD_BOUNDARY_EASY = 10;
	public static final int AWARD_BOUNDARY = 5;
	/**
	 * Levels actually offered per difficulty: the milestone count and the puzzle label use it,
	 * while MAX_LEVELS_PER_DIFFICULTY sizes each record row.
	 */
	public static final int CURRENT_LEVELS_PER_DIFFICULTY = 112;
	public static final int MAX_LEVELS_PER_DIFFICULTY = 200;
	/**
	 * Message codes sent to the activity through mActivityHandler; cleanUpGridBaseView removes any
	 * still queued.
	 */
	public static final int MESSAGE_SOLUTION_DONE = 101;
	public static final int MESSAGE_MOVEIT_PUZZLE_COMPLETE = 102;
	public static final int MESSAGE_MOVEIT_END_ANIM_COMPLETE = 103;
	public static final int MESSAGE_MOVEIT_PIECE_SFX = 104;
	public static final int MESSAGE_MOVEIT_NEXT_PUZZLE_ANIM_DONE = 105;
	public static final int MESSAGE_MOVEIT_PREV_PUZZLE_ANIM_DONE = 106;
	public static final int MESSAGE_MOVEIT_PUZZLE_CHANGE_ANIM_DONE = 107;
	public static final int MESSAGE_MOVEIT_LIMIT_HIT = 108;
	public static final int MESSAGE_MOVEIT_NEXT_PUZZLE = 109;
	public static final int MESSAGE_MOVEIT_REWARD_SFX = 110;
	public static final int MESSAGE_MOVEIT_PIECE_SFX_2 = 111;
	public static final int MESSAGE_MOVEIT_PUZZLE_COMPLETE_SFX = 112;
	/**
	 * Added to a stored best score when a hint was used, so stored values above it read back as
	 * hinted; 9999 marks a level not yet completed.
	 */
	public static final int ADD_ON_FOR_HINT_LEVEL = 10000;

	/**
	 * Movable block IDs sorted left to right by BuildPieceList, with m_blockIDList_Count valid
	 * entries followed by -1; keyboard navigation walks this list.
	 */
	int[] m_blockIDList_Horiz = new int[100];
	int m_blockIDList_Count;

	public static final byte ___ = 0x00;
	public static final byte _A_ = 0x01;
	public static final byte _B_ = 0x02;
	public static final byte _C_ = 0x03;
	public static final byte _D_ = 0x04;
	public static final byte _E_ = 0x05;
	public static final byte _F_ = 0x06;
	public static final byte _G_ = 0x07;
	public static final byte _H_ = 0x08;
	public static final byte _I_ = 0x09;
	public static final byte _J_ = 0x0a;
	public static final byte _K_ = 0x0b;
	public static final byte _L_ = 0x0c;
	public static final byte _M_ = 0x0d;
	public static final byte _N_ = 0x0e;
	public static final byte _O_ = 0x0f;
	public static final byte _P_ = 0x10;
	public static final byte _Q_ = 0x11;
	public static final byte _R_ = 0x12;
	public static final byte _S_ = 0x13;
	public static final byte _T_ = 0x14;
	public static final byte _U_ = 0x15;
	public static final byte _V_ = 0x16;
	public static final byte _W_ = 0x17;
	public static final byte _X_ = 0x18;
	public static final byte _Y_ = 0x19;
	public static final byte _Z_ = 0x1a;
	public static final byte E_DOWN = 0x1b;
	public static final byte E_UP = 0x1c;
	public static final byte E_LEFT = 0x1d;
	public static final byte E_RIGHT = 0x1e;
	public static final byte ECell_Edge = 0x1f;
	public static final byte ECell_EOL = 0x20;
	public static final byte ECell_EOP = 0x21;
	public static final byte ECell_EOB = 0x22;
	public static final byte ECell_A = 0x01;
	public static final byte ECell_Empty = 0x00;
	public static final byte E_Solution = 0x23;
	public static final byte ECell_End = 0x24;
	public static final byte __ = 0x25;		//	empty cell in a shape definition
	public static final byte EEE = 0x26;
	/**
	 * B__ to I_L are the drawable cell kinds, in the same order as each 20-image group of the
	 * piece tables, so subtracting B__ gives the image offset within a group.
	 */
	public static final byte B__ = 0x27;
	public static final byte M__ = 0x28;
	public static final byte H_U = 0x29;
	public static final byte H_R = 0x2a;
	public static final byte U_U = 0x2b;
	public static final byte U_R = 0x2c;
	public static final byte U_D = 0x2d;
	public static final byte U_L = 0x2e;
	public static final byte L_U = 0x2f;
	public static final byte L_R = 0x30;
	public static final byte L_D = 0x31;
	public static final byte L_L = 0x32;
	public static final byte C_U = 0x33;
	public static final byte C_R = 0x34;
	public static final byte C_D = 0x35;
	public static final byte C_L = 0x36;
	public static final byte I_U = 0x37;
	public static final byte I_R = 0x38;
	public static final byte I_D = 0x39;
	public static final byte I_L = 0x3a;

	public static final int KMaxBoardX = 11;
	public static final int KMaxBoardY = 11;
	/**
	 * Moves use 1 and -1 for a step along a row and KStepY or -KStepY for a step between rows.
	 */
	public static final int KStepY = 13;		//	one row down
	public static final int MAX_BOARD_SQUARES = 100;
	public static final int STAGE_NONE = 0;
	public static final int STAGE_MOVE = 1;
	public static final int STAGE_GAMEOVER = 2;
	
	//	20 images per colour, the highlight images come last
	private static final int[] pieceIDs_1 = { 
						R.drawable.b__red,
						R.drawable.m__red,
						R.drawable.h_ured,
						R.drawable.h_rred,
						R.drawable.u_ured,
						R.drawable.u_rred,
						R.drawable.u_dred,
						R.drawable.u_lred,
						R.drawable.l_ured,
						R.drawable.l_rred,
						R.drawable.l_dred,
						R.drawable.l_lred,
						R.drawable.c_ured,
						R.drawable.c_rred,
						R.drawable.c_dred,
						R.drawable.c_lred,
						R.drawable.i_ured,
						R.drawable.i_rred,
						R.drawable.i_dred,
						R.drawable.i_lred,
						R.drawable.b__turquoise,
						R.drawable.m__turquoise,
						R.drawable.h_uturquoise,
						R.drawable.h_rturquoise,
						R.drawable.u_uturquoise,
						R.drawable.u_rturquoise,
						R.drawable.u_dturquoise,
						R.drawable.u_lturquoise,
						R.drawable.l_uturquoise,
						R.drawable.l_rturquoise,
						R.drawable.l_dturquoise,
						R.drawable.l_lturquoise,
						R.drawable.c_uturquoise,
						R.drawable.c_rturquoise,
						R.drawable.c_dturquoise,
						R.drawable.c_lturquoise,
						R.drawable.i_uturquoise,
						R.drawable.i_rturquoise,
						R.drawable.i_dturquoise,
						R.drawable.i_lturquoise,
						R.drawable.b__yellow,
						R.drawable.m__yellow,
						R.drawable.h_uyellow,
						R.drawable.h_ryellow,
						R.drawable.u_uyellow,
						R.drawable.u_ryellow,
						R.drawable.u_dyellow,
						R.drawable.u_lyellow,
						R.drawable.l_uyellow,
						R.drawable.l_ryellow,
						R.drawable.l_dyellow,
						R.drawable.l_lyellow,
						R.drawable.c_uyellow,
						R.drawable.c_ryellow,
						R.drawable.c_dyellow,
						R.drawable.c_lyellow,
						R.drawable.i_uyellow,
						R.drawable.i_ryellow,
						R.drawable.i_dyellow,
						R.drawable.i_lyellow,
						R.drawable.b__blue,
						R.drawable.m__blue,
						R.drawable.h_ublue,
						R.drawable.h_rblue,
						R.drawable.u_ublue,
						R.drawable.u_rblue,
						R.drawable.u_dblue,
						R.drawable.u_lblue,
						R.drawable.l_ublue,
						R.drawable.l_rblue,
						R.drawable.l_dblue,
						R.drawable.l_lblue,
						R.drawable.c_ublue,
						R.drawable.c_rblue,
						R.drawable.c_dblue,
						R.drawable.c_lblue,
						R.drawable.i_ublue,
						R.drawable.i_rblue,
						R.drawable.i_dblue,
						R.drawable.i_lblue,
						R.drawable.b__green,
						R.drawable.m__green,
						R.drawable.h_ugreen,
						R.drawable.h_rgreen,
						R.drawable.u_ugreen,
						R.drawable.u_rgreen,
						R.drawable.u_dgreen,
						R.drawable.u_lgreen,
						R.drawable.l_ugreen,
						R.drawable.l_rgreen,
						R.drawable.l_dgreen,
						R.drawable.l_lgreen,
						R.drawable.c_ugreen,
						R.drawable.c_rgreen,
						R.drawable.c_dgreen,
						R.drawable.c_lgreen,
						R.drawable.i_ugreen,
						R.drawable.i_rgreen,
						R.drawable.i_dgreen,
						R.drawable.i_lgreen,
						R.drawable.b__purple,
						R.drawable.m__purple,
						R.drawable.h_upurple,
						R.drawable.h_rpurple,
						R.drawable.u_upurple,
						R.drawable.u_rpurple,
						R.drawable.u_dpurple,
						R.drawable.u_lpurple,
						R.drawable.l_upurple,
						R.drawable.l_rpurple,
						R.drawable.l_dpurple,
						R.drawable.l_lpurple,
						R.drawable.c_upurple,
						R.drawable.c_rpurple,
						R.drawable.c_dpurple,
						R.drawable.c_lpurple,
						R.drawable.i_upurple,
						R.drawable.i_rpurple,
						R.drawable.i_dpurple,
						R.drawable.i_lpurple,
						R.drawable.b__orange,
						R.drawable.m__orange,
						R.drawable.h_uorange,
						R.drawable.h_rorange,
						R.drawable.u_uorange,
						R.drawable.u_rorange,
						R.drawable.u_dorange,
						R.drawable.u_lorange,
						R.drawable.l_uorange,
						R.drawable.l_rorange,
						R.drawable.l_dorange,
						R.drawable.l_lorange,
						R.drawable.c_uorange,
						R.drawable.c_rorange,
						R.drawable.c_dorange,
						R.drawable.c_lorange,
						R.drawable.i_uorange,
						R.drawable.i_rorange,
						R.drawable.i_dorange,
						R.drawable.i_lorange,
						R.drawable.b__pink,
						R.drawable.m__pink,
						R.drawable.h_upink,
						R.drawable.h_rpink,
						R.drawable.u_upink,
						R.drawable.u_rpink,
						R.drawable.u_dpink,
						R.drawable.u_lpink,
						R.drawable.l_upink,
						R.drawable.l_rpink,
						R.drawable.l_dpink,
						R.drawable.l_lpink,
						R.drawable.c_upink,
						R.drawable.c_rpink,
						R.drawable.c_dpink,
						R.drawable.c_lpink,
						R.drawable.i_upink,
						R.drawable.i_rpink,
						R.drawable.i_dpink,
						R.drawable.i_lpink,
						R.drawable.b__red,
						R.drawable.m__red,
						R.drawable.h_ured,
						R.drawable.h_rred,
						R.drawable.u_ured,
						R.drawable.u_rred,
						R.drawable.u_dred,
						R.drawable.u_lred,
						R.drawable.l_ured,
						R.drawable.l_rred,
						R.drawable.l_dred,
						R.drawable.l_lred,
						R.drawable.c_ured,
						R.drawable.c_rred,
						R.drawable.c_dred,
						R.drawable.c_lred,
						R.drawable.i_ured,
						R.drawable.i_rred,
						R.drawable.i_dred,
						R.drawable.i_lred,


						R.drawable.b__highlight,
						R.drawable.m__highlight,
						R.drawable.h_uhighlight,
						R.drawable.h_rhighlight,
						R.drawable.u_uhighlight,
						R.drawable.u_rhighlight,
						R.drawable.u_dhighlight,
						R.drawable.u_lhighlight,
						R.drawable.l_uhighlight,
						R.drawable.l_rhighlight,
						R.drawable.l_dhighlight,
						R.drawable.l_lhighlight,
						R.drawable.c_uhighlight,
						R.drawable.c_rhighlight,
						R.drawable.c_dhighlight,
						R.drawable.c_lhighlight,
						R.drawable.i_uhighlight,
						R.drawable.i_rhighlight,
						R.drawable.i_dhighlight,
						R.drawable.i_lhighlight,
	};

	/**
	 * Same layout as pieceIDs_1: nine colour groups of 20 cell images followed by 20 highlight
	 * images starting at index 180, so a cell image sits at colour * 20 + (cell code - B__);
	 * refreshBoardState always draws the main piece with group 0.
	 */
	private static final int[] pieceIDs_2 = { 
						R.drawable.b__red_2,
						R.drawable.m__red_2,
						R.drawable.h_ured_2,
						R.drawable.h_rred_2,
						R.drawable.u_ured_2,
						R.drawable.u_rred_2,
						R.drawable.u_dred_2,
						R.drawable.u_lred_2,
						R.drawable.l_ured_2,
						R.drawable.l_rred_2,
						R.drawable.l_dred_2,
						R.drawable.l_lred_2,
						R.drawable.c_ured_2,
						R.drawable.c_rred_2,
						R.drawable.c_dred_2,
						R.drawable.c_lred_2,
						R.drawable.i_ured_2,
						R.drawable.i_rred_2,
						R.drawable.i_dred_2,
						R.drawable.i_lred_2,
						R.drawable.b__turquoise_2,
						R.drawable.m__turquoise_2,
						R.drawable.h_uturquoise_2,
						R.drawable.h_rturquoise_2,
						R.drawable.u_uturquoise_2,
						R.drawable.u_rturquoise_2,
						R.drawable.u_dturquoise_2,
						R.drawable.u_lturquoise_2,
						R.drawable.l_uturquoise_2,
						R.drawable.l_rturquoise_2,
						R.drawable.l_dturquoise_2,
						R.drawable.l_lturquoise_2,
						R.drawable.c_uturquoise_2,
						R.drawable.c_rturquoise_2,
						R.drawable.c_dturquoise_2,
						R.drawable.c_lturquoise_2,
						R.drawable.i_uturquoise_2,
						R.drawable.i_rturquoise_2,
						R.drawable.i_dturquoise_2,
						R.drawable.i_lturquoise_2,
						R.drawable.b__yellow_2,
						R.drawable.m__yellow_2,
						R.drawable.h_uyellow_2,
						R.drawable.h_ryellow_2,
						R.drawable.u_uyellow_2,
						R.drawable.u_ryellow_2,
						R.drawable.u_dyellow_2,
						R.drawable.u_lyellow_2,
						R.drawable.l_uyellow_2,
						R.drawable.l_ryellow_2,
						R.drawable.l_dyellow_2,
						R.drawable.l_lyellow_2,
						R.drawable.c_uyellow_2,
						R.drawable.c_ryellow_2,
						R.drawable.c_dyellow_2,
						R.drawable.c_lyellow_2,
						R.drawable.i_uyellow_2,
						R.drawable.i_ryellow_2,
						R.drawable.i_dyellow_2,
						R.drawable.i_lyellow_2,
						R.drawable.b__blue_2,
						R.drawable.m__blue_2,
						R.drawable.h_ublue_2,
						R.drawable.h_rblue_2,
						R.drawable.u_ublue_2,
						R.drawable.u_rblue_2,
						R.drawable.u_dblue_2,
						R.drawable.u_lblue_2,
						R.drawable.l_ublue_2,
						R.drawable.l_rblue_2,
						R.drawable.l_dblue_2,
						R.drawable.l_lblue_2,
						R.drawable.c_ublue_2,
						R.drawable.c_rblue_2,
						R.drawable.c_dblue_2,
						R.drawable.c_lblue_2,
						R.drawable.i_ublue_2,
						R.drawable.i_rblue_2,
						R.drawable.i_dblue_2,
						R.drawable.i_lblue_2,
						R.drawable.b__green_2,
						R.drawable.m__green_2,
						R.drawable.h_ugreen_2,
						R.drawable.h_rgreen_2,
						R.drawable.u_ugreen_2,
						R.drawable.u_rgreen_2,
						R.drawable.u_dgreen_2,
						R.drawable.u_lgreen_2,
						R.drawable.l_ugreen_2,
						R.drawable.l_rgreen_2,
						R.drawable.l_dgreen_2,
						R.drawable.l_lgreen_2,
						R.drawable.c_ugreen_2,
						R.drawable.c_rgreen_2,
						R.drawable.c_dgreen_2,
						R.drawable.c_lgreen_2,
						R.drawable.i_ugreen_2,
						R.drawable.i_rgreen_2,
						R.drawable.i_dgreen_2,
						R.drawable.i_lgreen_2,
						R.drawable.b__purple_2,
						R.drawable.m__purple_2,
						R.drawable.h_upurple_2,
						R.drawable.h_rpurple_2,
						R.drawable.u_upurple_2,
						R.drawable.u_rpurple_2,
						R.drawable.u_dpurple_2,
						R.drawable.u_lpurple_2,
						R.drawable.l_upurple_2,
						R.drawable.l_rpurple_2,
						R.drawable.l_dpurple_2,
						R.drawable.l_lpurple_2,
						R.drawable.c_upurple_2,
						R.drawable.c_rpurple_2,
						R.drawable.c_dpurple_2,
						R.drawable.c_lpurple_2,
						R.drawable.i_upurple_2,
						R.drawable.i_rpurple_2,
						R.drawable.i_dpurple_2,
						R.drawable.i_lpurple_2,
						R.drawable.b__orange_2,
						R.drawable.m__orange_2,
						R.drawable.h_uorange_2,
						R.drawable.h_rorange_2,
						R.drawable.u_uorange_2,
						R.drawable.u_rorange_2,
						R.drawable.u_dorange_2,
						R.drawable.u_lorange_2,
						R.drawable.l_uorange_2,
						R.drawable.l_rorange_2,
						R.drawable.l_dorange_2,
						R.drawable.l_lorange_2,
						R.drawable.c_uorange_2,
						R.drawable.c_rorange_2,
						R.drawable.c_dorange_2,
						R.drawable.c_lorange_2,
						R.drawable.i_uorange_2,
						R.drawable.i_rorange_2,
						R.drawable.i_dorange_2,
						R.drawable.i_lorange_2,
						R.drawable.b__pink_2,
						R.drawable.m__pink_2,
						R.drawable.h_upink_2,
						R.drawable.h_rpink_2,
						R.drawable.u_upink_2,
						R.drawable.u_rpink_2,
						R.drawable.u_dpink_2,
						R.drawable.u_lpink_2,
						R.drawable.l_upink_2,
						R.drawable.l_rpink_2,
						R.drawable.l_dpink_2,
						R.drawable.l_lpink_2,
						R.drawable.c_upink_2,
						R.drawable.c_rpink_2,
						R.drawable.c_dpink_2,
						R.drawable.c_lpink_2,
						R.drawable.i_upink_2,
						R.drawable.i_rpink_2,
						R.drawable.i_dpink_2,
						R.drawable.i_lpink_2,
						R.drawable.b__red_2,
						R.drawable.m__red_2,
						R.drawable.h_ured_2,
						R.drawable.h_rred_2,
						R.drawable.u_ured_2,
						R.drawable.u_rred_2,
						R.drawable.u_dred_2,
						R.drawable.u_lred_2,
						R.drawable.l_ured_2,
						R.drawable.l_rred_2,
						R.drawable.l_dred_2,
						R.drawable.l_lred_2,
						R.drawable.c_ured_2,
						R.drawable.c_rred_2,
						R.drawable.c_dred_2,
						R.drawable.c_lred_2,
						R.drawable.i_ured_2,
						R.drawable.i_rred_2,
						R.drawable.i_dred_2,
						R.drawable.i_lred_2,


						R.drawable.b__highlight_2,
						R.drawable.m__highlight_2,
						R.drawable.h_uhighlight_2,
						R.drawable.h_rhighlight_2,
						R.drawable.u_uhighlight_2,
						R.drawable.u_rhighlight_2,
						R.drawable.u_dhighlight_2,
						R.drawable.u_lhighlight_2,
						R.drawable.l_uhighlight_2,
						R.drawable.l_rhighlight_2,
						R.drawable.l_dhighlight_2,
						R.drawable.l_lhighlight_2,
						R.drawable.c_uhighlight_2,
						R.drawable.c_rhighlight_2,
						R.drawable.c_dhighlight_2,
						R.drawable.c_lhighlight_2,
						R.drawable.i_uhighlight_2,
						R.drawable.i_rhighlight_2,
						R.drawable.i_dhighlight_2,
						R.drawable.i_lhighlight_2,
	};



						
	//	each shape is a 5x5 block of cells
	public static final byte[][] KShapeList = 
	{
	{ 
		U_R , H_R , H_R , H_R , U_L , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{
		U_D , __ , __ , __ , __ , H_U , __ , __ , __ , __ , 
		H_U , __ , __ , __ , __ , H_U , __ , __ , __ , __ , 
		U_U , __ , __ , __ , __ , 
	},
	{ 
		U_R , H_R , H_R , U_L , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{
		U_D , __ , __ , __ , __ , H_U , __ , __ , __ , __ , 
		H_U , __ , __ , __ , __ , U_U , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , U_D , __ , __ , __ , U_R , M__ , U_L , __ , __ , 
		__ , U_U , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , C_R , U_L , __ , __ , U_R , I_D , __ , __ , __ , 
		__ , U_U , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , U_D , __ , __ , __ , U_R , I_L , C_D , __ , __ , 
		__ , __ , U_U , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , U_D , __ , __ , __ , __ , I_U , U_L , __ , __ , 
		U_R , C_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , C_U , I_R , U_L , __ , __ , 
		__ , U_U , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , C_D , __ , __ , __ , __ , I_U , U_L , __ , __ , 
		__ , U_U , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , U_D , __ , __ , __ , C_R , I_L , U_L , __ , __ , 
		U_U , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , U_D , __ , __ , __ , U_R , I_D , __ , __ , __ , 
		__ , C_U , U_L , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , __ , U_D , __ , __ , U_R , I_R , C_L , __ , __ , 
		__ , U_U , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , C_D , __ , __ , __ , __ , H_U , __ , __ , __ , 
		__ , C_U , U_L , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , C_U , H_R , C_D , __ , __ , 
		__ , __ , U_U , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , C_R , U_L , __ , __ , __ , H_U , __ , __ , __ , 
		U_R , C_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , __ , U_D , __ , __ , C_R , H_R , C_L , __ , __ , 
		U_U , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , C_D , __ , __ , __ , __ , C_U , U_L , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , C_U , C_D , __ , __ , __ , 
		__ , U_U , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , C_R , U_L , __ , __ , U_R , C_L , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , U_D , __ , __ , __ , C_R , C_L , __ , __ , __ , 
		U_U , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , U_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , U_R , U_L , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , U_U , __ , U_D , __ , __ , 
		__ , __ , U_U , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , U_R , U_L , __ , __ , __ , __ , __ , __ , __ , 
		U_R , U_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , __ , U_D , __ , __ , U_D , __ , U_U , __ , __ , 
		U_U , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , U_D , __ , __ , C_U , H_R , C_L , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		C_R , U_L , __ , __ , __ , H_U , __ , __ , __ , __ , 
		C_U , U_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		C_R , H_R , C_D , __ , __ , U_U , __ , U_U , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , C_D , __ , __ , __ , __ , H_U , __ , __ , __ , 
		U_R , C_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		C_R , H_R , U_L , __ , __ , H_U , __ , __ , __ , __ , 
		U_U , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , H_R , C_D , __ , __ , __ , __ , H_U , __ , __ , 
		__ , __ , U_U , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , __ , U_D , __ , __ , __ , __ , H_U , __ , __ , 
		U_R , H_R , C_L , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , H_U , __ , __ , __ , __ , 
		C_U , H_R , U_L , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		C_R , H_R , U_L , __ , __ , U_U , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , C_D , __ , __ , __ , __ , H_U , __ , __ , __ , 
		__ , U_U , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , __ , U_D , __ , __ , U_R , H_R , C_L , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , H_U , __ , __ , __ , __ , 
		C_U , U_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , C_U , H_R , U_L , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		C_R , U_L , __ , __ , __ , H_U , __ , __ , __ , __ , 
		U_U , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , H_R , C_D , __ , __ , __ , __ , U_U , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , U_D , __ , __ , __ , __ , H_U , __ , __ , __ , 
		U_R , C_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , H_U , __ , B__ , __ , __ , 
		U_U , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , H_R , U_L , __ , __ , __ , __ , __ , __ , __ , 
		__ , B__ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , B__ , __ , __ , __ , __ , __ , __ , __ , __ , 
		U_R , H_R , U_L , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , __ , U_D , __ , __ , B__ , __ , H_U , __ , __ , 
		__ , __ , U_U , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		L_R , L_D , __ , __ , __ , L_U , L_L , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , I_U , U_L , __ , __ , __ , 
		U_U , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , I_R , U_L , __ , __ , __ , U_U , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , U_D , __ , __ , __ , U_R , I_L , U_L , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , U_D , __ , __ , __ , U_R , I_D , __ , __ , __ , 
		__ , U_U , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , H_R , U_L , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , H_U , __ , __ , __ , __ , 
		U_U , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		C_R , U_L , __ , __ , __ , U_U , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , C_D , __ , __ , __ , __ , U_U , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , U_D , __ , __ , __ , U_R , C_L , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , C_U , U_L , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , U_D , __ , __ , U_U , __ , U_U , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , U_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		U_R , U_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , U_U , __ , B__ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , U_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		B__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		B__ , __ , U_D , __ , __ , __ , __ , U_U , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , B__ , __ , __ , __ , __ , __ , __ , __ , __ , 
		U_R , U_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_D , __ , __ , __ , __ , U_U , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		U_R , U_L , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		B__ , __ , __ , __ , __ , __ , B__ , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , B__ , __ , __ , __ , B__ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		B__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , B__ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , __ , B__ , __ , __ , __ , __ , __ , __ , __ , 
		B__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		B__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		_Z_ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	},
	{ 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , __ , __ , __ , __ , __ , 
		__ , __ , __ , __ , __ , 
	}
	} ;


	public MoveItGridView( Context context, AttributeSet set )
	{
		super( context, set );
	}

	public MoveItGridView( Context context, AttributeSet set, int defStyle )
	{
		super( context, set, defStyle );
	}


	/**
	 * Native engine calls, resolved from the library that initView loads; none may run before
	 * initView.
	 */
	public native int eng_getMaxX();

	public native int eng_getMaxY();

	public native int eng_getCurrentMovesInHistory();

	public native int eng_getMaxMovesInHistory();

	public native int eng_getTotalMovesInHistory();

	public native int eng_getUniqueMovesInHistory();
	
	public native boolean eng_getNeedToPlayReward();

	/**
	 * Starts a puzzle; the level index is one-based, and the flag is true for demo boards, rules
	 * games and solution replays.
	 */
	public native boolean eng_initNewGame(int genreType, int levelIndex, boolean isRules);

	public native boolean eng_playUserMove(int[] pInts);

	public native boolean eng_repositionGame(int n);

	public native void eng_rewindSingleMove();

	public native int eng_testGameState();
	
	/**
	 * Returns a shape record laid out as described at mShapeLocation; callers pass a one-based
	 * index from 1 to eng_getNumShapes().
	 */
	public native int[] eng_getShape( int idx );

	public native int[] eng_getSolutionShape();
	/**
	 * Returns one move from the list built by eng_generateLegalMoves as {block ID, direction};
	 * onKeyDown passes -1 after eng_setExpectedMove to fetch the chosen piece's expected move.
	 */
	public native int[] eng_getMoveData( int idx );
	public native boolean eng_isMoveLegal( int[] moveData );	
	
	/**
	 * Returns {block ID, direction} for a stored history entry, including entries past the current
	 * position during solution playback.
	 */
	public native int[] eng_getMoveDataFromHistory( int idx );
	public native int eng_generateLegalMoves();
	public native int eng_getGameStage();
	
	public native void eng_collapseGameHistory();

	public native int eng_prepareSolutionMode();

	public native void eng_restoreSavedGameStates();
	
	public native int eng_getSolutionLength();
	public native int[] eng_getSolutionLengths( int levelType, int useEasy );
	
	public native int eng_getNumShapes();

	public native int eng_setExpectedMove( int _id, boolean _clear );
	
	public native boolean eng_getPuzzleHasSplitPiece();


	
	/**
	 * Reads four bytes as a big-endian int, the inverse of intToByteArray; only the top byte keeps
	 * its sign, so {0, 0, 1, 2} gives 258 and {-1, -1, -1, -2} gives -2.
	 */
	public static final int byteArrayToInt(byte[] b)
	{
	    return (b[0] << 24)
	            + ((b[1] & 0xFF) << 16)
	            + ((b[2] & 0xFF) << 8)
	            + (b[3] & 0xFF);
	}

	/**
	 * Splits an int into four bytes, most significant first, the layout byteArrayToInt and the
	 * game save file expect.
	 */
	public static final byte[] intToByteArray(int value) {
	    return new byte[] {
	            (byte)(value >>> 24),
	            (byte)(value >>> 16),
	            (byte)(value >>> 8),
	            (byte)value};
	}
	
	/**
	 * Maps a signed byte to 0..255, for example -1 to 255, so the low byte of a stored score adds
	 * correctly.
	 */
	private short intToPseudoUnsignedByte( byte val )
	{
		if ( val >= 0 )
			return (short) val;
		return (short) ( 256 + val );
	}

	/**
	 * After a finished or limit-hit puzzle in normal play, the first press asks the activity for
	 * the next puzzle and locks the view so repeated presses send nothing more; every other event
	 * goes to the base class.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if ( ( isGameOver() ) && ( viewAccessMode == MODE_GAMEPLAY ) && ( ! mDemoMode ) && ( ! mViewLocked ) &&
			 ( event.getAction() == MotionEvent.ACTION_DOWN ) )
		{
	    	mViewLocked = true;
			mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_NEXT_PUZZLE ) );
			return true;
		}
		else
			return super.onTouchEvent(event);
	}


	/**
	 * Rebuilds every cell's images from the engine: background squares with the target area
	 * marked, then each shape's cell, highlight and optional number images. A drag-only refresh
	 * keeps the temporary square data and skips the indicator update and full invalidate.
	 */
	@Override
	public void refreshBoardState( boolean drawDragOnly )
	{
		if ( ! drawDragOnly )
		{
			//	hack: clear any stuck floaters
			clearGridSquareTempData();
		}


		int maxX;
		int maxY;

		maxX = eng_getMaxX();
		maxY = eng_getMaxY();

		// Only [3] and [4] of the solution shape are used: the 2x2 block whose lower-right cell is
		// at that position gets the target background, so (4, 2) marks columns 3 to 4 of rows 1 to
		// 2.
		mShapeLocation = eng_getSolutionShape();
		int solutionX     = mShapeLocation[ 3 ];
		int solutionY     = mShapeLocation[ 4 ];

		//	background images, with the target squares marked
		for ( int m = 0; m < maxX; ++m )
		{
			for ( int n = 0; n < maxY; ++n )
			{
				// Square IDs are row-major with the engine's board width, the same numbering
				// SetUpNewGame stores in basicBoardIDs.
				short squareID = (short)( m + ( n * maxX ) );
				int backgroundImageID;
				if ( ( m == solutionX ) & ( n == solutionY ) )
				{
					backgroundImageID = R.drawable.target_square;
				}
				else if ( ( ( m == solutionX - 1 ) && ( n == solutionY - 1 ) ) ||
						  ( ( m == solutionX - 1 ) && ( n == solutionY     ) ) ||
						  ( ( m == solutionX     ) && ( n == solutionY - 1 ) ) )
				{
					backgroundImageID = R.drawable.target_square;
				}
				else
				{
					backgroundImageID = R.drawable.grid_square_white;
				}
				loadBaseImage( squareID, backgroundImageID );
			}
		}

		int [] KpieceIDs = pieceIDs_1;
		if ( mPieces == 1 )
			KpieceIDs = pieceIDs_2;

		//	load the floater blocks, and any highlighted blocks, onto the board
		int shapes = eng_getNumShapes();
		// Shape indices into the engine are one-based, hence idx+1.
		for ( int idx = 0 ; idx < shapes ; ++idx )
		{
			mShapeLocation = eng_getShape( (idx+1) );

			// The main piece is block ID 1; once hidden at the end of a level it gets no images.
			if(mShapeLocation[ 0 ] == 1 && mHideMainPiece)
				continue;

			boolean numberDrawn = false;
			// Each KShapeList row holds 25 entries read row-major: p % 5 is the column and p / 5
			// the row, placed so that entry 0 sits one column left and one row up from the shape
			// position.
			for ( int p = 0 ; p < 25 ; ++p ) 
			{
				if ( KShapeList[ mShapeLocation[ 1 ] ][ p ] != 0x25 )	//	0x25 == empty cell
				{
					int shapeShape = KShapeList[ mShapeLocation[ 1 ] ][ p ];
					int xCoord = ( mShapeLocation[ 3 ] - 1 ) + ( p % 5 ); 
					int yCoord = ( mShapeLocation[ 4 ] - 1 ) + ( p / 5 ); 

					//	in the rotated view, use the rotated cell image
					if ( mRotate90Degrees )
					{
						// In the rotated layout each cell image is swapped for its rotated
						// counterpart; positions stay in board coordinates because
						// refreshGridPositions rotates the squares themselves.
						shapeShape = GetRotatedCellType( (byte)shapeShape );
					}

					// The main piece always uses colour group 0, whatever colour the engine
					// reports.
					int pieceColour = mShapeLocation[ 6 ];
					if ( mShapeLocation[ 0 ] == 1 )
						pieceColour = 0;

					int squareID = xCoord + ( yCoord * maxX );
					// Example: colour group 2 and cell U_R (0x2c) load image 2 * 20 + 5 = 45; the
					// highlight on the next line for the same cell is 5 + 180 = 185.
					loadFloaterImage( squareID, KpieceIDs[ ( pieceColour * 20 ) + (shapeShape - 0x27) ], (short) mShapeLocation[ 0 ] );

					loadHighlightImage( squareID, KpieceIDs[ (shapeShape - 0x27) + 180 ] );
					// The number overlay goes on the first occupied cell only and only during live
					// play; numberIDs has ten images, so the engine's numbers must stay between 0
					// and 9.
					if ( ( mRenderNumbers ) && ( ! drawDragOnly ) && ( viewAccessMode == MODE_GAMEPLAY ) && ( ! isGameOver() ) &&
					     (  ! numberDrawn ) && ( mShapeLocation[ 5 ] >= 0 ) )
					{
						loadExtraImage( squareID, numberIDs[ mShapeLocation[ 5 ] ] );
						numberDrawn = true;
					}
				}
			}
		}

		// Drag-only refreshes leave the status widgets and the full redraw to the caller.
		if ( ! drawDragOnly )
		{
			updateInGameIndicators( drawDragOnly );
			invalidate();
		}
	}

	/**
	 * Writes the records file: one version byte, six last-chosen-level bytes, then the six
	 * 400-byte score rows in difficulty order. Write failures are printed and otherwise ignored,
	 * so the caller gets no signal of them.
	 */
	public void SaveCurrentRecords( FileOutputStream stream ) 
	{
		try 
		{
			//	force the current level into the mLastChosenLevels, so we restore from here instead of puzzle#0 of each difficulty 
			if ( mCurrentDifficulty > 0 )
			{
				// The cast keeps the low byte, enough for the 112 puzzle indices offered per
				// difficulty.
				mLastChosenLevels[ mCurrentDifficulty - 1 ] = (byte)mCurrentPuzzle;
			}

			//	write the save-game file
			stream.write( SAVE_VERSION_NUMBER_RECORDS );

			stream.write( mLastChosenLevels );

			stream.write( mBestScores[ 0 ] );
			stream.write( mBestScores[ 1 ] );
			stream.write( mBestScores[ 2 ] );
			stream.write( mBestScores[ 3 ] );
			stream.write( mBestScores[ 4 ] );
			stream.write( mBestScores[ 5 ] );
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the file SaveCurrentRecords writes into mLastChosenLevels and mBestScores in place, so
	 * both must already be allocated by initView or temporaryInit. Returns false for a newer
	 * version, a short final row or an I/O error; rows read before the failure keep their new
	 * values.
	 */
	public boolean RestoreCurrentRecords( FileInputStream stream ) 
	{
		try 
		{
			//	read the save-game file
			byte [] versionNumber = new byte[1];
			stream.read( versionNumber );
			// An empty file leaves versionNumber[0] at 0, which passes this check and is then
			// handled by the version 1 path, where the first short read returns false.
			if ( versionNumber[0] > SAVE_VERSION_NUMBER_RECORDS )
				return false;

			stream.read( mLastChosenLevels );
			
			// Version 2 stores full 400-byte rows, one per difficulty.
			if ( versionNumber[0] > 1 ) 
			{
				stream.read( mBestScores[ 0 ] );
				stream.read( mBestScores[ 1 ] );
				stream.read( mBestScores[ 2 ] );
				stream.read( mBestScores[ 3 ] );
				stream.read( mBestScores[ 4 ] );
				// A short file ends before the last row, so its read comes up short.
				if ( stream.read( mBestScores[ 5 ] ) < mBestScores[ 5 ].length )
					return false;
			}
			else 
			{
				//	load the v1 records
				byte [] scoreData = new byte[ 200 ];
				// Version 1 stored 200 bytes per difficulty, copied into the first 200 bytes of
				// each row; the rest of each row keeps its earlier values.
				for (int m=0; m<6; m++)
				{
					if ( stream.read( scoreData ) < scoreData.length )
						return false;
					for (int n=0; n<200; n++)
					{
						mBestScores[ m ][ n ] = scoreData[ n ];
					}
				}
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Writes the in-progress game: version byte, difficulty and puzzle as 4-byte big-endian ints,
	 * the hint byte, the move count, then the whole mMoveHistory buffer when any moves exist. The
	 * buffer goes out at full length, so RestoreSavedGame reads it with one fixed-size read and
	 * uses only the first count pairs. Returns false for demo boards (difficulty 0), a negative
	 * puzzle or a write failure.
	 */
	public boolean SaveCurrentGame( FileOutputStream stream ) 
	{
		//	only save if we have an in-play level
		if ( mCurrentDifficulty <= 0 )
			return false;
		
		if ( mCurrentPuzzle < 0 )
			return false;

		try 
		{
			stream.write( SAVE_VERSION_NUMBER_GAME );
			
			stream.write( intToByteArray( mCurrentDifficulty ) );
			stream.write( intToByteArray( mCurrentPuzzle ) );
			stream.write( mHintUsedThisGame );

			int moveHistoryCount = eng_getCurrentMovesInHistory();
			stream.write( intToByteArray( moveHistoryCount ) );
			for( int m = 0; m < moveHistoryCount ; m++ )
			{
				mMoveData = eng_getMoveDataFromHistory( m );
				// Each move becomes two bytes; direction deltas such as -13 fit in a signed byte.
				mMoveHistory[ ( m * 2 ) + 0 ] = (byte)mMoveData[ 0 ];
				mMoveHistory[ ( m * 2 ) + 1 ] = (byte)mMoveData[ 1 ];
			}
			if ( eng_getCurrentMovesInHistory() > 0 )
			{
				stream.write( mMoveHistory );
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Reads the game file, rebuilds the puzzle with SetUpNewGame and replays the stored moves
	 * through the engine, then refreshes the indicators and piece list. Returns false for a newer
	 * version, a non-positive difficulty, a negative puzzle or an I/O error; fields already read
	 * by then keep their new values.
	 */
	public boolean RestoreSavedGame( FileInputStream stream ) 
	{
		try 
		{
			byte [] byteBuffer = new byte[4];
			byte [] hintData = new byte [1];
			byte [] versionNumber = new byte[1];
			stream.read( versionNumber );
			if ( versionNumber[0] > SAVE_VERSION_NUMBER_GAME )
				return false;

			stream.read( byteBuffer );
			mCurrentDifficulty = byteArrayToInt( byteBuffer );
			stream.read( byteBuffer );
			mCurrentPuzzle = byteArrayToInt( byteBuffer );

			if ( mCurrentDifficulty <= 0 )
				return false;

			if ( mCurrentPuzzle < 0 )
				return false;

			// Version 1 files have no hint byte, so hintData stays 0 for them.
			if ( versionNumber[0] != 1 ) 
			{
				if ( versionNumber[0] == 2 )
					stream.read( hintData );
			}

			stream.read( byteBuffer );
			int moveHistoryCount = byteArrayToInt( byteBuffer );
			if( moveHistoryCount > 0 )
			{
				// The save wrote the full buffer, so one read of mMoveHistory's length gets all
				// stored pairs.
				stream.read( mMoveHistory );
			}
			
			// Must come before the hint byte is applied, because SetUpNewGame resets
			// mHintUsedThisGame to 0.
			SetUpNewGame( mCurrentDifficulty, mCurrentPuzzle, false );

			mHintUsedThisGame = hintData[ 0 ];
			
			//	replay the saved moves
			for ( int idx = 0 ; idx < moveHistoryCount ; ++idx )
			{
				// Moves replay through eng_playUserMove directly, with no animation and no history
				// collapse.
				mMoveData[ 0 ] = mMoveHistory[ ( idx * 2 ) + 0 ];
				mMoveData[ 1 ] = mMoveHistory[ ( idx * 2 ) + 1 ];
				eng_playUserMove( mMoveData );
			}
			
			updateInGameIndicators( false );
			mPieceSelected = false;
			BuildPieceList( true );
			
			return true;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Allocates fresh record rows (6 by 400 bytes) and marks every level uncompleted with 9999 and
	 * no hint; mLastChosenLevels is left as it is.
	 */
	public void resetStats() 
	{
		int[] dimArray = { 6, MAX_LEVELS_PER_DIFFICULTY * 2 };	//	6 difficulties, 2 bytes each
		mBestScores = (byte[][]) Array.newInstance( Byte.TYPE, dimArray );
		for ( int diff = 0 ; diff < mBestScores.length ; ++diff )
		{
			for ( int level = 0 ; level < MAX_LEVELS_PER_DIFFICULTY ; ++level )
			{
				setBestScore( 9999, diff + 1, level, 0 );
			}
		}
	}

	/**
	 * Same as resetStats, but also allocates mLastChosenLevels with every difficulty back at
	 * puzzle 0.
	 */
	public void temporaryInit() 
	{
		int[] dimArray = { 6, MAX_LEVELS_PER_DIFFICULTY * 2 };	//	6 difficulties, 2 bytes each
		mBestScores = (byte[][]) Array.newInstance( Byte.TYPE, dimArray );
		mLastChosenLevels = new byte[ 6 ];
		for ( int diff = 0 ; diff < mBestScores.length ; ++diff )
		{
			for ( int level = 0 ; level < MAX_LEVELS_PER_DIFFICULTY ; ++level )
			{
				setBestScore( 9999, diff + 1, level, 0 );
			}
			mLastChosenLevels[ diff ] = 0;
		}
	}

	
	/**
	 * Rebuilds the stored value from its two bytes as setBestScore wrote them and reports whether
	 * it carries the hint offset.
	 */
	public boolean getUsedHintFromBestScore( int difficulty, int levelIndex )
	{
		int intData = 0;
		byte data1 = mBestScores[ difficulty - 1 ][ ( levelIndex * 2 ) + 0 ];
		byte data2 = mBestScores[ difficulty - 1 ][ ( levelIndex * 2 ) + 1 ];
		intData = intData + intToPseudoUnsignedByte( data1 ) + ( data2 << 8 );
		
		if ( intData > ADD_ON_FOR_HINT_LEVEL )
			return true;
		
		return false;
	}

	
	/**
	 * Returns the stored move count with any hint offset removed, so a stored 10012 reads as 12;
	 * an uncompleted level returns 9999.
	 */
	public int getBestScore( int difficulty, int levelIndex )
	{
		int intData = 0;
		byte data1 = mBestScores[ difficulty - 1 ][ ( levelIndex * 2 ) + 0 ];
		byte data2 = mBestScores[ difficulty - 1 ][ ( levelIndex * 2 ) + 1 ];
		intData = intData + intToPseudoUnsignedByte( data1 ) + ( data2 << 8 );

		if ( intData > ADD_ON_FOR_HINT_LEVEL )
		{
			intData -= ADD_ON_FOR_HINT_LEVEL;
		}
		return intData;
	}

	/**
	 * Stores bestScore, plus ADD_ON_FOR_HINT_LEVEL when a hint was accepted, as low byte then high
	 * byte. Example: 9999 is 0x270F, stored as 0x0F then 0x27; 12 moves with a hint become 10012
	 * (0x271C), stored as 0x1C then 0x27. Difficulty is one-based and selects row difficulty - 1.
	 */
	public void setBestScore( int bestScore, int difficulty, int levelIndex, int wasHintAccepted )
	{
		if ( wasHintAccepted > 0 )
		{
			bestScore += ADD_ON_FOR_HINT_LEVEL;
		}
		byte data1 = (byte)( bestScore & 0xff );
		byte data2 = (byte)( ( bestScore >> 8 ) & 0xff );

		mBestScores[ difficulty - 1 ][ ( levelIndex * 2 ) + 0 ] = data1;
		mBestScores[ difficulty - 1 ][ ( levelIndex * 2 ) + 1 ] = data2;
	}
	
	/**
	 * Starts puzzle boardNum of the given difficulty in the engine, rebuilds the grid to the
	 * engine's board size, selects the first movable piece and redraws. It resets the hint flag,
	 * the solution flag, the view lock and the hidden main piece, so callers that need any of
	 * those set must do so afterwards. isRulesGame, like demo mode, is forwarded to
	 * eng_initNewGame.
	 */
	public void SetUpNewGame( int difficulty, int boardNum, boolean isRulesGame )
	{
		mCurrentDifficulty = difficulty;
		mCurrentPuzzle = boardNum;
		mHintUsedThisGame = 0;

		mHideMainPiece = false;

		// The engine counts levels from 1, the view from 0.
		eng_initNewGame( mCurrentDifficulty, mCurrentPuzzle + 1, mDemoMode || isRulesGame );
		
		int boardSizeX;
		int boardSizeY;

		boardSizeX = eng_getMaxX();
		boardSizeY = eng_getMaxY();

		// Arrays are indexed [row][column]; the IDs below number squares row-major, matching
		// refreshBoardState.
		basicBoardDef = new byte[boardSizeY][boardSizeX];
		basicBoardIDs = new short[boardSizeY][boardSizeX];		//	blockID of each board location	
		basicBoardEstateX = new short[boardSizeY][boardSizeX];
		basicBoardEstateY = new short[boardSizeY][boardSizeX];

		//	store an increasing blockID in each position
		for ( int m = 0; m < boardSizeX; ++m )
		{
			for ( int n = 0; n < boardSizeY; ++n )
			{
				basicBoardIDs[ n ][ m ] = (short)( m + ( n * boardSizeX ) );
				basicBoardEstateX[ n ][ m ] = 10;
				basicBoardEstateY[ n ][ m ] = 10;
			}
		}

		// The grid must be defined before refreshGridPositions sizes it and before
		// refreshBoardState loads images into its squares.
		clearAllBitmaps();
		defineGrid( basicBoardIDs, basicBoardEstateX, basicBoardEstateY );
		refreshGridPositions( mControlWidth, mControlHeight );

		updateInGameIndicators( false );
		mPieceSelected = false;
		
		BuildPieceList( true );
		mViewLocked = false;
		mShowingSolution = 0;

		//	set view as focusable
		if ( ! mDemoMode )
			setFocusable( true );
		
		refreshBoardState( false );
		invalidate();
	}

	/**
	 * Advances to the next demo board, wrapping to 0 after the last levelsDemo entry, and starts
	 * its automatic playback. Difficulty 0 keeps demo boards out of both save files.
	 */
	public void SetUpNextDemoLevel()
	{
		mCurrentDifficulty = 0;
		++mCurrentPuzzle;
		if ( mCurrentPuzzle >= levelsDemo.length )
			mCurrentPuzzle = 0;

		SetUpNewGame( mCurrentDifficulty, mCurrentPuzzle, true );
		startDemoMode();
	}
	
	////
	//	scroll through the various highlighted pieces in the board
	int [] m_blockIDList_Vert = new int[100];
	/**
	 * Moves the highlight by shiftAmount (1 or -1) through the left-to-right list. A highlight not
	 * in the list counts as index 0; stepping past either end returns false and leaves the
	 * highlight unchanged, so with 3 pieces and the highlight at index 2 a shift of 1 gives 3 and
	 * fails.
	 */
	public boolean ShiftSelection_Horiz( int shiftAmount )
	{
		int currentIndex = 0;
		for ( int m = 0 ; m < m_blockIDList_Count ; ++m )
		{
			if ( mHighlightedID == m_blockIDList_Horiz[ m ] )
			{
				currentIndex = m;
				break;
			}
		}

		currentIndex += shiftAmount;
		if ( currentIndex == -1 )
		{
			return false;
		}
		if ( currentIndex == m_blockIDList_Count )
		{
			return false;
		}
		mHighlightedID = (short) m_blockIDList_Horiz[ currentIndex ];

		return true;
	}
	
	/**
	 * Same as ShiftSelection_Horiz over the top-to-bottom list m_blockIDList_Vert; both lists
	 * share m_blockIDList_Count.
	 */
	public boolean ShiftSelection_Vert( int shiftAmount )
	{
		int currentIndex = 0;
		for ( int m = 0 ; m < m_blockIDList_Count ; ++m )
		{
			if ( mHighlightedID == m_blockIDList_Vert[ m ] )
			{
				currentIndex = m;
				break;
			}
		}

		currentIndex += shiftAmount;
		if ( currentIndex == -1 )
		{
			return false;
		}
		if ( currentIndex == m_blockIDList_Count )
		{
			return false;
		}

		mHighlightedID = (short) m_blockIDList_Vert[ currentIndex ];
		
		return true;
	}
	
	/**
	 * Overlay images for piece numbers 0 to 9, indexed by shape record entry [5].
	 */
	private static final int[] numberIDs = { 
				R.drawable.number_overlay_00,
				R.drawable.number_overlay_01,
				R.drawable.number_overlay_02,
				R.drawable.number_overlay_03,
				R.drawable.number_overlay_04,
				R.drawable.number_overlay_05,
				R.drawable.number_overlay_06,
				R.drawable.number_overlay_07,
				R.drawable.number_overlay_08,
				R.drawable.number_overlay_09,
	};
	
	
	/**
	 * Collects each block ID that has at least one legal move, then orders the IDs twice by the
	 * average position of their cells: m_blockIDList_Horiz by column then row, m_blockIDList_Vert
	 * by row then column. With _clearList the first horizontal entry is highlighted; when no piece
	 * can move that entry is -1.
	 */
	public void BuildPieceList( boolean _clearList )
	{
		int maxMoves = eng_generateLegalMoves();

		// All 100 slots are reset because the duplicate check below stops at the first -1.
		for ( int m = 0 ; m < 100 ; ++m )
		{
			m_blockIDList_Horiz[ m ] = -1;
			m_blockIDList_Vert[ m ] = -1;
			m_averagePieceCount[ m ] = 0;	//	we will store the average of each piece, needed to reconstruct the list
			m_averagePiecePositionsX[ m ] = 0;	//	we will store the average of each piece, needed to reconstruct the list
			m_averagePiecePositionsY[ m ] = 0;
		}
		m_blockIDList_Count = 0;

		for ( int m = 0 ; m < maxMoves ; ++m )
		{
			// mMoveData[0] is the block ID; the same block appears once per legal direction, so
			// repeats are skipped.
			mMoveData = eng_getMoveData( m );

			//	check if "mMoveData[0]" is in our list of blockIDs
			//	if it isn't, then add it
			boolean insert = true;
			for ( int c = 0 ; c < 100 ; ++c ) 
			{
				if ( m_blockIDList_Horiz[ c ] == -1 )
				{
					break;
				}
				
				if ( m_blockIDList_Horiz[ c ] == mMoveData[ 0 ] )
				{
					insert = false;
					break;
				}
			}

			if ( insert )
			{
				//	get piece
				int shapes = eng_getNumShapes();
				for ( int idx = 0 ; idx < shapes ; ++idx )
				{
					mShapeLocation = eng_getShape( (idx+1) );
					if ( mShapeLocation[ 0 ] != mMoveData[ 0 ] )
						continue;

					for ( int p = 0 ; p < 25 ; ++p )
					{
						if ( KShapeList[ mShapeLocation[ 1 ] ][ p ] != 0x25 )	//	0x25 == empty cell
						{
							int column = p % 5;
							int row = p / 5;

							// Keys weight the main axis by 1000 and the cross axis by 100 so
							// averaging keeps the main axis dominant; a single cell at column 2,
							// row 3 adds 2000 to X and 3000 to Y.
							m_averagePiecePositionsX[ m_blockIDList_Count ] += ( mShapeLocation[ 3 ] + column ) * 1000 + row * 100 ;
							m_averagePiecePositionsY[ m_blockIDList_Count ] += ( mShapeLocation[ 4 ] + row ) * 1000 + column * 100 ;
							++m_averagePieceCount[ m_blockIDList_Count ];
						}
					}
				}


				m_blockIDList_Horiz[ m_blockIDList_Count ] = mMoveData[ 0 ];
				m_blockIDList_Vert[ m_blockIDList_Count ] = mMoveData[ 0 ];
				++m_blockIDList_Count;
			}
		}

		//	get average position for each unique block that can be moved
		for ( int m = 0 ; m < m_blockIDList_Count ; ++m )
		{
			m_averagePiecePositionsX[ m ] /= m_averagePieceCount[ m ];
			m_averagePiecePositionsY[ m ] /= m_averagePieceCount[ m ];
			// Adds the other key divided by 1000 as a tie-breaker; continuing the example, X
			// becomes 2000 + 3 = 2003 and Y becomes 3000 + 2003 / 1000 = 3002, since Y uses the
			// already adjusted X.
			m_averagePiecePositionsX[ m ] += m_averagePiecePositionsY[ m ] / 1000;
			m_averagePiecePositionsY[ m ] += m_averagePiecePositionsX[ m ] / 1000;
		}

		//	sort the array into the right order
		//	bubble-sort
		
		boolean finished = false;
		// Each pass swaps adjacent out-of-order entries and repeats until a pass makes no swap;
		// the key array is swapped along with the ID list so they stay aligned.
		while ( ! finished ) 
		{
			finished = true;			
			for ( int m = 0 ; m < m_blockIDList_Count-1 ; ++m )
			{
				if ( m_averagePiecePositionsX[ m ] > m_averagePiecePositionsX[ m + 1 ] )
				{
					int temp = m_blockIDList_Horiz[ m ];
					m_blockIDList_Horiz[ m ] = m_blockIDList_Horiz[ m + 1 ];
					m_blockIDList_Horiz[ m + 1 ] = temp;

					temp = m_averagePiecePositionsX[ m ];
					m_averagePiecePositionsX[ m ] = m_averagePiecePositionsX[ m + 1 ];
					m_averagePiecePositionsX[ m + 1 ] = temp;

					finished = false;
				}
			}
		}

		// The vertical sort works on its own list and key array, neither of which the horizontal
		// sort touched.
		finished = false;
		while ( ! finished ) 
		{
			finished = true;			
			for ( int m = 0 ; m < m_blockIDList_Count-1 ; ++m )
			{
				if ( m_averagePiecePositionsY[ m ] > m_averagePiecePositionsY[ m + 1 ] )
				{
					int temp = m_blockIDList_Vert[ m ];
					m_blockIDList_Vert[ m ] = m_blockIDList_Vert[ m + 1 ];
					m_blockIDList_Vert[ m + 1 ] = temp;

					temp = m_averagePiecePositionsY[ m ];
					m_averagePiecePositionsY[ m ] = m_averagePiecePositionsY[ m + 1 ];
					m_averagePiecePositionsY[ m + 1 ] = temp;

					finished = false;
				}
			}
		}

		//	highlight the first item in the list
		if ( _clearList )
		{
			// Without _clearList the current highlight is kept, which gameSpecificMakeMove relies
			// on after a move.
			mHighlightedID = (short)m_blockIDList_Horiz[ 0 ];
		}
		
	}
	
	/**
	 * Per-piece cell counts and sort keys, indexed like the two block lists before sorting; their
	 * 100 entries match the list size.
	 */
	int [] m_averagePieceCount = new int[ 100 ];
	int [] m_averagePiecePositionsX = new int[ 100 ];
	int [] m_averagePiecePositionsY = new int[ 100 ];
	
	/**
	 * Draws every floater except the main piece at alpha 128 and stops all cell animation, then
	 * redraws.
	 */
	public void fadeOtherBlocksAtEndOfGame()
	{
		//	iterate through the grid, fading out all blocks EXCEPT for the actual "main" (the final solution block)
		for ( int m = 0; m < gridDefinition.length; ++m )
		{
			for ( int n = 0; n < gridDefinition[ m ].length; ++n )
			{
				gridDefinition[ m ][ n ].beingAnimated = false;
				if ( gridDefinition[ m ][ n ].floaterTypeID != 1 )		//	1 = main/goal piece
				{
					gridDefinition[ m ][ n ].floaterAlpha = 128;
				}
			}
		}

		invalidate();
	}

	/**
	 * Animates only the main piece off the board: upward by half the view height when it reaches
	 * below the second row in portrait, otherwise right by half the view width. The animation type
	 * lets gameSpecificGetNextAnimation report completion and hide the piece afterwards.
	 */
	public void startEndOfLevelAnim()
	{
		//	animate only the main piece, and find the lowest row it covers
		int mainPieceRow = 0;
		for ( int m = 0; m < gridDefinition.length; ++m )
		{
			for ( int n = 0; n < gridDefinition[ m ].length; ++n )
			{
				gridDefinition[ m ][ n ].beingAnimated = false;
				if ( gridDefinition[ m ][ n ].floaterTypeID == 1 )
				{
					// m is the grid row, so mainPieceRow ends as the lowest row the piece covers.
					if ( m > mainPieceRow )
						mainPieceRow = m;
					gridDefinition[ m ][ n ].beingAnimated = true;
				}
			}
		}

		m_animateMoveType = ANIMATION_TYPE_ENDLEVEL_FADE;
		int animX;
		int animY;
		if ( ( mainPieceRow > 1 ) && ( ! mLandscapeMode ) )
		{
			animX = 0;
			animY = -mControlHeight / 2;
		}
		else
		{
			animX = mControlWidth / 2;
			animY = 0;
		}
		setupAnimation( 0, 0, animX, animY, 50, 5 );
	}
	
	/**
	 * Prepares one step of solution playback and returns false when nothing is left. A step is
	 * either a one-off pause with zero distance and destination 0, or the next stored move, read
	 * at the engine's current history position and animated one square; gameSpecificMakeMove
	 * advances the engine and decrements m_solutionModeMovesLeft for it.
	 */
	public boolean setupNextSolutionMove()
	{
		if ( m_solutionModeMovesLeft > 0 )
		{
			int currentHistoryCount = eng_getCurrentMovesInHistory();
			mMoveData = eng_getMoveDataFromHistory( currentHistoryCount );
			mHighlightedID = (short) mMoveData[ 0 ];

			m_animateMoveType = ANIMATION_TYPE_HINT;
			setBeingAnimated_FloatType( mHighlightedID );

			// The first pause only happens before any move has played.
			if ( ( ! m_solutionModeFirstPauseDone ) && ( m_solutionModeMovesTotal == m_solutionModeMovesLeft ) )
			{
				m_animateMoveDestination = 0;
				setupAnimation( 0, 0, 0, 0, 30, 20 );		//	pause before starting
				m_solutionModeFirstPauseDone = true;

				return true;
			}
			// The second pause falls between the quick moves and the rest; with 10 moves and
			// MovesFast 4 it comes when 6 remain.
			if ( ( ! m_solutionModeSecondPauseDone ) && ( m_solutionModeMovesTotal - m_solutionModeMovesFast == m_solutionModeMovesLeft ) )
			{
				m_animateMoveDestination = 0;
				setupAnimation( 0, 0, 0, 0, 30, 20 );		//	pause after the fast moves
				m_solutionModeSecondPauseDone = true;

				return true;
			}

			int animX;
			int animY;
			
			m_animateMoveDestination = mMoveData[1];
			
			GridSquareBase tempSourceSquare = getSquareOfFloaterID( mHighlightedID );
			if ( tempSourceSquare == null )
			{
				clearAllDraggingAndAnimation();
				return false;
			}
			
			// Board deltas become screen offsets: -1 left, 1 right, KStepY down, -KStepY up; any
			// other value ends playback.
			if ( m_animateMoveDestination == -1 )
			{
				animX = -tempSourceSquare.sizeX;
				animY = 0;
			}
			else if ( m_animateMoveDestination == 1 )
			{
				animX = tempSourceSquare.sizeX;
				animY = 0;
			}
			else if ( m_animateMoveDestination == KStepY )
			{
				animX = 0;
				animY = tempSourceSquare.sizeY;
			}
			else if ( m_animateMoveDestination == -KStepY )
			{
				animX = 0;
				animY = -tempSourceSquare.sizeY;
			}
			else
			{
				//	something is wrong - just finish the solution mode
				clearAllDraggingAndAnimation();
				return false;
			}

			// The rotated layout maps (x, y) to (-y, -x): a step of 1, shown as right, becomes up,
			// matching the rotated key mapping in onKeyDown.
			if ( mRotate90Degrees )
			{
				int tempSwapX = -animX;
				int tempSwapY = -animY;
				animX = tempSwapY;
				animY = tempSwapX;
			}

			// Moves before history index MovesFast use the shorter duration 7, the rest 15.
			setupAnimation( 0, 0, animX, animY, currentHistoryCount < m_solutionModeMovesFast ? 7 : 15, 20 );
			return true;
		}
		else
		{
			// After the last move the piece that moved last holds still once more before playback
			// reports done.
			if ( ! m_solutionModeEndPauseDone )
			{
				mMoveData = eng_getMoveDataFromHistory( eng_getCurrentMovesInHistory() - 1 );
				mHighlightedID = (short) mMoveData[ 0 ];

				m_animateMoveType = ANIMATION_TYPE_HINT;
				setBeingAnimated_FloatType( mHighlightedID );

				m_animateMoveDestination = 0;
				setupAnimation( 0, 0, 0, 0, 30, 40 );		//	pause before finishing
				m_solutionModeEndPauseDone = true;

				return true;
			}

			//	no more blocks left
			return false;
		}
	}
	
	/**
	 * Starts automatic playback of the engine's whole stored history for demo boards, with every
	 * pause switched off and no quick moves. If the first step cannot be set up the view returns
	 * to gameplay mode.
	 */
	public void startDemoMode()
	{
		if ( mDemoMode )
		{
			m_solutionModeMovesTotal = eng_getTotalMovesInHistory();
			m_solutionModeMovesFast = 0;
			m_solutionModeMovesLeft = m_solutionModeMovesTotal;
			m_solutionModeFirstPauseDone = true;
			m_solutionModeSecondPauseDone = true;
			m_solutionModeEndPauseDone = true;
			viewAccessMode = MODE_ANIMATING;

			refreshBoardState( false );

			if ( ! setupNextSolutionMove() )
			{
				viewAccessMode = MODE_GAMEPLAY;
			}
		}
	}
	
	/**
	 * From gameplay mode only, starts either a full solution replay or a hint. With the solution
	 * unlocked and the puzzle not just finished, the board is reset and the whole solution replays
	 * with start and end pauses; otherwise the engine prepares a hint, quick moves run first, then
	 * a pause, then the rest. Either way the puzzle is marked as hinted, and if no step can start
	 * the view goes back to gameplay.
	 */
	public void startSolutionMode( boolean _puzzleFinished )
	{
		if ( viewAccessMode == MODE_GAMEPLAY )
		{
			if ( ( getIsSolutionUnlocked() ) && ( _puzzleFinished == false ) )
			{
				int originalMovesInHistory = eng_getCurrentMovesInHistory();
			
				// Both branches prepare the engine the same way; the flag only selects
				// mShowingSolution 2 so callers can tell the replay began from a finished puzzle.
				boolean originalGameCompletedWorkingBackwardsFromEndgame = false;
				if ( ! isGameOver() )
				{
					eng_prepareSolutionMode();
				}
				else
				{
					//	currently on the end of the puzzle, unwind from here instead
					originalGameCompletedWorkingBackwardsFromEndgame = true;
					// keeps the finished game for revertAfterSolutionMode
					eng_prepareSolutionMode();
				}
				
				//	reset the board
				SetUpNewGame( mCurrentDifficulty, mCurrentPuzzle, true );
				// Set after SetUpNewGame, which clears it.
				mHintUsedThisGame = 1;

				mShowingSolution = 1;
				if ( originalGameCompletedWorkingBackwardsFromEndgame )
				{
					mShowingSolution = 2;
				}

				m_solutionModeMovesTotal = eng_getTotalMovesInHistory();
				m_solutionModeMovesFast = 0;
				m_solutionModeMovesLeft = m_solutionModeMovesTotal;
				m_solutionModeFirstPauseDone = false;
				m_solutionModeSecondPauseDone = true;
				m_solutionModeEndPauseDone = false;


				// With no moves played there is nothing to pause after, so the opening pause is
				// skipped.
				if ( originalMovesInHistory == 0 )
				{
					m_solutionModeFirstPauseDone = true;
				}
				viewAccessMode = MODE_ANIMATING;

				refreshBoardState( false );

				if ( setupNextSolutionMove() )
				{
					return;
				}
				
			}
			else
			{
				mHintUsedThisGame = 1;
				
				int originalMovesInHistory = eng_getCurrentMovesInHistory();
				int fastHintCount = eng_prepareSolutionMode();

				mShowingSolution = 0;
				m_solutionModeMovesTotal = eng_getTotalMovesInHistory();
				// eng_prepareSolutionMode returns a move count; stored moves with history index
				// below total minus that count run quickly, so 12 total and 5 returned makes
				// indices 0 to 6 quick.
				m_solutionModeMovesFast = m_solutionModeMovesTotal - fastHintCount;
				m_solutionModeMovesLeft = m_solutionModeMovesTotal;
				m_solutionModeFirstPauseDone = false;
				m_solutionModeSecondPauseDone = false;
				m_solutionModeEndPauseDone = true;


				if ( originalMovesInHistory == 0 )
				{
					m_solutionModeFirstPauseDone = true;
				}
				if ( m_solutionModeMovesFast == 0 )
				{
					m_solutionModeSecondPauseDone = true;
				}

				viewAccessMode = MODE_ANIMATING;

				refreshBoardState( false );

				if ( setupNextSolutionMove() )
				{
					return;
				}

			}

			// Reached only when no playback step started, so normal input resumes.
			viewAccessMode = MODE_GAMEPLAY;
		}
	}

	/**
	 * Ends a full solution replay by asking the engine to restore the game state it saved, then
	 * redraws and rebuilds the piece list.
	 */
	public void revertAfterSolutionMode()
	{
		mShowingSolution = 0;

		//	restore the original saved game state
		eng_restoreSavedGameStates();
		refreshBoardState( false );
		BuildPieceList( true );
	}
	
	/**
	 * In gameplay mode only, calls eng_prepareSolutionMode and rebuilds the board images and piece
	 * list from whatever state the engine is then in.
	 */
	public void rewindToStart()
	{
		if ( viewAccessMode == MODE_GAMEPLAY )
		{
			eng_prepareSolutionMode();
			refreshBoardState( false );
			BuildPieceList( true );
		}
	}
	
	/**
	 * Undoes one engine move in gameplay mode and returns true; while animating it changes nothing
	 * and returns false.
	 */
	public boolean rewindMove()
	{
		if ( viewAccessMode == MODE_GAMEPLAY )
		{
			eng_rewindSingleMove();
			refreshBoardState( false );
			BuildPieceList( true );
			return true;
		}
		
		return false;
	}

	/**
	 * Checks the board after hint playback. On a solution, a hint run (mShowingSolution 0) records
	 * the move count with the hint marker if it beats the stored best, and the activity is told
	 * the puzzle is complete; otherwise the piece list is rebuilt.
	 */
	public void testAfterHintAccepted()
	{
		if ( eng_testGameState() == TEST_SOLUTIONFOUND )
		{
			if ( mShowingSolution == 0 )
			{
				mLastWonCup = 0;
				mLastAchievement = 0;
				mLastPuzzleWasPerfect = false;
				if ( eng_getUniqueMovesInHistory() < getBestScore( mCurrentDifficulty, mCurrentPuzzle ) )
				{
					// The milestone must be checked before setBestScore, since it only counts a
					// level whose record still reads 9999; getCupType comes after because it reads
					// the new record.
					mLastAchievement = getAchievementAfterPuzzleComplete( mCurrentDifficulty, mCurrentPuzzle );
					setBestScore( (short)eng_getUniqueMovesInHistory(), mCurrentDifficulty, mCurrentPuzzle, mHintUsedThisGame );
					mLastWonCup = getCupType( mCurrentDifficulty, mCurrentPuzzle, eng_getSolutionLength() );
					updateInGameIndicators( false );
					if ( mHintUsedThisGame == 0 )
					{
						mLastPuzzleWasPerfect = ( eng_getUniqueMovesInHistory() <= eng_getSolutionLength() );
					}
				}
			}
			mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PUZZLE_COMPLETE ) );
			return;
		}

		//	rebuild the piece lists but keep the current highlight
		short highlightedID = mHighlightedID;
		BuildPieceList( true );
		mHighlightedID = highlightedID;
	}

	/**
	 * Stops drags and animations, releases bitmaps and drops every pending message this view
	 * sends, including codes 0 to 3. mActivityHandler is null afterwards, so methods here that
	 * send messages throw until a handler is supplied again.
	 */
	@Override
	public void cleanUpGridBaseView()
	{
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();

		if ( mActivityHandler != null )
		{
			mActivityHandler.removeMessages( 0 );
			mActivityHandler.removeMessages( 1 );
			mActivityHandler.removeMessages( 2 );
			mActivityHandler.removeMessages( 3 );
			mActivityHandler.removeMessages( MESSAGE_SOLUTION_DONE );
			mActivityHandler.removeMessages( MESSAGE_MOVEIT_PUZZLE_COMPLETE );
			mActivityHandler.removeMessages( MESSAGE_MOVEIT_END_ANIM_COMPLETE );
			mActivityHandler.removeMessages( MESSAGE_MOVEIT_PIECE_SFX );
			mActivityHandler.removeMessages( MESSAGE_MOVEIT_NEXT_PUZZLE_ANIM_DONE );
			mActivityHandler.removeMessages( MESSAGE_MOVEIT_PREV_PUZZLE_ANIM_DONE );
			mActivityHandler.removeMessages( MESSAGE_MOVEIT_PUZZLE_CHANGE_ANIM_DONE );
			mActivityHandler.removeMessages( MESSAGE_MOVEIT_LIMIT_HIT );
			mActivityHandler.removeMessages( MESSAGE_MOVEIT_NEXT_PUZZLE );
			mActivityHandler.removeMessages( MESSAGE_MOVEIT_REWARD_SFX );
			mActivityHandler.removeMessages( MESSAGE_MOVEIT_PIECE_SFX_2 );
			mActivityHandler.removeMessages( MESSAGE_MOVEIT_PUZZLE_COMPLETE_SFX );
		}
		mActivityHandler = null;
	}

	@Override
	public int getMaxBitmaps()
	{
		return 100;
	}

	/**
	 * In touch mode highlights show only while a piece is selected; with a keyboard or trackball
	 * they show whenever the view has focus.
	 */
	@Override
	public boolean getRenderHighlights()
	{
		if ( ( isInTouchMode() ) && ( mPieceSelected ) )
			return true;

		return ( ! isInTouchMode() ) && ( mHasFocus );
	}

	@Override
	public boolean getRenderHighlightsOnAnim()
	{
		return true;
	}

	/**
	 * Portrait always uses the rotated board, and this method never turns rotation off; demo
	 * boards cannot take focus.
	 */
	@Override
	public void onSizeChangedSpecific( int width, int height )
	{
		//	portrait uses the rotated board
		if ( ! mLandscapeMode )
			mRotate90Degrees = true;

		if ( mDemoMode )
			setFocusable( false );
	}

	/**
	 * Only move animations need a board rebuild once they finish.
	 */
	@Override
	public void postAnimationRefreshBoardState( boolean drawDragOnly )
	{
		if ( m_animationType == ANIMATION_MOVE )
			refreshBoardState( drawDragOnly );
	}

	/**
	 * Chooses the piece to highlight from the direction focus came from: in landscape from
	 * FOCUS_UP the last vertical entry, from any direction but up or right the last (right-most)
	 * horizontal entry, otherwise the first horizontal entry. The lists must hold at least one
	 * piece, since the count minus one is used as an index.
	 */
	@Override
	protected void onFocusChanged( boolean gainFocus, int direction, Rect previouslyFocusedRect )
	{
		if ( ( mLandscapeMode ) && ( direction == View.FOCUS_UP ) )
			mHighlightedID = (short) m_blockIDList_Vert[ m_blockIDList_Count - 1 ];
		else if ( ( direction != View.FOCUS_UP ) && ( direction != View.FOCUS_RIGHT ) )
			mHighlightedID = (short) m_blockIDList_Horiz[ m_blockIDList_Count - 1 ];
		else
			mHighlightedID = (short) m_blockIDList_Horiz[ 0 ];

		mHasFocus = gainFocus;
		invalidate();
	}

	/**
	 * Sizes and places every square to fit the view with the board centred. In the rotated layout
	 * width and height are swapped first so fitting works in board terms, and positions are then
	 * mirrored into screen space with board rows running right to left and columns bottom to top.
	 */
	@Override
	public void refreshGridPositions( int width, int height )
	{
		// A view with no size yet has nothing to fit, so positions are left as they were.
		if ( ( width <= 0 ) || ( height <= 0 ) )
			return;

		if ( mRotate90Degrees )
		{
			int temp = height;
			height = width;
			width = temp;
		}

		clearAllBitmaps();

		int estateHeight = 0;
		for ( int m = 0 ; m < gridDefinition.length ; ++m )
		{
			estateHeight += gridDefinition[ m ][ 0 ].estateY;
		}
		int estateWidth = 0;
		for ( int n = 0 ; n < gridDefinition[ 0 ].length ; ++n )
		{
			estateWidth += gridDefinition[ 0 ][ n ].estateX;
		}

		//	leave room as if the board had at least 7 rows and columns
		int paddedHeight = estateHeight + ( 7 - gridDefinition.length ) * 5;
		int columns = gridDefinition[ 0 ].length;

		float scale = (float) width / ( estateWidth + 5 * ( 7 - columns ) );
		float scaleY = (float) height / paddedHeight;
		// The smaller scale wins so the board fits both ways; cells stay square because every
		// estate is 10.
		if ( scaleY < scale )
			scale = scaleY;

		for ( int m = 0 ; m < gridDefinition.length ; ++m )
		{
			for ( int n = 0 ; n < gridDefinition[ m ].length ; ++n )
			{
				gridDefinition[ m ][ n ].sizeX = (short) ( gridDefinition[ m ][ n ].estateX * scale );
				gridDefinition[ m ][ n ].sizeY = (short) ( gridDefinition[ m ][ n ].estateY * scale );
			}
		}

		mGridWidth = 0;
		mGridHeight = 0;
		for ( int m = 0 ; m < gridDefinition.length ; ++m )
		{
			mGridHeight += gridDefinition[ m ][ 0 ].sizeY;
		}
		for ( int n = 0 ; n < gridDefinition[ 0 ].length ; ++n )
		{
			mGridWidth += gridDefinition[ 0 ][ n ].sizeX;
		}

		// Offsets centre the grid within the width and height, swapped in the rotated layout.
		int offsetX = width / 2 - mGridWidth / 2;
		int offsetY = height / 2 - mGridHeight / 2;

		if ( mRotate90Degrees )
		{
			short rowPos = (short) offsetY;
			for ( int m = 0 ; m < gridDefinition.length ; ++m )
			{
				short columnPos = 0;
				for ( int n = 0 ; n < gridDefinition[ m ].length ; ++n )
				{
					// Row m sits rowPos in from the right edge of the screen and column n
					// columnPos up from the bottom, so a column step (delta 1) appears as a move
					// up, as onKeyDown expects.
					gridDefinition[ m ][ n ].posX = (short) ( height - rowPos - gridDefinition[ m ][ n ].sizeY );
					gridDefinition[ m ][ n ].posY = (short) ( width - columnPos - offsetX - gridDefinition[ m ][ n ].sizeX );
					columnPos += gridDefinition[ m ][ n ].sizeX;
				}
				rowPos += gridDefinition[ m ][ 0 ].sizeY;
			}
		}
		else
		{
			short rowPos = (short) offsetY;
			for ( int m = 0 ; m < gridDefinition.length ; ++m )
			{
				short columnPos = (short) offsetX;
				for ( int n = 0 ; n < gridDefinition[ m ].length ; ++n )
				{
					gridDefinition[ m ][ n ].posX = columnPos;
					gridDefinition[ m ][ n ].posY = rowPos;
					columnPos += gridDefinition[ m ][ n ].sizeX;
				}
				rowPos += gridDefinition[ m ][ 0 ].sizeY;
			}
		}

		postRefreshGridPositionsSpecific( width, height );
	}

	/**
	 * True for any test result other than TEST_CONTINUES, so hitting the move limit also counts as
	 * over.
	 */
	@Override
	public boolean isGameOver()
	{
		int stage = eng_testGameState();
		if (stage != TEST_CONTINUES)
		{
			return true;
		}
		return false;
	}

	/**
	 * Interruptible only during normal play outside demo mode.
	 */
	public boolean IsGameInterruptibleNow()
	{
		if (viewAccessMode == MODE_GAMEPLAY)
		{
			if (!mDemoMode)
				return true;
		}
		return false;
	}
	
	/**
	 * Savable only in normal play, outside demo mode, while the puzzle is unfinished.
	 */
	public boolean IsGameSavableNow()
	{
		if (viewAccessMode == MODE_GAMEPLAY)
		{
			if (!mDemoMode)
			{
				if (isGameOver() == false)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A finished or limit-hit puzzle leaves nothing to resume.
	 */
	public boolean existingSaveShouldBeDeleted()
	{
		if ( isGameOver() )
			return true;
		
		return false;
	}
	
	/**
	 * Asks the engine whether the highlighted piece may move by target, a direction delta. It
	 * refuses when the history is full or nothing is highlighted, and it overwrites mMoveData, so
	 * callers must not rely on that array across this call.
	 */
	public boolean IsMoveLegal( int target )
	{
		if ( eng_getCurrentMovesInHistory() >= eng_getMaxMovesInHistory() )
			return false;
	
		if ( mHighlightedID >= 0 )
		{
			mMoveData[ 0 ] = (int) mHighlightedID;	
			mMoveData[ 1 ] = target;
			boolean isLegal = eng_isMoveLegal( mMoveData );
			if (isLegal)
				return true;
		}
		return false;
	}
	
	/**
	 * The full solution is offered once the puzzle has any recorded completion.
	 */
	public boolean getIsSolutionUnlocked()
	{
		if ( getBestScore( mCurrentDifficulty, mCurrentPuzzle ) < 9999 )
			return true;
		
		return false;
	}

	/**
	 * Handles keys only on key-down in normal play of a live, non-demo puzzle; every other key
	 * event is consumed without action. Back undoes a move, number keys pick and move pieces by
	 * their overlay number, arrow keys move the selected piece or walk the highlight through the
	 * sorted lists, and centre toggles selection.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if ( viewAccessMode != MODE_GAMEPLAY )
			return true;

		if ( mDemoMode )
			return true;

		if ( isGameOver() )
			return true;

		if ( event.getAction() != KeyEvent.ACTION_DOWN )
			return true;

		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			rewindMove();
			return true;
		}

		GridSquareBase floaterSquare = getSquareOfFloaterID( mHighlightedID );

		int right;
		int left;
		int up;
		int down;
		// In the rotated layout screen directions map to other board deltas: left is a row step
		// (KStepY) and up a column step (1).
		if ( mRotate90Degrees )
		{
			left = KStepY;
			right = -KStepY;
			down = -1;
			up = 1;
		}
		else
		{
			up = -KStepY;
			down = KStepY;
			left = -1;
			right = 1;
		}

		//	number keys select the piece showing that number
		int numberPressed = -1;
		if ( event.getAction() == KeyEvent.ACTION_DOWN )
		{
			if ( keyCode == KeyEvent.KEYCODE_0 )
				numberPressed = 0;
			if ( keyCode == KeyEvent.KEYCODE_1 )
				numberPressed = 1;
			if ( keyCode == KeyEvent.KEYCODE_2 )
				numberPressed = 2;
			if ( keyCode == KeyEvent.KEYCODE_3 )
				numberPressed = 3;
			if ( keyCode == KeyEvent.KEYCODE_4 )
				numberPressed = 4;
			if ( keyCode == KeyEvent.KEYCODE_5 )
				numberPressed = 5;
			if ( keyCode == KeyEvent.KEYCODE_6 )
				numberPressed = 6;
			if ( keyCode == KeyEvent.KEYCODE_7 )
				numberPressed = 7;
			if ( keyCode == KeyEvent.KEYCODE_8 )
				numberPressed = 8;
			if ( keyCode == KeyEvent.KEYCODE_9 )
				numberPressed = 9;

			// Falls back to the typed character when the digit arrives under another key code.
			if ( ( numberPressed == -1 ) && ( event.getUnicodeChar() >= '0' ) && ( event.getUnicodeChar() <= '9' ) )
				numberPressed = event.getUnicodeChar() - '0';
		}

		if ( numberPressed != -1 )
		{
			int shapes = eng_getNumShapes();
			for ( int idx = 0 ; idx < shapes ; ++idx )
			{
				mShapeLocation = eng_getShape( (idx+1) );
				if ( mShapeLocation[ 5 ] != numberPressed )
					continue;

				// Switching to another piece needs the engine to accept it through
				// eng_setExpectedMove; when it does, the block below moves it at once, and when it
				// does not, the piece is only highlighted and selected further down.
				if ( ( mHighlightedID != mShapeLocation[ 0 ] ) && ( eng_setExpectedMove( mShapeLocation[ 0 ], true ) == 1 ) )
				{
					mHighlightedID = (short) mShapeLocation[ 0 ];
					mPieceSelected = true;
					floaterSquare = getSquareOfFloaterID( mHighlightedID );
				}

				// Reached for the piece already highlighted or one just switched to:
				// eng_setExpectedMove is called with false and eng_getMoveData(-1) then supplies
				// the move to animate.
				if ( mHighlightedID == mShapeLocation[ 0 ] )
				{
					//	move the selected piece by its expected move
					clearAllDraggingAndAnimation();
					setBeingAnimated_FloatType( mHighlightedID );
					eng_setExpectedMove( mHighlightedID, false );
					mMoveData = eng_getMoveData( -1 );
					mPieceSelected = true;

					// The main piece (type 1) gets its own sound.
					if ( floaterSquare.floaterTypeID == 1 )
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PIECE_SFX_2 ) );
					else
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PIECE_SFX ) );

					m_animateMoveType = ANIMATION_TYPE_STANDARD;
					m_animateMoveDestination = mMoveData[ 1 ];

					int animX;
					int animY;
					// Screen offsets for each delta; any delta other than 1, -1 or KStepY is
					// treated as the remaining direction, -KStepY.
					if ( mRotate90Degrees )
					{
						if ( mMoveData[ 1 ] == 1 )
						{
							animX = 0;
							animY = -floaterSquare.sizeY;
						}
						else if ( mMoveData[ 1 ] == -1 )
						{
							animX = 0;
							animY = floaterSquare.sizeY;
						}
						else if ( mMoveData[ 1 ] == KStepY )
						{
							animX = -floaterSquare.sizeX;
							animY = 0;
						}
						else
						{
							animX = floaterSquare.sizeX;
							animY = 0;
						}
					}
					else
					{
						if ( mMoveData[ 1 ] == 1 )
						{
							animX = floaterSquare.sizeX;
							animY = 0;
						}
						else if ( mMoveData[ 1 ] == -1 )
						{
							animX = -floaterSquare.sizeX;
							animY = 0;
						}
						else if ( mMoveData[ 1 ] == KStepY )
						{
							animX = 0;
							animY = floaterSquare.sizeY;
						}
						else
						{
							animX = 0;
							animY = -floaterSquare.sizeY;
						}
					}
					// The animation itself carries no move; gameSpecificMakeMove reads
					// m_animateMoveDestination and m_animateMoveType set above.
					setupAnimation( 0, 0, animX, animY, 15, 20 );
					return true;
				}

				mHighlightedID = (short) mShapeLocation[ 0 ];
				mPieceSelected = true;
				invalidate();
				return true;
			}
		}

		// With a piece selected the arrow keys move it one square when the engine allows; an
		// illegal direction is still consumed.
		if ( mPieceSelected )
		{
			if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
			{
				if ( IsMoveLegal( left ) )
				{
					if ( floaterSquare.floaterTypeID == 1 )
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PIECE_SFX_2 ) );
					else
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PIECE_SFX ) );
					m_animateMoveType = ANIMATION_TYPE_STANDARD;
					m_animateMoveDestination = left;
					clearAllDraggingAndAnimation();
					mPieceSelected = true;
					setBeingAnimated_FloatType( mHighlightedID );
					// The screen offset is the same in both layouts because left already holds the
					// matching board delta.
					setupAnimation( 0, 0, -floaterSquare.sizeX, 0, 15, 20 );
				}
				return true;
			}
			if ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
			{
				if ( IsMoveLegal( right ) )
				{
					if ( floaterSquare.floaterTypeID == 1 )
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PIECE_SFX_2 ) );
					else
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PIECE_SFX ) );
					m_animateMoveType = ANIMATION_TYPE_STANDARD;
					m_animateMoveDestination = right;
					clearAllDraggingAndAnimation();
					mPieceSelected = true;
					setBeingAnimated_FloatType( mHighlightedID );
					setupAnimation( 0, 0, floaterSquare.sizeX, 0, 15, 20 );
				}
				return true;
			}
			if ( keyCode == KeyEvent.KEYCODE_DPAD_UP )
			{
				if ( IsMoveLegal( up ) )
				{
					if ( floaterSquare.floaterTypeID == 1 )
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PIECE_SFX_2 ) );
					else
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PIECE_SFX ) );
					m_animateMoveType = ANIMATION_TYPE_STANDARD;
					m_animateMoveDestination = up;
					clearAllDraggingAndAnimation();
					mPieceSelected = true;
					setBeingAnimated_FloatType( mHighlightedID );
					setupAnimation( 0, 0, 0, -floaterSquare.sizeY, 15, 20 );
				}
				return true;
			}
			if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN )
			{
				if ( IsMoveLegal( down ) )
				{
					if ( floaterSquare.floaterTypeID == 1 )
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PIECE_SFX_2 ) );
					else
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PIECE_SFX ) );
					m_animateMoveType = ANIMATION_TYPE_STANDARD;
					m_animateMoveDestination = down;
					clearAllDraggingAndAnimation();
					mPieceSelected = true;
					setBeingAnimated_FloatType( mHighlightedID );
					setupAnimation( 0, 0, 0, floaterSquare.sizeY, 15, 20 );
				}
				return true;
			}
		}
		else
		{
			//	no piece selected: the arrow keys move the highlight
			if ( keyCode == KeyEvent.KEYCODE_DPAD_UP )
			{
				// Rotated: board columns run upward on screen, so screen up steps forward through
				// the left-to-right list.
				if ( mRotate90Degrees )
				{
					if ( ShiftSelection_Horiz( 1 ) )
					{
						invalidate();
						return true;
					}
				}
				else if ( ShiftSelection_Vert( -1 ) )
				{
					invalidate();
					return true;
				}
			}
			if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN )
			{
				if ( mRotate90Degrees )
				{
					if ( ShiftSelection_Horiz( -1 ) )
					{
						invalidate();
						return true;
					}
				}
				else if ( ShiftSelection_Vert( 1 ) )
				{
					invalidate();
					return true;
				}
			}
			if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
			{
				// Rotated: board rows run right to left on screen, so screen left steps forward
				// through the top-to-bottom list.
				if ( mRotate90Degrees )
				{
					if ( ShiftSelection_Vert( 1 ) )
					{
						invalidate();
						return true;
					}
				}
				else if ( ShiftSelection_Horiz( -1 ) )
				{
					invalidate();
					return true;
				}
			}
			if ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
			{
				if ( mRotate90Degrees )
				{
					if ( ShiftSelection_Vert( -1 ) )
					{
						invalidate();
						return true;
					}
				}
				else if ( ShiftSelection_Horiz( 1 ) )
				{
					invalidate();
					return true;
				}
			}
		}

		// Arrow keys that could not move the highlight fall through to here and then on to the
		// base class handler.
		if ( keyCode == KeyEvent.KEYCODE_DPAD_CENTER )
		{
			toggleSelectPiece();
			invalidate();
		}

		return super.onKeyDown( keyCode, event );
	}

	
	/**
	 * Finishes a drag from the floater's current shift: past half a square in a legal direction
	 * the move is completed by animating the remaining distance, under half a square the piece
	 * slides back, and exactly on a square any moves made mid-drag are collapsed in the engine.
	 * Horizontal offsets are checked before vertical ones. Returns 0 only when the highlighted
	 * piece cannot be found.
	 */
	@Override
	public int gameSpecificFinishDrag( short fingerX, short fingerY ) 
	{
		GridSquareBase floaterSquare = getSquareOfFloaterID( mHighlightedID );
		if ( floaterSquare == null )
			return 0;

		// In touch mode a drag ends the selection.
		if ( ( isInTouchMode() ) && ( mPieceSelected ) )
		{
			//	de-select the item
			mPieceSelected = false;
		}
		
		
		int xOffset = floaterSquare.floaterShiftX;
		int yOffset = floaterSquare.floaterShiftY;

		int right;
		int left;
		int up;
		int down;
		if ( mRotate90Degrees )
		{
			left = KStepY;
			right = -KStepY;
			down = -1;
			up = 1;
		}
		else
		{
			down = KStepY;
			up = -KStepY;
			right = 1;
			left = -1;
		}



		m_animateMoveType = ANIMATION_TYPE_STANDARD;

		if(xOffset < -floaterSquare.sizeX / 2)
		{
			if(!IsMoveLegal( left ))  return 1;
			// Remaining distance and a duration scaled from 15 for a full square; sizeX 80 and
			// xOffset -50 give -30 pixels with duration 30 * 15 / 80 = 5.
			int distanceLeft = -floaterSquare.sizeX - xOffset;
			m_animateMoveDestination = left;
			setupAnimation( xOffset, yOffset, distanceLeft, 0, (Math.abs(distanceLeft) * 15) / floaterSquare.sizeX, 20 );

			if (floaterSquare.floaterTypeID != 1)
			  mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MOVEIT_PIECE_SFX));
			else
			  mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MOVEIT_PIECE_SFX_2));
			return 1;
		}
		else if(xOffset > floaterSquare.sizeX / 2)
		{
			if(!IsMoveLegal( right ))  return 1;
			int distanceRight = floaterSquare.sizeX - xOffset;
			m_animateMoveDestination = right;
			setupAnimation( xOffset, yOffset, distanceRight, 0, (Math.abs(distanceRight) * 15) / floaterSquare.sizeX, 20 );
			if (floaterSquare.floaterTypeID != 1)
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MOVEIT_PIECE_SFX));
			else
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MOVEIT_PIECE_SFX_2));
			return 1;
		}
		else if(yOffset < -floaterSquare.sizeY / 2)
		{
			if(!IsMoveLegal( up ))  return 1;
			int distanceUp = -floaterSquare.sizeX - yOffset;
			m_animateMoveDestination = up;
			setupAnimation( xOffset, yOffset, 0, distanceUp, (Math.abs(distanceUp) * 15) / floaterSquare.sizeY, 20 );
			if (floaterSquare.floaterTypeID != 1)
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MOVEIT_PIECE_SFX));
			else
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MOVEIT_PIECE_SFX_2));
			return 1;
		}
		else if(yOffset > floaterSquare.sizeY / 2)
		{
			if(!IsMoveLegal( down ))  return 1;
			int distanceDown = floaterSquare.sizeY - yOffset;
			m_animateMoveDestination = down;
			setupAnimation( xOffset, yOffset, 0, distanceDown, (Math.abs(distanceDown) * 15) / floaterSquare.sizeY, 20 );
			if (floaterSquare.floaterTypeID != 1)
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MOVEIT_PIECE_SFX));
			else
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MOVEIT_PIECE_SFX_2));
			return 1;
		}
		else if ( ( xOffset == 0 ) && ( yOffset == 0 ) )
		{
			// m_movesMadeThisDrag counts moves already committed by gameSpecificDragFunction while
			// the finger was down.
			if ( m_movesMadeThisDrag > 0 )
			{
				eng_collapseGameHistory();
				if (floaterSquare.floaterTypeID == 1)
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MOVEIT_PIECE_SFX_2));
				else
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MOVEIT_PIECE_SFX));
			}
		
			refreshBoardState( false );
		}
		else
		{
			if ( m_movesMadeThisDrag > 0 )
			{
				if (floaterSquare.floaterTypeID == 1)
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MOVEIT_PIECE_SFX_2));
				else
					mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_MOVEIT_PIECE_SFX));
			}

			//	slide the floater back to where it started
			int animationDistance = ( xOffset != 0 ) ? Math.abs( xOffset ) : Math.abs( yOffset );
			int animationLength = ( animationDistance * 15 ) / floaterSquare.sizeY;
			// Destination 0 makes gameSpecificMakeMove play nothing, only redraw and collapse the
			// drag's moves.
			m_animateMoveDestination = 0;
			setupAnimation( xOffset, yOffset, -xOffset, -yOffset, animationLength, 20 );
		}

		
		return 1;
	}

	
	/**
	 * Follows the finger while a piece is dragged: the shift since the last committed move is
	 * clamped to one square, zeroed on axes the engine forbids, and applied along the dominant
	 * axis only. On reaching a full square the move is played at once through
	 * gameSpecificMakeMove(true) and the drag restarts from the finger's position, so one drag can
	 * cover several squares. Returns 1 unless the highlighted piece is missing.
	 */
	@Override
	public int gameSpecificDragFunction( short fingerX, short fingerY ) 
	{

		GridSquareBase floaterSquare = getSquareOfFloaterID( mHighlightedID );
		if ( floaterSquare == null )
			return 0;
		
		int right;
		int left;
		int up;
		int down;
		if ( mRotate90Degrees )
		{
			down = -1;
			up = 1;
			left = KStepY;
			right = -KStepY;
		}
		else
		{
			down = KStepY;
			up = -KStepY;
			left = -1;
			right = 1;
		}
		
		int xOffset = floaterSquare.sizeX;
		int yOffset = floaterSquare.sizeY;

		//	distance dragged since the last move, limited to one square
		int _xOffset = fingerX - mDragStartX;
		int _yOffset = fingerY - mDragStartY;
		// With 80-pixel squares, a finger 95 pixels left of the start clamps to -80.
		if ( _xOffset > xOffset )
			_xOffset = xOffset;
		if ( _xOffset < -xOffset )
			_xOffset = -xOffset;
		if ( _yOffset > yOffset )
			_yOffset = yOffset;
		if ( _yOffset < -yOffset )
			_yOffset = -yOffset;

		//	relative amounts moved for the dragged items
		if ( _xOffset < 0 )
		{
			if ( ! IsMoveLegal( left ) )
				_xOffset = 0;
		}
		if ( _xOffset > 0 )
		{			
			if ( ! IsMoveLegal( right ) )
				_xOffset = 0;
		}
			
		if ( _yOffset < 0 )
		{
			if ( ! IsMoveLegal( up ) )
				_yOffset = 0;
		}
		if ( _yOffset > 0 )	
		{	
			if ( ! IsMoveLegal( down ) )
				_yOffset = 0;
		}
		
		
		// The axis with the larger magnitude wins; an exact diagonal with equal magnitudes picks
		// neither, and nothing moves.
		int leftShift = ( _xOffset < 0 && Math.abs( _xOffset ) > Math.abs( _yOffset ) && IsMoveLegal( left ) ? 1 : 0 );
		int rightShift = ( _xOffset > 0 && Math.abs( _xOffset ) > Math.abs( _yOffset ) && IsMoveLegal( right ) ? 1 : 0 );
		
		int upShift = ( _yOffset < 0 && Math.abs( _xOffset ) < Math.abs( _yOffset ) && IsMoveLegal( up ) ? 1 : 0 );
		int downShift = ( _yOffset > 0 && Math.abs( _xOffset ) < Math.abs( _yOffset ) && IsMoveLegal( down ) ? 1 : 0 );
		
		
		m_animateMoveType = ANIMATION_TYPE_STANDARD;
		
		if ( leftShift != 0 && downShift == 0 && upShift == 0 )
		{
			setDragShift( _xOffset, 0 );
			// Until the shift reaches a full square the piece is only drawn shifted; -60 of -80
			// returns here.
			if ( _xOffset > -xOffset )
				return 1;

			m_animateMoveDestination = left;
			// On failure the shift stays as drawn and the drag start is kept.
			if ( gameSpecificMakeMove( true ) == false )
				return 1;		//	move didn't go ok (like solution found)

			setBeingAnimated_FloatType( mHighlightedID );

			// Restarting from the finger makes the next square count from here, and
			// m_movesMadeThisDrag tells gameSpecificFinishDrag to collapse the history.
			mDragStartX = fingerX;
			mDragStartY = fingerY;
			setDragShift( 0, 0 );
			++m_movesMadeThisDrag;

			return 1;
		}
		if ( rightShift != 0 && downShift+upShift == 0 )
		{
			setDragShift( _xOffset, 0 );
			if ( _xOffset < xOffset )
				return 1;

			m_animateMoveDestination = right;
			if ( gameSpecificMakeMove( true ) == false )
				return 1;		//	move didn't go ok (like solution found)

			setBeingAnimated_FloatType( mHighlightedID );

			mDragStartX = fingerX;
			mDragStartY = fingerY;
			setDragShift( 0, 0 );
			++m_movesMadeThisDrag;

			return 1;
		}
		
		if ( upShift != 0 && leftShift + rightShift == 0 )
		{
			setDragShift( 0, _yOffset );
			if ( _yOffset > -yOffset )
				return 1;

			m_animateMoveDestination = up;
			if ( gameSpecificMakeMove( true ) == false )
				return 1;		//	move didn't go ok (like solution found)
			
			setBeingAnimated_FloatType( mHighlightedID );
			
			mDragStartX = fingerX;
			mDragStartY = fingerY;
			setDragShift( 0, 0 );
			++m_movesMadeThisDrag;

			return 1;
		}

		// Only a pure downward shift is left to handle.
		if ( downShift == 0 || leftShift + rightShift != 0 )
			return 1;

		setDragShift( 0, _yOffset );
		if ( _yOffset < yOffset )
			return 1;

		m_animateMoveDestination = down;
		if ( gameSpecificMakeMove( true ) )
		{
			setBeingAnimated_FloatType( mHighlightedID );

			mDragStartX = fingerX;
			mDragStartY = fingerY;
			setDragShift( 0, 0 );
			++m_movesMadeThisDrag;
		}

		return 1;
	}
		
	/**
	 * Dragging is refused in demo mode and once the puzzle is over.
	 */
	@Override
	public boolean gameSpecificIsLegalDragTarget( int squareID )
	{
		if ( mDemoMode )
			return false;

		if ( isGameOver() )
		{
			return false;
		}
	
		return true;
	}
	
	/**
	 * Chooses a follow-up by animation type: solution playback sets up its next step or tells the
	 * activity it is done, the end-of-level slide reports the puzzle complete and hides the main
	 * piece, and any other type stops. Returns true only when another playback step was set up.
	 */
	@Override
	public boolean gameSpecificGetNextAnimation()
	{
		if ( m_animateMoveType == ANIMATION_TYPE_HINT )
		{ 
			// Playback ends once every move has played and the end pause has run or was not
			// wanted.
			if ( ( m_solutionModeMovesLeft <= 0 ) && ( m_solutionModeEndPauseDone ) )
			{
				mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_SOLUTION_DONE ) );
				return false;
			}
			
			if ( setupNextSolutionMove() == false )
			{
				mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_SOLUTION_DONE ) );
				return false;
			}
			return true;
		}
		else if ( m_animateMoveType == ANIMATION_TYPE_ENDLEVEL_FADE )
		{
			mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PUZZLE_COMPLETE ) );
			
			mHideMainPiece = true;
		}
		
		return false;
	}
	
	/**
	 * Applies the pending animated move to the engine. It returns false with no move when the
	 * puzzle is already over, when the destination is 0 (pauses and slide-backs), or when the
	 * engine rejects the move. Playback moves only advance the engine along its stored history;
	 * user moves are played, checked for a solution or the move limit, and may update the best
	 * score.
	 */
	@Override
	public boolean gameSpecificMakeMove( boolean _dragUseOnly )
	{
		int result = eng_testGameState();
		if ( result == TEST_LIMITHIT )
		{
			return false;
		}
		else if ( result != TEST_CONTINUES )
		{
			mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_END_ANIM_COMPLETE ) );
			return false;
		}
		

		if ( m_animateMoveDestination == 0 )
		{
			// Hint pauses skip the collapse; a slide-back collapses only when the same drag
			// already committed moves.
			if ( ( m_animateMoveType != ANIMATION_TYPE_HINT ) && ( m_movesMadeThisDrag > 0 ) )
			{
				//	the user moved the piece somewhere during this drag
				eng_collapseGameHistory();
			}
			
			refreshBoardState( _dragUseOnly );
			return false;
		}

		
		mMoveData[ 0 ] = (int) mHighlightedID;	
		mMoveData[ 1 ] = m_animateMoveDestination;


		
		// During a drag the moving piece's squares still hold temporary drag data, which is
		// cleared and redrawn here before the engine changes the piece's position.
		if ( _dragUseOnly )
		{
			int boardSizeX = eng_getMaxX();

			//	clear the temporary data of the squares covered by the dragged piece
			int shapes = eng_getNumShapes();
			for ( int idx = 0 ; idx < shapes ; ++idx )
			{
				mShapeLocation = eng_getShape( (idx+1) );

				if ( mShapeLocation[ 0 ] != mHighlightedID )
					continue;
	
				for ( int p = 0 ; p < 25 ; ++p )
				{
					if ( KShapeList[ mShapeLocation[ 1 ] ][ p ] != 0x25 )
					{
						int xCoord = ( mShapeLocation[ 3 ] - 1 ) + ( p % 5 ); 
						int yCoord = ( mShapeLocation[ 4 ] - 1 ) + ( p / 5 ); 

						int squareID = xCoord + ( yCoord * boardSizeX );
						
						GridSquareBase floaterSquare = getSquare( squareID );
						if ( floaterSquare == null )
							continue;

						floaterSquare.clearGridSquare_Temporary();
						invalidate( floaterSquare.posX , floaterSquare.posY , floaterSquare.posX + floaterSquare.sizeX , floaterSquare.posY + floaterSquare.sizeY );

					}
				}
				
				break;
			}
		}
		
		if ( eng_isMoveLegal( mMoveData ) )
		{
			if ( m_animateMoveType == ANIMATION_TYPE_HINT )
			{
				// Playback moves the engine one entry along its stored history instead of adding a
				// new move.
				eng_repositionGame( eng_getCurrentMovesInHistory() + 1 );

				--m_solutionModeMovesLeft;
			}
			else if ( m_animateMoveType == ANIMATION_TYPE_STANDARD )
			{
				eng_playUserMove( mMoveData );
				// Drag moves stay separate until gameSpecificFinishDrag collapses them.
				if ( ! _dragUseOnly )
				{
					eng_collapseGameHistory();
				}
				
				int testAndBackupOneMove = eng_testGameState();
				if ( testAndBackupOneMove == TEST_SOLUTIONFOUND )
				{
					setFocusable( false );
					mPieceSelected = false;
					{
						boolean newBestScore = false;
						
						int uniqueMovesPlayed = eng_getUniqueMovesInHistory();
						int cupForScore = getBestScore( mCurrentDifficulty, mCurrentPuzzle );
						
						boolean hasBeenBeaten = false;
						// A hinted record is replaced by an unhinted game even on a tie, so a
						// hinted 12 gives way to an unhinted 12; otherwise only strictly fewer
						// moves count.
						if ( ( getUsedHintFromBestScore( mCurrentDifficulty, mCurrentPuzzle ) ) && ( mHintUsedThisGame == 0 ) && ( uniqueMovesPlayed <= cupForScore ) )
						{
							hasBeenBeaten = true;		//	beaten it this time, but didn't accept a hint
						}

						mLastWonCup = 0;
						mLastAchievement = 0;
						mLastPuzzleWasPerfect = false;

						if ( ( hasBeenBeaten) || ( uniqueMovesPlayed < cupForScore ) )
						{
							newBestScore = true;
						}
						
						if ( newBestScore )
						{
							// Checked before setBestScore because it only reports a milestone for
							// a level still at 9999.
							mLastAchievement = getAchievementAfterPuzzleComplete( mCurrentDifficulty, mCurrentPuzzle );
							
							short playerMoves = (short)eng_getUniqueMovesInHistory();
							setBestScore( playerMoves, mCurrentDifficulty, mCurrentPuzzle, mHintUsedThisGame );

						
							mLastWonCup = getCupType( mCurrentDifficulty, mCurrentPuzzle, eng_getSolutionLength() );
							if ( mHintUsedThisGame == 0 )
							{
								mLastPuzzleWasPerfect = ( eng_getUniqueMovesInHistory() <= eng_getSolutionLength() );
							}
						}
						
						updateInGameIndicators( false );

						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_PUZZLE_COMPLETE_SFX ) );
					}
				}
				else
				{
					// Hitting the move limit drops keyboard focus and deselects the piece, and the
					// activity is told.
					if ( testAndBackupOneMove == TEST_LIMITHIT )
					{
						setFocusable( false );
						mPieceSelected = false;
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_LIMIT_HIT ) );
						refreshBoardState( _dragUseOnly );
						return false;
					}
					
					if ( eng_getNeedToPlayReward() && !mDemoMode)
					{
						mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_MOVEIT_REWARD_SFX ) );
					}

					// false keeps the highlight on the piece just moved.
					BuildPieceList( false );
				}
			}

			refreshBoardState( _dragUseOnly );
			return true;
		}

		return false;
	}
	
	/**
	 * Grades the stored record against the solution length: 0 when uncompleted, 3 within 120
	 * percent, 2 within 200 percent, otherwise 1, and 1 whenever a hint was used. Example:
	 * solution 10 gives markers 12 and 20, so 11 moves is 3, 15 is 2 and 25 is 1; integer division
	 * makes solution 7 give markers 8 and 14.
	 */
	public int getCupType( int difficulty, int levelIndex, int solutionLength )
	{
		int bestScore = getBestScore( difficulty, levelIndex );
		boolean solutionWasOnceShown = getUsedHintFromBestScore( difficulty, levelIndex );
		int silverMarker = ( solutionLength * 120 ) / 100;
		int bronzeMarker = ( solutionLength * 200 ) / 100;
		
		if ( bestScore >= 9999 )
		{
			return 0;	//	not completed yet
		}
		
		if ( ( ! solutionWasOnceShown ) && ( bestScore <= bronzeMarker ) )
		{
			if ( bestScore <= silverMarker )
			{
				//	gold
				return 3;
			}
			else
			{
				//	silver
				return 2;
			}
		}
		return 1;
	}

	/**
	 * Returns a milestone when this completion is the level's first: the new completed count when
	 * it reaches all 112 levels, or is a multiple of 10 on difficulty 1 or of 5 on others, and 0
	 * otherwise. Example: difficulty 2 with 19 other levels done returns 20; difficulty 1 with 14
	 * done gives 15 and returns 0. It must run before the new record is stored.
	 */
	public int getAchievementAfterPuzzleComplete( int _selectedNewLevelType, int _selectedNewLevel )
	{
		//	count the other completed levels of this difficulty,
		//	and report a milestone if completing this level reaches one
		int count = 0;
		// The level itself is skipped so the count covers only the other completed levels.
		for ( int m = 0 ; m < CURRENT_LEVELS_PER_DIFFICULTY ; ++m )
		{
			if ( m == _selectedNewLevel )
				continue;
			
			if ( getBestScore( _selectedNewLevelType, m ) < 9999 )
			{
				++count;
			}
		}
		
		if ( getBestScore( _selectedNewLevelType, _selectedNewLevel ) == 9999 )
		{		
			if ( count + 1 == CURRENT_LEVELS_PER_DIFFICULTY ) return ( count + 1 );
		
			if ( _selectedNewLevelType == 1 )
			{
				if ( ( count + 1 ) / 10 > 0 ) 
				if ( ( ( count + 1 ) % 10 ) == 0 )
				{
					return ( count + 1 );
				}
			}
			else
			{
				if ( ( count + 1 ) / 5 > 0 ) 
				if ( ( ( count + 1 ) % 5 ) == 0 )
				{
					return ( count + 1 );
				}
			}
		}

		return 0;
	}

	/**
	 * Refreshes the status widgets from the engine and the records; skipped for drag-only redraws
	 * and in demo mode.
	 */
	public void updateInGameIndicators( boolean drawDragOnly )
	{
		if ( ( drawDragOnly ) || ( mDemoMode ) )
			return;

		int solutionLength = eng_getSolutionLength();

		if ( mMovesTextView != null )
		{
			mMovesTextView.setText( getContext().getString( R.string.moves ) + " " + String.valueOf( eng_getUniqueMovesInHistory() ) );
		}
		if ( mTargetTextView != null )
		{
			mTargetTextView.setText( getContext().getString( R.string.target ) + " " + String.valueOf( solutionLength ) );
		}
		if ( mBestScoreTextView != null )
		{
			int bestScore = getBestScore( mCurrentDifficulty, mCurrentPuzzle );
			// 9999 means no record yet, so the record label is hidden; otherwise its background
			// follows getCupType, with 3 or any other value showing gold.
			if ( bestScore >= 9999 )
			{
				mBestScoreTextView.setVisibility( View.INVISIBLE );
			}
			else
			{
				int cupType = getCupType( mCurrentDifficulty, mCurrentPuzzle, solutionLength );
				if ( cupType == 1 )
					mBestScoreTextView.setBackgroundResource( R.drawable.bronze_bg );
				else if ( cupType == 2 )
					mBestScoreTextView.setBackgroundResource( R.drawable.silver_bg );
				else
					mBestScoreTextView.setBackgroundResource( R.drawable.gold_bg );

				mBestScoreTextView.setVisibility( View.VISIBLE );
				mBestScoreTextView.setText( getContext().getString( R.string.record ) + " " + String.valueOf( bestScore ) );
			}
		}
		if ( mPuzzleNumberTextView != null )
		{
			// The label counts from 1 out of CURRENT_LEVELS_PER_DIFFICULTY.
			mPuzzleNumberTextView.setText( "Puzzle\n" + String.valueOf( mCurrentPuzzle + 1 ) + "/" + String.valueOf( CURRENT_LEVELS_PER_DIFFICULTY ) );
		}
		if ( mUndoButton != null )
		{
			// Undo needs at least one move, normal play and a live puzzle; a disabled button is
			// drawn at half alpha.
			mUndoButton.setEnabled( ( eng_getUniqueMovesInHistory() > 0 ) && ( viewAccessMode == MODE_GAMEPLAY ) && ( ! isGameOver() ) );
			mUndoButton.setAlpha( mUndoButton.isEnabled() ? 255 : 128 );
		}
		if ( mMenuButton != null )
		{
			mMenuButton.setEnabled( viewAccessMode == MODE_GAMEPLAY );
			mMenuButton.setAlpha( mMenuButton.isEnabled() ? 255 : 128 );
		}
	}

	
	/**
	 * Prepares the view before use: sets up the base view with the activity handler, loads the
	 * native engine, allocates the move buffer and all-uncompleted records, and stores the options
	 * and widgets. The library must load before eng_getMaxMovesInHistory sizes mMoveHistory.
	 * Always returns true.
	 */
	public boolean initView( Handler _activityHandler, TextView mMovesTextView_,		//	"moves: X"
											 TextView mTargetTextView_,	//	"target: Y"
											 TextView mBestScoreTextView_,
											 TextView mLevelNumberTextView_,
											 ImageButton mUndoButton_, ImageButton mMenuButton_, boolean _renderNumbers, 
											 int _pieces, boolean isLandscape, boolean demoMode )
	{
		InitGridBaseView( _activityHandler );
		
		System.loadLibrary("moveit-engine");

		// Two bytes per move, matching the game save format.
		mMoveHistory = new byte[ eng_getMaxMovesInHistory() * 2 ];


		int[] dimArray = { 6, MAX_LEVELS_PER_DIFFICULTY * 2 };	//	6 difficulties, 2 bytes each
		mBestScores = (byte[][]) Array.newInstance( Byte.TYPE, dimArray );
		mLastChosenLevels = new byte[ 6 ];
		for ( int diff = 0 ; diff < mBestScores.length ; ++diff )
		{
			for ( int level = 0 ; level < MAX_LEVELS_PER_DIFFICULTY ; ++level )
			{
				setBestScore( 9999, diff + 1, level, 0 );
			}
			mLastChosenLevels[ diff ] = 0;
		}

		mViewInitialised = true;
		mFloaterTypeBasedMovement = true;

		mRenderNumbers = _renderNumbers;
		mPieces = _pieces;
		mDemoMode = demoMode;

		mLandscapeMode = isLandscape;


		mMovesTextView = mMovesTextView_;
		mTargetTextView = mTargetTextView_;
		mBestScoreTextView = mBestScoreTextView_;
		mPuzzleNumberTextView = mLevelNumberTextView_;
		
		mUndoButton = mUndoButton_;
		mMenuButton = mMenuButton_;

		mTouchBooleanOnConsume = false;
		
		return true;
	}

	////////
	//	rotation of cell types for the rotated board
	//
	byte GetRotatedCellType( byte _shapeIn )
	{
		// Swaps each cell code for its counterpart in the rotated layout, so applying it twice
		// gives the original. L_U, L_D, C_U and C_D map to themselves, and codes not listed, such
		// as B__ and M__, are returned unchanged.
		switch( _shapeIn )
		{
		case H_U:
		{
			return H_R;
		}
		case H_R:
		{
			return H_U;
		}
		case U_U:
		{
			return U_R;
		}
		case U_R:
		{
			return U_U;
		}
		case U_D:
		{
			return U_L;
		}
		case U_L:
		{
			return U_D;
		}
		case L_U:
		{
			return L_U;
		}
		case L_R:
		{
			return L_L;
		}
		case L_D:
		{
			return L_D;
		}
		case L_L:
		{
			return L_R;
		}
		case C_U:
		{
			return C_U;
		}
		case C_R:
		{
			return C_L;
		}
		case C_D:
		{
			return C_D;
		}
		case C_L:
		{
			return C_R;
		}
		case I_U:
		{
			return I_L;
		}
		case I_R:
		{
			return I_D;
		}
		case I_D:
		{
			return I_R;
		}
		case I_L:
		{
			return I_U;
		}
		}
		
		return _shapeIn;
	}
}
