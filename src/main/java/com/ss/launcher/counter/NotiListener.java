/*
 * Tracks active status-bar notifications for a launcher. While the service is bound as a
 * notification listener, every post, removal, bind or unbind schedules a recount on the handler.
 * The recount rebuilds a static per-package count map and broadcasts ACTION_ON_UPDATE_COUNTS,
 * after which readers call getCount(String). The static instance field is set only between onBind
 * and onUnbind, and every static helper returns an empty result while it is null. Counts normally
 * come from each notification's number field, but for two specific packages they are read from the
 * text of the inflated notification layout.
 */
package com.ss.launcher.counter;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class NotiListener extends NotificationListenerService {

	public static final String ACTION_ON_UPDATE_COUNTS = "com.ss.launcher.counter.ACTION_ON_UPDATE_COUNTS";
	
	/**
	 * Set in onBind and cleared in onUnbind; the static helpers reach the live service only
	 * through it.
	 */
	private static NotiListener instance;
	/**
	 * Shared between the recount, which rebuilds it wholesale, and getCount(String), which reads
	 * it; keys are package names.
	 */
	private static HashMap<String, Integer> notiCounts = new HashMap<String, Integer>();
	
	public Handler handler = new Handler();
	
	private Runnable update = new Runnable() {
		@Override
		public void run() {
			updateAllNotificationCounts();
		}
	};
	
	public static boolean isBinded() {
		return instance != null;
	}
	
	/**
	 * Removing before posting folds a burst of callbacks queued before the runnable runs into a
	 * single recount on the handler's thread.
	 */
	private void postUpdateAllNotificationCounts() {
		handler.removeCallbacks(update);
		handler.post(update);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		instance = this;
		postUpdateAllNotificationCounts();
		return super.onBind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Cleared before the recount is posted, so that recount empties the map and broadcasts
		// zero counts.
		instance = null;
		postUpdateAllNotificationCounts();
		return super.onUnbind(intent);
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		postUpdateAllNotificationCounts();
	}
	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		postUpdateAllNotificationCounts();
	}
	
	private void updateAllNotificationCounts() {
		// The map is emptied first, so when unbound the broadcast carries no counts, and if the
		// listing throws midway it carries only the packages summed so far.
		notiCounts.clear();
		
		if (instance != null) {
			try {
				StatusBarNotification[] list = getActiveNotifications();
				if (list != null) {
					for (int i = 0; i < list.length; i++) {
						StatusBarNotification sbn = list[i];
						// Notifications without an icon are skipped, both here and in
						// getStatusBarNotifications.
						if (sbn.getNotification().icon == 0)
							continue;
						
						// Sums per package: two notifications with number 3 and 0 add 3 and max(1,
						// 0) = 1, giving 4.
						int count = (notiCounts.containsKey(sbn.getPackageName()) ? notiCounts.get(sbn.getPackageName()) : 0) + getCount(sbn);
						notiCounts.put(sbn.getPackageName(), count);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		
		Intent intent = new Intent(ACTION_ON_UPDATE_COUNTS);
		sendBroadcast(intent);
	}
	
	/**
	 * Counts notifications with an icon from cmp's package and appends each one to out when out is
	 * non-null; returns 0 when unbound or if the listing throws.
	 */
	static int getStatusBarNotifications(ComponentName cmp, List<StatusBarNotification> out) {
		NotiListener instance = NotiListener.instance;
		try {
			if (instance != null) {
				StatusBarNotification[] list = NotiListener.instance.getActiveNotifications();
				int count = 0;
				if (list != null) {
					for (int i = 0; i < list.length; i++) {
						StatusBarNotification sbn = list[i];
						if (sbn.getNotification().icon != 0 && sbn.getPackageName().equals(cmp.getPackageName())) {
							count++;
							if (out != null)
								out.add(sbn);
						}
					}
				}
				
				return count;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Picks the notification of pname with the greatest post time, with or without an icon; the
	 * strict comparison keeps the earlier array entry on a tie, and null means none was found.
	 */
	private static StatusBarNotification getLatestStatusBarNotification(String pname) {
		NotiListener instance = NotiListener.instance;
		try {
			if (instance != null) {
				StatusBarNotification[] list = NotiListener.instance.getActiveNotifications();
				StatusBarNotification latest = null;
				if (list != null) {
					long latestTime = 0;
					for (int i = 0; i < list.length; i++) {
						StatusBarNotification sbn = list[i];
						if (sbn.getPackageName().equals(pname)) {
							if (sbn.getPostTime() > latestTime) {
								latest = sbn;
								latestTime = latest.getPostTime();
							}
						}
					}
				}
				
				return latest;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns false when unbound or when sending throws, as for a null contentIntent; an
	 * auto-cancel notification is also dismissed after a successful send.
	 */
	static boolean launchNotificationIntent(StatusBarNotification sbn) {
		if (instance != null) {
			try {
				sbn.getNotification().contentIntent.send();
				if ((sbn.getNotification().flags & Notification.FLAG_AUTO_CANCEL) == Notification.FLAG_AUTO_CANCEL)
					instance.cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	static void cancelNotification(StatusBarNotification sbn) {
		if (instance != null)
			instance.cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
	}
	
	private int getCount(StatusBarNotification sbn) {
		Notification noti = sbn.getNotification();
		// At least 1, so a notification whose number is 0 still counts once.
		int defCount = Math.max(1, noti.number);
		boolean viber = false;
		if (sbn.getPackageName().equals("com.whatsapp") || (viber = sbn.getPackageName().equals("com.viber.voip"))) {
			if (noti.number >= 1) {
				return noti.number;
			} else {
				// These apps leave number unset; read the count from the text shown in the notification layout
				try {
					RemoteViews views = noti.bigContentView;
					if (views == null)
						views = noti.contentView;
					
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflates the notification's own layout locally and reapplies the remote
					// actions so the text views hold what the shade shows; a null layout or an
					// inflate failure lands in the catch and yields defCount.
					ViewGroup localView = (ViewGroup) inflater.inflate(views.getLayoutId(), null);
					views.reapply(getApplicationContext(), localView);
					String text = getTheLastTextViewString(localView);
					if (viber) {
						// The whole text must parse as an integer; anything else throws and falls
						// back to defCount.
						return Integer.parseInt(text);
					} else {
						if (buf == null)
							buf = new StringBuffer();
						else
							buf.delete(0, buf.length());

						// Takes the largest run of digits, at least 1: for "5 new messages in 12
						// chats" the runs 5 and 12 give 12. A null text throws in length() and
						// yields defCount.
						int count = 1;
						for (int i = 0; i < text.length(); i++) {
							char c = text.charAt(i);
							if (Character.isDigit(c)) {
								buf.append(c);
							} else if (buf.length() > 0) {
								int value = Integer.parseInt(buf.toString());
								if (value > count)
									count = value;
								buf.delete(0, buf.length());
							}
						}
						if (buf.length() > 0) {
							int value = Integer.parseInt(buf.toString());
							if (value > count)
								count = value;
						}
						return count;
					}
				} catch (Exception e) {
					return defCount;
				}
			}
		}
		
		return defCount;
	}
	
	/**
	 * Scratch buffer reused across calls to collect digit runs.
	 */
	private StringBuffer buf;
	
	/**
	 * Scans children from last to first, descending into groups, and returns the first non-empty
	 * text it meets, so the bottom-most text in layout order wins; null when there is none.
	 */
	private String getTheLastTextViewString(ViewGroup parent) {
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			View child = parent.getChildAt(i);
			if (child instanceof TextView) {
				String text = ((TextView) child).getText().toString();
				if (!TextUtils.isEmpty(text))
					return text;
			} else if (child instanceof ViewGroup) {
				String text = getTheLastTextViewString((ViewGroup) child);
				if (text != null)
					return text;
			}
		}
		
		return null;
	}
	
	/**
	 * Reads only the cached map, so the value lags until the posted recount has run; 0 for a null
	 * or unknown package.
	 */
	public static int getCount(String pname) {
		if (pname == null)
			return 0;
		
		Integer count = notiCounts.get(pname);
		return count == null ? 0 : count;
	}
	
	/**
	 * Ticker text of the newest notification from pname, or null when unbound, when there is none,
	 * or when it has no ticker.
	 */
	public static CharSequence getText(String pname) {
		if (pname == null)
			return null;
		
		StatusBarNotification sbn = getLatestStatusBarNotification(pname);
		if (sbn == null)
			return null;
		return sbn.getNotification().tickerText;
	}
}
