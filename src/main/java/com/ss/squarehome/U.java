/*
 * Collects stateless helpers used across the launcher: unit and geometry conversion, starting
 * activities and dialogs, loading, scaling and blurring bitmaps, reading and writing JSON files,
 * and contact and media queries. The only shared state is the quick action currently showing,
 * which showQuickAction replaces and dismissQuickAction clears, plus one Random for pickRandom.
 * Most helpers turn failures such as a missing file, a bad uri or running out of memory into null,
 * false or a fallback value instead of throwing.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.StackView;
import android.widget.Toast;

import com.ss.iconpack.IconPack;
import com.ss.quickaction.QuickAction;
import com.ss.squarehome.phone.R;
import com.ss.utils.HangulMatcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the whole launcher.
 */
public final class U {

	/**
	 * The key app's package, whose store page buyKey opens.
	 */
	private static final String KEY_PACKAGE = "com.ss.squarehome.key";

	/**
	 * At most one quick action is tracked at a time; showing a new one dismisses the old one.
	 */
	private static QuickAction quickAction = null;
	private static final Random random = new Random();

	private U() {
	}

	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * A null view is ignored, and a null drawable clears the background.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void setBackground(View v, Drawable d) {
		if (v == null) return;
		// setBackground exists from API 16; older devices use the deprecated setter.
		if (getAPILevel() >= 16)
			v.setBackground(d);
		else
			v.setBackgroundDrawable(d);
	}

	/**
	 * Setting a background can replace a view's padding with the drawable's own, so the padding
	 * is saved and restored.
	 */
	public static void setBackgroundKeepingPaddings(View v, Drawable d) {
		int l = v.getPaddingLeft();
		int t = v.getPaddingTop();
		int r = v.getPaddingRight();
		int b = v.getPaddingBottom();
		setBackground(v, d);
		v.setPadding(l, t, r, b);
	}

