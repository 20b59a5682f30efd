/*
 * Swaps images in a pair of stacked ImageViews, animating the new image in while the old one
 * animates out. The child whose drawable is not the field image receives the new drawable. Which
 * child counts as current is decided on each call by comparing its drawable with image, so the two
 * children trade roles with every change. Each call to setImageDrawable builds a fresh pair of 300
 * ms animations through createAnimations. Their shared listener empties the outgoing child when an
 * animation ends. clear() resets both children and all state.
 */
package com.ss.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AnimationImageView extends FrameLayout {

	/**
	 * These animation type codes are passed to setImageDrawable. RANDOM picks one of FROM_LEFT
	 * through FADE_IN, and NONE swaps the images with no animation.
	 */
	public static final int NONE = -2;
	public static final int RANDOM = -1;
	public static final int FROM_LEFT = 0;
	public static final int FROM_RIGHT = 1;
	public static final int FROM_TOP = 2;
	public static final int FROM_BOTTOM = 3;
	public static final int FADE_IN = 4;

	/**
	 * Both children fill the FrameLayout, and image2 is added later, so it draws above image1.
	 */
	private ImageView image1;
	private ImageView image2;

	/**
	 * Holds the drawable last set, or null after clearing; getCurrentView and getEmptyView compare
	 * the children against it.
	 */
	private Drawable image;
	
	private Animation aniIn;
	private Animation aniOut;
	
	public AnimationImageView(Context context) {
		super(context);
		onCreate();
	}

	public AnimationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}

	public AnimationImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onCreate();
	}

	@SuppressLint("NewApi")
	private void onCreate() {
		image1 = new ImageView(getContext());
		image1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(image1);
		image2 = new ImageView(getContext());
		image2.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(image2);
	}
	
	/**
	 * Slide distances come from the view's current size, so before layout, when the size is 0, the
	 * translate animations move nothing.
	 */
	private void createAnimations(int animationType) {
		int w = getWidth();
		int h = getHeight();

		if ( animationType == NONE ) {
			aniOut = aniIn = null;
		} else {
			if ( animationType == RANDOM ) {
				// Math.random()*5 lies in [0,5) and truncates to 0..4, which covers FROM_LEFT
				// through FADE_IN.
				animationType = (int) (Math.random()*5) % 5;
			}
			switch ( animationType ) {
			case FROM_LEFT :
				// The new image slides in from the left while the old one leaves to the right.
				// With w = 200, the new image moves from x -200 to 0 and the old one from 0 to
				// 200.
				aniIn = new TranslateAnimation(-w, 0, 0, 0);
				aniOut = new TranslateAnimation(0, w, 0, 0);
				break;
			case FROM_RIGHT :
				aniIn = new TranslateAnimation(w, 0, 0, 0);
				aniOut = new TranslateAnimation(0, -w, 0, 0);
				break;
			case FROM_TOP :
				aniIn = new TranslateAnimation(0, 0, -h, 0);
				aniOut = new TranslateAnimation(0, 0, 0, h);
				break;
			case FROM_BOTTOM :
				aniIn = new TranslateAnimation(0, 0, h, 0);
				aniOut = new TranslateAnimation(0, 0, 0, -h);
				break;
			case FADE_IN :
				aniIn = new AlphaAnimation(0, 1);
				aniOut = new AlphaAnimation(1, 0);
				break;
			}
			aniIn.setDuration(300);
			aniOut.setDuration(300);
			Animation.AnimationListener release = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
			
					@Override
					public void onAnimationRepeat(Animation animation) {}
			
					@Override
					public void onAnimationEnd(Animation animation) {
						// Release the view that has just been animated out
						ImageView empty = getEmptyView();
						empty.clearAnimation();
						empty.setImageDrawable(null);
					}
			};
			// A cleared image has no in animation, so the out animation releases the old view too.
			aniIn.setAnimationListener(release);
			aniOut.setAnimationListener(release);
		}
	}

	/**
	 * This overload uses a random animation type.
	 */
	public void setImageDrawable(Drawable d, ImageView.ScaleType scaleType) {
		setImageDrawable(d, scaleType, RANDOM);
	}
	
	public void setImageDrawable(Drawable d, ImageView.ScaleType scaleType, int animationType) {
		createAnimations(animationType);		
		
		if ( d != null ) {
			ImageView current = getCurrentView();
			ImageView empty = getEmptyView();
			
			// image is updated before the animations start, so when the listener runs,
			// getEmptyView returns the outgoing child, whose drawable no longer equals image.
			image = d;
			empty.setImageDrawable(image);
			empty.setScaleType(scaleType);
			
			if ( aniIn != null ) {
				current.startAnimation(aniOut);
				empty.startAnimation(aniIn);
			} else {
				// Without an animation, the old child is emptied at once and nothing waits for a
				// listener.
				current.setImageDrawable(null);
			}
		} else {
			ImageView current = getCurrentView();
			// getCurrentView was resolved before image became null, so the child that still shows
			// the picture is the one animated out.
			image = null;
			if ( aniOut != null ) {
				current.startAnimation(aniOut);
			} else {
				current.setImageDrawable(null);
			}
		}
	}
	
	public void setImageBitmap(Bitmap bm, ImageView.ScaleType scaleType) {
		if ( bm != null) {
			// The bitmap is wrapped with the app resources so that the drawable takes the display
			// density into account.
			setImageDrawable(new BitmapDrawable(getContext().getResources(),bm), scaleType);
		} else {
			setImageDrawable(null, scaleType);
		}
	}
	
	private ImageView getCurrentView() {
		// If both children hold the same drawable, or both hold null while image is null, image1
		// is treated as current and image2 as empty.
		return image1.getDrawable() == image ? image1 : image2;
	}
	
	private ImageView getEmptyView() {
		return image1.getDrawable() != image ? image1 : image2;
	}
	
	public void clear() {
		image1.clearAnimation();
		image1.setImageDrawable(null);
		image2.clearAnimation();
		image2.setImageDrawable(null);
		image = null;
		aniIn = null;
		aniOut = null;
	}
	
}
