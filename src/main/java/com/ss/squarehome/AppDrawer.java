/*
 * A drawer of three pages (apps, shortcuts and widgets) hosted in a ViewPager, with checkbox tabs,
 * a menu bar for each page and a swipe-right gesture that closes the drawer. initialize must run
 * first: it builds the adapter, wires the tab and manage-apps clicks, applies the theme and
 * listens for the "locked" preference, which cuts the pager down to the apps page and hides the
 * tabs. Each page change re-checks the tabs and swaps in the current page's menu bar. Touch
 * dispatch follows a rightward drag on the apps page and then asks MainActivity to close or reopen
 * the drawer. destroy removes the listener and frees the cached pages.
 */
package com.ss.squarehome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ss.dnd.DnDClient;
import com.ss.squarehome.phone.R;
import com.ss.utils.MenuBar;

import org.json.JSONException;

public class AppDrawer extends RelativeLayout
	implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener
{
	private MainActivity main;
	private ViewPager pager;
	private ViewGroup menuFrame;
	private ViewGroup layoutTabs = null;
	/**
	 * Pages are cached by position once they are inflated and reused whenever the pager
	 * instantiates them again. destroy clears them.
	 */
	private AppDrawerListView[] page = new AppDrawerListView[3];
	private Intent manageIntent;
	private boolean tabLocked = false;
	/**
	 * A scratch rect reused by findDropTarget for hit testing.
	 */
	private Rect out = new Rect();
	private PagerAdapter adapter;

	/**
	 * Gesture state. The down point is in raw screen coordinates. flipping marks a leftward drag
	 * past the slop. scrolling marks vertical movement past the slop. cancelled marks that the
	 * list's own touch handling has been stopped.
	 */
	private float downX, downY;
	private float touchSlop;
	private boolean flipping, scrolling, cancelled;

	/**
	 * Id of the last dialog shown through main, so destroy can dismiss it. Zero means no dialog
	 * has been shown.
	 */
	private int dlgId = 0;
	
	public AppDrawer(Context context)
	{
		super(context);
	}
	
	public AppDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public AppDrawer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void initialize(MainActivity main)
	{
		layoutTabs = (ViewGroup)findViewById(R.id.layoutTabs);
		updateTabLayout();
		
		adapter = new PagerAdapter()
				{
					@Override
					public int getCount()
					{
						// When the drawer is locked, only the apps page exists.
						return P.isLocked(getContext())? 1: 3;
					}

					@Override
					public boolean isViewFromObject(View arg0, Object arg1)
					{
						return arg0.equals(arg1);
					}

					@Override
					public Object instantiateItem(ViewGroup collection, int position)
					{			
						// A cached page is reattached as it is. Otherwise a page is inflated by
						// position, and any position from 2 up gets the widget list.
						if(page[position] != null) 
						{ 
							((ViewPager)collection).addView((View)page[position]);
						}
						else
						{
							switch(position)
							{
							case 0:
								page[position] = (AppDrawerListView)View.inflate(getContext(), R.layout.layout_app_list_view, null);
								break;
							case 1:
								page[position] = (AppDrawerListView)View.inflate(getContext(), R.layout.layout_shortcut_list_view, null);
								break;
							default:
								page[position] = (AppDrawerListView)View.inflate(getContext(), R.layout.layout_widget_list_view, null);
								break;
							}
							// Each page is initialized only once, when it is first inflated.
							page[position].initialize(AppDrawer.this);
							((ViewPager)collection).addView((View)page[position]);
						}

						return (View)page[position];	
					}

					// This only detaches the view. The page stays in page[] and is reattached by
					// instantiateItem.
					@Override
					public void destroyItem(ViewGroup container, int position, Object object)
					{
						((ViewPager) container).removeView((View) object);
					}
				};
		pager = (ViewPager)findViewById(R.id.pagerList);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
			{
				public void onPageSelected(int arg0) 
				{
					updateTabs();
					updateMenuBar(true);
				}
				
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
	
				public void onPageScrollStateChanged(int arg0) {
						
				}
			});

