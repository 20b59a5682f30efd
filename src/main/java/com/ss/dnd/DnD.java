/*
 * Runs a drag-and-drop gesture between DnDClient objects, drawing the dragged image in a
 * full-screen overlay window that passes touches through. A caller feeds raw touch events to
 * onTouchEvent and starts a drag with readyToDrag, which relies on the down point already recorded
 * from ACTION_DOWN. Once the finger passes touchSlop, the drag is marked moved, the image follows
 * the finger, and the DropTargetSelector names the client underneath. ACTION_UP then drops on an
 * accepting client or cancels. The finished and moved flags, the drag fields and the overlay are
 * shared state reset by cancelDrag, drop and clearDrag.
 */
package com.ss.dnd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;

public class DnD{
	private static final long PUMPUP_DURATION = 200, DROP_DURATION = PUMPUP_DURATION;
	private final static float PUMPUP = 1.05f;
	private final static Interpolator PUMPUP_INTERPOLATOR = new OvershootInterpolator();
	private final static Interpolator DROP_INTERPOLATOR = new DecelerateInterpolator();
	private DropTargetSelector targetSelector;
	private float touchSlop;
	private RelativeLayout dragSpace;
	private DnDClient dragFrom, dragOn;
	private ImageView dragView;
	private Draggable dragObj;
	private float downX, downY, curX, curY;
	/**
	 * Screen bounds of the drag image as placed relative to the down point; layout adds the
	 * finger's travel (cur minus down) to its left and top.
	 */
	private Rect rect;
	/**
	 * finished is true whenever no drag is active, including while a drop animation still plays;
	 * moved records whether the finger has passed touchSlop since readyToDrag.
	 */
	private boolean finished, moved;
	private Context context;

	/**
	 * Must run before any other call; starting finished means events are ignored until
	 * readyToDrag, except that the down point is still recorded.
	 */
	public void set(Context c, final DropTargetSelector selector, float touchSlop){
		context = c;
		targetSelector = selector;
		this.touchSlop = touchSlop;
		finished = true;
	}

	public DropTargetSelector getDropTargetSelector(){
		return targetSelector;
	}
	
	public boolean isDragging(){
		return !finished;
	}
	
	public boolean isMoved(){
		return moved;
	}
	
	public DnDClient getDragFrom(){
		return dragFrom;
	}
	
	public DnDClient getDragOn(){
		return dragOn;
	}
	
	public Draggable getDragObject(){
		return dragObj;
	}
	
	public ImageView getDragView(){
		return dragView;
	}
	
