/*
 * Tile that launches one activity, named by package and class stored under "cmp" as a flattened
 * ComponentName. The names are kept even when the activity cannot be resolved, so the tile
 * survives and can offer a market search. The AppInfo is looked up in the Application's list,
 * falling back to the PackageManager at load time, and looked up again on onInstalledAppsChanged.
 * With tile animation on, a click plays a flip-and-zoom of a snapshot over the parent before
 * launching; each successful launch is counted through application.increaseRun.
 */
package com.ss.squarehome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.ss.squarehome.phone.R;
import com.ss.utils.Rotate3dAnimation;

import org.json.JSONObject;

public class SquareApp extends SquareForm {

	/**
	 * Null when the component could not be resolved; every launch path checks it first.
	 */
	private AppInfo app;
	private String pname, cname;

	public SquareApp(Context context) {
		super(context);
	}

	public SquareApp(Context context,AppInfo ai) {
		this(context);
		pname = U.getPackageName(ai.activityInfo);
		cname = U.getClassName(ai.activityInfo);
		app = ai;
	}

	public SquareApp(Context context,ComponentName cmp) {
		this(context);
		pname = cmp.getPackageName();
		cname = cmp.getClassName();
		initializeAppInfo();
	}

	@Override
	public void onLoad(JSONObject from) throws Exception {
		super.onLoad(from);
		ComponentName cmp = ComponentName.unflattenFromString(from.getString("cmp"));
		pname = cmp.getPackageName();
		cname = cmp.getClassName();
		initializeAppInfo();
	}

	/**
	 * Searches the application's list first and asks the PackageManager only on a miss, adding
	 * what it finds; if the activity does not exist, app stays null.
	 */
	private void initializeAppInfo() {
		Application application = (Application)getContext().getApplicationContext();
		app = application.findAppInfo(pname, cname);

		if (app == null) {
			try {
				ActivityInfo info = getContext().getPackageManager().getActivityInfo(new ComponentName(pname, cname), 0);
				app = application.addApplication(info, getContext().getPackageManager());
			} catch (PackageManager.NameNotFoundException e) {

			}
		}
	}

	@Override
	public void onSave(JSONObject to) throws Exception {
		super.onSave(to);
		// Null or empty names throw here, which makes toJSONObject return null for this tile.
		if(pname.length()<=0 || cname.length()<=0) throw new NullPointerException();
		to.put("cmp", new ComponentName(pname, cname).flattenToShortString());
	}

	@Override
	public int getType() {
		return C.SQUARE_APP;
	}
	@Override
	public void onAppInfo() {
		if (app != null) {
			U.showAppInfo(getContext(), U.getPackageName(app.activityInfo));
		}
	}

	@Override
	public void onUninstall() {
		if (app != null) {
			U.uninstall(getContext(), U.getPackageName(app.activityInfo));
		}
	}

	@Override
	public void onClicked(final MainActivity activity) {
		if (app != null) {
			// The animated path needs a parent, since it adds an overlay to it and casts it to
			// Board.
			if (P.tileAnimation(getContext()) && (getParent() != null)) {
				AnimationSet ani = createLaunchingAnimation();
				final Board b = (Board)getParent();
				final ImageView view = new ImageView(getContext());
				ani.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						b.removeView(view);
						launchApp(activity,true);
					}
				});
				// The real tile is hidden and a snapshot ImageView at its position is animated
				// instead, with the parent disabled meanwhile.
				setVisibility(View.INVISIBLE);
				Bitmap bm = createBitmap();
				view.setImageBitmap(bm);
				ViewGroup.MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.leftMargin = getLeft();
				params.topMargin = getTop();
				b.addView(view, params );
				view.startAnimation(ani);
				b.setEnabled(false);
				// Restores the tile and parent after 1.6 s, well past the 400 ms animation.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						setVisibility(View.VISIBLE);
						b.setEnabled(true);
					}
				},1600);
			} else {
				launchApp(activity,false);
			}
		}else if(pname!=null && pname.length()>0){
			// An unresolved app with a known package name offers a market search.
			U.askToFindInMarket(((View)getParent()).getContext(), pname,null);
		}
	}

	@Override
	public void onVoiceCommand(final MainActivity activity) {
		if (app != null)
			launchApp(activity, false);
	}

	private void launchApp(MainActivity activity,boolean overrideAnimation) {
		// Names come from the resolved AppInfo rather than the stored fields.
		String pname = U.getPackageName(app.activityInfo);
		String cname = U.getClassName(app.activityInfo);

		if (U.startActivitySafely(getContext(), this, getIntent())) {
			if (overrideAnimation) activity.overridePendingTransition(R.anim.app_in, R.anim.board_out);
			application.increaseRun(pname, cname);
		} else {
			// Launch failed: an installed package gets a toast, a missing one a market search.
			try {
				getContext().getPackageManager().getPackageInfo(pname, 0);
				activity.showToast(R.string.msg03, Toast.LENGTH_LONG);
			} catch (PackageManager.NameNotFoundException e) {
				U.askToFindInMarket(((View)getParent()).getContext(), pname,null);
			}
		}
	}

	private AnimationSet createLaunchingAnimation() {
		AnimationSet animation = new AnimationSet(true);

		DisplayMetrics m = getContext().getResources().getDisplayMetrics();
		Rect r = U.getScreenRectOf(this);

		// Turns the tile 90 degrees about its centre so it ends edge-on.
		Animation ani = new Rotate3dAnimation(0, 90, (getWidth() >> 1), (getHeight() >> 1), 0, false);
		animation.addAnimation(ani);

		// Scales the tile to 80% of the screen height, e.g. a 270 px tile on a 1920 px screen
		// scales by about 5.69.
		float scale = (m.heightPixels / (float)r.height()) * 0.8f;

		ani = new ScaleAnimation(1, scale, 1, scale, (r.width() >> 1) , (r.height() >> 1));
		animation.addAnimation(ani);

		float x = (0 - (r.width() / 2.0f));
		// The offset moves the tile's centre to the left screen edge at mid height; subtracting
		// r.left and r.top turns it into a move from the tile's current screen position.
		float y = (0 - (r.height() / 2.0f)) + ((m.heightPixels / 2.0f));
		
		ani = new TranslateAnimation(0, x - r.left, 0, y - r.top);
		animation.addAnimation(ani);
		animation.setDuration(400);
		return animation;
	}
	@Override
	public void onDrop(MainActivity activity) {
	}

	@Override
	protected Drawable getIcon() {
		return getIcon(getContext(),app);
	}

	@Override
	protected String getTitle() {
		return getLabel(getContext(),app);
	}

	@Override
	public void onInstalledAppsChanged() {
		Application application = (Application)getContext().getApplicationContext();
		// Looks only in the application's list, without the PackageManager fallback used at load
		// time.
		app = application.findAppInfo(pname, cname);
		super.onInstalledAppsChanged();
	}

	@Override
	public Intent getIntent() {
		// Null when either name is missing; otherwise the main-action intent for the stored
		// component, resolved or not.
		return (pname!=null && pname.length()>0 && cname!=null && cname.length()>0)?U.getActionMainIntentOf(pname, cname):null;
	}
}
