/*
 * Helpers for working with the separate popup-widget package: they check whether it is installed,
 * what its signing certificate is and what its version is, open an app-store page for it, and
 * build intents that create or edit its shortcuts. checkInstallation guards configurePopupWidget.
 * openMarketToDownload gets its intent from getMarketOpenIntent, which tries two store URI schemes
 * and checks each with isIntentAvailable.
 */
package com.ss.popupWidget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class Utils
{
	/**
	 * isPopupWidget checks a shortcut's data URI against this prefix to decide whether it belongs
	 * to the popup widget.
	 */
	private static final String PREFIX = "popupWidget://pid/";
	private static final String CREATE_SHORTCUT_ACTIVITY = "com.ss.popupWidget.MainActivity";
	public static final String ACTION_DELETE = "com.ss.popupWidget.DELETE";

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_NOT_INSTALLED_OR_LOW_VERSION = -1;
	public static final int RESULT_PIRATED = -2;
	public static final String PACKAGE_NAME = "com.ss.popupWidget";

	public static ComponentName getCreateShortcutActivity()
	{
		return new ComponentName(PACKAGE_NAME, CREATE_SHORTCUT_ACTIVITY);
	}

	public static int checkInstallation(Context context)
	{
		// The result starts as not-installed, so a NameNotFoundException falls through and returns
		// this value.
		int result = RESULT_NOT_INSTALLED_OR_LOW_VERSION;
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(PACKAGE_NAME, PackageManager.GET_SIGNATURES);
			// Only the first signature is compared. A mismatch returns RESULT_PIRATED without
			// looking at the version. A matching package with a version code below 20100 keeps the
			// not-installed-or-low-version result.
			if (1790584079 != info.signatures[0].hashCode())
				result = RESULT_PIRATED;
			else if (info.versionCode >= 20100)
				result = RESULT_SUCCESS;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return result;
	}

	public static boolean openMarketToDownload(Context context)
	{
		boolean result = false;
		Intent marketIntent = getMarketOpenIntent(context);
		if (marketIntent != null)
		{
			// The flag is needed because the caller's context need not be an Activity.
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				// If starting the activity fails, the exception is logged and the method returns
				// false.
				context.startActivity(marketIntent);
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	private static Intent getMarketOpenIntent(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + PACKAGE_NAME));
		// The market: scheme is tried first and the amzn: scheme second. The method returns null
		// when no activity resolves either one.
		if (!isIntentAvailable(context, intent))
		{
			intent.setData(Uri.parse("amzn://apps/android?p=" +  PACKAGE_NAME));
			if (!isIntentAvailable(context, intent))
				intent = null;
		}
		return intent;
	}

	private static boolean isIntentAvailable(Context context, Intent intent)
	{
		final PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY.
		return (list.size() > 0);
	}

	public static Intent getIntentToCreateShortcut()
	{
		Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		intent.setComponent(getCreateShortcutActivity());
		return intent;
	}

	public static boolean isPopupWidget(Intent shortcut)
	{
		// A shortcut with no data returns false instead of throwing.
		return (shortcut.getDataString() != null && shortcut.getDataString().startsWith(PREFIX));
	}

	public static int configurePopupWidget(Activity context, Intent shortcut)
	{
		// The edit activity is started only on success, and any other status code goes back for
		// the caller to handle.
		int result = checkInstallation(context);
		if (result == RESULT_SUCCESS)
		{
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setData(shortcut.getData());
			context.startActivity(intent);
		}
		return result;
	}
}
