/*
 * Compares each accelerometer reading with the one before and counts jolts, calling the shake
 * listener on the third jolt in a row that each follow the last within half a second. If the
 * device has an accelerometer, the constructor registers this object with the sensor manager, so
 * construction alone starts the readings.
 */
package com.meltetor.myclock2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and calls onShake when the phone is shaken: a few strong changes of
 * acceleration within a short time.
 */
public class ShakeListener implements SensorEventListener {

	public interface OnShakeListener {
		public void onShake();
	}

	/**
	 * Force is the sum of the changes on all three axes; for example, x going from 15 to -15 alone
	 * adds 30, well over this threshold.
	 */
	private static final float FORCE_THRESHOLD = 12f;
	private static final int SHAKE_COUNT = 3;
	private static final long SHAKE_TIMEOUT = 500;

	private SensorManager sensorManager;
	private OnShakeListener shakeListener;
	private float lastX, lastY, lastZ;
	/**
	 * The first reading has nothing to compare with and only becomes the baseline.
	 */
	private boolean hasLast = false;
	private int shakeCount = 0;
	private long lastShake = 0;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		shakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		if (hasLast) {
			float force = Math.abs(x - lastX) + Math.abs(y - lastY) + Math.abs(z - lastZ);
			long now = System.currentTimeMillis();
			if (force > FORCE_THRESHOLD) {
				// A jolt more than 500 ms after the previous one starts a new count.
				if (now - lastShake > SHAKE_TIMEOUT) {
					shakeCount = 0;
				}
				lastShake = now;
				if (++shakeCount >= SHAKE_COUNT) {
					// The count resets after firing, so six quick jolts give two calls, not four.
					shakeCount = 0;
					if (shakeListener != null) {
						shakeListener.onShake();
					}
				}
			}
		}
		lastX = x;
		lastY = y;
		lastZ = z;
		hasLast = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
