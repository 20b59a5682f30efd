/*
 * Turns a single touch stream into a string of direction letters ('r', 'l', 'd', 'u'), using
 * static state shared by all callers, and hands that string to a weakly held listener when the
 * finger lifts. A letter is added when movement from an anchor point passes the threshold in a new
 * direction, and the anchor then moves to that point. A gesture whose first direction is up is
 * cancelled, and so is any ACTION_CANCEL.
 */
package com.ss.squarehome;

import android.view.MotionEvent;

import java.lang.ref.WeakReference;

public class Gesture{
	public static interface GestureListener{
		void onGesture(String codes);
	}
	
	private static StringBuffer code = new StringBuffer();
	private static float x, y;
	private static boolean canceled;
	private static char last = '0';
	/**
	 * Distance in pixels on either axis that counts as a move; it stays 0 until setThreshold is
	 * called.
	 */
	private static float threshold;
	/**
	 * Held weakly, so registering a listener here does not keep it alive.
	 */
	private static WeakReference<GestureListener> refListener;
	
	public static void setThreshold(float pixels){
		threshold = pixels;
	}
	
	public static void setListener(GestureListener listener){
		refListener = new WeakReference<GestureListener>(listener);
	}
	
	public static void onTouchEvent(MotionEvent event){
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			code.delete(0, code.length());
			x = event.getRawX();
			y = event.getRawY();
			last = '0';
			canceled = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			if(!canceled){
				float dx = Math.abs(event.getRawX() - x);
				float dy = Math.abs(event.getRawY() - y);
				char ld = 'x'; 
				// When both axes pass the threshold, the larger one decides; e.g. with a threshold
				// of 20, dx 40 and dy 30 yield 'r' or 'l'.
				if(dx > threshold && dy > threshold){
					if(dx > dy){
						if(event.getRawX() > x){
							ld = 'r';
						}else{
							ld = 'l';
						}
					}else{
						if(event.getRawY() > y){
							ld = 'd';
						}else{
							ld = 'u';
						}
					}
				}else if(dx > threshold){
					if(event.getRawX() > x){
						ld = 'r';
					}else{
						ld = 'l';
					}
				}else if(dy > threshold){
					if(event.getRawY() > y){
						ld = 'd';
					}else{
						ld = 'u';
					}
				}
				
				// An upward first move cancels the whole gesture, so getCode returns "" and the
				// listener is not called on lift.
				if(last == '0' && ld == 'u'){
					cancel();
				}else if(ld != 'x' && last != ld){
					code.append(ld);
					last = ld;
					x = event.getRawX();
					y = event.getRawY();
				}else{
					// For no move or a repeat of the same direction, the anchor follows the
					// farthest point reached in that direction, so a later reversal is measured
					// from that peak.
					switch(last){
					case 'r':
						if(event.getRawX() > x) x = event.getRawX();
						break;
					case 'l':
						if(event.getRawX() < x) x = event.getRawX();
						break;
					case 'd':
						if(event.getRawY() > y) y = event.getRawY();
						break;
					case 'u':
						if(event.getRawY() < y) y = event.getRawY();
						break;
					}
				}
			}
			
			// The direction step above runs first on ACTION_UP, so the final movement is in the
			// code before the listener sees it; resetting last makes isStarted report false
			// afterwards.
			if(event.getAction() == MotionEvent.ACTION_UP){
				if(!canceled && refListener != null && refListener.get() != null) {
					refListener.get().onGesture(getCode());
				}
				last = '0';
			}
			
			break;
		case MotionEvent.ACTION_CANCEL:
			cancel();
			break;
		}
	}
	
	public static void cancel(){
		code.delete(0, code.length());
		canceled = true;
		last = '0';
	}
	
	public static String getCode(){
		return canceled ? "" : code.toString();
	}
	
	public static boolean isStarted(){
		return last != '0';
	}
}
