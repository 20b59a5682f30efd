/*
 * Lets the options list scroll vertically but turns a sideways drag into a horizontal slide of the
 * whole menu. ACTION_DOWN records the raw touch point, and the first move past touch slop decides
 * between scrolling and flipping. Once flipping, the list's gesture is cancelled and moves are
 * consumed here, scrolling the frame left by the drag distance. On release, a leftward drag beyond
 * 50 dp closes the options menu; anything shorter reopens it.
 */
package com.ss.squarehome;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ss.squarehome.phone.R;

public class OptionsMenu extends FrameLayout {
    
	private float downX;
	private float downY;
	private float touchSlop;

	private boolean scrolling;
	private boolean flipping;

	public OptionsMenu(Context context) {
		super(context);
		initialize();
	}

	public OptionsMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public OptionsMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	private void initialize() {
		touchSlop = getResources().getDimensionPixelSize(R.dimen.touch_slop);
		setVerticalScrollBarEnabled(false);
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = true;
		
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			flipping = false;
			scrolling = false;
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A non-zero scroll only comes from a leftward flip, so a flip that never went left
			// does nothing here.
			if (flipping && getScrollX() != 0) {
				float x = event.getRawX();
				int threshold = U.PixelFromDP(getContext(), 50);
				if (downX - x > threshold)
					((Activity)getContext()).closeOptionsMenu();
				else
					((Activity)getContext()).openOptionsMenu();
			}
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (!flipping && !scrolling) {
				// Vertical is tested first, so a drag past slop on both axes counts as scrolling.
				if (Math.abs(downY - event.getRawY()) >= touchSlop)
					scrolling = true;
				else if (Math.abs(downX - event.getRawX()) >= touchSlop) {
					flipping = true;
					// Cancel the list's own touch handling once a horizontal flip starts
					if (U.getAPILevel() >= 14) {
						// The action is restored afterwards so the code below still treats the
						// event as a move; older API levels cancel a history-free copy instead.
						event.setAction(MotionEvent.ACTION_CANCEL);
						findViewById(R.id.list).dispatchTouchEvent(event);
						event.setAction(MotionEvent.ACTION_MOVE);
					}
					else {
						MotionEvent e = MotionEvent.obtainNoHistory(event);
						e.setAction(MotionEvent.ACTION_CANCEL);
						findViewById(R.id.list).dispatchTouchEvent(e);
						e.recycle();
					}
				}
			}
			
			if (flipping) {
				// Only leftward drags scroll; dragging right leaves the current position.
				if (downX - event.getRawX() > 0) 
					scrollTo((int)(downX - event.getRawX()) ,0);
				// Skipping super keeps the list from seeing any further moves during a flip.
				return handled;
			}
			break;
		}

		handled = super.dispatchTouchEvent(event);
		return handled;
	}
	
}
