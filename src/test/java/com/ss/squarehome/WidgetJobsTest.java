/*
 * Tests app widget tiles and the fixed widget settings with two shadows. One replaces the host's
 * id handling: it counts ids up from a static counter and records deleted ids. The other binds
 * only when a static flag allows it. Helpers install a provider package, start the launcher past
 * its tip and key prompt, and reach the drawer's widgets page through a swipe, drawn frames and a
 * long-press drag onto the board. The tests follow a widget through bind or bind request,
 * configure, hosting, saving and reloading, then through refusal, missing providers, removal and
 * the padding editor.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ss.squarehome.phone.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** App widget tiles (job 21) and the fixed widget strip (job 42), with Robolectric's AppWidgetManager as the host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { WidgetJobsTest.WidgetServiceStandIn.class, WidgetJobsTest.BindRuleStandIn.class })
public class WidgetJobsTest {

	/** Stands in for the system's app widget service behind AppWidgetHost: hands out fresh ids and records released ones. */
	@Implements(AppWidgetHost.class)
	public static class WidgetServiceStandIn extends ShadowAppWidgetHost {
		/**
		 * Shared by every host. The pre-increment means the first id handed out is 1.
		 */
		static int lastId = 0;
		/**
		 * Filled by deleteAppWidgetId; the tests look here for the id of a dropped or removed
		 * tile.
		 */
		static final List<Integer> deleted = new ArrayList<Integer>();

		@Implementation
		protected int allocateAppWidgetId() {
			return ++lastId;
		}

		@Implementation
		protected void deleteAppWidgetId(int id) {
			deleted.add(id);
		}
	}

	/** Stands in for the system's rule that a bind without the user's leave binds nothing (Robolectric's manager binds anyway). */
	@Implements(AppWidgetManager.class)
	public static class BindRuleStandIn extends ShadowAppWidgetManager {
		static boolean allowed;

		@Implementation
		protected boolean bindAppWidgetIdIfAllowed(int id, ComponentName provider) {
			// When allowed, the shadow's own bindAppWidgetId records the binding, so
			// getAppWidgetInfo finds the provider. Otherwise nothing is bound, and the false
			// return leads the launcher to start ACTION_APPWIDGET_BIND.
			if (allowed) bindAppWidgetId(id, provider);
			return allowed;
		}
	}

	static AppWidgetManager awm() {
		return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Installs a package holding a widget provider, with a configure activity when one is named. */
	static AppWidgetProviderInfo provider(String pkg, String label, String configure) {
		// A launchable app in the same package is installed first, because the provider info below
		// reads that package's applicationInfo from the package manager.
		Launcher.installApp(pkg, pkg + ".Main", label + " app");
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(pkg, pkg + ".Widget");
		info.label = label;
		info.minWidth = 100;
		info.minHeight = 100;
		// With a null configure the field stays unset, and that provider needs no configure step
		// after binding.
		if (configure != null) info.configure = new ComponentName(pkg, configure);
		info.providerInfo = new ActivityInfo();
		info.providerInfo.packageName = pkg;
		info.providerInfo.name = info.provider.getClassName();
		info.providerInfo.applicationInfo = Launcher.pm().getInternalMutablePackageInfo(pkg).applicationInfo;
		// Once listed among installed providers, the widget appears on the drawer's widgets page
		// under its label.
		shadowOf(awm()).addInstalledProvider(info);
		return info;
	}

	/** Whether the launcher may bind widgets without asking. */
	static void allowBinding(boolean allowed) {
		// A static flag read by BindRuleStandIn; set it before the launcher tries to bind.
		BindRuleStandIn.allowed = allowed;
	}

	/** Starts the launcher and closes the first-start tip and key prompt. */
	static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> c = Launcher.start();
		MainActivity a = c.get();
		View tip = a.findViewById(R.id.btnOk);
		// The tip and the dialog may be absent, so each is closed only when found.
		if (tip != null) tip.performClick();
		if (ShadowAlertDialog.getLatestAlertDialog() != null) ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle(300);
		return c;
	}

	static void idle(long ms) {
		// Advances the main looper's clock and runs everything due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void touch(Activity a, int action, int[] at) {
		// the launcher takes a down within 150 ms (wall clock) of the last up for a multi-tap
		if (action == MotionEvent.ACTION_DOWN) try { Thread.sleep(160); } catch (InterruptedException e) { }
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, at[0], at[1], 0);
		a.dispatchTouchEvent(e);
		e.recycle();
		// Runs the tasks posted by the event at once, so each touch's effects are in place before
		// the next touch.
		ShadowLooper.idleMainLooper();
	}

	static int[] center(View v) {
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		// Integer halves: a view 101 px wide at x 0 gives a centre of 50.
		return new int[] { p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2 };
	}

	static void tap(Activity a, View v) throws InterruptedException {
		Thread.sleep(200); // the launcher takes a touch within 150 ms (wall clock) of the last one for a multi-tap
		touch(a, MotionEvent.ACTION_DOWN, center(v));
		touch(a, MotionEvent.ACTION_UP, center(v));
		idle(300);
	}

	/** Touches and holds the view, then lifts the finger. */
	static void longPress(Activity a, View v) throws InterruptedException {
		Thread.sleep(200);
		touch(a, MotionEvent.ACTION_DOWN, center(v));
		// Holding past the tap and long-press timeouts, with 100 ms spare, turns the touch into a
		// long press before the up.
		idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		touch(a, MotionEvent.ACTION_UP, center(v));
		idle(300);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> c) {
		// Depth-first search in child order. The view itself counts, so a match is returned
		// unchanged, and null means nothing below matched.
		if (c.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null) return f;
			}
		return null;
	}

	/** Opens the drawer by a swipe from the right edge, goes to its widgets page and drags the entry with this label onto the board. */
	static void dropFromWidgetsPage(MainActivity a, String label) {
		View root = a.getWindow().getDecorView();
		int w = root.getWidth(), y = root.getHeight() / 2;
		try { Thread.sleep(200); } catch (InterruptedException e) { } // no multi-tap with the last touch
		touch(a, MotionEvent.ACTION_DOWN, new int[] { w - 10, y });
		// Moves leftward in 40 px steps from w - 30 while x is at least a third of the width. On a
		// 720 px root that is 690, 650 and so on down to 250, with the up at 240.
		for (int x = w - 30; x >= w / 3; x -= 40) touch(a, MotionEvent.ACTION_MOVE, new int[] { x, y });
		touch(a, MotionEvent.ACTION_UP, new int[] { w / 3, y });
		// A second of looper time lets the drawer finish opening before its tab is clicked.
		idle(1000);
		a.findViewById(R.id.tabWidgets).performClick();
		// the pager's scroller advances as frames are drawn
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Sixty frames of 17 ms each, about one second, with the whole tree drawn after each
		// frame.
		for (int i = 0; i < 60; i++) {
			idle(17);
			root.draw(canvas);
		}
		// The label is searched only inside the WidgetListView, so an app with the same name
		// elsewhere is not picked.
		int[] from = center(Launcher.findByText(find(root, WidgetListView.class), label));
		try { Thread.sleep(200); } catch (InterruptedException e) { }
		touch(a, MotionEvent.ACTION_DOWN, from);
		// The entry is held past the long-press timeout so the moves that follow drag it.
		idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		// The drop point is the window's horizontal middle, 100 px above its bottom.
		int[] to = { w / 2, root.getHeight() - 100 };
		// Ten equal steps from the entry to the drop point; with integer division the tenth step
		// lands exactly on it.
		for (int i = 1; i <= 10; i++) touch(a, MotionEvent.ACTION_MOVE, new int[] { from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10 });
		touch(a, MotionEvent.ACTION_UP, to);
		idle(1000);
	}

	/** Clicks the entry with this text in the shown popup (the tile's quick action). */
	static void clickPopupItem(Activity a, String text) {
		// The popup is its own window, so each view the window manager holds is searched until the
		// text turns up.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
			View item = Launcher.findByText(v, text);
			if (item != null) {
				while (!item.hasOnClickListeners()) item = (View) item.getParent();
				item.performClick();
				idle(300);
				return;
			}
		}
		// Reached only when no window holds the text.
		fail("no popup item " + text);
	}

	static JSONObject savedTile(MainActivity a, int type) throws Exception {
		// Reads the saved board straight from storage, so the asserts see what was written rather
		// than the views.
		JSONArray squares = U.loadJSONObject(a, "main", false).getJSONArray("squares");
		for (int i = 0; i < squares.length(); i++)
			if (squares.getJSONObject(i).getInt("type") == type) return squares.getJSONObject(i);
		return null;
	}

	@Test
	public void droppedProviderIsBoundConfiguredHostedSavedAndLoadedAgain() throws Exception {
		provider("com.example.notes", "Notes", "com.example.notes.Setup");
		// With binding allowed no bind request is started, so the first activity started is the
		// configure one.
		allowBinding(true);
		ActivityController<MainActivity> c = start();
		MainActivity a = c.get();

		dropFromWidgetsPage(a, "Notes");
		Intent configure = shadowOf(a).getNextStartedActivity();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.getAction());
		assertEquals("com.example.notes.Setup", configure.getComponent().getClassName());
		// The allocated id travels in the configure intent, and the provider must already be bound
		// to it.
		int id = configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		assertEquals("com.example.notes.Widget", awm().getAppWidgetInfo(id).provider.getClassName());
		// Answering OK with the same id lets the launcher host the widget.
		shadowOf(a).receiveResult(configure, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		Launcher.settle();

		assertEquals(id, find(find(a.getMainBoard(), SquareAppWidget.class), AppWidgetHostView.class).getAppWidgetId());
		JSONObject saved = savedTile(a, 1);
		assertEquals(id, saved.getInt("id"));
		assertEquals("com.example.notes", saved.getString("pname"));

		// Destroying the activity and starting it again checks that the saved id is hosted again
		// on load.
		c.pause().stop().destroy();
		MainActivity again = Launcher.start().get();
		assertEquals(id, find(again.getMainBoard(), AppWidgetHostView.class).getAppWidgetId());
	}

	@Test
	public void aRefusedBindOrACancelledConfigureDropsTheNewTileAndReleasesItsId() throws Exception {
		AppWidgetProviderInfo clock = provider("com.example.clock", "Clock", null);
		provider("com.example.notes", "Notes", "com.example.notes.Setup");
		// Binding is refused, so the drop starts ACTION_APPWIDGET_BIND carrying the provider and
		// the new id.
		allowBinding(false);
		MainActivity a = start().get();

		dropFromWidgetsPage(a, "Clock");
		Intent bind = shadowOf(a).getNextStartedActivity();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
		assertEquals(clock.provider, bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
		int id = bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// A cancelled bind removes the tile, stops any resize, shows msg01 and gives the id back
		// through deleteAppWidgetId.
		shadowOf(a).receiveResult(bind, Activity.RESULT_CANCELED, null);
		idle(1000);
		assertNull(find(a.getMainBoard(), SquareAppWidget.class));
		assertFalse(Resize.isStarted());
		assertEquals(a.getString(R.string.msg01), ShadowToast.getTextOfLatestToast());
		assertTrue(WidgetServiceStandIn.deleted.contains(id));

		allowBinding(true);
		dropFromWidgetsPage(a, "Notes");
		Intent configure = shadowOf(a).getNextStartedActivity();
		int id2 = configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// A cancelled configure is handled like a refused bind: the tile is gone, the id is
		// released and nothing is saved.
		shadowOf(a).receiveResult(configure, Activity.RESULT_CANCELED, null);
		idle(1000);
		assertNull(find(a.getMainBoard(), SquareAppWidget.class));
		assertTrue(WidgetServiceStandIn.deleted.contains(id2));
		assertNull(savedTile(a, 1));
	}

	@Test
	public void aTileWithoutItsProviderShowsThePlaceholderAndRebindsOrOffersTheStoreAndRemoveReleasesTheId() throws Exception {
		AppWidgetProviderInfo clock = provider("com.example.clock", "Clock", null);
		IntentFilter store = Launcher.filter(Intent.ACTION_VIEW);
		store.addDataScheme("market");
		Launcher.installApp("com.example.store", "com.example.store.Details", "Store", store);
		// Id 7 names the installed clock provider but is bound to nothing in the manager. Id 8
		// names a package that was never installed.
		U.saveJSONObject(RuntimeEnvironment.getApplication(), new JSONObject("{squares:["
				+ "{type:1,id:7,pname:'com.example.clock',cname:'com.example.clock.Widget',width:-1,height:-1},"
				+ "{type:1,id:8,pname:'com.example.gone',cname:'com.example.gone.Widget',width:-1,height:-1}]}"), "main");
		allowBinding(false);
		MainActivity a = start().get();
		Board board = a.getMainBoard();
		SquareAppWidget tile = (SquareAppWidget) board.getChildAt(0), gone = (SquareAppWidget) board.getChildAt(1);
		// Unbound tiles show the foreground placeholder and host no widget view.
		assertEquals(View.VISIBLE, tile.findViewById(R.id.foreground).getVisibility());
		assertNull(find(board, AppWidgetHostView.class));

		// Binding is not allowed, so tapping the unbound tile starts a bind request for a fresh
		// id.
		tap(a, tile);
		Intent bind = shadowOf(a).getNextStartedActivity();
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
		int id = bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// The test binds the id itself, as if the user granted the request, before answering OK.
		shadowOf(awm()).bindAppWidgetId(id, clock.provider);
		shadowOf(a).receiveResult(bind, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		idle(1000);
		assertEquals(id, find(tile, AppWidgetHostView.class).getAppWidgetId());
		assertEquals(View.GONE, tile.findViewById(R.id.foreground).getVisibility());
		assertEquals(id, savedTile(a, 1).getInt("id"));

		a.onBackPressed(); // ends the resizing that follows the bind
		tap(a, gone);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// For the missing package the launcher asks first, and OK opens the store's details page
		// for that package.
		assertEquals(a.getString(R.string.dlg_title_not_installed), shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(300);
		assertEquals("market://details?id=com.example.gone", shadowOf(a).getNextStartedActivity().getDataString());

		longPress(a, tile);
		// The remove entry is chosen from the long-press popup. The clock tile leaves the board
		// and its id is released, while the other tile stays saved.
		clickPopupItem(a, a.getString(R.string.menu_remove));
		assertNull(tile.getParent());
		assertTrue(WidgetServiceStandIn.deleted.contains(id));
		assertEquals("com.example.gone", savedTile(a, 1).getString("pname"));
	}

	/** Clicks the row of the preference list that shows this title, as a finger on it does. */
	static void clickPreference(Activity p, int title) {
		View text = Launcher.findByText(p.getWindow().getDecorView(), p.getString(title));
		// The ListView is taken as the third ancestor of the title text, the depth at which these
		// preference rows place it.
		ListView list = (ListView) text.getParent().getParent().getParent();
		int pos = list.getPositionForView(text);
		// Disabled rows get no click, as under a finger. The child index subtracts the first
		// visible position because the list holds views only for visible rows.
		if (list.getAdapter().isEnabled(pos)) list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		idle(300);
	}

	@Test
	public void theFixedWidgetSettingsAreLockedWithoutTheKeyAndGetTheKeyOpensItsStorePage() {
		IntentFilter store = Launcher.filter(Intent.ACTION_VIEW);
		store.addDataScheme("market");
		Launcher.installApp("com.example.store", "com.example.store.Details", "Store", store);
		Activity p = Robolectric.buildActivity(PreferencesActivity13.class).setup().get();
		idle(300);

		// Each locked setting is clicked in turn: none of them starts an activity, and fixedWidget
		// stays false.
		for (int title : new int[] { R.string.pref_fixed_widget, R.string.pref_fixed_widget_height, R.string.pref_fixed_widget_margins }) {
			clickPreference(p, title);
			assertNull(shadowOf(p).getNextStartedActivity());
		}
		assertFalse(PreferenceManager.getDefaultSharedPreferences(p).getBoolean("fixedWidget", false));

		clickPreference(p, R.string.dlg_title_get_key);
		// Get key opens the store page for the key package.
		assertEquals("market://details?id=com.ss.squarehome.key", shadowOf(p).getNextStartedActivity().getDataString());
	}

	@Test
	public void thePaddingEditorReturnsTheFourValuesUnderTheSameKeys() {
		// Only left and top are passed in, so right and bottom start at 0.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PaddingEditActivity.class).putExtra("paddingLeft", 5).putExtra("paddingTop", 10);
		Activity p = Robolectric.buildActivity(PaddingEditActivity.class, in).setup().get();
		EditText right = (EditText) p.findViewById(R.id.editPaddingRight), bottom = (EditText) p.findViewById(R.id.editPaddingBottom);
		assertEquals("5", ((EditText) p.findViewById(R.id.editPaddingLeft)).getText().toString());
		assertEquals("0", right.getText().toString());
		right.setText("7");
		// An empty field comes back as 0 in the result.
		bottom.setText("");
		p.findViewById(R.id.btnOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		Bundle out = shadowOf(p).getResultIntent().getExtras();
		// The result uses the same extra names as the input, read here in left, top, right, bottom
		// order.
		assertEquals(Arrays.asList(5, 10, 7, 0), Arrays.asList(out.getInt("paddingLeft"), out.getInt("paddingTop"), out.getInt("paddingRight"), out.getInt("paddingBottom")));

		// digits only can be typed, but too many of them are no int: parseInt throws, as written, and no result is set
		Activity q = Robolectric.buildActivity(PaddingEditActivity.class, in).setup().get();
		((EditText) q.findViewById(R.id.editPaddingTop)).setText("99999999999");
		assertThrows(NumberFormatException.class, () -> q.findViewById(R.id.btnOk).performClick());
		// The exception leaves the result code at its default, RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(q).getResultCode());
	}
}
