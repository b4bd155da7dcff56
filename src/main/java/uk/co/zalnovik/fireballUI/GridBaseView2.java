/*
 * Lays out a grid of GridSquareBase cells inside an Android view, draws layered bitmaps for each
 * cell, turns touches into piece selection and dragging, and runs timed piece animations.
 * defineGrid builds the cells. Once mViewInitialised is true, onSizeChanged calls a subclass hook
 * and then refreshGridPositions, which scales the cells to pixels, centres the grid, empties the
 * bitmap cache and rebuilds importantSquares (the cells whose id is not -1). The load*Image
 * methods render drawables into a bounded bitmap cache, and each cell stores indexes into that
 * cache. onDraw paints, in order, the background layers, base images, still floaters, moving
 * floaters and the foreground. A setupAnimation_* call fills the shared m_animate* fields, and
 * RefreshHandler then calls animationUpdate once per frame until the frame count is reached, at
 * which point the activity handler from InitGridBaseView is told.
 */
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
 * Subclasses supply the layout hook, board refresh, game rules, drag callbacks and the cache size.
 * All state is in protected fields, so subclass code and the drawing and animation code here read
 * and change the same values.
 */
abstract public class GridBaseView2 extends View {
	// Handler IDs
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE				= 0;
	public static final int MESSAGE_ANIMATION_COMPLETE_FRAME			= 1;
	public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA			= 2;
	public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM			= 3;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP		= 4;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI		= 5;
	/**
	 * Only the view's own RefreshHandler queue uses MESSAGE_REFRESH; the completion IDs above go
	 * to the activity handler, so each set of values is read by a different handler.
	 */
	public static final int MESSAGE_REFRESH								= 5;
	//
	public static final int ANIMATION_FRAME_FLOATER						= 0;
	public static final int ANIMATION_FRAME_BASE						= 1;
	public static final int ANIMATION_FRAME_HIGHLIGHT					= 2;
	public static final int ANIMATION_FRAME_EXTRA						= 3;
	/**
	 * When true, the animation runs while viewAccessMode stays MODE_GAMEPLAY, so touches still
	 * work. When it ends, no game hooks run and nothing is posted to the activity.
	 */
	protected boolean m_animationPassive;
	protected int m_animationType;
	/**
	 * Stored in m_animationType; animationUpdate branches on it each frame.
	 */
	public static final int ANIMATION_MOVE								=	0;
	public static final int ANIMATION_FRAME								=	1;
	public static final int ANIMATION_ALPHA								=	2;
	public static final int ANIMATION_CUSTOM							=	3;
	public static final int ANIMATION_MOVE_DROP							=	4;
	public static final int ANIMATION_MOVE_MULTI						=	5;
	//
	protected int m_animateMoveStartShiftX;
	protected int m_animateMoveStartShiftY;
	protected int m_animateMoveEndShiftX;
	protected int m_animateMoveEndShiftY;
	protected float m_animateRotateStart;
	protected float m_animateRotateEnd;
	/**
	 * Controls how fast a drop falls: after n frames the fall is (n * scaler)^2 pixels. With a
	 * scaler of 2 that is 4, 16, 36 pixels after 1, 2, 3 frames.
	 */
	protected float m_animateMoveDropSpeedScaler;
	/**
	 * The frame counter and its limit. animationUpdate ends or repeats the animation once passed
	 * >= max. Frame and alpha setups start passed at -1, so their first manual update moves it to
	 * 0.
	 */
	protected int m_animateMoveIntervalsMax;
	protected int m_animateMoveIntervalsPassed;
	/**
	 * Either +1 or -1. It flips each time an animation repeats, and -1 makes an alpha animation
	 * run from its end value back to its start value.
	 */
	protected int m_animationDirection;
	//
	protected int m_animateAlphaStart;
	protected int m_animateAlphaEnd;
	//
	protected int m_animateFrameType;
	/**
	 * -1 repeats forever, a value above 0 counts the repeats left, and 0 lets the animation end.
	 * Move and multi-move animations never read it.
	 */
	protected int m_animateFrameRepeats;
	protected int [] m_animateFrameDrawableIDs;
	//
	protected long m_animationFrameTime = 20;
	//
	public static final int ANIMATION_MAX_FRAMES						=	20;
	//	  
	protected int viewAccessMode = MODE_GAMEPLAY;
	public static final int MODE_GAMEPLAY	        = 0;
	public static final int MODE_ANIMATING          = 1;
	public static final int MODE_LOCKED			    = 2;
	//
	protected Handler mActivityHandler;
	//
	protected boolean mViewInitialised = false;
	protected int mControlWidth = 0;
	protected int mControlHeight = 0;
	//
	protected short m_selectionPctX;
	protected short m_selectionPctY;
	// dragging & ids
	protected short mDragStartX;
	protected short mDragStartY;
	protected short mCurrentPointerX = 0;
    protected short mCurrentPointerY = 0;
    protected long mCurrentPointerTime = 0;
    protected float mCurrentPointerPressure = 0;
	//
	public short mHighlightedID = -1;
	protected boolean mPieceSelected = false;
	/**
	 * When true, selecting a piece marks every cell with the same floater type as being animated,
	 * so they are all shifted together.
	 */
	protected boolean mFloaterTypeBasedMovement = false;
    protected boolean mDraggingAllowed = true;
    /**
     * Keeps the selection after a pointer press even when the piece is not a legal drag target.
     */
    protected boolean mKeepSelectionAfterPointerPress = false;
    /**
     * Id of the pointer that went down first in the multi-touch path. Moves are followed only
     * while it is not INVALID_POINTER_ID.
     */
    protected int mActivePointerId = INVALID_POINTER_ID;
    public static final int INVALID_POINTER_ID = -1;
    //
	protected int m_movesMadeThisDrag = 0;
	//
	protected boolean mHasFocus;
	/**
	 * Value onTouchEvent returns when it ignores an event: game over, a mode other than gameplay,
	 * or a press that hits no piece.
	 */
	protected boolean mTouchBooleanOnConsume = true;
	/**
	 * After a passive animation ends, makes animationUpdate call refreshBoardState(false).
	 */
	protected boolean mAutoRefreshAfterPassiveAnim = false;
    /**
     * onSizeChanged sets this to false before layout. When true, refreshGridPositions swaps width
     * and height and mirrors the cell positions, and the full-grid bitmaps are created with
     * swapped sizes.
     */
    protected boolean mRotate90Degrees;
	// screen and rendering
    protected int mGridWidth = 0;
    protected int mGridHeight = 0;
	protected short mBitmapCount = 0;
	/**
	 * A parallel cache: mBitmapArray[i] is the bitmap rendered from resource mDrawableRefArray[i],
	 * and the first mBitmapCount entries are in use. These arrays are sized by calling the
	 * abstract getMaxBitmaps during field initialisation, before any subclass field is set, so it
	 * must return a value that does not depend on subclass fields.
	 */
	protected Bitmap mBitmapArray[] = new Bitmap[getMaxBitmaps()];
	protected int mDrawableRefArray[] = new int[getMaxBitmaps()];
	protected short mSquareTypeRefArray[] = new short[getMaxBitmaps()];
	/**
	 * Bitmaps covering the whole grid, mGridWidth x mGridHeight, drawn at the grid origin under
	 * and over the cells.
	 */
	protected Bitmap mBitmapBackground = null;
	protected Bitmap mBitmapBackground2 = null;
	protected Bitmap mBitmapForeground = null;
	protected final Paint mPaint = new Paint();
	/**
	 * Indexed [row][column]. Layout reads row heights from column 0 and column widths from row 0,
	 * so each row must have at least one cell.
	 */
	protected GridSquareBase gridDefinition[][];
	/**
	 * The cells whose id is not -1, in row-major order, rebuilt by refreshGridPositions. Drawing,
	 * animation, drag shifts and getSquareOfFloaterID/SquareID use only this array.
	 */
	protected GridSquareBase importantSquares[];
	//
    protected RefreshHandler mRedrawHandler = new RefreshHandler(); 
	//
	public static final int FRAMES_OF_PIECE_ANIM = 15;
    
    public GridBaseView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	public GridBaseView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call this before any non-passive animation can finish, because completion sends its message
     * through this handler.
     */
    public void InitGridBaseView(	Handler parentHandler)
    {	// store the parent activities handler
    	mActivityHandler = parentHandler;
	}

    /**
     * The subclass hook runs first so it can change the grid or the rotation flag.
     * refreshGridPositions then computes pixels and empties the bitmap cache, and
     * refreshBoardState must reload every image at the new sizes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	if(mViewInitialised)
    	{
	    	mControlWidth = w;
	    	mControlHeight = h;
	    	mRotate90Degrees = false;

			// handle mouse over for pieces
			setFocusable(true);
			
			// biz logic
			onSizeChangedSpecific(w,h);
			
			// resize
			refreshGridPositions(w,h);		
			refreshBoardState(false);
    	}
	}
    
    abstract public void onSizeChangedSpecific(int w, int h);

    abstract public void refreshBoardState(boolean state);

    abstract public void postAnimationRefreshBoardState(boolean state);

	/**
	 * Create a grid square for every cell of the passed per-cell arrays.
	 */
	public void defineGrid(	short								backgroundImage[][],
							short								founders[][],
							short								placements[][])
	{
		// Rows and row lengths come from backgroundImage; founders and placements must be at least
		// as large in every row, or indexing throws. Each cell gets its column j as x and its row
		// i as y. importantSquares is not rebuilt until refreshGridPositions runs.
		gridDefinition = new GridSquareBase[backgroundImage.length][];
		for(int i = 0;i<backgroundImage.length;i++)
		{
			gridDefinition[i] = new GridSquareBase[backgroundImage[i].length];
		}
		for(int i = 0;i<backgroundImage.length;i++)
		{
			for(int j = 0;j<backgroundImage[i].length;j++)
			{
				gridDefinition[i][j] = new GridSquareBase(	backgroundImage[i][j],
															(short)j,(short)i,
															founders[i][j],placements[i][j]);
			}
		}
	}

	/**
	 * These setters need arrays at least as large as the grid. They only assign fields; estate
	 * changes take effect at the next refreshGridPositions, and image IDs at the next draw.
	 */
	public void setGridEstateX(short[][] estatesX) {
		for(int i = 0;i<gridDefinition.length;i++)
		{
			for(int j = 0;j<gridDefinition[i].length;j++)
			{
				gridDefinition[i][j].estateX = estatesX[i][j];
			}
		}
	}
	public void setGridEstateY(short[][] estatesY) {
		for(int i = 0;i<gridDefinition.length;i++)
		{
			for(int j = 0;j<gridDefinition[i].length;j++)
			{
				gridDefinition[i][j].estateY = estatesY[i][j];
			}
		}
	}
	public void setGridIDs(short[][] newIDs) {
		for(int i = 0;i<gridDefinition.length;i++)
		{
			for(int j = 0;j<gridDefinition[i].length;j++)
			{
				gridDefinition[i][j].id = newIDs[i][j];
			}
		}		
	}
	public void setGridBackImages(short[][] backImages) {
		for(int i = 0;i<gridDefinition.length;i++)
		{
			for(int j = 0;j<gridDefinition[i].length;j++)
			{
				gridDefinition[i][j].baseImageID = backImages[i][j];
			}
		}
	}
	public void setGridFloatImages(short[][] floatImages) {
		for(int i = 0;i<gridDefinition.length;i++)
		{
			for(int j = 0;j<gridDefinition[i].length;j++)
			{
				gridDefinition[i][j].floaterImageID = floatImages[i][j];
			}
		}
	}

