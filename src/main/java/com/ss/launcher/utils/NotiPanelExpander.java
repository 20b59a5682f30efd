/*
 * Opens the notification shade from an activity by calling the status bar system service through
 * reflection. For fullscreen windows it first adds an overlay view to the window manager, only
 * once, and defers the call until that view runs its posted task. destroy must then be called with
 * an activity whose window manager can remove that view.
 */
package com.ss.launcher.utils;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.reflect.Method;

public class NotiPanelExpander {
	
	/**
	 * Shared across calls and created from the application context; non-null only between the
	 * first fullscreen expand and destroy.
	 */
	private static ImageView dummyView = null;
	
	private NotiPanelExpander() {}
	
	public static void expand(final Activity activity) {
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			if (dummyView == null) {
				dummyView = new ImageView(activity.getApplicationContext());
				dummyView.setFocusable(true);

				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.x = 0;
				lp.y = 0;
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.MATCH_PARENT;
				lp.gravity = Gravity.TOP | Gravity.LEFT;
				// The overlay fills the screen but takes no touches or focus, so input still
				// reaches the activity.
				lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
				lp.format = PixelFormat.TRANSLUCENT;
				activity.getWindowManager().addView(dummyView, lp);
			}
			// Posting runs the expansion on the view's looper after the addView call has been
			// issued.
			dummyView.post(new Runnable() {
				@Override
				public void run() {
					expandPanel(activity);
				}
			});
		} else
			expandPanel(activity);
	}
	
	private static void expandPanel(Activity activity) {
		try {
		    Object sbservice = activity.getSystemService("statusbar");
		    if (sbservice != null) {
			    String method;
			    // The method name differs from API 17 on, so it is chosen by SDK level; lookup or
			    // invoke failures are only logged.
			    if (Build.VERSION.SDK_INT >= 17)
			    	method = "expandNotificationsPanel";
			    else
			        method = "expand";
			    Method expand = sbservice.getClass().getMethod(method);
			    expand.invoke(sbservice);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void destroy(Activity activity) {
		if (dummyView != null) {
			activity.getWindowManager().removeView(dummyView);
			dummyView = null;
		}
	}
}
