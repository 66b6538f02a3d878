/*
 * Toggles the screen filter in one launch. It reads FilterEnable from the "ScreenFilter"
 * preferences, starts LayerService with MODE_QUICK_OFF when the flag is set and MODE_QUICK_ON
 * otherwise, and finishes within onCreate.
 */
package com.telnono.flashlight.ui.find;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.telnono.flashlight.R;
import com.telnono.flashlight.service.LayerService;

public class ScreenFilterOnkeyActivity extends Activity {

	private Intent mServiceIntent;
	private SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screenfilteronkey);

		mSharedPreferences = getSharedPreferences("ScreenFilter", MODE_PRIVATE);
		mServiceIntent = new Intent(this, LayerService.class);
		if (mSharedPreferences.getBoolean("FilterEnable", false)) {
			closeQuick();
		} else {
			openQuick();
		}
		// This activity never writes FilterEnable, so the next launch picks the opposite mode only
		// if something else updates the flag.
		finish();
	}

	// 106: 打开屏幕滤镜
	private void openQuick(){
		mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_QUICK_ON);
		startService(mServiceIntent);
	}
	
	// 107: 关闭屏幕滤镜
	private void closeQuick(){
		mServiceIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_QUICK_OFF);
		startService(mServiceIntent);
	}
}
