/*
 * Resolves the colors, color state lists, drawables, typeface and flags the launcher draws with,
 * from an installed theme package, from per-tile values in the default shared preferences, or from
 * built-in fallbacks. loadThemes must run first: it builds the shared base Theme, sets appDrawer
 * to a second Theme or to the same object, and clears the cached color filter. Most getters check
 * a user tile override first, where P.customizedTileStyles allows one. They then check the
 * selected theme's resource map, keyed by the decimal id, and finally a hard-coded default.
 * Theme.load resolves the package's Resources and fetches that map from the package's content
 * provider.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.ss.squarehome.phone.R;

/**
 * Static holder whose two Theme fields are process-wide state, replaced only by loadThemes.
 */
public class T {
    /**
     * Used by every lookup passing forAppDrawer false and by the light-theme, wallpaper and
     * color-filter flags; null until loadThemes runs.
     */
    private static Theme base = null;
    /**
     * Same object as base when no separate drawer theme is configured; stays null when base fails
     * to load, so drawer lookups then fall back to defaults.
     */
    private static Theme appDrawer = null;

    /**
     * Drawable ids; the decimal form of each is its key in a theme's resource map, so values must
     * stay unique across the D_, C_ and CS_ ranges, as they are now.
     */
    public static final int D_WALLPAPER = 0;
    public static final int D_APPDRAWER_ICON = 3;
    public static final int D_SEARCH_ART = 2;
    public static final int D_MENUITEM_BACKGROUND = 4;
    public static final int D_MENU_BACKGROUND = 5;
    public static final int D_ICON_QUESTION = 6;
    public static final int D_TAB_BG = 7;
    public static final int D_APPDRAWER_BG = 8;
    public static final int D_TABITEM_BG = 9;
    public static final int D_TAB_FRAME = 10;
    public static final int D_WIDGET_PREVIEW_ART = 101;

    /**
     * The P and S series each hold one color per tile style; getColor turns an id into a
     * preference index 0..14 by subtracting the series' first id, e.g. C_SQUARE_S4 gives 1024 -
     * 1021 = 3.
     */
    public static final int C_SQUARE_P1 = 1001;
    public static final int C_SQUARE_P2 = 1002;
    public static final int C_SQUARE_P3 = 1003;
    public static final int C_SQUARE_P4 = 1004;
    public static final int C_SQUARE_P5 = 1005;
    public static final int C_SQUARE_P6 = 1006;
    public static final int C_SQUARE_P7 = 1007;
    public static final int C_SQUARE_P8 = 1008;
    public static final int C_SQUARE_P9 = 1009;
    public static final int C_SQUARE_P10 = 1010;
    public static final int C_SQUARE_P11 = 1011;
    public static final int C_SQUARE_P12 = 1012;
    public static final int C_SQUARE_P13 = 1013;
    public static final int C_SQUARE_P14 = 1014;
    public static final int C_SQUARE_P15 = 1015;
    public static final int C_SQUARE_S1 = 1021;
    public static final int C_SQUARE_S2 = 1022;
    public static final int C_SQUARE_S3 = 1023;
    public static final int C_SQUARE_S4 = 1024;
    public static final int C_SQUARE_S5 = 1025;
    public static final int C_SQUARE_S6 = 1026;
    public static final int C_SQUARE_S7 = 1027;
    public static final int C_SQUARE_S8 = 1028;
    public static final int C_SQUARE_S9 = 1029;
    public static final int C_SQUARE_S10 = 1030;
    public static final int C_SQUARE_S11 = 1031;
    public static final int C_SQUARE_S12 = 1032;
    public static final int C_SQUARE_S13 = 1033;
    public static final int C_SQUARE_S14 = 1034;
    public static final int C_SQUARE_S15 = 1035;
    public static final int C_LABEL = 1041;
    public static final int C_LABEL_SHADOW = 1042;
    public static final int CS_TAB_TEXT = 1044;
    public static final int CS_APP_LIST_TEXT = 1045;
    public static final int CS_SHORTCUT_LIST_TEXT = 1046;
    public static final int CS_WIDGET_LIST_TEXT = 1047;

