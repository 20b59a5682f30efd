/*
 * Wraps an AppWidgetProviderInfo as a draggable widget. Its pixel size is rounded up to whole
 * squares, and its preview comes from the provider's package. Its square is a SquareAppWidget
 * bound to the provider.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.widget.ImageView;

public class WidgetInfoAppWidget extends WidgetInfo {
	AppWidgetProviderInfo providerInfo;
	
	private PreviewInfo previewInfo = null; 
	
	public WidgetInfoAppWidget(AppWidgetProviderInfo providerInfo) {	
		if (providerInfo != null)
			this.providerInfo = providerInfo;
	}
	
	@Override
	public int widthNum(Context context) {
		return getSquares(U.getInitialAppWidgetWidth(context, providerInfo));
	}
	
	@Override
	public int heightNum(Context context) {
		return getSquares(U.getInitialAppWidgetHeight(context, providerInfo));
	}
	
	/**
	 * Rounds up, e.g. length 250 with square size 100 gives ceil(2.5) = 3. getWidth then reports
	 * 300, so pixel sizes are always multiples of the square size.
	 */
	private int getSquares(int length) {
		return (int) Math.ceil((double)length / Square.getSquareSize());
	}
	
	@Override
	public int getWidth(Context context) {
		return widthNum(context) * Square.getSquareSize();
	}
	
	@Override
	public int getHeight(Context context) {
		return heightNum(context) * Square.getSquareSize();
	}
	
	@Override
	public String getLabel(Context context) {
		return providerInfo.label;
	}
	
	@Override
	public String getPackageName() {
		return providerInfo.provider.getPackageName();
	}
	
	/**
	 * The result is cached per instance. If building it fails, the cache stays null and the next
	 * call tries again.
	 */
	@SuppressLint("NewApi")
	@Override
	public PreviewInfo getPreviewInfo(Context context) {
		if (previewInfo != null) {
			return previewInfo;
		}
		
		try {
			previewInfo = new PreviewInfo();
			previewInfo.pname = providerInfo.provider.getPackageName();
			
			// AppWidgetProviderInfo.previewImage exists from API level 11. A value of 0 means no
			// preview was declared, so the icon is used and marked isIcon, which the list draws
			// centred on a background.
			if (U.getAPILevel() >= 11) {
				if (providerInfo.previewImage == 0) {
					previewInfo.resId = providerInfo.icon;
					previewInfo.isIcon = true;
				}
				else {
					previewInfo.resId = providerInfo.previewImage;
					previewInfo.isIcon = false;
				}
			}
			else {
				previewInfo.resId = providerInfo.icon;
				previewInfo.isIcon = true;
			}
				
			previewInfo.scaleType = ImageView.ScaleType.FIT_START;
		} catch (Exception e) {
			e.printStackTrace();
			previewInfo = null;
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			previewInfo = null;
		}
		
		return previewInfo;
	}
	
	@Override
	public boolean hasQuickAction() {
		return true;
	}
	
	@Override
	protected Square createSquare(Context context) {
		return new SquareAppWidget(context, providerInfo);
	}
}
