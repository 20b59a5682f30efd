package com.ss.squarehome.provider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.ImageView;

import com.ss.squarehome.Launcher;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.U;
import com.ss.squarehome.phone.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class ImageProvidersTest {
	Context ctx = RuntimeEnvironment.getApplication();
	Map<String, File> covers = new ConcurrentHashMap<>();
	StoreServer store;

	/** Every app tile here, the form chooser's previews too, fetches from the stand-in store. */
	@Before
	public void setUp() throws Exception {
		store = new StoreServer(covers);
		System.setProperty("storeDetailsUrl", store.detailsUrl());
	}

	@After
	public void tearDown() throws Exception {
		store.stop();
		System.setProperty("storeDetailsUrl", "http://127.0.0.1:9/");
	}

	@Test
	public void appTileGetsItsStoreCoverOnceTheNetworkIsUpAndRenewsItAfter30Days() throws Exception {
		File cover = new File(ctx.getCacheDir().getParentFile(), "cover.png");
		png(cover, Color.RED);
		covers.put("com.example.game", cover);
		Launcher.installApp("com.example.game", "com.example.game.Main", "Game");
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity a = Tiles.start("type:0,layout:2,pId:1,pInfo:'',cmp:'com.example.game/.Main'");
		File cached = new File(ctx.getCacheDir(), "com.example.game");
		assertFalse(cached.exists());

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(cached, cover);
		// shown with 20% cut from the edges
		Bitmap shown = shownBitmap(Tiles.tile(a, 0));
		assertEquals(cached.getPath(), shadowOf(shadowOf(shown).getCreatedFromBitmap()).getCreatedFromPath());
		assertEquals(20, shadowOf(shown).getCreatedFromX());

		// a new cover on the store is not fetched while the kept one is younger than 30 days
		png(cover, Color.BLUE);
		ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		Launcher.settle();
		assertArrayEquals(png(Color.RED), Files.readAllBytes(cached.toPath()));
		cached.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		await(cached, cover);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void contactShortcutTileShowsTheContactsPhoto() throws Exception {
		Contacts.ann.put(ContactsContract.Contacts.LOOKUP_KEY, "ann-key");
		Contacts.ann.put(ContactsContract.Contacts._ID, 7);
		Contacts.ann.put(ContactsContract.Contacts.Photo.PHOTO, png(Color.GREEN));
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Intent contact = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.contacts/contacts/lookup/ann-key/7"));
		MainActivity a = Tiles.start("type:3,layout:2,pId:1,pInfo:'',intent:'" + contact.toUri(0) + "'");
		Bitmap shown = shownBitmap(Tiles.tile(a, 0));
		assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
	}

	@Test
	public void pickingACustomImageSetsTheTilesImageAndAMissingOneIsRetried() throws Exception {
		Launcher.installApp("com.example.app", "com.example.app.Main", "App");
		File dir = Environment.getExternalStorageDirectory();
		dir.mkdirs();
		File later = new File(dir, "later.png");
		MainActivity a = Tiles.start("type:0,layout:0,cmp:'com.example.app/.Main'", "type:0,layout:2,pId:7,pInfo:'" + later + "',cmp:'com.example.app/.Main'");
		png(later, Color.BLUE);
		assertNull(shownBitmap(Tiles.tile(a, 1)));
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		assertEquals(later.getPath(), shadowOf(shownBitmap(Tiles.tile(a, 1))).getCreatedFromPath());

		SquareForm tile = Tiles.tile(a, 0);
		a.registerForContextMenu(tile);
		a.openContextMenu(tile);
		a.onContextItemSelected(new RoboMenuItem(R.id.menuForm));
		GridView forms = null;
		for (android.view.View v : WindowManagerGlobal.getInstance().getWindowViews()) if (v instanceof GridView) forms = (GridView) v;
		forms.performItemClick(null, 10, 10);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picked = new File(dir, "picked.png");
		png(picked, Color.RED);
		shadowOf(a).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ShadowLooper.idleMainLooper();
		assertEquals(picked.getPath(), shadowOf(shownBitmap(Tiles.tile(a, 0))).getCreatedFromPath());
		assertEquals(picked.getPath(), U.loadJSONObject(a, "main", false).getJSONArray("squares").getJSONObject(0).getString("pInfo"));
	}

	/** Waits for the tile's worker threads to fetch the cover into its cache file. */
	static void await(File cached, File cover) throws Exception {
		for (int i = 0; i < 400 && !(cached.exists() && Files.mismatch(cached.toPath(), cover.toPath()) == -1); i++) Thread.sleep(25);
		Launcher.settle();
		assertEquals(-1, Files.mismatch(cached.toPath(), cover.toPath()));
	}

	/** The bitmap the tile's image shows, or null for none or a placeholder. */
	static Bitmap shownBitmap(SquareForm tile) {
		ViewGroup image = (ViewGroup) tile.findViewById(R.id.image);
		for (int i = 0; i < image.getChildCount(); i++) {
			Drawable d = ((ImageView) image.getChildAt(i)).getDrawable();
			if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
		}
		return null;
	}

	/** A real 100x100 PNG of one colour. */
	static byte[] png(int color) throws Exception {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) img.setRGB(x, y, color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void png(File f, int color) throws Exception {
		Files.write(f.toPath(), png(color));
	}

	/** Stand-in for the contacts provider holding one contact with a green photo. */
	public static class Contacts extends HostProvidersTest.Host {
		static Map<String, Object> ann = new HashMap<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) row[i] = ann.get(projection[i]);
			c.addRow(row);
			return c;
		}
	}
}
