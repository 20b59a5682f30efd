/*
 * Robolectric tests of how MainActivity reacts to preference changes, system broadcasts, lifecycle
 * moves and the options menu, including lock mode. Boards are built with Home.start and driven
 * with Home's helpers. Results are read from the views, the window flags, the intents and toasts
 * the shadows record, and P.isLocked. Some preference changes lay out the board again within the
 * same activity, while others recreate the activity. The settings test tells the two apart by
 * comparing the activity instance before and after Launcher.settle.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.ss.squarehome.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 3 and 6: settings applied, housekeeping, the options menu, lock and unlock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenJobsTest {

	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void settingsReLayTheBoardOrRestartTheHome() throws Exception {
		// Two tiles, T0 and T1, followed by a type 6 square.
		ActivityController<MainActivity> c = Home.start(2, "{type:6}");
		MainActivity a = c.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		Square tile = Home.find(a.getMainBoard(), Square.class);
		// Index 2 is the type 6 square that follows T0 and T1.
		Square divider = (Square) a.getMainBoard().getChildAt(2);
		prefs.edit().putInt("columnSize", 4).putInt("tileSpacing", 100).putInt("dividerHeight", 200)
				.putBoolean("fullScreen", true).commit();
		// These four keys take effect in the same activity, so the views fetched above are
		// measured again.
		Home.idle();
		// 720 px across 4 columns gives 180 px per tile; the padding is 180 / 40, which integer
		// division makes 4.
		assertEquals(180, tile.getWidth());
		assertEquals(180 / 40, tile.getPaddingLeft());
		assertEquals(180, divider.getHeight());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		String[] keys = { "translucentDecor", "theme", "useDifferentTheme", "theme.appDrawer", "appDrawerStyle",
				"appDrawerCategorized", "iconPack", "textSize", "customTypeface", "font", "bold", "italic",
				"customTileStyles", "tileText1_3", "tileText2_3", "tileBackground_3" };
		for (String key : keys) {
			MainActivity before = c.get();
			// Each key is given a changed value that suits its type: ints are set to 120,
			// appDrawerStyle to "0", and theme, iconPack and font keys to "". Booleans are flipped
			// from their current value, with translucentDecor read as true when unset.
			if (key.equals("textSize") || key.startsWith("tile")) prefs.edit().putInt(key, 120).commit();
			else if (key.equals("appDrawerStyle")) prefs.edit().putString(key, "0").commit();
			else if (key.startsWith("theme") || key.equals("iconPack") || key.equals("font")) prefs.edit().putString(key, "").commit();
			else prefs.edit().putBoolean(key, !prefs.getBoolean(key, key.equals("translucentDecor"))).commit();
			Launcher.settle();
			// The key is the failure message, so a failure names the preference that did not
			// recreate the activity.
			assertNotSame(key, before, c.get());
		}
		// While the activity is paused, a change that would recreate it is held back until resume.
		c.pause();
		MainActivity paused = c.get();
		prefs.edit().putInt("textSize", 90).commit();
		Launcher.settle();
		assertSame(paused, c.get());
		c.resume(); // restarts now
		Launcher.settle();
		assertNotSame(paused, c.get());
	}

	static AppDrawer openFolderAndDrawer(MainActivity a) {
		((Space) a.getMainBoard().getParent()).scrollTo(0, 500);
		// Tapping the folder square opens the folder space that openFolderAndDrawer checks below.
		Home.tap(a, Home.find(a.getMainBoard(), SquareFolder.class));
		Home.idle();
		Home.stroke(a, 700, 300, 300, 300);
		Home.idle();
		AppDrawer drawer = Home.find(a.getRoot(), AppDrawer.class);
		assertEquals(View.VISIBLE, drawer.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.folderSpace).getVisibility());
		return drawer;
	}

	static void assertTidy(MainActivity a, AppDrawer drawer) {
		// Tidy means: the options menu closed, the drawer invisible, the folder space gone and the
		// board scrolled back to the top.
		assertNull(Launcher.findByText(a.getRoot(), a.getString(R.string.menu_about)));
		assertEquals(View.INVISIBLE, drawer.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.folderSpace).getVisibility());
		assertEquals(0, ((Space) a.getMainBoard().getParent()).getScrollY());
	}

	@Test
	public void screenOffHomeAndStopTidyTheHome() throws Exception {
		ActivityController<MainActivity> c = Home.start(20, "{type:4,squares:[{type:0,layout:0,cmp:'com.example.phone/.Dialer'}]}");
		MainActivity a = c.get();
		AppDrawer drawer = openFolderAndDrawer(a);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Home.idle();
		assertTidy(a, drawer);
		// The screen is turned back on before the next part of the test.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));

		openFolderAndDrawer(a);
		Home.menuKey(a);
		assertNotNull(Launcher.findByText(a.getRoot(), a.getString(R.string.menu_about)));
		c.pause().newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).resume(); // HOME while at home
		Home.idle();
		// A drawn frame moves the board's smooth scroll, so getScrollY reaches 0 before the check.
		a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888))); // a frame moves the smooth scroll
		assertTidy(a, drawer);

		c.pause().stop();
		// Stopping the activity starts BackgroundService, and restarting it stops that service
		// again.
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		c.restart();
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void theOptionsMenuOffersWallpaperSettingsPreferencesLockAndAbout() throws Exception {
		ActivityController<MainActivity> c = Home.start(20, "");
		MainActivity a = c.get();
		// A rightward stroke from x 20 opens the options menu.
		Home.stroke(a, 20, 600, 400, 600); // from the left edge
		Home.idle();
		Home.choose(a, R.string.menu_settings);
		// Each item chosen below starts its own intent, which getNextStartedActivity then takes
		// off the queue.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		Home.choose(a, R.string.menu_preferences);
		Intent prefs = shadowOf(app).getNextStartedActivity();
		assertEquals(PreferencesActivity13.class.getName(), prefs.getComponent().getClassName());
		Home.choose(a, R.string.menu_about);
		Intent about = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals(a.getString(R.string.official_site), about.getDataString());
		Home.choose(a, R.string.menu_lock);
		assertTrue(P.isLocked(a));
		assertEquals(a.getString(R.string.msg09), ShadowToast.getTextOfLatestToast());
		// Choosing Lock also closes the menu.
		assertNull(Launcher.findByText(a.getRoot(), a.getString(R.string.menu_about)));

		// Choosing an item closes the menu, so the menu key opens it again before each choice.
		Home.menuKey(a);
		Home.choose(a, R.string.menu_unlock);
		assertFalse(P.isLocked(a));
		assertEquals(a.getString(R.string.msg10), ShadowToast.getTextOfLatestToast());
		Home.menuKey(a);
		Home.choose(a, R.string.menu_wallpaper);
		assertNotNull(Launcher.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.menu_custom_wallpaper)));

		// the preferences, in front of the stopped home, show the settings behind the licence check locked
		c.pause().stop();
		// The intent the menu sent is reused to build the preferences activity.
		PreferencesActivity13 screen = Robolectric.buildActivity(PreferencesActivity13.class, prefs).setup().get();
		((ViewPager) screen.findViewById(100)).setCurrentItem(1, false);
		ShadowLooper.idleMainLooper();
		int seen = 0;
		for (Fragment f : screen.getFragmentManager().getFragments())
			for (String key : new String[] { "fixedWidget", "iconSize", "iconSizeInAppDrawer", "grayscaleIcon", "t2", "t3", "l", "r", "lr", "rl", "geo1", "d", "columnSize" }) {
				Preference pref = ((PreferenceFragment) f).findPreference(key);
				if (pref == null) continue;
				seen++;
				// While locked, only "d" and "columnSize" stay enabled; the key is the failure
				// message.
				assertEquals(key, key.equals("d") || key.equals("columnSize"), pref.isEnabled());
			}
		// Thirteen means each listed key was found exactly once across all the fragments.
		assertEquals(13, seen);
	}

	static void toggleLock(MainActivity a) {
		Home.menuKey(a);
		// The item is picked from the current state, so each call flips the lock.
		Home.choose(a, P.isLocked(a) ? R.string.menu_unlock : R.string.menu_lock);
	}

	@Test
	public void lockingStopsEditingAndLeavesOnlyAppInfoAndUninstall() throws Exception {
		MainActivity a = Home.start(20, "").get();
		Board board = a.getMainBoard();
		Square tile = Home.find(board, Square.class);
		// The height before locking, for comparison with the height while locked.
		int height = board.getMinimumHeight();
		Home.longPress(a, tile); // let go in place: the tile's resizer
		// Releasing a long press in place starts the resizer.
		assertTrue(Resize.isStarted());
		toggleLock(a);
		// Locking ends the resize.
		assertFalse(Resize.isStarted());
		assertTrue(board.getMinimumHeight() < height); // no free half row while locked
		toggleLock(a);

		Home.longPress(a, tile);
		((View) Home.popupItem(a, R.string.menu_select).getParent()).performClick();
		assertTrue(board.isSelecting());
		toggleLock(a);
		// Locking also ends selection mode.
		assertFalse(board.isSelecting());

		Home.longPress(a, tile);
		assertFalse(Resize.isStarted());
		// While locked, a long press on a tile starts no resize and offers neither Select nor
		// Remove, only App info and Uninstall.
		assertNull(Home.popupItem(a, R.string.menu_select));
		assertNull(Home.popupItem(a, R.string.menu_remove));
		assertNotNull(Home.popupItem(a, R.string.menu_app_info));
		assertNotNull(Home.popupItem(a, R.string.menu_uninstall));

		Home.stroke(a, 700, 300, 300, 300);
		Home.idle();
		AppDrawer drawer = Home.find(a.getRoot(), AppDrawer.class);
		// The drawer's tab bar is gone while locked.
		assertEquals(View.GONE, drawer.findViewById(R.id.layoutTabs).getVisibility());
		Home.longPress(a, Launcher.findByText(drawer, "Phone"));
		assertNotNull(Home.popupItem(a, R.string.menu_app_info));
		assertNull(Home.popupItem(a, R.string.menu_change_icon));
		// The drawer's popup also loses Change icon and Rename, but keeps App info.
		assertNull(Home.popupItem(a, R.string.menu_rename));
	}
}
