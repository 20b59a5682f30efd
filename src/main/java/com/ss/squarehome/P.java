/*
 * Keeps the launcher's settings in the default SharedPreferences and gives each setting a typed
 * getter, plus setters for lock state, wallpaper mode, theme and gestures. initialize must run
 * first: it caches the column count and the custom typeface in static fields, and
 * onSharedPreferenceChanged refreshes those two caches when their keys change, while every other
 * getter reads the preferences on each call. Each gesture lives in up to three keys: its type
 * under "gtype_" plus the gesture code, its action number or intent URI under the bare code, and
 * an optional display name under "gname_" plus the code. backup copies the settings into a
 * JSONObject saved to a fixed file on external storage, and restore reads that file back through
 * one editor that is committed once at the end.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.ss.squarehome.phone.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preference storage common to all activities
 */
public class P {
    public static final String KEY_FIXED_WIDGET = "fixedWidget";
    public static final String KEY_FIXED_WIDGET_ID = "fixedWidgetId";
    public static final String KEY_FIXED_WIDGET_HEIGHT = "fixedWidgetHeight";
    public static final String KEY_FIXED_WIDGET_MARGIN_LEFT = "fixedWidgetMarginLeft";
    public static final String KEY_FIXED_WIDGET_MARGIN_TOP = "fixedWidgetMarginTop";
    public static final String KEY_FIXED_WIDGET_MARGIN_RIGHT = "fixedWidgetMarginRight";
    public static final String KEY_FIXED_WIDGET_MARGIN_BOTTOM = "fixedWidgetMarginBottom";

    public static final String KEY_VOICE_COMMAND  = "voiceCmdOn";

    /**
     * Must run before getColumnSize or getCustomTypeface is used, since both return static fields
     * that start as 0 and null and are filled only here or in onSharedPreferenceChanged.
     */
    public static void initialize(Context context) {
        SharedPreferences prefs = getPrefs(context);

        // The stored value is read first and range-checked on the next line, so a stored 12 ends
        // up as the default 3.
        columnSize = prefs.getInt(KEY_COLUMN_SIZE, getDefaultColumnSize(context));
        validateColumnNum(context);

        typeface = loadCustomTypeface(prefs);

        // When the "lastShownSupport" key already exists, the initialized flag is set and
        // committed now, so the first-run block below is skipped and gestures and fading edge keep
        // whatever is stored.
        if (prefs.contains(KEY_LAST_SHOWN_SUPPORT)) {
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean(KEY_INITIALIZED, true);
            e.commit();
        }

        // First-run block; it sets the initialized flag, so it runs only until that flag is
        // committed, and restore also sets the flag so a restored profile is never overwritten by
        // these defaults.
        if (!prefs.getBoolean(KEY_INITIALIZED, false)) {
            // run once

            initializeGestures(prefs);

            // Fading edge defaults to on only from KitKat upward; U.getAPILevel is compared with
            // the platform version code.
            SharedPreferences.Editor e = prefs.edit();

            e.putBoolean(KEY_INITIALIZED, true);

            // set default values only
            e.putBoolean(KEY_FADING_EDGE, U.getAPILevel() >= Build.VERSION_CODES.KITKAT);
            e.commit();
        }
    }

    /**
     * Fixed fallback column count, used both when nothing is stored and when the stored count
     * fails validateColumnNum.
     */
    public static int getDefaultColumnSize(Context context) {
        return 3;
    }

    /**
     * Accepts 2 to 8 columns inclusive; anything outside, such as 0 or 9, is replaced by
     * getDefaultColumnSize, which gives 3.
     */
    private static void validateColumnNum(Context context){
        if (columnSize < 2 || columnSize > 8)
            columnSize = getDefaultColumnSize(context);
    }

    /**
     * Refreshes the static caches for the key that changed; the key is dereferenced, so it must
     * not be null.
     */
    public static void onSharedPreferenceChanged(
            SharedPreferences prefs, String key) {

        if (key.equals(KEY_COLUMN_SIZE)) {
            // The new count is taken as stored, with the current cached value as fallback; the 2
            // to 8 range check runs only in initialize.
            columnSize = prefs.getInt(KEY_COLUMN_SIZE, columnSize);

        } else if (key.equals(KEY_CUSTOM_TYPEFACE) ||
                key.equals(KEY_FONT) ||
                key.equals(KEY_BOLD) ||
                key.equals(KEY_ITALIC)) {
            typeface = loadCustomTypeface(prefs);
        }
    }

    /**
     * Every getter and setter goes through the application's default preferences file, so all keys
     * here share one namespace with the preference screens that use the same keys.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Lock state defaults to unlocked when the key has never been written.
     */
    public static boolean isLocked(Context context) {
        return getPrefs(context).getBoolean(KEY_LOCKED, false);
    }

