/*
 * Installs two widget providers in Robolectric's AppWidgetManager, allocates an id and opens
 * PickWidgetActivity with it. The test lays out the window, finds the Notes row by its text and
 * clicks it. It then checks that the activity finished with that id and that the id is now bound
 * to the Notes provider.
 */
package com.ss.widgetpicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PickWidgetActivityTest {

	/**
	 * Builds a provider with a label, a 100 × 100 minimum size and an ActivityInfo carrying the
	 * same package, class and label.
	 */
	static AppWidgetProviderInfo provider(String pkg, String cls, String label) {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(pkg, cls);
		info.label = label;
		info.minWidth = 100;
		info.minHeight = 100;
		info.providerInfo = new ActivityInfo();
		info.providerInfo.packageName = pkg;
		info.providerInfo.name = cls;
		info.providerInfo.nonLocalizedLabel = label;
		info.providerInfo.applicationInfo = new ApplicationInfo();
		info.providerInfo.applicationInfo.packageName = pkg;
		return info;
	}

	/**
	 * Searches depth-first in child order, where the first TextView whose text equals the argument
	 * wins, and gives null if none does.
	 */
	static View findByText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findByText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void pickingAProviderBindsTheGivenIdAndReturnsIt() {
		AppWidgetManager awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		shadowOf(awm).addInstalledProvider(provider("com.example.clock", "com.example.clock.Clock", "Clock"));
		shadowOf(awm).addInstalledProvider(provider("com.example.notes", "com.example.notes.Notes", "Notes"));
		// The shadow manager is told that binding is allowed, and the last assertion checks the
		// provider the id ends up bound to.
		shadowOf(awm).setAllowedToBindAppWidgets(true);
		int id = new AppWidgetHost(RuntimeEnvironment.getApplication(), 0).allocateAppWidgetId();

		Activity a = Robolectric.buildActivity(PickWidgetActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		View root = a.getWindow().getDecorView();
		// An exact 480 × 800 layout gives the list rows to find, and idling after it runs work
		// posted during layout.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		ShadowLooper.idleMainLooper();
		View title = findByText(root, "Notes");
		assertNotNull(title);
		View item = title;
		while (!item.hasOnClickListeners()) item = (View) item.getParent();
		item.performClick();

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("com.example.notes.Notes", awm.getAppWidgetInfo(id).provider.getClassName());
	}
}
