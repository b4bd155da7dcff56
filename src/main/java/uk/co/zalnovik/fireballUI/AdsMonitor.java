package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// A view that watches how often it gets redrawn, and asks the activity to kill the ad
// once rendering has gone on without a break for too long.

public class AdsMonitor extends FrameLayout{
	
	// If the app has been rendering continuously for this long, kill the ad.
	public final static int CUT_OFF_TIME = 3000;
	
	public long mLastRenderTime = 0; // Time at which we last did a redraw.
	public long mRenderingSessionStart = -1; // First frame of the current 'session' of rendering.
	public boolean mKillDone = false;
	
	protected Handler mActivityHandler = null;
	
	public final static int MESSAGE_ADSMONITOR_KILL_AD = 15000;

	public AdsMonitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		// We want to be redrawn EVERY frame for consistency, reliability and ease.
		setWillNotDraw(false);
    }

	public void InitAdsMonitor(Handler mahandler)
	{
		mActivityHandler = mahandler;
		mKillDone = false;
	}
	
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    long val = SystemClock.elapsedRealtime();
	    
	    if (mLastRenderTime == 0)
	    	mLastRenderTime = val;
	    	
	    // Elapsed time since the previous draw. On the very first draw it is 0, because
	    // mLastRenderTime was just set to now.
	    long delta = val - mLastRenderTime;
	    
	    // Treat as a 'consecutive' frame if it's been less than 100ms since the last one.
	    // (ie. renders in rapid succession.)
	    if (delta < 100)
	    {
	    	// A session starts at the earlier frame of the first close pair, so it counts from the
	    	// previous draw. Two draws 50ms apart at t=1000 and t=1050 give a session start of
	    	// 1000.
	    	if (mRenderingSessionStart == -1)
	    		mRenderingSessionStart = mLastRenderTime;
	    		
	    }
	    else
	    {
	    	// Any gap of 100ms or more ends the session, so only unbroken redrawing can reach
	    	// CUT_OFF_TIME.
	    	mRenderingSessionStart = -1;
	    }
	   
	    if (mRenderingSessionStart != -1)
	    {
	    	// With draws every 16ms from t=0, this first holds at the draw after 3000ms, about
	    	// t=3008. mKillDone makes the request go at most once until InitAdsMonitor resets it.
	    	if (val - mRenderingSessionStart > CUT_OFF_TIME && !mKillDone)
		    {
		    	// If we've gone more than CUT_OFF_TIME ms since we started the 'rendering session'
		    	// then ask the activity to kill the adview (only once).
		    	if (mActivityHandler != null)
		    		mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ADSMONITOR_KILL_AD));
		    	// This is set even when no handler is attached, so a handler set later gets no
		    	// request until InitAdsMonitor clears the flag.
		    	mKillDone = true;
		    }
	    }
	    
	    mLastRenderTime = val;
	}
}
