/*
 * Shows the day of the month and the weekday name in the default locale. While the tile is
 * visible, the update runnable refreshes it and reschedules itself for the next local midnight.
 */
package com.ss.squarehome.provider;

import android.os.Bundle;
import android.os.Handler;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateProvider extends DataProvider {

	private SimpleDateFormat df = new SimpleDateFormat("", Locale.getDefault());
	private Handler handler;

	@Override
	public int getId() {
	    return C.PROVIDER_DATE;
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
	public void onBindForm(SquareForm s) {
		form = s;
	}

	@Override
	public void requestFormUpdate() {
		if(form != null) {
			update.run();
		}
	}

	private Bundle getData() {
		Bundle bundle = new Bundle();
		
		Date date = new Date(System.currentTimeMillis());

		// "dd" gives a two-digit day such as 05, and "EEEE" gives the full weekday name.
		df.applyPattern("dd");
		bundle.putString(DataProvider.KEY_TEXT1, df.format(date));
		df.applyPattern("EEEE");
		bundle.putString(DataProvider.KEY_TEXT2, df.format(date));
		
		return bundle;
	}

	private Runnable update = new Runnable() {
	
		@Override
		public void run() {
			if (handler != null)
				handler.removeCallbacks(update);
			if (form != null) {
				form.onUpdateForm(getData());

				if (handler == null)
					handler = new Handler();
				
				// next update at the device's next midnight
				long now = System.currentTimeMillis();
				// For example, at 23:00 local time the remainder is 82,800,000 ms, so the wait is
				// 3,600,000 ms, which is one hour.
				handler.postDelayed(update, 86400000L - (now + TimeZone.getDefault().getOffset(now)) % 86400000L);
			}
		}
	};

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		// The behind flag is ignored here. Hiding the tile cancels the pending midnight run.
		if(visible) {
			requestFormUpdate();
		} else {
			if (handler != null)
				handler.removeCallbacks(update);
		}
	}

}
