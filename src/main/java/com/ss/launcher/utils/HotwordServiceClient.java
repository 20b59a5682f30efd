/*
 * Binds to the search app's hotword detection service and forwards enable or disable requests to
 * it over AIDL. Callers must call onCreate first, since binding uses the stored context, and call
 * onDestroy to release the binding. A request made before the connection is up is kept in
 * requested and sent from onServiceConnected, so detection follows the latest request whenever the
 * service arrives.
 */
package com.ss.launcher.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.hotword.service.IHotwordService;

import java.util.List;

public class HotwordServiceClient {
	
	private static final String HOTWORD_SERVICE = "com.google.android.googlequicksearchbox.HOTWORD_SERVICE";
    
	private Context context;
	private boolean requested = false;
	/**
	 * Guards against a second bindService while one is pending; it is reset on connect or when the
	 * bind call fails.
	 */
	private boolean bindingHotwordService = false;
	/**
	 * True once bindService has succeeded, so onDestroy unbinds exactly once.
	 */
	private boolean bound = false;

    private IHotwordService hotwordService;
    private ServiceConnection hotwordServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            hotwordService = IHotwordService.Stub.asInterface(iBinder);
            // Replays the last requested state, which may have been set while the bind was
            // pending.
            requestHotwordDetection(requested);
            bindingHotwordService = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the proxy gone, the next requestHotwordDetection goes through bindService
            // again.
            hotwordService = null;
        }
    };
    
    /**
     * True when any installed service handles the hotword action.
     */
    public static boolean isAvailable(Context context) {
    	Intent hotwordServiceIntent = new Intent(HOTWORD_SERVICE);
        List<ResolveInfo> hotwordServiceInfo = context.getPackageManager()
                .queryIntentServices(hotwordServiceIntent, 0);
        return hotwordServiceInfo.size() > 0;
    }
    
    public void onCreate(Context context) {
    	this.context = context;
    	bindService();
    }
    
    private void bindService() {
    	if (hotwordService == null && !bindingHotwordService) {
    		bindingHotwordService = true;
    		Intent intent = new Intent(HOTWORD_SERVICE);
    		// A service intent must be explicit from API 21 on; the service is the search app's.
    		intent.setPackage("com.google.android.googlequicksearchbox");
    		if (!context.bindService(intent, hotwordServiceConnection, Context.BIND_AUTO_CREATE))
    			bindingHotwordService = false;
    		else
    			bound = true;
    	}
    }

    public void onDestroy() {
        // A binding stays while it is pending and after a disconnect, so it is released then too.
        if (bound) {
            bound = false;
            try {
                context.unbindService(hotwordServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Stores enable first so it survives until a later connection; with no proxy yet this triggers
     * a bind instead of a call, and remote failures are only logged.
     */
    public void requestHotwordDetection(boolean enable) {
    	requested = enable;
    	if (hotwordService != null) {
    		try {
                hotwordService.requestHotwordDetection(context.getPackageName(), enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
    	} else
    		bindService();
    }
    
    /**
     * Builds an explicit intent for the search app's settings activity; whether it resolves is not
     * checked here.
     */
    public static Intent getGoogleSearchSettingsIntent(){
        Intent intent = new Intent("android.search.action.SEARCH_SETTINGS");
        intent.setComponent(ComponentName.unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.velvet.ui.settings.PublicSettingsActivity"));
        return intent;
    }
}
