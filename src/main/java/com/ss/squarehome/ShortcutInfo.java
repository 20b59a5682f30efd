/*
 * A draggable entry for an activity whose label and icon are loaded lazily and cached until reset
 * or removed. For dragging, it offers two images: the initial bitmap over non-Board targets, and a
 * rendered square preview centered on the touch over a Board. prepareSquare must run before a drag
 * over a Board so that the square image exists, and onRelease drops both images and the square.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;
import com.ss.iconpack.IconPack;

public class ShortcutInfo implements Draggable {
	ActivityInfo activityInfo;
	SquareShortcut square = null;
	private Drawable initialDragImage = null;
	private BitmapDrawable squareDragImage = null;
	private String label;
	private Drawable icon;

	public ShortcutInfo(ActivityInfo info) {
		activityInfo = info;
	}

	protected ShortcutInfo(String label, Drawable icon) {
		this.activityInfo = null;
		this.label = label;
		this.icon = icon;
	}

	public void resetLabel() {
		label = null;
	}

	public void resetIcon() {
		icon = null;
	}

	/**
	 * Loads the label from the package manager on first use and keeps it until resetLabel or
	 * onRemove.
	 */
	public String getLabel(Context context) {
		if (label == null)
			label = activityInfo.loadLabel(context.getPackageManager())
					.toString();
		return label;
	}

	/**
	 * Caches the icon. If loading runs out of memory the icon stays null, so the next call tries
	 * again.
	 */
	public Drawable getIcon(Context context) {
		if (icon == null) {
			ComponentName cmp = new ComponentName(U.getPackageName(activityInfo), 
					U.getClassName(activityInfo));
			try {
				icon = IconPack.getIcon(context, 
						U.getActivityIcon(context, cmp), 
						cmp);
			} catch (OutOfMemoryError e) {
				icon = null;
			}
		}
		// Bitmap icons come back as a new mutated drawable sharing the cached bitmap, so callers
		// can change its state without affecting the cache.
		return icon instanceof BitmapDrawable ? new BitmapDrawable(
				context.getResources(), ((BitmapDrawable) icon).getBitmap())
				.mutate() : icon;
	}

	public void onRemove() {
		label = null;
		icon = null;
	}

	public void setInitialDragImage(Context context, Bitmap bm) {
		initialDragImage = new BitmapDrawable(context.getResources(), bm);
	}

	@SuppressLint("NewApi")
	public void prepareSquare(Context context) {
		// Renders the square to a bitmap for dragging, then fades it to half alpha on API 11 and
		// later, or hides it on older levels.
		square = new SquareShortcut(context, this);
		square.setStyle(C.SQUARE_SHORTCUT_DEFAULT_STYLE);
		square.update();
		squareDragImage = new BitmapDrawable(context.getResources(),
				square.createBitmap());
		if (U.getAPILevel() >= 11)
			square.setAlpha(0.5f);
		else
			square.setVisibility(View.INVISIBLE);
	}

	@Override
	public Drawable getDragImage(DnDClient dragOn, int x, int y) {
		return (dragOn instanceof Board) ? squareDragImage : initialDragImage;
	}

	@Override
	public int getDragImageOffsetX(DnDClient dragOn, int x, int y) {
		// Minus half the width centers the image on the touch point, for example a bitmap 200
		// pixels wide gives -100.
		return (dragOn instanceof Board) ? -(squareDragImage.getBitmap()
				.getWidth() >> 1) : 0;
	}

	@Override
	public int getDragImageOffsetY(DnDClient dragOn, int x, int y) {
		return (dragOn instanceof Board) ? -(squareDragImage.getBitmap()
				.getHeight() >> 1) : 0;
	}

	@Override
	public void onRelease() {
		initialDragImage = null;
		square = null;
		squareDragImage = null;
	}

	@Override
	public Object getExtraObject() {
		// Null before prepareSquare and after onRelease.
		return square;
	}

	public ComponentName getComponent() {
		return new ComponentName(U.getPackageName(activityInfo), 
				U.getClassName(activityInfo));
	}
}
