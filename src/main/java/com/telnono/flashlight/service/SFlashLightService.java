/*
 * Toggles the flashlight on each shake while the service lives. onCreate builds a ShakeDetector
 * with the saved sensitivity, registers this service as its listener and starts the sensor.
 * onShake flips the light and broadcasts the new state. The binder or onDestroy stops the sensor.
 */
package com.telnono.flashlight.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.telnono.flashlight.hardware.ShakeDetector;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.light.Light;

/**
 * 摇一摇服务：摇晃手机开关手电筒
 */
public class SFlashLightService extends Service implements ShakeDetector.OnShakeListener {

	private ShakeDetector mShakeDetector;
	private final ToolBoxServiceBinder mBinder = new ToolBoxServiceBinder();

	/**
	 * Handed to bound clients. Only a bundle with "stop" set to true has an effect, and nothing
	 * here starts the detector again.
	 */
	public class ToolBoxServiceBinder extends Binder {
		/** "stop" = true stops listening for shakes. */
		public void setServiceFlag(Bundle bundle) {
			if (bundle.getBoolean("stop")) {
				mShakeDetector.stop();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mShakeDetector = new ShakeDetector(this);
		// The threshold is a static field shared by every ShakeDetector; a sensitivity of 50 gives
		// 4 + 50 × 0.2 = 14 m/s² above gravity.
		mShakeDetector.setShakeThreshold(ObjectFactory.getInstance().getConstantUtil().shakesensitivity);
		mShakeDetector.setOnShakeListener(this);
		mShakeDetector.start();
		ObjectFactory.getInstance().getConstantUtil().shake = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onShake() {
		// The shared Light flag picks the direction, and the matching broadcast lets open screens
		// show the new state.
		if (Light.isOpenFlashlight) {
			Light.stopForServiceLight(getApplicationContext());
			sendBroadcast(new Intent("com.telnono.flashlight.close"));
		} else {
			Light.turnOnForServiceLight(getApplicationContext());
			sendBroadcast(new Intent(MainActivity.FLASHLIGHT_OPEN_BROADCAST));
		}
	}

	@Override
	public void onDestroy() {
		mShakeDetector.stop();
		super.onDestroy();
	}
}
