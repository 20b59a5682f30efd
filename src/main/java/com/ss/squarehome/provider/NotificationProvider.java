/*
 * Shows the notification count and latest text for the app that a bound SquareForm launches. On
 * API 18 and later the figures come from NotiListener, and updates are driven by its count
 * broadcast. Below API 18 they come from an INotiService obtained through MainActivity, and a
 * different broadcast drives updates. onBindForm moves the receiver from the old form's context to
 * the new one. onSelected prompts the user to enable the needed listener or install the service
 * package rather than handling the tap.
 */
package com.ss.squarehome.provider;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.ss.launcher.counter.NotiListener;
import com.ss.noti.INotiService;
import com.ss.squarehome.Application;
import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.U;
import com.ss.squarehome.phone.R;

public class NotificationProvider extends DataProvider {
	private final BroadcastReceiver notiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts update the form only while the Application reports hasKey as true.
			if(Application.getInstance().hasKey())
				requestFormUpdate();
		}
	};
	
	@Override
	public int getId() {
		return C.PROVIDER_NOTI;
	}

	@Override
	public String getExtraInfo() {
		return "";
	}
	
	private Bundle getData() {
		Bundle bundle = new Bundle();

        String pkg = null;
        ComponentName comp = null;
        try {
            // The package comes from the form's launch intent; if the intent has no component or
            // reading it fails, pkg stays null and is passed on as it is.
            comp = form.getIntent().getComponent();
            if(comp != null)
                pkg = comp.getPackageName();
        } catch(Exception e) {
        }

        if(android.os.Build.VERSION.SDK_INT >= 18) {
            int cnt = NotiListener.getCount(pkg);

            // A zero count also clears the text, so no stale notification text remains.
            if(cnt > 0) {
                bundle.putInt("value1", cnt);
                CharSequence s = NotiListener.getText(pkg);
                bundle.putString("text2", s == null ? "" : s.toString());
            } else {
                bundle.putInt("value1", 0);
                bundle.putString("text2", "");
            }
        } else {
            INotiService svc = MainActivity.getNotiService(form.getContext());
            // When no service is available, the Bundle stays empty.
            if(svc != null) try {
                if(svc.getCount(pkg) > 0) {
                    bundle.putInt("value1", svc.getCount(pkg));
                    bundle.putString("text2", svc.getText(pkg, 0));
                } else {
                    bundle.putInt("value1", 0);
                    bundle.putString("text2", "");
                }
            } catch (RemoteException e) {
                // A remote failure resets the count to zero with empty text.
                bundle.putInt("value1", 0);
                bundle.putString("text2", "");
                e.printStackTrace();
            }
        }

		return bundle;
	}

	@Override
	public void onBindForm(SquareForm s) {
		if(form != null) {
			try {
				// Unregistering from the previous form's context comes first. An exception, such
				// as when the receiver was not registered there, is only printed.
				form.getContext().unregisterReceiver(notiReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		form = s;
		
		if(form != null) {
            // The broadcast action listened for matches the source that getData reads on the same
            // API level.
            if(android.os.Build.VERSION.SDK_INT >= 18) {
                form.getContext().registerReceiver(notiReceiver,
                        new IntentFilter("com.ss.launcher.counter.ACTION_ON_UPDATE_COUNTS"));

            } else {
                form.getContext().registerReceiver(notiReceiver,
                        new IntentFilter("com.ss.noti.NOTI_CHANGED"));
            }
		}
	}
	
	@Override
	public void requestFormUpdate() {
		// Runs getData on the calling thread and updates the form at once.
		if(form != null)
			form.onUpdateForm(getData());
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onSelected(final MainActivity activity) {
        if(android.os.Build.VERSION.SDK_INT >= 18) {
            // Only when the listener is not bound, shows a dialog whose OK button opens the system
            // notification listener settings.
            if(!NotiListener.isBinded()) {
				DialogFragment df = new DialogFragment() {
					@Override
					public Dialog onCreateDialog(Bundle savedInstanceState) {
						AlertDialog.Builder b = new AlertDialog.Builder(activity);
						b.setTitle(R.string.notification);
						b.setIcon(android.R.drawable.ic_dialog_info);
						b.setMessage(activity.getString(R.string.turn_on_listener,
								activity.getString(com.ss.quickaction.R.string.app_name)));
						b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
								activity.startActivity(intent);
							}
						});
						return b.create();
					}
				};
				df.show(activity.getFragmentManager(), "turn_on_listener_dlg");
			}
			
			return false;
		} else {
			// the separate notification service app must be installed in version 3 or later
			boolean exists = true;
			try {
				PackageInfo pkg = activity.getPackageManager().getPackageInfo("com.ss.noti", 0);
				if(pkg.versionCode < 3)
					exists = false;

			} catch (PackageManager.NameNotFoundException e) {
				exists = false;
			}
			// If the package is missing or too old, OK opens its store page through the market
			// intent, or shows a toast when no store can handle it.
			if(!exists) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	            builder.setTitle(R.string.notification);
	            builder.setMessage(R.string.msg_noti_service_required);
	            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = U.getMarketOpenIntent(activity, "com.ss.noti");	            		
						if(intent != null) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						} else
							Toast.makeText(activity, "No available store!", Toast.LENGTH_LONG).show();
					}
				});
	            builder.show();				
			}
			
			// Both branches return false, whether or not a dialog was shown.
			return false;
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		// Refreshes when the form becomes visible; nothing is stopped when it is hidden, because
		// updates here are driven by broadcasts.
		if(visible)
			requestFormUpdate();
	}
}
