package com.ss.squarehome;

import android.content.Intent;

/**
 * Activity that passes activity results to a listener first and handles what the listener
 * declines.
 */
public interface PreferencesHost {
	public interface OnActivityResultListener {
		/**
		 * Receives an activity result before the host handles it.
		 * @return true if the result was handled here, false to let the host handle it.
		 */
		public boolean onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Registers a {@link OnActivityResultListener} that gets activity results first. Results it does not handle go to the host.
	 */
	public void setNextOnActivityResultListener(OnActivityResultListener listener);
}
