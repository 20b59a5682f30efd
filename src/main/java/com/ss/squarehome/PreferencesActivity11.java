/*
 * Hosts the settings screen as four preference fragments switched by action-bar tabs, and carries
 * out the side effects some settings need. Turning the "fixedWidget" checkbox on allocates a
 * widget id and starts a picker; onActivityResult then stores that id with an initial height,
 * after an optional configure step, or frees the id and unchecks the box. A listener set through
 * setNextOnActivityResultListener sees each result before the built-in cases. A key-status
 * broadcast or restart() finishes the activity and relaunches it from onDestroy, or waits until
 * onResume when the activity is paused.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.ss.launcher.utils.HotwordServiceClient;
import com.ss.squarehome.phone.R;
import com.ss.utils.IntPreference;
import com.ss.widgetpicker.PickWidgetActivity;

import java.util.Locale;

@SuppressLint("NewApi")
public class PreferencesActivity11 extends Activity implements OnSharedPreferenceChangeListener, PreferencesHost {
	/**
	 * Each fragment is created once in onCreate and kept for the activity's lifetime. The tab
	 * listeners and onActivityResult reach the fragments through these fields, so the fields must
	 * be set before any tab is added.
	 */
	private PreferenceFragment fragGeneral;
	private PreferenceFragment fragTheme;
	private PreferenceFragment fragGestures;
	private PreferenceFragment fragVoice;
	/**
	 * Locale captured at creation; onConfigurationChanged compares against it to close the screen
	 * when the language changes.
	 */
	private Locale currentLocale;
	
	/**
	 * Taken from MainActivity's static fields when those are set, otherwise created here; both are
	 * cleared in onDestroy.
	 */
	private AppWidgetManager widgetManager;
	private AppWidgetHost widgetHost;
	/**
	 * Set in onSharedPreferenceChanged and read back in onActivityResult, so it only holds the
	 * most recent allocation.
	 */
	private int allocWidgetId;
	
	/**
	 * Consulted before the built-in cases for every result. It stays set while it consumes results
	 * and is cleared after the first result it declines.
	 */
	private OnActivityResultListener listener;
	
	/**
	 * Any change in key status forces a full restart, so each fragment's checkKey runs again
	 * against the new state.
	 */
	private BroadcastReceiver keyStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			restart();
		}		
	};
	
	/**
	 * Relaunch this activity from onDestroy after it finishes.
	 */
	private boolean restart = false;
	/**
	 * Restart requested while paused, carried out at the next onResume.
	 */
	private boolean restartOnResume = false;
	/**
	 * True only between onResume and onPause; restart() uses it to choose between finishing now
	 * and deferring.
	 */
	private boolean resumed = false;
	
	/**
	 * True only while Application.onRestore runs from the restore dialog, so the preference
	 * changes it causes neither start a widget pick nor delete the fixed widget.
	 */
	private boolean restoring = false;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be applied before super.onCreate so the window and inflated views use
		// it.
		if(T.useLightTheme())
			setTheme(R.style.AppBaseTheme_Light);
		
		super.onCreate(savedInstanceState);
		
		currentLocale = Locale.getDefault();
		
		widgetManager = MainActivity.widgetManager != null ? MainActivity.widgetManager :
				AppWidgetManager.getInstance(getApplicationContext());
		widgetHost = MainActivity.widgetHost != null ? MainActivity.widgetHost :
				new AppWidgetHost(getApplicationContext(), 0);
		
		setContentView(R.layout.preferences);

		// All four fragments are added hidden. Each tab listener shows its own fragment and hides
		// it again on unselect. The first one replaces any fragments restored with a saved state.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		fragGeneral = new GeneralFragment();
		ft.replace(R.id.frame, fragGeneral);
		ft.hide(fragGeneral);
		
		fragTheme = new ThemeFragment();
		ft.add(R.id.frame, fragTheme);
		ft.hide(fragTheme);
		
		fragGestures = new GesturesFragment();
		ft.add(R.id.frame, fragGestures);
		ft.hide(fragGestures);
		
		fragVoice = new VoiceFragment();
		ft.add(R.id.frame, fragVoice);
		ft.hide(fragVoice);
		
		ft.commit();
		
		// Adding the first tab selects it, which already calls its listener, so every fragment
		// field must be assigned before this point.
		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    bar.addTab(bar.newTab().setText(R.string.pref_category_general)
				.setTabListener(new TabListener() {
					@Override public void onTabUnselected(Tab tab, FragmentTransaction ft) {
						ft.hide(fragGeneral);					
					}
					
					@Override public void onTabSelected(Tab tab, FragmentTransaction ft) {
						ft.show(fragGeneral);
					}
					
					@Override public void onTabReselected(Tab tab, FragmentTransaction ft) {}
				})
	    );
		
	    bar.addTab(bar.newTab().setText(R.string.pref_category_theme)
	    		.setTabListener(new TabListener() {
	    			@Override public void onTabUnselected(Tab tab, android.app.FragmentTransaction ft) {
	    				ft.hide(fragTheme);					
	    			}
	    			
	    			@Override public void onTabSelected(Tab tab, android.app.FragmentTransaction ft) {
	    				ft.show(fragTheme);
	    			}
	    			
	    			@Override public void onTabReselected(Tab tab, android.app.FragmentTransaction ft) {}
	    		})
		);
	    
	    bar.addTab(bar.newTab().setText(R.string.pref_category_gestures)
	    		.setTabListener(new TabListener() {
	    			@Override public void onTabUnselected(Tab tab, android.app.FragmentTransaction ft) {
	    				ft.hide(fragGestures);					
	    			}
	    			
	    			@Override public void onTabSelected(Tab tab, android.app.FragmentTransaction ft) {
	    				ft.show(fragGestures);
	    			}
	    			
	    			@Override public void onTabReselected(Tab tab, android.app.FragmentTransaction ft) {}
	    		})
	    		);
	    
	    bar.addTab(bar.newTab().setText(R.string.pref_category_voice)
	    		.setTabListener(new TabListener() {
	    			@Override public void onTabUnselected(Tab tab, android.app.FragmentTransaction ft) {
	    				ft.hide(fragVoice);					
	    			}
	    			
	    			@Override public void onTabSelected(Tab tab, android.app.FragmentTransaction ft) {
	    				ft.show(fragVoice);
	    			}
	    			
	    			@Override public void onTabReselected(Tab tab, android.app.FragmentTransaction ft) {}
	    		})
	    		);
	    
	    // A saved tab index wins over the intent extra. For example, an extra equal to
	    // R.xml.prefs_theme selects index 1, while a missing extra gives 0 and the general tab.
	    if(savedInstanceState != null) {
	    	bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
	    }
	    else {
			// the "tab" extra holds a preference xml resource id; map it to its tab index
			int i = getIntent().getIntExtra("tab", 0);
			bar.setSelectedNavigationItem(
					i < 0 ? 0 : 
						i == R.xml.prefs_gestures ? 2 :
							i == R.xml.prefs_theme ? 1 : 0);
	    }
			
		// The receiver and the preference listener are both removed again in onDestroy.
		registerReceiver(keyStatusChangeReceiver, new IntentFilter("com.ss.squarehome.key.STATUS_CHANGED"));
		
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
			.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the call is guarded to let the rest of the teardown run.
		try {
			unregisterReceiver(keyStatusChangeReceiver);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
			.unregisterOnSharedPreferenceChangeListener(this);
		
		super.onDestroy();
		
		// The relaunch uses a fresh intent with no "tab" extra, so the new instance opens on the
		// general tab.
		if(restart) {
			restart = false;
			Intent intent = new Intent(getApplicationContext(), getClass());
			startActivity(intent);
		}
		
		widgetManager = null;
		widgetHost = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		resumed = true;
		
		// The flag is not reset because this instance finishes right away, and the new instance
		// starts with it false.
		if(restartOnResume) {
			restart = true;
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		resumed = false;
		
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// A locale change only closes the screen; no restart is scheduled.
		if((! newConfig.locale.equals(currentLocale))) {
			finish();
		}
	}
	
	/**
	 * When the activity is in the foreground it finishes now and onDestroy relaunches it;
	 * otherwise the request waits for the next onResume.
	 */
	public void restart() {
		if(resumed) {
			restart = true;
			finish();
		}
		else
			restartOnResume();
	}
	
	public void restartOnResume() {
		restartOnResume = true;
	}
	
	/**
	 * Must run after addPreferencesFromResource, because it looks up "getKey" and walks the loaded
	 * screen. With a key, "getKey" is removed from the top level of the screen. Without one, its
	 * click calls U.buyKey and updateLocked visits the fragment.
	 */
	private void checkKey(final PreferenceFragment frag) {
		if(((Application)getApplication()).hasKey()) {
			frag.getPreferenceScreen().removePreference(frag.findPreference("getKey"));
		}
		else {
			frag.findPreference("getKey").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					U.buyKey(PreferencesActivity11.this);
					return true;
				}
			});
			
			updateLocked(frag);
		}
	}
	
	/**
	 * Visits two levels only: top-level preferences and the direct children of top-level
	 * categories, never the categories themselves. A screen with one category of three items plus
	 * one loose item makes four P.updateLocked calls.
	 */
	public void updateLocked(PreferenceFragment frag) {
		int c = frag.getPreferenceScreen().getPreferenceCount();
		for(int i = 0; i < c; i++) {
			Preference pref = frag.getPreferenceScreen().getPreference(i);
			if(pref instanceof PreferenceCategory) {
				PreferenceCategory prefs = (PreferenceCategory)pref;
				for(int j = 0; j < prefs.getPreferenceCount(); j++) {
					P.updateLocked(prefs.getPreference(j));
				}
			}
			else
				P.updateLocked(pref);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// onCreate reads this index back when the activity is recreated.
		outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
	}
	
	@Override
	public void setNextOnActivityResultListener(OnActivityResultListener l) {
		listener = l;
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The external listener can claim any request code, including the built-in ones below.
		if(listener != null && listener.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		
		listener = null;
		
		// The request codes are string resource ids, which serve here as distinct integers.
		switch(requestCode) {
		// On success, a provider with a configure activity goes on to the configure_widget case.
		// Otherwise the id is stored at once, and the previous fixed widget's id is released
		// first.
		case R.string.bind_widget_id:
			{
				int id = allocWidgetId;
				if(resultCode == RESULT_OK) {
					AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(id);
					if(info != null) {
						if(info.configure != null) {
							Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
							intent.setComponent(info.configure);
							intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
							startActivityForResult(intent, R.string.configure_widget);	
						}
						else {
							deleteOldWidgetId();
							
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
							editor.putInt("fixedWidgetId", id);
							editor.putInt("fixedWidgetHeight", getInitialHeight(info, id));
							editor.commit();
							
							((IntPreference)fragGeneral.findPreference("fixedWidgetHeight")).update();
						}
						
						// Breaking here skips the cleanup. A cancelled bind, or an id with no
						// provider info, falls through, and the cleanup frees the allocated id and
						// unchecks the box.
						break;
					}
				}
			
				widgetHost.deleteAppWidgetId(id);
				((CheckBoxPreference)fragGeneral.findPreference("fixedWidget")).setChecked(false);
			}
			break;
			
		// Reached only after a bind whose provider declared a configure activity; the same storing
		// and the same failure cleanup apply.
		case R.string.configure_widget:
			{
				int id = allocWidgetId;
				if(resultCode == RESULT_OK) {	
					AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(id);
					if(info != null) {	
						deleteOldWidgetId();
							
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
						editor.putInt("fixedWidgetId", id);
						editor.putInt("fixedWidgetHeight", getInitialHeight(info, id));
						editor.commit();
							
						((IntPreference)fragGeneral.findPreference("fixedWidgetHeight")).update();
							
						break;
					}
				}
			
				widgetHost.deleteAppWidgetId(id);
				((CheckBoxPreference)fragGeneral.findPreference("fixedWidget")).setChecked(false);
			}
			break;
			
		// Margins come back from PaddingEditActivity under the padding extras, each defaulting to
		// 0, and nothing is written unless the result is RESULT_OK.
		case R.string.pref_fixed_widget_margins:
			if(resultCode == RESULT_OK) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putInt("fixedWidgetMarginLeft", data.getIntExtra("paddingLeft", 0));
				editor.putInt("fixedWidgetMarginTop", data.getIntExtra("paddingTop", 0));
				editor.putInt("fixedWidgetMarginRight", data.getIntExtra("paddingRight", 0));
				editor.putInt("fixedWidgetMarginBottom", data.getIntExtra("paddingBottom", 0));
				editor.commit();
			}
			break;
			
		default:
			super.onActivityResult(requestCode, resultCode, data);			
		}
	}
	
	/**
	 * Converts the provider's minHeight, already in px, to a percentage of the display width,
	 * capped at 100. For example, 220px on a 1080px-wide display is 220*100/1080 = 20, using
	 * integer division.
	 */
	private int getInitialHeight(AppWidgetProviderInfo info, int id) {
		int h = info.minHeight;
		
		final int max = 100;
		// Multiplying before dividing keeps precision: 220*100/1080 is 20, while 220/1080*100
		// would be 0 in integer arithmetic.
		h = Math.min(max, h * max / getResources().getDisplayMetrics().widthPixels);

		return h;
	}
	
	/**
	 * A negative stored id means no fixed widget exists, so nothing is released.
	 */
	private void deleteOldWidgetId() {
		int id = P.getFixedWidgetId(this);
		if(id >= 0)
			widgetHost.deleteAppWidgetId(id);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case R.string.pref_backup:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(id);
				builder.setMessage(R.string.pref_backup_summary);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Application.onBackup(getApplicationContext());
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				
				return builder.create();
			}
			
		case R.string.pref_restore:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(id);
				builder.setMessage(R.string.pref_restore_summary);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag brackets the restore call so that onSharedPreferenceChanged
						// ignores "fixedWidget" changes during it. A successful restore also
						// finishes the activity.
						restoring = true;
						
						if(Application.onRestore(getApplicationContext()))
							finish();
						
						restoring = false;
					}
				});
				builder.setNegativeButton(android.R.string.cancel, null);
				
				return builder.create();
			}
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the "fixedWidget" key is handled here; the voice toggles are handled in
		// VoiceFragment's own listener.
		if(key.equals("fixedWidget") && ! restoring) {
			if(prefs.getBoolean(key, false)) {
				// Both paths pass the freshly allocated id and report under bind_widget_id, so
				// onActivityResult handles them the same way.
				if(U.getAPILevel() < 16) {
					Intent config = new Intent();
					config.setAction(AppWidgetManager.ACTION_APPWIDGET_PICK);
					allocWidgetId = widgetHost.allocateAppWidgetId();
					config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
					startActivityForResult(config, R.string.bind_widget_id);
				}
				else {
					Intent intent = new Intent(this, PickWidgetActivity.class);
					allocWidgetId = widgetHost.allocateAppWidgetId();
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
					startActivityForResult(intent, R.string.bind_widget_id);
				}
			}
			else {
				// Turning the box off frees the stored widget id and drops it from the
				// preferences.
				widgetHost.deleteAppWidgetId(P.getFixedWidgetId(this));
				
				SharedPreferences.Editor e = prefs.edit();
				e.remove("fixedWidgetId");
				e.commit();
			}
		}
	}

	/**
	 * Loads the general preferences, runs checkKey, and wires the widget, layout, backup, restore
	 * and credits entries.
	 */
	public static class GeneralFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.prefs_general);
			
			((PreferencesActivity11)getActivity()).checkKey(this);
			
			// On API levels below 19, when U.resolveTransparentStatusBarFlag() returns 0, the
			// translucentDecor option is disabled and its summary explains why.
			if(U.getAPILevel() < 19 ) {
				if(U.resolveTransparentStatusBarFlag() == 0) {
					Preference pref = findPreference("translucentDecor");
					pref.setSummary(R.string.translucent_decor_disabled);
					pref.setEnabled(false);
				}
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			IntPreference fixedWidgetHeight = (IntPreference)findPreference("fixedWidgetHeight");
			fixedWidgetHeight.setValues(0, 100, 10);
			// The default comes from the current stored value, or 10 when nothing is stored.
			fixedWidgetHeight.setDefaultValue(prefs.getInt("fixedWidgetHeight", 10));
			
			findPreference("fixedWidgetMargins").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), PaddingEditActivity.class);
					intent.putExtra("paddingLeft", P.getFixedWidgetMarginLeft(getActivity()));
					intent.putExtra("paddingTop", P.getFixedWidgetMarginTop(getActivity()));
					intent.putExtra("paddingRight", P.getFixedWidgetMarginRight(getActivity()));
					intent.putExtra("paddingBottom", P.getFixedWidgetMarginBottom(getActivity()));
					// This is started on the activity rather than the fragment, so the result
					// arrives in the activity's onActivityResult under pref_fixed_widget_margins.
					getActivity().startActivityForResult(intent, R.string.pref_fixed_widget_margins);
					return true;
				}
			});
			
			IntPreference colNum = (IntPreference)findPreference("columnSize");
			colNum.setValues(2, 8, 6);
			// When no column size is stored, the fallback comes from P.getDefaultColumnSize.
			colNum.setDefaultValue(prefs.getInt("columnSize", P.getDefaultColumnSize(getActivity())));
			
			IntPreference tileSpacing = (IntPreference)findPreference("tileSpacing");
			tileSpacing.setValues(0, 200, 10);
			tileSpacing.setDefaultValue(prefs.getInt("tileSpacing", 0));
			
			IntPreference dividerHeight = (IntPreference)findPreference("dividerHeight");
			dividerHeight.setValues(50, 200, 3);
			dividerHeight.setDefaultValue(prefs.getInt("dividerHeight", 100));
			
			findPreference("backup").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Routed to the activity's onCreateDialog under the same id.
					getActivity().showDialog(R.string.pref_backup);
					return true;
				}
			});
			
			findPreference("restore").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					getActivity().showDialog(R.string.pref_restore);
					return true;
				}
			});
			
			findPreference("credits").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.credits)
							.setView(View.inflate(getActivity(), R.layout.dlg_credits, null))
							.setPositiveButton(android.R.string.ok, null)
							.show();
					return true;
				}
			});
			
		}
	}
	
	/**
	 * Loads the theme preferences; each of its three size preferences defaults to its stored
	 * value, or 100 when none is stored.
	 */
	public static class ThemeFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.prefs_theme);
			
			((PreferencesActivity11)getActivity()).checkKey(this);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			IntPreference iconSize = (IntPreference)findPreference("iconSize");
			iconSize.setValues(50, 150, 2);
			iconSize.setDefaultValue(prefs.getInt("iconSize", 100));
			
			IntPreference iconSizeInAppDrawer = (IntPreference)findPreference("iconSizeInAppDrawer");
			iconSizeInAppDrawer.setValues(50, 150, 2);
			iconSizeInAppDrawer.setDefaultValue(prefs.getInt("iconSizeInAppDrawer", 100));
			
			IntPreference titleSize = (IntPreference)findPreference("textSize");
			titleSize.setValues(100, 200, 5);
			titleSize.setDefaultValue(prefs.getInt("textSize", 100));
		}
	}
	
	/**
	 * Only loads its preferences and runs checkKey.
	 */
	public static class GesturesFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.prefs_gestures);
			
			((PreferencesActivity11)getActivity()).checkKey(this);
		}
		
	}
	
	/**
	 * Disables each voice toggle whose service is unavailable, and keeps a preference listener
	 * registered for as long as the fragment exists.
	 */
	public static class VoiceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			addPreferencesFromResource(R.xml.prefs_voice);
			
			((PreferencesActivity11)getActivity()).checkKey(this);
			
			// The settings shortcut is wired only when the hotword service is available.
			if(! HotwordServiceClient.isAvailable(getActivity()))
				findPreference("okGoogle").setEnabled(false);
			else {
				findPreference("googleSettings").setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(HotwordServiceClient.getGoogleSearchSettingsIntent());
						return true;
					}
				});
			}
			
			if(! VoiceCommand.isAvailable(getActivity()))
				findPreference("voiceCmdOn").setEnabled(false);
			
			PreferenceManager.getDefaultSharedPreferences(getActivity())
				.registerOnSharedPreferenceChangeListener(listener);
		}
		
		// "okGoogle" and "voiceCmdOn" exclude each other
		private OnSharedPreferenceChangeListener listener = new OnSharedPreferenceChangeListener() {			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// Switching either option on writes the other one off and unchecks its box so the
				// screen matches the stored value. The change event this causes finds the other
				// option off and does nothing, so the two do not trigger each other in a loop.
				if(key.equals("okGoogle")) {
					if(P.useOkGoogle(getActivity())) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("voiceCmdOn", false);
						editor.commit();
						
						((CheckBoxPreference)findPreference("voiceCmdOn")).setChecked(false);
					}
				}
				else if(key.equals("voiceCmdOn")) {
					if(P.useVoiceCommand(getActivity())) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("okGoogle", false);
						editor.commit();
						
						((CheckBoxPreference)findPreference("okGoogle")).setChecked(false);						
					}
				}
			}
		};
		
		@Override
		public void onDestroy() {
			// The listener is removed before super.onDestroy, while getActivity() still returns
			// the host.
			PreferenceManager.getDefaultSharedPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(listener);
			
			super.onDestroy();
		}
	}
}
