/*
 * Shared helpers for the Robolectric home screen tests. start writes a board of tiles as JSON
 * under "main", launches MainActivity and dismisses the dialogs a first start shows. The other
 * helpers then drive the activity with touches, menu keys and list clicks, and most of them idle
 * the main looper afterwards so that posted work runs before a test asserts. StatusBar is
 * registered under the status bar service name so that panel expansions can be counted. touch
 * keeps the down time in one static field shared by every gesture, so each stroke or press must
 * begin with ACTION_DOWN.
 */
package com.ss.squarehome;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.statusbar.IStatusBarService;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

/** Test helper for the home screen jobs: a board to start on, a finger, the options menu, a status bar stand-in. */
class Home {

	/** Stand-in for the system's status bar service: counts the panel expansions asked of it. */
	static class StatusBar extends IStatusBarService.Default {
		/**
		 * Number of expandNotificationsPanel calls this object has received; it starts at 0.
		 */
		int expanded;

		static StatusBar install() {
			StatusBar bar = new StatusBar();
			// Registered under Context.STATUS_BAR_SERVICE so that calls the app makes to that
			// service reach this object.
			ShadowServiceManager.addBinderService(Context.STATUS_BAR_SERVICE, IStatusBarService.class, bar);
			return bar;
		}

		@Override
		public void expandNotificationsPanel() {
			expanded++;
		}
	}

	/** Starts the launcher on app tiles T0.. of an installed app plus the extra squares; closes the tip and the get-key prompt as a user would. */
	static ActivityController<MainActivity> start(int tiles, String extra) throws Exception {
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone");
		StringBuilder sb = new StringBuilder("{squares:[");
		// Each tile is type 0, layout 0, opens the Phone dialer and is labelled T0, T1 and so on.
		// The trailing comma lets extra follow as more squares: for tiles 2 and extra "{type:6}"
		// the text becomes {squares:[{..T0},{..T1},{type:6}]}.
		for (int i = 0; i < tiles; i++) sb.append("{type:0,layout:0,cmp:'com.example.phone/.Dialer',label:'T" + i + "'},");
		U.saveJSONObject(RuntimeEnvironment.getApplication(), new JSONObject(sb.append(extra).append("]}").toString()), "main");
		ActivityController<MainActivity> c = Launcher.start();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The get-key prompt is not always shown, so it is dismissed only when it exists and is
		// showing.
		if (prompt != null && prompt.isShowing()) prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The tip's OK button is expected on every start; if findViewById finds no such button,
		// start throws.
		c.get().findViewById(com.ss.squarehome.phone.R.id.btnOk).performClick();
		ShadowLooper.idleMainLooper();
		return c;
	}

	static void idle() {
		// One second of main-looper time, so animations and delayed posts finish before the next
		// step.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	static <T extends View> T find(View v, Class<T> type) {
		// The search is depth-first and checks a view before its children, so it returns the first
		// match in child order, or null if none matches.
		if (type.isInstance(v)) return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** Clicks the list row that holds the given view. */
	static void clickRow(View row) {
		while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
		ListView list = (ListView) row.getParent();
		int pos = list.getPositionForView(row);
		// The adapter position is also passed as the row id.
		list.performItemClick(row, pos, pos);
		idle();
	}

	/** Clicks the options menu's row with the given text. */
	static void choose(MainActivity a, int text) {
		clickRow(Launcher.findByText(a.getRoot(), a.getString(text)));
	}

	static void menuKey(MainActivity a) {
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		idle();
	}

	/** The given item of the latest quick action popup, or null. */
	static View popupItem(MainActivity a, int item) {
		// Only the content of the most recent popup is searched, so a popup closed since then
		// still counts until another one opens.
		return Launcher.findByText(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), a.getString(item));
	}

	private static long downTime;

	static void touch(MainActivity a, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A MotionEvent's down time must stay the same for the whole gesture, so it is taken only
		// from ACTION_DOWN and reused for the moves and the lift.
		if (action == MotionEvent.ACTION_DOWN) downTime = now;
		a.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
	}

	/** A finger drawn from (x0,y0) to (x1,y1) in six steps. */
	static void stroke(MainActivity a, float x0, float y0, float x1, float y1) {
		touch(a, MotionEvent.ACTION_DOWN, x0, y0);
		// The path is split into equal sixths. For (360,300) to (360,700) the moves land at y
		// about 366.7, 433.3, 500, 566.7, 633.3 and 700.
		for (int i = 1; i <= 6; i++) touch(a, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 6, y0 + (y1 - y0) * i / 6);
		touch(a, MotionEvent.ACTION_UP, x1, y1);
		ShadowLooper.idleMainLooper();
	}

	/** A finger put on the view's centre, held for the given time and lifted there. */
	static void press(MainActivity a, View v, long ms) {
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		p[0] += v.getWidth() / 2;
		p[1] += v.getHeight() / 2;
		try { Thread.sleep(160); } catch (InterruptedException e) { } // taps 150 ms apart in real time make a multi-tap
		touch(a, MotionEvent.ACTION_DOWN, p[0], p[1]);
		// The looper is advanced by the hold time while the finger is still down, so timers such
		// as the long-press check can fire before the lift.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		touch(a, MotionEvent.ACTION_UP, p[0], p[1]);
		ShadowLooper.idleMainLooper();
	}

	static void tap(MainActivity a, View v) {
		press(a, v, 0);
	}

	static void longPress(MainActivity a, View v) {
		// The hold spans the tap timeout plus the long-press timeout, with 50 ms to spare, so the
		// long press has surely fired before the lift.
		press(a, v, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50);
	}
}
