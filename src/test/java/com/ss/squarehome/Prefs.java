package com.ss.squarehome;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the preferences screen as the options menu opens it, worked as a user does. */
public class Prefs {
	public static final int GENERAL = 0, THEME = 1, GESTURES = 2, VOICE = 3;

	public static ActivityController<PreferencesActivity13> open() {
		return Robolectric.buildActivity(PreferencesActivity13.class,
				new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity13.class)).setup();
	}

	/** Selects the tab and returns its page. */
	public static PreferenceFragment tab(Activity a, int tab) {
		a.getActionBar().setSelectedNavigationItem(tab);
		ShadowLooper.idleMainLooper();
		return (PreferenceFragment) a.getFragmentManager().findFragmentByTag("android:switcher:100:" + tab);
	}

	/** Taps the preference's row in its page's list. */
	public static void click(PreferenceFragment f, String key) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		Preference pref = f.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	/** The preference's row as its list shows it, laid out 480 px wide. */
	public static View row(PreferenceFragment f, String key) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		Preference pref = f.findPreference(key);
		int i = 0;
		while (list.getAdapter().getItem(i) != pref) i++;
		View row = list.getAdapter().getView(i, null, list);
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		row.layout(0, 0, 480, row.getMeasuredHeight());
		return row;
	}

	/** The first view of the type under root, depth first. */
	public static <V extends View> V find(View root, Class<V> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null) return v;
			}
		return null;
	}

	/** Lets the main looper run what it and the worker threads post. */
	public static void idle() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}
}
