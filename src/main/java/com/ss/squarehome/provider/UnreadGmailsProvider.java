package com.ss.squarehome.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;

/**
 * Sums the unread conversations in the inbox of every Google account, read from the Gmail app's
 * public labels provider.
 */
public class UnreadGmailsProvider extends DataProvider {
	private static final String ACCOUNT_TYPE = "com.google";
	private static final String LABELS_URI_FORMAT = "content://com.google.android.gm/%s/labels";
	private static final String CANONICAL_NAME = "canonicalName";
	private static final String NUM_UNREAD_CONVERSATIONS = "numUnreadConversations";
	private static final String INBOX = "^i";

	private ContentObserver labelsObserver;

	@Override
	public int getId() {
		return C.PROVIDER_UNREAD_GMAILS;
	}

	@Override
	public String getExtraInfo() {
		return "";
	}

	private Uri[] getLabelsUris() {
		Account[] accounts = AccountManager.get(form.getContext()).getAccountsByType(ACCOUNT_TYPE);
		Uri[] uris = new Uri[accounts.length];
		for(int i = 0; i < accounts.length; i++)
			uris[i] = Uri.parse(String.format(LABELS_URI_FORMAT, Uri.encode(accounts[i].name)));
		return uris;
	}

	@Override
	public void onBindForm(SquareForm s) {
		if(form != null)
			form.getContext().getContentResolver().unregisterContentObserver(labelsObserver);

		form = s;

		if(form != null) {
			if(labelsObserver == null)
			labelsObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					requestFormUpdate();
				}
			};

			try {
				for(Uri uri : getLabelsUris())
					form.getContext().getContentResolver().registerContentObserver(
							uri, false, labelsObserver);
			} catch(Exception e) {
				e.printStackTrace();
			}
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
		String[] projection = new String[]{
				CANONICAL_NAME,
				NUM_UNREAD_CONVERSATIONS,
		};

		int count = 0;
		Bundle bundle = new Bundle();
		try {
			for(Uri uri : getLabelsUris()) {
				// stop early when a newer update request has replaced this thread
				if(running != t) break;

				Cursor c = null;
				try {
					c = form.getContext().getContentResolver().query(uri, projection, null, null, null);
					while(c.moveToNext()) {
						if(INBOX.equals(c.getString(0))) {
							count += c.getInt(1);
							break;
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					if(c != null)
						c.close();
				}
			}

			bundle.putInt("value1", count);
		} catch(Exception e) {
			e.printStackTrace();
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
