package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base view that lays out a 2D grid of squares, draws base, floater, highlight and extra layers
 * for each square, and handles dragging and timed animations. Subclasses supply the grid and the
 * game rules.
 */
public abstract class GridBaseView extends View {

	//
	//      General Class Related Variables
	// ----------------------------------------------

    protected GridSquareBase[][] gridDefinition;			// - 2D Array of Grid Squares for the current grid layout

    public static final int INVALID_POINTER_ID = -1;
    public static final int FRAMES_OF_PIECE_ANIM = 15;

    protected Handler mActivityHandler;

    
	public void InitGridBaseView(Handler handleFromActivity)
	{
		mActivityHandler=handleFromActivity;
	}

    
    public abstract int gameSpecificFinishDrag(short x, short y);						// Run function when the user drag finishes

    public abstract boolean gameSpecificIsLegalDragTarget(int squareID);				// Game specific - Test if the users intended drag target counts as legal?

    public abstract int gameSpecificDragFunction(short x, short y);							// Run function when the user drag is in progress
	
	public abstract boolean gameSpecificMakeMove(boolean passive);						// Run Game specific function to extract move and then do it
	
	public abstract boolean gameSpecificGetNextAnimation();              				// Setup next required animation (called when a current animation finishes, allows serial animations during 1 user move).  Returns true if an animation is setup

    public abstract void onSizeChangedSpecific(int w, int h);						// Allow game specific onSizeChanged actions

    public abstract int getMaxBitmaps();											// Game Dependent - The total number of bitmaps required

    public abstract boolean isGameOver();		                                    // Game Specific - Is the game currently marked as over?

    public abstract void refreshBoardState(boolean onlyIfVaildOrParsed);			// Update the board positions etc as per currently marked positions held in the data class

    public abstract void postAnimationRefreshBoardState(boolean onlyIfVaildOrParsed);					// Same as refreshBoardState(), but specially called after an animation move has occurred

    public boolean inputNotAllowInEndGame() { return true; }						// override this to return false if needing to allow user input while game over
	
	public short mHighlightedID = -1;												// >= 0 means that the user has a piece selected
	protected boolean mPieceSelected = false;                                       // > true while the highlighted piece is selected
	protected boolean mFloaterTypeBasedMovement = false;							// >  true = selecting a square selects all squares sharing its floater type, false = only the touched square is selected
	protected boolean m_animationPassive = false;									// >  true = animation runs without blocking user input

	protected int mActivePointerId = INVALID_POINTER_ID;							// >      MULTITOUCH: contains the ID of the holding finger if a user drag is in progress
	protected int m_movesMadeThisDrag = 0;											// - Number of moves made during the current drag
	protected short m_selectionPctX;												// integer 0->100 of position of the press position, X relative to width where 0 = left side, 100 = right side (store the position user selects the square at)
	protected short m_selectionPctY;												// integer 0->100 of position of the press position, Y relative to height where 0 = top of square, 100 = bottom of square (store the position user selects the square at)
	protected long m_animationFrameTime = 20;										// number of ms per animation frame update
	
	protected short mDragStartX;                                                    // - Stores the last position where the user performed the initial "grab"
	protected short mDragStartY;                                                    // - Stores the last position where the user performed the initial "grab"
	
	public static final int MODE_GAMEPLAY = 0;
	public static final int MODE_ANIMATING = 1;
	public static final int MODE_LOCKED = 2;
	protected int viewAccessMode=MODE_GAMEPLAY;                                     // 0 = free gameplay mode (normal state)
		                                                                            // 1 = animating state (renders animation frame progressions and blocks user input)
	                                                                                // 2 = locked state (user input is ignored)
	protected boolean mViewInitialised = false;                                     // Set this to true once the view has __finished inflating__ and is ready to use
	
	protected int mControlWidth = 0;                                                // - The Width of this control (as set in last onSizeChanged())
	protected int mControlHeight = 0;                                               // - The Height of this control (as set in last onSizeChanged())
	protected boolean mRotate90Degrees;                                             // > set to true to have all graphic scaling performed rotated 90 degrees (reset to false in onSizeChanged())
	protected boolean mHasFocus;                                                    // - Whether the view currently has focus (used to decide if highlights are rendered)
	protected short mCurrentPointerX = 0;                                           // - The last reported x position (in screen coords) of a pointer down or move event
	protected short mCurrentPointerY = 0;                                           // - The last reported y position (in screen coords) of a pointer down or move event
	protected long mCurrentPointerTime = 0;                                         // - The most recent event time (in ms) of a pointer event
	protected float mCurrentPointerPressure = 0;                                    // - The most recent pressure of a pointer event
	protected boolean mDraggingAllowed = true;                                      // Set this to true if pieces can be dragged at all
	protected boolean mKeepSelectionAfterPointerPress = false;							// Set to true if you want the user to be able to select a piece in a pos when it is not legal to move it in that spot
	protected boolean mTouchBooleanOnConsume = true;								// value returned from onTouchEvent() when the touch is not handled
	protected boolean mAutoRefreshAfterPassiveAnim = false;                     	// flag to trigger auto refresh if a passive animation finishes, set false to leave board state as before, but set true to redraw ASAP
	protected int mGridWidth = 0;                                               	// - After grid positions have been recalculated, this holds the width of the active grid
	protected int mGridHeight = 0;                                              	// - After grid positions have been recalculated, this holds the height of the active grid
    protected short mBitmapCount = 0;                                           	// - The number of bitmaps currently loaded into mBitmapArray
	/**
	 * getMaxBitmaps() is called here from field initialisers, which run during the super
	 * constructor chain, so a subclass must return a constant that does not depend on its own
	 * fields.
	 */
	protected android.graphics.Bitmap[] mBitmapArray = new android.graphics.Bitmap[getMaxBitmaps()];	// - Contains the pre-rendered individual Bitmap images, indexed by the image IDs held in each square
    protected int[] mDrawableRefArray = new int[getMaxBitmaps()];                   // - Parallel array to mBitmapArray - each position has the drawable reference integer that corresponds to the Bitmap in the same position in the image array.  This allows a check to see if the image already exists
    
    protected short[] mSquareTypeRefArray = new short[getMaxBitmaps()];				// - Parallel array to mBitmapArray - each position has the squaretype reference integer that corresponds to the Bitmap in the same position in the image array.
    
    protected int m_animateMoveStartShiftX;                                         // For animations, used to display a smooth transition between 2 locations
    protected int m_animateMoveStartShiftY;                                         // For animations, used to display a smooth transition between 2 locations
    protected int m_animateMoveEndShiftX;
    protected int m_animateMoveEndShiftY;
    protected int m_animateMoveIntervalsMax;                                        // For animations, how many steps should we perform in this animation
    protected int m_animateMoveIntervalsPassed;                                     // For animations, how far into a move are we? (up to value of m_animateMoveIntervalsMax)
    protected float m_animateMoveDropSpeedScaler;									// For drop-type animation (ANIMATION_MOVE_DROP) used as a multiplier to generate the gradually incrementing shift position
    protected int[] m_animateFrameDrawableIDs;                                      // Reusable array for animation frames. Gets refilled with other values for each animation
    protected int m_animateFrameRepeats;                                            // ==0 = run animation to the end, but do not repeat.   >0 = repeat animation this many times.   -1 = repeat animation indefinitely (until manually ended)
	protected int m_animationType;																		// the current animation method (see the various 'ANIMATION_' mappings)
	protected int m_animateFrameType;                                               // options: ANIMATION_FRAME_FLOATER, ANIMATION_FRAME_HIGHLIGHT, ANIMATION_FRAME_BASE, ANIMATION_FRAME_EXTRA;
	protected int m_animationDirection;	                                            // 1 or -1, gets multiplied into the progression direction
	protected int m_animateAlphaStart;                                              // alpha range used by ANIMATION_ALPHA
	protected int m_animateAlphaEnd;

    public static final int MESSAGE_ANIMATION_COMPLETE_MOVE = 0;                    // Message sent by the 'MOVE' type of animation
    public static final int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;                   // Message sent by the 'FRAME' type of animation
    public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
    public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3;                 // Message sent to activity when a custom animation completes
    public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;               // Message sent by the 'MOVE_DROP' type of animation
    public static final int MESSAGE_REFRESH = 5;                    

    public static final int ANIMATION_CUSTOM = 3;																// Custom animation type
    public static final int ANIMATION_ALPHA = 2;
    public static final int ANIMATION_FRAME = 1;                                                    // Animation command to step through a list of drawables to display a complex animation
    public static final int ANIMATION_MOVE = 0;
    public static final int ANIMATION_MOVE_DROP = 4;	
    
	public static final int ANIMATION_FRAME_FLOATER = 0;
	public static final int ANIMATION_FRAME_BASE = 1;
	public static final int ANIMATION_FRAME_HIGHLIGHT = 2;
	public static final int ANIMATION_FRAME_EXTRA = 3;

    public static final int ANIMATION_MAX_FRAMES = 20;                           // maximum number of allowed frames for any animation
    
    public void handlerCleanUp() {
		if (mRedrawHandler != null) {
			mRedrawHandler.removeCallbacksAndMessages(null);
			mRedrawHandler = null;
		}
	}

    


	// CLEAN UP TASKS
	public void cleanUpGridBaseView() {
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		mActivityHandler = null;
	}

    


