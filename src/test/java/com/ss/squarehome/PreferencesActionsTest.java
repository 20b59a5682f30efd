/*
 * Exercises the gestures and voice tabs of PreferencesActivity13 by driving their dialogs and the
 * picker activities they start. choose clicks a list row in a dialog. pickFirst runs the started
 * picker, answers any shortcut activity that picker opens in turn, and hands the picker's result
 * back to the preferences screen. Apps and services are installed before Launcher.start so the
 * screens can find them. Each check reads back both the stored setting and the summary shown.
 */
package com.ss.squarehome;

import static com.ss.squarehome.Prefs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.preference.*;
import android.speech.*;
import android.widget.*;

import com.ss.squarehome.phone.R;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The Gestures and Voice tabs: actions, apps and shortcuts for gestures and for spoken commands. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActionsTest {

	/** Taps the row of the list in the dialog. */
	private static void choose(Dialog dlg, int row) {
		ListView list = find(dlg.getWindow().getDecorView(), ListView.class);
		// The row view is taken from the adapter, so the click works even when the list has not
		// laid that row out.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		ShadowLooper.idleMainLooper();
	}

	/** Runs the picker the screen started, takes its first row (a shortcut provider answers "Call Mom") and hands back its result. */
	private static void pickFirst(Activity prefs, Class<? extends ListActivity> picker) {
		ShadowActivity.IntentForResult started = shadowOf(prefs).getNextStartedActivityForResult();
		assertEquals(picker.getName(), started.intent.getComponent().getClassName());
		ListActivity a = Robolectric.buildActivity(picker, started.intent).setup().get();
		a.getListView().performItemClick(null, 0, 0);
		// A picker still open after the click has started an activity of its own, a shortcut's
		// configuration, so the test returns a shortcut result to it. A picker that already
		// finished has set its own result.
		if (!a.isFinishing())
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
					.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Mom").putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_CALL, Uri.parse("tel:1"))));
		// Forwards whatever the picker ended with to the preferences screen, as Android does when
		// a started activity finishes.
		shadowOf(prefs).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void gestureGetsABuiltInActionAnAppOrAShortcut() {
		// The contacts app answers ACTION_CREATE_SHORTCUT, so it appears as a shortcut provider as
		// well as an app.
		Launcher.installApp("com.example.contacts", "com.example.contacts.Direct", "Direct call", Launcher.filter(Intent.ACTION_CREATE_SHORTCUT));
		Launcher.start();
		PreferencesActivity13 a = open().get();
		PreferenceFragment gestures = tab(a, GESTURES);
		Preference d = gestures.findPreference("d");
		String[] actions = a.getResources().getStringArray(R.array.actions_for_gesture);
		// Gesture "d" starts on the ACTION_EXPAND_NOTI entry, as its summary shows.
		assertEquals(actions[P.ACTION_EXPAND_NOTI], d.getSummary());
		click(gestures, "d");
		choose(dialog(gestures, "d"), P.ACTION_OPEN_DRAWER);
		assertEquals(P.ACTION_OPEN_DRAWER, P.getGestureAction(a, "d"));
		assertEquals(actions[P.ACTION_OPEN_DRAWER], d.getSummary());

		click(gestures, "d");
		// The second-to-last row picks an app and the last row a shortcut, as the picker class
		// each call expects confirms.
		choose(dialog(gestures, "d"), actions.length - 2);
		pickFirst(a, ApplicationSelectionActivity.class);
		assertEquals(P.GESTURE_INTENT, P.getGestureType(a, "d"));
		assertEquals("com.example.contacts", P.getGestureIntent(a, "d").getComponent().getPackageName());
		// For an app, the summary is the activity's label.
		assertEquals("Direct call", d.getSummary().toString());

		click(gestures, "d");
		choose(dialog(gestures, "d"), actions.length - 1);
		pickFirst(a, ShortcutSelectionActivity.class);
		assertEquals("tel:1", P.getGestureIntent(a, "d").getDataString());
		assertEquals("Call Mom", d.getSummary());

		click(gestures, "d");
		// Row 0 clears the gesture.
		choose(dialog(gestures, "d"), 0);
		assertEquals(P.GESTURE_NONE, P.getGestureType(a, "d"));
		click(gestures, "gestureVibrate");
		assertFalse(P.vibrateForGesture(a));
	}

	/** A stand-in package with a service answering the action. */
	private static void service(String pkg, String action) {
		ComponentName cn = new ComponentName(pkg, pkg + ".Service");
		// Registers the component and a filter for the action, so a service query for that action
		// finds it.
		Launcher.pm().addServiceIfNotPresent(cn);
		Launcher.pm().addIntentFilterForService(cn, new IntentFilter(action));
	}

	private static AlertDialog command(PreferenceFragment voice, String key) {
		click(voice, key);
		return (AlertDialog) dialog(voice, key);
	}

	@Test
	public void okGoogleAndVoiceCommandsExcludeEachOtherAndACommandKeepsAPhraseWithATarget() throws Exception {
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone");
		service("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.HOTWORD_SERVICE");
		// A hotword service and a recognition service let the two voice checkboxes be enabled;
		// without them both stay disabled.
		service("com.example.speech", RecognitionService.SERVICE_INTERFACE);
		Launcher.start();
		PreferencesActivity13 a = open().get();
		PreferenceFragment voice = tab(a, VOICE);
		click(voice, "voiceCmdOn");
		click(voice, "okGoogle");
		// Turning on okGoogle turns voice commands off, and the next check shows the reverse.
		assertFalse(P.useVoiceCommand(a) || ((CheckBoxPreference) voice.findPreference("voiceCmdOn")).isChecked());
		click(voice, "voiceCmdOn");
		assertFalse(P.useOkGoogle(a) || ((CheckBoxPreference) voice.findPreference("okGoogle")).isChecked());

		// typed, for a built-in action: OK only while both or neither are set
		AlertDialog dlg = command(voice, "userCmd1");
		Button ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ok.isEnabled());
		((EditText) dlg.findViewById(R.id.editVoiceCmd)).setText("drawer");
		assertFalse(ok.isEnabled());
		dlg.findViewById(R.id.btnTarget).performClick();
		choose(ShadowAlertDialog.getLatestAlertDialog(), P.ACTION_OPEN_DRAWER);
		assertTrue(ok.isEnabled());
		ok.performClick();
		ShadowLooper.idleMainLooper();
		// The command is stored as JSON holding the phrase and the chosen row's index as a string.
		assertEquals("{\"cmd\":\"drawer\",\"target\":\"3\"}", P.getUserCommand(a, "userCmd1").toString());

		// spoken, for an app
		dlg = command(voice, "userCmd2");
		dlg.findViewById(R.id.btnSpeech).performClick();
		Intent speech = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		// The recognizer's first result becomes the phrase in the edit field.
		shadowOf(a).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("call"))));
		assertEquals("call", ((EditText) dlg.findViewById(R.id.editVoiceCmd)).getText().toString());
		dlg.findViewById(R.id.btnTarget).performClick();
		choose(ShadowAlertDialog.getLatestAlertDialog(), a.getResources().getStringArray(R.array.actions_for_gesture).length - 2);
		pickFirst(a, ApplicationSelectionActivity.class);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The summary shows the quoted phrase, an arrow and the app's label.
		assertEquals("\"call\" \u21d2 Phone", voice.findPreference("userCmd2").getSummary());

		// reset clears both, and OK then forgets the command
		dlg = command(voice, "userCmd1");
		dlg.findViewById(R.id.btnReset).performClick();
		// With both fields cleared, OK removes the stored command, so it reads back as null.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(P.getUserCommand(a, "userCmd1"));
	}
}
