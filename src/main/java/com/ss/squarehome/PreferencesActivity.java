/*
 * Hosts the launcher's settings screens: one activity class shows either the root screen or one of
 * its sub-screens, chosen by the "tab" extra, and each root entry relaunches this same activity
 * with a sub-screen's XML id. Sub-screens set up their controls, listen for key-status broadcasts
 * and preference changes, and restart by finishing and relaunching from onDestroy. Turning on the
 * fixed widget allocates a widget id, runs a pick step and an optional configure step through
 * onActivityResult, then stores the id and an initial height. String resource ids double as
 * request codes and dialog ids.
 */
package com.ss.squarehome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;

import com.ss.iconpack.IconPackPreference;
import com.ss.launcher.utils.HotwordServiceClient;
import com.ss.squarehome.phone.R;
import com.ss.utils.IntPreference;
import com.ss.widgetpicker.PickWidgetActivity;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, PreferencesHost {
	private AppWidgetManager widgetManager;
	private AppWidgetHost widgetHost;
	/**
	 * Any key-status broadcast rebuilds the screen through restart(); the receiver is registered
	 * only for sub-screens in onCreate.
	 */
	private BroadcastReceiver keyStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restart();
        }
    };
	/**
	 * Widget id allocated when the fixed widget is switched on; both the pick result and the
	 * configure result read it from here rather than from the returned intent, so it must hold
	 * across both steps.
	 */
	private int allocWidgetId;
	/**
	 * restart is set just before finish() so that onDestroy relaunches the activity;
	 * restartOnResume records a restart requested while paused, which the next onResume carries
	 * out; resumed tracks onResume/onPause so restart() knows which path to take.
	 */
	private boolean restart = false;
	private boolean restartOnResume = false;
	private boolean resumed = false;
	/**
	 * True only while a restore runs, so the fixedWidget change it causes does not open the widget
	 * picker.
	 */
	private boolean restoring = false;
	/**
	 * Hook set by a preference that started an activity; see onActivityResult for when it is kept
	 * or cleared.
	 */
	private PreferencesHost.OnActivityResultListener listener;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate inflates anything.
		if (T.useLightTheme()) setTheme(R.style.AppBaseTheme_Light);
		
		super.onCreate(savedInstanceState);
		
		// Reuses the main activity's widget manager and host when they exist, so ids allocated
		// here belong to the same host; otherwise a fresh host with id 0 is made.
		widgetManager = (MainActivity.widgetManager != null) ? MainActivity.widgetManager : AppWidgetManager.getInstance(getApplicationContext());
		widgetHost = (MainActivity.widgetHost != null) ? MainActivity.widgetHost : new AppWidgetHost(getApplicationContext(), 0);
		
		// A missing or negative extra falls back to the root screen.
		int tab = getIntent().getIntExtra("tab", -1);
		if (tab < 0) tab = R.xml.preferences;
		addPreferencesFromResource(tab);

		// Root screen: each entry opens a new instance of this activity carrying its sub-screen's
		// XML id, so one class serves all screens.
		if (tab == R.xml.preferences) {
			final Intent generalIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
			generalIntent.putExtra("tab", R.xml.prefs_general);
			findPreference("general").setIntent(generalIntent);

			final Intent themeIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
			themeIntent.putExtra("tab", R.xml.prefs_theme);
			findPreference("theme").setIntent(themeIntent);

			final Intent gesturesIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
			gesturesIntent.putExtra("tab", R.xml.prefs_gestures);
			findPreference("gestures").setIntent(gesturesIntent);

			final Intent voiceIntent = new Intent(getApplicationContext(), PreferencesActivity.class);
			voiceIntent.putExtra("tab", R.xml.prefs_voice);
			findPreference("voice").setIntent(voiceIntent);
		} else {
			// Sub-screens only: the getKey entry is dropped once a key is held; otherwise clicking
			// it calls U.buyKey and updateLocked runs over the entries.
			if (((Application)getApplication()).hasKey())
				getPreferenceScreen().removePreference(findPreference("getKey"));
			else {
				findPreference("getKey").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						U.buyKey(PreferencesActivity.this);
						return true;
					}
				});
				updateLocked();
			}

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if (tab == R.xml.prefs_general) {
				// Below API 19, when the transparent-status-bar flag resolves to 0, the
				// translucent option is shown disabled with a summary explaining why.
				if (U.getAPILevel() < 19 && U.resolveTransparentStatusBarFlag() == 0) {
					Preference pref = findPreference("translucentDecor");
					pref.setSummary(R.string.translucent_decor_disabled);
					pref.setEnabled(false);
				}

				// Each IntPreference gets its setValues bounds and, as its default, the value
				// already stored, so the control opens at the current setting.
				IntPreference pref = (IntPreference) findPreference("fixedWidgetHeight");
				pref.setValues(0, 100, 10);
				pref.setDefaultValue(prefs.getInt("fixedWidgetHeight", 10));
				// The current margins go to PaddingEditActivity; the edited values come back in
				// onActivityResult under request code pref_fixed_widget_margins.
				findPreference("fixedWidgetMargins").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(PreferencesActivity.this, PaddingEditActivity.class);
						intent.putExtra("paddingLeft", P.getFixedWidgetMarginLeft(getApplicationContext()));
						intent.putExtra("paddingTop", P.getFixedWidgetMarginTop(getApplicationContext()));
						intent.putExtra("paddingRight", P.getFixedWidgetMarginRight(getApplicationContext()));
						intent.putExtra("paddingBottom", P.getFixedWidgetMarginBottom(getApplicationContext()));
						startActivityForResult(intent, R.string.pref_fixed_widget_margins);
						return true;
					}
				});


				IntPreference colNum = (IntPreference) findPreference("columnSize");
				colNum.setValues(2, 8, 6);
				colNum.setDefaultValue(prefs.getInt("columnSize", P.getDefaultColumnSize(getApplicationContext())));
				IntPreference spacing = (IntPreference) findPreference("tileSpacing");
				spacing.setValues(0, 200, 10);
				spacing.setDefaultValue(prefs.getInt("tileSpacing", 0));
				IntPreference height = (IntPreference) findPreference("dividerHeight");
				height.setValues(50, 200, 3);
				height.setDefaultValue(prefs.getInt("dividerHeight", 100));
				// Both dialogs are built in onCreateDialog, keyed by the same string id passed to
				// showDialog.
				findPreference("backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showDialog(R.string.pref_backup);
						return true;
					}
				});
				findPreference("restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showDialog(R.string.pref_restore);
						return true;
					}
				});
				findPreference("credits").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AlertDialog dlg = new AlertDialog.Builder(PreferencesActivity.this)
								.setTitle(R.string.credits)
								.setView(View.inflate(PreferencesActivity.this, R.layout.dlg_credits, null))
								.setPositiveButton(android.R.string.ok, null)
								.create();
						if (T.useLightTheme())
							dlg.setInverseBackgroundForced(true);
						dlg.show();
						return true;
					}
				});
			}
			else if (tab == R.xml.prefs_theme) {
				IntPreference size = (IntPreference) findPreference("iconSize");
				size.setValues(50, 150, 2);
				size.setDefaultValue(prefs.getInt("iconSize", 100));
				size = (IntPreference) findPreference("iconSizeInAppDrawer");
				size.setValues(50, 150, 2);
				size.setDefaultValue(prefs.getInt("iconSizeInAppDrawer", 100));

				IconPackPreference pref = (IconPackPreference) findPreference("iconPack");
                pref.setInverseBackgroundForced(T.useLightTheme());
				
				IntPreference textSize = (IntPreference) findPreference("textSize");
				textSize.setValues(100, 200, 5);
				textSize.setDefaultValue(prefs.getInt("textSize", 100));
			}
			else if (tab == R.xml.prefs_voice) {
				// When the hotword service is missing, the okGoogle switch is disabled with a "not
				// supported" summary; the settings link is wired only when the service exists.
				if (!HotwordServiceClient.isAvailable(this)) {
					findPreference("okGoogle").setEnabled(false);
					findPreference("okGoogle").setSummary(R.string.not_supported);
				} else {
					findPreference("googleSettings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							startActivity(HotwordServiceClient.getGoogleSearchSettingsIntent());
							return true;
						}
					});
				}

				if (!VoiceCommand.isAvailable(this)) {
					findPreference("voiceCmdOn").setEnabled(false);
					findPreference("voiceCmdOn").setSummary(R.string.not_supported);
				}
			}

			// Registered only in this branch; the catch in onDestroy covers the root screen, where
			// unregisterReceiver throws because nothing was registered.
			registerReceiver(keyStatusChangeReceiver, new IntentFilter("com.ss.squarehome.key.STATUS_CHANGED"));

			// The listener is onSharedPreferenceChanged below; the root screen never registers it.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(keyStatusChangeReceiver);
		} catch (Exception e) {}
		
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		
		super.onDestroy();

		// The relaunch happens after teardown, and the new intent carries no "tab" extra, so the
		// new instance opens the root screen.
		if (restart) {
			restart = false;
			Intent intent = new Intent(getApplicationContext(), getClass());
			startActivity(intent);
		}
		
		widgetManager = null;
		widgetHost = null;
	}
	
	/**
	 * Walks the screen one level deep: entries inside a PreferenceCategory are visited, top-level
	 * entries directly, and deeper nesting is not reached; each entry goes to P.updateLocked.
	 */
	public void updateLocked() {
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			Preference pref = getPreferenceScreen().getPreference(i);
			if (pref instanceof PreferenceCategory) {
				PreferenceCategory category = (PreferenceCategory) pref;
				for (int j = 0; j < category.getPreferenceCount(); j++) {
					P.updateLocked(category.getPreference(j));	
				}
			} else {
				P.updateLocked(pref);
			}
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // A restart requested while paused runs here; the flag is not cleared, but finish() ends
        // this instance and onDestroy relaunches it.
        if (restartOnResume) {
	        restart = true;
	        finish();
        }
    }
	
	@Override
    protected void onPause() {
        // Cleared before super so that a restart() arriving during pause takes the deferred path.
        resumed = false;
        super.onPause();
    }
	
	/**
	 * When visible, finish now and relaunch from onDestroy; otherwise defer the restart to the
	 * next onResume.
	 */
	public void restart() {
		if (resumed) {
			restart = true;
			finish();
		} else {
			restartOnResume();
		}
	}
	
	public void restartOnResume() {
		restartOnResume = true;
	}

	@Override
	public void setNextOnActivityResultListener(PreferencesHost.OnActivityResultListener l) {
		listener = l;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A listener that handles the result keeps its slot and ends processing; one that
		// declines, or an absent one, is cleared and the request code is matched below.
		if (listener != null && listener.onActivityResult(requestCode, resultCode, data)) return;
		listener = null;

		switch (requestCode) {
		// Pick step finished. Example: OK with a provider that has a configure activity starts
		// configuration and keeps allocWidgetId for it; OK without one stores the id at once; a
		// cancel or an id with no provider info falls through to the cleanup below.
		case R.string.bind_widget_id:
            {
                int id = allocWidgetId;
                if (resultCode == RESULT_OK) {
                    AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(id);
                    if (info != null) {
                        if (info.configure != null) {
                            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                            intent.setComponent(info.configure);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                            startActivityForResult(intent, R.string.configure_widget);
                            break;
                        }
                        // Releases the previously stored id before replacing it, then saves the
                        // new id and a height from getInitialHeight; pref.update refreshes the
                        // height shown on screen.
                        deleteOldWidgetId();
                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        e.putInt("fixedWidgetId", id);
                        e.putInt("fixedWidgetHeight", getInitialHeight(info, id));
                        e.commit();
                        IntPreference pref = (IntPreference) findPreference("fixedWidgetHeight");
                        pref.update();
                        break;
                    }
                }
                // Failure path: the allocated id is freed and the fixedWidget checkbox is
                // unchecked.
                widgetHost.deleteAppWidgetId(id);
                ((CheckBoxPreference) findPreference("fixedWidget")).setChecked(false);
            }
			break;
        // Configure step: same store-or-clean-up rule as the pick step, without a further
        // configure stage.
        case R.string.configure_widget:
            {
                int id = allocWidgetId;
                if (resultCode == RESULT_OK) {
                    AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(id);
                    if (info != null) {
                        deleteOldWidgetId();
                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
                        e.putInt("fixedWidgetId", id);
                        e.putInt("fixedWidgetHeight", getInitialHeight(info, id));
                        e.commit();
                        IntPreference pref = (IntPreference) findPreference("fixedWidgetHeight");
                        pref.update();
                        break;
                    }
                }
                widgetHost.deleteAppWidgetId(id);
                ((CheckBoxPreference) findPreference("fixedWidget")).setChecked(false);
            }
            break;
        // Missing extras are stored as 0; a canceled edit leaves the stored margins unchanged.
        case R.string.pref_fixed_widget_margins:
            if (resultCode == RESULT_OK) {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
                e.putInt("fixedWidgetMarginLeft", data.getIntExtra("paddingLeft", 0));
                e.putInt("fixedWidgetMarginTop", data.getIntExtra("paddingTop", 0));
                e.putInt("fixedWidgetMarginRight", data.getIntExtra("paddingRight", 0));
                e.putInt("fixedWidgetMarginBottom", data.getIntExtra("paddingBottom", 0));
                e.commit();
            }
            break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
    }
	
	// Widget min height as a percentage of the screen width, capped at 100
	private int getInitialHeight(AppWidgetProviderInfo info, int id) {
		// minHeight is in px. For example, a minHeight of 220px on a 1080px-wide screen gives
		// 220*100/1080 = 20 by integer division.
		return Math.min(100, info.minHeight*100/getResources().getDisplayMetrics().widthPixels);
	}
	
	/**
	 * A negative id means none is stored, so nothing is deleted.
	 */
	private void deleteOldWidgetId() {
		int oldId = P.getFixedWidgetId(this);
		if (oldId >= 0) widgetHost.deleteAppWidgetId(oldId);
	}
	
	/**
	 * Managed-dialog callback: each dialog is created once per id and reused by later showDialog
	 * calls.
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case R.string.pref_backup:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(id);
				builder.setMessage(R.string.pref_backup_summary);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Backup runs only on OK; cancel just closes the dialog.
						Application.onBackup(getApplicationContext());
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				dialog = builder.create();
			}
			break;
		case R.string.pref_restore:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(id);
				builder.setMessage(R.string.pref_restore_summary);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// restoring spans the restore call so that preference writes it makes are
						// ignored by the fixedWidget branch; a true result finishes this screen.
						restoring = true;
						if (Application.onRestore(getApplicationContext())) finish();
						restoring = false;
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				dialog = builder.create();
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Switching on allocates an id and starts the picker: the system pick action below API 16,
		// PickWidgetActivity otherwise, both answering under bind_widget_id. Switching off frees
		// the stored id and removes fixedWidgetId.
		if (key.equals("fixedWidget")) {
			if (prefs.getBoolean(key, false)) {
				if (!restoring) {
					if (U.getAPILevel() < 16) {
						Intent config = new Intent();
						config.setAction(AppWidgetManager.ACTION_APPWIDGET_PICK);
						allocWidgetId = widgetHost.allocateAppWidgetId();
						config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
						startActivityForResult(config, R.string.bind_widget_id);
					} else {
						Intent intent = new Intent(this, PickWidgetActivity.class);
						allocWidgetId = widgetHost.allocateAppWidgetId();
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
						startActivityForResult(intent, R.string.bind_widget_id);
					}
				}
			} else {
				widgetHost.deleteAppWidgetId(P.getFixedWidgetId(this));
				SharedPreferences.Editor e = prefs.edit();
				e.remove("fixedWidgetId");
				e.commit();
			}
		}
		else if (key.equals("okGoogle")) {
			// okGoogle and voiceCmdOn exclude each other: turning one on clears the other both in
			// storage and in its checkbox.
			if (P.useOkGoogle(this)) {
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("voiceCmdOn", false);
                e.commit();
                ((CheckBoxPreference) findPreference("voiceCmdOn")).setChecked(false);
            }
		}
		else if (key.equals("voiceCmdOn")) {
			if (P.useVoiceCommand(this)) {
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("okGoogle", false);
                e.commit();
                ((CheckBoxPreference) findPreference("okGoogle")).setChecked(false);
            }
		}
	}
}
