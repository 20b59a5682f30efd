/*
 * Keeps the crop rectangle in bitmap pixels and converts it to view pixels only through scale and
 * offset. updateMapping recomputes these before every draw and touch, so a resize never leaves a
 * stale mapping. ACTION_DOWN decides whether a gesture moves or scales, and ACTION_MOVE applies
 * that choice while keeping the rectangle inside the bitmap at the fixed aspect.
 */
package com.ss.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted to the view with one crop rectangle of a fixed aspect ratio. Dragging
 * inside the rectangle moves it, and dragging one of its corners scales it.
 */
public class CropImageView extends View {
	private static final int MODE_NONE = 0, MODE_MOVE = 1, MODE_SCALE = 2;

	private Bitmap bitmap;
	private float aspect;
	/**
	 * The crop rectangle in bitmap pixels.
	 */
	private RectF crop = new RectF();
	/**
	 * Bitmap to view mapping: view = bitmap * scale + offset.
	 */
	private float scale, offsetX, offsetY;
	private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint dimPaint = new Paint();
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 24 dp grab radius around corners; a third of it is the drawn handle, and twice it is the
	 * smallest crop width on screen.
	 */
	private float touchRadius;
	private int mode = MODE_NONE;
	/**
	 * While scaling, the corner that stays put (bitmap pixels) and the direction the grabbed
	 * corner lies in from it.
	 */
	private float anchorX, anchorY, dirX, dirY;
	/**
	 * Previous finger position in view pixels, for move deltas.
	 */
	private float lastX, lastY;

	public CropImageView(Context context) {
		super(context);
		onCreate();
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	}

	private void onCreate() {
		float density = getResources().getDisplayMetrics().density;
		touchRadius = 24 * density;
		dimPaint.setColor(0x99000000);
		linePaint.setColor(0xFFFFFFFF);
		linePaint.setStrokeWidth(2 * density);
	}

	/**
	 * Sets the image and starts with the largest centred rectangle of aspectX:aspectY.
	 */
	public void setBitmap(Bitmap bitmap, int aspectX, int aspectY) {
		this.bitmap = bitmap;
		aspect = (float)aspectX / aspectY;
		float bw = bitmap.getWidth(), bh = bitmap.getHeight();
		float w = bw, h = bh;
		// A 400x300 bitmap at aspect 1 is wider than 1, so w becomes 300 and the crop starts at
		// (50, 0, 350, 300).
		if (w / h > aspect)
			w = h * aspect;
		else
			h = w / aspect;
		crop.set((bw - w) / 2, (bh - h) / 2, (bw + w) / 2, (bh + h) / 2);
		invalidate();
	}

	/**
	 * Returns the crop rectangle in bitmap pixels.
	 */
	public Rect getCropRect() {
		Rect r = new Rect();
		// Each edge is rounded to the nearest pixel.
		crop.round(r);
		return r;
	}

	private void updateMapping() {
		// Fits the whole bitmap in the view, centred; a 2000x1000 bitmap in a 1000x800 view gets
		// scale 0.5 and offsets 0 and 150.
		scale = Math.min((float)getWidth() / bitmap.getWidth(), (float)getHeight() / bitmap.getHeight());
		offsetX = (getWidth() - bitmap.getWidth() * scale) / 2;
		offsetY = (getHeight() - bitmap.getHeight() * scale) / 2;
	}

	private RectF getViewCrop() {
		return new RectF(crop.left * scale + offsetX, crop.top * scale + offsetY,
				crop.right * scale + offsetX, crop.bottom * scale + offsetY);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) return;
		updateMapping();
		canvas.save();
		canvas.translate(offsetX, offsetY);
		canvas.scale(scale, scale);
		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
		canvas.restore();

		RectF r = getViewCrop();
		// The top and bottom strips span the full width and the side strips only the crop's
		// height, so the four never overlap and the dimming is even.
		canvas.drawRect(0, 0, getWidth(), r.top, dimPaint);
		canvas.drawRect(0, r.bottom, getWidth(), getHeight(), dimPaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, dimPaint);
		canvas.drawRect(r.right, r.top, getWidth(), r.bottom, dimPaint);

		linePaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(r, linePaint);
		linePaint.setStyle(Paint.Style.FILL);
		float handle = touchRadius / 3;
		canvas.drawCircle(r.left, r.top, handle, linePaint);
		canvas.drawCircle(r.right, r.top, handle, linePaint);
		canvas.drawCircle(r.left, r.bottom, handle, linePaint);
		canvas.drawCircle(r.right, r.bottom, handle, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) return false;
		updateMapping();
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			RectF r = getViewCrop();
			mode = MODE_NONE;
			// Corners are tested first, so a small rectangle can still be scaled.
			float[][] corners = {{r.left, r.top}, {r.right, r.top}, {r.left, r.bottom}, {r.right, r.bottom}};
			for (float[] c : corners) {
				if (Math.hypot(x - c[0], y - c[1]) <= touchRadius) {
					mode = MODE_SCALE;
					// c holds values copied from r, so the exact comparisons pick the side, and
					// the anchor is set to the opposite corner.
					dirX = c[0] == r.left ? -1 : 1;
					dirY = c[1] == r.top ? -1 : 1;
					anchorX = dirX < 0 ? crop.right : crop.left;
					anchorY = dirY < 0 ? crop.bottom : crop.top;
					break;
				}
			}
			if (mode == MODE_NONE && r.contains(x, y))
				mode = MODE_MOVE;
			lastX = x;
			lastY = y;
			// Returning false when nothing is hit gives up the rest of the gesture.
			return mode != MODE_NONE;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_MOVE) {
				float dx = (x - lastX) / scale, dy = (y - lastY) / scale;
				// Clamped so the rectangle never leaves the bitmap; with crop.left at 10, a drag
				// of -30 becomes -10.
				dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx));
				dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy));
				crop.offset(dx, dy);
			}
			else if (mode == MODE_SCALE) {
				// The width follows whichever side the finger pulls further, then is kept inside
				// the bitmap on both axes and above the minimum size.
				float w = ((x - offsetX) / scale - anchorX) * dirX;
				float h = ((y - offsetY) / scale - anchorY) * dirY;
				w = Math.max(w, h * aspect);
				float maxW = Math.min(dirX > 0 ? bitmap.getWidth() - anchorX : anchorX,
						(dirY > 0 ? bitmap.getHeight() - anchorY : anchorY) * aspect);
				// For example, at aspect 1 with anchor (100, 100) pulled down-right in a 400x300
				// bitmap and the finger at bitmap (250, 180): w is 150, h is 80, w stays 150, and
				// maxW is min(300, 200) = 200, so the crop becomes (100, 100, 250, 250). When maxW
				// is below the minimum, maxW wins.
				w = Math.min(Math.max(w, touchRadius * 2 / scale), maxW);
				h = w / aspect;
				crop.set(dirX > 0 ? anchorX : anchorX - w, dirY > 0 ? anchorY : anchorY - h,
						dirX > 0 ? anchorX + w : anchorX, dirY > 0 ? anchorY + h : anchorY);
			}
			lastX = x;
			lastY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Clearing the mode makes later moves do nothing until the next hit.
			mode = MODE_NONE;
			return true;
		}
		return true;
	}
}
