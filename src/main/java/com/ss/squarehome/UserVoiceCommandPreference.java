/*
 * Provides a settings entry that edits one spoken command and the action it triggers, storing both
 * as a JSON string under the preference key. update() reloads cmd, label and target from storage
 * and rebuilds the summary. The dialog edits these fields in place through the phrase box, a
 * speech-recognition activity, the target picker and the reset button, and each of these calls
 * updatePositiveButton(). onDialogClosed() saves or removes the entry and then calls update(), so
 * edits survive only a positive close. The host context must be both an Activity and a
 * PreferencesHost, because picker and speech results come back through the host's listener.
 */
package com.ss.squarehome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.squarehome.PreferencesHost.OnActivityResultListener;
import com.ss.squarehome.phone.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserVoiceCommandPreference extends DialogPreference
        implements View.OnClickListener {

    /**
     * Spoken phrase; null or empty means no phrase is set.
     */
    private String cmd;
    /**
     * Stored display name, set only when a shortcut is picked; when null, getLabel() derives a
     * name from target.
     */
    private String label;
    /**
     * Either a decimal index into the actions_for_gesture array or an intent URI string.
     */
    private String target;

    public UserVoiceCommandPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        update();
    }

    public UserVoiceCommandPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        update();
    }

    /**
     * All three fields are reset before reading, so a missing key or a missing JSON member leaves
     * them null instead of keeping earlier dialog edits. Each member is read in its own try, so
     * one missing member does not stop the others from being read.
     */
    public void update() {
        JSONObject o = P.getUserCommand(getContext(), getKey());

        cmd = null;
        label = null;
        target = null;
        if (o != null ) {
            try {
                cmd = o.getString("cmd");
            } catch (JSONException e) {
            }
            try {
                label = o.getString("label");
            } catch (JSONException e) {
            }
            try {
                target = o.getString("target");
            } catch (JSONException e) {
            }
            // The summary shows the phrase and the resolved target name; for example, cmd "open
            // mail" with target "3" shows the phrase followed by element 3 of actions_for_gesture.
            setSummary(String.format(Locale.getDefault(), "\"%s\" ⇒ %s", cmd, getLabel()));
        } else {
            setSummary(R.string.user_command_summary);
        }
    }

    /**
     * Returns the stored label when there is one. Otherwise a digits-only target indexes
     * actions_for_gesture, so "2" gives element 2. Any other target is parsed as an intent URI and
     * resolved to an activity's label, and the not-installed title is used when it cannot be
     * parsed or resolved. Returns null when label and target are both null.
     */
    private String getLabel() {
        String l = label;
        if (l == null && target != null) {
            if (TextUtils.isDigitsOnly(target)) {
                l = getContext().getResources().getStringArray(R.array.actions_for_gesture)[Integer.parseInt(target)];
            } else {
                PackageManager pm = getContext().getPackageManager();
                ResolveInfo info = null;
                try {
                    info = pm.resolveActivity(Intent.parseUri(target, 0), 0);
                } catch (URISyntaxException e) {}
                if (info != null) {
                    l = info.loadLabel(pm).toString();
                } else {
                    l = getContext().getString(R.string.dlg_title_not_installed);
                }
            }
        }
        return l;
    }

    @Override
    protected View onCreateDialogView() {
        // The layout supplies the phrase field, the target text and the three buttons that
        // onClick() dispatches on.
        View view = View.inflate(getContext(), R.layout.dlg_user_command, null);

        view.findViewById(R.id.btnSpeech).setOnClickListener(this);
        view.findViewById(R.id.btnTarget).setOnClickListener(this);
        view.findViewById(R.id.btnReset).setOnClickListener(this);

        return view;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        EditText editCmd = (EditText) view.findViewById(R.id.editVoiceCmd);
        // The text is set before the watcher is attached, so filling in the stored phrase does not
        // call updatePositiveButton() before the dialog exists.
        editCmd.setText(cmd);
        editCmd.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit writes cmd directly; nothing reaches storage until onDialogClosed().
                cmd = s.toString();
                updatePositiveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        ((TextView) view.findViewById(R.id.textTarget)).setText(getLabel());

        // The positive button belongs to the dialog that holds this view, so the first enable
        // check is posted to run after binding, once that dialog exists.
        view.post(new Runnable() {

            @Override
            public void run() {
                updatePositiveButton();
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Reset clears every field and both displayed texts. With both fields empty the
            // positive button stays enabled, so confirming removes the stored command.
            case R.id.btnReset:
                cmd = null;
                label = null;
                target = null;
                ((TextView) getDialog().findViewById(R.id.editVoiceCmd)).setText(cmd);
                ((TextView) getDialog().findViewById(R.id.textTarget)).setText(label);
                updatePositiveButton();
                break;

            case R.id.btnSpeech:
                // Requests a single free-form result in the default locale's language tag.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                        U.getLanguageTag(Locale.getDefault()));
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                ((PreferencesHost)getContext()).setNextOnActivityResultListener(new OnActivityResultListener() {
                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                        // This listener is registered before the activity starts and matches the
                        // same request code, R.id.btnSpeech. It returns true for every result, so
                        // the host treats the result as consumed, and only the first recognized
                        // string replaces the phrase.
                        if (requestCode == R.id.btnSpeech && resultCode == Activity.RESULT_OK) {
                            ArrayList<String> strList = data.getStringArrayListExtra(
                                    RecognizerIntent.EXTRA_RESULTS);
                            if (strList != null && strList.size() > 0) {
                                cmd = strList.get(0);
                                ((TextView) getDialog().findViewById(R.id.editVoiceCmd)).setText(cmd);
                                updatePositiveButton();
                            }
                        }
                        return true;
                    }
                });
                // If no activity can handle the recognition intent, a not-supported toast is shown
                // instead.
                try {
                    ((Activity)getContext()).startActivityForResult(intent, R.id.btnSpeech);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), R.string.not_supported, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.btnTarget:
                onTargetButtonClicked();
                break;
        }
    }

    /**
     * Shows the actions_for_gesture entries and maps the tapped position to a target. Position 0
     * clears the target, the last two positions open the application and shortcut pickers, and any
     * other position stores its own index. For a 10-entry list, position 8 picks an app, 9 picks a
     * shortcut and 3 stores "3".
     */
    private void onTargetButtonClicked() {
        final String[] list = getContext().getResources().getStringArray(R.array.actions_for_gesture);
        ListView listView = new ListView(getContext(), null);
        listView.setVerticalFadingEdgeEnabled(true);
        // Resource id 0 is passed because getView() inflates the platform simple_list_item_1 row
        // itself and reuses convertView when one is given.
        listView.setAdapter(new ArrayAdapter<String>(getContext(), 0, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(getContext(), android.R.layout.simple_list_item_1, null);
                }
                TextView text = (TextView) convertView.findViewById(android.R.id.text1);
                text.setText(getItem(position));
                return convertView;
            }
        });

        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(R.string.target);
        b.setView(listView);
        b.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dlg = b.create();
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both picker branches share this listener. The request code, a string resource
                // id, tells which picker answered, and any other code is reported as not handled.
                OnActivityResultListener l = new OnActivityResultListener() {

                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                        boolean handled = true;
                        switch(requestCode) {
                        case R.string.select_application:
                            if (resultCode == Activity.RESULT_OK && data != null) {
                                // An app choice stores no label, so getLabel() resolves the
                                // activity's label from the intent URI.
                                label = null;
                                target = ((Intent)data.getExtras().get(
                                        "com.ss.squarehome.intent")).toUri(0);
                                ((TextView) getDialog().findViewById(R.id.textTarget)).setText(getLabel());
                                updatePositiveButton();
                            }
                            break;

                        case R.string.select_shortcut:
                            if (resultCode == Activity.RESULT_OK && data != null) {
                                // A shortcut keeps its own name, because otherwise getLabel()
                                // would resolve only the label of the target activity.
                                label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                                target = ((Intent)data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT)).toUri(0);
                                ((TextView) getDialog().findViewById(R.id.textTarget)).setText(getLabel());
                                updatePositiveButton();
                            }
                            break;

                        default:
                            handled = false;
                            break;
                        }
                        return handled;
                    }

                };
                // The last two entries are taken as the picker choices. The listener is registered
                // before the activity starts so that the result reaches it.
                if (position == list.length - 2) {
                    ((PreferencesHost)getContext()).setNextOnActivityResultListener(l);
                    Intent intent = new Intent(getContext(), ApplicationSelectionActivity.class);
                    ((Activity)getContext()).startActivityForResult(intent, R.string.select_application);
                } else if (position == list.length - 1) {
                    ((PreferencesHost)getContext()).setNextOnActivityResultListener(l);
                    Intent intent = new Intent(getContext(), ShortcutSelectionActivity.class);
                    ((Activity)getContext()).startActivityForResult(intent, R.string.select_shortcut);
                } else if (position > 0) {
                    // An action choice is stored as its decimal index, the form that getLabel()
                    // and VoiceCommand.runUserCommandIfMatched() parse back with Integer.parseInt.
                    target = Integer.toString(position);
                    label = null;
                    ((TextView) getDialog().findViewById(R.id.textTarget)).setText(list[position]);
                    updatePositiveButton();
                } else {
                    target = null;
                    label = null;
                    ((TextView) getDialog().findViewById(R.id.textTarget)).setText(null);
                    updatePositiveButton();
                }
                // The picker closes right after any tap; app and shortcut choices complete later
                // through the listener.
                dlg.dismiss();
            }

        });

        dlg.show();
    }

    /**
     * Confirming is enabled only when phrase and target are both set or both empty, so a
     * half-filled command cannot be saved. For example, cmd "home" with no target disables the
     * button.
     */
    private void updatePositiveButton() {
        ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                (TextUtils.isEmpty(target) && TextUtils.isEmpty(cmd))
                || (!TextUtils.isEmpty(target) && !TextUtils.isEmpty(cmd)));

    }
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Fields are persisted only on a positive close. update() runs in either case and reloads
        // from storage, so a cancelled dialog discards its edits.
        if (positiveResult) {
            if (!TextUtils.isEmpty(target) && !TextUtils.isEmpty(cmd)) {
                JSONObject o = new JSONObject();
                try {
                    o.put("cmd", cmd);
                    // label is omitted when null, so a later update() leaves it null and
                    // getLabel() derives the name from target.
                    if (label != null) o.put("label", label);
                    o.put("target", target);
                    persistString(o.toString());
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_LONG).show();
                }
            } else {
                // Both fields empty means the command was cleared, so the key is removed instead
                // of being saved as an empty object. update() then shows the default summary.
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                e.remove(getKey());
                e.commit();
            }
        }
        update();
    }
}
