/*
 * Drives tile editing in the launcher through synthetic touches and menu choices under
 * Robolectric, then checks both the live tile views and the JSON the board saves. The drag helpers
 * break a move into four steps and an up, so the board sees a continuous gesture. options walks a
 * tile's long-press menu, then Options, then one item. answer replies to whatever activity was
 * last started for a result, which is how icon and background choices arrive. Board setup, touches
 * and saved-JSON reads come from TileBoardTest's static helpers, and each test starts its own
 * activity from a JSON board description.
 */
package com.ss.squarehome;

import static com.ss.squarehome.TileBoardTest.*;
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
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.iconpack.PickIconActivity;
import com.ss.iconpack.PickIconActivityTest;
import com.ss.squarehome.phone.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Tile jobs that change a tile: move and resize, style, form, icon, label, background. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TileEditTest {

	/** Drags the finger, already down at from, by dx, dy and lifts it. */
	static void drag(MainActivity a, int[] from, int dx, int dy) throws Exception {
		// Four evenly spaced moves: with dx = 200 the finger passes from[0] + 50, +100, +150 and
		// +200, since integer division rounds each step toward zero. The up lands exactly on the
		// end point, so the last move and the release agree.
		for (int i = 1; i <= 4; i++) touch(a, MotionEvent.ACTION_MOVE, new int[] { from[0] + dx * i / 4, from[1] + dy * i / 4 });
		touch(a, MotionEvent.ACTION_UP, new int[] { from[0] + dx, from[1] + dy });
	}

	/**
	 * The other overload assumes the finger is already down, so this one sends the down at the
	 * view's centre first and then drags from that same point.
	 */
	static void drag(MainActivity a, View v, int dx, int dy) throws Exception {
		touch(a, MotionEvent.ACTION_DOWN, center(v));
		drag(a, center(v), dx, dy);
	}

	/** A tap on free board space, which ends resizing. */
	static void tapFree(MainActivity a) throws Exception {
		// The point is half a square in from the left and a quarter square above the board's
		// bottom edge, both taken from the live square size so it scales with the screen.
		int[] free = { Square.getSquareSize() / 2, a.getMainBoard().getHeight() - Square.getSquareSize() / 4 };
		touch(a, MotionEvent.ACTION_DOWN, free);
		touch(a, MotionEvent.ACTION_UP, free);
	}

	@Test
	public void dragMovesATileAndRepacksAndDroppingInPlaceOpensTheResizerThatSnapsToSquares() throws Exception {
		MainActivity a = start("{squares:[" + apps("a", "b", "c", "d") + "]}");
		Board b = a.getMainBoard();
		int size = Square.getSquareSize();
		Square sa = tile(b, 0), d = tile(b, 3);

		// a goes to the third column of the second row; d moves up into the hole
		drag(a, press(a, sa), 2 * size, size);
		// The saved order now lists d first and a last, with a in column 2, which shows the board
		// repacked around the moved tile.
		JSONArray s = saved(a);
		assertEquals("com.example.d/.Main", s.getJSONObject(0).getString("cmp"));
		assertEquals("com.example.a/.Main", s.getJSONObject(3).getString("cmp"));
		assertEquals(2, s.getJSONObject(3).getInt("x"));

		// A long press on a tile that stays in place opens the resizer with that tile as its
		// source.
		longPress(a, d);
		assertEquals(d, Resize.getSource());
		// The bottom-right handle moves 0.6 of a square right and a third of a square down. The
		// resulting 2 x 1 shows the extra width is kept and the smaller height change is dropped.
		drag(a, b.findViewById(R.id.pickerRB), size * 6 / 10, size / 3); // snaps to 2 x 1
		assertEquals(2, d.widthNum());
		assertEquals(1, d.heightNum());
		// The saved width is checked only after this tap has ended resizing.
		tapFree(a);
		assertFalse(Resize.isStarted());
		assertEquals(2, saved(a).getJSONObject(0).getInt("w"));
		// The pixel width is compared only after 500 ms of looper time, so the view has reached
		// its new size.
		idle(500);
		assertEquals(2 * size, d.getWidth());
	}

	@Test
	public void anAppWidgetTileResizesItsWidgetInsideAndTheCentreButtonFillsItAgain() throws Exception {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName("com.example.w", "com.example.w.Clock");
		// Marks widget id 5 as bound to this provider, so the saved tile with id 5 can host it
		// when the activity starts.
		shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addBoundWidget(5, info);
		MainActivity a = start("{squares:[{type:1,id:5,pname:'com.example.w',cname:'com.example.w.Clock',width:-1,height:-1,w:2,h:2}]}");
		Board b = a.getMainBoard();
		// The widget's host view is the first child of the tile's first child.
		View host = ((ViewGroup) tile(b, 0).getChildAt(0)).getChildAt(0);

		longPress(a, tile(b, 0));
		tap(a, b.findViewById(R.id.btnCenter));
		// the right handle pulled in by 60 px narrows the widget by 120 px, both sides alike
		drag(a, b.findViewById(R.id.pickerR), -60, 0);
		// The expected width is two squares less twice the 60 px pull, because both sides shrink
		// alike.
		int w = 2 * Square.getSquareSize() - 120;
		assertEquals(w, host.getLayoutParams().width);
		tapFree(a);
		// The (int) cast drops any fraction of the converted value before it is compared with the
		// saved int.
		assertEquals((int) U.DPFromPixel(a, w), saved(a).getJSONObject(0).getInt("width"));

		longPress(a, tile(b, 0));
		tap(a, b.findViewById(R.id.btnCenter));
		// Pressing the centre button twice in a fresh resize returns the widget to layout width
		// -1, the same value the saved tile started with.
		tap(a, b.findViewById(R.id.btnCenter));
		assertEquals(-1, host.getLayoutParams().width);
	}

	static void options(MainActivity a, Square s, int item) throws Exception {
		// The long press opens the tile menu, then Options leads to a second list where the item
		// is chosen; both choices are given as string ids.
		longPress(a, s);
		choose(a, R.string.menu_options);
		choose(a, item);
	}

	@Test
	public void styleChosenFromTheSelectorRecoloursTheTileAndIsSaved() throws Exception {
		MainActivity a = start("{squares:[" + apps("a") + "]}");
		Square s = tile(a.getMainBoard(), 0);
		options(a, s, R.string.menu_style);
		// The style selector offers 15 entries; pick takes a position, so 2 is the third entry.
		assertEquals(15, selector(a).getAdapter().getCount());
		pick(a, 2);
		assertEquals(T.getColor(a, 1003, false), ((TextView) s.findViewById(R.id.text1)).getCurrentTextColor());
		// The backgrounds are compared through a colour each one yields, because two drawables are
		// different objects even when they look alike.
		assertEquals(U.getRepresentationColor(T.getDrawable(a, 13, false)), U.getRepresentationColor(s.getChildAt(0).getBackground()));
		assertEquals(2, saved(a).getJSONObject(0).getInt("style"));
	}

	@Test
	public void formSelectorSetsLayoutAndProviderAndPaidFormsAskForTheKey() throws Exception {
		MainActivity a = start("{squares:[" + apps("a") + "]}");
		SquareForm s = (SquareForm) tile(a.getMainBoard(), 0);
		options(a, s, R.string.menu_form);
		// There is one selector entry for each entry of C.SQUARE_FORM.
		assertEquals(C.SQUARE_FORM.length, selector(a).getAdapter().getCount());
		assertNotNull(Launcher.findByText(selector(a), a.getString(R.string.standard)));
		// Position 11 is a free form; the asserts tie it to layout 5 and the date-time provider.
		pick(a, 11);
		assertEquals(5, s.getLayout());
		assertEquals(C.PROVIDER_DATE_TIME, saved(a).getJSONObject(0).getInt("pId"));

		options(a, s, R.string.menu_form);
		// Position 1 is a paid form. The key prompt appears, and both the live layout and the
		// saved one keep the 5 from the previous pick.
		pick(a, 1);
		assertEquals(a.getString(R.string.dlg_msg_get_key2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(5, s.getLayout());
		assertEquals(5, saved(a).getJSONObject(0).getInt("layout"));
	}

	static String image(MainActivity a) throws Exception {
		// Writes a blank 64 x 64 PNG into the app's files directory and returns its path, so image
		// choices can be answered with a real file Uri.
		File f = new File(a.getFilesDir(), "pic.png");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getAbsolutePath();
	}

	/** Answers the activity just started for a result; returns its intent. */
	static Intent answer(MainActivity a, int resultCode, Intent data) {
		// getNextStartedActivityForResult consumes the request, so each call answers the next
		// unanswered one. The idle lets the result handler run before the asserts.
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(request, resultCode, data);
		idle(50);
		return request;
	}

	@Test
	@Config(shadows = PickIconActivityTest.PackageContexts.class)
	public void iconComesFromAnIconPackAnImageOrTheDefaultAndIsSaved() throws Exception {
		PickIconActivityTest.IconPackResources.install();
		String moon = "res://com.example.icons:drawable/ic_moon";
		// Called only for its side effect; its return is ignored because this board is written out
		// by hand with an icon field.
		apps("a");
		MainActivity a = start("{squares:[{type:0,layout:0,cmp:'com.example.a/.Main',icon:'" + moon + "'}]}");
		Square s = tile(a.getMainBoard(), 0);
		String png = image(a);

		options(a, s, R.string.menu_change_icon); // OK with nothing picked keeps the icon
		choose(a, android.R.string.ok);
		assertEquals(moon, saved(a).getJSONObject(0).getString("icon"));

		options(a, s, R.string.menu_change_icon);
		choose(a, R.string.btn_icon_pack);
		Intent pick = answer(a, Activity.RESULT_OK, new Intent().putExtra(PickIconActivity.EXTRA_ICON_PACK, "com.example.icons")
				.putExtra(PickIconActivity.EXTRA_ICON, "ic_sun"));
		assertEquals(PickIconActivity.class.getName(), pick.getComponent().getClassName());
		choose(a, android.R.string.ok);
		assertEquals("res://com.example.icons:drawable/ic_sun", saved(a).getJSONObject(0).getString("icon"));
		// An icon-pack icon leaves a ColorDrawable behind the icon view, while an image file
		// leaves a BitmapDrawable.
		assertTrue(s.findViewById(R.id.icon).getBackground() instanceof ColorDrawable);

		options(a, s, R.string.menu_change_icon);
		choose(a, R.string.btn_image);
		// The image request is an ACTION_GET_CONTENT. Answering it with a file Uri makes the saved
		// icon the file's absolute path.
		assertEquals(Intent.ACTION_GET_CONTENT, answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(png)))).getAction());
		choose(a, android.R.string.ok);
		assertEquals(png, saved(a).getJSONObject(0).getString("icon"));
		assertTrue(s.findViewById(R.id.icon).getBackground() instanceof BitmapDrawable);

		options(a, s, R.string.menu_change_icon);
		choose(a, R.string.btn_default);
		choose(a, android.R.string.ok);
		// Default removes the icon key from the saved tile rather than writing an empty value.
		assertFalse(saved(a).getJSONObject(0).has("icon"));
		assertFalse(s.findViewById(R.id.icon).getBackground() instanceof BitmapDrawable);
	}

	static void rename(MainActivity a, Square s, String text) throws Exception {
		options(a, s, R.string.menu_rename);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editLabel)).setText(text);
		// The label field was filled directly, without a keyboard, before OK confirms it.
		choose(a, android.R.string.ok);
	}

	@Test
	public void renameAndBackgroundImageAreSavedAndShown() throws Exception {
		// A shortcut tile stores its intent as the URI string that toUri(0) builds.
		String web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/")).toUri(0);
		MainActivity a = start("{squares:[" + apps("a") + "{type:3,layout:0,label:'Web',intent:'" + web + "'}]}");
		Square s = tile(a.getMainBoard(), 0);
		String png = image(a);

		rename(a, s, "Mine");
		assertEquals("Mine", label(s));
		assertEquals("Mine", saved(a).getJSONObject(0).getString("label"));
		// An empty name removes the saved label, and the tile falls back to the app's own label.
		rename(a, s, "");
		assertEquals("a", label(s));
		assertFalse(saved(a).getJSONObject(0).has("label"));
		// a shortcut keeps its own name beside the user's
		rename(a, tile(a.getMainBoard(), 1), "News");
		assertEquals("News", saved(a).getJSONObject(1).getString("customLabel"));
		assertEquals("Web", saved(a).getJSONObject(1).getString("label"));

		// btn_background is reached through the Options list in the same way as the menu strings.
		options(a, s, R.string.btn_background);
		answer(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(png))));
		assertEquals(png, saved(a).getJSONObject(0).getString("background"));
		assertTrue(s.getChildAt(0).getBackground() instanceof BitmapDrawable);
		options(a, s, R.string.btn_background);
		// Cancelling the image pick clears the background instead of keeping the previous one.
		answer(a, Activity.RESULT_CANCELED, null);
		assertFalse(saved(a).getJSONObject(0).has("background"));
		assertFalse(s.getChildAt(0).getBackground() instanceof BitmapDrawable);
	}
}
