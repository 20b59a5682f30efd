/*
 * Runs FileChoiceActivity on a temporary folder tree, given an initial folder, a folder-mode flag
 * and a ttf filter, then reads the list's adapter items as Files and clicks rows. File mode lists
 * subfolders and matching files, opens a folder on click, goes up on back and finishes with the
 * picked path. Folder mode lists only folders and returns one through its row's select button.
 */
package com.ss.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FileChoiceActivityTest {
	/**
	 * A fresh folder for each test, removed after it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<FileChoiceActivity> start(File dir, boolean folderChoice) {
		Intent intent = new Intent().putExtra(FileChoiceActivity.EXTRA_INITIAL_DIR, dir.getAbsolutePath())
				.putExtra(FileChoiceActivity.EXTRA_FOLDER_CHOICE, folderChoice)
				.putStringArrayListExtra(FileChoiceActivity.EXTRA_EXT_FILTERS, new ArrayList<String>(Arrays.asList("ttf")));
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(FileChoiceActivity.class, intent).setup();
	}

	private static ListView list(Activity a) {
		ListView list = (ListView) a.findViewById(com.ss.squarehome.phone.R.id.listFiles);
		list.measure(0, 0);
		// A size and a layout make the list build its row views, which getChildAt in the folder
		// test needs.
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static ArrayList<String> names(ListView list) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((File) list.getAdapter().getItem(i)).getName());
		return names;
	}

	@Test
	public void browsesFilteredTreeAndReturnsPickedFile() throws Exception {
		File root = tmp.newFolder("root");
		File fonts = new File(root, "fonts");
		fonts.mkdir();
		new File(root, "b.TTF").createNewFile();
		new File(root, "a.txt").createNewFile();
		new File(root, ".hidden").mkdir();
		File font = new File(fonts, "x.ttf");
		font.createNewFile();

		FileChoiceActivity a = start(root, false).get();
		ListView list = list(a);
		// b.TTF passes the ttf filter despite its case, while a.txt and the .hidden folder are
		// left out; here the folder comes first.
		assertEquals(Arrays.asList("fonts", "b.TTF"), names(list));

		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("x.ttf"), names(list));
		// Back goes up to the parent folder in the same ListView.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("fonts", "b.TTF"), names(list));
		list.performItemClick(null, 0, 0);
		// The first click opens fonts again, and the second picks x.ttf and finishes the activity.
		list.performItemClick(null, 0, 0);

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
		assertEquals(font.getAbsolutePath(), Shadows.shadowOf(a).getResultIntent().getStringExtra(FileChoiceActivity.EXTRA_CHOICE));
	}

	@Test
	public void folderModeListsFoldersAndReturnsOneThroughItsButton() throws Exception {
		File root = tmp.newFolder("photos");
		File dcim = new File(root, "DCIM");
		dcim.mkdir();
		new File(root, "p.ttf").createNewFile();

		FileChoiceActivity a = start(root, true).get();
		ListView list = list(a);
		// p.ttf is left out in folder mode even though it passes the filter.
		assertEquals(Arrays.asList("DCIM"), names(list));
		list.getChildAt(0).findViewById(com.ss.squarehome.phone.R.id.btnSelect).performClick();

		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
		assertEquals(dcim.getAbsolutePath(), Shadows.shadowOf(a).getResultIntent().getStringExtra(FileChoiceActivity.EXTRA_CHOICE));
	}
}
