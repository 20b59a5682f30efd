/*
 * Shows the time, with an AM/PM marker as the unit in 12-hour mode, and a date whose format
 * depends on the tile's width. While the tile is visible, it refreshes at each minute boundary.
 */
package com.ss.squarehome.provider;

import android.os.Bundle;
import android.os.Handler;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.P;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.phone.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeProvider extends DataProvider {

	private SimpleDateFormat df = new SimpleDateFormat("", Locale.getDefault());
	private Handler handler;

	@Override
	public int getId() {
	    return C.PROVIDER_DATE_TIME;
	}

	@Override
	public String getExtraInfo() {
	    return "";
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

		// In 24-hour mode the unit is empty, so no marker shows. 12-hour mode puts the locale's
		// marker from pattern "a" into the unit.
		if (P.use24HourFormat(form.getContext())) {
			df.applyPattern("HH:mm");
			bundle.putString(DataProvider.KEY_TEXT1, df.format(date));
			bundle.putString(DataProvider.KEY_UNIT, "");
		} else {
			df.applyPattern("hh:mm");
			bundle.putString(DataProvider.KEY_TEXT1, df.format(date));
			df.applyPattern("a");
			bundle.putString(DataProvider.KEY_UNIT, df.format(date));
		}

		// Tiles wider than one cell use the long date format resource.
		if (form.widthNum() > 1) {
			df.applyPattern(form.getContext().getString(R.string.date_format_long));
		} else {
			df.applyPattern(form.getContext().getString(R.string.date_format));
		}
		bundle.putString(DataProvider.KEY_TEXT2, df.format(date));
		
		return bundle;
	}

	private Runnable update = new Runnable() {
	
		@Override
		public void run() {
			// Removing the pending run first keeps a single run scheduled when run is called
			// directly.
			if (handler != null)
				handler.removeCallbacks(update);
			if (form != null) {
				form.onUpdateForm(getData());

				if (handler == null)
					handler = new Handler();
				
				// Waits until the next whole minute. At 12,500 ms past a minute the delay is
				// 47,500 ms, so the clock changes on the minute.
				handler.postDelayed(update, 1000 * 60 - System.currentTimeMillis() % (1000 * 60));
			}
		}
	};

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		if(visible) {
			requestFormUpdate();
		} else {
			if (handler != null)
				handler.removeCallbacks(update);
		}
	}

	@Override
	public boolean onSelected(MainActivity activity) {
		return false;
	}

}