	/**
	 * ACTION_DOWN is handled even outside a drag, because readyToDrag centers on that point; any
	 * other action value is ignored.
	 */
	public void onTouchEvent(MotionEvent ev) {
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			onMove(ev);
			break;
		case MotionEvent.ACTION_CANCEL:
			onCancel(ev);
			break;
		case MotionEvent.ACTION_UP:
			onUp(ev);
			break;
		}
	}
	
	private void onDown(MotionEvent ev){
		// Raw coordinates are screen-based, matching getLocationOnScreen and the overlay's
		// top-left gravity.
		downX = ev.getRawX();
		downY = ev.getRawY();
	}
	
	private void onMove(MotionEvent ev){
		if(isDragging()){
			curX = ev.getRawX();
			curY = ev.getRawY();
			// Slop is tested per axis, not by distance: with touchSlop 8, a move of 6 in x and 6
			// in y does not start the drag. onStartDrag fires once, on the first crossing.
			if(!moved && (Math.abs(curX - downX) >= touchSlop || Math.abs(curY - downY) >= touchSlop)){
				dragFrom.onStartDrag(dragObj);
				moved = true;
				onDraggingStatusChanged();
			}
			if(moved){
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)dragView.getLayoutParams();
				// Shifts the image by the finger's travel: rect.left 40, downX 100 and curX 130
				// give a leftMargin of 70.
				p.leftMargin = rect.left + (int)(curX - downX);
				p.topMargin = rect.top + (int)(curY - downY);
				dragSpace.updateViewLayout(dragView, p);
				updateDragOn((int)curX, (int)curY);
			}
		}
	}
	
	/**
	 * Tints the image with a color filter when no client, or a refusing one, is under the point.
	 * It sends drag-out and drag-in when the client changes, then lets the draggable swap the
	 * image and reports the move to the current client.
	 */
	private void updateDragOn(int x, int y){
		if(isDragging()){
			DnDClient dropOn = targetSelector.selectDropTarget(x, y);
			boolean acceptable = false;
			if(dropOn != null){
				// The assignment inside the test keeps acceptable for the onDragIn and onDragging
				// calls below.
				if((acceptable = dropOn.isAcceptable(dragObj, x, y))){
					dragView.clearColorFilter();
				}else{
					dragView.setColorFilter(0x7AFF0000);
				}
			}else{
				dragView.setColorFilter(0x7AFF0000);
			}
			if(dropOn != dragOn){
				if(dragOn != null){
					dragOn.onDragOut(dragObj);
				}
				dragOn = dropOn;
				if(dragOn != null){
					dragOn.onDragIn(dragObj, acceptable);
				}
			}
			if(dragOn != null){
				Drawable d = dragObj.getDragImage(dragOn, x, y);
				// Compared by reference, so the image is rebuilt and re-animated only when the
				// draggable hands back a different Drawable object.
				if(dragView.getDrawable() != d){
					setDragImage(d, dragObj.getDragImageOffsetX(dragOn, x, y), dragObj.getDragImageOffsetY(dragOn, x, y));
				}
				dragOn.onDragging(dragObj, x, y, acceptable);
			}
		}
	}
	
	/**
	 * Records the old on-screen bounds and rebuilds rect from the down point plus the draggable's
	 * offsets at the new image's measured size. It then enlarges the rect and animates from the
	 * old bounds into it while fading in.
	 */
	private void setDragImage(Drawable newImage, int offsetX, int offsetY){
		int[] location = new int[2];
		dragView.getLocationOnScreen(location);
		Rect src = new Rect(location[0], location[1], location[0] + dragView.getWidth(), location[1] + dragView.getHeight());
		dragView.setImageDrawable(newImage);
		// Zero measure specs are UNSPECIFIED, so the measured size follows the image's own size
		// rather than any parent limit.
		dragView.measure(0, 0);
		rect.left = (int)downX + offsetX;
		rect.top  = (int)downY + offsetY;
		rect.right = rect.left + dragView.getMeasuredWidth();
		rect.bottom = rect.top + dragView.getMeasuredHeight();
		pumpup(rect);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)dragView.getLayoutParams();
		p.width = rect.width();
		p.height = rect.height();
		p.leftMargin = rect.left + (int)(curX - downX);
		p.topMargin = rect.top + (int)(curY - downY);
		p.rightMargin = -rect.width();
		p.bottomMargin = -rect.height();
		dragSpace.updateViewLayout(dragView, p);
		AnimationSet set = createFromAnimation(src, rect);
		set.addAnimation(new AlphaAnimation(0, 1));
		set.setDuration(PUMPUP_DURATION);
		set.setInterpolator(PUMPUP_INTERPOLATOR);
		dragView.startAnimation(set);
	}
	
	/**
	 * Starts at from and settles at to: the translate begins at the corner offset and the scale at
	 * the size ratio, both ending at identity, with the scale pivoting on the top-left. A from 80
	 * wide into a to 100 wide starts at scale 0.8.
	 */
	public static AnimationSet createFromAnimation(Rect from, Rect to){
		AnimationSet set = new AnimationSet(true);
		Animation ani;
		ani = new TranslateAnimation(from.left - to.left, 0, from.top - to.top, 0);
		set.addAnimation(ani);
		ani = new ScaleAnimation(
				from.width() / (float)to.width(), 1,
				from.height() / (float)to.height(), 1);
		set.addAnimation(ani);
		return set;
	}

	private void onCancel(MotionEvent ev) {
		if(isDragging()){
			cancelDrag();
		}
	}
	
	/**
	 * Drops only if the client under the finger still accepts at the release point; otherwise it
	 * cancels, which notifies the drag source.
	 */
	private void onUp(MotionEvent ev) {
		if(isDragging()){
			curX = ev.getRawX();
			curY = ev.getRawY();
			if(dragOn != null
					&& dragOn.isAcceptable(dragObj, (int)curX, (int)curY)){
				drop();
			}else{
				cancelDrag();
			}
		}
	}
	
	/**
	 * Cancels any earlier drag first. It then shows the draggable's image for the source at the
	 * down point, placed on src and centered on the down point per axis when asked, enlarged and
	 * animated up from src. dragOn starts as the source, so the first change of target sends it
	 * onDragOut.
	 */
	@SuppressLint({ "InlinedApi", "NewApi", "RtlHardcoded" })
	public void readyToDrag(final DnDClient dragFrom, Draggable dragObj, Rect src, boolean centerToDownX, boolean centerToDownY){
		cancelDrag();
		finished = false;
		dragSpace = new RelativeLayout(context.getApplicationContext());
		this.dragFrom = dragFrom;
		dragOn = dragFrom;
		dragView = new ImageView(context.getApplicationContext());
		this.dragObj = dragObj;
		rect = new Rect();
		dragView.setImageDrawable(dragObj.getDragImage(dragFrom, (int)downX, (int)downY));
		dragView.measure(0, 0);
		dragView.setScaleType(ImageView.ScaleType.FIT_XY);
		rect.set(src);
		if(centerToDownX){
			// Uses half the measured width on each side, so an odd width loses a pixel: 51 becomes
			// 25 on each side, 50 in total.
			rect.left = (int)downX - (dragView.getMeasuredWidth() >> 1);
			rect.right = (int)downX + (dragView.getMeasuredWidth() >> 1);
		}
		if(centerToDownY){
			rect.top = (int)downY - (dragView.getMeasuredHeight() >> 1);
			rect.bottom = (int)downY + (dragView.getMeasuredHeight() >> 1);
		}
		pumpup(rect);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(rect.width(), rect.height());
		p.leftMargin = rect.left;
		p.topMargin = rect.top;
		p.rightMargin = - rect.width();
		p.bottomMargin = - rect.height();
		dragSpace.addView(dragView, p);
		Animation ani;
		ani = createFromAnimation(src, rect);
		ani.setDuration(PUMPUP_DURATION);
		ani.setInterpolator(PUMPUP_INTERPOLATOR);
		dragView.startAnimation(ani);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.x = 0;
		params.y = 0;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.flags =
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		// With an Activity the overlay copies its fullscreen and translucent bar flags so both
		// windows lay out alike; any other context needs a system alert window type.
		if(context instanceof Activity){
			Activity activity = ((Activity)context);
			WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
			params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
			if(Build.VERSION.SDK_INT >= 19){
				params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
				params.flags |= attrs.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			}else if(Build.VERSION.SDK_INT >= 11){
				// Before API 19 the transparent-background flag is found by reflection; 0 means it
				// is unavailable and nothing is copied.
				int flag = resolveTransparentStatusBarFlag();
				if(flag != 0){
					params.systemUiVisibility |= attrs.systemUiVisibility & flag;
				}
			}
		}else{
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		params.format = PixelFormat.TRANSLUCENT;
		WindowManager wm;
		if(context instanceof Activity){
			wm = ((Activity)context).getWindowManager();
		}else{
			wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		}
		wm.addView(dragSpace, params);
		moved = false;
		onDraggingStatusChanged();
	}
	
    /**
     * Returns the public static int field of that name on View, or 0 when it is absent, not an
     * int, or unreadable.
     */
    private static int resolveTransparentStatusBarFlag() {
        try {
        	Field field = View.class.getField("SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND");
            if (field.getType() == int.class) {
                return field.getInt(null);
            }
        } catch (Exception e) {
        }
        return 0;
    }

	/**
	 * Grows each side by 5% of the size, so the whole rect grows 10%: 100 wide gives dx 5 and a
	 * result 110 wide. The int cast truncates, so sides under 20 pixels do not grow.
	 */
	private static void pumpup(Rect rect){
		int dx = (int)(rect.width() * (PUMPUP - 1)), dy = (int)(rect.height() * (PUMPUP - 1));
		rect.left -= dx;
		rect.top -= dy;
		rect.right += dx;
		rect.bottom += dy;
	}
	
	public void cancelDrag(){
		// The status hook fires only if a drag was actually active.
		// A drop still animating has finished, so its clients hear no drag-out or cancel.
		boolean finishedBak = finished;
		if(!finishedBak && dragOn != null){
			dragOn.onDragOut(dragObj);
			dragOn = null;
		}
		if(!finishedBak && dragFrom != null){
			dragFrom.onCancelDrag(dragObj);
		}
		// Runs even with no active drag, so a cancel during a drop animation removes the overlay
		// at once, and the posted cleanup in drop then finds a different dragSpace and skips.
		clearDrag();
		finished = true;
		moved = false;
		if(!finishedBak){
			onDraggingStatusChanged();
		}
	}
	
	/**
	 * Each part is null-checked and then cleared, so a second call does nothing.
	 */
	private void clearDrag(){
		if(dragSpace != null){
			WindowManager wm;
			wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(dragSpace);
			dragSpace.removeAllViews();
		}
		if(dragView != null){
			dragView.setImageDrawable(null);
		}
		if(dragObj != null){
			dragObj.onRelease();
		}
		dragOn = null;
		dragSpace = null;
		dragView = null;
		dragObj = null;
		dragFrom = null;
	}
	
	/**
	 * The reverse of createFromAnimation: starts at identity and ends scaled by the ratio of to
	 * over from and shifted by the corner offset.
	 */
	public static AnimationSet createToAnimation(Rect from, Rect to){
		AnimationSet set = new AnimationSet(true);
		Animation ani = new ScaleAnimation(1, to.width() / (float)from.width(), 1, to.height() / (float)from.height());
		set.addAnimation(ani);
		ani = new TranslateAnimation(0, to.left - from.left, 0, to.top - from.top);
		set.addAnimation(ani);
		return set;
	}

	/**
	 * The flag passed to onDrop is true when the finger never passed slop. The source gets
	 * afterDrop on success or onCancelDrag on refusal. If the target fills out[0], the image
	 * animates into it and the overlay goes afterwards; otherwise it goes at once. Either way
	 * finished is set now.
	 */
	private void drop(){
		Rect out[] = new Rect[1];
		boolean ret = dragOn.onDrop(dragObj, dragFrom, (int)curX, (int)curY, !moved, out);
		if(ret){
			dragFrom.afterDrop(dragOn, dragObj);
		}else{
			dragFrom.onCancelDrag(dragObj);
		}
		if(out[0] != null){
			int[] location = new int[2];
			dragView.getLocationOnScreen(location);
			Rect from = new Rect(location[0], location[1], location[0] + dragView.getWidth(), location[1] + dragView.getHeight());
			Animation ani = createToAnimation(from, out[0]);
			ani.setDuration(DROP_DURATION);
			ani.setInterpolator(DROP_INTERPOLATOR);
			final RelativeLayout space = dragSpace;
			ani.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Posted so the overlay is torn down outside the animation callback, unless a
					// cancel or a new drag has already replaced it.
					space.post(new Runnable() {
						
						@Override
						public void run() {
							if(dragSpace == space){
								clearDrag();
							}
						}
					});
				}
			});
			dragView.startAnimation(ani);
		}else{
			clearDrag();
		}
		finished = true;
		onDraggingStatusChanged();
	}
	
	public long getDropDuration(){
		return DROP_DURATION;
	}

	/**
	 * Returns the client under a raw screen point, or null for none.
	 */
	public interface DropTargetSelector{
		DnDClient selectDropTarget(int x, int y);
	}

	/**
	 * Called when a drag starts, when it first passes slop, and when it ends by drop or by
	 * cancelling an active drag; empty here for subclasses to override.
	 */
	protected void onDraggingStatusChanged(){
	}
}
