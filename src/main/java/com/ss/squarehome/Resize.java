/*
 * Shows a resize frame over a source view and turns touches on the frame's handles into new bounds
 * for that view. All state lives in static fields, so only one session exists at a time:
 * startResizing must run first, or onTouchEvent returns false and ignores the event. A down event
 * picks either an edge handle or the center button. Each move rebuilds the frame from the source
 * rectangle captured at the last sync plus the total offset from the down point, then reports the
 * inner bounds to the listener. Releasing a handle re-reads the listener's rectangle, and
 * stopResizing removes the frame and reports whether anything changed.
 */
package com.ss.squarehome;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;

import com.ss.squarehome.phone.R;

public class Resize {

	public interface OnResizeListener {
		public abstract void onStopResizing(boolean modified);

		public abstract void getSourceRect(View src, Rect outResult);

		public abstract int getMinWidth(View src);

		public abstract int getMinHeight(View src);

		public abstract void onResize(View src, int left, int top, int right,
				int bottom);
	}

	/**
	 * Padding added on every side of the source rectangle, so the frame is 40 pixels wider and
	 * taller than the source.
	 */
	private static final int RESIZER_MARGIN = 20;

	private static ViewGroup parent;
	private static View srcView;
	private static OnResizeListener callback;
	private static Rect rect = new Rect();
	private static float touchSlop;
	private static ViewGroup resizer;
	private static View downedView;
	private static float downX, downY;
	private static int prevDx, prevDy;
	private static boolean modified;
	private static boolean canceled = false;
	private static boolean symmetric;

	private Resize() {
	}

	private static Rect out = new Rect();

