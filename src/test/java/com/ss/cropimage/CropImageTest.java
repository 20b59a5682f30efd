/*
 * Tests the crop activity on real pixels: a 400 x 200 PNG, red on its left half and blue on its
 * right, is opened with a 1:1 aspect, the crop box is dragged from the view's centre to its left
 * edge, and the crop is then discarded or saved. Native graphics mode gives bitmaps real pixels
 * for decoding and getPixel, and the fixed screen qualifiers keep the view size the drag depends
 * on.
 */
package com.ss.cropimage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The crop screen: a square crop dragged to the left edge of a red-left, blue-right image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CropImageTest {

	/** Writes a PNG whose left half is red and right half blue. */
	public static void writeRedLeftBlueRight(File file, int w, int h) throws Exception {
		Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// With w 400 the blue rectangle covers columns 200 to 399, leaving columns 0 to 199 red.
		canvas.drawRect(w / 2, 0, w, h, blue);
		FileOutputStream out = new FileOutputStream(file);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static CropImage cropSquareAtTheLeft(File file) throws Exception {
		writeRedLeftBlueRight(file, 400, 200);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class)
				.putExtra("image-path", file.getPath()).putExtra("aspectX", 1).putExtra("aspectY", 1);
		CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
		// Lets the activity finish laying out, so the image view has the size the touch positions
		// are computed from.
		ShadowLooper.idleMainLooper();
		View view = crop.findViewById(R.id.image);
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 0, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, y, 0));
		return crop;
	}

	@Test
	public void discardLeavesTheFileAndSaveWritesTheDraggedCropOverIt() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wallpaper");
		CropImage crop = cropSquareAtTheLeft(file);
		// Kept so the discard can be shown to leave the file unchanged byte for byte.
		byte[] before = Files.readAllBytes(file.toPath());
		crop.findViewById(R.id.discard).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		assertTrue(crop.isFinishing());
		assertArrayEquals(before, Files.readAllBytes(file.toPath()));

		crop = cropSquareAtTheLeft(file);
		crop.findViewById(R.id.save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertTrue(crop.isFinishing());
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(200, saved.getWidth());
		assertEquals(200, saved.getHeight());
		// A 200 px square on a 200 px high image: from the left edge it spans columns 0 to 199, so
		// its column 199 is red; a centred square would span 100 to 299 and show blue there.
		assertEquals(Color.RED, saved.getPixel(199, 100)); // the square from the left edge, not the centre
	}
}
