/*
 * Draws a full-width divider row on the board: the constructor builds a frame holding a two-pixel
 * line and colours it at once, widthNum and measureHeight fix its size from the column count and
 * the divider height setting, and applyColor is the one hook with a body, painting the line in the
 * dimmed text colour. It stores nothing in JSON and offers no options, so resizing is refused and
 * every other hook is empty.
 */
package com.ss.squarehome.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.P;

import org.json.JSONObject;

/**
 * A strip across the whole row with a thin line in the middle. Its height is half a square
 * scaled by P.getDividerHeight (50..200 %), so by default it is half a square high.
 */
public class SquareDivider extends SquareWidget {
	/**
	 * Kept so that applyColor can recolour the line whenever the style changes.
	 */
	private View line;

	public SquareDivider(Context context) {
		super(context);

		FrameLayout strip = new FrameLayout(context);
		line = new View(context);
		// Two pixels thick, centred vertically and as wide as the strip.
		strip.addView(line, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2, Gravity.CENTER_VERTICAL));
		addView(strip);
		// Squares made from the widget list never get a JSON load, so the line takes its colour
		// here.
		applyStyle();
	}

	@Override
	public int widthNum() {
		// Board clips this to the column count and moves the strip to column 0.
		return P.getColumnSize();
	}

	@Override
	public int measureHeight() {
		// Half a square times the setting's factor, cut to an int: with a square of 240 px and a
		// factor of 1.5 the strip is 120 * 1.5 = 180 px high.
		return (int) (getSquareSize() / 2 * P.getDividerHeight(getContext()));
	}

	@Override
	public boolean isResizable() {
		return false;
	}

	@Override
	public void onLoad(JSONObject from) throws Exception {
	}

	@Override
	public void onSave(JSONObject to) throws Exception {
	}

	@Override
	public int getType() {
		return C.SQUARE_DIVIDER_WIDGET;
	}

	@Override
	public void onAppInfo() {
	}

	@Override
	public void onUninstall() {
	}

	@Override
	public void onDelete() {
	}

	@Override
	public boolean hasPackageInfo() {
		return false;
	}

	@Override
	public void onClicked(MainActivity mainActivity) {
	}

	@Override
	public void onVoiceCommand(MainActivity mainActivity) {
	}

	@Override
	public void onDrop(MainActivity mainActivity) {
	}

	@Override
	public void onIconSizeChanged() {
	}

	@Override
	public boolean hasOptions() {
		return false;
	}

	@Override
	public void onOptions(MainActivity mainActivity) {
	}

	@Override
	public void update() {
	}

	@Override
	protected void applyColor(int normalTextColor, int dimmedTextColor) {
		line.setBackgroundColor(dimmedTextColor);
	}

	@Override
	public void clearContent() {
	}

	@Override
	public void onInstalledAppsChanged() {
	}

	@Override
	protected void onUpdateFolderThumbnail(View thumb) {
	}
}
