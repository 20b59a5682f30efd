/*
 * Checks the colour picker by touching its hue bar, colour field and opacity bar in turn, reading
 * the hex field after each touch, then confirming with OK. Each touch changes one part of the
 * colour, so each assertion shows what the touched control set, and the listener records in picked
 * what OK reports.
 */
package com.ss.colorpicker;

import static org.junit.Assert.*;

import android.view.*;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The colour picker the tile style preference opens. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {
	private final ArrayList<Integer> picked = new ArrayList<Integer>();

	private ColorPickerDialog show(int color) {
		ColorPickerDialog dlg = new ColorPickerDialog(RuntimeEnvironment.getApplication(), new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int c) {
				picked.add(c);
			}
		}, color);
		dlg.show();
		// Running the main looper lets the dialog lay out, so the views touched below have a width
		// and height to scale against.
		ShadowLooper.idleMainLooper();
		return dlg;
	}

	/** Touches the picker in the frame at x, y and returns the colour the hex field then shows. */
	private static String touch(ColorPickerDialog dlg, int frame, float x, float y) {
		// Touch positions are fractions of the view's size: x 1, y 1 is its bottom-right corner.
		View v = ((ViewGroup) dlg.findViewById(frame)).getChildAt(0);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * v.getWidth(), y * v.getHeight(), 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, x * v.getWidth(), y * v.getHeight(), 0));
		return ((EditText) dlg.findViewById(R.id.editARGB)).getText().toString();
	}

	@Test
	public void touchesOnTheFieldAndBarsSetHueSaturationValueAndOpacity() {
		ColorPickerDialog dlg = show(0xFF0000FF);
		assertEquals("FFFF0000", touch(dlg, R.id.frameHueBar, 0.5f, 0));
		assertEquals("FF000000", touch(dlg, R.id.frameColorField, 1, 1));
		assertEquals("FFFFFFFF", touch(dlg, R.id.frameColorField, 0, 0));
		assertEquals("00FFFFFF", touch(dlg, R.id.frameOpacityBar, 0, 0.5f));
		dlg.findViewById(R.id.btnOk).performClick();
		assertEquals(0x00FFFFFF, (int) picked.get(0));
	}
}
