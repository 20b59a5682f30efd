/*
 * Shows today's day of the month and weekday, plus the soonest upcoming calendar event and how far
 * away it starts, on a bound SquareForm. Queries run on a low-priority thread held in t. Only the
 * thread still held there posts its Bundle to the form, so newer requests supersede older ones.
 * While the form is visible, the update runnable refreshes at each minute boundary through the
 * form's own message queue, and hiding the form removes the pending tick.
 */
package com.ss.squarehome.provider;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.U;
import com.ss.squarehome.phone.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NextEventProvider extends DataProvider {
	private Thread t;
	private Runnable update = new Runnable() {
		@Override
		public void run() {
			requestFormUpdate();
			// again at the start of the next minute, keeping one pending tick
			if(form != null) {
				form.removeCallbacks(update);
				// Delay to the next whole minute: at 45,300 ms past a minute it waits 14,700 ms.
				form.postDelayed(update, 60000 - System.currentTimeMillis() % 60000);
			}
		}
	};
	
	@Override
	public int getId() {
		return C.PROVIDER_NEXT_EVENT;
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
			t = new Thread() {
				@Override
				public void run() {
					final Bundle data = getData();
					// Results from a superseded thread are dropped; clearing t marks that no query
					// is running.
					if(t == this) {
						if(form != null)
							form.post(new Runnable() {
								@Override
								public void run() {
									if(form != null)
										form.onUpdateForm(data);
								}
							});
						t = null;
					}
				}
			};
		
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	private Bundle getData() {
		Bundle bundle = new Bundle();
		// Each query thread builds its text in its own buffer; a shared one mixed overlapping queries.
		StringBuffer buf = new StringBuffer();

		// A single formatter has its pattern switched for each field; creating it inside the call
		// means threads never share it.
		SimpleDateFormat df = new SimpleDateFormat("", Locale.getDefault());
		Date date = new Date(System.currentTimeMillis());
		df.applyPattern("d");
		bundle.putInt("value1", Integer.parseInt(df.format(date)));
		df.applyPattern("EEEE");
		bundle.putString("unit", df.format(date));
		
		Cursor c = null;
		try {
		// Below API 14 the CalendarContract provider is unavailable, so only the date fields and a
		// message are returned; the finally block still runs.
		if(U.getAPILevel() < 14) {
			bundle.putString("text1", form.getContext().getString(R.string.too_low_version));
			return bundle;
		}
		
		String[] projection = new String[] {
				CalendarContract.Events.CALENDAR_ID,
				CalendarContract.Events.TITLE,
				CalendarContract.Events.EVENT_LOCATION,
				CalendarContract.Events.DESCRIPTION,
				CalendarContract.Events.DTSTART,
				CalendarContract.Events.DTEND,
		};
		
		long now = System.currentTimeMillis();
		// Selects only events starting now or later, in ascending order, so the first row is the
		// soonest one.
		String selection = String.format(Locale.ENGLISH,
				"%s>=%d", CalendarContract.Events.DTSTART, now);
		String sortOrder = CalendarContract.Events.DTSTART + " ASC";

        c = form.getContext().getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, null, sortOrder);
        
        if(c.moveToFirst()) {
        	buf.delete(0, buf.length());
        	String s;
        	// title, location and description, one per line
        	for(int i=1; i<=3; i++) {
        		s = c.getString(i);
        		if(s != null) {
        			s = s.trim();
        			if(s.length() > 0) {
        				if(buf.length() > 0) buf.append("\n");
        				buf.append(s);
        			}
        		}
        	}
        	
        	bundle.putString("text1", buf.length() == 0 ? "" : buf.toString());
        	buf.delete(0, buf.length());
        	
    		long start = c.getLong(4); //dtstart            	
    		// An event more than a day away is counted in days from the next midnight. At 18:00
    		// with an event 30 hours ahead, now moves forward 6 hours, leaving 24 hours, which
    		// reports 2 days.
    		if(start - now > 24*60*60*1000L) {
    			now += getRemainingTimeOfDay();
    			bundle.putString("text2", form.getContext().getString(R.string.day_later, 1 + (start - now) / (24*60*60*1000L)));
    		} else if(start - now > 60*60*1000L) {
    			// Whole hours, truncated: an event 90 minutes away reports 1.
    			bundle.putString("text2", form.getContext().getString(R.string.hour_later, (start - now) / (60*60*1000L)));
    		} else {
    			// Whole minutes, truncated and never below 0.
    			bundle.putString("text2", form.getContext().getString(R.string.minute_later, Math.max(0, (start - now) / (60*1000L))));
    		}
        } else {
        	bundle.putString("text1", form.getContext().getString(R.string.no_event));
        }
		} catch(Exception e) {
			// A failure shows the exception message in text2 in place of the countdown.
			bundle.putString("text2", e.getMessage());
			e.printStackTrace();
		} finally {
			if(c != null && !c.isClosed())
				c.close();
		}

		return bundle;
	}
	
	private long getRemainingTimeOfDay() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		// Milliseconds until the next midnight, computed as a full day minus the time elapsed
		// since today's midnight; at 18:00 this is 6 hours.
		return 24*60*60*1000L - (System.currentTimeMillis() - cal.getTimeInMillis());
	}

	@Override
	public boolean onSelected(MainActivity activity) {
		return false;
	}

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		if(form != null) {
			if(visible) {
				requestFormUpdate();
				form.postDelayed(update, 60000 - System.currentTimeMillis() % 60000);
			} else
				form.removeCallbacks(update);
		}
	}
}