    /**
     * One background per tile style, reached as D_SQUARE_BG1 + style; getDrawable maps them to the
     * preference keys tileBackground_0 to tileBackground_14.
     */
    public static final int D_SQUARE_BG1 = 11;
    public static final int D_SQUARE_BG2 = 12;
    public static final int D_SQUARE_BG3 = 13;
    public static final int D_SQUARE_BG4 = 14;
    public static final int D_SQUARE_BG5 = 15;
    public static final int D_SQUARE_BG6 = 16;
    public static final int D_SQUARE_BG7 = 17;
    public static final int D_SQUARE_BG8 = 18;
    public static final int D_SQUARE_BG9 = 19;
    public static final int D_SQUARE_BG10 = 20;
    public static final int D_SQUARE_BG11 = 21;
    public static final int D_SQUARE_BG12 = 22;
    public static final int D_SQUARE_BG13 = 23;
    public static final int D_SQUARE_BG14 = 24;
    public static final int D_SQUARE_BG15 = 25;

    /**
     * One foreground per tile style, reached as D_SQUARE_FG1 + style; they have no preference
     * override and no built-in default, so they resolve to null unless the theme supplies them.
     */
    public static final int D_SQUARE_FG1 = 31;
    public static final int D_SQUARE_FG2 = 32;
    public static final int D_SQUARE_FG3 = 33;
    public static final int D_SQUARE_FG4 = 34;
    public static final int D_SQUARE_FG5 = 35;
    public static final int D_SQUARE_FG6 = 36;
    public static final int D_SQUARE_FG7 = 37;
    public static final int D_SQUARE_FG8 = 38;
    public static final int D_SQUARE_FG9 = 39;
    public static final int D_SQUARE_FG10 = 40;
    public static final int D_SQUARE_FG11 = 41;
    public static final int D_SQUARE_FG12 = 42;
    public static final int D_SQUARE_FG13 = 43;
    public static final int D_SQUARE_FG14 = 44;
    public static final int D_SQUARE_FG15 = 45;

    /**
     * Matches the 15 ids in each of the P, S, BG and FG series.
     */
    public static final int SIZE_SQUARE_STYLES = 15;

    /**
     * Built lazily from the base theme's color matrix and reset by loadThemes, so a new theme
     * rebuilds it.
     */
    private static ColorMatrixColorFilter colorFilter = null;

    /**
     * Outcomes returned by Theme.load and passed on by loadThemes.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_LOWER_VERSION = 1;
    public static final int RESULT_NOT_FOUND = 2;
    public static final int RESULT_PIRATED = 3;
    public static final int RESULT_FAILED = 4;

    /**
     * Keys for named entries in a theme's resource map, as opposed to the numeric ids above.
     */
    public static final String USE_LIGHT_THEME = "lightTheme";
    public static final String TYPEFACE = "typeface";
    public static final String TYPEFACE_STYLE = "typefaceStyle";
    public static final String ICON_INITIAL = "iconInitial";
    public static final String FIT_WALLPAPER = "fitWallpaper";
    public static final String COLOR_MATRIX = "colorMatrix";

    /**
     * Either result may be null before loadThemes; callers treat that as no theme.
     */
    private static Theme getTheme(boolean forAppDrawer) {
        return (forAppDrawer) ? appDrawer : base;
    }

