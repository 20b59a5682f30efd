package com.ss.squarehome.provider;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.phone.R;

/**
 * Counts the unread SMS in the inbox and lists their senders' addresses.
 */
public class UnreadMessagesProvider extends DataProvider {
	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
	private static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");

	private ContentObserver smsObserver;

	@Override
	public int getId() {
		return C.PROVIDER_UNREAD_MESSAGES;
	}

	@Override
	public String getExtraInfo() {
		return "";
	}

	@Override
	public void onBindForm(SquareForm s) {
		if(form != null)
			form.getContext().getContentResolver().unregisterContentObserver(smsObserver);

		form = s;

		if(form != null) {
			if(smsObserver == null)
			smsObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					requestFormUpdate();
				}
			};

			form.getContext().getContentResolver().registerContentObserver(
					SMS_URI, true, smsObserver);
			form.getContext().getContentResolver().registerContentObserver(
					MMS_SMS_URI, true, smsObserver);
		}
	}

	@Override
	public void requestFormUpdate() {
		if(form != null) {
			t = new Thread() {
				@Override
				public void run() {
					final Bundle data = getData(this);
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
		String[] projection = new String[]{
				"address",
				"date",
		};

		int count = 0;
		Cursor c = null;
		Bundle bundle = new Bundle();
		try {
			c = form.getContext().getContentResolver().query(
				SMS_INBOX_URI, projection, "read = ?", new String[]{ "0" }, "date DESC");

			strBuf.delete(0, strBuf.length());
			String name;
			// stop early when a newer update request has replaced this thread
			while(running == t && c.moveToNext()) {
				try {
					name = c.getString(0);
				} catch(Exception e) {
					name = null;
				}

				if(name == null)
					name = form.getContext().getString(R.string.unknown);

				if(strBuf.length() > 0) strBuf.append(", ");
				strBuf.append(name);
				count++;
			}

			bundle.putString("unit", form.getContext().getString(R.string.unread_messages_text));
			bundle.putInt("value1", count);
			bundle.putString("text2", strBuf.toString());
		} catch(Exception e) {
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
