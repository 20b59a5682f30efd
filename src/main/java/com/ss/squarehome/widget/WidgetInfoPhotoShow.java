package com.ss.squarehome.widget;

import android.content.Context;
import android.widget.ImageView;

import com.ss.squarehome.Square;
import com.ss.squarehome.WidgetInfo;
import com.ss.squarehome.phone.R;

/**
 * Describes the photo slideshow tile for the widget picker: one cell by one cell, sized to one
 * square, labelled with the same string SquarePhotoShow uses as its title.
 */
public class WidgetInfoPhotoShow extends WidgetInfo {
	private PreviewInfo previewInfo;

	@Override
	public String getLabel(Context context) {
		return context.getString(R.string.photo_show);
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
		// Built once per instance; the preview uses the system gallery icon as an icon, centered
		// inside, the same drawable the tile shows before its first photo.
		if (previewInfo == null) {
			previewInfo = new PreviewInfo();
			previewInfo.pname = "[internal]";
			previewInfo.resId = android.R.drawable.ic_menu_gallery;
			previewInfo.isIcon = true;
			previewInfo.scaleType = ImageView.ScaleType.CENTER_INSIDE;

		}
		return previewInfo;
	}

	@Override
	protected Square createSquare(Context context) {
		// Each placement gets a new slideshow, whose folder comes from onLoad or the chooser.
		return new SquarePhotoShow(context);
	}

	@Override
	public boolean hasQuickAction() {
		return false;
	}
}
