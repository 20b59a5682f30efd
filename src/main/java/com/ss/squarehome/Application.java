/*
 * Holds the process-wide state of the launcher. onCreate loads preferences, the icon pack and the
 * saved maps, then registers receivers. On a package event, the app list (and the shortcuts, if
 * loaded) is reloaded on a new thread, and the app-changed callbacks are posted to the main
 * thread. Callers fill the list through loadNotHiddens and startLoadingAllApps and read copies
 * from the getters. Hidden apps are edited in a pending set that commitHiddens saves and
 * rollbackHiddens discards. Run counts are saved on every increase, and onBackup and onRestore
 * copy the private files to and from a folder on external storage.
 */
package com.ss.squarehome;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ss.iconpack.IconPack;
import com.ss.squarehome.phone.R;
import com.ss.squarehome.widget.WidgetInfoWeather;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the installed apps with their hidden state and run counts, the shortcut list, the key
 * status and one reusable toast. The app lists are filled on worker threads, so they are guarded
 * by this object; callbacks always run on the main thread.
 */
public class Application extends android.app.Application {
	private static final String KEY_PACKAGE = "com.ss.squarehome.key";
	/**
	 * Private files in the files dir that backup and restore copy one for one.
	 */
	private static final String[] DATA_FILES = {
		C.MAIN, C.ICON_MAP, C.LABEL_MAP, C.HIDDENS, C.RUNS, C.WALLPAPER
	};

	/**
	 * Set in onCreate; static helpers such as findAppBySpokenLabel rely on it.
	 */
	private static Application instance;
	/**
	 * Bound to the main looper, so everything posted here, including the change callbacks, runs on
	 * the main thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Turns true once startLoadingAllApps has loaded every label and icon.
	 */
	private static boolean applicationsLoaded = false;

	/**
	 * Launcher activities.
	 */
	private final ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
	/**
	 * Activities a tile asked for that are not (yet) in apps.
	 */
	private final ArrayList<AppInfo> added = new ArrayList<AppInfo>();
	private ArrayList<ShortcutInfo> shortcuts = null;
	/**
	 * Committed hidden keys, the set the app lists filter on.
	 */
	private HashSet<String> hiddens = new HashSet<String>();
	/**
	 * Hidden keys being edited; isHidden answers from this set until commitHiddens copies it into
	 * hiddens.
	 */
	private HashSet<String> pendingHiddens = new HashSet<String>();
	/**
	 * Run count per app key, saved to the runs file on every change.
	 */
	private JSONObject runs = new JSONObject();

	/**
	 * Run on the main thread after the app list changes; callers stay registered until they
	 * unregister.
	 */
	private final ArrayList<Runnable> onAppChanged = new ArrayList<Runnable>();
	private final ArrayList<Runnable> onRunChanged = new ArrayList<Runnable>();
	private Toast toast;

	/**
	 * UNSPECIFIED until the key app broadcasts a status.
	 */
	private int keyStatus = com.ss.squarehome.key.C.UNSPECIFIED;
	/**
	 * -1 while the key package is not installed.
	 */
	private int keyVersionCode = -1;