	/**
	 * Linear search in row-major order that returns the first match. With duplicate ids the
	 * earlier cell wins, and an id of -1 also matches cells that are not important. Returns null
	 * when nothing matches.
	 */
	public GridSquareBase getSquare(int id) {
		for(int i = 0;i<gridDefinition.length;i++)
		{
			for(int j = 0;j<gridDefinition[i].length;j++)
			{
				if(gridDefinition[i][j].id == id)
				{
					return gridDefinition[i][j];
				}
			}
		}
		return null;
	}
	/**
	 * gridX is the column and gridY the row; out-of-range values return null instead of throwing.
	 */
	public GridSquareBase getSquareFromGridPos(int gridX, int gridY) {
		if(gridY>=gridDefinition.length || gridY<0)
			return null;
		if(gridX>=gridDefinition[gridY].length || gridX<0)
			return null;
		return gridDefinition[gridY][gridX];
	}
	
	/**
	 * Hit-tests the laid-out pixel rectangles. Each range includes the left/top edge and excludes
	 * the right/bottom edge, so a shared edge belongs to the right or lower cell, and a zero-size
	 * cell can never match, which keeps the divisions below safe. For example, posX 100, sizeX 50
	 * and pointer 120 give offset 20 and m_selectionPctX 40.
	 */
	public GridSquareBase getSquareFromPointer(short pointerX,short pointerY) {
		m_selectionPctX = m_selectionPctY = 0;
		for(int i = 0;i<gridDefinition.length;i++)
		{
			for(int j = 0;j<gridDefinition[i].length;j++)
			{
				if(	pointerX>=gridDefinition[i][j].posX && pointerX<gridDefinition[i][j].posX + gridDefinition[i][j].sizeX &&
					pointerY>=gridDefinition[i][j].posY && pointerY<gridDefinition[i][j].posY + gridDefinition[i][j].sizeY)
				{
					int offsetX = pointerX-gridDefinition[i][j].posX;
					int offsetY = pointerY-gridDefinition[i][j].posY;
					m_selectionPctX = (short)((offsetX * 100)/gridDefinition[i][j].sizeX);
					m_selectionPctY = (short)((offsetY * 100)/gridDefinition[i][j].sizeY);
					return gridDefinition[i][j];
				}
			}
		}
		return null;
	}

	/**
	 * Searches importantSquares only, so refreshGridPositions must have run. Returns the first
	 * match or null.
	 */
	public GridSquareBase getSquareOfFloaterID(short floaterTypeID) {
		for(int j = 0;j<importantSquares.length;j++)
		{
			if(importantSquares[j].floaterTypeID == floaterTypeID)
			{
				return importantSquares[j];
			}
		}
		return null;
	}
	public GridSquareBase getSquareOfSquareID(short squareTypeID) {
		for(int j = 0;j<importantSquares.length;j++)
		{
			if(importantSquares[j].id == squareTypeID)
			{
				return importantSquares[j];
			}
		}
		return null;
	}

    public void refreshGridPositions(int w, int h)
    {
    	// A zero or negative size returns before anything changes, keeping the old positions and
    	// bitmaps.
    	if(w<=0)
    		return;
    	if(h<=0)
    		return;
    	// Lays the grid out as if the view were turned, so the sizes below apply to the swapped
    	// width and height.
    	if(mRotate90Degrees)
    	{	// swap
    		int swap = h;
    		h = w;
    		w = swap;
    	}
    	
    	// estates are relative cell sizes
    	clearAllBitmaps();
    	// Cached bitmaps were rendered at the old cell sizes, so the cache is emptied before
    	// resizing. Row heights are summed down column 0 and column widths across row 0.
    	int totalGridEstateY = 0;
    	for(int i = 0;i<gridDefinition.length;i++)
    	{	// rows
    		totalGridEstateY+=gridDefinition[i][0].estateY;
    	}
    	int totalGridEstateX = 0;
    	for(int i = 0;i<gridDefinition[0].length;i++)
    	{	// columns
    		totalGridEstateX+=gridDefinition[0][i].estateX;
    	}
    	// now scale
    	float pctOfTotalX = (float)w / (float)totalGridEstateX;
    	float pctOfTotalY = (float)h / (float)totalGridEstateY;
    	float pctOfTotal = pctOfTotalX;
    	// cap
    	if(pctOfTotalY<pctOfTotal)
    		pctOfTotal = pctOfTotalY;
    	
    	// now set the absolute sizeXY for all the cells
    	for(int i = 0;i<gridDefinition.length;i++)
    	{	// rows
            for(int j = 0;j<gridDefinition[i].length;j++)
            {	// columns
            	// The cast to short drops fractions, so the laid-out grid can be a few pixels
            	// smaller than the scaled total.
            	gridDefinition[i][j].sizeX = (short) (gridDefinition[i][j].estateX * pctOfTotal);
            	gridDefinition[i][j].sizeY = (short) (gridDefinition[i][j].estateY * pctOfTotal);
            	// extra
            	gridDefinition[i][j].extraSizeX = gridDefinition[i][j].sizeX;
            	gridDefinition[i][j].extraSizeY = gridDefinition[i][j].sizeY;
            }
    	}

    	// now we have total grid size - center it and set the positionXY
		mGridWidth = 0;
		mGridHeight = 0;		
    	for(int i = 0;i<gridDefinition.length;i++)
    	{	// rows
            mGridHeight += gridDefinition[i][0].sizeY;
    	}
    	for(int i = 0;i<gridDefinition[0].length;i++)
    	{	// columns
            mGridWidth += gridDefinition[0][i].sizeX;
    	}

		// Centres the grid. In the example above, xOffset is 240-240=0 and yOffset is 400-300=100.
		int xOffset = w / 2 - mGridWidth / 2;
		int yOffset = h / 2 - mGridHeight / 2;

    	if(mRotate90Degrees)
    	{
			// Rows advance leftward from the right edge and columns upward from the bottom edge,
			// each cell placed by its far corner. The last row's last cell therefore ends up
			// nearest the screen origin, which is where onDraw anchors the full-grid bitmaps.
			short currentDisplayY = (short) yOffset;
	    	for(int i = 0;i<gridDefinition.length;i++)
	    	{
	    		short currentDisplayX = 0;
		        for(int j = 0;j<gridDefinition[i].length;j++)
		        {
		        	// flipped
		        	gridDefinition[i][j].posX = (short)(h - currentDisplayY - gridDefinition[i][j].sizeY);
		        	gridDefinition[i][j].posY = (short)(w - currentDisplayX - xOffset - gridDefinition[i][j].sizeX);
		           	currentDisplayX += gridDefinition[i][j].sizeX;
		        }
		        currentDisplayY += gridDefinition[i][0].sizeY;
	    	}
    	}
    	else
    	{
			short currentDisplayY = (short) yOffset;
	    	for(int i = 0;i<gridDefinition.length;i++)
	    	{
				// Cells are placed left to right and top to bottom from the centring offset; each
				// row takes its height from its first cell.
				short currentDisplayX = (short) xOffset;
		        for(int j = 0;j<gridDefinition[i].length;j++)
		        {
		        	gridDefinition[i][j].posX = currentDisplayX;
		        	gridDefinition[i][j].posY = currentDisplayY;
		           	currentDisplayX += gridDefinition[i][j].sizeX;
		        }
		        currentDisplayY += gridDefinition[i][0].sizeY;
	    	}
    	}

    	// override
    	postRefreshGridPositionsSpecific(w,h);

    	// create the importantgrid
    	int importantCount = 0;
    	// Counts first and fills second so the array has exactly the right size. Both passes run
    	// after the subclass hook, so ids it changes are reflected.
    	for(int i = 0;i<gridDefinition.length;i++)
    	{
    		// scanY
            for(int j = 0;j<gridDefinition[i].length;j++)
            {	// scanX
            	if(gridDefinition[i][j].id!=-1)
            	{
            		importantCount++;
            	}
            }
    	}        	
    	importantSquares = new GridSquareBase[importantCount];
    	int currImportantCount = 0;
    	for(int i = 0;i<gridDefinition.length;i++)
    	{
    		// scanY
            for(int j = 0;j<gridDefinition[i].length;j++)
            {	// scanX
            	if(gridDefinition[i][j].id!=-1)
            	{
            		importantSquares[currImportantCount] = gridDefinition[i][j];
            		currImportantCount++;
            	}
            }
    	}        	
    }
    /**
     * No-op by default. Runs after pixel positions are set and before importantSquares is rebuilt,
     * and gets the swapped width and height when the view is rotated.
     */
    public void postRefreshGridPositionsSpecific(int w, int h) {
		return;
	}

    @Override
    protected void onFocusChanged(	boolean gainFocus, 
									int direction, 
									Rect previouslyFocusedRect) {
        // Stored for getRenderHighlights; the redraw shows or hides highlights straight away.
        mHasFocus = gainFocus;
        invalidate();
    }

    /**
     * Highlight hooks, all false here. OnAnim allows highlights on animated or last-drawn pieces,
     * but only when getRenderHighlights is also true. Last draws the highlight over the floater
     * instead of under it. Always highlights every square that has a highlight image, not only the
     * one matching mHighlightedID.
     */
    public boolean getRenderHighlightsOnAnim()
    {
    	return false;
    }

    public boolean getRenderHighlightsLast()
    {
    	return false;
    }
    
    public boolean getRenderHighlightsAlways()
    {
    	return false;
    }

