package com.ss.squarehome;

import static org.junit.Assert.*;

import android.content.Intent;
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
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: MainActivity launched for the HOME intent. Also the README's start command, which
 * writes the home screen to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void firstStartShowsAndSavesTheDefaultBoardAndASecondStartLoadsIt() throws Exception {
		Launcher.installApp("com.example.clock", "com.example.clock.Alarms", "Alarms", Launcher.filter(AlarmClock.ACTION_SET_ALARM));
		Launcher.installApp("com.example.settings", "com.example.settings.Main", "Setup", Launcher.filter(Settings.ACTION_SETTINGS));
		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "main");
		assertFalse(saved.exists());

		ActivityController<MainActivity> c = Launcher.start();
		MainActivity a = c.get();
		View decor = a.getWindow().getDecorView();
		assertNotNull(Launcher.findByText(decor, "Alarms"));
		screenshot(decor, new File("target/home.png"));

		a.postSave();
		Launcher.settle();
		assertTrue(saved.exists());
		JSONArray squares = U.loadJSONObject(a, "main", false).getJSONArray("squares");
		assertEquals("com.example.clock/.Alarms", squares.getJSONObject(0).getString("cmp"));
		JSONObject folder = squares.getJSONObject(squares.length() - 1);
		assertEquals("com.example.settings/.Main", folder.getJSONArray("squares").getJSONObject(0).getString("cmp"));

		c.pause().stop().destroy();
		ActivityController<MainActivity> again = Launcher.start();
		assertNotNull(Launcher.findByText(again.get().getWindow().getDecorView(), "Alarms"));
	}

	static void screenshot(View v, File file) throws Exception {
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
