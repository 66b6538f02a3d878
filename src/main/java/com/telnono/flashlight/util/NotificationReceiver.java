/*
 * Carries out the five notification buttons and keeps their icons in step. onReceive matches the
 * action against ACTIONS by index. Wifi and bluetooth are toggled, mobile data goes through the
 * hidden ConnectivityManager method, GPS opens its settings screen, and brightness steps to its
 * next level. Then, when the ScreenFilter preference FilterNotify is set, it asks LayerService to
 * post the notification again. setStates reads the live states into the RemoteViews. ACTIONS,
 * IMAGES and TEXTS share one index per button; the icon arrays cover only the first four.
 */
package com.telnono.flashlight.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.RemoteViews;

import com.telnono.flashlight.R;
import com.telnono.flashlight.service.LayerService;

/**
 * The notification's switch buttons: carries out a tap, and on a tap or a wifi, network or
 * bluetooth change has LayerService post the notification again with the new states.
 */
public class NotificationReceiver extends BroadcastReceiver {
	/**
	 * Index 0 is wifi, 1 mobile data, 2 bluetooth, 3 GPS and 4 brightness, matching IMAGES and
	 * TEXTS.
	 */
	static final String[] ACTIONS = { "com.telnono.action.notification.wifi",
			"com.telnono.action.notification.shuju",
			"com.telnono.action.notification.bluetooth",
			"com.telnono.action.notification.gps",
			"com.telnono.action.notification.light" };
	static final int[] IMAGES = { R.id.notification_image1, R.id.notification_image2,
			R.id.notification_image3, R.id.notification_image4, R.id.notification_image5 };
	private static final int[] TEXTS = { R.id.notification_image1_text,
			R.id.notification_image2_text, R.id.notification_image3_text,
			R.id.notification_image4_text, R.id.notification_image5_text };
	private static final int[] ICONS_Y = { R.drawable.ic_noti_wifi_y, R.drawable.ic_noti_shuju_y,
			R.drawable.ic_noti_bl_y, R.drawable.ic_noti_gps_y };
	private static final int[] ICONS_N = { R.drawable.ic_noti_wifi_n, R.drawable.ic_noti_shuju_n,
			R.drawable.ic_noti_bl_n, R.drawable.ic_noti_gps_n };

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ACTIONS[0])) {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(!wifi.isWifiEnabled());
		} else if (action.equals(ACTIONS[1])) {
			// setMobileDataEnabled is hidden, and gone from Android 5.0 on: then the settings screen.
			try {
				ConnectivityManager.class.getMethod("setMobileDataEnabled", boolean.class)
						.invoke(context.getSystemService(Context.CONNECTIVITY_SERVICE),
								!isMobileDataEnabled(context));
			} catch (Exception e) {
				// Any exception from the lookup or the call lands here, and the screen opens with
				// the status bar collapsed.
				openSettings(context, Settings.ACTION_DATA_ROAMING_SETTINGS);
			}
		} else if (action.equals(ACTIONS[2])) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// A device without bluetooth has no adapter; the tap then only refreshes the
			// notification.
			if (adapter != null) {
				if (adapter.isEnabled())
					adapter.disable();
				else
					adapter.enable();
			}
		} else if (action.equals(ACTIONS[3])) {
			openSettings(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		} else if (action.equals(ACTIONS[4])) {
			nextBrightness(context);
		}
		// While the notification is on it is posted again; Utils.buildHoneycombNotify sets the icons.
		if (context.getSharedPreferences("ScreenFilter", Context.MODE_PRIVATE).getBoolean(
				"FilterNotify", false)) {
			Intent service = new Intent(context, LayerService.class);
			service.putExtra(LayerService.INTENT_MODE, LayerService.MODE_UPDATE_NOTIFY);
			context.startService(service);
		}
	}

	/**
	 * Shows the current wifi, mobile data, bluetooth, GPS and brightness states on the buttons.
	 */
	static void setStates(Context context, RemoteViews views) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The four live states, in the order of ACTIONS. A reflection failure reads mobile data as
		// off, and a missing adapter reads bluetooth as off.
		boolean[] on = {
				((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled(),
				isMobileDataEnabled(context),
				adapter != null && adapter.isEnabled(),
				((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
						.isProviderEnabled(LocationManager.GPS_PROVIDER) };
		int colorY = context.getResources().getColor(R.color.notifi_text_y);
		int colorN = context.getResources().getColor(R.color.notifi_text_n);
		for (int i = 0; i < on.length; i++) {
			views.setImageViewResource(IMAGES[i], on[i] ? ICONS_Y[i] : ICONS_N[i]);
			views.setTextColor(TEXTS[i], on[i] ? colorY : colorN);
		}
		// As LayerService's brightness observer: the weak level takes the "n" colour.
		int imageR = Utils.getImgRByBrightness(context);
		// When Utils.getImgRByBrightness returns 0, the brightness button is not set.
		if (imageR != 0) {
			views.setImageViewResource(IMAGES[4], imageR);
			views.setTextColor(TEXTS[4], imageR == R.drawable.ic_noti_guang_ruo ? colorN : colorY);
		}
	}

	private static boolean isMobileDataEnabled(Context context) {
		try {
			// The hidden getter is called by reflection; any failure, a missing method included,
			// counts as off.
			return (Boolean) ConnectivityManager.class.getMethod("getMobileDataEnabled").invoke(
					context.getSystemService(Context.CONNECTIVITY_SERVICE));
		} catch (Exception e) {
			return false;
		}
	}

	private void openSettings(Context context, String action) {
		Utils.collapseStatusBar(context);
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context.
		context.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Auto, then low, middle and high manual levels (inside Utils.getImgRByBrightness's bands),
	 * then auto again.
	 */
	private void nextBrightness(Context context) {
		ContentResolver resolver = context.getContentResolver();
		int imageR = Utils.getImgRByBrightness(context);
		int level;
		// The current icon picks the next step: auto gives manual 40, weak gives 128 and middle
		// gives 255. Any other icon, including the strong one or 0, switches back to automatic and
		// leaves the level unchanged.
		if (imageR == R.drawable.ic_noti_guang_zidong)
			level = 40;
		else if (imageR == R.drawable.ic_noti_guang_ruo)
			level = 128;
		else if (imageR == R.drawable.ic_noti_guang_zhong)
			level = 255;
		else {
			Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			return;
		}
		// Manual mode is written along with the level, which uses the settings scale of 0 to 255.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, level);
	}
}
