/*
 * Forwards each received broadcast intent to the launcher activity's onInstallShortcut. The
 * activity is held weakly, so the receiver does not keep it alive, and broadcasts that arrive
 * after it has been collected are dropped.
 */
package com.ss.squarehome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class InstallShortcutReceiver extends BroadcastReceiver {

	private WeakReference<MainActivity> refActivity = null;
	
	public InstallShortcutReceiver(MainActivity activity){
		refActivity = new WeakReference<MainActivity>(activity);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		MainActivity a = refActivity.get();
		if(a != null) a.onInstallShortcut(intent);
	}

}
