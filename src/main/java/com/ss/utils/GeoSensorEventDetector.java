/*
 * Turns accelerometer readings into three events for a callback: screen facing down, screen facing
 * up, and a shake. onCreate must run first to obtain the sensor manager and the accelerometer.
 * startDetection then registers a single lazily created listener, and stopDetection unregisters
 * it. The listener low-pass filters each reading to estimate gravity. It reports a face-down or
 * face-up pose once the pose is held longer than timeThreshold, and a shake once
 * shakeCountThreshold spikes above gravity arrive within shakeTimeOut. All timers and counters
 * live in fields shared with the listener.
 */
package com.ss.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class GeoSensorEventDetector {

	public static final int EVENT_SCREEN_DOWN = 1;
	public static final int EVENT_SCREEN_UP = 2;
	public static final int EVENT_SHAKE = 3;
	
	public interface GeoSensorEventListener {
		void onGeoSensorEvent(int event);
	}
	
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private SensorEventListener sensorEventListener;
	private GeoSensorEventListener callback;

	/**
	 * Gravity components are scaled by 100 before this comparison, so 80 means 0.8 m/s² on x and
	 * y.
	 */
	private int directionThreshold = 80;
	private long timeThreshold = 200;
	private long shakeTimeOut = 300;
	
	private float shakeThreshold = 7;
	private int shakeCountThreshold = 3;

	/**
	 * A value of 0 means the pose has just been entered and its timing is armed. Long.MAX_VALUE -
	 * timeThreshold acts as a far-future start that blocks a repeat event until the pose is left,
	 * and adding timeThreshold to it cannot overflow.
	 */
	private long timeUp;
	private long timeDown;	
	private int shakeCount;
	private long shakeBegin;
	private long ignoreShakeUntil;
	
	public void onCreate(Context context, GeoSensorEventListener callback) {
		timeUp = timeDown = Long.MAX_VALUE - timeThreshold;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// callback is stored only when both the manager and the accelerometer exist; otherwise
		// startDetection and stopDetection do nothing.
		if ( sensorManager == null || accelerometer == null ) {
			return;
		}
		this.callback = callback;
	}
	
	public void startDetection() {
		shakeBegin = 0;
		if ( sensorManager == null || accelerometer == null ) {
			return;
		}
		if ( sensorEventListener == null ) {
			sensorEventListener = new SensorEventListener() {
				private float[] accel;
				private float[] gravity = new float[3];
				
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		
				@Override
				public void onSensorChanged(SensorEvent event) {
					if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
						// Low-pass filter to isolate gravity from the raw acceleration
						final float alpha = 0.8f;
						gravity[0] = alpha * gravity[0] + (1-alpha) * event.values[0];
						gravity[1] = alpha * gravity[1] + (1-alpha) * event.values[1];
						gravity[2] = alpha * gravity[2] + (1-alpha) * event.values[2];
						// The raw values array is kept so that it can be compared with the
						// filtered gravity when detecting shakes.
						accel = event.values;
					}
					if ( accel == null ) {
						return;
					}
					int grav0 = Math.abs((int) (gravity[0] * 100));
					int grav1 = Math.abs((int) (gravity[1] * 100));
					// z keeps its sign. Below -900, meaning gravity past -9 m/s² on z with x and y
					// near zero, the screen faces down; above 900, it faces up.
					int grav2 = (int) (gravity[2] * 100);
					long now = System.currentTimeMillis();
					
					if ( grav0 < directionThreshold && grav1 < directionThreshold && grav2 < -900 ) {
						if ( timeDown == 0 ) {
							timeDown = now;
						} else if ( timeDown + timeThreshold < now ) {
							if ( callback != null ) callback.onGeoSensorEvent(EVENT_SCREEN_DOWN);
							timeDown = Long.MAX_VALUE - timeThreshold;
						}
						timeUp = 0;
					} else if ( grav0 < directionThreshold && grav1 < directionThreshold && grav2 > 900 ) {
						if ( timeUp == 0 ) {
							timeUp = now;
						} else if ( timeUp + timeThreshold < now ) {
							if ( callback != null ) callback.onGeoSensorEvent(EVENT_SCREEN_UP);
							timeUp = Long.MAX_VALUE - timeThreshold;
						}
						timeDown = 0;
					} else {
						timeUp = timeDown = 0;
					}
					if ( now > ignoreShakeUntil ) {
						// delta is the largest difference between raw reading and gravity on any
						// axis. An x reading of 17 against a gravity estimate of 9.8 gives 7.2,
						// which is above the threshold of 7.
						float delta = Math.max(Math.max(Math.abs(accel[0]-gravity[0]), Math.abs(accel[1]-gravity[1])), Math.abs(accel[2]-gravity[2]));
						if ( delta > shakeThreshold ) {
							if ( shakeCount == 0 ) {
								shakeCount = 1;
								shakeBegin = now;
							} else if ( (shakeBegin + shakeTimeOut) > now ) {
								shakeCount++;
								if ( shakeCount >= shakeCountThreshold ) {
									if ( callback != null ) callback.onGeoSensorEvent(EVENT_SHAKE);	
									// Further shakes are ignored for one second after an event.
									ignoreShakeUntil = now + 1000;
									shakeCount = 0;
									shakeBegin = 0;
								}
							} else {
								// A spike that arrives after the window resets the count to zero
								// without counting itself, so the next spike starts a new window.
								shakeCount = 0;
								shakeBegin = 0;
							}
						}
					}
				}
			};
		}
		sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}
	
	public void stopDetection() {
		if ( sensorManager == null || accelerometer == null ) {
			return;
		}
		sensorManager.unregisterListener(sensorEventListener);
	}
	
	public static boolean isDetectable(Context context, int event) {
		boolean detectable = false;
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		switch (event) {
		case EVENT_SCREEN_DOWN :
		case EVENT_SCREEN_UP :
		case EVENT_SHAKE :
			// All three events depend on the accelerometer alone; any other event code reports
			// false.
			detectable = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0; 
		}
		
		return detectable;
	}
}
