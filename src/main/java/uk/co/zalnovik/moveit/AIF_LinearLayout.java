/*
 * A LinearLayout that animates its children in on its first layout and out when dismissLayout is
 * called, reporting each finish to an activity Handler with one of two message codes. It runs as a
 * small state machine, STARTING to ACTIVE to ENDING to DEAD. The kind of entrance and exit, and
 * the lag between children, come from XML attributes read in the constructor. setActivityHandler
 * should be called before layout. The activity is expected to call animationEndMessageReceived
 * when either message arrives, since that call finishes the state change and re-enables children
 * after an animated entrance.
 */
package uk.co.zalnovik.moveit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.Random;

public class AIF_LinearLayout extends LinearLayout{
	// The idea is to be able to draw an arbitrary linear layout with animated entrance,
	// that is then removable for a leaving animation.
	// good for alerts, messages, dialogs, option menus etc.

	public static final int STATE_STARTING = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_ENDING = 2;
	public static final int STATE_DEAD = 3;

	public static final int ANIMATION_NONE = 0;
	public static final int ANIMATION_FADE = 1;
	public static final int ANIMATION_CASCADE = 2;	
	public static final int ANIMATION_SLIDE = 3;
	public static final int ANIMATION_EXPAND = 4;
	/**
	 * Each run resolves this to FADE, CASCADE, SLIDE or EXPAND through nextInt(4) + 1, which
	 * yields 1 to 4, so the entrance and exit may pick different kinds.
	 */
	public static final int ANIMATION_RANDOM = 20;
	
	/**
	 * Sent as the message's what code. START goes out when the entrance finishes or is skipped,
	 * and END when the exit finishes or is skipped.
	 */
	public final static int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START = 10998;
	public final static int MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END = 10999;

	public Interpolator mInterp_in = null, mInterp_out = null;
	
	/**
	 * Moves from STARTING to ACTIVE either in onLayout when there is no entrance, or in
	 * animationEndMessageReceived. dismissLayout moves it from ACTIVE to ENDING, or straight to
	 * DEAD.
	 */
	private int mCurrentLayoutState = STATE_STARTING;
	
	private Handler mActivityHandler;

	/**
	 * When false, both onLayout and dismissLayout skip animating and report completion at once,
	 * just as if the animation type were none.
	 */
	private boolean mAnimationsActive = true;
	private boolean mEntranceStarted = false;
	
	private int mAnimationStart = ANIMATION_NONE;
	private int mAnimationEnd = ANIMATION_NONE;
	/**
	 * Each child's start offset is this lag times its index, so with 100 ms and four children the
	 * offsets are 0, 100, 200 and 300 ms.
	 */
	private int mAnimationElementLag = 100; // time lag between each element. in ms.
	
	public void setAnimationsActive(boolean val)
	{
		mAnimationsActive = val;
	}
	
	public AIF_LinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mCurrentLayoutState = STATE_STARTING;
		
