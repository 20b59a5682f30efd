/*
 * Applies an icon pack, which is another installed package, to app icons, and lists the icon names
 * such a pack offers. loadIconPack reads the pack's appfilter XML into an IconCreator. It looks
 * first for a compiled xml resource, then for assets/appfilter.xml. The result is kept in one
 * static field that getIcon reads on every call, so a pack must be loaded before icons reflect it,
 * and an empty pack name clears it. IconCreator either returns the pack's own drawable for a
 * mapped component or composes a bitmap from a background, the scaled and offset icon, a mask that
 * erases parts of that icon, and a foreground. loadIconNames and isIconPack read the pack files on
 * their own and leave the loaded pack untouched.
 */
package com.ss.iconpack;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPack {
    /**
     * Edge length in pixels that caps every bitmap built here. setMaxIconSize turns zero or
     * negative input back into 192.
     */
    private static int maxIconSize = 192;
    protected static String urlDownload = null;

    protected interface Progress {
        void setPosition(int position);
    }

    public static void setMaxIconSize(int maxIconSize) {
        IconPack.maxIconSize = maxIconSize <= 0 ? 192 : maxIconSize;
    }

    /**
     * Returns the address stored by setDownloadUrl, or a built-in store search address while none
     * is stored. Storing null brings that fallback back.
     */
    public static String getDownloadUrl() {
        return urlDownload != null ? urlDownload : "https://play.google.com/store/search?q=icon+pack&c=apps";
    }
    public static void setDownloadUrl(String url) {
        urlDownload = url;
    }

    /**
     * Asks for a density bucket above the screen's. A screen above 320 dpi targets 640, one from
     * 240 to 320 targets 480, and a lower one targets 240. The target is then capped by API level:
     * 640 from 18, 480 on 16 and 17, 320 on 15. For example, a 320 dpi screen on API 16 asks for
     * 480. Below API 15, or when that lookup gives null, plain getDrawable is used, and a failure
     * there returns null.
     */
    @SuppressLint("NewApi")
    public static Drawable getHdDrawable(Context context, Resources res, int resourceId) {
        Drawable drawable = null;
        int density = context.getResources().getDisplayMetrics().densityDpi;
        int targetDensity = density > 320 ? 640 : (density >= 240 ? 480 : 240);
        if (Build.VERSION.SDK_INT >= 18)
            drawable = res.getDrawableForDensity(resourceId, Math.min(targetDensity, 640));
        else if (Build.VERSION.SDK_INT >= 16)
            drawable = res.getDrawableForDensity(resourceId, Math.min(targetDensity, 480));
        else if (Build.VERSION.SDK_INT >= 15)
            drawable = res.getDrawableForDensity(resourceId, Math.min(targetDensity, 320));
        if (drawable == null)
            try {
                drawable = res.getDrawable(resourceId);
            } catch (Exception e) {
            }
        return drawable;
    }

    /**
     * A null or empty name clears the shared pack and reports success. Any exception while
     * resolving, opening or checking the pack leaves no pack and returns false.
     */
    public static boolean loadIconPack(Context context, String pack) {
        boolean status;
        if (pack == null || pack.length() == 0) {
            iconCreator = null;
            status = true;
        }
        else {
            PackageManager pm = context.getPackageManager();
            try {
                Resources res = pm.getResourcesForApplication(pack);
                int xmlId = res.getIdentifier("appfilter", "xml", pack);
                if (xmlId == 0) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    InputStream is = res.getAssets().open("appfilter.xml");
                    xpp.setInput(is, null);
                    iconCreator = parseIconCreator(xpp, pack);
                    is.close();
                }
                else {
                    XmlResourceParser xpp = res.getXml(xmlId);
                    iconCreator = parseIconCreator(xpp, pack);
                    xpp.close();
                }
                // Drops background, foreground and mask names that have no drawable in the pack. A
                // null result from parsing throws here and lands in the catch, so the method
                // returns false.
                iconCreator.checkResources(context, res);
            } catch (Exception e) {
                e.printStackTrace();
                iconCreator = null;
            }
            status = iconCreator != null;
        }
        return status;
    }

    /**
     * drawable.xml is tried first, keeping its order and its "c:" category headers. Only when that
     * adds nothing are the appfilter mapping targets used instead, each once and sorted. Errors
     * are printed, and whatever was added so far stays in the list.
     */
    static void loadIconNames(Context context, String pack, List<String> list) {
        list.clear();
        if (pack == null || pack.length() == 0) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        try {
            Resources res = pm.getResourcesForApplication(pack);
            int xmlId = res.getIdentifier("drawable", "xml", pack);
            // The asset file is read inside its own catch, so a missing or broken asset still
            // falls through to the appfilter fallback. A failure on the compiled resource ends the
            // method through the outer catch instead.
            if (xmlId == 0) {
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    InputStream is = res.getAssets().open("drawable.xml");
                    xpp.setInput(is, null);
                    parseDrawables(res, xpp, pack, list);
                    is.close();
                    if (list.size() > 0)
                        return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                XmlResourceParser xpp = res.getXml(xmlId);
                parseDrawables(res, xpp, pack, list);
                xpp.close();
                if (list.size() > 0)
                    return;
            }
            xmlId = res.getIdentifier("appfilter", "xml", pack);
            IconCreator ic;
            if (xmlId == 0) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                InputStream is = res.getAssets().open("appfilter.xml");
                xpp.setInput(is, null);
                ic = parseIconCreator(xpp, pack);
                is.close();
            }
            else {
                XmlResourceParser xpp = res.getXml(xmlId);
                ic = parseIconCreator(xpp, pack);
                xpp.close();
            }

            Iterator<Map.Entry<ComponentName, String>> it = ic.iconMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<ComponentName, String> entry = it.next();
                String name = entry.getValue();
                // Only names that resolve to a drawable in the pack are kept. The indexOf check
                // adds a name once even when several components map to it.
                if (res.getIdentifier(name, "drawable", pack) > 0 && list.indexOf(name) == -1)
                    list.add(name);
            }
            // Natural String order, so for ASCII names upper-case letters sort before lower-case.
            Collections.sort(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the package resolves and has either a compiled appfilter xml or an
     * assets/appfilter.xml that opens. The contents are not parsed. An unknown package or a
     * missing file gives false.
     */
    public static boolean isIconPack(Context context, String pack) {
        boolean status = true;
        PackageManager pm = context.getPackageManager();
        try {
            Resources res = pm.getResourcesForApplication(pack);
            int xmlId = res.getIdentifier("appfilter", "xml", pack);
            if (xmlId <= 0) {
                InputStream is = res.getAssets().open("appfilter.xml");
                is.close();
            }
        } catch (Exception e) {
            status = false;
        }
        return status;
    }

    /**
     * Uses the loaded pack, if any, with scale 1, no offset and no extra layers.
     */
    public static Drawable getIcon(Context context, Drawable icon, ComponentName component) {
        return getIcon(context, icon, 1f, 0f, 0f, null, null, null, component);
    }
    public static Drawable getIcon(Context context, Drawable icon, float scaleFactor, float offsetX, float offsetY,
            Drawable background, Drawable foreground, Bitmap mask, ComponentName component) {
        // With no pack and no decoration nothing is composed. Only a BitmapDrawable larger than
        // maxIconSize on either side is scaled down to fit, keeping its aspect ratio. For example,
        // 512x256 with the default 192 gives scale 0.375 and a 192x96 bitmap. Every other icon,
        // null included, is returned as given.
        if (iconCreator == null && scaleFactor == 1 && offsetX == 0 && offsetY == 0 && background == null  && foreground == null && mask == null) {
            if (icon instanceof BitmapDrawable && (icon.getIntrinsicWidth() > maxIconSize || icon.getIntrinsicHeight() > maxIconSize)) {
                float scale = (float)maxIconSize / Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                Bitmap bm = ((BitmapDrawable)icon).getBitmap();
                return new BitmapDrawable(
                        context.getApplicationContext().getResources(),
                        Bitmap.createScaledBitmap(bm, (int)(bm.getWidth() * scale), (int)(bm.getHeight() * scale), false));
            }
        }
        else if (iconCreator == null) {
            // Decorations without a pack: composing with a null creator uses only the caller's
            // layers.
            return IconCreator.createIcon(null, context, icon, scaleFactor, offsetX, offsetY, background, foreground, mask, component);
        }
        else {
            try {
                // An exception while composing falls through to returning the original icon.
                return iconCreator.createIcon(context, icon, scaleFactor, offsetX, offsetY, background, foreground, mask, component);
            } catch (Exception e) {
            }
        }
        return icon;
    }

    /**
     * Parsed appfilter data for one pack. Names are resolved against the pack's resources each
     * time an icon is built.
     */
    private static class IconCreator {
        String iconPackName;

        /**
         * Names from the img attributes of iconback and iconupon. createIcon picks one per
         * component by hash.
         */
        ArrayList<String> bgImages = new ArrayList<String>();
        ArrayList<String> fgImages = new ArrayList<String>();
        /**
         * Name from the last non-empty iconmask img attribute. It is null when the pack has none
         * or when checkResources found no drawable for it.
         */
        String mask;
        /**
         * -1 means the pack set no scale. Any other value multiplies the caller's scale factor.
         */
        float scale = -1;
        /**
         * Maps a component to a drawable name, built from item elements. A repeated component
         * keeps the later item's name.
         */
        HashMap<ComponentName, String> iconMap = new HashMap<ComponentName, String>();

        public IconCreator(String iconPackName) {
            this.iconPackName = iconPackName;
        }

        /**
         * Walks each list backwards so that remove(i) shifts only entries already checked.
         */
        public void checkResources(Context context, Resources res) {
            for (int i = bgImages.size() - 1; i >= 0; i--)
                if (res.getIdentifier(bgImages.get(i), "drawable", iconPackName) == 0)
                    bgImages.remove(i);
            for (int i = fgImages.size() - 1; i >= 0; i--)
                if (res.getIdentifier(fgImages.get(i), "drawable", iconPackName) == 0)
                    fgImages.remove(i);
            if (mask != null && res.getIdentifier(mask, "drawable", iconPackName) == 0)
                mask = null;
        }

        public Drawable createIcon(Context context, Drawable icon, float scaleFactor, float offsetX, float offsetY,
                Drawable background, Drawable foreground, Bitmap mask, ComponentName component) {
            return createIcon(this, context, icon, scaleFactor, offsetX, offsetY, background, foreground, mask, component);
        }

        /**
         * Works with ic null, using only the caller's layers. If the pack maps this component to
         * an existing drawable, that drawable is returned as is, and the caller's scale, offsets
         * and layers are ignored. Otherwise the icon is drawn into a new square bitmap; when none
         * is passed, the activity's own icon is used. A failure while drawing returns the icon as
         * it stood.
         */
        public static Drawable createIcon(IconCreator ic, Context context, Drawable icon, float scaleFactor, float offsetX, float offsetY,
                Drawable background, Drawable foreground, Bitmap mask, ComponentName component) {
            Resources res = null;
            if (ic != null) {
                try {
                    // A package that cannot be found leaves res null, which skips the mapped-icon
                    // lookup below.
                    res = context.getPackageManager().getResourcesForApplication(ic.iconPackName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (component != null && res != null && ic.iconMap.containsKey(component)) {
                int resourceId = res.getIdentifier(ic.iconMap.get(component), "drawable", ic.iconPackName);
                if (resourceId > 0)
                    return getHdDrawable(context, res, resourceId);
            }
            // The component hash picks the background and foreground images, so the same component
            // gets the same pick every time. With no component, index 0 is used.
            int seed = component == null ? 0 : component.hashCode();
            if (icon == null && component != null) {
                try {
                    icon = context.getPackageManager().getActivityIcon(component);
                } catch (Exception e) {icon = null;}
            }
            int layer = -1;
            boolean releaseMask = false;
            try {
                final Canvas canvas = new Canvas();

                // The pack mask applies only when the caller passed none. A BitmapDrawable's own
                // bitmap is used directly. Any other drawable is rendered into a new ALPHA_8
                // bitmap of maxIconSize.
                if (mask == null && ic != null && ic.mask != null) {
                    Drawable bmMask = getHdDrawable(context, res, res.getIdentifier(ic.mask, "drawable", ic.iconPackName));
                    if (bmMask instanceof BitmapDrawable)
                        mask = ((BitmapDrawable)bmMask).getBitmap();
                    else if (bmMask != null) {
                        mask = Bitmap.createBitmap(maxIconSize, maxIconSize, Bitmap.Config.ALPHA_8);
                        canvas.setBitmap(mask);
                        bmMask.setBounds(0, 0, maxIconSize, maxIconSize);
                        bmMask.draw(canvas);
                        releaseMask = true;
                    }
                }

                // Size follows the icon's width, capped by maxIconSize, and grows to a wider
                // mask's width under the same cap. For example, a 96 px icon with a 192 px mask
                // and the default cap gives 192. Without a wider mask, an intrinsic width of -1
                // makes createBitmap throw, which returns the icon.
                int size = icon == null ? maxIconSize : Math.min(maxIconSize, icon.getIntrinsicWidth());
                if (mask != null && mask.getWidth() > size)
                    size = Math.min(maxIconSize, mask.getWidth());
                final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                canvas.setBitmap(bitmap);

                // The caller's background wins over the pack's. Both are drawn before the layer is
                // saved, so the mask never erases them.
                if (background != null) {
                    background.setBounds(0, 0, size, size);
                    background.draw(canvas);
                }
                else if (ic != null  && ic.bgImages.size() > 0) {
                    int index = Math.abs(seed) % ic.bgImages.size();
                    Drawable d = getHdDrawable(context, res, res.getIdentifier(ic.bgImages.get(index), "drawable", ic.iconPackName));
                    d.setBounds(0, 0, size, size);
                    d.draw(canvas);
                }

                // This offscreen layer holds only the icon, so the mask below cuts the icon alone
                // before the layer is merged back over the background.
                if (mask != null)
                    layer = canvas.saveLayer(0, 0, size, size, null, Canvas.MATRIX_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG);

                if (ic != null && ic.scale != -1)
                    scaleFactor *= ic.scale;
                // The pack's scale, when the pack sets one, multiplies the caller's factor, and
                // any negative result means no inset. With size 192 and factor 0.8, the inset
                // is (int)(192*0.2/2) = 19, giving bounds 19..173. A factor above 1 gives a
                // negative inset, which draws the icon past the canvas edges.
                int insetSize = scaleFactor < 0 ? 0 : (int)(size * (1F - scaleFactor) / 2);
                // Offsets are fractions of the size: offsetX 0.1 at size 192 shifts the icon by 19
                // px.
                int dx = (int) (size * offsetX);
                int dy = (int) (size * offsetY);
                if (icon != null) {
                    icon.setBounds(insetSize + dx, insetSize + dy, size - insetSize + dx, size - insetSize + dy);
                    icon.draw(canvas);
                    // Puts the passed drawable back to its intrinsic bounds, so anyone reusing it
                    // is not left with this inset.
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                }

                if (mask != null) {
                    Paint paint = getPaint();
                    // Stretches the whole mask to size x size. Opaque mask pixels erase the icon,
                    // then restoreToCount merges the layer.
                    canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new Rect(0, 0, size, size), paint);
                    canvas.restoreToCount(layer);
                }

                // The foreground is drawn after the mask, so it stays whole. The caller's
                // foreground wins over the pack's, and a pack image that fails to load is skipped.
                if (foreground != null) {
                    foreground.setBounds(0, 0, size, size);
                    foreground.draw(canvas);
                }
                else if (ic != null  && ic.fgImages.size() > 0) {
                    int index = Math.abs(seed) % ic.fgImages.size();
                    Drawable d = getHdDrawable(context, res, res.getIdentifier(ic.fgImages.get(index), "drawable", ic.iconPackName));
                    if (d != null) {
                        d.setBounds(0, 0, size, size);
                        d.draw(canvas);
                    }
                }

                return new BitmapDrawable(context.getResources(), bitmap);
            } catch (Exception e) {
            } finally {
                if (releaseMask && mask != null)
                    mask.recycle();
            }
            return icon;
        }
    }

    /**
     * Pack set by loadIconPack and read by getIcon. Null means no pack.
     */
    private static IconCreator iconCreator = null;

    /**
     * Visits every parser event, but only start tags report attributes, so other events skip the
     * loop. A bad attribute, such as a non-numeric scale, is swallowed and skips the rest of that
     * element only. An error from advancing the parser returns null.
     */
    private static IconCreator parseIconCreator(XmlPullParser xpp, String iconPackName)	{
        IconCreator ic = new IconCreator(iconPackName);

        try {
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)	{
                String drawable = null;
                ComponentName component = null;

                try {
                    for (int i = 0; i < xpp.getAttributeCount(); i++)	{
                        String name = xpp.getName();
                        if (name.equals("iconback") && xpp.getAttributeName(i).startsWith("img")) {
                            String img = xpp.getAttributeValue(i);
                            if (!TextUtils.isEmpty(img))
                                ic.bgImages.add(img);
                        } else if (name.equals("iconupon") && xpp.getAttributeName(i).startsWith("img")) {
                            String img = xpp.getAttributeValue(i);
                            if (!TextUtils.isEmpty(img))
                                ic.fgImages.add(img);
                        } else if (name.equals("iconmask") && xpp.getAttributeName(i).startsWith("img")) {
                            String img = xpp.getAttributeValue(i);
                            if (!TextUtils.isEmpty(img))
                                ic.mask = img;
                        } else if (name.equals("scale") && xpp.getAttributeName(i).equals("factor")) {
                            ic.scale = Float.parseFloat(xpp.getAttributeValue(i));
                        } else if (name.equals("item")) {
                            String attrName = xpp.getAttributeName(i);
                            if (attrName.equals("drawable"))
                                drawable = xpp.getAttributeValue(i);
                            else if (attrName.equals("component")) {
                                String cn = xpp.getAttributeValue(i);
                                // Takes the text between the braces, so
                                // "ComponentInfo{pkg/pkg.Main}" gives "pkg/pkg.Main". A missing
                                // closing brace throws. Text without a slash unflattens to null,
                                // so the item is not stored.
                                component = ComponentName.unflattenFromString(cn.substring(cn.indexOf('{') + 1, cn.indexOf('}')));
                            }
                        }

                        // Checked after every attribute, so the pair is stored whichever order
                        // drawable and component appear in. Both locals reset for each element.
                        if (drawable != null && component != null)
                            ic.iconMap.put(component, drawable);
                    }
                } catch (Exception e) {}

                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ic = null;
        }

        return ic;
    }

    /**
     * Appends, in document order, category headers as "c:" plus the title, and item drawable names
     * that exist in the pack. A header directly after another header replaces it, so a category
     * with no items drops out. An item equal to the entry just before it is skipped, but
     * duplicates further apart remain.
     */
    private static void parseDrawables(Resources res, XmlPullParser xpp, String iconPackName, List<String> list)	{
        try {
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)	{
                try {
                    for (int i = 0; i < xpp.getAttributeCount(); i++)	{
                        String name = xpp.getName();
                        if (name.equals("category") && xpp.getAttributeName(i).equals("title")) {
                            String category = xpp.getAttributeValue(i);
                            if (!TextUtils.isEmpty(category)) {
                                if (list.size() > 0 && list.get(list.size() - 1).startsWith("c:"))
                                    list.remove(list.size() - 1);
                                list.add("c:" + category);
                            }
                        }
                        else if (name.equals("item") && xpp.getAttributeName(i).equals("drawable")) {
                            String drawable = xpp.getAttributeValue(i);
                            if ((list.size() == 0 || !TextUtils.equals(drawable, list.get(list.size() - 1))) &&
                                            res.getIdentifier(drawable, "drawable", iconPackName) != 0)
                                list.add(drawable);
                        }
                    }
                } catch (Exception e) { }

                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private IconPack() { }

    /**
     * Held weakly so the shared mask paint can be collected between uses and rebuilt by getPaint.
     */
    private static WeakReference<Paint> _paint = null;
    private static Paint getPaint() {
        Paint paint = _paint == null ? null : _paint.get();
        if (paint == null) {
            paint = new Paint();
            _paint = new WeakReference<Paint>(paint);
            paint.setAntiAlias(true);
            // DST_OUT keeps the destination only where the drawn mask is transparent, so opaque
            // mask pixels erase the icon.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        return paint;
    }
}
