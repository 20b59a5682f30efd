/*
 * Describes the divider tile for the widget picker: one cell by one cell, labelled from a string
 * resource, with no package and no quick action. Unlike the other tiles, it reports fixed width
 * and height values instead of the square size. Its preview stretches the divider art to fit, and
 * createSquare builds a SquareDivider.
 */
package com.ss.squarehome.widget;

import android.content.Context;
import android.widget.ImageView;

import com.ss.squarehome.Square;
import com.ss.squarehome.WidgetInfo;
import com.ss.squarehome.phone.R;

public class WidgetInfoDivider extends WidgetInfo {
	private PreviewInfo previewInfo;

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.divier);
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
		return 1000;
	}

	@Override
	public int getHeight(Context context) {
		return 220;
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
			previewInfo.resId = R.drawable.art_divider;
			previewInfo.isIcon = false;
			previewInfo.scaleType = ImageView.ScaleType.FIT_XY;

		}
		return previewInfo;
	}

	@Override
	protected Square createSquare(Context context) {
		return new SquareDivider(context);
	}

	@Override
	public boolean hasQuickAction() {
		return false;
	}
}
