/*
 * Checks what text tiles show once the launcher starts on a board saved by Tiles.start. Clock and
 * date tiles first show 12-hour forms, then 24-hour forms after the 24HourFormat preference
 * changes and each tile refreshes, and the day tile changes after the device's midnight. Label
 * tiles show an upper-cased label. Tiles.text reads a view by tile index and id, and assertNow
 * compares it with the formatted wall clock.
 */
package com.ss.squarehome.provider;

import static com.ss.squarehome.provider.Tiles.text;
import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.ss.squarehome.Launcher;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.phone.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
/** Tiles that show text: clock, date and the English label. */
public class TextProvidersTest {

	@Test
	public void clockTilesShowTheTimeAndDateAndTakeThe24HourPrefOnTheirNextTick() throws Exception {
		// the device's own day ends 3 s from now, in a zone of its own (offset within -12 h..12 h)
		long midnight = System.currentTimeMillis() + 3000;
		// The offset puts local midnight at that instant: if it falls at 05:00 UTC, the UTC time
		// of day is 18000000 ms, (129600000 - 18000000) % 86400000 = 25200000, and less 43200000
		// that gives -18000000 (-5 h), so local time there reads 00:00.
		TimeZone.setDefault(new SimpleTimeZone((int) ((129600000L - midnight % 86400000L) % 86400000L - 43200000L), "Device"));
		Launcher.installApp("com.example.clock", "com.example.clock.Alarms", "Alarms");
		String cmp = ",pInfo:'',cmp:'com.example.clock/.Alarms'";
		MainActivity a = Tiles.start("type:0,w:2,layout:5,pId:6" + cmp, "type:0,layout:5,pId:6" + cmp,
				"type:0,layout:8,pId:11" + cmp, "type:0,layout:8,pId:12" + cmp, "type:0,layout:12,pId:14" + cmp);
		assertNow("hh:mm", text(a, 0, R.id.text1));
		assertNow("a", text(a, 0, R.id.unit));
		assertNow("EEEE, MMMM d", text(a, 0, R.id.text2));
		assertNow("EEE, MMM d", text(a, 1, R.id.text2));
		assertNow("dd", text(a, 2, R.id.text1));
		assertNow("EEEE", text(a, 2, R.id.text2));
		assertNow("h:mm", text(a, 3, R.id.text1));
		assertNow("a", text(a, 3, R.id.text2));
		assertNow("h:mm", text(a, 4, R.id.text1));

		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("24HourFormat", true).commit();
		// One second of looper time is enough for tile 4 to redraw in 24-hour form; tiles 0 and 3
		// are only checked after the further minute below.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNow("HH:mm", text(a, 4, R.id.text1));
		assertEquals("", text(a, 4, R.id.text2));
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		assertNow("HH:mm", text(a, 0, R.id.text1));
		assertEquals("", text(a, 0, R.id.unit));
		assertNow("HH:mm", text(a, 3, R.id.text1));
		assertEquals("", text(a, 3, R.id.text2));

		// the date tile turns over at that midnight
		Thread.sleep(Math.max(0, midnight + 100 - System.currentTimeMillis()));
		// The sleep above waits in real time until 100 ms past the device midnight, and five
		// seconds of looper time then let the date tile's pending update run.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(new SimpleDateFormat("dd").format(new Date(midnight)), text(a, 2, R.id.text1));
	}

	@After
	public void restoreTimeZone() {
		// Passing null restores the zone the JVM started with, so the zone set in the clock test
		// does not carry into later tests.
		TimeZone.setDefault(null);
	}

	@Test
	public void labelTilesShowTheAppsEnglishLabelUpperCased() throws Exception {
		// the launcher's own activity: its package has the label resource the provider reads
		String cmp = ",pId:15,pInfo:'',cmp:'com.ss.squarehome.phone/com.ss.squarehome.MainActivity'";
		MainActivity a = Tiles.start("type:0,layout:15" + cmp, "type:0,layout:13" + cmp, "type:0,layout:16" + cmp, "type:0,layout:17" + cmp);
		for (int i = 0; i < 4; i++) assertEquals("TILE LAUNCHER", text(a, i, R.id.text2));
	}

	/** The shown text is the pattern's now, or of a moment ago when a minute turned meanwhile. */
	static void assertNow(String pattern, String shown) {
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		long now = System.currentTimeMillis();
		// Text rendered just before a minute turned passes too: 10:59 checked at 11:00:03 matches
		// the form of 10:59:58.
		if (!shown.equals(df.format(new Date(now - 5000)))) assertEquals(df.format(new Date(now)), shown);
	}
}
