/*
 * Supplies a tile's picture. Contact intents get a contact lookup key. Other intents get an image
 * file kept in the cache directory under the target package's name. If that file is missing or
 * older than thirty days, a background fetch reads the store details page, scrapes the cover image
 * address, downloads the image into that file and then rebuilds the data. With no network, the
 * fetch waits on networkStateReceiver for a connectivity change, and results reach the form
 * through the handler made in onBindForm.
 */
package com.ss.squarehome.provider;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.U;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AutoImageProvider extends DataProvider {
	
	/**
	 * Retries the fetch when connectivity changes, but only once U.getNetworkStatus no longer
	 * reports "N/A" and a bound form's intent names a component to take the package from.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(U.getNetworkStatus(context).equals("N/A")) return;
			if(form == null) return;
			ComponentName component = form.getIntent().getComponent();
			if(component == null) return;
			String pname = component.getPackageName();
			startToUpdatePackageImage(context, pname);
		}
		
	};
	
	private Handler handler;
	
	@Override
	public int getId() {
		return C.PROVIDER_AUTO_IMAGE;
	}
	
	@Override
	public String getExtraInfo() {
		return "";
	}
	
	/**
	 * Runs on a minimum-priority thread. App intents get the cached path with a null icon and
	 * empty text. If no key, component or file is found, an empty bundle is still posted.
	 */
	private void startBuildData() {
		final Intent intent = form.getIntent();
		if(intent == null) return;
		Thread t = new Thread() {

			@Override
			public void run() {
				try {
					final Bundle bundle = new Bundle();
					if(form != null) {
						if(U.intentToContact(intent)) {
							String key = U.getLookupKey(form.getContext(), intent);
							if (key != null)
								bundle.putString(DataProvider.KEY_IMAGE, "lookupKey:"+key);
						} else {
							ComponentName component = intent.getComponent();
							if (component != null) {
								String pname = component.getPackageName();
								File f = new File(makePath(form.getContext(), pname));
								if (f.exists()) {
									bundle.putString(DataProvider.KEY_IMAGE, f.getAbsolutePath());
									bundle.putByteArray(DataProvider.KEY_ICON, null);
									bundle.putString(DataProvider.KEY_TEXT1, "");
									// An old image is still shown now, and the refresh replaces it
									// later.
									if (isOld(f)) {
										startToUpdatePackageImage(form.getContext(), pname);
									}
								} else {
									startToUpdatePackageImage(form.getContext(), pname);
								}
							}
						}
						// form is checked again on the handler's thread because it may have been
						// unbound while this thread ran.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if(form != null) form.onUpdateForm(bundle);
							}
						});
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Fetches only on API level 17 and up. Unregistering first keeps repeated calls from
	 * registering the receiver twice, and the exception thrown when it was not registered is
	 * ignored.
	 */
	private void startToUpdatePackageImage(final Context context, final String pname) {
		if(U.getAPILevel() < 17) return;
		
		try {
			context.unregisterReceiver(networkStateReceiver);
		} catch(Exception e) {}
		
		if(U.getNetworkStatus(context).equals("N/A")) {
			context.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} else {		
			Thread t = new Thread() {
	
				@Override
				public void run() {
					try {
						// The system property storeDetailsUrl may point the fetch at a stand-in store.
						URL url = new URL(System.getProperty("storeDetailsUrl", "https://play.google.com/store/apps/details?id=")+pname);
						HttpURLConnection httpRequest = (HttpURLConnection)url.openConnection();
						httpRequest.setRequestMethod("GET");
						httpRequest.setRequestProperty("Content-type", "application/x-www-form-urencoded");
						httpRequest.setDoInput(true);
						httpRequest.connect();
						
						BufferedReader reader = new BufferedReader(new InputStreamReader(httpRequest.getInputStream()));
						StringBuffer buf = new StringBuffer();
						String str;
						try {
							while ((str = reader.readLine()) != null) {
								buf.append(str);
							}
						} finally {
							reader.close();
							httpRequest.disconnect();
						}
						
						// If the cover-image marker is missing, indexOf gives -1, so start becomes
						// the marker length minus one and fails the check below. An end of -1
						// means there is no closing quote.
						int start = buf.indexOf("<img class=\"cover-image\" src=\"")+"<img class=\"cover-image\" src=\"".length();
						if(start > "<img class=\"cover-image\" src=\"".length()) {
							int end = buf.indexOf("\"", start);
							if(end > 0) {
								String imgUrl = buf.substring(start, end);
								saveBitmap(context, pname, imgUrl);
								if(form != null) requestFormUpdate();
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	@Override
	public void onBindForm(SquareForm s) {
		// The Handler uses the calling thread's looper. Because form is set only here and
		// requestFormUpdate needs a form, handler exists whenever startBuildData posts to it.
		if(handler == null) handler = new Handler();
		if(form != null) try {
			form.getContext().unregisterReceiver(networkStateReceiver);
		} catch(Exception e) {}
		form = s;
	}

	@Override
	public void requestFormUpdate() {
		if(form != null) startBuildData();
	}

	@Override
	public boolean onSelected(MainActivity activity) {
		return false;
	}

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		
	}
	
	private static void saveBitmap(Context context, String pname, String url) throws Exception {
		HttpURLConnection httpRequest = (HttpURLConnection)new URL(url).openConnection();
		httpRequest.setRequestMethod("GET");
		httpRequest.setDoInput(true);
		httpRequest.connect();
		File f = new File(makePath(context, pname));
		try {
			U.copy(httpRequest.getInputStream(), new FileOutputStream(f));
			// Stamping the time now makes isOld count thirty days from this download.
			f.setLastModified(System.currentTimeMillis());
		} catch(Exception e) {
			// a partly written file is not kept as the image
			f.delete();
			throw e;
		} finally {
			httpRequest.disconnect();
		}
	}

	public static void deleteOldImages(Context context) {
		// Deletes every old file in the cache directory, not only images saved by this class.
		for(File f : context.getCacheDir().listFiles()) {
			if(isOld(f))
				f.delete();
		}
	}
	
	private static boolean isOld(File f) {
		// Thirty days is 2,592,000,000 ms, more than the int maximum of 2,147,483,647, so the long
		// literal 1000l keeps the product from overflowing.
		return System.currentTimeMillis() - f.lastModified() > 1000l * 60 * 60 * 24 * 30;
	}
	
	private static String makePath(Context context, String pname) {
		return new StringBuffer().append(context.getCacheDir().getAbsolutePath()).append(File.separator).append(pname).toString();
	}

}