	public static int PixelFromDP(Context context, double dp) {
		// Adds 0.5 before truncating to round to the nearest pixel: 10.3 dp at density 2 gives
		// 20.6 + 0.5 = 21.1, so 21.
		return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5);
	}

	public static float DPFromPixel(Context context, int px) {
		// The inverse, without rounding: 21 px at density 2 gives 10.5.
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static String getPackageName(ActivityInfo info) {
		return info.packageName;
	}

	public static String getClassName(ActivityInfo info) {
		return info.name;
	}

	public static Rect getScreenRectOf(View v) {
		Rect r = new Rect();
		getScreenRectOf(v, r);
		return r;
	}

	public static void getScreenRectOf(View v, Rect out) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		// Width and height are the laid-out size, so a view that has not been laid out yet gives
		// an empty rect at its location.
		out.set(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
	}

	/**
	 * The icon is loaded at the dp100 size.
	 */
	public static Drawable loadIcon(Context context, String path) {
		return loadIcon(context, path, context.getResources().getDimensionPixelSize(R.dimen.dp100));
	}

	/**
	 * path is either "res://" followed by a resource name (package:drawable/name) or an image
	 * file path. A null, empty or unloadable path gives null.
	 */
	public static Drawable loadIcon(Context context, String path, int size) {
		if (path == null || path.length() == 0) return null;
		try {
			if (path.startsWith("res://")) {
				// For a name of the form pkg:drawable/name, getIdentifier below resolves the full
				// package:type/entry name in that package's resources. A colon at 0 or missing
				// means there is no package part, which gives null.
				String name = path.substring("res://".length());
				int colon = name.indexOf(':');
				if (colon <= 0) return null;
				Resources res = context.getPackageManager().getResourcesForApplication(name.substring(0, colon));
				int id = res.getIdentifier(name, null, null);
				return id == 0 ? null : IconPack.getHdDrawable(context, res, id);
			}
			else {
				// Image files are sampled down towards size x size while decoding, so a large
				// photo is never loaded at full resolution.
				Bitmap bm = loadBitmapWithSampling(path, size, size, null);
				return bm == null ? null : new BitmapDrawable(context.getResources(), bm);
			}
		}
		catch (Exception e) {
			// Any failure, such as an unknown package or an unreadable file, gives null, so
			// callers fall back to a default icon.
			return null;
		}
		catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * NEW_TASK is added because the context may not be an Activity. A non-null source view is
	 * the launching view: it gives the source bounds and, from API 16, the scale-up animation.
	 */
	@SuppressLint("NewApi")
	public static boolean startActivitySafely(Context context, View source, Intent intent) {
		if (intent == null) return false;
		try {
			// The intent is changed in place: the caller's intent keeps the added flag and the
			// source bounds.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (source != null) {
				intent.setSourceBounds(getScreenRectOf(source));
				if (getAPILevel() >= 16) {
					context.startActivity(intent, ActivityOptions.makeScaleUpAnimation(source, 0, 0,
							source.getWidth(), source.getHeight()).toBundle());
					return true;
				}
			}
			context.startActivity(intent);
			return true;
		}
		catch (Exception e) {
			// Failures such as no matching activity or a denied permission give false instead of
			// reaching the caller.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Each row of items is {string resource, drawable resource}; null rows are skipped. The
	 * listener gets the row's string resource as actionId.
	 */
	public static void showQuickAction(Context context, View anchor, int[][] items, QuickAction.OnActionItemClickListener l) {
		dismissQuickAction();

		final QuickAction qa = new QuickAction(context);
		Resources res = context.getResources();
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null) continue;
			// The first id of each row is both the label's string resource and the actionId passed
			// to the listener.
			qa.addActionItem(items[i][0], res.getString(items[i][0]), res.getDrawable(items[i][1]));
		}
		qa.setOnActionItemClickListener(l);
		qa.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Clears the field only if it still refers to this popup, so a late dismissal of
				// an old popup cannot drop track of a newer one.
				if (quickAction == qa) quickAction = null;
			}
		});
		quickAction = qa;
		qa.show(anchor);
	}

	public static void dismissQuickAction() {
		if (quickAction != null) {
			QuickAction qa = quickAction;
			// Cleared before dismiss, so the dismiss listener sees a different popup and leaves
			// the field alone.
			quickAction = null;
			qa.dismiss();
		}
	}

	public static boolean isShowingQuickAction() {
		return quickAction != null && quickAction.isShowing();
	}

	public static void uninstall(Context context, String pkg) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", pkg, null));
		// No source view, so no scale-up animation, and a failure is silent.
		startActivitySafely(context, null, intent);
	}

	public static void showAppInfo(Context context, String pkg) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null));
		startActivitySafely(context, null, intent);
	}

	/**
	 * Turns an ACTION_GET_CONTENT image result into a file path: a file uri gives its path, a
	 * content uri the media DATA column (media and storage documents are resolved first). Null
	 * when no path can be found.
	 */
	@SuppressLint("NewApi")
	public static String getPathFromPickImageResult(Context context, Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null) return null;

		if ("file".equals(uri.getScheme())) return uri.getPath();

		String selection = null;
		String[] args = null;
		if (getAPILevel() >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
			// Document ids have the form type:rest, and the limit of 2 keeps any further colons in
			// rest. For example, primary:DCIM/a.jpg gives the external storage path followed by
			// /DCIM/a.jpg.
			String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				if (id.length == 2 && "primary".equalsIgnoreCase(id[0]))
					return Environment.getExternalStorageDirectory() + "/" + id[1];
				// Only the primary volume maps to a path; other volumes give null.
				return null;
			}
			else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && id.length == 2) {
				// A media document id such as image:42 becomes a query of the images table for _ID
				// 42.
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				selection = MediaStore.Images.Media._ID + "=?";
				args = new String[] { id[1] };
			}
		}

		// Other content uris are queried directly for the DATA column; a provider without that
		// column gives null.
		if ("content".equals(uri.getScheme()))
			return queryString(context, uri, MediaStore.MediaColumns.DATA, selection, args);
		return null;
	}

	/**
	 * The column of the first row the query gives, or null.
	 */
	private static String queryString(Context context, Uri uri, String column, String selection, String[] args) {
		Cursor c = null;
		try {
			// Any failure during the query is printed and gives null, and the cursor is closed in
			// every case.
			c = context.getContentResolver().query(uri, new String[] { column }, selection, args, null);
			if (c != null && c.moveToFirst())
				return c.getString(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (c != null) c.close();
		}
		return null;
	}

	/**
	 * The first character of the label, or "" for a null or empty label.
	 */
	public static String getInitialLetter(String label) {
		if (label == null) return "";
		// Leading spaces are trimmed first, so "  Maps" gives "M".
		label = label.trim();
		if (label.length() == 0) return "";
		// charCount keeps a character outside the basic plane whole by taking both of its chars.
		return label.substring(0, Character.charCount(label.codePointAt(0)));
	}

	/**
	 * Some API 11-18 devices have their own View flag for a transparent status bar. 0 when this
	 * device has none.
	 */
	public static int resolveTransparentStatusBarFlag() {
		String[] names = { "SYSTEM_UI_FLAG_TRANSPARENT_BACKGROUND", "SYSTEM_UI_FLAG_TRANSPARENT" };
		for (int i = 0; i < names.length; i++) {
			// The first name the View class has wins; a missing field throws, and the next name is
			// tried.
			try {
				return View.class.getField(names[i]).getInt(null);
			}
			catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps the bitmap at least w x h.
	 * A w or h of 0 or less decodes at full size. opts, if given, is used for the final decode.
	 * Null when the file cannot be decoded or memory runs out.
	 */
	public static Bitmap loadBitmapWithSampling(String path, int w, int h, BitmapFactory.Options opts) {
		if (path == null) return null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, bounds);
			// The bounds-only decode allocates no pixels; a file that is not an image leaves the
			// size unset and gives null here.
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

			int sample = 1;
			if (w > 0 && h > 0) {
				// Doubles the sample while the next one still keeps both sides at least w x h. For
				// 4000 x 3000 at 1000 x 1000, sample 2 is accepted (2000 x 1500) and sample 4 is
				// rejected (1000 x 750), so the decode uses 2.
				while (bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h)
					sample *= 2;
			}
			if (opts == null) opts = new BitmapFactory.Options();
			// The caller's opts are changed in place: inJustDecodeBounds and inSampleSize are
			// overwritten.
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, opts);
		}
		catch (OutOfMemoryError e) {
			return null;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Draws the view into a new bitmap of its size. Null for a null or empty view or when memory
	 * runs out.
	 */
	public static Bitmap getSnapshot(View v) {
		if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) return null;
		try {
			// ARGB_8888 keeps the transparent parts of the view.
			Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			// Draws the view's current state; the view must be laid out to have a size at all.
			v.draw(new Canvas(bm));
			return bm;
		}
		catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Intent getActionMainIntentOf(String pkg, String cls) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(pkg, cls));
		// setFlags replaces any earlier flags rather than adding to them, so these two are the
		// only ones set.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return intent;
	}

	/**
	 * Says pkg is not installed and offers its store page. negative, if given, runs when the user
	 * declines.
	 */
	public static void askToFindInMarket(final Context context, final String pkg, DialogInterface.OnClickListener negative) {
		showAlertDialog(context, R.string.dlg_title_not_installed, R.string.dlg_msg_not_installed,
				android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openMarket(context, pkg);
					}
				}, android.R.string.no, negative, 0, null);
	}

	private static void openMarket(Context context, String pkg) {
		Intent intent = getMarketOpenIntent(context, pkg);
		// A missing store and a failed start both end in the same toast.
		if (intent == null || !startActivitySafely(context, null, intent))
			Toast.makeText(context, "No available store!", Toast.LENGTH_LONG).show();
	}

	/**
	 * Scales src down to about w x h, keeping its aspect ratio and still covering w x h. src
	 * itself is returned when no scaling is needed or memory runs out; it is never recycled.
	 */
	public static Bitmap unweight(Bitmap src, int w, int h, boolean filter) {
		if (src == null || w <= 0 || h <= 0) return src;
		// The larger of the two ratios keeps both sides at least w x h: a 400 x 200 source for 100
		// x 100 gives max(0.25, 0.5) = 0.5, so 200 x 100.
		float scale = Math.max((float)w / src.getWidth(), (float)h / src.getHeight());
		// A scale of 1 or more would enlarge the bitmap, so the source is returned as is.
		if (scale >= 1f) return src;
		try {
			// Rounded sizes are kept at least 1 so a very thin source still gives a valid bitmap.
			return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
					Math.max(1, Math.round(src.getHeight() * scale)), filter);
		}
		catch (OutOfMemoryError e) {
			return src;
		}
	}

	/**
	 * unweight, then a centre crop to the aspect ratio of w x h. Null gives null.
	 */
	public static Bitmap unweightAndCrop(Bitmap src, int w, int h, boolean filter) {
		Bitmap bm = unweight(src, w, h, filter);
		if (bm == null || w <= 0 || h <= 0) return bm;
		int bw = bm.getWidth();
		int bh = bm.getHeight();
		int cw = bw;
		int ch = bh;
		// Compares aspect ratios by cross-multiplying in long so large sizes cannot overflow.
		// Continuing the 200 x 100 example for 100 x 100: 200 * 100 > 100 * 100, so the width is
		// cut to 100 and the crop starts at x 50.
		if ((long)bw * h > (long)bh * w)
			cw = Math.max(1, (int)((long)bh * w / h));
		else
			ch = Math.max(1, (int)((long)bw * h / w));
		// Already at the right ratio, so unweight's result is returned without another copy.
		if (cw == bw && ch == bh) return bm;
		try {
			return Bitmap.createBitmap(bm, (bw - cw) / 2, (bh - ch) / 2, cw, ch);
		}
		catch (OutOfMemoryError e) {
			return bm;
		}
	}

	/**
	 * Writes the private file name in the files dir.
	 */
	public static boolean saveJSONObject(Context context, JSONObject o, String name) {
		return saveJSONObject(o, new File(context.getFilesDir(), name).getAbsolutePath());
	}

	/**
	 * Writes the file at path, creating its parent directory.
	 */
	public static boolean saveJSONObject(JSONObject o, String path) {
		File f = new File(path);
		// mkdirs does nothing when the folder exists; its result is not checked, so a failure
		// shows up as an IOException from the stream.
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// Written as UTF-8 to match readString.
			out.write(o.toString().getBytes("UTF-8"));
			// The finally block still closes the stream before true is returned.
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			try {
				if (out != null) out.close();
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the private file name. When it is absent and useDefault is true, the default shipped
	 * as the asset of the same name is read instead. Null if nothing can be read.
	 */
	public static JSONObject loadJSONObject(Context context, String name, boolean useDefault) {
		File f = new File(context.getFilesDir(), name);
		try {
			if (f.exists())
				return new JSONObject(readString(new FileInputStream(f)));
			else if (useDefault)
				return new JSONObject(readString(context.getAssets().open(name)));
		}
		catch (Exception e) {
			// A missing asset, an unreadable file and malformed JSON all end here and give null.
			e.printStackTrace();
		}
		return null;
	}

	public static JSONObject loadJSONObject(String path) throws IOException, JSONException {
		File f = new File(path);
		// Unlike the overload above, read and parse errors reach the caller; only a missing file
		// gives null.
		if (!f.exists()) return null;
		return new JSONObject(readString(new FileInputStream(f)));
	}

	private static String readString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// copy closes the stream, so the caller's stream is always closed afterwards.
		return out.toString("UTF-8");
	}

	/**
	 * A BCP 47 style tag such as "en-US"; built by hand below API 21.
	 */
	@SuppressLint("NewApi")
	public static String getLanguageTag(Locale locale) {
		// Locale("en", "US") gives "en-US" on both paths; with no country the tag is only the
		// language.
		if (getAPILevel() >= 21) return locale.toLanguageTag();
		String tag = locale.getLanguage();
		if (locale.getCountry().length() > 0) tag += "-" + locale.getCountry();
		return tag;
	}

	/**
	 * Shows msgRes with a button that leads to the key's store page.
	 */
	public static void askToGetKey(final Activity activity, int msgRes) {
		showAlertDialog(activity, R.string.dlg_title_get_key, msgRes,
				android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						buyKey(activity);
					}
				}, android.R.string.cancel, null, 0, null);
	}

	/**
	 * Opens the store page of the key package.
	 */
	public static void buyKey(Activity activity) {
		openMarket(activity, KEY_PACKAGE);
	}

	/**
	 * Prefix match of keyword against label, ignoring case and matching Hangul initials.
	 */
	public static boolean isMatched(String label, String keyword) {
		// HangulMatcher takes the keyword first and the label second.
		return label != null && HangulMatcher.isMatched(keyword, label);
	}

	/**
	 * "N/A" without a connected network, otherwise the network type name.
	 */
	public static String getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected also counts as N/A.
		if (info == null || !info.isConnected()) return "N/A";
		return info.getTypeName();
	}

	/**
	 * The store page of pkg (market, then amzn), or null if neither can be handled.
	 */
	public static Intent getMarketOpenIntent(Context context, String pkg) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The same intent is reused: if no activity handles the market uri, its data is swapped
		// for the second store's uri and checked again.
		intent.setData(Uri.parse("market://details?id=" + pkg));
		if (!isIntentAvailable(context, intent)) {
			intent.setData(Uri.parse("amzn://apps/android?p=" + pkg));
			if (!isIntentAvailable(context, intent))
				intent = null;
		}
		return intent;
	}

	/**
	 * A button whose text id is 0 is left out; a null listener just dismisses.
	 */
	public static void showAlertDialog(Context context, int titleRes, int msgRes,
			int posTextRes, DialogInterface.OnClickListener pos,
			int negTextRes, DialogInterface.OnClickListener neg,
			int neuTextRes, DialogInterface.OnClickListener neu) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A resource id of 0 leaves that part out instead of failing on a missing resource.
		if (titleRes != 0) builder.setTitle(titleRes);
		if (msgRes != 0) builder.setMessage(msgRes);
		if (posTextRes != 0) builder.setPositiveButton(posTextRes, pos);
		if (negTextRes != 0) builder.setNegativeButton(negTextRes, neg);
		if (neuTextRes != 0) builder.setNeutralButton(neuTextRes, neu);
		builder.show();
	}

	public static boolean isIntentAvailable(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY counts only activities that accept the DEFAULT category, which are
		// the ones an implicit startActivity can reach.
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && list.size() > 0;
	}

	/**
	 * True if the intent's data lives in the contacts provider.
	 */
	public static boolean intentToContact(Intent intent) {
		Uri uri = intent == null ? null : intent.getData();
		return uri != null && "content".equals(uri.getScheme())
				&& ContactsContract.AUTHORITY.equals(uri.getAuthority());
	}

	public static boolean hasScrollableChildView(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			// Checks the children depth first, not vg itself, and stops at the first scrollable
			// view found.
			if (child instanceof AbsListView || child instanceof ScrollView
					|| child instanceof HorizontalScrollView || child instanceof StackView)
				return true;
			if (child instanceof ViewGroup && hasScrollableChildView((ViewGroup)child))
				return true;
		}
		return false;
	}

	public static int getStatusBarHeight(Activity activity) {
		Resources res = activity.getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		// The system dimension is preferred; the top of the window's visible frame serves only as
		// a fallback.
		if (id > 0) return res.getDimensionPixelSize(id);
		Rect r = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		return r.top;
	}

	/**
	 * The part of the real display height the app area does not cover.
	 */
	public static int getNaviBarHeight(Activity activity) {
		// Clamped at 0, so a device whose app area fills the display reports no bar.
		return Math.max(0, getUncoveredSize(activity).y);
	}

	/**
	 * The part of the real display width the app area does not cover.
	 */
	public static int getNaviBarWidth(Activity activity) {
		return Math.max(0, getUncoveredSize(activity).x);
	}

	@SuppressLint("NewApi")
	private static Point getUncoveredSize(Activity activity) {
		DisplayMetrics m = new DisplayMetrics();
		DisplayMetrics real = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(m);
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
		// getRealMetrics includes the system decorations while getMetrics gives the app area: a
		// real height of 1920 and an app height of 1794 give 126.
		return new Point(real.widthPixels - m.widthPixels, real.heightPixels - m.heightPixels);
	}

	/**
	 * The contact lookup key of a contact intent, else null.
	 */
	public static String getLookupKey(Context context, Intent intent) {
		if (!intentToContact(intent)) return null;
		// Queries the LOOKUP_KEY column of the contact uri itself.
		return queryString(context, intent.getData(), ContactsContract.Contacts.LOOKUP_KEY, null, null);
	}

	/**
	 * The launcher activities of pkg; never null.
	 */
	public static List<ResolveInfo> findActivitiesForPackage(PackageManager pm, String pkg) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(pkg);
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		// An empty list instead of null lets callers loop without a check.
		return list != null ? list : new ArrayList<ResolveInfo>();
	}

	public static void copy(File src, File dst) throws IOException {
		// Both streams are closed by the stream overload.
		copy(new FileInputStream(src), new FileOutputStream(dst));
	}

	/**
	 * Copies everything and closes both streams.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
		finally {
			try {
				// Nested finally: out is closed even if closing in throws.
				in.close();
			}
			finally {
				out.close();
			}
		}
	}

	public static Bitmap byteArrayToBitmap(byte[] data) {
		if (data == null) return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * The display name of the contact, or null.
	 */
	public static String queryContactNameByLookupKey(Context context, String key) {
		// An unknown key gives an empty result and so null.
		return queryString(context, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key),
				ContactsContract.Contacts.DISPLAY_NAME, null, null);
	}

	/**
	 * A random int in [0, n).
	 */
	public static int pickRandom(int n) {
		// n must be positive, or nextInt throws.
		return random.nextInt(n);
	}

	public static boolean isInstalledOnExternalStorage(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	/**
	 * The average colour of the drawable drawn at 16 x 16 (a flat colour gives itself). Black for
	 * null.
	 */
	@SuppressLint("NewApi")
	public static int getRepresentationColor(Drawable d) {
		if (d == null) return Color.BLACK;
		// A flat colour is returned as is, without drawing.
		if (d instanceof ColorDrawable) return ((ColorDrawable)d).getColor();

		final int size = 16;
		Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// The drawable's bounds are saved and restored, because drawing it at 16 x 16 changes them
		// for every other user of the same drawable.
		Rect old = new Rect(d.getBounds());
		d.setBounds(0, 0, size, size);
		d.draw(new Canvas(bm));
		d.setBounds(old);

		int[] pixels = new int[size * size];
		bm.getPixels(pixels, 0, size, 0, 0, size, size);
		bm.recycle();
		long a = 0, r = 0, g = 0, b = 0;
		for (int i = 0; i < pixels.length; i++) {
			a += Color.alpha(pixels[i]);
			r += Color.red(pixels[i]);
			g += Color.green(pixels[i]);
			b += Color.blue(pixels[i]);
		}
		int n = pixels.length;
		// Integer division truncates each channel: 256 pixels whose red sums to 1000 give red 3.
		return Color.argb((int)(a / n), (int)(r / n), (int)(g / n), (int)(b / n));
	}

	/**
	 * The contact's photo (high resolution if there is one), or null.
	 */
	@SuppressLint("NewApi")
	public static Bitmap getPhotoByLookupKey(Context context, String key) {
		ContentResolver cr = context.getContentResolver();
		try {
			Uri uri = ContactsContract.Contacts.lookupContact(cr,
					Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key));
			if (uri == null) return null;
			// true asks for the high resolution photo, which falls back to the thumbnail when
			// there is none.
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri, true);
			if (in == null) return null;
			try {
				return BitmapFactory.decodeStream(in);
			}
			finally {
				in.close();
			}
		}
		catch (Exception e) {
			// Lookup or decode failures, and running out of memory below, all give null.
			e.printStackTrace();
		}
		catch (OutOfMemoryError e) {
		}
		return null;
	}

	/**
	 * The provider's initial width in px.
	 */
	public static int getInitialAppWidgetWidth(Context context, AppWidgetProviderInfo info) {
		// minWidth is returned as is, without conversion.
		return info.minWidth;
	}

	/**
	 * The provider's initial height in px.
	 */
	public static int getInitialAppWidgetHeight(Context context, AppWidgetProviderInfo info) {
		return info.minHeight;
	}

	/**
	 * The activity icon at high density when the resources have it; the package manager's icon
	 * otherwise, and the default activity icon if the activity is gone.
	 */
	public static Drawable getActivityIcon(Context context, ComponentName cmp) {
		PackageManager pm = context.getPackageManager();
		try {
			ActivityInfo info = pm.getActivityInfo(cmp, 0);
			Drawable d = null;
			int id = info.getIconResource();
			// An id of 0 means the activity has no icon resource of its own, so the package
			// manager's icon is used.
			if (id != 0)
				d = IconPack.getHdDrawable(context, pm.getResourcesForApplication(info.applicationInfo), id);
			// A null result from the high density lookup also falls back to loadIcon.
			return d != null ? d : info.loadIcon(pm);
		}
		catch (PackageManager.NameNotFoundException e) {
			return pm.getDefaultActivityIcon();
		}
	}

	/**
	 * A new bitmap blurred by a horizontal then a vertical box of the given radius, or null when
	 * memory runs out.
	 */
	public static Bitmap fastblur(Bitmap src, int radius) {
		// A radius below 1 gives null, not the source.
		if (src == null || radius < 1) return null;
		try {
			int w = src.getWidth();
			int h = src.getHeight();
			int[] pix = new int[w * h];
			int[] tmp = new int[w * h];
			src.getPixels(pix, 0, w, 0, 0, w, h);

			// The first pass blurs rows of w pixels (neighbours 1 apart) into tmp; the second
			// blurs columns of h pixels (neighbours w apart) back into pix.
			boxBlur(pix, tmp, w, h, radius, 1, w);
			boxBlur(tmp, pix, h, w, radius, w, 1);

			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bm.setPixels(pix, 0, w, 0, 0, w, h);
			return bm;
		}
		catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Averages every pixel with its neighbours within radius along one axis (edges clamped).
	 * There are lines lines of len pixels; step is the distance between neighbours in a line,
	 * lineStep between the starts of lines.
	 */
	private static void boxBlur(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
		// Each output is its window sum divided by 2 * radius + 1, so radius 2 averages 5 samples.
		int div = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			// Seeds the window for position 0 with indices clamped to the line, so with radius 1
			// the window is in[0], in[0], in[1].
			for (int i = -radius; i <= radius; i++) {
				int p = in[base + Math.min(Math.max(i, 0), len - 1) * step];
				// >>> keeps alpha unsigned so its top bit does not turn the sum negative.
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				// Each channel sum is at most 255 * div, so every quotient stays within 0 to 255
				// and fits its byte.
				out[base + i * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				// Slides the window: the pixel entering at i + radius + 1 is added and the one
				// leaving at i - radius is removed, both clamped to the line. With radius 1 the
				// window for position 1 becomes in[0], in[1], in[2].
				int p = in[base + Math.min(i + radius + 1, len - 1) * step];
				int q = in[base + Math.max(i - radius, 0) * step];
				a += (p >>> 24) - (q >>> 24);
				r += ((p >> 16) & 0xff) - ((q >> 16) & 0xff);
				g += ((p >> 8) & 0xff) - ((q >> 8) & 0xff);
				b += (p & 0xff) - (q & 0xff);
			}
		}
	}
}
