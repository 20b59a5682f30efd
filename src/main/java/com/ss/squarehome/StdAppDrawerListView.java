/*
 * A grid that watches each touch gesture for the first direction past the touch slop. If the drag
 * turns horizontal before it turns vertical, the grid receives one CANCEL and that move is
 * swallowed. A vertical drag that comes first disables this check, so the grid scrolls as usual.
 */
package com.ss.squarehome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.GridView;

public abstract class StdAppDrawerListView extends GridView implements AppDrawerListView
{
	private float downX, downY, touchSlop;
	private boolean scrolling;
	private boolean cancelled;
	
	public StdAppDrawerListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		switch(ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			downY = ev.getRawY();
			// Slop is read again at the start of each gesture.
			touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			scrolling = false;
			cancelled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (scrolling == false
					&& Math.abs(ev.getRawY() - downY) > touchSlop) {
				scrolling = true;
				// Setting cancelled here stops any later horizontal movement from cancelling the
				// scroll.
				cancelled = true;
			}
			if (cancelled == false
					&& Math.abs(ev.getRawX() - downX) > touchSlop) {
				// On API 14 and above, the event is relabelled CANCEL and back again; older levels
				// send a recycled copy instead.
				if (U.getAPILevel() >= 14) 
				{
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev);
					ev.setAction(MotionEvent.ACTION_MOVE);
				}
				else
				{
					MotionEvent ev2 = MotionEvent.obtainNoHistory(ev);
					ev2.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev2);
					ev2.recycle();
				}
				

				cancelled = true;
				return true;
			}
			break;
		}

		return super.dispatchTouchEvent(ev);
	}
}
