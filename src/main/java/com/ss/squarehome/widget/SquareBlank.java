/*
 * Gives the board an empty tile: apart from the plain child added in the constructor, every hook
 * the base class requires is left empty or answers no, so the tile saves no data, has no package,
 * options or click action, and ignores colour, icon size and app changes.
 */
package com.ss.squarehome.widget;

import android.content.Context;
import android.view.View;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;

import org.json.JSONObject;

/**
 * An empty spacer tile. Its only child is a plain view, so the snapshot and the background have
 * something to act on.
 */
public class SquareBlank extends SquareWidget {

	public SquareBlank(Context context) {
		super(context);

		addView(new View(context));
	}

	@Override
	public void onLoad(JSONObject from) throws Exception {
	}

	@Override
	public void onSave(JSONObject to) throws Exception {
	}

	@Override
	public int getType() {
		return C.SQUARE_BLANK_WIDGET;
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
		// Answers false, like hasOptions below, so the tile claims no package of its own; its
		// onAppInfo and onUninstall do nothing either way.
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
