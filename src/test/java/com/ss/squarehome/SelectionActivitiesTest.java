/*
 * Tests the two list screens that return a picked target to the activity that started them for a
 * result: ApplicationSelectionActivity and ShortcutSelectionActivity. Apps are registered through
 * Launcher and the screens are built with Robolectric. click finds a row by its label and taps it.
 * The tests then read the result code and intent the screen set before finishing.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Picking an app or a shortcut as a target (job 56), as the gesture and voice command settings start them. */
@RunWith(RobolectricTestRunner.class)
public class SelectionActivitiesTest {

	/** Clicks the row showing this label and returns its position. */
	static int click(ListActivity s, String label) {
		ListView list = s.getListView();
		// Gives the adapter position of the row holding the label; the row must be on screen, or
		// findByText finds nothing.
		int pos = list.getPositionForView(Launcher.findByText(list, label));
		// The list holds views only for visible rows, so subtracting the first visible position
		// turns the adapter position into a child index.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		ShadowLooper.idleMainLooper();
		return pos;
	}

	@Test
	public void pickingAnAppFromTheSortedListReturnsItsMainIntent() {
		ComponentName notes = Launcher.installApp("com.example.notes", "com.example.notes.Main", "Notes");
		Launcher.installApp("com.example.zmaps", "com.example.zmaps.Main", "Maps"); // installed after, and after by package name
		Launcher.start();

		ListActivity s = Robolectric.buildActivity(ApplicationSelectionActivity.class).setup().get();
		// Maps comes before Notes even though it was installed later and its package name sorts
		// later, so the list is ordered by label: M before N.
		assertTrue(s.getListView().getPositionForView(Launcher.findByText(s.getListView(), "Maps")) < click(s, "Notes"));
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The picked app comes back as an Intent nested in the result; it must be the MAIN intent
		// for the Notes component.
		Intent chosen = shadowOf(s).getResultIntent().getParcelableExtra(C.EXTRA_INTENT);
		assertEquals(Intent.ACTION_MAIN, chosen.getAction());
		assertEquals(notes, chosen.getComponent());
	}

	@Test
	public void pickingAShortcutRunsItsCreateActivityAndPassesOnItsResultOrItsCancel() {
		ComponentName people = Launcher.installApp("com.example.people", "com.example.people.Shortcut", "Contact",
				Launcher.filter(Intent.ACTION_CREATE_SHORTCUT));

		ListActivity s = Robolectric.buildActivity(ShortcutSelectionActivity.class).setup().get();
		// Tapping a shortcut source does not finish the screen at once; it starts that app's
		// create activity for a result.
		click(s, "Contact");
		Intent create = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, create.getAction());
		assertEquals(people, create.getComponent());
		// receiveResult plays back what the create activity would return. Both the name Mom and
		// the dial intent with tel:123 must come through unchanged.
		Intent made = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Mom")
				.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")));
		shadowOf(s).receiveResult(create, Activity.RESULT_OK, made);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("Mom", shadowOf(s).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("tel:123", ((Intent) shadowOf(s).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());

		// A second, fresh screen tests the cancel path: RESULT_CANCELED with null data must still
		// finish the screen and pass the cancel on.
		ListActivity t = Robolectric.buildActivity(ShortcutSelectionActivity.class).setup().get();
		click(t, "Contact");
		shadowOf(t).receiveResult(shadowOf(t).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(t.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
	}
}
