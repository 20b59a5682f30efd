/*
 * Shows overall CPU load as a rounded percentage, sampled once a second from the first line of
 * /proc/stat while the tile is visible and not behind. readUsage keeps the previous totals, so
 * each sample covers only the time since the last one. update reschedules itself on a lazily made
 * Handler and is cancelled when the tile is hidden.
 */
package com.ss.squarehome.provider;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CPULoadProvider extends DataProvider {

	@Override
	public int getId() {
		return C.PROVIDER_CPU_LOAD;
	}

	private long total = 0;
	private long idle = 0;
	private float usage = 0f;
	private Bundle bundle = new Bundle();
	private Handler handler;

	@Override
	public String getExtraInfo() {
		return "";
	}

	@Override
	public boolean onSelected(MainActivity activity) {
		return false;
	}

	private void readUsage() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
			String load = reader.readLine();
			reader.close();
			String[] toks = load.split(" ");
			
			// The "cpu" line has a double space, so split(" ") leaves an empty token. Tokens 2 to
			// 4 are user, nice and system time, and token 5 is idle time.
			long currTotal = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]);
			long currIdle = Long.parseLong(toks[5]);
			// For example, 30 busy and 70 idle ticks since the last read give 30%. The first read
			// compares against zeros, so it gives the average since boot.
			usage = (currTotal - total) * 1f / (currTotal - total + currIdle - idle) * 100;
			total = currTotal;
			idle = currIdle;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onBindForm(SquareForm s) {
		form = s;
	}

	@Override
	public void requestFormUpdate() {
		if (form != null)
			update.run();
	}

	private Runnable update = new Runnable() {
		@Override
		@SuppressLint("NewApi")
		public void run() {
			// Removing the pending run first keeps a single loop going when requestFormUpdate
			// calls run directly.
			if (handler != null)
				handler.removeCallbacks(update);
			
			if(form == null) return;
			
			readUsage();
			
			bundle.putString(DataProvider.KEY_UNIT, "%");
			// Rounds to the nearest whole number, so 29.6 becomes 30.
			int rate = (int)(usage + 0.5f);
			bundle.putInt(DataProvider.KEY_VALUE1, rate);
			bundle.putString(DataProvider.KEY_TEXT1, Integer.toString(rate));
			bundle.putString(DataProvider.KEY_TEXT2, "CPU");
			form.onUpdateForm(bundle);

			if (handler == null)
				handler = new Handler();
			
			handler.postDelayed(update, 1000);
		}
	};

	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {
		if(visible && !behind) {
			requestFormUpdate();
		} else {
			if (handler != null)
				handler.removeCallbacks(update);
		}
	}

}
