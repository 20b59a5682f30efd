package com.ss.squarehome;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.android.internal.statusbar.IStatusBarService;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

/** Test helper for the home screen jobs: a board to start on, touches as a finger makes them, and a status bar stand-in. */
class Home {

	/** Stand-in for the system's status bar service: counts the panel expansions asked of it. */
	static class StatusBar extends IStatusBarService.Default {
		int expanded;

		@Override
		public void expandNotificationsPanel() {
			expanded++;
		}
	}

	static StatusBar installStatusBar() {
		StatusBar bar = new StatusBar();
		ShadowServiceManager.addBinderService(Context.STATUS_BAR_SERVICE, IStatusBarService.class, bar);
		return bar;
	}

	/** Twenty app tiles of the given app, then the extra squares; a board taller than the screen. */
	static void board(String cmp, String extra) throws Exception {
		board(cmp, 20, extra);
	}

	static void board(String cmp, int tiles, String extra) throws Exception {
		StringBuilder sb = new StringBuilder("{squares:[");
		for (int i = 0; i < tiles; i++) sb.append("{type:0,layout:0,cmp:'" + cmp + "',label:'T" + i + "'},");
		U.saveJSONObject(RuntimeEnvironment.getApplication(), new JSONObject(sb.append(extra).append("]}").toString()), "main");
	}

	/** Starts the launcher and closes the first-run tip and the get-key prompt as a user would. */
	static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> c = Launcher.start();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		if (prompt != null && prompt.isShowing()) prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		View ok = c.get().findViewById(com.ss.squarehome.phone.R.id.btnOk);
		if (ok != null) ok.performClick();
		ShadowLooper.idleMainLooper();
		return c;
	}

	/** Clicks the list row that holds the given view. */
	static void clickRow(View row) {
		while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
		ListView list = (ListView) row.getParent();
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, pos);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static long downTime;

	static void touch(MainActivity a, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger drawn from (x0,y0) to (x1,y1) in six steps. */
	static void stroke(MainActivity a, float x0, float y0, float x1, float y1) {
		touch(a, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 6; i++) touch(a, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 6, y0 + (y1 - y0) * i / 6);
		touch(a, MotionEvent.ACTION_UP, x1, y1);
		ShadowLooper.idleMainLooper();
	}

	static int[] centre(View v) {
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		return new int[] { p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2 };
	}

	static void tap(MainActivity a, View v) {
		int[] p = centre(v);
		touch(a, MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(a, MotionEvent.ACTION_UP, p[0], p[1]);
		ShadowLooper.idleMainLooper();
	}

	static void lift(MainActivity a, View v) {
		int[] p = centre(v);
		touch(a, MotionEvent.ACTION_UP, p[0], p[1]);
		ShadowLooper.idleMainLooper();
	}

	/** Holds a finger on the view past the long-press time; the finger stays down. */
	static void press(MainActivity a, View v) {
		int[] p = centre(v);
		touch(a, MotionEvent.ACTION_DOWN, p[0], p[1]);
		ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
	}
}
