/*
 * Eases a child view of a Board toward a stored target rectangle, one frame per call.
 * setTargetLayout records the goal; each animateLayout call blends the view's current margins and
 * size 30% of the way toward it, applies the result through the Board, and reports whether any
 * edge is still off target. Repeating animateLayout until it returns false leaves the view exactly
 * on the target, while clearLayoutAnimation jumps there at once.
 */
package com.ss.squarehome;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class LayoutAnimator {
	private float tLeft;
	private float tTop;
	private float tRight;
	private float tBottom;

	public void setTargetLayout(int left, int top, int right, int bottom) {
		tLeft = left;
		tTop = top;
		tRight = right;
		tBottom = bottom;
	}
	
	public void getTargetLayout(Rect rect) {
		rect.left = (int)tLeft;
		rect.top = (int)tTop;
		rect.right = (int)tRight;
		rect.bottom = (int)tBottom;
	}
	
	public float getTargetLeft() {
		return tLeft;
	}

	public float getTargetTop() {
		return tTop;
	}

	public float getTargetRight() {
		return tRight;
	}

	public float getTargetBottom() {
		return tBottom;
	}

	public boolean animateLayout(final View view) {
		boolean running = false;
		// The parent must be a Board; with no parent nothing changes and false is returned.
		final Board board = (Board)view.getParent();
		if (board != null) {
			final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			float cLeft = lp.leftMargin;
			float cTop = lp.topMargin;
			float cRight = cLeft + lp.width;
			float cBottom = cTop + lp.height;
		
			// Each edge moves 30% of its remaining gap, e.g. left 0 toward 100 gives 30, then
			// adjust adds 0.5 to make 30.5, stored as 30.
			float k = 0.3F;
			cLeft = cLeft * (1 - k) + tLeft * k;
			cLeft = adjust(cLeft, tLeft);
			cTop = cTop * (1 - k) + tTop * k;
			cTop = adjust(cTop, tTop);
			cRight = cRight * (1 - k) + tRight * k;
			cRight = adjust(cRight, tRight);
			cBottom = cBottom * (1 - k) + tBottom * k;
			cBottom = adjust(cBottom, tBottom);
			
			lp.leftMargin = (int)cLeft;
			lp.topMargin = (int)cTop;
			// Width and height come from the blended edges, so right and bottom converge along
			// with left and top.
			lp.width = (int)(cRight-cLeft);
			lp.height = (int)(cBottom-cTop);
			
			board.updateViewLayout(view, lp);
			// Stays true until every edge has been snapped exactly onto its target by adjust.
			running = (cLeft != tLeft) || (cTop != tTop) || (cRight != tRight) || (cBottom != tBottom);
		}
		return running;
	}
	
	// Moves at least half a pixel towards the target and snaps once within one pixel.
	private float adjust(float i, float t) {
		float ni = i + (i > t ? -0.5F : 0.5F);
		if (Math.abs(ni - t) <= 1)
			ni = t;
		return ni;
	}

	public void clearLayoutAnimation(View view) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		if (lp != null && view.getParent() != null) {
			lp.leftMargin = (int)tLeft;
			lp.topMargin = (int)tTop;
			lp.width = (int)(tRight - tLeft);
			lp.height = (int)(tBottom - tTop);
			((Board)view.getParent()).updateViewLayout(view, lp);
		}
	}
}
