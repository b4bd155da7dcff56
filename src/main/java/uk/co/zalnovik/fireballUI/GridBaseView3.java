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
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base view for a board made of a 2D grid of GridSquareBase cells. Subclasses supply the game
 * rules through the abstract gameSpecific* methods. This class handles cell layout, the bitmap
 * cache, touch selection and dragging, and timed animations driven through mRedrawHandler.
 */
public abstract class GridBaseView3 extends View  {

	//ID's used to identify messages to the Activity Handler for animation complete
	public static final int MESSAGE_ANIMATION_COMPLETE_FRAME = 1;
	/**
	 * Each completion message value equals the matching ANIMATION_* value. animationUpdate sends
	 * m_animationType + MESSAGE_ANIMATION_COMPLETE_MOVE, so a new animation type needs a
	 * completion id with the same number.
	 */
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE = 0;
	public static final int MESSAGE_ANIMATION_COMPLETE_CUSTOM = 3;
	public static final int MESSAGE_ANIMATION_COMPLETE_ALPHA = 2;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_DROP = 4;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI = 5;
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_SHIFT = 6;
	public static final int MESSAGE_ANIMATION_COMPLETE_SCALE = 7; 
	public static final int MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI_OFFSET = 8;
	/**
	 * Shares the value 5 with MESSAGE_ANIMATION_COMPLETE_MOVE_MULTI. There is no clash because
	 * refresh messages only go to mRedrawHandler, and completion messages only go to
	 * mActivityHandler.
	 */
	public static final int MESSAGE_REFRESH = 5;
	
	//Animation types internal to this class, types of animation supported out of the box
	public static final int ANIMATION_FRAME = 1;
	/**
	 * Keep these values in step with the MESSAGE_ANIMATION_COMPLETE_* ids above, because the
	 * completion message id is derived from the type by addition.
	 */
	public static final int ANIMATION_MOVE = 0;
	public static final int ANIMATION_CUSTOM = 3;
	public static final int ANIMATION_ALPHA = 2;
	public static final int ANIMATION_MOVE_DROP = 4;
	public static final int ANIMATION_MOVE_MULTI = 5;
	public static final int ANIMATION_MOVE_MULTI_SHIFT = 6;
	public static final int ANIMATION_MOVE_MULTI_OFFSET = 8;
	public static final int ANIMATION_SCALE = 7;
	
	//Animation frame types supported out of the box (for ANIMATION_FRAME)
	public static final int ANIMATION_FRAME_BASE = 1;
	/**
	 * Chooses which image layer an ANIMATION_FRAME or ANIMATION_ALPHA animation changes. Any value
	 * other than BASE, HIGHLIGHT or EXTRA falls through to the floater layer.
	 */
	public static final int ANIMATION_FRAME_HIGHLIGHT = 2;
	public static final int ANIMATION_FRAME_FLOATER = 0;
	public static final int ANIMATION_FRAME_EXTRA = 3;
	
	public static final int FRAMES_OF_PIECE_ANIM = 15;
	public static final int INVALID_POINTER_ID = -1;
	
	//View access modes - important to stop drawing that would clash with animation
	public static final int MODE_GAMEPLAY = 0;
	public static final int MODE_ANIMATING = 1;
	public static final int MODE_LOCKED = 2;
	
	//The main grid content of the board is stored in a 2D array of GridSquareBase objects
	protected GridSquareBase gridDefinition[][];
	
	//Separate array which contains only those gridsquares that have an id, i.e. the ones
	//we need to draw and make changes to.
	protected GridSquareBase[] importantSquares;
	
	/**
	 * Holds either a square id or a floater type id, depending on mFloaterTypeBasedMovement. It is
	 * -1 when nothing is selected.
	 */
	public short mHighlightedID =-1;	//id of the cell or floater we are currently selecting

	protected boolean mPieceSelected = false;		//TRUE if we are currently dragging a piece of some sort
	/**
	 * When true, selecting a piece marks every cell with the same floaterTypeID as animated, not
	 * just the touched cell.
	 */
	protected boolean mFloaterTypeBasedMovement = false;
	
	/**
	 * Id of the pointer that started the current drag, or INVALID_POINTER_ID. Only that pointer
	 * moves the piece.
	 */
	protected int mActivePointerId = INVALID_POINTER_ID;
	protected int m_movesMadeThisDrag = 0;
	
