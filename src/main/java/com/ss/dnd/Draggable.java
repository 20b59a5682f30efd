/*
 * Declares the dragged item: its per-client image and offsets under the finger, a release hook,
 * and an attached object.
 */
package com.ss.dnd;

import android.graphics.drawable.Drawable;

/**
 * What DnD carries from a drag source to a drop target.
 */
public interface Draggable{
	Drawable getDragImage(DnDClient dragOn, int x, int y);
	int getDragImageOffsetX(DnDClient dragOn, int x, int y);
	int getDragImageOffsetY(DnDClient dragOn, int x, int y);
	void onRelease();
	Object getExtraObject();
}
