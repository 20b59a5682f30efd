/*
 * Provides the shared base for tiles that draw their content from one of several numbered form
 * layouts, filled by an optional DataProvider or, without one, by the tile's own label and icon.
 * onLoad and onSave move the layout index, provider id and extra info, custom icon and label
 * between the tile and its JSON record. update() inflates the layout on first use, binds the
 * provider and asks it once for fresh data (or fills the views directly when there is none); the
 * updated flag holds until forceUpdate, clearContent or an inflate-from-empty clears it.
 * onUpdateForm reads an optional Bundle keyed icon, image, text1, text2, value1 and unit into the
 * matching views held by a ViewHolder stored as the single child's tag. The change-icon and rename
 * dialogs edit the icon and label, then call postSave and forceUpdate, and keep the open dialog in
 * dlg so clearContent can dismiss it.
 */
package com.ss.squarehome;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.iconpack.PickIconActivity;
import com.ss.squarehome.phone.R;
import com.ss.squarehome.provider.AutoImageProvider;
import com.ss.squarehome.provider.DataProvider;
import com.ss.utils.AnimationImageView;
import com.ss.utils.AnimationTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Subclasses supply the default icon, the launch intent and the title that stands in when the user
 * has set no label.
 */
public abstract class SquareForm extends Square {
    /**
     * False means the next update() must bind the provider and request new content; it becomes
     * true once that request is made.
     */
    private boolean updated = false;
    /**
     * Index of the current form layout; it selects the resource inflated and drives every
     * per-layout switch below, and is compared with column 0 of a C.SQUARE_FORM row.
     */
    private int layout = 0;
    private String icon = null;
    private String label = null;
    /**
     * Stays null when the saved record has no pId or a pId of 0, in which case the form shows only
     * the label and icon.
     */
    private DataProvider provider;
    /**
     * Pending choice inside the change-icon dialog; it reaches icon only when OK is pressed, so
     * Cancel discards it.
     */
    private String selectedIcon;

    public SquareForm(Context context) {
        super(context);
    }

    /**
     * Re-attaches this form to its provider; called on every forced update so a provider that was
     * unbound by clearContent targets this form again.
     */
    public void bindForm() {
        if (provider != null) {
            provider.bindForm(this);
        }
    }

    @Override
    public void clearContent() {
        // An open dialog would otherwise outlive the tile content it edits.
        if (dlg != null) {
            if (dlg.isShowing())
                dlg.dismiss();
            dlg = null;
        }
        // Unbinding keeps the provider from pushing data into a form whose content has been
        // cleared.
        if (provider != null)
            provider.bindForm(null);
        // Drops the icon's background drawable so the bitmap it holds is no longer referenced by
        // the view.
        if (getChildCount() > 0) {
            ViewHolder h = (ViewHolder) getChildAt(0).getTag();
            U.setBackground(h.icon, null);
        }
        // Forces the next update() to re-bind and request fresh data.
        updated = false;
    }

    @Override
    public void onDelete() {
        if (provider != null)
            provider.bindForm(null);
    }

    @Override
    public void onLoad(JSONObject json) throws Exception {
        // layout is required: getInt throws when the key is absent, so the whole load fails.
        layout = json.getInt("layout");
        // A pId of 0, or none, means no provider; when it is non-zero, pInfo must be present or
        // getString throws.
        int id = json.has("pId") ? json.getInt("pId") : 0;
        if (id != 0) {
            String extraInfo = json.getString("pInfo");
            provider = DataProvider.create(id, extraInfo);
        }
        icon = json.has("icon") ? json.getString("icon") : null;
        // Read through labelKey() so subclasses can store their label under a different key.
        label = json.has(labelKey()) ? json.getString(labelKey()) : null;
    }

    @Override
    public void onSave(JSONObject out) throws Exception {
        out.put("layout", layout);
        if (provider != null) {
            out.put("pId", provider.getId());
            out.put("pInfo", provider.getExtraInfo());
        }
        if (icon != null)
            out.put("icon", icon);
        // An empty label is not written, so a reload sees null and getLabel() falls back to the
        // title.
        if (!TextUtils.isEmpty(label))
            out.put(labelKey(), label);
    }

