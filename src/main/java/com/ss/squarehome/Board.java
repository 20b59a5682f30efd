/*
 * Shows a scrolling grid of tiles (Square views), packs them into columns, animates them toward
 * their places, and handles touch, long-press drag and drop, resize handles, multi-select and
 * pop-up style and form pickers. A board either loads its list from the saved "main" JSON file
 * through load(), or takes a folder's squares through initializeFromFolder(). The order of the
 * squares list drives updateTargetLayout(), which gives each square a target rectangle; posting
 * animateLayout then moves the squares there step by step. Edits follow the pattern: change the
 * squares list and child views, call updateTargetLayout(), post animateLayout, then postSave().
 * Touches are ignored until initialized is set.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.dnd.DnDClient;
import com.ss.dnd.Draggable;
import com.ss.quickaction.QuickAction;
import com.ss.squarehome.phone.R;
import com.ss.utils.MenuBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes part in drag and drop as a DnDClient and receives callbacks from the resize handles as a
 * Resize.OnResizeListener; both paths end in updateTargetLayout() plus an animated relayout.
 */
public class Board extends ViewGroup implements DnDClient, Resize.OnResizeListener {
	/**
	 * Scale of the board while something is dragged over it. The 5% it frees also sets the drop
	 * borders in isAcceptable(): on a 1000 px wide board that is 25 px per side for the main board
	 * and 50 px on the left for a folder board.
	 */
	private static final float SUNKEN_SCALE = 0.95f;

	/**
	 * Drop-position drawable shared by every board, held weakly so it can be collected and
	 * reloaded when needed.
	 */
	private static WeakReference<Drawable> refDropImage;

	/**
	 * Held weakly; nearly every handler dereferences get() directly, so these paths expect the
	 * activity to still be alive.
	 */
	private WeakReference<MainActivity> refActivity;
	
	/**
	 * List order is the packing order for updateTargetLayout(). It is kept apart from the child
	 * view list, which may also hold the anchor view.
	 */
	private ArrayList<Square> squares = new ArrayList<Square>();
	/**
	 * Set only on a board that shows the contents of a folder; changes on such a board are copied
	 * back into this folder's list.
	 */
	private SquareFolder sFolder = null;
	
	/**
	 * Static, and set only by initialize(); a board built through initializeFromFolder() uses the
	 * value left by an earlier initialize().
	 */
	private static float touchSlop;
	/**
	 * Reused between layouts while the column count stays the same, so packing does not allocate a
	 * new array each time.
	 */
	private int[] columnBottoms;
	
	/**
	 * Invisible 0×0 child that updateAnchor() moves to a point on the board, such as a touch on
	 * empty space.
	 */
	private ImageView anchor;
	private GridView selector=null;
	
	/**
	 * Stays false until the squares are attached; touch, size, icon and app-change handlers check
	 * it and do nothing before then.
	 */
	private boolean initialized = false;
	/**
	 * Each run moves every square one animation step and reposts itself while any square, or the
	 * shrinking minimum height, still asks for more. It stops by not reposting.
	 */
	private Runnable animateLayout = new Runnable() {
		@Override
		public void run() {
			long start = System.currentTimeMillis();
			
			// Removes queued copies first, because many handlers post this runnable and without
			// this several chains would run at once.
			removeCallbacks(animateLayout);

			boolean requestAnimation = updateMinHeight();
			
			for (int i=0;i<squares.size();i++) {
				Square s = squares.get(i);

				if (s.animateLayout()) requestAnimation = true;
			}

			if (requestAnimation) {
				long end = System.currentTimeMillis();
				// Subtracts the time this step took so steps keep a steady period: a step that
				// took 5 ms is reposted after C.INTERVAL minus 5 ms, and one longer than the
				// interval runs again at once.
				postDelayed(animateLayout, Math.max(0,C.INTERVAL-(end-start)));
			}
		}
	};
	/**
	 * Scratch rectangle shared by every board; it is only filled and read within one call on the
	 * UI thread.
	 */
	private static Rect out = new Rect();
	/**
	 * Created once by getCloseFolder() so the same instance can be cancelled with
	 * removeCallbacks().
	 */
	private Runnable closeFolder;
	/**
	 * Stops isAcceptable() from restarting the one-second close delay on every move while the
	 * finger stays in the left strip.
	 */
	private boolean closeFolderPosted = false;
		
