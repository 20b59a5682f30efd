/*
 * Shows the placeable widgets in the app drawer as a grid: three built-in items, then the app
 * widgets from Application, filtered by the menu bar's search text. list backs the adapter
 * directly, so every reload is followed by notifyDataSetChanged. Previews load lazily. getView
 * shows a cached image or a blank slot and schedules onUpdatePreviews, which loads one missing
 * image per pass into a soft-reference cache and reposts itself. A long click offers app info or
 * uninstall and, unless P.isLocked reports a lock, starts a drag, whose callbacks restore the
 * hidden cell and build the square.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;
import com.ss.quickaction.QuickAction;
import com.ss.squarehome.phone.R;
import com.ss.squarehome.widget.WidgetInfoBlank;
import com.ss.squarehome.widget.WidgetInfoDivider;
import com.ss.squarehome.widget.WidgetInfoPhotoShow;
import com.ss.utils.MenuBar;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class WidgetListView extends StdAppDrawerListView implements AdapterView.OnItemLongClickListener, DnDClient, MenuBar.OnMenuClickedListener {
	private ArrayList<WidgetInfo> list = new ArrayList<WidgetInfo>();
	private ArrayAdapter<WidgetInfo> adapter;
	private Application app;
	private Runnable onAppChanged;
	private AppDrawer appDrawer;
	private AppDrawerMenuBar menuBar;
	private int longClickedPos;
	/**
	 * Cell size in pixels; it sets the column count and bounds every preview.
	 */
	private float itemSize;
	/**
	 * Soft references let the collector drop cached bitmaps under memory pressure. Keys compare by
	 * pname and resId.
	 */
	private HashMap<WidgetInfo.PreviewInfo, SoftReference<Drawable>> previewImages = new HashMap<WidgetInfo.PreviewInfo, SoftReference<Drawable>>();
	
	public WidgetListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void initialize(AppDrawer appDrawer) {
		Context context = getContext();
		Resources res = context.getResources();
		itemSize = res.getDimension(R.dimen.item_widget_size);
    	// Integer division, e.g. a 1080 px wide screen with 300 px items gives 3 columns.
    	setNumColumns(res.getDisplayMetrics().widthPixels / (int)itemSize);
    	setVerticalFadingEdgeEnabled(true);
		
		app = (Application)context.getApplicationContext();
		this.appDrawer = appDrawer;
		
		// loadList must run before the adapter is created, since the adapter wraps list itself.
		loadList();
		adapter = createAdapter();
		setAdapter(adapter);
		
		onAppChanged = new Runnable() {
			@Override
			public void run() {
            	// A pending preview pass is cancelled before the list changes under the visible
            	// cells.
            	handler.removeCallbacks(onUpdatePreviews);
            	loadList();
				adapter.notifyDataSetChanged();
			}
		};
		
		app.registerCallbackOnAppChanged(onAppChanged);
        setOnItemLongClickListener(this);
	}
	
	@Override
	public void destroy() {
		list.clear();
		adapter.notifyDataSetChanged();
		app.unregisterCallbackOnAppChanged(onAppChanged);
		
		if (menuBar != null)
			menuBar.destroy();
	}
	
	private void loadList() {
		// The cache is emptied on every reload, including each change of search text.
		previewImages.clear();
		
		String search = null;
		
		// The search text is only available once getMenuBar has created the menu bar.
		if (menuBar != null)
			search = menuBar.getSearchString();
		
		list.clear();
		list.add(new WidgetInfoBlank());
		list.add(new WidgetInfoDivider());
		list.add(new WidgetInfoPhotoShow());
		list.addAll(app.getAppWidgets());

		// A null or empty search keeps every item. The built-in items are filtered by label like
		// the others. The loop runs backwards so that removing index i does not shift items still
		// to be checked.
		if (search != null) {
			if (search.length() > 0) {
				for (int i = list.size() - 1; i >= 0; i--) {
					WidgetInfo info = list.get(i);
					
					if (!U.isMatched(info.getLabel(getContext()), search))
						list.remove(i);
				}
			}
		}
	}
	
    private ArrayAdapter<WidgetInfo> createAdapter() {
    	return new ArrayAdapter<WidgetInfo>(getContext(), 0, list) {
    		@SuppressLint("NewApi") @Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
    			// Each bind restarts the 300 ms timer, so previews load only once scrolling
    			// pauses.
    			handler.removeCallbacks(onUpdatePreviews);
    			
    			View view;
    			ViewHolder h;
    			
    			if (convertView == null) {
    				view = View.inflate(getContext(), R.layout.item_widget_preview, null);
    				h = new ViewHolder();
    				h.preview = (ImageView)view.findViewById(R.id.imagePreview);
    				h.title = (TextView)view.findViewById(R.id.textTitle);
    				h.title.setTypeface(T.getTypeface(getContext(), true), T.getTypefaceStyle(getContext(), true));
    				h.w = (TextView)view.findViewById(R.id.textW);
    				h.x = (TextView)view.findViewById(R.id.textX);
    				h.h = (TextView)view.findViewById(R.id.textH);
    				
    				ColorStateList cs = T.getColorStateList(getContext(), T.CS_WIDGET_LIST_TEXT, true);
    				if (cs != null) {
    					h.title.setTextColor(cs);
        				h.w.setTextColor(cs);
        				h.x.setTextColor(cs);
        				h.h.setTextColor(cs);
    				}
    				
    	        	h.fadeIn = new AlphaAnimation(0, 1);
    	        	h.fadeIn.setDuration(300);
    	        	
    	        	view.setTag(h);
    			}
    			else {
    				view = convertView;
    				h = (ViewHolder)view.getTag();
    			}
    			
    			h.info = list.get(position);
    			WidgetInfo.PreviewInfo previewInfo = h.info.getPreviewInfo(getContext());
    			
    			// Only app widgets that declare a preview image count here. They get a transparent
    			// background and a full-height slot.
    			boolean hasPreview = h.info instanceof WidgetInfoAppWidget && ((WidgetInfoAppWidget)h.info).providerInfo.previewImage != 0;
    			Drawable d = getPreviewImage(previewInfo);
    			
    			if (d != null) {
    				updatePreview(h.preview, previewInfo, d);
    			}
    			else {
					// A null drawable marks the cell as still needing an image; onUpdatePreviews
					// looks for exactly that.
					h.preview.setImageDrawable(null);
					
					if (hasPreview)
						h.preview.setBackgroundColor(Color.TRANSPARENT);
					else
						h.preview.setBackgroundResource(R.drawable.bg_widget_preview);
    			}
    			
    			handler.postDelayed(onUpdatePreviews, 300);
    			
		        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)h.preview.getLayoutParams();
		        
		        // Otherwise the slot keeps the widget's proportions. For example, a 400x200 widget
		        // with itemSize 300 scales by 0.75 to 300x150.
		        if (hasPreview) {
		        	params.width = Math.min((int)itemSize, h.info.getWidth(getContext()));
			        params.height = (int)itemSize;
		        }
		        else {
		        	float scale = getScale(h.info);
			        params.width = (int)((float)h.info.getWidth(getContext()) * scale);
			        params.height = (int)((float)h.info.getHeight(getContext()) * scale);
		        }
		        
		        ((RelativeLayout)view).updateViewLayout(h.preview, params);
				h.title.setText(h.info.getLabel(getContext()));
				h.w.setText(Integer.toString(h.info.widthNum(getContext())));
				h.h.setText(Integer.toString(h.info.heightNum(getContext())));
				// A recycled cell may still be hidden from an earlier drag, so it is always shown
				// again.
				view.setVisibility(View.VISIBLE);
				
				return view;
	    	}
    	};
    }
    
    private Drawable getPreviewImage(WidgetInfo.PreviewInfo info) {
    	Drawable d;
    	
		// Names starting with "[" are loaded directly on every call and never read from the cache.
		if (info.pname.startsWith("[")) {
			d = info.getPreviewImage(getContext());
		}
		else {
			SoftReference<Drawable> sr = previewImages.get(info);
			d = sr == null ? null : sr.get();
		}
		
		return d;
    }
    
    private float getScale(WidgetInfo info) {
		float w = info.getWidth(getContext());
		float h = info.getHeight(getContext());
		
		// Small widgets stay at full size. Otherwise the longer side is fitted to itemSize, e.g.
		// 200x600 with itemSize 300 gives 0.5.
		if (w < itemSize && h < itemSize)
			return 1;
		else
			return (w > h) ? itemSize / w : itemSize / h;
    }
    
    @Override
    public AppDrawerMenuBar getMenuBar() {
    	menuBar = (AppDrawerMenuBar)View.inflate(getContext(), R.layout.menu_widget_list, null);
    	menuBar.initialize(this, this);
    	
    	if (U.getAPILevel() < 16)
			menuBar.setVisibility(View.GONE);
    	
    	return menuBar;
    }
    
    @Override
    public void onSearch(String search) {
		loadList();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onMenuClicked(int id) {
		switch (id) {
		case R.id.menuSearch:
			menuBar.startSearch();
			break;
		}
	}
	
    @Override
    public boolean onBackPressed() {
    	return false;
    }
    
    @Override
	public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id) {
    	// The drag callbacks fetch the item later through this position. The quick action keeps
    	// the item itself, since the list may be reloaded before a choice.
    	longClickedPos = position;
    	
    	final WidgetInfo info = list.get(position);
    	
    	if (info.hasQuickAction()) {
    		int[][] items = { { R.string.menu_app_info, R.drawable.ic_info }, { R.string.menu_uninstall, R.drawable.ic_uninstall } };
        	// The menu is anchored to the cell's preview image. After a choice it is dismissed in
        	// a posted runnable rather than inside the click callback.
        	U.showQuickAction(getContext(), v.findViewById(R.id.imagePreview), items, new QuickAction.OnActionItemClickListener() {
    			@Override
    			public void onItemClick(QuickAction source, int pos, int actionId) {
    				try {
    					switch(actionId) {
    					case R.string.menu_app_info:
    						U.showAppInfo(getContext(), info.getPackageName());
    						break;
    					case R.string.menu_uninstall:
    						U.uninstall(getContext(), info.getPackageName());
    						break;
    					}
    				} catch (Exception e) { e.printStackTrace(); }
    				
    		    	post(new Runnable() {
    					@Override
    					public void run() {
    						U.dismissQuickAction();
    					}
    				});
    			}
    		});
    	}
    	
    	// The quick action appears even when locked; only the drag is blocked.
    	if (P.isLocked(getContext()) == false)
            readyToDrag(v);
    	
		return true;
	}
    
    private void readyToDrag(View v) {
        v.setPressed(false);
        // A null snapshot is treated as out of memory: the user is told and no drag starts.
        Bitmap bm = U.getSnapshot(v);
        
        if (bm == null) {
			app.showToast("OutOfMemoryError: Try it again...", Toast.LENGTH_LONG);
			System.gc();
        }
        else {
        	// The source cell stays hidden while dragging; onStartDrag and onDrop show it again.
        	v.setVisibility(View.INVISIBLE);
			
	        Rect from = new Rect();
	        U.getScreenRectOf(v, from);
	        // The item is read again by longClickedPos, which onItemLongClick set just before.
	        WidgetInfo dragObj = list.get(longClickedPos);
	        dragObj.setInitialDragImage(getContext(), bm);
		    MainActivity.dnd.readyToDrag(this, dragObj, from, false, false);
        }
    }
    
    private void updatePreview(ImageView ivPreview, WidgetInfo.PreviewInfo preview, Drawable d) {
    	if (preview.isIcon) {
    		ivPreview.setBackgroundResource(R.drawable.bg_widget_preview);
    		ivPreview.setImageDrawable(d);
			ivPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	}
    	else {
    		ivPreview.setBackgroundColor(Color.TRANSPARENT);
			ivPreview.setImageDrawable(d);
			ivPreview.setScaleType(preview.scaleType);
    	}
    }
    
	@Override
	public boolean isAcceptable(Draggable dragObj, int x, int y) {
		return dragObj instanceof WidgetInfo;
	}
	
	@Override
	public void onCancelDrag(Draggable dragObj) {
		// Do nothing
	}

	@Override
	public void onStartDrag(Draggable dragObj) {
		U.dismissQuickAction();
		
		try {
			// Converts the list position to a child index. If the cell has scrolled out of view
			// there is no child, and the exception is ignored.
			View v = getChildAt(longClickedPos - getFirstVisiblePosition());
			v.setVisibility(View.VISIBLE);
		} catch (Exception e) { }
		
		// The drawer closes only when the square was built, leaving the board visible for the
		// drop.
		if (((WidgetInfo)dragObj).prepareSquare(getContext()) == false) {
			app.showToast("OutOfMemoryError: Try it again...", Toast.LENGTH_LONG);
			System.gc();
		}
		else {
			appDrawer.close(true);
		}
	}

	@Override
	public boolean onDrop(Draggable dragObj, DnDClient dragFrom, int x, int y, boolean notMoved, Rect[] out) {
		boolean finished = false;
		
		try {
			View v = getChildAt(longClickedPos - getFirstVisiblePosition());
			v.setVisibility(View.VISIBLE);
		} catch (Exception e) { }
		
		// Reports any WidgetInfo dropped back here as finished.
		if (dragObj instanceof WidgetInfo)
			finished = true;
		
		return finished;
	}
	
	@Override
	public void onDragIn(Draggable dragObj, boolean acceptable) {
		// Do nothing
	}
	
	@Override
	public void onDragging(Draggable dragObj, int x, int y, boolean acceptable) {
		// Do nothing
	}
	
	@Override
	public void onDragOut(Draggable dragObj) {
		// Do nothing
	}

	@Override
	public void afterDrop(DnDClient dropTo, Draggable dragObj) {
		// Do nothing
	}
	
	@Override
	public boolean maskBehind() {
		return false;
	}
	
	private Handler handler = new Handler();
	
	private Runnable onUpdatePreviews = new Runnable() {
		@Override
		public void run() {
			// Loads at most one preview per run and then reposts itself, so each decode is a
			// separate message on the UI thread. It stops when no visible cell is missing an
			// image.
			handler.removeCallbacks(onUpdatePreviews);
			
			// Does nothing while another list is showing in the drawer; onFront restarts it.
			if (appDrawer.getCurrentListView() != WidgetListView.this)
				return;
			
			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				ViewHolder h = (ViewHolder)v.getTag();
				
				if (h.preview.getDrawable() == null) {
					WidgetInfo.PreviewInfo previewInfo = h.info.getPreviewInfo(getContext());
					Drawable d = getPreviewImage(previewInfo);
					
					if (d == null) {
						try {
							d = previewInfo.getPreviewImage(getContext());
						}
						catch (OutOfMemoryError e) {
							d = null;
							System.gc();
						}
						
						if (d == null)
							continue;
						else {
							if (d instanceof BitmapDrawable) {
								// A bitmap preview is passed to U.unweight with the cell size. A
								// non-null result replaces the drawable, so the cached and shown
								// copy is that result.
								Bitmap bm = U.unweight(((BitmapDrawable)d).getBitmap(), (int)itemSize, (int)itemSize, true);
								
								if (bm != null)
									d = new BitmapDrawable(getContext().getResources(), bm);
							}
							
							// Cached under previewInfo, so other cells with the same package and
							// resource id reuse it.
							previewImages.put(previewInfo, new SoftReference<Drawable>(d));
						}
					}
					
					updatePreview(h.preview, previewInfo, d);
					h.preview.startAnimation(h.fadeIn);
					handler.post(onUpdatePreviews);
					break;
				}
			}
		}
	};
	
	@Override
	public void onFront() {
		handler.post(onUpdatePreviews);
	}
	
	@Override
	public void onClose() {
		// Closing the drawer scrolls the grid back to the first item.
		setSelection(0);
	}
	
	@Override
	public void onAppInfosChanged() {
		// Do nothing
	}
	
	/**
	 * Holds one cell's views and the item it shows. onUpdatePreviews reads that item, and the
	 * fade-in runs when a preview arrives.
	 */
	private static class ViewHolder {
		WidgetInfo info;
		ImageView preview;
		TextView title;
		TextView w;
		TextView x;
		TextView h;
		AlphaAnimation fadeIn;
	}
}
