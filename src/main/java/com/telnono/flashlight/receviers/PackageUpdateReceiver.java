/*
 * Restarts this app's background services after the app itself has been updated, when their saved
 * settings were on before the update. It reads the sensitivity from the "setting" preferences file
 * and three filter flags from the "ScreenFilter" file. For each enabled feature it sends one start
 * intent to SFlashLightService or LayerService, and each LayerService intent carries a mode extra.
 */
package com.telnono.flashlight.receviers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.telnono.flashlight.service.LayerService;
import com.telnono.flashlight.service.SFlashLightService;
import com.telnono.flashlight.ui.BaseActivity;

public class PackageUpdateReceiver extends BroadcastReceiver{
	private SharedPreferences mSharedPreferences,share_pre_fer_set;
	/**
	 * 替换操作成功运行时，期望能收到的包名
	 */
	public static final String PACKAGE_NAME = "com.telnono.flashlight";
	/**
	 * "package:" is 8 characters, so "package:com.telnono.flashlight" becomes "com.telnono.flashlight".
	 */
	private static final int PACKAGE_NAME_START_INDEX = 8;
	/**
	 * 灵敏度
	 */
	public static final String SP_KEY_ADJUST_SENSITIVITY = "adjust_sensitivity";
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action delivered to this receiver is ignored.
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
			Log.i("lishm", "ACTION_PACKAGE_REPLACED");
			// 去掉 "package:" 前缀
			String packageName = intent.getDataString().substring(
					PACKAGE_NAME_START_INDEX);
			Log.i("lishm", packageName);
			// ACTION_PACKAGE_REPLACED is broadcast for every replaced package, so this check keeps
			// updates of other apps from starting anything.
			if (packageName.equals(PACKAGE_NAME)) {
				share_pre_fer_set = context.getSharedPreferences(
						BaseActivity.SP_NAME_SETTING, Context.MODE_PRIVATE);
				mSharedPreferences = context.getSharedPreferences("ScreenFilter", Context.MODE_PRIVATE);
				int sensitivity = share_pre_fer_set.getInt(SP_KEY_ADJUST_SENSITIVITY, 0);
				// When the key is absent the default 0 is used, and SFlashLightService is started
				// only for a positive value.
				if (sensitivity > 0) {
					Intent intenta = new Intent(context, SFlashLightService.class);
					context.startService(intenta);
				}
				// FilterSwitch wins: when it is true, MODE_SWITCH_ON_FILTER_OFF is sent and
				// FilterEnable is never read. MODE_QUICK_ON goes out only when FilterSwitch is
				// false and FilterEnable is true.
				if(mSharedPreferences.getBoolean("FilterSwitch", false)){
					Intent layerIntent = new Intent(context,LayerService.class);
					layerIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_SWITCH_ON_FILTER_OFF);
					context.startService(layerIntent);
				}else{
					if(mSharedPreferences .getBoolean("FilterEnable", false)){
						Intent layerIntent = new Intent(context,LayerService.class);
						layerIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_QUICK_ON);
						context.startService(layerIntent);
					}
				}
				// This check is independent of the branch above, so one broadcast can send
				// LayerService two start intents, and the mode intent above is sent first.
				if(mSharedPreferences.getBoolean("FilterNotify", false)){
					Intent layerIntent = new Intent(context,LayerService.class);
					layerIntent.putExtra(LayerService.INTENT_MODE, LayerService.MODE_NOTIFY_ON);
					context.startService(layerIntent);
				}
			}
		}
	}
}
