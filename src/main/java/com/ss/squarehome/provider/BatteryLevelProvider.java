/*
 * Reports battery charge as a percentage, with a label for charging, full or any other state. A
 * receiver for the battery-changed broadcast, registered with the bound form's context, updates
 * level and status and pushes new data only when either one changed. onBindForm moves the receiver
 * from the old form's context to the new one.
 */
package com.ss.squarehome.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import com.ss.squarehome.C;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.SquareForm;
import com.ss.squarehome.phone.R;

public class BatteryLevelProvider extends DataProvider {

	/**
	 * This value is shown until a broadcast supplies a real level.
	 */
	private int level = 50;
	private int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
	private final BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean changed = false;
			int rawlevel = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			if (rawlevel >= 0 && scale > 0) {
				// Scales to a percentage with integer division, so level 45 of scale 50 gives 90.
				// Missing extras (-1) or a zero scale skip this, and level changes only while a
				// form is bound.
				int value = (rawlevel * 100) / scale;
				if(value != level && form != null) {
					level = value;
					changed = true;
				}
			}
			int newStatus = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
			// Status is tracked even with no form bound; requestFormUpdate then does nothing.
			if (status != newStatus) {
				status = newStatus;
				changed = true;
			}
			if(changed) requestFormUpdate();
		}
	};

	@Override
	public int getId() {
		return C.PROVIDER_BATTERY_LEVEL;
	}
	
	@Override
	public String getExtraInfo() {
		return "";
	}

	private Bundle getData() {
		Bundle bundle = new Bundle();
		bundle.putInt(DataProvider.KEY_VALUE1, level);
		bundle.putString(DataProvider.KEY_TEXT1, Integer.toString(level));
		String text2;
		switch (status) {
		case BatteryManager.BATTERY_STATUS_CHARGING:
			text2 = form.getContext().getString(R.string.battery_charging);
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			text2 = form.getContext().getString(R.string.battery_full);
			break;
		default:
			text2 = form.getContext().getString(R.string.battery);
			break;
		}
		bundle.putString(DataProvider.KEY_TEXT2, text2);
		bundle.putString(DataProvider.KEY_UNIT, "%");
		
		return bundle;
	}

	@Override
	public void onBindForm(SquareForm s) {
		if(form != null) {
			// Unregisters from the old form's context, which is where the last bind registered it.
			form.getContext().unregisterReceiver(batteryLevelReceiver);
		}
		
		form = s;
		
		if(form != null) {
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current state arrives soon
			// after registering.
			form.getContext().registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	@Override
	public void requestFormUpdate() {
		if(form != null) {
			form.onUpdateForm(getData());
		}
	}

	@Override
	public boolean onSelected(MainActivity activity) {
		return false;
	}
	
	@Override
	public void onVisibilityChanged(boolean visible, boolean behind) {

	}

}
