package com.ss.squarehome;

import static com.ss.squarehome.TileTapMenuTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ss.iconpack.PickIconActivity;
import com.ss.iconpack.PickIconActivityTest;
import com.ss.squarehome.phone.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Tile jobs that change a tile: move and resize, style, form, icon, label and background. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TileEditTest {

	/** Finger already down at from: moves to to in steps and lifts. */
	static void moveTo(MainActivity a, int[] from, int[] to) {
		for (int i = 1; i <= 4; i++)
			touch(a, MotionEvent.ACTION_MOVE, new int[] { from[0] + (to[0] - from[0]) * i / 4, from[1] + (to[1] - from[1]) * i / 4 });
		touch(a, MotionEvent.ACTION_UP, to);
	}

	static void drag(MainActivity a, View v, int dx, int dy) throws Exception {
		Thread.sleep(160);
		int[] c = center(v);
		touch(a, MotionEvent.ACTION_DOWN, c);
		moveTo(a, c, new int[] { c[0] + dx, c[1] + dy });
	}

	static String board4 = "{squares:[{type:0,layout:0,cmp:'com.example.a/.Main'},{type:0,layout:0,cmp:'com.example.b/.Main'},"
			+ "{type:0,layout:0,cmp:'com.example.c/.Main'},{type:0,layout:0,cmp:'com.example.d/.Main'}]}";

	static void install4() {
		for (String p : new String[] { "a", "b", "c", "d" }) Launcher.installApp("com.example." + p, "com.example." + p + ".Main", p);
	}

	@Test
	public void dragMovesATileAndRepacksAndDroppingInPlaceOpensTheResizerThatSnapsToSquares() throws Exception {
		install4();
		MainActivity a = start(board4);
		Board b = a.getMainBoard();
		int size = Square.getSquareSize();
		Square sa = tile(b, 0), d = tile(b, 3);

		// a moves to the third column of the second row; d fills the first column of the first row
		int[] from = press(a, sa);
		moveTo(a, from, new int[] { from[0] + 2 * size, from[1] + size });
		idle(500);
		JSONArray s = saved(a);
		assertEquals("com.example.d/.Main", s.getJSONObject(0).getString("cmp"));
		assertEquals(0, s.getJSONObject(0).getInt("x"));
		assertEquals("com.example.a/.Main", s.getJSONObject(3).getString("cmp"));
		assertEquals(2, s.getJSONObject(3).getInt("x"));
		assertTrue(Resize.isStarted());
		assertEquals(sa, Resize.getSource());

		// dropped where it was: the resizer; 1.6 squares wide snaps to 2
		longPress(a, d);
		assertEquals(d, Resize.getSource());
		drag(a, b.findViewById(R.id.pickerRB), size * 6 / 10, size / 3);
		assertEquals(2, d.widthNum());
		assertEquals(1, d.heightNum());
		idle(500);
		assertEquals(2 * size, d.getWidth());
		// a tap on free space ends resizing and saves
		Thread.sleep(160);
		int[] free = new int[] { size / 2, b.getHeight() - size / 4 };
		touch(a, MotionEvent.ACTION_DOWN, free);
		touch(a, MotionEvent.ACTION_UP, free);
		assertFalse(Resize.isStarted());
		assertEquals(2, saved(a).getJSONObject(0).getInt("w"));
	}

	@Test
	public void anAppWidgetTileResizesItsWidgetInsideAndTheCentreButtonFillsItAgain() throws Exception {
		Launcher.installApp("com.example.w", "com.example.w.Main", "W");
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName("com.example.w", "com.example.w.Clock");
		info.label = "Clock";
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addBoundWidget(5, info);
		MainActivity a = start("{squares:[{type:1,id:5,pname:'com.example.w',cname:'com.example.w.Clock',width:-1,height:-1,w:2,h:2,style:11}]}");
		Board b = a.getMainBoard();
		int size = Square.getSquareSize();

		longPress(a, tile(b, 0));
		tap(a, b.findViewById(R.id.btnCenter));
		assertEquals(a.getString(R.string.fit_widget), ((android.widget.TextView) b.findViewById(R.id.btnCenter)).getText().toString());
		// the right handle pulled in by 60 px narrows the widget by 120 px, both sides alike
		drag(a, b.findViewById(R.id.pickerR), -60, 0);
		View host = ((android.view.ViewGroup) tile(b, 0).getChildAt(0)).getChildAt(0);
		assertEquals(2 * size - 120, host.getLayoutParams().width);
		Thread.sleep(160);
		int[] free = new int[] { size / 2, b.getHeight() - size / 4 };
		touch(a, MotionEvent.ACTION_DOWN, free);
		touch(a, MotionEvent.ACTION_UP, free);
		JSONObject w = saved(a).getJSONObject(0);
		assertEquals((int) U.DPFromPixel(a, 2 * size - 120), w.getInt("width"));

		longPress(a, tile(b, 0));
		tap(a, b.findViewById(R.id.btnCenter));
		tap(a, b.findViewById(R.id.btnCenter));
		assertEquals(-1, host.getLayoutParams().width);
	}

	static void options(MainActivity a, Square s, int item) throws Exception {
		longPress(a, s);
		choose(a, R.string.menu_options);
		choose(a, item);
	}

	@Test
	public void styleChosenFromTheSelectorRecoloursTheTileAndIsSaved() throws Exception {
		install4();
		MainActivity a = start("{squares:[{type:0,layout:0,cmp:'com.example.a/.Main'}]}");
		Square s = tile(a.getMainBoard(), 0);
		options(a, s, R.string.menu_style);
		assertEquals(15, selector(a).getAdapter().getCount());
		pick(a, 2);
		assertEquals(T.getColor(a, 1003, false), label(s).getCurrentTextColor());
		assertNotEquals(T.getColor(a, 1001, false), label(s).getCurrentTextColor());
		assertEquals(U.getRepresentationColor(T.getDrawable(a, 13, false)), U.getRepresentationColor(s.getChildAt(0).getBackground()));
		assertEquals(2, saved(a).getJSONObject(0).getInt("style"));
	}

	static android.widget.TextView label(Square s) {
		return (android.widget.TextView) s.findViewById(R.id.text1);
	}

	@Test
	public void formSelectorSetsLayoutAndProviderAndPaidFormsAskForTheKey() throws Exception {
		install4();
		MainActivity a = start("{squares:[{type:0,layout:0,cmp:'com.example.a/.Main'}]}");
		SquareForm s = (SquareForm) tile(a.getMainBoard(), 0);
		options(a, s, R.string.menu_form);
		assertEquals(C.SQUARE_FORM.length, selector(a).getAdapter().getCount());
		assertNotNull(Launcher.findByText(selector(a), a.getString(R.string.standard)));
		pick(a, 11);
		assertEquals(5, s.getLayout());
		JSONObject o = saved(a).getJSONObject(0);
		assertEquals(5, o.getInt("layout"));
		assertEquals(C.PROVIDER_DATE_TIME, o.getInt("pId"));

		options(a, s, R.string.menu_form);
		pick(a, 1);
		assertEquals(a.getString(R.string.dlg_msg_get_key2), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(5, s.getLayout());
		assertEquals(5, saved(a).getJSONObject(0).getInt("layout"));
	}

	static File image(MainActivity a) throws Exception {
		File f = new File(a.getFilesDir(), "pic.png");
		Bitmap bm = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xffff0000);
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** Answers the activity just started for a result. */
	static Intent answer(MainActivity a, int resultCode, Intent data) {
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(request, resultCode, data);
		idle(50);
		return request;
	}

	static Drawable icon(Square s) {
		return s.findViewById(R.id.icon).getBackground();
	}

	@Test
	@Config(shadows = PickIconActivityTest.PackageContexts.class)
	public void iconComesFromAnIconPackAnImageOrTheDefaultAndIsSaved() throws Exception {
		install4();
		PickIconActivityTest.IconPackResources.install();
		MainActivity a = start("{squares:[{type:0,layout:0,cmp:'com.example.a/.Main'}]}");
		Square s = tile(a.getMainBoard(), 0);
		String png = image(a).getAbsolutePath();

		options(a, s, R.string.menu_change_icon);
		choose(a, R.string.btn_icon_pack);
		Intent pick = answer(a, Activity.RESULT_OK, new Intent().putExtra(PickIconActivity.EXTRA_ICON_PACK, "com.example.icons")
				.putExtra(PickIconActivity.EXTRA_ICON, "ic_sun"));
		assertEquals(PickIconActivity.class.getName(), pick.getComponent().getClassName());
		choose(a, android.R.string.ok);
		assertEquals("res://com.example.icons:drawable/ic_sun", saved(a).getJSONObject(0).getString("icon"));
		assertTrue(icon(s) instanceof ColorDrawable);

		options(a, s, R.string.menu_change_icon);
		choose(a, R.string.btn_image);
		assertEquals(Intent.ACTION_GET_CONTENT, answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(png)))).getAction());
		choose(a, android.R.string.ok);
		assertEquals(png, saved(a).getJSONObject(0).getString("icon"));
		assertTrue(icon(s) instanceof BitmapDrawable);

		options(a, s, R.string.menu_change_icon);
		choose(a, R.string.btn_default);
		choose(a, android.R.string.ok);
		assertFalse(saved(a).getJSONObject(0).has("icon"));
		assertFalse(icon(s) instanceof BitmapDrawable);
	}

	@Test
	public void renameAndBackgroundImageAreSavedAndShown() throws Exception {
		install4();
		MainActivity a = start("{squares:[{type:0,layout:0,cmp:'com.example.a/.Main'}]}");
		Square s = tile(a.getMainBoard(), 0);
		String png = image(a).getAbsolutePath();

		options(a, s, R.string.menu_rename);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editLabel)).setText("Mine");
		choose(a, android.R.string.ok);
		assertEquals("Mine", label(s).getText().toString());
		assertEquals("Mine", saved(a).getJSONObject(0).getString("label"));
		options(a, s, R.string.menu_rename);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editLabel)).setText("");
		choose(a, android.R.string.ok);
		assertEquals("a", label(s).getText().toString());
		assertFalse(saved(a).getJSONObject(0).has("label"));

		options(a, s, R.string.btn_background);
		answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(png))));
		assertEquals(png, saved(a).getJSONObject(0).getString("background"));
		assertTrue(s.getChildAt(0).getBackground() instanceof BitmapDrawable);
		options(a, s, R.string.btn_background);
		answer(a, Activity.RESULT_CANCELED, null);
		assertFalse(saved(a).getJSONObject(0).has("background"));
		assertFalse(s.getChildAt(0).getBackground() instanceof BitmapDrawable);
	}
}
