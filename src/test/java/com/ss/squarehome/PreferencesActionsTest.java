package com.ss.squarehome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ss.squarehome.phone.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Gestures and Voice tabs: actions, apps and shortcuts for gestures and for spoken commands. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActionsTest {

	/** Taps the row of the list in the dialog. */
	private static void choose(Dialog dlg, int row) {
		ListView list = Prefs.find(dlg.getWindow().getDecorView(), ListView.class);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		ShadowLooper.idleMainLooper();
	}

	/** Runs the picker the preferences screen started, picks its first row, and hands its result back. */
	private static void pickFirst(Activity prefs, Class<? extends android.app.ListActivity> picker) {
		ShadowActivity.IntentForResult started = shadowOf(prefs).getNextStartedActivityForResult();
		assertEquals(picker.getName(), started.intent.getComponent().getClassName());
		android.app.ListActivity a = Robolectric.buildActivity(picker, started.intent).setup().get();
		a.getListView().performItemClick(null, 0, 0);
		if (picker == ShortcutSelectionActivity.class) {
			ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_CREATE_SHORTCUT, create.intent.getAction());
			Intent shortcut = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Mom")
					.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:123")));
			shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, shortcut);
		}
		assertTrue(a.isFinishing());
		shadowOf(prefs).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void gestureGetsABuiltInActionAnAppOrAShortcut() throws Exception {
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone");
		Launcher.installApp("com.example.contacts", "com.example.contacts.Direct", "Direct call", Launcher.filter(Intent.ACTION_CREATE_SHORTCUT));
		Launcher.start();
		PreferencesActivity13 a = Prefs.open().get();
		PreferenceFragment gestures = Prefs.tab(a, Prefs.GESTURES);
		DialogPreference d = (DialogPreference) gestures.findPreference("d");
		String[] actions = a.getResources().getStringArray(R.array.actions_for_gesture);
		assertEquals(actions[P.ACTION_EXPAND_NOTI], d.getSummary());

		Prefs.click(gestures, "d");
		choose(d.getDialog(), P.ACTION_OPEN_DRAWER);
		assertEquals(P.GESTURE_ACTION, P.getGestureType(a, "d"));
		assertEquals(P.ACTION_OPEN_DRAWER, P.getGestureAction(a, "d"));
		assertEquals(actions[P.ACTION_OPEN_DRAWER], d.getSummary());

		Prefs.click(gestures, "d");
		choose(d.getDialog(), actions.length - 2);
		pickFirst(a, ApplicationSelectionActivity.class);
		assertEquals(P.GESTURE_INTENT, P.getGestureType(a, "d"));
		assertEquals(new ComponentName("com.example.contacts", "com.example.contacts.Direct"), P.getGestureIntent(a, "d").getComponent());
		assertEquals("Direct call", d.getSummary().toString());

		Prefs.click(gestures, "d");
		choose(d.getDialog(), actions.length - 1);
		pickFirst(a, ShortcutSelectionActivity.class);
		assertEquals("tel:123", P.getGestureIntent(a, "d").getDataString());
		assertEquals("Call Mom", d.getSummary());

		Prefs.click(gestures, "d");
		choose(d.getDialog(), 0);
		assertEquals(P.GESTURE_NONE, P.getGestureType(a, "d"));
		assertEquals(a.getString(R.string.pref_gesture_none_summary), d.getSummary());

		Prefs.click(gestures, "gestureVibrate");
		assertFalse(P.vibrateForGesture(a));
	}

	/** A stand-in package with a service answering the action. */
	private static void service(String pkg, String action) {
		ComponentName cn = new ComponentName(pkg, pkg + ".Service");
		Launcher.pm().addServiceIfNotPresent(cn);
		Launcher.pm().addIntentFilterForService(cn, new IntentFilter(action));
	}

	@Test
	public void voiceCommandsExcludeOkGoogleAndUserCommandsKeepAPhraseWithATarget() throws Exception {
		Launcher.installApp("com.example.phone", "com.example.phone.Dialer", "Phone");
		service("com.example.hotword", "com.google.android.googlequicksearchbox.HOTWORD_SERVICE");
		service("com.example.speech", RecognitionService.SERVICE_INTERFACE);
		Launcher.start();
		PreferencesActivity13 a = Prefs.open().get();
		PreferenceFragment voice = Prefs.tab(a, Prefs.VOICE);
		Prefs.click(voice, "voiceCmdOn");
		Prefs.click(voice, "okGoogle");
		assertTrue(P.useOkGoogle(a));
		assertFalse(P.useVoiceCommand(a));
		assertFalse(((CheckBoxPreference) voice.findPreference("voiceCmdOn")).isChecked());
		Prefs.click(voice, "voiceCmdOn");
		assertFalse(P.useOkGoogle(a));
		assertFalse(((CheckBoxPreference) voice.findPreference("okGoogle")).isChecked());

		// a typed phrase for a built-in action; OK only while both or neither are set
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
		JSONObject o = P.getUserCommand(a, "userCmd1");
		assertEquals("drawer", o.getString("cmd"));
		assertEquals(Integer.toString(P.ACTION_OPEN_DRAWER), o.getString("target"));

		// a spoken phrase for an app
		dlg = command(voice, "userCmd2");
		ok = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		dlg.findViewById(R.id.btnSpeech).performClick();
		ShadowActivity.IntentForResult speech = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
		shadowOf(a).receiveResult(speech.intent, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("call"))));
		assertEquals("call", ((EditText) dlg.findViewById(R.id.editVoiceCmd)).getText().toString());
		assertFalse(ok.isEnabled());
		dlg.findViewById(R.id.btnTarget).performClick();
		String[] actions = a.getResources().getStringArray(R.array.actions_for_gesture);
		choose(ShadowAlertDialog.getLatestAlertDialog(), actions.length - 2);
		pickFirst(a, ApplicationSelectionActivity.class);
		assertTrue(ok.isEnabled());
		ok.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("\"call\" \u21d2 Phone", voice.findPreference("userCmd2").getSummary());
		assertEquals("com.example.phone", Intent.parseUri(P.getUserCommand(a, "userCmd2").getString("target"), 0).getComponent().getPackageName());

		// reset clears both, and OK then forgets the command
		dlg = command(voice, "userCmd1");
		dlg.findViewById(R.id.btnReset).performClick();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(P.getUserCommand(a, "userCmd1"));
	}

	private static AlertDialog command(PreferenceFragment voice, String key) {
		Prefs.click(voice, key);
		return (AlertDialog) ((DialogPreference) voice.findPreference(key)).getDialog();
	}
}
