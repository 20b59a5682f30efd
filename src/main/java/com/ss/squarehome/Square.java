/*
 * Defines the base for home-screen tiles: a FrameLayout whose grid position, span, style index and
 * optional background image path are read from and written to a JSONObject, with subclasses adding
 * their own keys through onLoad and onSave. The static createSquare factory picks the subclass
 * from the "type" key and then calls fromJSONObject, which sets the common fields, runs onLoad and
 * only then applyStyle. A static cell size, set from the display width, drives padding, measuring
 * and background scaling. While dragged it caches a snapshot bitmap, and dispatchDraw adds press
 * shrinking and a shared selector overlay.
 */
package com.ss.squarehome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;
import com.ss.squarehome.phone.R;
import com.ss.squarehome.widget.SquareBlank;
import com.ss.squarehome.widget.SquareDivider;
import com.ss.squarehome.widget.SquarePhotoShow;
import com.ss.squarehome.widget.SquareWeather;

import org.json.JSONObject;

abstract public class Square extends FrameLayout implements Draggable {
	public final static int NO_POSITION = -1;
	/**
	 * Pixel edge of one grid cell, shared by all tiles; it stays 0 until initializeSquareSize
	 * runs, so padding and measure values computed before that are 0.
	 */
	private static int squareSize;
	/**
	 * Loaded on the first checked draw, then reused by every tile.
	 */
	private static Drawable selector=null;

	public static void initializeSquareSize(Activity activity) {
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		// Integer division drops the remainder, e.g. 1080 px over 4 columns gives 270, while 1080
		// over 7 gives 154 and leaves 2 px unused.
		squareSize=w / P.getColumnSize();
	}

	public static int getSquareSize() {
		return squareSize;
	}

