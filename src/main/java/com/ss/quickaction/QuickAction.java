/*
 * Builds a popup of clickable rows from an inflated layout and places it beside an anchor view.
 * The constructor inflates the root, looks up the row track, the scroller and the two arrows, and
 * wraps the root in a focusable PopupWindow. addActionItem then appends rows, and show measures
 * the root, chooses side, position and animation, and opens the window. Add rows before calling
 * show, since show measures only what the track holds at that moment. Clicks go to the single
 * listener, which receives this popup so it can dismiss it.
 */
package com.ss.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Popup list of actions shown above or below an anchor view, with an arrow pointing at the
 * anchor. The root layout comes from getRootViewLayout(); its rows go into R.id.tracks when the
 * layout has one.
 */
public class QuickAction
{
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	protected View mRootView;

	private Context mContext;
	private PopupWindow mWindow;
	private LayoutInflater mInflater;
	private ViewGroup mTrack;
	private ScrollView mScroller;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private OnActionItemClickListener mItemClickListener;
	/**
	 * Number of rows added so far, which is also the track index and reported position of the next
	 * row.
	 */
	private int mChildPos;

	public QuickAction(Context context)
	{
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, so the root element's layout params are dropped and
		// WRAP_CONTENT is set explicitly next. The scroller and arrow lookups give null when the
		// layout lacks those ids; limitHeight and showArrow check for that.
		mRootView = mInflater.inflate(getRootViewLayout(), null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mTrack = (ViewGroup)mRootView.findViewById(R.id.tracks);
		mScroller = (ScrollView)mRootView.findViewById(R.id.scroller);
		mArrowUp = (ImageView)mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView)mRootView.findViewById(R.id.arrow_down);

		mWindow = new PopupWindow(context);
		// A background is needed for touches outside the popup to dismiss it.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		// Focusable lets the popup receive key events such as back while it is open.
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRootView);
	}

	/**
	 * Called from the constructor, so an override runs before a subclass's own fields are
	 * initialised and should return a constant.
	 */
	protected int getRootViewLayout()
	{
		return R.layout.popup_vertical;
	}

	/**
	 * Appends a row. A click reports the row's position and actionId; the popup stays open, the
	 * listener dismisses it.
	 */
	public void addActionItem(final int actionId, CharSequence title, Drawable icon)
	{
		// Inflated against the track for its layout params but not attached; the addView below
		// attaches it.
		View container = mInflater.inflate(R.layout.action_item_vertical, mTrack, false);
		ImageView img = (ImageView)container.findViewById(R.id.iv_icon);
		TextView text = (TextView)container.findViewById(R.id.tv_title);

		// A missing icon or title is set GONE, so a row can be text only or icon only without
		// leaving empty space.
		if(icon != null)
			img.setImageDrawable(icon);
		else
			img.setVisibility(View.GONE);

		if(title != null)
			text.setText(title);
		else
			text.setVisibility(View.GONE);

		// Copied into a final local so each row reports the index it was added at: the third row
		// always reports 2, however many rows follow.
		final int pos = mChildPos;
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mItemClickListener != null)
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
			}
		});
		container.setFocusable(true);
		container.setClickable(true);

		// Inserting at mChildPos keeps rows in call order; children already in the track layout
		// end up after the added rows.
		mTrack.addView(container, mChildPos);
		mChildPos++;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener)
	{
		mItemClickListener = listener;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener)
	{
		mWindow.setOnDismissListener(listener);
	}

	/**
	 * Shows the popup on the side of the anchor with more room, centred on it as far as the
	 * screen allows. A list taller than that room scrolls.
	 */
	public void show(View anchor)
	{
		// Screen rect of the anchor. Example: an anchor at (40, 1500) sized 120 x 100 gives (40,
		// 1500, 160, 1600), centre x 100.
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// Bounded by the screen width with unbounded height, so the measured height is the full
		// list height that the room checks below use.
		mRootView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();

		// Centred on the anchor, then clamped to the screen: with centre 100 and rootWidth 300 on
		// a 1080 wide screen, 100 - 150 = -50 becomes 0.
		int xPos = anchorRect.centerX() - rootWidth / 2;
		if(xPos + rootWidth > screenWidth)
			xPos = screenWidth - rootWidth;
		if(xPos < 0)
			xPos = 0;

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;
		// Above only when it has strictly more room, so equal room goes below. In the example on a
		// 1920 high screen, dyTop 1500 beats dyBottom 320.
		boolean onTop = dyTop > dyBottom;

		int yPos;
		if(onTop) {
			// Too tall for the room above: the popup starts at the screen top and the scroller
			// gives up the overflow, so rootHeight 1700 against dyTop 1500 shrinks it by 200.
			if(rootHeight > dyTop) {
				yPos = 0;
				limitHeight(rootHeight - dyTop);
			}
			else
				yPos = anchorRect.top - rootHeight;
		}
		else {
			// Below the anchor the top always sits at the anchor's bottom edge; only the height is
			// cut when the list would run past the screen bottom.
			yPos = anchorRect.bottom;
			if(rootHeight > dyBottom)
				limitHeight(rootHeight - dyBottom);
		}

		// Above the anchor, the down arrow points at it. The arrow x is the anchor centre relative
		// to the popup: 100 - 0 = 100 in the example.
		showArrow(onTop ? mArrowDown : mArrowUp, onTop ? mArrowUp : mArrowDown, anchorRect.centerX() - xPos);
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	/**
	 * Shrinks the scroller by the given pixels.
	 */
	private void limitHeight(int over)
	{
		if(mScroller == null)
			return;
		ViewGroup.LayoutParams params = mScroller.getLayoutParams();
		// Relies on the measured height from show's measure call, so it must follow it; 800
		// measured with 200 over fixes the scroller at 600.
		params.height = mScroller.getMeasuredHeight() - over;
		mScroller.setLayoutParams(params);
	}

	/**
	 * Shows one arrow with its centre at x inside the popup and hides the other.
	 */
	private void showArrow(ImageView show, ImageView hide, int x)
	{
		if(show != null) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)show.getLayoutParams();
			// Offsets by half the arrow width so its centre, not its left edge, sits at x: a 40
			// pixel arrow at x 100 gets margin 80.
			params.leftMargin = x - show.getMeasuredWidth() / 2;
			show.setLayoutParams(params);
			show.setVisibility(View.VISIBLE);
		}
		if(hide != null)
			hide.setVisibility(View.INVISIBLE);
	}

	/**
	 * Picks the window animation by where the anchor sits: left quarter, right quarter or
	 * between; PopUpMenu when the popup is above the anchor, PopDownMenu when below.
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop)
	{
		// requestedX is the anchor centre on screen. On a 1080 wide screen, 270 or less counts as
		// left and 810 or more as right.
		if(requestedX <= screenWidth / 4)
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
		else if(requestedX >= screenWidth * 3 / 4)
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
		else
			mWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
	}

	public void dismiss()
	{
		if(mWindow.isShowing())
			mWindow.dismiss();
	}

	public boolean isShowing()
	{
		return mWindow.isShowing();
	}
}
