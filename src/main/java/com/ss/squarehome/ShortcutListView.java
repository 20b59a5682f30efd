/*
 * Shows the installed shortcut providers as a grid in the app drawer, with a popup-widget entry
 * put first and the menu bar's search text filtering the list. initialize fills `list`, binds an
 * adapter over that same list object, and registers an app-change callback that reloads it;
 * destroy clears the list and removes the callback. A long press either handles the popup-widget
 * entry with a dialog, or shows an info/uninstall quick action and, unless the home screen is
 * locked, starts a drag. The drag callbacks then find the pressed row again through
 * longClickedPos.
 */
package com.ss.squarehome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;
import com.ss.popupWidget.Utils;
import com.ss.quickaction.QuickAction;
import com.ss.squarehome.phone.R;
import com.ss.utils.MenuBar;

import java.util.ArrayList;
import java.util.Locale;

public class ShortcutListView extends StdAppDrawerListView implements AdapterView.OnItemLongClickListener, DnDClient, MenuBar.OnMenuClickedListener {

	/**
	 * Wraps `list` itself, so refreshing means changing `list` in place and then calling
	 * notifyDataSetChanged.
	 */
	private ArrayAdapter<ShortcutInfo> adapter;
	
	private ArrayList<ShortcutInfo> list = new ArrayList<ShortcutInfo>();
	
	/**
	 * Index into `list` of the last long-pressed item; readyToDrag, onStartDrag and onDrop all
	 * read it.
	 */
	private int longClickedPos;
	
	/**
	 * Read once in initialize, so later preference changes take effect only after a new
	 * initialize.
	 */
	private float iconScale;
	private boolean grayscaleIcon;

	private Application app;
	private Runnable onAppChanged;
	private AppDrawer appDrawer;
	/**
	 * Null until getMenuBar runs; loadList treats null as having no search text.
	 */
	private AppDrawerMenuBar menuBar;
	
	public ShortcutListView(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	
	@Override
	public void initialize(AppDrawer appDrawer) {
		Context context = getContext();
		iconScale = P.getAppDrawerIconScale(context);
		grayscaleIcon = P.grayscaleIcon(context);
		
		Resources res = context.getResources();
		int colWidth = (int)res.getDimension(R.dimen.item_apps_width);
		// Integer division sets the column count, e.g. a 1080-pixel-wide screen with 250-pixel
		// items gives 4 columns.
		setNumColumns(res.getDisplayMetrics().widthPixels / colWidth);
		setVerticalFadingEdgeEnabled(true);
		app = (Application)context.getApplicationContext();		
		this.appDrawer = appDrawer;
		
		loadList();
		adapter = createAdapter();
		setAdapter(adapter);
		// Reloads into the same list object, so the adapter set above stays valid.
		onAppChanged = new Runnable() {			
			@Override
			public void run() {
				loadList();
				adapter.notifyDataSetChanged();						
			}
		};
		app.registerCallbackOnAppChanged(onAppChanged);		
		
		setOnItemLongClickListener(this);
	}
	
	@Override
	public void destroy() {
		for(int i = 0; i < getChildCount(); i++) //release the icon drawables
			U.setBackground(((ViewGroup)getChildAt(i).findViewById(R.id.icon)).getChildAt(0), null);
		
		// Emptying the list and notifying leaves the grid empty after destroy, with no stale rows.
		list.clear();
		adapter.notifyDataSetChanged();
		app.unregisterCallbackOnAppChanged(onAppChanged);
		
		if(menuBar != null) menuBar.destroy();
	}
	
	/**
	 * Rebuilds `list` in place from app.getShortcuts(). The first entry from the popup-widget
	 * package is moved to index 0; if there is none, a label-and-icon entry is created there
	 * instead. Entries whose label does not match the search text are then dropped, and the popup
	 * entry can be dropped too.
	 */
	private void loadList() {
		String search = null;
		if(menuBar != null) 
			search = menuBar.getSearchString();
		
		list.clear();
		list.addAll(app.getShortcuts());	
		ShortcutInfo popupWidget = null;
		
		for(int i = 0; i < list.size(); i++) {
			ShortcutInfo info = list.get(i);		
			String packageName = U.getPackageName(info.activityInfo);
			if(packageName.equals("com.ss.popupWidget")) {
				// The break means only the first matching entry is moved; any later duplicates
				// stay where they are.
				popupWidget = list.remove(i);
				break;
			}
		} 
		
		if(popupWidget == null) 
			popupWidget = new ShortcutInfo(getContext().getString(R.string.popup_widget), 
					getContext().getResources().getDrawable(R.drawable.ic_popup_widget));
		list.add(0, popupWidget);
		
		if(search != null && search.length() > 0) //search
			for(int i = list.size() - 1; i >= 0; i--) {
				ShortcutInfo info = list.get(i);
				if(!U.isMatched(info.getLabel(getContext()), search)) 
					list.remove(i);
			}
	}	
	
	private ArrayAdapter<ShortcutInfo> createAdapter() {
		return new ArrayAdapter<ShortcutInfo>(getContext(), 0, list) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {							
				// Setup runs only for freshly inflated views; recycled views already carry it, and
				// updateShortcutItem rebinds the item data.
				if(view == null) {
					view = View.inflate(getContext(), R.layout.item_apps, null);										
					ViewGroup icon = (ViewGroup)view.findViewById(R.id.icon);
					{
						ViewGroup.LayoutParams params = icon.getLayoutParams();
						// Scales the icon box, e.g. a 48-pixel box with iconScale 1.25 becomes 60
						// pixels. The result is truncated to an int.
						params.width = params.height = (int)(params.width * iconScale);
					}
					                    					
					U.setBackgroundKeepingPaddings(icon, T.getDrawable(getContext(), T.D_SQUARE_BG2, true));										
					TextView text = (TextView)icon.getChildAt(0);										
					text.setTextColor(T.getColor(getContext(), T.C_SQUARE_P2, true));
			        text.setTypeface(T.getTypeface(getContext(), true), Typeface.BOLD);					  

					TextView text2 = (TextView)view.findViewById(R.id.text);        
					text2.setTypeface(T.getTypeface(getContext(), true), T.getTypefaceStyle(getContext(), true));
					ColorStateList cs = T.getColorStateList(getContext(), T.CS_SHORTCUT_LIST_TEXT, true);
					// Keeps the layout's own text color when the theme gives no color state list.
					if(cs != null) text2.setTextColor(cs);
				}
				
				ShortcutInfo item = list.get(position);
				updateShortcutItem(getContext(), view, item, grayscaleIcon);	
				// readyToDrag hides the pressed row, so a recycled view could come back invisible
				// without this reset.
				view.setVisibility(View.VISIBLE);
				
				return view;
			}
		};
	}
	
