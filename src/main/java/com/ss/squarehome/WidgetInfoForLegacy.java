/*
 * Describes a fixed-size widget given directly as w by h squares. It has no provider or package
 * and no quick action, and it creates a SquareAppWidget without provider info.
 */
package com.ss.squarehome;

import android.content.Context;
import android.widget.ImageView;

public class WidgetInfoForLegacy extends WidgetInfo {
	private String label;
	private int w, h;
	/**
	 * Static, so every instance shares the one theme preview built on first use.
	 */
	private static PreviewInfo previewInfo;
	
	public WidgetInfoForLegacy(int w, int h) {
		this.w = w;
		this.h = h;
		// For example, w 2 and h 1 give the label "2x1 Widget".
		label = String.format("%dx%d Widget", w, h);
	}
	
	@Override
	public String getLabel(Context context) {
		return label;
	}
	
	@Override
	public int widthNum(Context context) {
		return w;
	}
	
	@Override
	public int heightNum(Context context) {
		return h;
	}
	
	@Override
	public int getWidth(Context context) {
		return w * Square.getSquareSize();
	}

	@Override
	public int getHeight(Context context) {
		return h * Square.getSquareSize();
	}
	
	@Override
	public String getPackageName() {
		return null;
	}
	
	@Override
	public PreviewInfo getPreviewInfo(Context context) {
		if (previewInfo == null) {
			previewInfo = new PreviewInfo();
			previewInfo.pname = "[theme]";
			previewInfo.resId = 101;
			previewInfo.isIcon = false;
			// FIT_XY stretches the preview over the whole slot, which the list sizes from w and h.
			previewInfo.scaleType = ImageView.ScaleType.FIT_XY;
		}
		
		return previewInfo;
	}
	
	@Override
	public boolean hasQuickAction() {
		return false;
	}
	
	@Override
	protected Square createSquare(Context context) {
		return new SquareAppWidget(context);
	}
}