	/**
	 * Returns true only when the event was used for a handle or the center button, so callers can
	 * pass on other touches.
	 */
	public static boolean onTouchEvent(MotionEvent event) {
		boolean consumeEvent = false;
		if (!isStarted())
			return false;
		int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downedView = null;
			downX = event.getRawX();
			downY = event.getRawY();
			canceled = false;

			// Hit tests use raw screen coordinates, so the parent's scroll or offset does not
			// matter.
			U.getScreenRectOf(resizer, out);
			if (out.contains((int) downX, (int) downY)) {
				// Walks the children from last to first so that, where they overlap, the one drawn
				// on top wins.
				for (int i = resizer.getChildCount() - 1; i >= 0; i--) {
					View child = resizer.getChildAt(i);
					boolean isPicker = false;
					switch (child.getId()) {
					case R.id.pickerRB:
					case R.id.pickerT:
					case R.id.pickerB:
					case R.id.pickerL:
					case R.id.pickerR:
						isPicker = true;
						break;
					}
					U.getScreenRectOf(child, out);
					if (out.contains((int) downX, (int) downY)) {
						if (isPicker) {
							downedView = child;
							// Leaves the loop, not just the switch, so the first handle found is
							// the one dragged.
							break;
						}
						if (child.getId() == R.id.btnCenter) {
							downedView = child;
							downedView.setPressed(true);
							// The center button returns at once, without hiding the handles or
							// resetting the offsets, because it is treated as a tap.
							return true;
						}
					}

				}
				prevDx = prevDy = 0;
				if (downedView != null) {
					resizer.setPressed(true);
					setPickerVisibilities(View.INVISIBLE);
					consumeEvent = true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (downedView != null) {
				if (downedView.getId() == R.id.btnCenter) {
					if (!canceled) {
						downedView.setPressed(false);
						downedView.performClick();
					}
				} else {
					// Snaps the frame to the rectangle the listener actually applied and refreshes
					// rect, so the next drag starts from it.
					updateResizer();
					resizer.setPressed(false);
					setPickerVisibilities(View.VISIBLE);
				}
				consumeEvent = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (downedView == null)
				break;
			// Offsets are measured from the down point rather than the previous move, because
			// updateResizerPosition rebuilds from rect each time.
			int dx = (int) (event.getRawX() - downX);
			int dy = (int) (event.getRawY() - downY);
			if (downedView.getId() == R.id.btnCenter) {
				// Moving past the touch slop turns the tap into a cancel, so ACTION_UP will not
				// click.
				if (Math.abs(dx) >= touchSlop || Math.abs(dy) >= touchSlop) {
					downedView.setPressed(false);
					canceled = true;
				}
			} else {
				if (dx != prevDx || dy != prevDy) {
					updateResizerPosition(downedView.getId(), dx, dy);
					MarginLayoutParams p = (MarginLayoutParams) resizer
							.getLayoutParams();
					// Strips the padding to report the inner bounds: for example, leftMargin 80
					// and width 240 give left 100 and right 300.
					callback.onResize(srcView, p.leftMargin + RESIZER_MARGIN,
							p.topMargin + RESIZER_MARGIN,
							p.leftMargin + p.width - RESIZER_MARGIN,
							p.topMargin + p.height - RESIZER_MARGIN);
					prevDx = dx;
					prevDy = dy;
					modified = true;
				}
			}
			consumeEvent = true;
			break;
		// A cancelled handle drag ends the whole session, while a cancelled center press only
		// drops the tap.
		case MotionEvent.ACTION_CANCEL:
			if (downedView != null) {
				if (downedView.getId() == R.id.btnCenter) {
					downedView.setPressed(false);
					canceled = true;
				} else
					stopResizing();
				consumeEvent = true;
			}
			break;
		}
		return consumeEvent;
	}

	/**
	 * Public so the listener's owner can resync the frame after moving the source itself. It also
	 * marks the session as modified.
	 */
	public static void updateResizer() {
		modified = true;
		callback.getSourceRect(srcView, rect);
		MarginLayoutParams p = (MarginLayoutParams) resizer.getLayoutParams();
		p.leftMargin = rect.left - RESIZER_MARGIN;
		p.topMargin = rect.top - RESIZER_MARGIN;
		p.width = rect.width() + RESIZER_MARGIN * 2;
		p.height = rect.height() + RESIZER_MARGIN * 2;
		parent.updateViewLayout(resizer, p);
	}

	private static void setPickerVisibilities(int visibility) {
		for (int i = 0; i < resizer.getChildCount(); i++) {
			View child = resizer.getChildAt(i);
			switch (child.getId()) {
			case R.id.btnCenter:
			case R.id.pickerT:
			case R.id.pickerB:
			case R.id.pickerL:
			case R.id.pickerR:
				child.setVisibility(visibility);
			}
		}
	}

	/**
	 * Starts from the synced rect on every call, so the offsets are totals rather than increments.
	 * With symmetric set, the opposite edge moves the other way. For example, pickerT with dy 10
	 * adds 10 to topMargin and takes 20 from height.
	 */
	private static void updateResizerPosition(int pickerId, int dx, int dy) {
		MarginLayoutParams p = (MarginLayoutParams) resizer.getLayoutParams();
		p.leftMargin = rect.left - RESIZER_MARGIN;
		p.topMargin = rect.top - RESIZER_MARGIN;
		p.width = rect.width() + RESIZER_MARGIN * 2;
		p.height = rect.height() + RESIZER_MARGIN * 2;
		switch (pickerId) {
		case R.id.pickerRB:
			p.width += dx;
			p.height += dy;
			break;
		case R.id.pickerT:
			p.topMargin += dy;
			if (symmetric)
				dy *= 2;
			p.height -= dy;
			break;
		case R.id.pickerB:
			// Moves the top edge up by the same amount the bottom goes down, for example dy 10
			// gives topMargin -10 and height +20.
			if (symmetric) {
				p.topMargin -= dy;
				dy *= 2;
			}
			p.height += dy;
			break;
		case R.id.pickerL:
			p.leftMargin += dx;
			if (symmetric)
				dx *= 2;
			p.width -= dx;
			break;
		case R.id.pickerR:
			if (symmetric) {
				p.leftMargin -= dx;
				dx *= 2;
			}
			p.width += dx;
			break;
		default:
			break;
		}

		// Clamps to the callback's minimum plus padding. When symmetric, half the shortfall is
		// taken from the margin so the center stays put. For example, width 50 with min 80 shifts
		// leftMargin by -15. Otherwise a dragged left or top edge takes all of it, so the opposite
		// edge stays put.
		int min = callback.getMinWidth(srcView) + RESIZER_MARGIN * 2;
		if (p.width < min) {
			if (symmetric)
				p.leftMargin -= (min - p.width) / 2;
			else if (pickerId == R.id.pickerL)
				p.leftMargin -= min - p.width;
			p.width = min;
		}
		min = callback.getMinHeight(srcView) + RESIZER_MARGIN * 2;
		if (p.height < min) {
			if (symmetric)
				p.topMargin -= (min - p.height) / 2;
			else if (pickerId == R.id.pickerT)
				p.topMargin -= min - p.height;
			p.height = min;
		}
		parent.updateViewLayout(resizer, p);
	}

	public static View getSource() {
		return srcView;
	}

	public static boolean isStarted() {
		return resizer != null;
	}

	public static boolean isHeld() {
		return downedView != null;
	}

	/**
	 * Ends any session that is already running first, which notifies the old listener.
	 */
	public static void startResizing(ViewGroup parent, View src,
			ViewGroup resizer, OnResizeListener cb, boolean symmetric) {
		if (isStarted())
			stopResizing();
		modified = false;
		Resize.parent = parent;
		Resize.srcView = src;
		Resize.symmetric = symmetric;
		callback = cb;
		callback.getSourceRect(src, rect);
		ViewConfiguration vc = ViewConfiguration.get(parent.getContext()
				.getApplicationContext());
		touchSlop = vc.getScaledTouchSlop();
		Resize.resizer = resizer;
		MarginLayoutParams p = new MarginLayoutParams(rect.width()
				+ RESIZER_MARGIN * 2,
				rect.height() + RESIZER_MARGIN * 2);
		p.leftMargin = rect.left - RESIZER_MARGIN;
		p.topMargin = rect.top - RESIZER_MARGIN;
		p.rightMargin = p.bottomMargin = -10000;
		parent.addView(resizer, p);
	}

	/**
	 * Can be called when nothing is running. The listener is notified after the frame is removed,
	 * so isStarted() is already false inside onStopResizing.
	 */
	public static void stopResizing() {
		srcView = null;
		if (parent != null) {
			if (resizer != null)
				parent.removeView(resizer);
		}
		parent = null;
		resizer = null;
		if (callback != null)
			callback.onStopResizing(modified);
		callback = null;
		downedView = null;
	}
}
