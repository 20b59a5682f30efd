package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.ss.squarehome.phone.R;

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
 * Tile jobs on the board: tap, the long-press menu, multi-select, and keeping tiles current.
 * The static helpers below drive the launcher as a user does and are shared with the other tile
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TileTapMenuTest {

	static ActivityController<MainActivity> controller;

	/** Writes the board, starts the launcher and closes the tip and the get-key prompt. */
	static MainActivity start(String board) throws Exception {
		U.saveJSONObject(RuntimeEnvironment.getApplication(), new JSONObject(board), "main");
		controller = Launcher.start();
		MainActivity a = controller.get();
		a.findViewById(R.id.btnOk).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(10);
		return a;
	}

	static void installStore() {
		IntentFilter store = Launcher.filter(Intent.ACTION_VIEW);
		store.addDataScheme("market");
		Launcher.installApp("com.example.store", "com.example.store.Details", "Store", store);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	static void touch(MainActivity a, int action, int[] p) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, p[0], p[1], 0);
		a.dispatchTouchEvent(e);
		e.recycle();
		idle(20);
	}

	static int[] center(View v) {
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		return new int[] { p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2 };
	}

	/** A tap; the pause keeps two taps from counting as a double tap. */
	static void tap(MainActivity a, View v) throws Exception {
		Thread.sleep(160);
		int[] c = center(v);
		touch(a, MotionEvent.ACTION_DOWN, c);
		touch(a, MotionEvent.ACTION_UP, c);
	}

	/** Long-press: the finger stays down until the caller moves or lifts it. */
	static int[] press(MainActivity a, View v) throws Exception {
		Thread.sleep(160);
		int[] c = center(v);
		touch(a, MotionEvent.ACTION_DOWN, c);
		idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 10);
		return c;
	}

	/** Long-press and lift: the quick-action menu shows. */
	static void longPress(MainActivity a, View v) throws Exception {
		touch(a, MotionEvent.ACTION_UP, press(a, v));
	}

	static List<View> windows(MainActivity a) {
		return ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
	}

	static View find(MainActivity a, String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && Launcher.findByText(d.getWindow().getDecorView(), text) != null)
			return Launcher.findByText(d.getWindow().getDecorView(), text);
		List<View> w = windows(a);
		for (int i = w.size() - 1; i >= 0; i--) {
			View v = Launcher.findByText(w.get(i), text);
			if (v != null) return v;
		}
		return null;
	}

	/** Clicks the shown menu entry, list row or button that reads text. */
	static void choose(MainActivity a, String text) {
		View v = find(a, text);
		assertNotNull(text, v);
		while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		}
		else v.performClick();
		idle(50);
	}

	static void choose(MainActivity a, int textId) {
		choose(a, a.getString(textId));
	}

	/** The board's tiles in child order, without the anchor and resizer views. */
	static List<Square> tiles(Board b) {
		List<Square> l = new java.util.ArrayList<Square>();
		for (int i = 0; i < b.getChildCount(); i++) if (b.getChildAt(i) instanceof Square) l.add((Square) b.getChildAt(i));
		return l;
	}

	static Square tile(Board b, int i) {
		return tiles(b).get(i);
	}

	static JSONArray saved(MainActivity a) throws Exception {
		idle(50);
		return U.loadJSONObject(a, "main", false).getJSONArray("squares");
	}

	static void tapText(MainActivity a, int textId) throws Exception {
		tap(a, find(a, a.getString(textId)));
	}

	/** The style or form selector window. */
	static GridView selector(MainActivity a) {
		for (View w : windows(a)) if (w instanceof GridView) return (GridView) w;
		return null;
	}

	static void pick(MainActivity a, int pos) {
		GridView g = selector(a);
		g.setSelection(pos);
		idle(50);
		g.performItemClick(g.getChildAt(pos - g.getFirstVisiblePosition()), pos, pos);
		idle(50);
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void tapLaunchesAppShortcutAndFolderAndOffersTheStoreForAMissingApp() throws Exception {
		Launcher.installApp("com.example.a", "com.example.a.Main", "Alpha");
		installStore();
		String web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/")).toUri(0);
		MainActivity a = start("{squares:[{type:0,layout:0,cmp:'com.example.a/.Main'},{type:0,layout:0,cmp:'com.example.gone/.Main'},"
				+ "{type:3,layout:0,label:'Web',intent:'" + web + "'},{type:4,squares:[{type:0,layout:0,cmp:'com.example.a/.Main'}]}]}");
		Board b = a.getMainBoard();

		tap(a, tile(b, 0));
		assertEquals(View.INVISIBLE, tile(b, 0).getVisibility());
		idle(500);
		Intent i = started();
		assertEquals("com.example.a/.Main", i.getComponent().flattenToShortString());
		assertEquals(R.anim.app_in, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
		assertEquals(1, U.loadJSONObject(a, C.RUNS, false).getInt("com.example.a/.Main"));
		idle(1200);
		assertEquals(View.VISIBLE, tile(b, 0).getVisibility());

		tap(a, tile(b, 1));
		choose(a, android.R.string.yes);
		assertEquals("market://details?id=com.example.gone", started().getDataString());

		tap(a, tile(b, 2));
		assertEquals("http://example.com/", started().getDataString());

		tap(a, tile(b, 3));
		assertNotSame(b, a.getFrontBoard());
		assertTrue(a.getFrontBoard().getChildAt(0) instanceof SquareApp);
	}

	@Test
	public void longPressMenuSelectsOpensOptionsRemovesExtractsAndShowsAppInfoAndUninstall() throws Exception {
		Launcher.installApp("com.example.a", "com.example.a.Main", "Alpha");
		Launcher.installApp("com.example.b", "com.example.b.Main", "Beta");
		MainActivity a = start("{squares:[{type:0,layout:0,cmp:'com.example.a/.Main'},{type:0,layout:0,cmp:'com.example.b/.Main'},"
				+ "{type:4,squares:[{type:0,layout:0,cmp:'com.example.a/.Main'},{type:0,layout:0,cmp:'com.example.b/.Main'}]}]}");
		Board b = a.getMainBoard();

		longPress(a, tile(b, 0));
		assertNull(find(a, a.getString(R.string.menu_extract)));
		choose(a, R.string.menu_app_info);
		Intent i = started();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		assertEquals("package:com.example.a", i.getDataString());
		longPress(a, tile(b, 0));
		choose(a, R.string.menu_uninstall);
		assertEquals(Intent.ACTION_DELETE, (i = started()).getAction());
		assertEquals("package:com.example.a", i.getDataString());

		longPress(a, tile(b, 0));
		choose(a, R.string.menu_options);
		assertNotNull(find(a, a.getString(R.string.menu_rename)));
		ShadowDialog.getLatestDialog().dismiss();

		longPress(a, tile(b, 0));
		choose(a, R.string.menu_select);
		assertTrue(b.isSelecting());
		assertTrue(tile(b, 0).isChecked());
		assertNotNull(find(a, a.getString(R.string.menu_merge)));
		a.onBackPressed();
		assertFalse(b.isSelecting());

		longPress(a, tile(b, 1));
		choose(a, R.string.menu_remove);
		assertEquals(2, tiles(b).size());
		assertEquals(2, saved(a).length());
		assertEquals(4, saved(a).getJSONObject(1).getInt("type"));

		longPress(a, tile(b, 1));
		assertNull(find(a, a.getString(R.string.menu_app_info)));
		choose(a, R.string.menu_extract);
		JSONArray s = saved(a);
		assertEquals(3, s.length());
		assertEquals("com.example.b/.Main", s.getJSONObject(2).getString("cmp"));
	}

	@Test
	public void selectedTilesTakeOneStyleMergeIntoAFolderOrAreRemoved() throws Exception {
		for (String p : new String[] { "a", "b", "c", "d" }) Launcher.installApp("com.example." + p, "com.example." + p + ".Main", p);
		MainActivity a = start("{squares:[{type:0,layout:0,cmp:'com.example.a/.Main'},{type:0,layout:0,cmp:'com.example.b/.Main'},"
				+ "{type:0,layout:0,cmp:'com.example.c/.Main'},{type:0,layout:0,cmp:'com.example.d/.Main',w:2}]}");
		Board b = a.getMainBoard();

		longPress(a, tile(b, 0));
		choose(a, R.string.menu_select);
		tap(a, tile(b, 2));
		assertTrue(tile(b, 2).isChecked());
		tapText(a, R.string.menu_style);
		assertFalse(b.isSelecting());
		pick(a, 4);
		assertNull(selector(a));
		JSONArray s = saved(a);
		assertEquals(4, s.getJSONObject(0).getInt("style"));
		assertFalse(s.getJSONObject(1).has("style"));
		assertEquals(4, s.getJSONObject(2).getInt("style"));

		longPress(a, tile(b, 3));
		choose(a, R.string.menu_select);
		tap(a, tile(b, 1));
		tapText(a, R.string.menu_merge);
		s = saved(a);
		assertEquals(3, s.length());
		JSONObject f = s.getJSONObject(1);
		assertEquals(4, f.getInt("type"));
		assertEquals(1, f.getInt("x"));
		assertFalse(f.has("w"));
		assertEquals("com.example.b/.Main", f.getJSONArray("squares").getJSONObject(0).getString("cmp"));
		assertEquals("com.example.d/.Main", f.getJSONArray("squares").getJSONObject(1).getString("cmp"));

		longPress(a, tile(b, 0));
		choose(a, R.string.menu_select);
		tap(a, tile(b, 1));
		tapText(a, R.string.menu_remove);
		assertEquals(1, tiles(b).size());
		assertEquals(4, saved(a).getJSONObject(0).getInt("type"));
	}

	/** Stand-in contacts provider: contacts by lookup key, renamed through update. */
	public static class Contacts extends ContentProvider {
		static final java.util.Map<String, String> names = new java.util.HashMap<String, String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			// content://com.android.contacts/contacts/lookup/<key>[/<id>]
			String key = uri.getPathSegments().get(2);
			MatrixCursor c = new MatrixCursor(cols);
			if (!names.containsKey(key)) return c;
			Object[] row = new Object[cols.length];
			for (int i = 0; i < cols.length; i++)
				row[i] = ContactsContract.Contacts.LOOKUP_KEY.equals(cols[i]) ? key : names.get(key);
			c.addRow(row);
			return c;
		}

		@Override
		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			names.put(uri.getPathSegments().get(2), values.getAsString(ContactsContract.Contacts.DISPLAY_NAME));
			getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
			return 1;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}
	}

	@Test
	public void tilesFollowAppsRemovedAndInstalledAndContactsRenamed() throws Exception {
		Launcher.installApp("com.example.a", "com.example.a.Main", "Alpha");
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Contacts.names.put("k1", "Ann");
		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "k1/7");
		String shortcut = new Intent(Intent.ACTION_VIEW, contact).toUri(0);
		MainActivity a = start("{squares:[{type:0,layout:0,cmp:'com.example.a/.Main'},{type:0,layout:0,cmp:'com.example.n/.Main'},"
				+ "{type:3,layout:0,label:'Ann',intent:'" + shortcut + "'}]}");
		Board b = a.getMainBoard();
		assertEquals("Alpha", label(tile(b, 0)));
		assertEquals("", label(tile(b, 1)));
		assertEquals("Ann", label(tile(b, 2)));

		Launcher.pm().deletePackage("com.example.a");
		a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.a")));
		Launcher.installApp("com.example.n", "com.example.n.Main", "Nu");
		a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.n")));
		Launcher.settle();
		Thread.sleep(200);
		Launcher.settle();
		assertEquals("", label(tile(b, 0)));
		assertEquals("Nu", label(tile(b, 1)));

		ContentValues v = new ContentValues();
		v.put(ContactsContract.Contacts.DISPLAY_NAME, "Anna");
		a.getContentResolver().update(contact, v, null, null);
		idle(50);
		assertEquals("Anna", label(tile(b, 2)));
	}

	static String label(Square s) {
		return ((TextView) s.findViewById(R.id.text1)).getText().toString();
	}
}
