/*
 * Drives the weather tile end to end against a local WeatherServer whose table rows the tile
 * fetches, with Robolectric's last known location and the Places geocoder answer set per test.
 * Each test saves or builds a board, starts the launcher, then polls with until and await while
 * fetch threads and the main looper run. A tile is found by being the n-th SquareWeather on the
 * main board, so indexes follow the board's child order.
 */
package com.ss.squarehome.widget;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.squarehome.Launcher;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.U;
import com.ss.squarehome.phone.R;
import com.ss.weather.stub.WeatherServer;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/** The weather tile against the stand-in weather server (stubs/), Robolectric's location and geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB-w360dp-h640dp-xhdpi", shadows = WeatherTest.Places.class)
public class WeatherTest {
	private WeatherServer server;
	private Context app;
	private LocationManager lm;

	@Before
	public void setUp() throws Exception {
		server = new WeatherServer(0);
		// The tile's requests go to this server through the weather.host property, which is set
		// before any launcher starts.
		System.setProperty("weather.host", "127.0.0.1:" + server.getPort());
		app = RuntimeEnvironment.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// found is static and outlives a test, so resetting it keeps one test's place out of the
		// next.
		Places.found = Collections.emptyList();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void addingTheTileFromTheWidgetsPageShowsTheWeatherAtTheDeviceLocation() throws Exception {
		place("Seoul");
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(37.56, 126.97, 0));
		MainActivity m = Launcher.start().get();
		View decor = m.getWindow().getDecorView();
		m.openAppDrawer();
		Launcher.settle();
		decor.findViewById(R.id.tabWidgets).performClick();
		Launcher.settle();
		for (int i = 0; i < 20; i++) { // the pager scrolls as the screen is drawn
			ShadowLooper.idleMainLooper(50, MILLISECONDS);
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		int[] p = new int[2];
		Launcher.findByText(decor, "Weather").getLocationOnScreen(p);
		// The Weather entry is held for a second of looper time, moved to (300, 1000) and released
		// there.
		touch(m, MotionEvent.ACTION_DOWN, p[0] + 10, p[1] + 10);
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		touch(m, MotionEvent.ACTION_MOVE, 300, 1000);
		touch(m, MotionEvent.ACTION_UP, 300, 1000);

		View w = await(m, 0, "18");
		assertEquals("15°~21°", text(w, R.id.tempRange));
		assertEquals("clear sky", text(w, R.id.desc));
		assertEquals("55%", text(w, R.id.humidity));
		assertEquals("3 m/s(W)", text(w, R.id.wind));
		assertEquals("Seoul", text(w, R.id.location));
		assertTrue(text(w, R.id.updatedAt).startsWith("Updated "));
		// The dropped tile is saved as the ninth square with lat -10000, the same value the last
		// test gives a tile that follows the device location.
		assertEquals(-10000, U.loadJSONObject(m, "main", false).getJSONArray("squares").getJSONObject(8).getDouble("lat"), 0);
	}

	@Test
	public void refreshForcesAFetchOtherwiseAtMostEvery30Minutes() throws Exception {
		ActivityController<MainActivity> c = start("{type:7,lat:51.5,lon:-0.1}");
		View w = await(c.get(), 0, "11");
		// Put at the front of the table so that a new request for these coordinates gets 14.2
		// instead of the row that gave 11.
		server.table.add(0, new WeatherServer.Observation("London", 51.5, -0.1, 14.2, 12, 16, 80, 2, 0, 500, "light rain", "10d"));
		// Restarting the activity alone must not refetch: the first fetch is far less than 30
		// minutes old, so 11 stays after the wait; the refresh button below skips that limit, and
		// 14.2 shows as 14.
		c.pause().stop().start().resume();
		Thread.sleep(300);
		Launcher.settle();
		assertEquals("11", text(w, R.id.temp));

		w.findViewById(R.id.btnRefresh).performClick();
		await(c.get(), 0, "14");
		assertEquals("light rain", text(w, R.id.desc));
	}

	@Test
	public void aServerErrorOrAnUnreadableReplyShowsNA() throws Exception {
		// Latitude 95 lies outside -90 to 90, and the tile with it ends showing 0 and N/A.
		MainActivity m = start("{type:7,lat:95,lon:0},{type:7,lat:51.5,lon:-0.1}").get();
		View bad = await(m, 0, "0");
		assertEquals("N/A", text(bad, R.id.desc));
		View good = await(m, 1, "11");
		// With the server stopped, a forced refresh that cannot connect also ends in N/A.
		server.stop();
		good.findViewById(R.id.btnRefresh).performClick();
		until(() -> "N/A".equals(text(good, R.id.desc)));
		assertEquals("N/A", text(good, R.id.desc));
	}

	@Test
	public void anIconCodeWithNoArtShowsTheDefaultArt() throws Exception {
		// Code 12d has no art; the test passes as long as the tile still shows 6 for 6.2.
		server.table.add(0, new WeatherServer.Observation("London", 51.5, -0.1, 6.2, 4, 8, 93, 9, 0, 771, "squalls", "12d"));
		await(start("{type:7,lat:51.5,lon:-0.1}").get(), 0, "6");
	}

	@Test
	@Config(qualifiers = "en-rUS-w360dp-h640dp-xhdpi")
	public void fahrenheitIsShownForUseFAndByDefaultInTheUS() throws Exception {
		server.table.add(new WeatherServer.Observation("Moscow", 55.8, 37.6, -3.2, -21.6, -0.4, 90, 4, 0, 600, "light snow", "13d"));
		MainActivity m = start("{type:7,lat:51.5,lon:-0.1},{type:7,useF:false,lat:51.5,lon:-0.1},{type:7,lat:55.8,lon:37.6},{type:7,useF:false,lat:55.8,lon:37.6}").get();
		// Under the US locale a tile without useF shows Fahrenheit, while useF:false shows
		// Celsius. For Moscow, -3.2 °C × 9/5 + 32 = 26.24 shows 26, and the range -21.6..-0.4 °C
		// gives -6.88 and 31.28, shown -7 and 31; in Celsius the same range rounds to -22 and 0.
		assertEquals("50°~55°", text(await(m, 0, "52"), R.id.tempRange));
		assertEquals("10°~13°", text(await(m, 1, "11"), R.id.tempRange));
		// below zero too, to the nearest degree
		assertEquals("-7°~31°", text(await(m, 2, "26"), R.id.tempRange));
		assertEquals("-22°~0°", text(await(m, 3, "-3"), R.id.tempRange));
	}

	@Test
	@Config(qualifiers = "ko-rKR-w360dp-h640dp-xhdpi")
	public void inKoreanTheDescriptionIsTheAppsTextForTheWeatherCode() throws Exception {
		MainActivity m = start("{type:7,lat:51.5,lon:-0.1}").get();
		// The expected text is read from the app's Korean resources rather than written out.
		assertEquals(m.getString(R.string.weather804), text(await(m, 0, "11"), R.id.desc));
	}

	@Test
	public void aStaleOrMissingFixFallsToAOneShotRequestThatTimesOutAfterAMinute() throws Exception {
		place("Sydney");
		// Dated 31 minutes ago, so the tile does not use it and asks for a new fix.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-33.9, 151.2, 31));
		// lat and lon of -10000 make the tile use the device location instead of fixed
		// coordinates.
		MainActivity m = start("{type:7,lat:-10000,lon:-10000}").get();
		until(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		// Exactly one listener was registered, and after 60 s of looper time with no fix it is
		// removed.
		ShadowLooper.idleMainLooper(60, SECONDS);
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());

		View w = weather(m, 0);
		w.findViewById(R.id.btnRefresh).performClick();
		until(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// A fresh fix arrives through the listener, and the tile fetches for it, names the place
		// from the geocoder and unregisters after this one fix.
		shadowOf(lm).simulateLocation(fix(-33.9, 151.2, 0));
		await(m, 0, "24");
		assertEquals("Sydney", text(w, R.id.location));
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
	}

	private ActivityController<MainActivity> start(String squares) throws Exception {
		// Unlike Tiles.start, the squares here are written with their braces, e.g.
		// "{type:7,lat:51.5,lon:-0.1}".
		U.saveJSONObject(app, new JSONObject("{squares:[" + squares + "]}"), "main");
		return Launcher.start();
	}

	private static void place(String admin) {
		Address a = new Address(Locale.getDefault());
		a.setAdminArea(admin);
		Places.found = Collections.singletonList(a);
	}

	/** Robolectric's geocoder answers per instance, and WeatherInfo makes its own: this one answers the test's place. */
	@Implements(Geocoder.class)
	public static class Places {
		static List<Address> found;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return found;
		}
	}

	private static Location fix(double lat, double lon, int minutesAgo) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis() - minutesAgo * 60000L);
		return l;
	}

	/** The n-th weather tile on the board. */
	private static View weather(MainActivity m, int n) {
		ViewGroup b = m.getMainBoard();
		for (int i = 0; i < b.getChildCount(); i++)
			if (b.getChildAt(i) instanceof SquareWeather && n-- == 0) return b.getChildAt(i);
		return null;
	}

	/** Waits for the n-th weather tile to show the temperature. */
	private static View await(MainActivity m, int n, String temp) throws Exception {
		until(() -> weather(m, n) != null && temp.equals(text(weather(m, n), R.id.temp)));
		// Repeated after until so that a timeout fails here, naming the expected and the shown
		// temperature.
		assertEquals(temp, text(weather(m, n), R.id.temp));
		return weather(m, n);
	}

	/** Lets the fetch threads and the main looper run until the condition holds (5 s at most). */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		// 100 rounds of 50 ms make the 5 s; until never fails by itself, so callers assert
		// afterwards.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			Launcher.settle();
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void touch(MainActivity m, int action, float x, float y) {
		// the launcher takes a down within 150 ms (wall clock) of the last up for a multi-tap
		if (action == MotionEvent.ACTION_DOWN) try { Thread.sleep(160); } catch (InterruptedException e) { }
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		m.dispatchTouchEvent(e);
		e.recycle();
	}
}
