/*
 * On each broadcast it reads two preferences files and starts services to match them. It starts
 * SFlashLightService when the setting file holds a positive adjust_sensitivity, and LayerService
 * in a mode chosen from the ScreenFilter flags.
 */
package com.telnono.flashlight.receviers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telnono.flashlight.service.LayerService;
import com.telnono.flashlight.service.SFlashLightService;

public class BootCompletedReceiver extends BroadcastReceiver  {

	private SharedPreferences share_pre_fer_set;
	
	public static final String SP_KEY_ADJUST_SENSITIVITY = "adjust_sensitivity";
	private SharedPreferences mSharedPreferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		share_pre_fer_set = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		mSharedPreferences = context.getSharedPreferences("ScreenFilter", Context.MODE_PRIVATE);
		
		// A missing key reads as 0, so the service is not started.
		int sensitivity = share_pre_fer_set.getInt(SP_KEY_ADJUST_SENSITIVITY, 0);
		if (sensitivity > 0) {
			Intent intenta = new Intent(context, SFlashLightService.class);
			context.startService(intenta);
		}

		// FilterSwitch wins over FilterEnable; only one of those two start requests is sent.
		if(mSharedPreferences.getBoolean("FilterSwitch", false)){
			Intent layerIntent = new Intent(context, LayerService.class);
			layerIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_ON_FILTER_OFF);
            context.startService(layerIntent);
		}else if(mSharedPreferences.getBoolean("FilterEnable", false)){
			Intent layerIntent = new Intent(context, LayerService.class);
			layerIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_QUICK_ON);
            context.startService(layerIntent);
		}
		// Checked independently, so LayerService can receive two start intents from one broadcast,
		// each with its own mode.
		if(mSharedPreferences.getBoolean("FilterNotify", false)){
			Intent layerIntent = new Intent(context, LayerService.class);
			layerIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_NOTIFY_ON);
            context.startService(layerIntent);
		}
	}

	
}
