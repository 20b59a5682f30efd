/*
 * Describes the weather widget to the launcher as a fixed 2-by-2 tile sized from
 * Square.getSquareSize(). It supplies a preview built once from a drawable resource, reports no
 * package name and no quick action, and creates a SquareWeather when the widget is placed.
 */
package com.ss.squarehome.widget;

import android.content.Context;
import android.widget.ImageView;

import com.ss.squarehome.Square;
import com.ss.squarehome.WidgetInfo;
import com.ss.squarehome.phone.R;

public class WidgetInfoWeather extends WidgetInfo  {

	private PreviewInfo previewInfo;
	
	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.weather);
	}

	@Override
	public int widthNum(Context context) {
		return 2;	
	}

	@Override
	public int heightNum(Context context) {
		return 2;
	}

	@Override
	public int getWidth(Context context) {
		// The pixel size is two grid cells, so a square size of 120 gives 240.
		return 2 * Square.getSquareSize();
	}
	
	@Override
	public int getHeight(Context context) {
		return 2 * Square.getSquareSize();
	}

	@Override
	public String getPackageName() {
		return null;
	}

	@Override
	public PreviewInfo getPreviewInfo(Context context) {
		// The preview is built on the first request and cached in the field, so every later call
		// returns the same PreviewInfo instance.
		if ( previewInfo == null ) {
			previewInfo = new PreviewInfo();
			previewInfo.pname = "[internal]";
			previewInfo.resId = R.drawable.art_01d;
			previewInfo.isIcon = false;
			previewInfo.scaleType = ImageView.ScaleType.FIT_CENTER;
		}
		return previewInfo;
	}

	@Override
	public boolean hasQuickAction() {
		return false;
	}

	@Override
	protected Square createSquare(Context context) {
		return new SquareWeather(context);
	}

	
}
