package com.telnono.flashlight.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.telnono.flashlight.R;
import com.telnono.flashlight.service.LayerService;
import com.telnono.flashlight.ui.welcome.WelcomeActivity;

import java.util.Calendar;

public class Utils {

	/** The views of LayerService's notification (buildHoneycombNotify); null while it is off. */
	public static RemoteViews bRemoteViews;

	/** Today at the time "H:mm". */
	public static Calendar parseCalendar(String time) {
		String[] hm = time.trim().split(":");
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
		calendar.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/** Whole days (24 hours each) between two times in milliseconds. */
	public static int getDateDays(long time1, long time2) {
		return (int) (Math.abs(time1 - time2) / (24 * 60 * 60 * 1000L));
	}

	public static int getScreenWidth(Resources res) {
		return res.getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Resources res) {
		return res.getDisplayMetrics().heightPixels;
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	/** True when the dotted version latest is newer than current, part by part as numbers ("4.10" after "4.9"). */
	public static boolean isUpdate(String current, String latest) {
		String[] a = current.split("\\.");
		String[] b = latest.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
			int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
			if (x != y) {
				return y > x;
			}
		}
		return false;
	}

	public static String getAndroidVersion(Context context) {
		return Build.VERSION.RELEASE;
	}

	public static String getModel(Context context) {
		return Build.MODEL;
	}

	public static String getDeviceId(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	public static String getImsi(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
	}

	public static String getWifiOrMobile(Context context) {
		return getAPNType(context) == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	private static NetworkInfo getConnectedNetwork(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info : null;
	}

	/** The connected network's type (ConnectivityManager.TYPE_*), -1 when there is none. */
	public static int getAPNType(Context context) {
		NetworkInfo info = getConnectedNetwork(context);
		return info == null ? -1 : info.getType();
	}

	/** 0 no network, 1 wifi, 2, 3 or 4 for a 2G, 3G or 4G (or newer) mobile network. */
	public static int getNetWorkType(Context context) {
		NetworkInfo info = getConnectedNetwork(context);
		if (info == null) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return 2;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_IWLAN:
		case TelephonyManager.NETWORK_TYPE_NR:
			return 4;
		default:
			return 3;
		}
	}

	public static boolean isInstall(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isSimExit(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * A LIKE pattern of the last 11 digits (+86 dropped) with a '%' in front and between the groups that
	 * the lists use (11 digits 3-4-4, 10 digits 3-3-4, 8 digits 4-4), so "+86 138-1234-5678" gives
	 * "%138%1234%5678", which finds that number however a contact wrote it and no number that only holds
	 * its digits among others. A segment's '*' stays, so "138*" finds no contact.
	 */
	public static String getLikeNumber(String number) {
		String digits = number.replace("+86", "").replaceAll("[^0-9*]", "");
		StringBuilder like = new StringBuilder(digits.substring(Math.max(0, digits.length() - 11)));
		int[] groups = like.length() == 11 ? new int[] { 7, 3 } : like.length() == 10 ? new int[] { 6, 3 }
				: like.length() == 8 ? new int[] { 4 } : new int[0];
		for (int at : groups) {
			like.insert(at, '%');
		}
		return like.insert(0, '%').toString();
	}

	/** The pinyin spelling of the name, upper-cased when it is all ASCII letters (as IncomingAddActivity sorts). */
	public static String getSort(String name, CharacterParser parser) {
		String sort = parser.getSelling(name);
		return sort.matches("^[A-Za-z]+$") ? sort.toUpperCase() : sort;
	}

	/** Closes the notification panel through the hidden StatusBarManager; where that fails nothing happens. */
	public static void collapseStatusBar(Context context) {
		try {
			Object statusBar = context.getSystemService("statusbar");
			statusBar.getClass().getMethod(Build.VERSION.SDK_INT <= 16 ? "collapse" : "collapsePanels").invoke(statusBar);
		} catch (Exception e) {
			// hidden API missing or not allowed
		}
	}

	/** The app's launcher shortcut on the home screen, unless the launcher has it already. */
	public static void createDeskShortCut(Context context) {
		String name = context.getString(R.string.app_name);
		if (!ShortcutUtil.hasShortcut(context, name)) {
			ShortcutUtil.addShortcut(context, WelcomeActivity.class, name, R.drawable.ic_launcher);
		}
	}

	/**
	 * LayerService's ongoing notification (notification_big when the ScreenFilter preference
	 * FilterExtend is on): its body toggles the filter, its five buttons send NotificationReceiver's
	 * actions and show the current states.
	 */
	public static Notification buildHoneycombNotify(Context context, boolean filterEnabled) {
		boolean extend = context.getSharedPreferences("ScreenFilter", Context.MODE_PRIVATE)
				.getBoolean("FilterExtend", false);
		bRemoteViews = new RemoteViews(context.getPackageName(),
				extend ? R.layout.notification_big : R.layout.notification_small);
		Intent toggle = new Intent(context, LayerService.class);
		toggle.putExtra(LayerService.INTENT_MODE,
				filterEnabled ? LayerService.MODE_QUICK_OFF : LayerService.MODE_QUICK_ON);
		bRemoteViews.setOnClickPendingIntent(R.id.notification_layout, PendingIntent.getService(
				context, 0, toggle, PendingIntent.FLAG_UPDATE_CURRENT));
		String state = filterEnabled ? "护眼精灵已启用" : "护眼精灵已禁用";
		bRemoteViews.setTextViewText(R.id.notification_text1, state);
		bRemoteViews.setTextViewText(R.id.notification_text2, filterEnabled ? "点击禁用" : "点击启用");
		for (int i = 0; i < NotificationReceiver.ACTIONS.length; i++) {
			bRemoteViews.setOnClickPendingIntent(NotificationReceiver.IMAGES[i], PendingIntent
					.getBroadcast(context, i, new Intent(NotificationReceiver.ACTIONS[i]), 0));
		}
		NotificationReceiver.setStates(context, bRemoteViews);
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(filterEnabled ? R.drawable.ic_notify_filter_open
						: R.drawable.ic_notify_filter_close)
				.setTicker(state).setOngoing(true).setWhen(0).setContent(bRemoteViews).build();
		if (extend && Build.VERSION.SDK_INT >= 16) {
			notification.bigContentView = bRemoteViews;
		}
		return notification;
	}

	/**
	 * The brightness button's icon: automatic, or weak, middle or strong by thirds of 0..255; 0 when
	 * the settings can't be read.
	 */
	public static int getImgRByBrightness(Context context) {
		ContentResolver resolver = context.getContentResolver();
		try {
			if (Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
					== Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				return R.drawable.ic_noti_guang_zidong;
			}
			int brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
			return brightness < 86 ? R.drawable.ic_noti_guang_ruo
					: brightness < 171 ? R.drawable.ic_noti_guang_zhong : R.drawable.ic_noti_guang_qiang;
		} catch (Settings.SettingNotFoundException e) {
			return 0;
		}
	}
}
