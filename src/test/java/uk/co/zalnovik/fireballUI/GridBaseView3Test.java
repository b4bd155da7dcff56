/*
 * Tests GridBaseView3 through Board, a small subclass whose overrides put one piece on a 3x2 grid.
 * It runs under Robolectric with native graphics, so pixels drawn into a bitmap can be read back.
 * Each test builds a fresh board at a given size, then checks square geometry, layered drawing,
 * dragging by touch and timed animations. Animation steps run on the main looper, so tests advance
 * it with idleMillis and read the squares in between. Every message the engine posts to the
 * handler is collected in messages, which tests search for completion codes.
 */
package uk.co.zalnovik.fireballUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import uk.co.zalnovik.moveit.R;

/** GridBaseView3 through a small game's board, as another grid game would define it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridBaseView3Test {
    static final Bitmap.Config ARGB = Bitmap.Config.ARGB_8888;
    /**
     * Holds the what code of every message posted to any board's handler in the current test
     * instance.
     */
    private final List<Integer> messages = new ArrayList<>();

    /** A 3x2 board with one piece, which moves to the square it is dragged to. */
    static class Board extends GridBaseView3 {
        /**
         * piece is the square id that holds the single piece. target is the drop square of a drag
         * in progress, or -1 when there is none; gameSpecificMakeMove moves the piece there.
         */
        int piece = 0, target = -1;

        Board(Context context, Handler handler) {
            super(context);
            InitGridBaseView(handler);
            // defineGrid reads the ids row by row, so ids 0 to 2 form the first row and 3 to 5 the
            // second.
            short[][] ids = { { 0, 1, 2 }, { 3, 4, 5 } }, estate = { { 10, 10, 10 }, { 10, 10, 10 } };
            defineGrid(ids, estate, estate);
            mViewInitialised = true;
        }

        @Override public void onSizeChangedSpecific(int w, int h) { mRotate90Degrees = h > w; }
        /**
         * Rebuilds the drawing from scratch. Temp data is cleared, every square gets the white
         * base, and the piece is loaded as floater type 1 on square piece, so floaterTypeID reads
         * 1 there and -1 elsewhere.
         */
        @Override public void refreshBoardState(boolean b) {
            clearGridSquareTempData();
            for (int id = 0; id < 6; id++) loadBaseImage(id, R.drawable.grid_square_white, ARGB);
            loadFloaterImage(piece, R.drawable.b__red, (short) 1, ARGB);
            invalidate();
        }
        @Override public void postAnimationRefreshBoardState(boolean b) { refreshBoardState(b); }
        @Override public boolean isGameOver() { return false; }
        @Override public int getMaxBitmaps() { return 10; }
        @Override public boolean gameSpecificIsLegalDragTarget(int id) { return true; }
        @Override public int gameSpecificDragFunction(short x, short y) {
            // Shifts the dragged floater by the pointer's offset from the drag start; a move from
            // x 150 to x 200 gives floaterShiftX 50.
            setDragShift(x - mDragStartX, y - mDragStartY, 0, false);
            return 0;
        }
        @Override public int gameSpecificFinishDrag(short x, short y) {
            // The drop square comes from the pointer, and a move animation runs from the piece's
            // square to it. The drag test expects piece to equal this target once the animation
            // has finished.
            target = getSquareFromPointer(x, y).id;
            setupAnimation_Auto(piece, target, 0, 0, 5, 20);
            return 0;
        }
        @Override public boolean gameSpecificMakeMove(boolean calledByNetwork) {
            // A negative target means no drop is pending, so the piece stays put. Resetting target
            // to -1 stops a later call from repeating the move.
            if (target >= 0) piece = target;
            target = -1;
            return true;
        }
        @Override public boolean gameSpecificGetNextAnimation() { return false; }
    }

    private Board board(int w, int h) {
        Board board = new Board(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper(), m -> messages.add(m.what)));
        // layout sets the view's size, which runs onSizeChanged and places the squares, so
        // geometry is only read after this call.
        board.layout(0, 0, w, h);
        return board;
    }

    private static void idleMillis(long ms) {
        // Runs the main-looper tasks that fall due within the given time and advances the fake
        // clock; animations posted to the handler only progress through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void theGridIsLaidOutToTheViewAndRotatedWhenTallerThanWide() {
        // At 600x300, three 150-wide columns take 450 of the 600 pixels and are centred from x 75.
        // Square 1 therefore starts at x 225, and the second row starts at y 150.
        Board wide = board(600, 300);
        assertEquals(150, wide.getSquare(0).sizeX);
        assertEquals(75, wide.getSquare(0).posX);
        assertEquals(225, wide.getSquare(1).posX);
        assertEquals(150, wide.getSquare(3).posY);

        // At 300x600 the grid is turned. Columns run up the screen, with square 0 at y 375, square
        // 1 at 225 and square 2 at 75. Rows run right to left, so square 0 sits at x 150 and
        // square 3, on the second row, at x 0.
        Board tall = board(300, 600);
        assertEquals(150, tall.getSquare(0).posX);
        assertEquals(375, tall.getSquare(0).posY);
        assertEquals(225, tall.getSquare(1).posY);
        assertEquals(0, tall.getSquare(3).posX);

        // a foreground covers the turned grid from its top-left corner
        tall.loadForegroundImage(R.drawable.b__green);
        Bitmap shot = Bitmap.createBitmap(300, 600, ARGB);
        tall.draw(new Canvas(shot));
        // The turned grid covers y 75 to 525, so point (150,100) lies inside it and shows the
        // foreground.
        assertEquals(Color.rgb(40, 180, 50), shot.getPixel(150, 100));
    }

    @Test
    public void squaresDrawTheirLayers() {
        Board board = board(600, 300);
        board.loadExtraImage(0, R.drawable.number_overlay_01, ARGB);
        Bitmap shot = Bitmap.createBitmap(600, 300, ARGB);
        board.draw(new Canvas(shot));
        // base, then the piece on square 0, then the piece's extra layer over its middle
        assertEquals(Color.rgb(220, 30, 30), shot.getPixel(85, 10));
        assertEquals(Color.BLACK, shot.getPixel(150, 75));
        assertEquals(Color.WHITE, shot.getPixel(300, 75));
    }

    @Test
    public void aDraggedPieceAnimatesToItsSquareAndTheActivityIsTold() {
        Board board = board(600, 300);
        // (150,75) is the centre of square 0, which holds the piece, so square 0 becomes
        // highlighted.
        board.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 75));
        assertEquals(0, board.mHighlightedID);
        board.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 80));
        assertEquals(50, board.getSquare(0).floaterShiftX);
        // The release point is square 1's centre, so the piece animates towards square 1.
        board.onTouchEvent(touch(MotionEvent.ACTION_UP, 300, 75));
        assertEquals(GridBaseView3.MODE_ANIMATING, board.viewAccessMode);

        idleMillis(500);
        assertEquals(1, board.piece);
        assertEquals(GridBaseView3.MODE_GAMEPLAY, board.viewAccessMode);
        assertEquals(1, board.getSquare(1).floaterTypeID);
        assertEquals(-1, board.getSquare(0).floaterTypeID);
        assertTrue(messages.contains(GridBaseView3.MESSAGE_ANIMATION_COMPLETE_MOVE));
    }

    @Test
    public void aMoveFollowsTheClockEasingInAndOut() {
        Board board = board(600, 300);
        board.setBeingAnimated_SquareID(0);
        // Moves the floater from x shift 0 to 150. The asserts expect only a small part of the
        // distance at 40 ms and about half at 100 ms, so the motion starts slowly.
        board.setupAnimation(0, 0, 150, 0, 0, 0, 10, 20);
        idleMillis(40);
        int early = board.getSquare(0).floaterShiftX;
        idleMillis(60);
        int half = board.getSquare(0).floaterShiftX;
        assertTrue(early > 0 && early < 30);
        assertTrue(half > 60 && half < 90);
        idleMillis(200);
        assertTrue(messages.contains(GridBaseView3.MESSAGE_ANIMATION_COMPLETE_MOVE));

        // back from a drag's offset to the piece's own square
        board.setBeingAnimated_SquareID(0);
        // Runs the same move in reverse, from a shift of 150 back to 0; at 100 ms the floater is
        // again near the middle.
        board.setupAnimation(150, 0, 0, 0, 0, 0, 10, 20);
        idleMillis(100);
        int back = board.getSquare(0).floaterShiftX;
        assertTrue(back > 60 && back < 90);
    }

    @Test
    public void scaleAndMultiPieceAnimationsRunToTheirEnds() {
        Board board = board(600, 300);
        board.setBeingAnimated_SquareID(0);
        // Scales square 0 from 1 to 2 on both axes; the check at 100 ms expects a value strictly
        // between the two.
        board.setupAnimation_Scale(1, 1, 2, 2, 10, 20, false);
        idleMillis(100);
        float midway = board.getSquare(0).scaleX;
        assertTrue(midway > 1 && midway < 2);
        idleMillis(300);
        assertTrue(messages.contains(GridBaseView3.MESSAGE_ANIMATION_COMPLETE_SCALE));

        board.clearBeingAnimated();
        // Two pieces move in opposite directions at once. Square 0 shifts right towards square 1,
        // and square 4 shifts left towards square 3, each by one 150-pixel square, so by 190 ms
        // both are more than 140 pixels along.
        board.setBeingAnimated_FromTo(0, 1);
        board.setBeingAnimated_FromTo(4, 3);
        board.setupAnimation_Multi(10, 20);
        idleMillis(190);
        assertTrue(board.getSquare(0).floaterShiftX > 140);
        assertTrue(board.getSquare(4).floaterShiftX < -140);
        idleMillis(200);
        assertTrue(messages.contains(GridBaseView3.MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI));
    }

    @Test
    public void loadCustomImageSetsAndClearsTheCustomImage() {
        Board board = board(600, 300);
        // -1 is both the value before any custom image is loaded and the argument that clears one.
        assertEquals(-1, board.getSquare(4).customImageID);
        board.loadCustomImage(4, R.drawable.tick, ARGB);
        assertTrue(board.getSquare(4).customImageID >= 0);
        board.loadCustomImage(4, -1, ARGB);
        assertEquals(-1, board.getSquare(4).customImageID);
    }
}
