/*
 * Runs the puzzle game's screen: onCreate loads base settings and the saved difficulty, wires the
 * board view to the score texts, the Undo and Menu buttons and the shared handler, loads the
 * records, and then either restores the saved game or starts the level last chosen for that
 * difficulty. The board reports sounds, completions and finished animations as messages on
 * mActivityHandler, which handleMessage turns into toasts, record saves and new puzzles. onClick
 * routes the board buttons, the inflated menu, the more-games overlay and the sign-in buttons.
 * onPause writes the game, the records and the settings back, and the records can also be copied
 * in from a file on external storage.
 */
package uk.co.zalnovik.moveit;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.games.Games;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;
import uk.co.zalnovik.fireballUI.AdsMonitor;

/** The game's activity: the board, its menu and the base's dialogs and sign-in. */
public class MoveIt extends AIFBase_Paid implements View.OnClickListener
{
	/**
	 * Private app file holding the game in progress; onPause writes it and onCreate reads it back
	 * once through restoreGame.
	 */
	static final String GAME_FILE = "game.dat";
	/**
	 * Records file in getFilesDir; it is rewritten on every pause, on each completed puzzle,
	 * before a demo and before a change of difficulty.
	 */
	static final String RECORDS_FILE = "records.dat";
	// records kept on external storage by an earlier install
	static final String EXTERNAL_RECORDS_FILE = "moveit_records.dat";

	MoveItGridView mBoard;
	/**
	 * Non-null only while the menu layout is attached; openMenu uses it to refuse a second menu,
	 * and handleMessage clears it once the menu's animation leaves it dead.
	 */
	AIF_LinearLayout mMenu;
	/**
	 * Set when the more-games overlay is added and cleared by its close button, which detaches the
	 * view through this reference.
	 */
	View mMoreGames;
	/**
	 * Runs from 1 to 6, one per difficulty button, and is 1-based, so it indexes mLastChosenLevels
	 * as mGameDifficulty - 1; it is kept in preferences under "difficulty".
	 */
	int mGameDifficulty = 1;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		mActivityContext = this;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Width then height in pixels; the base reads it later, and tests overwrite it after
		// setup.
		mScreenSize = new int[] { metrics.widthPixels, metrics.heightPixels };
		SharedPreferences settings = getPreferences( MODE_PRIVATE );
		loadSettings_Base( settings );
		mGameDifficulty = settings.getInt( "difficulty", 1 );

		setContentView( R.layout.main );
		( (AdsMonitor) findViewById( R.id.Root ) ).InitAdsMonitor( mActivityHandler );
		// Three parallel tables of twelve view ids, entry i of each belonging to the same
		// promotion slot; onClick checks crossPromButtons before any other id.
		crossPromButtons = new int[] { R.id.Promo1, R.id.Promo2, R.id.Promo3, R.id.Promo4, R.id.Promo5, R.id.Promo6,
				R.id.Promo7, R.id.Promo8, R.id.Promo9, R.id.Promo10, R.id.Promo11, R.id.Promo12 };
		crossPromText = new int[] { R.id.PromoText1, R.id.PromoText2, R.id.PromoText3, R.id.PromoText4, R.id.PromoText5,
				R.id.PromoText6, R.id.PromoText7, R.id.PromoText8, R.id.PromoText9, R.id.PromoText10, R.id.PromoText11,
				R.id.PromoText12 };
		crossPromTick = new int[] { R.id.PromoTick1, R.id.PromoTick2, R.id.PromoTick3, R.id.PromoTick4, R.id.PromoTick5,
				R.id.PromoTick6, R.id.PromoTick7, R.id.PromoTick8, R.id.PromoTick9, R.id.PromoTick10, R.id.PromoTick11,
				R.id.PromoTick12 };

