/*
 * Wraps one launcher activity under a key built from its package and class name. The label and
 * icon are computed on first request, with custom values from the static iconMap and labelMap
 * taking priority over the activity's own. They stay cached until update, resetIcon or a setCustom
 * call clears them. Methods that touch the cache are synchronized because Application's background
 * loader and the main thread both read it. For dragging, prepareSquare renders a SquareApp tile
 * into a bitmap; the Draggable methods serve it over a Board and the initial image elsewhere,
 * until onRelease drops both.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;
import com.ss.iconpack.IconPack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A launcher activity, the drag source of an app tile. The label and icon load lazily and stay
 * cached until reset; getIcon returns the same instance every time.
 */
public class AppInfo implements Draggable {
	/**
	 * App key to custom icon path and to custom label. Application loads them from the files
	 * "icons" and "labels"; the callers that change them save them.
	 */
	static JSONObject iconMap = new JSONObject();
	static JSONObject labelMap = new JSONObject();

	/**
	 * Package-visible so Application can match entries by package and class and refresh them with
	 * update.
	 */
	ActivityInfo activityInfo;
	/**
	 * First install time in milliseconds; 0 when the package could not be found.
	 */
	long installTime;
	private String key;
	private SquareApp square = null;
	private Drawable initialDragImage = null;
	private BitmapDrawable squareDragImage = null;
	private String label;
	private Drawable icon;

	AppInfo(ActivityInfo info, PackageManager pm) {
		// The short flattened component name is the key into iconMap, labelMap and Application's
		// run counts, so every place that builds a key must use this same form.
		key = new ComponentName(U.getPackageName(info), U.getClassName(info)).flattenToShortString();
		update(info, pm);
	}

	/**
	 * Takes the activity as the package manager now reports it and drops the cached label and
	 * icon.
	 */
	synchronized void update(ActivityInfo info, PackageManager pm) {
		activityInfo = info;
		try {
			installTime = pm.getPackageInfo(U.getPackageName(info), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			// With 0, isNew measures the age from the epoch, which gives a very large age.
			installTime = 0;
		}
		label = null;
		icon = null;
	}

	synchronized void resetIcon() {
		icon = null;
	}

	public String getAppKey() {
		return key;
	}

	public synchronized String getLabel(Context context) {
		if (label == null) {
			// A custom label takes priority over the label the package manager loads.
			if (labelMap.has(key))
				label = labelMap.optString(key);
			else
				label = activityInfo.loadLabel(context.getPackageManager()).toString();
		}
		return label;
	}

	public synchronized Drawable getIcon(Context context) {
		if (icon == null) {
			if (iconMap.has(key))
				icon = U.loadIcon(context, iconMap.optString(key));
			// Also reached when a custom path fails to load, so a missing icon file falls back to
			// the default icon.
			if (icon == null)
				icon = loadDefaultIcon(context);
		}
		return icon;
	}

	/**
	 * The activity icon through the icon pack, ignoring any custom icon. Not cached.
	 */
	public Drawable loadDefaultIcon(Context context) {
		ComponentName cmp = new ComponentName(U.getPackageName(activityInfo),
				U.getClassName(activityInfo));
		try {
			return IconPack.getIcon(context, U.getActivityIcon(context, cmp), cmp);
		} catch (OutOfMemoryError e) {
			return context.getPackageManager().getDefaultActivityIcon();
		}
	}

	/**
	 * An empty path goes back to the default icon.
	 */
	public synchronized void setCustomIcon(Context context, String path) throws JSONException {
		if (path == null || path.length() == 0)
			iconMap.remove(key);
		else
			iconMap.put(key, path);
		// Dropping the cached icon makes the next getIcon pick up the new path or the default.
		icon = null;
	}

	/**
	 * An empty label goes back to the activity's own label.
	 */
	public synchronized void setCustomLabel(Context context, String label) throws JSONException {
		if (label == null || label.length() == 0)
			labelMap.remove(key);
		else
			labelMap.put(key, label);
		this.label = null;
	}

	/**
	 * Installed within the notification duration and never run since.
	 */
	public boolean isNew(Application app) {
		// Both conditions must hold: the install is younger than the duration, and no run is
		// recorded under this key.
		return System.currentTimeMillis() - installTime < P.getMaxNotiDuration(app)
				&& app.getRun(this) == 0;
	}

	public void setInitialDragImage(Context context, Bitmap bm) {
		initialDragImage = new BitmapDrawable(context.getResources(), bm);
	}

	@SuppressLint("NewApi")
	public void prepareSquare(Context context) {
		// The square is built in the default style and drawn once into squareDragImage before
		// being dimmed or hidden below.
		square = new SquareApp(context, this);
		square.setStyle(C.SQUARE_APP_DEFAULT_STYLE);
		square.update();
		squareDragImage = new BitmapDrawable(context.getResources(),
				square.createBitmap());
		// The square serves as the drag preview. It is half transparent on API 11 and above,
		// invisible below.
		if (U.getAPILevel() >= 11)
			square.setAlpha(0.5f);
		else
			square.setVisibility(View.INVISIBLE);
	}

	@Override
	public Drawable getDragImage(DnDClient dragOn, int x, int y) {
		// Over a Board the square preview is shown, elsewhere the initial image.
		return (dragOn instanceof Board) ? squareDragImage : initialDragImage;
	}

	@Override
	public int getDragImageOffsetX(DnDClient dragOn, int x, int y) {
		// Negative half the bitmap size centres the image under the touch point: a 200 wide bitmap
		// gives -100. prepareSquare must have run before a drag reaches a Board.
		return (dragOn instanceof Board) ? -(squareDragImage.getBitmap()
				.getWidth() >> 1) : 0;
	}

	@Override
	public int getDragImageOffsetY(DnDClient dragOn, int x, int y) {
		return (dragOn instanceof Board) ? -(squareDragImage.getBitmap()
				.getHeight() >> 1) : 0;
	}

	@Override
	public void onRelease() {
		// Drops the drag images and the square so they can be collected; getExtraObject returns
		// null afterwards.
		initialDragImage = null;
		square = null;
		squareDragImage = null;
	}

	@Override
	public Object getExtraObject() {
		return square;
	}
}
