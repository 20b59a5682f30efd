/*
 * A tile that launches an Intent taken from a shortcut-creation result. Before it is configured it
 * holds only a ShortcutInfo. configure() reads the name, intent and icon resource from the result,
 * and onLoad and onSave keep them as JSON. A click on an unconfigured tile asks MainActivity to
 * configure it; otherwise the tile launches the intent, and if that fails it shows a message or
 * offers the market. The icon and title are resolved from the intent's package, a contact, the
 * saved label or the ShortcutInfo, in that order of preference.
 */
package com.ss.squarehome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.ss.iconpack.IconPack;
import com.ss.squarehome.phone.R;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SquareShortcut extends SquareForm {
	
	/**
	 * label is the shortcut's own name; iconPName and iconRName name an icon resource by package
	 * and resource name.
	 */
	private String label, iconPName, iconRName;
	private Intent intent;
	/**
	 * Source given at creation, used for the icon, label and package when the intent is absent.
	 */
	private ShortcutInfo shortcut;

	public SquareShortcut(Context context) {
		super(context);
	}
	public SquareShortcut(Context context, ShortcutInfo shortcut) {
		this(context);
		this.shortcut = shortcut;
	}
	@Override
	public void onLoad(JSONObject json) throws Exception {
		super.onLoad(json);
		// Each field is optional: a missing key, or an intent that cannot be parsed, leaves that
		// field null.
		try {
			label = json.getString("label");
		} catch (JSONException e) {
			label = null;
		}
		try {
			intent = Intent.parseUri(json.getString("intent"), 0);
		} catch (JSONException | URISyntaxException e) {
			intent = null;
		}
		try {
			iconPName = json.getString("iconPName");
		} catch (JSONException e) {
			iconPName = null;
		}
		try {
			iconRName = json.getString("iconRName");
		} catch (JSONException e) {
			iconRName = null;
		}
	}
	
	@Override
	public void onSave(JSONObject json) throws Exception {
		// An unconfigured shortcut cannot be saved; the exception reaches the caller.
		if (intent == null) throw new NullPointerException();
		super.onSave(json);
		if (label != null)
			json.put("label", label);
		if (intent != null)
			json.put("intent", intent.toUri(0));
		// The icon names are written only as a pair, because getIcon needs both of them.
		if (iconPName != null && iconRName != null) {
			json.put("iconPName", iconPName);
			json.put("iconRName", iconRName);
		}
	}
	
	@Override
	protected String labelKey() {
		// "label" holds the shortcut's own name.
		return "customLabel";
	}

	@Override
	public int getType() {
		return C.SQUARE_SHORTCUT;
	}
	
	@Override
	public void onAppInfo() {
		// The package comes from the intent's component, else from the ShortcutInfo; when neither
		// exists, nothing happens.
		if (intent != null && intent.getComponent() != null)
			U.showAppInfo(getContext(), intent.getComponent().getPackageName());
		else if (shortcut != null)
			U.showAppInfo(getContext(), U.getPackageName(shortcut.activityInfo));		
	}
	
	@Override
	public void onUninstall() {
		if (intent != null && intent.getComponent() != null)
			U.uninstall(getContext(), intent.getComponent().getPackageName());
		else if (shortcut != null)
			U.uninstall(getContext(), U.getPackageName(shortcut.activityInfo));		
	}
	
	@Override
	public void onClicked(MainActivity context) {
		if (intent == null) {
			if (shortcut != null) {
				context.configureShortcut(this);
			}
		} else if (U.startActivitySafely(context, this, intent) == true) {
			// The launch animation plays only when the start succeeded.
			startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.launching));
		} else {
			// After a failed start, an intent with no component is ignored, an installed package
			// shows msg03, and a missing package offers a market search.
			ComponentName name = intent.getComponent();
			
			if (name == null) return;
			
			try {
				getContext().getPackageManager().getPackageInfo(name.getPackageName(), 0);
				context.showToast(R.string.msg03, Toast.LENGTH_LONG);
			} catch (PackageManager.NameNotFoundException e) {
				U.askToFindInMarket(((View)(getParent())).getContext(), name.getPackageName(), null);
			}
		}
	}
	
	@Override
	public void onVoiceCommand(MainActivity context) {
		if (intent != null)
			U.startActivitySafely(context, null, intent);
	}
	
	@Override
	public void onDrop(MainActivity context) {
		if (intent == null)
			context.configureShortcut(this);
	}
	
	public ShortcutInfo getShortcutInfo() {
		return shortcut;
	}
	
	public boolean configure(Intent data) {
		// label is assigned before the try block, so it stays set even when false is returned. A
		// missing extras bundle raises NullPointerException, which is caught and reported as
		// false.
		label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

		try {
			intent = (Intent) data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
			
			Intent.ShortcutIconResource iconResource =
					(Intent.ShortcutIconResource) data.getExtras().get(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if (iconResource != null) {
				iconPName = iconResource.packageName;
				iconRName = iconResource.resourceName;
			} else {
				iconPName = null;
				iconRName = null;
			}

			forceUpdate();
		} catch (NullPointerException e) {
			return false;
		}
		return true;
	}
	
	@Override
	protected Drawable getIcon() {
		Context context = getContext();

		Drawable icon = null;

		if (intent != null) {
			try {
				PackageManager mgr = context.getPackageManager();

				// Prefer the named resource icon, then the activity icon. A named resource that
				// fails falls back to the activity icon; any other exception leaves icon null, so
				// the ShortcutInfo icon is used.
				if (iconPName != null && iconRName != null) {
					try {
						Resources res = mgr.getResourcesForApplication(iconPName);
						if (res != null) {
							int id = res.getIdentifier(iconRName, null, null);
							icon = res.getDrawable(id);
						}
					} catch (Exception e) {
					}
				}
				
				if (icon == null)
					icon = mgr.getActivityIcon(intent);
			} catch (Exception e) {
			}			
		}
		
		if (icon == null) {
			icon = getIcon(context, shortcut);
		} else {
			// Only an icon found through the package passes through IconPack, keyed by the
			// intent's component.
			icon = IconPack.getIcon(context, icon, intent.getComponent());
		}

		return icon;
	}
	
	@Override
	protected String getTitle() {
		String title;
		// A contact's name wins when a lookup key resolves to one; after that comes the saved
		// label, then the ShortcutInfo's label.
		String n = U.getLookupKey(getContext(), intent);
		
		if (n != null && (title = U.queryContactNameByLookupKey(getContext(), n)) != null) {
			
		} else if ((title = this.label) == null) {
			title = getLabel(getContext(), shortcut);	
		}
		
		return title;
	}
	
	@Override
	public Intent getIntent() {
		return intent;
	}
	
	public void onContactsChanged() {
		// Only contact shortcuts are refreshed, because their title comes from the contact name.
		if (U.intentToContact(intent) == true) {
			forceUpdate();
		}
	}
}
