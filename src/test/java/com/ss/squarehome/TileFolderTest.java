package com.ss.squarehome;

import static com.ss.squarehome.TileTapMenuTest.*;
import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ss.squarehome.phone.R;
import com.ss.squarehome.widget.SquareBlank;
import com.ss.squarehome.widget.SquareDivider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Folder tiles, and blank and divider tiles added from the widgets page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TileFolderTest {

	static boolean folderOpen(MainActivity a) {
		return a.getFrontBoard() != a.getMainBoard();
	}

	@Test
	public void folderOpensAndClosesByBackSwipeAndHomeShowsThumbnailsAndKeepsItsForm() throws Exception {
		for (String p : new String[] { "a", "b" }) Launcher.installApp("com.example." + p, "com.example." + p + ".Main", p);
		MainActivity a = start("{squares:[{type:4,squares:[{type:0,layout:0,cmp:'com.example.a/.Main'},{type:2},"
				+ "{type:0,layout:0,cmp:'com.example.b/.Main'}]}]}");
		Board b = a.getMainBoard();
		SquareFolder f = (SquareFolder) tile(b, 0);
		ViewGroup thumbs = (ViewGroup) f.getChildAt(0);
		assertEquals(2, thumbs.getChildCount());
		assertNotNull(thumbs.getChildAt(1).findViewById(R.id.icon).getBackground());

		tap(a, f);
		assertTrue(folderOpen(a));
		assertEquals(3, tiles(a.getFrontBoard()).size());
		idle(1000);
		a.onBackPressed();
		assertFalse(folderOpen(a));
		idle(1000);

		tap(a, f);
		idle(1000);
		int y = b.getHeight() / 2, x = Square.getSquareSize() / 2;
		touch(a, MotionEvent.ACTION_DOWN, new int[] { x, y });
		touch(a, MotionEvent.ACTION_MOVE, new int[] { x + 60, y });
		touch(a, MotionEvent.ACTION_UP, new int[] { x + 160, y });
		assertFalse(folderOpen(a));
		idle(1000);

		tap(a, f);
		idle(1000);
		controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class)));
		idle(50);
		assertFalse(folderOpen(a));
		idle(1000);

		// the user-image form is behind the key; the standard one is free
		longPress(a, f);
		choose(a, R.string.menu_options);
		assertEquals(2, selector(a).getAdapter().getCount());
		pick(a, 1);
		assertEquals(a.getString(R.string.dlg_msg_get_key2), org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(2, thumbs.getChildCount());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		longPress(a, f);
		choose(a, R.string.menu_options);
		pick(a, 0);
		JSONObject o = saved(a).getJSONObject(0);
		assertEquals(0, o.getInt("x"));
		assertFalse(o.has("form"));
		assertEquals(3, o.getJSONArray("squares").length());
	}

	/** Lets the screen redraw for ms, as frames do on a device (scrolls run in draw). */
	static void frames(MainActivity a, int ms) {
		android.graphics.Canvas c = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
		for (int t = 0; t < ms; t += 16) {
			idle(16);
			a.getWindow().getDecorView().draw(c);
		}
	}

	/** Opens the drawer by a swipe from the right edge and shows its widgets page. */
	static void openWidgetsPage(MainActivity a) throws Exception {
		int w = a.getMainBoard().getWidth(), y = a.getMainBoard().getHeight() / 2;
		Thread.sleep(160);
		touch(a, MotionEvent.ACTION_DOWN, new int[] { w - 10, y });
		touch(a, MotionEvent.ACTION_MOVE, new int[] { w - 60, y });
		touch(a, MotionEvent.ACTION_UP, new int[] { w - 300, y });
		idle(1000);
		choose(a, "Widgets");
		frames(a, 700);
	}

	/** Long-presses the widget-page entry and drags it onto the board at to. */
	static void dragEntry(MainActivity a, int textId, int[] to) throws Exception {
		int[] from = press(a, find(a, a.getString(textId)));
		for (int i = 1; i <= 4; i++)
			touch(a, MotionEvent.ACTION_MOVE, new int[] { from[0] + (to[0] - from[0]) * i / 4, from[1] + (to[1] - from[1]) * i / 4 });
		idle(500);
		touch(a, MotionEvent.ACTION_MOVE, to);
		touch(a, MotionEvent.ACTION_UP, to);
		idle(500);
	}

	@Test
	public void blankAndDividerTilesComeFromTheWidgetsPageAreSavedAndLoadedAndTheDividerFollowsItsHeightSetting() throws Exception {
		Launcher.installApp("com.example.a", "com.example.a.Main", "a");
		MainActivity a = start("{squares:[{type:0,layout:0,cmp:'com.example.a/.Main'}]}");
		Board b = a.getMainBoard();
		int size = Square.getSquareSize();

		openWidgetsPage(a);
		dragEntry(a, R.string.blank, new int[] { size * 5 / 2, size });
		openWidgetsPage(a);
		dragEntry(a, R.string.divier, new int[] { size / 2, size * 2 });
		org.json.JSONArray s = saved(a);
		assertEquals(3, s.length());
		assertEquals(2, s.getJSONObject(1).getInt("type"));
		assertEquals(6, s.getJSONObject(2).getInt("type"));
		SquareDivider d = (SquareDivider) tiles(b).get(2);
		assertEquals(size / 2, d.getHeight());

		android.preference.PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("dividerHeight", 200).commit();
		idle(500);
		assertEquals(size, d.getHeight());

		controller.pause().stop().destroy();
		b = Launcher.start().get().getMainBoard();
		assertTrue(tiles(b).get(1) instanceof SquareBlank);
		assertEquals(size, tiles(b).get(2).getHeight());
	}
}
