/*
 * Shows the current time on a bound SquareForm and refreshes it at each minute boundary while the
 * form is visible. The update runnable formats the time, hands the Bundle to form.onUpdateForm,
 * and reposts itself on a lazily created Handler. Hiding the form removes the pending run.
 */
package com.ss.squarehome.provider;

import android.os.Bundle;
import android.os.Handler;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.P;
import com.ss.squarehome.SquareForm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeProvider extends DataProvider {
	private Handler handler;
	/**
	 * A shared formatter whose pattern is switched for each field on every update.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("", Locale.getDefault());

	@Override
	public int getId() {
		return C.PROVIDER_TIME;
	}
	
	@Override
	public String getExtraInfo() {
		return "";
	}

	@Override
	public void onBindForm(SquareForm s) {
		form = s;
	}
	
	private Runnable update = new Runnable() {
		@Override
		public void run() {
			// Removing any pending run first keeps a single scheduled update, even when
			// requestFormUpdate calls in directly.
			if(handler != null)
				handler.removeCallbacks(update);
			if(form != null) {
				form.onUpdateForm(getData());
				if(handler == null) handler = new Handler();
				// next update at the start of the next minute
				handler.postDelayed(update, 60000 - System.currentTimeMillis() % 60000);
			}
		}
	};

	@Override
	public void requestFormUpdate() {
		if(form != null)
			update.run();
	}

	private Bundle getData() {
		Bundle bundle = new Bundle();
		Date date = new Date(System.currentTimeMillis());
		if (P.use24HourFormat(form.getContext())) {
			df.applyPattern("HH:mm");
			bundle.putString("text1", df.format(date));
			bundle.putString("text2", "");
		} else {
			// The 12-hour clock splits out the marker: 13:05 gives text1 as 1:05 and text2 as the
			// locale's PM marker.
			df.applyPattern("h:mm");
			bundle.putString("text1", df.format(date));
			df.applyPattern("a");
			bundle.putString("text2", df.format(date));
		}
		
		return bundle;
	}

	@Override
	public boolean onSelected(MainActivity activity) {
		return false;
	}

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		if(visible)
			requestFormUpdate();
		else if(handler != null)
			handler.removeCallbacks(update);
	}
}
