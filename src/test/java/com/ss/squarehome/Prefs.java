/*
 * Builds PreferencesActivity13 and works it for tests. open sets the activity up, tab switches the
 * action-bar tab and returns that page's fragment, and row, click, dialog and find reach the rows
 * and dialogs a user would touch. install compiles a resource directory with aapt, registers the
 * resulting Resources with ShadowPackageManager, and records the package and a launcher activity.
 * installTheme also registers a ThemeProvider under the package name. The providers are visible to
 * the launcher only when a test names ProvidersShadow in its Config, so the helpers and that
 * shadow must be used together.
 */
package com.ss.squarehome;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.*;
import android.view.*;
import android.widget.ListView;

import java.io.File;
import java.util.*;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/**
 * Test helper: the preferences screen as the options menu opens it, worked as a user does, and the
 * other programs it lists (theme packages, icon packs) as packages installed in Robolectric's
 * package manager with resources aapt builds from src/test/standin/&lt;dir&gt;.
 */
public class Prefs {
	/**
	 * The number is both the navigation item selected in the action bar and the suffix of the
	 * page's fragment tag.
	 */
	public static final int GENERAL = 0, THEME = 1, GESTURES = 2, VOICE = 3;

	public static ActivityController<PreferencesActivity13> open() {
		// setup runs the activity through create, start, resume and visible, so the tab list and
		// page views exist before any helper reads them.
		return Robolectric.buildActivity(PreferencesActivity13.class,
				new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity13.class)).setup();
	}

	/** Selects the tab and returns its page. */
	public static PreferenceFragment tab(Activity a, int tab) {
		a.getActionBar().setSelectedNavigationItem(tab);
		// The idle lets the pager attach the newly selected page; without it findFragmentByTag
		// could find nothing.
		ShadowLooper.idleMainLooper();
		// This is the tag form FragmentPagerAdapter gives its pages, with 100 as the pager's view
		// id and the tab as the position.
		return (PreferenceFragment) a.getFragmentManager().findFragmentByTag("android:switcher:100:" + tab);
	}

	/** The preference's row as its page's list shows it, laid out 480 px wide. */
	public static View row(PreferenceFragment f, String key) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		int i = 0;
		while (list.getAdapter().getItem(i) != f.findPreference(key)) i++;
		View row = list.getAdapter().getView(i, null, list);
		// The height spec 0 is UNSPECIFIED, so the row takes its own height, and the layout then
		// gives it real bounds at 480 px wide.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
		row.layout(0, 0, 480, row.getMeasuredHeight());
		return row;
	}

	/** Taps the preference's row. */
	public static void click(PreferenceFragment f, String key) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		// A key missing from the page clicks nothing but still idles. The view passed to the click
		// is a freshly built row, not one attached to the list.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == f.findPreference(key)) list.performItemClick(row(f, key), i, i);
		idle();
	}

	/** The dialog the preference shows. */
	public static Dialog dialog(PreferenceFragment f, String key) {
		// The preference must be a DialogPreference. getDialog gives null until the dialog has
		// been shown, so click it first.
		return ((DialogPreference) f.findPreference(key)).getDialog();
	}

	/** The first view of the type under root, depth first. */
	public static <V extends View> V find(View root, Class<V> type) {
		// The root itself counts as a match; children are searched in index order, and the result
		// is null when nothing matches.
		if (type.isInstance(root)) return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			V v = find(((ViewGroup) root).getChildAt(i), type);
			if (v != null) return v;
		}
		return null;
	}

	/** Lets the main looper run what it and worker threads post. */
	public static void idle() {
		// Ten rounds with a 20 ms real sleep, about 200 ms in all, give worker threads time to
		// post. The round after each sleep then runs what they posted. Interrupts are ignored.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}

	/** Installs pkg, labelled label, with one launcher activity and the resources built from dir; its drawable "icon" is the app's. */
	public static Resources install(String pkg, String label, String dir, IntentFilter... filters) throws Exception {
		File apk = new File("target/standin-" + dir + ".apk");
		String src = "src/test/standin/" + dir;
		// aapt builds src/test/standin/<dir> against the framework resources into
		// target/standin-<dir>.apk, overwriting any existing file (-f). A non-zero exit becomes
		// IllegalStateException, so aapt must be on the PATH.
		if (new ProcessBuilder("aapt", "package", "-f", "-M", src + "/AndroidManifest.xml", "-S", src + "/res", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor() != 0)
			throw new IllegalStateException("aapt " + dir);
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getAbsolutePath());
		Resources app = RuntimeEnvironment.getApplication().getResources();
		// The new Resources read only the built APK but share the app's display metrics and
		// configuration, so qualifiers resolve the same way as for the app.
		Resources res = new Resources(assets, app.getDisplayMetrics(), app.getConfiguration());
		// This map is where ThemeProvider and the package manager look up the package's resources
		// by name.
		ShadowPackageManager.resources.put(pkg, res);
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		// The id is 0 when the APK has no drawable named icon.
		pi.applicationInfo.icon = res.getIdentifier("icon", "drawable", pkg);
		Launcher.pm().installPackage(pi);
		// A second registration adds the activity pkg + ".Main" with the given filters, on top of
		// the PackageInfo that carries the label and icon.
		Launcher.installApp(pkg, pkg + ".Main", label, filters);
		return res;
	}

	/** Installs a theme package: its resources and its provider, whose authority is the package name. */
	public static void installTheme(String pkg, String dir) throws Exception {
		// The package name also serves as its label.
		install(pkg, pkg, dir);
		ProviderInfo info = new ProviderInfo();
		// The authority must equal the package name, because attachInfo reads it back as the
		// package to serve.
		info.packageName = info.authority = pkg;
		info.name = ThemeProvider.class.getName();
		// Taken from the package installed just before, so the provider belongs to it.
		info.applicationInfo = Launcher.pm().getInternalMutablePackageInfo(pkg).applicationInfo;
		Launcher.pm().addOrUpdateProvider(info);
		// Creating the provider with this info registers a live instance under the authority, so
		// calls to it reach this class.
		Robolectric.buildContentProvider(ThemeProvider.class).create(info);
	}

	/** Stands for a theme package's provider: getResMap maps the wallpaper, the first tile background and its text colour to the package's own resources. */
	public static class ThemeProvider extends ContentProvider {
		private String pkg;

		@Override
		public void attachInfo(Context context, ProviderInfo info) {
			// Set before super.attachInfo, so that pkg is known by the time calls arrive.
			pkg = info.authority;
			super.attachInfo(context, info);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The value is null when install was never run for this package.
			Resources res = ShadowPackageManager.resources.get(pkg);
			// Every call gets the same Bundle whatever the method, arg and extras. The first two
			// values are resource ids inside the package's APK, while "1001" holds an already
			// resolved colour. If the APK has no text1 colour, getIdentifier gives 0 and getColor
			// throws NotFoundException.
			Bundle map = new Bundle();
			map.putInt("0", res.getIdentifier("wallpaper", "drawable", pkg));
			map.putInt("11", res.getIdentifier("tile1", "drawable", pkg));
			map.putInt("1001", res.getColor(res.getIdentifier("text1", "color", pkg)));
			return map;
		}

		/**
		 * Returning true tells the framework the provider started.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Robolectric answers queryContentProviders with null; this answers with the installed packages' providers. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class ProvidersShadow extends ShadowApplicationPackageManager {
		@Implementation
		@Override
		protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
			// Collects the providers of every installed package and ignores processName, uid and
			// flags. Packages with no providers add nothing, and with none installed the list is
			// empty, not null.
			List<ProviderInfo> list = new ArrayList<ProviderInfo>();
			for (PackageInfo pi : getInstalledPackages(PackageManager.GET_PROVIDERS))
				if (pi.providers != null) list.addAll(Arrays.asList(pi.providers));
			return list;
		}
	}
}
