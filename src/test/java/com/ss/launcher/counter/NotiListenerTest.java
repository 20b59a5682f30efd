/*
 * Tests the notification listener's per-package counts and the app tile that shows them. bind
 * creates and binds the service; post adds each notification to the shadow's active list before
 * calling onNotificationPosted, so what the listener reads back matches what it was told, then
 * runs the main looper. The first test checks that the tile shows counts and the newest ticker
 * only once Tiles.wake refreshes it; the second checks which notifications count and how two
 * messenger packages' counts are read from their text.
 */
package com.ss.launcher.counter;

import static com.ss.squarehome.provider.Tiles.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import com.ss.squarehome.Launcher;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.phone.R;
import com.ss.squarehome.provider.Tiles;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotiListenerTest {
	Context ctx = RuntimeEnvironment.getApplication();
	NotiListener svc;

	@Test
	public void listenerCountsNotificationsPerPackageAndTheTileShowsThemWhenItNextShows() throws Exception {
		Launcher.installApp("com.example.chat", "com.example.chat.Main", "Chat");
		MainActivity a = Tiles.start("type:0,w:2,layout:7,pId:10,pInfo:'',cmp:'com.example.chat/.Main'");
		bind();
		post("com.example.chat", 1, "Ann: hi", 1000, 0, null);
		StatusBarNotification bob = post("com.example.chat", 2, "Bob: three", 2000, 3, null);
		post("com.example.other", 1, "Other", 3000, 0, null);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(NotiListener.ACTION_ON_UPDATE_COUNTS, sent.get(sent.size() - 1).getAction());
		// without the key the count broadcast refreshes nothing
		assertEquals("0", text(a, 0, R.id.value1));
		Tiles.wake();
		// Ann's notification has number 0 and counts as one, Bob's has number 3, so the chat
		// package shows 1 + 3 = 4; the other package adds nothing, and the text is Bob's, the
		// later of the two.
		assertEquals("4", text(a, 0, R.id.value1));
		assertEquals("Bob: three", text(a, 0, R.id.text2));

		// Cancelling through the service takes Bob off the active list before the removal
		// callback, so the count left is Ann's alone.
		svc.cancelNotification(bob.getKey());
		svc.onNotificationRemoved(bob);
		ShadowLooper.idleMainLooper();
		Tiles.wake();
		assertEquals("1", text(a, 0, R.id.value1));
		assertEquals("Ann: hi", text(a, 0, R.id.text2));
	}

	@Test
	public void iconlessNotificationsDoNotCountAndMessengerCountsAreReadFromTheirText() throws Exception {
		bind();
		post("com.example.chat", 1, "silent", 1000, 5, null);
		// The text2 view carries the text the count is read from: 12 from "12 messages from 3
		// chats", and 7 from "7" below.
		RemoteViews wa = new RemoteViews(ctx.getPackageName(), R.layout.square_layout_18);
		wa.setTextViewText(R.id.text2, "12 messages from 3 chats");
		post("com.whatsapp", 1, "WhatsApp", 1000, 0, wa);
		RemoteViews viber = new RemoteViews(ctx.getPackageName(), R.layout.square_layout_18);
		viber.setTextViewText(R.id.text2, "7");
		post("com.viber.voip", 1, "Viber", 1000, 0, viber);
		assertEquals(0, NotiListener.getCount("com.example.chat"));
		assertEquals(12, NotiListener.getCount("com.whatsapp"));
		assertEquals(7, NotiListener.getCount("com.viber.voip"));
	}

	void bind() {
		svc = Robolectric.buildService(NotiListener.class).create().get();
		svc.onBind(new Intent(NotificationListenerService.SERVICE_INTERFACE));
		ShadowLooper.idleMainLooper();
	}

	StatusBarNotification post(String pkg, int id, String ticker, long time, int number, RemoteViews content) {
		Notification n = new Notification();
		// Only the ticker "silent" gets no icon, which is how the second test builds a
		// notification that must not count despite its number 5.
		n.icon = ticker.equals("silent") ? 0 : android.R.drawable.stat_notify_chat;
		n.tickerText = ticker;
		n.number = number;
		n.contentView = content;
		StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n, Process.myUserHandle(), null, time);
		shadowOf(svc).addActiveNotification(sbn);
		svc.onNotificationPosted(sbn);
		ShadowLooper.idleMainLooper();
		return sbn;
	}
}
