/*
 * Provides a settings preference that checks whether this package resolves the default home intent
 * and, when tapped, starts the system's home selection again. isDefaultLauncher returns true only
 * when the activity resolved for MAIN with HOME and DEFAULT belongs to this package; a null
 * resolution gives false.
 */
package com.ss.launcher.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.util.AttributeSet;

public class CheckDefaultHomePreference extends Preference {

	public CheckDefaultHomePreference(Context context) {
		super(context);
	}

	public CheckDefaultHomePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CheckDefaultHomePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public static boolean isDefaultLauncher(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
		return resolveInfo != null && resolveInfo.activityInfo.applicationInfo.packageName.equals(context.getPackageName());
	}
	
	@Override
	protected void onClick() {
		PackageManager pm = getContext().getPackageManager();
		// The FakeHome component of this package is enabled only around starting the HOME intent
		// and disabled right after; DONT_KILL_APP keeps the running process alive across both
		// changes.
		ComponentName cmp = new ComponentName(getContext().getPackageName(), "com.ss.utils.FakeHome");
		pm.setComponentEnabledSetting(cmp , PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		getContext().startActivity(selector);
		pm.setComponentEnabledSetting(cmp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
}