	/**
	 * Binds an item into an item_apps view whose children are, in order: the icon container, the
	 * label TextView and a notification view. In initial-letter mode the upper-cased first letter
	 * goes into the icon's TextView; otherwise the icon drawable, filtered to grayscale or to the
	 * theme's filter, becomes that child's background. ShortcutSelectionActivity uses it too.
	 */
	public static void updateShortcutItem(Context context, View view, ShortcutInfo item, boolean grayscaleIcon) {
		ViewGroup v = (ViewGroup)view;
		String label = item.getLabel(context);
		ViewGroup iconView = (ViewGroup)v.getChildAt(0);		
        if(T.iconInitial(true)) 
        	((TextView)iconView.getChildAt(0)).setText(U.getInitialLetter(label).toUpperCase(Locale.getDefault()));
        else {
			Drawable d = item.getIcon(context);
			if(d != null) 
				if(grayscaleIcon) 
					d.setColorFilter(C.CF_GRAYSCALE); 
				else d.setColorFilter(T.getColorFilter());
			U.setBackground(iconView.getChildAt(0), d);
        }
        
   		TextView text = (TextView)v.getChildAt(1);	        
   		text.setText(label);
   		View notiText = v.getChildAt(2);
   		// Shortcuts never show a notification count.
   		notiText.setVisibility(View.INVISIBLE);	            			
	}
	
	@Override
	public AppDrawerMenuBar getMenuBar() {
		// Inflates a new bar on every call and replaces the reference that loadList reads its
		// search text from.
		menuBar = (AppDrawerMenuBar)View.inflate(getContext(), R.layout.menu_shortcut_list, null);
		menuBar.initialize(this, this);
		return menuBar;
	}
	
