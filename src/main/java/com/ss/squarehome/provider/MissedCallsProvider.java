/*
 * Shows the count and caller names of new missed calls on a bound SquareForm. onBindForm moves a
 * call-log ContentObserver from the old form's resolver to the new one, and any change triggers
 * requestFormUpdate. Each update runs the query on a fresh low-priority thread stored in t. Only
 * the thread still held in t posts its Bundle back through form.post, so a newer request discards
 * the results of an older one.
 */
package com.ss.squarehome.provider;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.phone.R;

public class MissedCallsProvider extends DataProvider {
	private ContentObserver callLogObserver;

	@Override
	public int getId() {
		return C.PROVIDER_MISSED_CALLS;
	}

	@Override
	public String getExtraInfo() {
		return "";
	}

	@Override
	public void onBindForm(SquareForm s) {
		if(form != null)
			form.getContext().getContentResolver().unregisterContentObserver(callLogObserver);
		
		form = s;
		
		if(form != null) {
			// The observer is created once and reused across rebinds, and it delivers changes on
			// the Handler of the thread that first binds.
			if(callLogObserver == null)
			callLogObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					requestFormUpdate();
				}
			};
			
			form.getContext().getContentResolver().registerContentObserver(
					CallLog.Calls.CONTENT_URI, false, callLogObserver);
		}			
	}
	
	@Override
	public void requestFormUpdate() {
		if(form != null) {
			t = new Thread() {
				@Override
				public void run() {
					final Bundle data = getData(this);
					// An older thread whose slot was taken by a newer request drops its data;
					// clearing t afterwards marks that no query is running.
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
	
	private Thread t;

	private Bundle getData(Thread running) {
		// Each query thread builds its text in its own buffer; a shared one mixed overlapping queries.
		StringBuffer strBuf = new StringBuffer();
		// Selects missed calls that are still flagged as new; the sort order below puts them
		// newest first, so the names are listed newest first.
		String where = strBuf.delete(0, strBuf.length()).append(CallLog.Calls.TYPE).append("=").append(CallLog.Calls.MISSED_TYPE).append(" and ").append(CallLog.Calls.NEW).append(">0").toString();
		String[] projection = new String[]{
				CallLog.Calls.CACHED_NAME,
				CallLog.Calls.CACHED_NUMBER_LABEL,
				CallLog.Calls.DATE,
		};

		int count = 0;
		Cursor c = null;
		Bundle bundle = new Bundle();
		try {
			c = form.getContext().getContentResolver().query(
				CallLog.Calls.CONTENT_URI, projection, where, null, CallLog.Calls.DATE + " DESC");

			strBuf.delete(0, strBuf.length());
			String name;
			// stop early when a newer update request has replaced this thread
			while(running == t && c.moveToNext()) {
				try {
					name = c.getString(0);
				} catch(Exception e) {
					name = null;
				}

				// Falls back from the cached name to the cached number label, then to the unknown
				// string, so every row adds exactly one entry.
				if(name == null) {
					try {
						name = c.getString(1);
					} catch(Exception e) {
						name = form.getContext().getString(R.string.unknown);
					}
					if(name == null) name = form.getContext().getString(R.string.unknown);
				}
				
				if(strBuf.length() > 0) strBuf.append(", ");
				strBuf.append(name);
				count++;
			}

			bundle.putString("unit", form.getContext().getString(R.string.missed_calls_text));
			bundle.putInt("value1", count);
			bundle.putString("text2", strBuf.toString());
		} catch(Exception e) {
			// If the query or cursor fails before the values are stored, the returned Bundle is
			// empty.
			e.printStackTrace();
		} finally {
			if(c != null)
				c.close();
			strBuf.delete(0, strBuf.length());
		}
		
		return bundle;
	}

	@Override
	public boolean onSelected(MainActivity activity) {
		return false;
	}

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		
	}
}