    /**
     * The key of the user's label in the saved tile.
     */
    protected String labelKey() {
        return "label";
    }

    /**
     * Applies row form of C.SQUARE_FORM, where column 0 is the layout index and column 1 the
     * provider id; returns true when either the layout or the provider changed.
     */
    public boolean setForm(int form, String extraInfo) {
        boolean changed = false;

        // Only a different layout index is worth re-inflating; the same layout keeps its existing
        // views.
        if (C.SQUARE_FORM[form][0] != layout) {
            layout = C.SQUARE_FORM[form][0];
            inflate();
            changed = true;
        }

        // The provider is replaced when none exists or when its id or extra info differ, so
        // choosing the same form with the same info keeps the running provider.
        if (provider == null || C.SQUARE_FORM[form][1] != provider.getId() || !provider.getExtraInfo().equals(extraInfo)) {
            // The old provider is unbound before being dropped so it stops writing into this form.
            if (provider != null)
                provider.bindForm(null);
            provider = DataProvider.create(C.SQUARE_FORM[form][1], extraInfo);
            bindForm();
            changed = true;
        }

        // One forced update covers both kinds of change.
        if (changed)
            forceUpdate();
        return changed;
    }

    @Override
    public boolean setSize(int w, int h) {
        // A real size change needs new content because image crops and text scaling depend on the
        // measured size.
        if (super.setSize(w, h)) {
            forceUpdate();
            return true;
        }
        return false;
    }

    /**
     * Clearing the flag first makes update() re-bind and re-request even if content was already
     * loaded.
     */
    protected void forceUpdate() {
        updated = false;
        update();
    }

    @Override
    public void update() {
        // With no child there is no ViewHolder to fill, so the layout is built first and the
        // content marked stale.
        if (getChildCount() == 0) {
            inflate();
            updated = false;
        }

        // With a provider the content arrives through requestFormUpdate; without one
        // onUpdateForm(null) shows only the label and icon.
        if (!updated) {
            bindForm();
            if (provider != null) {
                provider.requestFormUpdate();
            } else {
                onUpdateForm(null);
            }
            updated = true;
        }
    }

    @Override
    public void onInstalledAppsChanged() {
        forceUpdate();
    }

    public DataProvider getDataProvider() {
        return provider;
    }

    public int getLayout() {
        return layout;
    }

    /**
     * Builds the view tree for the current layout, replacing any previous child, then sizes,
     * styles and fills it.
     */
    protected void inflate() {
        // The old icon's background is released before its view is removed.
        if (getChildCount() > 0) {
            ViewHolder h = (ViewHolder) getChildAt(0).getTag();
            U.setBackground(h.icon, null);
        }

        Context context = getContext();
        removeAllViews();
        // form layouts are consecutive resource ids, indexed by layout
        View view = View.inflate(context, 2130903087 + layout, null);
        ViewHolder h = new ViewHolder(view);
        view.setTag(h);
        // -1 and -1 are MATCH_PARENT, so the form fills the tile.
        addView(view, -1, -1);

        // A fresh ViewHolder starts at scale 1, so multiplyTextSizeToTile applies the full tile
        // multiplier on every inflate.
        adjustIconSize();
        multiplyTextSizeToTile();
        adjustTextSize();
        adjustScale();
        applyStyle();

        // Fills the new views with the label and default icon until a provider supplies data.
        onUpdateForm(null);
    }

    private void adjustScale() {
        if (getChildCount() > 0) {
            // Ratio of the usable tile side to the dp100 size the layouts are drawn for, e.g. a
            // square size of 300 px with 10 px padding and dp100 of 280 px gives (300 - 20) / 280
            // = 1.0.
            float scale = (float) (Square.getSquareSize() - getPadding() * 2) / getContext().getResources().getDimensionPixelSize(R.dimen.dp100);
            ViewHolder h = (ViewHolder) getChildAt(0).getTag();
            applyScale(h.icon, scale);
            applyScale(h.text1, scale);
            applyScale(h.text2, scale);
            applyScale((View) h.value1, scale);
            applyScale(h.unit, scale);
        }
    }