	    // Attribute indices 0, 1 and 2 are the element lag, end animation and start animation. A
	    // missing start or end string counts as none, and an unrecognised one keeps
	    // ANIMATION_NONE.
	    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AIF_AnimatedLayout);
	    
	    // start animation attribute
	    String txt = a.getString(2);
	    if (txt == null) txt = "none";
	    if (txt.contentEquals("none"))
	    {
	    	mAnimationStart = ANIMATION_NONE;
	    }else
	    if (txt.contentEquals("fade"))
	    {
	    	mAnimationStart = ANIMATION_FADE;
	    }
	    else
	    if (txt.contentEquals("cascade"))
	    {
	    	mAnimationStart = ANIMATION_CASCADE;
	    }
	    else
	    if (txt.contentEquals("slide"))
	    {
	    	mAnimationStart = ANIMATION_SLIDE;
	    }
	    else
	    if (txt.contentEquals("expand"))
	    {
	    	mAnimationStart = ANIMATION_EXPAND;
	    }
	    else
	    if (txt.contentEquals("random"))
	    {
	    	mAnimationStart = ANIMATION_RANDOM;
	    }
	   
	    
	    // end animation attribute
	    txt = a.getString(1);
	    if (txt == null) txt = "none";
	    if (txt.contentEquals("none"))
	    {
	    	mAnimationEnd = ANIMATION_NONE;
	    }else
	    if (txt.contentEquals("fade"))
	    {
	    	mAnimationEnd = ANIMATION_FADE;
	    }
	    else
	    if (txt.contentEquals("cascade"))
	    {
	    	mAnimationEnd = ANIMATION_CASCADE;
	    }
	    else
	    if (txt.contentEquals("slide"))
	    {
	    	mAnimationEnd = ANIMATION_SLIDE;
	    }
	    else
	    if (txt.contentEquals("expand"))
	    {
	    	mAnimationEnd = ANIMATION_EXPAND;
	    }
	    else
	    if (txt.contentEquals("random"))
	    {
	    	mAnimationEnd = ANIMATION_RANDOM;
	    }
	   
	    // element lag attribute
	    txt = a.getString(0);
	    // Surrounding spaces are trimmed, but the text must otherwise be a decimal integer, since
	    // Integer.parseInt throws NumberFormatException on anything else.
	    if (txt != null)
	    	mAnimationElementLag  = Integer.parseInt(txt.trim());
	    // Recycling returns the TypedArray for reuse, so it must not be read after this.
	    a.recycle();
	}

    /**
     * Shared by every animation but attached only to the one expected to finish last, so each
     * entrance or exit sends a single message. It keys off the current state, not the animation: a
     * STARTING layout reports START, an ENDING one reports END, and in any other state nothing is
     * sent.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
       public void onAnimationEnd(Animation animation) {
    	   if (mCurrentLayoutState == STATE_ENDING)
    	   {
	 	 		if (mActivityHandler != null)
	 				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));
    	   }
    	   else 
    		if (mCurrentLayoutState == STATE_STARTING)
    	   {
    		   if (mActivityHandler != null)
    				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));
    	   }
	  }
       public void onAnimationRepeat(Animation animation) {}
       public void onAnimationStart(Animation animation) {}
    };

	@Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    	
    	// onLayout runs many times, so this keeps the entrance from starting more than once. The
    	// state stays STARTING until the end message is handled, so the entrance is also marked
    	// as started.
    	if (mCurrentLayoutState != STATE_STARTING || mEntranceStarted)
    		return;
    		
    	// With no entrance the layout goes straight to ACTIVE, and its children are never
    	// disabled. A later START message then finds it already active, so
    	// animationEndMessageReceived leaves it alone.
    	if (mAnimationStart == ANIMATION_NONE || !mAnimationsActive)
    	{   		
    		if (mActivityHandler != null)
    			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START));
  
    		mCurrentLayoutState = STATE_ACTIVE;
    	}
    	else
    	{
	    	Animation anim = null; // must be set in the for loop.
	    	mEntranceStarted = true;
	    	
	    	int m = mAnimationStart;
	    	if (mAnimationStart == ANIMATION_RANDOM)
	    	{
	    		m = new Random().nextInt(4) + 1;
	    	}
	    	
	    	// With no children nothing is animated and no listener is attached, so no START
	    	// message is sent and the state stays STARTING.
	    	int numEls = getChildCount();
	    	for (int i=0; i < numEls; i++)
	    	{
	    		View e = getChildAt(i);
	    		
	    		short cx = (short)e.getLeft();
	    		short cy = (short)e.getTop();
	    		short cw = (short)e.getWidth();
	    		short ch = (short)e.getHeight();
	    		
	    		// Slide brings the first child down from above, the last up from below, and the
	    		// middle children in from alternate sides: odd indices from the left, even from
	    		// the right. Offsets use the child's own position, so a child with top 50 and
	    		// height 30 starts 80 px higher, with its bottom on the layout's top edge.
	    		if (m == ANIMATION_SLIDE)
	    		{
	    			// fiddily.
	    			if (i == 0)
	    			{
	    				// top element.
	    				anim = new TranslateAnimation(0.0f, 0.0f, -cy - ch, 0.0f);
	    				anim.setDuration(400);
	    			}
	    			else
	    			if (i == numEls-1)
	    			{
	    				anim = new TranslateAnimation(0.0f, 0.0f, cy + ch, 0.0f);
	    				anim.setDuration(800);
	    			}
	    			else
	    			if (i%2 == 1)
	    			{
	    				//left
	    				anim = new TranslateAnimation(-cx - cw, 0.0f, 0.0f, 0.0f);
	    				anim.setDuration(800);
	    			}
	    			else
	    			{
	    				// right
	    				anim = new TranslateAnimation(cx + cw, 0.0f, 0.0f, 0.0f);
	    				anim.setDuration(800);
	    			}
	    			
	    			if (mInterp_in != null)
	    				anim.setInterpolator(mInterp_in);
	    				
	    			anim.setStartOffset(mAnimationElementLag * i);
	    		}
	    		else if (m == ANIMATION_CASCADE)
	    		{
	    			anim = new TranslateAnimation(0.0f, 0.0f, -cy - ch, 0.0f);
	    			anim.setDuration(500);
	    			if (mInterp_in != null)
	    				anim.setInterpolator(mInterp_in);
	    			anim.setStartOffset(mAnimationElementLag * i);
	    		}else if (m == ANIMATION_FADE)
	    		{
	    			anim = new AlphaAnimation(0.0f, 1.0f);
	    			anim.setDuration(500);
	    			anim.setStartOffset(mAnimationElementLag * i);
	    		}else if (m == ANIMATION_EXPAND)
	    		{
	    			// The pivot is the child's centre in its own pixels, found by integer
	    			// division, so the child grows outward from its middle.
	    			anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, cw/2, ch/2);
	    			anim.setDuration(500);
	    			if (mInterp_in != null)
	    				anim.setInterpolator(mInterp_in);
		    		anim.setStartOffset(mAnimationElementLag * i);
	    		}
	    				
	    		if (anim != null)
	    		{
	    			// The last child has the largest start offset, so its animation ends last and
	    			// it carries the listener that reports the entrance finished.
	    			if (i == numEls-1)
	    				anim.setAnimationListener(animationListener);
	    			
	    			// Children stay disabled until animationEndMessageReceived re-enables them
	    			// after the START message, so they cannot be pressed mid-animation.
	    			e.setEnabled(false);
	    			e.startAnimation(anim);
	    		}
	    	}
    	}
    }
	
    public void setInterpolators(Interpolator in, Interpolator out)
    {
    	mInterp_in = in;
    	mInterp_out = out;
    }
	
	/**
	 * Does nothing unless the layout is ACTIVE, so calls made during the entrance or after a
	 * dismissal are ignored.
	 */
	public void dismissLayout()
	{
		// call this to get rid of an animated view.
		if (mCurrentLayoutState != STATE_ACTIVE)
			return;
		
		if (mAnimationEnd == ANIMATION_NONE || !mAnimationsActive)
		{

			if (mActivityHandler != null)
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END));
  
			mCurrentLayoutState = STATE_DEAD;
		}
		else
		{
	    	Animation anim = null; // might not be set in the for loop if it won't work.
	    	
	    	int m = mAnimationEnd;
	    	if (mAnimationEnd == ANIMATION_RANDOM)
	    	{
	    		m = new Random().nextInt(4) + 1;
	    	}
	    	
	    	// Set before any animation starts, so the listener reports END rather than START.
	    	mCurrentLayoutState = STATE_ENDING;
	    	int numEls = getChildCount();
	    	for (int i=0; i < numEls; i++)
	    	{
	    		View e = getChildAt(i);
	    		
	    		short cx = (short)e.getLeft();
	    		short cy = (short)e.getTop();
	    		short cw = (short)e.getWidth();
	    		short ch = (short)e.getHeight();
	    		
	    		int height = getHeight();
	    		
	    		if (m == ANIMATION_SLIDE)
	    		{
	    			// fiddily.
	    			if (i == 0)
	    			{
	    				// top element.
	    				anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -cy - ch);
	    				anim.setDuration(400);
	    			}
	    			else
	    			if (i == numEls-1)
	    			{
	    				anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, cy + ch);
	    				anim.setDuration(800);
	    			}
	    			else
	    			if (i%2 == 1)
	    			{
	    				//left
	    				anim = new TranslateAnimation(0.0f, -cx - cw, 0.0f, 0.0f);
	    				anim.setDuration(800);
	    			}
	    			else
	    			{
	    				// right
	    				anim = new TranslateAnimation(0.0f, cx + cw, 0.0f, 0.0f);
	    				anim.setDuration(800);
	    			}
	    			
	    			if (mInterp_out != null)
	    				anim.setInterpolator(mInterp_out);
	    				
	    			anim.setStartOffset(mAnimationElementLag * i);
	    			// Fill-after keeps each child at its off-screen end position once its
	    			// animation ends, instead of snapping back into view.
	    			anim.setFillAfter(true);
	    			
	    			if (i == numEls-1)
	    				anim.setAnimationListener(animationListener);
	    		}
	    		else if (m == ANIMATION_CASCADE)
	    		{
	    			// Each child drops by the layout's full height, which carries it past the
	    			// bottom edge wherever it starts.
	    			anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, height);
	    			anim.setDuration(500);
	    			if (mInterp_out != null)
	    				anim.setInterpolator(mInterp_out);
	    			// With four children and a 100 ms lag the offsets are 300, 200, 100 and 0 ms,
	    			// so the last child leaves first.
	    			anim.setStartOffset(mAnimationElementLag * (numEls-1-i)); // in reverse.
	    			anim.setFillAfter(true);
	    			
	    			// in reverse, so the first element finishes last.
	    			if (i == 0)
	    				anim.setAnimationListener(animationListener);
	    		}else if (m == ANIMATION_FADE)
	    		{
	    			// Fade sets no interpolator in either direction, so mInterp_in and mInterp_out
	    			// have no effect on it.
	    			anim = new AlphaAnimation(1.0f, 0.0f);
	    			anim.setDuration(500);
	    			anim.setStartOffset(mAnimationElementLag * i);
	    			anim.setFillAfter(true);
	    			
	    			if (i == numEls-1)
	    				anim.setAnimationListener(animationListener);
	    		}else if (m == ANIMATION_EXPAND)
	    		{
	    			anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, cw/2, ch/2);
	    			anim.setDuration(500);
	    			anim.setStartOffset(mAnimationElementLag * i);
	    			anim.setFillAfter(true);
	    			if (mInterp_out != null)
	    				anim.setInterpolator(mInterp_out);
	    			
	    			if (i == numEls-1)
	    				anim.setAnimationListener(animationListener);
	    		}
	    				
	    		if (anim != null)
	    		{
	    			e.startAnimation(anim);
	    				
	    			e.setEnabled(false);
	    		}
	    	}
		}
	}
	
	
	
	/**
	 * Finishes the move from ENDING to DEAD, or from STARTING to ACTIVE, and re-enables every
	 * child only in the second case. Any other state is left as it is.
	 */
	public void animationEndMessageReceived()
	{
		if (mCurrentLayoutState == STATE_ENDING)
		{
			mCurrentLayoutState = STATE_DEAD;
		}else if (mCurrentLayoutState == STATE_STARTING)
		{
			mCurrentLayoutState = STATE_ACTIVE;
			
	    	int numEls = getChildCount();
	    	for (int i=0; i < numEls; i++)
	    	{
	    		View e = getChildAt(i);
	    		e.setEnabled(true);
	    	}
		}
	}
	
	/**
	 * Returns one of the four STATE constants.
	 */
	public int getLayoutState()
	{
		return mCurrentLayoutState;
	}
	
	/**
	 * Without a handler no messages are sent. The no-animation paths still change state
	 * themselves, but an animated entrance or exit stays STARTING or ENDING until
	 * animationEndMessageReceived is called.
	 */
	public void setActivityHandler(Handler h)
	{
		mActivityHandler = h;
	}
	
}
