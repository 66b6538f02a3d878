package com.telnono.flashlight.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Accelerometer shake detector. The threshold is shared by every instance, so a value set from
 * the settings screen reaches the detector the shake service holds.
 */
public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	/** 超过重力的加速度 (m/s²)，超过即算一次摇晃 **/
	private static float sThreshold = 14;
	/** 两次摇晃之间至少间隔 (ms) **/
	private static final long SHAKE_INTERVAL = 1000;

	private SensorManager mSensorManager;
	private OnShakeListener mListener;
	private long mNextShakeTime;

	public ShakeDetector(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mListener = listener;
	}

	/** sensitivity 0..100: 100 needs the lightest shake (4 m/s²), 0 the hardest (24 m/s²). */
	public void setShakeThreshold(int sensitivity) {
		sThreshold = 4 + (100 - sensitivity) * 0.2f;
	}

	public void start() {
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		long now = SystemClock.elapsedRealtime();
		if (force > sThreshold && now >= mNextShakeTime) {
			mNextShakeTime = now + SHAKE_INTERVAL;
			if (mListener != null) {
				mListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
