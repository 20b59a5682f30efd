/*
 * Declares the callbacks each side of a drag receives; sources and targets share this one type, so
 * onDrop and afterDrop can name their counterpart.
 */
package com.ss.dnd;

import android.graphics.Rect;

/**
 * A drag source or drop target of DnD. Coordinates are raw screen pixels.
 */
public interface DnDClient{
	boolean isAcceptable(Draggable dragObj, int x, int y);
	void onStartDrag(Draggable dragObj);
	void onCancelDrag(Draggable dragObj);
	boolean onDrop(Draggable dragObj, DnDClient dragFrom, int x, int y, boolean notMoved, Rect[] out);
	void afterDrop(DnDClient dropTo, Draggable dragObj);
	void onDragIn(Draggable dragObj, boolean acceptable);
	void onDragging(Draggable dragObj, int x, int y, boolean acceptable);
	void onDragOut(Draggable dragObj);
	boolean maskBehind();
}
