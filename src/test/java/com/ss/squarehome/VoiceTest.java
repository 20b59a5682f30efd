/*
 * Checks voice control of the launcher. Results fed into Robolectric's shadow SpeechRecognizer are
 * matched against user commands, tile labels and app labels. Listening is scheduled on resume, on
 * a gesture and after a failed result. The settings gate the voice preferences on installed
 * services, and the hotword client is driven through the activity lifecycle. Before each test,
 * setUp installs two apps and saves a board with one tile labelled My Phone. Preferences are
 * committed before the activity starts, so it reads them at startup.
 */
package com.ss.squarehome;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.hotword.service.IHotwordService;
import com.ss.squarehome.phone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Voice commands over Robolectric's SpeechRecognizer, the "OK Google" hotword client, and rename by voice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VoiceTest {
	/**
	 * The intent action under which both the settings test and the binding test register a hotword
	 * service.
	 */
	private static final String HOTWORD = "com.google.android.googlequicksearchbox.HOTWORD_SERVICE";
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone");
		Launcher.installApp("com.example.store", "com.example.store.Main", "Play Store");
		// The tile's label, My Phone, differs from the app's label, Phone, so a match on it shows
		// that tile labels are searched.
		U.saveJSONObject(app, new JSONObject("{squares:[{type:0,layout:0,cmp:'com.example.phone/.Dialer',label:'My Phone'}]}"), "main");
	}

	@Test
	public void theMicListensAndASpokenTileLabelClicksThatTile() throws Exception {
		MainActivity m = startWith("voiceCmdOn");
		// The mic button starts the recognizer, and say then reports a result to the latest
		// recognizer.
		m.findViewById(R.id.btnMic).performClick();
		say("my phone");
		assertEquals(new ComponentName("com.example.phone", "com.example.phone.Dialer"), nextStarted().getComponent());
		assertEquals("Recognized: my phone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCommandMatchesAUserCommandFirstThenATileThenAnAppElseFails() throws Exception {
		// userCmd1 sends "settings" to target 4, which opens PreferencesActivity13. userCmd3 binds
		// the tile's own words, My Phone, to the store app, which shows that user commands win
		// over tiles.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("userCmd1", "{cmd:'settings',target:'4'}")
				.putString("userCmd3", "{cmd:'My Phone',target:'#Intent;component=com.example.store/.Main;end'}").commit();
		MainActivity m = startWith("voiceCmdOn");
		View mic = m.findViewById(R.id.btnMic);
		mic.performClick();
		say("settings");
		assertEquals(PreferencesActivity13.class.getName(), nextStarted().getComponent().getClassName());
		mic.performClick();
		say("my phone");
		assertEquals("com.example.store", nextStarted().getComponent().getPackageName());
		mic.performClick();
		// The lower case and the trailing period still match the app label Play Store.
		say("play store.");
		assertEquals("com.example.store", nextStarted().getComponent().getPackageName());
		// Launching an app by voice counts one run for it in the saved C.RUNS object.
		assertEquals(1, U.loadJSONObject(m, C.RUNS, false).getInt("com.example.store/.Main"));
		mic.performClick();
		say("weather");
		// Nothing is started for unmatched words, and the toast quotes them.
		assertNull(nextStarted());
		assertEquals("Failed: \"weather\"\nPlease try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listeningStartsThreeSecondsAfterResumeOnActionSixAndTwoSecondsAfterAFailure() throws Exception {
		// listenOnResume schedules listening after start, and gesture d is set to action 6, which
		// the swipe below uses.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("listenOnResume", true).commit();
		P.setGestureAction(app, "d", 6);
		MainActivity m = startWith("voiceCmdOn");
		m.findViewById(R.id.btnOk).performClick(); // the one-time tip
		ShadowSpeechRecognizer r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		// At 2500 ms no intent has reached the recognizer, and by 3100 ms one has, so the delay
		// falls between the two.
		ShadowLooper.idleMainLooper(2500, MILLISECONDS);
		assertNull(r.getLastRecognizerIntent());
		ShadowLooper.idleMainLooper(600, MILLISECONDS);
		Intent first = r.getLastRecognizerIntent();
		assertNotNull(first);

		touch(m, MotionEvent.ACTION_DOWN, 360, 500); // a touch stops listening, a swipe down runs action 6
		touch(m, MotionEvent.ACTION_MOVE, 360, 800);
		touch(m, MotionEvent.ACTION_UP, 360, 800);
		Intent second = r.getLastRecognizerIntent();
		// A different intent object shows that listening restarted rather than the first session
		// being kept.
		assertNotSame(first, second);

		say("nothing");
		// A failed match schedules a new listen: after 1900 ms the same intent is still the last
		// one, and after 2100 ms a new one has arrived.
		ShadowLooper.idleMainLooper(1900, MILLISECONDS);
		assertSame(second, r.getLastRecognizerIntent());
		ShadowLooper.idleMainLooper(200, MILLISECONDS);
		assertNotSame(second, r.getLastRecognizerIntent());
	}

	@Test
	public void theVoiceSettingsAreDisabledWithoutARecognizerOrHotwordService() throws Exception {
		// With no recognition service and no hotword service installed, both preferences start
		// disabled.
		PreferenceFragment none = voiceSettings();
		assertFalse(none.findPreference("voiceCmdOn").isEnabled());
		assertFalse(none.findPreference("okGoogle").isEnabled());

		// Registering a service under each action in the shadow package manager is enough to
		// enable both preferences.
		installService("com.example.voice", "com.example.voice.Recognizer", RecognitionService.SERVICE_INTERFACE);
		installService("com.google.android.googlequicksearchbox", "com.google.android.hotword.HotwordService", HOTWORD);
		PreferenceFragment both = voiceSettings();
		assertTrue(both.findPreference("voiceCmdOn").isEnabled());
		assertTrue(both.findPreference("okGoogle").isEnabled());
	}

	/** The search app's hotword service: records what it is asked. */
	static class Hotword extends IHotwordService.Stub {
		final List<String> calls = new ArrayList<String>();

		@Override
		public void requestHotwordDetection(String packageName, boolean detect) {
			// Each call is recorded as the package name and the detect flag, so the exact order of
			// requests can be compared.
			calls.add(packageName + " " + detect);
		}
	}

	@Test
	public void okGoogleBindsTheHotwordServiceAndAsksForDetectionWhileInFront() throws Exception {
		ComponentName cn = installService("com.google.android.googlequicksearchbox", "com.google.android.hotword.HotwordService", HOTWORD);
		Hotword service = new Hotword();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(HOTWORD).setPackage(cn.getPackageName()), cn, service);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("okGoogle", true).commit();
		// The lifecycle is driven by hand: focus gained, pause, resume, focus lost. The recorded
		// requests alternate between false and true and end on false once focus is gone.
		ActivityController<MainActivity> c = Launcher.start();
		c.windowFocusChanged(true);
		c.pause();
		c.resume();
		c.windowFocusChanged(false);
		String p = app.getPackageName();
		assertEquals(Arrays.asList(p + " false", p + " true", p + " false", p + " true", p + " false"), service.calls);
		// With okGoogle on and voiceCmdOn never set, the mic button stays hidden.
		assertFalse(c.get().findViewById(R.id.btnMic).isShown());
	}

	@Test
	public void theMicInTheRenameDialogFillsTheLabelFromTheRecognizer() throws Exception {
		// An activity handling ACTION_RECOGNIZE_SPEECH is installed, so the dialog's mic has
		// something to start for a result.
		Launcher.installApp("com.example.voice", "com.example.voice.Listen", "Voice", Launcher.filter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
		MainActivity m = Launcher.start().get();
		m.findViewById(R.id.btnOk).performClick(); // the one-time tip
		touch(m, MotionEvent.ACTION_DOWN, 120, 160); // long-press the tile: its menu
		// Holding for a second of looper time before the up makes this a long press.
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		touch(m, MotionEvent.ACTION_UP, 120, 160);
		View options = null;
		// The tile menu lives in its own window rather than the activity's tree, so every view the
		// window manager holds is searched, and the first match wins.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
			if (options == null) options = Launcher.findByText(v, "Options");
		((View) options.getParent()).performClick();
		Launcher.settle();
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		View rename = Launcher.findByText(menu, "Rename");
		while (rename.getParent() != menu) rename = (View) rename.getParent();
		menu.performItemClick(rename, menu.getPositionForView(rename), 0);
		Launcher.settle();

		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		dlg.findViewById(R.id.btnMic).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// The recognizer's answer arrives as EXTRA_RESULTS, and its one entry fills the label
		// field.
		shadowOf(m).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("Home Phone"))));
		assertEquals("Home Phone", ((EditText) dlg.findViewById(R.id.editLabel)).getText().toString());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.settle();
		assertNotNull(Launcher.findByText(m.getWindow().getDecorView(), "Home Phone"));
	}

	private MainActivity startWith(String pref) {
		// commit writes synchronously, so the preference is in place before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(pref, true).commit();
		return Launcher.start().get();
	}

	/** The recognizer hears the words. */
	private static void say(String words) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(words)));
		// Results go to the most recently created recognizer, so say must follow whatever started
		// listening.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
		Launcher.settle();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static ComponentName installService(String pkg, String cls, String action) {
		ComponentName cn = new ComponentName(pkg, cls);
		Launcher.pm().addServiceIfNotPresent(cn);
		Launcher.pm().addIntentFilterForService(cn, new IntentFilter(action));
		return cn;
	}

	/** The settings' Voice tab, as the user picks it. */
	private static PreferenceFragment voiceSettings() {
		// Navigation item 3 selects the Voice tab. Its fragment is then found among the attached
		// ones, and the method returns null if none is a VoiceFragment.
		PreferencesActivity13 a = Robolectric.buildActivity(PreferencesActivity13.class).setup().get();
		a.getActionBar().setSelectedNavigationItem(3);
		Launcher.settle();
		for (android.app.Fragment f : a.getFragmentManager().getFragments())
			if (f instanceof PreferencesActivity13.VoiceFragment) return (PreferenceFragment) f;
		return null;
	}

	private static void touch(MainActivity m, int action, float x, float y) {
		// the launcher takes a down within 150 ms (wall clock) of the last up for a multi-tap
		if (action == MotionEvent.ACTION_DOWN) try { Thread.sleep(160); } catch (InterruptedException e) { }
		long t = SystemClock.uptimeMillis();
		// The down time and event time are the same instant, and the meta state is 0.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		m.dispatchTouchEvent(e);
		e.recycle();
	}
}
