/*
 * A vertical scroll view whose first child must be a Board. It reports its own height to the
 * Board, ignores touch scrolling while a drag is in progress, and, when enabled, recenters the
 * system wallpaper whenever the vertical offset changes.
 */
package com.ss.squarehome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class Space extends ScrollView {	
	private boolean swScroller = false;
	
	public Space(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setVerticalFadingEdgeEnabled(P.fadingEdge(context));
		// A 5 dp fading edge is converted to pixels for the current screen density.
		setFadingEdgeLength(U.PixelFromDP(context, 5));
	}
	
	public Space(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalFadingEdgeEnabled(P.fadingEdge(context));
		setFadingEdgeLength(U.PixelFromDP(context, 5));
	}
	
	public Space(Context context) {
		super(context);
		setVerticalFadingEdgeEnabled(P.fadingEdge(context));
		setFadingEdgeLength(U.PixelFromDP(context, 5));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {		
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Zero-height layout passes are skipped. The cast fails if the first child is not a Board.
		if(h > 0) {
			Board board = (Board)getChildAt(0);
			board.updateTargetHeight(h);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {		
		// Returning false leaves the touch unconsumed, so the scroll view does not move.
		if(MainActivity.dnd.isDragging()) return false; //no scrolling while dragging
		else return super.onTouchEvent(ev);
	}
	
	public void smoothScrollTo(int y) {
		smoothScrollTo(0, y);
	}
	
	public void smoothScrollBy(int y) {
		smoothScrollBy(0, y);
	}
	
	public void setSystemWallpaperScroller(boolean onOff) {
		swScroller = onOff;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Only vertical offset changes trigger the wallpaper update, and only when the wallpaper
		// scroller flag is on.
		if(swScroller && oldt != t)
			adjustSystemWallpaperPosition();
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	public void adjustSystemWallpaperPosition() {
		Wallpaper.scrollToCenter();
	}
}
