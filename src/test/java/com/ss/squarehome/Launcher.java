/*
 * Sets up Robolectric's package manager and starts the launcher the way a device would. installApp
 * registers a package with an exported launcher activity and any extra filters. start builds
 * MainActivity from a home intent and then waits in settle until app loading is done. findByText
 * searches a view tree for shown text. Everything works on the one Robolectric application, so
 * packages must be installed before start for the launcher to find them.
 */
package com.ss.squarehome;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: installs apps in Robolectric's package manager and starts the launcher as Android does. */
public class Launcher {

	public static ShadowPackageManager pm() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
	}

	/** Installs a package with one launcher activity that also answers the given filters. */
	public static ComponentName installApp(String pkg, String cls, String label, IntentFilter... filters) {
		ComponentName cn = new ComponentName(pkg, cls);
		// Reuses a package that is already installed, so a second call for the same package only
		// adds another activity to it.
		PackageInfo pi = pm().getInternalMutablePackageInfo(pkg);
		if (pi == null) {
			pi = new PackageInfo();
			pi.packageName = pkg;
			pi.versionName = "1";
			// Seven days back: 7 × 24 × 3600 × 1000 = 604,800,000 ms before now.
			pi.firstInstallTime = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = pkg;
			pi.applicationInfo.nonLocalizedLabel = label;
			pi.applicationInfo.enabled = true;
			pm().installPackage(pi);
		}
		ActivityInfo ai = new ActivityInfo();
		ai.packageName = pkg;
		ai.name = cls;
		ai.nonLocalizedLabel = label;
		ai.exported = true;
		ai.enabled = true;
		ai.applicationInfo = pi.applicationInfo;
		pm().addOrUpdateActivity(ai);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Every app gets the MAIN and LAUNCHER filter so the launcher's app query finds it; the
		// caller's filters are added on top.
		pm().addIntentFilterForActivity(cn, launcher);
		for (IntentFilter f : filters) pm().addIntentFilterForActivity(cn, f);
		return cn;
	}

	public static IntentFilter filter(String action, String... categories) {
		IntentFilter f = new IntentFilter(action);
		// CATEGORY_DEFAULT is needed because implicit startActivity intents carry it and match
		// only filters that declare it.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		for (String c : categories) f.addCategory(c);
		return f;
	}

	public static ActivityController<MainActivity> start() {
		// Robolectric keeps the app's statics between tests; this start loads the apps anew
		ReflectionHelpers.setStaticField(Application.class, "applicationsLoaded", false);
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, home).setup();
		settle();
		return c;
	}

	/** Lets the launcher's worker threads and the main looper finish their work. */
	public static void settle() {
		// At most 40 rounds of about 25 ms each, roughly a second. The loop stops no earlier than
		// the tenth round (i = 9), and only once the apps are loaded.
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(25); } catch (InterruptedException e) { }
			if (i > 8 && Application.isApplicationsLoaded()) { ShadowLooper.idleMainLooper(); break; }
		}
		// A last idle runs whatever was posted during the final round.
		ShadowLooper.idleMainLooper();
	}

	public static View findByText(View v, String text) {
		// Searches depth first and returns the first match in child order. Views that are not
		// shown, such as those inside a hidden parent, are skipped, and null means no match.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findByText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