		mBoard = (MoveItGridView) findViewById( R.id.Board );
		// The flag after the 0 is true when width >= height, so a square screen is treated as
		// landscape.
		mBoard.initView( mActivityHandler, (TextView) findViewById( R.id.Moves ), (TextView) findViewById( R.id.Target ),
				(TextView) findViewById( R.id.Record ), (TextView) findViewById( R.id.PuzzleNumber ),
				(ImageButton) findViewById( R.id.UndoButton ), (ImageButton) findViewById( R.id.MenuButton ), true, 0,
				metrics.widthPixels >= metrics.heightPixels, false );
		findViewById( R.id.UndoButton ).setOnClickListener( this );
		findViewById( R.id.MenuButton ).setOnClickListener( this );
		// Reads the internal records into the board before a game is set up; the result, true only
		// when the load failed, is ignored here.
		attemptInternalStatsLoad();
		// When no save exists or the board rejects it, the puzzle last chosen at the saved
		// difficulty is set up; for difficulty 1 that is mLastChosenLevels[0].
		if ( ! restoreGame() )
			mBoard.SetUpNewGame( mGameDifficulty, mBoard.mLastChosenLevels[ mGameDifficulty - 1 ], false );

		prepareSignInButtons( this, GetFont(), Typeface.NORMAL );
		showXMasModeDialog( true );
		// The privacy message is queued, so it is handled only after onCreate returns;
		// AfterOnCreate gets true as its second argument only in this branch.
		if ( DoPrivacyPolicy() && mIsEUUser && ! mPrivacyAccepted_ )
		{
			mActivityHandler.sendMessage( mActivityHandler.obtainMessage( MESSAGE_SHOW_PRIVACY ) );
			AfterOnCreate( true, true );
		}
		else
			AfterOnCreate( true, false );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The game is written only while the board says it can be saved; otherwise an existing
		// save is deleted, except in demo mode, so showing a demo leaves the saved puzzle on disk.
		if ( mBoard.IsGameSavableNow() )
		{
			try
			{
				FileOutputStream stream = openFileOutput( GAME_FILE, MODE_PRIVATE );
				mBoard.SaveCurrentGame( stream );
				stream.close();
			}
			catch ( IOException e )
			{
			}
		}
		else if ( ! mBoard.mDemoMode && mBoard.existingSaveShouldBeDeleted() )
			deleteFile( GAME_FILE );
		// Records are written on every pause, whatever happened to the game file.
		saveRecords( internalRecords() );

