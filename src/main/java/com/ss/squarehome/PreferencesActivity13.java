/*
 * Hosts the launcher's settings as four preference pages in a swipeable pager kept in step with
 * action-bar tabs, and handles the preference changes that need more than a stored value. Turning
 * on the fixed widget allocates a widget id and runs a picker. If the widget has a configuration
 * screen, that runs next; then the id and a starting height are stored, while every failure path
 * releases the id and unchecks the option. Fragments start activities from this activity, so their
 * results arrive in onActivityResult, where a listener set through PreferencesHost may claim them
 * first. A key status broadcast restarts the screen through the restart flags, while a locale
 * change or a successful restore just closes it.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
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
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ss.launcher.utils.HotwordServiceClient;
import com.ss.squarehome.phone.R;
import com.ss.utils.IntPreference;
import com.ss.widgetpicker.PickWidgetActivity;

import java.util.Locale;

@SuppressLint("NewApi")
public class PreferencesActivity13 extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, PreferencesHost {
	/**
	 * Any key status broadcast rebuilds the whole screen through restart, so each page runs
	 * checkKey again against the new key state.
	 */
	private BroadcastReceiver keyStatusChangeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			restart();
		}
	};
	/**
	 * Shared with MainActivity when it has already created them; otherwise created here with host
	 * id 0.
	 */
	private AppWidgetManager widgetManager;
	private AppWidgetHost widgetHost;
	/**
	 * Id allocated for a pending fixed-widget pick; read back in onActivityResult for both the
	 * bind and configure results, and released there on failure.
	 */
	private int allocWidgetId;
	/**
	 * restart makes onDestroy launch a fresh instance; restartOnResume defers that to the next
	 * onResume when a restart is asked for while paused; resumed tells restart which case applies.
	 */
	private boolean restart = false;
	private boolean restartOnResume = false;
	private boolean resumed = false;
	private android.support.v4.view.ViewPager pager;
	private FragmentPagerAdapter pagerAdapter;
	private Locale currentLocale;
	/**
	 * True only while a restore runs, so the fixedWidget values it writes neither start a picker
	 * nor delete widget ids.
	 */
	private boolean restoring;
	/**
	 * Set through setNextOnActivityResultListener; it sees activity results before the built-in
	 * cases and is dropped after the first result it declines.
	 */
	private OnActivityResultListener listener;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so the window and action bar are built
		// with it.
		if (T.useLightTheme())
			setTheme(R.style.AppBaseTheme_Light);

		super.onCreate(savedInstanceState);

		// Remembered so onConfigurationChanged can tell a language change from other configuration
		// changes.
		currentLocale = Locale.getDefault();
		
		widgetManager = MainActivity.widgetManager != null ? MainActivity.widgetManager : AppWidgetManager.getInstance(getApplicationContext());
		widgetHost = MainActivity.widgetHost != null ? MainActivity.widgetHost : new AppWidgetHost(getApplicationContext(), 0);

		pager = new ViewPager(this);
		// FragmentPagerAdapter adds its fragments to the container with this id and uses it in
		// their tags, so the pager needs an id.
		pager.setId(100);
		setContentView(pager);
		
		pagerAdapter = new FragmentPagerAdapter(getFragmentManager()) {
			
			@Override
			public int getCount() {
				// Must match the four tabs added below; page index i and tab index i name the same
				// category.
				return 4;
			}
			
			@Override
			public Fragment getItem(int i) {
				PreferenceFragment f;
				switch (i) {
				case 0: f = new GeneralFragment(); break;
				case 1: f = new ThemeFragment(); break;
				case 2: f = new GesturesFragment(); break;
				case 3: f = new VoiceFragment(); break;
				default: f = null; break;
				}
				return f;
			}
		};
		pager.setAdapter(pagerAdapter);
		
		final ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener tl = new ActionBar.TabListener() {

			@Override
			public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Tab clicks drive the pager and onPageSelected below drives the tabs, so swiping
				// and tapping stay in step.
				pager.setCurrentItem(tab.getPosition(), true);
			}

			@Override
			public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
			}
			
		};
		
		bar.addTab(bar.newTab().setText(R.string.pref_category_general).setTabListener(tl));
		bar.addTab(bar.newTab().setText(R.string.pref_category_theme).setTabListener(tl));
		bar.addTab(bar.newTab().setText(R.string.pref_category_gestures).setTabListener(tl));
		bar.addTab(bar.newTab().setText(R.string.pref_category_voice).setTabListener(tl));

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				getActionBar().setSelectedNavigationItem(arg0);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Saved state wins over the launch intent, so recreation keeps the tab the user was on;
		// both fall back to the first tab.
		if (savedInstanceState != null) {
			bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
		}
		else {
			int tabIndex = getIntent().getIntExtra("tab", 0);
			bar.setSelectedNavigationItem(tabIndex);
		}

		registerReceiver(keyStatusChangeReceiver, new IntentFilter("com.ss.squarehome.key.STATUS_CHANGED"));
		// Registered for the activity's whole life and removed in onDestroy.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// Wrapped so an unregister failure is only logged and the rest of teardown still runs.
		try {
			unregisterReceiver(keyStatusChangeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();

		// The relaunch comes after super.onDestroy, once the old instance is torn down; getClass
		// keeps the same activity class.
		if (restart) {
			restart = false;
			Intent i = new Intent(getApplicationContext(), getClass());
			startActivity(i);
		}
		widgetManager = null;
		widgetHost = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		resumed = true;

		// A restart requested while paused is carried out here, as soon as the activity is in
		// front again.
		if (restartOnResume) {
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
		// Other configuration changes keep the screen; only a locale different from the one
		// captured in onCreate closes it.
		if (!newConfig.locale.equals(currentLocale)) {
			// 언어 설정이 변경되었을 경우 화면을 닫는다.
			finish();
		}
	}
	
	/**
	 * When resumed, finishes now and lets onDestroy relaunch; otherwise only sets the flag that
	 * onResume acts on.
	 */
	public void restart() {
		if (resumed) {
			restart = true;
			finish();
		}
		else {
			restartOnResume();
		}
	}

	public void restartOnResume() {
		restartOnResume = true;
	}

	/**
	 * Called from every page's onCreate after its XML is loaded, since both branches look up the
	 * getKey preference. With a key the entry is removed; without one its click calls U.buyKey and
	 * updateLocked runs over the page.
	 */
	private void checkKey(PreferenceFragment frag) {
		if (((Application) getApplication()).hasKey()) {
			frag.getPreferenceScreen().removePreference(frag.findPreference("getKey"));
		} else {
			frag.findPreference("getKey").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					U.buyKey(PreferencesActivity13.this);
					return true;
				}
			});
			updateLocked(frag);
		}
	}

	public void updateLocked(PreferenceFragment frag) {
		// Walks the top-level preferences and one level into categories; preferences nested deeper
		// than a category are not visited.
		int size = frag.getPreferenceScreen().getPreferenceCount();
		for (int i = 0; i < size; i++) {
			Preference pref = frag.getPreferenceScreen().getPreference(i);
			if (pref instanceof PreferenceCategory) {
				// 카테고리 안의 항목들도 갱신한다.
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
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only the fixedWidget key is handled here, and it is ignored while a restore runs.
		if (key.equals("fixedWidget") && !restoring) {
			// Checking the option starts a pick with a freshly allocated id: the system picker
			// below API 16, PickWidgetActivity from 16 on, both under the bind_widget_id request
			// code. Unchecking releases the stored id and removes fixedWidgetId.
			if (prefs.getBoolean(key, false)) {
				// 링크되는 위젯을 선택한다.
				if (U.getAPILevel() < 16) {
					Intent select = new Intent();
					select.setAction(AppWidgetManager.ACTION_APPWIDGET_PICK);
					allocWidgetId = widgetHost.allocateAppWidgetId();
					select.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
					startActivityForResult(select, R.string.bind_widget_id);
				} else {
					Intent select = new Intent(this, PickWidgetActivity.class);
					allocWidgetId = widgetHost.allocateAppWidgetId();
					select.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
					startActivityForResult(select, R.string.bind_widget_id);
				}
			} else {
				widgetHost.deleteAppWidgetId(P.getFixedWidgetId(this));
				SharedPreferences.Editor e = prefs.edit();
				e.remove("fixedWidgetId");
				e.commit();
			}
		}
	}
	
	public static class GeneralFragment extends PreferenceFragment {

		/**
		 * Stores itself in the activity's fragGeneral so onActivityResult can reach the
		 * fixed-widget preferences on this page.
		 */
		@Override
		public void onAttach(Activity activity) {
			((PreferencesActivity13) activity).fragGeneral = this;
			super.onAttach(activity);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.prefs_general);
			((PreferencesActivity13) getActivity()).checkKey(this);

			if (U.getAPILevel() < 19 && U.resolveTransparentStatusBarFlag() == 0) {
				Preference pref;
				pref = findPreference("translucentDecor");
				pref.setSummary(R.string.translucent_decor_disabled);
				pref.setEnabled(false);
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Each IntPreference gets its range through setValues and, as default, the value
			// already stored under the same key, falling back to a constant.
			IntPreference pref;
			pref = (IntPreference) findPreference("fixedWidgetHeight");
			pref.setValues(0, 100, 10);
			pref.setDefaultValue(prefs.getInt("fixedWidgetHeight", 10));
			findPreference("fixedWidgetMargins").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), PaddingEditActivity.class);
					intent.putExtra("paddingLeft", P.getFixedWidgetMarginLeft(getActivity()));
					intent.putExtra("paddingTop", P.getFixedWidgetMarginTop(getActivity()));
					intent.putExtra("paddingRight", P.getFixedWidgetMarginRight(getActivity()));
					intent.putExtra("paddingBottom", P.getFixedWidgetMarginBottom(getActivity()));
					// Started from the activity rather than the fragment so the result reaches the
					// activity's onActivityResult under pref_fixed_widget_margins.
					getActivity().startActivityForResult(intent, R.string.pref_fixed_widget_margins);
					return true;
				}
			});
			pref = (IntPreference) findPreference("columnSize");
			pref.setValues(2, 8, 6);
			// The column count falls back to P.getDefaultColumnSize instead of a constant.
			pref.setDefaultValue(prefs.getInt("columnSize", P.getDefaultColumnSize(getActivity())));
			pref = (IntPreference) findPreference("tileSpacing");
			pref.setValues(0, 200, 10);
			pref.setDefaultValue(prefs.getInt("tileSpacing", 0));
			pref = (IntPreference) findPreference("dividerHeight");
			pref.setValues(50, 200, 3);
			pref.setDefaultValue(prefs.getInt("dividerHeight", 100));
			findPreference("backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Dialog ids are string resource ids; onCreateDialog builds the matching
					// confirmation.
					getActivity().showDialog(R.string.pref_backup);
					return true;
				}
			});
			findPreference("restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					getActivity().showDialog(R.string.pref_restore);
					return true;
				}
			});
			findPreference("credits").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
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
	
	public static class ThemeFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.prefs_theme);
			((PreferencesActivity13) getActivity()).checkKey(this);

			IntPreference pref;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			pref = (IntPreference) findPreference("iconSize");
			pref.setValues(50, 150, 2);
			pref.setDefaultValue(prefs.getInt("iconSize", 100));
			pref = (IntPreference) findPreference("iconSizeInAppDrawer");
			pref.setValues(50, 150, 2);
			pref.setDefaultValue(prefs.getInt("iconSizeInAppDrawer", 100));
			pref = (IntPreference) findPreference("textSize");
			pref.setValues(100, 200, 5);
			pref.setDefaultValue(prefs.getInt("textSize", 100));

		}
	}
	
	public static class GesturesFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.prefs_gestures);
			((PreferencesActivity13) getActivity()).checkKey(this);
		}
	}
	
	public static class VoiceFragment extends PreferenceFragment {

		/**
		 * Keeps okGoogle and voiceCmdOn apart: when okGoogle changes and P.useOkGoogle is true,
		 * voiceCmdOn is stored as false and its checkbox unchecked so the screen matches, and the
		 * reverse for voiceCmdOn.
		 */
		private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				if (key.equals("okGoogle")) {
					if (P.useOkGoogle(getActivity())) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("voiceCmdOn", false);
						editor.commit();
						((CheckBoxPreference) findPreference("voiceCmdOn")).setChecked(false);
					}
				}
				else if (key.equals("voiceCmdOn")) {
					if (P.useVoiceCommand(getActivity())) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("okGoogle", false);
						editor.commit();
						((CheckBoxPreference) findPreference("okGoogle")).setChecked(false);
					}
				}
			}
		};
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.prefs_voice);
			((PreferencesActivity13) getActivity()).checkKey(this);
			
			// okGoogle is disabled when HotwordServiceClient.isAvailable is false; googleSettings
			// only gets a click handler when it is true.
			if (!HotwordServiceClient.isAvailable(getActivity()))
				findPreference("okGoogle").setEnabled(false);
			else {
				findPreference("googleSettings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(HotwordServiceClient.getGoogleSearchSettingsIntent());
						return true;
					}
				});
			}
			
			if (!VoiceCommand.isAvailable(getActivity()))
				findPreference("voiceCmdOn").setEnabled(false);

			// Registered per fragment instance and removed in onDestroy, so the pairing rule only
			// runs while this page exists.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(listener);
		}

		@Override
		public void onDestroy() {
			PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(listener);
			super.onDestroy();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Read back in onCreate to restore the selected tab.
		outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
	}
	
	@Override
	public void setNextOnActivityResultListener(OnActivityResultListener listener) {
		this.listener = listener;
	}
	
	private GeneralFragment fragGeneral;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If there is no listener or it declines, it is cleared and the cases below handle the
		// result; a listener that accepts a result stays registered.
		if (listener == null || !listener.onActivityResult(requestCode, resultCode, data)) {
			listener = null;
			
			switch (requestCode) {
			case R.string.bind_widget_id:
			case R.string.configure_widget:
				// Only one allocation can be pending, held in allocWidgetId; the bind and
				// configure steps both use it.
				int appWidgetId = allocWidgetId;
				// Success with a known widget either moves on to configuration or stores the id;
				// any other outcome falls through to releasing the id.
				if (resultCode == RESULT_OK) {
					AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(appWidgetId);
					if (info != null) {
						// configure_widget results skip this branch, so a widget that has just
						// been configured is stored rather than configured again.
						if (requestCode == R.string.bind_widget_id && info.configure != null) {
							// 위젯을 설정할 수 있으면 설정 단계로 넘어간다.
							Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
							intent.setComponent(info.configure);
							intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							startActivityForResult(intent, R.string.configure_widget);
						} else {
							// The previous fixed widget's id is freed before the new one replaces
							// it in fixedWidgetId.
							deleteOldWidgetId();
	
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("fixedWidgetId", appWidgetId);
							// The height comes from getInitialHeight; update() is then called on
							// the General page's IntPreference, since the value was written
							// directly to the preferences.
							editor.putInt("fixedWidgetHeight", getInitialHeight(info, appWidgetId));
							editor.commit();
							((IntPreference) fragGeneral.findPreference("fixedWidgetHeight")).update();
						}
						break;
					}
				}
				
				// Reached on cancel, on missing widget info, or after a failed configure.
				// Unchecking stores false for fixedWidget, which also runs the unchecked branch of
				// onSharedPreferenceChanged and removes fixedWidgetId.
				widgetHost.deleteAppWidgetId(appWidgetId);
				((CheckBoxPreference) fragGeneral.findPreference("fixedWidget")).setChecked(false);
				break;
				
			case R.string.pref_fixed_widget_margins:
				if (resultCode == RESULT_OK) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					// Missing extras give a margin of 0.
					editor.putInt("fixedWidgetMarginLeft", data.getIntExtra("paddingLeft", 0));
					editor.putInt("fixedWidgetMarginTop", data.getIntExtra("paddingTop", 0));
					editor.putInt("fixedWidgetMarginRight", data.getIntExtra("paddingRight", 0));
					editor.putInt("fixedWidgetMarginBottom", data.getIntExtra("paddingBottom", 0));
					editor.commit();
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	private int getInitialHeight(AppWidgetProviderInfo info, int appWidgetId) {
		int prevHeight = info.minHeight;
		// The widget's minimum height, already in pixels, as a percent of screen width, capped at
		// 100 (integer division). Example: 220 px on a 1080 px wide screen gives 220*100/1080 = 20.
		return Math.min(100, prevHeight * 100 / getResources().getDisplayMetrics().widthPixels);
	}

	private void deleteOldWidgetId() {
		int oldId = P.getFixedWidgetId(this);
		// A negative stored id is treated as no fixed widget, so nothing is released.
		if (oldId >= 0) {
			widgetHost.deleteAppWidgetId(oldId);
		}
	}

	/**
	 * Builds the backup and restore confirmations raised through showDialog; the platform calls
	 * this once per id and reuses the dialog afterwards.
	 */
	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		
		switch (id) {
		case R.string.pref_backup:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(id);
			builder.setMessage(R.string.pref_backup_summary);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Application.onBackup runs only after the user confirms with OK.
					Application.onBackup(getApplicationContext());
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			dlg = builder.create();
			break;

		case R.string.pref_restore:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(id);
			builder.setMessage(R.string.pref_restore_summary);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// restoring is raised around the call so onSharedPreferenceChanged ignores
					// fixedWidget values written by the restore; a successful restore closes the
					// screen.
					restoring = true;
					if (Application.onRestore(getApplicationContext())) {
						finish();
					}
					restoring = false;
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			dlg = builder.create();
			break;
			
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		
		return dlg;
	}
}