    @Override
    protected void applyStyle() {
        super.applyStyle();
        if (getChildCount() > 0) {
            ViewHolder h = (ViewHolder) getChildAt(0).getTag();
            Typeface tf = T.getTypeface(getContext(), false);
            int style = T.getTypefaceStyle(getContext(), false);
            // Layout 9 keeps the typeface its resource gives text1, and layouts 13, 15 and 16 keep
            // the one given to text2; all others take the theme typeface.
            if (h.text1 != null)
                switch (layout) {
                    case 9:
                        break;
                    default:
                        h.text1.setTypeface(tf, style);
                        break;
                }
            if (h.text2 != null)
                switch (layout) {
                    case 13:
                    case 15:
                    case 16:
                        break;
                    default:
                        h.text2.setTypeface(tf, style);
                        break;
                }
            // The icon view shows an initial letter in initial mode, which is always drawn bold.
            if (h.icon != null)
                h.icon.setTypeface(tf, Typeface.BOLD);
        }
    }

    @Override
    protected void applyColor(int accentColor, int textColor) {
        // The icon and title text take the accent color; secondary text, the unit and the divider
        // take the text color.
        if (getChildCount() > 0) {
            ViewHolder h = (ViewHolder) getChildAt(0).getTag();
            applyColor(h.icon, accentColor);
            applyColor(h.text1, accentColor);
            applyColor(h.text2, textColor);
            if (h.value1 != null)
                h.value1.setColor(accentColor, textColor);
            applyColor(h.unit, textColor);
            applyColor(h.divider, textColor);
        }
    }

    /**
     * Text views get a text color and the divider view gets a background color; any other view is
     * left unchanged, and null views are skipped.
     */
    private void applyColor(View view, int color) {
        if (view != null) {
            if (view instanceof TextView) {
                TextView tView = (TextView) view;
                tView.setTextColor(color);
            } else if (view.getId() == R.id.divider) {
                view.setBackgroundColor(color);
            }
        }
    }

