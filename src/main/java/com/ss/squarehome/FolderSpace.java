/*
 * Watches touches on a scrolling space that holds an open folder, and closes the folder when a
 * swipe ends more than 50 dp to the right of where it began. The swipe only counts if it started
 * with no horizontal scroll and no board selection in progress, and if no drag-and-drop ran during
 * it. Every event is still passed on to the superclass.
 */
package com.ss.squarehome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FolderSpace extends Space {
	private float downX;
	private boolean closeBySwipe;
	
	public FolderSpace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FolderSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FolderSpace(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			closeBySwipe = getScrollX() == 0 && !(getChildCount() > 0 && ((Board)getChildAt(0)).isSelecting());
			break;
		case MotionEvent.ACTION_MOVE:
			if (MainActivity.dnd.isDragging()) {
				closeBySwipe = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if(closeBySwipe){
				float dx = event.getX() - downX;
				// The float offset is truncated before the comparison, so the swipe must pass the
				// threshold by at least one whole pixel.
				if((int)dx > U.PixelFromDP(getContext(), 50)){
					((MainActivity)getContext()).closeFolder(true);
				}
			}
			break;
		}
		return super.dispatchTouchEvent(event);
	}	
}
