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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ss.squarehome.phone.R;
import com.ss.utils.GeoSensorEventDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

	static ActivityController<MainActivity> home() throws Exception {
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone");
		Home.board(PHONE, "");
		return Home.start();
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
		MainActivity a = home().get();
		assertEquals(0, bar.expanded);
		down(a);
		assertEquals(1, bar.expanded);
	}

	@Test
	public void theDownStrokeRunsEachBuiltInAction() throws Exception {
		Home.StatusBar bar = Home.installStatusBar();
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("voiceCmdOn", true).commit();
		MainActivity a = home().get();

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
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

		P.setGestureAction(a, "d", P.ACTION_OPEN_MENU);
		down(a);
		assertNotNull(Launcher.findByText(a.getRoot(), a.getString(R.string.menu_about)));
	}

	@Test
	public void strokesThatAreNotAPlainDownStrokeFromTheTopDoNothing() throws Exception {
		Home.StatusBar bar = Home.installStatusBar();
		ActivityController<MainActivity> c = home();
		MainActivity a = c.get();
		Home.stroke(a, 360, 300, 360, 380); // shorter than 50dp
		Home.touch(a, MotionEvent.ACTION_DOWN, 360, 600); // starts upward, then goes down
		Home.touch(a, MotionEvent.ACTION_MOVE, 360, 450);
		Home.touch(a, MotionEvent.ACTION_MOVE, 360, 1000);
		Home.touch(a, MotionEvent.ACTION_UP, 360, 1000);
		Home.touch(a, MotionEvent.ACTION_DOWN, 360, 300); // down, then right: "dr"
		Home.touch(a, MotionEvent.ACTION_MOVE, 360, 700);
		Home.touch(a, MotionEvent.ACTION_MOVE, 600, 700);
		Home.touch(a, MotionEvent.ACTION_UP, 600, 700);
		Home.stroke(a, 700, 300, 300, 300); // opens the app drawer from the right edge
		assertEquals(View.VISIBLE, drawer(a.getRoot()).getVisibility());
		down(a);
		a.onBackPressed();
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		Space space = (Space) a.getMainBoard().getParent();
		space.scrollTo(0, 300);
		down(a);
		assertEquals(0, bar.expanded);

		space.scrollTo(0, 0);
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("fullScreen", true).commit();
		down(a); // a full screen window expands the panel through a stand-in window
		assertEquals(1, bar.expanded);
		c.windowFocusChanged(true); // the panel closed: the stand-in window goes
	}

	@Test
	public void multiTapAndMotionGesturesNeedTheKeyAndATapInsideAMultiTapIsSwallowed() throws Exception {
		Home.StatusBar bar = Home.installStatusBar();
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		ActivityController<MainActivity> c = home();
		MainActivity a = c.get();
		Application app = RuntimeEnvironment.getApplication();
		View tile = Launcher.findByText(a.getRoot(), "T4");
		Home.tap(a, tile);
		Home.tap(a, tile); // within 150 ms: counted as a second tap, not a click
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the tile's launch animation
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());
		Thread.sleep(200);
		Home.tap(a, tile);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("com.example.phone.Dialer", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		c.windowFocusChanged(true);
		assertEquals(1, shadowOf(sm).getListeners().size()); // listening while the window has focus
		for (int i = 0; i < 3; i++) shake(sm, acc, i % 2 == 0 ? 15 : -15);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, bar.expanded);
		assertFalse(P.isLocked(a));
	}

	static void shake(SensorManager sm, Sensor acc, float x) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { x, 0, -9.8f }).build());
	}

	@Test
	public void motionIsReadFromTheAccelerometer() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		final List<Integer> events = new ArrayList<Integer>();
		GeoSensorEventDetector.GeoSensorEventListener l = new GeoSensorEventDetector.GeoSensorEventListener() {
			public void onGeoSensorEvent(int event) { events.add(event); }
		};
		GeoSensorEventDetector none = new GeoSensorEventDetector();
		none.onCreate(ctx, l);
		none.startDetection();
		assertTrue(shadowOf(sm).getListeners().isEmpty()); // no accelerometer

		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		GeoSensorEventDetector d = new GeoSensorEventDetector();
		d.onCreate(ctx, l);
		d.startDetection();
		for (int i = 0; i < 15; i++) face(sm, acc, -9.8f); // face down
		assertTrue(events.isEmpty());
		Thread.sleep(250); // held past 200 ms
		face(sm, acc, -9.8f);
		face(sm, acc, -9.8f);
		assertEquals(Arrays.asList(1), events);

		for (int i = 0; i < 3; i++) shake(sm, acc, i % 2 == 0 ? 15 : -15); // three jolts within 300 ms
		for (int i = 0; i < 3; i++) shake(sm, acc, i % 2 == 0 ? 15 : -15); // ignored for a second
		assertEquals(Arrays.asList(1, 3), events);

		for (int i = 0; i < 20; i++) face(sm, acc, 9.8f); // turned face up
		Thread.sleep(250);
		face(sm, acc, 9.8f);
		assertEquals(Arrays.asList(1, 3, 2), events);

		d.stopDetection();
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	static void face(SensorManager sm, Sensor acc, float z) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 0, 0, z }).build());
	}
}