		pager.setAdapter(adapter);
		// This is posted so that it runs after the pager has added its children, because
		// getCurrentListView searches those children.
		pager.post(new Runnable() { public void run() { updateMenuBar(true); } });
		menuFrame = (ViewGroup)findViewById(R.id.scrollMenu);
		ImageButton btn = (ImageButton)findViewById(R.id.btnManage);
		// The button shows the icon of the system app-management settings screen. If the lookup
		// fails, the button keeps its default image.
		manageIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		try
		{
			btn.setImageDrawable(main.getPackageManager().getActivityIcon(manageIntent));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		btn.setOnClickListener(this);
		
		this.main = main;
		applyTheme();
		updateTabs();

		for(int i = 0; i < layoutTabs.getChildCount(); i++)
		{
			layoutTabs.getChildAt(i).setOnClickListener(this);
		}
		
		// This matches the lock state at startup. Later changes arrive through
		// onSharedPreferenceChanged.
		if(P.isLocked(getContext()))
		{
			layoutTabs.setVisibility(GONE);
			findViewById(R.id.frameDivider).setVisibility(GONE);
		}
		
		PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
	}

	public void destroy()
	{
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
		
		// dismissDialog can throw if the dialog is no longer shown, so any error is ignored.
		if(dlgId > 0)
		{
			try
			{
				main.dismissDialog(dlgId);
			}
			catch(Exception ignore) {}
		}
			
		menuFrame.removeAllViews();
		
		// The adapter is detached before the cached pages are destroyed and released.
		pager.setAdapter(null);
		for(int i = 0; i < page.length; i++)
		{
			if(page[i] != null)
			{
				page[i].destroy();
				page[i] = null;
			}
		}
		U.dismissQuickAction();
	}