    /**
     * Fills every view the layout has from data, which may be null; each missing key falls back to
     * the label, the default icon or an empty value.
     */
    public void onUpdateForm(Bundle data) {
        if (getChildCount() == 0)
            inflate();

        ViewHolder h = (ViewHolder) getChildAt(0).getTag();

        // Icon priority: the user's custom icon, then an "icon" byte array in data, then the
        // subclass default; initial-letter mode replaces both the custom and default icon with the
        // label's first letter.
        if (h.icon != null) {
            // Loads at no less than dp100 so a small icon view is still given a sharp image.
            int size = Math.max(getResources().getDimensionPixelSize(R.dimen.dp100), h.icon.getLayoutParams().width);
            Drawable d = icon != null ? U.loadIcon(getContext(), icon, size) : null;
            if (d != null) {
                if (T.iconInitial(false)) {
                    U.setBackground(h.icon, null);
                    h.icon.setText(U.getInitialLetter(getLabel()).toUpperCase(Locale.getDefault()));
                } else {
                    h.icon.setText("");
                    U.setBackground(h.icon, d);
                }
            } else {
                try {
                    if (data != null && data.containsKey("icon")) {
                        h.icon.setText("");
                        U.setBackground(h.icon, new BitmapDrawable(getContext().getResources(), U.byteArrayToBitmap(data.getByteArray("icon"))));
                    } else {
                        if (T.iconInitial(false)) {
                            U.setBackground(h.icon, null);
                            h.icon.setText(U.getInitialLetter(getLabel()).toUpperCase(Locale.getDefault()));
                        } else {
                            U.setBackground(h.icon, getIcon());
                            h.icon.setText("");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }

        // image may hold raw bytes or a path string; a path that is a "lookupKey:" prefix loads a
        // contact photo.
        if (h.image != null) {
            boolean success = false;
            try {
                if (data != null && data.containsKey("image")) {
                    // The bitmap is cropped or sampled to the tile's measured size.
                    int width = measureWidth();
                    int height = measureHeight();
                    Bitmap bm;
                    if (data.get("image") instanceof byte[]) {
                        bm = U.byteArrayToBitmap(data.getByteArray("image"));
                        h.image.setImageBitmap(U.unweightAndCrop(bm, width, height, true), ImageView.ScaleType.CENTER_CROP);
                        success = true;
                    } else {
                        String path = data.getString("image");
                        long date = 0;
                        // Contact photos are keyed to MainActivity.lastContactsChanged, files to
                        // their modification time, and a missing file to 0, so an edited source
                        // forces a reload.
                        if (path.startsWith("lookupKey:")) {
                            date = MainActivity.lastContactsChanged;
                        } else {
                            File f = new File(path);
                            date = f.exists() && f.isFile() ? f.lastModified() : 0;
                        }
                        // The tag joins path, size and date, e.g. "/x.png:200:100:0" for a missing
                        // file; when it equals the current tag the image is already shown and is
                        // not decoded again.
                        String tag = String.format(Locale.getDefault(), "%s:%d:%d:%d", path, width, height, date);
                        if (h.image.getTag() == null || !tag.equals(h.image.getTag())) {
                            if (path.startsWith("lookupKey:")) {
                                String lookupKey = path.substring("lookupKey:".length());
                                bm = U.getPhotoByLookupKey(getContext(), lookupKey);
                                if (bm == null) {
                                    h.image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_no_photo), ImageView.ScaleType.CENTER_INSIDE);
                                } else {
                                    h.image.setImageBitmap(U.unweightAndCrop(bm, width, height, true), ImageView.ScaleType.CENTER_CROP);
                                }
                                success = true;
                            } else if (provider instanceof AutoImageProvider) {
                                bm = BitmapFactory.decodeFile(path);
                                if (bm == null) {
                                    // An undecodable file under the app cache directory is
                                    // deleted; files elsewhere are never deleted.
                                    if (path.startsWith(getContext().getCacheDir().getAbsolutePath()))
                                        new File(path).delete();
                                } else {
                                    // Trims 20% of the width from every edge, using the width for
                                    // both axes. For a 500x400 bitmap p is 100, leaving a 300x200
                                    // crop. A bitmap too low for that loses 20% of its height at
                                    // top and bottom instead.
                                    int p = (int) (bm.getWidth() * 0.2f);
                                    int q = bm.getHeight() > p * 2 ? p : (int) (bm.getHeight() * 0.2f);
                                    bm = Bitmap.createBitmap(bm, p, q, bm.getWidth() - p * 2, bm.getHeight() - q * 2);
                                    h.image.setImageBitmap(bm, ImageView.ScaleType.CENTER_CROP);
                                    success = true;
                                }
                            } else {
                                bm = U.loadBitmapWithSampling(path, width, height, null);
                                if (bm == null) {
                                    if (path.startsWith(getContext().getCacheDir().getAbsolutePath()))
                                        new File(path).delete();
                                } else {
                                    h.image.setImageBitmap(bm, ImageView.ScaleType.CENTER_CROP);
                                    success = true;
                                }
                            }
                            // The tag is recorded before the success check; a failed load is reset
                            // to null below, so it is retried next time.
                            h.image.setTag(tag);
                        } else {
                            success = true;
                        }
                    }
                    // Reached only when data has an image key and nothing threw, including when
                    // the load failed and the placeholder follows.
                    h.image.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // Covers no image key, failed decoding and exceptions alike: the placeholder is shown
            // and the tag cleared so the next update tries again.
            if (!success) {
                h.image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_no_image), ImageView.ScaleType.CENTER_INSIDE);
                h.image.setTag(null);
            }
        }

        // text1 falls back to the label, text2 to an empty string.
        if (h.text1 != null) {
            if (data != null && data.containsKey("text1")) {
                if (h.text1 instanceof AnimationTextView) {
                    ((AnimationTextView) h.text1).setTextWithAnimation(data.getString("text1"));
                } else {
                    h.text1.setText(data.getString("text1"));
                }
            } else {
                if (h.text1 instanceof AnimationTextView) {
                    ((AnimationTextView) h.text1).setTextWithAnimation(getLabel());
                } else {
                    h.text1.setText(getLabel());
                }
            }
        }

        if (h.text2 != null) {
            if (data != null && data.containsKey("text2")) {
                if (h.text2 instanceof AnimationTextView) {
                    ((AnimationTextView) h.text2).setTextWithAnimation(data.getString("text2"));
                } else {
                    h.text2.setText(data.getString("text2"));
                }
            } else {
                if (h.text2 instanceof AnimationTextView) {
                    ((AnimationTextView) h.text2).setTextWithAnimation("");
                } else {
                    h.text2.setText("");
                }
            }
        }

        if (h.value1 != null) {
            // value1 is shown as null when absent, or when it is 0 and hideZero() holds.
            if (data != null && data.containsKey("value1") && !(hideZero() && data.getInt("value1") == 0)) {
                h.value1.setValue(data.getInt("value1"));
            } else {
                h.value1.setNull();
            }
        }

        if (h.unit != null) {
            if (data != null && data.containsKey("unit")) {
                h.unit.setText(data.getString("unit"));
            } else {
                h.unit.setText("");
            }
        }
    }

    /**
     * Zero values are hidden only in layouts 1 and 14, and only while P.isLocked reports the
     * launcher locked.
     */
    private boolean hideZero() {
        return (layout == 1 || layout == 14) && P.isLocked(getContext());
    }

    @Override
    protected void onUpdateFolderThumbnail(View view) {
        if (view != null) {
            TextView icon = (TextView)view.findViewById(R.id.icon);
            if (icon != null) {
                if (T.iconInitial(false)) {
                    U.setBackground(icon, null);
                    icon.setText(U.getInitialLetter(getLabel()).toUpperCase(Locale.getDefault()));
                } else {
                    Drawable d = icon != null ? U.loadIcon(getContext(), this.icon) : null;
                    if (d != null) {
                        icon.setText("");
                        U.setBackground(icon, d);
                    } else {
                        U.setBackground(icon, getIcon());
                        icon.setText("");
                    }
                }
            }
        }
    }

    /**
     * A null label, which is also what an empty rename stores, shows the subclass title.
     */
    public String getLabel() {
        return label != null ? label : getTitle();
    }

    protected abstract Drawable getIcon();

    public abstract Intent getIntent();

    protected abstract String getTitle();

    /**
     * Layouts are sized against the square size, so the whole tree is rebuilt and the content
     * reloaded.
     */
    @Override
    public void onSquareSizeChanged() {
        super.onSquareSizeChanged();
        inflate();
        forceUpdate();
    }

    @Override
    public void onIconSizeChanged() {
        // Only layouts 0, 1 and 16 have a sized icon; they are resized and rescaled here without
        // rebuilding the tree.
        if (getChildCount() > 0) {
            adjustIconSize();

            switch (layout) {
                case 0:
                case 1:
                case 16:
                    float scale = (float) (Square.getSquareSize() - getPadding() * 2) / getContext().getResources().getDimensionPixelSize(R.dimen.dp100);
                    ViewHolder h = (ViewHolder) getChildAt(0).getTag();
                    applyScale(h.icon, scale);
                    break;
            }
        }
    }

    /**
     * Precondition: a child exists, and layouts 0, 1 and 16 contain an icon view. With an icon
     * scale of 1.0 and a tile whose shorter side is twice the square size, scale is 2 and the icon
     * becomes twice icon_size.
     */
    private void adjustIconSize() {
        switch (layout) {
            case 0:
            case 1:
            case 16:
                ViewHolder h = (ViewHolder) getChildAt(0).getTag();
                float scale = P.getIconScale(getContext()) * Math.min(measureWidth(), measureHeight()) / Square.getSquareSize();
                ViewGroup.LayoutParams p = h.icon.getLayoutParams();
                p.width = p.height = (int) (getContext().getResources().getDimension(R.dimen.icon_size) * scale);
                ((ViewGroup) h.icon.getParent()).updateViewLayout(h.icon, p);
                h.icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.icon_text_size) * scale);
                break;
        }
    }

