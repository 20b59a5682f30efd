/*
 * A settings entry that stores an icon reference as a persisted string; null stands for the
 * default drawer icon. The dialog shows the current icon beside a preview of the new choice, with
 * buttons to reset to the default, pick from an icon pack, or pick an image. Each picker reports
 * back through a one-off listener registered with the hosting PreferencesHost. Only OK persists
 * the choice; Cancel leaves the stored value unchanged.
 */
package com.ss.squarehome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ss.iconpack.PickIconActivity;
import com.ss.squarehome.phone.R;

public class IconPreference extends DialogPreference {
	/**
	 * The working choice while the dialog is open; it is written only when OK is pressed.
	 */
	private String selectedIcon = null;

	public IconPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IconPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		View v = View.inflate(getContext(), R.layout.dlg_change_icon, null);
		builder.setView(v);
		
		final ImageView iconOld = (ImageView)v.findViewById(R.id.iconOld);
		final ImageView iconNew = (ImageView)v.findViewById(R.id.iconNew);
		
		String key = getPersistedString(null);
		// The dialog starts from the saved icon, so OK without a pick keeps it.
		selectedIcon = key;
		// When nothing is stored or loading gives null, both previews show the default drawable.
		Drawable icon = key != null ? U.loadIcon(getContext(), key) : null;
		final Drawable defaultIcon = getContext().getResources().getDrawable(R.drawable.ic_app_drawer);
		iconOld.setImageDrawable(icon != null ? icon : defaultIcon);
		iconNew.setImageDrawable(icon != null ? icon : defaultIcon);
		
		v.findViewById(R.id.btnDefault).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting only changes the working choice and the preview; the old icon stays
				// stored until OK.
				selectedIcon = null;
				iconNew.setImageDrawable(defaultIcon);
			}
		});
		
		v.findViewById(R.id.btnIconPack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PreferencesHost host = (PreferencesHost)getContext();
				Intent intent = new Intent(getContext(), PickIconActivity.class);
				host.setNextOnActivityResultListener(new PreferencesHost.OnActivityResultListener() {
					@Override
					public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
						// The listener claims the result for its own request code whether or not a
						// pick was made, and updates state only when the result is OK.
						if (requestCode == R.string.btn_icon_pack && resultCode == Activity.RESULT_OK){
							String iconPackPackageName = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON_PACK");
							String iconName = data.getStringExtra("com.ss.iconpack.PickIconActivity.extra.ICON");
							try {
								Context context = getContext().createPackageContext(
										iconPackPackageName, Context.CONTEXT_IGNORE_SECURITY);
								Intent.ShortcutIconResource sir = Intent.ShortcutIconResource.fromContext(
										context,
										context.getResources().getIdentifier(
												iconName, "drawable", iconPackPackageName));
								selectedIcon = "res://" + sir.resourceName;
							} catch (PackageManager.NameNotFoundException e) {
								// If the pack package is not found, selectedIcon keeps its
								// previous value and the preview below reloads that value.
								e.printStackTrace();
							}
							
							Drawable d = U.loadIcon(getContext(), selectedIcon);
							iconNew.setImageDrawable(d);
						}
						
						return requestCode == R.string.btn_icon_pack;
					}
				});
				
				((Activity)getContext()).startActivityForResult(intent, R.string.btn_icon_pack);
			}
		});

		v.findViewById(R.id.btnImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PreferencesHost host = (PreferencesHost) getContext();
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				host.setNextOnActivityResultListener(new PreferencesHost.OnActivityResultListener() {
					@Override
					public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
						if (requestCode == R.string.btn_image && resultCode == Activity.RESULT_OK) {
							try {
								// Any failure while reading the picked image clears the choice
								// back to the default.
								selectedIcon = U.getPathFromPickImageResult(getContext(), data);
							} catch (Exception e) {
								selectedIcon = null;
							}

							Drawable d = U.loadIcon(getContext(), selectedIcon);
							iconNew.setImageDrawable(d);
						}

						return requestCode == R.string.btn_image;
					}
				});

				((Activity) getContext()).startActivityForResult(intent, R.string.btn_image);
			}
		});
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Writes whatever the working choice is at that moment, including null after a
				// reset or a failed image pick.
				persistString(selectedIcon);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
	}
	
}
