/*
 * Holds shared constants for the launcher: square type codes, content-provider codes, a table of
 * tile forms that pairs a layout number with a provider and a flag, timing and gesture limits,
 * storage key names, and a grayscale color filter built once when the class loads. formIndexOf
 * searches the form table for a layout/provider pair, and getCustomWallpaperPath turns the
 * wallpaper key into a path in the app's private file area.
 */
package com.ss.squarehome;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;

import com.ss.squarehome.phone.R;

public class C{
	/**
	 * The private constructor keeps the class from being instantiated, since every member is
	 * static.
	 */
	private C(){}

	public static final int SQUARE_APP = 0;
	public static final int SQUARE_APP_WIDGET = 1;
	public static final int SQUARE_BLANK_WIDGET = 2;
	public static final int SQUARE_SHORTCUT = 3;
	public static final int SQUARE_FOLDER = 4;
	public static final int SQUARE_PHOTO_SHOW_WIDGET = 5;
	public static final int SQUARE_DIVIDER_WIDGET = 6;

	public static final int SQUARE_APP_DEFAULT_STYLE = 0;
	public static final int SQUARE_SHORTCUT_DEFAULT_STYLE = 1;
	
	public static final int SQUARE_APP_WIDGET_DEFAULT_STYLE = 2;
	public static final int SQUARE_WEATHER_WIDGET = 7;
	
	public static final int PROVIDER_NONE = 0;
    public static final int PROVIDER_AUTO_IMAGE = 1;
    public static final int PROVIDER_MISSED_CALLS = 2;
    public static final int PROVIDER_UNREAD_MESSAGES = 3;
    public static final int PROVIDER_UNREAD_GMAILS = 4;
    public static final int PROVIDER_BATTERY_LEVEL = 5;
    public static final int PROVIDER_DATE_TIME = 6;
    public static final int PROVIDER_CUSTOM_IMAGE = 7;
	public static final int PROVIDER_MEMORY_USAGE = 8;
	public static final int PROVIDER_CPU_LOAD = 9;
	public static final int PROVIDER_NOTI = 10;
	public static final int PROVIDER_DATE = 11;
	public static final int PROVIDER_TIME = 12;
	public static final int PROVIDER_NEXT_EVENT = 13;
	public static final int PROVIDER_TIME1 = 14;
	public static final int PROVIDER_ENGLISH_LABEL = 15;
	
	// each entry: {layout, provider, flag}
	public static final int[][] SQUARE_FORM = new int[][]{
			{0, PROVIDER_NONE, 1},
			{20, PROVIDER_NONE, 0},
			{19, PROVIDER_NONE, 0},
			{21, PROVIDER_NONE, 0},
			{15, PROVIDER_ENGLISH_LABEL, 1},
			{13, PROVIDER_ENGLISH_LABEL, 1},
			{16, PROVIDER_ENGLISH_LABEL, 1},
			{17, PROVIDER_ENGLISH_LABEL, 1},
			{18, PROVIDER_ENGLISH_LABEL, 0},
			{2, PROVIDER_AUTO_IMAGE, 1},
			{2, PROVIDER_CUSTOM_IMAGE, 1},
			{5, PROVIDER_DATE_TIME, 1},
			{8, PROVIDER_DATE, 1},
			{9, PROVIDER_DATE, 0},
			{8, PROVIDER_TIME, 1},
			{12, PROVIDER_TIME1, 0},
			{10, PROVIDER_NEXT_EVENT, 0},
			{11, PROVIDER_NEXT_EVENT, 0},
			{1, PROVIDER_NOTI, 0},
			{14, PROVIDER_NOTI, 0},
			{7, PROVIDER_NOTI, 0},
			{1, PROVIDER_MISSED_CALLS, 1},
			{14, PROVIDER_MISSED_CALLS, 1},
			{3, PROVIDER_MISSED_CALLS, 0},
			{7, PROVIDER_MISSED_CALLS, 0},
			{1, PROVIDER_UNREAD_MESSAGES, 1},
			{14, PROVIDER_UNREAD_MESSAGES, 1},
			{3, PROVIDER_UNREAD_MESSAGES, 0},
			{7, PROVIDER_UNREAD_MESSAGES, 0},
			{1, PROVIDER_UNREAD_GMAILS, 0},
			{14, PROVIDER_UNREAD_GMAILS, 1},
			{4, PROVIDER_BATTERY_LEVEL, 0},
			{4, PROVIDER_CPU_LOAD, 0},
			{Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? 6 : 4, PROVIDER_MEMORY_USAGE, 0},
	};
	
	/**
	 * Entries are picked by array position, so index 0 gives item_apps and index 1 gives
	 * item_apps_1.
	 */
	public static final int[] APP_DRAWER_ITEM_LAYOUTS = {
		R.layout.item_apps,
		R.layout.item_apps_1
	};
	
	public static final String BACKUP_DIR = "SquareHome.Phone_backup";
	
	public static final long INTERVAL = 14;
	public static final long DRAW_DURATION = 350;
	public static final long VIBRATE = 25;
	public static final long DURATION = 300;
	
	public static final double DRAW_THRESHOLD = 50;
	public static final double DRAW_AREA = 40;
	
	public static final long DOUBLE_TAP_DELAY = 150;
	
	public static final String EXTRA_INTENT = "com.ss.squarehome.intent";

	public static final int minKeyVersionCode = 4;
	public static final int MIN_NOTI_SERVICE_VERSION = 3;
	
	/**
	 * These strings serve as storage keys; WALLPAPER also serves as the file name that
	 * getCustomWallpaperPath resolves.
	 */
	public static final String WALLPAPER = "wallpaper";
	public static final String HIDDENS = "hiddens";
	public static final String RUNS = "runs";
	public static final String ICON_MAP = "icons";
	public static final String LABEL_MAP = "labels";
	public static final String MAIN = "main";
	
	public static final int APP_DRAWER_WIDTH_SCALE = 95;
	
	/**
	 * getFileStreamPath resolves the name inside the app's private files directory, so a path is
	 * returned whether or not a custom wallpaper has been saved there.
	 */
	public static final String getCustomWallpaperPath(Context context){
		return context.getFileStreamPath(WALLPAPER).getAbsolutePath();
	}
	
	/**
	 * Linear scan that returns the first row whose layout and provider both match, ignoring the
	 * flag column, or -1 when none does; e.g. (8, PROVIDER_DATE) gives 12 and (8, PROVIDER_TIME)
	 * gives 14. The memory-usage row has layout 6 below Jelly Bean and 4 otherwise, so (4,
	 * PROVIDER_MEMORY_USAGE) returns -1 on older devices.
	 */
	public static int formIndexOf(int layout, int provider){
		for(int i = 0; i < C.SQUARE_FORM.length; i++){
			if(C.SQUARE_FORM[i][0] == layout && C.SQUARE_FORM[i][1] == provider) return i;
		}
		return -1;
	}
	
	
    /**
     * A single shared filter with saturation 0 that draws content in gray; it is assigned in the
     * static block below and is ready before any method of the class runs.
     */
    public static final ColorFilter CF_GRAYSCALE;
    
    static {
    	ColorMatrix cm = new ColorMatrix();
    	cm.setSaturation(0);
    	CF_GRAYSCALE = new ColorMatrixColorFilter(cm);
    }
}