	// << GENERAL UTILITY FUNCTIONS >>>
	/** Update the size and positions of the grid squares, relative to w,h */
	public void refreshGridPositions(int w, int h) {
		// A zero or negative size leaves the previous layout unchanged.
		if (w <= 0) { return; }
		if (h <= 0) { return; }

		// When rotated, the grid is laid out as if width and height were swapped, and positions
		// are mapped back below.
		if (mRotate90Degrees) {
			int tmpSwap = h;
			h = w;
			w = tmpSwap;
		}

		// Cached bitmaps were sized for the old squares, so they are dropped and must be reloaded
		// after a resize.
		clearAllBitmaps();

		// total estate of the grid in each direction
		int tmpEstateTotalY = 0;
		// Row heights come from column 0 and column widths from row 0, so every row must have the
		// same estate profile.
		for (int j = 0; j < gridDefinition.length; j++) {											// j = row
			tmpEstateTotalY += gridDefinition[j][0].estateY;
		}
		int tmpEstateTotalX = 0;
		for (int i = 0; i < gridDefinition[0].length; i++) {										// i = file
			tmpEstateTotalX += gridDefinition[0][i].estateX;
		}

		// use the smaller scale so the whole grid fits
		float tmpScale = (float) w / tmpEstateTotalX;
		float tmpScaleY = (float) h / tmpEstateTotalY;
		// The smaller axis scale is used so the grid keeps its aspect ratio: 480x800 for estate
		// 8x10 gives scale 60 versus 80, so 60.
		if (tmpScaleY < tmpScale) { tmpScale = tmpScaleY; }

		for (int j = 0; j < gridDefinition.length; j++) {
			for (int i = 0; i < gridDefinition[j].length; i++) {
				gridDefinition[j][i].sizeX = (short) (gridDefinition[j][i].estateX * tmpScale);
				gridDefinition[j][i].sizeY = (short) (gridDefinition[j][i].estateY * tmpScale);
			}
		}

		mGridWidth = 0;
		mGridHeight = 0;
		for (int j = 0; j < gridDefinition.length; j++) {
			mGridHeight += gridDefinition[j][0].sizeY;
		}
		for (int i = 0; i < gridDefinition[0].length; i++) {
			mGridWidth += gridDefinition[0][i].sizeX;
		}

		// centre the grid in the available space
		int tmpOffsetX = w / 2 - mGridWidth / 2;
		int tmpOffsetY = h / 2 - mGridHeight / 2;

		if (mRotate90Degrees) {
			short tmpPosY = (short) tmpOffsetY;
			for (int j = 0; j < gridDefinition.length; j++) {
				short tmpPosX = 0;
				for (int i = 0; i < gridDefinition[j].length; i++) {
					// Rotated layout: rows run right to left along x and files run bottom to top
					// along y. tmpPosX starts at 0 and the offset is subtracted here instead.
					gridDefinition[j][i].posX = (short) (h - tmpPosY - gridDefinition[j][i].sizeY);
					gridDefinition[j][i].posY = (short) (w - tmpPosX - tmpOffsetX - gridDefinition[j][i].sizeX);
					tmpPosX += gridDefinition[j][i].sizeX;
				}
				tmpPosY += gridDefinition[j][0].sizeY;
			}
		}
		else {
			short tmpPosY = (short) tmpOffsetY;
			for (int j = 0; j < gridDefinition.length; j++) {
				short tmpPosX = (short) tmpOffsetX;
				for (int i = 0; i < gridDefinition[j].length; i++) {
					gridDefinition[j][i].posX = tmpPosX;
					gridDefinition[j][i].posY = tmpPosY;
					tmpPosX += gridDefinition[j][i].sizeX;
				}
				tmpPosY += gridDefinition[j][0].sizeY;
			}
		}

		postRefreshGridPositionsSpecific(w, h);
	}

    

	/** Custom 'onDraw()' */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until the subclass marks the view initialised and a grid exists.
        if (!mViewInitialised) { return; }
        if (gridDefinition == null) { return; }

        boolean tmpRenderHighlights = getRenderHighlights();    // - Once calculated here, store a temporary variable for use (saves calculating it several times WITHIN this Draw() function)
        boolean tmpRenderAnimationFloaterHighLights = (getRenderHighlightsOnAnim() && tmpRenderHighlights) ;    // - Once calculated here, store a temporary variable for use (saves calculating it several times WITHIN this Draw() function)

        final Paint paint = this.mPaint;

        // Clip 1 : If some sort of clipping region was set, take note
        Rect tmpClipRect = canvas.getClipBounds();                      // internal temporary rect used for testing if squares need rendered

        // 1.A: Mark any squares whose area is currently within the clipping region
        Rect tmpSqRect = new Rect();                                // internal temporary rect used for testing if squares need rendered (is reused for each square)
        paint.setAlpha(255);

			for (int j = 0; j < gridDefinition.length; j++) {											// j = row
				for (int i = 0; i < gridDefinition[j].length; i++) {									// i = file
					GridSquareBase thisSquare = gridDefinition[j][i];												// temporary pointer to directly access the square for this iteration

					tmpSqRect.set(thisSquare.posX, thisSquare.posY, thisSquare.posX + thisSquare.sizeX, thisSquare.posY + thisSquare.sizeY);
					// Only squares inside the clip are marked, so partial invalidates redraw just
					// the affected squares; the flags are reset in 1.F.
					if (Rect.intersects(tmpClipRect, tmpSqRect)) {
						// if intersect_test passed, the square needs to be rendered, mark requirement
						thisSquare.needsRendering = true;
					}
				}
			}