	private final BroadcastReceiver keyStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra resets the status to UNSPECIFIED, which hasKey treats
			// as no key.
			keyStatus = intent.getIntExtra("status", com.ss.squarehome.key.C.UNSPECIFIED);
			updateKeyVersionCode();
		}
	};

	private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String[] packages;
			// The add, remove and change broadcasts carry the package in the data uri; the
			// external applications broadcasts carry a list extra instead.
			if (intent.getData() != null)
				packages = new String[] { intent.getData().getSchemeSpecificPart() };
			else
				packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
			updateKeyVersionCode();
			// The reload queries the package manager, so it runs on its own thread. The shortcut
			// list is rebuilt only if something has already loaded it, because getShortcuts builds
			// it lazily.
			new Thread() {
				@Override
				public void run() {
					loadApps(packages);
					synchronized (Application.this) {
						if (shortcuts != null)
							loadShortcuts(packages);
					}
					postAppChanged();
				}
			}.start();
		}
	};

	private final Runnable fireAppChanged = new Runnable() {
		@Override
		public void run() {
			// Iterates a copy so a callback may register or unregister callbacks while the list is
			// being walked.
			for (Runnable r : new ArrayList<Runnable>(onAppChanged))
				r.run();
		}
	};

	private final Runnable fireRunChanged = new Runnable() {
		@Override
		public void run() {
			for (Runnable r : new ArrayList<Runnable>(onRunChanged))
				r.run();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// P comes first because the icon pack choice is read from it, and loadData must run before
		// any AppInfo loads a label or icon.
		P.initialize(this);
		IconPack.loadIconPack(this, P.getIconPack(this));
		loadData();
		updateKeyVersionCode();

		// Registered before any activity, so hasKey is up to date when MainActivity's receiver
		// for the same broadcast runs.
		registerReceiver(keyStatusReceiver, new IntentFilter(com.ss.squarehome.key.C.ACTION_STATUS_CHANGED));

		// The package data scheme is needed to match the add, remove and change broadcasts. The
		// external applications broadcasts carry no data, so they need a second filter without a
		// scheme.
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		registerReceiver(packageReceiver, filter2);
	}

	public static Application getInstance() {
		return instance;
	}

	public static Handler getHandler() {
		return handler;
	}

	public static boolean isApplicationsLoaded() {
		return applicationsLoaded;
	}

	/**
	 * Custom icons and labels, hidden apps and run counts from their files.
	 */
	private void loadData() {
		JSONObject o = U.loadJSONObject(this, C.ICON_MAP, false);
		// An absent or unreadable file gives an empty map; useDefault false means no shipped asset
		// is read.
		AppInfo.iconMap = o != null ? o : new JSONObject();
		o = U.loadJSONObject(this, C.LABEL_MAP, false);
		AppInfo.labelMap = o != null ? o : new JSONObject();

		// runs and both hidden sets are replaced under the lock because worker threads read them.
		synchronized (this) {
			o = U.loadJSONObject(this, C.RUNS, false);
			runs = o != null ? o : new JSONObject();

			hiddens.clear();
			o = U.loadJSONObject(this, C.HIDDENS, false);
			if (o != null) {
				Iterator<String> keys = o.keys();
				// Only the keys matter; commitHiddens writes each one with the value true.
				while (keys.hasNext())
					hiddens.add(keys.next());
			}
			// Editing starts from the committed set.
			pendingHiddens = new HashSet<String>(hiddens);
		}
	}

	private void updateKeyVersionCode() {
		try {
			keyVersionCode = getPackageManager().getPackageInfo(KEY_PACKAGE, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			keyVersionCode = -1;
		}
	}

	/**
	 * Answers from the status last broadcast by the key app and the key package seen at the last
	 * package event.
	 */
	public boolean hasKey() {
		// Needs both the allowed status and a key package of at least the minimum version code; an
		// uninstalled key leaves the code at -1.
		return keyStatus == com.ss.squarehome.key.C.ALLOW && keyVersionCode >= C.minKeyVersionCode;
	}

	private static boolean contains(String[] packages, String pkg) {
		// A null list contains nothing, so loadApps(null) refreshes no existing entry.
		if (packages != null)
			for (String p : packages)
				if (pkg.equals(p))
					return true;
		return false;
	}

	/**
	 * Rebuilds the launcher activity list, keeping the existing AppInfo of each component. Those
	 * of the changed packages are refreshed. Entries added for tiles stay while installed.
	 */
	private synchronized void loadApps(String[] changed) {
		PackageManager pm = getPackageManager();
		// added is put in first, so for a key found in both lists the entry from apps wins.
		HashMap<String, AppInfo> old = new HashMap<String, AppInfo>();
		for (AppInfo a : added)
			old.put(a.getAppKey(), a);
		for (AppInfo a : apps)
			old.put(a.getAppKey(), a);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

		// Cleared and refilled while holding this object's lock, so readers that take the lock
		// never see a half-built list. Activities that no longer resolve simply drop out.
		apps.clear();
		for (ResolveInfo ri : list) {
			ActivityInfo info = ri.activityInfo;
			AppInfo a = old.get(new ComponentName(U.getPackageName(info), U.getClassName(info)).flattenToShortString());
			// A new component gets a fresh AppInfo. A known one is refreshed only when its package
			// is in changed; otherwise its cached label and icon are kept.
			if (a == null)
				a = new AppInfo(info, pm);
			else if (contains(changed, U.getPackageName(info)))
				a.update(info, pm);
			// A component that a tile added and that is now a launcher activity moves from added
			// to apps.
			added.remove(a);
			apps.add(a);
		}

		// Walked backwards so that remove(i) does not skip the next entry. Only entries of changed
		// packages are looked up again, and one whose activity is gone is dropped.
		for (int i = added.size() - 1; i >= 0; i--) {
			AppInfo a = added.get(i);
			String pkg = U.getPackageName(a.activityInfo);
			if (contains(changed, pkg)) {
				try {
					a.update(pm.getActivityInfo(new ComponentName(pkg, U.getClassName(a.activityInfo)), 0), pm);
				} catch (PackageManager.NameNotFoundException e) {
					added.remove(i);
				}
			}
		}
	}

	/**
	 * Rebuilds the shortcut list, keeping the ShortcutInfo of unchanged packages.
	 */
	private synchronized void loadShortcuts(String[] changed) {
		HashMap<ComponentName, ShortcutInfo> old = new HashMap<ComponentName, ShortcutInfo>();
		if (shortcuts != null)
			for (ShortcutInfo s : shortcuts)
				old.put(s.getComponent(), s);

		List<ResolveInfo> list = getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
		ArrayList<ShortcutInfo> result = new ArrayList<ShortcutInfo>();
		for (ResolveInfo ri : list) {
			ShortcutInfo s = old.get(new ComponentName(U.getPackageName(ri.activityInfo), U.getClassName(ri.activityInfo)));
			// Entries of changed packages are rebuilt, not updated. Unchanged ones are taken out
			// of old, so what stays there (the replaced and the uninstalled entries) gets onRemove
			// below.
			if (s == null || contains(changed, U.getPackageName(ri.activityInfo)))
				s = new ShortcutInfo(ri.activityInfo);
			else
				old.remove(s.getComponent());
			result.add(s);
		}
		for (ShortcutInfo s : old.values())
			s.onRemove();
		// Replaced as a whole new list, so copies handed out earlier stay as they were.
		shortcuts = result;
	}

	private void postAppChanged() {
		handler.post(fireAppChanged);
	}

	/**
	 * The first, quick load: the app list and the labels of the visible apps.
	 */
	public void loadNotHiddens() {
		// Runs on the caller's thread and caches the labels of the visible apps, which sorting by
		// label reads.
		loadApps(null);
		for (AppInfo a : getNotHiddensUnsorted())
			a.getLabel(this);
	}

	/**
	 * Loads every label and icon in the background. When done, isApplicationsLoaded turns true,
	 * the app-changed callbacks run and then cb, if any, on the main thread.
	 */
	public void startLoadingAllApps(final Runnable cb) {
		Thread t = new Thread() {
			@Override
			public void run() {
				// Background priority keeps this loading behind the UI thread.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				// Walks a copy, so package events may rebuild apps meanwhile.
				for (AppInfo a : getInstalledActivities()) {
					a.getLabel(Application.this);
					a.getIcon(Application.this);
				}
				// Set before the callbacks are posted, so they already see isApplicationsLoaded as
				// true.
				applicationsLoaded = true;
				postAppChanged();
				if (cb != null)
					handler.post(cb);
			}
		};
		t.start();
	}

	public synchronized ArrayList<AppInfo> getInstalledActivities() {
		// A copy, so callers can sort or iterate it without holding the lock.
		return new ArrayList<AppInfo>(apps);
	}

	private synchronized ArrayList<AppInfo> getNotHiddensUnsorted() {
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		// Filters on the committed set, so pending edits do not show here until commitHiddens.
		for (AppInfo a : apps)
			if (!hiddens.contains(a.getAppKey()))
				list.add(a);
		return list;
	}

	public List<AppInfo> getNotHiddens() {
		List<AppInfo> list = getNotHiddensUnsorted();
		sortAppInfoList(list);
		return list;
	}

	public List<AppInfo> getHiddens() {
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		synchronized (this) {
			for (AppInfo a : apps)
				if (hiddens.contains(a.getAppKey()))
					list.add(a);
		}
		return list;
	}

	/**
	 * Sorts by the sortApps preference: by label, by run count or by install time, the latter two
	 * highest first and then by label.
	 */
	public void sortAppInfoList(List<AppInfo> list) {
		// Read on every sort, so a changed preference applies to the next call.
		final int sortBy = PreferenceManager.getDefaultSharedPreferences(this).getInt(P.KEY_SORT_APPS, P.BY_NAME);
		final Collator collator = Collator.getInstance();
		Collections.sort(list, new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo lhs, AppInfo rhs) {
				if (sortBy == P.BY_RUN) {
					// Higher counts come first: 5 runs against 2 returns -1 and puts lhs ahead.
					// Equal counts fall through to the label.
					int l = getRun(lhs), r = getRun(rhs);
					if (l != r)
						return l > r ? -1 : 1;
				} else if (sortBy == P.BY_INSTALL) {
					// Newer installs come first; equal times fall through to the label.
					if (lhs.installTime != rhs.installTime)
						return lhs.installTime > rhs.installTime ? -1 : 1;
				}
				// The Collator orders labels by the default locale's rules rather than by char
				// codes.
				return collator.compare(lhs.getLabel(Application.this), rhs.getLabel(Application.this));
			}
		});
	}

	synchronized int getRun(AppInfo app) {
		return runs.optInt(app.getAppKey(), 0);
	}

	public void increaseRun(String pkg, String cls) {
		String key = new ComponentName(pkg, cls).flattenToShortString();
		synchronized (this) {
			try {
				// A key not seen before counts from 0, so its first run stores 1.
				runs.put(key, runs.optInt(key, 0) + 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Saved on every run, inside the lock, so two increments never write their files out
			// of order.
			U.saveJSONObject(this, runs, C.RUNS);
		}
		// Posted after the lock is released; the callbacks run on the main thread.
		handler.post(fireRunChanged);
	}

	public synchronized boolean isHidden(AppInfo app) {
		// Answers from the pending set, so an editing screen sees its unsaved toggles.
		return pendingHiddens.contains(app.getAppKey());
	}

	public synchronized void setHidden(AppInfo app, boolean hidden) {
		if (hidden)
			pendingHiddens.add(app.getAppKey());
		else
			pendingHiddens.remove(app.getAppKey());
	}

	public synchronized void clearHiddens() {
		pendingHiddens.clear();
	}

	public synchronized void commitHiddens() {
		// A new set, so later pending edits do not change the committed one.
		hiddens = new HashSet<String>(pendingHiddens);
		JSONObject o = new JSONObject();
		try {
			for (String key : hiddens)
				o.put(key, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		U.saveJSONObject(this, o, C.HIDDENS);
	}

	public synchronized void rollbackHiddens() {
		// Discards the pending edits by copying the committed set back.
		pendingHiddens = new HashSet<String>(hiddens);
	}

	public synchronized AppInfo findAppInfo(String key) {
		// apps is searched before added.
		for (AppInfo a : apps)
			if (a.getAppKey().equals(key))
				return a;
		for (AppInfo a : added)
			if (a.getAppKey().equals(key))
				return a;
		return null;
	}

	public synchronized AppInfo findAppInfo(String pkg, String cls) {
		for (AppInfo a : apps)
			if (U.getPackageName(a.activityInfo).equals(pkg) && U.getClassName(a.activityInfo).equals(cls))
				return a;
		for (AppInfo a : added)
			if (U.getPackageName(a.activityInfo).equals(pkg) && U.getClassName(a.activityInfo).equals(cls))
				return a;
		return null;
	}

	public synchronized AppInfo addApplication(ActivityInfo info, PackageManager pm) {
		AppInfo a = findAppInfo(U.getPackageName(info), U.getClassName(info));
		// An activity found in neither list goes into added. loadApps keeps it there while it is
		// installed and moves it to apps once it becomes a launcher activity.
		if (a == null) {
			a = new AppInfo(info, pm);
			added.add(a);
		}
		return a;
	}

	/**
	 * The label said, symbols removed, against each app label the same way, ignoring case.
	 */
	public static AppInfo findAppBySpokenLabel(String label) {
		if (TextUtils.isEmpty(label))
			return null;
		// Returns the first match in app list order, so when two apps share a label the earlier
		// one is returned.
		for (AppInfo a : instance.getInstalledActivities())
			if (VoiceCommand.clearSymbols(a.getLabel(instance)).equalsIgnoreCase(label))
				return a;
		return null;
	}

	public synchronized void reloadAllIcons() {
		// Only the caches are cleared; each icon reloads through the current icon pack the next
		// time getIcon is called.
		for (AppInfo a : apps)
			a.resetIcon();
		for (AppInfo a : added)
			a.resetIcon();
		if (shortcuts != null)
			for (ShortcutInfo s : shortcuts)
				s.resetIcon();
	}

	public synchronized Collection<ShortcutInfo> getShortcuts() {
		// Built on first request; package events rebuild it only after that.
		if (shortcuts == null)
			loadShortcuts(null);
		return new ArrayList<ShortcutInfo>(shortcuts);
	}

	public Collection<WidgetInfo> getAppWidgets() {
		ArrayList<WidgetInfo> list = new ArrayList<WidgetInfo>();
		// The built-in weather widget always comes first, followed by every installed provider.
		list.add(new WidgetInfoWeather());
		List<AppWidgetProviderInfo> providers = AppWidgetManager.getInstance(this).getInstalledProviders();
		for (AppWidgetProviderInfo info : providers)
			list.add(new WidgetInfoAppWidget(info));
		return list;
	}

	public void registerCallbackOnAppChanged(Runnable r) {
		onAppChanged.add(r);
	}

	public void unregisterCallbackOnAppChanged(Runnable r) {
		onAppChanged.remove(r);
	}

	public void registerOnRunChanged(Runnable r) {
		onRunChanged.add(r);
	}

	public void unregisterOnRunChanged(Runnable r) {
		onRunChanged.remove(r);
	}

	public void showToast(int resId, int duration) {
		showToast(getString(resId), duration);
	}

	/**
	 * One toast is reused, so a new text replaces the one showing.
	 */
	public void showToast(String text, int duration) {
		if (toast == null)
			toast = Toast.makeText(this, text, duration);
		else {
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}

	public void cancelToast() {
		if (toast != null) {
			toast.cancel();
			// Cleared, so the next showToast makes a new toast.
			toast = null;
		}
	}

	private static File getBackupDir() {
		return new File(Environment.getExternalStorageDirectory(), C.BACKUP_DIR);
	}

	/**
	 * The preferences through P.backup, and the board, custom icons and labels, hidden apps, run
	 * counts and wallpaper next to them. A file that does not exist is removed from the backup.
	 */
	public static boolean onBackup(Context context) {
		// The data files are copied only when P.backup succeeded. A failed copy sets the result to
		// false, but the remaining files are still tried.
		boolean result = P.backup(context);
		if (result) {
			File dir = getBackupDir();
			for (String name : DATA_FILES) {
				File src = context.getFileStreamPath(name);
				File dst = new File(dir, name);
				try {
					// Deleting the stale copy keeps a restore from bringing back a file that no
					// longer exists here.
					if (src.exists())
						U.copy(src, dst);
					else
						dst.delete();
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}
		if (!result)
			((Application)context.getApplicationContext()).showToast(R.string.failed, Toast.LENGTH_LONG);
		return result;
	}

	/**
	 * The preferences through P.restore and the files saved by onBackup. The data is reloaded and
	 * the launcher restarts when it resumes, showing the restored board.
	 */
	public static boolean onRestore(Context context) {
		boolean result = P.restore(context);
		Application app = (Application)context.getApplicationContext();
		if (result) {
			File dir = getBackupDir();
			for (String name : DATA_FILES) {
				File src = new File(dir, name);
				try {
					// A file missing from the backup leaves the current file untouched.
					if (src.exists())
						U.copy(src, context.getFileStreamPath(name));
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			}
			// Reloads the maps, hidden sets and run counts from the restored files. update then
			// clears each entry's cached label and icon so the restored custom values take effect.
			app.loadData();
			synchronized (app) {
				for (AppInfo a : app.apps)
					a.update(a.activityInfo, app.getPackageManager());
				for (AppInfo a : app.added)
					a.update(a.activityInfo, app.getPackageManager());
			}
			// The callbacks see the restored data straight away, before the launcher restarts.
			app.postAppChanged();
			MainActivity.restartOnResume();
		}
		if (!result)
			app.showToast(R.string.failed, Toast.LENGTH_LONG);
		return result;
	}
}
