/*
 * A bar of menu item views that reports taps by the tapped child's id. setOnMenuClickedListener
 * gives each non-ImageView child present at that moment a touch handler that tracks pressed state
 * itself. A down touch presses the child, moving more than 20dp away unpresses it, and lifting on
 * a still-pressed child reports its id. Disabling dims children to 30% alpha, or to a held
 * AlphaAnimation below Honeycomb, and makes the handler swallow touches without reporting.
 */
package com.ss.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ss.squarehome.U;

public class MenuBar 
	extends LinearLayout
	implements View.OnClickListener, View.OnTouchListener
{
	public interface OnMenuClickedListener{
		void onMenuClicked(int id);
	}
	
	public interface DrawableCreator {
		Drawable create();
	}

	/**
	 * One lazily created animation is shared by every MenuBar. Running from 0.3 to 0.3 with zero
	 * duration and fillAfter holds the dimmed look.
	 */
	private static AlphaAnimation alphaAni = null;
	private OnMenuClickedListener listener;
	private float downX;
	private float downY;
	private float touchSlop;

	public MenuBar(Context context) {
		super(context);
		
		setOnClickListener(this); // for block click

	}

	public MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this); // for block click
	}
	
	/**
	 * Children keep this bar as their touch listener, but with the listener cleared a tap reports
	 * nothing.
	 */
	public void destroy() {
		setOnClickListener(null);
		listener = null;
	}
	
	public void setMenuItemBackground(DrawableCreator creator) {
		for(int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if(view instanceof ImageView)
				continue;
			// Padding is saved and restored around the background change, since a new drawable can
			// replace the view's padding. The creator is called once per child.
			int l = view.getPaddingLeft();
			int t = view.getPaddingTop();
			int r = view.getPaddingRight();
			int b = view.getPaddingBottom();
			
			U.setBackground(view, creator.create());

			view.setPadding(l, t, r, b);
		}
	}
	
	public void setOnMenuClickedListener(OnMenuClickedListener listener) {
		this.listener = listener;
		for(int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			if(view instanceof ImageView)
				continue;
			view.setOnTouchListener(this);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While the bar is disabled, touches are consumed with no press state and no callback.
		if( !isEnabled() ) return true;

		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// The slop of 20dp is converted to pixels again on each down.
			touchSlop = U.PixelFromDP(getContext(), 20);
			v.setPressed(true);
			break;

		case MotionEvent.ACTION_CANCEL:
			v.setPressed(false);
			break;

		case MotionEvent.ACTION_UP:
			// A child is no longer pressed after a cancel or a move beyond the slop, so such
			// gestures report nothing.
			if(v.isPressed()) {
				v.setPressed(false);
				if(listener != null)
					listener.onMenuClicked(v.getId());
			}
			break;

		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			float y = event.getY();
			if(Math.abs(x-downX) > touchSlop || Math.abs(y-downY) > touchSlop)
				v.setPressed(false);
			break;
		}
		
		// Returning true claims the whole gesture for this handler.
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public void setEnabled(boolean enabled) {
		if(enabled)
		{
			for(int i = 0; i < getChildCount(); i++) {
				if(U.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB)
					getChildAt(i).setAlpha(1);
				else
					getChildAt(i).clearAnimation();
			}
		}
		else
		{
			for(int i = 0; i < getChildCount(); i++) {
				if(U.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB)
					getChildAt(i).setAlpha(0.3f);
				else {
					if(alphaAni == null) {
						alphaAni = new AlphaAnimation(0.3f, 0.3f);
						alphaAni.setDuration(0);
						alphaAni.setFillAfter(true);
					}
					getChildAt(i).startAnimation(alphaAni); 
				}
			}
		}
		// The bar's own enabled flag is what onTouch checks.
		super.setEnabled(enabled);
	}
	
	@SuppressLint("NewApi")
	public void setEnabled(int childId, boolean enabled) {
		// An id not found among the descendants is ignored; otherwise the view is dimmed or
		// restored and its own enabled flag is set.
		View view = findViewById(childId);
		if(view != null) {
			if(enabled)
			{
				if(U.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB)
					view.setAlpha(1);
				else
					view.clearAnimation();
			}
			else
			{
				if(U.getAPILevel() >= Build.VERSION_CODES.HONEYCOMB)
					view.setAlpha(0.3f);
				else {
					if(alphaAni == null) {
						alphaAni = new AlphaAnimation(0.3f, 0.3f);
						alphaAni.setDuration(0);
						alphaAni.setFillAfter(true);
					}
					view.startAnimation(alphaAni); 
				}
			}
			view.setEnabled(enabled);
		}
	}

	@Override
	public void onClick(View v) {
	}
}
