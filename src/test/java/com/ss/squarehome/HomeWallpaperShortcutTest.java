/*
 * Drives the launcher's wallpaper menu and the install-shortcut broadcast through Robolectric, and
 * checks the outcome on the drawn screen where it can. The wallpaper helper opens a menu choice.
 * The pixel helper reads back a colour by drawing the root layout into a bitmap, so each step of
 * the long wallpaper test is checked against what the home screen shows. The Offsets shadow counts
 * calls to setWallpaperOffsets in a static field, which a test reads before and after scrolling.
 * The shortcut test reads the saved board back as JSON after each broadcast.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.ss.cropimage.CropImage;
import com.ss.cropimage.CropImageTest;
import com.ss.squarehome.phone.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

/** Jobs 7 and 8: the wallpaper choices and the install-shortcut broadcast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeWallpaperShortcutTest {

	final Application app = RuntimeEnvironment.getApplication();

	/** Options menu, Wallpaper, then the given choice of the wallpaper menu. */
	static void wallpaper(MainActivity a, int choice) {
		Home.menuKey(a);
		Home.choose(a, R.string.menu_wallpaper);
		// Looks the choice up by its label in the newest dialog's view tree, so the wallpaper
		// dialog must already be showing when this runs.
		Home.clickRow(Launcher.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(choice)));
	}

	/** The colour the home screen shows at (x, y). */
	static int pixel(MainActivity a, int x, int y) {
		RootLayout root = a.getRoot();
		root.clearDisappearingChildren(); // the closed menu has gone; no frame was drawn since
		// The bitmap has the root's laid-out size, so x and y are screen pixels: 720 by 1280 under
		// this class's 360dp by 640dp xhdpi qualifiers.
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		return bm.getPixel(x, y);
	}

	@Test
	public void theWallpaperComesFromTheThemeAPickedAndCroppedImageOrTheSystem() throws Exception {
		MainActivity a = Home.start(2, "").get();
		ShadowActivity home = shadowOf(a);
		wallpaper(a, R.string.menu_custom_wallpaper);
		ShadowActivity.IntentForResult pick = home.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		File picked = new File(app.getCacheDir(), "picked.png");
		CropImageTest.writeRedLeftBlueRight(picked, 600, 400);
		// The picked file is a 600 by 400 image, red on its left half and blue on its right,
		// handed back as a file URI the way a content picker would.
		home.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		Intent crop = home.getNextStartedActivityForResult().intent;
		File copy = new File(app.getFilesDir(), "wallpaper");
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// Joins the path and both lengths into one string, so a single assert checks that the crop
		// works on a copy in the files directory with the picked file's size.
		assertEquals(copy.getAbsolutePath() + " " + picked.length(), crop.getStringExtra("image-path") + " " + copy.length());
		// 360dp by 640dp at xhdpi's factor of two gives 720 by 1280 pixels.
		assertEquals("720:1280", crop.getIntExtra("aspectX", 0) + ":" + crop.getIntExtra("aspectY", 0)); // the screen's
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		cropper.findViewById(com.ss.cropimage.R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// Hands the crop result to the launcher only after the cropper has saved, then idles the
		// looper so the new wallpaper is in place before pixels are read.
		home.receiveResult(crop, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		// The colour border lies between x 300 and 420 on screen, so one pixel on each side shows
		// that both halves were kept, in order.
		assertEquals(Color.RED, pixel(a, 300, 1200));
		assertEquals(Color.BLUE, pixel(a, 420, 1200));

		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("blurWallpaper", true).commit();
		// The blur is not ready in the same looper turn as the preference change; the half-second
		// sleep gives it time before the looper is idled.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		int edge = pixel(a, 350, 1200); // next to the colour border, blurred towards blue
		assertTrue(Color.red(edge) < 255 && Color.blue(edge) > 0);

		wallpaper(a, R.string.menu_theme_wallpaper);
		assertEquals(P.WALLPAPER_THEME, P.getWallpaper(a));
		// Checks only that the picked image's red is gone, not which colour the theme gives.
		assertNotEquals(Color.RED, pixel(a, 300, 1200));

		wallpaper(a, R.string.menu_system_wallpaper);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The chooser wraps ACTION_SET_WALLPAPER, and the window must let the system wallpaper
		// show through.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
	}

	/** Counts the wallpaper offsets set. */
	@Implements(WallpaperManager.class)
	public static class Offsets extends ShadowWallpaperManager {
		/**
		 * Static because Robolectric makes the shadow instance; tests use it only as a difference
		 * from a value read earlier.
		 */
		static int set;

		@Implementation
		protected void setWallpaperOffsets(IBinder token, float x, float y) {
			set++;
		}
	}

	@Test
	@Config(shadows = Offsets.class)
	public void onlyTheSystemWallpaperIsRecentredAsTheBoardScrolls() throws Exception {
		MainActivity a = Home.start(20, "").get();
		Space space = (Space) a.getMainBoard().getParent();
		// The baseline is read after start, so offsets set while the launcher starts up are not
		// counted.
		int set = Offsets.set;
		space.scrollTo(0, 300);
		// While the wallpaper is not the system one, scrolling the board sets no offsets.
		assertEquals(set, Offsets.set);
		wallpaper(a, R.string.menu_system_wallpaper);
		space.scrollTo(0, 0);
		assertTrue(Offsets.set > set);
	}

	@Test
	public void anInstallShortcutBroadcastAddsASavedTileUnlessADuplicateIsRefusedOrTheLayoutIsLocked() throws Exception {
		MainActivity a = Home.start(2, "").get();
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news"));
		Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
				.putExtra(Intent.EXTRA_SHORTCUT_NAME, "News")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, page)
				.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(app, R.drawable.ic_launcher));
		app.sendBroadcast(install);
		Home.idle();
		assertEquals(a.getString(R.string.msg27, "News"), ShadowToast.getTextOfLatestToast());
		// The new tile is the third saved square, and the length check at the end expects three in
		// all.
		JSONObject saved = U.loadJSONObject(a, "main", false).getJSONArray("squares").getJSONObject(2);
		assertEquals(3, saved.getInt("type"));
		assertEquals("News", saved.getString("label"));
		// The target is kept as the string toUri(0) makes, and the icon is kept by resource name
		// rather than by id.
		assertEquals(page.toUri(0), saved.getString("intent"));
		assertEquals(app.getResources().getResourceName(R.drawable.ic_launcher), saved.getString("iconRName"));
		Home.tap(a, Launcher.findByText(a.getRoot(), "News"));
		assertEquals(page.getData(), shadowOf(app).getNextStartedActivity().getData());

		// The same shortcut again, with duplicate set to false, is refused with msg28 and adds
		// nothing.
		app.sendBroadcast(new Intent(install).putExtra("duplicate", false));
		Home.idle();
		assertEquals(a.getString(R.string.msg28), ShadowToast.getTextOfLatestToast());

		// With the layout locked, even a shortcut with a new name is refused, and the board keeps
		// its three squares.
		P.setLocked(a, true);
		app.sendBroadcast(new Intent(install).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Other"));
		Home.idle();
		assertEquals(a.getString(R.string.msg09), ShadowToast.getTextOfLatestToast());
		assertEquals(3, U.loadJSONObject(a, "main", false).getJSONArray("squares").length());
	}
}
