/*
 * Shows the installed app widget providers as a paged grid, grouped by package. Tapping a package
 * that has several widgets opens a list of just that package's widgets. Tapping a single widget
 * binds it to the app widget id given in the launching intent and returns that id as the result.
 * Pages are built on demand by a PagerAdapter from pooled row layouts and item views. Preview
 * images load on a background thread fed by a synchronized queue, are cached as soft references,
 * and are posted back to the views through a Handler. providerName picks the list: empty means the
 * package list, otherwise that package's widgets. currentPage and previousPage survive restarts
 * through the saved state.
 */
package com.ss.widgetpicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PickWidgetActivity extends Activity {
	/**
	 * 指定背景颜色(R.id.root)
	 */
	public static final String EXTRA_BACKGROUND_COLOR = "com.ss.widgetpicker.extra.BACKGROUND_COLOR";
	/**
	 * 指定选择时的背景
	 */
	public static final String EXTRA_SELECTOR = "com.ss.widgetpicker.extra.SELECTOR";
	/**
	 * タイトル非表示
	 */
	public static final String EXTRA_HIDE_TITLE = "com.ss.widgetpicker.extra.HIDE_TITLE";
	
	/**
	 * 検出されたプロバイダ一覧
	 */
	private ArrayList<String> providerList = new ArrayList<String>();
	/**
	 * プロバイダ名をkeyに、プロバイダ情報を格納
	 */
	private HashMap<String, ArrayList<AppWidgetProviderInfo>> providerInfoMap = new HashMap<String, ArrayList<AppWidgetProviderInfo>>();
	/**
	 * リサイクル用のグリッド
	 */
	private LinkedList<LinearLayout> poolGrid = new LinkedList<LinearLayout>();
	/**
	 * プレビュー一覧
	 */
	private Map<AppWidgetProviderInfo, SoftReference<Drawable>> previewImages
		= Collections.synchronizedMap(new HashMap<AppWidgetProviderInfo, SoftReference<Drawable>>());
	/**
	 * プレビュー更新用ハンドラ
	 */
	private Handler handler = new Handler();
	/**
	 * リサイクル用アイテムビュー
	 */
	private LinkedList<View> poolItemView = new LinkedList<View>();
	/**
	 * プレビュー読込みのキュー
	 */
	private LinkedList<Runnable> queue = new LinkedList<Runnable>();
	/**
	 * プレビュー画像読込みスレッド
	 */
	private Thread loadPreviews;
	/**
	 * ウィジェットマネージャー
	 */
	private AppWidgetManager widgetManager;
	/**
	 * ViewPager
	 */
	private ViewPager pager;
	/**
	 * 現在表示中のページ
	 */
	private int currentPage;
	/**
	 * 戻ったときに表示すべきページ
	 */
	private int previousPage;
	/**
	 * 表示中のプロバイダ名
	 * (""のときはトップ)
	 */
	private String providerName;
	/**
	 * ページインジケータ
	 */
	private LinearLayout pageIndicator;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Below Jelly Bean the activity closes at once without setting a result, because the
		// picker relies on calls such as bindAppWidgetIdIfAllowed that exist from that level on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			finish();
		} else {
			widgetManager = AppWidgetManager.getInstance(getApplicationContext());
			
			// Restores which list was open and which page was shown, so a restart returns to the
			// same package and page.
			if (savedInstanceState != null) {
				providerName = savedInstanceState.getString("providerName", "");
				previousPage = savedInstanceState.getInt("previousPage");
				currentPage = savedInstanceState.getInt("currentPage");
			} else {
				providerName = "";
				previousPage = 0;
				currentPage = 0;
			}
			
			setContentView(R.layout.l_wp_layout_pick_widget);
			
			if (getIntent().hasExtra(EXTRA_BACKGROUND_COLOR)) {
				findViewById(R.id.root).setBackgroundColor(getIntent().getIntExtra(EXTRA_BACKGROUND_COLOR, 0));
			}
			
			// The in-layout title is hidden when the caller asks for it or when an action bar
			// already shows a title.
			if (getIntent().getBooleanExtra(EXTRA_HIDE_TITLE, false) || getActionBar() != null) {
				findViewById(R.id.layout_title).setVisibility(View.GONE);
			}
			
			// Must run before createPageAdapter, because the page count is derived from the size
			// of the current list.
			loadList();
			
			pager = (ViewPager)findViewById(R.id.pager);
			
			pageIndicator = (LinearLayout)findViewById(R.id.linearIndicator);
			
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageSelected(int page) {
					// The selected page number is drawn at full alpha and every other number at
					// half alpha.
					for (int i = 0; i < pageIndicator.getChildCount(); i++) {
						pageIndicator.getChildAt(i).setAlpha(i == page ? 1.0f : 0.5f);
					}
					
					// previousPage follows paging only on the package list, so Back can return to
					// the page a package was opened from.
					if (providerName.length() == 0) {
						previousPage = page;
					}
					
					currentPage = page;
				}
			});
			
			pager.setAdapter(createPageAdapter());
			pager.setCurrentItem(currentPage);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putString("providerName", providerName);
		outState.putInt("previousPage", previousPage);
		outState.putInt("currentPage", currentPage);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * プロバイダ名or選択状態に応じたリストを取得
	 * @return
	 */
	private List<?> getCurrentList () {
		// Returns either package name strings or the AppWidgetProviderInfo list of the open
		// package, so callers tell the two apart with instanceof.
		return providerName.length() == 0 ? providerList : providerInfoMap.get(providerName);
	}
	
	/**
	 * 一覧読み込み
	 */
	private void loadList () {
		// Each provider joins the list for its package, and a package name enters providerList
		// only on first sight, so providerList holds no duplicates.
		List<AppWidgetProviderInfo> src = AppWidgetManager.getInstance(this).getInstalledProviders();
		for (AppWidgetProviderInfo info : src) {
			String pname = info.provider.getPackageName();
			
			if (!providerInfoMap.containsKey(pname)) {
				providerList.add(pname);
				providerInfoMap.put(pname, new ArrayList<AppWidgetProviderInfo>());
			}
			
			providerInfoMap.get(pname).add(info);
		}
		
		final PackageManager pm = getPackageManager();
		final Collator c = Collator.getInstance();
		// Sorts by the title each tile will show, using the locale Collator; titles are looked up
		// again on every comparison.
		Collections.sort(providerList, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return c.compare(loadTitle(lhs), loadTitle(rhs));
			}
			
			@SuppressLint("NewApi")
			private String loadTitle (String pname) {
				ArrayList<AppWidgetProviderInfo> list = providerInfoMap.get(pname);
				String ret = "";
				// A package with one widget is titled by that widget's label, matching its tile in
				// getGrid; a package with several uses the application label, and an unknown
				// package falls back to an empty title.
				if (list.size() == 1) {
					AppWidgetProviderInfo info = list.get(0);
					ret = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? info.loadLabel(pm) : info.label;
				} else {
					try {
						PackageInfo pi = pm.getPackageInfo(pname, 0);
						ret = pi.applicationInfo.loadLabel(pm).toString();
					} catch (PackageManager.NameNotFoundException e) {
					}
				}
				return ret;
			}
		});
	}
	
	/**
	 * ページアダプタ作成
	 * @return
	 */
	@SuppressLint("NewApi")
	private PagerAdapter createPageAdapter () {
		// The page count is the list size divided by tiles per page, rounded up, with at least one
		// page. For example, 20 items at 3 rows × 4 columns gives (19 / 12) + 1 = 2 pages, and an
		// empty list gives 0 / 12 + 1 = 1 page.
		final int count = (Math.max(0, getCurrentList().size() - 1)
				/ (getRowNum() * getColumnNum())) + 1;
		
		// The indicator is rebuilt every time the adapter is replaced, so its 1-based numbers
		// match the new count, with the first page highlighted.
		pageIndicator.removeAllViews();
		
		for (int i = 0; i < count; i++) {
			TextView text = new TextView(this);
			text.setTextColor(0xffffffff);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.l_wp_indicator_size));
			int margin = ((int)text.getTextSize()) / 4;
			text.setPadding(margin, 0, margin, 0);
			text.setText(Integer.toString(i + 1));
			if (i != 0) text.setAlpha(0.5f);
			
			pageIndicator.addView(text);
		}
		
		return new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object obj) {
				// Each page object is its grid view itself, as returned by instantiateItem.
				return view.equals(obj);
			}
			
			@Override
			public int getCount() {
				return count;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				LinearLayout grid = getGrid(position);
				if (grid != null) {
					container.addView(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
				return grid;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				LinearLayout grid = (LinearLayout)object;
				container.removeView(grid);
				// Returns the grid and its item views to the pools and cancels their pending
				// preview work.
				releaseGrid(grid);
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
				return Integer.toString(position + 1);
			}
		};
	}
	
	/**
	 * グリッドビューを取得する
	 * @return グリッドビュー
	 */
	@SuppressLint("NewApi")
	private LinearLayout getGrid (int page) {
		// Rows and columns are recomputed on each call, so a grid built after a configuration
		// change follows the new screen size.
		final int rowNum = getRowNum();
		final int colNum = getColumnNum();
		LinearLayout grid;
		
		if (poolGrid.size() == 0) {
			grid = new LinearLayout(this);
			grid.setOrientation(LinearLayout.VERTICAL);
			for (int i = 0; i < rowNum; i++) {
				LinearLayout row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				grid.addView(row, param);
			}
		} else {
			// Pooled grids come back with empty rows, since releaseGrid strips their items. Only
			// the row count is adjusted here: rows are added at the end or removed from the front.
			grid = poolGrid.removeFirst();
			
			while (grid.getChildCount() < rowNum) {
				LinearLayout row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
				grid.addView(row, param);
			}
			
			while (grid.getChildCount() > rowNum) {
				grid.removeViewAt(0);
			}
		}
		
		List<?> list = getCurrentList();
		// Page p covers list indices count*p up to count*p+count-1, clipped to the list size. With
		// count 12, page 1 shows 12..23. Tiles fill row by row, moving down after colNum items.
		int count = rowNum * colNum;
		int end = Math.min(list.size(), count * page + count);
		int currentRow = 0;
		int currentCol = 0;
		
		for (int i = count * page; i < end; i++) {
			View view = getItemView();
			LinearLayout row = (LinearLayout)grid.getChildAt(currentRow);
			// A recycled item keeps its earlier layout params; new items get weight 1 so the tiles
			// in a row share its width equally.
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
			if (param == null) {
				param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			}
			row.addView(view, param);
			
			if (++currentCol >= colNum) {
				currentCol = 0;
				currentRow++;
			}
			
			Object object = list.get(i);
			
			final ViewHolder holder = (ViewHolder)view.getTag();
			// Stores the index in the whole current list, not in the page, because onClick indexes
			// getCurrentList with it.
			holder.position = i;
			
			// A package with several widgets becomes a folder tile showing the app icon, the app
			// label and the widget count. A package with one widget is shown as that widget
			// itself.
			if (object instanceof String) {
				if (providerInfoMap.get(object).size() > 1) {
					try {
						holder.count.setText(String.format("%d", providerInfoMap.get(object).size()));
						
						PackageManager pm = getPackageManager();
						PackageInfo pInfo = pm.getPackageInfo((String)object, 0);

						try {
							holder.preview.setImageDrawable(pInfo.applicationInfo.loadIcon(pm));
						} catch (OutOfMemoryError e) {
							holder.preview.setImageDrawable(null);
						}

						holder.title.setText(pInfo.applicationInfo.loadLabel(pm));
					} catch (PackageManager.NameNotFoundException e) {
						holder.preview.setImageResource(R.drawable.l_wp_ic_pick_widget);
						e.printStackTrace();
					}
					
					// A null info marks the folder tile, so loadPreview returns without work for
					// it.
					holder.info = null;
					
					continue;
				} else {
					object = providerInfoMap.get(object).get(0);
				}
			}
			
			// Clears a count left behind when this view was last bound as a folder tile.
			holder.count.setText("");
			holder.info = (AppWidgetProviderInfo)object;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				holder.title.setText(holder.info.loadLabel(getPackageManager()));
			} else {
				holder.title.setText(holder.info.label);
			}
			
			Drawable drawablePreview;
			
			// Uses the cached preview if its soft reference still holds one. Otherwise the image
			// is null and a load is queued. clearAnimation stops a fade-in left over from the
			// view's previous binding.
			if (previewImages.containsKey(holder.info)) {
				drawablePreview = previewImages.get(holder.info).get();
			} else {
				drawablePreview = null;
			}
			
			holder.preview.clearAnimation();
			holder.preview.setImageDrawable(drawablePreview);
			if (drawablePreview == null) {
				enqueue(holder.loadPreview);
			}
		}
		
		return grid;
	}
	
	/**
	 * グリッド解放
	 * @param grid 解放するグリッド
	 */
	private void releaseGrid (LinearLayout grid) {
		// Removes items from each row and releases each one, which cancels its queued load and
		// pending update.
		for (int i = 0; i < grid.getChildCount(); i++) {
			LinearLayout row = (LinearLayout)grid.getChildAt(i);
			for (int j = row.getChildCount() - 1; j >= 0; j--) {
				View view = row.getChildAt(j);
				row.removeViewAt(j);
				releaseItemView(view);
			}
		}
		
		poolGrid.add(grid);
	}
	
	/**
	 * 表示用のアイテムViewを取得
	 * @return 用意された（または新規生成された）アイテムView
	 */
	private View getItemView () {
		View view;
		// New item views are inflated with the optional selector background and get their holder
		// as a tag. The click listener is set only once; it reads the holder's fields at click
		// time, so it stays correct after rebinding.
		if (poolItemView.size() > 0) {
			view = poolItemView.removeFirst();
		} else {
			view = View.inflate(this, R.layout.l_wp_item_widget_preview, null);
			
			if (getIntent().hasExtra(EXTRA_SELECTOR)) {
				view.setBackgroundResource(getIntent().getIntExtra(EXTRA_SELECTOR, 0));
			}
			
			view.setFocusable(true);
			
			ViewHolder holder = new ViewHolder();
			holder.preview = (ImageView)view.findViewById(R.id.imagePreview);
			holder.title = (TextView)view.findViewById(R.id.textTitle);
			holder.count = (TextView)view.findViewById(R.id.textCount);
			// A 300 ms fade-in, played when a loaded preview is set.
			holder.fadeIn = new AlphaAnimation(0, 1);
			holder.fadeIn.setDuration(300);
			view.setTag(holder);
			
			view.setOnClickListener(holder.onClick);
		}
		
		return view;
	}
	
	/**
	 * アイテムViewの解放
	 * @param view 解放するアイテム
	 */
	private void releaseItemView (View view) {
		ViewHolder holder = (ViewHolder)view.getTag();
		holder.onReleased();
		poolItemView.add(view);
	}
	
	/**
	 * プレビューのキューに入れる
	 * @param r
	 */
	private synchronized void enqueue (Runnable r) {
		// Each holder owns a single loadPreview runnable, so at most one load per item view is
		// queued. The loader thread is started if none is running.
		if (!queue.contains(r)) {
			queue.add(r);
			startUpdatePreviews();
		}
	}
	
	/**
	 * プレビューのキューから取り出す
	 * @return
	 */
	private synchronized Runnable dequeue () {
		// The loader ends under the lock enqueue takes, so an item queued after this starts a new
		// one.
		if (queue.size() == 0) {
			loadPreviews = null;
			return null;
		}
		return queue.removeFirst();
	}
	
	/**
	 * プレビューのキューから削除する
	 * @param r
	 */
	private synchronized void cancel (Runnable r) {
		// Only removes a load that has not started; a load already running still finishes and
		// posts its update.
		queue.remove(r);
	}
	
	/**
	 * プレビュー更新スレッドを開始する
	 */
	private void startUpdatePreviews () {
		// Runs inside the synchronized enqueue, so the check and the start happen under the same
		// lock that dequeue uses to clear loadPreviews. The loop ends when the queue is empty or
		// when loadPreviews no longer refers to this thread.
		if (loadPreviews == null || !loadPreviews.isAlive()) {
			loadPreviews = new Thread() {
				@Override
				public void run() {
					///< 1つでも残りが有れば存続
					Runnable r;
					while (loadPreviews == this
						&& (r = dequeue()) != null) {
						r.run();
					}
				}
			};
			
			loadPreviews.start();
		}
	}
	
	/**
	 * 行数を取得
	 * @return 行数
	 */
	private int getRowNum () {
		// Uses integer division, so partial rows are dropped. For example, 1920 px of height over
		// 400 px per item gives 4 rows.
		return getResources().getDisplayMetrics().heightPixels / getResources().getDimensionPixelSize(R.dimen.l_wp_item_widget_height);
	}
	
	/**
	 * 列数を取得
	 * @return 列数
	 */
	private int getColumnNum () {
		return getResources().getDisplayMetrics().widthPixels / getResources().getDimensionPixelSize(R.dimen.l_wp_item_widget_width); 
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The adapter is rebuilt because the row and column counts may have changed with the new
		// screen size.
		pager.setAdapter(createPageAdapter());
		pager.setCurrentItem(currentPage);
	}
	
	@SuppressLint("NewApi")
	private float getInitialWidth (AppWidgetProviderInfo info) {
		return info.minWidth;
	}
	
	@SuppressLint("NewApi")
	private float getInitialHeight (AppWidgetProviderInfo info) {
		return info.minHeight;
	}
	
	@Override
	public void onBackPressed() {
		// Back inside a package returns to the package list, at the page the package was opened
		// from; on the package list it leaves as usual.
		if (providerName.length() > 0) {
			providerName = "";
			currentPage = previousPage;
			pager.setAdapter(createPageAdapter());
			pager.setCurrentItem(previousPage);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the answer to the bind-permission request, whose request code is a string
		// resource id. Success is judged by whether the id is now bound, not by resultCode. If the
		// id is not bound, the picker stays open.
		if (requestCode == R.string.l_wp_pick_widget) {
			int id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(id);
			if (info != null) {
				Intent intent = new Intent();
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * アイテムViewを管理するクラス
	 */
	private class ViewHolder {
		/**
		 * ImageView for preview display 
		 */
		ImageView preview;
		/**
		 * TextView for title display
		 */
		TextView title;
		/**
		 * TextView for widget count in provider
		 */
		TextView count;
		/**
		 * AppWidgetProviderInfo for this item
		 */
		AppWidgetProviderInfo info;
		/**
		 * position in list (not in page)
		 */
		int position;
		/**
		 * Runnable to load preview for selected item
		 */
		Runnable loadPreview = new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				// The view may be rebound on the main thread meanwhile, so the info is read once.
				final AppWidgetProviderInfo info = ViewHolder.this.info;
				// Folder tiles have no info, so there is nothing to load.
				if (info == null) return;
				try {
					int itemWidth = getResources().getDimensionPixelSize(R.dimen.l_wp_item_widget_width);
					Resources res = getPackageManager().getResourcesForApplication(info.provider.getPackageName());
					
					Drawable drawablePreview = null;
					
					try {
						if (info.previewImage != 0) {
							BitmapFactory.Options option = new BitmapFactory.Options();
							// The first decode reads only the bounds. The sample size then becomes
							// outWidth divided by the tile width, with a minimum of 1. For
							// example, a 1200 px preview on a 300 px tile decodes at a quarter of
							// its size.
							option.inJustDecodeBounds = true;
							BitmapFactory.decodeResource(res, info.previewImage, option);
							option.inJustDecodeBounds = false;
							option.inSampleSize = Math.max(1, option.outWidth / itemWidth);
							option.inPurgeable = true;
							option.inDither = false;
							Bitmap bitmap = BitmapFactory.decodeResource(res, info.previewImage, option);
							if (bitmap != null) {
								drawablePreview = new BitmapDrawable(getResources(), bitmap);
							}
						}
					} catch (Exception x) {
					} catch (OutOfMemoryError e) {
					}
					
					// Falls back from the preview image to the widget icon and then to the
					// application icon. Errors in each step are swallowed so that the next step is
					// tried.
					if (drawablePreview == null) {
						try {
							drawablePreview = res.getDrawable(info.icon);
						} catch (Exception x) {
						} catch (OutOfMemoryError e) {
						}
					}
					
					if (drawablePreview == null) {
						try {
							drawablePreview = getPackageManager().getApplicationIcon(info.provider.getPackageName());
						} catch (Exception x) {
						} catch (OutOfMemoryError e) {
						}
					}
					
					// Caches the image under the info read at the start, then posts the update to
					// the main thread, since views may only be touched there.
					if (drawablePreview != null) {
						previewImages.put(info, new SoftReference<Drawable>(drawablePreview));
						handler.post(updatePreview);
					}
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		};
		/**
		 * プレビュー更新用Runnable
		 */
		Runnable updatePreview = new Runnable() {
			@Override
			public void run() {
				Drawable drawable;
				
				// Looks up the holder's info as it stands now. If the view was rebound meanwhile,
				// it shows only an image cached for the new item.
				if (previewImages.containsKey(info)) {
					drawable = previewImages.get(info).get();
				} else {
					drawable = null;
				}
				
				if (drawable != null) {
					preview.setImageDrawable(drawable);
					preview.startAnimation(fadeIn);
				}
			}
		};
		/**
		 * fade in animation
		 */
		AlphaAnimation fadeIn;
		/**
		 * onClick listener
		 */
		View.OnClickListener onClick = new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// A folder tile switches the list to that package at page 0, while previousPage
				// keeps the page of the package list.
				Object object = getCurrentList().get(position);
				
				if (object instanceof String
					&& providerInfoMap.get(object).size() > 1) {
					providerName = (String)object;
					currentPage = 0;
					pager.setAdapter(createPageAdapter());
				} else {
					// Binding happens only when the launching intent carries an app widget id. The
					// target is the only widget of a single-widget package on the package list, or
					// the widget at position inside an open package.
					if (getIntent().hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
						AppWidgetProviderInfo dst;
						
						if (providerName.length() == 0) {
							String name = providerList.get(position);
							dst = providerInfoMap.get(name).get(0);
						} else {
							dst = providerInfoMap.get(providerName).get(position);
						}
						
						int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
						
						// If binding is allowed right away, the id is returned at once. Otherwise
						// the system is asked for permission, and onActivityResult finishes the
						// job.
						if (widgetManager.bindAppWidgetIdIfAllowed(
								widgetId,
								dst.provider)) {
							///< すでに権限が有る
							Intent intent = new Intent();
							intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else {
							///< 権限を要求する
							Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
							intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
							intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, dst.provider);
							startActivityForResult(intent, R.string.l_wp_pick_widget);
						}
					}
				}
			}
		};
		
		public void onReleased () {
			// Stops the pending image update and the queued load, so a recycled view does not
			// receive the previous item's preview.
			handler.removeCallbacks(updatePreview);
			cancel(loadPreview);
		}
	}
}
