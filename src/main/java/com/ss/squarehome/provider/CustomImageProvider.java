/*
 * Shows an image file the user picked. Its path is both the constructor argument and getExtraInfo,
 * so it survives a round trip through DataProvider.create. onSelected opens a system image picker,
 * and the result sets the path, refreshes the tile and asks the activity to save. If the file is
 * missing, the form is cleared, and a path on external storage is checked again every minute
 * through tryUpdate.
 */
package com.ss.squarehome.provider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.U;
import com.ss.squarehome.phone.R;

import java.io.File;

public class CustomImageProvider extends DataProvider {
	
	private Handler handler;
	
	private Runnable tryUpdate = new Runnable() {
		
		@Override
		public void run() {
			requestFormUpdate();
		}
	};

	private String path;
	
	private MainActivity.OnActivityResult callback = new MainActivity.OnActivityResult() {
		
		@Override
		public void onActivityResult(MainActivity activity, int requestCode, int resultCode, Intent data) {
			// The path changes only on an OK result with data for this request code. The tile is
			// refreshed and saved in every case.
			if (requestCode == R.string.select_image && resultCode == Activity.RESULT_OK && data != null) {
				path = U.getPathFromPickImageResult(activity, data);
			}
			requestFormUpdate();
			activity.postSave();
		}
	};

	public CustomImageProvider(String extraInfo) {
		path = extraInfo;
	}

	@Override
	public int getId() {
		return C.PROVIDER_CUSTOM_IMAGE;
	}

	@Override
	public String getExtraInfo() {
		return path;
	}

	@Override
	protected void onBindForm(SquareForm s) {
		// Drops a pending retry, so one scheduled while the previous form was bound does not fire
		// later.
		if(handler != null) handler.removeCallbacks(tryUpdate);
		form = s;
	}

	@Override
	public void requestFormUpdate() {
		if(form != null) {
			if(new File(path).exists()) {
				form.onUpdateForm(getData());
			} else {
				form.onUpdateForm(null);
				// Only paths under the external storage root are retried; each retry that still
				// finds no file schedules the next one.
				if(path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) { //for SDCard 
					if(handler == null) handler = new Handler();
					handler.postDelayed(tryUpdate, 1000 * 60);
				}
			}
		}
	}
	
	private Bundle getData() {
		Bundle bundle = new Bundle();
		bundle.putString(DataProvider.KEY_IMAGE, path);
		bundle.putByteArray(DataProvider.KEY_ICON, null);
		bundle.putString(DataProvider.KEY_TEXT1, "");
		
		return bundle;
	}

	@Override
	public boolean onSelected(MainActivity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
	    
	    // The request code is the id of R.string.select_image, which the callback matches.
	    activity.startActivityForResult(intent, R.string.select_image, callback);
	    
	    return true;
	}

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		
	}
}