    /**
     * Reloads both themes and returns the first non-success result. When base fails, its theme
     * field has been cleared, so every getter treats it as no theme.
     */
    public static int loadThemes(Context context) {
        // Cleared before reloading so getColorFilter cannot return a matrix from the previous
        // theme.
        colorFilter = null;

        base = new Theme();
        appDrawer = null;
        int result = base.load(context, P.getTheme(context));
        if (result == RESULT_SUCCESS) {
            // With a separate drawer theme its load result becomes the return value, e.g. base
            // succeeds but the drawer package is absent gives RESULT_NOT_FOUND.
            if (P.usingDifferentTheme(context)) {
                String theme = P.getAppDrawerTheme(context);
                appDrawer = new Theme();
                result = appDrawer.load(context, theme);
            } else {
                // Sharing the object means drawer and base lookups read the same map.
                appDrawer = base;
                result = RESULT_SUCCESS;
            }
        }
        return result;
    }

    /**
     * Resolves a color in three steps: a user tile-text preference for P and S ids, then the theme
     * map entry stored as an int color, then getDefaultColor. Example: C_SQUARE_P3 with no
     * preference and no theme entry yields Color.DKGRAY.
     */
    public static int getColor(Context context, int id, boolean forAppDrawer) {
        if (id >= C_SQUARE_P1 && id <= C_SQUARE_P15 && P.customizedTileStyles(context)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = "tileText1_" + (id - C_SQUARE_P1);
            // The contains check means a missing preference falls through to the theme rather than
            // to the default passed here.
            if (prefs.contains(key)) return prefs.getInt(key, getDefaultColor(id));
        } else if (id >= C_SQUARE_S1 && id <= C_SQUARE_S15 && P.customizedTileStyles(context)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = "tileText2_" + (id - C_SQUARE_S1);
            if (prefs.contains(key)) return prefs.getInt(key, getDefaultColor(id));
        }

        Theme t = getTheme(forAppDrawer);
        // An empty or failed theme leaves theme null, so its map is never read.
        if (t == null || t.theme == null) return getDefaultColor(id);

        // Map keys are decimal ids, e.g. "1041" for C_LABEL.
        String key = Integer.toString(id);
        if (t.resMap.containsKey(key)) return t.resMap.getInt(key);

        return getDefaultColor(id);
    }

    /**
     * P3, P6, P11 and P14 are dark gray and S3, S6, S11 and S14 gray. The other S ids are light
     * gray, and every remaining id is white, unknown ids included.
     */
    public static int getDefaultColor(int id) {
        int result;
        switch (id) {
            case C_SQUARE_P3:
                result = Color.DKGRAY;
                break;
            case C_SQUARE_P6:
                result = Color.DKGRAY;
                break;
            case C_SQUARE_P11:
                result = Color.DKGRAY;
                break;
            case C_SQUARE_P14:
                result = Color.DKGRAY;
                break;
            case C_SQUARE_S3:
                result = Color.GRAY;
                break;
            case C_SQUARE_S6:
                result = Color.GRAY;
                break;
            case C_SQUARE_S11:
                result = Color.GRAY;
                break;
            case C_SQUARE_S14:
                result = Color.GRAY;
                break;
            case C_LABEL:
                result = Color.rgb(192, 192, 192);
                break;
            case C_LABEL_SHADOW:
                result = Color.BLACK;
                break;
            default:
                result = (id >= C_SQUARE_S1 && id <= C_SQUARE_S15)
                        ? Color.LTGRAY : Color.WHITE;
                break;
        }
        return result;
    }

    /**
     * Unlike getColor, the map value here is a resource id inside the theme package, resolved
     * through its Resources; no preference override applies.
     */
    public static ColorStateList getColorStateList(Context context, int id, boolean forAppDrawer) {
        ColorStateList result = null;
        Theme t = getTheme(forAppDrawer);
        if (t != null && t.theme != null) {
            String key = Integer.toString(id);
            if (t.resMap.containsKey(key)) {
                result = t.themeRes.getColorStateList(t.resMap.getInt(key));
            }
        }
        // Also covers a theme lacking the key; the result stays null for ids with no built-in
        // list.
        if (result == null) result = getDefaultColorStateList(context, id);
        return result;
    }

