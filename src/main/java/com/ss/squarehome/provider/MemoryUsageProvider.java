/*
 * Publishes device memory figures to a bound SquareForm and refreshes them every five seconds
 * while the form is visible and in front. onBindForm must run first, because the update loop needs
 * both the form and the ActivityManager that onBindForm fetches. requestFormUpdate starts the loop
 * and onVisibilityChanged stops it. Each update rewrites one reused Bundle and passes it to
 * form.onUpdateForm.
 */
package com.ss.squarehome.provider;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.U;
import com.ss.squarehome.phone.R;

public class MemoryUsageProvider extends DataProvider {
	private ActivityManager activityManager;
	private ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
	private Bundle bundle = new Bundle();
	private Handler handler;
	
	@Override
	public int getId() {
		return C.PROVIDER_MEMORY_USAGE;
	}
	
	@Override
	public String getExtraInfo() {
		return "";
	}

	@Override
	protected void onBindForm(SquareForm s) {
		form = s;
		if(form != null )
			activityManager = (ActivityManager) form.getContext().getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	private Runnable update = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			// Dropping any pending run first keeps at most one scheduled update, however often the
			// runnable is triggered directly.
			if(handler != null)
				handler.removeCallbacks(update);
			if(form != null && activityManager != null) {
				activityManager.getMemoryInfo(memInfo);
				
				// totalMem is only available from API 16
				if(U.getAPILevel() >= 16) {
					bundle.putString("unit", "%");
					// Available memory as a whole percent of total: 1,500 MB free of 3,000 MB
					// gives 50, and text2 then shows 1500mb.
					int val = (int) (100 * memInfo.availMem / memInfo.totalMem);
					bundle.putInt("value1", val);
					bundle.putString("text1", Integer.toString(val));
					
					bundle.putString("text2", Long.toString(memInfo.availMem / 1024 / 1024) + "mb");					
				}
				else {
					bundle.putString("unit", "mb");
					bundle.putInt("value1", (int) (memInfo.availMem / 1024 / 1024));				
					bundle.putString("text2", form.getContext().getString(R.string.available_memory));
				}
				
				form.onUpdateForm(bundle);
				
				// The Handler is created lazily here, so it uses the looper of the thread that
				// first runs the update.
				if(handler == null) handler = new Handler();
				handler.postDelayed(update, 5000);
			}
		}
	};

	@Override
	public void requestFormUpdate() {
		if(form != null)
			update.run();
	}

	@Override
	public boolean onSelected(MainActivity activity) {
		return false;
	}

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		if(visible && !behind) {
			requestFormUpdate();
		} else {
			if(handler != null)
				handler.removeCallbacks(update);
		}
	}
}