	public Board(Context context) {
		super(context);
	}
	public Board(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Entry point for the main board; it must run before any touch or size handler does something.
	 */
	@SuppressLint("NewApi")
	public void initialize(MainActivity activity) {
		touchSlop = getContext().getResources().getDimensionPixelSize(R.dimen.touch_slop);
		
		refActivity = new WeakReference<MainActivity>(activity);
		
		load();
		
		// Queued after the runnable that load() posts, so by the time it runs the squares are
		// attached and laid out, and onSquareSizeChanged() works on real views.
		post(new Runnable() {
			@Override
			public void run() {
				initialized = true;
				onSquareSizeChanged();
			}
		});
	}
	
	/**
	 * Rebuilds the list from the JSON "squares" array. Entries for which createSquare returns null
	 * are skipped; a JSON error stops the reading but keeps the squares read so far.
	 */
	private void load() {
		squares.clear();
		
		// Worked out before loading, since it records whether a saved "main" file already existed;
		// after the first load the board saves one.
		final boolean firstLoad = !(new File(getContext().getFilesDir(),"main")).exists();
		JSONObject o = U.loadJSONObject(getContext(), "main", true);
		if (o != null) {
			fixTargetsOnFirstLoad(o);
			
			try {
				JSONArray a = o.getJSONArray("squares");
				for (int i=0;i<a.length();i++) {
					Square s = Square.createSquare(getContext(), a.getJSONObject(i));
					if (s != null) {
						squares.add(s);
					}
				}
			}
			catch (JSONException e) {
			}
		}
		// Attaching and laying out are deferred to the view's message queue rather than done
		// inside load().
		post(new Runnable() {
			@Override
			public void run() {
				attachSquares();
				updateTargetLayout();
				clearLayoutAnimation();
				// The default board, once fitted to the installed apps, is kept as "main".
				if (firstLoad && refActivity.get() != null) refActivity.get().postSave();
			}
		});
	}
	
	/**
	 * Writes each square's JSON in list order, so a reload keeps the packing order. Returns null
	 * if any square fails to serialize.
	 */
	protected JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		
		try {
			JSONArray a = new JSONArray();
			
			for (int i=0;i<squares.size();i++) {			
				Square s = squares.get(i);
				
				a.put(s.toJSONObject());
			}
			
			o.put("squares", a);
			return o;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Detaches each square from a previous parent first, since a view can have only one parent and
	 * addView() would throw otherwise.
	 */
	private void attachSquares() {
		for (int i=0;i<squares.size();i++) {			
			Square s = squares.get(i);
			
			if (s.getParent() != null) ((ViewGroup) s.getParent()).removeView(s);
			addView(s);
			s.update();
		}
	}
	
	/**
	 * Used only when no "main" file exists yet. For each default entry whose "cmp" activity is not
	 * installed, it writes back a replacement from searchProperActivity(). Entries without "cmp"
	 * are skipped, and entries with no replacement keep their old value. Edits the given JSON in
	 * place.
	 */
	private void fixTargetsOnFirstLoad(JSONObject o) {
		if (! (new File(getContext().getFilesDir(),"main")).exists()) {
			try {
				PackageManager pm = getContext().getPackageManager();
				JSONArray a = o.getJSONArray("squares");
				for (int i=0;i<a.length();i++) {
					JSONObject obj = a.getJSONObject(i);
					ComponentName cmp;
					try {
						cmp = ComponentName.unflattenFromString(obj.getString("cmp"));
					}
					catch (JSONException e) {
						// An entry without a "cmp" string is not an activity tile, so it is left
						// alone.
						continue;
					}
					
					try {
						pm.getActivityInfo(cmp, 0);
					}
					catch (PackageManager.NameNotFoundException e) {
						cmp = searchProperActivity(pm, cmp.getClassName());
						if (cmp != null)
							obj.put("cmp", cmp.flattenToShortString());
					}
				}
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@SuppressLint("InlinedApi")
	private ComponentName searchProperActivity(PackageManager pm, String cname) {
		String[] list = null;
		
		if (cname.endsWith("clock") && U.getAPILevel()<9) {
			list = new String[] {
				"com.android.deskclock/.DeskClock",
				"com.lge.clock/.AlarmClockActivity",
				"com.lge.clock/.DefaultAlarmClockActivity",
				"com.sec.android.app.clockpackage/.ClockPackage",
				"com.htc.android.worldclock/.WorldClockTabControl"
			};
		}
		else if (cname.endsWith("calendar") && U.getAPILevel()<15) {
			list = new String[] {
				"com.android.calendar/.LaunchActivity",
				"com.android.calendar/.AllInOneActivity"
			};
		}
		
		// Returns the first listed component that PackageManager can resolve;
		// NameNotFoundException moves on to the next one.
		if (list != null) {
			for (String s:list) {
				ComponentName cmp = ComponentName.unflattenFromString(s);
				try {
					pm.getActivityInfo(cmp, 0);
					return cmp;
				}
				catch (PackageManager.NameNotFoundException e) {
				}
			}
		}
		
		if (cname.endsWith("clock")) {
			if (U.getAPILevel()>=9) {
				List<ResolveInfo> l = pm.queryIntentActivities(new Intent(AlarmClock.ACTION_SET_ALARM), 0);
				if (l.size()>0) return findProperActivity(pm, l);
			}
		}
		else if (cname.endsWith("calendar")) {
			if (U.getAPILevel()>=15) {
				return findActivityByCategory(pm, Intent.CATEGORY_APP_CALENDAR);
			}
		}
		else if (cname.endsWith("dial")) {
			// Takes the first ACTION_DIAL handler, and only when there is none and the API level
			// allows it, the contacts app category.
			List<ResolveInfo> l = pm.queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0);
			if (l.size()>0) {
				ActivityInfo info = l.get(0).activityInfo;
				return new ComponentName(U.getPackageName(info), U.getClassName(info));
			}
			
			if (U.getAPILevel()>=15) {
				return findActivityByCategory(pm, Intent.CATEGORY_APP_CONTACTS);
			}
		}
		else if (cname.endsWith("message")) {
			// The messaging category is tried first from API 15; otherwise, or when it finds
			// nothing, any handler of an "smsto:" URI is used.
			if (U.getAPILevel()>=15) {
				ComponentName cmp = findActivityByCategory(pm, Intent.CATEGORY_APP_MESSAGING);
				if (cmp != null) return cmp;
			}
			
			List<ResolveInfo> l = pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:000")), 0);
			if (l.size()>0) return findProperActivity(pm, l);
		}
		else if (cname.endsWith("camera")) {
			List<ResolveInfo> l = pm.queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
			if (l.size()>0) return findProperActivity(pm, l);
		}
		else if (cname.endsWith("gallery")) {
			if (U.getAPILevel()>=15) {
				ComponentName cmp = findActivityByCategory(pm, Intent.CATEGORY_APP_GALLERY);
				if (cmp != null) return cmp;
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("image/*");
			List<ResolveInfo> l = pm.queryIntentActivities(intent, 0);
			if (l.size()>0) {
				ActivityInfo info = l.get(0).activityInfo;
				return new ComponentName(U.getPackageName(info), U.getClassName(info));
			}
		}
		else if (cname.endsWith("browser")) {
			if (U.getAPILevel()>=15) {
				ComponentName cmp = findActivityByCategory(pm, Intent.CATEGORY_APP_BROWSER);
				if (cmp != null) return cmp;
			}
			
			try {
				// Any handler of an http URI counts as the browser; a URISyntaxException just
				// leads to null.
				Intent intent = Intent.parseUri("http://blog", 0);
				List<ResolveInfo> l = pm.queryIntentActivities(intent, 0);
				if (l.size()>0) {
					ActivityInfo info = l.get(0).activityInfo;
					return new ComponentName(U.getPackageName(info), U.getClassName(info));
				}
			} 
			catch (URISyntaxException e) {
			}
		}
		else if (cname.endsWith("AssetBrowserActivity")) {
			if (U.getAPILevel()>=11) {
				return findActivityByCategory(pm, Intent.CATEGORY_APP_MARKET);
			}
		}
		else if (cname.endsWith("settings")) {
			List<ResolveInfo> l = pm.queryIntentActivities(new Intent(Settings.ACTION_SETTINGS), 0);
			if (l.size()>0) {
				ActivityInfo info = l.get(0).activityInfo;
				return new ComponentName(U.getPackageName(info), U.getClassName(info));
			}
		}
		
		return null;
	}
	
	/**
	 * Looks for a launcher entry that also carries the given app category and returns the first
	 * match, or null.
	 */
	private ComponentName findActivityByCategory(PackageManager pm, String category) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.addCategory(category);

		List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, 0);
		if (infos.size()>0) {
			ActivityInfo info = infos.get(0).activityInfo;
			return new ComponentName(U.getPackageName(info), U.getClassName(info));
		}
		return null;
	}
	
	/**
	 * Does not return the handler itself. It takes the first handler's package and returns the
	 * first activity U.findActivitiesForPackage() lists for that package, or null if it lists
	 * none.
	 */
	private ComponentName findProperActivity(PackageManager pm, List<ResolveInfo> l) {
		ActivityInfo info = l.get(0).activityInfo;
		l = U.findActivitiesForPackage(pm, U.getPackageName(info));
		
		if (l.size()>0) {
			info = l.get(0).activityInfo;
			return new ComponentName(U.getPackageName(info), U.getClassName(info));
		}
		
		return null;
	}
	
	/**
	 * Shares the folder's squares: the list is copied, but the Square objects are the same ones
	 * the folder holds. No file is read, and the board is usable as soon as this returns.
	 */
	public void initializeFromFolder(MainActivity activity, SquareFolder s) {
		refActivity = new WeakReference<MainActivity>(activity);
		sFolder = s;
		squares.addAll(s.getSquares());
		
		attachSquares();
		updateTargetLayout();
		clearLayoutAnimation();
		
		initialized = true;
	}
	
	/**
	 * Ends resizing and selection, stops the animation chain, and empties the board. It also
	 * releases the stored down event, so a later gesture starts clean.
	 */
	public void destroy() {
		stopResizing();
		stopSelecting();
		removeCallbacks(animateLayout);
		
		for (int i=0;i<getChildCount();i++) {
			View child = getChildAt(i);
			// The square being dragged keeps its content, since the drag still shows and may drop
			// it somewhere else.
			if ((child instanceof Square) && 
				(!MainActivity.dnd.isDragging() || 
				MainActivity.dnd.getDragObject()!=child)) {
				((Square) child).clearContent();
			}
		}
		removeAllViews();
		recycleDownEvent();
		squares.clear();
		
		initialized = false;
	}
	
	/**
	 * Each square recomputes its size, then the layout jumps to the new targets without animation,
	 * and the minimum height follows.
	 */
	public void onSquareSizeChanged() {
		if (initialized) {
			for (int i=0;i<squares.size();i++) {
				Square s = squares.get(i);
				s.onSquareSizeChanged();
			}
			
			updateTargetLayout();
			clearLayoutAnimation();

			setMinimumHeight(getTargetHeight(refActivity.get().getSpaceHeight()));
		}
	}	
	
	public void updateTargetHeight(int spaceHeight) {
		setMinimumHeight(getTargetHeight(spaceHeight));
	}
	
	/**
	 * Height needed for the content: the lowest target bottom, plus half a square of free space
	 * when not locked, never less than spaceHeight. With bottoms up to 900, square size 200 and
	 * spaceHeight 800, unlocked gives 1000 and locked gives 900; with spaceHeight 1200 both give
	 * 1200.
	 */
	private int getTargetHeight(int spaceHeight) {
		int bottom = 0;
		for (int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			
			bottom = Math.max((int) s.getLayoutAnimator().getTargetBottom(), bottom);
		}
		
		try {
			spaceHeight = Math.max(bottom + 
					(P.isLocked(getContext())?0:Square.getSquareSize()>>1), 
				spaceHeight);
		}
		catch (Exception e) {
		}
		
		return spaceHeight;
	}

	public void onIconSizeChanged() {
		if (initialized) {
			for (int i=0;i<squares.size();i++) {
				Square s = squares.get(i);
				s.onIconSizeChanged();
			}
		}
	}
	
	public SquareFolder getSquareFolder() {
		return sFolder;
	}
	
	/**
	 * Children are measured at their layout-param size: exactly when the value is 0 or more,
	 * unspecified for WRAP_CONTENT or MATCH_PARENT. The height grows to the lowest child bottom
	 * (top margin plus measured height); the width does not grow.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int
			myWidth = MeasureSpec.getSize(widthMeasureSpec),
			myHeight = MeasureSpec.getSize(heightMeasureSpec),
			w = Math.max(getSuggestedMinimumWidth(),myWidth),
			h = Math.max(getSuggestedMinimumHeight(), myHeight),
			count = getChildCount();
		
		for (int i=0;i<count;i++) {
			View child = getChildAt(i);
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
			
			child.measure(
					MeasureSpec.makeMeasureSpec(p.width, p.width<0?MeasureSpec.UNSPECIFIED:MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(p.height, p.height<0?MeasureSpec.UNSPECIFIED:MeasureSpec.EXACTLY)
			);
			
			int ch = p.topMargin + child.getMeasuredHeight();
			if (ch>h) {
				h = ch;
			}
		}
		
		setMeasuredDimension(w, h);
	}

	/**
	 * Children are placed only by their margins, so a square's position comes entirely from its
	 * MarginLayoutParams; l, t, r and b are not used.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		
		for (int i=0;i<count;i++) {
			View child = getChildAt(i);
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
			
			child.layout(p.leftMargin, 
					p.topMargin, 
					p.leftMargin + child.getMeasuredWidth(), 
					p.topMargin + child.getMeasuredHeight()
					);
		}
	}

	/**
	 * Makes sure every child has MarginLayoutParams, because onMeasure() and onLayout() cast to
	 * that type.
	 */
	@Override
	public void addView(View child) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
		if (params==null) params = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		super.addView(child, params);
	}	
	
	/**
	 * Skyline packing. columnBottoms[j] holds the current bottom of column j. Each square is placed, in
	 * list order, on the highest bottom among the columns it spans. An x of -1 means it continues
	 * where the previous square ended. A square that would run past the last column wraps to
	 * column 0, and one wider than the grid is clipped. With 4 columns, a 2-wide square at x=3
	 * moves to l=0, and a 5-wide square gets l=0, r=4, width 4.
	 */
	private void updateTargetLayout() {
		// Clears the existing array when the column count is unchanged; otherwise a new one of the
		// right length is made.
		if (columnBottoms != null && columnBottoms.length==P.getColumnSize()) {
			for (int i=0;i<columnBottoms.length;i++) columnBottoms[i]=0;
		}
		else {
			columnBottoms = new int[P.getColumnSize()];
		}
		
		int xPosition = 0, l, r, top, sh, bottom;
		
		for (int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			
			// A square that runs past the right edge restarts at column 0. r is then clipped to
			// the column count, so r minus l is the width actually used.
			l = (s.x()==Square.NO_POSITION)? xPosition:s.x();
			if (l+s.widthNum()>P.getColumnSize()) l = 0;
			r = (l+s.widthNum()>=P.getColumnSize())?
					P.getColumnSize():
					l + s.widthNum();
			
			top = 0;
			for (int j=l;j<r;j++)
				top = Math.max(columnBottoms[j],top);
			// The vertical extent comes from the square's pixel height, while the horizontal
			// extent comes from its column span times the square size.
			sh = s.measureHeight();
			bottom = top + sh;
			
			for (int j=l;j<r;j++)
				columnBottoms[j] = bottom;
			
			s.setXPosition(l);
			// Writes back the clipped width and the chosen column, so a square that was too wide
			// keeps its clipped size from now on.
			s.setSize(r-l, s.heightNum());
			s.setTargetLayout(
				l*Square.getSquareSize(), 
				top,
				r*Square.getSquareSize(),
				bottom
				);

			// The next unpositioned square follows this one, or starts a new row at column 0. With
			// 4 columns and widths 2, 2, 1: the first goes to columns 0–1 at top 0, the second to
			// 2–3 at top 0, and the third to column 0 below the first.
			xPosition = (r<P.getColumnSize())?r:0;
		}
		
		updateMinHeight();
	}
	
	/**
	 * Used after relayouts that should not be animated, such as loading, opening a folder and size
	 * changes.
	 */
	private void clearLayoutAnimation() {
		for (int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			
			s.clearLayoutAnimation();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// While a drag hovers over this board, its content is drawn at 95% around the middle of
		// the visible area (the parent's scrollY plus half its height). The main board shrinks
		// toward its horizontal center. A folder board shrinks toward its right edge and shows a
		// shadow in the strip this frees on the left.
		if (MainActivity.dnd.getDragOn()==this) {
			canvas.save();
			
			Space parent = (Space) getParent();
			if (sFolder==null) {
				canvas.scale(SUNKEN_SCALE, SUNKEN_SCALE, 
					getWidth() >> 1, parent.getScrollY() + (parent.getHeight()>>1));
			}
			else {
				canvas.scale(SUNKEN_SCALE, SUNKEN_SCALE, 
					getWidth(), parent.getScrollY() + (parent.getHeight()>>1));
				
				Drawable shadow = getLeftShadow(getContext());
				// In the scaled canvas, x from minus 5% of the width up to 0 lands just inside the
				// freed strip: on a 1000 px board, bounds from -50 to 0 map to about 2.5 to 50 on
				// screen.
				shadow.setBounds((int) -(getWidth()*(1-SUNKEN_SCALE)),0,0,getHeight());
				shadow.draw(canvas);
			}
		}

		// Below API 11 the dragged square is hidden rather than made half transparent, so this
		// marks its target rectangle, inset by its padding, with the drop image.
		if (U.getAPILevel()<11 &&
			MainActivity.dnd.getDragOn()==this) {
			if (refDropImage==null || refDropImage.get()==null) {
				refDropImage = new WeakReference<Drawable>(getContext().getResources().getDrawable(R.drawable.bg_drop_position));
			}
			
			Drawable d = refDropImage.get();
			
			Square s = getSquare(MainActivity.dnd.getDragObject());
			if (s!=null) {
				s.getTargetLayout(out);
				int padding = s.getPadding();
				out.left += padding;
				out.top += padding;
				out.right -= padding;
				out.bottom -= padding;
				
				d.setBounds(out);
				d.draw(canvas);
			}
		}
		
		super.dispatchDraw(canvas);
		
		// Checks the same drag state as the save above, so every save gets its matching restore.
		if (MainActivity.dnd.getDragOn()==this) {
			canvas.restore();
		}
	}

	private static WeakReference<Drawable> refLeftShadow;
	
	/**
	 * mutate() gives the cached shadow its own drawable state, separate from other drawables
	 * loaded from the same resource.
	 */
	private static Drawable getLeftShadow(Context context) {
		if (refLeftShadow==null || refLeftShadow.get()==null) {
			refLeftShadow = new WeakReference<Drawable>(
					context.getResources().getDrawable(R.drawable.shadow_l).mutate());
		}
		
		return refLeftShadow.get();
	}

	/**
	 * When the view is taller than its content needs, it shrinks by only 10% of the gap per call
	 * and returns true while still above target, which keeps animateLayout running. For height
	 * 2000 and target 1000 it gives 1900, then 1810, and so on. Once the gap is 1, the 0.9 factor
	 * truncates to 0, the height lands on the target and it returns false. Otherwise it jumps
	 * straight to the target.
	 */
	private boolean updateMinHeight() {
		int h = getHeight();
		int targetH = getTargetHeight(refActivity.get().getSpaceHeight());
		if (h > targetH) {
			int o = (int) ((h-targetH)*0.9f);
			targetH += o;
			setMinimumHeight(targetH);
			requestLayout();
			return (targetH>getTargetHeight(refActivity.get().getSpaceHeight()));
		}
		else {
			setMinimumHeight(targetH);
			requestLayout();
			return false;
		}
	}
	
	private Runnable getCloseFolder() {
		if (closeFolder==null) {
			closeFolder = new Runnable() {
				@Override
				public void run() {
					removeCallbacks(this);
					// Closes the folder this board shows, and then clears the flag so a later exit
					// to the left can schedule it again.
					refActivity.get().closeFolder(true);
					closeFolderPosted = false;
				}
			};
		}
		return closeFolder;
	}
	
	@Override
	public boolean isAcceptable(Draggable dragObj, int x, int y) {
		if (sFolder==null) {
			int border = (int)(getWidth()*(1-SUNKEN_SCALE))>>1;
			if (x<border || x>getWidth()-border) return false;
		}
		else {
			int border = (int)(getWidth()*(1-SUNKEN_SCALE));
			if (x<border) {
				if (!closeFolderPosted) {
					postDelayed(getCloseFolder(), 1000);
					closeFolderPosted = true;
				}
				return false;
			}
			else {
				removeCallbacks(getCloseFolder());
				closeFolderPosted = false;
			}
		}

		if ((dragObj instanceof Square) || 
			(dragObj instanceof AppInfo) ||
			(dragObj instanceof WidgetInfo) ||
			(dragObj instanceof ShortcutInfo))
			return true;
		
		return false;
	}

	/**
	 * Snapshot of every square's column and size taken when a drag starts, so a cancelled drag can
	 * put things back.
	 */
	private LinkedList<SaveInfo> backup = new LinkedList<SaveInfo>();

	/**
	 * Appends one entry per square in list order. The list is emptied again by restore() or
	 * afterDrop().
	 */
	private void backup() {
		for (int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			
			backup.add(new SaveInfo(s));
		}
	}
	
	/**
	 * Rebuilds the list in its pre-drag order with the saved columns and sizes. Views are added
	 * back only on the main board or on the folder board in front; a folder board behind the front
	 * one gets its list back without views.
	 */
	private void restore() {
		removeAllViews();
		
		squares.clear();
		for (SaveInfo save:backup) {
			squares.add(save.restore());
		}
		
		if (sFolder==null ||
			refActivity.get().getFrontBoard()==this) {
			for (int i=0;i<squares.size();i++) {
				Square s = squares.get(i);
				
				addView(s);
			}
		}
		
		backup.clear();
		
		updateTargetLayout();
		post(animateLayout);
	}
		
	@SuppressLint("NewApi")
	private void readyToDrag(Square s) {
		backup();
		if (U.getAPILevel()>=11) {
			s.setAlpha(0.5f);
		}
		else {
			s.setVisibility(INVISIBLE);
		}
		Rect src = new Rect();
		U.getScreenRectOf(s, src);
		
		MainActivity.dnd.readyToDrag(this, s, src, true, true);
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onCancelDrag(Draggable dragObj) {
		restore();
		
		Square s = getSquare(dragObj);
		if (s!=null) {
			if (U.getAPILevel()>=11) {
				s.setAlpha(1.0f);
			}
			else {
				s.setVisibility(VISIBLE);
			}
			s.clearLayoutAnimation();
			s.fadeIn();
			
			if (sFolder!=null && 
				refActivity.get().getFrontBoard()!=this) 
				s.clearContent();
		}
	}

	@Override
	public void onStartDrag(Draggable dragObj) {
		U.dismissQuickAction();
	}
	
	@Override
	@SuppressLint("NewApi")
	public boolean onDrop(Draggable dragObj, DnDClient dragFrom, int x, int y, boolean notMoved, Rect[] dst) {
		Wallpaper.onDrop(x, y);
		
		// getSquare() gives the Square itself or the one a dragged app, widget or shortcut
		// carries; the code below expects it to be non-null.
		Square s = getSquare(dragObj);
		
		if (U.getAPILevel()>=11) {
			s.setAlpha(1.0f);
		}
		else {
			s.setVisibility(VISIBLE);
		}
		dst[0] = U.getScreenRectOf(s);
		
		if (dragFrom==this && notMoved) {
			startResizing(s);
		}
		else {
			normalize();
			
			if (sFolder!=null) {
				sFolder.getSquares().clear();
				sFolder.getSquares().addAll(squares);
			}
			
			s.clearLayoutAnimation();
			s.fadeIn();
			s.onDrop(refActivity.get());
			startResizing(s);
			
			if (!(dragObj instanceof ShortcutInfo) &&
				!(dragObj instanceof WidgetInfoAppWidget)) postSave();
		}
		
		invalidate();

		return true;
	}
	
	/**
	 * Sorts by target top, then by column, so the list order matches the screen order before the
	 * next packing.
	 */
	private void normalize() {
		Collections.sort(squares, comparator);
	}
	
	/**
	 * Inflates a resizer layout, either enabled or disabled according to isResizable(). Only app
	 * widgets keep the center button, which starts the widget's own resizing.
	 */
	private void startResizing(final Square s) {
		ViewGroup resizer = (ViewGroup) View.inflate(getContext(), 
				s.isResizable()?R.layout.resizer_square:R.layout.resizer_disabled,
				null);
		
		if (s instanceof SquareAppWidget) {
			resizer.findViewById(R.id.btnCenter).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((SquareAppWidget) s).startResizingWidget();
				}
			});
		}
		else {
			resizer.removeView(resizer.findViewById(R.id.btnCenter));
		}
		
		Resize.startResizing(this, s, resizer, this, false);
	}
	
	private void stopResizing() {
		if (Resize.isStarted()) Resize.stopResizing();
	}
	
	@Override
	public void afterDrop(DnDClient dropTo, Draggable dragObj) {
		backup.clear();
	
		// A square dragged out of a folder is taken from that folder. An emptied folder is dropped
		// from the parent board.
		if (sFolder!=null && dropTo!=this) {
			sFolder.remove((Square)dragObj);
			
			if (sFolder.getSquares().size()==0) {
				Board b = ((Board) sFolder.getParent());
				b.squares.remove(sFolder);
				b.removeView(sFolder);
				sFolder.clearContent();
				b.updateTargetLayout();
				b.post(b.animateLayout);
			}
			refActivity.get().postSave();
		}
	}
	
	@Override
	public void onDragging(Draggable dragObj, int x, int y, boolean acceptable) {
		Square s = getSquare(dragObj);
		
		getLocationOnScreen(pos);
		// Finds the left edge so the finger sits over the square's center column, and keeps it
		// inside the board. With square size 200, a 400 px wide square, the board at screen x 0
		// and the finger at 500: 500 minus 100 gives 400, which is column 2.
		int l = Math.min(
			Math.max(0,x-(pos[0]+(s.measureWidth()-Square.getSquareSize())/2)),
			getWidth()-s.measureWidth()
		);
		
		int top = y-(pos[1]+s.measureHeight()/2);
		
		s.setXPosition(l/Square.getSquareSize());
		
		// Removing and adding again also puts the square last among the children, so it is drawn
		// above the others.
		squares.remove(s);
		removeView(s);
		int pos = 0;
		for (;pos<squares.size();pos++) {
			Square e = squares.get(pos);
			if ((int)e.getLayoutAnimator().getTargetTop() >= top) break;
		}
		squares.add(pos, s);
		addView(s);
		
		updateTargetLayout();
		// Only the dragged square jumps to its new place; the squares it pushes aside animate.
		s.clearLayoutAnimation();
		post(animateLayout);
	}

	private int[] pos = new int[2];
	
	/**
	 * A dragged Square is used as is; any other draggable must carry its Square as the extra
	 * object, or the cast fails.
	 */
	private Square getSquare(Draggable dragObj) {
		Square s;
		if (dragObj instanceof Square) s = (Square) dragObj;
		else {
			s = (Square) dragObj.getExtraObject();
		}
		return s;
	}
	
	private Comparator<Square> comparator = new Comparator<Square>() {
		@Override
		public int compare(Square s1, Square s2) {
			int top1 = (int) s1.getLayoutAnimator().getTargetTop(),
				top2 = (int) s2.getLayoutAnimator().getTargetTop();
			
			return top1==top2?(s1.x()-s2.x()):(top1-top2);
		}
	};
	
	@Override
	public void onDragIn(Draggable dragObj, boolean acceptable) {
		if (Resize.isStarted()) stopResizing();
		
		if (sFolder!=null) {
			removeCallbacks(getCloseFolder());
			closeFolderPosted = false;
		}
	}

	@Override
	public void onDragOut(Draggable dragObj) {
		Square s = getSquare(dragObj);
		if (s!=null) {
			squares.remove(s);
			removeView(s);

			updateTargetLayout();
			post(animateLayout);
		}
		
		if (sFolder!=null) {
			removeCallbacks(getCloseFolder());
			postDelayed(getCloseFolder(), 1000);
			closeFolderPosted = true;
		}
	}
	
	@Override
	public boolean maskBehind() {
		return false;
	}
	
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, compared with later raw coordinates to
	 * measure the touch slop.
	 */
	private int downX, downY;
	private View downedView;
	private boolean canceled = false;
	
	/**
	 * Runs once the long-press timeout passes with no move beyond the slop and no lift. It sets
	 * canceled so the ACTION_UP that follows does not also count as a click.
	 */
	private Runnable waitLongClick = new Runnable() {
		@Override
		public void run() {
			removeCallbacks(waitLongClick);

			if (!isSelecting()) {
				((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(C.VIBRATE);

				onLongClick();

    			canceled = true;
    		}
		}
	};
	
	/**
	 * Any resize is ended first. An app widget is sent a cancelled copy of the down event so it
	 * drops its own press handling. The tile menu shows unless the board is locked and the menu is
	 * turned off for locked boards; dragging only starts when unlocked.
	 */
	private void onLongClick() {
		if (Resize.isStarted()) stopResizing();
		
		if (downedView instanceof Square) {
			if (downedView instanceof SquareAppWidget) {
				downEvent.setAction(MotionEvent.ACTION_CANCEL);
				downedView.dispatchTouchEvent(downEvent);
			}
			
			if (!P.isTileMenuDisabledWhenLocked(getContext()) ||
				!P.isLocked(getContext())) {
				showQuickActionBar((Square)downedView);
				
				if (!P.isLocked(getContext())) {
					readyToDrag((Square) downedView);
				}
			}
		}
	}
	
	/**
	 * Copy of the gesture's ACTION_DOWN, kept until ACTION_UP, ACTION_CANCEL or destroy() recycles
	 * it.
	 */
	private MotionEvent downEvent = null;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Consumes nothing before initialization, so no gesture can start on an empty or
		// half-loaded board.
		if (!initialized) return false;
		
		if (isEnabled()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Only one copy is kept; if one is still held, it is reused rather than
					// replaced.
					if (downEvent==null) downEvent	 = MotionEvent.obtainNoHistory(event);
					
					canceled = false;
					downX = (int) event.getRawX();
					downY = (int) event.getRawY();

					getLocationOnScreen(pos);
					
					downedView = null;
					// Hit-testing uses target rectangles, not the current animated positions, with
					// raw screen coordinates converted to board coordinates. The first square in
					// list order that contains the point wins.
					for (int i=0;i<squares.size();i++) {
						Square s = squares.get(i);
						
						s.getTargetLayout(out);
						if (out.contains(downX-pos[0], downY-pos[1])) {
							downedView = s;
							break;
						}
					}
					
					if (downedView instanceof Square) ((Square) downedView).setPushed(true);
					
					if (downedView==null) {
						updateAnchor((int) event.getX(),(int) event.getY());
					}
					else if (downedView instanceof Square) {
						// A scrollable tile gets the rest of the gesture: Gesture.cancel() is
						// called and parents are told not to intercept.
						if (((Square) downedView).isScrollable()) {
							Gesture.cancel();
							requestDisallowInterceptTouchEvent(true);
						}
					}
					
					postDelayed(waitLongClick, ViewConfiguration.getLongPressTimeout());

					// While resizing or selecting, the down event is not passed to the children,
					// so the tiles' own touch handling does not start; the board still claims the
					// gesture.
					if (!Resize.isStarted() && !selecting) super.dispatchTouchEvent(event);
					return true;
					
				case MotionEvent.ACTION_MOVE:
					if (!canceled && Math.abs(downX-event.getRawX())>=touchSlop ||
						Math.abs(downY-event.getRawY())>=touchSlop) {
						
						canceled = true;
						removeCallbacks(waitLongClick);
						
						if (downedView instanceof Square) ((Square) downedView).setPushed(false);
					}
					return super.dispatchTouchEvent(event);
					
				// Falls through to ACTION_UP with canceled set, so the cleanup runs but no click
				// fires.
				case MotionEvent.ACTION_CANCEL:
					canceled = true;

				case MotionEvent.ACTION_UP:
					removeCallbacks(waitLongClick);
					
					if (downedView!=null) {
						if (downedView instanceof Square) {
							((Square) downedView).setPushed(false);
							
							requestDisallowInterceptTouchEvent(false);

							if (downedView instanceof SquareAppWidget) refActivity.get().clearMultitap();
						}
						if (!canceled) onClick();

						downedView = null;
					}
					else {
						removeCallbacks(waitLongClick);
						
						if (!canceled) {
							if (Resize.isStarted()) stopResizing();
							else {
								Wallpaper.onTap((int) event.getRawX(),(int) event.getRawY());
							}
						}
					}

					recycleDownEvent();
					break;
			}
		}
		
		return super.dispatchTouchEvent(event);
	}
	
	private void recycleDownEvent() {
		if (downEvent!=null) {
			downEvent.recycle();
			downEvent = null;
		}
	}
	
	/**
	 * Adds the anchor on first use with its own MarginLayoutParams, then moves it by setting its
	 * margins, which onLayout() uses as its position.
	 */
	private void updateAnchor(int x, int y) {
		if (anchor==null) {
			anchor = new ImageView(getContext());
			anchor.setVisibility(INVISIBLE);
		}
		
		if (anchor.getParent()==null) {
			addView(anchor, new ViewGroup.MarginLayoutParams(0, 0));
		}
		
		ViewGroup.MarginLayoutParams p = (MarginLayoutParams) anchor.getLayoutParams();
		
		p.leftMargin = x;
		p.topMargin = y;
		
		updateViewLayout(anchor, p);
	}
	
	/**
	 * A tap works in three modes. While resizing it moves the handles to the tapped square. While
	 * selecting it toggles the check, keeps the menu bar enabled only while something is checked,
	 * and enables the style item only for styleable checked squares. Otherwise the square's click
	 * action goes through postAction().
	 */
	private void onClick() {
		if (downedView instanceof Square) {
			final Square downedSquare = (Square)downedView;

			if (Resize.isStarted()) {
				startResizing(downedSquare);
			}
			else if (isSelecting()){
				downedSquare.setChecked(!downedSquare.isChecked());

				MenuBar menuBar = refActivity.get().getMenuBar();
				if (downedSquare.isChecked()) {
					if (!menuBar.isEnabled()) menuBar.setEnabled(true);
				}
				else {
					if (countSelectedSquares()==0 && 
							menuBar.isEnabled()) 
						menuBar.setEnabled(false);
				}
				refActivity.get().getMenuBar().setEnabled(R.id.menuStyle, 
						countSelectedSquaresForStyle()>0);
			}
			else {
				refActivity.get().postAction(new Runnable() {
					@Override
					public void run() {
						downedSquare.onClicked(refActivity.get());
					}
				});
			}
		}
	}
	
	/**
	 * Locking ends resizing and selection. The minimum height is recomputed because only an
	 * unlocked board keeps half a square of free space at the bottom.
	 */
	public void onLockedChanged() {
		if (P.isLocked(getContext())) {
			stopResizing();
			stopSelecting();
		}
		
		updateAnchor(0, 0);
		
		setMinimumHeight(getTargetHeight(refActivity.get().getSpaceHeight()));
		
		for (int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			
			s.onLockedChanged();
		}
	}
	
	/**
	 * Back first leaves selection mode; false means the board did not use the key.
	 */
	boolean onBackPressed() {
		if (initialized && isSelecting()) {
			stopSelecting();
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onResize(View src, int l, int t, int r, int b) {
		Square s = (Square) src;
		l = (r-l+Square.getSquareSize()/2)/Square.getSquareSize(); 
		t = (b-t+Square.getSquareSize()/2)/Square.getSquareSize();
		
		s.setSize(l,t);

		updateTargetLayout();
		post(animateLayout);
	}
	
	@Override
	public void getSourceRect(View src, Rect out) {
		Square s = (Square) src;
		s.getTargetLayout(out);
	}
	
	/**
	 * Relayouts in any case, and saves only when the size actually changed.
	 */
	@Override
	public void onStopResizing(boolean modified) {			
		updateTargetLayout();
		post(animateLayout);
		
		if (modified) refActivity.get().postSave();
	}

	/**
	 * The handles cannot go below one square in either direction.
	 */
	@Override
	public int getMinWidth(View src) {
		return Square.getSquareSize();
	}
	
	@Override
	public int getMinHeight(View src) {
		return Square.getSquareSize();
	}
	
	public boolean isSelecting() {
		return selecting;
	}
	
	private boolean selecting=false;
	
	/**
	 * Shows the select menu bar, which differs for a folder board, and sets the style item from
	 * the squares that are already checked.
	 */
	public void startSelecting() {
		selecting = true;

		refActivity.get().showMenuBar(this, 
				sFolder==null?
				R.layout.menu_main_select:
				R.layout.menu_main_select_for_folder);

		refActivity.get().getMenuBar().setEnabled(R.id.menuStyle, countSelectedSquaresForStyle()>0);
	}
	
	/**
	 * Does nothing outside selection mode. It unchecks every Square child and hides the menu bar.
	 */
	public void stopSelecting() {
		if (!selecting) return;
		
		refActivity.get().hideMenuBar();
		
		for (int i=0;i<getChildCount();i++) {
			View child = getChildAt(i);
			if (!(child instanceof Square)) continue;
			
			((Square) child).setChecked(false);
		}
		
		selecting = false;
	}
	
	private void showQuickActionBar(final Square s) {
		// Items are removed by setting them to null. A locked board drops every entry before app
		// info, which leaves app info and uninstall. After that, options need hasOptions(),
		// extract only applies to folders, and app info and uninstall need package info.
		int[][] items = new int[][] {
				{R.string.menu_select,	    R.drawable.ic_checkbox}, 
				{R.string.menu_options,		R.drawable.ic_setting},
				{R.string.menu_remove,		R.drawable.ic_remove},
				{R.string.menu_extract,		R.drawable.ic_extract},
				{R.string.menu_app_info,	R.drawable.ic_info},
				{R.string.menu_uninstall,	R.drawable.ic_uninstall}
		};
		
		if (P.isLocked(getContext())) {
			// Stops at the app-info row, so that row must stay in the array.
			for (int i=0;items[i][0] != R.string.menu_app_info; i++) items[i] = null;
		}
		
		for (int i=0;i<items.length;i++) {
			if (items[i]==null) continue;
			
			if (!s.hasOptions() && items[i][0]==R.string.menu_options) {
				items[i] = null;
			}
			else if (!(s instanceof SquareFolder) && items[i][0]==R.string.menu_extract) {
				items[i] = null;				
			}
			else if ((!s.hasPackageInfo() &&
					(items[i][0]==R.string.menu_app_info ||
					 items[i][0]==R.string.menu_uninstall))) {
				items[i] = null;
			}
		}

		U.showQuickAction(getContext(), s, items, new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				try {
					switch (actionId) {
						case R.string.menu_select:
							s.setChecked(true);
							startSelecting();
							break;
						case R.string.menu_options:
							if (s instanceof SquareForm) {
								refActivity.get().registerForContextMenu(s);
								refActivity.get().openContextMenu(s);
								refActivity.get().unregisterForContextMenu(s);
							}
							else
							if (s instanceof SquareAppWidget) {
								showSquareStyleSelector(s);
							}
							else
							if (s instanceof SquareFolder) {
								showSquareFormSelector((SquareFolder) s);
							}
							else {
								s.onOptions(refActivity.get());
							}
							break;
						case R.string.menu_change_icon:
							if (s instanceof SquareForm) {
								((SquareForm) s).onChangeIcon(refActivity.get());
							}
							break;
						case R.string.menu_app_info:
							s.onAppInfo();
							break;
						case R.string.menu_uninstall:
							s.onUninstall();
							break;
						// Removes the square from the list and views, lets it delete its own data,
						// and updates the folder or parent board through afterRemoveSquares()
						// before relaying out and saving.
						case R.string.menu_remove:
							squares.remove(s);
							removeView(s);
							s.onDelete();
							afterRemoveSquares();
							updateTargetLayout();
							post(animateLayout);
							refActivity.get().postSave();
							break;
						case R.string.menu_extract:
							onExtract((SquareFolder) s);
							break;
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
				
				// After any item the resize handles go away; the menu is dismissed on a later
				// message, after this click handler has returned.
				stopResizing();
				post(new Runnable() {
					@Override
					public void run() {
						U.dismissQuickAction();
					}
				});
			}
		});
		
		updateAnchor(0, 0);
	}
	
	/**
	 * Puts the folder's squares in its place in the list, starting at the folder's index. They are
	 * packed before their views are added so their first targets exist, and normalize() then sorts
	 * them into screen order. Does nothing if the folder is not on this board.
	 */
	public void onExtract(SquareFolder f) {
		int index = squares.indexOf(f);
		if (index>=0) {
			squares.remove(index);
			removeView(f);
			f.clearContent();
			
			squares.addAll(index, f.getSquares());
			updateTargetLayout();
			
			for (Square s:f.getSquares()) {
				addView(s);
				s.update();
				s.clearLayoutAnimation();
				s.fadeIn();
			}
			
			normalize();
			refActivity.get().postSave();
			
			post(animateLayout);
		}
	}
	
	/**
	 * Registering, opening and unregistering shows the board's context menu once without making it
	 * open on long press.
	 */
	public void onActionWallpaper() {
		refActivity.get().registerForContextMenu(this);
		refActivity.get().openContextMenu(this);
		refActivity.get().unregisterForContextMenu(this);
	}
	
	/**
	 * Walks backward so that removals do not shift the indices still to visit, and prepends so
	 * `removed` keeps list order. It returns the lowest removed index, or Integer.MAX_VALUE when
	 * nothing was checked. With checks at 1 and 4, removed becomes those two squares in order and
	 * 1 is returned.
	 */
	private int removeAllSelectedSquares(List<Square> removed) {
		int first=Integer.MAX_VALUE;
		for (int i=squares.size()-1;i>=0;i--) {
			Square s = squares.get(i);
			
			if (s.isChecked()) {
				if (i<first) first = i;

				removed.add(0, s);
				
				squares.remove(s);
				removeView(s);
				s.setChecked(false);
			}
		}
		
		return first;
	}
	
	/**
	 * Wraps the checked squares in a new folder that takes the first one's column and size and
	 * sits at its list index. With nothing checked, no folder is made and only selection ends.
	 */
	public void onMerge() {
		LinkedList<Square> selections = new LinkedList<Square>();
		int pos = removeAllSelectedSquares(selections);
			
		// Content is cleared before the squares move into the folder.
		for (Square s:selections) s.clearContent();
		
		if (selections.size()>0) {
			int 
				x = selections.get(0).x(), 
				w = selections.get(0).widthNum(), 
				h = selections.get(0).heightNum();
			
			SquareFolder f = new SquareFolder(getContext(), selections);
			f.setXPosition(x);
			f.setSize(w,h);
			f.makeFlat();
			f.update();
			squares.add(pos, f);
			
			addView(f);
			updateTargetLayout();
			
			f.clearLayoutAnimation();
			post(animateLayout);
			f.fadeIn();
			
			postSave();
		}
		
		stopSelecting();
	}
	
	/**
	 * Removes every checked square, lets each delete its own data, then updates the folder or
	 * parent board and saves.
	 */
	public void onDelete() {
		LinkedList<Square> selections = new LinkedList<Square>();
		removeAllSelectedSquares(selections);
		
		for (Square s:selections) {
			s.clearContent();
			s.onDelete();
		}
		
		afterRemoveSquares();
		
		stopSelecting();
		updateTargetLayout();
		post(animateLayout);
		postSave();
	}
	
	/**
	 * Collects checked squares that accept a style and opens one picker that applies the choice to
	 * all of them.
	 */
	public void onStyle() {
		ArrayList<Square> list = new ArrayList<Square>();
		
		for (int i=0;i<getChildCount();i++) {
			View child = getChildAt(i);
			if (!(child instanceof Square)) continue;
			
			Square s = (Square) child;
			if (s.isChecked() && s.isStyleable()) {
				list.add(s);
			}
		}
		
		showSquareStyleSelector(list);
		
		stopSelecting();
	}
	
	/**
	 * On a folder board, an empty list removes the folder from its parent board; otherwise the
	 * remaining squares are written back into the folder, which refreshes. The main board needs
	 * nothing here.
	 */
	private void afterRemoveSquares() {
		if (sFolder!=null) {
			if (squares.size()==0) {
				Board b = (Board) sFolder.getParent();
				b.squares.remove(sFolder);
				b.removeView(sFolder);
				sFolder.clearContent();
				b.updateTargetLayout();
				b.post(b.animateLayout);
			}
			else {
				sFolder.getSquares().clear();
				sFolder.getSquares().addAll(squares);
				sFolder.update();
			}
		}
	}
	
	/**
	 * Counts checked squares so the menu bar can be turned off when the last one is unchecked.
	 */
	private int countSelectedSquares() {
		int count=0;
		for (int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			
			if (s.isChecked())
				count++;
		}
		return count;
	}
	
	private int countSelectedSquaresForStyle() {
		int count=0;
		for (int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			
			if (s.isChecked() && s.isStyleable())
				count++;
		}
		return count;
	}
	
/*** Event handler for starting activity for result ***/

	public void onConfigureShortcut(int resultCode, Intent data, SquareShortcut s) {
		// On success the new shortcut gets resize handles, its folder refreshes, and the board
		// saves.
		if (resultCode == Activity.RESULT_OK &&
			s.configure(data)) {
			
			startResizing(s);
			if (sFolder!=null) sFolder.update();
			postSave();
		}
		else {
			// A cancelled or failed shortcut configuration removes the square that was added for
			// it, and ends the resizing that its drop started.
			stopResizing();
			squares.remove(s);
			removeView(s);
			s.clearContent();
			
			updateTargetLayout();
			post(animateLayout);
		}
	}
	
	public void onAppWidgetConfigured(int widgetId, SquareAppWidget s) {
		// The widget is configured first, then given resize handles, saved and repacked.
		s.configure(widgetId);
		
		startResizing(s);
		if (sFolder!=null) sFolder.update();
		
		postSave();
		updateTargetLayout();
		post(animateLayout);
	}
	
	public void onAppWidgetConfigurationFailed(SquareAppWidget s) {
		// A widget that was already loaded keeps its place when a later configuration fails.
		if (!s.isLoaded()) {
			stopResizing();
			squares.remove(s);
			removeView(s);
			s.clearContent();
			updateTargetLayout();
			post(animateLayout);
		}
	}
	
	public void postSave() {
		refActivity.get().postSave();
	}
	
/*** Context menu handler ***/
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Form tiles get their settings menu and the board itself gets the wallpaper menu; other
		// views add nothing.
		if (v instanceof SquareForm) {
			refActivity.get().getMenuInflater().inflate(R.menu.context_square_formed_settings, menu);
			menu.setHeaderTitle(R.string.menu_options);
		}
		else
		if (v instanceof Board) {
			refActivity.get().getMenuInflater().inflate(R.menu.context_wallpaper, menu);
			menu.setHeaderTitle(R.string.menu_wallpaper);
		}
	}
	
	public void onContextItemSelected(MenuItem item, View view) {
		switch (item.getItemId()) {
			// The selected view is cast without a type check for style and form, so those items
			// must only come from the menu shown for a SquareForm.
			case R.id.menuStyle:
				showSquareStyleSelector((Square)view);
				break;
			case R.id.menuForm:
				showSquareFormSelector((SquareForm)view);
				break;
			case R.id.menuIcon:
				if ((view instanceof SquareForm)) {
					((SquareForm) view).onChangeIcon(refActivity.get());
				}
				break;
			case R.id.menuRename:
				if ((view instanceof SquareForm)) {
					((SquareForm) view).onRename(refActivity.get());
				}
				break;
			case R.id.menuBackground:
				if ((view instanceof SquareForm)) {
					((SquareForm) view).onChangeBackground(refActivity.get());
				}
				break;
			case R.id.menuThemeWallpaper:
				// Each wallpaper item stores the choice and applies it; custom and system then
				// open a picker.
				P.setWallpaper(getContext(), P.WALLPAPER_THEME);
				refActivity.get().applyWallpaper();
				break;
			case R.id.menuCustomWallpaper:
				P.setWallpaper(getContext(), P.WALLPAPER_CUSTOM);
				refActivity.get().applyWallpaper();
				refActivity.get().pickCustomWallpaper();
				break;
			case R.id.menuSystemWallpaper:
				P.setWallpaper(getContext(), P.WALLPAPER_SYSTEM);
				refActivity.get().applyWallpaper();
				refActivity.get().pickSystemWallpaper();
				break;
		}
	}
	
	private void showSquareStyleSelector(Square s) {
		LinkedList<Square> list = new LinkedList<Square>();
		list.add(s);

		showSquareStyleSelector(list);
	}
	
	/**
	 * Previews are built from the first square's JSON, or, for an app widget, from a bitmap of the
	 * widget over the theme's background and foreground drawables for each style index.
	 * T.SIZE_SQUARE_STYLES previews are offered. The choice is applied to every square in the
	 * list, the folder refreshes, and the board saves.
	 */
	private void showSquareStyleSelector(final List<Square> list) {
		final Square square = list.get(0);
		final JSONObject obj = square.toJSONObject();
		
		Bitmap widgetImage;
		if (square instanceof SquareAppWidget)
			widgetImage=((SquareAppWidget)square).createAppWidgetImage();
		else widgetImage = null;
		
		final int 
			w = square.getWidth(), 
			h = square.getHeight();
		
		final Bitmap bitmap = widgetImage;
		
		showSelector(square, 
			new ArrayAdapter<Drawable>(getContext(), 0) {
				@Override
				public int getCount() {
					return T.SIZE_SQUARE_STYLES;
				}
				
				@Override
				public View getView(int position, View view, ViewGroup parent) {		
					// A preview is created only for a new cell; a recycled cell is only restyled
					// for its position below.
					if (view==null) {
						try {
							view = new FrameLayout(getContext());
						
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
							
							if (square instanceof SquareAppWidget) {
								ImageView s = new ImageView(getContext());
								s.setScaleType(ImageView.ScaleType.CENTER);
								s.setImageBitmap(bitmap);
								((FrameLayout)view).addView(s,params);
								
								s = new android.widget.ImageView(getContext());
								s.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
								((FrameLayout)view).addView(s,w,h);
							}
							else {
								Square s = Square.createSquare(getContext(), obj);
								s.update();
								((FrameLayout)view).addView(s,params);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (square instanceof SquareAppWidget) {
						ImageView s = (ImageView) ((FrameLayout)view).getChildAt(0);
						U.setBackground(s, T.getDrawable(getContext(), T.D_SQUARE_BG1+position, false));
						
						s = (ImageView) ((FrameLayout)view).getChildAt(1);
						s.setImageDrawable(T.getDrawable(getContext(), T.D_SQUARE_FG1+position, false));
					}
					else {
						Square s = (Square) ((FrameLayout)view).getChildAt(0);
						s.setStyle(position);
					}
					
					return view;
				}
			},
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					for (Square s:list) {
						s.setStyle(position);
					}
					
					if (sFolder!=null)
						sFolder.update();
		
					refActivity.get().postSave();
					
					closeSelector();
				}
			}
		);
	}
	
	/**
	 * Provider titles are built when the form picker opens and released when a picker closes.
	 */
	private static ArrayList<String> providerTitles = null;
	private static void buildProviderTitleArray(Context context) {
		providerTitles = new ArrayList<String>();
		
		String[] providerTitlesRaw = context.getResources().getStringArray(R.array.data_providers);
		for (String title:providerTitlesRaw) providerTitles.add(title);
	}
	
	/**
	 * One preview per row of C.SQUARE_FORM: index 0 is the layout, index 1 the data provider id
	 * (also used as the index into the titles), and index 2 is 1 for forms open to everyone. The
	 * shared JSON is changed for each new cell before a preview square is built from it.
	 */
	private void showSquareFormSelector(final SquareForm square) {
		final JSONObject obj = square.toJSONObject();
		final int 
			w = square.getWidth(),
			h = square.getHeight();
		
		buildProviderTitleArray(getContext());
		
		showSelector(square, 
				new ArrayAdapter<Drawable>(getContext(), 0) {
					@Override
					public int getCount() {
						return C.SQUARE_FORM.length;
					}
						
					@Override
					public View getView(int position, View view, ViewGroup parent) {
						int i = position;
						if (view==null) {
							try {
								view = new FrameLayout(getContext());
								obj.put("layout", C.SQUARE_FORM[i][0]);
								obj.put("pId", C.SQUARE_FORM[i][1]);
								obj.put("pInfo", "");

								Square s = Square.createSquare(getContext(), obj);
								s.update();
							
								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
								((FrameLayout)view).addView(s,params);
								
								TextView title = new TextView(getContext());
								title.setBackgroundColor(0x90000000);
								title.setGravity(Gravity.CENTER_HORIZONTAL);
								title.setTextColor(-1);
								params = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
								((FrameLayout)view).addView(title,params);
								
								// Without a key, each cell gets a third child, a lock icon, which
								// is hidden later on free forms.
								if (!((Application)refActivity.get().getApplication()).hasKey()) {
									ImageView locked = new ImageView(getContext());
									locked.setImageResource(R.drawable.ic_locked_small);
									params = new FrameLayout.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT, 
										ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.LEFT);
									((FrameLayout)view).addView(locked,params);
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						else {
							((SquareForm)((FrameLayout)view).getChildAt(0)).
								setForm(i, "");
						}
						TextView title = (TextView) ((FrameLayout)view).getChildAt(1);
						title.setText(providerTitles.get(C.SQUARE_FORM[i][1]));
						
						if (!((Application)refActivity.get().getApplication()).hasKey()) {
							ImageView locked = (ImageView) ((FrameLayout)view).getChildAt(2);
							locked.setVisibility(isFreeForm(position)?INVISIBLE:VISIBLE);
						}
						
						return view;
					}
				},
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						int i = position;
						
						if (!((Application)refActivity.get().getApplication()).hasKey() &&
							!isFreeForm(position)) {
							U.askToGetKey(refActivity.get(), R.string.dlg_msg_get_key2);
						}
						else {
							// The form is saved only when it actually changed and the provider did
							// not take over through onSelected(); a provider that returns true is
							// left to save on its own.
							boolean changedForm=square.setForm(i, "");
							
							if ((square.getDataProvider()==null || 
								!square.getDataProvider().onSelected(refActivity.get())) &&
								changedForm) refActivity.get().postSave();
						}

						closeSelector();
					}
				}
		);
	}
	
	private boolean isFreeForm(int position) {
		return C.SQUARE_FORM[position][2]==1;
	}
	
	/**
	 * Folders offer two forms, and only form 0 is free without a key. Picking form 1 goes on to
	 * onSelectCustomImage() instead of saving here.
	 */
	private void showSquareFormSelector(final SquareFolder square) {
		final int 
			w = square.getWidth(),
			h = square.getHeight();
		
		showSelector(square, 
				new ArrayAdapter<Drawable>(getContext(), 0) {
					@Override
					public int getCount() {
						return 2;
					}
					
					@Override
					public View getView(int position, View view, ViewGroup parent) {		
						final int i = position;
						if (view==null) {
							try {
								view = new FrameLayout(getContext());
							
								// Preview folders share the real folder's children rather than
								// copying them.
								SquareFolder s = SquareFolder.createFolderSharingChildren(getContext(), square, i);
								
								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
								((FrameLayout)view).addView(s,params);
								
								TextView title = new TextView(getContext());
								title.setBackgroundColor(0x90000000);
								title.setGravity(Gravity.CENTER_HORIZONTAL);
								title.setTextColor(-1);
								params = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
								((FrameLayout)view).addView(title,params);
								
								if (!((Application)refActivity.get().getApplication()).hasKey()) {
									ImageView locked = new ImageView(getContext());
									locked.setImageResource(R.drawable.ic_locked_small);
									params = new FrameLayout.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT, 
										ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.LEFT);
									((FrameLayout)view).addView(locked,params);
								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						else {
							SquareFolder s = (SquareFolder) ((FrameLayout)view).getChildAt(0);
							s.setForm(i);
						}
						TextView title = (TextView) ((FrameLayout)view).getChildAt(1);
						title.setText(SquareFolder.FORM_TITLES[position]);
						
						if (!((Application)refActivity.get().getApplication()).hasKey()) {
							ImageView locked = (ImageView) ((FrameLayout)view).getChildAt(2);
							locked.setVisibility(i==0?INVISIBLE:VISIBLE);
						}
						
						return view;
					}
				},
				
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {				
						if (!((Application)refActivity.get().getApplication()).hasKey() &&
							position>0) {
							U.askToGetKey(refActivity.get(), R.string.dlg_msg_get_key2);
						}
						else {
							square.setForm(position);
							
							if (position==1) {
								square.onSelectCustomImage(refActivity.get());
							}
							else {
								refActivity.get().postSave();
							}
						}

						closeSelector();
					}
				}			
		);
	}
	
	/**
	 * Shows the picker as its own window at the bottom of the screen, after closing any picker
	 * already open. Columns are as wide as the square; the top padding adds the status bar height;
	 * the back key closes it.
	 */
	private void showSelector(Square s, ListAdapter adapter, AdapterView.OnItemClickListener listener) {
		closeSelector();
		
		selector = new GridView(getContext());
		
		int padding = U.PixelFromDP(getContext(), 15);
		selector.setPadding(
				padding,U.getStatusBarHeight(refActivity.get())	+ padding,
				padding, padding);
		selector.setVerticalFadingEdgeEnabled(true);
		selector.setColumnWidth(s.getWidth());
		selector.setNumColumns(GridView.AUTO_FIT);
		selector.setAdapter(adapter);
		selector.setOnItemClickListener(listener);
		selector.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode==KeyEvent.KEYCODE_BACK) closeSelector();
				else
					return false;
				return true;
			}
		});
		
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.x = 0;
		params.y = 0;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity=Gravity.BOTTOM|Gravity.LEFT;
		params.flags = 
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON	|
			WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS|
			WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		
		if (P.isFullScreen(getContext())) params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		
		// Below API 14 the window behind is blurred; from 14 on it is dimmed by 0.8 instead.
		if (U.getAPILevel()<14) params.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
		else {
			params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			params.dimAmount=0.8f;
		}
		params.format=PixelFormat.TRANSLUCENT;
		params.windowAnimations = android.R.style.Animation_Dialog;

		refActivity.get().getWindowManager().addView(selector,params);
	}
	