    /**
     * commit writes synchronously, so a read right after this call already sees the new state.
     */
    public static void setLocked(Context context, boolean locked) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putBoolean(KEY_LOCKED, locked);
        e.commit();
    }

    /**
     * Cached column count, valid only after initialize; onSharedPreferenceChanged can later store
     * a value outside 2 to 8 in it.
     */
    private static int columnSize;
    public static int getColumnSize() {
        return columnSize;
    }

    /**
     * The setting is kept as an integer percentage and turned into a fraction here; a stored 25
     * gives 0.25 and a missing key gives 0.
     */
    public static float getTileSpacing(Context context) {
        return getPrefs(context).getInt(KEY_TILE_SPACING, 0)/100f;
    }

    /**
     * Same percentage scheme as tile spacing, but a missing key gives 100, that is a factor of
     * 1.0.
     */
    public static float getDividerHeight(Context context) {
        return getPrefs(context).getInt(KEY_DIVIDER_HEIGHT, 100)/100f;
    }

    /**
     * Cached custom typeface; null when the custom font flag is off or when loading the file
     * failed.
     */
    private static Typeface typeface = null;

    /**
     * The local variable shadows the static field, so this method only returns the typeface and
     * the callers store it.
     */
    private static Typeface loadCustomTypeface(SharedPreferences prefs) {
        Typeface typeface = null;

        if (prefs.getBoolean(KEY_CUSTOM_TYPEFACE, false)) {
            try {
                // A null or unreadable path makes Typeface.createFromFile throw, and the catch
                // below turns that into a null result, meaning the caller falls back to no custom
                // typeface.
                String path = prefs.getString(KEY_FONT, null);
                typeface =Typeface.createFromFile(path);

            } catch (Exception e) {
                // do nothing
            }
        }

        return typeface;
    }

    /**
     * Reads the flag directly, so it can be true while getCustomTypeface returns null because the
     * font file failed to load.
     */
    public static boolean customizedTypeface(Context context) {
        return getPrefs(context).getBoolean(KEY_CUSTOM_TYPEFACE, false);
    }

    /**
     * The context is not used; the value comes from the static cache set by initialize or
     * onSharedPreferenceChanged.
     */
    public static Typeface getCustomTypeface(Context context) {
        return typeface;
    }

    /**
     * Builds a Typeface style bit mask from the two flags; with both set, NORMAL (0) | BOLD (1) |
     * ITALIC (2) gives 3, the BOLD_ITALIC style.
     */
    public static int getCustomTypefaceStyle(Context context) {
        SharedPreferences prefs= getPrefs(context);

        int typefaceStyle = Typeface.NORMAL;

        if (prefs.getBoolean(KEY_BOLD, false))
            typefaceStyle |= Typeface.BOLD;

        if (prefs.getBoolean(KEY_ITALIC, false))
            typefaceStyle |= Typeface.ITALIC;

        return typefaceStyle;
    }

    public static boolean customizedTileStyles(Context context) {
        return getPrefs(context).getBoolean(KEY_CUSTOM_TILE_STYLES, false);
    }

    public static boolean tileAnimation(Context context) {
        return getPrefs(context).getBoolean(KEY_TILE_ANIMATION, true);
    }

    public static boolean isFullScreen(Context context) {
        return getPrefs(context).getBoolean(KEY_FULL_SCREEN, false);
    }

    public static boolean useTranslucentDecor(Context context) {
        return getPrefs(context).getBoolean(KEY_TRANSLUCENT_DECOR, true);
    }

    /**
     * SharedPreferences.getBoolean throws ClassCastException when the key holds another type, so
     * any exception here is reported as false.
     */
    public static boolean fadingEdge(Context context) {
        boolean value = false;
        try{
            value = getPrefs(context).getBoolean(KEY_FADING_EDGE, false);
        } catch(Exception e) {
            // value as false
        }
        return value;
    }

    /**
     * Checks that the stored widget id still has provider info in AppWidgetManager; when it does
     * not, the flag, id and height are cleared and committed, so this getter can write to
     * preferences.
     */
    public static boolean hasFixedWidget(Context context) {
        boolean result = false;
        if(getPrefs(context).getBoolean(KEY_FIXED_WIDGET, false)) {
            AppWidgetManager m = AppWidgetManager.getInstance(context);
            // A missing id falls back to -1, which is passed straight to getAppWidgetInfo.
            if(m.getAppWidgetInfo(getPrefs(context).getInt(KEY_FIXED_WIDGET_ID, -1)) != null) {
                result = true;
            } else {
                // The margin keys are left in place, so a later fixed widget starts with the old
                // margins.
                SharedPreferences.Editor e = getPrefs(context).edit();
                e.putBoolean(KEY_FIXED_WIDGET, false);
                e.remove(KEY_FIXED_WIDGET_ID);
                e.remove(KEY_FIXED_WIDGET_HEIGHT);
                e.commit();
            }
        }
        return result;
    }

    /**
     * Returns -1 when no widget id is stored; callers are expected to check hasFixedWidget first.
     */
    public static int getFixedWidgetId(Context context) {
        return getPrefs(context).getInt(KEY_FIXED_WIDGET_ID, -1);
    }

    /**
     * Height and the four margins below default to 0 when never set.
     */
    public static int getFixedWidgetHeight(Context context) {
        return getPrefs(context).getInt(KEY_FIXED_WIDGET_HEIGHT, 0);
    }

    public static int getFixedWidgetMarginLeft(Context context){
        return getPrefs(context).getInt(KEY_FIXED_WIDGET_MARGIN_LEFT,0);
    }
    public static int getFixedWidgetMarginTop(Context context){
        return getPrefs(context).getInt(KEY_FIXED_WIDGET_MARGIN_TOP,0);
    }
    public static int getFixedWidgetMarginRight(Context context){
        return getPrefs(context).getInt(KEY_FIXED_WIDGET_MARGIN_RIGHT,0);
    }
    public static int getFixedWidgetMarginBottom(Context context){
        return getPrefs(context).getInt(KEY_FIXED_WIDGET_MARGIN_BOTTOM,0);
    }

    public static boolean blurWallpaper(Context context) {
        return getPrefs(context).getBoolean(KEY_BLUR_WALLPAPER, false);
    }

    public static boolean use24HourFormat(Context context) {
        return getPrefs(context).getBoolean(KEY_24_HOUR_FORMAT, false);
    }

    public static boolean isTileMenuDisabledWhenLocked(Context context) {
        return getPrefs(context).getBoolean(KEY_DISABLE_TILE_MENU_WHEN_LOCKED, false);
    }

    public static boolean grayscaleIcon(Context context) {
        return getPrefs(context).getBoolean(KEY_GRAYSCALE_ICON, false);
    }

    /**
     * Icon, drawer icon and text scales are all stored as integer percentages with default 100, so
     * 150 becomes 1.5 and a missing key gives 1.0.
     */
    public static float getIconScale(Context context) {
        return getPrefs(context).getInt(KEY_ICON_SIZE, 100)/100f;
    }

    public static float getAppDrawerIconScale(Context context) {
        return getPrefs(context).getInt(KEY_ICON_SIZE_IN_APPDRAWER, 100)/100f;
    }

    public static float getTextScale(Context context) {
        return getPrefs(context).getInt(KEY_TEXT_SIZE, 100)/100f;
    }

    /**
     * The style is kept as a string and parsed here, so a non-numeric stored value makes
     * Integer.parseInt throw NumberFormatException to the caller; a missing key gives 1.
     */
    public static int getAppDrawerStyle(Context context) {
        return Integer.parseInt(getPrefs(context).getString(KEY_APP_DRAWER_STYLE, "1"));
    }

    public static boolean isAppDrawerCategorized(Context context) {
        return getPrefs(context).getBoolean(KEY_APP_DRAWER_CATEGORIZED, false);
    }

    public static boolean vibrateForGesture(Context context) {
        return getPrefs(context).getBoolean(KEY_GESTURE_VIBRATE, true);
    }

    /**
     * The voice option flags below each have their own default, with listenOnFailed being the only
     * one that defaults to true.
     */
    public static boolean useOkGoogle(Context context) {
        return getPrefs(context).getBoolean(KEY_OK_GOOGLE, false);
    }

    public static boolean useVoiceCommand(Context context) {
        return getPrefs(context).getBoolean(KEY_VOICE_COMMAND, false);
    }

    public static boolean listenOnResume(Context context) {
        return getPrefs(context).getBoolean(KEY_LISTEN_ON_RESUME, false);
    }

    public static boolean listenOnFailed(Context context) {
        return getPrefs(context).getBoolean(KEY_LISTEN_ON_FAILED, true);
    }

    /**
     * User commands are stored as JSON text under the given key; a missing key or text that fails
     * to parse both give null.
     */
    public static JSONObject getUserCommand(Context context,String key) {
        String value = getPrefs(context).getString(key, null);
        if(value != null) {
            try {
                return new JSONObject(value);
            } catch (JSONException e) {
                // do nothing
            }
        }
        return null;
    }

    public static final String KEY_WALLPAPER = "wallpaper";
    /**
     * Wallpaper modes stored under KEY_WALLPAPER; WALLPAPER_THEME (0) is also the default when the
     * key is missing.
     */
    public static final int WALLPAPER_THEME = 0;
    public static final int WALLPAPER_CUSTOM = 1;
    public static final int WALLPAPER_SYSTEM = 2;

    public static int getWallpaper(Context context) {
        return getPrefs(context).getInt(KEY_WALLPAPER, WALLPAPER_THEME);
    }

    public static void setWallpaper(Context context, int value) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.putInt(KEY_WALLPAPER, value);
        e.commit();
    }

    /**
     * Gesture type values stored under "gtype_" plus the gesture code; they decide whether the
     * bare code key holds an action number or an intent URI.
     */
    public static final int GESTURE_NONE = 0;
    public static final int GESTURE_ACTION = 1;
    public static final int GESTURE_INTENT = 2;

    /**
     * Codes longer than one character are only active when the package named in the call is
     * installed; for example "lr" gives GESTURE_NONE without that package, while "d" always reads
     * its stored type.
     */
    public static int getGestureType(Context context, String gesture) {
        if(gesture.length() > 1) {
            try {
                context.getPackageManager().getPackageInfo("com.ss.squarehome.key", 0);
            } catch (PackageManager.NameNotFoundException e) {
                return GESTURE_NONE;
            }
        }
        // A gesture with no stored type reads as GESTURE_NONE.
        return getPrefs(context).getInt("gtype_" + gesture, GESTURE_NONE);
    }

    /**
     * The bare code key can hold an intent URI string instead of an int, in which case getInt
     * throws ClassCastException and the action reads as 0, the same as ACTION_NONE.
     */
    public static int getGestureAction(Context context, String gesture) {
        try {
            return getPrefs(context).getInt(gesture, 0);
        } catch (Exception e) {
            // value as 0
        }
        return 0;
    }

    /**
     * Action 0 is treated as clearing the gesture: the type is set to GESTURE_NONE and the code
     * key removed instead of storing 0.
     */
    public static void setGestureAction(Context context, String gesture, int action) {
        SharedPreferences.Editor e = getPrefs(context).edit();

        if(action != 0) {
            e.putInt("gtype_" + gesture, GESTURE_ACTION);
            e.putInt(gesture, action);
        } else {
            e.putInt("gtype_" + gesture, GESTURE_NONE);
            e.remove(gesture);
        }
        // Actions carry no display name, so any name left from an earlier intent is always
        // dropped.
        e.remove("gname_" + gesture);
        e.commit();
    }

    /**
     * The URI stored under the code is parsed back into an Intent; a missing key passes null to
     * Intent.parseUri, and that failure, like a non-string value or a bad URI, yields null.
     */
    public static Intent getGestureIntent(Context context, String gesture) {
        Intent result = null;
        try {
            result = Intent.parseUri(getPrefs(context).getString(gesture, null), 0);
        } catch (Exception e) {
            // value as null
        }
        return result;
    }

    public static String getGestureIntentName(Context context, String gesture) {
        return getPrefs(context).getString("gname_" + gesture, null);
    }

    /**
     * Stores the intent as a URI string made by toUri(0), which getGestureIntent parses back with
     * the same flags.
     */
    public static void setGestureIntent(Context context, String gesture, String name, Intent intent) {
        SharedPreferences.Editor e = getPrefs(context).edit();

        if(intent != null) {
            e.putInt("gtype_" + gesture, GESTURE_INTENT);
            // A null name removes any older name, so no stale label survives a new intent.
            if(name != null)
                e.putString("gname_" + gesture, name);
            else
                e.remove("gname_" + gesture);
            e.putString(gesture, intent.toUri(0));

        } else {
            e.remove("gtype_" + gesture);
            e.remove("gname_" + gesture);
            e.remove(gesture);
        }
        e.commit();
    }

    /**
     * Gives the down gesture its default of expanding notifications, but only when neither its
     * action key nor its type key exists, so a user choice of another type is kept.
     */
    private static void initializeGestures(SharedPreferences prefs) {
        if(!prefs.contains(KEY_GESTURE_DOWN)) {
            SharedPreferences.Editor e = prefs.edit();

            if(!prefs.contains("gtype_d")) {
                e.putInt("gtype_d", GESTURE_ACTION);
                e.putInt(KEY_GESTURE_DOWN, ACTION_EXPAND_NOTI);
            }

            // Commits even when the inner check added nothing, in which case the commit writes no
            // change.
            e.commit();
        }
    }

    /**
     * Writes one gesture into the backup object with the same three key names used in preferences,
     * so restoreGesture can copy them back one to one.
     */
    private static void backupGesture(Context context, JSONObject o, String code) {
        try{
            // getGestureType applies the package check, so a multi-character gesture backs up as
            // GESTURE_NONE when that package is missing, whatever is stored.
            switch(getGestureType(context, code)) {
                case GESTURE_ACTION:
                    o.put("gtype_" + code,  GESTURE_ACTION);
                    o.put(code, getGestureAction(context, code));
                    break;

                case GESTURE_INTENT:
                    o.put("gtype_" + code,  GESTURE_INTENT);
                    String name = getGestureIntentName(context, code);
                    if(name != null)
                        o.put("gname_" + code, name);
                    // The intent is written back as a URI string, matching the string form
                    // restoreGesture puts under the code key.
                    o.put(code, getGestureIntent(context, code).toUri(0));
                    break;

                default:
                    o.put("gtype_" + code,  GESTURE_NONE);
                    break;
            }
        } catch(JSONException e) {
            o.remove("gtype_" + code);
            o.remove("gname_" + code);
            o.remove(code);
        }
    }

    /**
     * Copies one gesture from the backup object into the editor; only the editor is changed, and
     * nothing is written until restore commits.
     */
    private static void restoreGesture(SharedPreferences.Editor editor, JSONObject o, String code) {
        String type = "gtype_" + code;
        String name = "gname_" + code;
        try{
            // A missing type is sent to the catch block by throwing, so it is handled the same way
            // as a malformed entry.
            if(!o.has(type))
                throw new JSONException("");

            switch(o.getInt(type)) {
                case GESTURE_ACTION:
                    editor.putInt(type, GESTURE_ACTION);
                    // An action never has a name, so any stored name is removed along with setting
                    // the type and action.
                    editor.remove(name);
                    editor.putInt(code, o.getInt(code));
                    return;

                case GESTURE_INTENT:
                    editor.putInt(type, GESTURE_INTENT);
                    if(o.has(name))
                        editor.putString(name, o.getString(name));
                    else
                        editor.remove(name);
                    editor.putString(code, o.getString(code));
                    return;

                // Any type value other than 1 or 2, including GESTURE_NONE, clears the action and
                // the name and stores GESTURE_NONE.
                default:
                    editor.putInt(type,  GESTURE_NONE);
                    editor.remove(name);
                    editor.remove(code);
                    return;
            }
        } catch(JSONException e) {
            // Fallback for a missing or malformed entry: the down gesture gets its
            // expand-notifications default, and every other gesture loses all three keys.
            editor.remove(name);

            // keep the default down gesture at least
            if(code.equals(KEY_GESTURE_DOWN)) {
                editor.putInt(type, GESTURE_ACTION);
                editor.putInt(code, ACTION_EXPAND_NOTI);
            } else {
                editor.remove(type);
                editor.remove(code);
            }
            return;
        }
    }

    public static final String KEY_THEME = "theme";
    public static final String KEY_USE_DIFFERENT_THEME = "useDifferentTheme";
    public static final String KEY_THEME_APP_DRAWER = "theme.appDrawer";

    /**
     * Theme and icon pack read as an empty string when unset, while the drawer theme reads as
     * null.
     */
    public static String getTheme(Context context) {
        return getPrefs(context).getString(KEY_THEME, "");
    }

    public static boolean usingDifferentTheme(Context context) {
        return getPrefs(context).getBoolean(KEY_USE_DIFFERENT_THEME, false);
    }

    public static String getAppDrawerTheme(Context context) {
        return getPrefs(context).getString(KEY_THEME_APP_DRAWER, null);
    }

    /**
     * Only the main theme key is removed, so the drawer theme and the different-theme flag stay as
     * they are.
     */
    public static void resetTheme(Context context) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        e.remove(KEY_THEME);
        e.commit();
    }

    public static final String KEY_ICONPACK = "iconPack";
    public static String getIconPack(Context context) {
        return getPrefs(context).getString(KEY_ICONPACK, "");
    }

    /**
     * Backup location is a fixed folder and file name under the external storage root; backup and
     * restore both use this path.
     */
    private static String getBackupPath() {
        StringBuffer sbPath = new StringBuffer(Environment.getExternalStorageDirectory().getAbsolutePath());
        sbPath.append("/").append("SquareHome.Phone_backup").append("/prefs");
        return sbPath.toString();
    }

    /**
     * Returns true only when U.saveJSONObject reports success; any exception while building or
     * saving is printed and gives false.
     */
    public static boolean backup(Context context) {
        boolean result = false;

        try {
            JSONObject o = new JSONObject();
            o.put(KEY_WALLPAPER, getWallpaper(context));
            o.put(KEY_FULL_SCREEN, isFullScreen(context));
            o.put(KEY_TRANSLUCENT_DECOR, useTranslucentDecor(context));
            o.put(KEY_FADING_EDGE, fadingEdge(context));
            // hasFixedWidget also clears stale widget keys from preferences, so taking a backup
            // can change the stored settings.
            if(hasFixedWidget(context)) {
                o.put(KEY_FIXED_WIDGET, true);
                o.put(KEY_FIXED_WIDGET_ID, getFixedWidgetId(context));
                o.put(KEY_FIXED_WIDGET_HEIGHT, getFixedWidgetHeight(context));
                o.put(KEY_FIXED_WIDGET_MARGIN_LEFT, getFixedWidgetMarginLeft(context));
                o.put(KEY_FIXED_WIDGET_MARGIN_TOP, getFixedWidgetMarginTop(context));
                o.put(KEY_FIXED_WIDGET_MARGIN_RIGHT, getFixedWidgetMarginRight(context));
                o.put(KEY_FIXED_WIDGET_MARGIN_BOTTOM, getFixedWidgetMarginBottom(context));
            } else {
                o.put(KEY_FIXED_WIDGET, false);
            }
            o.put(KEY_TILE_ANIMATION, tileAnimation(context));
            // The column count comes from the static cache, so initialize must have run before a
            // backup.
            o.put(KEY_COLUMN_SIZE, getColumnSize());
            o.put(KEY_TILE_SPACING, getPrefs(context).getInt(KEY_TILE_SPACING, 0));
            o.put(KEY_DIVIDER_HEIGHT, getPrefs(context).getInt(KEY_DIVIDER_HEIGHT, 100));
            o.put(KEY_SORT_APPS, getPrefs(context).getInt(KEY_SORT_APPS, 0));
            // Optional settings are written only when present in preferences, so restore's safe
            // helpers remove them again on the target instead of inventing values.
            if(getPrefs(context).contains(KEY_OK_GOOGLE))
                o.put(KEY_OK_GOOGLE, useOkGoogle(context));
            if (getPrefs(context).contains(KEY_VOICE_COMMAND))
                o.put(KEY_VOICE_COMMAND, useVoiceCommand(context));
            if(getPrefs(context).contains(KEY_LISTEN_ON_RESUME))
                o.put(KEY_LISTEN_ON_RESUME,listenOnResume(context));
            if(getPrefs(context).contains(KEY_LISTEN_ON_FAILED))
                o.put(KEY_LISTEN_ON_FAILED,listenOnFailed(context));
            if(getPrefs(context).contains(KEY_USER_COMMAND1))
                o.put(KEY_USER_COMMAND1, getUserCommand(context, KEY_USER_COMMAND1).toString());
            if(getPrefs(context).contains(KEY_USER_COMMAND2))
                o.put(KEY_USER_COMMAND2, getUserCommand(context, KEY_USER_COMMAND2).toString());
            if(getPrefs(context).contains(KEY_USER_COMMAND3))
                o.put(KEY_USER_COMMAND3, getUserCommand(context, KEY_USER_COMMAND3).toString());
            if(getPrefs(context).contains(KEY_USER_COMMAND4))
                o.put(KEY_USER_COMMAND4, getUserCommand(context, KEY_USER_COMMAND4).toString());
            if(getPrefs(context).contains(KEY_USER_COMMAND5))
                o.put(KEY_USER_COMMAND5, getUserCommand(context, KEY_USER_COMMAND5).toString());
            // Lock state, like wallpaper, full screen, column size and app sorting, is always
            // written, because restore reads these keys without a presence check.
            o.put(KEY_LOCKED, isLocked(context));
            if(getPrefs(context).contains(KEY_THEME))
                o.put(KEY_THEME, getTheme(context));
            if(getPrefs(context).contains(KEY_USE_DIFFERENT_THEME))
                o.put(KEY_USE_DIFFERENT_THEME, usingDifferentTheme(context));
            if(getPrefs(context).contains(KEY_THEME_APP_DRAWER))
                o.put(KEY_THEME_APP_DRAWER, getAppDrawerTheme(context));
            if(getPrefs(context).contains(KEY_ICONPACK))
                o.put(KEY_ICONPACK, getIconPack(context));
            // The drawer style is copied as the stored string, with "1" when unset, matching how
            // getAppDrawerStyle keeps it.
            o.put(KEY_APP_DRAWER_STYLE, getPrefs(context).getString(KEY_APP_DRAWER_STYLE, "1"));
            o.put(KEY_APP_DRAWER_CATEGORIZED, isAppDrawerCategorized(context));
            o.put(KEY_BLUR_WALLPAPER, blurWallpaper(context));
            o.put(KEY_24_HOUR_FORMAT, use24HourFormat(context));
            o.put(KEY_DISABLE_TILE_MENU_WHEN_LOCKED, isTileMenuDisabledWhenLocked(context));
            o.put(KEY_GRAYSCALE_ICON, grayscaleIcon(context));
            o.put(KEY_ICON_SIZE, getPrefs(context).getInt(KEY_ICON_SIZE, 100));
            o.put(KEY_ICON_SIZE_IN_APPDRAWER, getPrefs(context).getInt(KEY_ICON_SIZE_IN_APPDRAWER, 100));
            o.put(KEY_TEXT_SIZE, getPrefs(context).getInt(KEY_TEXT_SIZE, 100));

            o.put(KEY_CUSTOM_TILE_STYLES, customizedTileStyles(context));
            // Tile colors are saved per style index, from 0 up to but not including
            // T.SIZE_SQUARE_STYLES.
            for(int i = 0; i < T.SIZE_SQUARE_STYLES; i++)
                backupTileStyle(context, o, i);

            o.put(KEY_GESTURE_VIBRATE, vibrateForGesture(context));
            // Each of the ten gesture codes is backed up; the order does not matter because each
            // uses its own keys.
            backupGesture(context, o, KEY_GESTURE_UP);
            backupGesture(context, o, KEY_GESTURE_2UP);
            backupGesture(context, o, KEY_GESTURE_DOWN);
            backupGesture(context, o, KEY_GESTURE_LEFT);
            backupGesture(context, o, KEY_GESTURE_LEFT_RIGHT);
            backupGesture(context, o, KEY_GESTURE_RIGHT);
            backupGesture(context, o, KEY_GESTURE_RIGHT_LEFT);
            backupGesture(context, o, KEY_GESTURE_GEO1);
            backupGesture(context, o, KEY_GESTURE_GEO2);
            backupGesture(context, o, KEY_GESTURE_GEO3);

            result = U.saveJSONObject(o, getBackupPath());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * For one style index copies up to three integers, such as "tileText1_0", "tileText2_0" and
     * "tileBackground_0" for index 0, only for keys that exist.
     */
    private static void backupTileStyle(Context context, JSONObject o, int position) throws JSONException {
        SharedPreferences prefs= getPrefs(context);
        String key;

        key = KEY_TILE_TEXT1_PREFIX + position;
        if(prefs.contains(key))
            o.put(key,  prefs.getInt(key, 0));

        key = KEY_TILE_TEXT2_PREFIX + position;
        if(prefs.contains(key))
            o.put(key,  prefs.getInt(key, 0));

        key = KEY_TILE_BACKGROUND_PREFIX + position;
        if(prefs.contains(key))
            o.put(key,  prefs.getInt(key, 0));
    }

    /**
     * Reads the backup file and rewrites preferences through one editor committed at the end, so a
     * failure before the commit leaves the preferences untouched.
     */
    public static boolean restore(Context context) {

        try {
            JSONObject o = U.loadJSONObject(getBackupPath());

            if (o != null) {
                SharedPreferences.Editor editor = getPrefs(context).edit();
                // Marks the profile as initialized so the first-run defaults in initialize do not
                // later override restored values.
                editor.putBoolean(KEY_INITIALIZED, true);

                // Wallpaper, full screen, column size, app sorting and lock state are read without
                // a presence check; if any is missing, the JSONException reaches the outer catch
                // before the commit and restore returns false.
                editor.putInt(KEY_WALLPAPER, o.getInt(KEY_WALLPAPER));
                editor.putBoolean(KEY_FULL_SCREEN, o.getBoolean(KEY_FULL_SCREEN));
                // The safe helpers either copy a key or remove it, so after restore the optional
                // keys match the backup exactly.
                restoreBooleanSafely(editor, o, KEY_TRANSLUCENT_DECOR);
                restoreBooleanSafely(editor, o, KEY_FADING_EDGE);

                restoreBooleanSafely(editor, o, KEY_FIXED_WIDGET);
                restoreIntSafely(editor, o, KEY_FIXED_WIDGET_ID);
                restoreIntSafely(editor, o, KEY_FIXED_WIDGET_HEIGHT);
                restoreIntSafely(editor, o, KEY_FIXED_WIDGET_MARGIN_LEFT);
                restoreIntSafely(editor, o, KEY_FIXED_WIDGET_MARGIN_TOP);
                restoreIntSafely(editor, o, KEY_FIXED_WIDGET_MARGIN_RIGHT);
                restoreIntSafely(editor, o, KEY_FIXED_WIDGET_MARGIN_BOTTOM);
                restoreBooleanSafely(editor, o, KEY_TILE_ANIMATION);
                // Only the stored preference is written here; the static column and typeface
                // caches change only when initialize or onSharedPreferenceChanged runs.
                editor.putInt(KEY_COLUMN_SIZE, o.getInt(KEY_COLUMN_SIZE));
                restoreIntSafely(editor, o, KEY_TILE_SPACING);
                restoreIntSafely(editor, o, KEY_DIVIDER_HEIGHT);
                editor.putInt(KEY_SORT_APPS, o.getInt(KEY_SORT_APPS));
                restoreBooleanSafely(editor, o, KEY_OK_GOOGLE);
                restoreBooleanSafely(editor, o, KEY_VOICE_COMMAND);
                restoreBooleanSafely(editor, o, KEY_LISTEN_ON_RESUME);
                restoreBooleanSafely(editor, o, KEY_LISTEN_ON_FAILED);

                restoreStringSafely(editor, o, KEY_USER_COMMAND1);
                restoreStringSafely(editor, o, KEY_USER_COMMAND2);
                restoreStringSafely(editor, o, KEY_USER_COMMAND3);
                restoreStringSafely(editor, o, KEY_USER_COMMAND4);
                restoreStringSafely(editor, o, KEY_USER_COMMAND5);

                editor.putBoolean(KEY_LOCKED, o.getBoolean(KEY_LOCKED));
                restoreStringSafely(editor, o, KEY_THEME);
                restoreBooleanSafely(editor, o, KEY_USE_DIFFERENT_THEME);
                restoreStringSafely(editor, o, KEY_THEME_APP_DRAWER);
                restoreStringSafely(editor, o, KEY_ICONPACK);

                restoreStringSafely(editor, o, KEY_APP_DRAWER_STYLE);
                restoreBooleanSafely(editor, o, KEY_APP_DRAWER_CATEGORIZED);
                restoreBooleanSafely(editor, o, KEY_BLUR_WALLPAPER);
                restoreBooleanSafely(editor, o, KEY_24_HOUR_FORMAT);
                restoreBooleanSafely(editor, o, KEY_DISABLE_TILE_MENU_WHEN_LOCKED);
                restoreBooleanSafely(editor, o, KEY_GRAYSCALE_ICON);
                restoreIntSafely(editor, o, KEY_ICON_SIZE);
                restoreIntSafely(editor, o, KEY_ICON_SIZE_IN_APPDRAWER);
                restoreIntSafely(editor, o, KEY_TEXT_SIZE);

                restoreBooleanSafely(editor, o, KEY_CUSTOM_TILE_STYLES);
                // Uses the same style index range as backup, so keys beyond that range are neither
                // restored nor removed.
                for(int i = 0; i < T.SIZE_SQUARE_STYLES; i++)
                    restoreTileStyle(editor, o, i);

                restoreBooleanSafely(editor, o, KEY_GESTURE_VIBRATE);
                // Each gesture goes through restoreGesture, which never throws, so a bad gesture
                // entry cannot stop the rest of the restore.
                restoreGesture(editor, o, KEY_GESTURE_UP);
                restoreGesture(editor, o, KEY_GESTURE_2UP);
                restoreGesture(editor, o, KEY_GESTURE_DOWN);
                restoreGesture(editor, o, KEY_GESTURE_LEFT);
                restoreGesture(editor, o, KEY_GESTURE_LEFT_RIGHT);
                restoreGesture(editor, o, KEY_GESTURE_RIGHT);
                restoreGesture(editor, o, KEY_GESTURE_RIGHT_LEFT);
                restoreGesture(editor, o, KEY_GESTURE_GEO1);
                restoreGesture(editor, o, KEY_GESTURE_GEO2);
                restoreGesture(editor, o, KEY_GESTURE_GEO3);

                editor.commit();
            }
            // No backup file restores nothing, which is no success.
            return o != null;
        } catch (Exception e) {
            // Parsing, loading and missing required keys all end here with the stack trace printed
            // and false returned.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The three helpers share one rule: a key present in the backup is copied with the matching
     * type, and a key absent from it is removed from preferences; a value of the wrong JSON type
     * throws JSONException to restore.
     */
    private static void restoreBooleanSafely(SharedPreferences.Editor editor, JSONObject o, String key) throws JSONException{
        if(o.has(key))
            editor.putBoolean(key, o.getBoolean(key));
        else
            editor.remove(key);
    }
    private static void restoreStringSafely(SharedPreferences.Editor editor, JSONObject o, String key) throws JSONException{
        if(o.has(key))
            editor.putString(key, o.getString(key));
        else
            editor.remove(key);
    }
    private static void restoreIntSafely(SharedPreferences.Editor editor, JSONObject o, String key) throws JSONException{
        if(o.has(key))
            editor.putInt(key, o.getInt(key));
        else
            editor.remove(key);
    }
    /**
     * Restores the three tile color keys for one index, removing any that the backup lacks.
     */
    private static void restoreTileStyle(SharedPreferences.Editor editor, JSONObject o, int position) throws JSONException {
        restoreIntSafely(editor, o, KEY_TILE_TEXT1_PREFIX + position);
        restoreIntSafely(editor, o, KEY_TILE_TEXT2_PREFIX + position);
        restoreIntSafely(editor, o, KEY_TILE_BACKGROUND_PREFIX + position);
    }

    /**
     * Both keys are private and used only by initialize and restore to decide whether first-run
     * defaults are written.
     */
    private static final String KEY_INITIALIZED = "initialized";
    private static final String KEY_LAST_SHOWN_SUPPORT = "lastShownSupport";
    public static final String KEY_COLUMN_SIZE = "columnSize";
    public static final String KEY_TILE_SPACING = "tileSpacing";
    public static final String KEY_DIVIDER_HEIGHT = "dividerHeight";
    public static final String KEY_SORT_APPS = "sortApps";
    public static final String KEY_OK_GOOGLE = "okGoogle";
    public static final String KEY_FULL_SCREEN = "fullScreen";
    public static final String KEY_TRANSLUCENT_DECOR = "translucentDecor";
    public static final String KEY_FADING_EDGE = "fadingEdge";
    public static final String KEY_CUSTOM_TYPEFACE = "customTypeface";
    public static final String KEY_FONT = "font";
    public static final String KEY_BOLD = "bold";
    public static final String KEY_ITALIC = "italic";
    public static final String KEY_CUSTOM_TILE_STYLES = "customTileStyles";
    /**
     * Tile style keys are prefixes; the style index is appended, as in "tileBackground_3".
     */
    public static final String KEY_TILE_BACKGROUND_PREFIX = "tileBackground_";
    public static final String KEY_TILE_TEXT1_PREFIX = "tileText1_";
    public static final String KEY_TILE_TEXT2_PREFIX = "tileText2_";
    public static final String KEY_TILE_ANIMATION = "tileAnimation";
    public static final String KEY_LOCKED = "locked";
    /**
     * Read as a long in milliseconds by getMaxNotiDuration, with one day as the default.
     */
    public static final String KEY_MAX_NOTI_DURATION = "notiDuration";
    public static final String KEY_BLUR_WALLPAPER = "blurWallpaper";
    public static final String KEY_24_HOUR_FORMAT = "24HourFormat";
    public static final String KEY_DISABLE_TILE_MENU_WHEN_LOCKED = "disableTileMenuWhenLocked";
    public static final String KEY_GRAYSCALE_ICON = "grayscaleIcon";
    public static final String KEY_ICON_SIZE = "iconSize";
    public static final String KEY_ICON_SIZE_IN_APPDRAWER = "iconSizeInAppDrawer";
    public static final String KEY_TEXT_SIZE = "textSize";
    public static final String KEY_APP_DRAWER_STYLE = "appDrawerStyle";
    public static final String KEY_APP_DRAWER_CATEGORIZED = "appDrawerCategorized";
    public static final String KEY_GESTURE_VIBRATE = "gestureVibrate";
    /**
     * Gesture codes serve directly as preference keys and as suffixes for the "gtype_" and
     * "gname_" keys; codes of two or more characters need the package checked in getGestureType.
     */
    private static final String KEY_GESTURE_UP = "t2";
    private static final String KEY_GESTURE_2UP = "t3";
    private static final String KEY_GESTURE_DOWN = "d";
    private static final String KEY_GESTURE_LEFT = "l";
    private static final String KEY_GESTURE_LEFT_RIGHT = "lr";
    private static final String KEY_GESTURE_RIGHT = "r";
    private static final String KEY_GESTURE_RIGHT_LEFT = "rl";
    private static final String KEY_GESTURE_GEO1 = "geo1";
    private static final String KEY_GESTURE_GEO2 = "geo2";
    private static final String KEY_GESTURE_GEO3 = "geo3";
    public static final String KEY_LISTEN_ON_RESUME = "listenOnResume";
    public static final String KEY_LISTEN_ON_FAILED = "listenOnFailed";

    /**
     * Each user command key holds JSON text that getUserCommand parses.
     */
    public static final String KEY_USER_COMMAND1 = "userCmd1";
    public static final String KEY_USER_COMMAND2 = "userCmd2";
    public static final String KEY_USER_COMMAND3 = "userCmd3";
    public static final String KEY_USER_COMMAND4 = "userCmd4";
    public static final String KEY_USER_COMMAND5 = "userCmd5";

    /**
     * A missing key gives DateUtils.DAY_IN_MILLIS, that is 86400000 milliseconds.
     */
    public static long getMaxNotiDuration(Context context) {
        return getPrefs(context).getLong(KEY_MAX_NOTI_DURATION, DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Action numbers stored under a gesture code when its type is GESTURE_ACTION; 0 means none and
     * 1 is the default for the down gesture.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_EXPAND_NOTI = 1;
    public static final int ACTION_LOCK_UNLOCK = 2;
    public static final int ACTION_OPEN_DRAWER = 3;
    public static final int ACTION_OPEN_PREFERENCES = 4;
    public static final int ACTION_OPEN_MENU = 5;
    public static final int ACTION_LISTEN_VOICE_CMD = 6;

    public static final int BY_NAME = 0;
    public static final int BY_RUN = 1;
    public static final int BY_INSTALL = 2;

    /**
     * Marks and disables a preference whose key is in the shouldBeLocked set; it never enables a
     * preference, so other preferences keep their state.
     */
    @SuppressLint("NewApi")
    public static void updateLocked(Preference pref) {

        if (shouldBeLocked(pref)) {

            // From API level 11 a lock icon is shown; below that the localized locked text is
            // appended to the title instead.
            if (U.getAPILevel() >= 11) {
                pref.setIcon(R.drawable.ic_locked_small);
            } else {

                String locked = pref.getContext().getString(R.string.locked);

                // The suffix check keeps repeated calls from appending the locked text more than
                // once.
                if(!pref.getTitle().toString().endsWith(locked))
                    pref.setTitle(new StringBuilder(pref.getTitle().toString()).append(locked).toString());
            }

            pref.setEnabled(false);
        }
    }

    /**
     * Matches by key: the "fixedWidget" prefix covers all fixed widget keys, the "geo" prefix
     * covers geo1 to geo3, and the down gesture "d" is not in the set.
     */
    private static boolean shouldBeLocked(Preference pref) {
        String key = pref.getKey();
        return key.startsWith("fixedWidget") || key.equals("iconSize") || key.equals("iconSizeInAppDrawer") || key.equals("grayscaleIcon")  ||
                key.equals(P.KEY_GESTURE_UP) || key.equals(P.KEY_GESTURE_2UP) || key.equals(P.KEY_GESTURE_LEFT) ||
                key.equals(P.KEY_GESTURE_LEFT_RIGHT) || key.equals(P.KEY_GESTURE_RIGHT) || key.equals(P.KEY_GESTURE_RIGHT_LEFT) ||key.startsWith("geo");
    }

    /**
     * Private constructor, since every member is static.
     */
    private P() {}
}
