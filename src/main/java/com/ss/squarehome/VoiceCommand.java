/*
 * Runs speech recognition for the launcher's voice button and dispatches what was heard. onStart()
 * must create the recognizer before startListening() is called, and onStop() cancels and destroys
 * it. Recognition callbacks animate and tint the button, and the listening flag keeps a second
 * session from starting. The first result is tried against the five stored user commands in order,
 * then against a square found by its spoken label, then against an app found by its label,
 * stopping at the first one that launches. When nothing matches, a failure toast appears, and with
 * the listen-on-failed setting on, listening restarts after 2000 ms.
 */
package com.ss.squarehome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.ss.squarehome.phone.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class VoiceCommand implements RecognitionListener {
    public final static String TAG_TARGET = "[t]";

    /**
     * True from startListening() until onStopListening(). The ready animation also reads it when
     * it ends, to decide whether to shrink the button padding.
     */
    private boolean listening = false;
    private SpeechRecognizer speechRecognizer;
    private MainActivity activity;
    private Animation aniReady;
    private Animation aniStop;

    public VoiceCommand(MainActivity mainActivity) {
        activity = mainActivity;
        // When the recognizer is ready, pump_up plays and its end halves the button padding if
        // still listening. onStopListening restores full padding and plays pump_down only if the
        // padding is still reduced.
        aniReady = AnimationUtils.loadAnimation(activity, R.anim.pump_up);
        aniReady.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The padding change is posted to the button so that it runs after the animation
                // has finished.
                final ImageView btn = activity.getVoiceCommandButton();
                btn.post(new Runnable() {
                    @Override
                    public void run() {
                        int p = activity.getResources().
                                getDimensionPixelSize(R.dimen.dock_icon_padding) / 2;
                        if (listening) btn.setPadding(p, p, p, p);
                    }
                });
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        aniStop  = AnimationUtils.loadAnimation(activity, R.anim.pump_down);
    }

    public void onStart() {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
        speechRecognizer.setRecognitionListener(this);
    }

    /**
     * Cancels any session and resets the button first, then destroys the recognizer; onStart()
     * must run again before the next startListening().
     */
    public void onStop() {
        stopListening();
        speechRecognizer.destroy();
        speechRecognizer = null;
    }

    /**
     * Undoes the listening look. It removes the tint set by onRmsChanged() and, only if the
     * padding was halved, restores full padding with pump_down, so a second call plays no
     * animation.
     */
    private void onStopListening() {
        int p = activity.getResources().getDimensionPixelSize(R.dimen.dock_icon_padding);
        ImageView btn = activity.getVoiceCommandButton();
        btn.clearColorFilter();
        if (btn.getPaddingLeft() < p) {
            btn.setPadding(p, p, p, p);
            btn.startAnimation(aniStop);
        }
        listening = false;
    }

    /**
     * Looks up the command stored under key and runs it if its phrase equals the input, ignoring
     * case. Digits-only targets are gesture-action indices passed to launchAction(); other targets
     * are intent URIs. Any exception, such as a missing member or an unparsable URI, returns false
     * so the caller tries the next candidate.
     */
    private boolean runUserCommandIfMatched(String key, String input) {
        boolean result = false;
        JSONObject o = P.getUserCommand(activity, key);
        try {
            if (o != null && o.getString("cmd").equalsIgnoreCase(input)) {
                String target = o.getString("target");
                if (target != null && TextUtils.isDigitsOnly(target)) {
                    activity.launchAction(Integer.parseInt(target));
                } else {
                    Intent intent = Intent.parseUri(target, 0);
                    U.startActivitySafely(activity, null, intent);
                }
                result = true;
            }
        } catch (Exception e) {}
        return result;

    }

    /**
     * Ignored while a session is active. It asks for one free-form result in the default locale's
     * language tag, the same request the settings dialog makes.
     */
    public void startListening() {
        if (!listening) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                    U.getLanguageTag(Locale.getDefault()));
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            speechRecognizer.startListening(intent);
            listening = true;
        }
    }

    /**
     * Resets the button before touching the recognizer, which is null after onStop().
     */
    public void stopListening() {
        onStopListening();
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.stopListening();
        }
    }

    public static boolean isAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    /**
     * Only the English, Korean and Japanese language codes count as supported.
     */
    public static boolean isSupportedLocale(Locale locale) {
        return locale.getLanguage().equals("en")
                || locale.getLanguage().equals("ko")
                || locale.getLanguage().equals("ja");
    }

    /**
     * Removes spaces, periods, commas and hyphens; for example, "Play Store." becomes "PlayStore".
     */
    public static String clearSymbols(String s) {
        return s.replaceAll("[ ]|[.]|,|-|", "");
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        activity.getVoiceCommandButton().startAnimation(aniReady);
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // Alpha grows with loudness. rmsdB is capped at 10 and multiplied by 25.5, so 4 dB gives
        // alpha 102, 10 dB or more gives 255, and negative values clamp to 0.
        int color = Color.argb(Math.max(0, (int)(25.5f * Math.min(rmsdB, 10))), 255, 16, 0);
        activity.getVoiceCommandButton().setColorFilter(color);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        // Removes the loudness tint once speech ends. The padding stays until onResults() or
        // onError() calls onStopListening().
        activity.getVoiceCommandButton().clearColorFilter();
    }

    @Override
    public void onError(int error) {
        onStopListening();
    }

    private void onSuccessRecognize(String input) {
        Toast.makeText(activity, activity.getString(R.string.success) +
                " " + input, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResults(Bundle results) {
        // The button is reset first, so every return path below leaves it in its idle look.
        onStopListening();
        ArrayList<String> strList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String input = null;
        if (strList != null && strList.size() > 0) {
            input = strList.get(0);
            // 1) user command
            if (runUserCommandIfMatched("userCmd1", input)) {
                onSuccessRecognize(input);
                return;
            }
            if (runUserCommandIfMatched("userCmd2", input)) {
                onSuccessRecognize(input);
                return;
            }
            if (runUserCommandIfMatched("userCmd3", input)) {
                onSuccessRecognize(input);
                return;
            }
            if (runUserCommandIfMatched("userCmd4", input)) {
                onSuccessRecognize(input);
                return;
            }
            if (runUserCommandIfMatched("userCmd5", input)) {
                onSuccessRecognize(input);
                return;
            }
            // 2) square
            String target = clearSymbols(input.trim());
            // Squares are matched on the trimmed input with symbols removed, and case is kept; for
            // example, " Go-to Home." becomes "GotoHome".
            if (!TextUtils.isEmpty(target)) {
                Square s = activity.findSquareBySpokenLabel(target);
                if (s != null) {
                    s.onClicked(activity);
                    onSuccessRecognize(input);
                    return;
                }
            }
            // 3) app
            AppInfo app = Application.findAppBySpokenLabel(target);
            // An app counts as matched only if its launch intent actually starts; the launch is
            // then recorded with increaseRun().
            if (app != null) {
                String pname = U.getPackageName(app.activityInfo);
                String cname = U.getClassName(app.activityInfo);
                if (U.startActivitySafely(activity, null,
                        U.getActionMainIntentOf(pname, cname))) {
                    ((Application)activity.getApplication()).increaseRun(pname, cname);
                    onSuccessRecognize(input);
                    return;
                }
            }
        }
        // Reached when there were no results or nothing matched; the heard text is quoted in the
        // toast when there was any.
        StringBuffer buf = new StringBuffer(activity.getString(R.string.failed));
        if (input != null) {
            buf.append(": \"").append(input).append("\"");
        }
        if (P.listenOnFailed(activity)) {
            buf.append("\n").append(activity.getString(R.string.tryAgain));
            // With listen-on-failed enabled, the toast adds a try-again line and the activity is
            // asked to start listening again after 2000 ms.
            activity.postStartListening(2000);
        }
        Toast.makeText(activity, buf.toString(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

}