    /**
     * scale is the whole number of squares along the tile's shorter side, and h.scale the
     * multiplier already applied, so only the ratio is applied: growing from 1 to 2 scales by 2,
     * shrinking back scales by 0.5.
     */
    private void multiplyTextSizeToTile() {
        ViewHolder h = (ViewHolder) getChildAt(0).getTag();
        int scale = Math.min(measureWidth(), measureHeight()) / Square.getSquareSize();
        switch (layout) {
            case 4:
            case 8:
            case 9:
            case 12:
                if (h.scale != scale) {
                    applyScale(h.text1, (float) scale / h.scale);
                    applyScale(h.text2, (float) scale / h.scale);
                    applyScale(h.unit, (float) scale / h.scale);
                    h.scale = scale;
                }
                break;
            case 11:
            case 14:
                if (h.scale != scale) {
                    applyScale((View) h.value1, (float) scale / h.scale);
                    applyScale(h.unit, (float) scale / h.scale);
                    h.scale = scale;
                }
                break;
            case 15:
            case 16:
                if (h.scale != scale) {
                    applyScale(h.text2, (float) scale / h.scale);
                    h.scale = scale;
                }
                break;
        }
    }

    /**
     * Applies the user's text scale to the text-bearing views each layout has; layouts not listed
     * get no text scaling.
     */
    private void adjustTextSize() {
        float scale = P.getTextScale(getContext());
        ViewHolder h = (ViewHolder) getChildAt(0).getTag();
        switch (layout) {
            case 0:
            case 14:
            case 15:
                applyScale(h.text1, scale);
                break;
            case 1:
                applyScale(h.text1, scale);
                applyScale((View) h.value1, scale);
                break;
            case 2:
                applyScale(h.icon, scale);
                applyScale(h.text1, scale);
                break;
            case 3:
            case 6:
                applyScale(h.icon, scale);
                applyScale(h.unit, scale);
                applyScale((View) h.value1, scale);
                applyScale(h.text2, scale);
                break;
            case 4:
            case 8:
            case 9:
            case 12:
                applyScale(h.icon, scale);
                break;
            case 5:
            case 7:
                applyScale(h.icon, scale);
                applyScale(h.unit, scale);
                applyScale(h.text1, scale);
                applyScale(h.text2, scale);
                break;
            case 10:
            case 11:
            case 13:
                applyScale(h.icon, scale);
                applyScale(h.text1, scale);
                applyScale(h.text2, scale);
                break;
            case 17:
                applyScale(h.text2, scale);
                break;
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, boolean behind) {
        super.onVisibilityChanged(isVisible, behind);
        if (provider != null)
            provider.onVisibilityChanged(isVisible, behind);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        onIconSizeChanged();
        if (getChildCount() > 0)
            multiplyTextSizeToTile();
    }

    /**
     * Lets the user pick a default, icon-pack or image icon; iconOld shows the current icon and
     * iconNew the pending one.
     */
    public void onChangeIcon(final MainActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_change_icon);
        View view = View.inflate(activity, R.layout.dlg_change_icon, null);
        builder.setView(view);

        final ImageView iconOld = (ImageView) view.findViewById(R.id.iconOld);
        final ImageView iconNew = (ImageView) view.findViewById(R.id.iconNew);
        // The dialog starts from the current icon, so OK without a pick keeps it.
        selectedIcon = this.icon;
        Drawable oldIcon = this.icon != null ? U.loadIcon(getContext(), this.icon) : null;
        iconOld.setImageDrawable(oldIcon != null ? oldIcon : getIcon());
        iconNew.setImageDrawable(oldIcon != null ? oldIcon : getIcon());

        // Null selects the subclass default on OK.
        view.findViewById(R.id.btnDefault).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIcon = null;
                iconNew.setImageDrawable(getIcon());
            }
        });
        view.findViewById(R.id.btnIconPack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(activity, PickIconActivity.class);
                // The request code is checked in the callback so unrelated results are ignored.
                activity.startActivityForResult(intent, R.string.btn_icon_pack,
                        new MainActivity.OnActivityResult() {
                            @Override
                            public void onActivityResult(final MainActivity activity, int requestCode, int resultCode, Intent data) {
                                if (requestCode == R.string.btn_icon_pack && resultCode == activity.RESULT_OK) {
                                    String pname = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON_PACK");
                                    String rname = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON");
                                    try {
                                        // If the icon pack package is not found the error is
                                        // logged and selectedIcon keeps its previous value.
                                        Context remoteContext = getContext().createPackageContext(pname, Context.CONTEXT_IGNORE_SECURITY);
                                        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(remoteContext, remoteContext.getResources().getIdentifier(rname, "drawable", pname));
                                        selectedIcon = "res://" + iconRes.resourceName;
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    Drawable d = U.loadIcon(activity, selectedIcon);
                                    iconNew.setImageDrawable(d);
                                }
                            }
                        });
            }
        });
        view.findViewById(R.id.btnImage).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                activity.startActivityForResult(intent, R.string.btn_image,
                        new MainActivity.OnActivityResult() {
                            @Override
                            public void onActivityResult(final MainActivity activity, int requestCode, int resultCode, Intent data) {
                                if (requestCode == R.string.btn_image && resultCode == activity.RESULT_OK) {
                                    try {
                                        // Any failure resolving the picked image clears the
                                        // selection to null, which OK would turn into the default
                                        // icon.
                                        selectedIcon = U.getPathFromPickImageResult(activity, data);
                                    } catch (Exception e) {
                                        selectedIcon = null;
                                    }
                                    Drawable d = U.loadIcon(activity, selectedIcon);
                                    iconNew.setImageDrawable(d);
                                }
                            }
                        });
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only OK commits the choice, saves and refreshes; Cancel leaves icon as it was.
                icon = selectedIcon;
                activity.postSave();
                forceUpdate();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        // dlg is kept so clearContent can dismiss it, and cleared on dismiss so it never points at
        // a closed dialog.
        dlg = builder.show();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dlg = null;
            }
        });
    }

    /**
     * The dialog currently open from this tile, or null; shared by the change-icon and rename
     * dialogs.
     */
    private Dialog dlg;

    /**
     * Edits the label; the hint shows the title, which is what an empty field falls back to.
     */
    public void onRename(final MainActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_rename);
        View view = View.inflate(activity, R.layout.dlg_rename, null);
        final EditText editLabel = (EditText) view.findViewById(R.id.editLabel);
        editLabel.setText(label);
        editLabel.setHint(getTitle());
        view.findViewById(R.id.btnMic).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                // Asks for a single free-form result in the default locale's language.
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, U.getLanguageTag(Locale.getDefault()));
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                try {
                    ((MainActivity) getContext()).startActivityForResult(intent, R.id.btnMic, new MainActivity.OnActivityResult() {
                        @Override
                        public void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
                            if (requestCode == R.id.btnMic && resultCode == activity.RESULT_OK) {
                                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                                // The first result replaces the field's text without committing
                                // it; OK is still needed.
                                if (matches != null && matches.size() > 0) {
                                    editLabel.setText(matches.get(0));
                                }
                            }
                        }
                    });
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), R.string.not_supported, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String l = editLabel.getText().toString();
                // Unchanged text saves nothing; empty text is stored as null so the title shows
                // again.
                if (!TextUtils.equals(l, label)) {
                    label = TextUtils.isEmpty(l) ? null : l;
                    activity.postSave();
                    forceUpdate();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        dlg = builder.show();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dlg = null;
            }
        });
    }

    @Override
    public void onLockedChanged() {
        super.onLockedChanged();
        if (provider != null)
            provider.requestFormUpdate();
    }

    @Override
    public boolean hasOptions() {
        return true;
    }

    @Override
    public void onOptions(MainActivity activity) {

    }

    @Override
    public boolean hasPackageInfo() {
        return true;
    }

    @Override
    public void onMediaMounted() {
        super.onMediaMounted();
        forceUpdate();
    }

    /**
     * Fields are null for any view the inflated layout lacks; every user checks them before use,
     * except where a layout is known to have them.
     */
    private static class ViewHolder {
        public TextView icon;
        public AnimationImageView image;
        public TextView text1;
        public TextView text2;
        public ValueView value1;
        public TextView unit;
        public ImageView divider;
        /**
         * Tile multiplier already applied by multiplyTextSizeToTile; it starts at 1 because a
         * fresh layout is unscaled.
         */
        int scale;

        public ViewHolder(View view) {
            icon = view.findViewById(R.id.icon);
            image = view.findViewById(R.id.image);
            text1 = view.findViewById(R.id.text1);
            text2 = view.findViewById(R.id.text2);
            value1 = (ValueView) view.findViewById(R.id.value1);
            unit = view.findViewById(R.id.unit);
            divider = view.findViewById(R.id.divider);
            scale = 1;
        }
    }
}
