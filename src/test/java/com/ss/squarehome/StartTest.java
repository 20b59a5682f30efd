/*
 * Starts MainActivity on a fresh install, 360 by 640 dp at xhdpi, with native graphics so that the
 * drawn home screen can be saved as a PNG. The first start must build a board from the installed
 * apps that answer the alarm, dial, settings and market intents, and save it to the file main. It
 * must also show a tip and a prompt. The test then overwrites the saved board and checks that a
 * second start shows that board, without the tip or the prompt. screenshot renders any laid-out
 * view to a file.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: MainActivity launched for the HOME intent. Also the README's start command, which
 * writes the home screen to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	@Test
	public void firstStartShowsAndSavesTheDefaultBoardAndASecondStartLoadsIt() throws Exception {
		Launcher.installApp("com.example.clock", "com.example.clock.Alarms", "Alarms", Launcher.filter(AlarmClock.ACTION_SET_ALARM));
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone", Launcher.filter(Intent.ACTION_DIAL));
		Launcher.installApp("com.example.settings", "com.example.settings.Main", "Setup", Launcher.filter(Settings.ACTION_SETTINGS));
		IntentFilter store = Launcher.filter(Intent.ACTION_VIEW);
		// The market data scheme lets a VIEW intent for a market link resolve to this app, which
		// the prompt's button relies on.
		store.addDataScheme("market");
		Launcher.installApp("com.example.store", "com.example.store.Details", "Store", store);
		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "main");
		// No saved board exists yet, so this counts as a first start.
		assertFalse(saved.exists());

		ActivityController<MainActivity> c = Launcher.start();
		MainActivity a = c.get();
		View decor = a.getWindow().getDecorView();
		screenshot(decor, new File("target/home.png"));
		assertNotNull(Launcher.findByText(decor, "Phone"));

		assertTrue(saved.exists());
		JSONArray squares = U.loadJSONObject(a, "main", false).getJSONArray("squares");
		// The saved entries put the alarm app at index 0 and the settings app at index 6, named in
		// short component form. The entry at index 7 nests two squares of its own.
		assertEquals("com.example.clock/.Alarms", squares.getJSONObject(0).getString("cmp"));
		assertEquals("com.example.settings/.Main", squares.getJSONObject(6).getString("cmp"));
		assertEquals(2, squares.getJSONObject(7).getJSONArray("squares").length());

		// the one-time tip and the once-per-version get-key prompt (no key app installed)
		assertNotNull(decor.findViewById(com.ss.squarehome.phone.R.id.btnOk));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(a.getString(com.ss.squarehome.phone.R.string.dlg_msg_get_key1), shadowOf(prompt).getMessage().toString());
		// The positive button and a settle must leave the market details link for the key package
		// as the next started activity.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		assertEquals("market://details?id=com.ss.squarehome.key", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		prompt.dismiss();

		c.pause().stop().destroy();
		// The one-tile board is written after the first activity is destroyed. The second start
		// must show its label Mine in place of the app's own label Phone.
		U.saveJSONObject(a, new JSONObject("{squares:[{type:0,layout:0,cmp:'com.example.phone/.Dialer',label:'Mine'}]}"), "main");
		ActivityController<MainActivity> again = Launcher.start();
		View decor2 = again.get().getWindow().getDecorView();
		assertNotNull(Launcher.findByText(decor2, "Mine"));
		assertNull(Launcher.findByText(decor2, "Phone"));
		// Neither the tip nor the prompt appears again.
		assertNull(decor2.findViewById(com.ss.squarehome.phone.R.id.btnOk));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	static void screenshot(View v, File file) throws Exception {
		// The bitmap takes the view's current size, so the view must already be laid out. A zero
		// width or height makes createBitmap throw IllegalArgumentException.
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
