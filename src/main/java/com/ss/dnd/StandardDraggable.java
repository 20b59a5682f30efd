/*
 * A Draggable carrying a caller-supplied extra object and one drag image shown the same for every
 * target, offset by half its intrinsic size. The image is held weakly, so it can be collected once
 * the caller lets it go. After that, or after onRelease, getDragImage returns null and both
 * offsets return 0.
 */
package com.ss.dnd;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

public class StandardDraggable implements Draggable{
	private WeakReference<Drawable> refDragImage;
	private Object extraObj;
	
	public void setExtraObject(Object extraObject){
		extraObj = extraObject;
	}
	
	public void setDragImage(Drawable d){
		refDragImage = new WeakReference<Drawable>(d);
	}
	
	@Override
	public Object getExtraObject(){
		return extraObj;
	}
	
	@Override
	public Drawable getDragImage(DnDClient dragOn, int x, int y){
		return refDragImage == null ? null : refDragImage.get();
	}
	
	@Override
	public int getDragImageOffsetX(DnDClient dragOn, int x, int y){
		Drawable d = refDragImage == null ? null : refDragImage.get();
		return d == null ?
				0 : d.getIntrinsicWidth() >> 1;
	}
	
	@Override
	public int getDragImageOffsetY(DnDClient dragOn, int x, int y){
		Drawable d = refDragImage == null ? null : refDragImage.get();
		return d == null ?
				0 : d.getIntrinsicHeight() >> 1;
	}
	
	@Override
	public void onRelease(){
		refDragImage = null;
	}
}
