package com.ss.squarehome;

import android.app.ApplicationPackageManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Test helper: other programs the launcher works with (theme packages, icon packs), installed in
 * Robolectric's package manager with resources that aapt builds from src/test/standin/&lt;dir&gt;.
 */
public class StandIns {

	/**
	 * Installs pkg with one launcher activity, labelled label, and gives it the resources built from
	 * dir; its drawable "icon", if any, is the app's icon.
	 */
	public static Resources install(String pkg, String label, String dir, IntentFilter... filters) throws Exception {
		File apk = new File("target/standin-" + dir + ".apk");
		Process p = new ProcessBuilder("aapt", "package", "-f", "-M", "src/test/standin/" + dir + "/AndroidManifest.xml",
				"-S", "src/test/standin/" + dir + "/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
				"-F", apk.getPath()).inheritIO().start();
		if (p.waitFor() != 0) throw new IllegalStateException("aapt failed for " + dir);
		AssetManager assets = new AssetManager();
		assets.addAssetPath(apk.getAbsolutePath());
		Resources app = RuntimeEnvironment.getApplication().getResources();
		Resources res = new Resources(assets, app.getDisplayMetrics(), app.getConfiguration());
		ShadowPackageManager.resources.put(pkg, res);
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.icon = res.getIdentifier("icon", "drawable", pkg);
		Launcher.pm().installPackage(pi);
		Launcher.installApp(pkg, pkg + ".Main", label, filters);
		return res;
	}

	/** Installs a theme package: its resources and its provider, whose authority is the package name. */
	public static Resources installTheme(String pkg, String dir) throws Exception {
		Resources res = install(pkg, pkg, dir);
		ProviderInfo info = new ProviderInfo();
		info.packageName = pkg;
		info.name = ThemeProvider.class.getName();
		info.authority = pkg;
		info.applicationInfo = Launcher.pm().getInternalMutablePackageInfo(pkg).applicationInfo;
		Launcher.pm().addOrUpdateProvider(info);
		Robolectric.buildContentProvider(ThemeProvider.class).create(info);
		return res;
	}

	/**
	 * Stands for a theme package's provider: getResMap gives the ids of the package's own wallpaper
	 * and first tile background and the colour of the first tile's text.
	 */
	public static class ThemeProvider extends ContentProvider {
		private String authority;

		@Override
		public void attachInfo(Context context, ProviderInfo info) {
			authority = info.authority;
			super.attachInfo(context, info);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			try {
				Resources res = getContext().getPackageManager().getResourcesForApplication(authority);
				Bundle map = new Bundle();
				map.putInt("0", res.getIdentifier("wallpaper", "drawable", authority));
				map.putInt("11", res.getIdentifier("tile1", "drawable", authority));
				map.putInt("1001", res.getColor(res.getIdentifier("text1", "color", authority)));
				return map;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Robolectric answers queryContentProviders with null; this answers with the installed packages' providers. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class ProvidersShadow extends ShadowApplicationPackageManager {
		@Implementation
		@Override
		protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
			List<ProviderInfo> list = new ArrayList<ProviderInfo>();
			for (PackageInfo pi : getInstalledPackages(PackageManager.GET_PROVIDERS))
				if (pi.providers != null)
					for (ProviderInfo p : pi.providers) list.add(p);
			return list;
		}
	}
}