    /**
     * Only CS_TAB_TEXT has a built-in list; the other CS ids return null.
     */
    private static ColorStateList getDefaultColorStateList(Context context, int id) {
        ColorStateList result;
        Resources res = context.getResources();
        switch (id) {
            case CS_TAB_TEXT:
                result = res.getColorStateList(R.color.colors_tab);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Resolves a drawable from a tile background preference (as a flat color), then the theme
     * package resource named by the map, then a built-in resource. It returns the drawable
     * mutated, so changes to its state do not spread to other drawables sharing that resource.
     */
    public static Drawable getDrawable(Context context, int id, boolean forAppDrawer) {
        if (id >= D_SQUARE_BG1 && id <= D_SQUARE_BG15 && P.customizedTileStyles(context)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String key = "tileBackground_" + (id - D_SQUARE_BG1);
            // A stored color becomes a ColorDrawable, so that tile background skips the theme
            // entirely.
            if (prefs.contains(key)) return new ColorDrawable(prefs.getInt(key, Color.TRANSPARENT));
        }

        Drawable result = null;
        Theme t = getTheme(forAppDrawer);
        if (t != null && t.theme != null) {
            String key = Integer.toString(id);
            if (t.resMap.containsKey(key)) {
                // Decoding a large theme image can run out of memory; the error is swallowed so
                // the built-in drawable is used instead.
                try {
                    result = t.themeRes.getDrawable(t.resMap.getInt(key));
                } catch (OutOfMemoryError e) {
                    // ignore
                }
            }
        }
        if (result == null) result = getDefaultDrawable(context, id);
        // Null passes through, e.g. a foreground id with no theme entry.
        return (result == null) ? null : result.mutate();
    }

    /**
     * Ids not listed, such as D_SEARCH_ART and every FG id, give null.
     */
    private static Drawable getDefaultDrawable(Context context, int id) {
        Drawable result;
        Resources res = context.getResources();
        switch (id) {
            case D_WALLPAPER:
                result = res.getDrawable(R.drawable.wallpaper);
                break;
            case D_APPDRAWER_ICON:
                result = res.getDrawable(R.drawable.ic_app_drawer_selector);
                break;
            case D_MENUITEM_BACKGROUND:
                result = res.getDrawable(android.R.drawable.menuitem_background);
                break;
            case D_MENU_BACKGROUND:
                result = res.getDrawable(R.drawable.bg_menu);
                break;
            case D_ICON_QUESTION:
                result = res.getDrawable(R.drawable.ic_question);
                break;
            case D_TAB_BG:
                result = res.getDrawable(R.drawable.bg_tab);
                break;
            case D_TAB_FRAME:
                result = res.getDrawable(R.drawable.bg_tab_frame);
                break;
            case D_TABITEM_BG:
                result = res.getDrawable(R.drawable.bg_tab_selector);
                break;
            case D_APPDRAWER_BG:
                result = res.getDrawable(android.R.drawable.screen_background_dark);
                break;
            case D_WIDGET_PREVIEW_ART:
                result = res.getDrawable(R.drawable.art_widget_preview);
                break;
            case D_SQUARE_BG1:
                result = res.getDrawable(R.drawable.bg_s_1);
                break;
            case D_SQUARE_BG2:
                result = res.getDrawable(R.drawable.bg_s_2);
                break;
            case D_SQUARE_BG3:
                result = res.getDrawable(R.drawable.bg_s_3);
                break;
            case D_SQUARE_BG4:
                result = res.getDrawable(R.drawable.bg_s_4);
                break;
            case D_SQUARE_BG5:
                result = res.getDrawable(R.drawable.bg_s_5);
                break;
            case D_SQUARE_BG6:
                result = res.getDrawable(R.drawable.bg_s_6);
                break;
            case D_SQUARE_BG7:
                result = res.getDrawable(R.drawable.bg_s_7);
                break;
            case D_SQUARE_BG8:
                result = res.getDrawable(R.drawable.bg_s_8);
                break;
            case D_SQUARE_BG9:
                result = res.getDrawable(R.drawable.bg_s_9);
                break;
            case D_SQUARE_BG10:
                result = res.getDrawable(R.drawable.bg_s_10);
                break;
            case D_SQUARE_BG11:
                result = res.getDrawable(R.drawable.bg_s_11);
                break;
            case D_SQUARE_BG12:
                result = res.getDrawable(R.drawable.bg_s_12);
                break;
            case D_SQUARE_BG13:
                result = res.getDrawable(R.drawable.bg_s_13);
                break;
            case D_SQUARE_BG14:
                result = res.getDrawable(R.drawable.bg_s_14);
                break;
            case D_SQUARE_BG15:
                result = res.getDrawable(R.drawable.bg_s_15);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * A user-chosen typeface wins; otherwise the theme's asset typeface is used, else
     * Typeface.DEFAULT, so this never returns null.
     */
    public static Typeface getTypeface(Context context, boolean forAppDrawer) {
        Typeface result = P.getCustomTypeface(context);
        if (result == null) {
            Theme t = getTheme(forAppDrawer);
            result = (t == null || t.theme == null) ? null : t.typeface;
            result = (result == null) ? Typeface.DEFAULT : result;
        }
        return result;
    }

    /**
     * The user's style applies whenever P.customizedTypeface is true, otherwise the theme map
     * value, with 0 when the map lacks it or no theme is loaded.
     */
    public static int getTypefaceStyle(Context context, boolean forAppDrawer) {
        int result = 0;
        if (P.customizedTypeface(context)) {
            result = P.getCustomTypefaceStyle(context);
        } else {
            Theme t = getTheme(forAppDrawer);
            if (t != null && t.theme != null)
                result = t.resMap.getInt(TYPEFACE_STYLE, 0);
        }

        return result;
    }

    /**
     * Reads only base, never the drawer theme; false without a loaded theme.
     */
    public static boolean useLightTheme() {
        if (base == null || base.theme == null) return false;
        return base.resMap.getBoolean(USE_LIGHT_THEME, false);
    }

    /**
     * Defaults to true, so wallpapers are fitted unless a loaded base theme sets the flag to
     * false.
     */
    public static boolean fitWallpaperToScreen() {
        if (base == null || base.theme == null) return true;
        return base.resMap.getBoolean(FIT_WALLPAPER, true);
    }

    /**
     * Builds the filter once from the map's float array, a 4x5 ColorMatrix of 20 values, and
     * reuses it until loadThemes clears it. It returns null without a theme or without a matrix
     * entry.
     */
    public static ColorMatrixColorFilter getColorFilter() {
        if (base == null || base.theme == null) return null;

        if (colorFilter == null && base.resMap.containsKey(COLOR_MATRIX)) {
            ColorMatrix cm = new ColorMatrix();
            cm.set(base.resMap.getFloatArray(COLOR_MATRIX));
            colorFilter = new ColorMatrixColorFilter(cm);
        }

        return colorFilter;
    }

    /**
     * False unless the selected theme's map sets the flag.
     */
    public static boolean iconInitial(boolean forAppDrawer) {
        Theme t = getTheme(forAppDrawer);
        if (t == null || t.theme == null) return false;
        return t.resMap.getBoolean(ICON_INITIAL, false);
    }

    /**
     * Style is 0-based: style 2 uses D_SQUARE_BG3 (13) on the view and D_SQUARE_FG3 (33) on its
     * fg_effect child. Lookups always use the base theme.
     */
    public static void applySquareDrawables(Context context, View view, int style) {
        if (view == null) return;
        view.setPadding(0, 0, 0, 0);
        U.setBackground(view, T.getDrawable(context, D_SQUARE_BG1 + style, false));
        U.setBackground(view.findViewById(R.id.fg_effect), T.getDrawable(context, D_SQUARE_FG1 + style, false));
    }

    /**
     * Static-only; never instantiated.
     */
    private T() {
    }

    /**
     * One loaded theme package: its name, label, Resources, resource map and optional typeface.
     * Every failure path in load nulls theme, which the getters in T use as the no-theme test.
     */
    public static class Theme {
        private String theme = null;
        private String title = null;
        private Bundle resMap = null;
        private Resources themeRes = null;
        private Typeface typeface = null;

        public String getTheme() {
            return theme;
        }

        public String getTitle() {
            return title;
        }

        public Resources getResources() {
            return themeRes;
        }

        public Bundle getMap() {
            return resMap;
        }

        public Typeface getTypeface() {
            return typeface;
        }

        /**
         * An empty or null name counts as a successful load of no theme. Otherwise it resolves the
         * package's Resources and checks its required_version integer against this app's
         * versionCode. It then reads the label, fetches the resource map, rejects a map flagged
         * pirated and loads the typeface from the package assets. Each failure returns its own
         * RESULT_ code.
         */
        @SuppressLint("NewApi")
        public int load(Context context, String theme) {
            this.theme = theme;

            if (this.theme != null && this.theme.length() != 0) {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi;

                try {
                    pi = pm.getPackageInfo(this.theme, 0);
                    themeRes = pm.getResourcesForApplication(pi.applicationInfo);
                } catch (PackageManager.NameNotFoundException e) {
                    this.theme = null;
                    title = null;
                    return RESULT_NOT_FOUND;
                }

                // Any exception in this block resets all fields and yields RESULT_FAILED. Examples
                // are a missing required_version or label resource, or a null map from the
                // provider.
                try {
                    int apiLevel = U.getAPILevel();
                    int version = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
                    int requiredVersion = themeRes.getInteger(themeRes.getIdentifier("required_version", "integer", this.theme));
                    if (version < requiredVersion) {
                        this.theme = null;
                        title = null;
                        themeRes = null;
                        return RESULT_LOWER_VERSION;
                    }
                    title = themeRes.getString(themeRes.getIdentifier("label", "string", pi.packageName));

                    // The provider authority is the theme package name. ContentResolver.call
                    // exists only from Honeycomb on, so older platforms read the map from a query
                    // cursor's extras. Newer ones call getResMap with this app's versionCode as
                    // the argument.
                    StringBuffer b = new StringBuffer("content://");
                    b.append(this.theme);
                    if (apiLevel < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        resMap = context.getContentResolver()
                                .query(Uri.parse(b.toString()), null, null, null, null).getExtras();
                    } else {
                        resMap = context.getContentResolver()
                                .call(Uri.parse(b.toString()), "getResMap", Integer.toString(version), null);
                    }

                    // This discards everything loaded so far before returning.
                    if (resMap.containsKey("pirated") && resMap.getBoolean("pirated")) {
                        this.theme = null;
                        title = null;
                        themeRes = null;
                        resMap = null;
                        return RESULT_PIRATED;
                    }
                    if (resMap.containsKey(T.TYPEFACE)) {
                        // A typeface that cannot be allocated leaves typeface null, so
                        // T.getTypeface falls back to Typeface.DEFAULT.
                        try {
                            typeface = Typeface.createFromAsset(themeRes.getAssets(), resMap.getString(T.TYPEFACE));
                        } catch (OutOfMemoryError e) {
                            typeface = null;
                        }
                    } else {
                        typeface = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.theme = null;
                    title = null;
                    themeRes = null;
                    resMap = null;
                    typeface = null;
                    return RESULT_FAILED;
                }
            } else {
                // Clearing every field keeps a reused Theme from exposing a previous package's
                // data.
                this.theme = null;
                title = null;
                resMap = null;
                themeRes = null;
                typeface = null;
            }
            return RESULT_SUCCESS;
        }
    }
}
