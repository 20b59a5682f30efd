/*
 * Shows the app drawer's grid of apps, with a sticky header per first letter when apps are sorted
 * by name and categorization is on. loadList rebuilds the shared list field from Application:
 * visible apps with newly installed ones moved to the front, hidden apps appended in hide mode,
 * then a filter by the menu bar's search text. Every change path calls loadList and then
 * notifyDataSetChanged. While the static hide flag is set, taps toggle an app's hidden state; the
 * done menu item commits those changes, and back, close or destroy roll them back. A long click
 * opens a quick-action bar and, unless the layout is locked, starts a drag through
 * MainActivity.dnd.
 */
package com.ss.squarehome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;
import com.ss.quickaction.QuickAction;
import com.ss.squarehome.phone.R;
import com.ss.utils.HangulMatcher;
import com.ss.utils.MenuBar;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppListView extends StickyGridHeadersGridView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DnDClient, AppDrawerListView, MenuBar.OnMenuClickedListener {
    /**
     * Items the adapter shows. loadList clears and refills this same object in place, so the
     * adapter, which was built on it, sees every change.
     */
    private ArrayList<AppInfo> list = new ArrayList<>();
    private StickyGridHeadersSimpleArrayAdapter<AppInfo> adapter;
    private AppDrawer appDrawer;
    private AppDrawerMenuBar menuBar;
    private float iconScale;
    private boolean grayscaleIcon;
    private Runnable onAppChanged, onRunChanged;
    /**
     * Static so the static updateAppItem, which ApplicationSelectionActivity also calls, can read
     * it.
     */
    private static boolean hideMode;
    /**
     * Holds P.BY_NAME, P.BY_RUN or P.BY_INSTALL; only BY_NAME produces per-letter headers.
     */
    private int sortBy;
    private PackageManager pm;
    private int style;
    /**
     * Index into list saved on long click, used later by the quick-action bar and the drag.
     */
    private int longClickedPos;
    private View longClickedView;
    private Application application;

    public AppListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(final AppDrawer appDrawer) {
        Context context = getContext();
        // The saved sort order is read once here and updated by onContextItemSelected.
        sortBy = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(P.KEY_SORT_APPS, P.BY_NAME);

        iconScale = P.getAppDrawerIconScale(context);
        grayscaleIcon = P.grayscaleIcon(context);
        hideMode = false;

        Resources res = context.getResources();
        style = P.getAppDrawerStyle(getContext());
        int colWidth = (int) res.getDimension(2131165200 + style);
        // The column count is a percentage of the screen width divided by the style's column
        // width, with integer truncation: for example, 1080 px at 80 percent is 864, and a 216 px
        // column gives 4 columns.
        int n = res.getDisplayMetrics().widthPixels * C.APP_DRAWER_WIDTH_SCALE / 100 / colWidth;
        setNumColumns(n);

        setVerticalFadingEdgeEnabled(true);

        application = (Application) context.getApplicationContext();
        pm = context.getPackageManager();
        this.appDrawer = appDrawer;

        // The list must be filled before the adapter is created, because the adapter wraps this
        // list.
        loadList();
        adapter = createAdapter();
        setAdapter(adapter);

        // Rebuilds the grid whenever the set of installed apps changes.
        onAppChanged = new Runnable() {
            @Override
            public void run() {
                loadList();
                adapter.notifyDataSetChanged();
            }
        };
        application.registerCallbackOnAppChanged(onAppChanged);

        // Run counts drive the by-run order; this callback does nothing until the adapter exists.
        onRunChanged = new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    loadList();
                    adapter.notifyDataSetChanged();
                }
            }
        };
        application.registerOnRunChanged(onRunChanged);

        setOnItemClickListener(AppListView.this);
        setOnItemLongClickListener(this);
    }

    @Override
    public void destroy() {
        // Removes the icon drawables from the item views still on screen before teardown.
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup icon = (ViewGroup) getChildAt(i).findViewById(R.id.icon);
            if (icon == null) continue;

            View bg = icon.getChildAt(0);
            U.setBackground(bg, null);
        }
        // Changes from an unfinished hide session are discarded, not saved.
        if (hideMode) application.rollbackHiddens();
        list.clear();
        adapter.notifyDataSetChanged();

        application.unregisterCallbackOnAppChanged(onAppChanged);
        application.unregisterOnRunChanged(onRunChanged);
        if (menuBar != null) menuBar.destroy();
    }

    private void loadList() {
        // Search text is ignored in hide mode and before a menu bar exists, so every app is listed
        // then.
        String keyword = menuBar == null || hideMode ? null : menuBar.getSearchString();

        list.clear();

        list.addAll(application.getNotHiddens());

        // Runs before hidden apps are appended, so in hide mode only visible new apps move to the
        // top.
        pullUpTheNew();

        if (hideMode) {
            List<AppInfo> hiddens = application.getHiddens();
            // Hidden apps are sorted and appended after the visible ones, so they form one block
            // at the end.
            application.sortAppInfoList(hiddens);
            list.addAll(hiddens);
        }
        if (keyword != null && keyword.length() > 0) {
            // Walks backwards so that removing an entry does not shift entries not yet checked.
            for (int i = list.size() - 1; i >= 0; i--) {
                AppInfo app = list.get(i);
                String label = app.getLabel(getContext()).toString();
                if (!U.isMatched(label, keyword)) list.remove(i);
            }
        }
    }

    /**
     * Moves every new app to the front and keeps the relative order within both groups. With [A,
     * B*, C, D*], where starred apps are new: at i=1, B moves to 0, giving [B, A, C, D]; at i=3, D
     * moves to 1, giving [B, D, A, C]. The removed item always lands at an index no greater than
     * i, so the item that shifts into i was already checked and none is skipped.
     */
    private void pullUpTheNew() {
        int np = 0;
        for (int i = 0; i < list.size(); i++) {
            AppInfo app = list.get(i);
            if (app.isNew(application)) {
                list.remove(i);
                list.add(np++, app);
            }
        }
    }

    private StickyGridHeadersSimpleArrayAdapter<AppInfo> createAdapter() {
        return new StickyGridHeadersSimpleArrayAdapter<AppInfo>(getContext(), list, 0, 0) {
            @Override
            public long getHeaderId(int position) {
                if (!P.isAppDrawerCategorized(getContext())) return 0;

                switch (sortBy) {
                    case P.BY_NAME:
                        AppInfo app = list.get(position);
                        if (app.isNew(application)) {
                            return Long.MAX_VALUE;
                        } else {
                            String label = list.get(position).getLabel(getContext());

                            if (!TextUtils.isEmpty(label)) {
                                if (Locale.getDefault().getLanguage().equals("ko"))
                                    return Character.toUpperCase(HangulMatcher.getStartCodeChar(label.charAt(0)));
                                else if (Character.isDigit(label.charAt(0)))
                                    return '1';
                                else
                                    return Character.toUpperCase(label.charAt(0));
                            } else {
                                return 0;
                            }
                        }
                }
                return 0;
            }

            @Override
            public View getHeaderView(int position, View convertView, ViewGroup parent) {
                // Child visibility and text color are set only when the header is inflated;
                // recycled header views keep them.
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.item_header, null);

                    if (!P.isAppDrawerCategorized(getContext())) {
                        ViewGroup vg = (ViewGroup) convertView;
                        for (int i = 0; i < vg.getChildCount(); i++)
                            vg.getChildAt(i).setVisibility(View.GONE);
                    } else {
                        TextView header = (TextView) convertView.findViewById(R.id.textHeader);

                        ColorStateList csl = com.ss.squarehome.T.getColorStateList(getContext(), com.ss.squarehome.T.CS_APP_LIST_TEXT, true);
                        if (csl != null) header.setTextColor(csl);
                    }
                }

                TextView header = (TextView) convertView.findViewById(R.id.textHeader);

                switch (sortBy) {
                    case P.BY_NAME:
                        long head = getHeaderId(position);
                        // Turns the id back into text: 0 becomes blank, Long.MAX_VALUE becomes the
                        // "new" category label, and any other id becomes the character it was
                        // built from.
                        header.setText(head == 0 ? "" : head == Long.MAX_VALUE ? getContext().getString(R.string.category_new) : Character.toString((char) head));
                        break;
                    case P.BY_RUN:
                        header.setText(getContext().getString(R.string.menu_sort_by_run));
                        break;
                    case P.BY_INSTALL:
                        header.setText(getContext().getString(R.string.menu_sort_by_recent_install));
                        break;
                }
                return convertView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Check if an existing view is being reused, otherwise inflate the
                // view
                if (convertView == null) {
                    convertView = View.inflate(getContext(), C.APP_DRAWER_ITEM_LAYOUTS[style], null);

                    ViewGroup icon = (ViewGroup) convertView.findViewById(R.id.icon);

                    // icon size
                    ViewGroup.LayoutParams lp = icon.getLayoutParams();
                    // Scaling is done only on inflation, so a recycled view is never scaled twice;
                    // for example, a 100 px icon with iconScale 1.2 becomes a 120 px square.
                    lp.width = lp.height = (int) (lp.width * iconScale);

                    Drawable bg = com.ss.squarehome.T.getDrawable(getContext(), com.ss.squarehome.T.D_SQUARE_BG1, true);
                    U.setBackgroundKeepingPaddings(icon, bg);

                    TextView text = (TextView) icon.getChildAt(0);
                    text.setTextColor(com.ss.squarehome.T.getColor(getContext(), com.ss.squarehome.T.C_SQUARE_P1, true));
                    text.setTypeface(com.ss.squarehome.T.getTypeface(getContext(), true), Typeface.BOLD);

                    TextView label = (TextView) convertView.findViewById(R.id.text);
                    label.setTypeface(com.ss.squarehome.T.getTypeface(getContext(), true), com.ss.squarehome.T.getTypefaceStyle(getContext(), true));

                    ColorStateList csl = com.ss.squarehome.T.getColorStateList(getContext(), com.ss.squarehome.T.CS_APP_LIST_TEXT, true);
                    if (csl != null) label.setTextColor(csl);
                }

                AppInfo app = list.get(position);
                updateAppItem(application, pm, convertView, app, grayscaleIcon);
                // An item hidden by readyToDrag becomes visible again when its view is recycled.
                convertView.setVisibility(View.VISIBLE);
                return convertView;
            }
        };
    }

    /**
     * Fills an item view by child order: child 0 is the icon group, whose first child holds either
     * the initial letter or the icon drawable; child 1 is the name; child 2 is the new-app
     * indicator. When iconInitial is on, the upper-cased first letter of the label replaces the
     * icon. Otherwise the drawable gets either a grayscale or the theme color filter.
     */
    public static void updateAppItem(Application application, PackageManager pm, View convertView, AppInfo app, boolean grayscaleIcon) {
        ViewGroup vg = (ViewGroup) convertView;

        ViewGroup icon = (ViewGroup) vg.getChildAt(0);
        String label = app.getLabel(application);
        if (com.ss.squarehome.T.iconInitial(true)) {
            TextView initial = (TextView) icon.getChildAt(0);
            initial.setText(U.getInitialLetter(label).toUpperCase(Locale.getDefault()));
        } else {
            Drawable drawable = app.getIcon(application);
            if (drawable != null) {
                if (grayscaleIcon) drawable.setColorFilter(C.CF_GRAYSCALE);
                else drawable.setColorFilter(com.ss.squarehome.T.getColorFilter());
            }
            View bg = icon.getChildAt(0);
            U.setBackground(bg, drawable);
        }


        TextView appName = (TextView) vg.getChildAt(1);
        appName.setText(label);

        View indicatorNew = vg.getChildAt(2);
        indicatorNew.setVisibility(app.isNew(application) ? View.VISIBLE : View.INVISIBLE);

        // In hide mode, hidden apps are drawn at alpha 50 of 255. The else branch restores full
        // alpha, because a recycled view may still carry an earlier fade.
        if (hideMode && application.isHidden(app)) {
            View bg = icon.getChildAt(0);
            if (bg.getBackground() != null) icon.getChildAt(0).getBackground().setAlpha(50);
            icon.getBackground().setAlpha(50);
        } else {
            View bg = icon.getChildAt(0);
            if (bg.getBackground() != null) icon.getChildAt(0).getBackground().setAlpha(255);
            icon.getBackground().setAlpha(255);
        }
    }

    /**
     * Inflates a new menu bar on each call, choosing the layout from hideMode, and keeps it so
     * loadList can read its search text.
     */
    @Override
    public AppDrawerMenuBar getMenuBar() {
        if (hideMode) {
            menuBar = (AppDrawerMenuBar) View.inflate(getContext(), R.layout.menu_app_list_hide, null);
            menuBar.initialize(this, this);
        } else {
            menuBar = (AppDrawerMenuBar) View.inflate(getContext(), R.layout.menu_app_list, null);
            menuBar.initialize(this, this);
        }

        return menuBar;
    }

    @Override
    public void onSearch(String text) {
        loadList();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMenuClicked(int id) {
        switch (id) {
            case R.id.menuSearch:
                menuBar.startSearch();
                break;
            case R.id.menuSort:
                MainActivity mActivity = (MainActivity) getContext();
                // This view is registered for a context menu only for the moment the sort menu
                // opens.
                mActivity.registerForContextMenu(this);
                mActivity.openContextMenu(this);
                mActivity.unregisterForContextMenu(this);
                break;
            case R.id.menuHide:
                // Tabs stay locked while hiding. hideMode is set before updateMenuBar so that a
                // rebuilt menu bar gets the hide layout from getMenuBar.
                appDrawer.setTabLocked(true);
                hideMode = true;
                appDrawer.updateMenuBar(true);
                loadList();
                adapter.notifyDataSetChanged();
                break;
            case R.id.menuClear:
                // This only redraws and does not reload, so the cleared apps stay in the list and
                // show as unhidden.
                application.clearHiddens();
                adapter.notifyDataSetChanged();
                break;
            case R.id.menuHideDone:
                // hideMode is cleared before the reload, so apps just marked hidden drop out of
                // the list.
                quitHideMode();
                application.commitHiddens();
                loadList();
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Restores full alpha on each installed app's icon drawable, undoing any fade left from
     * hiding. It then unlocks the tabs and rebuilds the menu bar in normal mode.
     */
    private void quitHideMode() {
        ArrayList<AppInfo> list = application.getInstalledActivities();
        for (int i = 0; i < list.size(); i++) {
            AppInfo app = list.get(i);
            Drawable icon = app.getIcon(getContext());
            if (icon != null) icon.setAlpha(255);
        }
        appDrawer.setTabLocked(false);
        hideMode = false;
        appDrawer.updateMenuBar(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item id, not the grid position, is used as the index into list.
        AppInfo app = list.get((int) id);
        if (hideMode) {
            // In hide mode a tap flips the hidden state instead of launching; the change is saved
            // only when done is chosen.
            application.setHidden(app, !application.isHidden(app));
            adapter.notifyDataSetChanged();
        } else {
            launchApp(app, view);
        }
    }

    /**
     * The drawer is marked to close on stop before the launch. If the launch fails, that mark is
     * undone. Only a successful launch adds to the run count used by the by-run sort.
     */
    private void launchApp(AppInfo app, View clickedView) {
        Intent intent = U.getActionMainIntentOf(U.getPackageName(app.activityInfo), U.getClassName(app.activityInfo));
        MainActivity.setCloseAppDrawerOnStop(true);
        if (U.startActivitySafely(getContext(), clickedView, intent))
            application.increaseRun(U.getPackageName(app.activityInfo), U.getClassName(app.activityInfo));
        else
            MainActivity.setCloseAppDrawerOnStop(false);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        longClickedPos = (int) id;
        longClickedView = view;
        showQuickActionBar(view);
        if (!P.isLocked(getContext())) readyToDrag(view);
        // Returning true consumes the long click, so the item click is not also fired.
        return true;
    }

    /**
     * If no snapshot can be made, a toast is shown and no drag starts. Otherwise the item is
     * hidden while its image is dragged, and onStartDrag or onDrop shows it again.
     */
    private void readyToDrag(View view) {
        view.setPressed(false);

        // create the Bitmap from View
        Bitmap bitmap = U.getSnapshot(view);
        if (bitmap == null) {
            ((Application) getContext().getApplicationContext()).showToast("OutOfMemoryError: Try it again...", Toast.LENGTH_LONG);
            System.gc();
        } else {
            view.setVisibility(View.INVISIBLE);

            Rect src = new Rect();
            U.getScreenRectOf(view, src);

            AppInfo dragObj = list.get(longClickedPos);
            dragObj.setInitialDragImage(getContext(), bitmap);

            MainActivity.dnd.readyToDrag(this, dragObj, src, false, false);
        }
    }

    private void showQuickActionBar(View view) {
        // Each row pairs a label string with an icon, and the label id also serves as the action
        // id in the listener below. Run is nulled out except in hide mode, where a tap no longer
        // launches. Change icon and rename are nulled out when the layout is locked.
        int[][] actions = {
                {R.string.menu_run, R.drawable.ic_play},
                {R.string.menu_change_icon, R.drawable.ic_icon},
                {R.string.menu_rename, R.drawable.ic_rename},
                {R.string.menu_app_info, R.drawable.ic_info},
                {R.string.menu_uninstall, R.drawable.ic_uninstall}
        };
        if (!hideMode) actions[0] = null;
        if (P.isLocked(getContext())) {
            actions[1] = null;
            actions[2] = null;
        }
        final AppInfo clicked = list.get(longClickedPos);
        U.showQuickAction(getContext(), view.findViewById(R.id.icon), actions, new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                try {
                    // Uses the item taken at long click, since the list may be reloaded before a
                    // choice. Any exception from an action is printed and swallowed, so the bar is
                    // still dismissed.
                    AppInfo app = clicked;
                    switch (actionId) {
                        case R.string.menu_run:
                            launchApp(app, longClickedView);
                            break;
                        case R.string.menu_app_info:
                            U.showAppInfo(getContext(), U.getPackageName(app.activityInfo));
                            break;
                        case R.string.menu_uninstall:
                            U.uninstall(getContext(), U.getPackageName(app.activityInfo));
                            break;
                        case R.string.menu_change_icon:
                            appDrawer.onChangeIcon(app);
                            break;
                        case R.string.menu_rename:
                            appDrawer.onRenameApp(app);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Dismissal is posted so it runs after this click handler has returned.
                post(new Runnable() {
                    @Override
                    public void run() {
                        U.dismissQuickAction();
                    }
                });
            }
        });
    }

    public void onCreateContextMenu(MainActivity activity, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
        // Fills the sort menu that the sort menu item opens.
        activity.getMenuInflater().inflate(R.menu.context_sort_apps, menu);
        menu.setHeaderTitle(R.string.menu_sort);
    }

    public boolean onContextItemSelected(MenuItem item) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        // Any id other than by-run or by-install, including by-name, falls to the default and
        // sorts by name.
        switch (item.getItemId()) {
            default:
                sortBy = P.BY_NAME;
                editor.putInt(P.KEY_SORT_APPS, P.BY_NAME);
                break;
            case R.id.menuSortByRun:
                sortBy = P.BY_RUN;
                editor.putInt(P.KEY_SORT_APPS, P.BY_RUN);
                break;
            case R.id.menuSortByInstall:
                sortBy = P.BY_INSTALL;
                editor.putInt(P.KEY_SORT_APPS, P.BY_INSTALL);
                break;
        }
        // commit writes synchronously, so the next initialize reads the new order.
        editor.commit();
        loadList();
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only in hide mode, where it leaves the mode and discards the unsaved
        // hidden changes.
        boolean consumed = false;

        if (hideMode) {
            quitHideMode();
            rollbackHiddens();
            consumed = true;
        }
        return consumed;
    }

    private void rollbackHiddens() {
        application.rollbackHiddens();
        loadList();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean isAcceptable(Draggable dragObj, int x, int y) {
        return (dragObj instanceof AppInfo);
    }

    @Override
    public void onCancelDrag(Draggable dragObj) {
    }

    @Override
    public void onStartDrag(Draggable dragObj) {
        // Any exception while restoring the view is ignored, so the drag still goes ahead.
        try {
            longClickedView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }

        U.dismissQuickAction();

        ((AppInfo) dragObj).prepareSquare(getContext());

        // The dragged app is prepared before the drawer closes.
        appDrawer.close(true);
    }

    @Override
    public boolean onDrop(Draggable dragObj, DnDClient dragFrom, int x, int y, boolean notMoved, Rect[] out) {
        try {
            longClickedView.setVisibility(VISIBLE);
        } catch (Exception e) {
        }

        // Only AppInfo objects are accepted as drops.
        return (dragObj instanceof AppInfo);
    }

    @Override
    public void afterDrop(DnDClient dropTo, Draggable dragObj) {
    }

    @Override
    public void onDragging(Draggable dragObj, int x, int y, boolean acceptable) {
    }

    @Override
    public void onDragIn(Draggable dragObj, boolean acceptable) {
    }

    @Override
    public void onDragOut(Draggable dragObj) {
    }

    @Override
    public boolean maskBehind() {
        return false;
    }

    @Override
    public void onFront() {
    }

    @Override
    public void onClose() {
        // Closing also ends hide mode without saving and scrolls back to the first item.
        if (hideMode) {
            quitHideMode();
            rollbackHiddens();
        }
        setSelection(0);
    }

    @Override
    public void onAppInfosChanged() {
        // Redraws the current items without rebuilding list, so the set of shown apps stays the
        // same.
        adapter.notifyDataSetChanged();
    }
}
