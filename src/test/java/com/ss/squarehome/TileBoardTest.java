/*
 * Runs tile actions on MainActivity's board at 360 by 640 dp. Each test writes a board as JSON to
 * main and starts the launcher with start. It then acts through touch events sent to the activity,
 * menu entries found by their text in dialogs or windows, and the selector grid. Time passes on
 * the main looper as idle advances it, with short real sleeps where other threads must post.
 * Results are checked both on the views and on the board saved back to main, which saved reads.
 * controller keeps the launcher last started, which later steps stop or send intents to.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.ss.squarehome.phone.R;
import com.ss.squarehome.widget.SquareBlank;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Tile jobs on the board: tap, long-press menu, multi-select, keeping tiles current, folders,
 * blank and divider tiles. The helpers drive the launcher as a user does; TileEditTest shares them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TileBoardTest {
	/**
	 * Shared by the helpers and the tests. Each start replaces it, and nothing clears it between
	 * tests.
	 */
	static ActivityController<MainActivity> controller;

	/** Writes the board, starts the launcher, closes the tip and the get-key prompt. */
	static MainActivity start(String board) throws Exception {
		// Boards are written with a comma after each tile, as apps builds them. Replacing ",]"
		// drops the comma before a closing bracket, so "[{a},{b},]" becomes "[{a},{b}]".
		U.saveJSONObject(RuntimeEnvironment.getApplication(), new JSONObject(board.replace(",]", "]")), "main");
		controller = Launcher.start();
		MainActivity a = controller.get();
		// Every start made through here must show both the tip and the prompt; otherwise these
		// lookups give null and throw.
		a.findViewById(R.id.btnOk).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(10);
		return a;
	}

	/** Installs the apps; their tiles, each followed by a comma. */
	static String apps(String... pkgs) {
		StringBuilder sb = new StringBuilder();
		for (String p : pkgs) {
			// Each name p becomes package com.example.p with a .Main activity labelled p, so
			// apps("a", "b") gives two tiles for com.example.a/.Main and com.example.b/.Main.
			// Naming the same app twice just installs it again, which is how one app is put both
			// on the board and in a folder.
			Launcher.installApp("com.example." + p, "com.example." + p + ".Main", p);
			sb.append("{type:0,layout:0,cmp:'com.example.").append(p).append("/.Main'},");
		}
		return sb.toString();
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs what falls due in that time, without
		// waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** A down waits a moment, so touches in a row never make a double tap. */
	static void touch(MainActivity a, int action, int[] p) throws InterruptedException {
		if (action == MotionEvent.ACTION_DOWN) Thread.sleep(160);
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, p[0], p[1], 0);
		a.dispatchTouchEvent(e);
		e.recycle();
		// Gives the event's handlers 20 ms of looper time before the next event.
		idle(20);
	}

	static int[] center(View v) {
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		// For example, a 200 by 100 view at (40, 300) gives (140, 350).
		return new int[] { p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2 };
	}

	static void tap(MainActivity a, View v) throws Exception {
		touch(a, MotionEvent.ACTION_DOWN, center(v));
		touch(a, MotionEvent.ACTION_UP, center(v));
	}

	/** Holds the finger down past the long-press time and leaves it there. */
	static int[] press(MainActivity a, View v) throws Exception {
		int[] c = center(v);
		touch(a, MotionEvent.ACTION_DOWN, c);
		// Tap timeout plus long-press timeout plus 10 ms passes with the finger still down, so the
		// long press is sure to fire.
		idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 10);
		return c;
	}

	static void longPress(MainActivity a, View v) throws Exception {
		// Lifts at the same point, so the gesture ends as a long press and not as a move.
		touch(a, MotionEvent.ACTION_UP, press(a, v));
	}

	static List<View> windows(MainActivity a) {
		// find walks this list from its end and takes the last window as the topmost.
		return ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
	}

	/** The shown view reading text, in the latest dialog or the topmost window. */
	static View find(MainActivity a, String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog is searched only while it is showing; otherwise, or when it lacks the
		// text, windows are tried newest first. The result is null when nothing shows the text.
		View v = d != null && d.isShowing() ? Launcher.findByText(d.getWindow().getDecorView(), text) : null;
		for (int i = windows(a).size() - 1; v == null && i >= 0; i--) v = Launcher.findByText(windows(a).get(i), text);
		return v;
	}

	/** Clicks the shown menu entry, list row or button that reads text. */
	static void choose(MainActivity a, String text) {
		View v = find(a, text);
		assertNotNull(text, v);
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			// Rows get the adapter position of their view, with 0 as the id.
			list.performItemClick(v, list.getPositionForView(v), 0);
		}
		else v.performClick();
		idle(50);
	}

	static void choose(MainActivity a, int textId) {
		choose(a, a.getString(textId));
	}

	/** The style or form selector window. */
	static GridView selector(MainActivity a) {
		// Takes the first top-level GridView; it is null when no selector is open, and pick then
		// throws.
		for (View w : windows(a)) if (w instanceof GridView) return (GridView) w;
		return null;
	}

	static void pick(MainActivity a, int pos) {
		GridView g = selector(a);
		// Scrolling the position into view and idling lays its child out. Then pos minus the first
		// visible position finds it: pos 4 with first visible 2 is child 2.
		g.setSelection(pos);
		idle(50);
		g.performItemClick(g.getChildAt(pos - g.getFirstVisiblePosition()), pos, pos);
		idle(50);
	}

	/** Without the anchor and resizer views. */
	static List<Square> tiles(Board b) {
		List<Square> l = new ArrayList<Square>();
		// Filtering by Square keeps the tiles in child order, which is what the index in tile
		// refers to.
		for (int i = 0; i < b.getChildCount(); i++) if (b.getChildAt(i) instanceof Square) l.add((Square) b.getChildAt(i));
		return l;
	}

	static Square tile(Board b, int i) {
		return tiles(b).get(i);
	}

	static String label(Square s) {
		return ((TextView) s.findViewById(R.id.text1)).getText().toString();
	}

	static JSONArray saved(MainActivity a) throws Exception {
		// Idles first, so that a save caused by the last change has run before the file is read.
		idle(50);
		return U.loadJSONObject(a, "main", false).getJSONArray("squares");
	}

	static Intent started() {
		// Each call takes the next recorded launch in order and removes it.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void tapLaunchesAppShortcutAndFolderAndOffersTheStoreForAMissingApp() throws Exception {
		IntentFilter store = Launcher.filter(Intent.ACTION_VIEW);
		store.addDataScheme("market");
		Launcher.installApp("com.example.store", "com.example.store.Details", "Store", store);
		// The web shortcut is stored as an intent URI string in the tile's intent field.
		String web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/")).toUri(0);
		MainActivity a = start("{squares:[" + apps("a") + "{type:0,layout:0,cmp:'com.example.gone/.Main'},"
				+ "{type:3,layout:0,label:'Web',intent:'" + web + "'},{type:4,squares:[" + apps("a") + "]}]}");
		Board b = a.getMainBoard();

		tap(a, tile(b, 0));
		assertEquals(View.INVISIBLE, tile(b, 0).getVisibility()); // the launch animation's copy flies instead
		idle(500);
		assertEquals("com.example.a/.Main", started().getComponent().flattenToShortString());
		assertEquals(R.anim.app_in, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
		// One tap must count one run for the component, under its short name.
		assertEquals(1, U.loadJSONObject(a, C.RUNS, false).getInt("com.example.a/.Main"));
		idle(1200); // the board takes touches again

		// A tile for a package that is not installed asks first; answering yes must open the store
		// link for that package.
		tap(a, tile(b, 1));
		choose(a, android.R.string.yes);
		assertEquals("market://details?id=com.example.gone", started().getDataString());
		tap(a, tile(b, 2));
		assertEquals("http://example.com/", started().getDataString());
		tap(a, tile(b, 3));
		// Tapping the folder makes its board the front one, and its first tile must be an app
		// tile.
		assertTrue(tile(a.getFrontBoard(), 0) instanceof SquareApp);
	}

	@Test
	public void longPressMenuRemovesExtractsAndShowsAppInfoAndUninstall() throws Exception {
		MainActivity a = start("{squares:[" + apps("a", "b") + "{type:4,squares:[" + apps("a", "b") + "]}]}");
		Board b = a.getMainBoard();

		longPress(a, tile(b, 0));
		// App tiles offer app info and uninstall but no extract; both open the package: URI of the
		// app.
		assertNull(find(a, a.getString(R.string.menu_extract)));
		choose(a, R.string.menu_app_info);
		Intent i = started();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		assertEquals("package:com.example.a", i.getDataString());
		longPress(a, tile(b, 0));
		choose(a, R.string.menu_uninstall);
		assertEquals(Intent.ACTION_DELETE, (i = started()).getAction());
		assertEquals("package:com.example.a", i.getDataString());

		longPress(a, tile(b, 1));
		choose(a, R.string.menu_remove);
		// Removing b leaves two tiles, and the folder moves up to saved index 1.
		assertEquals(2, tiles(b).size());
		assertEquals(4, saved(a).getJSONObject(1).getInt("type"));

		longPress(a, tile(b, 1));
		// The folder's menu has extract but no app info. Extract replaces the folder with its two
		// apps, so the board reads a, a, b and b is at index 2.
		assertNull(find(a, a.getString(R.string.menu_app_info)));
		choose(a, R.string.menu_extract);
		JSONArray s = saved(a);
		assertEquals(3, s.length());
		assertEquals("com.example.b/.Main", s.getJSONObject(2).getString("cmp"));
	}

	@Test
	public void selectedTilesTakeOneStyleMergeIntoAFolderOrAreRemoved() throws Exception {
		MainActivity a = start("{squares:[" + apps("a", "b", "c", "d") + "]}");
		Board b = a.getMainBoard();

		longPress(a, tile(b, 0));
		choose(a, R.string.menu_select);
		tap(a, tile(b, 2));
		tap(a, find(a, a.getString(R.string.menu_style)));
		pick(a, 4);
		JSONArray s = saved(a);
		// Only the two checked tiles get style 4; b keeps no style key at all.
		assertEquals(4, s.getJSONObject(0).getInt("style"));
		assertFalse(s.getJSONObject(1).has("style"));
		assertEquals(4, s.getJSONObject(2).getInt("style"));

		longPress(a, tile(b, 3));
		choose(a, R.string.menu_select);
		tap(a, tile(b, 1));
		tap(a, find(a, a.getString(R.string.menu_merge)));
		JSONObject f = (s = saved(a)).getJSONObject(1);
		// Merging d and b puts one folder in place of the two tiles, so four entries become three,
		// and d is the folder's second square.
		assertEquals(3, s.length());
		assertEquals(1, f.getInt("x")); // the first checked tile's place
		assertEquals("com.example.d/.Main", f.getJSONArray("squares").getJSONObject(1).getString("cmp"));

		longPress(a, tile(b, 0));
		choose(a, R.string.menu_select);
		tap(a, tile(b, 1));
		tap(a, find(a, a.getString(R.string.menu_remove)));
		// Removing tiles 0 and 1 leaves only the folder. After the merge those two child indexes
		// are therefore a and c, not the folder, even though the folder is saved at index 1.
		assertEquals(1, tiles(b).size());
		assertEquals(4, saved(a).getJSONObject(0).getInt("type"));
	}

	/** Stand-in contacts provider: contact names by lookup key. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static, so the test fills it before the first query and can rename a contact later.
		 */
		static final HashMap<String, String> names = new HashMap<String, String>();

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			String key = uri.getPathSegments().get(2); // contacts/lookup/<key>[/<id>]
			MatrixCursor c = new MatrixCursor(cols);
			Object[] row = new Object[cols.length];
			// Each requested column gets the key if it is LOOKUP_KEY, otherwise the name. Columns
			// {lookup, display_name} for k1 give {k1, Ann}, and an unknown key gives an empty
			// cursor.
			for (int i = 0; i < cols.length; i++) row[i] = ContactsContract.Contacts.LOOKUP_KEY.equals(cols[i]) ? key : names.get(key);
			if (names.containsKey(key)) c.addRow(row);
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void tilesFollowAppsRemovedAndInstalledAndContactsRenamed() throws Exception {
		// Registering under ContactsContract.AUTHORITY sends the launcher's contact queries to
		// Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Contacts.names.put("k1", "Ann");
		String contact = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "k1/7")).toUri(0);
		// the contact shortcut as the launcher saves it, with its own name
		MainActivity a = start("{squares:[" + apps("a") + "{type:0,layout:0,cmp:'com.example.n/.Main'},"
				+ "{type:3,layout:0,label:'Ann',intent:'" + contact + "'}]}");
		Board b = a.getMainBoard();
		// The tile for n starts with an empty label because its package is not installed yet.
		assertEquals("", label(tile(b, 1)));

		Launcher.pm().deletePackage("com.example.a");
		a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.a")));
		Launcher.installApp("com.example.n", "com.example.n.Main", "Nu");
		a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.n")));
		// A real sleep between two settles lets work on other threads post its result before the
		// labels are read.
		Launcher.settle();
		Thread.sleep(200);
		Launcher.settle();
		// The removed app's tile stays on the board with an empty label, and the newly installed
		// app's tile takes its label Nu.
		assertEquals("", label(tile(b, 0)));
		assertEquals("Nu", label(tile(b, 1)));

		Contacts.names.put("k1", "Anna");
		// A change notified on the Data URI must lead the shortcut tile to query again and show
		// the new name.
		a.getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
		idle(50);
		assertEquals("Anna", label(tile(b, 2)));
	}

	static boolean folderOpen(MainActivity a) {
		// The front board differs from the main board only while a folder is open.
		return a.getFrontBoard() != a.getMainBoard();
	}

	static void openFolder(MainActivity a, Square f) throws Exception {
		tap(a, f);
		// A second of looper time lets the opening animation finish before the check.
		idle(1000);
		assertTrue(folderOpen(a));
	}

	@Test
	public void folderOpensAndClosesByBackSwipeAndHomeShowsThumbnailsAndKeepsItsForm() throws Exception {
		MainActivity a = start("{squares:[{type:4,squares:[" + apps("a") + "{type:2}," + apps("b") + "]}]}");
		SquareFolder f = (SquareFolder) tile(a.getMainBoard(), 0);
		ViewGroup thumbs = (ViewGroup) f.getChildAt(0);
		assertEquals(2, thumbs.getChildCount()); // the blank gets none

		openFolder(a, f);
		// Inside the folder the blank counts as a tile, giving three.
		assertEquals(3, tiles(a.getFrontBoard()).size());
		a.onBackPressed();
		assertFalse(folderOpen(a));
		idle(1000);

		openFolder(a, f);
		// Starts at half a square from the left edge, halfway down the board, and moves right by
		// 60 and then 160 px. This right swipe must close the folder.
		int[] p = { Square.getSquareSize() / 2, a.getMainBoard().getHeight() / 2 };
		touch(a, MotionEvent.ACTION_DOWN, p);
		touch(a, MotionEvent.ACTION_MOVE, new int[] { p[0] + 60, p[1] });
		touch(a, MotionEvent.ACTION_UP, new int[] { p[0] + 160, p[1] });
		assertFalse(folderOpen(a));
		idle(1000);

		openFolder(a, f);
		// Delivering the HOME intent to the running launcher is what pressing home does, and it
		// must close the folder.
		controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class)));
		idle(50);
		assertFalse(folderOpen(a));
		idle(1000);

		// the user-image form is behind the key; the standard one is free
		longPress(a, f);
		choose(a, R.string.menu_options);
		// Picking form 1 shows the key prompt instead, and the folder keeps its two thumbnails.
		pick(a, 1);
		assertEquals(a.getString(R.string.dlg_msg_get_key2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(2, thumbs.getChildCount());
		longPress(a, f);
		choose(a, R.string.menu_options);
		// Form 0 is stored by leaving out the form key.
		pick(a, 0);
		JSONObject o = saved(a).getJSONObject(0);
		assertEquals(0, o.getInt("x")); // written by the save
		assertFalse(o.has("form"));
	}

	@Test
	public void theLastTileDraggedOutOfAFolderTakesTheFolderOffTheBoard() throws Exception {
		MainActivity a = start("{squares:[" + apps("a") + "{type:4,squares:[" + apps("b") + "]}]}");
		SquareFolder f = (SquareFolder) tile(a.getMainBoard(), 1);
		openFolder(a, f);
		// The finger is held on the folder's only tile, then moved to x = 5 at the same height.
		int[] at = press(a, tile(a.getFrontBoard(), 0)), edge = { 5, at[1] };
		touch(a, MotionEvent.ACTION_MOVE, edge); // held on the folder's left strip, which closes it
		idle(1500);
		// The drag goes two square widths right from the edge point. Once the last tile is out,
		// the folder view is detached and the board holds a and b.
		TileEditTest.drag(a, edge, 2 * Square.getSquareSize(), 0);
		idle(500);
		assertNull(f.getParent());
		assertEquals(2, tiles(a.getMainBoard()).size());
	}

	/** Lets the screen redraw for ms, as frames do on a device (scrolls run in draw). */
	static void frames(MainActivity a, int ms) {
		// A 1 by 1 bitmap is enough for draw to run. With 16 ms steps, 700 ms makes 44 draws (t =
		// 0 to 688).
		Canvas c = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int t = 0; t < ms; t += 16) {
			idle(16);
			a.getWindow().getDecorView().draw(c);
		}
	}

	/** Opens the drawer by a swipe from the right edge, shows the widgets page, and drags the entry to the board. */
	static void addFromWidgetsPage(MainActivity a, int entry, int[] to) throws Exception {
		int w = a.getMainBoard().getWidth(), y = a.getMainBoard().getHeight() / 2;
		// Starts 10 px inside the right edge, then moves to 60 px and lifts at 300 px from it: a
		// leftward swipe from the edge.
		touch(a, MotionEvent.ACTION_DOWN, new int[] { w - 10, y });
		touch(a, MotionEvent.ACTION_MOVE, new int[] { w - 60, y });
		touch(a, MotionEvent.ACTION_UP, new int[] { w - 300, y });
		idle(1000);
		choose(a, "Widgets");
		// Gives the page scroll 700 ms of frames to finish before the entry is searched for.
		frames(a, 700);
		int[] from = press(a, find(a, a.getString(entry)));
		// Presses the entry and drags it by the difference between its centre and the target
		// point.
		TileEditTest.drag(a, from, to[0] - from[0], to[1] - from[1]);
		idle(500);
	}

	@Test
	public void blankAndDividerTilesComeFromTheWidgetsPageAreSavedAndLoadedAndTheDividerFollowsItsHeightSetting() throws Exception {
		MainActivity a = start("{squares:[" + apps("a") + "]}");
		int size = Square.getSquareSize();

		// The blank goes to the right of the app's row and the divider below it. The saved board
		// must then read app, blank (type 2), divider (type 6).
		addFromWidgetsPage(a, R.string.blank, new int[] { size * 5 / 2, size });
		addFromWidgetsPage(a, R.string.divier, new int[] { size / 2, size * 2 });
		JSONArray s = saved(a);
		assertEquals(3, s.length());
		assertEquals(2, s.getJSONObject(1).getInt("type"));
		assertEquals(6, s.getJSONObject(2).getInt("type"));
		Square d = tiles(a.getMainBoard()).get(2);
		// A new divider is half a square tall.
		assertEquals(size / 2, d.getHeight());

		// With 200 stored, the divider becomes a full square after only an idle, with no restart.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("dividerHeight", 200).commit();
		idle(500);
		assertEquals(size, d.getHeight());

		controller.pause().stop().destroy();
		// A fresh start must rebuild the blank as SquareBlank and keep the divider at the height
		// its saved setting gives.
		Board b = Launcher.start().get().getMainBoard();
		assertTrue(tile(b, 1) instanceof SquareBlank);
		assertEquals(size, tile(b, 2).getHeight());
	}
}
