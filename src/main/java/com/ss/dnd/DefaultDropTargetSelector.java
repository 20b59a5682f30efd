/*
 * Keeps weak references to registered drop clients, newest first, and picks the drop target under
 * a screen point by walking them in that order. A client that is not a View matches any point, and
 * hidden Views are skipped. A View whose on-screen bounds contain the point wins, and a missed
 * client whose maskBehind is true ends the search with null.
 */
package com.ss.dnd;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Find the first DropIn who may drop the target
 */
public class DefaultDropTargetSelector implements DnD.DropTargetSelector{
	/**
	 * Scratch buffer reused by getLocationOnScreen, so the scan allocates nothing per call.
	 */
	private int[] location = new int[2];
	
	private LinkedList<WeakReference<DnDClient>> refs = new LinkedList<WeakReference<DnDClient>>();
	
	@Override
	public DnDClient selectDropTarget(int x, int y) {
		DnDClient dropIn;
		View view;
        for (WeakReference<DnDClient> ref : refs) {
        	dropIn = ref.get();
        	if(dropIn == null){
        		continue;
        	}
			if(!(dropIn instanceof View)){
				return dropIn;
			}
			view = (View)dropIn;
			if(!view.isShown()){
				continue;
			}
        	view.getLocationOnScreen(location);
        	// Both edges are inclusive: a View at (100,200) that is 50 wide accepts x from 100
        	// through 150.
        	if (x >= location[0] && y >= location[1]
        			 && x <= location[0] + view.getWidth()
        			 && y <= location[1] + view.getHeight()){
        		return dropIn;
        	}
        	if(dropIn.maskBehind()){
        		return null;
        	}
		}
        return null;
	}

	public void put(DnDClient dropIn){
		remove(null); // remove the cleared references.
		if(dropIn != null){
			// Inserted at the head so the latest client is tested first; a second put of the same
			// client adds another reference rather than moving the first.
			refs.add(0, new WeakReference<DnDClient>(dropIn));
		}
	}

	public void remove(DnDClient dropIn){
        Iterator<WeakReference<DnDClient>> iter = refs.iterator();
		DnDClient e;
        while (iter.hasNext()) {
			e = iter.next().get();
        	// Every removal also prunes references whose clients were already collected.
        	if(e == null || e == dropIn){
        		iter.remove();
        	}
        }
	}
}
