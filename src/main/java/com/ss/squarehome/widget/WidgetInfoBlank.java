/*
 * Describes the blank tile for the widget picker: one cell by one cell, sized to one square,
 * labelled from a string resource, with no package and no quick action. Its preview shows a
 * transparent drawable stretched to fit. createSquare builds a SquareBlank for each placement.
 */
package com.ss.squarehome.widget;

import android.content.Context;
import android.widget.ImageView;

import com.ss.squarehome.Square;
import com.ss.squarehome.WidgetInfo;
import com.ss.squarehome.phone.R;

public class WidgetInfoBlank extends WidgetInfo {
	private PreviewInfo previewInfo;

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.blank);
	}

	@Override
	public int widthNum(Context context) {
		return 1;
	}

	@Override
	public int heightNum(Context context) {
		return 1;
	}

	@Override
	public int getWidth(Context context) {
		return Square.getSquareSize();
	}

	@Override
	public int getHeight(Context context) {
		return Square.getSquareSize();
	}

	@Override
	public String getPackageName() {
		return null;
	}

	@Override
	public PreviewInfo getPreviewInfo(Context context) {
		// Built on the first call and reused by later calls on this instance.
		if (previewInfo == null) {
			previewInfo = new PreviewInfo();
			previewInfo.pname = "[internal]";
			previewInfo.resId = R.drawable.transparent;
			previewInfo.isIcon = false;
			previewInfo.scaleType = ImageView.ScaleType.FIT_XY;

		}
		return previewInfo;
	}

	@Override
	protected Square createSquare(Context context) {
		return new SquareBlank(context);
	}

	@Override
	public boolean hasQuickAction() {
		return false;
	}
}
