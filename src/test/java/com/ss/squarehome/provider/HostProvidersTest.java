package com.ss.squarehome.provider;

import static com.ss.squarehome.provider.Tiles.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import com.ss.squarehome.Launcher;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.phone.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Tiles fed by the host's content providers, here stand-ins registered under the hosts' authorities. */
@RunWith(RobolectricTestRunner.class)
public class HostProvidersTest {
	Context ctx;
	ContentResolver cr;
	String cmp = ",pInfo:'',cmp:'com.example.app/.Main'";
	static final int MISSED = CallLog.Calls.MISSED_TYPE;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		cr = ctx.getContentResolver();
		Launcher.installApp("com.example.app", "com.example.app.Main", "App");
	}

	@Test
	public void missedCallsTileCountsNewMissedCallsAndNamesThemAsTheCallLogChanges() throws Exception {
		Host calls = Robolectric.setupContentProvider(Host.class, CallLog.AUTHORITY);
		call("Ann", null, 1000, MISSED, 1);
		call("Bob", null, 2000, CallLog.Calls.INCOMING_TYPE, 1);
		call("Carl", null, 3000, MISSED, 0);
		call(null, "Work", 4000, MISSED, 1);
		MainActivity a = Tiles.start("type:0,w:2,layout:3,pId:2" + cmp, "type:0,w:2,layout:3,pId:2" + cmp);
		assertEquals("2", text(a, 0, R.id.value1));
		assertEquals("Work, Ann", text(a, 0, R.id.text2));

		calls.lockstep = new CyclicBarrier(2);
		call(null, null, 5000, MISSED, 1);
		Launcher.settle();
		assertEquals("3", text(a, 0, R.id.value1));
		// the two tiles' queries step through their rows together, each keeping its own text
		for (int i = 0; i < 2; i++) assertEquals("Unknown, Work, Ann", text(a, i, R.id.text2));
	}

	@Test
	public void unreadMessagesAndGmailTilesCountTheUnreadAndNameTheSendersOfMessages() throws Exception {
		Host sms = Robolectric.setupContentProvider(Host.class, "sms");
		Uri inbox = Uri.parse("content://sms/inbox");
		cr.insert(inbox, values("address", "5550101", "date", 1000, "read", 0));
		cr.insert(inbox, values("address", "5550102", "date", 2000, "read", 0));
		cr.insert(inbox, values("address", "5550103", "date", 3000, "read", 1));
		shadowOf(AccountManager.get(ctx)).addAccount(new Account("me@example.com", "com.google"));
		Robolectric.setupContentProvider(Host.class, "com.google.android.gm");
		Uri labels = Uri.parse("content://com.google.android.gm/me%40example.com/labels");
		cr.insert(labels, values("canonicalName", "^t", "numUnreadConversations", 9));
		cr.insert(labels, values("canonicalName", "^i", "numUnreadConversations", 4));
		MainActivity a = Tiles.start("type:0,w:2,layout:7,pId:3" + cmp, "type:0,layout:14,pId:4" + cmp, "type:0,w:2,layout:7,pId:3" + cmp);
		assertEquals("2", text(a, 0, R.id.value1));
		assertEquals("5550102, 5550101", text(a, 0, R.id.text2));
		assertEquals("4", text(a, 1, R.id.value1));

		sms.lockstep = new CyclicBarrier(2);
		cr.update(inbox, values("read", 1), "address = ?", new String[] { "5550102" });
		cr.update(labels, values("numUnreadConversations", 5), "canonicalName = ?", new String[] { "^i" });
		Launcher.settle();
		assertEquals("1", text(a, 0, R.id.value1));
		assertEquals("5550101", text(a, 0, R.id.text2));
		assertEquals("5550101", text(a, 2, R.id.text2));
		assertEquals("5", text(a, 1, R.id.value1));
	}

	@Test
	public void nextEventTileShowsTheComingEventAndHowSoonItStarts() throws Exception {
		Robolectric.setupContentProvider(Host.class, "com.android.calendar");
		long now = System.currentTimeMillis();
		event("Past", now - 3600000L);
		event("Trip", now + 3 * 86400000L);
		MainActivity a = Tiles.start("type:0,w:2,layout:10,pId:13" + cmp);
		assertEquals("Trip\nRoom 4", text(a, 0, R.id.text1));
		assertEquals("In 3 days", text(a, 0, R.id.text2));
		assertEquals(new SimpleDateFormat("d").format(new Date()), text(a, 0, R.id.value1));
		assertEquals(new SimpleDateFormat("EEEE").format(new Date()), text(a, 0, R.id.unit));

		// the tile asks again when it shows and at every next minute
		event("Lunch", System.currentTimeMillis() + 90 * 60000L);
		Tiles.wake();
		assertEquals("Lunch\nRoom 4", text(a, 0, R.id.text1));
		assertEquals("In 1 hours", text(a, 0, R.id.text2));
		event("Call", System.currentTimeMillis() + 10 * 60000L + 30000L);
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		Launcher.settle();
		assertEquals("In 10 min", text(a, 0, R.id.text2));
		event("Mia", System.currentTimeMillis() + 5 * 60000L + 30000L);
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		Launcher.settle();
		assertEquals("In 5 min", text(a, 0, R.id.text2));
	}

	void call(String name, String label, long date, int type, int isNew) {
		cr.insert(CallLog.Calls.CONTENT_URI, values("name", name, "numberlabel", label, "date", date, "type", type, "new", isNew));
	}

	void event(String title, long start) {
		cr.insert(Uri.parse("content://com.android.calendar/events"), values("calendar_id", 1, "title", title,
				"eventLocation", " Room 4 ", "description", "", "dtstart", start, "dtend", start + 3600000L));
	}

	static ContentValues values(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)  v.put((String) kv[i], kv[i + 1] == null ? null : kv[i + 1].toString());
		return v;
	}

	/** Stand-in for a host's content provider: one in-memory table per last path segment, made on first insert. */
	public static class Host extends ContentProvider {
		SQLiteDatabase db;
		/** When set, the cursors of overlapping queries step through their rows together. */
		CyclicBarrier lockstep;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			Cursor c = db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
			return lockstep == null ? c : new CursorWrapper(c) {
				@Override
				public boolean moveToNext() {
					try { lockstep.await(2, TimeUnit.SECONDS); } catch (Exception e) { }
					return super.moveToNext();
				}
			};
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			db.execSQL("create table if not exists " + uri.getLastPathSegment() + " (" + TextUtils.join(" numeric,", v.keySet()) + " numeric)");
			db.insert(uri.getLastPathSegment(), null, v);
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}

		@Override
		public int update(Uri uri, ContentValues v, String selection, String[] args) {
			int n = db.update(uri.getLastPathSegment(), v, selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public String getType(Uri uri) { return null; }
	}
}
