package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ss.squarehome.phone.R;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

/** The options menu's Preferences: the screens, the general settings, backup and restore, default home. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesScreensTest {

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Keys of the preferences the xml file lists. */
	private static TreeSet<String> xmlKeys(int xml) throws Exception {
		TreeSet<String> keys = new TreeSet<String>();
		XmlPullParser p = RuntimeEnvironment.getApplication().getResources().getXml(xml);
		for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next())
			if (e == XmlPullParser.START_TAG && p.getDepth() == 2)
				keys.add(p.getAttributeValue("http://schemas.android.com/apk/res/android", "key"));
		return keys;
	}

	/** Keys of the screen's preferences, and of those shown locked. */
	private static TreeSet<String> keys(PreferenceScreen screen, boolean lockedOnly) {
		TreeSet<String> keys = new TreeSet<String>();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference pref = screen.getPreference(i);
			if (!lockedOnly || (pref.getIcon() != null && !pref.isEnabled())) keys.add(pref.getKey());
		}
		return keys;
	}

	@Test
	public void menuOpensFourTabsWithEveryPreferencePaidOnesLockedAndAKeyStatusChangeRestartsThem() throws Exception {
		IntentFilter store = Launcher.filter(Intent.ACTION_VIEW);
		store.addDataScheme("market");
		Launcher.installApp("com.example.store", "com.example.store.Details", "Store", store);
		MainActivity home = Launcher.start().get();
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Launcher.settle();
		ListView menu = (ListView) home.findViewById(R.id.list);
		View row = Launcher.findByText(menu, home.getString(R.string.menu_preferences));
		menu.performItemClick(row, menu.indexOfChild((View) row.getParent()), 0);
		Intent intent = nextStarted();
		assertEquals(PreferencesActivity13.class.getName(), intent.getComponent().getClassName());

		ActivityController<PreferencesActivity13> c = Robolectric.buildActivity(PreferencesActivity13.class, intent).setup();
		PreferencesActivity13 a = c.get();
		ActionBar bar = a.getActionBar();
		assertEquals(4, bar.getTabCount());
		assertEquals(a.getString(R.string.pref_category_voice), bar.getTabAt(Prefs.VOICE).getText());
		int[] xml = { R.xml.prefs_general, R.xml.prefs_theme, R.xml.prefs_gestures, R.xml.prefs_voice };
		String[][] locked = { { "fixedWidget", "fixedWidgetHeight", "fixedWidgetMargins" },
				{ "grayscaleIcon", "iconSize", "iconSizeInAppDrawer" },
				{ "geo1", "geo2", "geo3", "l", "lr", "r", "rl", "t2", "t3" }, {} };
		for (int tab = 0; tab < 4; tab++) {
			PreferenceScreen screen = Prefs.tab(a, tab).getPreferenceScreen();
			assertEquals(xmlKeys(xml[tab]), keys(screen, false));
			assertEquals(new TreeSet<String>(Arrays.asList(locked[tab])), keys(screen, true));
		}
		// a locked row does nothing when tapped
		PreferenceFragment gestures = Prefs.tab(a, Prefs.GESTURES);
		Prefs.click(gestures, "l");
		assertNull(((android.preference.DialogPreference) gestures.findPreference("l")).getDialog());

		Prefs.click(gestures, "getKey");
		assertEquals("market://details?id=com.ss.squarehome.key", nextStarted().getDataString());

		a.sendBroadcast(new Intent(com.ss.squarehome.key.C.ACTION_STATUS_CHANGED).putExtra("status", com.ss.squarehome.key.C.NOT_ALLOW));
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		assertEquals(PreferencesActivity13.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void olderHostsShowTheSameScreens() throws Exception {
		PreferencesActivity11 a11 = Robolectric.buildActivity(PreferencesActivity11.class,
				new Intent().putExtra("tab", R.xml.prefs_gestures)).setup().get();
		assertEquals(4, a11.getActionBar().getTabCount());
		assertEquals(Prefs.GESTURES, a11.getActionBar().getSelectedNavigationIndex());
		assertEquals(4, a11.getFragmentManager().getFragments().size());

		PreferencesActivity root = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals(new TreeSet<String>(Arrays.asList("general", "theme", "gestures", "voice")), keys(root.getPreferenceScreen(), false));
		root.getListView().performItemClick(null, 2, 2);
		Intent intent = nextStarted();
		assertEquals(R.xml.prefs_gestures, intent.getIntExtra("tab", 0));
		ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
		PreferenceScreen screen = c.get().getPreferenceScreen();
		assertEquals(xmlKeys(R.xml.prefs_gestures), keys(screen, false));
		assertTrue(screen.findPreference("d").isEnabled());
		assertFalse(screen.findPreference("t2").isEnabled());
		c.get().sendBroadcast(new Intent(com.ss.squarehome.key.C.ACTION_STATUS_CHANGED));
		ShadowLooper.idleMainLooper();
		c.pause().stop().destroy();
		assertFalse(nextStarted().hasExtra("tab"));
	}

	@Test
	public void generalSettingsTakeSeekBarDragsAndTypedValuesWithinTheirRange() throws Exception {
		PreferencesActivity13 a = Prefs.open().get();
		PreferenceFragment general = Prefs.tab(a, Prefs.GENERAL);
		View row = Prefs.row(general, "columnSize");
		assertEquals("3", ((TextView) row.findViewById(R.id.textValue)).getText().toString());
		SeekBar seek = (SeekBar) row.findViewById(R.id.seekValue);
		float y = seek.getHeight() / 2f;
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, seek.getWidth(), y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, seek.getWidth(), y, 0));
		assertEquals("8", ((TextView) row.findViewById(R.id.textValue)).getText().toString());
		assertEquals(8, prefs().getInt("columnSize", 0));

		type(Prefs.row(general, "tileSpacing"), "500");
		assertEquals(200, prefs().getInt("tileSpacing", 0));
		type(Prefs.row(general, "dividerHeight"), "");
		assertEquals(50, prefs().getInt("dividerHeight", 0));
		type(Prefs.row(Prefs.tab(a, Prefs.THEME), "textSize"), "150");
		assertEquals(1.5f, P.getTextScale(a), 0f);

		Prefs.click(general, "fullScreen");
		assertTrue(P.isFullScreen(a));
		Prefs.click(general, "credits");
		AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(credits.isShowing());
		assertNotNull(Launcher.findByText(credits.getWindow().getDecorView(), a.getString(R.string.credits_text)));
	}

	private static android.content.SharedPreferences prefs() {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Taps the row and types the value into its dialog. */
	private static void type(View row, String value) {
		row.performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.editLabel)).setText(value);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void backupSavesSettingsAndBoardAndRestoreBringsThemBackToTheLauncher() throws Exception {
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone", Launcher.filter(Intent.ACTION_DIAL));
		ActivityController<MainActivity> home = Launcher.start();
		home.pause().stop();
		PreferencesActivity13 a = Prefs.open().get();
		PreferenceFragment general = Prefs.tab(a, Prefs.GENERAL);
		Prefs.click(general, "fullScreen");
		Prefs.click(general, "backup");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		File dir = new File(Environment.getExternalStorageDirectory(), C.BACKUP_DIR);
		assertTrue(U.loadJSONObject(new File(dir, "prefs").getPath()).getBoolean("fullScreen"));
		assertTrue(new File(dir, C.MAIN).exists());

		Prefs.click(general, "fullScreen");
		U.saveJSONObject(a, new JSONObject("{squares:[{type:0,layout:0,cmp:'com.example.phone/.Dialer',label:'Mine'}]}"), C.MAIN);
		Prefs.click(general, "restore");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
		assertTrue(P.isFullScreen(a));

		MainActivity before = home.get();
		home.restart().start().resume();
		Launcher.settle();
		assertNotSame(before, home.get());
		View decor = home.get().getWindow().getDecorView();
		assertNotNull(Launcher.findByText(decor, "Phone"));
		assertNull(Launcher.findByText(decor, "Mine"));
	}

	@Test
	public void defaultHomeOffersTheHomeChooserThroughTheFakeHomeAlias() throws Exception {
		PreferencesActivity13 a = Prefs.open().get();
		Prefs.click(Prefs.tab(a, Prefs.GENERAL), "defaultHome");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_MAIN, chooser.getAction());
		assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
		ComponentName fake = new ComponentName(a, "com.ss.utils.FakeHome");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, a.getPackageManager().getComponentEnabledSetting(fake));
	}
}
