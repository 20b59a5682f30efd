package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;

import com.ss.squarehome.phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 and 5: the down stroke and the built-in actions it runs; the stroke, multi-tap and motion rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeGesturesTest {

	static final String PHONE = "com.example.phone/.Dialer";

	static MainActivity home() throws Exception {
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone");
		Home.board(PHONE, "");
		return Home.start().get();
	}

	static void down(MainActivity a) {
		Home.stroke(a, 360, 300, 360, 700);
	}

	static AppDrawer drawer(View v) {
		if (v instanceof AppDrawer) return (AppDrawer) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AppDrawer d = drawer(((ViewGroup) v).getChildAt(i));
				if (d != null) return d;
			}
		return null;
	}

	@Test
	public void theDownStrokeExpandsTheNotificationPanel() throws Exception {
		Home.StatusBar bar = Home.installStatusBar();
		MainActivity a = home();
		assertEquals(0, bar.expanded);
		down(a);
		assertEquals(1, bar.expanded);
	}

	@Test
	public void theDownStrokeRunsEachBuiltInAction() throws Exception {
		Home.StatusBar bar = Home.installStatusBar();
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("voiceCmdOn", true).commit();
		MainActivity a = home();

		P.setGestureAction(a, "d", P.ACTION_EXPAND_NOTI);
		down(a);
		assertEquals(1, bar.expanded);

		P.setGestureAction(a, "d", P.ACTION_LOCK_UNLOCK);
		down(a);
		assertTrue(P.isLocked(a));
		assertEquals(a.getString(R.string.msg09), ShadowToast.getTextOfLatestToast());
		down(a);
		assertFalse(P.isLocked(a));

		P.setGestureAction(a, "d", P.ACTION_OPEN_PREFERENCES);
		down(a);
		assertEquals(PreferencesActivity13.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		P.setGestureAction(a, "d", P.ACTION_LISTEN_VOICE_CMD);
		down(a);
		SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(sr).getLastRecognizerIntent().getAction());

		P.setGestureAction(a, "d", P.ACTION_OPEN_DRAWER);
		down(a);
		assertEquals(View.VISIBLE, drawer(a.getRoot()).getVisibility());
		a.onBackPressed();
		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);

		P.setGestureAction(a, "d", P.ACTION_OPEN_MENU);
		down(a);
		assertNotNull(Launcher.findByText(a.getRoot(), a.getString(R.string.menu_about)));
	}
}
