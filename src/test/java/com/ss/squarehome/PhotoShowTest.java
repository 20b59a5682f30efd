/*
 * Tests the photo show tile against real files written under Robolectric's external storage.
 * dropAndChoose adds the tile from the widgets page and answers its folder chooser. settle waits
 * for the tile's loader, and tapAndView reads back which image a tap opens. The first test taps
 * repeatedly to sample the current photo over time; the second checks the saved folder and the
 * chooser opened from the options menu. Helpers such as tap, idle and savedTile come from
 * WidgetJobsTest.
 */
package com.ss.squarehome;

import static com.ss.squarehome.WidgetJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.ss.squarehome.phone.R;
import com.ss.squarehome.widget.SquarePhotoShow;
import com.ss.utils.FileChoiceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The photo show tile (job 22) over files made on Robolectric's external storage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoShowTest {

	static File file(File dir, String name) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// Writes one byte, so each file is non-empty.
		out.write(1);
		out.close();
		return f;
	}

	/** Lets the tile's loader thread finish. */
	static void settle() throws InterruptedException {
		// Five rounds of a 60 ms sleep for the loader thread, each followed by idle(10) so the
		// main looper handles what the thread posted.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(60);
			idle(10);
		}
	}

	/** Taps the tile and returns the path of the image it asks to view. */
	static String tapAndView(Activity a, View tile) throws Exception {
		tap(a, tile);
		Intent view = shadowOf(a).getNextStartedActivity();
		// A tap must start an image viewer; the returned path tells which photo is current.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		return view.getData().getPath();
	}

	/** Drops a photo show tile from the drawer and picks this folder in the chooser it opens. */
	static SquarePhotoShow dropAndChoose(MainActivity a, File dir) throws Exception {
		dropFromWidgetsPage(a, a.getString(R.string.photo_show));
		Intent choose = shadowOf(a).getNextStartedActivity();
		assertEquals(FileChoiceActivity.class.getName(), choose.getComponent().getClassName());
		assertTrue(choose.getBooleanExtra("folderChoice", false));
		// The chooser answers with the folder path in the "choice" extra.
		shadowOf(a).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("choice", dir.getPath()));
		settle();
		a.onBackPressed(); // ends the resizing that follows the drop
		return find(a.getMainBoard(), SquarePhotoShow.class);
	}

	@Test
	public void showsTheNextPhotoEverySevenSecondsDepthFirstSkippingNomediaFoldersAndTapViewsIt() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Photos");
		// The upper-case .PNG in a subfolder must count. notes.txt is not an image, and
		// hidden/c.png sits in a folder holding .nomedia, so only a.jpg and sub/b.PNG may show.
		String a1 = file(dir, "a.jpg").getPath(), b1 = file(dir, "sub/b.PNG").getPath();
		file(dir, "notes.txt");
		file(dir, "hidden/.nomedia");
		file(dir, "hidden/c.png");
		MainActivity a = start().get();
		SquarePhotoShow tile = dropAndChoose(a, dir);

		String first = tapAndView(a, tile), second;
		int n = 0;
		// Steps on until the shown photo changes, giving up after 30 tries.
		do {
			idle(200);
			settle();
			second = tapAndView(a, tile);
		} while (second.equals(first) && ++n < 30);
		// it changed less than 550 ms ago: the same photo 6.2 s on, the next one 7.2 s on
		assertEquals(new HashSet<String>(Arrays.asList(a1, b1)), new HashSet<String>(Arrays.asList(first, second)));
		idle(5800);
		settle();
		assertEquals(second, tapAndView(a, tile));
		idle(1000);
		settle();
		// With just two photos the show wraps back to the first, so the text file and the .nomedia
		// folder never enter the cycle.
		assertEquals(first, tapAndView(a, tile));
	}

	@Test
	public void theChosenFolderIsSavedAndOptionsReopenTheChooserAtItsParentWhereACancelKeepsIt() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Trip");
		String photo = file(dir, "day1/x.jpeg").getPath();
		MainActivity a = start().get();
		SquarePhotoShow tile = dropAndChoose(a, dir);
		// The folder is saved in the tile's JSON under "path".
		assertEquals(dir.getPath(), savedTile(a, 5).getString("path"));
		assertEquals(photo, tapAndView(a, tile));

		longPress(a, tile);
		clickPopupItem(a, a.getString(R.string.menu_options));
		Intent choose = shadowOf(a).getNextStartedActivity();
		assertTrue(choose.getBooleanExtra("folderChoice", false));
		// The chooser reopens at the folder's parent, so the saved folder is among the choices.
		assertEquals(dir.getParent(), choose.getStringExtra("initDir"));
		shadowOf(a).receiveResult(choose, Activity.RESULT_CANCELED, null);
		settle();
		// A cancel leaves the saved path as it was.
		assertEquals(dir.getPath(), savedTile(a, 5).getString("path"));
	}
}
