/*
 * Robolectric tests of the home screen's gesture handling on a 360x640 dp xhdpi screen, which is
 * 720x1280 px. Strokes are made with Home.stroke and Home.touch. Gesture.getCode shows the code
 * the last gesture produced, and P.setGestureAction chooses the action that a code runs. Motion
 * gestures come from accelerometer events sent through the shadow SensorManager to the registered
 * listeners. GeoSensorEventDetector is also driven directly, with a listener that records the
 * event numbers it reports.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;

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

	final Application app = RuntimeEnvironment.getApplication();
	final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * This sensor is visible to the app only after addSensor, so only the tests that need motion
	 * add it.
	 */
	final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	static void down(MainActivity a) {
		// A vertical stroke of 400 px, which is 200 dp at xhdpi, starting in the upper part of the
		// screen.
		Home.stroke(a, 360, 300, 360, 700);
	}

	void accelerate(float x, float z) {
		// Values are x, y and z, with y always 0.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, 0, z }).build());
	}

	void shake() {
		// x alternates +15, -15, +15 while z stays at -9.8, giving three sideways jolts in quick
		// succession.
		for (int i = 0; i < 3; i++) accelerate(i % 2 == 0 ? 15 : -15, -9.8f);
	}

	@Test
	public void theDownStrokeExpandsTheNotificationPanel() throws Exception {
		Home.StatusBar bar = Home.StatusBar.install();
		MainActivity a = Home.start(20, "").get();
		down(a);
		// A down stroke with no action set for "d" expands the panel exactly once.
		assertEquals(1, bar.expanded);
	}

	@Test
	public void theDownStrokeRunsTheOtherBuiltInActions() throws Exception {
		// Voice commands are switched on before the activity starts, because the voice command
		// action is run later in this test.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("voiceCmdOn", true).commit();
		MainActivity a = Home.start(20, "").get();
		// "d" is the code of a plain down stroke, so this rebinds the stroke that down makes.
		P.setGestureAction(a, "d", P.ACTION_LOCK_UNLOCK);
		down(a);
		// The lock action toggles: the first stroke locks and shows msg09, and the same stroke
		// again unlocks.
		assertTrue(P.isLocked(a));
		assertEquals(a.getString(R.string.msg09), ShadowToast.getTextOfLatestToast());
		down(a);
		assertFalse(P.isLocked(a));

		P.setGestureAction(a, "d", P.ACTION_OPEN_PREFERENCES);
		down(a);
		// getNextStartedActivity removes the intent it returns, so each check sees only the
		// activity started since the last one.
		assertEquals(PreferencesActivity13.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		P.setGestureAction(a, "d", P.ACTION_LISTEN_VOICE_CMD);
		down(a);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
				shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getAction());

		P.setGestureAction(a, "d", P.ACTION_OPEN_DRAWER);
		down(a);
		assertEquals(View.VISIBLE, Home.find(a.getRoot(), AppDrawer.class).getVisibility());
		// The drawer is closed so that the next stroke reaches the board again.
		a.onBackPressed();
		Home.idle();

		P.setGestureAction(a, "d", P.ACTION_OPEN_MENU);
		down(a);
		// The About row is present only while the options menu is showing.
		assertNotNull(Launcher.findByText(a.getRoot(), a.getString(R.string.menu_about)));
	}

	@Test
	public void strokesThatAreNotAPlainDownStrokeFromTheTopDoNothing() throws Exception {
		Home.StatusBar bar = Home.StatusBar.install();
		ActivityController<MainActivity> c = Home.start(20, "");
		MainActivity a = c.get();
		// 80 px is 40 dp at xhdpi.
		Home.stroke(a, 360, 300, 360, 380); // shorter than 50dp
		Home.touch(a, MotionEvent.ACTION_DOWN, 360, 600); // starts upward, then goes down
		Home.touch(a, MotionEvent.ACTION_MOVE, 360, 450);
		Home.touch(a, MotionEvent.ACTION_MOVE, 360, 1000);
		Home.touch(a, MotionEvent.ACTION_UP, 360, 1000);
		assertEquals("", Gesture.getCode()); // cancelled, not "ud"
		Home.touch(a, MotionEvent.ACTION_DOWN, 360, 300); // down, then right: "dr"
		Home.touch(a, MotionEvent.ACTION_MOVE, 360, 700);
		// Turning right after going down adds a second direction, so the stroke is not a plain
		// "d".
		Home.touch(a, MotionEvent.ACTION_MOVE, 600, 700);
		Home.touch(a, MotionEvent.ACTION_UP, 600, 700);
		// A leftward stroke that starts at x 700, near the right edge of the 720 px screen.
		Home.stroke(a, 700, 300, 300, 300); // opens the app drawer from the right edge
		assertEquals(View.VISIBLE, Home.find(a.getRoot(), AppDrawer.class).getVisibility());
		// With the drawer open, a down stroke does not expand the panel.
		down(a);
		a.onBackPressed();
		Home.idle();
		Space space = (Space) a.getMainBoard().getParent();
		space.scrollTo(0, 300); // the board scrolled
		down(a);
		// None of the strokes above expanded the panel: they were too short, cancelled, turned,
		// made over the drawer, or made on a scrolled board.
		assertEquals(0, bar.expanded);

		space.scrollTo(0, 0);
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("fullScreen", true).commit();
		down(a); // a full screen window expands the panel through a stand-in window
		assertEquals(1, bar.expanded);
		c.windowFocusChanged(true); // the panel closed: the stand-in window goes
	}

	@Test
	public void aTapWithin150msIsTakenForAMultiTapAndMultiTapAndMotionNeedTheKey() throws Exception {
		Home.StatusBar bar = Home.StatusBar.install();
		// The sensor is added before the activity starts, so the activity can find an
		// accelerometer.
		shadowOf(sensors).addSensor(accelerometer);
		ActivityController<MainActivity> c = Home.start(20, "");
		MainActivity a = c.get();
		View tile = Launcher.findByText(a.getRoot(), "T4");
		Home.tap(a, tile);
		Home.tap(a, tile); // a double tap: its second tap is no click, and t2 is locked
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the tile's launch animation
		// The double tap started exactly one activity, from its first tap.
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Together with the 160 ms that press waits, this puts the next tap well beyond 150 ms of
		// real time after the last one, so it counts as a single tap.
		Thread.sleep(200);
		Home.tap(a, tile);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("com.example.phone.Dialer", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		c.windowFocusChanged(true);
		// Gaining window focus registers exactly one sensor listener.
		assertEquals(1, shadowOf(sensors).getListeners().size());
		shake(); // geo3 is locked
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
		// Without the key, the shake neither starts an activity nor expands the panel.
		assertEquals(0, bar.expanded);
		c.windowFocusChanged(false);
		// Losing focus unregisters the listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void faceDownFaceUpAndShakeAreReadFromTheAccelerometer() throws Exception {
		final List<Integer> events = new ArrayList<Integer>();
		GeoSensorEventDetector.GeoSensorEventListener l = new GeoSensorEventDetector.GeoSensorEventListener() {
			public void onGeoSensorEvent(int event) { events.add(event); }
		};
		GeoSensorEventDetector none = new GeoSensorEventDetector();
		none.onCreate(app, l);
		none.startDetection();
		// Without an accelerometer, startDetection registers no listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty()); // no accelerometer

		shadowOf(sensors).addSensor(accelerometer);
		GeoSensorEventDetector d = new GeoSensorEventDetector();
		d.onCreate(app, l);
		d.startDetection();
		for (int i = 0; i < 15; i++) accelerate(0, -9.8f);
		// Fifteen face-down readings in quick succession report nothing, because face down must
		// last over 200 ms.
		assertTrue(events.isEmpty());
		Thread.sleep(250); // face down for over 200 ms
		accelerate(0, -9.8f);
		accelerate(0, -9.8f);
		// The listener reports 1 for face down.
		assertEquals(Arrays.asList(1), events);

		shake(); // three jolts within 300 ms
		Thread.sleep(50);
		shake(); // then none for a second
		// Two shakes 50 ms apart give one report, 3, because no second report comes until a quiet
		// second has passed.
		assertEquals(Arrays.asList(1, 3), events);

		for (int i = 0; i < 20; i++) accelerate(0, 9.8f);
		Thread.sleep(250);
		accelerate(0, 9.8f);
		// Face up lasting over 200 ms reports 2.
		assertEquals(Arrays.asList(1, 3, 2), events);
		d.stopDetection();
		// stopDetection removes the listener that startDetection registered.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
