/*
 * A root layout that shows a wallpaper in one of two ways. In fit-to-screen mode it sets the
 * wallpaper as the layout's background. Otherwise it uses a private ImageView with center crop,
 * which is never added as a child. That view is sized by hand whenever the layout's size changes
 * and is drawn beneath the children in dispatchDraw.
 */
package com.ss.squarehome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ss.squarehome.phone.R;

public class RootLayout extends RelativeLayout {

	private ImageView wallpaper;
	private Space space;
	private boolean fitToScreen;

	public RootLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RootLayout(Context context) {
		super(context);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn before super.dispatchDraw so every child paints over the wallpaper.
		if (wallpaper != null && !fitToScreen) {
			wallpaper.draw(canvas);
		}
		super.dispatchDraw(canvas);
	}

	public void setWallpaper(Drawable d, boolean fitToScreen) {

		// Scale large wallpaper bitmaps down to the screen size
		DisplayMetrics m = getResources().getDisplayMetrics();
		if (d instanceof BitmapDrawable) {
			Bitmap src = ((BitmapDrawable) d).getBitmap();
			Bitmap bm = U.unweight(src, m.widthPixels, m.heightPixels, true);
			// Wraps a new drawable only when a different bitmap comes back, and otherwise keeps
			// the caller's drawable.
			if (bm != src)
				d = new BitmapDrawable(getContext().getResources(), bm);
		}
		this.fitToScreen = fitToScreen;
		if (fitToScreen) {
			U.setBackground(RootLayout.this, d);
			wallpaper = null;
		} else {
			// Clears the background so it does not show under the cropped image, and reuses any
			// existing ImageView.
			U.setBackground(RootLayout.this, null);
			if (wallpaper == null) {
				wallpaper = new ImageView(getContext());
				wallpaper.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			wallpaper.setImageDrawable(d);
			// Before the first layout the size is still zero, so sizing waits for onSizeChanged.
			if (getWidth() > 0 && getHeight() > 0)
				adjustWallpaperSize(getWidth(), getHeight());
		}
	}

	/**
	 * Measures and lays out by hand because the ImageView is not part of the hierarchy and gets no
	 * layout passes.
	 */
	private void adjustWallpaperSize(int w, int h) {
		wallpaper.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		wallpaper.layout(0, 0, w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (space == null)
			space = (Space) findViewById(R.id.space);
		if (wallpaper != null)
			adjustWallpaperSize(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