	@Override
	public void onSearch(String text) {
		// The text argument is ignored; loadList reads the search string from the menu bar itself.
		loadList();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onMenuClicked(int id) {
		switch(id) {
		case R.id.menuSearch: menuBar.startSearch(); break;
		}
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	};

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Only the first position can hold the popup-widget entry, because loadList puts it there.
		if(position == 0 && list.size() > 0) {
			ShortcutInfo info = list.get(0);
			
			// A created entry has no activity info, and its label equals the popup_widget string;
			// that marks the widget as not installed.
			if(info.activityInfo == null && info.getLabel(getContext()).equals(getContext().getString(R.string.popup_widget))) {
				AlertDialog.Builder b = new AlertDialog.Builder(getContext());
				b.setTitle(R.string.dlg_title_not_installed);
				b.setMessage(R.string.ask_popup_widget);
				b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.openMarketToDownload(getContext());
					}
				});
				b.setNegativeButton(android.R.string.no, null);
				b.show();
				return true;
			}
	
			// For the installed popup widget this returns true in every case, so no quick action
			// or drag starts. A dialog appears only when checkInstallation returns -2.
			if(info.activityInfo != null && U.getPackageName(info.activityInfo).equals("com.ss.popupWidget")) {
				if(Utils.checkInstallation(getContext()) == -2)
					new AlertDialog.Builder(getContext()).setTitle(R.string.dlg_title_pirated)
						.setMessage(R.string.ask_popup_widget)	
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Utils.openMarketToDownload(getContext());
							}
						})
					.show();				
				return true;
			}
		}
		
		// Stored because the drag callbacks run later and look the item up by this index. The
		// quick action keeps the item itself, since the list may be reloaded before a choice.
		longClickedPos = position;
		final ShortcutInfo clicked = list.get(position);
		
		// Each row pairs a label string id with an icon; the listener below compares actionId
		// against those label ids.
		int[][] menu = new int[][] { 		
				{R.string.menu_app_info, R.drawable.ic_info}, 
				{R.string.menu_uninstall, R.drawable.ic_uninstall},				
				};
		
		U.showQuickAction(getContext(), view.findViewById(R.id.icon), menu, new QuickAction.OnActionItemClickListener() {						
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Any failure is only logged.
				try {
					ShortcutInfo info = clicked;
					
					switch(actionId) {
					case R.string.menu_app_info: U.showAppInfo(getContext(), U.getPackageName(info.activityInfo)); break;
					case R.string.menu_uninstall: U.uninstall(getContext(), U.getPackageName(info.activityInfo)); break;											
					default: break;
					}
				} catch(Exception e) {					
					e.printStackTrace();
				}				
				
				// Posting the dismissal lets it run after this click callback has returned.
				post(new Runnable() {
					@Override
					public void run() {
						U.dismissQuickAction();						
					}
				});
			}
		});
		
        // The quick action is shown even when locked; only dragging is blocked.
        if(!P.isLocked(getContext())) {
    		readyToDrag(view);
        }
		
		return true;
	}	
	
	/**
	 * Takes a snapshot of the pressed row, hides the row and hands the item to the shared drag
	 * controller together with the row's screen rectangle. If the snapshot fails (null), the user
	 * sees a toast, a garbage collection is requested and no drag starts.
	 */
	private void readyToDrag(View spot) {
		spot.setPressed(false);
		
		Bitmap image = U.getSnapshot(spot);
		if(image == null) {
			app.showToast("OutOfMemoryError: Try it again...", Toast.LENGTH_LONG);
			System.gc();
		} else {			
			spot.setVisibility(View.INVISIBLE);
			
			Rect frame = new Rect();
			U.getScreenRectOf(spot, frame);				
			
			ShortcutInfo item = list.get(longClickedPos);
			item.setInitialDragImage(getContext(), image);					    
		    MainActivity.dnd.readyToDrag(this, item, frame, false, false);
		}
	}

	@Override
	public boolean isAcceptable(Draggable dragObj, int x, int y) {
		// Any ShortcutInfo is accepted, wherever it comes from.
		return (dragObj instanceof ShortcutInfo);
	}

	@Override
	public void onStartDrag(Draggable dragObj) {		
		U.dismissQuickAction();
		((ShortcutInfo)dragObj).prepareSquare(getContext());
		
		try {
			getChildAt(longClickedPos - getFirstVisiblePosition()).setVisibility(View.VISIBLE);
		} catch(Exception e) {}		
		
		appDrawer.close(true);
	}
	
	@Override
	public void onCancelDrag(Draggable dragObj) {}	

	@Override
	public boolean onDrop(Draggable dragObj, DnDClient dragFrom, int x, int y,
			boolean notMoved, Rect[] out) {
		boolean handled = false;		
		try {
			getChildAt(longClickedPos - getFirstVisiblePosition()).setVisibility(View.VISIBLE);		
		} catch(Exception e) {}

		if(dragObj instanceof ShortcutInfo) 
			handled = true;		
		
		return handled;
	}
	
	@Override
	public void afterDrop(DnDClient dropTo, Draggable dragObj) {}
	
	@Override
	public void onDragging(Draggable dragObj, int x, int y, boolean acceptable) {}

	@Override
	public void onDragIn(Draggable dragObj, boolean acceptable) {}	

	@Override
	public void onDragOut(Draggable dragObj) {}

	@Override
	public boolean maskBehind() {
		return false;
	}

	@Override
	public void onFront() {
	}

	@Override
	public void onClose() {
		// Closing the drawer scrolls back to the first item.
		setSelection(0);
	}

	@Override
	public void onAppInfosChanged() {
	}

}