	private void updateTabLayout()
	{
		for(int i = 0; i < layoutTabs.getChildCount(); i++)
		{
			CheckBox child = (CheckBox)layoutTabs.getChildAt(i);
			child.measure(0, 0);
			LayoutParams p = (LayoutParams)child.getLayoutParams();
			// measure(0, 0) asks for the natural, unconstrained size. Each tab then gets that
			// width plus 20 dp of padding.
			p.width = child.getMeasuredWidth() + U.PixelFromDP(getContext(), 20.0);
			layoutTabs.updateViewLayout(child, p);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key)
	{
		// Only the "locked" key is handled here.
		if(key.equals("locked"))
		{
			boolean locked = sharedPrefs.getBoolean(key, false);
			layoutTabs.setVisibility(locked? GONE: VISIBLE);
			findViewById(R.id.frameDivider).setVisibility(locked? GONE: VISIBLE);
			// This makes the pager ask getCount again, which now returns 1 or 3. When the drawer
			// locks, the pager moves back to the apps page.
			adapter.notifyDataSetChanged();
			if(locked)
				pager.setCurrentItem(0, true);
		}
	}
	
	private void applyTheme()
	{
		U.setBackground(layoutTabs, T.getDrawable(getContext(), T.D_TAB_BG, true));
		int i;
		for(i = 0; i < layoutTabs.getChildCount(); i++)
		{
			U.setBackgroundKeepingPaddings(layoutTabs.getChildAt(i), 
					T.getDrawable(getContext(), T.D_TABITEM_BG, true));
		}
		U.setBackground(findViewById(R.id.frameDivider), 
				T.getDrawable(getContext(), T.D_TAB_FRAME, true));
		// The drawer background goes on the first child of this layout.
		U.setBackground(getChildAt(0), T.getDrawable(getContext(), T.D_APPDRAWER_BG, true));
		U.setBackground(findViewById(R.id.layoutMenu), T.getDrawable(getContext(), T.D_MENU_BACKGROUND, true));

		Typeface typeface = T.getTypeface(getContext(), true);
		int style = T.getTypefaceStyle(getContext(), true);
		for(i = 0; i < layoutTabs.getChildCount(); i++)
		{
			CheckBox child = (CheckBox)layoutTabs.getChildAt(i);
			child.setTextColor(T.getColorStateList(getContext(), T.CS_TAB_TEXT, true));
			child.setTypeface(typeface, style);
		}
	}
	
	public void onClose()
	{
		for(int i = 0; i < page.length; i++)
		{
			if(page[i] != null)
				page[i].onClose();
		}
		// This makes the drawer reopen on the apps page.
		if(pager.getCurrentItem() != 0)
			pager.setCurrentItem(0, false);
	}
	
	public void close(boolean animate)
	{
		main.closeAppDrawer(animate);
	}

	private void updateTabs()
	{
		int position = pager.getCurrentItem();
		((CheckBox)findViewById(R.id.tabApps)).setChecked(position == 0);
		((CheckBox)findViewById(R.id.tabShortcuts)).setChecked(position == 1);
		((CheckBox)findViewById(R.id.tabWidgets)).setChecked(position == 2);
	}
	
	@Override
	public void onClick(View v) 
	{
		int activeTab = pager.getCurrentItem();
	    switch(v.getId())
	    {
	    case R.id.tabApps:
	    	if(activeTab != 0)
	    		pager.setCurrentItem(0, true);
	    	break;
	    case R.id.tabShortcuts:
	    	if(activeTab != 1)
	    		pager.setCurrentItem(1, true);
	    	break;
	    case R.id.tabWidgets:
	    	if(activeTab != 2)
	    		pager.setCurrentItem(2, true);
	    	break;
	    case R.id.btnManage:
	    	main.startActivity(manageIntent);
	    	break;
	    }
	}
	
	public AppDrawerListView getCurrentListView()
	{
		View child;
		for(int i = 0; i < pager.getChildCount(); i++)
		{
			child = pager.getChildAt(i);
			// Pager children are not in position order, so each child is matched by its type
			// against the current item. The method returns null if that page is not attached.
			switch(pager.getCurrentItem())
			{
			case 0:
				if(child instanceof AppListView)
					return (AppDrawerListView)child;
				break;
			case 1:
				if(child instanceof ShortcutListView)
					return (AppDrawerListView)child;
				break;
			default:
				if(child instanceof WidgetListView)
					return (AppDrawerListView)child;
				break;
			}
		}
		return null;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// A disabled drawer consumes nothing and passes no events to its children.
		if(!isEnabled())
			return false;

		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			flipping = scrolling = cancelled = false;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			float x = event.getRawX();
			// On release or cancel, this acts only if the view has been scrolled by a drag. For
			// example, a finger that went down at x 100 and lifts at x 250 has moved 150 px. The
			// drawer closes if that is more than 50 dp; otherwise openAppDrawer is called.
			if(getScrollX() != 0)
			{
				if(x - downX > U.PixelFromDP(getContext(), 50.0))
					main.closeAppDrawer(true);
				else
					main.openAppDrawer();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The swipe-to-close gesture works only on the apps page and only while no quick
			// action is showing.
			if(pager.getCurrentItem() == 0 && !U.isShowingQuickAction())
			{
				// Vertical movement past the slop sets both flags, which blocks the horizontal
				// drag for the rest of the gesture.
				if(!scrolling && !cancelled && Math.abs(event.getRawY() - downY) > touchSlop)
					scrolling = cancelled = true;
				float dx = event.getRawX() - downX;
				// A leftward drag past the slop sets flipping, which stops these checks and leaves
				// the gesture to the pager.
				if(!flipping && !cancelled)
				{
					if(dx > touchSlop) 
					{
						// A rightward drag past the slop cancels the list's touch handling once.
						// Below API 14, a copy of the event is sent as CANCEL and then recycled.
						// Otherwise the event itself is switched to CANCEL and back to MOVE, so
						// super still receives a move. NullPointerException covers the case where
						// no list is attached.
						if(U.getAPILevel() < 14)
						{
							MotionEvent newEvent = MotionEvent.obtainNoHistory(event);
							newEvent.setAction(MotionEvent.ACTION_CANCEL);
							try
							{
								((View)getCurrentListView()).onTouchEvent(newEvent);
							}
							catch(NullPointerException e) {}
							newEvent.recycle();
						}
						else
						{
							event.setAction(MotionEvent.ACTION_CANCEL);
							try
							{
								((View)getCurrentListView()).onTouchEvent(event);
							}
							catch(NullPointerException e) {}
							event.setAction(MotionEvent.ACTION_MOVE);
						}
						cancelled = true;
					}
					else if(dx < -touchSlop)
						flipping = true;
				}
				// The whole drawer follows the finger. For example, dx 120 gives scrollTo(-120,
				// 0), and Math.min stops any scroll past the left edge. Returning true keeps the
				// move from reaching the children.
				if(!scrolling && cancelled)
				{	
					scrollTo(Math.min(0, (int)-dx), 0);
					return true;
				}
				else
					scrollTo(0, 0);
			}
		}
		
		return super.dispatchTouchEvent(event);
	}

	private void applyTheme(MenuBar menuBar)
	{
		// The menu bar receives a creator that returns a themed drawable each time it is called.
		menuBar.setMenuItemBackground(new MenuBar.DrawableCreator()
		{
			@Override
			public Drawable create()
			{
				return T.getDrawable(getContext(), T.D_MENUITEM_BACKGROUND, true);
			}
		});
	}
	
	public boolean onBackPressed()
	{
		// A search that is in progress is cleared first, and that alone consumes the back press.
		if(menuFrame.getChildCount() > 0)
		{
			final AppDrawerMenuBar menuBar = (AppDrawerMenuBar)menuFrame.getChildAt(0);
			if(menuBar.getSearchString().length() > 0)
			{
				menuBar.stopSearch();
				return true;
			}
		}
		
		boolean result = false;
		try 
		{
			// If no page is attached, the NullPointerException is caught and back is not consumed.
			result = getCurrentListView().onBackPressed();
		}
		catch(NullPointerException e) {}
		return result;
	}
	
	/**
	 * Locking disables all three tabs, and unlocking enables them again.
	 */
	public void setTabLocked(boolean lock)
	{
		tabLocked = lock;
		if(tabLocked)
		{
			findViewById(R.id.tabApps).setEnabled(false);
			findViewById(R.id.tabShortcuts).setEnabled(false);
			findViewById(R.id.tabWidgets).setEnabled(false);
		}
		else
		{
			findViewById(R.id.tabApps).setEnabled(true);
			findViewById(R.id.tabShortcuts).setEnabled(true);
			findViewById(R.id.tabWidgets).setEnabled(true);
		}
	}
	
	public void updateMenuBar(boolean showAnimation)
	{
		// The old menu bar is destroyed before it is removed. If the current page is not attached
		// yet, the frame is left empty.
		if(menuFrame.getChildCount() > 0)
		{
			AppDrawerMenuBar menuBar = (AppDrawerMenuBar)menuFrame.getChildAt(0);
			menuBar.destroy();
		}
		
		menuFrame.removeAllViews();

		AppDrawerListView listView = getCurrentListView();
		if(listView != null)	
		{			
			AppDrawerMenuBar menuBar = listView.getMenuBar();
			applyTheme(menuBar);
			menuFrame.addView(menuBar);
			if(showAnimation)
				menuBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.menu_in));
		}
	}

	public DnDClient findDropTarget(int x, int y)
	{
		// The current list is the drop target only when the point lies inside its rectangle on
		// screen.
		U.getScreenRectOf((View) getCurrentListView(), out);
		return out.contains(x, y)? (DnDClient) getCurrentListView(): null;
	}

	public void onChangeIcon(AppInfo appInfo)
	{
		Bundle bundle = new Bundle();
		String key = appInfo.getAppKey();
		bundle.putString("key", key);
		// When iconMap has no entry for the key, the path stays empty. dlgId records the dialog so
		// that destroy can dismiss it.
		String path = "";
		try
		{
			path = AppInfo.iconMap.getString(key);
		}
		catch (JSONException e) { }
		bundle.putString("path", path);
		
		main.showDialog(R.string.menu_change_icon, bundle);
		dlgId = R.string.menu_change_icon;
	}
	
	public void onRenameApp(AppInfo appInfo)
	{
		Bundle bundle = new Bundle();
		String key = appInfo.getAppKey();
		bundle.putString("key", key);
		String label = "";
		try
		{
			label = AppInfo.labelMap.getString(key);
		}
		catch (JSONException e) { }
		bundle.putString("label", label);
		// The hint is the activity's own label, which the dialog can show next to a custom label.
		bundle.putString("hint", appInfo.activityInfo.loadLabel(getContext().getPackageManager()).toString());
		
		main.showDialog(R.string.menu_rename, bundle);
		dlgId = R.string.menu_rename;
	}

	public void onAppInfosChanged()
	{
		View child;
		// Only pages attached to the pager are notified. Cached pages that are detached are not.
		for(int i = 0; i < pager.getChildCount(); i++)
		{
			child = pager.getChildAt(i);
			if(child instanceof AppDrawerListView)
				((AppDrawerListView)child).onAppInfosChanged();
		}
	}
}