    /**
     * Highlights show only when the view has keyboard focus and is not in touch mode.
     */
    public boolean getRenderHighlights()
    {
        // Draw highlighting for keyboard focus iff not in touch mode 
        if (isInTouchMode() || !mHasFocus)
        {
        	return false;
        }
        else
        {
        	return true;
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

    	// do nothing until we are created
    	if(!mViewInitialised || gridDefinition == null)
    		return;

    	// OnAnim is reduced to false unless normal highlighting is also active, so the animated
    	// pass never highlights without focus.
    	boolean renderHighlightsOnAnim = getRenderHighlightsOnAnim();
        boolean renderHighlightsLast = getRenderHighlightsLast();
        boolean renderHighlightsAlways = getRenderHighlightsAlways();
        boolean renderHighlights = getRenderHighlights();
        if(!renderHighlightsOnAnim || !renderHighlights)
        {
        	renderHighlightsOnAnim = false;
        }

        int j;

        // Clip bounds of this draw, used to skip squares that do not need repainting.
        Rect clipRect = canvas.getClipBounds();
        
        Rect updateRect = new Rect();

		// reset alpha
		mPaint.setAlpha(255);
		
        // get all comparing against clip and mark rendering if we need to render at all
        for(j = 0;j<importantSquares.length;j++)
        {
        	// Marks squares whose unshifted cell rectangle meets the clip. needsRendering can also
        	// be set by the loaders and by clearAllDraggingAndAnimation, and the last loop clears
        	// it. The base and still-floater passes use it; the animated pass ignores it.
        	final GridSquareBase square = importantSquares[j];
        	updateRect.set(square.posX, square.posY, square.posX+square.sizeX, square.posY+square.sizeY);
            if (Rect.intersects(clipRect , updateRect)){
            	square.needsRendering = true;
            }
        }
        
        // first BG
        if (mBitmapBackground != null) {
	    	if(mRotate90Degrees)
	    	{	// squeeze in above 0,0
	    		// When rotated, the last row's last cell is the top-left cell on screen, so the
	    		// full-grid bitmaps are anchored there.
	    		final int col = gridDefinition.length-1;
		        canvas.drawBitmap(mBitmapBackground,gridDefinition[col][gridDefinition[col].length-1].posX,gridDefinition[col][gridDefinition[col].length-1].posY,mPaint);
	    	}
	    	else
	    	{
		        // Full-grid layers start at the top-left cell when not rotated.
		        canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX,gridDefinition[0][0].posY,mPaint);
	    	}
        }
        
        if (mBitmapBackground2 != null) {
	    	if(mRotate90Degrees)
	    	{	// squeeze in above 0,0
	    		final int col = gridDefinition.length-1;
		        canvas.drawBitmap(mBitmapBackground2,gridDefinition[col][gridDefinition[col].length-1].posX,gridDefinition[col][gridDefinition[col].length-1].posY,mPaint);
	    	}
	    	else
	    	{
		        canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX,gridDefinition[0][0].posY,mPaint);
	    	}
       }
        
        // base image rendering
        for(j = 0;j<importantSquares.length;j++)
        {
        	// Base layer. A negative image ID means none; otherwise it indexes the bitmap cache
        	// and is drawn with the square's baseAlpha.
        	if(importantSquares[j].baseImageID>=0 && importantSquares[j].needsRendering)
        	{
        		mPaint.setAlpha(importantSquares[j].baseAlpha);
		        canvas.drawBitmap(	mBitmapArray[importantSquares[j].baseImageID],
									importantSquares[j].posX,
									importantSquares[j].posY,
									mPaint);
        	}
        }

        // non animated pieces that are not forced to render last
        for(j = 0;j<importantSquares.length;j++)
        {
        	// Still floaters. Animated or forceRenderLast squares are skipped here and drawn in
        	// the next loop, on top of their neighbours.
        	if(importantSquares[j].floaterImageID>=0   && 
        		!importantSquares[j].beingAnimated && !importantSquares[j].forceRenderLast
        		&& importantSquares[j].needsRendering)
        	{
        		// rotation support
        		if(importantSquares[j].floaterRotation_Fixed!=0)
        		{
	        		// Rotates about the cell centre moved by the floater shift; every save here is
	        		// matched by the restore at the end of this block.
	        		canvas.save();//make sure to restore later
	        		canvas.rotate(importantSquares[j].floaterRotation_Fixed,
	    		    		importantSquares[j].posX+importantSquares[j].floaterShiftX+importantSquares[j].sizeX/2,
	    		    		importantSquares[j].posY+importantSquares[j].floaterShiftY+importantSquares[j].sizeY/2);        		
        		}
	            // Highlight under the floater: fully opaque when the piece is selected,
	            // half-transparent (128) when it is only highlighted.
	            if(renderHighlights && !renderHighlightsLast && importantSquares[j].highlightImageID>=0
	            	&& (importantSquares[j].floaterTypeID == mHighlightedID || renderHighlightsAlways))
	            {
	            	if(mPieceSelected)
	            		mPaint.setAlpha(255);
	            	else
	            		mPaint.setAlpha(128);
			        canvas.drawBitmap(	mBitmapArray[importantSquares[j].highlightImageID],
										importantSquares[j].posX+importantSquares[j].floaterShiftX,
										importantSquares[j].posY+importantSquares[j].floaterShiftY,
										mPaint);
	            }
			   	// Each layer sets its own alpha on the shared paint before drawing.
			   	mPaint.setAlpha(importantSquares[j].floaterAlpha);
	            canvas.drawBitmap(	mBitmapArray[importantSquares[j].floaterImageID],
	            		importantSquares[j].posX+importantSquares[j].floaterShiftX,
	            		importantSquares[j].posY+importantSquares[j].floaterShiftY,
	    			    		mPaint);
	            
				// The extra image is offset by both the floater shift and its own extraShift, so
				// it moves with the floater.
				if(importantSquares[j].extraImageID>=0) {
					try {
						mPaint.setAlpha(importantSquares[j].extraAlpha);
				    	canvas.drawBitmap(	mBitmapArray[importantSquares[j].extraImageID],
				    			importantSquares[j].posX+importantSquares[j].floaterShiftX+importantSquares[j].extraShiftX,
				    			importantSquares[j].posY+importantSquares[j].floaterShiftY+importantSquares[j].extraShiftY,
				    			mPaint);
					}
					catch(Throwable ex) {
						importantSquares[j].extraImageID = importantSquares[j].extraImageID;
					}
				}
		    	
	            // Same highlight as above, drawn over the floater when getRenderHighlightsLast is
	            // true.
	            if(renderHighlights && renderHighlightsLast && importantSquares[j].highlightImageID>=0
	            	&& (importantSquares[j].floaterTypeID == mHighlightedID || renderHighlightsAlways))
	            {
	            	if(mPieceSelected)
	            		mPaint.setAlpha(255);
	            	else
	            		mPaint.setAlpha(128);
			        canvas.drawBitmap(	mBitmapArray[importantSquares[j].highlightImageID],
										importantSquares[j].posX+importantSquares[j].floaterShiftX,
										importantSquares[j].posY+importantSquares[j].floaterShiftY,
										mPaint);
	            }
	    		
        		if(importantSquares[j].floaterRotation_Fixed!=0)
        		{
    	    		canvas.restore();
        		}
        	}
        }
        
        // animated pieces and pieces forced to render last
        for(j = 0;j<importantSquares.length;j++)
        {
        	// Animated or forced-last floaters are drawn every frame whatever the clip, using
        	// floaterRotation, which animations change, instead of floaterRotation_Fixed.
        	if(importantSquares[j].floaterImageID>=0 &&  
           		(  	importantSquares[j].beingAnimated
           			|| importantSquares[j].forceRenderLast))
        	{
        		// rotation support
        		if(importantSquares[j].floaterRotation!=0)
        		{
	        		canvas.save();//make sure to restore later
	        		canvas.rotate(importantSquares[j].floaterRotation,
	    		    		importantSquares[j].posX+importantSquares[j].floaterShiftX+importantSquares[j].sizeX/2,
	    		    		importantSquares[j].posY+importantSquares[j].floaterShiftY+importantSquares[j].sizeY/2);        		
        		}
        		
	            // Highlights here depend on renderHighlightsOnAnim, which is already false without
	            // focus.
	            if(renderHighlightsOnAnim && !renderHighlightsLast && importantSquares[j].highlightImageID>=0
	            	&& (importantSquares[j].floaterTypeID == mHighlightedID || renderHighlightsAlways))
	            {
	            	if(mPieceSelected)
	            		mPaint.setAlpha(255);
	            	else
	            		mPaint.setAlpha(128);
			        canvas.drawBitmap(	mBitmapArray[importantSquares[j].highlightImageID],
										importantSquares[j].posX+importantSquares[j].floaterShiftX,
										importantSquares[j].posY+importantSquares[j].floaterShiftY,
										mPaint);
	            }
			   	mPaint.setAlpha(importantSquares[j].floaterAlpha);
	            canvas.drawBitmap(	mBitmapArray[importantSquares[j].floaterImageID],
	            		importantSquares[j].posX+importantSquares[j].floaterShiftX,
	            		importantSquares[j].posY+importantSquares[j].floaterShiftY,
	    			    	mPaint);
	    		
  				if(importantSquares[j].extraImageID>=0) {
					try {
						mPaint.setAlpha(importantSquares[j].extraAlpha);
				    	canvas.drawBitmap(	mBitmapArray[importantSquares[j].extraImageID],
				    			importantSquares[j].posX+importantSquares[j].floaterShiftX+importantSquares[j].extraShiftX,
				    			importantSquares[j].posY+importantSquares[j].floaterShiftY+importantSquares[j].extraShiftY,
				    			mPaint);
					}
					catch(Throwable ex) {						
						importantSquares[j].extraImageID = importantSquares[j].extraImageID;
					}
					// Restores full opacity after the extra image.
					mPaint.setAlpha(255);
  				}
    			
	            if(renderHighlightsOnAnim && renderHighlightsLast && importantSquares[j].highlightImageID>=0
	            	&& (importantSquares[j].floaterTypeID == mHighlightedID || renderHighlightsAlways))
	            {
	            	if(mPieceSelected)
	            		mPaint.setAlpha(255);
	            	else
	            		mPaint.setAlpha(128);
			        canvas.drawBitmap(	mBitmapArray[importantSquares[j].highlightImageID],
										importantSquares[j].posX+importantSquares[j].floaterShiftX,
										importantSquares[j].posY+importantSquares[j].floaterShiftY,
										mPaint);
	            }
	    		
        		if(importantSquares[j].floaterRotation!=0)
        		{
    	    		canvas.restore();
        		}
        	}
    		// Runs for every important square, drawn or not, so the next draw works out
    		// needsRendering again from its own clip.
    		importantSquares[j].needsRendering = false;
        }
        