		SharedPreferences.Editor editor = getPreferences( MODE_PRIVATE ).edit();
		saveSettings_Base( editor );
		editor.putInt( "difficulty", mGameDifficulty );
		// commit writes the preferences synchronously, before onPause returns.
		editor.commit();
	}

	/**
	 * Returns false when the file is missing (openFileInput throws FileNotFoundException, an
	 * IOException) or when the board rejects its contents; onCreate then sets up a fresh puzzle.
	 */
	boolean restoreGame()
	{
		try
		{
			FileInputStream stream = openFileInput( GAME_FILE );
			boolean restored = mBoard.RestoreSavedGame( stream );
			stream.close();
			return restored;
		}
		catch ( IOException e )
		{
			return false;
		}
	}

	/**
	 * Used only with the internal file; any write error is dropped, so the previous file may be
	 * left truncated or unchanged.
	 */
	void saveRecords( File file )
	{
		try
		{
			FileOutputStream stream = new FileOutputStream( file );
			mBoard.SaveCurrentRecords( stream );
			stream.close();
		}
		catch ( IOException e )
		{
		}
	}

	/**
	 * Serves both the internal and the external file; false when the file can't be opened or the
	 * board rejects it.
	 */
	boolean loadRecords( File file )
	{
		try
		{
			FileInputStream stream = new FileInputStream( file );
			boolean loaded = mBoard.RestoreCurrentRecords( stream );
			stream.close();
			return loaded;
		}
		catch ( IOException e )
		{
			return false;
		}
	}

	/**
	 * Leaving demo mode first clears drags and animations, returns the board to gameplay input and
	 * shows the indicators that the Demo button hid.
	 */
	void setUpPuzzle( int difficulty, int puzzle )
	{
		if ( mBoard.mDemoMode )
		{
			mBoard.mDemoMode = false;
			mBoard.clearAllDraggingAndAnimation();
			mBoard.setViewAccessMode( MoveItGridView.MODE_GAMEPLAY );
			findViewById( R.id.Indicators ).setVisibility( View.VISIBLE );
		}
		mGameDifficulty = difficulty;
		// The level wraps into range: with N levels, -1 becomes N - 1 and N becomes 0, so Previous
		// on the first puzzle goes to the last one; values below -N would stay negative.
		mBoard.SetUpNewGame( difficulty, ( puzzle + MoveItGridView.CURRENT_LEVELS_PER_DIFFICULTY ) % MoveItGridView.CURRENT_LEVELS_PER_DIFFICULTY, false );
	}

	@Override
	public boolean handleMessage( Message msg )
	{
		switch ( msg.what )
		{
			// All three board sound messages play the same click sound.
			case MoveItGridView.MESSAGE_MOVEIT_PIECE_SFX:
			case MoveItGridView.MESSAGE_MOVEIT_PIECE_SFX_2:
			case MoveItGridView.MESSAGE_MOVEIT_REWARD_SFX:
				PlayButtonSFX();
				break;
			case MoveItGridView.MESSAGE_MOVEIT_PUZZLE_COMPLETE_SFX:
				mBoard.fadeOtherBlocksAtEndOfGame();
				mBoard.startEndOfLevelAnim();
				break;
			// Records are saved at once so a completed puzzle survives a crash; mLastWonCup
			// indexes the cups string array and the achievement text is added only for a value
			// above 0.
			case MoveItGridView.MESSAGE_MOVEIT_PUZZLE_COMPLETE:
				saveRecords( internalRecords() );
				String text = getString( R.string.puzzle_complete ) + " " + getResources().getStringArray( R.array.cups )[ mBoard.mLastWonCup ];
				if ( mBoard.mLastAchievement > 0 )
					text += " " + getString( R.string.achievement, mBoard.mLastAchievement );
				Toast.makeText( this, text, Toast.LENGTH_LONG ).show();
				break;
			case MoveItGridView.MESSAGE_MOVEIT_NEXT_PUZZLE:
				// After the last level the + 1 wraps to level 0 inside setUpPuzzle.
				setUpPuzzle( mGameDifficulty, mBoard.mCurrentPuzzle + 1 );
				break;
			case MoveItGridView.MESSAGE_MOVEIT_LIMIT_HIT:
				Toast.makeText( this, R.string.limit_hit, Toast.LENGTH_LONG ).show();
				break;
			case MoveItGridView.MESSAGE_SOLUTION_DONE:
				// One message ends three kinds of playback: the next demo level follows, a
				// solution being shown is reverted, and otherwise an accepted hint is checked.
				if ( mBoard.mDemoMode )
					mBoard.SetUpNextDemoLevel();
				else if ( mBoard.mShowingSolution != 0 )
					mBoard.revertAfterSolutionMode();
				else
					mBoard.testAfterHintAccepted();
				break;
			case AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START:
			case AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END:
				// The menu reports both ends of its animation here; the null check covers messages
				// that arrive after the menu was removed, and dropping the reference lets openMenu
				// build a new one.
				if ( mMenu == null )
					break;
				mMenu.animationEndMessageReceived();
				if ( mMenu.getLayoutState() == AIF_LinearLayout.STATE_DEAD )
				{
					( (ViewGroup) mMenu.getParent() ).removeView( mMenu );
					mMenu = null;
				}
				break;
			case AdsMonitor.MESSAGE_ADSMONITOR_KILL_AD:
				// Sent by the AdsMonitor that onCreate connected to this handler.
				killAdViews( false );
				break;
		}
		// Every message, handled above or not, is also passed to the base.
		return super.handleMessage( msg );
	}

	@Override
	public void onClick( View view )
	{
		int id = view.getId();
		// Promotion icons are matched first and return before the click sound plays.
		for ( int slot : crossPromButtons )
		{
			if ( slot == id )
			{
				processMoreGamesIconClick( id );
				return;
			}
		}
		PlayButtonSFX();
		if ( id == R.id.UndoButton )
		{
			mBoard.rewindMove();
			return;
		}
		if ( id == R.id.MenuButton )
		{
			openMenu();
			return;
		}
		if ( id == R.id.CloseMoreGames )
		{
			( (ViewGroup) mMoreGames.getParent() ).removeView( mMoreGames );
			mMoreGames = null;
			return;
		}
		// Any id still unmatched here is a menu item, so the menu starts closing before the item
		// acts.
		if ( mMenu != null )
			mMenu.dismissLayout();

		if ( id == R.id.Restart )
			mBoard.rewindToStart();
		else if ( id == R.id.Solution )
			mBoard.startSolutionMode( false );
		else if ( id == R.id.Demo )
		{
			// Records are saved before the demo replaces the board's puzzle.
			saveRecords( internalRecords() );
			mBoard.mDemoMode = true;
			// the texts above the board belong to the puzzle left, not to the demo's levels
			findViewById( R.id.Indicators ).setVisibility( View.INVISIBLE );
			mBoard.SetUpNextDemoLevel();
		}
		else if ( id == R.id.Previous || id == R.id.Next )
		{
			// after a demo, the puzzle last played at this difficulty
			int puzzle = mBoard.mDemoMode ? mBoard.mLastChosenLevels[ mGameDifficulty - 1 ] : mBoard.mCurrentPuzzle;
			// Example: Previous on puzzle 0 asks for -1, which setUpPuzzle wraps to the last
			// level.
			setUpPuzzle( mGameDifficulty, puzzle + ( id == R.id.Next ? 1 : -1 ) );
		}
		else if ( id == R.id.MoreGames )
		{
			// Inflated against Root so it gets that parent's layout parameters, then attached by
			// hand on the next line.
			mMoreGames = getLayoutInflater().inflate( R.layout.more_games, (ViewGroup) findViewById( R.id.Root ), false );
			( (ViewGroup) findViewById( R.id.Root ) ).addView( mMoreGames );
			mMoreGames.findViewById( R.id.CloseMoreGames ).setOnClickListener( this );
			prepareMoreGamesLayout();
		}
		else if ( id == R.id.SignIn )
			beginUserInitiatedSignIn();
		else if ( id == R.id.SignOut )
			signOut();
		else if ( id == R.id.Achievements || id == R.id.Leaderboards )
		{
			// Signed in, the Play Games screen opens directly; otherwise mMoveToAfterSignIn
			// records which screen was asked for, 1 for achievements and 2 for leaderboards,
			// before sign-in starts.
			if ( isSignedIn() )
				startActivityForResult( id == R.id.Achievements ? Games.Achievements.getAchievementsIntent( getApiClient() ) : Games.Leaderboards.getAllLeaderboardsIntent( getApiClient() ), RC_UNUSED );
			else
			{
				mMoveToAfterSignIn = id == R.id.Achievements ? 1 : 2;
				beginUserInitiatedSignIn();
			}
		}
		else
		{
			// Button position gives the difficulty: the third entry selects difficulty 3, which
			// resumes at mLastChosenLevels[2].
			int[] difficulties = { R.id.Difficulty1, R.id.Difficulty2, R.id.Difficulty3, R.id.Difficulty4, R.id.Difficulty5, R.id.Difficulty6 };
			for ( int d = 1; d <= difficulties.length; d++ )
			{
				if ( id == difficulties[ d - 1 ] )
				{
					// saving the records keeps the puzzle left at the current difficulty
					saveRecords( internalRecords() );
					setUpPuzzle( d, mBoard.mLastChosenLevels[ d - 1 ] );
				}
			}
		}
	}

	void openMenu()
	{
		// Returns at once while a menu is showing, so repeated Menu presses can't stack layouts.
		if ( mMenu != null )
			return;
		showXMasModeDialog( false );
		mMenu = (AIF_LinearLayout) getLayoutInflater().inflate( R.layout.menu, (ViewGroup) findViewById( R.id.Root ), false );
		// The menu posts its animation messages to this handler, where handleMessage detaches it
		// when dead.
		mMenu.setActivityHandler( mActivityHandler );
		// Only the menu's direct children get this listener.
		for ( int i = 0; i < mMenu.getChildCount(); i++ )
			mMenu.getChildAt( i ).setOnClickListener( this );
		( (ViewGroup) findViewById( R.id.Root ) ).addView( mMenu );
		prepareSignInButtons( this, GetFont(), Typeface.NORMAL );
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if ( mMenu != null && keyCode == KeyEvent.KEYCODE_BACK )
		{
			mMenu.dismissLayout();
			return true;
		}
		// Every key other than Back with a menu open goes to the board, and the board's answer is
		// returned; super.onKeyDown is never called here.
		return mBoard.onKeyDown( keyCode, event );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		return onCreateDialog_Base( id );
	}

	// the internal records are loaded; old records on external storage are looked for when this
	// install has none of its own yet
	@Override
	protected boolean attemptInternalStatsLoad()
	{
		// Returns true when the internal load failed.
		return ! loadRecords( internalRecords() );
	}

	File internalRecords()
	{
		return new File( getFilesDir(), RECORDS_FILE );
	}

	File externalRecords()
	{
		// A fixed file at the root of shared external storage.
		return new File( Environment.getExternalStorageDirectory(), EXTERNAL_RECORDS_FILE );
	}

	@Override
	public boolean checkIfExternalStatsFileExists()
	{
		return externalRecords().exists();
	}

	@Override
	protected boolean areThereExistingInternalStatsLogged()
	{
		// Checks every level of all six difficulties; a single best score below 9999 counts as
		// existing records.
		for ( int d = 1; d <= 6; d++ )
			for ( int level = 0; level < MoveItGridView.CURRENT_LEVELS_PER_DIFFICULTY; level++ )
				if ( mBoard.getBestScore( d, level ) < 9999 )
					return true;
		return false;
	}

	@Override
	protected void responseToRestoreOldStats( boolean yes )
	{
		// Only when the player agrees and the old file loads are the records copied to the
		// internal file, so later launches read them from there, and the on-screen indicators are
		// refreshed.
		if ( yes && loadRecords( externalRecords() ) )
		{
			saveRecords( internalRecords() );
			mBoard.updateInGameIndicators( false );
		}
	}

	@Override
	protected boolean usingNewPermissionSystemForExternalStorage() { return true; }

	@Override
	public boolean UsesMultiplayer() { return false; }

	@Override
	public boolean UsesCloudSave() { return false; }

	@Override
	public boolean IsAmazonVersion() { return false; }

	@Override
	public boolean IsVersionPaid() { return true; }

	@Override
	public void HideActionBar()
	{
		ActionBar bar = getActionBar();
		if ( bar != null )
			bar.hide();
	}

	@Override
	public void ShowActionBar()
	{
		ActionBar bar = getActionBar();
		if ( bar != null )
			bar.show();
	}

	@Override
	public boolean DoPrivacyPolicy() { return true; }

	@Override
	public Typeface GetFont() { return null; }

	@Override
	public boolean GetLargeAdsOk() { return false; }

	@Override
	public boolean Get_ScreenTransitions() { return true; }

	@Override
	public int Get_AdContainerID() { return R.id.Ads; }

	@Override
	public void PlayButtonSFX()
	{
		getWindow().getDecorView().playSoundEffect( SoundEffectConstants.CLICK );
	}

	@Override
	public String Get_AppName() { return "moveit"; }

	// no key is made for the package check in initGoogleServices
	@Override
	public long GetPKID() { return 0; }

	@Override
	public int GetDialogBackground() { return R.drawable.dialog_bg; }

	@Override
	public int GetDialogStyle() { return R.style.Dialog; }

	@Override
	public int getGameSpecificHardcodedPushes( String package_ ) { return 0; }

	/**
	 * The activity serves as the click listener for the views the base sets up as well.
	 */
	@Override
	public View.OnClickListener getOnClickListener() { return this; }

	@Override
	public int getSignInButton_ViewID() { return R.id.SignIn; }

	@Override
	public int getSignOutButton_ViewID() { return R.id.SignOut; }
}