        // 1.B: Render the backgrounds
        if (mBitmapBackground != null) {
            if (mRotate90Degrees) {
                // When rotated, the last row's last square is the top-left corner of the grid on
                // screen, so backgrounds are anchored there.
                canvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length - 1][gridDefinition[0].length - 1].posX, gridDefinition[gridDefinition.length - 1][gridDefinition[0].length - 1].posY, paint);
            }
            else {
                canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, paint);
            }
        }
        if (mBitmapBackground2 != null) {
            if (mRotate90Degrees) {
                canvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length - 1][gridDefinition[0].length - 1].posX, gridDefinition[gridDefinition.length - 1][gridDefinition[0].length - 1].posY, paint);
            }
            else {
                canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, paint);
            }
        }

        // 1.C: Draw all base images with clipping
        for (int j = 0; j < gridDefinition.length; j++) {                                               // j = row
            for (int i = 0; i < gridDefinition[j].length; i++) {                                        // i = file
                if (gridDefinition[j][i].baseImageID >= 0) {                                            // is ID>=0?  Then an image is registered for this square
                    // The clip test comes after the image check, so squares with no base image are
                    // skipped cheaply.
                    if (gridDefinition[j][i].needsRendering == false) { continue; }                     // is image in the clipping zone and thus needs rendering?
                    paint.setAlpha(gridDefinition[j][i].baseAlpha);
                    canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].baseImageID], gridDefinition[j][i].posX, gridDefinition[j][i].posY, paint);   // render the registered base image at correct position
                }
            }
        }
        

        // 1.D: Render all NON-ACTIVE floater images first and with clipping
        for (int j = 0; j < gridDefinition.length; j++) {                                               // j = row
            for (int i = 0; i < gridDefinition[j].length; i++) {                                        // i = file
                // test if this piece needs processing at all
                if (gridDefinition[j][i].floaterImageID < 0 ) { continue; }
                // Animated and forceRenderLast floaters are left for the second pass so they paint
                // above all resting pieces.
                if (gridDefinition[j][i].beingAnimated) { continue; }               // render in other loop
                if (gridDefinition[j][i].forceRenderLast) { continue; }             // render in other loop
                if (gridDefinition[j][i].needsRendering == false) { continue; }     // is image in the clipping zone and thus needs rendering?

                if (tmpRenderHighlights) {
                    // The highlight is matched by floaterTypeID against mHighlightedID, so with
                    // square-based selection it lines up only if the ids coincide.
                    if ((gridDefinition[j][i].highlightImageID >= 0) && (gridDefinition[j][i].floaterTypeID == mHighlightedID)) {                 // render highlight first, under the selected piece (but with floater-specific coords)
                        if (mPieceSelected) {
                            paint.setAlpha(255);
                        } else {
                            paint.setAlpha(128);                // half-strength highlight while the piece is not selected
                        }
						canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].highlightImageID], gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX, gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY, paint);
                    }
                }
                paint.setAlpha(gridDefinition[j][i].floaterAlpha);
                canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].floaterImageID], gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX, gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY, paint);
                if (gridDefinition[j][i].extraImageID >= 0) {
                	try {
                		paint.setAlpha(gridDefinition[j][i].extraAlpha);
                		canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].extraImageID], gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX, gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY, paint);
                	}
                	catch (Throwable t) {
                		// A missing or recycled extra bitmap is ignored so one bad layer cannot
                		// stop the whole frame.
                		j = j; // breakpoint for error debugging
                		i = i;
                	}
                }
            }
        }

        // 1.E: Render all the ACTIVE floater images last (push them onto the top layer so they always render over everything else)
        for (int j = 0; j < gridDefinition.length; j++) {                                               // j = row
            for (int i = 0; i < gridDefinition[j].length; i++) {                                        // i = file
                // test if this piece needs processing at all
                if (gridDefinition[j][i].floaterImageID < 0 ) { continue; }
                // This pass has no clip test, so moving pieces are drawn even where the clip did
                // not mark their square.
                if ((gridDefinition[j][i].beingAnimated == false) && (gridDefinition[j][i].forceRenderLast == false)) { continue; }       // render in other loop

                if (tmpRenderAnimationFloaterHighLights) {
                    if ((gridDefinition[j][i].highlightImageID >= 0) && (gridDefinition[j][i].floaterTypeID == mHighlightedID)) {                 // render highlight first, under the selected piece (but with floater-specific coords)
                        if (mPieceSelected) {
                            paint.setAlpha(255);
                        } else {
                            paint.setAlpha(128);                // half-strength highlight while the piece is not selected
                        }
						canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].highlightImageID], gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX, gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY, paint);
                    }
                }
                paint.setAlpha(gridDefinition[j][i].floaterAlpha);
                canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].floaterImageID], gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX, gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY, paint);
                if (gridDefinition[j][i].extraImageID >= 0) {
                	try {
                		paint.setAlpha(gridDefinition[j][i].extraAlpha);
                		canvas.drawBitmap(mBitmapArray[gridDefinition[j][i].extraImageID], gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX, gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY, paint);
                	}
                	catch (Throwable t) {
                		j = j; // breakpoint for error debugging
                		i = i;
                	}
                	paint.setAlpha(255);
                }
            }
        }

        // 1.F : Clean up
        for (int j = 0; j < gridDefinition.length; j++) {											// j = row
			for (int i = 0; i < gridDefinition[j].length; i++) {									// i = file
				gridDefinition[j][i].needsRendering = false;
			}
        }

        // 1.G: Render the foreground over everything else
        if (mBitmapForeground != null) {
            paint.setAlpha(255);
            if (mRotate90Degrees) {
                canvas.drawBitmap(mBitmapForeground, gridDefinition[gridDefinition.length - 1][gridDefinition[0].length - 1].posX, gridDefinition[gridDefinition.length - 1][gridDefinition[0].length - 1].posY, paint);
            }
            else {
                canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, paint);
            }
        }
    }
    

	/**  test if highlights should be rendered or not */
	public boolean getRenderHighlights()
	{
		// Highlights are for key or trackball navigation only; touch input never shows them.
		if (isInTouchMode())	{ return false; }									// if in touch mode, highlights not required
		if (mHasFocus == false) { return false; }									// if the control doesnt have focus, no highlights
		
		// when all these tests have been passed, tell the draw routine to render them
		return true;
	}


	
	/**  test to determine if draw routine should render the selected piece highlight for animated pieces  */
	public boolean getRenderHighlightsOnAnim()	{ return false; }



  	/** stores the focus state and forces a view invalidate(), in order to ensure that the focus highlight is shown immediately */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        mHasFocus = gainFocus;                                                  // allows the main draw routine to determine whether highlights should be rendered etc
        invalidate();
    }

	

	/** Custom 'onSizeChanged()'.
	 * The bulk of this method is hard coded as there is no change in calling rules, the only thing that varies is the specific grid descriptor. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // if the view hasn't been initialised yet, do NOT execute the below specific actions
        if (!mViewInitialised) { return; }

        // Remember our new size and do common housekeeping
        mControlWidth = w;
        mControlHeight = h;
        // Rotation is reset on each resize; a subclass may set it again in onSizeChangedSpecific
        // before the layout step.
        mRotate90Degrees = false;
        this.setFocusable(true);

        // let the sub-class ensure the actual underlying grid positions are correct & match it's needs
        onSizeChangedSpecific(w, h);

        // step 1. Refresh grid position 
        refreshGridPositions(w, h);

        // step 2. Set pieces to start correct position
        refreshBoardState(false);
    }


    
    /** Custom 'onTouchEvent()' */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Implementation of the Pointer DRAG functionality
        // =======================
        if (isGameOver()) {
            // After game over, input is swallowed unless the subclass overrides
            // inputNotAllowInEndGame().
            if (inputNotAllowInEndGame()) { return mTouchBooleanOnConsume; }
        }

        mCurrentPointerTime = event.getEventTime();
        mCurrentPointerPressure = event.getPressure();

        // user input is only handled in free gameplay mode
        if (viewAccessMode != MODE_GAMEPLAY) { return mTouchBooleanOnConsume; }

        // Build.VERSION.SDK is the string form of the API level, parsed here so it can be
        // compared.
        final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);        					// the multitouch pointer API is only used from SDK 5 onwards
        if (sdkVersion < 5) {
            mCurrentPointerX = (short) event.getX();
            mCurrentPointerY = (short) event.getY();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A) Run 'release' code first!
                clearAllDraggingAndAnimation();

                // B) run code to highlight pieces etc
                if (!selectPieceFromPointer((short) event.getX(), (short) event.getY())) {
                    return mTouchBooleanOnConsume;
                }

                // The press keeps the selection when dragging is off, the piece is a legal drag
                // target, or mKeepSelectionAfterPointerPress is set; otherwise it falls through to
                // the deselect at the end.
                if ((mDraggingAllowed == false) || (gameSpecificIsLegalDragTarget(mHighlightedID)) || (mKeepSelectionAfterPointerPress)) { return true; }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPieceSelected && (mHighlightedID >= 0) && (mDraggingAllowed == true)) {
                    gameSpecificDragFunction((short) event.getX(), (short) event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPieceSelected && (mHighlightedID >= 0) && (mDraggingAllowed == true)) {
                    gameSpecificFinishDrag((short) event.getX(), (short) event.getY());
                }
                return true;
            default:
                return true;
            }
        }
        else
        {
            mCurrentPointerX = (short) event.getX();                                                      // Remember where the current pointer event took place
            mCurrentPointerY = (short) event.getY();                                                      // Remember where the current pointer event took place

            int actionIndex = PointerAPIWrapper.getActionType(event);
            int actionID;
            // A secondary finger lifting ends the drag just as the primary one would.
            if (PointerAPIWrapper.isACTION_POINTER_UP_event(event)) {
                // treat a secondary pointer going up like the main pointer going up
                actionID = MotionEvent.ACTION_UP;
            }
            else {
                actionID = actionIndex;
            }
            switch (actionID) {
                case MotionEvent.ACTION_DOWN:
                    // A) Run 'release' code first!
                    clearAllDraggingAndAnimation();

                    // B) run code below to highlight & select pieces
                    mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);
                    if (!selectPieceFromPointer((short) event.getX(), (short) event.getY())) {
                        return mTouchBooleanOnConsume;
                    }

                    if ((mDraggingAllowed == false) || (gameSpecificIsLegalDragTarget(mHighlightedID)) || (mKeepSelectionAfterPointerPress)) { return true; }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Carry out release against the last allocated mPieceSelected status
                    mActivePointerId = INVALID_POINTER_ID;
                    if (mPieceSelected && (mHighlightedID >= 0) && (mDraggingAllowed == true)) {
                        gameSpecificFinishDrag((short) event.getX(), (short) event.getY());
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moves are ignored unless a drag started with ACTION_DOWN; the invalidate
                    // runs even without a selected piece.
                    if (mActivePointerId != INVALID_POINTER_ID) {
                        if (mPieceSelected && (mHighlightedID >= 0) && (mDraggingAllowed == true)) {
                            final int pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);
                            final float x = PointerAPIWrapper.getXFromIndex(event, pointerIndex);
                            final float y = PointerAPIWrapper.getYFromIndex(event, pointerIndex);
                            // X) perform any movement calculations / highlights or issue game specific commands
                            gameSpecificDragFunction(mCurrentPointerX = (short) x, mCurrentPointerY = (short) y);
                        }
                        invalidate();
                    }
                    return true;
                default:
                    return true;
            }
        }

        // the selected piece may not be dragged from here, so drop the selection
        clearAllDraggingAndAnimation();
        // Reached only from ACTION_DOWN when the pressed piece may not be dragged.
        mHighlightedID = -1;
        mPieceSelected = false;
        return true;
   }

   
    
	//
	// POSITION & MOVEMENT FUNCTIONS
	// -----------------------------------
			
		
		/** get the square with the given id */
		public GridSquareBase getSquare(int forGID) {
	        // Linear search; with duplicate ids the first in row order wins, and null means the id
	        // is absent.
	        for (int j = 0; j < gridDefinition.length; j++) {												// j = row
	        	for (int i = 0; i < gridDefinition[j].length; i++) {										// i = file
	        		if (gridDefinition[j][i].id == forGID) {
	        			return gridDefinition[j][i];
	        		}
	        	}
	        }
	        return null;
		}

			
		/** get the first square holding the given floater type */
		public GridSquareBase getSquareOfFloaterID(short forFloatID) {
	        for (int j = 0; j < gridDefinition.length; j++) {												// j = row
	        	for (int i = 0; i < gridDefinition[j].length; i++) {										// i = file
	        		if (gridDefinition[j][i].floaterTypeID == forFloatID) {
	        			return gridDefinition[j][i];
	        		}
	        	}
	        }
	        return null;
		}

			
		/** get the square with the given id */
		public GridSquareBase getSquareOfSquareID(short forSquareID) {
	        for (int j = 0; j < gridDefinition.length; j++) {												// j = row
	        	for (int i = 0; i < gridDefinition[j].length; i++) {										// i = file
	        		if (gridDefinition[j][i].id == forSquareID) {
	        			return gridDefinition[j][i];
	        		}
	        	}
	        }
	        return null;
		}

		
		/** get the square held at the given GIC and GIR */
		public GridSquareBase getSquareFromGridPos(int gic, int gir) {
    		// Out-of-range row or column gives null instead of an exception; rows may have
    		// different lengths.
    		if (gir >= gridDefinition.length)		{ return null; }
    		if (gir < 0)							{ return null; }
    		if (gic >= gridDefinition[gir].length)	{ return null; }
    		if (gic < 0)							{ return null; }
    		
    		return gridDefinition[gir][gic];
		}

		
		/** Return a pointer to a square at the given 'x' and 'y' screen location.
		 * This will ALSO set m_selectionPctX/Y to the position inside this square (in pct of width and height) */
		public GridSquareBase getSquareFromPointer(short forX, short forY) {
			// reset and setup for recalc
			this.m_selectionPctX = 0;
			this.m_selectionPctY = 0;

			// collision detect all squares and search for a hit
	        for (int j = 0; j < gridDefinition.length; j++) {											// j = row
	        	for (int i = 0; i < gridDefinition[j].length; i++) {									// i = file
	        		// The edges are half open, so a point on a shared border belongs to the right
	        		// or lower square.
	        		if (forX < gridDefinition[j][i].posX)								{ continue; }
	        		if (forX >= (gridDefinition[j][i].posX+gridDefinition[j][i].sizeX))		    { continue; }
	        		if (forY < gridDefinition[j][i].posY)								{ continue; }
	        		if (forY >= (gridDefinition[j][i].posY+gridDefinition[j][i].sizeY))		    { continue; }

	        		// test passed, so remember the selection point (percent wise) and return the pointer
	        		int forRealX = forX - gridDefinition[j][i].posX;
	        		int forRealY = forY - gridDefinition[j][i].posY;
	        		// Percent inside the square: x 30 into a 60-pixel square gives 50.
	        		this.m_selectionPctX = (short)((forRealX * 100) / gridDefinition[j][i].sizeX);
	        		this.m_selectionPctY = (short)((forRealY * 100) / gridDefinition[j][i].sizeY);
	        		return gridDefinition[j][i];
	        	}
	        }			
	        return null;
		}


		/** Select the piece under the given screen position and start a drag on it.  Returns false if no piece was found */
		public boolean selectPieceFromPointer(short forX, short forY) {
			if (isGameOver()) { return false; }

			mHighlightedID = -1;
			mPieceSelected = false;
			GridSquareBase tmpSquare = getSquareFromPointer(forX, forY);
			// A floaterTypeID of -1 marks an empty square, which cannot be selected.
			if ((tmpSquare == null) || (tmpSquare.floaterTypeID == GridSquareBase.SQUARE_NO_IMAGE)) { return false; }

			// Type-based selection also clears the animated flag on every other square; square
			// selection only adds one flag.
			if (mFloaterTypeBasedMovement) {
				mHighlightedID = tmpSquare.floaterTypeID;
				setBeingAnimated_FloatType(mHighlightedID);
			}
			else {
				mHighlightedID = tmpSquare.id;
				setBeingAnimated_SquareID(mHighlightedID);
			}
			m_movesMadeThisDrag = 0;
			mPieceSelected = true;
			this.mDragStartX = forX;
			this.mDragStartY = forY;
			// Snaps the selected floaters back to their resting place at the start of a new drag.
			setDragShift(0, 0);
			return true;
		}
   
   
	//
	// ANIMATION FUNCTIONS
	// -----------------------------------
    
		/** Advances the current animation by one step.
		 * this function should normally be called from the inbuilt message-based updater, but 
		 * you can call manually if you want more control over the animation. */
		public void animationUpdate() {
			if (viewAccessMode != MODE_ANIMATING) {
				// if the view is NOT set to animation mode, it may be in gameplay mode with a passive animation running
				if ((viewAccessMode != MODE_GAMEPLAY) || (m_animationPassive == false)) { return; }
			}
		
		    // Only non-MOVE animations may repeat; a MOVE always ends once intervalsPassed reaches
		    // intervalsMax.
		    if ((m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax) && (m_animationType != ANIMATION_MOVE)) {
		    	
		    	// Determine if this animation needs to be auto repeated
		    	boolean tmpAutoRepeat = false;
		    	// -1 repeats forever, a positive count is decremented once per restart, and 0 lets
		    	// the animation run out.
		    	if (m_animateFrameRepeats == -1) { tmpAutoRepeat = true; }
		    	if (m_animateFrameRepeats > 0) { tmpAutoRepeat = true; m_animateFrameRepeats--; }
	    		if (tmpAutoRepeat) {
			    	// Set to -1 so the increment below restarts at step 0; the direction flip
			    	// makes a repeating ALPHA fade swing back and forth.
			    	m_animateMoveIntervalsPassed = -1;			// restart from beginning
		    		m_animationDirection = -m_animationDirection;	// swing direction
		    	}
	    	}
		    
		    
		    // Reached only after the final step. An active animation makes the move and then
		    // either chains the next animation or hands control back; a passive one only refreshes
		    // when mAutoRefreshAfterPassiveAnim is set, and otherwise stops without rescheduling.
		    if (m_animateMoveIntervalsPassed >= m_animateMoveIntervalsMax) { 
		    	if (m_animationPassive == false) {
		    		// if this is an ACTIVE animation, make the move and, unless another animation follows, tell the activity it finished
		        	this.gameSpecificMakeMove(false);
		        	// When gameSpecificGetNextAnimation() sets up another animation it reschedules
		        	// itself, so nothing is sent and the mode stays MODE_ANIMATING.
		        	if (!this.gameSpecificGetNextAnimation()) {
		            // The completion message id is the animation type plus
		            // MESSAGE_ANIMATION_COMPLETE_MOVE, so the ANIMATION_ and
		            // MESSAGE_ANIMATION_COMPLETE_ values must keep the same numbering (MOVE 0,
		            // FRAME 1, ALPHA 2, CUSTOM 3, MOVE_DROP 4).
		            mActivityHandler.sendMessage(mActivityHandler.obtainMessage(m_animationType + MESSAGE_ANIMATION_COMPLETE_MOVE));
		            viewAccessMode = MODE_GAMEPLAY;
		            this.postAnimationRefreshBoardState(false);
		            return;    
		        	}
		    	}
		    	else {
		    		if (mAutoRefreshAfterPassiveAnim) {
	    				this.refreshBoardState(false);
	    				return;
		    		}
		    	}
		    } else {
                int i=0;
                int j=0;
                double tmpcalcd;

                // 1. advance to next shift position
                m_animateMoveIntervalsPassed++;

                // 2. run update code for appropriate animation routine
                if (m_animationType == ANIMATION_MOVE) {
                	// ease in and out along a sine curve
                	tmpcalcd = Math.sin(Math.PI * (float) m_animateMoveIntervalsPassed / (float) m_animateMoveIntervalsMax - (Math.PI/2d));
					tmpcalcd = (tmpcalcd + 1d) / 2d;
			    	
					// calc shift projected along this progress
					int tmpCalcX =(int)((float) m_animateMoveEndShiftX * tmpcalcd);
					int tmpCalcY =(int)((float) m_animateMoveEndShiftY * tmpcalcd);
	            	// Clamps any float overshoot so the piece never goes past the end shift.
	            	if (Math.abs(tmpCalcX) > Math.abs(m_animateMoveEndShiftX)) { tmpCalcX = m_animateMoveEndShiftX; }
	            	if (Math.abs(tmpCalcY) > Math.abs(m_animateMoveEndShiftY)) { tmpCalcY = m_animateMoveEndShiftY; }
	
					// add start position and store
			        setDragShift(m_animateMoveStartShiftX + tmpCalcX, m_animateMoveStartShiftY + tmpCalcY);
            	}
            	else if (m_animationType == ANIMATION_MOVE_DROP) {
            		// Each animated piece falls with a quadratic speed-up until it reaches the end shift
            		int tmpStep = 0;
            		boolean tmpAllPiecesHaveAnimEnded = true;
                    for (i = 0; i < gridDefinition.length; i++) {                                                    // i = row
                        for (j = 0; j < gridDefinition[i].length; j++) {                                             // j = file
                            if (gridDefinition[i][j].beingAnimated == false) { continue; }                      // test if this piece needs processing at all
                            // each piece may start its fall later, as set by its frameAnimOffset
							tmpStep = m_animateMoveIntervalsPassed - (int)gridDefinition[i][j].frameAnimOffset;
                            if (tmpStep < 0) { tmpStep = 0; }
                            
                            // Distance grows with the square of the step: scaler 2 at step 3 gives
                            // (3*2)^2 = 36 pixels below the start shift.
                            float tmpCalcFloat = tmpStep * m_animateMoveDropSpeedScaler;
                            tmpCalcFloat = tmpCalcFloat * tmpCalcFloat;
                			int tmpCalcY = m_animateMoveStartShiftY + (int) (tmpCalcFloat);
                			// Only Y is checked, so drop animations move vertically; X stays at
                			// the start shift.
                			if ((float) tmpCalcY >= m_animateMoveEndShiftY) { 
                				// reached the end position, snap to it
                				this.setDragShift_Single(gridDefinition[i][j], m_animateMoveStartShiftX, m_animateMoveEndShiftY, true);
                			}
                			else {
                				// this piece is still falling
		                        this.setDragShift_Single(gridDefinition[i][j], m_animateMoveStartShiftX, m_animateMoveStartShiftY + (int) tmpCalcFloat, false);
		                        tmpAllPiecesHaveAnimEnded = false;
                			}
                        }
                    } 	// for (i)
                    
                    // once every piece has landed, end the animation
                    if (tmpAllPiecesHaveAnimEnded) { m_animateMoveIntervalsPassed = m_animateMoveIntervalsMax; }
            	}
                else if (m_animationType == ANIMATION_FRAME) {
                    // step through the list of drawables for each animated square
                    for (i = 0; i < gridDefinition.length; i++) {                                                    // i = row
                        for (j = 0; j < gridDefinition[i].length; j++) {                                             // j = file
                            if (gridDefinition[i][j].beingAnimated == false) { continue; }                      // test if this piece needs processing at all

                            // Each square's frameAnimOffset staggers where it is in the frame
                            // list; steps outside 0..length-1 leave that square's image unchanged.
                            int tmpCalcStep = gridDefinition[i][j].frameAnimOffset + m_animateMoveIntervalsPassed;
                            if (tmpCalcStep >= 0) {
                                if (tmpCalcStep < m_animateFrameDrawableIDs.length) {
                                    if (m_animateFrameType == ANIMATION_FRAME_BASE) {
                                        loadBaseImage(gridDefinition[i][j].id, m_animateFrameDrawableIDs[tmpCalcStep]);
                                    }
                                    else if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT) {
                                        loadHighlightImage(gridDefinition[i][j].id, m_animateFrameDrawableIDs[tmpCalcStep]);
                                    }
                                    else {
                                        // all other frame types animate the floater image
                                        loadFloaterImage(gridDefinition[i][j].id, m_animateFrameDrawableIDs[tmpCalcStep], (short) 0);
                                    }
                                }
                            }
                        }
                    }

                }
                else if (m_animationType == ANIMATION_ALPHA) {
                    // in this animation, the chosen image layer is drawn with a time dependent alpha step applied
                    float tmpCalcA = m_animateAlphaEnd - m_animateAlphaStart;

                    // use the Animation Movement progression integer to define the LEVEL of alpha present
                    int tmpCalcStep = (int) (m_animateMoveIntervalsPassed * tmpCalcA / m_animateMoveIntervalsMax);
                    int tmpCalcShift;
                    if (m_animationDirection == -1) {															// if progression moving backwards
                        tmpCalcShift = (int) tmpCalcA - tmpCalcStep;
                    }
                    else {
                        tmpCalcShift = tmpCalcStep;
                    }
                    short tmpCalcAlpha;
                    tmpCalcAlpha = (short) (m_animateAlphaStart + tmpCalcShift);
                    for (i = 0; i < gridDefinition.length; i++) {
                        for (j = 0; j < gridDefinition[i].length; j++) {
                            if (gridDefinition[i][j].beingAnimated == false) { continue; }
                            if ((m_animateFrameType == ANIMATION_FRAME_BASE)) {
                                gridDefinition[i][j].baseAlpha = tmpCalcAlpha;
                            }
                            else if ((m_animateFrameType == ANIMATION_FRAME_EXTRA)) {
                                gridDefinition[i][j].extraAlpha = tmpCalcAlpha;
                            }
                            else {      // all other frame types fade the floater image
                                gridDefinition[i][j].floaterAlpha = tmpCalcAlpha;
                            }
                            invalidate(gridDefinition[i][j].posX,gridDefinition[i][j].posY,gridDefinition[i][j].posX+gridDefinition[i][j].sizeX,gridDefinition[i][j].posY+gridDefinition[i][j].sizeY);
                        }
                    } 	// for (i)
                }

                // Schedules the next frame. Nothing is scheduled once the handler has been cleaned
                // up, which stops the animation.
                if (mRedrawHandler != null) { mRedrawHandler.sleep(m_animationFrameTime); }
		    }
		    
		    return;
		}

	
	/** Sets the floater shift of all animated squares and invalidates the area covering their old and new positions */
	public void setDragShift(int forX, int forY)	{

    // 9999 and 0 are seeds for a min/max bounding box; if no square is animated, the invalidate
    // call gets an empty rectangle.
    int tmpDropRect_left = 9999;
    int tmpDropRect_right = 0;
    int tmpDropRect_top = 9999;
    int tmpDropRect_bottom = 0;

    // define the drawing bounds __before__ and __after__ update, then union them
    for (int j = 0; j < gridDefinition.length; j++) {                                               // j = row
        for (int i = 0; i < gridDefinition[j].length; i++) {                                        // i = file
            if (gridDefinition[j][i].beingAnimated == false) { continue; }

            // The old position is included before the shift is changed so the area the piece
            // leaves gets redrawn as well.
            if (gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX < tmpDropRect_left) { tmpDropRect_left = gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX;}
            if (gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY < tmpDropRect_top) { tmpDropRect_top = gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY;}
            if ((gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX) + gridDefinition[j][i].sizeX > tmpDropRect_right) { tmpDropRect_right = gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX + gridDefinition[j][i].sizeX;}
            if ((gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY) + gridDefinition[j][i].sizeY > tmpDropRect_bottom) { tmpDropRect_bottom = gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY + gridDefinition[j][i].sizeY;}

            gridDefinition[j][i].floaterShiftX = (short)forX;
            gridDefinition[j][i].floaterShiftY = (short)forY;

            if (gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX < tmpDropRect_left) { tmpDropRect_left = gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX;}
            if (gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY < tmpDropRect_top) { tmpDropRect_top = gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY;}
            if ((gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX) + gridDefinition[j][i].sizeX > tmpDropRect_right) { tmpDropRect_right = gridDefinition[j][i].posX + gridDefinition[j][i].floaterShiftX + gridDefinition[j][i].sizeX;}
            if ((gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY) + gridDefinition[j][i].sizeY > tmpDropRect_bottom) { tmpDropRect_bottom = gridDefinition[j][i].posY + gridDefinition[j][i].floaterShiftY + gridDefinition[j][i].sizeY;}


        }
    }
    invalidate(tmpDropRect_left,tmpDropRect_top,tmpDropRect_right,tmpDropRect_bottom);
	}


		/** Sets the floater shift of a single animated square and invalidates the area covering its old and new positions */
	 public void setDragShift_Single(GridSquareBase singleSquare, int forX, int forY, boolean ignoreOriginalDragVal)	{
	 		// A zero shift is skipped unless ignoreOriginalDragVal is set, so a drop that snaps
	 		// back to 0,0 must pass true.
	 		if ((singleSquare.beingAnimated == false) || ((forX == 0) && (forY == 0) && (ignoreOriginalDragVal == false))) { return; }
	 		
	        int tmpDropRect_left = 9999;
	    		if (singleSquare.posX + singleSquare.floaterShiftX < tmpDropRect_left) { tmpDropRect_left = singleSquare.posX + singleSquare.floaterShiftX;}
	        int tmpDropRect_top = 9999;
	    		if (singleSquare.posY + singleSquare.floaterShiftY < tmpDropRect_top) { tmpDropRect_top = singleSquare.posY + singleSquare.floaterShiftY;}
	        int tmpDropRect_right = 0;
	    		if ((singleSquare.posX + singleSquare.floaterShiftX) + singleSquare.sizeX > tmpDropRect_right) { tmpDropRect_right = singleSquare.posX + singleSquare.floaterShiftX + singleSquare.sizeX;}
	        int tmpDropRect_bottom = 0;
	    		if ((singleSquare.posY + singleSquare.floaterShiftY) + singleSquare.sizeY > tmpDropRect_bottom) { tmpDropRect_bottom = singleSquare.posY + singleSquare.floaterShiftY + singleSquare.sizeY;}

	    		singleSquare.floaterShiftX = (short)forX;
	    		singleSquare.floaterShiftY = (short)forY;
	
	    if (singleSquare.posX + singleSquare.floaterShiftX < tmpDropRect_left) { tmpDropRect_left = singleSquare.posX + singleSquare.floaterShiftX;}
	    if (singleSquare.posY + singleSquare.floaterShiftY < tmpDropRect_top) { tmpDropRect_top = singleSquare.posY + singleSquare.floaterShiftY;}
	    if ((singleSquare.posX + singleSquare.floaterShiftX) + singleSquare.sizeX > tmpDropRect_right) { tmpDropRect_right = singleSquare.posX + singleSquare.floaterShiftX + singleSquare.sizeX;}
	    if ((singleSquare.posY + singleSquare.floaterShiftY) + singleSquare.sizeY > tmpDropRect_bottom) { tmpDropRect_bottom = singleSquare.posY + singleSquare.floaterShiftY + singleSquare.sizeY;}
	
	    invalidate(tmpDropRect_left,tmpDropRect_top,tmpDropRect_right,tmpDropRect_bottom);
	}

	
	public void postRefreshGridPositionsSpecific(int width, int height) {}

		
	
	/**	
		PIECE SLIDE ANIMATION
		Slides the floater of the given square to the position of the destination square.
	 */
	public void setupAnimation_Auto(int squareID, int destSquareID, int intervals, int frameRate) {
		// step 1: get source and dest squares
		this.setBeingAnimated_SquareID(squareID);
		GridSquareBase tmpSrcSquare = this.getSquare(squareID);
		GridSquareBase tmpDestSquare = this.getSquare(destSquareID);				
		if (tmpSrcSquare == null) {							return; }
		if (tmpDestSquare == null) { 						return; }

	    this.viewAccessMode = MODE_ANIMATING;
	    this.m_animationPassive = false;            
	    this.m_animationType = ANIMATION_MOVE;
	    this.m_animationFrameTime = frameRate;
	    this.m_animateMoveIntervalsPassed = 0;
	    this.m_animateFrameRepeats = 0;
		this.m_animateMoveStartShiftX = 0;
		this.m_animateMoveStartShiftY = 0;
		this.m_animateMoveEndShiftX = tmpDestSquare.posX - tmpSrcSquare.posX;
		this.m_animateMoveEndShiftY = tmpDestSquare.posY - tmpSrcSquare.posY;
	    this.m_animateMoveIntervalsMax = intervals;
	    // At least 2 intervals so the sine easing has a midpoint and the division never uses 0.
	    if (this.m_animateMoveIntervalsMax <= 1) { this.m_animateMoveIntervalsMax = 2; }

	    if (mRedrawHandler != null) { mRedrawHandler.sleep(this.m_animationFrameTime); }
	}
	
	
	public void setupAnimation_Drop_Auto(int squareID, int destSquareID, float dropMultiplier, int frameRate) {
		// step 1: get source and dest squares
		this.setBeingAnimated_SquareID(squareID);
		GridSquareBase tmpSrcSquare = this.getSquare(squareID);
		GridSquareBase tmpDestSquare = this.getSquare(destSquareID);				
		if (tmpSrcSquare == null) {							return; }
		if (tmpDestSquare == null) { 						return; }

	    this.viewAccessMode = MODE_ANIMATING;
	    this.m_animationPassive = false;            
	    this.m_animationType = ANIMATION_MOVE_DROP;
	    this.m_animationFrameTime = frameRate;
	    this.m_animateMoveIntervalsPassed = 0;
	    this.m_animateFrameRepeats = 0;
		this.m_animateMoveStartShiftX = 0;
		this.m_animateMoveStartShiftY = 0;
		this.m_animateMoveEndShiftX = tmpDestSquare.posX - tmpSrcSquare.posX;
		this.m_animateMoveEndShiftY = tmpDestSquare.posY - tmpSrcSquare.posY;
	    this.m_animateMoveIntervalsMax = 10000;
	    this.m_animateMoveDropSpeedScaler = dropMultiplier;
	    if (this.m_animateMoveIntervalsMax <= 1) { this.m_animateMoveIntervalsMax = 2; }

	    if (mRedrawHandler != null) { mRedrawHandler.sleep(this.m_animationFrameTime); }
	}

	
	/** Step the animated squares through the given list of drawables */
	public void setupAnimation_Frame(int[] customArray, int scrollLead, int frameType, int looping, int frameRate, boolean passiveAnim) {
		this.m_animationPassive = passiveAnim;
		if (passiveAnim == true) {
			this.viewAccessMode = MODE_GAMEPLAY;
		} else {
			this.viewAccessMode = MODE_ANIMATING;
		}
		this.m_animationType = ANIMATION_FRAME;
		this.m_animateFrameType = frameType;
	    this.m_animationFrameTime = frameRate;
	    this.m_animateFrameRepeats = looping;
		// The first update here advances to step 0 straight away, so frame 0 shows without waiting
		// for the handler.
		this.m_animateMoveIntervalsPassed = -1;         // start at -1 so that the first update shows step 0
	    // scrollLead adds extra steps so squares with a negative frameAnimOffset can still reach
	    // the last frame.
	    this.m_animateMoveIntervalsMax = (customArray.length - 1) + scrollLead;
	    this.m_animateFrameDrawableIDs = customArray;

	    // The first step runs synchronously; later steps come from the RefreshHandler at frameRate
	    // ms.
	    animationUpdate();
	}
	
    
    /** Fade the chosen image layer of the animated squares between two alpha levels */
	public void setupAnimation_Alpha(int alphaStart, int alphaEnd, int frameType, int intervals, int looping, int frameRate,  boolean passiveAnim) {
		this.m_animationPassive = passiveAnim;
		if (passiveAnim == true) {
			this.viewAccessMode = MODE_GAMEPLAY;
		} else {
			this.viewAccessMode = MODE_ANIMATING;
		}
		this.m_animationType = ANIMATION_ALPHA;
	    this.m_animateFrameType = frameType;
	    this.m_animationFrameTime = frameRate;
	    this.m_animateFrameRepeats = looping;
	    this.m_animationDirection = 1;
		this.m_animateMoveIntervalsPassed = -1;         // start at -1 so that the first update shows step 0
	    // intervals must be non-zero, since the alpha step divides by it and, unlike the move
	    // setups, it is not raised to 2 here.
	    this.m_animateMoveIntervalsMax = intervals;
	    this.m_animateAlphaStart = alphaStart;
	    this.m_animateAlphaEnd = alphaEnd;
	    animationUpdate();
	}

		
	/** Drop the animated squares from the start shift to the end shift */
	public void setupAnimation_Drop(int startX, int startY, int endX, int endY, float dropMultiplier, int frameRate) {
		this.viewAccessMode = MODE_ANIMATING;
		this.m_animationPassive = false;
		this.m_animationType = ANIMATION_MOVE_DROP;
	    this.m_animationFrameTime = frameRate;
	    this.m_animateMoveIntervalsPassed = 0;
	    this.m_animateFrameRepeats = 0;
		this.m_animateMoveStartShiftX = startX;
		this.m_animateMoveStartShiftY = startY;
		this.m_animateMoveEndShiftX = endX;
		this.m_animateMoveEndShiftY = endY;
	    this.m_animateMoveIntervalsMax = 10000;
	    this.m_animateMoveDropSpeedScaler = dropMultiplier;
	    if (this.m_animateMoveIntervalsMax <= 1) { this.m_animateMoveIntervalsMax = 2; }

	    if (mRedrawHandler != null) { mRedrawHandler.sleep(this.m_animationFrameTime); }			// schedule the first animation frame
	}

    
	/** Ask to start this animation.
	 * The shift values are relative to the animated squares' own positions. */
	public void setupAnimation(int startXShift, int startYShift, int endXShift, int endYShift, int intervals, int frameRate) {
		this.viewAccessMode = MODE_ANIMATING;
		this.m_animationPassive = false;
		this.m_animationType = ANIMATION_MOVE;
	    this.m_animationFrameTime = frameRate;
	    this.m_animateMoveIntervalsPassed = 0;
	    this.m_animateFrameRepeats = 0;
		this.m_animateMoveStartShiftX = startXShift;
		this.m_animateMoveStartShiftY = startYShift;
		this.m_animateMoveEndShiftX = endXShift;
		this.m_animateMoveEndShiftY = endYShift;
	    this.m_animateMoveIntervalsMax = intervals;
	    if (this.m_animateMoveIntervalsMax <= 1) { this.m_animateMoveIntervalsMax = 2; }

	    if (mRedrawHandler != null) { mRedrawHandler.sleep(this.m_animationFrameTime); }			// schedule the first animation frame
	}
	
    
	public boolean toggleSelectPiece() {
		// Toggling has no effect unless something is highlighted.
		if (this.mHighlightedID >= 0) { this.mPieceSelected = (this.mPieceSelected == false); }
		
		return this.mPieceSelected;
	}
	
	
	
	//
	// RENDERBACKGROUND FUNCTIONS
	// -----------------------------------
    
		/** Render the given drawable into a background bitmap the size of the grid (only if none is loaded yet) */
		public void loadBackgroundImage(int resourceID) {
			// Only the first call creates the bitmap; clearAllBitmaps() must run before a
			// different background can be loaded.
			if (this.mBitmapBackground != null) { return; }
			
	        Drawable drawable = getContext().getResources().getDrawable(resourceID);
			Canvas renderCanvas;
			
			// setup a bitmap that matches the grid size
	    	if (mRotate90Degrees == true) {
	    		// mGridWidth and mGridHeight come from refreshGridPositions, so that must run
	    		// first; a zero size would make createBitmap fail.
	    		this.mBitmapBackground = android.graphics.Bitmap.createBitmap(this.mGridHeight, this.mGridWidth, android.graphics.Bitmap.Config.ARGB_8888);
	    		renderCanvas = new android.graphics.Canvas(this.mBitmapBackground);
	    		
	    		drawable.setBounds(0, 0, this.mGridHeight, this.mGridWidth);
	    	}
	    	else {
	    		this.mBitmapBackground = android.graphics.Bitmap.createBitmap(this.mGridWidth, this.mGridHeight, android.graphics.Bitmap.Config.ARGB_8888);
	    		renderCanvas = new android.graphics.Canvas(this.mBitmapBackground);
	    		drawable.setBounds(0, 0, this.mGridWidth, this.mGridHeight);
	    	}
	        
	        // render the background to the new bitmap space
	        drawable.draw(renderCanvas);
		}

        
		/** Render the given drawable into the second background bitmap the size of the grid (only if none is loaded yet) */
		public void loadBackground2Image(int resourceID) {
			if (this.mBitmapBackground2 != null) { return; }
			
	        Drawable drawable = getContext().getResources().getDrawable(resourceID);
			Canvas renderCanvas;
			
			// setup a bitmap that matches the grid size
	    	if (mRotate90Degrees == true) {
	    		this.mBitmapBackground2 = android.graphics.Bitmap.createBitmap(this.mGridHeight, this.mGridWidth, android.graphics.Bitmap.Config.ARGB_8888);
	    		renderCanvas = new android.graphics.Canvas(this.mBitmapBackground2);
	    		
	    		drawable.setBounds(0, 0, this.mGridHeight, this.mGridWidth);
	    	}
	    	else {
	    		this.mBitmapBackground2 = android.graphics.Bitmap.createBitmap(this.mGridWidth, this.mGridHeight, android.graphics.Bitmap.Config.ARGB_8888);
	    		renderCanvas = new android.graphics.Canvas(this.mBitmapBackground2);
	    		drawable.setBounds(0, 0, this.mGridWidth, this.mGridHeight);
	    	}
	        
	        // render the background to the new bitmap space
	        drawable.draw(renderCanvas);
		}

        
		/** As loadBackgroundImage(), but using a bitmap without alpha channel */
		public void loadBackgroundImage_NoAlpha(int resourceID) {
			if (this.mBitmapBackground != null) { return; }
			
	        Drawable drawable = getContext().getResources().getDrawable(resourceID);
			Canvas renderCanvas;
			
			// setup a bitmap that matches the grid size
	    	if (mRotate90Degrees == true) {
	    		this.mBitmapBackground = android.graphics.Bitmap.createBitmap(this.mGridHeight, this.mGridWidth, android.graphics.Bitmap.Config.RGB_565);
	    		renderCanvas = new android.graphics.Canvas(this.mBitmapBackground);
	    		
	    		drawable.setBounds(0, 0, this.mGridHeight, this.mGridWidth);
	    	}
	    	else {
	    		this.mBitmapBackground = android.graphics.Bitmap.createBitmap(this.mGridWidth, this.mGridHeight, android.graphics.Bitmap.Config.RGB_565);
	    		renderCanvas = new android.graphics.Canvas(this.mBitmapBackground);
	    		drawable.setBounds(0, 0, this.mGridWidth, this.mGridHeight);
	    	}
	        
	        // render the background to the new bitmap space
	        drawable.draw(renderCanvas);
		}

        
		/** As loadBackgroundImage(), but using a lower quality bitmap */
		public void loadBackgroundImage_LowQual(int resourceID) {
			if (this.mBitmapBackground != null) { return; }
			
	        Drawable drawable = getContext().getResources().getDrawable(resourceID);
			Canvas renderCanvas;
			
			// setup a bitmap that matches the grid size
	    	if (mRotate90Degrees == true) {
	    		this.mBitmapBackground = android.graphics.Bitmap.createBitmap(this.mGridHeight, this.mGridWidth, android.graphics.Bitmap.Config.ARGB_4444);
	    		renderCanvas = new android.graphics.Canvas(this.mBitmapBackground);
	    		
	    		drawable.setBounds(0, 0, this.mGridHeight, this.mGridWidth);
	    	}
	    	else {
	    		this.mBitmapBackground = android.graphics.Bitmap.createBitmap(this.mGridWidth, this.mGridHeight, android.graphics.Bitmap.Config.ARGB_4444);
	    		renderCanvas = new android.graphics.Canvas(this.mBitmapBackground);
	    		drawable.setBounds(0, 0, this.mGridWidth, this.mGridHeight);
	    	}
	        
	        // render the background to the new bitmap space
	        drawable.draw(renderCanvas);
		}
    
		/** As loadForegroundImage(), but using a lower quality bitmap */
		public void loadForegroundImage_LowQual(int resourceID) {
			if (this.mBitmapForeground != null) { return; }
			
	        Drawable drawable = getContext().getResources().getDrawable(resourceID);
			Canvas renderCanvas;
			
			// setup a bitmap that matches the grid size
	    	if (mRotate90Degrees == true) {
	    		this.mBitmapForeground = android.graphics.Bitmap.createBitmap(this.mGridHeight, this.mGridWidth, android.graphics.Bitmap.Config.ARGB_4444);
	    		renderCanvas = new android.graphics.Canvas(this.mBitmapForeground);
	    		
	    		drawable.setBounds(0, 0, this.mGridHeight, this.mGridWidth);
	    	}
	    	else {
	    		this.mBitmapForeground = android.graphics.Bitmap.createBitmap(this.mGridWidth, this.mGridHeight, android.graphics.Bitmap.Config.ARGB_4444);
	    		renderCanvas = new android.graphics.Canvas(this.mBitmapForeground);
	    		drawable.setBounds(0, 0, this.mGridWidth, this.mGridHeight);
	    	}
	        
	        // render the foreground to the new bitmap space
	        drawable.draw(renderCanvas);
		}
    
		
		/** Render the given drawable into a foreground bitmap the size of the grid (only if none is loaded yet) */
		public void loadForegroundImage(int resourceID) {
			if (this.mBitmapForeground != null) { return; }
			
	        Drawable drawable = getContext().getResources().getDrawable(resourceID);
			Canvas renderCanvas;
			
			// setup a bitmap that matches the grid size
	    	if (mRotate90Degrees == true) {
	    		this.mBitmapForeground = android.graphics.Bitmap.createBitmap(this.mGridHeight, this.mGridWidth, android.graphics.Bitmap.Config.ARGB_8888);
	    		renderCanvas = new android.graphics.Canvas(this.mBitmapForeground);
	    		
	    		drawable.setBounds(0, 0, this.mGridHeight, this.mGridWidth);
	    	}
	    	else {
	    		this.mBitmapForeground = android.graphics.Bitmap.createBitmap(this.mGridWidth, this.mGridHeight, android.graphics.Bitmap.Config.ARGB_8888);
	    		renderCanvas = new android.graphics.Canvas(this.mBitmapForeground);
	    		drawable.setBounds(0, 0, this.mGridWidth, this.mGridHeight);
	    	}
	        
	        // render the foreground to the new bitmap space
	        drawable.draw(renderCanvas);
		}
    
    
	
	//
	// UTILITY FUNCTIONS
	// -----------------------------------

		/** finish a piece drag and reset all related variables to turn off any possibility of code crashing if new finish messages come in */
		public void clearAllDraggingAndAnimation()
		{
			// Pending animation frames are cancelled first so no late update can act on the state
			// reset below.
			if (mRedrawHandler != null) { mRedrawHandler.removeCallbacksAndMessages(null); }
		
			m_movesMadeThisDrag = 0;
			this.mPieceSelected = false;	
        	for (int j = 0; j < gridDefinition.length; j++) {											// j = row
        		for (int i = 0; i < gridDefinition[j].length; i++) {									// i = file
        			// Squares that moved are marked for redraw before their shift is cleared.
        			if ((gridDefinition[j][i].beingAnimated == true) || (gridDefinition[j][i].floaterShiftX != 0) || (gridDefinition[j][i].floaterShiftY != 0)) {
        				gridDefinition[j][i].needsRendering = true;
        			}
        			gridDefinition[j][i].beingAnimated = false;
        			gridDefinition[j][i].floaterShiftX = 0;
        			gridDefinition[j][i].floaterShiftY = 0;
        		}
        	}
			invalidate();
		}


		/** clear the 'being animated' flag on every square */
		public void clearBeingAnimated()
		{
        	for (int j = 0; j < gridDefinition.length; j++) {											// j = row
        		for (int i = 0; i < gridDefinition[j].length; i++) {									// i = file
        			gridDefinition[j][i].beingAnimated = false;
        		}
        	}
		}
		
		
		/** wipe the temporary data of every square */
		public void clearGridSquareTempData() {
        	for (int j = 0; j < gridDefinition.length; j++) {											// j = row
        		for (int i = 0; i < gridDefinition[j].length; i++) {									// i = file
        			GridSquareBase tmpSquare = gridDefinition[j][i];
        			tmpSquare.clearGridSquare_Temporary();
        			invalidate(tmpSquare.posX, tmpSquare.posY, tmpSquare.posX + tmpSquare.sizeX, tmpSquare.posY + tmpSquare.sizeY);
        		}
        	}
		}
		
		
		public void clearAllBitmaps() {
			if (mBitmapBackground != null)  { mBitmapBackground.recycle(); mBitmapBackground = null; }

			if (mBitmapBackground2 != null) { mBitmapBackground2.recycle(); mBitmapBackground2 = null; }
			if (mBitmapForeground != null) { mBitmapForeground.recycle(); mBitmapForeground = null; }
			
			mBitmapCount=0;
			// The cache indices are reset so getBitmapIndex rebuilds from 0; squares still hold
			// their old image ids until they are reloaded.
			for (int i = 0; i < getMaxBitmaps(); i++) {
				if (mBitmapArray[i] != null)  { mBitmapArray[i].recycle(); mBitmapArray[i] = null; mDrawableRefArray[i] = -1; mSquareTypeRefArray[i] = -1; }
			}
		}
		
		
	public int getBitmapIndex(int gridPos, int newDrawableRef) {
        // The cache key is only the drawable id, so the first size rendered for a drawable is
        // reused for every square.
        for (int i=0;i<mBitmapCount;i++) {
            if (mDrawableRefArray[i] == newDrawableRef) {
                return i;
            }
        }
        
        // if not there, add to bitmaparray
        if (mBitmapCount < getMaxBitmaps()) {
        	
        	GridSquareBase gs = getSquare(gridPos);
        	if( gs == null ) { return -1; }
        	
       	 	Drawable drawable = getContext().getResources().getDrawable(newDrawableRef);
    	    Bitmap bitmapToReturn = android.graphics.Bitmap.createBitmap(gs.sizeX, gs.sizeY, android.graphics.Bitmap.Config.ARGB_8888);
    	    android.graphics.Canvas tmpCan = new android.graphics.Canvas(bitmapToReturn);
    	    drawable.setBounds(0, 0, gs.sizeX, gs.sizeY);
    	    drawable.draw(tmpCan);
            mBitmapArray[mBitmapCount] = bitmapToReturn;
            mDrawableRefArray[mBitmapCount] = newDrawableRef;
            mBitmapCount++;     // increment the bitmap counter!
            return (mBitmapCount - 1);
        }

		return -1;
    }
    
    public int getBitmapIndex(int w, int h, int newDrawableRef) {
        for (int i=0;i<mBitmapCount;i++) {
            if (mDrawableRefArray[i] == newDrawableRef) {
                return i;
            }
        }
        
        // if not there, add to bitmaparray
        if (mBitmapCount < getMaxBitmaps()) {
       	 	Drawable drawable = getContext().getResources().getDrawable(newDrawableRef);
    	    Bitmap bitmapToReturn = android.graphics.Bitmap.createBitmap(w,h, android.graphics.Bitmap.Config.ARGB_8888);
    	    android.graphics.Canvas tmpCan = new android.graphics.Canvas(bitmapToReturn);
    	    drawable.setBounds(0, 0, w, h);
    	    drawable.draw(tmpCan);
            mBitmapArray[mBitmapCount] = bitmapToReturn;
            mDrawableRefArray[mBitmapCount] = newDrawableRef;
            mBitmapCount++;     // increment the bitmap counter!
            return (mBitmapCount - 1);
        }

		return -1;
    }


	public boolean getSizeSet() {
    	if (mControlWidth != 0) {
    		return true;
    	}
    	
    	return false;
    }
	
     
    /** Defines the Grid of squares based on a nested array of square Ids and their estate sizes */
    public void defineGrid(short[][] gridIDArray, short[][] gridEWArray, short[][] gridNSArray) {
    	// setup grid square objects
    	gridDefinition = new GridSquareBase[gridIDArray.length][];
    	for (int j = 0; j < gridIDArray.length; j++) {		    // j = row
    		gridDefinition[j] = new GridSquareBase[gridIDArray[j].length];
    	}
        for (int j = 0; j < gridIDArray.length; j++) {		    // j = row
        	for (int i = 0; i < gridIDArray[j].length; i++) {	// i = file
        		gridDefinition[j][i] = new GridSquareBase(gridIDArray[j][i], (short)i, (short)j, gridEWArray[j][i], gridNSArray[j][i]);
        	}
        }
    }
    

    /** Drives the animation updates with delayed messages. */
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == MESSAGE_REFRESH) {
        		animationUpdate();
            }
        }
        
        public void sleep(long delayMillis) {
        	// Any pending frame is removed first so each call leaves at most one update queued.
        	this.removeMessages(MESSAGE_REFRESH);
            sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
        }
    };
    
    /** Handler used to schedule animation frames */
    protected RefreshHandler mRedrawHandler = new RefreshHandler();

    protected final Paint mPaint = new Paint();

    public int getViewAccessMode() {
    	return viewAccessMode;
    }

    public void setViewAccessMode(int newMode) {
    	viewAccessMode = newMode;
    }


	public boolean hasViewBeenInitialised() {
		return mViewInitialised;
	}


    protected Bitmap mBitmapBackground = null;
    protected Bitmap mBitmapBackground2 = null;
    protected Bitmap mBitmapForeground = null;


    public GridBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

  

	public void loadBaseImage(int gridId, int resourceID) {
		// A resource id of -1 clears this layer of the square and redraws it.
		if (resourceID == -1) { 
			GridSquareBase tmpSquare = this.getSquare(gridId);
			if (tmpSquare != null) { tmpSquare.baseImageID = GridSquareBase.SQUARE_NO_IMAGE; tmpSquare.needsRendering = true; invalidate(tmpSquare.posX,tmpSquare.posY,tmpSquare.posX+tmpSquare.sizeX,tmpSquare.posY+tmpSquare.sizeY); }
			return; 
		}
		
		int id = getBitmapIndex(gridId, resourceID);
		if( id != -1 ) {
			GridSquareBase tmpSquare = this.getSquare(gridId);
			if( tmpSquare == null ) { return; }
			if(tmpSquare.baseImageID != (short)id ) { tmpSquare.baseImageID = (short)id; tmpSquare.needsRendering = true; invalidate(tmpSquare.posX,tmpSquare.posY,tmpSquare.posX+tmpSquare.sizeX,tmpSquare.posY+tmpSquare.sizeY); }
		}
	}

	public void loadExtraImage(int gridId, int resourceID) {
		if (resourceID == -1) { 
			GridSquareBase tmpSquare = this.getSquare(gridId);
			if (tmpSquare != null) { tmpSquare.extraImageID = GridSquareBase.SQUARE_NO_IMAGE; tmpSquare.needsRendering = true; invalidate(tmpSquare.posX,tmpSquare.posY,tmpSquare.posX+tmpSquare.sizeX,tmpSquare.posY+tmpSquare.sizeY); }
			return; 
		}
		
		int id = getBitmapIndex(gridId, resourceID);
		if( id != -1 ) {
			GridSquareBase tmpSquare = this.getSquare(gridId);
			if( tmpSquare == null ) { return; }
			if(tmpSquare.extraImageID != (short)id ) { tmpSquare.extraImageID = (short)id; tmpSquare.needsRendering = true; invalidate(tmpSquare.posX,tmpSquare.posY,tmpSquare.posX+tmpSquare.sizeX,tmpSquare.posY+tmpSquare.sizeY); }
		}
	}

	public void loadHighlightImage(int gridId, int resourceID) {
		if (resourceID == -1) { 
			GridSquareBase tmpSquare = this.getSquare(gridId);
			if (tmpSquare != null) { tmpSquare.highlightImageID = GridSquareBase.SQUARE_NO_IMAGE; tmpSquare.needsRendering = true; invalidate(tmpSquare.posX,tmpSquare.posY,tmpSquare.posX+tmpSquare.sizeX,tmpSquare.posY+tmpSquare.sizeY); }
			return; 
		}
		
		int id = getBitmapIndex(gridId, resourceID);
		if( id != -1 ) {
			GridSquareBase tmpSquare = this.getSquare(gridId);
			if( tmpSquare == null ) { return; }
			if(tmpSquare.highlightImageID != (short)id ) { tmpSquare.highlightImageID = (short)id; tmpSquare.needsRendering = true; invalidate(tmpSquare.posX,tmpSquare.posY,tmpSquare.posX+tmpSquare.sizeX,tmpSquare.posY+tmpSquare.sizeY); }
		}
	}
	
	public void loadFloaterImage(int gridId, int resourceID, short floaterTypeID) {
		if (resourceID == -1) { 
			GridSquareBase tmpSquare = this.getSquare(gridId);
			if (tmpSquare != null) { tmpSquare.floaterImageID = GridSquareBase.SQUARE_NO_IMAGE; tmpSquare.floaterTypeID = GridSquareBase.SQUARE_NO_IMAGE; tmpSquare.needsRendering = true; invalidate(tmpSquare.posX,tmpSquare.posY,tmpSquare.posX+tmpSquare.sizeX,tmpSquare.posY+tmpSquare.sizeY); }
			return; 
		}
		
		int id = getBitmapIndex(gridId, resourceID);
		if( id != -1 ) {
			GridSquareBase tmpSquare = this.getSquare(gridId);
			if( tmpSquare == null ) { return; }
			// A new floater resets its alpha to fully opaque, ending any fade left over on the
			// square.
			if ((tmpSquare.floaterImageID != (short)id) || (tmpSquare.floaterTypeID != floaterTypeID)) { tmpSquare.floaterImageID = (short)id; tmpSquare.floaterTypeID = floaterTypeID; tmpSquare.needsRendering = true; tmpSquare.floaterAlpha = 255; invalidate(tmpSquare.posX,tmpSquare.posY,tmpSquare.posX+tmpSquare.sizeX,tmpSquare.posY+tmpSquare.sizeY); }
		}
	}
    
    
	/** Set all floater image IDs from a 2-array with first dim as # rows and second as cols */
	public void setGridFloatImages(short[][] gridIDArray) {
        for (int j = 0; j < gridDefinition.length; j++) {		    // j = row
        	for (int i = 0; i < gridDefinition[j].length; i++) {	// i = file
        		gridDefinition[j][i].floaterImageID = gridIDArray[j][i];
        	}
        }
	}

	/** Set all base image IDs from a 2-array with first dim as # rows and second as cols */
	public void setGridBackImages(short[][] gridIDArray) {
        for (int j = 0; j < gridDefinition.length; j++) {		    // j = row
        	for (int i = 0; i < gridDefinition[j].length; i++) {	// i = file
        		gridDefinition[j][i].baseImageID = gridIDArray[j][i];
        	}
        }
	}

	/** Set all square IDs from a 2-array with first dim as # rows and second as cols */
	public void setGridIDs(short[][] gridIDArray) {
        for (int j = 0; j < gridDefinition.length; j++) {		    // j = row
        	for (int i = 0; i < gridDefinition[j].length; i++) {	// i = file
        		gridDefinition[j][i].id = gridIDArray[j][i];
        	}
        }
	}

	/** Set all horizontal estate sizes from a 2-array with first dim as # rows and second as cols */
	public void setGridEstateX(short[][] estateArray) {
        for (int j = 0; j < gridDefinition.length; j++) {		    // j = row
        	for (int i = 0; i < gridDefinition[j].length; i++) {	// i = file
        		gridDefinition[j][i].estateX = estateArray[j][i];
        	}
        }
	}

	/** Set all vertical estate sizes from a 2-array with first dim as # rows and second as cols */
	public void setGridEstateY(short[][] estateArray) {
        for (int j = 0; j < gridDefinition.length; j++) {		    // j = row
        	for (int i = 0; i < gridDefinition[j].length; i++) {	// i = file
        		gridDefinition[j][i].estateY = estateArray[j][i];
        	}
        }
	}

	
	 public void setBeingAnimated_SquareID(int forID) {
		GridSquareBase tmpSquare = this.getSquare(forID);
		if (tmpSquare != null) { tmpSquare.beingAnimated = true; }
	}

	 public void setBeingAnimated_FloatType(short forID) {
         for (int j = 0; j < gridDefinition.length; j++) {		    // j = row
         	for (int i = 0; i < gridDefinition[j].length; i++) {	// i = file
         		gridDefinition[j][i].beingAnimated = false;
         		// Every square is cleared first, so only squares of this floater type stay
         		// animated.
         		if (gridDefinition[j][i].floaterTypeID == forID) { gridDefinition[j][i].beingAnimated = true; }
         	}
         }
	}
    

	 public void setFrameAnimOffset_SquareID(int forID, int frameOffset) {
		GridSquareBase tmpSquare = this.getSquare(forID);
		if (tmpSquare != null) { tmpSquare.frameAnimOffset = (short) frameOffset; }
	}

}
