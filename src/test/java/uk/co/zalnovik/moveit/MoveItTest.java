/*
 * Builds the MoveIt activity with Robolectric in landscape and drives it through its buttons,
 * menu, dialogs and board. Tests check the text views, toasts, saved files, preferences and
 * started intents that result. Each test starts with a US country and time zone and the festive
 * question switched off, unless the test changes these first; the default time zone is put back
 * afterwards. Board moves use the helpers from MoveItGridViewTest, and clicks and presses idle the
 * main looper so posted work finishes before the next check.
 */
package uk.co.zalnovik.moveit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zalnovik.moveit.MoveItGridViewTest.drag;
import static uk.co.zalnovik.moveit.MoveItGridViewTest.firstLegalMove;
import static uk.co.zalnovik.moveit.MoveItGridViewTest.idle;
import static uk.co.zalnovik.moveit.MoveItGridViewTest.solution;
import static uk.co.zalnovik.moveit.MoveItGridViewTest.touch;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.games.Games;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.zalnovik.aifbase_paid.AIFBase_Paid;

/**
 * The activity as the program joins it, built by Robolectric and driven after onCreate: the
 * package check in initGoogleServices stays in force, so the activity is finishing from the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MoveItTest {
    /**
     * Saved so that restoreTimeZone can undo the change made by country.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<MoveIt> controller;
    private MoveIt activity;

    @Before
    public void outsideTheEuAndNotAskedAboutFestiveMode() {
        country("us", "America/New_York");
        // Committed before the activity starts, so the festive question does not appear in tests
        // that don't expect it.
        prefs().edit().putBoolean("mFestiveMode_DontAsk", true).commit();
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    private static void country(String iso, String zoneId) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Sets the SIM country, the network country and the default time zone together, so
        // whichever of them the activity reads, they agree.
        shadowOf(tm).setSimCountryIso(iso);
        shadowOf(tm).setNetworkCountryIso(iso);
        TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MoveIt", Context.MODE_PRIVATE);
    }

    private MoveIt start() {
        // setup runs create, start and resume, and the one-second idle lets work posted during
        // startup run.
        controller = Robolectric.buildActivity(MoveIt.class).setup();
        activity = controller.get();
        idle(1);
        return activity;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(2);
    }

    private void menu(int id) {
        // Opens the menu first, then clicks the item inside it.
        click(R.id.MenuButton);
        click(id);
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    private static void press(Dialog d, int buttonId) {
        d.findViewById(buttonId).performClick();
        idle(1);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void legalMove() {
        int[] move = firstLegalMove(activity.mBoard);
        drag(activity.mBoard, move[0], move[1]);
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static Field field(String name) throws Exception {
        // Private fields of AIFBase_Paid are reached by reflection so that a test can set their
        // state directly.
        Field f = AIFBase_Paid.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void startShowsThePuzzleWithItsTexts() {
        start();
        // The activity is already finishing, as the class comment explains, yet the board below
        // still works.
        assertTrue(activity.isFinishing());
        assertEquals(1, activity.mBoard.mCurrentDifficulty);
        assertEquals(0, activity.mBoard.mCurrentPuzzle);
        assertEquals("Moves 0", text(R.id.Moves));
        assertEquals("Target " + activity.mBoard.eng_getSolutionLength(), text(R.id.Target));
        // Puzzle index 0 is shown as 1 of 112.
        assertEquals("Puzzle\n1/112", text(R.id.PuzzleNumber));
        assertTrue(activity.mBoard.getWidth() > 0);
        // With no moves played, undo is disabled.
        assertFalse(activity.findViewById(R.id.UndoButton).isEnabled());
    }

    @Test
    public void aMoveMadeOnTheBoardCounts() {
        start();
        legalMove();
        assertEquals("Moves 1", text(R.id.Moves));
        assertTrue(activity.findViewById(R.id.UndoButton).isEnabled());
    }

    @Test
    public void aSolvedPuzzleLeadsToTheNextOnATap() {
        start();
        MoveItGridView board = activity.mBoard;
        int par = board.eng_getSolutionLength();
        // Solving in par shows the gold cup toast and writes the records file.
        for (int[] step : solution(board)) drag(board, step[0], step[1]);
        idle(10);
        assertTrue(board.isGameOver());
        assertEquals(par, board.getBestScore(1, 0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Puzzle complete! Gold cup"));
        assertTrue(new File(activity.getFilesDir(), MoveIt.RECORDS_FILE).exists());

        // A tap anywhere on the finished board moves on to the next puzzle.
        board.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        idle(1);
        assertEquals(1, board.mCurrentPuzzle);
        assertFalse(board.isGameOver());
    }

    @Test
    public void undoAndRestart() {
        start();
        legalMove();
        // Undoing the only move brings the counter back to 0.
        click(R.id.UndoButton);
        assertEquals("Moves 0", text(R.id.Moves));

        legalMove();
        legalMove();
        // Restart clears the history after two moves.
        menu(R.id.Restart);
        assertEquals(0, activity.mBoard.eng_getCurrentMovesInHistory());
        assertEquals("Moves 0", text(R.id.Moves));
    }

    @Test
    public void aHintPlaysOnToTheGoalAndTheFullSolutionComesBack() {
        start();
        MoveItGridView board = activity.mBoard;
        legalMove();
        // With no record, Solution on a part-played board plays on to the goal, ends the game and
        // marks the record as hint-used.
        menu(R.id.Solution);
        idle(120);
        assertTrue(board.isGameOver());
        assertTrue(board.getUsedHintFromBestScore(1, 0));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Puzzle complete!"));

        // on the finished board: the stored solution, then this finished game back
        int finished = board.eng_getUniqueMovesInHistory();
        // On the finished board, mode 2 shows the stored solution; then the finished game comes
        // back with the same number of moves.
        menu(R.id.Solution);
        assertEquals(2, board.mShowingSolution);
        idle(120);
        assertEquals(0, board.mShowingSolution);
        assertTrue(board.isGameOver());
        assertEquals(finished, board.eng_getUniqueMovesInHistory());

        // On the next puzzle, with a record of 20 set, Solution runs in mode 1 and then returns
        // the unfinished game with its single move.
        menu(R.id.Next);
        legalMove();
        board.setBestScore(20, 1, 1, 0);
        menu(R.id.Solution);
        assertEquals(1, board.mShowingSolution);
        idle(120);
        assertEquals(0, board.mShowingSolution);
        assertFalse(board.isGameOver());
        assertEquals(1, board.eng_getUniqueMovesInHistory());
    }

    @Test
    public void theDemoPlaysLevelsUntilAPuzzleIsChosen() {
        start();
        MoveItGridView board = activity.mBoard;
        menu(R.id.Demo);
        assertTrue(board.mDemoMode);
        for (int id : new int[] { R.id.PuzzleNumber, R.id.Moves, R.id.Target, R.id.Record })
            assertFalse(activity.findViewById(id).isShown());
        int first = board.mCurrentPuzzle;
        // Waits up to 120 one-second steps for the demo to move on. Demo levels use difficulty 0
        // and cycle through 12 puzzles.
        for (int s = 0; s < 120 && board.mCurrentPuzzle == first; s++) idle(1);
        assertEquals(0, board.mCurrentDifficulty);
        assertEquals((first + 1) % 12, board.mCurrentPuzzle);

        // Next leaves the demo and goes to puzzle 1 of difficulty 1, shown as 2 of 112, with the
        // texts visible again.
        menu(R.id.Next);
        assertFalse(board.mDemoMode);
        assertEquals(1, board.mCurrentDifficulty);
        assertEquals(1, board.mCurrentPuzzle);
        assertTrue(activity.findViewById(R.id.PuzzleNumber).isShown());
        assertEquals("Puzzle\n2/112", text(R.id.PuzzleNumber));
    }

    @Test
    public void previousNextAndDifficulty() {
        start();
        MoveItGridView board = activity.mBoard;
        menu(R.id.Next);
        assertEquals(1, board.mCurrentPuzzle);
        menu(R.id.Previous);
        // Going back from puzzle 0 wraps round to the last puzzle, 111.
        menu(R.id.Previous);
        assertEquals(111, board.mCurrentPuzzle);
        menu(R.id.Difficulty3);
        assertEquals(3, board.mCurrentDifficulty);
        // Each difficulty keeps its own current puzzle: difficulty 3 starts at 0, and returning to
        // difficulty 1 gives 111 again.
        assertEquals(0, board.mCurrentPuzzle);
        menu(R.id.Difficulty1);
        assertEquals(1, board.mCurrentDifficulty);
        assertEquals(111, board.mCurrentPuzzle);
    }

    @Test
    public void theGameAndRecordsComeBackWhenTheActivityIsMadeAgain() {
        start();
        menu(R.id.Difficulty2);
        menu(R.id.Next);
        legalMove();
        activity.mBoard.setBestScore(12, 2, 0, 0);
        // Pause, stop and destroy save the game and records that the next start restores.
        controller.pause().stop().destroy();

        start();
        MoveItGridView board = activity.mBoard;
        assertEquals(2, board.mCurrentDifficulty);
        assertEquals(1, board.mCurrentPuzzle);
        assertEquals(1, board.eng_getUniqueMovesInHistory());
        assertEquals(12, board.getBestScore(2, 0));
    }

    @Test
    public void privacyAcceptedIsKept() {
        // A UK country and London time zone bring up the privacy dialog at start.
        country("gb", "Europe/London");
        start();
        Dialog privacy = dialog();
        assertNotNull(privacy.findViewById(uk.co.zalnovik.aifbase_paid.R.id.Text_Privacy));
        press(privacy, R.id.YesButton);
        // After accepting, the next dialog has a Continue button, and pause saves the acceptance.
        assertNotNull(dialog().findViewById(R.id.ContinueButton));
        controller.pause();
        assertTrue(prefs().getBoolean("mPrivacyAccepted", false));
    }

    @Test
    public void privacyRefusedWarnsThenExits() {
        country("gb", "Europe/London");
        start();
        Dialog privacy = dialog();
        assertEquals("No", ((TextView) privacy.findViewById(R.id.NoButton)).getText().toString());
        press(privacy, R.id.NoButton);
        Dialog warning = dialog();
        assertEquals(activity.getString(R.string.must_accept_2), ((TextView) warning.findViewById(R.id.Text)).getText().toString());
        press(warning, R.id.ContinueButton);
        Dialog again = dialog();
        // After the warning, the privacy dialog returns with an Exit button. Choosing it finishes
        // the activity while the dialog is still showing, and the acceptance stays unsaved.
        assertEquals("Exit", ((TextView) again.findViewById(R.id.NoButton)).getText().toString());
        press(again, R.id.NoButton);
        assertTrue(activity.isFinishing());
        assertTrue(again.isShowing());
        controller.pause();
        assertFalse(prefs().getBoolean("mPrivacyAccepted", false));
    }

    @Test
    public void oldRecordsOnExternalStorageAreRestoredOnceStorageIsAllowed() throws Exception {
        // The first byte is set to 2, and every pair from index 7 onward is filled with the same
        // two bytes. The first pair is then set to 5 and 0, which the test later reads as the best
        // score of difficulty 1, puzzle 0.
        byte[] records = new byte[1 + 6 + 6 * 400];
        records[0] = 2;
        for (int i = 7; i < records.length; i += 2) {
            records[i] = 0x0f;
            records[i + 1] = 0x27;
        }
        records[7] = 5;
        records[8] = 0;
        // Written to external storage before start, so the activity finds it at launch.
        FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), MoveIt.EXTERNAL_RECORDS_FILE));
        out.write(records);
        out.close();

        start();
        // An explanation dialog comes first, and continuing requests read access to external
        // storage.
        Dialog explain = dialog();
        assertEquals(activity.getString(R.string.permission_warning_paid), ((TextView) explain.findViewById(R.id.Text)).getText().toString());
        press(explain, R.id.ContinueButton);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is made in the shadow application, and the result is delivered by calling the
        // callback directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(0x192, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Dialog restore = dialog();
        assertEquals(activity.getString(R.string.restore_stats_question), ((TextView) restore.findViewById(R.id.Text)).getText().toString());
        // Choosing to restore loads the record into the board and writes the records file to
        // internal storage.
        press(restore, R.id.YesButton);
        assertEquals(5, activity.mBoard.getBestScore(1, 0));
        assertTrue(new File(activity.getFilesDir(), MoveIt.RECORDS_FILE).exists());
    }

    @Test
    public void festiveChoicesAreSaved() throws Exception {
        // Preferences are cleared so the festive question may be asked, and the Christmas flag is
        // forced on; the menu button then brings up the festive dialog.
        prefs().edit().clear().commit();
        start();
        field("isChristmasPeriod").setBoolean(activity, true);
        click(R.id.MenuButton);
        Dialog festive = dialog();
        assertNotNull(festive.findViewById(R.id.MaybeButton));
        // Yes turns festive mode on and stops the question being asked again, and pause saves
        // both.
        press(festive, R.id.YesButton);
        controller.pause();
        assertTrue(prefs().getBoolean("mFestiveMode", false));
        assertTrue(prefs().getBoolean("mFestiveMode_DontAsk", false));
    }

    @Test
    public void moreGamesFillsItsSlotsAndAClickOpensTheStore() {
        start();
        menu(R.id.MoreGames);
        View slot = null;
        // Every one of the 12 slots has a name, and only the slot named for this game shows its
        // tick. The first other slot is kept for the click.
        for (int i = 1; i <= 12; i++) {
            int name = id("PromoText" + i);
            assertFalse(text(name).isEmpty());
            // only this game itself is installed
            boolean self = text(name).equals("Move it!");
            assertEquals(self ? View.VISIBLE : View.INVISIBLE, activity.findViewById(id("PromoTick" + i)).getVisibility());
            if (slot == null && !self) slot = activity.findViewById(id("Promo" + i));
        }
        slot.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is a market details URL for a package under this prefix, with a referrer
        // naming moveit as the source.
        assertTrue(store.getDataString().startsWith("market://details?id=uk.co.zalnovik."));
        assertTrue(store.getDataString().endsWith("&referrer=utm_source%3Dmoveit%26utm_campaign%3Dcrossprom"));
        click(R.id.CloseMoreGames);
        assertNull(activity.findViewById(R.id.MoreGamesPanel));
    }

    @Test
    public void achievementsWaitForSignInAndSignOutHidesThem() {
        start();
        assertFalse(activity.isSignedIn());
        // Choosing achievements while signed out signs in first, then opens the achievements
        // screen for a result and resets the pending target to -1.
        menu(R.id.Achievements);
        assertTrue(activity.isSignedIn());
        Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Games.ACTION_ACHIEVEMENTS, shown.getAction());
        assertEquals(-1, activity.mMoveToAfterSignIn);

        // Once signed in, the menu hides Sign in; signing out brings it back and hides Sign out.
        click(R.id.MenuButton);
        assertEquals(View.GONE, activity.findViewById(R.id.SignIn).getVisibility());
        click(R.id.SignOut);
        assertFalse(activity.isSignedIn());
        click(R.id.MenuButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.SignIn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.SignOut).getVisibility());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void theMenuFitsTheWindowAnimatesInAndIsRemovedAfterItsExit() {
        start();
        click(R.id.MenuButton);
        AIF_LinearLayout menu = activity.mMenu;
        assertEquals(AIF_LinearLayout.STATE_ACTIVE, menu.getLayoutState());
        assertTrue(menu.getChildAt(0).isEnabled());
        int height = activity.getWindow().getDecorView().getHeight();
        int[] at = new int[2];
        // Every visible button must have a height and lie fully inside the window.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View button = menu.getChildAt(i);
            if (button.getVisibility() == View.GONE) continue;   // sign-out while signed out
            button.getLocationInWindow(at);
            assertTrue(button.getHeight() > 0 && at[1] >= 0 && at[1] + button.getHeight() <= height);
        }

        // Back starts the menu's exit. Once it ends, the menu is detached and the activity drops
        // its reference.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(AIF_LinearLayout.STATE_ENDING, menu.getLayoutState());
        idle(5);
        assertNull(activity.mMenu);
        assertNull(menu.getParent());
    }

    @Test
    public void aPanelWithoutAnimationAttributesComesAndGoesAtOnce() {
        // With no animation attributes, the panel is active as soon as it is laid out and dead as
        // soon as it is dismissed.
        AIF_LinearLayout panel = new AIF_LinearLayout(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        panel.layout(0, 0, 100, 100);
        assertEquals(AIF_LinearLayout.STATE_ACTIVE, panel.getLayoutState());
        panel.dismissLayout();
        assertEquals(AIF_LinearLayout.STATE_DEAD, panel.getLayoutState());
    }
}
