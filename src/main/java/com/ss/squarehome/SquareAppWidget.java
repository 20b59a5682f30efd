/*
 * A board tile that hosts an Android app widget and persists its widget id, provider package and
 * class names, and an optional size in dp through onLoad and onSave. The constructor inflates a
 * layout whose root FrameLayout holds a placeholder foreground. inflate() either shows that
 * placeholder or puts an AppWidgetHostView at child index 0 of the root, and the helpers that
 * find, resize, remove or snapshot the widget all read that index. update(), configure() and
 * onLoad re-read provider info from MainActivity.widgetManager, while onDrop and onClicked ask the
 * activity to bind a widget when no usable id is held. Resizing runs through the Resize listener
 * callbacks, which write back the dp size and ask the board to save.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ss.iconpack.IconPack;
import com.ss.squarehome.phone.R;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SquareAppWidget extends Square implements Resize.OnResizeListener{
	
	private boolean loaded = false;
	private AppWidgetProviderInfo providerInfo;
	/**
	 * -1 means no bound widget; onClicked, onDrop and update rely on this sentinel.
	 */
	private int id = -1; 
	private String pname;
	private String cname;
	/**
	 * A negative width or height is passed straight into layout params, where -1 equals
	 * MATCH_PARENT and the widget fills the tile; zero or more is a stored size in dp.
	 */
	private int height = -1;
	private int width = -1;
	
	
	@SuppressLint("NewApi")
	public SquareAppWidget(Context context) {
		super(context);
		
		// The inflated layout must stay child 0, because getRoot reads getChildAt(0).
		View view = View.inflate(context, R.layout.square_widget, null);
		addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Runs before the second constructor assigns providerInfo, so at this point the
		// placeholder foreground is always shown.
		inflate();
		
		if(U.getAPILevel() >= 11){
			setLayerType(LAYER_TYPE_HARDWARE, null);
		}
	}
	
	public SquareAppWidget(Context context, AppWidgetProviderInfo info){
		this(context);
		// Only fields are set here; the host view is built later, when configure or update calls
		// inflate.
		providerInfo = info;
		pname = providerInfo.provider.getPackageName();
		cname = providerInfo.provider.getClassName();
	}

	@Override
	public void clearContent() {
		removeAppWidgetHostView();
	}	
	
	private FrameLayout getRoot(){
		return getChildCount() > 0 ? (FrameLayout)getChildAt(0) : null;
	}
	
	@Override
	public void onLoad(JSONObject jobj) throws Exception {
		id = jobj.getInt("id");
		providerInfo = MainActivity.widgetManager.getAppWidgetInfo(id);
		// If the saved id has no provider info, the saved package and class names are kept so a
		// later click can search for the provider again.
		if(providerInfo == null){
			id = -1;
			pname = jobj.getString("pname");
			cname = jobj.getString("cname");
		}else {
			pname = providerInfo.provider.getPackageName();
			cname = providerInfo.provider.getClassName();
		}
		width = jobj.getInt("width");
		height = jobj.getInt("height");
		
		// No view is built here; update or configure must follow to call inflate.
		loaded = true;
		
		
	}

	public boolean isLoaded(){
		return loaded;
	}

	@Override
	public void onSave(JSONObject jobj) throws Exception {
		
		jobj.put("pname", pname);
		jobj.put("cname", cname);
		jobj.put("id", id);
		jobj.put("width", width);
		jobj.put("height", height);
	}

	@Override
	public int getType() {
		return C.SQUARE_APP_WIDGET;
	}

	@Override
	public boolean isScrollable() {
		View appWidgetView = getAppWidgetHostView();
		if (appWidgetView != null && (appWidgetView instanceof ViewGroup)) {
			return U.hasScrollableChildView((ViewGroup) appWidgetView);
		} else {
			return false;
		}
	}
	
	private void removeAppWidgetHostView(){
		FrameLayout root = getRoot();
		// Index 0 is removed only when it is a host view and another child follows it, so the
		// layout's own content is never removed.
		if(root.getChildCount() > 1 && root.getChildAt(0) instanceof AppWidgetHostView){
			root.removeViewAt(0);
		}
	}
	
	@SuppressLint("NewApi")
	private void inflate(){
		
		// Clearing first keeps at most one host view at index 0 when inflate runs again from
		// update or configure.
		removeAppWidgetHostView();
		
		FrameLayout root = getRoot();
		View foreground = root.findViewById(R.id.foreground);
		
		if(providerInfo == null){ //no provider: show the placeholder foreground
			foreground.setVisibility(VISIBLE);
		}else{ //provider available: host the app widget view
			foreground.setVisibility(GONE);
			
			AppWidgetHostView appWidgetView=MainActivity.widgetHost.createView(getContext(), id, providerInfo);
			
			// A negative stored size stays -1, which FrameLayout treats as MATCH_PARENT; otherwise
			// the stored dp value goes through U.PixelFromDP.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					width < 0 ? width : U.PixelFromDP(getContext(), width),
					height < 0 ? height : U.PixelFromDP(getContext(), height));
			lp.gravity = Gravity.CENTER;
			// Index 0 puts the widget beneath the layout's other children and is where
			// getAppWidgetHostView and updateAppWidgetSize look for it.
			root.addView(appWidgetView, 0, lp);
			
			// On API 16 and up, the same w and h are reported as both minimum and maximum size;
			// with no stored size, the tile's measured size is used instead.
			if(U.getAPILevel() >= 16){
				appWidgetView.setAppWidget(id, providerInfo);
				int w = width < 0 ? (int)U.DPFromPixel(getContext(), measureWidth()) : width;
				int h = height < 0 ? (int)U.DPFromPixel(getContext(), measureHeight()) : height;
				appWidgetView.updateAppWidgetSize(null, w, h, w, h);
			}
			
		}
		
		applyStyle();
	}
	
	@Override
	public boolean setSize(int width, int height) {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int maxPixel = Math.max(dm.widthPixels, dm.heightPixels);
		// Each dimension is capped at the longer screen side divided by getSquareSize(). For
		// example, with a 1920-pixel side and a square size of 240, a requested width of 10
		// becomes 8.
		if(super.setSize(Math.min(width, maxPixel / getSquareSize()), Math.min(height, maxPixel / getSquareSize()))){
			// The host view is resized only when the base class accepted the change.
			updateAppWidgetSize();
			return true;
		}else return false;
		
	}
	
	@SuppressLint("NewApi")
	private void updateAppWidgetSize(){
		FrameLayout root = getRoot();
		if(root.getChildCount() > 0 && root.getChildAt(0) instanceof AppWidgetHostView){
			AppWidgetHostView appWidgetView = (AppWidgetHostView)root.getChildAt(0);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)appWidgetView.getLayoutParams();
			// This uses the same negative-means-fill rule as inflate, so the layout and the
			// reported widget size stay consistent.
			lp.width = width < 0 ? width : U.PixelFromDP(getContext(), width);
			lp.height = height < 0 ? height : U.PixelFromDP(getContext(), height);
			root.updateViewLayout(appWidgetView, lp);
			if(U.getAPILevel() >= 16){
				int w = width < 0 ? (int)U.DPFromPixel(getContext(), measureWidth()) : width;
				int h = height < 0 ? (int)U.DPFromPixel(getContext(), measureHeight()) : height;
				appWidgetView.updateAppWidgetSize(null, w, h, w, h);
			}
			
		}
	}
	
	private AppWidgetHostView getAppWidgetHostView(){
		FrameLayout root = getRoot();
		return root.getChildCount() > 1 && root.getChildAt(0) instanceof AppWidgetHostView ? 
				(AppWidgetHostView)root.getChildAt(0) : null;
	}

	/**
	 * Whatever sits at index 0 is captured, which is the layout's own first child when no widget
	 * is hosted.
	 */
	public Bitmap createAppWidgetImage(){
		FrameLayout root = getRoot();
		if(root.getChildCount() > 0){
			View view = root.getChildAt(0);
			return U.getSnapshot(view);
		}else return null;
	}

	@Override
	protected boolean usePressEffect() {
		// The press effect appears only on the placeholder, where a click starts binding.
		return providerInfo == null;
	}

	@Override
	public void update() {
		providerInfo = MainActivity.widgetManager.getAppWidgetInfo(id);
		AppWidgetHostView v = getAppWidgetHostView();
		// The view is rebuilt when it is missing, when the provider is gone, or when it holds a
		// different id.
		if(v == null || providerInfo == null || v.getAppWidgetId() != id){
			inflate();
		}
		// After the provider disappears, clearing id makes onClicked and onDrop treat the tile as
		// unbound.
		if(providerInfo == null) id = -1;
	}

	@Override
	public void onInstalledAppsChanged() {
		update();
	}

	@Override
	protected void onUpdateFolderThumbnail(View view) {
	
		TextView icon = (TextView)view.findViewById(R.id.icon);		
		
		if(icon != null){
			
			if(T.iconInitial(false)){
				U.setBackground(icon, null);
				if(providerInfo != null){
					String label = (String) providerInfo.label;
					icon.setText(U.getInitialLetter(label).toUpperCase(Locale.getDefault()));
				}else{
					icon.setText("?");
				}
			}else{
				Drawable drawable = null;
				if(providerInfo != null){
					Drawable d = null;
					PackageManager manager = getContext().getPackageManager();
		            
					try {
		                // NameNotFoundException is caught and logged, leaving d null, so the
		                // question icon below is used.
		                Resources resources = manager.getResourcesForApplication(providerInfo.provider.getPackageName());
		                d = resources.getDrawable(providerInfo.icon);
		            } catch (PackageManager.NameNotFoundException e) {
		                e.printStackTrace();
		            }
					
					drawable = d;
				}
				if(drawable == null)
					drawable = T.getDrawable(getContext(), T.D_ICON_QUESTION, false);
				else {
					
					Context context = this.getContext(); 
					// providerInfo is non-null here, because drawable only gets a value inside the
					// providerInfo check above.
					drawable = IconPack.getIcon(context, drawable, providerInfo.provider);
				}
				U.setBackground(icon, drawable);
				icon.setText("");
			}
		}
		
		TextView label = (TextView)view.findViewById(R.id.text1);
		if(label != null ){
			// The label is empty while no provider is known.
			label.setText(providerInfo == null ? "" : (String)providerInfo.label);
		}
	}

	@Override
	protected void applyColor(int normalTextColor, int dimmedTextColor) {
		
	}

	@Override
	public void onIconSizeChanged() {
		
	}

	@Override
	public void onSquareSizeChanged() {
		super.onSquareSizeChanged();
	}

	@Override
	public void onDelete() {
		// Releases the id held by the widget host.
		MainActivity.widgetHost.deleteAppWidgetId(id);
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
	public void onAppInfo() {
		// Falls back to the saved package name when no provider info is available.
		if(providerInfo != null)
			U.showAppInfo(getContext(), providerInfo.provider.getPackageName());
		else if(pname != null)
			U.showAppInfo(getContext(), pname);
	}

	@Override
	public void onUninstall() {
		if(providerInfo != null)
			U.uninstall(getContext(), providerInfo.provider.getPackageName());
		else if(pname != null)
			U.uninstall(getContext(), pname);
	}
	
	@Override
	public void onDrop(MainActivity activity) {
		// Below API 16, a drop binds only when nothing is known about the provider; from API 16,
		// any tile without a bound id is bound.
		if(U.getAPILevel() < 16){
			if(providerInfo == null && pname == null){
				activity.bindWidget(this);
			}
		}else if(id < 0) {
			activity.bindWidget(this);
		}
	}

	@Override
	public void onClicked(MainActivity activity) {
		
		// Clicks do nothing once a widget id is held.
		if(id >= 0) return;
		
		if(U.getAPILevel() < 16){
			
			if(pname != null){
				try{
					// getPackageInfo serves only as an existence check; a missing package leads to
					// the market prompt.
					getContext().getPackageManager().getPackageInfo(pname, 0);
					activity.bindWidget(this);
				}catch (PackageManager.NameNotFoundException e) {
					U.askToFindInMarket(((View)getParent()).getContext(), pname, null);
				}
			}else{
				activity.bindWidget(this);
			}
		}else if(pname == null || cname == null){
		}else{
			
			if(providerInfo == null){
				providerInfo = queryProviderInfo();
			}
			if(providerInfo != null){
				activity.bindWidget(this);
			}else{
				// If the package is installed but has no matching provider, nothing further
				// happens.
				try{
					getContext().getPackageManager().getPackageInfo(pname, 0);
				}catch (PackageManager.NameNotFoundException e) {
					U.askToFindInMarket(((View)getParent()).getContext(), pname, null);
				}
			}
		}
	}

	@Override
	public void onVoiceCommand(MainActivity activity) {
		
	}
	
	/**
	 * Runs a linear scan of installed providers and returns the first exact package-and-class
	 * match, or null.
	 */
	private AppWidgetProviderInfo queryProviderInfo(){
		if(pname == null || cname == null) return null;
		List<AppWidgetProviderInfo> infos = MainActivity.widgetManager.getInstalledProviders();
		for(AppWidgetProviderInfo info : infos){
			if(info.provider.getPackageName().equals(pname) && info.provider.getClassName().equals(cname)){
				return info;
			}
		}
		return null;
		
	}

	public void configure(int id){
		this.id = id;
		providerInfo = MainActivity.widgetManager.getAppWidgetInfo(id);
		// A tile that was not restored by onLoad gets style 11 and drops any size, so it fills the
		// tile.
		if(!loaded) {
			setStyle(11);
			width = -1;
			height = -1;
		}
		inflate();
	}
	
	public ComponentName getProvider(){
		// Prefers live provider info, then a component built from saved names, else null.
		return providerInfo != null ? providerInfo.provider : 
			pname != null && cname != null ? new ComponentName(pname, cname) : null;
	}
	
	public void startResizingWidget(){
		AppWidgetHostView v = getAppWidgetHostView();
		if(v != null){
			ViewGroup resizer = (ViewGroup)View.inflate(getContext(), R.layout.resizer_widget, null);
			resizer.findViewById(R.id.btnCenter).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The center button clears the stored size so the widget fills the tile again,
					// then refreshes the resizer.
					if(width >= 0 || height >= 0){
						width = height = -1;
						updateAppWidgetSize();
						Resize.updateResizer();
					}
				}
			});
			// Resizing is offered only while a host view exists.
			Resize.startResizing((ViewGroup)getParent(), v, resizer, this, true);
		}
	}

	@Override
	public void onResize(View src, int l, int t, int r, int b) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)src.getLayoutParams();
		lp.width = r - l;
		lp.height = b - t;
		FrameLayout root = getRoot();
		root.updateViewLayout(src, lp);
		
		// Pixel bounds are stored as dp truncated to int, so onSave and inflate reproduce them.
		width = (int) U.DPFromPixel(getContext(), r - l);
		height = (int) U.DPFromPixel(getContext(), b - t);
	}

	@Override
	public void getSourceRect(View src, Rect rect) {
		getLayoutAnimator().getTargetLayout(rect);
		int w = width < 0 ? measureWidth() : U.PixelFromDP(getContext(), width);
		int h = height < 0 ? measureHeight() : U.PixelFromDP(getContext(), height);
		// Centers a w-by-h box in the target rect. For example, a rect 400 wide with w 300 gives
		// left 50 and right 350.
		rect.left += (rect.width() - w) / 2;
		rect.right = rect.left + w;
		rect.top += (rect.height() - h) / 2;
		rect.bottom = rect.top + h;
	}

	@Override
	public void onStopResizing(boolean modified) {
		// Assumes the parent is a Board and saves only when the size actually changed.
		if(modified) ((Board)getParent()).postSave();
	}

	@Override
	public int getMinWidth(View src) {
		// The resizer cannot shrink the widget below 50 dp on either side.
		return U.PixelFromDP(getContext(), 50.0);
	}

	@Override
	public int getMinHeight(View src) {
		return U.PixelFromDP(getContext(), 50.0);
	}
	


}
