/*
 * Covers the preference screens reached from the launcher menu: the tabbed PreferencesActivity13,
 * the older PreferencesActivity and PreferencesActivity11 hosts, the general settings dialogs,
 * backup and restore, and the default home choice. Tabs and rows are reached through the Prefs
 * helpers. Dialogs are confirmed through ok, which clicks the newest alert dialog's positive
 * button and idles. locked collects the keys of paid preferences into a sorted set so the lists
 * compare as strings. Several tests read the next activity the application started to see what a
 * click or a restart launched.
 */
package com.ss.squarehome;

import static com.ss.squarehome.Prefs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.os.Environment;
import android.preference.*;
import android.view.*;
import android.widget.*;

import com.ss.squarehome.phone.R;

import java.io.File;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The options menu's Preferences: the screens, the general settings, backup and restore, default home. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesScreensTest {

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Adds the keys of the screen's preferences shown locked; returns how many it has. */
	private static int locked(PreferenceScreen s, TreeSet<String> locked) {
		for (int i = 0; i < s.getPreferenceCount(); i++)
			if (s.getPreference(i).getIcon() != null && !s.getPreference(i).isEnabled()) locked.add(s.getPreference(i).getKey());
		return s.getPreferenceCount();
	}

	@Test
	public void menuOpensFourTabsWithEveryPreferencePaidOnesLockedAndAKeyStatusChangeRestartsThem() {
		IntentFilter store = Launcher.filter(Intent.ACTION_VIEW);
		// A store app answering market: views lets the getKey click resolve to an activity.
		store.addDataScheme("market");
		Launcher.installApp("com.example.store", "com.example.store.Details", "Store", store);
		MainActivity home = Launcher.start().get();
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Launcher.settle();
		ListView menu = (ListView) home.findViewById(R.id.list);
		View row = Launcher.findByText(menu, home.getString(R.string.menu_preferences));
		// The position passed is the index of the row's parent, the list item that holds the text.
		menu.performItemClick(row, menu.indexOfChild((View) row.getParent()), 0);
		ActivityController<PreferencesActivity13> c = Robolectric.buildActivity(PreferencesActivity13.class, nextStarted()).setup();
		PreferencesActivity13 a = c.get();
		assertEquals(4, a.getActionBar().getTabCount());
		TreeSet<String> locked = new TreeSet<String>();
		int count = 0;
		for (int t = 0; t < 4; t++) count += locked(tab(a, t).getPreferenceScreen(), locked);
		// every preference of prefs_general, _theme, _gestures and _voice
		assertEquals(18 + 31 + 12 + 11, count);
		assertEquals("[fixedWidget, fixedWidgetHeight, fixedWidgetMargins, geo1, geo2, geo3, grayscaleIcon, iconSize, "
				+ "iconSizeInAppDrawer, l, lr, r, rl, t2, t3]", locked.toString());
		// no recognizer or hotword service here
		assertFalse(tab(a, VOICE).findPreference("voiceCmdOn").isEnabled() || tab(a, VOICE).findPreference("okGoogle").isEnabled());
		click(tab(a, GESTURES), "l");
		// A locked gesture opens no dialog.
		assertNull(dialog(tab(a, GESTURES), "l"));
		click(tab(a, GESTURES), "getKey");
		assertEquals("market://details?id=com.ss.squarehome.key", nextStarted().getDataString());

		a.sendBroadcast(new Intent(com.ss.squarehome.key.C.ACTION_STATUS_CHANGED).putExtra("status", com.ss.squarehome.key.C.NOT_ALLOW));
		ShadowLooper.idleMainLooper();
		// The key status broadcast ends the screen; once it is destroyed, the next started
		// activity is a fresh PreferencesActivity13.
		c.pause().stop().destroy();
		assertEquals(PreferencesActivity13.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void olderHostsShowTheSameScreens() {
		// backup and restore on the General screen alone, the app drawer style never set
		PreferencesActivity general = Robolectric.buildActivity(PreferencesActivity.class, new Intent().putExtra("tab", R.xml.prefs_general)).setup().get();
		ListView l = general.getListView();
		for (String key : new String[] { "backup", "restore" }) {
			// Finds the backup or restore row by comparing each adapter item with the preference
			// itself, then confirms its dialog.
			for (int i = 0; i < l.getAdapter().getCount(); i++) if (l.getAdapter().getItem(i) == general.findPreference(key)) l.performItemClick(null, i, i);
			ok();
		}
		assertEquals(1, P.getAppDrawerStyle(general));

		// After recreate, the chosen tab must come back and there must still be exactly four
		// fragments.
		PreferencesActivity11 a11 = Robolectric.buildActivity(PreferencesActivity11.class, new Intent().putExtra("tab", R.xml.prefs_gestures)).setup().recreate().get();
		assertEquals(GESTURES, a11.getActionBar().getSelectedNavigationIndex());
		assertEquals(4, a11.getFragmentManager().getFragments().size());

		PreferencesActivity root = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals(4, root.getPreferenceScreen().getPreferenceCount());
		// Row 2 of the root screen opens a new PreferencesActivity whose 12 preferences match the
		// count of the gestures tab above.
		root.getListView().performItemClick(null, 2, 2);
		ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class, nextStarted()).setup();
		TreeSet<String> locked = new TreeSet<String>();
		assertEquals(12, locked(c.get().getPreferenceScreen(), locked));
		// Nine of the fifteen keys the tabbed test found locked.
		assertEquals("[geo1, geo2, geo3, l, lr, r, rl, t2, t3]", locked.toString());
		c.get().sendBroadcast(new Intent(com.ss.squarehome.key.C.ACTION_STATUS_CHANGED));
		ShadowLooper.idleMainLooper();
		c.pause().stop().destroy();
		assertEquals(PreferencesActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void generalSettingsTakeSeekBarDragsAndTypedValuesWithinTheirRange() {
		PreferencesActivity13 a = open().get();
		PreferenceFragment general = tab(a, GENERAL);
		View row = row(general, "columnSize");
		TextView value = (TextView) row.findViewById(R.id.textValue);
		assertEquals("3", value.getText().toString());
		SeekBar seek = (SeekBar) row.findViewById(R.id.seekValue);
		// A drag from x 10 to the bar's full width takes the value to its top, from 3 to 8.
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, seek.getWidth(), 5, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, seek.getWidth(), 5, 0));
		assertEquals("8", value.getText().toString());
		assertEquals(8, prefs().getInt("columnSize", 0));

		type(row(general, "tileSpacing"), "500");
		// 500 is stored as 200, so a typed value is held to the range's upper end.
		assertEquals(200, prefs().getInt("tileSpacing", 0));
		type(row(general, "tileSpacing"), "99999999999");
		// A number past an int's 2,147,483,647 leaves the stored 200 unchanged.
		assertEquals(200, prefs().getInt("tileSpacing", 0));
		type(row(general, "dividerHeight"), "");
		// Empty input stores 50.
		assertEquals(50, prefs().getInt("dividerHeight", 0));
		type(row(tab(a, THEME), "textSize"), "150");
		// textSize is a percentage, so 150 gives a scale of 1.5.
		assertEquals(1.5f, P.getTextScale(a), 0f);
		click(general, "fullScreen");
		assertTrue(P.isFullScreen(a));
		click(general, "credits");
		assertNotNull(Launcher.findByText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), a.getString(R.string.credits_text)));
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Taps the row, types the value into its dialog and confirms. */
	private static void type(View row, String value) {
		row.performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editLabel)).setText(value);
		ok();
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void backupSavesSettingsAndBoardAndRestoreBringsThemBackToTheLauncher() throws Exception {
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone", Launcher.filter(Intent.ACTION_DIAL));
		ActivityController<MainActivity> home = Launcher.start();
		// The launcher is paused and stopped so that restarting it later shows whether restore
		// rebuilt it.
		home.pause().stop();
		PreferencesActivity13 a = open().get();
		PreferenceFragment general = tab(a, GENERAL);
		click(general, "restore"); // no backup yet: nothing restored, the screen stays
		ok();
		assertFalse(a.isFinishing());
		click(general, "fullScreen");
		click(general, "backup");
		ok();
		File dir = new File(Environment.getExternalStorageDirectory(), C.BACKUP_DIR);
		// Backup writes the preferences as JSON into the backup folder on external storage,
		// together with the board file.
		assertTrue(U.loadJSONObject(new File(dir, "prefs").getPath()).getBoolean("fullScreen"));
		assertTrue(new File(dir, C.MAIN).exists());

		click(general, "fullScreen");
		// Turns fullScreen off again and saves a board with a "Mine" tile, so both differ from the
		// backup before restoring.
		U.saveJSONObject(a, new JSONObject("{squares:[{type:0,layout:0,cmp:'com.example.phone/.Dialer',label:'Mine'}]}"), C.MAIN);
		click(general, "restore");
		ok();
		// A successful restore finishes the screen and brings fullScreen back.
		assertTrue(a.isFinishing());
		assertTrue(P.isFullScreen(a));
		MainActivity before = home.get();
		home.restart().start().resume();
		Launcher.settle();
		// The restart yields a new MainActivity instance, which shows the backed-up board's Phone
		// tile and not Mine.
		assertNotSame(before, home.get());
		assertNotNull(Launcher.findByText(home.get().getWindow().getDecorView(), "Phone"));
		assertNull(Launcher.findByText(home.get().getWindow().getDecorView(), "Mine"));
	}

	@Test
	public void defaultHomeOffersTheHomeChooserThroughTheFakeHomeAlias() {
		PreferencesActivity13 a = open().get();
		click(tab(a, GENERAL), "defaultHome");
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
		// Offering the home chooser leaves the FakeHome component disabled.
		assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				a.getPackageManager().getComponentEnabledSetting(new ComponentName(a, "com.ss.utils.FakeHome")));
	}
}
