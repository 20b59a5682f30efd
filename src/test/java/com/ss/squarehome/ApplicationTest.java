/*
 * Robolectric tests of the app-wide state that the Application object keeps: run counts, custom
 * labels and icons, hidden apps, the app list's response to package broadcasts, and the key check.
 * Each test installs test apps through Launcher and changes state on the running Application. It
 * then reads that state back, either directly or from a second Application that newStart builds
 * over the same base context, to show what a new start keeps. The app list can change after a
 * broadcast returns, so waitFor sleeps and idles the main looper until the app-changed callback
 * has run the expected number of times.
 */
package com.ss.squarehome;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Rules only Application holds, on the Application the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	/**
	 * The short component form that findAppInfo takes: the package, a slash, then the class
	 * relative to that package.
	 */
	static final String ALPHA = "com.example.alpha/.Main";

	static Application app() {
		return (Application) RuntimeEnvironment.getApplication();
	}

	/** A new process start: the manifest's application class, created, attached and started again. */
	static Application newStart() throws Exception {
		Context base = app().getBaseContext();
		// The class is loaded by the name in the application info, so the test gets whatever
		// Application subclass the manifest declares, created with its no-argument constructor.
		Application fresh = (Application) Class.forName(base.getApplicationInfo().className).newInstance();
		// attachBaseContext is protected on ContextWrapper, so it is called by reflection. Sharing
		// the first instance's base context lets the new instance read the preferences and files
		// the first one wrote.
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext", ClassParameter.from(Context.class, base));
		fresh.onCreate();
		// The same order the tests use on the live instance: create first, then load the list
		// before any lookup.
		fresh.loadNotHiddens();
		return fresh;
	}

	@Test
	public void runsCustomIconsLabelsAndHiddenAppsAreKeptAcrossANewStart() throws Exception {
		Launcher.installApp("com.example.alpha", "com.example.alpha.Main", "Alpha");
		Launcher.installApp("com.example.bravo", "com.example.bravo.Main", "Bravo");
		File png = AppDrawerJobsTest.png();
		Application app = app();
		app.loadNotHiddens();
		app.increaseRun("com.example.alpha", "com.example.alpha.Main");
		app.increaseRun("com.example.alpha", "com.example.alpha.Main");
		AppInfo alpha = app.findAppInfo(ALPHA);
		alpha.setCustomLabel(app, "Mine");
		// The label map is static on AppInfo and is written to storage under C.LABEL_MAP, so the
		// new start below can read it back.
		U.saveJSONObject(app, AppInfo.labelMap, C.LABEL_MAP);
		alpha.setCustomIcon(app, png.getPath());
		U.saveJSONObject(app, AppInfo.iconMap, C.ICON_MAP);
		app.setHidden(app.findAppInfo("com.example.bravo/.Main"), true);
		// The hidden set is committed before the restart, because the assertions read it only from
		// the new instance.
		app.commitHiddens();

		Application again = newStart();
		// The static instance no longer refers to the first Application, so every check below
		// reads what the new start loaded.
		assertNotSame(app, Application.getInstance());
		AppInfo alpha2 = again.findAppInfo(ALPHA);
		assertNotSame(alpha, alpha2);
		// The two increaseRun calls above give a count of 2.
		assertEquals(2, again.getRun(alpha2));
		assertEquals("Mine", alpha2.getLabel(again));
		assertEquals(30, ((BitmapDrawable) alpha2.getIcon(again)).getBitmap().getWidth());
		assertEquals("Bravo", again.getHiddens().get(0).getLabel(again));
		// The app that getHiddens returns is absent from getNotHiddens, so the two lists share no
		// entry.
		assertFalse(again.getNotHiddens().contains(again.getHiddens().get(0)));
	}

	static void waitFor(int[] count, int n) throws InterruptedException {
		// At most 100 rounds of 20 ms each, about two seconds of real time, before the count is
		// checked.
		for (int i = 0; i < 100 && count[0] < n; i++) {
			Thread.sleep(20);
			// Idling runs whatever was posted to the main thread in the meantime, and that is
			// where the callback can run.
			ShadowLooper.idleMainLooper();
		}
		assertEquals(n, count[0]);
	}

	@Test
	public void theAppListFollowsPackagesAddedAndRemoved() throws Exception {
		Application app = app();
		app.loadNotHiddens();
		final int[] changed = { 0 };
		app.registerCallbackOnAppChanged(new Runnable() {
			@Override
			public void run() {
				changed[0]++;
			}
		});
		// Alpha is not installed yet, so the list has no entry for it.
		assertNull(app.findAppInfo(ALPHA));

		Launcher.installApp("com.example.alpha", "com.example.alpha.Main", "Alpha");
		// The broadcast is sent by hand after the install, so the Application learns of the new
		// package the same way it would from the system.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.alpha")));
		waitFor(changed, 1);
		assertEquals("Alpha", app.findAppInfo(ALPHA).getLabel(app));

		// Both the activity and the package are removed, so the package manager no longer resolves
		// Alpha's launcher activity.
		Launcher.pm().removeActivity(new ComponentName("com.example.alpha", "com.example.alpha.Main"));
		Launcher.pm().removePackage("com.example.alpha");
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.alpha")));
		waitFor(changed, 2);
		assertNull(app.findAppInfo(ALPHA));
	}

	@Test
	public void hasNoKeyWithoutTheKeyApp() throws Exception {
		assertFalse(app().hasKey());
		Launcher.installApp("com.example.alpha", "com.example.alpha.Main", "Alpha");
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.alpha")));
		ShadowLooper.idleMainLooper();
		// Installing an unrelated package does not grant the key, neither on the running instance
		// nor after a new start.
		assertFalse(app().hasKey());
		assertFalse(newStart().hasKey());
	}
}
