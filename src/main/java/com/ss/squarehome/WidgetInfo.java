/*
 * Describes a widget that can be dragged from the widget list onto the board. Subclasses give its
 * size in squares and pixels, its label, package, preview and the Square it creates. A drag uses
 * the members in order: setInitialDragImage stores a snapshot of the list cell, prepareSquare
 * builds the real Square and its bitmap when the drag starts, and getDragImage picks one of the
 * two images by target. onRelease drops all three references, and getExtraObject hands the
 * prepared square to whoever asks for it.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;

import java.util.Locale;

public abstract class WidgetInfo implements Draggable {
	/**
	 * Names a preview drawable by package and resource id. The pname markers "[theme]" and
	 * "[internal]" pick non-package sources.
	 */
	public static class PreviewInfo {
		public String pname;
		public int resId;
		public boolean isIcon;
		public ImageView.ScaleType scaleType;
		
		public Drawable getPreviewImage(Context context) {
			Drawable preview = null;
			
			// Three sources: "[theme]" goes through T.getDrawable and "[internal]" uses this app's
			// own resources. Any other name is treated as a package, read through PackageManager.
			if (pname.equals("[theme]"))
				preview = T.getDrawable(context, resId, true);
			else if (pname.equals("[internal]"))
				preview = context.getResources().getDrawable(resId);
			else {
				PackageManager m = context.getPackageManager();
				
				// Any exception, such as a package that is not installed, leaves the result null.
				try {
					Resources res = m.getResourcesForApplication(pname);
					preview = res.getDrawable(resId);
				} catch (Exception e) {}
			}
			
			return preview;
		}
		
		/**
		 * Equality uses only pname and resId and ignores isIcon and scaleType, so it can serve as
		 * a cache key.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			else if (o instanceof PreviewInfo) {
				PreviewInfo other = (PreviewInfo)o;
				
				return pname.equals(other.pname) && resId == other.resId;
			}
			else
				return false;
		}
		
		/**
		 * Hashes the text "pname/resId", so objects that are equal by pname and resId get the same
		 * hash, as equals requires.
		 */
		@Override
		public int hashCode() {
			return String.format(Locale.ENGLISH, "%s/%d", pname, resId).hashCode();
		}
	}
	
	private Drawable initialDragImage = null;
	Square square = null;
	private BitmapDrawable squareDragImage = null;
    
    public void setInitialDragImage(Context context, Bitmap bm) {
    	initialDragImage = new BitmapDrawable(context.getResources(), bm);
    }
    
    /**
     * Returns false when the square cannot render a bitmap; the widget list treats that as running
     * out of memory.
     */
    @SuppressLint("NewApi")
	public boolean prepareSquare(Context context) {
    	boolean ok;
    	
    	square = createSquare(context);
    	square.setStyle(C.SQUARE_APP_WIDGET_DEFAULT_STYLE);
    	square.setSize(widthNum(context), heightNum(context));
    	Bitmap temp = square.createBitmap();
    	
    	if (temp == null) {
    		ok = false;
    	}
    	else {
	    	squareDragImage = new BitmapDrawable(context.getResources(), temp);
	    	ok = true;
	    	
			// The live square is dimmed to half opacity after its bitmap is taken. View.setAlpha
			// only exists from API level 11, so older systems hide the square instead.
			if (U.getAPILevel() >= 11)
				square.setAlpha(0.5f);
			else
				square.setVisibility(View.INVISIBLE);
    	}
    	
    	return ok;
    }
    
	public abstract int widthNum(Context context);
	
	public abstract int heightNum(Context context);
	
	public abstract int getWidth(Context context);
	
	public abstract int getHeight(Context context);
	
	public abstract String getLabel(Context context);
	
	public abstract String getPackageName();
	
	public abstract PreviewInfo getPreviewInfo(Context context);
	
	public abstract boolean hasQuickAction();
    
	protected abstract Square createSquare(Context context);

	@Override
	public Drawable getDragImage(DnDClient dragOn, int x, int y) {
		return (dragOn instanceof Board) ? squareDragImage : initialDragImage;
	}
	
	/**
	 * A negative half width centres the board image on the pointer, e.g. a 200x100 bitmap gives
	 * offsets -100 and -50. This relies on squareDragImage set by a successful prepareSquare.
	 */
	@Override
	public int getDragImageOffsetX(DnDClient dragOn, int x, int y) {
		return (dragOn instanceof Board) ? -(squareDragImage.getBitmap().getWidth() >> 1) : 0;
	}
	
	@Override
	public int getDragImageOffsetY(DnDClient dragOn, int x, int y) {
		return (dragOn instanceof Board) ? -(squareDragImage.getBitmap().getHeight() >> 1) : 0;
	}
	
	@Override
	public void onRelease() {
		initialDragImage = null;
		square = null;
		squareDragImage = null;
	}

	@Override
	public Object getExtraObject() {
		return square;
	}
}
