/*
 * Drives MoveItGridView the way the activity and the player do. Tests create the view with a
 * collecting handler and text views, set up a puzzle, lay it out at 800x600, then play through
 * synthetic drags or direct engine calls. Moves are pairs of block id and step: 1 and -1 move one
 * column, 13 and -13 one row. Each drag idles the looper so the move and its follow-up finish
 * before the next check. The static helpers are shared with MoveItTest.
 */
package uk.co.zalnovik.moveit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.zalnovik.fireballUI.GridSquareBase;

/** The engine through MoveItGridView, driven as the activity and the player drive it. */
@RunWith(RobolectricTestRunner.class)
public class MoveItGridViewTest {
    private final List<Integer> messages = new ArrayList<>();
    /**
     * These are the moves and target views passed to initView; tests read their text to check the
     * counters shown to the player.
     */
    private TextView moves, target;

    private MoveItGridView newView(boolean demo) {
        Context context = RuntimeEnvironment.getApplication();
        Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what));
        MoveItGridView view = new MoveItGridView(context, null);
        moves = new TextView(context);
        target = new TextView(context);
        // The last argument is the demo flag.
        view.initView(handler, moves, target, new TextView(context), new TextView(context), null, null, true, 0, true, demo);
        return view;
    }

    private MoveItGridView game(int difficulty, int puzzle) {
        MoveItGridView view = newView(false);
        view.SetUpNewGame(difficulty, puzzle, false);
        // Layout at 800x600 gives the squares real positions, which drag reads.
        view.layout(0, 0, 800, 600);
        return view;
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The stored solution of a puzzle, as the engine loads it for a replay. */
    static List<int[]> solution(MoveItGridView view) {
        // Setting up with true loads the stored solution into the history, and each step is cloned
        // into the list. The second setup with false restarts the puzzle, so calling this drops
        // any moves already played; tests call it before playing.
        view.SetUpNewGame(view.mCurrentDifficulty, view.mCurrentPuzzle, true);
        List<int[]> steps = new ArrayList<>();
        for (int i = 0; i < view.eng_getTotalMovesInHistory(); i++) steps.add(view.eng_getMoveDataFromHistory(i).clone());
        view.SetUpNewGame(view.mCurrentDifficulty, view.mCurrentPuzzle, false);
        return steps;
    }

    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** The player drags block id by one cell in the direction of step. */
    static void drag(MoveItGridView view, int id, int step) {
        GridSquareBase square = view.getSquareOfFloaterID((short) id);
        // Starts at the centre of the block's square. Steps 1 and -1 move one square width, 13 and
        // -13 one square height, and any other step gives no offset.
        float x = square.posX + square.sizeX / 2f, y = square.posY + square.sizeY / 2f;
        float dx = step == 1 ? square.sizeX : step == -1 ? -square.sizeX : 0;
        float dy = step == 13 ? square.sizeY : step == -13 ? -square.sizeY : 0;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx, y + dy));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, x + dx, y + dy));
        // Five seconds lets the move animation and its completion run before the next drag.
        idle(5);
    }

    /** The first move in the engine's list of legal moves. */
    static int[] firstLegalMove(MoveItGridView view) {
        // Fails the test if the position has no legal move; index 0 is just the first move
        // generated.
        assertTrue(view.eng_generateLegalMoves() > 0);
        return view.eng_getMoveData(0).clone();
    }

    private static int[] origin(MoveItGridView view, int id) {
        int[] shape = view.eng_getShape(id);
        // Elements 3 and 4 of a shape record are its grid position, which tests compare before and
        // after moves.
        return new int[] { shape[3], shape[4] };
    }

    @Test
    public void aLevelIsSetUpWithItsBoardPiecesAndTarget() {
        MoveItGridView view = game(1, 0);
        int w = view.eng_getMaxX(), h = view.eng_getMaxY(), par = view.eng_getSolutionLength();
        // Boards are 4 to 7 squares on each side, the par is at least 2, and no moves have been
        // played yet.
        assertTrue(w >= 4 && w <= 7 && h >= 4 && h <= 7);
        assertTrue(par >= 2);
        assertEquals(0, view.eng_getUniqueMovesInHistory());
        assertEquals(MoveItGridView.TEST_CONTINUES, view.eng_testGameState());
        assertTrue(target.getText().toString().contains(String.valueOf(par)));

        int[] goal = view.eng_getSolutionShape();
        // The goal shape's position is one cell right of and below the top-left of its 5x5
        // pattern. The target image must therefore show at both (gx,gy) and (gx-1,gy-1).
        int targetImage = view.getSquare(goal[3] + goal[4] * w).baseImageID;
        assertEquals(targetImage, view.getSquare(goal[3] - 1 + (goal[4] - 1) * w).baseImageID);
        int occupied = 0;
        for (int id = 1; id <= view.eng_getNumShapes(); id++) {
            int[] shape = view.eng_getShape(id);
            assertEquals(id, shape[0]);
            assertNotEquals(69, shape[1]);
            assertNotEquals(70, shape[1]);
            for (int p = 0; p < 25; p++) {
                // The 5x5 pattern is walked cell by cell. Cells holding 0x25 are skipped, and
                // every other cell must land on the board at the block's offset, with that block's
                // id as its floater.
                if (MoveItGridView.KShapeList[shape[1]][p] == 0x25) continue;
                int x = shape[3] - 1 + p % 5, y = shape[4] - 1 + p / 5;
                assertTrue(x >= 0 && x < w && y >= 0 && y < h);
                assertEquals(id, view.getSquare(x + y * w).floaterTypeID);
                occupied++;
            }
        }
        assertEquals(45, view.eng_getShape(1)[1]);
        int empty = 0;
        for (int sq = 0; sq < w * h; sq++) if (view.getSquare(sq).floaterTypeID == -1) empty++;
        // Covered cells plus empty cells must account for the whole board, so nothing else sits on
        // it.
        assertEquals(w * h - occupied, empty);
        int targets = 0;
        for (int sq = 0; sq < w * h; sq++) if (view.getSquare(sq).baseImageID == targetImage) targets++;
        // Exactly four squares carry the target image.
        assertEquals(4, targets);
    }

    @Test
    public void inPortraitTheBoardTurnsAndAForegroundCoversItFromItsTopLeft() {
        MoveItGridView view = newView(false);
        // Portrait is chosen before the puzzle is set up, and the view is then laid out taller
        // than wide.
        view.mLandscapeMode = false;
        view.SetUpNewGame(1, 0, false);
        view.layout(0, 0, 600, 800);
        // Square 0 drawn below square 1 shows that the board is turned.
        assertTrue(view.getSquare(0).posY > view.getSquare(1).posY);
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
        for (int sq = 0; sq < view.eng_getMaxX() * view.eng_getMaxY(); sq++) {
            left = Math.min(left, view.getSquare(sq).posX);
            top = Math.min(top, view.getSquare(sq).posY);
        }
        view.loadForegroundImage(R.drawable.target_square);
        float[] lastDrawn = new float[2];
        // This Canvas keeps only the position of the last bitmap drawn, which is the foreground
        // over the board. That position must match the smallest square x and y.
        view.draw(new Canvas() {
            @Override public void drawBitmap(Bitmap bitmap, float x, float y, Paint paint) {
                lastDrawn[0] = x;
                lastDrawn[1] = y;
            }
        });
        assertEquals(left, lastDrawn[0], 0);
        assertEquals(top, lastDrawn[1], 0);
    }

    @Test
    public void legalMovesArePlayedAndIllegalOnesRefused() {
        MoveItGridView view = game(1, 0);
        int[] move = firstLegalMove(view);
        int[] before = origin(view, move[0]);
        // Looks for a step that some other block cannot take, trying right, left, down, then up.
        // The loop stops at the first illegal step, and the following assert fails if all four are
        // legal.
        int other = move[0] == 1 ? 2 : 1;
        int[] blocked = { other, 0 };
        for (int step : new int[] { 1, -1, 13, -13 }) {
            blocked[1] = step;
            if (!view.eng_isMoveLegal(blocked)) break;
        }
        assertFalse(view.eng_isMoveLegal(blocked));
        int[] otherBefore = origin(view, other);

        // A drag the engine refuses leaves the block in place and adds nothing to the history.
        drag(view, blocked[0], blocked[1]);
        assertArrayEquals(otherBefore, origin(view, other));
        assertEquals(0, view.eng_getCurrentMovesInHistory());

        drag(view, move[0], move[1]);
        int[] after = origin(view, move[0]);
        // The block's origin changes by exactly one cell in the direction of the step.
        assertEquals(before[0] + (move[1] == 1 ? 1 : move[1] == -1 ? -1 : 0), after[0]);
        assertEquals(before[1] + (move[1] == 13 ? 1 : move[1] == -13 ? -1 : 0), after[1]);
        assertEquals(1, view.eng_getUniqueMovesInHistory());
        assertTrue(moves.getText().toString().contains("1"));
        // Block 1 is expected to send a different sound message from the other blocks.
        assertTrue(messages.contains(move[0] == 1 ? MoveItGridView.MESSAGE_MOVEIT_PIECE_SFX_2 : MoveItGridView.MESSAGE_MOVEIT_PIECE_SFX));
    }

    @Test
    public void solvingByTheStoredSolutionEndsTheGameWithARecordAndGoldCup() {
        MoveItGridView view = game(1, 0);
        int par = view.eng_getSolutionLength();
        // Each stored step becomes one drag, so a block moved several cells takes several drags.
        for (int[] step : solution(view)) drag(view, step[0], step[1]);

        assertEquals(MoveItGridView.TEST_SOLUTIONFOUND, view.eng_testGameState());
        assertTrue(view.isGameOver());
        assertEquals(par, view.eng_getUniqueMovesInHistory());
        assertEquals(par, view.getBestScore(1, 0));
        assertFalse(view.getUsedHintFromBestScore(1, 0));
        // Solving in par without a hint earns cup 3 and counts as perfect.
        assertEquals(3, view.mLastWonCup);
        assertTrue(view.mLastPuzzleWasPerfect);
        assertTrue(messages.contains(MoveItGridView.MESSAGE_MOVEIT_PUZZLE_COMPLETE_SFX));
    }

    @Test
    public void undoTakesBackTheLastMoveAndRestartGoesBackToTheStart() {
        MoveItGridView view = game(1, 0);
        List<int[]> steps = solution(view);
        int[] start1 = origin(view, steps.get(0)[0]);
        int i = 0;
        int firstId = steps.get(0)[0];
        while (steps.get(i)[0] == firstId) drag(view, firstId, steps.get(i++)[1]);
        int secondId = steps.get(i)[0];
        int[] start2 = origin(view, secondId);
        drag(view, secondId, steps.get(i)[1]);
        assertEquals(2, view.eng_getUniqueMovesInHistory());

        // Undo takes back only the second block's move. The first block is still away from its
        // start, with each position compared as the single number x*100+y.
        view.rewindMove();
        assertEquals(1, view.eng_getUniqueMovesInHistory());
        assertArrayEquals(start2, origin(view, secondId));
        assertNotEquals(start1[0] * 100 + start1[1], origin(view, firstId)[0] * 100 + origin(view, firstId)[1]);

        // Back at the start, a further undo leaves the history at 0.
        view.rewindToStart();
        assertEquals(0, view.eng_getCurrentMovesInHistory());
        assertEquals(0, view.eng_getUniqueMovesInHistory());
        assertArrayEquals(start1, origin(view, firstId));
        view.rewindMove();
        assertEquals(0, view.eng_getCurrentMovesInHistory());
    }

    @Test
    public void aDragThereAndBackLeavesNoMove() {
        MoveItGridView view = game(1, 0);
        int[] move = firstLegalMove(view);
        int[] before = origin(view, move[0]);
        drag(view, move[0], move[1]);
        // Dragging back by the opposite step cancels the move, leaving neither a current nor a
        // unique move.
        drag(view, move[0], -move[1]);
        assertArrayEquals(before, origin(view, move[0]));
        assertEquals(0, view.eng_getCurrentMovesInHistory());
        assertEquals(0, view.eng_getUniqueMovesInHistory());
    }

    @Test
    public void aHintReplaysThePlayersMovesThenLeadsOnToTheGoal() {
        MoveItGridView view = game(1, 0);
        int[] move = firstLegalMove(view);
        drag(view, move[0], move[1]);
        messages.clear();

        // Starting the hint rewinds to the start but keeps the player's move first in the history,
        // ready to be replayed.
        view.startSolutionMode(false);
        assertEquals(0, view.eng_getCurrentMovesInHistory());
        assertArrayEquals(move, view.eng_getMoveDataFromHistory(0));
        // Two minutes of fake time covers the replay and the moves on to the goal.
        idle(120);
        assertTrue(messages.contains(MoveItGridView.MESSAGE_SOLUTION_DONE));
        assertEquals(MoveItGridView.TEST_SOLUTIONFOUND, view.eng_testGameState());
        assertEquals(view.eng_getTotalMovesInHistory(), view.eng_getCurrentMovesInHistory());

        // Accepting the hint completes the puzzle and marks its record as hint-used.
        view.testAfterHintAccepted();
        idle(1);
        assertTrue(messages.contains(MoveItGridView.MESSAGE_MOVEIT_PUZZLE_COMPLETE));
        assertTrue(view.getUsedHintFromBestScore(1, 0));
    }

    @Test
    public void theFullSolutionIsShownAndTheGameComesBackAfterIt() {
        MoveItGridView view = game(1, 0);
        // Records take a score, difficulty, puzzle and hint flag. With this record present,
        // solution mode reports 1, and the player's game comes back afterwards.
        view.setBestScore(9, 1, 0, 0);
        int[] move = firstLegalMove(view);
        drag(view, move[0], move[1]);
        int[] moved = origin(view, move[0]);

        view.startSolutionMode(false);
        assertEquals(1, view.mShowingSolution);
        idle(120);
        assertTrue(messages.contains(MoveItGridView.MESSAGE_SOLUTION_DONE));
        assertEquals(MoveItGridView.TEST_SOLUTIONFOUND, view.eng_testGameState());

        // Reverting restores the single move the player made, and the game continues.
        view.revertAfterSolutionMode();
        assertEquals(1, view.eng_getCurrentMovesInHistory());
        assertArrayEquals(moved, origin(view, move[0]));
        assertEquals(MoveItGridView.TEST_CONTINUES, view.eng_testGameState());
    }

    @Test
    public void aSavedGameAndTheRecordsComeBack() throws Exception {
        MoveItGridView view = game(2, 5);
        List<int[]> steps = solution(view);
        // Three solution steps may make fewer than three unique moves, so the count is read back
        // rather than assumed.
        for (int i = 0; i < 3; i++) drag(view, steps.get(i)[0], steps.get(i)[1]);
        int unique = view.eng_getUniqueMovesInHistory();
        int[][] where = new int[view.eng_getNumShapes()][];
        for (int id = 1; id <= where.length; id++) where[id - 1] = origin(view, id);
        // This record is for a different puzzle and has the hint flag set.
        view.setBestScore(7, 3, 11, 1);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File game = new File(dir, "game"), records = new File(dir, "records");
        assertTrue(view.SaveCurrentGame(new FileOutputStream(game)));
        view.SaveCurrentRecords(new FileOutputStream(records));

        MoveItGridView again = newView(false);
        // The fresh view is first set to another puzzle, so the restored difficulty, puzzle and
        // positions can only come from the files.
        again.SetUpNewGame(1, 0, false);
        assertTrue(again.RestoreSavedGame(new FileInputStream(game)));
        assertTrue(again.RestoreCurrentRecords(new FileInputStream(records)));
        assertEquals(2, again.mCurrentDifficulty);
        assertEquals(5, again.mCurrentPuzzle);
        assertEquals(unique, again.eng_getUniqueMovesInHistory());
        for (int id = 1; id <= where.length; id++) assertArrayEquals(where[id - 1], origin(again, id));
        assertEquals(7, again.getBestScore(3, 11));
        assertTrue(again.getUsedHintFromBestScore(3, 11));
    }

    @Test
    public void theDemoPlaysALevelThrough() {
        MoveItGridView view = newView(true);
        // The demo chooses its own level and plays it through while the looper idles.
        view.SetUpNextDemoLevel();
        view.layout(0, 0, 800, 600);
        view.startDemoMode();
        idle(120);
        assertTrue(messages.contains(MoveItGridView.MESSAGE_SOLUTION_DONE));
        assertEquals(MoveItGridView.TEST_SOLUTIONFOUND, view.eng_testGameState());
        // The demo reaches the goal without the reward sound.
        assertFalse(messages.contains(MoveItGridView.MESSAGE_MOVEIT_REWARD_SFX));
    }

    @Test
    public void theHistoryLimitEndsTheGame() {
        MoveItGridView view = game(1, 0);
        // Alternating a move with its reverse through eng_playUserMove fills the history to its
        // maximum. Each call counts towards the limit, unlike a drag there and back.
        int[] move = firstLegalMove(view), back = { move[0], -move[1] };
        int max = view.eng_getMaxMovesInHistory();
        for (int i = 0; i < max; i++) assertTrue(view.eng_playUserMove(i % 2 == 0 ? move : back));
        assertEquals(MoveItGridView.TEST_LIMITHIT, view.eng_testGameState());
        assertTrue(view.isGameOver());
        // Once the limit is hit, both the engine call and IsMoveLegal refuse further moves.
        assertFalse(view.eng_playUserMove(move));
        assertFalse(view.IsMoveLegal(move[1]));
    }

    @Test
    public void theSolversHintFromPartWayNeedsTheRestOfThePar() {
        MoveItGridView view = game(3, 7);
        int par = view.eng_getSolutionLength();
        List<int[]> steps = solution(view);
        int first = steps.get(0)[0], i = 0;
        while (steps.get(i)[0] == first) view.eng_playUserMove(steps.get(i++));
        // The solver's continuation is appended to the history. Its steps are grouped into runs by
        // the same block, and the test expects par minus one runs, because the first run already
        // used one move.
        int added = view.eng_prepareSolutionMode();
        int runs = 0;
        for (int k = i; k < i + added; k++) {
            if (k == i || view.eng_getMoveDataFromHistory(k)[0] != view.eng_getMoveDataFromHistory(k - 1)[0]) runs++;
        }
        assertEquals(par - 1, runs);
    }

    @Test
    public void puzzlesAreTheSameEachTimeAndHarderWithDifficulty() {
        MoveItGridView view = newView(false);
        int previous = 0;
        // For each difficulty from 1 to 6, the pars of levels 1 to 4 are summed, and each sum must
        // be larger than the one before.
        for (int difficulty = 1; difficulty <= 6; difficulty++) {
            int par = 0;
            for (int level = 1; level <= 4; level++) {
                view.eng_initNewGame(difficulty, level, false);
                par += view.eng_getSolutionLength();
            }
            assertTrue("difficulty " + difficulty, par > previous);
            previous = par;
        }
        // Shape 2 of difficulty 6 level 4 is kept, another puzzle is loaded, and loading the same
        // puzzle again must rebuild the shape exactly.
        int[] shape = view.eng_getShape(2);
        view.eng_initNewGame(1, 1, false);
        view.eng_initNewGame(6, 4, false);
        assertArrayEquals(shape, view.eng_getShape(2));
    }
}
