/*
 * Drives the launcher's app drawer as a user would and checks what it lists, launches, saves and
 * starts. Each test installs apps with a chosen install age, may write a board to C.MAIN, then
 * start launches MainActivity and presses its OK button, and openDrawer swipes the drawer in.
 * Helpers find views by their labels and tap, long-press or drag them with touch events sent to
 * the activity; idle moves the paused main looper on so timers and animations run, while real
 * sleeps keep the wall-clock gaps the launcher's multi-tap check needs.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ss.squarehome.phone.R;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The app drawer's jobs, opened with a swipe in from the right edge as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppDrawerJobsTest.ManagedDialogs.class)
public class AppDrawerJobsTest {
	/**
	 * A day in milliseconds, a long so install ages such as 7 * DAY are worked out in long
	 * arithmetic.
	 */
	static final long DAY = 24 * 3600 * 1000L;
	MainActivity a;

	/**
	 * Robolectric's showDialog(int, Bundle) creates the dialog through onCreateDialog(int) alone;
	 * Android hands the Bundle to onCreateDialog(int, Bundle), which MainActivity overrides.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * One dialog per id for this activity, created on first show and kept, then prepared with
		 * the current args and shown on every call.
		 */
		private final HashMap<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			Dialog d = dialogs.get(id);
			if (d == null) {
				d = ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onCreateDialog", ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
				// No dialog for this id: answers false as Activity.showDialog does, and nothing is
				// cached.
				if (d == null) return false;
				// Runs the dialog's onCreate once, before it is first prepared and shown.
				ReflectionHelpers.callInstanceMethod(Dialog.class, d, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
				dialogs.put(id, d);
			}
			ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog", ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, d), ClassParameter.from(Bundle.class, args));
			d.show();
			return true;
		}
	}

	static Application app() {
		return (Application) RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void install(String name, long age) {
		String pkg = "com.example." + name.toLowerCase();
		Launcher.installApp(pkg, pkg + ".Main", name);
		// Age 0 means installed now; the drawer's New group and its Recently installed order go by
		// this time.
		Launcher.pm().getInternalMutablePackageInfo(pkg).firstInstallTime = System.currentTimeMillis() - age;
	}

	static void board(String squares) throws Exception {
		// Written before start, so the launcher loads this board when it starts; squares is a JSON
		// array of tile objects.
		U.saveJSONObject(app(), new JSONObject("{squares:" + squares + "}"), C.MAIN);
	}

	static JSONArray savedBoard() throws Exception {
		return U.loadJSONObject(app(), C.MAIN, false).getJSONArray("squares");
	}

	static void idle(long ms) {
		// Moves the main looper's clock on by ms, running every task that falls due, which is how
		// timers such as the long press fire here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void touch(int action, float x, float y) {
		// the launcher takes a down within 150 ms (wall clock) of the last up for a multi-tap
		if (action == MotionEvent.ACTION_DOWN) try { Thread.sleep(160); } catch (InterruptedException e) { }
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Puts the finger down on the centre of v, apart enough from the last touch to be no double tap. */
	float[] down(View v) {
		// With the 160 ms sleep in touch, each down comes 360 ms of wall clock after the last
		// event.
		try { Thread.sleep(200); } catch (InterruptedException e) { }
		int[] p = new int[2];
		v.getLocationInWindow(p);
		// Window coordinates, since the events go to the activity and are routed by position.
		float[] at = { p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f };
		touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
		return at;
	}

	/** A touch on v held for the time given. */
	void press(View v, long ms) {
		float[] at = down(v);
		// Held for looper time: 50 ms for a tap, 1000 ms for a long press, well past the
		// platform's long-press timeout.
		idle(ms);
		touch(MotionEvent.ACTION_UP, at[0], at[1]);
		// Half a second after the lift lets click handlers, popups and animations finish before
		// the test looks.
		idle(500);
	}

	void tap(View v) {
		press(v, 50);
	}

	void tap(String text) {
		tap(Launcher.findByText(a.getWindow().getDecorView(), text));
	}

	void longPress(View v) {
		press(v, 1000);
	}

	/** Touch and hold v, then move the finger to (x, y) and lift it there. */
	void drag(View v, float x, float y) {
		float[] at = down(v);
		// The hold is a long press before any movement.
		idle(1000);
		for (int i = 1; i <= 10; i++) {
			// Ten even steps to the target: from (100, 100) to (400, 300) the fifth move is at
			// (250, 200).
			touch(MotionEvent.ACTION_MOVE, at[0] + (x - at[0]) * i / 10, at[1] + (y - at[1]) * i / 10);
			idle(50);
		}
		idle(500);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(1000);
	}

	/** Draws frames for a while: the pager scrolls to a page in computeScroll. */
	void frames() {
		View decor = a.getWindow().getDecorView();
		Canvas c = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// Thirty frames 20 ms apart give the pager 600 ms of looper time with a draw each step.
		for (int i = 0; i < 30; i++) {
			idle(20);
			decor.draw(c);
		}
	}

	void tab(String name) {
		tap(name);
		frames();
	}

	void start() {
		a = Launcher.start().get();
		// Presses the OK button the launcher shows on start, before any drawer gesture.
		a.findViewById(R.id.btnOk).performClick();
		idle(100);
	}

	/** A swipe in from the right edge. */
	void openDrawer() {
		View root = a.getWindow().getDecorView();
		// A down 10 px in from the right edge at mid-height, then moves left 40 px at a time to a
		// third of the width: on a 720 px wide screen, moves at 690, 650 and so on down to 250,
		// then the lift at 240.
		int w = root.getWidth(), y = root.getHeight() / 2;
		touch(MotionEvent.ACTION_DOWN, w - 10, y);
		for (int x = w - 30; x >= w / 3; x -= 40) touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, w / 3, y);
		idle(1000);
	}

	ViewPager drawer() {
		return (ViewPager) a.findViewById(R.id.pagerList);
	}

	/** The page showing. */
	GridView page() {
		// Indexes follow the drawer's page order, apps, shortcuts then widgets; the pager's
		// children need not be in page order, so the child of the wanted type is searched for, and
		// null means that page has no view.
		Class<?>[] types = { AppListView.class, ShortcutListView.class, WidgetListView.class };
		for (int i = 0; i < drawer().getChildCount(); i++)
			if (types[drawer().getCurrentItem()].isInstance(drawer().getChildAt(i))) return (GridView) drawer().getChildAt(i);
		return null;
	}

	/** The labels the page showing lists, in order, but this launcher's own. */
	List<String> shown() {
		List<String> out = new ArrayList<String>();
		GridView g = page();
		// Only views laid out at the moment are read, so entries scrolled off are not listed;
		// children without the label view are skipped.
		for (int i = 0; i < g.getChildCount(); i++) {
			TextView t = (TextView) g.getChildAt(i).findViewById(g instanceof WidgetListView ? R.id.textTitle : R.id.text);
			if (t != null && !t.getText().toString().equals("Tile Launcher")) out.add(t.getText().toString());
		}
		return out;
	}

	View item(String label) {
		return Launcher.findByText(page(), label);
	}

	void search(String text) {
		((TextView) a.findViewById(R.id.editSearch)).setText(text);
		idle(100);
	}

	@Test
	public void appsPageListsNewAppsFirstUnderHeadersAndATapLaunchesAndCountsARun() {
		install("Bravo", 3 * DAY);
		install("Alpha", 7 * DAY);
		install("Zulu", 0);
		// Categorized with style 0, which the test sees as four columns with sticky headers.
		prefs().edit().putBoolean("appDrawerCategorized", true).putString("appDrawerStyle", "0").commit();
		start();
		openDrawer();
		StickyGridHeadersGridView g = (StickyGridHeadersGridView) page();
		assertEquals(4, g.getNumColumns());
		assertEquals(Arrays.asList("Zulu", "Alpha", "Bravo"), shown());
		List<String> headers = new ArrayList<String>();
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getHeaderAt(i) != null) headers.add(((TextView) g.getHeaderAt(i).findViewById(R.id.textHeader)).getText().toString());
		// T heads the launcher's own entry, which shown leaves out; Zulu, installed now, is the
		// only app under New, so no Z header appears.
		assertEquals(Arrays.asList("New", "A", "B", "T"), headers);

		tap(item("Zulu"));
		assertEquals("com.example.zulu/.Main", shadowOf(a).getNextStartedActivity().getComponent().flattenToShortString());
		// The run is recorded under the component's short name in C.RUNS.
		assertEquals(1, U.loadJSONObject(a, C.RUNS, false).optInt("com.example.zulu/.Main"));
		// Once run, Zulu no longer shows under New and takes its place by name.
		assertEquals(Arrays.asList("Alpha", "Bravo", "Zulu"), shown());
	}

	void sortBy(String choice) {
		tap("Sort");
		// The choice's text view sits three levels below the dialog's ListView, so that layout
		// depth is assumed here.
		ListView l = (ListView) Launcher.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice).getParent().getParent().getParent();
		for (int i = 0; i < l.getChildCount(); i++)
			if (Launcher.findByText(l.getChildAt(i), choice) != null) l.performItemClick(l.getChildAt(i), i, i);
		idle(500);
	}

	@Test
	public void sortByNameRunsOrInstallTimeIsKept() {
		install("Alpha", 2 * DAY);
		install("Bravo", 7 * DAY);
		install("Charlie", 5 * DAY);
		app().increaseRun("com.example.bravo", "com.example.bravo.Main");
		app().increaseRun("com.example.bravo", "com.example.bravo.Main");
		app().increaseRun("com.example.charlie", "com.example.charlie.Main");
		start();
		openDrawer();
		// Without the settings of the first test the page has three columns.
		assertEquals(3, page().getNumColumns());
		assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), shown());
		sortBy("Most used");
		// Runs: Bravo 2, Charlie 1, Alpha 0.
		assertEquals(Arrays.asList("Bravo", "Charlie", "Alpha"), shown());
		assertEquals(1, prefs().getInt("sortApps", 0));
		sortBy("Recently installed");
		// Install ages: Alpha 2 days, Charlie 5, Bravo 7, newest first.
		assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), shown());
		assertEquals(2, prefs().getInt("sortApps", 0));
		sortBy("By name");
		assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), shown());
		// The default of 1 proves 0 was really stored, not just missing.
		assertEquals(0, prefs().getInt("sortApps", 1));
	}

	@Test
	public void searchFiltersAppsShortcutsAndWidgetsAndBackFirstClearsIt() {
		install("Bravo", 7 * DAY);
		install("\ud55c\uae00", 7 * DAY);
		// Notes offers a shortcut, so it appears on the Shortcuts page as well as among the apps.
		Launcher.installApp("com.example.notes", "com.example.notes.Main", "Notes", Launcher.filter(Intent.ACTION_CREATE_SHORTCUT));
		start();
		openDrawer();
		tap("Search");
		assertTrue(a.findViewById(R.id.editSearch).isShown());
		search("b");
		assertEquals(Arrays.asList("Bravo"), shown());
		search("\u314e");
		assertEquals(Arrays.asList("\ud55c\uae00"), shown());
		// The first back closes only the search and brings back the full list; the second closes
		// the drawer.
		a.onBackPressed();
		idle(500);
		assertFalse(a.findViewById(R.id.editSearch).isShown());
		assertEquals(Arrays.asList("Bravo", "Notes", "\ud55c\uae00"), shown());
		a.onBackPressed();
		idle(1000);
		assertFalse(drawer().isShown());

		openDrawer();
		tab("Shortcuts");
		tap("Search");
		search("n");
		assertEquals(Arrays.asList("Notes"), shown());
		tab("Widgets");
		tap("Search");
		search("D");
		assertEquals(Arrays.asList("Divider"), shown());
	}

	@Test
	public void hideModeTogglesAppsAndClearDoneAndBackDoWhatTheySay() {
		install("Alpha", 7 * DAY);
		install("Bravo", 7 * DAY);
		install("Charlie", 7 * DAY);
		start();
		openDrawer();
		tap("Hide");
		tap(item("Bravo"));
		// A marked app's icon background drops to alpha 50, within 1.
		assertEquals(50, ((View) item("Bravo").getParent()).findViewById(R.id.icon).getBackground().getAlpha(), 1);
		tap("Done");
		assertEquals(Arrays.asList("Alpha", "Charlie"), shown());
		// Done saves the hidden set in C.HIDDENS, keyed by component short name.
		assertTrue(U.loadJSONObject(a, C.HIDDENS, false).has("com.example.bravo/.Main"));

		tap("Hide");
		// In hide mode hidden apps are listed again, after the rest.
		assertEquals(Arrays.asList("Alpha", "Charlie", "Bravo"), shown());
		tap(item("Alpha"));
		// Back leaves hide mode without saving, so tapping Alpha had no effect.
		a.onBackPressed();
		idle(500);
		assertEquals(Arrays.asList("Alpha", "Charlie"), shown());

		tap("Hide");
		tap("Clear");
		tap("Done");
		assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), shown());
		// Clear then Done unhides everything and leaves an empty JSON object.
		assertEquals(0, U.loadJSONObject(a, C.HIDDENS, false).length());
	}

	/** The choices of the quick action showing. */
	List<String> quickActions() {
		List<String> out = new ArrayList<String>();
		PopupWindow pw = shadowOf(app()).getLatestPopupWindow();
		ViewGroup track = (ViewGroup) pw.getContentView().findViewById(com.ss.quickaction.R.id.tracks);
		// If the popup is no longer showing, the list stays empty.
		for (int i = 0; pw.isShowing() && i < track.getChildCount(); i++)
			out.add(((TextView) track.getChildAt(i).findViewById(com.ss.quickaction.R.id.tv_title)).getText().toString());
		return out;
	}

	void choose(String action) {
		((View) Launcher.findByText(shadowOf(app()).getLatestPopupWindow().getContentView(), action).getParent()).performClick();
		idle(500);
	}

	/** Change icon from the drawer, picking the image file given, or none. */
	void changeIcon(String label, File image) {
		longPress(item(label));
		choose("Change icon");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (image != null) {
			d.findViewById(R.id.btnImage).performClick();
			Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			// The picker's result is handed back as a file URI.
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		}
		// With no image chosen, OK alone leaves the app without an ICON_MAP entry, as Bravo shows
		// below.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(500);
	}

	/** A 30 x 20 image file. */
	static File png() throws Exception {
		File png = new File(app().getCacheDir(), "icon.png");
		FileOutputStream out = new FileOutputStream(png);
		// A blank bitmap; its width of 30 later shows the icon was loaded from this file.
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return png;
	}

	@Test
	public void perAppActionsRenameChangeIconShowInfoAndUninstall() throws Exception {
		install("Alpha", 7 * DAY);
		install("Bravo", 7 * DAY);
		// Alpha also has a board tile, so the rename can be checked on the board too.
		board("[{type:0,layout:0,cmp:'com.example.alpha/.Main'}]");
		File png = png();
		start();
		openDrawer();

		longPress(item("Alpha"));
		assertEquals(Arrays.asList("Change icon", "Rename", "App info", "Uninstall"), quickActions());
		choose("Rename");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) d.findViewById(R.id.editLabel)).setText("Mine");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(500);
		assertEquals("Mine", U.loadJSONObject(a, C.LABEL_MAP, false).getString("com.example.alpha/.Main"));
		assertNotNull(item("Mine"));
		assertNotNull(Launcher.findByText(a.findViewById(R.id.board), "Mine"));

		changeIcon("Mine", png);
		assertEquals(png.getPath(), U.loadJSONObject(a, C.ICON_MAP, false).getString("com.example.alpha/.Main"));
		AppInfo info = app().findAppInfo("com.example.alpha/.Main");
		assertEquals(30, ((BitmapDrawable) info.getIcon(a)).getBitmap().getWidth());
		// The drawer shows the very drawable the AppInfo holds, not a copy.
		assertSame(info.getIcon(a), ((ViewGroup) ((View) item("Mine").getParent()).findViewById(R.id.icon)).getChildAt(0).getBackground());
		changeIcon("Bravo", null);
		assertFalse(U.loadJSONObject(a, C.ICON_MAP, false).has("com.example.bravo/.Main"));

		longPress(item("Mine"));
		choose("App info");
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		// Both app info and uninstall name the app by a package: URI.
		assertEquals("package:com.example.alpha", started.getDataString());
		longPress(item("Mine"));
		choose("Uninstall");
		started = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, started.getAction());
		assertEquals("package:com.example.alpha", started.getDataString());
	}

	@Test
	public void perAppMenuOffersRunInHideModeAndRefusesIconAndRenameWhileLocked() {
		install("Alpha", 7 * DAY);
		start();
		openDrawer();
		tap("Hide");
		longPress(item("Alpha"));
		// Hide mode adds Run in front, since a tap there marks rather than launches.
		assertEquals(Arrays.asList("Run", "Change icon", "Rename", "App info", "Uninstall"), quickActions());
		choose("Run");
		assertEquals("com.example.alpha/.Main", shadowOf(a).getNextStartedActivity().getComponent().flattenToShortString());
		a.onBackPressed();
		idle(500);

		P.setLocked(a, true);
		idle(500);
		longPress(item("Alpha"));
		// Locked, only App info and Uninstall remain, and the long press starts no drag.
		assertEquals(Arrays.asList("App info", "Uninstall"), quickActions());
		assertFalse(MainActivity.dnd.isDragging());
	}

	@Test
	public void shortcutsPageListsCreatorsAfterPopupWidgetAndADropMakesAShortcutTile() throws Exception {
		Launcher.installApp("com.example.notes", "com.example.notes.Main", "Notes", Launcher.filter(Intent.ACTION_CREATE_SHORTCUT));
		board("[]");
		start();
		openDrawer();
		tab("Shortcuts");
		assertEquals(Arrays.asList("Popup Widget", "Notes"), shown());

		// a cancelled setup takes the new tile and its resizer away
		drag(item("Notes"), 400, 300);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		idle(1000);
		assertFalse(Resize.isStarted());
		openDrawer();
		tab("Shortcuts");
		drag(item("Notes"), 400, 300);
		assertFalse(drawer().isShown());
		IntentForResult config = shadowOf(a).getNextStartedActivityForResult();
		// The drop starts the app's shortcut creator for a result.
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, config.intent.getAction());
		assertEquals("com.example.notes/.Main", config.intent.getComponent().flattenToShortString());
		Intent note = new Intent(Intent.ACTION_VIEW, Uri.parse("content://notes/1"));
		// The reply carries the name and intent, which become a tile of type 3 holding that
		// intent's URI.
		shadowOf(a).receiveResult(config.intent, Activity.RESULT_OK,
				new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Note 1").putExtra(Intent.EXTRA_SHORTCUT_INTENT, note));
		idle(1000);
		assertNotNull(Launcher.findByText(a.findViewById(R.id.board), "Note 1"));
		JSONObject tile = savedBoard().getJSONObject(0);
		assertEquals(3, tile.getInt("type"));
		assertEquals("content://notes/1", tile.getString("intent"));
	}

	@Test
	public void widgetsPageListsBuiltInsAndProvidersWithSizesAndADropBindsAndConfiguresTheWidget() throws Exception {
		Launcher.installApp("com.example.clock", "com.example.clock.Main", "Clock");
		AppWidgetProviderInfo w = new AppWidgetProviderInfo();
		w.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
		w.configure = new ComponentName("com.example.clock", "com.example.clock.Setup");
		w.label = "Clock widget";
		w.minWidth = 400;
		w.minHeight = 200;
		shadowOf(AppWidgetManager.getInstance(app())).addInstalledProvider(w);
		board("[]");
		start();
		openDrawer();
		tab("Widgets");
		// Built-in widgets come first, then the installed provider.
		assertEquals(Arrays.asList("Blank", "Divider", "Photo show", "Weather", "Clock widget"), shown());
		View row = (View) item("Clock widget").getParent();
		// A 400 x 200 minimum size is shown as 2 by 1 squares.
		assertEquals("2", ((TextView) row.findViewById(R.id.textW)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.textH)).getText().toString());

		drag(item("Clock widget"), 400, 300);
		assertFalse(drawer().isShown());
		// the system's bind screen: the user allows it
		Intent bind = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
		// The launcher allocates the id and asks the system to bind it; the test binds it in the
		// shadow manager as the system would once the user agrees.
		int id = bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, w.provider);
		shadowOf(a).receiveResult(bind, Activity.RESULT_OK, null);
		idle(500);
		Intent configure = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(w.configure, configure.getComponent());
		// The configure activity answers with the same id, after which the tile is saved with the
		// provider class, the id and width 2.
		shadowOf(a).receiveResult(configure, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		idle(500);
		JSONObject tile = savedBoard().getJSONObject(0);
		assertEquals("com.example.clock.Widget", tile.getString("cname"));
		assertEquals(id, tile.getInt("id"));
		assertEquals(2, tile.getInt("w"));
	}

	@Test
	public void anAppDraggedOutOfTheDrawerLandsWhereDroppedAndIsSaved() throws Exception {
		install("Alpha", 7 * DAY);
		install("Bravo", 7 * DAY);
		board("[{type:0,layout:0,cmp:'com.example.bravo/.Main'}]");
		start();
		openDrawer();
		drag(item("Alpha"), 400, 700);
		assertFalse(drawer().isShown());
		View tile = (View) Launcher.findByText(a.findViewById(R.id.board), "Alpha").getParent().getParent();
		// Dropped at x 400, Alpha lands one square from the left, so its saved column x is 1,
		// after the existing Bravo tile.
		assertEquals(Square.getSquareSize(), tile.getLeft());
		JSONArray saved = savedBoard();
		assertEquals(2, saved.length());
		assertEquals("com.example.alpha/.Main", saved.getJSONObject(1).getString("cmp"));
		assertEquals(1, saved.getJSONObject(1).getInt("x"));
	}
}
