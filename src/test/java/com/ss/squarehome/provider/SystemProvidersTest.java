package com.ss.squarehome.provider;

import static com.ss.squarehome.provider.Tiles.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.ss.squarehome.Launcher;
import com.ss.squarehome.MainActivity;
import com.ss.squarehome.phone.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SystemProvidersTest {

	@Test
	public void batteryCpuAndMemoryTilesShowTheirReadings() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ctx.sendStickyBroadcast(battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING));
		memory(ctx, 256);
		Launcher.installApp("com.example.set", "com.example.set.Main", "Setup");
		String cmp = ",pInfo:'',cmp:'com.example.set/.Main'";
		MainActivity a = Tiles.start("type:0,layout:4,pId:5" + cmp, "type:0,layout:4,pId:9" + cmp, "type:0,layout:4,pId:8" + cmp);
		assertEquals("90", text(a, 0, R.id.text1));
		assertEquals("Charging", text(a, 0, R.id.text2));
		int cpu = Integer.parseInt(text(a, 1, R.id.text1));
		assertTrue(cpu >= 0 && cpu <= 100);
		assertEquals("CPU", text(a, 1, R.id.text2));
		assertEquals("25", text(a, 2, R.id.text1));
		assertEquals("256mb", text(a, 2, R.id.text2));

		ctx.sendStickyBroadcast(battery(100, 100, BatteryManager.BATTERY_STATUS_FULL));
		memory(ctx, 512);
		ShadowLooper.idleMainLooper();
		assertEquals("100", text(a, 0, R.id.text1));
		assertEquals("Full", text(a, 0, R.id.text2));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("50", text(a, 2, R.id.text1));

		// polling stops while the screen is off
		ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		memory(ctx, 768);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("50", text(a, 2, R.id.text1));
		ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertEquals("75", text(a, 2, R.id.text1));
	}

	static Intent battery(int level, int scale, int status) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale).putExtra("status", status);
	}

	static void memory(Context ctx, long availMb) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = availMb << 20;
		mi.totalMem = 1024 << 20;
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
	}
}