	//Refresh handler - drives the animation frame updates
	public class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_REFRESH)
			{
				//refresh happens if animation timer has run out
				animationUpdate();
			}
		}

		/**
		 * Drops any pending refresh before queuing a new one, so at most one refresh is waiting.
		 * This stops the animation from speeding up when sleep is called twice.
		 */
		public void sleep(long delayMillis) {
	        this.removeMessages(MESSAGE_REFRESH);
	        sendMessageDelayed(obtainMessage(MESSAGE_REFRESH), delayMillis);
		}
	};
	/**
	 * Set to null by handlerCleanUp, which is why every use below checks it for null first.
	 */
	protected RefreshHandler mRedrawHandler = new RefreshHandler();
	protected Handler mActivityHandler;
	protected long m_animationFrameTime = 20;	//how many milliseconds between frame updates

	public int viewAccessMode = MODE_GAMEPLAY;
	
	protected boolean mViewInitialised = false;
	protected boolean mHasFocus;
	
	protected int mControlWidth = 0;	//this is the width and height of the control
	protected int mControlHeight = 0;	//allocated by the parent to which it gets added
	
	protected short mCurrentPointerX = 0;
	protected short mCurrentPointerY = 0;
	protected long mCurrentPointerTime = 0;
	protected float mCurrentPointerPressure = 0;
	protected long mPointerDownTime = 0;
	protected long mPointerUpTime = 0;
		
	protected short mDragStartX;
	protected short mDragStartY;
	protected short m_selectionPctX;
	protected short m_selectionPctY;
	protected int m_relativeX_Closest;
	protected int m_relativeY_Closest;

	protected boolean mDraggingAllowed = true;  
	protected boolean mKeepSelectionAfterPointerPress = false;	//if false, we do not select on pointer down
	protected boolean mTouchBooleanOnConsume = true;
	
	protected boolean mAutoRefreshAfterPassiveAnim = false;	//if animation is passive, should we refresh afterwards?
	protected boolean mTopLevelDealsWithEndAnimation = false;		//if true, then toplevel activity controls end animation moves
	
	protected boolean mRotate90Degrees;						//should the view be rotated by 90 degrees when drawn?
	protected int mGridWidth = 0;
	protected int mGridHeight = 0;
	
	//Images
    protected short mBitmapCount = 0;
    /**
     * These three arrays are parallel and indexed by bitmap slot. They are sized once from
     * getMaxBitmaps(), which a subclass must be able to answer during field initialisation, before
     * its own constructor body has run.
     */
    protected Bitmap mBitmapArray[] = new Bitmap[getMaxBitmaps()];
    protected int mDrawableRefArray[] = new int[getMaxBitmaps()];
    protected short mSquareTypeRefArray[] = new short[getMaxBitmaps()];
    protected Bitmap mBitmapBackground = null;
    protected Bitmap mBitmapBackground2 = null;
    protected Bitmap mBitmapForeground = null;
    protected final Paint mPaint = new Paint();
	
    protected boolean m_animateDone;
    protected long m_animateTimeStart;
    protected long m_animateTimeDuration;
    protected int m_animateMoveStartShiftX;
    protected int m_animateMoveStartShiftY;
    protected int m_animateMoveEndShiftX;
    protected int m_animateMoveEndShiftY;
    protected float m_animateRotateStart;
    protected float m_animateRotateEnd;
    protected float m_animateMoveDropSpeedScaler;
    protected int m_animationType;
    /**
     * -1 repeats forever, 0 plays once, and N plays N extra cycles.
     */
    protected int m_animateFrameRepeats;
    /**
     * A passive animation runs while the view stays in MODE_GAMEPLAY. It calls no
     * gameSpecificMakeMove and sends no completion message.
     */
    protected boolean m_animationPassive;
    /**
     * Flipped on every loop. Only ANIMATION_ALPHA reads it, to play forward and back in turns.
     */
    protected int m_animationDirection;	//-1, 0, 1 -1 = backwards
    protected int m_animateAlphaStart;
    protected int m_animateAlphaEnd;
    protected int[] m_animateFrameDrawableIDs;
    protected int m_animateFrameType;
    protected float m_animateScaleStartX;
	protected float m_animateScaleStartY;
	protected float m_animateScaleEndX;
	protected float m_animateScaleEndY;
    
    public GridBaseView3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GridBaseView3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridBaseView3(Context context) {
        super(context);
    }

    /**
     * Must be called before any non-passive animation completes, because completion posts to
     * mActivityHandler.
     */
    public void InitGridBaseView(Handler activityHandler) {
    	mActivityHandler = activityHandler;
    }
    
    /**
     * Advances the current animation by one step. The step whose time reaches the end still draws
     * its final frame and only sets m_animateDone. The next call then handles completion: the
     * move, the next animation and the message. No further refresh is queued after that, so the
     * chain stops unless gameSpecificGetNextAnimation starts a new one.
     */
    public void animationUpdate() {
    	//Check if animation has completed or perhaps we need to bring up next animation
    	//item
    	if ((viewAccessMode == MODE_ANIMATING) || ((viewAccessMode == MODE_GAMEPLAY) && (m_animationPassive == true)))
    	{
    		long mEndTime = SystemClock.uptimeMillis();
    		// Progress as a fraction of the duration. It is left unclamped here so MULTI_OFFSET
    		// can subtract per-piece offsets from it. For example, 150 ms into a 300 ms animation
    		// gives 0.5.
    		float rawTimeOfMove = (float)(mEndTime -m_animateTimeStart) / m_animateTimeDuration;
    		float scaledTimeOfMove = rawTimeOfMove;
    		if (scaledTimeOfMove>1)
    			scaledTimeOfMove=1;
    		
    		// The loop and repeat logic is skipped for MOVE and MOVE_MULTI, so those always finish
    		// after one pass.
    		if ((mEndTime >= (m_animateTimeStart + m_animateTimeDuration)) && (m_animationType!=ANIMATION_MOVE) && (m_animationType!=ANIMATION_MOVE_MULTI))
    		{
    			//If reached the end if time duration then check if we should repeat the animation
    			boolean bLoop = false;
    			if (m_animateFrameRepeats == -1)
    			{
    				//-1 = repeat forever
    				bLoop = true;
    			}
    			if (m_animateFrameRepeats>0)
    			{
    				m_animateFrameRepeats--;
    				bLoop = true;
    			}
    				
    			if (bLoop == true)
    			{
    				m_animateDone = false;
    				// Restarting the clock from now makes the next cycle begin at progress 0.
    				// Otherwise the elapsed time would carry into the new cycle.
    				m_animateTimeStart = mEndTime;
    				//animationDirection is -1, 0, 1 or -1
    				//with -1 meaning go backwards and 1 meaning forwards, for a to and fro
    				m_animationDirection = -m_animationDirection;
    				
    				//recalculate the time of move to avoid starting over with one cycle already in the bag
    				mEndTime = SystemClock.uptimeMillis();
    	    		scaledTimeOfMove = (float)(mEndTime -m_animateTimeStart) / m_animateTimeDuration;
    	    		if (scaledTimeOfMove>1)
    	    			scaledTimeOfMove=1;
    			}
    		}
    		
    		if (m_animateDone)
    		{
        		//This means animation was past end time, at start of this update - we have now run 
    			//the final animation before setting view mode to display the new board
        		if ((m_animationPassive == false))
        		{
        			//Call upon the main activity to make the move and see if it wants to
        			//specify another animation to follow, or halt
        			gameSpecificMakeMove(false);
        			// gameSpecificMakeMove runs first, so the subclass can decide on a follow-up
        			// animation from the board after the move.
        			boolean bNextAnimation = gameSpecificGetNextAnimation();
        			
	    			if (bNextAnimation == false)
	    			{
	    				//If last animation has been done and no further animation coming up
	    				//then send message to activity handler to get
	    				//the state from model.
	    				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(m_animationType + MESSAGE_ANIMATION_COMPLETE_MOVE));
	    				
	    				// When mTopLevelDealsWithEndAnimation is set, the view stays in
	    				// MODE_ANIMATING. The activity must then restore MODE_GAMEPLAY itself, or
	    				// touch input stays blocked.
	    				if (mTopLevelDealsWithEndAnimation == false)
	    				{
		    				viewAccessMode = MODE_GAMEPLAY;
		    				postAnimationRefreshBoardState(false);
		    			}
	    				
	    			}
        			
        		}
        		else
        		{
        			// Passive animations only return the mode to gameplay. With
        			// mAutoRefreshAfterPassiveAnim set, they also redraw the board from the model
        			// to undo partial alphas, frames or scales.
        			viewAccessMode = MODE_GAMEPLAY;
        	    	if (mAutoRefreshAfterPassiveAnim == true)
        	    	{
        	    		//refresh to put things back to 100%
        	    		refreshBoardState(false);

        	    	}
        		}
        		
    		}
    		else
    		{
    			//otherwise this is a normal animation frame - need to set ID's of things
    			//recalculate the positions of the things
    			//and repaint
    			if (m_animationType == ANIMATION_MOVE)
    			{
    				double sinValue;
    				
    				//SIN(-1 to 1) ANIMATION 
    				sinValue = Math.sin((scaledTimeOfMove*Math.PI)-(Math.PI/2)); 
    				// Maps progress 0..1 onto an ease-in-out curve from 0 to 1. For example, t=0
    				// gives 0, t=0.5 gives 0.5 and t=1 gives 1. Movement is slow at both ends.
    				sinValue = (sinValue+1)/2; 
    				
    				// The shift is measured from m_animateMoveStartShift. Only the distance from
    				// start to end is scaled by the curve.
    				int iProgressShiftX = (int)((m_animateMoveEndShiftX - m_animateMoveStartShiftX) * sinValue); 
    				int iProgressShiftY = (int)((m_animateMoveEndShiftY - m_animateMoveStartShiftY) * sinValue);

    				// Rotation is truncated to whole degrees by the int cast. bRotate tells
    				// setDragShift to use the group-size enlarged redraw area.
    				float fProgressRotation = (int)((m_animateRotateEnd-m_animateRotateStart) * sinValue);
    				boolean bRotate = ((m_animateRotateEnd-m_animateRotateStart) != 0);
    				
    				//recalculate positions
    				if (Math.abs(iProgressShiftX) > Math.abs(m_animateMoveEndShiftX - m_animateMoveStartShiftX))
    					iProgressShiftX = m_animateMoveEndShiftX - m_animateMoveStartShiftX;
    				if (Math.abs(iProgressShiftY) > Math.abs(m_animateMoveEndShiftY - m_animateMoveStartShiftY))
    					iProgressShiftY = m_animateMoveEndShiftY - m_animateMoveStartShiftY;
    				
    				setDragShift(m_animateMoveStartShiftX + iProgressShiftX, 
    						m_animateMoveStartShiftY + iProgressShiftY,
    						m_animateRotateStart + fProgressRotation,
    						bRotate);
    			}
    			else if (m_animationType == ANIMATION_MOVE_MULTI)
    			{    				
    				//Loop through all importantSquares[] and use animShiftX etc
    				//data to set current shift values
    				double sinValue;
    				
    				//SIN(-1 to 1) ANIMATION 
    				sinValue = Math.sin((scaledTimeOfMove*Math.PI)-(Math.PI/2)); 
    				sinValue = (sinValue+1)/2; 
    				
    				//Move all pieces which are being animated
    				int i;
    				// Each animated square moves from its own position by its own animShiftX and
    				// animShiftY, all on the same curve.
    				for (i=0; i<importantSquares.length; i++)
    				{
	    				if (importantSquares[i].beingAnimated == true)
	    				{
	    					int iProgressShiftX = ((int)(importantSquares[i].animShiftX * sinValue)); 
	    					int iProgressShiftY = ((int)(importantSquares[i].animShiftY * sinValue));
	        				if (Math.abs(iProgressShiftX) > Math.abs(importantSquares[i].animShiftX))
	        					iProgressShiftX = importantSquares[i].animShiftX;
	        				if (Math.abs(iProgressShiftY) > Math.abs(importantSquares[i].animShiftY))
	        					iProgressShiftY = importantSquares[i].animShiftY;
	    					setDragShift_Single(importantSquares[i], iProgressShiftX, iProgressShiftY, true);
	    				}
    				}
    			}
    			else if (m_animationType == ANIMATION_MOVE_MULTI_OFFSET)
    			{    				
    				//This is similar to the multi-animation, but all pieces have an offset to their time for animating.
    				//Move is complete once all pieces have reached their end positions.
    				double sinValue;

    				boolean bOverallFinished = true;
    				//Move all pieces which are being animated
    				int i;
    				for (i=0; i<importantSquares.length; i++)
    				{
	    				if (importantSquares[i].beingAnimated == true)
	    				{
	    					// frameAnimOffset is read as hundredths of the total duration. For
	    					// example, an offset of 25 makes the piece start when overall progress
	    					// reaches 0.25 and finish at 1.25, which is after the nominal
	    					// duration.
	    					float scaledTimeOfMoveOffset = rawTimeOfMove - (importantSquares[i].frameAnimOffset / 100f);
	    					if (scaledTimeOfMoveOffset<0)
	    						scaledTimeOfMoveOffset = 0;
	    					else if (scaledTimeOfMoveOffset>1)
	    					{
	    						scaledTimeOfMoveOffset = 1;
	    					}
	    					if (scaledTimeOfMoveOffset<1)
	    					{
	    						//this piece must still be animating
	    						bOverallFinished = false;
	    					}
	
		    				//SIN(-1 to 1) ANIMATION
		    				sinValue = Math.sin((scaledTimeOfMoveOffset*Math.PI)-(Math.PI/2));
		    				sinValue = (sinValue+1)/2;

	    					int iProgressShiftX = ((int)(importantSquares[i].animShiftX * sinValue)); 
	    					int iProgressShiftY = ((int)(importantSquares[i].animShiftY * sinValue));
	        				if (Math.abs(iProgressShiftX) > Math.abs(importantSquares[i].animShiftX))
	        					iProgressShiftX = importantSquares[i].animShiftX;
	        				if (Math.abs(iProgressShiftY) > Math.abs(importantSquares[i].animShiftY))
	        					iProgressShiftY = importantSquares[i].animShiftY;
	    					setDragShift_Single(importantSquares[i], iProgressShiftX, iProgressShiftY, true);
	    				}
    				}
    				
    				// Setting the duration to 0 and mEndTime to the start time makes the end check
    				// at the bottom of this method true. m_animateDone is then set as soon as
    				// every piece has arrived.
    				if (bOverallFinished == true)
    				{
    					m_animateTimeDuration = 0;
    					mEndTime = m_animateTimeStart;
    				}
    				else
    				{
    					//keep going until every piece has arrived, whatever the duration
    					mEndTime = 0;
    				}
    				
    			}
    			else if (m_animationType == ANIMATION_MOVE_MULTI_SHIFT)
    			{    				
    				//Loop through all importantSquares[] and use animStartX etc
    				//data to set current position values
    				double sinValue;
    				
    				//SIN(-1 to 1) ANIMATION 
    				sinValue = Math.sin((scaledTimeOfMove*Math.PI)-(Math.PI/2)); 
    				sinValue = (sinValue+1)/2; 
    				
    				//Move all pieces which are being animated
    				int i;
    				// Unlike MOVE_MULTI, the position is animStart plus the scaled shift. This
    				// lets a piece start away from its own cell, as set up by the _Reverse
    				// helpers.
    				for (i=0; i<importantSquares.length; i++)
    				{
	    				if (importantSquares[i].beingAnimated == true)
	    				{
	    					int iProgressShiftX = ((int)(importantSquares[i].animShiftX * sinValue)); 
	    					int iProgressShiftY = ((int)(importantSquares[i].animShiftY * sinValue));
	        				if (Math.abs(iProgressShiftX) > Math.abs(importantSquares[i].animShiftX))
	        					iProgressShiftX = importantSquares[i].animShiftX;
	        				if (Math.abs(iProgressShiftY) > Math.abs(importantSquares[i].animShiftY))
	        					iProgressShiftY = importantSquares[i].animShiftY;
	    					
	    					//the 'ShiftX and Y' = progressShift + start position
	    					setDragShift_Single(importantSquares[i], importantSquares[i].animStartX + iProgressShiftX, 
	    							importantSquares[i].animStartY + iProgressShiftY, true);
	    				}
    				}
    			}
    			else if (m_animationType == ANIMATION_MOVE_DROP)
    			{
    				//Move all pieces which are being animated
    				//Speed will be based on motion of a dropping ball, i.e. speed/time motion
    				//rather than SIN() motion.
    				//Speed = Scaler x time passed squared.
    				//If reached end then no further adjustments done.
    				int iNumOfFramesPassed;
    				int i;
    				boolean bFinished = true;
    				
    				for (i=0; i<importantSquares.length; i++)
    				{
	    				if (importantSquares[i].beingAnimated == true)
	    				{
	    					// Frames elapsed since the start, minus this piece's delay. For
	    					// example, 200 ms at 20 ms per frame with an offset of 3 gives 7
	    					// frames.
	    					iNumOfFramesPassed = (int)((mEndTime -m_animateTimeStart) / m_animationFrameTime);
	    					iNumOfFramesPassed -= importantSquares[i].frameAnimOffset;
	    					if (iNumOfFramesPassed<0)
	    						iNumOfFramesPassed=0;
	    					// Drop distance is (scaler × frames)². For example, a scaler of 2 and
	    					// 5 frames gives 100 px. The X shift stays at the start value, so
	    					// drops only move vertically.
	    					float dropSpeed = m_animateMoveDropSpeedScaler * iNumOfFramesPassed;
	    					dropSpeed = dropSpeed * dropSpeed;
	    					
	    					
    						// The finished test only works for downward drops, where the end Y is
    						// at or below the start Y.
    						if (m_animateMoveStartShiftY + dropSpeed >= m_animateMoveEndShiftY)
    						{
    							//finished
    							setDragShift_Single(importantSquares[i], m_animateMoveStartShiftX, m_animateMoveEndShiftY, true);	    							
    						}
    						else
    						{
    							//still drawing
    							setDragShift_Single(importantSquares[i], m_animateMoveStartShiftX, m_animateMoveStartShiftY + (int)dropSpeed, false);
    							bFinished = false;
    						}
    					}
    				}
    				// Ends the drop once every piece has landed. The 10000-frame duration set in
    				// setupAnimation_Drop is only a cap.
    				if (bFinished) //ok stop the animation
    				{
    					m_animateTimeDuration = 0;
    					mEndTime = m_animateTimeStart;
    				}
    				    				
    			}
    			else if (m_animationType == ANIMATION_FRAME)
    			{
    				//Change the image frames of anything being animated.
    				int i;
    				for (i=0; i<importantSquares.length; i++)
    				{
	    				if (importantSquares[i].beingAnimated == true)
	    				{
	    					// Here the offset is added, the reverse of the drop animation. A
	    					// negative offset delays a piece, and a positive offset starts it
	    					// further into the frame list.
	    					int iNumOfFramesPassed = (int)((mEndTime -m_animateTimeStart) / m_animationFrameTime);
	    					iNumOfFramesPassed += importantSquares[i].frameAnimOffset;
	    					
	    					//Only draw this animation if the offset has allowed the animation to start
	    					//AND if the frame is within the frame list
	    					
	    					if ((iNumOfFramesPassed>=0) && (iNumOfFramesPassed<m_animateFrameDrawableIDs.length))
	    					{
		    					if (m_animateFrameType == ANIMATION_FRAME_BASE)
		    					{
		    						loadBaseImage(importantSquares[i].id, 
		    								m_animateFrameDrawableIDs[iNumOfFramesPassed], Bitmap.Config.ARGB_8888);
		    					}
		    					else if (m_animateFrameType == ANIMATION_FRAME_HIGHLIGHT)
		    					{
			    					loadHighlightImage(importantSquares[i].id, 
			    							m_animateFrameDrawableIDs[iNumOfFramesPassed]);	    							
		    					}
		    					else
		    					{
		    						loadFloaterImage(importantSquares[i].id, 
		    								m_animateFrameDrawableIDs[iNumOfFramesPassed], (short)0, Bitmap.Config.ARGB_8888); 		    								
		    					}
		    					
	    					}
	    					
	    				}
    				}
    			}    			
    			else if (m_animationType == ANIMATION_SCALE)
    			{
    				//Change the scale of anything being animated.
    				float scaledWidth = m_animateScaleEndX - m_animateScaleStartX;
    				float scaledHeight = m_animateScaleEndY - m_animateScaleStartY;
    				scaledWidth *= scaledTimeOfMove;
    				scaledHeight *= scaledTimeOfMove;
    				scaledWidth += m_animateScaleStartX;
    				scaledHeight += m_animateScaleStartY;
    				
    				
    				int i;
    				for (i=0; i<importantSquares.length; i++)
    				{
	    				if (importantSquares[i].beingAnimated == true)
	    				{
	    					importantSquares[i].scaleX = scaledWidth;
	    					importantSquares[i].scaleY = scaledHeight;
	    					invalidate(importantSquares[i].posX, importantSquares[i].posY, 
	    		        			importantSquares[i].posX + importantSquares[i].sizeX, importantSquares[i].posY + importantSquares[i].sizeY);	    						
	    				}
    				}
    			}
    			else if (m_animationType == ANIMATION_ALPHA)
    			{
    				//Change the fade-in or fade-out.
    				int iAlphaAtMoment;
    				// For example, going from 0 to 255 at t=0.4 gives 102. When the direction is
    				// -1 the value is mirrored, giving 255-102=153. Added to the start alpha, this
    				// gives a forward then back fade on loops.
    				float fAlphaRange = m_animateAlphaEnd - m_animateAlphaStart;
    				iAlphaAtMoment = (int)(scaledTimeOfMove * fAlphaRange);
    				if (m_animationDirection == -1)
    				{
    					//reverse the animation value, e.g. if we're up at 100%, go to zero...
    					iAlphaAtMoment = (int)fAlphaRange - iAlphaAtMoment;    					
    				}
    				iAlphaAtMoment += m_animateAlphaStart;
    				int i;
    				for (i=0; i<importantSquares.length; i++)
    				{
	    				if (importantSquares[i].beingAnimated == true)
	    				{
	    					if (m_animateFrameType == ANIMATION_FRAME_BASE)
	    					{
	    						importantSquares[i].baseAlpha = (short)iAlphaAtMoment;
	    					}
	    					else if (m_animateFrameType == ANIMATION_FRAME_EXTRA)
	    					{
	    						importantSquares[i].extraAlpha = (short)iAlphaAtMoment;
	    					}
	    					else
	    					{
	    						importantSquares[i].floaterAlpha = (short)iAlphaAtMoment;	    						
	    					}
		    				invalidate(importantSquares[i].posX, importantSquares[i].posY, 
			        			importantSquares[i].posX + importantSquares[i].sizeX, importantSquares[i].posY + importantSquares[i].sizeY);
	    				}
    				}
    			}        			
    			
    			// Only the non-finished branch queues the next tick. The tick after the final
    			// frame runs the completion branch.
    			if (mRedrawHandler!=null)
    				mRedrawHandler.sleep(m_animationFrameTime);   //Setup timer for the next update	        
    		}
    		
    		if (mEndTime >= (m_animateTimeStart + m_animateTimeDuration))	//If reached the end if time duration
    		{
    			m_animateDone = true;
    		}

    	}
    	    		
    }
    
    /**
     * Order matters. Stopping animations and clearing the handler before recycling bitmaps means
     * no queued refresh can draw a recycled bitmap.
     */
    public void cleanUpGridBaseView() {
    	clearAllDraggingAndAnimation();
    	handlerCleanUp();
    	clearAllBitmaps();
    	mActivityHandler = null;
    	
    }
    
    /**
     * Bitmap slots are only reset for non-null entries. mBitmapCount returns to 0, so slots are
     * refilled from index 0.
     */
    public void clearAllBitmaps() { 
    	//Clear all Bitmaps from memory - in order to clean up the main
    	//activity you need to get rid of these...
     	if (mBitmapBackground!=null)
    	{
    		mBitmapBackground.recycle();
    		mBitmapBackground = null;
    	}
    	if (mBitmapBackground2!=null)
    	{
    		mBitmapBackground2.recycle();
    		mBitmapBackground2 = null;
    	}
    	if (mBitmapForeground!=null)
    	{
    		mBitmapForeground.recycle();
    		mBitmapForeground = null;
    	}
    	mBitmapCount = 0;
    	int i=0;
        for (i=0; i<getMaxBitmaps();i++)
        {
        	if (mBitmapArray[i] != null)
        	{
        		mBitmapArray[i].recycle();
        		mBitmapArray[i] = null;
            	mDrawableRefArray[i] = -1;
            	mSquareTypeRefArray[i] = -1;        		
        	}
        }
    }
    
    /**
     * Cancels all pending refreshes, which stops any running animation mid-way. It also marks
     * moved or animated cells for redraw before zeroing their shifts, so their old areas get
     * repainted.
     */
    public void clearAllDraggingAndAnimation() {    	
    	if (mRedrawHandler != null)
    		mRedrawHandler.removeCallbacksAndMessages(null);
    	
    	m_movesMadeThisDrag = 0;
    	mPieceSelected = false;
    	
    	int iXPos;
    	int iYPos;
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) {
        		
        		if ((gridDefinition[iYPos][iXPos].beingAnimated == true) || (gridDefinition[iYPos][iXPos].floaterShiftX != 0) ||
        				(gridDefinition[iYPos][iXPos].floaterShiftY != 0))
        			gridDefinition[iYPos][iXPos].needsRendering = true;
        		
	        	gridDefinition[iYPos][iXPos].beingAnimated = false;        	
	        	gridDefinition[iYPos][iXPos].floaterShiftX = 0;
	        	gridDefinition[iYPos][iXPos].floaterShiftY = 0;
	        	gridDefinition[iYPos][iXPos].floaterRotation = 0;
        	}
        }
    	invalidate();
    }
    
    /**
     * Only clears the flags. Shifts and rotation stay in place.
     */
    public void clearBeingAnimated() {
    	//Like "clearAllDraggingAndAnimation" but doesn't affect board tiles (floater shift etc)
    	int iXPos;
    	int iYPos;
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) {
        		
	        	gridDefinition[iYPos][iXPos].beingAnimated = false;        	
        	}
        }
    }

    public void clearGridSquareTempData() {    	
    	int iXPos;
    	int iYPos;
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) {
        		gridDefinition[iYPos][iXPos].clearGridSquare_Temporary();
        		invalidate(gridDefinition[iYPos][iXPos].posX, gridDefinition[iYPos][iXPos].posY, 
	        			gridDefinition[iYPos][iXPos].posX + gridDefinition[iYPos][iXPos].sizeX, gridDefinition[iYPos][iXPos].posY + gridDefinition[iYPos][iXPos].sizeY);	        		
        	}
        }    	
    }
    
    /**
     * The gridID, estateX and estateY arrays must all have the same shape. Positions and sizes
     * stay unset until refreshGridPositions runs.
     */
    public void defineGrid (short gridID[][], short estateX[][], short estateY[][]) {
    	//Allocate grid definition into 2D array
        int iYPos = 0;
        gridDefinition = new GridSquareBase[gridID.length][];
        
        //intialise the second dimension
        for(iYPos = 0; iYPos < gridID.length; iYPos++)
        {
        	gridDefinition[iYPos] = new GridSquareBase[gridID[iYPos].length];
        }
        
        for(iYPos = 0; iYPos < gridID.length; iYPos++)
        {
        	for(int iXPos = 0; iXPos< gridID[iYPos].length ; iXPos++) {
	        	//set the ID within the grid definition class
        		gridDefinition[iYPos][iXPos] = new GridSquareBase(gridID[iYPos][iXPos], (short)iXPos, (short)iYPos,
        				estateX[iYPos][iXPos],estateY[iYPos][iXPos]);
        	}
        }
   	
    }
    
    public abstract int gameSpecificDragFunction(short pointerX, short pointerY);
    public abstract int gameSpecificFinishDrag(short pointerX, short pointerY);
    public abstract boolean gameSpecificGetNextAnimation();
    public abstract boolean gameSpecificIsLegalDragTarget(int id);
    public abstract boolean gameSpecificMakeMove(boolean calledByNetwork);
    
    /**
     * The cache is keyed only by resID. A later request for the same resource at another size or
     * config returns the first bitmap. It returns -1 when all getMaxBitmaps() slots are used.
     */
    public int getBitmapIndex(int width, int height, int resID) {
    	//Generate a bitmap from an image resource and store it in the memory array
    	//in order that we can draw it quickly
    	
    	int i=0;
    	//find image already loaded
        for (i=0; i<mBitmapCount;i++)
        {
        	if (mDrawableRefArray[i] == resID)
        		return i;
        }
        
    	//Not already loaded, so lets try to load it
    	if (mBitmapCount<getMaxBitmaps())
    	{
    		Drawable drawable = getContext().getResources().getDrawable(resID);
    		Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    		Canvas newCanvas = new Canvas(newBitmap);
    		
    		//The intrinsic bounds must not be (0, 0, 0, 0), so we must set them to
    		//something for the draw to work
    		drawable.setBounds(0, 0, width, height);
    		drawable.draw(newCanvas);
    		mBitmapArray[mBitmapCount] = newBitmap;
        	mDrawableRefArray[mBitmapCount] = resID;
        	
        	mBitmapCount++;
    		return mBitmapCount-1;
    	}
    	return -1;
    }
    
    /**
     * The bitmap is sized to the square's normal, extra or custom size, with extra taking priority
     * when both flags are set. The same resID cache rule applies, so one resource gets one size.
     */
    public int getBitmapIndex(int squareID, int resID, Bitmap.Config bitmapConf, boolean bExtraImage, boolean bCustomImage) {
    	//Generate a bitmap from an image resource and store it in the memory array
    	//in order that we can draw it quickly
    	int i=0;
    	
    	//find image already loaded
        for (i=0; i<mBitmapCount;i++)
        {
        	if (mDrawableRefArray[i] == resID)
        		return i;
        }
        
    	//Not already loaded, so lets try to load it
    	if (mBitmapCount<getMaxBitmaps())
    	{
    		GridSquareBase square = getSquare(squareID);
    		if (square==null)
    			return -1;
    		
    		Drawable drawable = getContext().getResources().getDrawable(resID);
    		
    		short iWidth = square.sizeX;
    		short iHeight = square.sizeY;
    		//If this is for the 'extra' or 'custom' image then use that size instead
    		if (bExtraImage == true)
    		{
        		iWidth = square.extraSizeX;
        		iHeight = square.extraSizeY;
    		}
    		else if (bCustomImage == true)
    		{
        		iWidth = square.customSizeX;
        		iHeight = square.customSizeY;
    		}
    		Bitmap newBitmap = Bitmap.createBitmap(iWidth, iHeight, bitmapConf);
    		Canvas newCanvas = new Canvas(newBitmap);
    		
    		//The intrinsic bounds must not be (0, 0, 0, 0), so we must set them to
    		//something for the draw to work
    		drawable.setBounds(0, 0, iWidth, iHeight);
    		drawable.draw(newCanvas);
    		mBitmapArray[mBitmapCount] = newBitmap;
        	mDrawableRefArray[mBitmapCount] = resID;
        	
        	mBitmapCount++;
    		return mBitmapCount-1;
    	}
    	return -1;
    }
    
    /**
     * Scales the supplied bitmap to cover the target, then centre-crops it. For example, a 200×100
     * source for a 50×50 square is scaled to 100×50 and cropped from x=25. resID is used only as
     * the cache key.
     */
    public int getBitmapIndex_Custom(int squareID, int resID, boolean bExtraImage, Bitmap customBitmap) {
    	//Resize a bitmap from a provided bitmap object and store it in memory array
    	//in order that we can draw it quickly
    	int i=0;
    	
    	//find image already loaded
        for (i=0; i<mBitmapCount;i++)
        {
        	if (mDrawableRefArray[i] == resID)
        		return i;
        }
        
    	//Not already loaded, so lets try to load it
    	if (mBitmapCount<getMaxBitmaps())
    	{
    		GridSquareBase square = getSquare(squareID);
    		if (square==null)
    			return -1;
    		
    		short iWidth = square.sizeX;
    		short iHeight = square.sizeY;
    		//If this is for the 'extra' size then use that size instead
    		if (bExtraImage == true)
    		{
        		iWidth = square.extraSizeX;
        		iHeight = square.extraSizeY;
    		}
    		Bitmap newBitmap;
    		
    		// A zero-height source or target makes these ratios infinite or NaN.
    		float srcRatio = (float)customBitmap.getWidth()/customBitmap.getHeight();
    		float destRatio = (float)iWidth/iHeight;
    		
    		Bitmap fullSrcTempBmp;
    		if (srcRatio > destRatio)
    		{
    			//Source image is too wide for destination
    			int iNewWidth = (int)(srcRatio * iHeight);
    			fullSrcTempBmp = Bitmap.createScaledBitmap(customBitmap, iNewWidth, iHeight, false);
    			int iAdjustX = (iNewWidth - iWidth)/2;
    			if (iAdjustX<=0)
    				iAdjustX = 0;
    			newBitmap = Bitmap.createBitmap(fullSrcTempBmp, iAdjustX, 0, iWidth, iHeight, null, false);
    		}
    		else
    		{
    			//Source image is too tall for destination
    			int iNewHeight = (int)(iWidth / srcRatio);
    			fullSrcTempBmp = Bitmap.createScaledBitmap(customBitmap, iWidth, iNewHeight, false);
    			int iAdjustY = (iNewHeight - iHeight)/2;
    			if (iAdjustY<=0)
    				iAdjustY = 0;
    			newBitmap = Bitmap.createBitmap(fullSrcTempBmp, 0, iAdjustY, iWidth, iHeight, null, false);
    		}
    		
    		mBitmapArray[mBitmapCount] = newBitmap;
        	mDrawableRefArray[mBitmapCount] = resID;
        	
        	mBitmapCount++;
    		return mBitmapCount-1;
    	}
    	return -1;
    }
    
    public boolean getIgnoreSelectedPieceForHighlights() {
    	//Whether to ignore the fact that the selected piece is still selected  	
    	return false; 
    }
    
    
    public abstract int getMaxBitmaps(); //abstract function to be implemented in the game, depends on the numbers of shapes and colors
    
    /**
     * Highlights are drawn only for focus or key navigation, never in touch mode.
     */
    public boolean getRenderHighlights() {
    	//whether or not to draw items which 'highlight'   	
    	if (isInTouchMode() || mHasFocus== false)
    		return false;
    	else
    		return true; 
    }
    
    public boolean getRenderHighlightsAlways() {
    	//whether or not to always render items which 'highlight', whether they match the dragged piece or not    	
    	return false;  
    }
    
    public boolean getRenderHighlightsLast() {
    	//whether to draw highlights before (under) or after (over) the floater images
    	return false;  
    }
    
    public boolean getRenderHighlightsOnAnim() {
    	//whether or not to draw highlights onto floaters while they are being animated
    	return false; 
    }

	/**
	 * Linear search of the whole grid, which returns the first cell with this id or null.
	 */
	public GridSquareBase getSquare(int ID)
    {
    	int iXPos, iYPos;
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) {
        		if (gridDefinition[iYPos][iXPos].id == ID)
        		{
        			return gridDefinition[iYPos][iXPos];
        		}
        	}
        }
        return null;
    }

	public GridSquareBase getSquareFromGridPos(int xPos, int yPos)
    {
		if (yPos >= gridDefinition.length || yPos < 0)
			return null;
		
    	if (xPos >= gridDefinition[yPos].length || xPos < 0)
    		return null;
		
		return gridDefinition[yPos][xPos];

    }

	/**
	 * Also sets m_selectionPctX and m_selectionPctY to where inside the cell the pointer landed.
	 * For example, 30 px into a 60 px cell gives 50. Both are 0 when the pointer is outside every
	 * cell.
	 */
	public GridSquareBase getSquareFromPointer(short pointerX, short pointerY) {    
		//Initialise selection percentages in case we return null
        m_selectionPctX = 0;
        m_selectionPctY = 0;
        
        int iXPos, iYPos;
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) 
        {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) 
        	{
        		if((pointerX >= gridDefinition[iYPos][iXPos].posX) && (pointerX < gridDefinition[iYPos][iXPos].posX + gridDefinition[iYPos][iXPos].sizeX))
        		{
        			if((pointerY >= gridDefinition[iYPos][iXPos].posY) && (pointerY < gridDefinition[iYPos][iXPos].posY + gridDefinition[iYPos][iXPos].sizeY))
        			{
        	            int relativeX = pointerX - gridDefinition[iYPos][iXPos].posX;
        	            int relativeY = pointerY - gridDefinition[iYPos][iXPos].posY;
        	            
        	            m_selectionPctX = (short) ((relativeX * 100)/gridDefinition[iYPos][iXPos].sizeX);
        	            m_selectionPctY = (short) ((relativeY * 100)/gridDefinition[iYPos][iXPos].sizeY);
        	            
        				return gridDefinition[iYPos][iXPos];
        			}
        		}
        	}
        }
        return null;	// feedback to indicate that we didnt touch a valid surface.
    }	
    
	/**
	 * Always returns a cell, using squared distance to cell centres. m_relativeX_Closest and
	 * m_relativeY_Closest hold centre minus pointer for the winner. A cell is only taken when
	 * strictly closer, so ties keep the earlier cell.
	 */
	public GridSquareBase getSquareFromPointer_Clostest(short pointerX, short pointerY) {    
        int iXPos, iYPos;
		GridSquareBase nearestSquare;
		int dx, dy;
		// Any cell whose centre is more than about 10000 px away never replaces
		// gridDefinition[0][0].
		long distSquared, nearestSquareDist = 99999999;
		nearestSquare = gridDefinition[0][0];   //set everything initially at point 0,0
		m_relativeX_Closest = 0;
		m_relativeY_Closest = 0;
		
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) 
        {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) 
        	{
   	            //Square has its position at the top left so get to the middle
        		dx = (int) gridDefinition[iYPos][iXPos].posX + (gridDefinition[iYPos][iXPos].sizeX / 2) - pointerX;
        		dy = (int) gridDefinition[iYPos][iXPos].posY + (gridDefinition[iYPos][iXPos].sizeY / 2) - pointerY;
        		distSquared = (dx * dx) + (dy * dy);
        		
   	            if (distSquared < nearestSquareDist)
   	            {
   	            	//We've found a new nearest square
   	            	nearestSquareDist = distSquared;
   	            	nearestSquare = gridDefinition[iYPos][iXPos];
   	            	m_relativeX_Closest = dx;
   	            	m_relativeY_Closest = dy;
   	            }
        	}
         }
        return nearestSquare;
    }
	

    
    /**
     * Returns the first important square with this floater type, or null.
     */
    public GridSquareBase getSquareOfFloaterID(short id) {
    	//Find a piece by its 'type id'
    	int i = 0;
        for (i=0; i< importantSquares.length; i++)
        {
        	if (importantSquares[i].floaterTypeID == id)
        	{
        		return importantSquares[i];
        	}
        }
        return null;
    }

    
    public GridSquareBase getSquareOfSquareID(short id) {
    	//Find a piece by its square id
    	int i = 0;
        for (i=0; i< importantSquares.length; i++)
        {
        	if (importantSquares[i].id == id)
        	{
        		return importantSquares[i];
        	}
        }
        return null;
    }

    
    /**
     * After this, animations can no longer schedule refreshes until the view is recreated.
     */
    public void handlerCleanUp() {
    	//clear the handler so that no old messages can still affect the class 
    	if (mRedrawHandler != null)
    	{
    		mRedrawHandler.removeCallbacksAndMessages(null);
    		mRedrawHandler = null;
    	}
    		
    }

    /**
     * Subclasses return false to keep receiving touches after game over.
     */
    public boolean inputNotAllowInEndGame() {
    	
    	return true; // return false if you want to control game end input seperately elsewhere (via base bool)
    }

    public abstract boolean isGameOver();  //Feedback to determine if gameover has occurred for user input control

    /**
     * Loads only once. The bitmap must be recycled and set to null, for example by
     * clearAllBitmaps, before a new image is loaded. The grid size must already be set by
     * refreshGridPositions, or createBitmap gets zero sizes.
     */
    public void loadBackground2Image(int resID) {
    	if (mBitmapBackground2==null)
    	{
    		Drawable drawable = getContext().getResources().getDrawable(resID);
    		Canvas newCanvas;
    		
    		if (mRotate90Degrees)
    		{
	    		mBitmapBackground2 = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
	    		newCanvas = new Canvas(mBitmapBackground2);
	    		drawable.setBounds(0, 0, mGridHeight, mGridWidth);
    		}
    		else
    		{
	    		mBitmapBackground2 = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
	    		newCanvas = new Canvas(mBitmapBackground2);
	    		drawable.setBounds(0, 0, mGridWidth, mGridHeight);
    		}
    		
    		//The intrinsic bounds must not be (0, 0, 0, 0), so we must set them to
    		//something for the draw to work
    		
    		drawable.draw(newCanvas);
    		
    	}    	
    }
    
    public void loadBackgroundImage(int resID) {
    	if (mBitmapBackground==null)
    	{
    		Drawable drawable = getContext().getResources().getDrawable(resID);
    		Canvas newCanvas;
    		
    		if (mRotate90Degrees)
    		{
	    		mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
	    		newCanvas = new Canvas(mBitmapBackground);
	    		drawable.setBounds(0, 0, mGridHeight, mGridWidth);
    		}
    		else
    		{
	    		mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
	    		newCanvas = new Canvas(mBitmapBackground);
	    		drawable.setBounds(0, 0, mGridWidth, mGridHeight);
    		}
    		
    		//The intrinsic bounds must not be (0, 0, 0, 0), so we must set them to
    		//something for the draw to work
    		drawable.draw(newCanvas);
    		
    	}    	
    }

    /**
     * Same as loadBackgroundImage but uses ARGB_4444 to halve memory.
     */
    public void loadBackgroundImage_LowQual(int resID) {
    	if (mBitmapBackground==null)
    	{
    		Drawable drawable = getContext().getResources().getDrawable(resID);
    		Canvas newCanvas;
    		
    		if (mRotate90Degrees)
    		{
	    		mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
	    		newCanvas = new Canvas(mBitmapBackground);
	    		drawable.setBounds(0, 0, mGridHeight, mGridWidth);
    		}
    		else
    		{
	    		mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
	    		newCanvas = new Canvas(mBitmapBackground);
	    		drawable.setBounds(0, 0, mGridWidth, mGridHeight);
    		}
    		drawable.draw(newCanvas);    		
    	}    	
    }
    
    /**
     * RGB_565 has no alpha, so transparent parts of the drawable come out black.
     */
    public void loadBackgroundImage_NoAlpha(int resID) {
    	if (mBitmapBackground==null)
    	{
    		Drawable drawable = getContext().getResources().getDrawable(resID);
    		Canvas newCanvas;
    		
    		if (mRotate90Degrees)
    		{
	    		mBitmapBackground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.RGB_565);
	    		newCanvas = new Canvas(mBitmapBackground);
	    		drawable.setBounds(0, 0, mGridHeight, mGridWidth);
    		}
    		else
    		{
	    		mBitmapBackground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.RGB_565);
	    		newCanvas = new Canvas(mBitmapBackground);
	    		drawable.setBounds(0, 0, mGridWidth, mGridHeight);
    		}
    		drawable.draw(newCanvas);    		
    	}    	
    }
    
    /**
     * A resID of -1 clears the base image. The square is redrawn only when its slot actually
     * changes.
     */
    public void loadBaseImage(int ID, int resID, Bitmap.Config BitmapConfig) {
    	if (resID == -1)
    	{
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return;

			square.baseImageID = GridSquareBase.SQUARE_NO_IMAGE;
        	square.needsRendering = true;
            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);    				    		
    		return;
    	}
    	int iCell = getBitmapIndex(ID, resID, BitmapConfig, false, false);
    	if (iCell != -1)
    	{
        	//Find the board square
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return;

			if (square.baseImageID != (short)iCell)
			{
				square.baseImageID = (short)iCell;
	        	square.needsRendering = true;
	            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);    				
			}
    	}
    }

    public void loadCustomImage(int ID, int resID, Bitmap.Config BitmapConfig) {
    	if (resID == -1)
    	{
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return;

			square.customImageID = GridSquareBase.SQUARE_NO_IMAGE;
        	square.needsRendering = true;
            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);    				    		
    		return;
    	}
    	int iCell = getBitmapIndex(ID, resID, BitmapConfig, false, true);
    	if (iCell != -1)
    	{
        	//Find the board square
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return;

			if (square.customImageID != (short)iCell)
			{
				square.customImageID = (short)iCell;
	        	square.needsRendering = true;
	            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);    				
			}
    	}
    }
    
    public void loadExtraImage(int ID, int resID, Bitmap.Config BitmapConfig) {
    	if (resID == -1)
    	{
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return;

			square.extraImageID = GridSquareBase.SQUARE_NO_IMAGE;
        	square.needsRendering = true;
            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);    				    		
    		return;
    	}
    	int iCell = getBitmapIndex(ID, resID, BitmapConfig, true, false);
    	if (iCell != -1)
    	{
        	//Find the board square
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return;

			if (square.extraImageID != (short)iCell)
			{
				square.extraImageID = (short)iCell;
	        	square.needsRendering = true;
	            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);    				
			}
    	}
    }

    public void loadExtraImage_Custom(int ID, int resID, Bitmap extraBitmap) {
    	if (resID == -1)
    	{
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return;

			square.extraImageID = GridSquareBase.SQUARE_NO_IMAGE;
        	square.needsRendering = true;
            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);    				    		
    		return;
    	}
    	int iCell = getBitmapIndex_Custom(ID, resID, true, extraBitmap);
    	if (iCell != -1)
    	{
        	//Find the board square
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return;

			if (square.extraImageID != (short)iCell)
			{
				square.extraImageID = (short)iCell;
	        	square.needsRendering = true;
	            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);    				
			}
    	}
    }
    
    /**
     * Returns the square, or null when the bitmap cache is full. A changed image or floater type
     * resets floaterAlpha to 255, which undoes any earlier fade.
     */
    public GridSquareBase loadFloaterImage(int ID, int resID, short floaterID, Bitmap.Config BitmapConfig) {
    	if (resID == -1)
    	{
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return square;

			square.floaterImageID = GridSquareBase.SQUARE_NO_IMAGE;
			square.floaterTypeID = GridSquareBase.SQUARE_NO_IMAGE;
        	square.needsRendering = true;
            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
            return square;
    	}
    	int iCell = getBitmapIndex(ID, resID, BitmapConfig, false, false);
    	if (iCell != -1)
    	{
    		GridSquareBase square = getSquare(ID);
			if (square == null)
				return square;

			if ((square.floaterImageID != (short)iCell) || (square.floaterTypeID != floaterID))
			{
				square.floaterImageID = (short)iCell;
	            square.floaterTypeID = floaterID;
	        	square.needsRendering = true;
	        	square.floaterAlpha = 255;
	            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);
	            return square;
			}
			return square;
    	}
    	return null;
    }
        
    public void loadForegroundImage(int resID) {
    	if (mBitmapForeground==null)
    	{
    		Drawable drawable = getContext().getResources().getDrawable(resID);    		
    		Canvas newCanvas;
    		
    		if (mRotate90Degrees)
    		{
	    		mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_8888);
	    		newCanvas = new Canvas(mBitmapForeground);
	    		drawable.setBounds(0, 0, mGridHeight, mGridWidth);
    		}
    		else
    		{
	    		mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_8888);
	    		newCanvas = new Canvas(mBitmapForeground);
	    		drawable.setBounds(0, 0, mGridWidth, mGridHeight);
    		}
    		//The intrinsic bounds must not be (0, 0, 0, 0), so we must set them to
    		//something for the draw to work
    		
    		drawable.draw(newCanvas);
    		
    	}    	
    }

    public void loadForegroundImage_LowQual(int resID) {
    	if (mBitmapForeground==null)
    	{
    		Drawable drawable = getContext().getResources().getDrawable(resID);    		
    		Canvas newCanvas;
    		
    		if (mRotate90Degrees)
    		{
	    		mBitmapForeground = Bitmap.createBitmap(mGridHeight, mGridWidth, Bitmap.Config.ARGB_4444);
	    		newCanvas = new Canvas(mBitmapForeground);
	    		drawable.setBounds(0, 0, mGridHeight, mGridWidth);
    		}
    		else
    		{
	    		mBitmapForeground = Bitmap.createBitmap(mGridWidth, mGridHeight, Bitmap.Config.ARGB_4444);
	    		newCanvas = new Canvas(mBitmapForeground);
	    		drawable.setBounds(0, 0, mGridWidth, mGridHeight);
    		}
    		drawable.draw(newCanvas);
	    		
    	}    	
    }
    
    public void loadHighlightImage(int ID, int resID) {
    	if (resID == -1)
    	{
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return;

			square.highlightImageID = GridSquareBase.SQUARE_NO_IMAGE;
        	square.needsRendering = true;
            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);    				    		
    		return;
    	}
    	int iCell = getBitmapIndex(ID, resID, Bitmap.Config.ARGB_8888, false, false);
    	if (iCell != -1)
    	{
        	//Find the board square
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return;

			if (square.highlightImageID != (short)iCell)
			{
				square.highlightImageID = (short)iCell;
	        	square.needsRendering = true;
	            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);    				
			}
    	}
    }
    
    public void loadOverlayImage(int ID, int resID, Bitmap.Config BitmapConfig) {
    	if (resID == -1)
    	{
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return;

			square.overlayImageID = GridSquareBase.SQUARE_NO_IMAGE;
        	square.needsRendering = true;
            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);    				    		
    		return;
    	}
    	int iCell = getBitmapIndex(ID, resID, BitmapConfig, false, false);
    	if (iCell != -1)
    	{
        	//Find the board square
        	GridSquareBase square = getSquare(ID);
			if (square == null)
				return;

			if (square.overlayImageID != (short)iCell)
			{
				square.overlayImageID = (short)iCell;
	        	square.needsRendering = true;
	            invalidate(square.posX, square.posY, square.posX + square.sizeX, square.posY + square.sizeY);    				
			}
    	}
    }

    /**
     * Draw order: backgrounds, then base images, then idle floaters, then animated or forced-last
     * floaters, then overlays, then the foreground. Only squares inside the clip rectangle are
     * redrawn. needsRendering is cleared at the end of each square's pass.
     */
    @Override public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	if (mViewInitialised == false)
    		return;
    	
    	if (gridDefinition==null)
    		return;

    	boolean renderHighlights = getRenderHighlights();
    	// Highlights on animated floaters also need the general highlight condition.
    	boolean renderHighlightsOnAnim = (getRenderHighlightsOnAnim() && renderHighlights);
    	boolean renderHighlightsLast = getRenderHighlightsLast();    	
    	boolean renderHighlightsAlways = getRenderHighlightsAlways();
    	boolean ignoreSelectedPieceForHighlights = getIgnoreSelectedPieceForHighlights();
    	
    	int iYPos;
    
        // The canvas clip rectangle is the union of the invalidated areas. Squares inside it are
        // marked so they repaint over the background.
        Rect cBounds = canvas.getClipBounds();
        Rect fBounds = new Rect();     
        
        mPaint.setAlpha(255);
        
    	//Squares inside the clip area need rendering
     	for(iYPos = 0; iYPos < importantSquares.length; iYPos++)
    	{
    		GridSquareBase square = importantSquares[iYPos];
    		fBounds.set(square.posX, square.posY,
    				square.posX + square.sizeX,
    				square.posY + square.sizeY);
    		if (Rect.intersects(cBounds, fBounds))
    		{
    			square.needsRendering = true;
    		}

    	}    	
    
        if (mBitmapBackground!=null)
        {
	        // When rotated, the bottom-right cell sits at the screen's top-left, so full-board
	        // bitmaps are anchored there.
	        if (mRotate90Degrees == true)
	        {
	        	canvas.drawBitmap (mBitmapBackground, 
	        			gridDefinition[gridDefinition.length-1][gridDefinition[0].length-1].posX, gridDefinition[gridDefinition.length-1][gridDefinition[0].length-1].posY, mPaint
	        			);
	        }
	        else
	        {
	        	canvas.drawBitmap (mBitmapBackground, 
	        			gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint
	        			);
	        }
        }

        if (mBitmapBackground2!=null)
        {
	        if (mRotate90Degrees == true)
	        {
	        	canvas.drawBitmap (mBitmapBackground2, 
	        			gridDefinition[gridDefinition.length-1][gridDefinition[0].length-1].posX, gridDefinition[gridDefinition.length-1][gridDefinition[0].length-1].posY, mPaint
	        			);
	        }
	        else
	        {
	        	canvas.drawBitmap (mBitmapBackground2, 
	        			gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint
	        			);
	        }
        }
        
      	//base images get drawn here
        
     	for(iYPos = 0; iYPos < importantSquares.length; iYPos++)
    	{
     		if (importantSquares[iYPos].baseImageID>=0)
     		{
     			if (importantSquares[iYPos].needsRendering)
	    		{
	    			mPaint.setAlpha(importantSquares[iYPos].baseAlpha);
			        canvas.drawBitmap(mBitmapArray[importantSquares[iYPos].baseImageID], 
	         				importantSquares[iYPos].posX, 
	         				importantSquares[iYPos].posY, mPaint);
	        		
	    		}
     		}
    	}
     	       
    	//Floaters that are not being animated
     	for(iYPos = 0; iYPos < importantSquares.length; iYPos++)
    	{
	        if (importantSquares[iYPos].floaterImageID >= 0 && 
	        		importantSquares[iYPos].beingAnimated == false &&
	        		importantSquares[iYPos].forceRenderLast == false &&
	        		importantSquares[iYPos].needsRendering)
	        {	        	
        		if (importantSquares[iYPos].floaterRotation_Fixed!=0)
        		{
        			canvas.save();
        			canvas.rotate(importantSquares[iYPos].floaterRotation_Fixed,
        					importantSquares[iYPos].posX + importantSquares[iYPos].floaterShiftX + (importantSquares[iYPos].sizeX/2), 
        					importantSquares[iYPos].posY + importantSquares[iYPos].floaterShiftY + (importantSquares[iYPos].sizeY/2)
        					);
        		}

	        	if (renderHighlights && (renderHighlightsLast==false))
		        {
			        if ((importantSquares[iYPos].highlightImageID>=0) && 
			        		((importantSquares[iYPos].floaterTypeID == mHighlightedID) || (renderHighlightsAlways)))
			        {
			        	// An unselected but highlighted piece is drawn at half opacity (alpha
			        	// 128).
			        	if (mPieceSelected || ignoreSelectedPieceForHighlights)
			        		mPaint.setAlpha(255);
			        	else
			        		mPaint.setAlpha(128);
					    canvas.drawBitmap(mBitmapArray[importantSquares[iYPos].highlightImageID], 
			         				importantSquares[iYPos].posX + importantSquares[iYPos].floaterShiftX, 
			         				importantSquares[iYPos].posY + importantSquares[iYPos].floaterShiftY, mPaint);        		
			        }
		        }
        		
    			mPaint.setAlpha(importantSquares[iYPos].floaterAlpha);
		        canvas.drawBitmap(mBitmapArray[importantSquares[iYPos].floaterImageID], 
         				importantSquares[iYPos].posX + importantSquares[iYPos].floaterShiftX, 
         				importantSquares[iYPos].posY + importantSquares[iYPos].floaterShiftY, mPaint);
        		
		        if (importantSquares[iYPos].extraImageID >= 0)
		        {
		        	// Drawing failures for the extra image are swallowed, so one bad slot cannot
		        	// abort the whole frame.
		        	try
		        	{
		       	        mPaint.setAlpha(importantSquares[iYPos].extraAlpha);
		 		        canvas.drawBitmap(mBitmapArray[importantSquares[iYPos].extraImageID], 
		 		        		importantSquares[iYPos].posX + importantSquares[iYPos].floaterShiftX + importantSquares[iYPos].extraShiftX,
		 		        		importantSquares[iYPos].posY + importantSquares[iYPos].floaterShiftY + importantSquares[iYPos].extraShiftY,
		 		        		mPaint);
		        	}
		        	catch (Throwable t)
		        	{
		        		int u;
		        		u = importantSquares[iYPos].extraImageID;
		        	}		 	
		        }
        		
	        	if (renderHighlights && renderHighlightsLast)
		        {
			        if ((importantSquares[iYPos].highlightImageID>=0) && 
			        		((importantSquares[iYPos].floaterTypeID == mHighlightedID) || (renderHighlightsAlways)))
			        {
			        	if (mPieceSelected || ignoreSelectedPieceForHighlights)
					        mPaint.setAlpha(255);
					    else
					    	mPaint.setAlpha(128);
					    canvas.drawBitmap(mBitmapArray[importantSquares[iYPos].highlightImageID], 
			         				importantSquares[iYPos].posX + importantSquares[iYPos].floaterShiftX, 
			         				importantSquares[iYPos].posY + importantSquares[iYPos].floaterShiftY, mPaint);        	
			        }
		        }
	        	
        		if (importantSquares[iYPos].floaterRotation_Fixed!=0)
        		{
        			canvas.restore();
        		}
	        }    		
    	}
     	
     	// Animated or forced-last floaters, then overlays
     	
     	for(iYPos = 0; iYPos < importantSquares.length; iYPos++)
    	{
    		// Animated and forced-last floaters are drawn in this later pass, so they appear above
    		// all idle floaters.
    		if ((importantSquares[iYPos].floaterImageID >= 0) && (importantSquares[iYPos].beingAnimated || importantSquares[iYPos].forceRenderLast)) 
    		{
        		// save and restore are only called when a transform is applied. The same condition
        		// must guard the restore below.
        		if ((importantSquares[iYPos].floaterRotation!=0.0f) || (importantSquares[iYPos].scaleX != 1) || (importantSquares[iYPos].scaleY != 1))
        		{
        			canvas.save();
        			if (importantSquares[iYPos].floaterRotation!=0.0f)
        			{
	        			canvas.rotate(importantSquares[iYPos].floaterRotation,
		    					importantSquares[iYPos].posX + importantSquares[iYPos].floaterShiftX + (importantSquares[iYPos].sizeX/2), 
		    					importantSquares[iYPos].posY + importantSquares[iYPos].floaterShiftY + (importantSquares[iYPos].sizeY/2)
		    					);
        			}
        			if ((importantSquares[iYPos].scaleX != 1) || (importantSquares[iYPos].scaleY != 1))
        			{
	        			canvas.scale(importantSquares[iYPos].scaleX, importantSquares[iYPos].scaleY,
		    					importantSquares[iYPos].posX + importantSquares[iYPos].floaterShiftX + (importantSquares[iYPos].sizeX/2), 
		    					importantSquares[iYPos].posY + importantSquares[iYPos].floaterShiftY + (importantSquares[iYPos].sizeY/2)
		    					);
        			}
        		}
        		
	        	if (renderHighlightsOnAnim && (renderHighlightsLast==false))
		        {
			        if ((importantSquares[iYPos].highlightImageID>=0) && 
			        		((importantSquares[iYPos].floaterTypeID == mHighlightedID) || (renderHighlightsAlways)))
			        {
					    if (mPieceSelected || ignoreSelectedPieceForHighlights)
					        mPaint.setAlpha(255);
					    else
					        mPaint.setAlpha(128);
						    
			        	canvas.drawBitmap(mBitmapArray[importantSquares[iYPos].highlightImageID], 
			         				importantSquares[iYPos].posX + importantSquares[iYPos].floaterShiftX, 
			         				importantSquares[iYPos].posY + importantSquares[iYPos].floaterShiftY, mPaint);
			        }
		        }
	        	
    			mPaint.setAlpha(importantSquares[iYPos].floaterAlpha);
		        canvas.drawBitmap(mBitmapArray[importantSquares[iYPos].floaterImageID], 
    					importantSquares[iYPos].posX + importantSquares[iYPos].floaterShiftX, 
    					importantSquares[iYPos].posY + importantSquares[iYPos].floaterShiftY, mPaint);	        		
		        if (importantSquares[iYPos].extraImageID >= 0)
		        {
		        	try
		        	{
		       	        mPaint.setAlpha(importantSquares[iYPos].extraAlpha);
		 		        canvas.drawBitmap(mBitmapArray[importantSquares[iYPos].extraImageID], 
		 		        		importantSquares[iYPos].posX + importantSquares[iYPos].floaterShiftX + importantSquares[iYPos].extraShiftX,
		 		        		importantSquares[iYPos].posY + importantSquares[iYPos].floaterShiftY + importantSquares[iYPos].extraShiftY,
		 		        		mPaint);
		        	}
		        	catch (Throwable t)
		        	{
		        		int u;
		        		u = importantSquares[iYPos].extraImageID;
		        	}		 	
		        	mPaint.setAlpha(255);
		        }
	        	
	        	if (renderHighlightsOnAnim && renderHighlightsLast)
		        {
			        if ((importantSquares[iYPos].highlightImageID>=0) && 
			        		((importantSquares[iYPos].floaterTypeID == mHighlightedID) || (renderHighlightsAlways)))
			        {
					    if (mPieceSelected || ignoreSelectedPieceForHighlights)
					        mPaint.setAlpha(255);
					    else
					        mPaint.setAlpha(128);
						    
			        	canvas.drawBitmap(mBitmapArray[importantSquares[iYPos].highlightImageID], 
			         				importantSquares[iYPos].posX + importantSquares[iYPos].floaterShiftX, 
			         				importantSquares[iYPos].posY + importantSquares[iYPos].floaterShiftY, mPaint);
			        }
		        }
	        	
        		if ((importantSquares[iYPos].floaterRotation!=0.0f) || (importantSquares[iYPos].scaleX != 1) || (importantSquares[iYPos].scaleY != 1))
        		{
        			canvas.restore();
        		} 
        		
    			
    		}
    		
    		if ((importantSquares[iYPos].overlayImageID >= 0) && (importantSquares[iYPos].needsRendering))
	        {
				mPaint.setAlpha(importantSquares[iYPos].overlayAlpha);
		        canvas.drawBitmap(mBitmapArray[importantSquares[iYPos].overlayImageID], 
        					importantSquares[iYPos].posX, 
        					importantSquares[iYPos].posY, mPaint);	        		
	        }
    		
    		// ======= END of grid square update, now clear the flag to indicate redraw done =======
    		importantSquares[iYPos].needsRendering = false;
    	}
    	
        if (mBitmapForeground!=null)
        {
        	mPaint.setAlpha(255);
	        if (mRotate90Degrees == true)
	        {
	        	canvas.drawBitmap (mBitmapForeground, 
	        			gridDefinition[gridDefinition.length-1][gridDefinition[0].length-1].posX, gridDefinition[gridDefinition.length-1][gridDefinition[0].length-1].posY, mPaint
	        			);
	        }
	        else
	        {
	        	canvas.drawBitmap (mBitmapForeground, 
	        			gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint
	        			);
	        }
        }
    }
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    	//Store focus for use with drawing
        this.mHasFocus = gainFocus;
        invalidate();

    }
    
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Layout is ignored until the subclass sets mViewInitialised. Otherwise gridDefinition may
        // not exist yet.
        if (mViewInitialised == false)
        	return;
        
        mControlWidth = w;
        mControlHeight = h;
        
        // Reset on every size change. onSizeChangedSpecific may set it again before the grid is
        // laid out.
        mRotate90Degrees = false;
        
		setFocusable(true);
        onSizeChangedSpecific(w, h);
		// Must run before refreshBoardState, because it clears all bitmaps and rebuilds
		// importantSquares that the refresh fills.
		refreshGridPositions(w, h);	//Establish the dimensions for each game cell in the current view
		
		refreshBoardState(false);			//Refresh the board state based on the data contained in the model
    }
    
    public abstract void onSizeChangedSpecific(int w, int h);

    @Override
    public boolean onTouchEvent(MotionEvent event)  {
    	// Touches are dropped during game over and animations. mTouchBooleanOnConsume decides
    	// whether they still count as consumed.
    	if (this.isGameOver() && inputNotAllowInEndGame())
    		return mTouchBooleanOnConsume;

    	int action = event.getAction();
        mCurrentPointerTime = event.getEventTime();
        mCurrentPointerPressure = event.getPressure();
    	
    	if (viewAccessMode!=MODE_GAMEPLAY)
    		return mTouchBooleanOnConsume;
    	
    	// On API 5 and above, the multi-touch wrapper is used so a drag follows only the first
    	// pointer.
    	if (Integer.parseInt(Build.VERSION.SDK) >= 5)    	
    	{
    		//Use the pointer API wrapper to extract pointers and their motion events on API 5 and above
            int pointerAction = PointerAPIWrapper.getActionType(event);
            mCurrentPointerX = (short)event.getX();
            mCurrentPointerY = (short)event.getY();
            float clickedX, clickedY;
            
            // The secondary pointer going up is treated as a plain up, so the drag is finished.
            if ((PointerAPIWrapper.isACTION_POINTER_UP_event(event)))
            {
            	//treat a secondary pointer going up as ACTION_UP
            	pointerAction = MotionEvent.ACTION_UP;
            }
            
            switch (pointerAction) {
		        case MotionEvent.ACTION_DOWN: {
		        	mPointerDownTime = mCurrentPointerTime;
                	mActivePointerId = PointerAPIWrapper.getPointerId(event, 0);
		        	//Cleanup anything that was being dragged or animated

                	clearAllDraggingAndAnimation();
    				
		    		// Down clears any running animation first, so a new press cuts a non-passive
		    		// animation short.
		    		if (selectPieceFromPointer((short)event.getX(), (short)event.getY()) == false)
		    		{
		        		return mTouchBooleanOnConsume;
		    		}

    				// These cases keep the selection. Otherwise the code breaks out and the
    				// selection is dropped after the switch.
    				if ((mDraggingAllowed == false) || (gameSpecificIsLegalDragTarget(mHighlightedID) == true)
    					|| (mKeepSelectionAfterPointerPress == true))
    				{
    					return true;
    				}
    				
	    			
		        	break;
		        }
		        case MotionEvent.ACTION_MOVE: {
		        	//Drag currently selected piece, following the pointer that went down first
		        	if (mActivePointerId != INVALID_POINTER_ID)
		        	{
						if (mPieceSelected && (mHighlightedID >= 0) && (mDraggingAllowed == true))
						{
							int pointerIndex = PointerAPIWrapper.findPointerIndex(event, mActivePointerId);
							clickedX = PointerAPIWrapper.getXFromIndex(event, pointerIndex);
							clickedY = PointerAPIWrapper.getYFromIndex(event, pointerIndex);
							mCurrentPointerX = (short)clickedX;
							mCurrentPointerY = (short)clickedY;
							gameSpecificDragFunction(mCurrentPointerX, mCurrentPointerY);
						}
						invalidate();
		        	}
		        	return true;
		        }
		        case MotionEvent.ACTION_CANCEL:
		        case MotionEvent.ACTION_UP:
		        {
		        	mPointerUpTime = mCurrentPointerTime;
                	mActivePointerId = INVALID_POINTER_ID;

					if (mPieceSelected && (mHighlightedID >= 0) && (mDraggingAllowed == true))
					{
						gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
					}
					return true;
		        }
		        default:
		        	return true;
            }		        
    	}
    	else
    	{
            mCurrentPointerX = (short)event.getX();
            mCurrentPointerY = (short)event.getY();
    	
	    	switch (action)
	    	{
		        case MotionEvent.ACTION_DOWN:
		        {
		        	mPointerDownTime = mCurrentPointerTime;
		        	//Cleanup anything that was being dragged or animated

	    			clearAllDraggingAndAnimation();
		        	
		    		if (selectPieceFromPointer((short)event.getX(), (short)event.getY()) == false)
		    		{
		        		return mTouchBooleanOnConsume;
		    		}
	    			
		    		if ((mDraggingAllowed == false) || (gameSpecificIsLegalDragTarget(mHighlightedID) == true)
		    			|| (mKeepSelectionAfterPointerPress == true))
		    		{
		    			return true;
		    		}
		    		
			
		        	break;
		        }
		        case MotionEvent.ACTION_MOVE:
		        {
		        	//Drag currently selected piece
					if (mPieceSelected && (mHighlightedID >= 0) && (mDraggingAllowed == true))
					{
						gameSpecificDragFunction((short)event.getX(), (short)event.getY());
					}
					
		        	return true;
		        }
		        case MotionEvent.ACTION_CANCEL:
		        case MotionEvent.ACTION_UP:
		        {
		        	mPointerUpTime = mCurrentPointerTime;
		        	
					if (mPieceSelected && (mHighlightedID >= 0) && (mDraggingAllowed==true))
					{
						gameSpecificFinishDrag((short)event.getX(), (short)event.getY());
					}
					return true;
		        }
		        default:
		        	return true;
	    	}
    	}
    	
        //piece pressed but not draggable: drop the selection again
        clearAllDraggingAndAnimation();      
        mHighlightedID = -1;
        mPieceSelected = false;
        return true;
    }
    
	public abstract void postAnimationRefreshBoardState(boolean calledByNetwork);
    public void postRefreshGridPositionsSpecific(int w, int h) {
    }
	
    public abstract void refreshBoardState(boolean calledByNetwork);   // need to implement in local game class to update bitmaps for grid squares

    /**
     * Cell sizes use one pixels-per-unit scale for both axes, the smaller of width/total-X-units
     * and height/total-Y-units. For example, 480×800 with 8×8 units gives 60 px per unit. Only row
     * 0's estateX and column 0's estateY are summed.
     */
    public void refreshGridPositions(int w, int h) {    
    	float hScale;
    	float vScale;
    	float selectedScale;
    	
    	if (w<=0)
    		return;
    	
    	if (h<=0)
    		return;
    	
    	int width = w;  				//Width and height to be used for calculating grid square sizes
    	int height = h;
    	
    	if (mRotate90Degrees == true)
    	{
    		width = h;
    		height = w;
    	}
    	
    	//Delete all bitmaps as grid pixel size will have changed
    	clearAllBitmaps();
    	
    	int iTotalHorizEState = 0;
    	int iTotalVertEState = 0;
    	int iXPos;
    	int iYPos;
    	int cellWidth;
    	int cellHeight;
    	int iWidth;
    	int iHeight;
    	
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++)
            iTotalVertEState = iTotalVertEState + gridDefinition[iYPos][0].estateY;
            
        for(iXPos = 0; iXPos< gridDefinition[0].length; iXPos++)
            iTotalHorizEState = iTotalHorizEState + gridDefinition[0][iXPos].estateX;

        hScale = (float)(width) / iTotalHorizEState;
        vScale = (float)(height) / iTotalVertEState;

        selectedScale = vScale;
        if (hScale < vScale) selectedScale = hScale;
        
        //same pixels per unit for both vert and horiz
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++)
        {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) 
        	{
	            cellWidth = (int)(gridDefinition[iYPos][iXPos].estateX * selectedScale);
	            cellHeight = (int)(gridDefinition[iYPos][iXPos].estateY * selectedScale);
	            gridDefinition[iYPos][iXPos].sizeX = (short)cellWidth;
	            gridDefinition[iYPos][iXPos].sizeY = (short)cellHeight;
	            gridDefinition[iYPos][iXPos].extraSizeX = (short)cellWidth;
	            gridDefinition[iYPos][iXPos].extraSizeY = (short)cellHeight;
	            gridDefinition[iYPos][iXPos].customSizeX = gridDefinition[iYPos][iXPos].sizeX;
	            gridDefinition[iYPos][iXPos].customSizeY = gridDefinition[iYPos][iXPos].sizeY;
        	}
        }
        
        //Now lets work out the start position of the grid - we will center the board on screen
        mGridWidth = 0;
        mGridHeight = 0;
  
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++)
        {
        	iHeight = gridDefinition[iYPos][0].sizeY;
        	mGridHeight += iHeight;
        }

        for(iXPos = 0; iXPos < gridDefinition[0].length; iXPos++)
        {
        	iWidth = gridDefinition[0][iXPos].sizeX;
        	mGridWidth += iWidth;
        }

        // This offset centres the board. For example, width 480 and grid 400 give 40.
        iWidth = width/2 - (mGridWidth/2);
        iHeight = height/2 - (mGridHeight/2);
        
        //Next lets place each grid cell in the correct place

        
        if (mRotate90Degrees == true)
        {
        	// The rotated layout turns rows into columns. Row 0 ends up at the right edge and
        	// columns go from the bottom up.
        	short startY = (short)iHeight;
	        
	        short tempX = 0;
	        
	        for (int i=0;i<gridDefinition.length;i++) {
	        	tempX = 0;
		        for (int j=0;j<gridDefinition[i].length;j++) 
		        {
		        	gridDefinition[i][j].posX = (short)(height - startY - gridDefinition[i][j].sizeY);
		        	gridDefinition[i][j].posY = (short)(width - tempX - iWidth - gridDefinition[i][j].sizeX);
		            tempX = (short)(tempX + gridDefinition[i][j].sizeX);
	            }
		        
		        startY = (short)(startY + gridDefinition[i][0].sizeY);
        	}
        	
        }
        else
        {
	        //row 1
	        short tempX = (short) iWidth;
	        short tempY = (short) iHeight;
	        
	        for (int i=0;i<gridDefinition.length;i++) {
	        	tempX = (short) iWidth;
		        for (int j=0;j<gridDefinition[i].length;j++) 
		        {
		        	gridDefinition[i][j].posX = tempX;
		            gridDefinition[i][j].posY = tempY;
		            tempX = (short)(tempX + gridDefinition[i][j].sizeX);
	            }
		        tempY = (short)(tempY + gridDefinition[i][0].sizeY);
        	}

        }
        
        // The subclass hook runs before importantSquares is rebuilt, so it can change ids that
        // decide which cells are included.
        postRefreshGridPositionsSpecific(width, height);
        
        //Collect the squares that have an id into the important square array,
        //which is what gets drawn on each refresh.
        
    	int importantSquareCount = 0;
    	
        // Only cells with id != -1 are drawn, hit-tested for animation, or moved. The array is
        // rebuilt from scratch on each layout.
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) {
	        	//check squares with id position in this grid definition
        		if (gridDefinition[iYPos][iXPos].id != -1)
        		{
        			importantSquareCount++;
        		}
    		}
    	}
        
    	//Define the important square array
    	
    	importantSquares = new GridSquareBase[importantSquareCount];
    	
    	int importantSquareCounter = 0;
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) {
	        	//every grid square with an ID is important
        		if (gridDefinition[iYPos][iXPos].id != -1)
        		{
        			importantSquares[importantSquareCounter] = gridDefinition[iYPos][iXPos];
        			importantSquareCounter++;
        		}
    		}
    	}
    	
    }
	
    /**
     * Only floater-bearing cells can be selected. Any earlier selection is always cleared, even on
     * a miss.
     */
    public boolean selectPieceFromPointer(short pointerX, short pointerY) {
    	//Select a square from the board based on the touch pointer position
    	if (isGameOver())
    		return false;
    	
		mHighlightedID = -1;	
		mPieceSelected = false;//clears drag flag.
		
		GridSquareBase tempHighlight = getSquareFromPointer(pointerX, pointerY);
    	if ((tempHighlight!=null) && (tempHighlight.floaterTypeID!=GridSquareBase.SQUARE_NO_IMAGE))  // Selecting a floater piece
    	{
    		if (mFloaterTypeBasedMovement)
    		{
    			mHighlightedID = tempHighlight.floaterTypeID;
    			setBeingAnimated_FloatType(mHighlightedID);
    		}
    		else
    		{
    			mHighlightedID = tempHighlight.id;
    			setBeingAnimated_SquareID(mHighlightedID);
    		}
    		
    		m_movesMadeThisDrag = 0;
    		mPieceSelected = true;
    		mDragStartX = pointerX;
    		mDragStartY = pointerY;
    		// Resets the drag shift of the newly animated pieces, so the drag starts from their
    		// own cells.
    		setDragShift(0, 0, 0, false);
    		return true;
    	}
    	
    	return false;
    }
	
    /**
     * Clears the flag on every other cell, so this replaces the current animated set.
     */
    public void setBeingAnimated_FloatType(short ID) {
    	//Set animation flags for all cells containing a piece of the same floater type
    	//i.e. same appearance
    	int iXPos;
    	int iYPos;
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) {
        		gridDefinition[iYPos][iXPos].beingAnimated = false;
        		if (gridDefinition[iYPos][iXPos].floaterTypeID == ID) {
    				gridDefinition[iYPos][iXPos].beingAnimated = true;
    			}
        	}
        }
    	   	
    }
    
    public void setBeingAnimated_FromTo(int iIDFrom, int iIDTo) {
    	//Set animation flags for a cell moving to another cell
    	GridSquareBase fromSquare = getSquare(iIDFrom);	
    	GridSquareBase toSquare = getSquare(iIDTo);
    	if ((fromSquare!=null) && (toSquare!=null))
    	{
			fromSquare.beingAnimated = true;
			fromSquare.animStartX = fromSquare.posX;
			fromSquare.animStartY = fromSquare.posY;
			fromSquare.animShiftX = (short)(toSquare.posX - fromSquare.animStartX);
			fromSquare.animShiftY = (short)(toSquare.posY - fromSquare.animStartY);    		    		
    	} 	   	
    }

    public void setBeingAnimated_FromToXY(int iIDFrom, int iXTo, int iYTo) {
    	//Set animation flags for a single cell moving to a HARD-CODED position
    	GridSquareBase fromSquare = getSquare(iIDFrom);	
    	if (fromSquare!=null)
    	{
			fromSquare.beingAnimated = true;
			fromSquare.animStartX = fromSquare.posX;
			fromSquare.animStartY = fromSquare.posY;
			fromSquare.animShiftX = (short)(iXTo - fromSquare.animStartX);
			fromSquare.animShiftY = (short)(iYTo - fromSquare.animStartY);    		    		
    	}   	   	
    }

    /**
     * Moves the square's own position to the given point. posX and posY stay there until the next
     * layout.
     */
    public void setBeingAnimated_FromToXY_Reverse(int iIDFrom, int iXTo, int iYTo) {
    	//Set animation flags for a single cell moving from a HARD-CODED position back to its own
    	GridSquareBase fromSquare = getSquare(iIDFrom);	
    	if (fromSquare!=null)
    	{
			fromSquare.beingAnimated = true;
			fromSquare.animStartX = (short)(iXTo);
			fromSquare.animStartY = (short)(iYTo);
			fromSquare.animShiftX = (short)((fromSquare.posX - fromSquare.animStartX));
			fromSquare.animShiftY = (short)((fromSquare.posY - fromSquare.animStartY));
			
			//move the square to the given position
			fromSquare.posX = (short)iXTo;
			fromSquare.posY = (short)iYTo;
    	}   	   	
    }

    /**
     * animStart becomes the offset of the from-cell relative to the to-cell. The shift is its
     * negative, so MULTI_SHIFT brings the piece back to a shift of 0.
     */
    public void setBeingAnimated_FromTo_Reverse(int iIDFrom, int iIDTo) {
    	//Set animation flags so that the 'to' cell animates from the 'from' cell's position back to its own
    	GridSquareBase fromSquare = getSquare(iIDFrom);	
    	GridSquareBase toSquare = getSquare(iIDTo);
    	if ((fromSquare!=null) && (toSquare!=null))
    	{
			toSquare.beingAnimated = true;
			toSquare.animStartX = (short)((fromSquare.posX - toSquare.posX));
			toSquare.animStartY = (short)((fromSquare.posY - toSquare.posY));
			toSquare.animShiftX = (short)(-toSquare.animStartX);
			toSquare.animShiftY = (short)(-toSquare.animStartY);    
    	}   	   	
    }
    
    public void setBeingAnimated_FromXYToXY(int iID, int iXFrom, int iYFrom, int iXTo, int iYTo) {
    	//Set animation flags for a single cell with hard-coded start and finish positions
    	GridSquareBase square = getSquare(iID);
    	if (square!=null)
    	{
			square.beingAnimated = true;
			square.animStartX = (short)(iXFrom);
			square.animStartY = (short)(iYFrom);
			square.animShiftX = (short)(iXTo - square.animStartX);
			square.animShiftY = (short)(iYTo - square.animStartY);    		    		
    	}   	
    }
    
    public void setBeingAnimated_SquareID(int iID) {
    	//Set the animation flag for the square with this id
    	GridSquareBase fromSquare = getSquare(iID);	
    	if (fromSquare!=null)
    	{    		
			fromSquare.beingAnimated = true;
    	}
    	
    }

    /**
     * Applies one shift and rotation to every animated square. It invalidates a single rectangle
     * covering old and new areas, with 9999 and 0 as the empty-box starting values.
     */
    public void setDragShift(int iFloaterShiftX, int iFloaterShiftY, float rotationDegrees, boolean factorInGroupSize) {
    	
        //One invalidate covering the old and new areas of all moved pieces
        int tempXTL = 9999;
        int tempYTL = 9999;
        int tempXBR = 0;
        int tempYBR = 0;
        int tempPosX;
        int tempPosY;
        int tempSizeX;
        int tempSizeY;
        
        GridSquareBase square;
    	
        //Move all pieces which are being animated
        for (int iPos=0; iPos<importantSquares.length; ++iPos)
        {
        	square = importantSquares[iPos];
			if (square.beingAnimated == true)
			{

				tempPosX = square.posX;
				tempPosY = square.posY;
				tempSizeX = square.sizeX;
				tempSizeY = square.sizeY;
				
				if (factorInGroupSize == true)
				{
					//count largest dimension
					if (tempSizeX > tempSizeY)
						tempSizeY = tempSizeX;
					else
						tempSizeX = tempSizeY;

					//enlarge the area by 10/7 around the square's centre
					tempSizeX = tempSizeX * 10 / 7;
					tempSizeY = tempSizeX;
					
					int morePixelsInX = tempSizeX - square.sizeX;
					int morePixelsInY = tempSizeX - square.sizeY;
					
					tempPosX = square.posX - (morePixelsInX/2);
					tempPosY = square.posY - (morePixelsInY/2);
					
				}
				
				if ((tempPosX + square.floaterShiftX) < tempXTL)
					tempXTL = tempPosX + square.floaterShiftX; 
				if ((tempPosY + square.floaterShiftY) < tempYTL)
					tempYTL = tempPosY + square.floaterShiftY;
				if ((tempPosX + square.floaterShiftX + tempSizeX) > tempXBR)
					tempXBR = tempPosX + square.floaterShiftX + tempSizeX;
				if ((tempPosY + square.floaterShiftY + tempSizeY) > tempYBR)
					tempYBR = tempPosY + square.floaterShiftY + tempSizeY;
				
				square.floaterShiftX = (short)iFloaterShiftX;
				square.floaterShiftY = (short)iFloaterShiftY;
				square.floaterRotation = rotationDegrees;
				
        		if ((tempPosX + square.floaterShiftX) < tempXTL)
        			tempXTL = tempPosX + square.floaterShiftX; 
        		if ((tempPosY + square.floaterShiftY) < tempYTL)
        			tempYTL = tempPosY + square.floaterShiftY;
        		if ((tempPosX + square.floaterShiftX + tempSizeX) > tempXBR)
        			tempXBR = tempPosX + square.floaterShiftX + tempSizeX;
        		if ((tempPosY + square.floaterShiftY + tempSizeY) > tempYBR)
        			tempYBR = tempPosY + square.floaterShiftY + tempSizeY;
			}		
		}
        
        invalidate(tempXTL,tempYTL,tempXBR,tempYBR);
       
    }

    /**
     * Unlike setDragShift, this always resets rotation to 0. With force false, a zero shift is
     * skipped.
     */
    public void setDragShift_Single(GridSquareBase square, int iFloaterShiftX, 
    		int iFloaterShiftY, boolean force) {    	
        //Invalidate the area covering the old and new position of the piece
		if ((square.beingAnimated == true) && ((iFloaterShiftX!=0) || (iFloaterShiftY!=0) || (force)))
		{
	        int tempXTL = 9999;
	        int tempYTL = 9999;
	        int tempXBR = 0;
	        int tempYBR = 0;
	        	        
			if ((square.posX + square.floaterShiftX)  < tempXTL)
				tempXTL = square.posX + square.floaterShiftX; 
			if ((square.posY + square.floaterShiftY) < tempYTL)
				tempYTL = square.posY + square.floaterShiftY;
			if ((square.posX + square.floaterShiftX + square.sizeX) > tempXBR)
				tempXBR = square.posX + square.floaterShiftX + square.sizeX;
			if ((square.posY + square.floaterShiftY + square.sizeY) > tempYBR)
				tempYBR = square.posY + square.floaterShiftY + square.sizeY;
			
			square.floaterShiftX = (short)iFloaterShiftX;
			square.floaterShiftY = (short)iFloaterShiftY;
			square.floaterRotation = 0;
			
    		if ((square.posX + square.floaterShiftX)  < tempXTL)
    			tempXTL = square.posX + square.floaterShiftX; 
    		if ((square.posY + square.floaterShiftY) < tempYTL)
    			tempYTL = square.posY + square.floaterShiftY;
    		if ((square.posX + square.floaterShiftX + square.sizeX) > tempXBR)
    			tempXBR = square.posX + square.floaterShiftX + square.sizeX;
    		if ((square.posY + square.floaterShiftY + square.sizeY) > tempYBR)
    			tempYBR = square.posY + square.floaterShiftY + square.sizeY;
						
	        invalidate(tempXTL,tempYTL,tempXBR,tempYBR);
		}
    }

    /**
     * The unit depends on the animation type: frames for FRAME and DROP, and hundredths of the
     * duration for MULTI_OFFSET.
     */
    public void setFrameAnimOffset_SquareID(int iID, int iFrameAnimOffset) {
    	//Per-square offset used to stagger the frame, drop and offset-move animations
    	GridSquareBase square = getSquare(iID);
    	if (square!=null)
    	{
    		square.frameAnimOffset = (short)iFrameAnimOffset;
    	}
    }

    public void setGridBackImages(short[][] Graphics) {
        int iXPos;
        int iYPos = 0;
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) {
        		gridDefinition[iYPos][iXPos].baseImageID = Graphics[iYPos][iXPos];
	        }
        }
        
    }

    public void setGridEstateX(short[][] estateX) {
        int iYPos = 0;
        int iXPos = 0;

        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++)
        	   gridDefinition[iYPos][iXPos].estateX = estateX[iYPos][iXPos];
        }
    }

    public void setGridEstateY(short[][] estateY) {
        int iYPos = 0;
        int iXPos = 0;

        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++)
        	    gridDefinition[iYPos][iXPos].estateY = estateY[iYPos][iXPos];
        }
    }

    public void setGridFloatImages(short[][] Graphics) {
    	int iXPos;
    	int iYPos = 0;
        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) {
       	    	gridDefinition[iYPos][iXPos].floaterImageID = Graphics[iYPos][iXPos];
	        }
        }
        
    }

    public void setGridIDs(short[][] ID) {
        int iYPos = 0;
        int iXPos = 0;

        for(iYPos = 0; iYPos < gridDefinition.length; iYPos++) {
        	for(iXPos = 0; iXPos< gridDefinition[iYPos].length ; iXPos++) {
        		gridDefinition[iYPos][iXPos].id = ID[iYPos][iXPos];
	        }
    	}        
    }

    public void setViewAccessMode(int accessMode) {
    	//Allow limited access to board - mostly just to animation and updating but not
    	//responding to user input
    	viewAccessMode = accessMode;
    }
    
    /**
     * Applies one shared shift to every square already flagged beingAnimated. The duration is
     * frames × frame time, for example 15 × 20 ms = 300 ms.
     */
    public void setupAnimation(int frameFrom_iXValue, int frameFrom_iYValue, 
    		int frameTo_iXValue, int frameTo_iYValue,
    		float frameRotateFrom, float frameRotateTo,
    		int iFrameCount, int iFrameTime) {
    	//Animate any items which actually have their status set to 'beingAnimated'
    	//Move from one position shift to a new position shift.
    	//Movement is slow to begin with, fast then slow again.
    	
    	viewAccessMode = MODE_ANIMATING;
    	m_animationPassive = false;
    	m_animationType = ANIMATION_MOVE;
		m_animationFrameTime = iFrameTime;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = frameFrom_iXValue;
		m_animateMoveStartShiftY = frameFrom_iYValue;
		m_animateMoveEndShiftX = frameTo_iXValue;
		m_animateMoveEndShiftY = frameTo_iYValue;
		m_animateRotateStart = frameRotateFrom;
		m_animateRotateEnd = frameRotateTo;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
    	m_animateTimeDuration = iFrameCount * iFrameTime;
        if (mRedrawHandler!=null)
        	mRedrawHandler.sleep(m_animationFrameTime);
    	return;
    }
    
    /**
     * Starts with an immediate animationUpdate instead of a delayed first tick. The final alpha
     * stays on the square after the animation.
     */
    public void setupAnimation_Alpha(int squareAlphaFrom, int squareAlphaTo, int frameAlphaType,
    		int frameCount, int frameRepeat, int frameTime, boolean isPassive) {
    	//Fade in piece/s or fade out piece/s from one alpha to another. Note that once
    	//you have set the square's alpha, the alpha does not get reset and
    	//is preserved for redraw.
    	
    	m_animationPassive = isPassive;
    	if (m_animationPassive)  
    		viewAccessMode = MODE_GAMEPLAY;
    	else
    		viewAccessMode = MODE_ANIMATING;
    	
    	m_animationType = ANIMATION_ALPHA;
    	m_animateFrameType = frameAlphaType;
    	m_animationFrameTime = frameTime;
    	m_animateFrameRepeats = frameRepeat;
    	m_animationDirection = 1;
    	m_animateDone = false;
    	m_animateTimeStart = SystemClock.uptimeMillis();
    	m_animateTimeDuration = frameCount * frameTime;
    	m_animateAlphaStart = squareAlphaFrom;
    	m_animateAlphaEnd = squareAlphaTo;
    	
        animationUpdate();   //Setup timer for the next update
    	
    }

    /**
     * Returns without starting when either id is unknown, but the from-square is already flagged
     * as animated.
     */
    public void setupAnimation_Auto(int m_IDFrom, int m_iDTo,
    		float frameRotateFrom, float frameRotateTo,
    		int frameCount, int frameTime) {
    	//Move a piece from its own square to the square of another id.
    	//Movement is slow to begin with, fast then slow again.

    	setBeingAnimated_SquareID(m_IDFrom); //mark the moving piece as being animated
    	
    	GridSquareBase square = getSquare(m_IDFrom);
    	GridSquareBase square2 = getSquare(m_iDTo);
    	if ((square == null) || (square2 == null))
    		return;
    	
    	
    	viewAccessMode = MODE_ANIMATING;
    	m_animationPassive = false;
    	m_animationType = ANIMATION_MOVE;
		m_animationFrameTime = frameTime;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = 0;
		m_animateMoveStartShiftY = 0;
		m_animateMoveEndShiftX = square2.posX - square.posX;
		m_animateMoveEndShiftY = square2.posY - square.posY;
		m_animateRotateStart = frameRotateFrom;
		m_animateRotateEnd = frameRotateTo;
		// Sets the starting rotation at once, so the first frame does not flash the unrotated
		// piece.
		square.floaterRotation = m_animateRotateStart;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
    	m_animateTimeDuration = frameCount * frameTime;
        if (mRedrawHandler!=null)
        	mRedrawHandler.sleep(m_animationFrameTime);
    	return;
    }
    
    public void setupAnimation_Drop(int frameFrom_iXValue, int frameFrom_iYValue, 
    		int frameTo_iXValue, int frameTo_iYValue,
    		float dropSpeedScaler, int iFrameTime) {
    	//Animate any items which actually have their status set to 'beingAnimated'
    	//Move from one position shift to a new position shift
    	//Movement will accelerate by SQUARED value, based
    	//on how far frames have been computed, stopping when
    	//the end is hit.
    	//EACH CELL BEING ANIMATED CAN HAVE A FRAMEANIMOFFSET!
    	//THIS WILL DELAY THE TIME TAKEN BEFORE IT IS APPLIED
    	//AND HENCE THE FALL
    	viewAccessMode = MODE_ANIMATING;
    	m_animationPassive = false;
    	m_animationType = ANIMATION_MOVE_DROP;
		m_animationFrameTime = iFrameTime;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = frameFrom_iXValue;
		m_animateMoveStartShiftY = frameFrom_iYValue;
		m_animateMoveEndShiftX = frameTo_iXValue;
		m_animateMoveEndShiftY = frameTo_iYValue;
		m_animateRotateStart = 0;
		m_animateRotateEnd = 0;
		m_animateMoveDropSpeedScaler = dropSpeedScaler;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		// Acts as an upper bound of 10000 frames. The drop normally ends as soon as all pieces
		// land.
		m_animateTimeDuration = 10000 * iFrameTime;
        if (mRedrawHandler!=null)
        	mRedrawHandler.sleep(m_animationFrameTime);
    	return;
    }

    public void setupAnimation_Drop_Auto(int m_iDFrom, int m_iDTo, 
    		float dropSpeedScaler, int iFrameTime) {
    	//Move a piece from its own square to the square of another id, accelerating down
    	
    	setBeingAnimated_SquareID(m_iDFrom); //mark the moving piece as being animated
    	
    	GridSquareBase square = getSquare(m_iDFrom);
    	GridSquareBase square2 = getSquare(m_iDTo);
    	if ((square == null) || (square2 == null))
    		return;
    	
    	viewAccessMode = MODE_ANIMATING;
    	m_animationPassive = false;
    	m_animationType = ANIMATION_MOVE_DROP;
		m_animationFrameTime = iFrameTime;
		m_animateFrameRepeats = 0;
		m_animateMoveStartShiftX = 0;
		m_animateMoveStartShiftY = 0;
		m_animateMoveEndShiftX = square2.posX - square.posX;
		m_animateMoveEndShiftY = square2.posY - square.posY;
		m_animateRotateStart = 0;
		m_animateRotateEnd = 0;
		m_animateMoveDropSpeedScaler = dropSpeedScaler;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
		m_animateTimeDuration = 10000 * iFrameTime;
        if (mRedrawHandler!=null)
        	mRedrawHandler.sleep(m_animationFrameTime);
    	return;
	
    }
    
    /**
     * frameValues is kept by reference, so changing it later changes the running animation. The
     * duration stretches by frameOffset frames to leave room for delayed pieces.
     */
    public void setupAnimation_Frame(int[] frameValues, int frameOffset, int frameAnimateType, 
    		int frameRepeats, int iFrameTime, boolean isPassive) {
    	//Step the images of any items which have their status set to 'beingAnimated'
    	//through the given list of drawables.
    	//EACH CELL BEING ANIMATED CAN HAVE A OFFSET!
    	//THIS WILL DELAY THE ANIMATION BEING APPLIED
    	
    	m_animationPassive = isPassive;
    	if (m_animationPassive)  
    		viewAccessMode = MODE_GAMEPLAY;
    	else
    		viewAccessMode = MODE_ANIMATING;
    	
    	m_animationType = ANIMATION_FRAME;
    	m_animateFrameType = frameAnimateType;
    	m_animationFrameTime = iFrameTime;
    	m_animateFrameRepeats = frameRepeats;
    	m_animateDone = false;
    	m_animateTimeStart = SystemClock.uptimeMillis();
    	m_animateTimeDuration = (frameValues.length-1+frameOffset) * iFrameTime;
    	m_animateFrameDrawableIDs = frameValues;
    	
        animationUpdate();   //Setup timer for the next update
    	return;
    }
    
    public void setupAnimation_Multi(int frameCount, int iFrameTime) {
    	//Animate any items which actually have their status set to 'beingAnimated'
    	//from their own position by their animShift values
    	//Movement is slow to begin with, fast then slow again.
    	viewAccessMode = MODE_ANIMATING;
    	m_animationPassive = false;
    	m_animationType = ANIMATION_MOVE_MULTI;
		m_animationFrameTime = iFrameTime;
		m_animateFrameRepeats = 0;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
    	m_animateTimeDuration = frameCount * iFrameTime;
        if (mRedrawHandler!=null)
        	mRedrawHandler.sleep(m_animationFrameTime);
    	return;
    }

    public void setupAnimation_Multi_Offset(int frameCount, int iFrameTime) {
    	//Animate any items which actually have their status set to 'beingAnimated'
    	//from their own position by their animShift values
    	//Movement is slow to begin with, fast then slow again.
    	//Pieces have their own value for offset.
    	viewAccessMode = MODE_ANIMATING;
    	m_animationPassive = false;
    	m_animationType = ANIMATION_MOVE_MULTI_OFFSET;
		m_animationFrameTime = iFrameTime;
		m_animateFrameRepeats = 0;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
    	m_animateTimeDuration = frameCount * iFrameTime;
        if (mRedrawHandler!=null)
        	mRedrawHandler.sleep(m_animationFrameTime);
    	return;
    }

    
    public void setupAnimation_Multi_Shift(int frameCount, int iFrameTime) {
    	//Animate any items which actually have their status set to 'beingAnimated'
    	//from their animStart shift to animStart + animShift
    	//Movement is slow to begin with, fast then slow again.
    	viewAccessMode = MODE_ANIMATING;
    	m_animationPassive = false;
    	m_animationType = ANIMATION_MOVE_MULTI_SHIFT;
		m_animationFrameTime = iFrameTime;
		m_animateFrameRepeats = 0;
		m_animateDone = false;
		m_animateTimeStart = SystemClock.uptimeMillis();
    	m_animateTimeDuration = frameCount * iFrameTime;
        if (mRedrawHandler!=null)
        	mRedrawHandler.sleep(m_animationFrameTime);
    	return;
    }
    
    public void setupAnimation_Scale(float scaleXFrom, float scaleYFrom, 
    		float scaleXTo, float scaleYTo,
    		int iFrameCount, int iFrameTime, boolean isPassive) {
    	//Scale up (enlarge) or down (compress) piece/s using scale factor
    	//1.0, 2.0 etc.
    	
    	m_animationPassive = isPassive;
    	if (m_animationPassive)  
    		viewAccessMode = MODE_GAMEPLAY;
    	else
    		viewAccessMode = MODE_ANIMATING;
    	
    	m_animationType = ANIMATION_SCALE;
    	m_animationFrameTime = iFrameTime;
    	m_animateFrameRepeats = 0;
    	m_animationDirection = 1;
    	m_animateDone = false;
    	m_animateTimeStart = SystemClock.uptimeMillis();
    	m_animateTimeDuration = iFrameCount * iFrameTime;
    	m_animateScaleStartX = scaleXFrom;
    	m_animateScaleStartY = scaleYFrom;
    	m_animateScaleEndX = scaleXTo;
    	m_animateScaleEndY = scaleYTo;
    	
        animationUpdate();   //Setup timer for the next update
    	
    }

    
    /**
     * Has no effect unless a piece is highlighted. It returns the new selection state.
     */
    public boolean toggleSelectPiece() { 
    	//Select or Deselect using the keyboard or trackball - called by activity class
    	if (mHighlightedID >= 0)
    		mPieceSelected = !mPieceSelected; 

    	return mPieceSelected;
    }
 
}
