/*
 * Gives an app tile a second text line holding the target activity's English label, upper-cased.
 * It reads the other package's resources through a Resources object set to an English locale. Any
 * failure leaves the line as an empty string.
 */
package com.ss.squarehome.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;

import java.util.Locale;

public class EnglishLabelProvider extends DataProvider {

	@Override
	public int getId() {
		return C.PROVIDER_ENGLISH_LABEL;
	}

	@Override
	public String getExtraInfo() {
		return "";
	}

	@Override
	public boolean onSelected(MainActivity activity) {
		return false;
	}

	@Override
	protected void onBindForm(SquareForm s) {
		form = s;
	}

	@Override
	public void requestFormUpdate() {
		if(form != null) {
			form.onUpdateForm(getData());
		}
	}

	private Bundle getData() {
		Bundle data = new Bundle();
		
		try {
			ComponentName cmp = form.getIntent().getComponent();
			Context context = form.getContext();
			Context remoteContext = context.createPackageContext(cmp.getPackageName(), Context.CONTEXT_IGNORE_SECURITY);
			Configuration conf = new Configuration(context.getResources().getConfiguration());
			conf.locale = Locale.ENGLISH;
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setTo(context.getResources().getDisplayMetrics());
			Resources res = new Resources(remoteContext.getAssets(), metrics, conf);
			ActivityInfo info = remoteContext.getPackageManager().getActivityInfo(cmp, 0);
			// An activity without its own label (labelRes of 0) uses the application's label
			// instead.
			String label = res.getString(info.labelRes != 0 ? info.labelRes : info.applicationInfo.labelRes);
			data.putString(DataProvider.KEY_TEXT2, label.toUpperCase(Locale.ENGLISH));
			// res is built on remoteContext's AssetManager, so its configuration is set back to
			// the default locale after reading.
			conf.locale = Locale.getDefault();
			res.updateConfiguration(conf, metrics);
		} catch (Exception e) {
			// Failures, such as an uninstalled package or an intent without a component, still
			// produce an empty TEXT2.
			e.printStackTrace();
			data.putString(DataProvider.KEY_TEXT2, "");
		}
		
		return data;
	}

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		
	}

}