	/**
	 * Grows the tile from 90% to full size about its centre; startLiveAnimation sets its delay and
	 * 150 ms duration on each call.
	 */
	private Animation liveAni = new ScaleAnimation(0.9f, 1, 0.9f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	private LayoutAnimator layoutAnimator = new LayoutAnimator();

	Application application;
	private int x;
	private int w;
	private int h;
	private int style;
	private String background;
	
	public Square(Context context) {
		super(context);
		application = (Application)context.getApplicationContext();
		// These defaults match the values toJSONObject leaves out, so a tile saved with them loads
		// back to the same state.
		x = NO_POSITION;
		w = 1;
		h = 1;
		style = 0;
		background = null;
		// With a 240 px cell and P.getTileSpacing of 1, getPadding gives 240/40*1 = 6 px on each
		// side.
		int padding = getPadding();
		setPadding(padding, padding, padding, padding);
		
	}

	public void fromJSONObject(JSONObject o) throws Exception {
		// Missing keys fall back to the constructor defaults; w and h are raised to at least 1, so
		// a zero or negative span in stored data never reaches measuring.
		x = (o.has("x")?o.getInt("x"):NO_POSITION);
		w = (o.has("w")?Math.max(1, o.getInt("w")):1);
		h = (o.has("h")?Math.max(1, o.getInt("h")):1);
		style = (o.has("style")?o.getInt("style"):0);
		background = (o.has("background")?o.getString("background"):null);
		// onLoad runs before applyStyle so a subclass can create its child view first; applyStyle
		// does nothing while there are no children.
		onLoad(o);
		applyStyle();
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		try {
			// Subclass keys are written first, so the base keys below overwrite any same-named
			// key. Any exception, including one thrown by onSave, makes the method return null
			// rather than a partial object.
			onSave(o);
			// Default values are omitted; fromJSONObject restores them when the keys are absent.
			if (x != NO_POSITION) o.put("x", x);
			if (w > 1) o.put("w",w);
			if (h > 1) o.put("h",h);
			if (style != 0) o.put("style", style);
			if (background != null) o.put("background", background);
			o.put("type", this.getType());
		} catch (Exception e) {
			e.printStackTrace();
			o = null;
		}
		return o;
	}

	public abstract void onLoad(JSONObject from) throws Exception;
	public abstract void onSave(JSONObject to) throws Exception;
	public int getStyle(){
		return style;
	}
	/**
	 * Returns true only when the style actually changed; non-styleable tiles ignore the request.
	 */
	public boolean setStyle(int style){
		if (isStyleable() && this.style!=style){
			this.style=style;
			applyStyle();
			return true;
		}
		return false;
	}
	public boolean isStyleable(){
		return true;
	}

	/**
	 * Call after the cell size changes so padding follows it.
	 */
	public void onSquareSizeChanged(){
		int padding = getPadding();
		setPadding(padding, padding, padding, padding);
	}

	protected int getPadding(){
		return (int)(getSquareSize()/40.f*P.getTileSpacing(getContext()));
	}


	
	public abstract int getType();

	public abstract void onAppInfo();
	public abstract void onUninstall();
	public abstract void onDelete();
	public abstract boolean hasPackageInfo();
	public abstract void onClicked(final MainActivity activity);
	public abstract void onVoiceCommand(final MainActivity activity);
	public abstract void onDrop(final MainActivity activity);
	public abstract void onIconSizeChanged();

	public void setXPosition(int x) {
		this.x = x;
	}

	public int x() {
		return x;
	}

	public int widthNum() {
		return w;
	}

	public int heightNum() {
		return h;
	}

	public boolean isResizable() {
		return true;
	}

	/**
	 * No range check is made here; besides storing the span, only the custom background is
	 * rescaled. Returns false when nothing changed.
	 */
	public boolean setSize(int w, int h) {
		if ((this.w == w) && (this.h == h)) {
			return false;
		}

		this.w = w;
		this.h = h;
		updateBackground();
        return true;
	}

	public int measureWidth() {
		// Width is capped at the column count, e.g. w 4 on a 3-column grid measures 3 cells;
		// height has no cap.
		return getSquareSize()*Math.min(w, P.getColumnSize());
	}

	public int measureHeight() {
		return getSquareSize()*h;
	}

	abstract public boolean hasOptions();
	abstract public void onOptions(MainActivity activity);
	abstract public void update();
	

	public void startLiveAnimation(long delay) {
		liveAni.setStartOffset(delay);
		liveAni.setDuration(150);
		startAnimation(liveAni);
	}

	public LayoutAnimator getLayoutAnimator() {
		return layoutAnimator;
	}

	public void setTargetLayout(int l, int t, int r, int b) {
		layoutAnimator.setTargetLayout(l, t, r, b);
	}

	public void getTargetLayout(Rect r) {
		layoutAnimator.getTargetLayout(r);
	}

	public boolean animateLayout() {
		return layoutAnimator.animateLayout(this);
	}

	public void clearLayoutAnimation() {
		layoutAnimator.clearLayoutAnimation(this);
	}

	abstract protected void applyColor(int normalTextColor,int dimmedTextColor);
	public Bitmap createBitmap() {
		// A tile not yet laid out is measured and laid out at its grid size so the snapshot has
		// real dimensions.
		if ((getWidth()<=0) || (getHeight()<=0)) {
			measure(MeasureSpec.makeMeasureSpec(measureWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(measureHeight(), MeasureSpec.EXACTLY));
			layout(0,0,getMeasuredWidth(),getMeasuredHeight());
		}

		// Only the first child is captured, so the padding around it is not in the image.
		View child = this.getChildAt(0);
		return U.getSnapshot(child);
	}

	public abstract void clearContent();
	private BitmapDrawable dragImage = null;

	@Override
	public Drawable getDragImage(DnDClient dragOn, int offsetX, int offsetY) {
		// Built once per drag and cached until onRelease clears it.
		if (dragImage==null) dragImage=new BitmapDrawable(getContext().getResources(), createBitmap());
		return dragImage;
	}

	@Override
	public int getDragImageOffsetX(DnDClient dragOn, int offsetX, int offsetY) {
		// Shifts the image left by half its width so it centres on the touch point; with no cached
		// image the offset is 0.
		return (dragImage!=null)?-dragImage.getBitmap().getWidth()>>1:0;
	}

	@Override
	public int getDragImageOffsetY(DnDClient dragOn, int offsetX, int offsetY) {
		return (dragImage!=null)?-dragImage.getBitmap().getHeight()>>1:0;
	}

	@Override
	public void onRelease() {
		dragImage=null;
	}

	@Override
	public Object getExtraObject() {
		return this;
	}

	public boolean isScrollable() {
		return false;
	}

	public void fadeIn() {
		Animation ani=AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		ani.setDuration(300);
		this.startAnimation(ani);
	}
	private boolean checked=false;
	protected void setChecked(boolean on){
		this.checked=on;
		invalidate();
	}
	protected boolean isChecked(){
		return checked;
	}


	private boolean touchOn=false;
	/**
	 * Pressing redraws after an 80 ms delay, while releasing redraws at once.
	 */
	public void setPushed(boolean on){
		touchOn=on;
		if(touchOn){
			postInvalidateDelayed(80);
		}else{
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Shrinks children to 95% and shifts them toward the middle so the pressed content stays
		// nearly centred.
		if(usePressEffect() && touchOn){
			canvas.save();
			canvas.scale(0.95f, 0.95f);
			canvas.translate(getWidth()*0.025f, getHeight()*0.025f);
		}
		super.dispatchDraw(canvas);
		// The selector is drawn inside the same save and restore as the children, so a pressed
		// tile shrinks its checked overlay too.
		if(checked){
			if(selector==null) selector=getContext().getResources().getDrawable(R.drawable.selector);
			selector.setBounds(0, 0, getWidth(), getHeight());
			selector.draw(canvas);
		}
		// This restore pairs with the save above under the same condition; the two checks must
		// stay identical to keep the canvas stack balanced.
		if(usePressEffect() && touchOn){
			canvas.restore();
		}
	}

	protected boolean usePressEffect(){
		return true;
	}

	/**
	 * Returns null for an unknown or missing type or any exception while loading, so callers must
	 * check the result.
	 */
	public static Square createSquare(Context cxt,JSONObject o){
		Square square = null;
		try {
			int type=o.getInt("type");
			switch(type){
			case C.SQUARE_APP:
				square=new SquareApp(cxt);
				break;
			case C.SQUARE_APP_WIDGET:
				square=new SquareAppWidget(cxt);
				break;
			case C.SQUARE_BLANK_WIDGET:
				square=new SquareBlank(cxt);
				break;
			case C.SQUARE_SHORTCUT:
				square=new SquareShortcut(cxt);
				break;
			case C.SQUARE_FOLDER:
				square=new SquareFolder(cxt);
				break;
			case C.SQUARE_PHOTO_SHOW_WIDGET:
				square=new SquarePhotoShow(cxt);
				break;
			case C.SQUARE_DIVIDER_WIDGET:
				square=new SquareDivider(cxt);
				break;
			case C.SQUARE_WEATHER_WIDGET:
				square=new SquareWeather(cxt);
				break;
			default:
				return null;
			}
			square.fromJSONObject(o);
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}

		return square;
	}
	abstract public void onInstalledAppsChanged();

	abstract protected void onUpdateFolderThumbnail(View thumb);

	/**
	 * Colours are picked by offsetting T.C_SQUARE_P1 and T.C_SQUARE_S1 by the style number, so
	 * style 2 reads the third entry after each.
	 */
	protected void applyStyle(){
		if(getChildCount()>0){
			updateBackground();
			applyColor(T.getColor(getContext(),T.C_SQUARE_P1+style,false),T.getColor(getContext(),T.C_SQUARE_S1+style,false));
		}
	}

	/**
	 * The custom image is loaded for the full span (2x1 on a 200 px cell asks for 400x200) and
	 * cropped; if loading fails, styleable tiles fall back to the style drawables and others keep
	 * their current background.
	 */
	private void updateBackground(){
		if(getChildCount()>0){
			if(background!=null){
				int smallW=getSquareSize()*w;
				int smallH=getSquareSize()*h;
				Bitmap bm=U.loadBitmapWithSampling(background,smallW,smallH,null);
				bm=U.unweightAndCrop(bm, smallW, smallH, true);
				if(bm!=null){
					U.setBackground(getChildAt(0), new BitmapDrawable(getContext().getResources(),bm));
				}else if(isStyleable()){
					T.applySquareDrawables(getContext(), getChildAt(0), style);
				}
			}else if(isStyleable()){
				T.applySquareDrawables(getContext(), getChildAt(0), style);
			}
		}
	}
	/**
	 * Falls back to the T.D_ICON_QUESTION drawable when the object is null, of another type, gives
	 * no icon, or anything throws; real icons get either the grayscale filter or the theme filter.
	 */
	public static Drawable getIcon(Context context,Object obj){
		try{
			Drawable icon=null;
			if(obj!=null){
				if(obj instanceof AppInfo){
					icon=((AppInfo)obj).getIcon(context);
				}else if(obj instanceof ShortcutInfo){
					icon=((ShortcutInfo)obj).getIcon(context);
				}
			}
			if(icon!=null){
				if(P.grayscaleIcon(context)) icon.setColorFilter(C.CF_GRAYSCALE);
				else icon.setColorFilter(T.getColorFilter());
			}
			if(icon==null){
				icon=T.getDrawable(context, T.D_ICON_QUESTION, false);
			}
			return icon;
		}catch(Exception e){
			return T.getDrawable(context, T.D_ICON_QUESTION, false);
		}
	}
	/**
	 * Never returns null: unknown objects, null labels and exceptions all give an empty string.
	 */
	public static String getLabel(Context cxt, Object obj) {
		try{
			String title=null;
			if(obj!=null){
				if(obj instanceof AppInfo){
					title=((AppInfo)obj).getLabel(cxt);
				}else if(obj instanceof ShortcutInfo){
					title=((ShortcutInfo)obj).getLabel(cxt);
				}
			}
			return title!=null?title:"";
		}catch(Exception e){
			return "";
		}
	}

	/**
	 * Hidden tiles cancel their view and layout animations.
	 */
	public void onVisibilityChanged(boolean visible,boolean behind) {
		if(!visible){
			clearAnimation();
			clearLayoutAnimation();
		}
	}
	public void onLockedChanged(){
		//override if needed...
	}

	public void onMediaMounted(){
		// Only tiles with a custom image path reload it.
		if(background!=null) updateBackground();
	}

	/**
	 * Opens an image picker; the request code R.string.btn_background ties the result to this
	 * callback.
	 */
	public void onChangeBackground(MainActivity activity){
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.setType("image/*");
		activity.startActivityForResult(i,R.string.btn_background,new MainActivity.OnActivityResult() {
			@Override
			public void onActivityResult(MainActivity activity,int requestCode, int resultCode, Intent data) {
				if (requestCode == R.string.btn_background) {
					String old=Square.this.background;
					// A cancelled pick clears the custom background, while a failed path lookup
					// keeps the old one.
					if(resultCode== Activity.RESULT_OK){
						try{
							String path=U.getPathFromPickImageResult(activity,data);
							Square.this.background=path;
						}catch(Exception e){

						}
					}else{
						Square.this.background=null;
					}
					if(old!=Square.this.background){
						Square.this.updateBackground();
						activity.postSave();
					}
				}
			}
		});
	}

	/**
	 * Only positive explicit sizes are scaled, so MATCH_PARENT and WRAP_CONTENT stay as they are;
	 * text views also scale text size and padding, e.g. scale 1.5 turns 14 px text into 21 px. The
	 * view must already have a parent ViewGroup and layout params.
	 */
	public static void applyScale(View v,float scale){
		if(v!=null){
			if(v instanceof ImageView){
				ImageView iv=(ImageView)v;
				ViewGroup.LayoutParams lp=iv.getLayoutParams();
				if(lp.width>0) lp.width*=scale;
				if(lp.height>0) lp.height*=scale;
				((ViewGroup)iv.getParent()).updateViewLayout(iv,lp);
			}else if(v instanceof TextView){
				ViewGroup.LayoutParams lp=v.getLayoutParams();
				if(lp.width>0) lp.width*=scale;
				if(lp.height>0) lp.height*=scale;
				((ViewGroup)v.getParent()).updateViewLayout(v, lp);
				TextView tv=(TextView)v;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,tv.getTextSize()*scale);
				int l=(int)(tv.getPaddingLeft()*scale);
				int t=(int)(tv.getPaddingTop()*scale);
				int r=(int)(tv.getPaddingRight()*scale);
				int b=(int)(tv.getPaddingBottom()*scale);
				tv.setPadding(l, t, r, b);
			}
		}
	}

}