        // foreground is drawn over everything else
        if (mBitmapForeground != null) {
			// Foreground is drawn fully opaque over everything, at the same anchor as the
			// backgrounds.
			mPaint.setAlpha(255);
	    	if(mRotate90Degrees)
	    	{	// squeeze in above 0,0
	    		final int col = gridDefinition.length-1;
		        canvas.drawBitmap(mBitmapForeground,gridDefinition[col][gridDefinition[col].length-1].posX,gridDefinition[col][gridDefinition[col].length-1].posY,mPaint);
	    	}
	    	else
	    	{
		        canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX,gridDefinition[0][0].posY,mPaint);
	    	}
       }
    }
   
    abstract public boolean isGameOver();
    
    /*
     * SUPPORT FUNCTION FOR MULTI TOUCH DRAGGING
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // ignore input once the game is over
    	if(isGameOver() && inputNotAllowInEndGame())
    	{
    		// By default inputNotAllowInEndGame is true, so once the game is over every event is
    		// consumed and nothing else runs.
    		return mTouchBooleanOnConsume;
    	}
    	
    	// Time and pressure are recorded for every event that gets this far, even when the mode
    	// then ignores it.
    	mCurrentPointerTime = event.getEventTime();
    	mCurrentPointerPressure = event.getPressure();

    	if(viewAccessMode == GridBaseView2.MODE_GAMEPLAY)
    	{

        	// Build.VERSION.SDK is the API level as a string; below 5, only single-pointer
        	// MotionEvent calls are used.
        	boolean serial = false;
    	    // single pointer api only before sdk 5
            if (Integer.parseInt(Build.VERSION.SDK) < 5) {
            	serial = true;
            }
            if(serial)
            {
                mCurrentPointerX = (short) event.getX();
                mCurrentPointerY = (short) event.getY();

            	// A press clears old drags, then selects. A miss returns the consume flag. The
            	// selection is kept when dragging is off, when the game calls the piece a legal
            	// drag target, or when mKeepSelectionAfterPointerPress is set; otherwise control
            	// reaches the clearing code at the end.
            	if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
            		clearAllDraggingAndAnimation(); // covers all crafty multi action
					if(!selectPieceFromPointer((short)(event.getX()),(short)(event.getY())))
					{
						return mTouchBooleanOnConsume;
					}
					if(!mDraggingAllowed || gameSpecificIsLegalDragTarget(mHighlightedID) || mKeepSelectionAfterPointerPress)
					{
						return true;
					}
				}
            	else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
                	// Moves go to the game's drag function only while a piece is selected and
                	// dragging is allowed; the event is consumed either way.
                	if(mPieceSelected && mHighlightedID>=0 && mDraggingAllowed)
    				{
    					gameSpecificDragFunction((short)(event.getX()),(short)(event.getY()));
    					return true;
    				}
					return true;
				}
                else if(	event.getAction() == MotionEvent.ACTION_CANCEL ||
							event.getAction() == MotionEvent.ACTION_UP)
				{
                	// Release or cancel finishes the drag at the pointer position. The selection
                	// itself is not cleared here.
                	if(mPieceSelected && mHighlightedID>=0 && mDraggingAllowed)
    				{
    					gameSpecificFinishDrag((short)(event.getX()),(short)(event.getY()));
    					return true;
    				}
					return true;
				}
                else
                {
                	return true;
                }
            }
        	else
        	{
        		mCurrentPointerX = (short) event.getX();
                mCurrentPointerY = (short) event.getY();

                // Multi-touch path. Lifting a secondary pointer is handled as ACTION_UP, so any
                // finger leaving the screen ends the drag.
                int seralAction = PointerAPIWrapper.getActionType(event);
                // a secondary pointer going up is handled like a normal up
                if(PointerAPIWrapper.isACTION_POINTER_UP_event(event))
                {
                	seralAction = MotionEvent.ACTION_UP;
                }
                
	            switch (seralAction) {
		            case MotionEvent.ACTION_DOWN:
		            	// Remembers the id of the pointer at index 0, whose moves are followed
		            	// until release.
		            	mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);
		        		clearAllDraggingAndAnimation(); // covers all crafty multi action
						if(selectPieceFromPointer( 	(short)(event.getX()),(short)(event.getY())))
						{
							// Same rule as the single-pointer path: break leads to the code below
							// the switch, which drops the selection.
							if(mDraggingAllowed && !gameSpecificIsLegalDragTarget(mHighlightedID)
								&& !mKeepSelectionAfterPointerPress)
							{
								break;
							}
							return true;
						}
						return mTouchBooleanOnConsume;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Clearing the id makes later moves do nothing until the next press.
						mActivePointerId = INVALID_POINTER_ID;
		                if (mPieceSelected && mHighlightedID>=0 && mDraggingAllowed) {
		                	gameSpecificFinishDrag((short)(event.getX()),(short)(event.getY()));
	        				return true;
		                }
	        			return true;
		            case MotionEvent.ACTION_MOVE:
		            	// Find the index of the active pointer and fetch its position
		                if (mActivePointerId != INVALID_POINTER_ID) {
		                    // Get active pointer and map to screen coordinates
		    				if(mPieceSelected && mHighlightedID>=0 && mDraggingAllowed)
		    				{
		                    	// The pointer index of a given id can change as fingers are added,
		                    	// so it is looked up again for each event before reading that
		                    	// pointer's position.
		                    	final int pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);
			                    final float x = PointerAPIWrapper.getXFromIndex(event, pointerIndex);
			                    final float y = PointerAPIWrapper.getYFromIndex(event, pointerIndex);
			                    mCurrentPointerX = (short)x;
	                            mCurrentPointerY = (short)y;
			    				gameSpecificDragFunction((short)x,(short)y);
		    				}
		    				// invalidate
		    				invalidate();
	        				return true;
		                }
	        			return true;
		            default:
		            	return true;
	            }
            }
            // the selected piece cannot be dragged: drop the selection
            clearAllDraggingAndAnimation();
            mHighlightedID = -1;
            mPieceSelected = false;
            return true;
    	}
    	// MODE_ANIMATING and MODE_LOCKED ignore touches.
    	return mTouchBooleanOnConsume;
    }

    /**
     * Clears the old selection first, so a miss or a SQUARE_NO_IMAGE floater leaves nothing
     * selected. A hit marks the piece (or, with floater-type movement, every piece of its type) as
     * animated, so it draws in the top pass and follows setDragShift. setDragShift(0,0,0,false)
     * then resets its shift and rotation and invalidates it.
     */
    public boolean selectPieceFromPointer(short dragStartX, short dragStartY)
    {
    	if(isGameOver())
    	{
    		return false;
    	}
    	mHighlightedID = -1;
    	mPieceSelected = false;
    	GridSquareBase square = getSquareFromPointer(dragStartX, dragStartY);
    	if(square!=null && square.floaterTypeID!=GridSquareBase.SQUARE_NO_IMAGE)
    	{
    		if(mFloaterTypeBasedMovement)
    		{
    			mHighlightedID = square.floaterTypeID;
    			setBeingAnimated_FloatType(mHighlightedID);
    		}
    		else
    		{
    			mHighlightedID = square.id;
    			setBeingAnimated_SquareID(mHighlightedID);
    		}
    		m_movesMadeThisDrag = 0;
    		mPieceSelected = true;
    		mDragStartX = dragStartX;
    		mDragStartY = dragStartY;
    		setDragShift(0, 0, 0, false);
    		return true;
    	}
    	return false;
    }
    
    /**
     * Calls each cell's temporary reset and invalidates its rectangle, covering all cells, not
     * only important ones.
     */
    public void clearGridSquareTempData()
    {
    	for(int i = 0;i<gridDefinition.length;i++)
        {	// rows
            for(int j = 0;j<gridDefinition[i].length;j++)
            {	// columns
            	GridSquareBase cellRef = gridDefinition[i][j];
            	cellRef.clearGridSquare_Temporary();
            	this.invalidate(cellRef.posX,cellRef.posY,cellRef.posX+cellRef.sizeX,cellRef.posY+cellRef.sizeY);
            }
        }    	
    }
    /**
     * Only clears the flag; shifts stay as they are and nothing is invalidated.
     */
    public void clearBeingAnimated()
    {
    	for(int i = 0;i<gridDefinition.length;i++)
        {	// rows
            for(int j = 0;j<gridDefinition[i].length;j++)
            {	// columns
            	GridSquareBase cellRef = gridDefinition[i][j];
            	cellRef.beingAnimated= false;
            }
        }
    }
    
    /**
     * Removing the pending refresh messages first stops any running animation from taking another
     * step. viewAccessMode and mHighlightedID are left unchanged.
     */
    public void clearAllDraggingAndAnimation()
    {
    	
    	if(mRedrawHandler!=null)
    	{
    		mRedrawHandler.removeCallbacksAndMessages(null);
    	}
    	m_movesMadeThisDrag = 0;
    	mPieceSelected = false;
    	for(int i = 0;i<gridDefinition.length;i++)
        {	// rows
            for(int j = 0;j<gridDefinition[i].length;j++)
            {	// columns
            	GridSquareBase cellRef = gridDefinition[i][j];
            	// Squares that were moving or shifted are marked for repaint so they are drawn
            	// back at their own positions; floaterRotation is reset but floaterRotation_Fixed
            	// is kept.
            	if(cellRef.beingAnimated || cellRef.floaterShiftX!=0 || cellRef.floaterShiftY!=0)
            	{
            		cellRef.needsRendering = true;
            	}
            	cellRef.beingAnimated = false;
            	cellRef.floaterShiftX = 0;
            	cellRef.floaterShiftY = 0;
            	cellRef.floaterRotation = 0;
            }
        }    	
    	invalidate();
    }
    
    /**
     * Drives the animation loop. Each animationUpdate step calls sleep again, so the chain
     * continues until a step stops scheduling.
     */
    class RefreshHandler extends Handler 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            if(msg.what == MESSAGE_REFRESH)
            {
            	animationUpdate();
            }
        }
        /**
         * Removing the pending refresh first keeps at most one frame waiting, so repeated setups
         * do not speed the animation up.
         */
        public void sleep(long delayMillis) 
        {
        	removeMessages(MESSAGE_REFRESH);
            sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
        }
    }
    /**
     * The from square is marked as animated before the lookups, so it stays marked even when
     * either id is unknown and nothing else starts. The end shift is the pixel distance between
     * the two cells: from posX 100 to posX 160 gives 60. The first frame runs after one delay.
     */
    public void setupAnimation_Auto
    						(	int fromID,
    							int toID,
    							float pieceRotateStart,
    							float pieceRotateEnd,
    							int animateMoveIntervalsMax,
    							int timeToDelay
    							)
    {
    	// auto get move distance as target toID is on board
    	setBeingAnimated_SquareID(fromID);
    	GridSquareBase fromSquare = getSquare(fromID);
    	GridSquareBase toSquare = getSquare(toID);
    	if(fromSquare!=null && toSquare!=null)
    	{

    		viewAccessMode = GridBaseView2.MODE_ANIMATING;
    		m_animationPassive = false;
    		m_animationType = GridBaseView2.ANIMATION_MOVE;
    		m_animationFrameTime = timeToDelay;
    		//
    		m_animateMoveIntervalsPassed = 0;
    		m_animateFrameRepeats = 0;
    
    		m_animateMoveStartShiftX = 0;
    		m_animateMoveStartShiftY = 0;
    		m_animateMoveEndShiftX = toSquare.posX - fromSquare.posX;
    		m_animateMoveEndShiftY = toSquare.posY - fromSquare.posY;
    		m_animateRotateStart = pieceRotateStart;
    		m_animateRotateEnd = pieceRotateEnd;
    		fromSquare.floaterRotation = pieceRotateStart;

    		m_animateMoveIntervalsMax = animateMoveIntervalsMax;
    		// At least 2 intervals, so the easing curve has a middle step and the division by the
    		// limit is never by 1 or 0.
    		if(m_animateMoveIntervalsMax<=1)
    			m_animateMoveIntervalsMax = 2;
    		
    		if(mRedrawHandler!=null)
    			mRedrawHandler.sleep(m_animationFrameTime);
    	}
    }
    /**
     * Uses caller-given shifts and marks no square; the caller must already have set beingAnimated
     * on the squares to move.
     */
    public void setupAnimation
    						(	int movePieceStartX, 
    							int movePieceStartY, 
    							int movePieceEndX,
    							int movePieceEndY,
    							float pieceRotateStart,
    							float pieceRotateEnd,
    							int animateMoveIntervalsMax,
    							int timeToDelay
    							)
    {
    	viewAccessMode = GridBaseView2.MODE_ANIMATING;
    	m_animationPassive = false;
    	m_animationType = GridBaseView2.ANIMATION_MOVE;
    	m_animationFrameTime = timeToDelay;
    	//    	
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;

		m_animateMoveStartShiftX = movePieceStartX;
		m_animateMoveStartShiftY = movePieceStartY;
		m_animateMoveEndShiftX = movePieceEndX;
		m_animateMoveEndShiftY = movePieceEndY;
		m_animateRotateStart = pieceRotateStart;
		m_animateRotateEnd = pieceRotateEnd;

		m_animateMoveIntervalsMax = animateMoveIntervalsMax;
		if(m_animateMoveIntervalsMax<=1)
			m_animateMoveIntervalsMax = 2;
			
		if(mRedrawHandler!=null)
			mRedrawHandler.sleep(m_animationFrameTime);
    }
    // auto get move distance
    public void setupAnimation_Drop_Auto
    						(	int fromID,
    							int toID,
    							float fall_speed_dropscaler,
    							int timeToDelay
    							)
    {
    	// Drop version of setupAnimation_Auto: the piece falls from its own cell to the target
    	// cell's Y. Rotation is zeroed and repeats are 0, so it finishes once.
    	setBeingAnimated_SquareID(fromID);
    	GridSquareBase fromSquare = getSquare(fromID);
    	GridSquareBase toSquare = getSquare(toID);
    	if(fromSquare!=null && toSquare!=null)
    	{
    		viewAccessMode = GridBaseView2.MODE_ANIMATING;
    		m_animationPassive = false;
    		m_animationType = GridBaseView2.ANIMATION_MOVE_DROP;
    		m_animationFrameTime = timeToDelay;
    		//
    		m_animateMoveIntervalsPassed = 0;
    		m_animateFrameRepeats = 0;

    		m_animateMoveStartShiftX = 0;
    		m_animateMoveStartShiftY = 0;
    		m_animateMoveEndShiftX = toSquare.posX - fromSquare.posX;
    		m_animateMoveEndShiftY = toSquare.posY - fromSquare.posY;
    		m_animateRotateStart = 0;
    		m_animateRotateEnd = 0;
    		// set so high it is unlikely/impossible to be reached
    		m_animateMoveIntervalsMax = 10000;
    		m_animateMoveDropSpeedScaler = fall_speed_dropscaler;
    		
    		if(m_animateMoveIntervalsMax<=1)
    			m_animateMoveIntervalsMax = 2;
    		
    		if(mRedrawHandler!=null)
    			mRedrawHandler.sleep(m_animationFrameTime);
    	}
    }
    public void setupAnimation_Drop
    						(	int movePieceStartX, 
    							int movePieceStartY, 
    							int movePieceEndX,
    							int movePieceEndY,
    							float fall_speed_dropscaler,
    							int timeToDelay
    							)
    {
    	// Explicit-shift drop; as with setupAnimation, the squares to drop must already be marked.
    	viewAccessMode = GridBaseView2.MODE_ANIMATING;
    	m_animationPassive = false;
    	m_animationType = GridBaseView2.ANIMATION_MOVE_DROP;
    	m_animationFrameTime = timeToDelay;
    	//    	
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;

		m_animateMoveStartShiftX = movePieceStartX;
		m_animateMoveStartShiftY = movePieceStartY;
		m_animateMoveEndShiftX = movePieceEndX;
		m_animateMoveEndShiftY = movePieceEndY;
		m_animateRotateStart = 0;
		m_animateRotateEnd = 0;

		// set so high it is unlikely/impossible to be reached
		m_animateMoveIntervalsMax = 10000;
		m_animateMoveDropSpeedScaler = fall_speed_dropscaler;
		
		if(m_animateMoveIntervalsMax<=1)
			m_animateMoveIntervalsMax = 2;
			
		if(mRedrawHandler!=null)
			mRedrawHandler.sleep(m_animationFrameTime);
    }

    public void setupAnimation_Frame
    						(	int [] m_animateFrameDrawableIDs,
    							int extra_wait_frames,
    							int animateFrameType,
    							int animateRepeats,
    							int timeToDelay,
    							boolean m_animationPassive
    							)
    {
    	// The parameters share the field names, hence the this. prefixes. A passive animation
    	// leaves touch enabled.
    	this.m_animationPassive = m_animationPassive;
    	if(m_animationPassive)
    		viewAccessMode = GridBaseView2.MODE_GAMEPLAY;
    	else
    		viewAccessMode = GridBaseView2.MODE_ANIMATING;
    	m_animationType = GridBaseView2.ANIMATION_FRAME;
    	m_animateFrameType = animateFrameType;
    	m_animationFrameTime = timeToDelay;
    	//
    	m_animateFrameRepeats = animateRepeats;
		//
		m_animateMoveIntervalsPassed = -1;
		// The limit covers every image plus extra_wait_frames of holding. For example, 4 images
		// with 2 wait frames give a limit of 5: steps 0-3 load images 0-3, steps 4-5 load nothing,
		// and the next tick repeats or ends.
		m_animateMoveIntervalsMax = m_animateFrameDrawableIDs.length-1 + extra_wait_frames;
		this.m_animateFrameDrawableIDs = m_animateFrameDrawableIDs;
			
		// manually do first frame
		animationUpdate();
    }

    /**
     * Moves each marked square by its own animShiftX/Y, set through the setBeingAnimated_From*
     * methods, along the same eased curve.
     */
    public void setupAnimation_Multi(int frame_count, int timeToDelay) {
    	viewAccessMode = GridBaseView2.MODE_ANIMATING;
    	m_animationPassive = false;
    	m_animationType = GridBaseView2.ANIMATION_MOVE_MULTI;
    	m_animationFrameTime = timeToDelay;
    	//    	
		m_animateMoveIntervalsPassed = 0;
		m_animateFrameRepeats = 0;
		m_animateMoveIntervalsMax = frame_count;
		if(m_animateMoveIntervalsMax<=1)
			m_animateMoveIntervalsMax = 2;
		// kick off with call to refresh
		if(mRedrawHandler!=null)
			mRedrawHandler.sleep(m_animationFrameTime);
	}
    
    public void setupAnimation_Alpha
							(	int alpha_start, 
								int alpha_end,
								int animateFrameType,
								int intervalCount,
								int animateRepeats,
								int timeToDelay,
								boolean m_animationPassive
								)
    {
    	// Passive alpha animations leave touch enabled.
    	this.m_animationPassive = m_animationPassive;
    	if(m_animationPassive)
    		viewAccessMode = GridBaseView2.MODE_GAMEPLAY;
    	else
    		viewAccessMode = GridBaseView2.MODE_ANIMATING;
    	m_animationType = GridBaseView2.ANIMATION_ALPHA;
    	m_animateFrameType = animateFrameType;
    	//
    	m_animationFrameTime = timeToDelay;
    	m_animateFrameRepeats = animateRepeats;
    	// pick starting point
    	m_animationDirection = 1;

    	// always want to allow for interval to be a wait
    	m_animateMoveIntervalsPassed = -1;
    	// For example, start 0, end 255 and 5 intervals give steps 0-5 with alphas 0, 51, 102,
    	// 153, 204, 255. A repeat flips the direction and runs 255 back down to 0.
    	m_animateMoveIntervalsMax = intervalCount;

    	m_animateAlphaStart = alpha_start;
    	m_animateAlphaEnd = alpha_end;
    	
		// manually do first frame
		animationUpdate();    	
    }
    
    public void animationUpdate() 
    {           
        // In any other state the tick is dropped without rescheduling, which ends the chain.
        if(viewAccessMode == GridBaseView2.MODE_ANIMATING || (viewAccessMode == GridBaseView2.MODE_GAMEPLAY && m_animationPassive))
        {
        	if(m_animateMoveIntervalsPassed>=m_animateMoveIntervalsMax)
        	{	// auto reverse for two way frame
        		// Move and multi-move animations never repeat. Other types restart from -1 and
        		// flip direction while repeats remain (-1 means forever).
        		if(m_animationType!=GridBaseView2.ANIMATION_MOVE && m_animationType != GridBaseView2.ANIMATION_MOVE_MULTI)
            	{
                	// reverse
                	boolean repeat = false;
            		if(m_animateFrameRepeats == -1)
                    	repeat = true;
                	if(m_animateFrameRepeats>0)
                    {
                    	m_animateFrameRepeats--;
                    	repeat = true;
                    }
                	if(repeat)
                	{	// start over
                    	m_animateMoveIntervalsPassed = -1;
                    	// flip
                    	m_animationDirection = - m_animationDirection;
                    }
            	}
        	}
        	// Still at the limit means no repeat happened, so the animation ends here and no
        	// further frame is scheduled.
        	if(m_animateMoveIntervalsPassed>=m_animateMoveIntervalsMax)
            {
            	if(!m_animationPassive)
            	{
            		// trigger end of animation status handler work here
                	boolean moveMade = gameSpecificMakeMove(false);
                	// When this returns true nothing else happens here, so the chain only
                	// continues if the game hook started another step, for example through a
                	// setupAnimation method.
                	final boolean moreAnims = gameSpecificGetNextAnimation();
                	if(!moreAnims)
                	{
                		// The message ID matches the finished animation type, as laid out with the
                		// MESSAGE_ANIMATION_COMPLETE_* constants.
                		Message msgObj = mActivityHandler.obtainMessage(GridBaseView2.MESSAGE_ANIMATION_COMPLETE_MOVE+m_animationType);
                		mActivityHandler.sendMessage(msgObj);
                		viewAccessMode = GridBaseView2.MODE_GAMEPLAY;
                    	postAnimationRefreshBoardState(false);
                	}
            	}
            	else
            	{
            		// A passive animation just returns to gameplay, without calling game hooks or
            		// telling the activity.
            		viewAccessMode = GridBaseView2.MODE_GAMEPLAY;
                	if(mAutoRefreshAfterPassiveAnim)
                		refreshBoardState(false);
            	}
            }
            else
            {
            	// due for an update / redraw
            	m_animateMoveIntervalsPassed++;
                
            	if(m_animationType==GridBaseView2.ANIMATION_MOVE_MULTI)
            	{
					// Eased progress from 0 at step 0 to 1 at the last step, slowest at both ends.
					// With a limit of 4, steps 1-4 give about 0.146, 0.5, 0.854 and 1.
					double scaler = (Math.sin((Math.PI * (float)m_animateMoveIntervalsPassed) / (float)m_animateMoveIntervalsMax - Math.PI / 2)+1)/2;
            		for(int i = 0;i<importantSquares.length;i++)
            		{
            			if(importantSquares[i].beingAnimated)
            			{
    						// Each square's shift is its own animShift times the progress, capped
    						// at the full shift. It is measured from the square's current
    						// posX/posY.
    						int beingAnimatedMovedXFrameAdjusted = (int)(importantSquares[i].animShiftX*scaler);
    						int beingAnimatedMovedYFrameAdjusted = (int)(importantSquares[i].animShiftY*scaler);
    						if(Math.abs(beingAnimatedMovedXFrameAdjusted)>Math.abs(importantSquares[i].animShiftX))
    							beingAnimatedMovedXFrameAdjusted = importantSquares[i].animShiftX;
    	           			if(Math.abs(beingAnimatedMovedYFrameAdjusted)>Math.abs(importantSquares[i].animShiftY))
    	           				beingAnimatedMovedYFrameAdjusted = importantSquares[i].animShiftY;
    	           			setDragShift_Single(importantSquares[i],
    	                	    		beingAnimatedMovedXFrameAdjusted,
    	                	    		beingAnimatedMovedYFrameAdjusted,
    	                	    		true);
            			}
            		}
            	}
            	else if(m_animationType==GridBaseView2.ANIMATION_MOVE)
            	{
					// eased progress from 0 to 1
					double scaler = (Math.sin((Math.PI * (float)m_animateMoveIntervalsPassed) / (float)m_animateMoveIntervalsMax - Math.PI / 2)+1)/2;

					// Truncating to int means small shifts can stay at 0 for the first steps.
					int beingAnimatedMovedXFrameAdjusted = (int)(m_animateMoveEndShiftX*scaler);
					int beingAnimatedMovedYFrameAdjusted = (int)(m_animateMoveEndShiftY*scaler);
					// The rotation is cast to int, so it moves in whole degrees.
					int beingAnimatedRotatedFrameAdjusted = (int)((m_animateRotateEnd-m_animateRotateStart)*scaler);
					
                    boolean beingAnimatedRotate = true;
                    // The rotation flag becomes setDragShift's fitAllSquare, so the repainted area
                    // is enlarged only when the piece is rotating.
                    if(m_animateRotateEnd-m_animateRotateStart == 0)
                    	beingAnimatedRotate = false;
                    
                    // fail safe: never shift past the target
                    if(Math.abs(beingAnimatedMovedXFrameAdjusted)>Math.abs(m_animateMoveEndShiftX))
                    {
                    	beingAnimatedMovedXFrameAdjusted = m_animateMoveEndShiftX;
                    }

                    if(Math.abs(beingAnimatedMovedYFrameAdjusted)>Math.abs(m_animateMoveEndShiftY))
                    {
                    	beingAnimatedMovedYFrameAdjusted = m_animateMoveEndShiftY;
                    }

            		setDragShift(m_animateMoveStartShiftX+beingAnimatedMovedXFrameAdjusted,
	                	    		m_animateMoveStartShiftY+beingAnimatedMovedYFrameAdjusted,
	                	    		m_animateRotateStart+beingAnimatedRotatedFrameAdjusted,
	                	    		beingAnimatedRotate
	                	    		);
            	}
            	else if(m_animationType==GridBaseView2.ANIMATION_MOVE_DROP)
            	{	// acceleration per frame
            		boolean finishedAll = true;
            		for(int i = 0;i<importantSquares.length;i++)
                    {
                    	if(importantSquares[i].beingAnimated)
            			{
							// each piece starts dropping after its frame offset
							int posYForDroppingSet = m_animateMoveIntervalsPassed - importantSquares[i].frameAnimOffset;

							if(posYForDroppingSet<0)
								posYForDroppingSet = 0;
							float droppingSquareYInitialPosTime = posYForDroppingSet * m_animateMoveDropSpeedScaler;
		            		int beingAnimatedMovedYFrameAdjusted = (int)(droppingSquareYInitialPosTime * droppingSquareYInitialPosTime);
		            		// Landing is tested only downward: once start Y plus the fall reaches
		            		// the end Y, the square is pinned there, with fitAllSquare true so it
		            		// is redrawn even at a zero shift.
		            		if((m_animateMoveStartShiftY+beingAnimatedMovedYFrameAdjusted)>=m_animateMoveEndShiftY)
	            			{
		            			setDragShift_Single(importantSquares[i],
	                	    		m_animateMoveStartShiftX,
	                	    		m_animateMoveEndShiftY,
	                	    		true);
	            			}
	            			else
	            			{
			            		setDragShift_Single(importantSquares[i],
			                	    		m_animateMoveStartShiftX,
			                	    		m_animateMoveStartShiftY + beingAnimatedMovedYFrameAdjusted,
			                	    		false);
			            		finishedAll = false;
	            			}
            			}
                    }
            		// Once every square has landed, the counter jumps to the limit so the next
            		// tick ends the animation.
            		if(finishedAll)
            		{	// ensure correct end count
            			m_animateMoveIntervalsPassed = m_animateMoveIntervalsMax;
            		}
            	}
            	else if(m_animationType==GridBaseView2.ANIMATION_FRAME)
            	{
            		// step up beingAnimated squares to new frame
            		for(int i = 0;i<importantSquares.length;i++)
                    {
            			if(importantSquares[i].beingAnimated)
            			{
            				// Here a positive offset moves a square ahead in the sequence and a
            				// negative one delays it; indexes outside the image array leave the
            				// square unchanged for that step.
            				int index = m_animateMoveIntervalsPassed + importantSquares[i].frameAnimOffset;
	                        if(index>=0 && index<m_animateFrameDrawableIDs.length)
	                		{
		                        if (m_animateFrameType == GridBaseView2.ANIMATION_FRAME_BASE) 
		                        {
		                        	loadBaseImage(importantSquares[i].id, m_animateFrameDrawableIDs[index]);
		                        }
		                        else if (m_animateFrameType == GridBaseView2.ANIMATION_FRAME_HIGHLIGHT) 
		                        {
		                        	loadHighlightImage(importantSquares[i].id, m_animateFrameDrawableIDs[index]);
		                        }
		                        else
		                        {
		                        	// Floater frames are loaded with floaterType 0, which also
		                        	// sets the square's floaterTypeID to 0 and, when the image
		                        	// changes, resets its alpha to 255. Each new image takes a
		                        	// cache slot until clearAllBitmaps.
		                        	loadFloaterImage(importantSquares[i].id, m_animateFrameDrawableIDs[index],(short)0,Bitmap.Config.ARGB_8888);
		                    	}
	                		}
            			}
                    }
            	}
            	else if(m_animationType==GridBaseView2.ANIMATION_ALPHA)
            	{
            		// The alpha moves in equal steps from start to end. Direction -1 mirrors it so
            		// the value runs from end back to start.
            		float alphaRange = m_animateAlphaEnd - m_animateAlphaStart;
	            	int animAlpha = (int)(alphaRange*m_animateMoveIntervalsPassed/m_animateMoveIntervalsMax);
	            	if(m_animationDirection == -1)
	            	{	// inverse if we're heading to start
	                	animAlpha = (int)alphaRange - animAlpha;
	            	}
	            	short alphaDelta = (short) (m_animateAlphaStart + animAlpha);
	            	for(int i = 0;i<importantSquares.length;i++)
	                {
	                	if(importantSquares[i].beingAnimated)
	        			{
	                    	if(m_animateFrameType == GridBaseView2.ANIMATION_FRAME_BASE)
	                		{
	                    		importantSquares[i].baseAlpha = alphaDelta;
	                		}
	                    	else if(m_animateFrameType == GridBaseView2.ANIMATION_FRAME_EXTRA)
	                		{
	                    		importantSquares[i].extraAlpha = alphaDelta;
	                		}
	                    	else
	                		{
	                    		importantSquares[i].floaterAlpha = alphaDelta;
	                		}
	                    	// Each changed square is repainted over its unshifted cell rectangle.
	                    	invalidate(importantSquares[i].posX,
	                    				importantSquares[i].posY,
	                    				importantSquares[i].posX+importantSquares[i].sizeX,
	                    				importantSquares[i].posY+importantSquares[i].sizeY);
	        			}
	                }
            	}

            	// schedule the next frame
            	if(mRedrawHandler!=null)
            		mRedrawHandler.sleep(m_animationFrameTime);
            }
        }
    }    
    
    /**
     * Shift (and rotate) all animated squares and invalidate the union of their old and new areas.
     * @param offsetX				shift X
     * @param offsetY				shift Y
     * @param rotate				rotation
     * @param fitAllSquare			enlarge the invalidated area to cover a rotated square
     */
    public void setDragShift(int 	offsetX,
            				 int 	offsetY,
            				 float 	rotate,
            				 boolean fitAllSquare
            				 )
    {
		// The min corner starts high and the max corner at 0, so the first square sets both.
		int invalidate_ext_top_x = 9999;
		int invalidate_ext_top_y = 9999;
		int invalidate_ext_bot_x = 0;
		int invalidate_ext_bot_y = 0;
   

		for(int i = 0; i<importantSquares.length;i++)
		{
	    	if(importantSquares[i].beingAnimated)
			{
				int sx = importantSquares[i].posX;
				int sy = importantSquares[i].posY;
				int sizeXY = importantSquares[i].sizeX;
				int size_Y = importantSquares[i].sizeY;
				// Enlarges the area to a square of the larger side times 10/7, centred on the
				// cell, so a rotated piece is not cut off. For example, 60x40 becomes 85x85, moved
				// back by 12 and 22; 10/7 is more than the 1.414 diagonal factor.
				if(fitAllSquare)
				{	// avoid crop, return overall larger selection rect, centered
					if(sizeXY > size_Y)
					{
						size_Y = sizeXY;
					}
					else
					{
						sizeXY = size_Y;
					}
					// apply a multipler
					sizeXY = 10 * sizeXY / 7; //ensure slightly larger for diags crop issue
					size_Y = sizeXY;
					sx-=(sizeXY-importantSquares[i].sizeX)/2;
					sy-=(size_Y-importantSquares[i].sizeY)/2;
				}
		    	// The area before the shift is added first, so the piece's old place is repainted
		    	// too.
		    	if(importantSquares[i].floaterShiftX+sx < invalidate_ext_top_x)
		    		invalidate_ext_top_x = importantSquares[i].floaterShiftX+sx;
	        	if(importantSquares[i].floaterShiftY+sy < invalidate_ext_top_y)
	        		invalidate_ext_top_y = importantSquares[i].floaterShiftY+sy;
	        	if(importantSquares[i].floaterShiftX+sx + sizeXY > invalidate_ext_bot_x)
	        		invalidate_ext_bot_x = importantSquares[i].floaterShiftX+ sx  + sizeXY;
	        	if(importantSquares[i].floaterShiftY+sy + size_Y > invalidate_ext_bot_y)
	        		invalidate_ext_bot_y = importantSquares[i].floaterShiftY+sy + size_Y;

		    	// Every animated square gets the same shift and rotation.
		    	importantSquares[i].floaterShiftX = (short)(offsetX);
	    	    importantSquares[i].floaterShiftY = (short)(offsetY);
	            importantSquares[i].floaterRotation = rotate;
            	// The area after the shift is added, so one invalidate covers both old and new
            	// places.
            	if(importantSquares[i].floaterShiftX+sx < invalidate_ext_top_x)
	        		invalidate_ext_top_x = importantSquares[i].floaterShiftX+sx;
	        	if(importantSquares[i].floaterShiftY+sy < invalidate_ext_top_y)
	        		invalidate_ext_top_y = importantSquares[i].floaterShiftY+sy;
	        	if(importantSquares[i].floaterShiftX+sx + sizeXY > invalidate_ext_bot_x)
	        		invalidate_ext_bot_x = importantSquares[i].floaterShiftX+sx + sizeXY;
	        	if(importantSquares[i].floaterShiftY+sy + size_Y > invalidate_ext_bot_y)
	        		invalidate_ext_bot_y = importantSquares[i].floaterShiftY+sy + size_Y;
			}
		}
		invalidate(	invalidate_ext_top_x,
				invalidate_ext_top_y,
				invalidate_ext_bot_x,
				invalidate_ext_bot_y
				);
    }

    public void setDragShift_Single(GridSquareBase square,
									int offsetX,
        		 					int offsetY,
        		 					boolean fitAllSquare
        		 					)
    {
		int invalidate_ext_top_x = 9999;
		int invalidate_ext_top_y = 9999;
		int invalidate_ext_bot_x = 0;
		int invalidate_ext_bot_y = 0;

		// Returns without doing anything for a square that is not marked, and for a zero shift
		// unless fitAllSquare is set; in that case the old shift stays. fitAllSquare does not
		// enlarge the area here.
		if(!square.beingAnimated || (offsetX==0 && offsetY==0 && !fitAllSquare))
			return;

		// union old
    	if(square.posX+square.floaterShiftX < invalidate_ext_top_x)
    		invalidate_ext_top_x = square.posX+square.floaterShiftX;
    	if(square.posY+square.floaterShiftY < invalidate_ext_top_y)
    		invalidate_ext_top_y = square.posY+square.floaterShiftY;
    	if(square.posX+square.floaterShiftX + square.sizeX > invalidate_ext_bot_x)
    		invalidate_ext_bot_x = square.posX + square.floaterShiftX + square.sizeX;
    	if(square.posY+square.floaterShiftY + square.sizeY > invalidate_ext_bot_y)
    		invalidate_ext_bot_y = square.posY + square.floaterShiftY + square.sizeY;
    	
    	square.floaterShiftX = (short)(offsetX);
        square.floaterShiftY = (short)(offsetY);
        // Rotation is always cleared; only setDragShift applies rotation.
        square.floaterRotation = 0;
		// union new
    	if(square.posX+square.floaterShiftX < invalidate_ext_top_x)
    		invalidate_ext_top_x = square.posX+square.floaterShiftX;
    	if(square.posY+square.floaterShiftY < invalidate_ext_top_y)
    		invalidate_ext_top_y = square.posY+square.floaterShiftY;
    	if(square.posX+square.floaterShiftX + square.sizeX > invalidate_ext_bot_x)
    		invalidate_ext_bot_x = square.posX + square.floaterShiftX + square.sizeX;
    	if(square.posY+square.floaterShiftY + square.sizeY > invalidate_ext_bot_y)
    		invalidate_ext_bot_y = square.posY + square.floaterShiftY + square.sizeY;
	
		invalidate(	invalidate_ext_top_x,
					invalidate_ext_top_y,
					invalidate_ext_bot_x,
					invalidate_ext_bot_y
					);
    }
	
	/**
	 * Adds the flag without clearing other squares' flags.
	 */
	public void setBeingAnimated_SquareID(int squareID)
	{
		GridSquareBase cellRef = getSquare(squareID);
		if(cellRef!=null)
		{
			cellRef.beingAnimated = true;
		}
	}

	/**
	 * Used with opposite signs: a frame animation reads image passed + offset, so a positive
	 * offset runs ahead, while a drop falls for passed - offset steps, so a positive offset delays
	 * it.
	 */
	public void setFrameAnimOffset_SquareID(int squareID, int frameAnimOffset)
	{
		GridSquareBase cellRef = getSquare(squareID);
		if(cellRef!=null)
		{
			cellRef.frameAnimOffset = (short) frameAnimOffset;
		}
	}
	
	/**
	 * Marks exactly the cells of one floater type across the whole grid and clears the flag on
	 * every other cell.
	 */
	public void setBeingAnimated_FloatType(short floaterType)
	{
		for(int i = 0;i<gridDefinition.length;i++)
		{
			for(int j = 0;j<gridDefinition[i].length;j++)
			{
				gridDefinition[i][j].beingAnimated = false;
            	if(gridDefinition[i][j].floaterTypeID == floaterType)
            	{
					gridDefinition[i][j].beingAnimated = true;
            	}
			}
		}		
	}
	/**
	 * Records the pixel shift from one cell to another for a multi-move animation. Both squares
	 * must already be laid out; if either is missing, nothing changes.
	 */
	public void setBeingAnimated_FromTo(int fromID,int toID) {
		GridSquareBase fromSquare = getSquare(fromID);
		GridSquareBase toSquare = getSquare(toID);
		if(fromSquare!=null && toSquare!=null)
		{
			fromSquare.beingAnimated = true;
			fromSquare.animStartX = fromSquare.posX;
			fromSquare.animStartY = fromSquare.posY;
			fromSquare.animShiftX = (short) (toSquare.posX-fromSquare.animStartX);
			fromSquare.animShiftY = (short) (toSquare.posY-fromSquare.animStartY);
		}
	}

	/**
	 * Moves the square to the target point now and stores the shift back to its old position, so a
	 * multi-move animation slides it home. For example, posX 100 and toX 40 give posX 40 and a
	 * shift of 60.
	 */
	public void setBeingAnimated_FromToXY_Reverse(int fromID,int toX,int toY) {
		GridSquareBase fromSquare = getSquare(fromID);
		{
			if(fromSquare!=null)
			{
				fromSquare.beingAnimated = true;
				fromSquare.animStartX = (short)toX;
				fromSquare.animStartY = (short) toY;
				fromSquare.animShiftX = (short) (fromSquare.posX-toX);
				fromSquare.animShiftY = (short) (fromSquare.posY-toY);
				// flip from pos
				fromSquare.posX = (short)toX;
				fromSquare.posY = (short) toY;
			}
		}
	}

	/**
	 * Shift from the square's own position to a pixel point. posX/posY stay unchanged, so the
	 * multi-move animation carries it there.
	 */
	public void setBeingAnimated_FromToXY(int fromID,int toX,int toY) {
		GridSquareBase fromSquare = getSquare(fromID);
		{
			if(fromSquare!=null)
			{
				fromSquare.beingAnimated = true;
				fromSquare.animStartX = fromSquare.posX;
				fromSquare.animStartY = fromSquare.posY;
				fromSquare.animShiftX = (short) (toX-fromSquare.animStartX);
				fromSquare.animShiftY = (short) (toY-fromSquare.animStartY);
			}
		}
	}
	/**
	 * The shift is toX - fromX, whatever the square's position, and the multi-move animation
	 * applies it from the square's own posX/posY.
	 */
	public void setBeingAnimated_FromXYToXY(int buttonID,int fromX,int fromY,int toX,int toY) {
		GridSquareBase button = getSquare(buttonID);
		if(button!=null)
		{
			button.beingAnimated = true;
			button.animStartX = (short)fromX;
			button.animStartY = (short)fromY;
			button.animShiftX = (short)(toX - button.animStartX);
			button.animShiftY = (short)(toY - button.animStartY);
		}
	}
    

	/**
	 * Stops animation before the handler is removed, then frees bitmaps and drops the activity
	 * handler. Without a handler, later setup calls schedule nothing.
	 */
	public void cleanUpGridBaseView()
	{
		clearAllDraggingAndAnimation();
		handlerCleanUp();
		clearAllBitmaps();
		mActivityHandler = null;
	}
	
	// only created while no background bitmap exists
	public void loadBackgroundImage_LowQual(int drawable_id)
	{
		// Draws the resource once at full grid size, with width and height swapped when rotated.
		// It does nothing while a background exists; clearAllBitmaps, run at every layout, makes
		// room for a fresh render. Bitmap.createBitmap throws for a zero size, so call this only
		// after layout. ARGB_4444 uses less memory than ARGB_8888.
		if(mBitmapBackground == null)
		{
	    	Drawable drawable_rsc = this.getContext().getResources().getDrawable(drawable_id);
			Canvas canvas;
	    	if(mRotate90Degrees)
	    	{	// swap
	    		mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
	    		canvas = new Canvas(mBitmapBackground);
		    	drawable_rsc.setBounds(0,0,mGridHeight,mGridWidth);
	    	}
	    	else
	    	{
	    		mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
		    	canvas = new Canvas(mBitmapBackground);
		    	drawable_rsc.setBounds(0,0,mGridWidth,mGridHeight);
	    	}
	    	drawable_rsc.draw(canvas);
		}
	}
	
	// only created while no background bitmap exists
	public void loadBackgroundImage(int drawable_id)
	{
		// Full-colour version of the background load, with the same size and only-once rules.
		if(mBitmapBackground == null)
		{
	    	Drawable drawable_rsc = this.getContext().getResources().getDrawable(drawable_id);
			Canvas canvas;
	    	if(mRotate90Degrees)
	    	{	// swap
	    		mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
	    		canvas = new Canvas(mBitmapBackground);
		    	drawable_rsc.setBounds(0,0,mGridHeight,mGridWidth);
	    	}
	    	else
	    	{
	    		mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
		    	canvas = new Canvas(mBitmapBackground);
		    	drawable_rsc.setBounds(0,0,mGridWidth,mGridHeight);
	    	}
	    	drawable_rsc.draw(canvas);
		}
	}
	// only created while no second background bitmap exists
	public void loadBackground2Image(int drawable_id)
	{
		// Second background layer, drawn over the first in onDraw, with the same rules.
		if(mBitmapBackground2 == null)
		{
	    	Drawable drawable_rsc = this.getContext().getResources().getDrawable(drawable_id);
			Canvas canvas;
	    	if(mRotate90Degrees)
	    	{	// swap
	    		mBitmapBackground2 = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
	    		canvas = new Canvas(mBitmapBackground2);
		    	drawable_rsc.setBounds(0,0,mGridHeight,mGridWidth);
	    	}
	    	else
	    	{
	    		mBitmapBackground2 = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
		    	canvas = new Canvas(mBitmapBackground2);
		    	drawable_rsc.setBounds(0,0,mGridWidth,mGridHeight);
	    	}
	    	drawable_rsc.draw(canvas);
		}
	}
	// only created while no background bitmap exists
	public void loadBackgroundImage_NoAlpha(int drawable_id)
	{
		// RGB_565 has no alpha channel, so transparent parts of the resource come out opaque.
		if(mBitmapBackground == null)
		{
	    	Drawable drawable_rsc = this.getContext().getResources().getDrawable(drawable_id);
			Canvas canvas;
	    	if(mRotate90Degrees)
	    	{	// swap
	    		mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.RGB_565);
	    		canvas = new Canvas(mBitmapBackground);
		    	drawable_rsc.setBounds(0,0,mGridHeight,mGridWidth);
	    	}
	    	else
	    	{
	    		mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.RGB_565);
		    	canvas = new Canvas(mBitmapBackground);
		    	drawable_rsc.setBounds(0,0,mGridWidth,mGridHeight);
	    	}
	    	drawable_rsc.draw(canvas);
		}
	}

	// only created while no foreground bitmap exists
	public void loadForegroundImage(int drawable_id)
	{
		// Foreground layer with the same rules; onDraw draws it last.
		if(mBitmapForeground == null)
		{
	    	Drawable drawable_rsc = this.getContext().getResources().getDrawable(drawable_id);
			Canvas canvas;
	    	if(mRotate90Degrees)
	    	{	// swap
	    		mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
	    		canvas = new Canvas(mBitmapForeground);
		    	drawable_rsc.setBounds(0,0,mGridHeight,mGridWidth);
	    	}
	    	else
	    	{
	    		mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
		    	canvas = new Canvas(mBitmapForeground);
		    	drawable_rsc.setBounds(0,0,mGridWidth,mGridHeight);
	    	}
	    	drawable_rsc.draw(canvas);
		}
	}
	
	/**
	 * -1 removes the extra image. Otherwise the resource is cached at the square's extra size, and
	 * the square is repainted only if its image index changes. A full cache or an unknown square
	 * changes nothing.
	 */
	public void loadExtraImage(int elementID,int drawable_id,Bitmap.Config config_type)
	{
		if(drawable_id==-1)
		{
			GridSquareBase button = getSquare(elementID);
			if(button!=null)
			{
				button.extraImageID = (short)-1;
				button.needsRendering = true;
				invalidate(	button.posX,
						button.posY,
						button.posX+button.sizeX,
						button.posY+button.sizeY);
			}			
		}
		else
		{
			
			int index = getBitmapIndex(elementID, drawable_id,config_type,true);
			if(index!=-1)
			{
				GridSquareBase button = getSquare(elementID);
				if(button == null)
				{
					return;
				}
				if(button.extraImageID!=index)
				{
					button.extraImageID = (short)index;
					button.needsRendering = true;
					invalidate(	button.posX,
								button.posY,
								button.posX+button.sizeX,
								button.posY+button.sizeY);
				}
			}
		}
	}

	/**
	 * Returns the square, or null when the cache is full. -1 also clears floaterTypeID. A new
	 * image or type resets floaterAlpha to 255 and triggers a repaint; the same image and type
	 * leave the alpha as it is.
	 */
	public GridSquareBase loadFloaterImage(int elementID,int drawable_id,short floaterType,Bitmap.Config config_type)
	{
		if(drawable_id==-1)
		{
			GridSquareBase button = getSquare(elementID);
			if(button!=null)
			{
				button.floaterImageID = (short)-1;
				button.floaterTypeID = (short)-1; // only used for highlighting and clicking
				button.needsRendering = true;
				invalidate(	button.posX,
							button.posY,
							button.posX+button.sizeX,
							button.posY+button.sizeY);
			}			
			return button;
		}
		else
		{
			int index = getBitmapIndex(elementID, drawable_id,config_type,false);
			if(index!=-1)
			{
				GridSquareBase button = getSquare(elementID);
				if(button == null)
				{
					return button;
				}
				if(button.floaterImageID!=index || button.floaterTypeID != floaterType)
				{
					button.floaterImageID = (short)index;
					button.floaterTypeID = floaterType; // only used for highlighting and clicking
					button.needsRendering = true;
					button.floaterAlpha = 255;
					invalidate(	button.posX,
								button.posY,
								button.posX+button.sizeX,
								button.posY+button.sizeY);
				}
				return button;
			}			
		}
		return null;
	}

	/**
	 * Highlights are cached at cell size in ARGB_8888; -1 removes the highlight.
	 */
	public void loadHighlightImage(int elementID,int drawable_id)
	{
		if(drawable_id==-1)
		{
			GridSquareBase button = getSquare(elementID);
			if(button!=null)
			{
				button.highlightImageID = (short)-1;
				button.needsRendering = true;
				invalidate(	button.posX,
						button.posY,
						button.posX+button.sizeX,
						button.posY+button.sizeY);
			}			
		}
		else
		{
			
			int index = getBitmapIndex(elementID, drawable_id,Bitmap.Config.ARGB_8888,false);
			if(index!=-1)
			{
				GridSquareBase button = getSquare(elementID);
				if(button == null)
				{
					return;
				}
				if(button.highlightImageID!=index)
				{
					button.highlightImageID = (short)index;
					button.needsRendering = true;
					invalidate(	button.posX,
								button.posY,
								button.posX+button.sizeX,
								button.posY+button.sizeY);
				}
			}
		}
	}

	/**
	 * Base images follow the same rules: cell size, ARGB_8888, and a repaint only when the index
	 * changes.
	 */
	public void loadBaseImage(int elementID,int drawable_id)
	{
		if(drawable_id==-1)
		{
			GridSquareBase button = getSquare(elementID);
			if(button!=null){
				button.baseImageID = (short)-1;
				button.needsRendering = true;
				invalidate(	button.posX,
						button.posY,
						button.posX+button.sizeX,
						button.posY+button.sizeY);
			}			
		}
		else
		{
			
			int index = getBitmapIndex(elementID, drawable_id,Bitmap.Config.ARGB_8888,false);
			if(index!=-1)
			{
				GridSquareBase button = getSquare(elementID);
				if(button == null)
				{
					return;
				}
				if(button.baseImageID!=index)
				{
					button.baseImageID = (short)index;
					button.needsRendering = true;
					invalidate(	button.posX,
								button.posY,
								button.posX+button.sizeX,
								button.posY+button.sizeY);
				}
			}
		}
	}

	/**
	 * Default: block all input once isGameOver is true.
	 */
	public boolean inputNotAllowInEndGame()
	{
		return true;
	}

	/**
	 * Called with false at the end of every non-passive animation, before
	 * gameSpecificGetNextAnimation.
	 */
	public abstract boolean gameSpecificMakeMove(boolean isPlayer1);	// if its player moving then its a human turn
	/**
	 * Called with mHighlightedID on a press; true keeps the selection so it can be dragged.
	 */
	public abstract boolean gameSpecificIsLegalDragTarget(int index);
	/**
	 * Called with the pointer position on each move while a piece is selected and dragging is
	 * allowed.
	 */
	public abstract int gameSpecificDragFunction(short XLoc, short YLoc);
	/**
	 * Called on release or cancel while a piece is selected and dragging is allowed.
	 */
	public abstract int gameSpecificFinishDrag(short XLoc, short YLoc);
	/**
	 * Returning false ends the animation chain: the activity is told and the board is refreshed.
	 */
	public abstract boolean gameSpecificGetNextAnimation();

	/**
	 * Returns the cache index of the bitmap for the resource, rendering it at the given size
	 * if it is not cached yet; -1 when the cache is full.
	 */
	public int getBitmapIndex(int Width,int Height,int ResourceID)
	{
		// The cache is keyed by resource ID only, so a resource already cached is returned at the
		// size it was first rendered, whatever size is asked for now.
		for(int i = 0;i<mBitmapCount;i++)
    	{
    		if(mDrawableRefArray[i] == ResourceID)
    		{
    			return i;
    		}
    	}

    	if(mBitmapCount<getMaxBitmaps())
    	{
	    	Drawable drawable_rsc = this.getContext().getResources().getDrawable(ResourceID);
		    Bitmap tempBmp = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(tempBmp);
		    drawable_rsc.setBounds(0,0,Width,Height);
		    drawable_rsc.draw(canvas);

		    mBitmapArray[mBitmapCount] = tempBmp;
		    mDrawableRefArray[mBitmapCount] = ResourceID;
		    mBitmapCount++;
		    return mBitmapCount-1;
    	}
    	else
    	{
    		return -1;
    	}
	}

	/**
	 * As above, but sized to the square of elementID (its extra size when makeFullSize is set);
	 * -1 when the square is unknown or the cache is full.
	 */
	public int getBitmapIndex(int elementID,int drawable_id,Bitmap.Config config_type, boolean makeFullSize)
	{
		// Same lookup by resource ID only, so one resource shares a single bitmap across all
		// squares and sizes. An unknown square returns -1 without using a slot.
		for(int i = 0;i<mBitmapCount;i++)
    	{
    		if(mDrawableRefArray[i] == drawable_id)
    		{
    			return i;
    		}
    	}

    	if(mBitmapCount<getMaxBitmaps())
    	{
    		GridSquareBase button = getSquare(elementID);
    		if(button == null)
    		{
    			return -1;
    		}
	    	Drawable drawable_rsc = this.getContext().getResources().getDrawable(drawable_id);
	    	short sizeY = button.sizeY;
	    	short sizeX = button.sizeX;
	    	if(makeFullSize)
	    	{
	    		sizeY = button.extraSizeY;
	    		sizeX = button.extraSizeX;
	    	}
		    Bitmap tempBmp = Bitmap.createBitmap(sizeX, sizeY, config_type);
		    Canvas canvas = new Canvas(tempBmp);
		    drawable_rsc.setBounds(0,0,sizeX,sizeY);
		    drawable_rsc.draw(canvas);
		    
		    mBitmapArray[mBitmapCount] = tempBmp;
		    mDrawableRefArray[mBitmapCount] = drawable_id;
		    mBitmapCount++;
		    return mBitmapCount-1;
    	}
    	else
    	{
    		return -1;
    	}
	}

	/**
	 * Recycles and releases every bitmap. Setting mBitmapCount to 0 makes the lookups ignore all
	 * old entries, but image indexes already stored in squares stay until their images are
	 * reloaded.
	 */
	public void clearAllBitmaps() {
		if(mBitmapBackground!=null)
		{
			mBitmapBackground.recycle();
			mBitmapBackground = null;
		}
		if(mBitmapBackground2!=null)
		{
			mBitmapBackground2.recycle();
			mBitmapBackground2 = null;
		}
		if(mBitmapForeground!=null)
		{
			mBitmapForeground.recycle();
			mBitmapForeground = null;
		}
		mBitmapCount = 0;
		for(int j=0;j<getMaxBitmaps();j++)
		{
			if(mBitmapArray[j] != null)
			{
				mBitmapArray[j].recycle();
				mBitmapArray[j] = null;
				mDrawableRefArray[j] = -1;
				mSquareTypeRefArray[j] = -1;
			}
		}
	}

	/**
	 * Must return the same value every time: the cache arrays were sized with it at construction,
	 * and clearAllBitmaps loops up to it.
	 */
	public abstract int getMaxBitmaps();

	/**
	 * After this the view schedules no more frames; animations stop at their current step.
	 */
	public void handlerCleanUp() {
		if(mRedrawHandler != null)
		{
			mRedrawHandler.removeCallbacksAndMessages(null);
			mRedrawHandler = null;
		}
	}

	/**
	 * Setting MODE_LOCKED or MODE_ANIMATING blocks touch; setting MODE_GAMEPLAY while a
	 * non-passive animation runs stops its next step.
	 */
	protected void setViewAccessMode(int viewAccessMode) {
		this.viewAccessMode = viewAccessMode;
	}

	/**
	 * Flips the selection only while something is highlighted. A selected piece gets an opaque
	 * highlight and follows drags; an unselected one gets a half-transparent highlight.
	 */
	public boolean toggleSelectPiece()
	{
		if(mHighlightedID>=0)
		{
			mPieceSelected = !mPieceSelected;
		}
		return mPieceSelected;
	}
}