	/**
	 * Clears the content of each preview square (the first child of every cell), detaches the
	 * adapter and removes the window. Returns true only if a picker was open.
	 */
	private boolean closeSelector() {
		if (selector!=null) {
			for (int i=0;i<selector.getChildCount();i++) {
				View child = ((FrameLayout)selector.getChildAt(i)).getChildAt(0);
				if (child instanceof Square) {
					((Square) child).clearContent();
				}
			}
			selector.setAdapter(null);
			refActivity.get().getWindowManager().removeView(selector);
			selector = null;
			providerTitles = null;
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Adds a shortcut at the end of the list, so packing places it after the last square. When the
	 * "duplicate" extra is false (it counts as true if absent) and a tile with the same intent
	 * exists, including inside folders, it shows a message instead.
	 */
	public void onInstallShortcut(Intent intent) {
		if (!initialized || squares==null) return;
		
		SquareShortcut s = new SquareShortcut(getContext());
		s.setStyle(C.SQUARE_SHORTCUT_DEFAULT_STYLE);
		s.configure(intent);
		
		boolean duplicate = intent.getBooleanExtra("duplicate", true);
		if (!duplicate && isSquareExist(s.getIntent())) {
			refActivity.get().showToast(R.string.msg28, Toast.LENGTH_LONG);
			return;
		}
		
		squares.add(s);

		addView(s);
		updateTargetLayout();
		s.clearLayoutAnimation();
		post(animateLayout);

		postSave();
		
		refActivity.get().showToast(String.format(getContext().getString(R.string.msg27), s.getTitle()), Toast.LENGTH_LONG);
	}
	
	/**
	 * Two intents count as the same when their toUri(0) strings are equal; an exception on a tile
	 * just skips that tile.
	 */
	private boolean isSquareExist(Intent intent) {
		for (int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			
			if (s instanceof SquareFolder) {
				if (((SquareFolder) s).isSquareExist(intent)) return true;
			}
			else
			if (s instanceof SquareForm) {
				try {
					if (((SquareForm) s).getIntent().toUri(0).equals(intent.toUri(0))) return true;
				}
				catch (Exception e) {
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Any open picker is closed, every square is told the new visibility, and the board is
	 * re-enabled when it becomes visible.
	 */
	public void onVisibilityChanged(boolean visible, boolean behind) {
		closeSelector();
		
		for (int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			s.onVisibilityChanged(visible, behind);
		}
		
		if (visible) setEnabled(true);
	}

	public void onContactsChanged() {
		for (int i=0;i<getChildCount();i++) {
			View child = getChildAt(i);
			if (child instanceof SquareShortcut) {
				((SquareShortcut) child).onContactsChanged();
			}
		}
	}

	public void onAppInfosChanged() {
		if (initialized) {
			for (int i=0;i<squares.size();i++) {
				Square s = squares.get(i);
				
				s.onInstalledAppsChanged();
			}
		}
	}
	
	/**
	 * Each square starts after the given delay plus a random 0–300 ms, so tiles do not all move at
	 * once: with delay 500 the starts fall between 500 and 799 ms.
	 */
	public void startLiveAnimations(long delay) {
		if (!initialized || !P.tileAnimation(getContext())) return;
		
		for (int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			
			s.startLiveAnimation((long)(300*Math.random()) + delay);
		}
	}

	public void onCloseFolder() {
		if (sFolder!=null) {
			sFolder.update();
		}
	}

	public void onMediaMounted() {
		if (initialized) {
			for (int i=0;i<squares.size();i++) {
				Square s = squares.get(i);
				
				s.onMediaMounted();
			}
		}
	}
	
	/**
	 * Matches form labels with symbols stripped, ignoring case, and also searches inside folders.
	 * The first match in list order wins, or null.
	 */
	public Square findSquareBySpokenLabel(String label) {
		for (int i=0;i<squares.size();i++) {
			Square s = squares.get(i);
			
			if (s instanceof SquareForm) {
				String title = VoiceCommand.clearSymbols(((SquareForm)s).getLabel());
				
				if (title.equalsIgnoreCase(label)) return s;
			}
			else
			if (s instanceof SquareFolder) {
				Square found = ((SquareFolder)s).findSquareBySpokenLabel(label);
				if (found != null) return found;
			}
		}
		
		return null;
	}
	
	/**
	 * Records a square's column and size when a drag starts; restore() writes them back into the
	 * same object and returns it, and no other state is kept.
	 */
	private static class SaveInfo {
		Square s;
		int x,w,h;
		
		SaveInfo(Square s) {
			this.s = s;
			
			x = s.x();
			w = s.widthNum();
			h = s.heightNum();
		}
		
		Square restore() {
			s.setXPosition(x);
			s.setSize(w,h);
			
			return s;
		}
	}
}
