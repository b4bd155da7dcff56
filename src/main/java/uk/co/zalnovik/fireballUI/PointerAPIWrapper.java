/*
 * Static pass-throughs to MotionEvent's multi-touch calls: each method hands its arguments to the
 * event and returns its answer. An index is a position in the event's pointer list, while an id
 * stays with one finger; findPointerIndex maps an id back to an index and returns -1 when that
 * pointer is absent.
 */
package uk.co.zalnovik.fireballUI;

import android.view.MotionEvent;

// Static wrappers over MotionEvent's multi-touch calls, used by the grid views.
public class PointerAPIWrapper
{
	public static int getActionType(MotionEvent event)
	{
		return event.getActionMasked();
	}

	public static boolean isACTION_POINTER_UP_event(MotionEvent event)
	{
		return event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
	}

	public static int getPointerId(MotionEvent event, int index)
	{
		return event.getPointerId(index);
	}

	public static int findPointerIndex(MotionEvent event, int id)
	{
		return event.findPointerIndex(id);
	}

	public static float getXFromIndex(MotionEvent event, int index)
	{
		return event.getX(index);
	}

	public static float getYFromIndex(MotionEvent event, int index)
	{
		return event.getY(index);
	}
}
