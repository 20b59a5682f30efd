/*
 * Runs the launcher's home screen. It sets up the window decor, themes, wallpaper, a fixed widget
 * strip, the main tile board inside a scrolling space, an app drawer that slides in from the right
 * edge and an options menu that slides in from the left. Touches pass through dispatchTouchEvent,
 * which hands them in turn to resize mode, the shared drag-and-drop controller, the gesture
 * detector and edge-swipe tracking, and only then to the view tree. An open folder is a second
 * board placed in folderSpace, and getFrontBoard returns it while it is settled. Most change
 * notifications go to the main board and also to that front board. Static flags such as screenOn,
 * started and restartOnResume are shared with the receivers and static helpers. Results of started
 * activities come back either through a one-shot callback or through a request-code switch that
 * uses the weakly held target square and allocWidgetId.
 */
package com.ss.squarehome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.cropimage.CropImage;
import com.ss.dnd.DnD;
import com.ss.dnd.DnDClient;
import com.ss.iconpack.IconPack;
import com.ss.iconpack.PickIconActivity;
import com.ss.launcher.utils.HotwordServiceClient;
import com.ss.launcher.utils.NotiPanelExpander;
import com.ss.noti.INotiService;
import com.ss.squarehome.phone.R;
import com.ss.squarehome.provider.AutoImageProvider;
import com.ss.utils.GeoSensorEventDetector;
import com.ss.utils.MenuBar;
import com.ss.utils.MenuBar.DrawableCreator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, 
																DnD.DropTargetSelector, Gesture.GestureListener, GeoSensorEventDetector.GeoSensorEventListener {
	/**
	 * Callback for one startActivityForResult call. It is kept in onActivityResultCallback, called
	 * once when the result arrives, and then cleared, so it replaces the request-code switch for
	 * that result only.
	 */
	public interface OnActivityResult {
		void onActivityResult(MainActivity c, int requestCode, int resultCode, Intent data);
	}
	
	/**
	 * One drag-and-drop controller for the process. onCreate binds it to this activity, which
	 * serves both as its context and as its drop-target selector.
	 */
	public static DnD dnd = new DnD();
	/**
	 * Package-visible static widget manager and host. Each onCreate replaces them, and the host is
	 * created with host id 0.
	 */
	static AppWidgetManager widgetManager; 
	static AppWidgetHost widgetHost;

	/**
	 * The notification-count service binding is process-wide. bindingNotiService stops
	 * getNotiService from starting a second bind while one is still pending.
	 */
	private static INotiService notiService = null;
	private static boolean bindingNotiService = false;
	private static ServiceConnection notiServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Connecting clears the pending flag. A later disconnect only nulls the service, so
			// the next getNotiService call binds again.
			notiService = INotiService.Stub.asInterface(service);
			bindingNotiService = false;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			notiService = null;
		}
	};

	private HotwordServiceClient hotwordServiceClient = new HotwordServiceClient();
	private GeoSensorEventDetector geoSensorEventDetector = new GeoSensorEventDetector();

	/**
	 * screenOn is written by the screen on/off receivers. started is true between onStart and
	 * onStop, and isVisible combines the two.
	 */
	private static boolean screenOn = true;
	private static boolean started = false;
	/**
	 * Set through the static restartOnResume() so that a restart asked for while paused happens at
	 * the next onResume.
	 */
	private static boolean restartOnResume = false;
	/**
	 * One-shot request, consumed by onStop, to close the app drawer without animation when the
	 * activity stops.
	 */
	private static boolean closeAppDrawerOnStop = false;
	
	/**
	 * These receivers are registered together in registerAllReceivers and released in
	 * unregisterAllReceivers during onDestroy.
	 */
	private final BroadcastReceiver screenOffReceiver = new ScreenOffIntentReceiver();
	private final BroadcastReceiver screenOnReceiver = new ScreenOnIntentReceiver();
	private final BroadcastReceiver installShortcutReceiver = new InstallShortcutReceiver(this);
	private final BroadcastReceiver applicationsReceiver = new ApplicationsIntentReceiver();
	private final BroadcastReceiver memCardReceiver = new MemCardReceiver();
	/**
	 * Handler() binds to the looper of the thread that constructs the activity, so onChange runs
	 * on that thread.
	 */
	private ContentObserver contactsObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			onContactsChanged();
		}
	};
	/**
	 * Wall-clock time in milliseconds of the last contacts change, updated by onContactsChanged.
	 */
	static long lastContactsChanged = 0L;
	
	/**
	 * Registered with the application for app-list changes. It refreshes the main board, and also
	 * the folder board when one is in front, without notifying the same board twice.
	 */
	private final Runnable onAppChanged = new Runnable() {
		@Override
		public void run() {
			if(board != null)
				board.onAppInfosChanged();
			Board fb = getFrontBoard();
			if(fb != null && fb != board)
				fb.onAppInfosChanged();
		}
	};
	
	private BroadcastReceiver keyStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The key-status broadcast only produces a toast when the application now reports that
			// it has a key.
			if(app.hasKey())
				showToast(R.string.msg107, Toast.LENGTH_LONG);
		}
	};
	
	private RootLayout root;
	private Board board;
	private Space space;
	private Space folderSpace;
	private FrameLayout frameMenu;
	private RelativeLayout layoutWidget;
	private ImageView btnMic;
	private ViewGroup optionsMenu;
	private View mask;
	private AppDrawer appDrawer;
	private Intent bgService = null;
	private Application app;
	private boolean resumed = false;
	private boolean justPaused = false;
	private boolean closingOptionsMenu = false;
	private boolean restartOnDestroy = false;
	/**
	 * tapCount counts taps whose down came within C.DOUBLE_TAP_DELAY of the previous up. touchSlop
	 * is the movement in pixels that ends a tap.
	 */
	private int tapCount;
	private int touchSlop;
	private long lastUpTime;
	/**
	 * A single-tap action delayed by postAction. A following tap cancels it through clearPosted.
	 */
	private Runnable posted;
	private Runnable startListening;
	/**
	 * While a drag is active, this scrolls the front board's Space by dy each frame and reposts
	 * itself. It stops when dy is 0, when the top or bottom is reached, or when the drag ends. For
	 * example, with scrollY 0 and dy -20 nothing scrolls, because the top is already reached.
	 */
	private Runnable autoScroll = new Runnable() {
		@Override
		public void run() {
			if(dnd.isDragging()) {
				Board b = getFrontBoard();
				Space s = (Space)b.getParent();
				if((dy < 0 && s.getScrollY() > 0) || (dy > 0 && s.getScrollY() < b.getHeight() - s.getHeight())) {
					s.smoothScrollBy(dy);
					root.post(autoScroll);
				}
			}
		}
	};
	/**
	 * Auto-scroll step in pixels, computed in dispatchTouchEvent during drags. Negative scrolls
	 * up, positive scrolls down.
	 */
	private int dy;
	/**
	 * Set on each ACTION_DOWN. When true, onGesture ignores the "d" gesture because the board is
	 * scrolled or the touch began on a scrollable fixed widget.
	 */
	private boolean gestureDownDisabled;
	/**
	 * Reused buffer for getLocationOnScreen, so each drag event does not allocate an array.
	 */
	private int[] pos = new int[2];
	private int downX;
	private int downY;
	/**
	 * Locale captured at creation. onConfigurationChanged compares against it and restarts the
	 * activity when the language changes.
	 */
	private Locale oldLocale;
	private VoiceCommand voiceCommand;
	/**
	 * Posted after an up that ends a multi-tap. It fires "t2" or "t3" only when some multi-tap
	 * gesture is configured; four or more taps do nothing. tapCount is reset in every case.
	 */
	private Runnable onMultiTap = new Runnable() {
		
		@Override
		public void run() {
			if(hasMultiTapAction()) {
				switch(tapCount) {
				case 2:
					onGesture("t2"); break;
				case 3:
					onGesture("t3"); break;
				}
			}
			tapCount = 0;
		}
	};
	/**
	 * Set per touch sequence. scrolling means horizontal motion must not drag a drawer, and
	 * drawing means an edge swipe is moving the menu or the app drawer.
	 */
	private boolean scrolling;
	private boolean drawing;
	/**
	 * Cached result of hasMultiTapAction. null means recompute, and it is reset when the "t2" or
	 * "t3" preference changes.
	 */
	private Boolean hasMTA = null;
	/**
	 * True only while the app drawer's close animation runs. It blocks a second close and the
	 * drawer's use as a drop target.
	 */
	private boolean closingAppDrawer = false;
	/**
	 * The view whose context menu is open, used to route the selected item. It is cleared when the
	 * menu closes.
	 */
	private View menuOn = null;
	/**
	 * The square waiting for a widget or shortcut result. It is held weakly so a square removed
	 * meanwhile can be collected; the result handler then skips it.
	 */
	private WeakReference<Square> target;
	/**
	 * Widget id allocated in bindWidget. It is read again when the bind or configure result
	 * arrives, or when the result carries no id.
	 */
	private int allocWidgetId;
	/**
	 * key and path carry the app key and the pending custom icon path between onPrepareDialog, the
	 * dialog's buttons and the activity-result callbacks. An empty path selects the default icon.
	 */
	private String key;
	/**
	 * Reused screen rectangle for hit tests of the widget strip and folder area.
	 */
	private Rect out = new Rect();
	/**
	 * Records a successful startListening, so stopWidgetHostListening stops the host only after it
	 * has started.
	 */
	private boolean widgetHostStarted = false;
	private StringBuffer path = new StringBuffer();
	private View tipView;
	
	/**
	 * Serializes the main board and writes it under the name "main". A null JSON result means
	 * serialization failed; a toast is shown and nothing is written.
	 */
	private Runnable save = new Runnable() {
		@Override
		public void run() {
			JSONObject o = board.toJSONObject();
			if(o == null)
				showToast(R.string.msg06, Toast.LENGTH_LONG);
			else
				U.saveJSONObject(MainActivity.this, o, "main");
		}
	};
	private OnActivityResult onActivityResultCallback = null;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		// Locked to portrait before super.onCreate, so the first layout already uses that
		// orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		
		touchSlop = getResources().getDimensionPixelSize(R.dimen.touch_slop);
		
		oldLocale = Locale.getDefault();
		// A new instance is being built, so a restart still pending from the old one is dropped.
		restartOnResume = false;

		// Translucent bars. API 19+ uses window flags. API 11 to 18 uses the visibility flag that
		// U.resolveTransparentStatusBarFlag returns, when it is non-zero, and adds LAYOUT_STABLE
		// from API 16.
		if(P.useTranslucentDecor(this)) 
	    {
				Window window = getWindow();
			    if (U.getAPILevel() >= 19) {
		    		if(window != null)
		    			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			    }
			    else if (U.getAPILevel() >= 11) {
			    	int flag = U.resolveTransparentStatusBarFlag();
			    	if(flag != 0) {
			    		if(window != null) {
				    		View decor = window.getDecorView();
				    		if(decor != null) {
				    			if(Build.VERSION.SDK_INT >= 16) 
				    				decor.setSystemUiVisibility(flag | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
				    			else
				    				decor.setSystemUiVisibility(flag);
				    		}
			    		}
			    	}
			    }
	    }
		
		Wallpaper.initialize(this);
		
		app = (Application)this.getApplication();
		
		// A non-zero result from T.loadThemes is a failure code handled by onFailedLoadTheme. The
		// key version is checked only when the themes load.
		int result = T.loadThemes(this);
    	if(result != 0) 
    		onFailedLoadTheme(result);
    	else 
    		checkKeyVersion();
		
		// Full-screen flags are applied before setContentView so the first layout uses the final
		// window size.
		fullScreen(P.isFullScreen(this));
		setContentView(R.layout.activity_main);
		
		// A swipe must travel 50dp before Gesture reports it, and this activity receives the
		// callbacks.
		Gesture.setThreshold(U.PixelFromDP(this, 50));
		Gesture.setListener(this);
		geoSensorEventDetector.onCreate(this, this);
		
		root = (RootLayout)findViewById(R.id.root);
		layoutWidget = (RelativeLayout)findViewById(R.id.layoutWidget);
		
		space = (Space)root.findViewById(R.id.space);
		board = (Board)space.findViewById(R.id.board);
		folderSpace = (Space)root.findViewById(R.id.folderSpace);
		frameMenu = (FrameLayout)root.findViewById(R.id.frameMenu);
		btnMic = (ImageView)findViewById(R.id.btnMic);
		btnMic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(voiceCommand != null)
					voiceCommand.startListening();
			}
		});
		
		// Needs root, so it runs after the view lookups above.
		adjustTranslucentDecorMargins();
		
		widgetManager =  AppWidgetManager.getInstance(getApplicationContext());
		widgetHost = new AppWidgetHost(getApplicationContext(), 0);
		// The host starts listening at once so widget views created by updateWidget and the boards
		// receive updates.
		startWidgetHostListening();
		
		registerAllReceivers();

		app.registerCallbackOnAppChanged(onAppChanged);

		// The second argument is this activity as DnD.DropTargetSelector; the drag slop is the
		// same touch_slop dimension as touchSlop.
		dnd.set(this, this, getResources().getDimensionPixelSize(R.dimen.touch_slop));
		
		updateWidget();
		applyWallpaper();
		
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		
		// At most one voice input is created, and the hotword client wins when both preferences
		// are on. The mic button's visibility depends only on the voice-command preference.
		if(P.useOkGoogle(this))
			hotwordServiceClient.onCreate(this);
		else if(P.useVoiceCommand(this))
			voiceCommand = new VoiceCommand(this);
		if(!P.useVoiceCommand(this))
			btnMic.setVisibility(View.INVISIBLE);
		
		Log.d("SquareHome", "create");
	}

	/**
	 * With translucent bars on API 19+, content is inset by the status bar height at the top, the
	 * navigation bar height at the bottom and the navigation bar width at the right. Otherwise all
	 * three margins are reset to 0. It runs at creation, on configuration changes and when full
	 * screen is toggled.
	 */
	private void adjustTranslucentDecorMargins() {
		View content = root.findViewById(com.ss.iconpack.R.id.content);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)content.getLayoutParams();
		if(U.getAPILevel() >= 19 && P.useTranslucentDecor(this)) {
			params.topMargin = U.getStatusBarHeight(this);
			params.bottomMargin = U.getNaviBarHeight(this);
			params.rightMargin = U.getNaviBarWidth(this);
		}
		else {
			params.rightMargin = 0;
			params.bottomMargin = 0;
			params.topMargin = 0;
		}
		root.updateViewLayout(content, params);
	}

	/**
	 * Asks for a newer key only when the key package is installed with versionCode below 4. A
	 * missing key package is ignored here.
	 */
	private void checkKeyVersion() {
		PackageManager packageManager = getPackageManager();
		PackageInfo info;
		try {
			info = packageManager.getPackageInfo("com.ss.squarehome.key", 0);
		    if (info.versionCode < 4) {
		    	U.askToGetKey(this, R.string.dlg_msg_get_key3);
		    }
		} catch (NameNotFoundException e) {}		
	}

	/**
	 * Maps the theme-load codes 1 to 4 to their dialogs or toast. Any other non-zero code shows
	 * nothing.
	 */
	private void onFailedLoadTheme(int result) {
		switch(result) {
    	case 1:
    		onLowerVersion();
    		break;
    	case 2:
    		onThemeNotInstalled();
    		break;
    	case 3:
    		onPiratedFound();
    		break;
    	case 4:
    		showToast(R.string.msg02, Toast.LENGTH_LONG);
    		break;
    	}
	}

	/**
	 * Shows an informational dialog. Dismissing it, by OK or otherwise, opens the system
	 * application-management screen and finishes this activity.
	 */
	private void onPiratedFound() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dlg_title_pirated).setMessage(R.string.dlg_msg_pirated);
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dlg = builder.create();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent intent = U.getActionMainIntentOf("com.android.settings", "com.android.settings.applications.ManageApplications");
				startActivity(intent);
				finish();
			}
		});
		dlg.show();
	}

	/**
	 * Chooses which package to offer from the store. The main theme is offered if it is set and
	 * missing. If it is set and installed, or empty, the app-drawer theme is offered instead.
	 */
	private void onThemeNotInstalled() {
		String theme = P.getTheme(getApplicationContext());
		
		if(theme != null && theme.length() > 0) {
			try {
				// The lookup succeeding means the main theme is installed, so it is not the
				// missing one.
				getPackageManager().getPackageInfo(theme, 0);
				theme = null;
			} catch (NameNotFoundException e) {}
		} 
		
		if(theme == null || theme.length() == 0) 
			theme = P.getAppDrawerTheme(getApplicationContext());
		
		// A null store intent means no dialog is shown at all.
		final Intent intent = U.getMarketOpenIntent(this, theme);
		if(intent != null) {
			U.showAlertDialog(this, R.string.dlg_title_not_installed, R.string.dlg_msg_theme_not_installed,
					android.R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								MainActivity.this.startActivity(intent);
							} catch (Exception e) {
							}
							
						}
					}, android.R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Resetting the theme with the listener unregistered keeps
							// onSharedPreferenceChanged from restarting the activity for each key
							// the reset writes.
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				    		prefs.unregisterOnSharedPreferenceChangeListener(MainActivity.this);
				    		P.resetTheme(getApplicationContext());
				    		prefs.registerOnSharedPreferenceChangeListener(MainActivity.this);
							
						}
					}, 0, null);
		}
	}

	/**
	 * Offers this app's own store page. NEW_TASK is set on the intent, and a failed launch shows
	 * the exception message.
	 */
	private void onLowerVersion() {
		U.showAlertDialog(this, R.string.dlg_title_too_low_version, R.string.dlg_msg_too_low_version,
				android.R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = U.getMarketOpenIntent(MainActivity.this, MainActivity.this.getPackageName());
						if(intent != null) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								MainActivity.this.startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
						else
							Toast.makeText(MainActivity.this, "No available store!", Toast.LENGTH_LONG).show();
					}
				}, android.R.string.no, null, 0, null);
	}
	
	/**
	 * Chooses among three wallpaper sources: a custom image file, the system wallpaper shown
	 * through the window, or the theme's drawable. The theme drawable is also the fallback when
	 * the custom image cannot be used. The scroller follows the system wallpaper only in the
	 * system case.
	 */
	public void applyWallpaper() {
		space.setSystemWallpaperScroller(P.getWallpaper(this) == P.WALLPAPER_SYSTEM);
		Window window = getWindow();
		switch(P.getWallpaper(this)) {
		case P.WALLPAPER_CUSTOM:
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(C.getCustomWallpaperPath(this));
				if(bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
					DisplayMetrics m = getResources().getDisplayMetrics();
					int max = Math.max(m.widthPixels, m.heightPixels);
					// Images taller than the larger screen side are scaled down keeping their
					// aspect. For example, a 3000x4000 image on a 1080x1920 screen gives a scale
					// of 1920/4000 = 0.48, which yields 1440x1920.
					if(bitmap.getHeight() > max) {
						float scale = (float)max / bitmap.getHeight();
						Bitmap bm = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale), true);
						bitmap.recycle();
						bitmap = bm;
					}
					// The window's system wallpaper is turned off so it does not show behind the
					// custom bitmap.
					window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
					root.setWallpaper(new BitmapDrawable(getResources(), bitmap), false);
					if(P.blurWallpaper(this)) {
						final Bitmap wallpaper = bitmap;
						Thread t = new Thread() {
							
							@Override
							public void run() {
								// Blurs with radius 15 off the UI thread at minimum priority, then
								// swaps the result in on the UI thread. The posted check covers an
								// activity destroyed in the meantime (root nulled) and blur being
								// switched off since.
								final Bitmap blurred = U.fastblur(wallpaper, 15);
								if(blurred != null && root != null) {
									root.post(new Runnable() {
										
										@Override
										public void run() {
											if(root != null && P.blurWallpaper(getApplicationContext())) {
												root.setWallpaper(new BitmapDrawable(getResources(), blurred), false);
												root.invalidate();
											}
										}
									});
								}
							}
						};
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
					}
					root.invalidate();
					// The custom image was applied, so the theme fallback below is skipped.
					return;
				}
			}
			catch(OutOfMemoryError e) {
				e.printStackTrace();
			}
			// An image that fails to decode, has no size or runs out of memory falls through to
			// the theme wallpaper.
			break;
		case P.WALLPAPER_SYSTEM:
			// The window draws the system wallpaper itself, so the root gets no wallpaper
			// drawable.
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			root.setWallpaper(null, false);
			root.invalidate();
			return;
		}
		
		window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
		// Theme wallpaper. T.fitWallpaperToScreen chooses whether it is fitted to the screen.
		root.setWallpaper(T.getDrawable(this, T.D_WALLPAPER, false), T.fitWallpaperToScreen());
		root.invalidate();
	}

	@SuppressLint("NewApi")
	private void registerAllReceivers() {
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		// Install-shortcut requests from other apps are forwarded through InstallShortcutReceiver
		// to onInstallShortcut.
		registerReceiver(installShortcutReceiver, new IntentFilter("com.android.launcher.action.INSTALL_SHORTCUT"));
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package add, remove and change broadcasts carry a package: URI, so the filter must
		// declare that scheme to match them.
		filter.addDataScheme("package");
		registerReceiver(applicationsReceiver, filter);
		// External-application broadcasts carry no data URI. A filter with a data scheme would not
		// match them, so they get a second, schemeless filter for the same receiver.
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
		filter2.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
		registerReceiver(applicationsReceiver, filter2);
		
		IntentFilter filter3 = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		// Mount broadcasts carry a file: URI, hence the scheme on this filter.
		filter3.addDataScheme("file");
		registerReceiver(memCardReceiver, filter3);
		
		registerReceiver(keyStatusChangeReceiver, new IntentFilter("com.ss.squarehome.key.STATUS_CHANGED"));
		// true also reports changes under descendant URIs of the contacts data table.
		getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, contactsObserver);
	}
	
	/**
	 * Shutdown order: voice input and the notification service are released first, then preference
	 * and app-change callbacks, then the widget host, receivers, drawer, folder and board. Finally
	 * the view fields are nulled so posted runnables that check root or board for null do nothing.
	 */
	@Override
	protected void onDestroy() {
		if(P.useOkGoogle(this))
			hotwordServiceClient.onDestroy();
		if(voiceCommand != null)
			voiceCommand = null;
		// A non-null notiService shows the service connection is bound, so unbinding is attempted
		// only then.
		if (notiService != null) {
			try {
				unbindService(notiServiceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

		NotiPanelExpander.destroy(this);
		// The background service started in onStop is stopped when the activity goes away.
		if(bgService != null) {
			stopService(bgService);
		}

		app.unregisterCallbackOnAppChanged(onAppChanged);

		Wallpaper.finalize(this);
		
		super.onDestroy();
		
		stopWidgetHostListening();
		unregisterAllReceivers();

		destroyAppDrawer();
		closeFolder(false);
		board.destroy();

		root.removeAllViews();
		root.setBackgroundColor(Color.TRANSPARENT);
		root = null;
		layoutWidget = null;
		board = null;
		folderSpace = null;
		frameMenu = null;
		mask = null;
		appDrawer = null;
		app = null;

		Log.d("SquareHome", "destroy");

		// Set by restart() below API 11. The same launch intent is started again without any
		// transition animation.
		if(restartOnDestroy) {
        	Intent intent = getIntent();
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	startActivity(intent);
        	overridePendingTransition(0, 0);
		}
	}

	private void unregisterAllReceivers() {
		unregisterReceiver(screenOffReceiver);
		unregisterReceiver(screenOnReceiver);
		unregisterReceiver(installShortcutReceiver);
		unregisterReceiver(applicationsReceiver);
		unregisterReceiver(memCardReceiver);
		// Only this unregister is wrapped, so a failure there cannot stop the contacts observer
		// from being removed.
		try { unregisterReceiver(keyStatusChangeReceiver); } catch(Exception e) {}
		getContentResolver().unregisterContentObserver(contactsObserver);
	}
	
	/**
	 * Becoming started stops the background service from onStop and tells the boards they are
	 * visible, but only if the screen is on. While it is off, the screen-on receiver does that.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if(bgService != null)
			stopService(bgService);
		
		started = true;

		if(voiceCommand != null)
			voiceCommand.onStart();
		
		if(screenOn) {
			onVisibilityChanged();
		}
		
		Log.d("SquareHome", "start");
	}

	@Override
	protected void onStop() {
		// Cleared so onNewIntent can tell a pause-and-resume from a full stop.
		justPaused = false;
		
		super.onStop();
		
		started = false;
		if(optionsMenu != null) closeOptionsMenu();
		// A one-shot request, closed without animation because the activity is no longer started.
		if(closeAppDrawerOnStop) {
			closeAppDrawer(false);
			closeAppDrawerOnStop = false;
		}

		// The background service runs only while the activity is stopped; onStart stops it again.
		if(bgService == null) bgService = new Intent(this, BackgroundService.class);
		startService(bgService);

		if(voiceCommand != null) {
			voiceCommand.onStop();
			btnMic.clearAnimation();
		}
		
		if(screenOn) {
			onVisibilityChanged();
		}
		
		Log.d("SquareHome", "stop");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Posted so the closing happens after the intent is delivered and the views settle. The
		// board scrolls back to the top only if the activity was paused and not stopped since.
		root.post(new Runnable() {
			
			@Override
			public void run() {
				if(optionsMenu != null && !closingOptionsMenu) closeOptionsMenu();
				if(appDrawer != null && appDrawer.getVisibility() == View.VISIBLE && !closingAppDrawer) closeAppDrawer(true);
				closeFolder(true);
				if(justPaused)
					space.smoothScrollTo(0);
			}
		});
		
		Log.d("SquareHome", "onNewIntent");
	}
	
	/**
	 * The runnable is built once and keeps the delay of the first call. It retries at that delay
	 * until the applications are loaded, then starts listening. For example,
	 * postStartListening(3000) tries at 3s, 6s and so on.
	 */
	public void postStartListening(final long delay) {
		if(startListening == null)
			startListening = new Runnable() {
			@Override
			public void run() {
				if(Application.isApplicationsLoaded()) {
					if(voiceCommand != null)
						voiceCommand.startListening();
				}
				else
					root.postDelayed(this, delay);
			}
		};
		root.postDelayed(startListening, delay);
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		
		resumed = true;

		// Realigns the system wallpaper offset with the board's scroll after returning.
		if(P.getWallpaper(this) == P.WALLPAPER_SYSTEM)
			space.adjustSystemWallpaperPosition();
		
		Log.d("SquareHome", "resume");

		// On API 19+ a closed folder can leave views and an animation in folderSpace. The main
		// board's alpha is restored from the 0 that openFolder's animation listener set.
		if(U.getAPILevel() >= 19 && folderSpace.getVisibility() != View.VISIBLE) {
			folderSpace.removeAllViews();
			folderSpace.clearAnimation();
			board.setAlpha(1f);
		}
		
		if(U.isInstalledOnExternalStorage(this)) {
			showToast(R.string.msg37, Toast.LENGTH_LONG);
		}
				
		// A pending restart takes the place of all the first-run prompts below.
		if(restartOnResume) {
			restartOnResume = false;
			restart();
		}
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	// The tip is shown once ever, tracked by the "tipShown" flag.
	    	if(!prefs.getBoolean("tipShown", false)) {
	    		showTip();
	    		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putBoolean("tipShown", true);
				editor.commit();
	    	}
	    	// Without a key, the get-key prompt appears at most once per app version:
	    	// "lastShownSupport" stores the version it was last shown for. It appears only when
	    	// the key package is not installed.
	    	if(!((Application)getApplication()).hasKey()) {
	    		String lastShownSupport = prefs.getString("lastShownSupport", "");
	    		String version = getVersion();
	    		if(!lastShownSupport.equals(version)) {
		    		try {
						getPackageManager().getPackageInfo("com.ss.squarehome.key", 0);
					} catch (NameNotFoundException e) {
						U.askToGetKey(this, R.string.dlg_msg_get_key1);
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
						editor.putString("lastShownSupport", version);
						editor.commit();
					}    			
	    		}
	    	}
	    	// Listening starts 3 seconds after resume, retrying until the apps are loaded.
	    	if(P.useVoiceCommand(this) && P.listenOnResume(this))
	    		postStartListening(3000);
	    	// Hotword detection is requested only with window focus; onWindowFocusChanged handles
	    	// later focus changes.
	    	if(P.useOkGoogle(this) && hasWindowFocus())
        		hotwordServiceClient.requestHotwordDetection(true);
		}
	}

	/**
	 * Adds the tip overlay once. It is clickable so touches do not reach the board, and
	 * dispatchTouchEvent also skips gestures while tipView is set.
	 */
	private void showTip() {
		if(tipView == null) {
			tipView = View.inflate(this, R.layout.layout_tip, null);
			tipView.setClickable(true);
			tipView.findViewById(R.id.btnOk).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					root.removeView(tipView);
					tipView = null;
				}
			});
			root.addView(tipView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Returns this package's versionName, or an empty string if the lookup fails.
	 */
	public String getVersion() {
		String s = "";
		try {
			s = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			s = "";
		}
		return s;
	}

	@Override
	protected void onPause() {
		// Stays true until onStop, so onNewIntent can tell a pause-and-resume apart.
		justPaused = true;
		
		resumed = false;
		super.onPause();

		if(Resize.isStarted())
			Resize.stopResizing();
		if(voiceCommand != null) {
			voiceCommand.stopListening();
			root.removeCallbacks(startListening);
		}
		if(P.useOkGoogle(this))
			hotwordServiceClient.requestHotwordDetection(false);
		
		Log.d("SquareHome", "pause");
	}

	/**
	 * Square size is computed before the board is laid out. The wallpaper dimension is set on the
	 * application's handler, while the board and app lists load on a new thread. The app drawer is
	 * created afterwards on the UI thread, and only if the activity has not been destroyed
	 * meanwhile.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

        Square.initializeSquareSize(this);
		
        Application.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				Wallpaper.setWallpaperDimension(MainActivity.this);
				if(space != null)
					space.adjustSystemWallpaperPosition();
			}
		});
        
		Thread t = new Thread() {
			
			@Override
			public void run() {
				try {
					// Runs off the UI thread. Any exception is printed, and the drawer is then not
					// created.
					board.initialize(MainActivity.this);
					if(app != null) {
						app.loadNotHiddens();
						app.startLoadingAllApps(null);
					}
					root.post(new Runnable() {
						
						@Override
						public void run() {
							if(root != null) 
								initializeAppDrawer();
						}
					});
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		Log.d("SquareHome", "attachedToWindow");
	}

	/**
	 * With focus, the notification expander is released and geo-sensor gestures are detected;
	 * losing focus stops detection. Hotword detection follows focus when enabled.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if(hasFocus) {
    		NotiPanelExpander.destroy(this);
        	geoSensorEventDetector.startDetection();
        }
        else {
        	geoSensorEventDetector.stopDetection();
        }
        
        if(P.useOkGoogle(this))
    		hotwordServiceClient.requestHotwordDetection(hasFocus);
        
        root.postInvalidate();

        Log.d("SquareHome", "hasFocus = " + hasFocus);
	}
	
	/**
	 * These three ids are consumed without action, because the options-menu list handles its own
	 * item clicks in buildOptionsMenu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.string.menu_preferences:
		case R.string.menu_wallpaper:
		case R.string.menu_lock:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Each row is {string id, icon id}. The lock row reflects the locked state when the menu is
	 * built, and a new menu is built on each attach, so it stays current. Clicks dispatch on the
	 * string id; settings and about leave the menu open.
	 */
	private ViewGroup buildOptionsMenu() {
		final int[][] list = new int[][] {
			{ R.string.menu_wallpaper, R.drawable.ic_wallpaper },
			{ R.string.menu_settings, R.drawable.ic_setting },
			{ R.string.menu_preferences, R.drawable.ic_preferences },
			{ P.isLocked(this) ? R.string.menu_unlock : R.string.menu_lock, 
					P.isLocked(this) ? R.drawable.ic_unlocked : R.drawable.ic_locked},
			{ R.string.menu_about, R.drawable.ic_info },
		};
		
		View menu = View.inflate(this, R.layout.layout_options_menu, null);
		ListView listView = (ListView) menu.findViewById(R.id.list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch(list[position][0]) {
				case R.string.menu_settings:
					U.startActivitySafely(getApplicationContext(), null, new Intent(Settings.ACTION_SETTINGS));
					break;
				case R.string.menu_preferences:
					onPreferences();	
					break;
				case R.string.menu_about:
					U.startActivitySafely(getApplicationContext(), null, 
							new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.official_site))));
					break;
				case R.string.menu_wallpaper:
					getFrontBoard().onActionWallpaper();
					closeOptionsMenu();
					break;
				case R.string.menu_lock:
					P.setLocked(getApplicationContext(), true);
					closeOptionsMenu();
					showToast(R.string.msg09, Toast.LENGTH_LONG);
					break;
				case R.string.menu_unlock:
					P.setLocked(getApplicationContext(), false);
					closeOptionsMenu();
					showToast(R.string.msg10, Toast.LENGTH_LONG);
					break;
				}
			}
		});
		
		// Resource id 0 is never inflated, because getView inflates item_options_menu itself and
		// reuses a recycled row when one is given.
		ArrayAdapter<int[]> adapter = new ArrayAdapter<int[]>(this, 0, list) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if(view == null)
					view = View.inflate(getContext(), R.layout.item_options_menu, null);
				ImageView icon = (ImageView)view.findViewById(R.id.icon);
				TextView text = (TextView)view.findViewById(R.id.text);
				icon.setImageResource(list[position][1]);
				text.setText(list[position][0]);
				return view;
			}
		};
		listView.setAdapter(adapter);
		
		return (ViewGroup)menu;
	}
	
	/**
	 * x is how far the finger has moved right from the left edge. During the drag the menu only
	 * peeks in by up to 15dp, via scrollTo(width - min(15dp, x)). For example, with width 660px,
	 * 15dp = 45px and x = 200, it scrolls to 615 and 45px show. Before layout the width is 0 and
	 * nothing happens.
	 */
	private void onDrawOptionsMenu(int x) {
		if(optionsMenu == null) attachOptionsMenu();
		if(optionsMenu.getWidth() > 0) {
			if(optionsMenu.getVisibility() != View.VISIBLE) 
				optionsMenu.setVisibility(View.VISIBLE);
			optionsMenu.scrollTo(optionsMenu.getWidth() - Math.min(U.PixelFromDP(this, 15), x), 0);
		}		
	}

	/**
	 * Disables the app drawer, then adds a clickable dim mask over the content and a 220dp-wide
	 * menu at the left. Both start invisible, with the menu scrolled a full width so its content
	 * lies off-screen.
	 */
	private void attachOptionsMenu() {
		if(appDrawer != null)
			appDrawer.setEnabled(false);
		
		mask = new ImageView(this);
		mask.setVisibility(View.INVISIBLE);
		mask.setClickable(true);
		mask.setBackgroundColor(0x60000000);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_TOP, com.ss.iconpack.R.id.content);
		params.addRule(RelativeLayout.ALIGN_BOTTOM, com.ss.iconpack.R.id.content);
		params.addRule(RelativeLayout.ALIGN_RIGHT, com.ss.iconpack.R.id.content);
		root.addView(mask, params);

		optionsMenu = buildOptionsMenu();
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(U.PixelFromDP(this, 220), ViewGroup.LayoutParams.MATCH_PARENT);
		params1.addRule(RelativeLayout.ALIGN_TOP, com.ss.iconpack.R.id.content);
		params1.addRule(RelativeLayout.ALIGN_BOTTOM, com.ss.iconpack.R.id.content);
		params1.addRule(RelativeLayout.ALIGN_LEFT, com.ss.iconpack.R.id.content);
		root.addView(optionsMenu, params1);
		optionsMenu.setVisibility(View.INVISIBLE);
		optionsMenu.scrollTo(params1.width, 0);
	}

	/**
	 * When no menu is attached yet, it attaches one and calls itself again after layout. Otherwise
	 * it slides the menu from its current scroll to 0 and fades the mask in. The duration is
	 * C.DRAW_DURATION times x over the root width; for example, x = 615 on a 1080px root takes
	 * about 57% of it. If the root still has no width, the menu and mask are removed instead of
	 * shown.
	 */
	@Override
	public void openOptionsMenu() {
		if(optionsMenu == null) {
			attachOptionsMenu();
			onDrawerStateChanged();
			
			root.post(new Runnable() {
				@Override
				public void run() {
					openOptionsMenu();	
				}
			});
		}
		else {
			if (root.getWidth() > 0) {
				optionsMenu.setVisibility(View.VISIBLE);
				closingOptionsMenu = false;
				
				int x = optionsMenu.getScrollX();
				// Setting the scroll to 0 while translating from -x keeps the menu visually where
				// it was at the start, so the slide is continuous.
				Animation ani = new TranslateAnimation(-(x), 0, 0, 0);
				long duration = Math.max(0L, C.DRAW_DURATION * x / root.getWidth());
				ani.setDuration(duration);
				ani.setInterpolator(new DecelerateInterpolator());
				optionsMenu.scrollTo(0, 0);
				optionsMenu.startAnimation(ani);
				
				Animation ani1 = new AlphaAnimation(0f, 1f);
				ani1.setDuration(duration);
				mask.startAnimation(ani1);
				mask.setVisibility(View.VISIBLE);
			} 
			else {
				root.removeView(optionsMenu);
				root.removeView(mask);
				optionsMenu = null;
				mask = null;
			}			
		}
	}
	
	@Override
	public void closeOptionsMenu() {
		// Re-entry is ignored while the close animation runs.
		if(closingOptionsMenu) return;
		
		// Expects the menu to be attached. The close is animated only when the activity is started
		// and the menu is laid out; otherwise it is torn down at once.
		if(started && optionsMenu.getWidth() > 0) {
			closingOptionsMenu = true;
			int x = optionsMenu.getScrollX();
			Animation ani = new TranslateAnimation(-(x), -optionsMenu.getWidth(), 0, 0);
			// 280ms scaled by the part still to travel. For example, width 660: x = 0 gives 280ms
			// and x = 330 gives 140ms.
			long duration = Math.max(0L, 280L * (optionsMenu.getWidth() - x) / optionsMenu.getWidth());
			ani.setDuration(duration);
			ani.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Teardown at the end of the animation. The app drawer is re-enabled only if
					// it is still showing and not itself closing, and the boards then learn the
					// drawer state.
					closingOptionsMenu = false;
					
					root.removeView(optionsMenu);
					root.removeView(mask);
					optionsMenu = null;
					mask = null;
					if(appDrawer != null && appDrawer.getVisibility() == View.VISIBLE && !closingAppDrawer)
						appDrawer.setEnabled(true);
						
					onDrawerStateChanged();
				}
			});
			optionsMenu.scrollTo(0, 0);
			optionsMenu.startAnimation(ani);
			
			Animation ani1 = new AlphaAnimation(1f, 0f);
			ani1.setDuration(duration);
			mask.startAnimation(ani1);
		}
		else {
			closingOptionsMenu = false;
			
			root.removeView(optionsMenu);
			root.removeView(mask);
			optionsMenu = null;
			mask = null;
			if(appDrawer != null && appDrawer.getVisibility() == View.VISIBLE && !closingAppDrawer)
				appDrawer.setEnabled(true);
			
			onDrawerStateChanged();
		}
	}

	/**
	 * Picks the preferences screen variant by API level: 13+, 11 to 12, or older.
	 */
	public void onPreferences() {
		if(U.getAPILevel() >= 13)
			startActivity(new Intent(this, PreferencesActivity13.class));
		else if(U.getAPILevel() >= 11)
			startActivity(new Intent(this, PreferencesActivity11.class));
		else
			startActivity(new Intent(this, PreferencesActivity.class));
	}

	/**
	 * Asks onStop to close the app drawer once, without animation.
	 */
	public static void setCloseAppDrawerOnStop(boolean close) {
		closeAppDrawerOnStop = close;
	}
	
	/**
	 * While resumed, API 11+ recreates the activity in a post. Older levels finish and let
	 * onDestroy relaunch the intent. When not resumed, the restart is deferred to the next
	 * onResume.
	 */
	@SuppressLint("NewApi")
	public void restart() {
		if(resumed) {
			if(U.getAPILevel() >= 11)
				root.post(new Runnable() {
					@Override
					public void run() {
				    	MainActivity.this.recreate();
					}
				});
			else {
				restartOnDestroy = true;
				finish();
				overridePendingTransition(0, 0);
			}
			Log.d("SquareHome", "restarting...");
		}
		else 
			restartOnResume();
	}
	
	public static void restartOnResume() {
		restartOnResume = true;
	}
	
	public RootLayout getRoot() {
		return root;
	}
	
	public int getSpaceHeight() {
		return space.getHeight();
	}
	
	/**
	 * FULLSCREEN goes through the window attributes, and LAYOUT_NO_LIMITS is toggled together with
	 * it.
	 */
	public void fullScreen(boolean enable) {
        if (enable) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
		
	}
	
	/**
	 * The folder board counts as front only while folderSpace holds it and has no unfinished
	 * animation, so during the open and close animations the main board is returned.
	 */
	public Board getFrontBoard() {
		return (folderSpace != null && folderSpace.getChildCount() > 0 && !isFolderClosing()) ? (Board)folderSpace.getChildAt(0) : board;
	}
	
	public Board getMainBoard() {
		return board;
	}
	
	/**
	 * Order of handling: a down stops voice listening, and resize mode takes the event first.
	 * Otherwise the drag controller sees every event, gestures see it when no drawer, menu or tip
	 * is showing, and drags drive auto-scroll. Without a drag, the code tracks taps, vertical
	 * scrolls and edge swipes before passing the event on.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean ret;
		
		if(voiceCommand != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			if(startListening != null)
				root.removeCallbacks(startListening);
			voiceCommand.stopListening();
		}
		
		if(Resize.onTouchEvent(event))
			ret = true;
		else {
			dnd.onTouchEvent(event);
		
			if(!isDrawerOpen() && tipView == null) Gesture.onTouchEvent(event);
		
			// During a drag the gesture is cancelled. Within 35dp of the Space's top or bottom, dy
			// becomes the signed overshoot into that band. For example, with 35dp = 105px and a
			// Space 1600px high, y = 50 gives dy = -55, y = 1550 gives 1550 - 1495 = 55, and y in
			// between gives 0.
			if(dnd.isDragging()) {
				Gesture.cancel();
				float threshold = U.PixelFromDP(this, 35);
				Space s = (Space)getFrontBoard().getParent();
				s.getLocationOnScreen(pos);
				float y = event.getRawY() - pos[1];
				if(y < threshold) 
					dy = (int)(y-  threshold);
				else if(y > s.getHeight() - threshold)
					dy = (int)(y - (s.getHeight() - threshold));
				else
					dy = 0;
				root.removeCallbacks(autoScroll);
				root.post(autoScroll);
			}
			else {
				int x = (int)event.getX();
				int y = (int)event.getY();
				switch(event.getAction()) {
				// scrolling starts true for touches away from both edges, inside an open drawer,
				// or over the tip, so no edge swipe can start there.
				case MotionEvent.ACTION_DOWN: {
					downX = x;
					downY = y;
					
					U.getScreenRectOf(layoutWidget, out);
					// Downward gestures are off when the board is scrolled down, or when the touch
					// is on a fixed widget that has a scrollable child view.
					gestureDownDisabled = (((Space)getFrontBoard().getParent()).getScrollY() > 0) 
								|| (out.contains((int)event.getRawX(), (int)event.getRawY()) && U.hasScrollableChildView(layoutWidget));
					int edge = U.PixelFromDP(this, C.DRAW_AREA);
					scrolling = (root != null && x > edge && x < root.getWidth() - edge) || (isDrawerOpen() && downX >= Math.min(appDrawer.getLeft(), edge))
							|| tipView != null;
					drawing = false;
					
					root.removeCallbacks(onMultiTap);
					// A down within C.DOUBLE_TAP_DELAY of the last up counts as another tap and
					// cancels any pending single-tap action. Returning true keeps it from the
					// views, so the extra tap does not click a tile.
					if((lastUpTime + C.DOUBLE_TAP_DELAY) > System.currentTimeMillis()) {
						tapCount++;
						onEnterToMultiTap();
						return true;
					}
					tapCount = 1;
					break;
				}
				case MotionEvent.ACTION_MOVE:
					// The first move beyond touchSlop decides: vertical motion means scrolling,
					// horizontal means an edge drag. For a drag, a cancel is sent to the board so
					// its tiles drop the press.
					if(!scrolling && !drawing) {
						if(Math.abs(downY - y) >= touchSlop)
							scrolling = true;
						else if(Math.abs(downX - x) >= touchSlop) {
							drawing = true;
							// Below API 14 a copy carries the cancel. Otherwise the event's action
							// is changed and restored so the view tree still receives a move.
							if(U.getAPILevel() < 14) {
								MotionEvent ev = MotionEvent.obtainNoHistory(event);
								ev.setAction(MotionEvent.ACTION_CANCEL);
								board.dispatchTouchEvent(ev);
								ev.recycle();
							}
							else {
								event.setAction(MotionEvent.ACTION_CANCEL);
								board.dispatchTouchEvent(event);
								event.setAction(MotionEvent.ACTION_MOVE);
							}
						}
					}
					// Any movement beyond the slop ends multi-tap counting.
					if(Math.abs(downY - y) >= touchSlop || Math.abs(downX - x) >= touchSlop) tapCount = 0;
					if(drawing) {
						int edge = U.PixelFromDP(this, C.DRAW_AREA);
						// The left edge opens the options menu only when no folder is in front;
						// the right edge peeks the app drawer.
						if(downX < edge && getFrontBoard() == board)
							onDrawOptionsMenu(x - downX);
						else if(root.getWidth() - edge < downX)
							onDrawAppDrawer(downX - x);
					}
					break;
				case MotionEvent.ACTION_UP:
					lastUpTime = System.currentTimeMillis();
					// A multi-tap fires only after a further C.DOUBLE_TAP_DELAY with no new down,
					// which would remove it.
					if(tapCount > 1) root.postDelayed(onMultiTap, C.DOUBLE_TAP_DELAY);
					if(drawing) {
						int edge = U.PixelFromDP(this, C.DRAW_AREA);
						float threshold = U.PixelFromDP(this, C.DRAW_THRESHOLD);
						if(downX < edge && getFrontBoard() == board) {
							// Releasing more than C.DRAW_THRESHOLD dp from the start opens the
							// drawer or menu; a shorter drag closes it again.
							if(Math.abs(x - downX) > threshold)
								openOptionsMenu();
							else
								closeOptionsMenu();
						}
						else if(root.getWidth() - edge < downX) {
							if(Math.abs(downX - x) > threshold)
								openAppDrawer();
							else
								closeAppDrawer(true);
						}
					}
					break;
				}
			}
			// Apart from resize mode and the early multi-tap return, every event still reaches the
			// view tree.
			ret = super.dispatchTouchEvent(event);
		}
		return ret;
	}
	
	/**
	 * Cancels the single-tap action that the first tap scheduled.
	 */
	private void onEnterToMultiTap() {
		clearPosted();
	}

	/**
	 * Multi-tap is configured when "t2" or "t3" has a non-zero action or a non-null intent. The
	 * answer is cached until those preferences change.
	 */
	private boolean hasMultiTapAction() {
		if(hasMTA == null)
			hasMTA = (P.getGestureAction(this, "t2") != 0 || P.getGestureAction(this, "t3") != 0 
				|| P.getGestureIntent(this, "t2") != null || P.getGestureIntent(this, "t3") != null);
		return hasMTA;
	}

	/**
	 * Replaces any pending single-tap action. It is delayed by C.DOUBLE_TAP_DELAY only when
	 * multi-tap gestures exist, so a second tap can still cancel it, and it is dropped once a
	 * multi-tap is under way.
	 */
	public void postAction(Runnable action) {
		clearPosted();
		if(tapCount < 2) {
			posted = action;
			root.postDelayed(action, hasMultiTapAction() ? C.DOUBLE_TAP_DELAY : 0);			
		}
	}

	private void clearPosted() {
		if(posted != null) {	
			root.removeCallbacks(posted);
			posted = null;
		}
	}
	
	public void clearMultitap() {
		root.removeCallbacks(onMultiTap);
	}
	
	/**
	 * Built once, after the apps load. Its width is C.APP_DRAWER_WIDTH_SCALE percent of the screen
	 * width, so a scale of 80 on a 1080px screen gives 864px. It is aligned to the content's right
	 * edge and stays invisible and disabled until opened.
	 */
	private void initializeAppDrawer() {
		if(appDrawer == null) {
			appDrawer = (AppDrawer)View.inflate(this, R.layout.layout_app_drawer, null);
			appDrawer.initialize(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * C.APP_DRAWER_WIDTH_SCALE / 100, ViewGroup.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ALIGN_TOP, com.ss.iconpack.R.id.content);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, com.ss.iconpack.R.id.content);
			params.addRule(RelativeLayout.ALIGN_RIGHT, com.ss.iconpack.R.id.content);
			root.addView(appDrawer, params);
			appDrawer.setVisibility(View.INVISIBLE);
			appDrawer.setEnabled(false);
		}
	}
	
	/**
	 * Closes the drawer without animation, then removes and destroys it. Calling it again does
	 * nothing.
	 */
	private void destroyAppDrawer() {
		if(appDrawer != null) {
			closeAppDrawer(false);
			root.removeView(appDrawer);
			appDrawer.destroy();
			appDrawer = null;
		}
	}
	
	/**
	 * x is how far the finger has moved left from the right edge. A negative scroll pushes the
	 * drawer's content right so only up to 15dp shows. For example, width 900, 15dp = 45px and x =
	 * 200 give scrollTo(-855).
	 */
	private void onDrawAppDrawer(int x) {
		if(appDrawer != null) {
			if (appDrawer.getVisibility() != View.VISIBLE) {
				appDrawer.setVisibility(View.VISIBLE);
				onDrawerStateChanged();
			}
			appDrawer.scrollTo(Math.min(0, -(appDrawer.getWidth() - Math.min(U.PixelFromDP(this, 15), x))), 0);
		}		
	}
	
	public void openAppDrawer() {
		// Needs a drawer that has been laid out; before layout the call is ignored.
		if(appDrawer == null || appDrawer.getWidth() == 0) return;
		
		if(Resize.isStarted())
			Resize.stopResizing();
		Board b = getFrontBoard();
		if(b != null) {
			if(b.isSelecting()) b.stopSelecting();
			if(appDrawer.getVisibility() != View.VISIBLE) {
				appDrawer.setVisibility(View.VISIBLE);
				onDrawerStateChanged();
			}
			// A scroll of 0 on a drawer that was not peeking is treated as fully hidden, so the
			// slide starts one width away.
			int startScroll = (appDrawer.getScrollX() == 0) ? -appDrawer.getWidth() : appDrawer.getScrollX();
			Animation ani = new TranslateAnimation(-startScroll, 0, 0, 0);
			// The duration scales with the distance left: a start at -450 on a 900px drawer takes
			// half of C.DRAW_DURATION.
			ani.setDuration(Math.max(0L, C.DRAW_DURATION * (-startScroll) / appDrawer.getWidth()));
			ani.setInterpolator(new DecelerateInterpolator());
			ani.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					appDrawer.setEnabled(true);
					// Input is enabled only once the slide ends. While the drawer is open, the
					// window resizes for the soft keyboard; closing returns it to pan.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			});
			appDrawer.scrollTo(0, 0);
			appDrawer.startAnimation(ani);
		}
	}

	/**
	 * Ignored when there is no drawer or a close is already running. The close is animated only
	 * when asked and the activity is started, sliding one width to the right. The duration is
	 * C.DRAW_DURATION times (width + scrollX) over the width, so a fully open drawer (scrollX 0)
	 * takes the full duration.
	 */
	public void closeAppDrawer(boolean animate) {
		if(appDrawer == null) return;
		if(closingAppDrawer) return;
		
		if(animate && started) {
			closingAppDrawer = true;
			appDrawer.setEnabled(false);
			int x = appDrawer.getScrollX();
			Animation ani = new TranslateAnimation(-x, appDrawer.getWidth(), 0, 0);
			ani.setDuration(Math.max(0L, C.DRAW_DURATION * (appDrawer.getWidth() + x) / appDrawer.getWidth()));
			ani.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					appDrawer.setVisibility(View.INVISIBLE);
					appDrawer.setEnabled(false);
					appDrawer.onClose();
					closingAppDrawer = false;
					onDrawerStateChanged();
				}
			});
			appDrawer.scrollTo(0, 0);
			appDrawer.startAnimation(ani);
		}
		else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			appDrawer.setVisibility(View.INVISIBLE);
			appDrawer.setEnabled(false);
			appDrawer.onClose();
			onDrawerStateChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(voiceCommand != null)
			voiceCommand.stopListening();
		// The menu key toggles the options menu and is always consumed; voice listening stops on
		// any key.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			if(optionsMenu != null && !closingOptionsMenu)
				closeOptionsMenu();
			else 
				openOptionsMenu();
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Back closes the topmost layer first: options menu, then app drawer (unless it handles back
	 * itself), then resize mode, then the front board, then an open folder. When nothing applies,
	 * back does nothing.
	 */
	@Override
	public void onBackPressed() {
		if(optionsMenu != null && !closingOptionsMenu) {
			closeOptionsMenu();
		}
		else if(appDrawer != null && appDrawer.getVisibility() == View.VISIBLE && !closingAppDrawer) {
			if(!appDrawer.onBackPressed())
				closeAppDrawer(true);
		}
		else if(Resize.isStarted()) {
			Resize.stopResizing();
		}
		else if(!getFrontBoard().onBackPressed() && folderSpace.getChildCount() > 0 && !isFolderClosing()) {
			closeFolder(true);
		}
	}
	
	/**
	 * Context menus for app lists and for tiles or boards are built by those views, and menuOn
	 * records the view so onContextItemSelected can route the choice.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		if(v instanceof AppListView) {
			((AppListView)v).onCreateContextMenu(this, menu, menuInfo);
			menuOn = v;
		}
		else if(v instanceof Square || v instanceof Board) {
			getFrontBoard().onCreateContextMenu(menu, v, menuInfo);
			menuOn = v;
		}
		else
			super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		
		menuOn = null;
	}
	
	/**
	 * Board items are handled by the front board, but the result returned is the superclass's, not
	 * the board's.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		default:
			if(menuOn instanceof AppListView)
				return ((AppListView)menuOn).onContextItemSelected(item);
			else {
				if(menuOn instanceof Square || menuOn instanceof Board)
					getFrontBoard().onContextItemSelected(item, menuOn);
				return super.onContextItemSelected(item);
			}
		}
	}
	
	public void pickSystemWallpaper() {
		Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
		Intent chooser = Intent.createChooser(pickWallpaper, getString(R.string.menu_wallpaper));
		startActivity(chooser);
	}
	
	/**
	 * The picked image comes back under the menu_custom_wallpaper request code, where it is copied
	 * and cropped.
	 */
	public void pickCustomWallpaper() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
		intent.setType("image/*");
		this.startActivityForResult(intent, R.string.menu_custom_wallpaper);
	}
	
	/**
	 * x and y are screen coordinates. The app drawer wins while it is showing. The fixed widget
	 * strip accepts no drops (null), an open folder takes drops inside its area, and everything
	 * else goes to the main board.
	 */
	@Override
	public DnDClient selectDropTarget(int x, int y) {
		if(appDrawer != null && appDrawer.getVisibility() == View.VISIBLE && !closingAppDrawer)
			return appDrawer.findDropTarget(x, y);
		else {
			U.getScreenRectOf(layoutWidget, out);
			if(out.contains(x, y))
				return null;
			else {
				if(folderSpace.getChildCount() > 0 && !isFolderClosing()) {
					U.getScreenRectOf(folderSpace, out);
					if(out.contains(x, y)) 
						return (DnDClient)folderSpace.getChildAt(0);
				}
				return board;
			}
		}		
	}

	/**
	 * Synchronized with stopWidgetHostListening. Listening does not start while folderSpace is
	 * animating, and failures, including running out of memory, are only printed.
	 */
	public synchronized void startWidgetHostListening() {
		if(widgetHost != null && !isFolderClosing()) 
		{
		    try {
		    	widgetHost.startListening();
		    	widgetHostStarted = true;
				Log.d("SquareHome", "WidgetHost starts listening...");
		    }
		    catch(OutOfMemoryError e) {
		    	e.printStackTrace();
		    }
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized void stopWidgetHostListening() {
		if(widgetHost != null && widgetHostStarted) {
			widgetHost.stopListening();
			widgetHostStarted = false;
			Log.d("SquareHome", "WidgetHost stops listening...");
		}
	}

	/**
	 * Margins and height are percentages of the screen width. For example, on a 1080px screen a
	 * height of 40 gives 432px and a left margin of 5 gives 54px. With no fixed widget the strip
	 * collapses to height 0.
	 */
	@SuppressLint("NewApi")
	private void updateWidget() {
		layoutWidget.removeAllViews();
		if(P.hasFixedWidget(this)) {
			AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(P.getFixedWidgetId(this));
			AppWidgetHostView hv = widgetHost.createView(this, P.getFixedWidgetId(this), info);
			int width = getResources().getDisplayMetrics().widthPixels;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.leftMargin = P.getFixedWidgetMarginLeft(this) * width / 100;
			params.topMargin = P.getFixedWidgetMarginTop(this) * width / 100;
			params.rightMargin = P.getFixedWidgetMarginRight(this) * width / 100;
			params.bottomMargin = P.getFixedWidgetMarginBottom(this) * width / 100;
			layoutWidget.addView(hv, params);
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)layoutWidget.getLayoutParams();
			params1.height = P.getFixedWidgetHeight(this) * width / 100;
			root.updateViewLayout(layoutWidget, params1);
		}
		else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layoutWidget.getLayoutParams();
			params.height = 0;
			root.updateViewLayout(layoutWidget, params);			
		}
	}

	/**
	 * Runs each time a managed dialog is shown. It refreshes the shared key and path from the
	 * args, and the icon dialog is dismissed if the app no longer exists.
	 */
	@Override  @Deprecated
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch(id) {
		case R.string.menu_change_icon:
			key = args.getString("key");
			AppInfo appInfo = app.findAppInfo(key);
			if(appInfo == null) {
				this.dismissDialog(id);
				break;
			}
			path.delete(0, path.length()).append(args.getString("path"));
			ImageView iconOld = (ImageView)dialog.findViewById(R.id.iconOld);
			// An empty path shows the app's default icon as the old one; otherwise the stored
			// custom icon is shown.
			if(path.toString().length() == 0)
				iconOld.setImageDrawable(appInfo.loadDefaultIcon(getApplicationContext()));
			else
				iconOld.setImageDrawable(U.loadIcon(getApplicationContext(), path.toString()));
			ImageView iconNew = (ImageView)dialog.findViewById(R.id.iconNew);
			iconNew.setImageDrawable(appInfo.getIcon(getApplicationContext()));
			break;
		case R.string.menu_rename:
			EditText editLabel = (EditText)dialog.findViewById(R.id.editLabel);
			editLabel.setText(args.getString("label"));
			editLabel.setHint(args.getString("hint"));
			
			key = args.getString("key");
			break;
		}
		super.onPrepareDialog(id, dialog, args);
	}
	
	/**
	 * Each managed dialog is built once per id, so its buttons read the key and path fields, which
	 * onPrepareDialog refreshes before every showing.
	 */
	@Override @Deprecated
	protected Dialog onCreateDialog(int id, final Bundle args) {
		Dialog dialog = null;
		switch(id) {		
		case R.string.menu_change_icon:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_change_icon);
			View view = View.inflate(getApplicationContext(), R.layout.dlg_change_icon, null);

			final ImageView iconNew = (ImageView)view.findViewById(R.id.iconNew);
			view.findViewById(R.id.btnDefault).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The default button empties the path, which the OK button then stores as the
					// custom icon.
					path.delete(0, path.length()).append("");
					AppInfo appInfo = app.findAppInfo(key);
					if(appInfo != null) {
						iconNew.setImageDrawable(appInfo.loadDefaultIcon(MainActivity.this.getApplicationContext()));
					}
				}
			});
			view.findViewById(R.id.btnIconPack).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, PickIconActivity.class);
					MainActivity.this.startActivityForResult(intent, R.string.btn_icon_pack, new OnActivityResult() {
						
						@Override
						public void onActivityResult(MainActivity c, int requestCode, int resultCode, Intent data) {
							if (requestCode == R.string.btn_icon_pack && resultCode == RESULT_OK) {
								String pname = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON_PACK");
								String rname = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON");
								try {
									Context remoteContext = createPackageContext(pname, CONTEXT_IGNORE_SECURITY);
									Intent.ShortcutIconResource res = Intent.ShortcutIconResource.fromContext(remoteContext, 
										remoteContext.getResources().getIdentifier(rname, "drawable", pname));
									path.delete(0, path.length()).append("res://").append(res.resourceName);
								} catch (NameNotFoundException e) {
									e.printStackTrace();
								}
								Drawable d = U.loadIcon(MainActivity.this.getApplicationContext(), path.toString());
								iconNew.setImageDrawable(d);
							}
						}
					});
				}
			});
			view.findViewById(R.id.btnImage).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					MainActivity.this.startActivityForResult(intent, R.string.btn_image, new OnActivityResult() {
						@Override
						public void onActivityResult(MainActivity c, int requestCode, int resultCode, Intent data) {
							if (requestCode == R.string.btn_image && resultCode == RESULT_OK) {
								try {
									// A failed image lookup empties path.
									path.delete(0, path.length()).append(U.getPathFromPickImageResult(c, data));
								} catch (Exception e) {
									path.delete(0, path.length());
								}
								Drawable d = U.loadIcon(MainActivity.this.getApplicationContext(), path.toString());
								iconNew.setImageDrawable(d);
							}
						}
					});
				}
			});
			
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores the chosen path, then saves the whole icon map under "icons" and
					// refreshes every view of app info. Any failure, including an app no longer
					// found, is shown as a toast.
					try {
						AppInfo appInfo = app.findAppInfo(key);
						appInfo.setCustomIcon(MainActivity.this.getApplicationContext(), path.toString());
						U.saveJSONObject(getApplicationContext(), AppInfo.iconMap, "icons");
						onAppInfosChanged();
					} catch (Exception e) {
						showToast(e.getMessage(), Toast.LENGTH_LONG);
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setView(view);
			dialog = builder.create();
			break;
		case R.string.menu_rename:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_rename);
			view = View.inflate(getApplicationContext(), R.layout.dlg_rename, null);
			final EditText editLabel = (EditText)view.findViewById(R.id.editLabel);
			
			view.findViewById(R.id.btnMic).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Asks speech recognition for one free-form result in the current locale; the
					// first result replaces the label text.
					final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, U.getLanguageTag(Locale.getDefault()));
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,  RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					
					try
					{
						MainActivity.this.startActivityForResult(intent, R.id.btnMic, new OnActivityResult() {
							
							@Override
							public void onActivityResult(MainActivity c, int requestCode,
									int resultCode, Intent data) {
								if (requestCode == R.id.btnMic && resultCode == RESULT_OK) 
								{
									final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
									if(results != null && results.size() > 0)
										editLabel.setText(results.get(0));
								}
							}
						});
					}
					catch (ActivityNotFoundException a)
					{
						Toast.makeText(MainActivity.this, R.string.not_supported, Toast.LENGTH_LONG).show();
					}
					
				}
			});
			
			builder.setView(view);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A label is saved only if the app still exists, and the whole label map is
					// written under "labels".
					AppInfo appInfo = app.findAppInfo(key);
					if(appInfo != null)
						try {
							appInfo.setCustomLabel(getApplicationContext(), editLabel.getText().toString());
							U.saveJSONObject(getApplicationContext(), AppInfo.labelMap, "labels");
							onAppInfosChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}
	
	/**
	 * Refreshes the app drawer, the main board and, if different, the folder board in front.
	 */
	private void onAppInfosChanged() {
		if(appDrawer != null)
			appDrawer.onAppInfosChanged();
		if(board != null)
			board.onAppInfosChanged();
		Board fb = getFrontBoard();
		if(fb != null && fb != board)
			fb.onAppInfosChanged();
	}
	
	public void showToast(int strId, int duration) {
		((Application)getApplication()).showToast(strId, duration);
	}
	
	public void showToast(String str, int duration) {
		((Application)getApplication()).showToast(str, duration);
	}

	/**
	 * Drops a pending save before posting, so several calls in one frame write the board once.
	 */
	public void postSave() {
		root.removeCallbacks(save);
		root.post(save);
	}
	
	/**
	 * Ignored while a folder is already shown. The main board animates out while the folder
	 * animates in. On API 19+ the board's alpha is set to 0 when the animation ends; older levels
	 * keep the animation's end state with fillAfter.
	 */
	@SuppressLint("NewApi")
	public synchronized void openFolder(Board b) {
		if(folderSpace.getChildCount() == 0) {
			folderSpace.addView(b);
			folderSpace.scrollTo(0, 0);
			folderSpace.setVisibility(View.VISIBLE);
			Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.board_out); 
			if(U.getAPILevel() >= 19) {
				ani.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						board.setAlpha(0f);
					}
				});
			}
			else
				ani.setFillAfter(true);
			board.startAnimation(ani);
			ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.folder_in);
			folderSpace.startAnimation(ani);
		}
	}
	
	/**
	 * True whenever folderSpace holds a board and its animation has not ended, which also covers
	 * the open animation.
	 */
	private boolean isFolderClosing() {
		return folderSpace != null && folderSpace.getChildCount() > 0 
				&& folderSpace.getAnimation() != null
				&& !folderSpace.getAnimation().hasEnded();
	}
	
	/**
	 * Ignored when no settled folder is shown. The folder board is told first. When animated, it
	 * is removed and destroyed only after folder_out ends, while the main board animates back in.
	 * Without animation everything is removed at once.
	 */
	@SuppressLint("NewApi")
	public synchronized void closeFolder(boolean animate) {
		if(folderSpace != null && folderSpace.getChildCount() > 0 && !isFolderClosing()) {
			final Board b = (Board)folderSpace.getChildAt(0);
			b.onCloseFolder();
			if(animate) {
				Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.folder_out);
				ani.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						folderSpace.removeAllViews();
						b.destroy();
					}
				});
				folderSpace.startAnimation(ani);
				board.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.board_in));
				board.startLiveAnimations(100);
			}
			else {
				board.clearAnimation();
				folderSpace.removeAllViews();
				b.destroy();
			}
			if(U.getAPILevel() >= 19) board.setAlpha(1f);
			folderSpace.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Replaces any menu bar already shown, themes it, and sends style, merge and remove clicks to
	 * board b.
	 */
	protected void showMenuBar(final Board b, int resId) {
		if(frameMenu.getChildCount() > 0) {
			frameMenu.clearAnimation();
			frameMenu.removeAllViews();
		}
		MenuBar menuBar = (MenuBar)View.inflate(this, resId, null);
		menuBar.setMenuItemBackground(new DrawableCreator() {
			@Override
			public Drawable create() {
				return T.getDrawable(MainActivity.this, T.D_MENUITEM_BACKGROUND, false);
			}
		});
		U.setBackground(menuBar, T.getDrawable(this, T.D_MENU_BACKGROUND, false));
		menuBar.setOnMenuClickedListener(new MenuBar.OnMenuClickedListener() 
		{
			@Override
			public void onMenuClicked(int menuId) {
				switch(menuId) {
				case R.id.menuStyle: 
					b.onStyle(); 
					break;
				case R.id.menuMerge: 
					b.onMerge(); 
					break;
				case R.id.menuRemove: 
					b.onDelete(); 
					break;
				}
			}
		});
		frameMenu = (FrameLayout)findViewById(R.id.frameMenu);
		frameMenu.addView(menuBar);
		frameMenu.getChildAt(0).setEnabled(true);
		frameMenu.setVisibility(View.VISIBLE);
		frameMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.main_menu_in));
	}
	
	/**
	 * Hides at once and removes the bar's views only after the exit animation ends.
	 */
	protected void hideMenuBar() {
		if(frameMenu.getVisibility() == View.VISIBLE) {
			frameMenu.setVisibility(View.GONE);
			Animation ani = AnimationUtils.loadAnimation(this, R.anim.main_menu_out);
			ani.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					frameMenu.removeAllViews();
				}
			});
			frameMenu.startAnimation(ani);
		}
	}
	
	/**
	 * Returns null when no menu bar is attached, since getChildAt returns null for a missing
	 * index.
	 */
	protected MenuBar getMenuBar() {
		return (MenuBar)frameMenu.getChildAt(0);
	}

	/**
	 * The shortcut's own component handles ACTION_CREATE_SHORTCUT, and the result goes back
	 * through the target square to its board.
	 */
	protected void configureShortcut(SquareShortcut s) {
		Intent config = new Intent();
        config.setAction(Intent.ACTION_CREATE_SHORTCUT);
        config.setComponent(s.getShortcutInfo().getComponent());
        target = new WeakReference<Square>(s);
        startActivityForResult(config, R.string.configure_shortcut);
	}
	
	/**
	 * Below API 16 the system widget picker receives a freshly allocated id. From API 16 the
	 * provider is bound directly if allowed; otherwise the system bind screen is shown. Either way
	 * the widget is configured next if it has a configure activity, or else handed straight to the
	 * board.
	 */
	@SuppressLint("NewApi")
	protected void bindWidget(SquareAppWidget s) {
		if(U.getAPILevel() < 16) {
	        Intent config = new Intent();
	        config.setAction(AppWidgetManager.ACTION_APPWIDGET_PICK);
	        allocWidgetId = widgetHost.allocateAppWidgetId();
	        config.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
	        target = new WeakReference<Square>(s);
	        startActivityForResult(config, R.string.bind_widget_id);
		}
		else {
			ComponentName provider = s.getProvider();
			if(provider != null) {
				allocWidgetId = widgetHost.allocateAppWidgetId();
	 			if(widgetManager.bindAppWidgetIdIfAllowed(allocWidgetId, provider)) 
				{
					AppWidgetProviderInfo providerInfo = widgetManager.getAppWidgetInfo(allocWidgetId);
					if(providerInfo.configure != null) 
						configureWidget(allocWidgetId, providerInfo, s);
					else {
						Board b = (Board)s.getParent();
						b.onAppWidgetConfigured(allocWidgetId,  s);
					}
				}
				else {
					Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
			        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
			        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider);
			        target = new WeakReference<Square>(s);
			        try {
			        	startActivityForResult(intent, R.string.bind_widget_id);
			        }
			        catch(ActivityNotFoundException e) {
			        	showToast(e.getMessage(), Toast.LENGTH_LONG);
			        }
				}
			}
			else {
		   		showToast(R.string.msg01, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Launches the provider's configure activity for widgetId and remembers the square waiting for
	 * it.
	 */
	private void configureWidget(int widgetId, AppWidgetProviderInfo info, SquareAppWidget s) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.setComponent(info.configure);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        target = new WeakReference<Square>(s);
        startActivityForResult(intent, R.string.configure_widget);
	}
	
	/**
	 * A plain start clears any callback, so its result falls through to the request-code switch.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		onActivityResultCallback = null;
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * The callback is set after starting. The result arrives later on the UI thread, and any newer
	 * start replaces a pending callback.
	 */
	public void startActivityForResult(Intent intent, int requestCode, OnActivityResult callback) {
		startActivityForResult(intent, requestCode);
		onActivityResultCallback = callback;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(onActivityResultCallback != null) {
			onActivityResultCallback.onActivityResult(this, requestCode, resultCode, data);
			onActivityResultCallback = null;
		}
		else {
			switch(requestCode) {
			// The bind result's resultCode is not checked. Success is judged by whether the
			// allocated id now has provider info.
			case R.string.bind_widget_id:
				if(target != null && target.get() != null && target.get() instanceof SquareAppWidget) {
					int widgetId = allocWidgetId;
					SquareAppWidget s = (SquareAppWidget)target.get();
					AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId);
					if(info != null) {
						if(info.configure != null)
							configureWidget(widgetId, info, s);
						else
						{
							Board b = (Board)target.get().getParent();
							b.onAppWidgetConfigured(widgetId, s);
							target = null;
						}
						break;
					}
					else {
						// On failure the allocated id is released and the board is told that
						// configuration failed.
						widgetHost.deleteAppWidgetId(allocWidgetId);
						showToast(R.string.msg01, Toast.LENGTH_LONG);
						widgetHost.deleteAppWidgetId(widgetId);
						Board b = (Board)s.getParent();
						b.onAppWidgetConfigurationFailed(s);
					}
				}
				target = null;
				break;
			case R.string.configure_widget:
				if(target != null && target.get() != null && target.get() instanceof SquareAppWidget) {
					// A missing result intent gives the allocated id. A resultCode of -1 is RESULT_OK.
					int widgetId = data == null ? allocWidgetId : data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, allocWidgetId);
					SquareAppWidget s = (SquareAppWidget)target.get();
					Board b = (Board)s.getParent();
					if (resultCode == -1) {
			            AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(widgetId);
						if(info != null) {
							b.onAppWidgetConfigured(widgetId, s);
							target = null;
							break;
						}
						else
							showToast(R.string.msg01, Toast.LENGTH_LONG);
			        } 
					// Cancelled configuration or missing provider info both release the id and
					// report failure to the board.
					widgetHost.deleteAppWidgetId(widgetId);
					b.onAppWidgetConfigurationFailed(s);
				}
				target = null;
				break;
			case R.string.configure_shortcut:
				if(target != null && target.get() != null && target.get() instanceof SquareShortcut) {
					SquareShortcut s = (SquareShortcut)target.get();
					Board b = (Board)s.getParent();
					b.onConfigureShortcut(resultCode, data, s);
				}
				target = null;
				break;
			// The crop result is ignored; the wallpaper is reapplied from whatever file is on
			// disk.
			case R.string.crop_image:
				applyWallpaper();
				break;
			case R.string.menu_custom_wallpaper:
				// Copies the picked image to the custom wallpaper path and crops it there to the
				// screen's aspect ratio. The break skips the reapply below, because the crop
				// result does it. On any failure the wallpaper is reapplied from the existing
				// file.
				if(resultCode == RESULT_OK) {
					if(data != null) {
						try {
							String path = U.getPathFromPickImageResult(this, data);
							if(path != null) {
								File target = new File(C.getCustomWallpaperPath(this));
								U.copy(new File(path), target);
								Intent intent = new Intent(this, CropImage.class);
								intent.putExtra("image-path", target.getAbsolutePath());
								DisplayMetrics m = getResources().getDisplayMetrics();
								intent.putExtra("aspectX", m.widthPixels);
								intent.putExtra("aspectY", m.heightPixels);
								startActivityForResult(intent, R.string.crop_image);
								break;
							}
							else 
								showToast(R.string.msg105, Toast.LENGTH_LONG);
						} catch(Exception e) {
							showToast(e.getMessage(), Toast.LENGTH_LONG);
						}
					}
					applyWallpaper();
				}
				break;
			}
		}
	}

	public static boolean isScreenOn() {
		return screenOn;
	}
	
	/**
	 * Visible means the screen is on and the activity is between onStart and onStop.
	 */
	private boolean isVisible() {
		return screenOn && started;
	}
	
	/**
	 * Sends visibility and drawer state to the main board and any folder board. While a folder is
	 * in front and visible, the main board is re-hidden with a zero-length board_out that keeps
	 * its end state.
	 */
	private void onVisibilityChanged() {
		if(board != null)
			board.onVisibilityChanged(isVisible(), isDrawerOpen());
		if(isVisible() && space != null)
			space.adjustSystemWallpaperPosition();
		Board fb = getFrontBoard();
		if(fb != null && fb != board) {
			fb.onVisibilityChanged(isVisible(), isDrawerOpen());
			if(isVisible()) forceBoardInvisible();
		}
	}

	private void forceBoardInvisible() {
		Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.board_out);
		ani.setFillAfter(true);
		ani.setDuration(0);
		board.startAnimation(ani);
	}

	/**
	 * Counts the app drawer only when it is visible, but counts the options menu as soon as it is
	 * attached, even before it slides in.
	 */
	private boolean isDrawerOpen() {
		return appDrawer != null && appDrawer.getVisibility() == View.VISIBLE
				|| optionsMenu != null;
	}
	
	private void onDrawerStateChanged() {
		if(board != null)
			board.onVisibilityChanged(isVisible(), isDrawerOpen());
		Board fb = getFrontBoard();
		if(fb != null && fb != board)
			fb.onVisibilityChanged(isVisible(), isDrawerOpen());
	}

	/**
	 * Runs a configured action id; unknown ids do nothing. Expanding the notification panel also
	 * resets the notification service's counts when it is bound.
	 */
	public void launchAction(int actionId) {
		switch(actionId) {
		case P.ACTION_EXPAND_NOTI:
			NotiPanelExpander.expand(this);
			if (notiService != null)
				try {
					notiService.resetAllCounts();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			break;
		case P.ACTION_OPEN_MENU:
			openOptionsMenu();
			break;
		case P.ACTION_OPEN_PREFERENCES:
			onPreferences();
			break;
		case P.ACTION_OPEN_DRAWER:
			openAppDrawer();
			break;
		case P.ACTION_LISTEN_VOICE_CMD:
			if(voiceCommand != null)
				voiceCommand.startListening();
			break;
		case P.ACTION_LOCK_UNLOCK:
			P.setLocked(this, !P.isLocked(this));
			showToast(P.isLocked(this) ? R.string.msg09 : R.string.msg10, Toast.LENGTH_LONG);
			break;
		}
	}
	
	/**
	 * Gestures are ignored during resize, tile selection or an open drawer or menu. "r" is ignored
	 * while a folder is shown, and "d" when downward gestures are disabled. Type 1 runs a built-in
	 * action. Type 2 launches an intent, with optional vibration and an entry animation, but only
	 * if the launch succeeds.
	 */
	@Override
	public void onGesture(String code) {
		if(folderSpace == null) return;
		if(folderSpace.getChildCount() > 0) {
			if(code.equals("r")) return;
		}
		if(Resize.isStarted()) return;
		if(getFrontBoard().isSelecting()) return;
		if(isDrawerOpen()) return;
		if(gestureDownDisabled) if(code.equals("d")) return;
		switch(P.getGestureType(this, code)) {
		case 1:
			launchAction(P.getGestureAction(this, code));
			break;
		case 2:
			Intent intent = P.getGestureIntent(this, code);
			if(intent != null)
				if(U.startActivitySafely(this, null, intent)) {
					if(P.vibrateForGesture(getApplicationContext()))
						((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(C.VIBRATE);
					setGestureAnimation(code);
				}
			break;
		}
	}
	
	/**
	 * Geo-sensor events reuse the gesture settings under codes of the form "geo" plus the event
	 * number.
	 */
	@Override
	public void onGeoSensorEvent(int event) {
		onGesture("geo"+event);
	}

	/**
	 * The last letter of the code gives the swipe direction. The launched activity enters from the
	 * side the swipe came from: "d" enters from the top, "l" from the right.
	 */
	private void setGestureAnimation(String code) {
		if(code.endsWith("d"))
			overridePendingTransition(R.anim.appear_from_top, android.R.anim.fade_out);
		else if(code.endsWith("u"))
			overridePendingTransition(R.anim.appear_from_bottom, android.R.anim.fade_out);
		else if(code.endsWith("l"))
			overridePendingTransition(R.anim.appear_from_right, android.R.anim.fade_out);
		else if(code.endsWith("r"))
			overridePendingTransition(R.anim.appear_from_left, android.R.anim.fade_out);				
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		Log.d("SquareHome", "configuration changed");
		super.onConfigurationChanged(newConfig);
		adjustTranslucentDecorMargins();

		// Only a locale change restarts; other configuration changes just redo the decor margins.
		if(!newConfig.locale.equals(oldLocale))
			restart();
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, final String key) {
		// P updates its own state first, then the keys below decide between applying in place, a
		// restart or a deferred restart.
		P.onSharedPreferenceChanged(sharedPreferences, key);
		if (key.equals("fullScreen")) {
			fullScreen(P.isFullScreen(this));
			adjustTranslucentDecorMargins();
			refreshSquareSize();
		} 
		else if (key.equals("translucentDecor")) {
			restart();
		} 
		else if(key.equals("fadingEdge")) {
    		space.setVerticalFadingEdgeEnabled(P.fadingEdge(this));
    		folderSpace.setVerticalFadingEdgeEnabled(P.fadingEdge(this));
    	} 
		else if(key.equals("columnSize") || key.equals("tileSpacing") || key.equals("dividerHeight")) {
			refreshSquareSize();
		} 
		else if(key.startsWith("fixedWidget") && key.length() > "fixedWidget".length()) {
			updateWidget();
		} 
		else if(key.equals("blurWallpaper")) {
    		applyWallpaper();
    	} 
		else if(key.equals("okGoogle")) {
    		if(P.useOkGoogle(this)) 
    			hotwordServiceClient.onCreate(this);
    		else
    			hotwordServiceClient.onDestroy();
    	} 
		else if(key.equals("voiceCmdOn")) {
    		// Turning voice commands on takes effect at once. Turning them off waits for the next
    		// resume to restart.
    		if(P.useVoiceCommand(this)) {
    			voiceCommand = new VoiceCommand(this);
    			btnMic.setVisibility(View.VISIBLE);
    		}
    		else
    			restartOnResume();
    	}
		else if(key.equals("theme") || key.equals("useDifferentTheme") || key.equals("theme.appDrawer")) {
			restart();
		}
		else if(key.equals("appDrawerStyle") || key.equals("appDrawerCategorized") || key.equals("iconSizeInAppDrawer")) { 
			restart();
		}
		else if(key.equals("iconSize")) {
			onIconSizeChanged();
		}
		else if(key.equals("iconPack")) {
			// A failed icon-pack load only shows a toast; icons are reloaded and the activity
			// restarts either way.
			if(!IconPack.loadIconPack(getApplicationContext(), P.getIconPack(this)))
				showToast(R.string.msg04, Toast.LENGTH_LONG);
			app.reloadAllIcons();
			restart();
		} 
		else if(key.equals("grayscaleIcon")) {
			restart();
		} 
		else if(key.equals("locked")) {
			board.onLockedChanged();
			if(folderSpace.getChildCount() > 0 && !isFolderClosing())
				getFrontBoard().onLockedChanged();
		} 
		else if(key.equals("textSize")) {
			restart();
		} 
		else if(key.equals("customTypeface") || key.equals("font") || key.equals("bold") || key.equals("italic")) {
			restart();
		} 
		else if(key.equals("customTileStyles") || key.startsWith("tileText1_") || key.startsWith("tileText2_") || key.startsWith("tileBackground_")) {
			restart();
		} 
		else if(key.equals("t2") || key.equals("t3")) {
			// Clears the multi-tap cache so hasMultiTapAction recomputes it.
			hasMTA = null;
		}
	}

	/**
	 * Recomputes square size, then relayouts the main board and any settled folder board.
	 */
	protected void refreshSquareSize() {
		Square.initializeSquareSize(this);
		onSquareSizeChanged();
	}
	
	private void onSquareSizeChanged() {
		board.onSquareSizeChanged();
		if(folderSpace.getChildCount() > 0 && !isFolderClosing())
			getFrontBoard().onSquareSizeChanged();
	}

	private void onIconSizeChanged() {
		board.onIconSizeChanged();
		if(folderSpace.getChildCount() > 0 && !isFolderClosing())
			getFrontBoard().onIconSizeChanged();
	}

	/**
	 * Only runs when the main board exists, and records the time first.
	 */
	private void onContactsChanged() {
		lastContactsChanged = System.currentTimeMillis();
		if(board != null) {
			board.onContactsChanged();
			if(folderSpace != null && folderSpace.getChildCount() > 0 && !isFolderClosing())
				getFrontBoard().onContactsChanged();
		}
	}
	
	public void onInstallShortcut(Intent intent) {
		// While the layout is locked, install requests are refused with a toast.
		if(P.isLocked(this)) {
			showToast(R.string.msg09, Toast.LENGTH_LONG);
		}
		else if(board != null) 
			board.onInstallShortcut(intent);
	}

	/**
	 * Returns the current binding at once, which is null until the service connects, so the first
	 * call usually returns null. A failed bindService clears the pending flag so a later call
	 * tries again.
	 */
	public static INotiService getNotiService(Context context) {
		if (notiService == null && !bindingNotiService) {
			bindingNotiService = true;
			Intent intent = new Intent(INotiService.class.getName());
			intent.putExtra("com.ss.noti.EXTRA_PACKAGE_NAME", context.getPackageName());
			if (!context.bindService(intent, notiServiceConnection, BIND_AUTO_CREATE)) {
				bindingNotiService = false;
			}
		}
		return notiService;
	}

	public ImageView getVoiceCommandButton() {
		return btnMic;
	}
	
	public Square findSquareBySpokenLabel(String label) {
		return board.findSquareBySpokenLabel(label);
	}
	
	/**
	 * Acts only when a theme or icon pack is set. A changed theme package restarts the activity; a
	 * changed icon pack is reloaded and the icons refreshed before restarting. A restart is asked
	 * for once per matching package.
	 */
	private class ApplicationsIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String theme = P.getTheme(getApplicationContext());
			String iconPack = P.getIconPack(getApplicationContext());
			if(theme.length() > 0 || iconPack.length() > 0) {
				String action = intent.getAction();
				if(Intent.ACTION_PACKAGE_CHANGED.equals(action) 
						|| Intent.ACTION_PACKAGE_ADDED.equals(action)
						|| Intent.ACTION_PACKAGE_REMOVED.equals(action)) 
				{
					String pname = intent.getData().getSchemeSpecificPart();
					if (pname.equals(theme))
						MainActivity.this.restart();
					else if(pname.equals(iconPack)) {
						IconPack.loadIconPack(getApplicationContext(), P.getIconPack(getApplicationContext()));
						app.reloadAllIcons();
						MainActivity.this.restart();
					}

				} else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
					String packages[] = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
					if(packages != null) {
						for (int i = 0; i < packages.length; i++) 
						{
							if (packages[i].equals(theme))
								MainActivity.this.restart();
							else if(packages[i].equals(iconPack)) {
								IconPack.loadIconPack(getApplicationContext(), P.getIconPack(getApplicationContext()));
								app.reloadAllIcons();
								MainActivity.this.restart();
							}
						}
					}
				} 
				else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
					String packages[] = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
					if(packages != null) {
						for (int i = 0; i < packages.length; i++) 
						{
							if (packages[i].equals(theme))
								MainActivity.this.restart();
							else if(packages[i].equals(iconPack)) {
								IconPack.loadIconPack(getApplicationContext(), P.getIconPack(getApplicationContext()));
								app.reloadAllIcons();
								MainActivity.this.restart();
							}
				        }
					}
				}
			}
		}
	}

	/**
	 * Tells the boards that media was mounted. A NullPointerException, such as from fields nulled
	 * in onDestroy, is swallowed.
	 */
	private class MemCardReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				board.onMediaMounted();
				if(folderSpace.getChildCount() > 0 && !isFolderClosing())
					getFrontBoard().onMediaMounted();
			}
			catch(NullPointerException e) {}
		}
	}
	
	/**
	 * On screen off, the drawer and folder close without animation and the board scrolls to the
	 * top, so the home screen starts fresh when the screen comes back on. Visibility is updated
	 * only while started. Old images are deleted on API 17+.
	 */
	private class ScreenOffIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity.this.closeAppDrawer(false);
			MainActivity.this.closeFolder(false);
			MainActivity.this.space.scrollTo(0, 0);
			screenOn = false;

            if (MainActivity.started) {
				onVisibilityChanged();
			}
			if(U.getAPILevel() >= 17)
				AutoImageProvider.deleteOldImages(getApplicationContext());
			System.gc();
			Log.d("SquareHome", "screen off");
		}
		
	}

	/**
	 * Marks the screen on and, while started, tells the boards they are visible again.
	 */
	private class ScreenOnIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Log.d("SquareHome", "screen on");
			}
			catch(OutOfMemoryError e) {
				e.printStackTrace();
			}
            screenOn = true;
			if (MainActivity.started) {
				onVisibilityChanged();
			}
		}
	}
}
