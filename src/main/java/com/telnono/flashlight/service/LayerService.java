/*
 * Runs a screen-filter service that lays a full-screen translucent view over the display, tints
 * it, and can dim the system brightness. Each command arrives as an INTENT_MODE extra to
 * onStartCommand, which sets four shared-preference flags: FilterService, FilterEnable (tint
 * shown), FilterSwitch (schedule on) and FilterNotify (content notification). In schedule mode,
 * TimeThread checks every second whether the clock is inside the open/close window and sends the
 * service SWITCH_ON_FILTER_ON or SWITCH_ON_FILTER_OFF to itself. While the tint is on, the
 * CheckTask timer watches the top activity and pauses the tint while the package installer is on
 * top. Content observers patch the shared Utils.bRemoteViews and send MODE_UPDATE_NOTIFY so the
 * notification is rebuilt.
 */
package com.telnono.flashlight.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.ui.find.ScreenFilterActivity;
import com.telnono.flashlight.util.NotificationReceiver;
import com.telnono.flashlight.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 滤镜服务
 */
public class LayerService extends Service {
	/**
	 * Command codes read from the INTENT_MODE extra in onStartCommand; a code outside this range,
	 * or a missing extra, falls through the switch and does nothing.
	 */
	public static final int MODE_SERVICE_OFF = 100;
	public static final int MODE_SWITCH_OFF = 101;
	public static final int MODE_SWITCH_ON_FILTER_OFF = 102;
	public static final int MODE_SWITCH_ON_FILTER_ON = 103;
	public static final int MODE_NOTIFY_ON = 104;
	public static final int MODE_NOTIFY_OFF = 105;
	public static final int MODE_QUICK_ON = 106;
	public static final int MODE_QUICK_OFF = 107;
	public static final int MODE_UPDATE_NOTIFY = 108;
	public static final String INTENT_MODE = "mode";
	
	/**
	 * Values placed in the extras of the outgoing status broadcasts (FilterService, FilterNotify,
	 * FilterSwitch).
	 */
	public static final int SERVICE_START = 1;
	public static final int SERVICE_STOP = 0;
	public static final int NOTIFY_OPEN = 1;
	public static final int NOTIFY_CLOSE = 0;
	public static final int SWITCH_OPEN = 1;
	public static final int SWITCH_CLOSE = 0;
	/**
	 * The layer action is received by mReceiver; the other four actions are broadcast by this
	 * service to report state changes.
	 */
	public static final String FILTER_LAYER_ACTION = "com.screenfilter.layer";
	public static final String FILTER_SERVICE_ACTION = "com.screenfilter.service";
	public static final String FILTER_SWITCH_ACTION = "com.screenfilter.switch";
	public static final String FILTER_NOTIFY_ACTION = "com.screenfilter.notify";
	public static final String FILTER_QUICK_ACTION = "com.screenfilter.quick";
	/**
	 * Values of the FilterLayer extra on FILTER_LAYER_ACTION; a broadcast without the extra is
	 * treated as LAYER_REMOVE.
	 */
	public static final int LAYER_REMOVE = 0;
	public static final int LAYER_ADD = 1;
	/**
	 * The visible id carries the content notification from buildNotification; the invisible id
	 * carries the bare mNotification, used when FilterNotify is off.
	 */
	public static final int NOTIFICATION_VISIBLE_ID = 1000;
	public static final int NOTIFICATION_INVISIBLE_ID = 1001;
	/**
	 * Compared case-insensitively with the "package/class" string that CheckTask builds from the
	 * top activity.
	 */
	public static final String APP_INSTALL = "com.android.packageinstaller/com.android.packageinstaller.PackageInstallerActivity";
	
	private WindowManager.LayoutParams mLayerParams;
	private WindowManager mWindowManager;
	/**
	 * Static, so getLayerView can reach it without the service instance; null means no overlay is
	 * attached, which addLayer and removeLayer rely on to avoid adding twice or removing a
	 * detached view.
	 */
	private static View mLayerView;
	private SharedPreferences mSharedPreferences;
	private Intent mServiceIntent;
	private Intent mSwitchIntent;
	private Intent mNotifyIntent;
	private Intent mQuickIntent;
	private NotificationReceiver mNotificationReceiver;
	private IntentFilter mNotificationFilter;
	/**
	 * True between setScreenBrightness saving the user's brightness and returnScreenBrightness
	 * restoring it, so the saved values are captured once and restored once.
	 */
	private boolean isChange = false;
	/**
	 * Loop condition for TimeThread; cleared before the thread is interrupted so the loop ends
	 * even if the interrupt lands outside sleep.
	 */
	private boolean isRun;
	/**
	 * Written by CheckTask on the timer thread and read by TimeThread and onStartCommand; true
	 * while the installer is on top.
	 */
	private boolean isInstall;
	private TimeThread mThread;
	private Timer mTimer;
	/**
	 * Found by reflection in onCreate; stays null when lookup fails, which makes the compat
	 * wrappers call the methods directly.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * A Notification with no content, used to keep the service in the foreground when no content
	 * notification is wanted.
	 */
	private Notification mNotification;
	
	@SuppressWarnings("rawtypes")
    private static final Class[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
    @SuppressWarnings("rawtypes")
    private static final Class[] mStopForegroundSignature = new Class[] {
        boolean.class};
    
    /**
     * Reused argument arrays for the reflective calls, refilled before each invoke.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
	
	/**
	 * Starts foreground with the given id and notification, through the reflected method when it
	 * was found, else by a direct call; invoke failures are only logged, so the service may then
	 * stay in the background.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        try {
	            mStartForeground.invoke(this, mStartForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke startForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke startForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API.
	    startForeground(id, notification);
	}

	/**
	 * This is a wrapper around the new stopForeground method, if it is present
	 * on the device.
	 */
	void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        // Both paths pass true, so the current foreground notification is removed; the id
	        // argument is not read.
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	            mStopForeground.invoke(this, mStopForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke stopForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("ApiDemos", "Unable to invoke stopForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API.
	    stopForeground(true);
	}
	
	/**
	 * Does nothing while a timer exists, so repeated calls from commands and screen-on keep a
	 * single CheckTask running once per second with no initial delay.
	 */
	private void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
			CheckTask lockTask = new CheckTask(this);
			mTimer.schedule(lockTask, 0, 1000);
		}
	}
	
	/**
	 * Schedule poller: once per second it compares the clock with the open/close window and sends
	 * the service a command only when the FilterEnable flag disagrees with the window.
	 */
	public class TimeThread extends Thread {
		@Override
		public void run() {
			Intent intent = new Intent(LayerService.this, LayerService.class);
			// Exits when isRun is cleared or the thread is interrupted; each pass sends at most
			// one command.
			while (isRun && !this.isInterrupted()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Sleep clears the interrupt flag when it throws, so it is set again here to
					// make the loop condition stop the thread.
					interrupt();
					e.printStackTrace();
				}
				
				// Skips the check while the installer is on top, so the tint is not re-added over
				// it until CheckTask clears the flag.
				if (isInstall)
					continue;
				
				// Defaults of 20:00 and 6:00 apply when no times are saved; see isFilterEnable for
				// how a window across midnight is handled.
				if (isFilterEnable(
						mSharedPreferences.getString("open_time",
								"20:00"),
						mSharedPreferences.getString("close_time",
								"6:00"))) {
					// Fires only on the edge: once FILTER_ON sets FilterEnable to true, later
					// passes inside the window send nothing.
					if (!mSharedPreferences.getBoolean("FilterEnable", false)
							&& mSharedPreferences.getBoolean("FilterSwitch", false)) {
						MobclickAgent.onEvent(LayerService.this, "Filter_Launch", "护眼精灵有效启动次数");
						intent.putExtra(INTENT_MODE, MODE_SWITCH_ON_FILTER_ON);
						startService(intent);
					}
				} else {
					// Leaving the window while the tint is on in schedule mode switches it off but
					// keeps the schedule running.
					if (mSharedPreferences.getBoolean("FilterEnable", false)
							&& mSharedPreferences.getBoolean("FilterSwitch", false)) {
						intent.putExtra(INTENT_MODE, MODE_SWITCH_ON_FILTER_OFF);
						startService(intent);
					}
				}
			}
		}
	}
	
	/**
	 * Timer task that reads the top activity each second and pauses the tint while the package
	 * installer is in front.
	 */
	public class CheckTask extends TimerTask {
		private ActivityManager mActivityManager;
		private Intent pauseIntent;
		
		public CheckTask(Context context) {
			mActivityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
			pauseIntent = new Intent(context, LayerService.class);
			pauseIntent.putExtra(INTENT_MODE, MODE_SWITCH_ON_FILTER_OFF);
		}

		@Override
		public void run() {
			// Asks for at most one task, the one on top, and reads its top activity.
			List<RunningTaskInfo> runningTaskInfos = mActivityManager.getRunningTasks(1);

	        RunningTaskInfo runningTaskInfo = runningTaskInfos.get(0);
	        ComponentName cn = runningTaskInfo.topActivity;
	        String topActivity = new StringBuilder().append(cn.getPackageName()).append("/").append(cn.getClassName()).toString();
			
			// When the installer is on top, the mode is chosen from the flags: with the schedule
			// on, SWITCH_ON_FILTER_OFF keeps polling alive; otherwise QUICK_OFF turns the filter
			// off.
			if (topActivity.equalsIgnoreCase(APP_INSTALL)) {
						isInstall = true;
						if (mSharedPreferences.getBoolean("FilterEnable", false)) {
							if (mSharedPreferences.getBoolean("FilterSwitch", false)) {
								pauseIntent.putExtra(INTENT_MODE, MODE_SWITCH_ON_FILTER_OFF);
							} else {
								pauseIntent.putExtra(INTENT_MODE, MODE_QUICK_OFF);
							}
						}
						// Sent on every tick while the installer stays on top; the commands remove
						// the overlay and restore brightness, and repeats find nothing left to
						// undo.
						startService(pauseIntent);
			} else {
				isInstall = false;
			}
		}
	}
	
	/**
	 * Returns null when no overlay is attached, so callers must call addLayer first.
	 */
	public static View getLayerView() {
		return mLayerView;
	}
	
	/**
	 * Creates a plain full-screen LinearLayout; its tint comes from the background colour set by
	 * the callers.
	 */
	public void addLayer() {
		if (mLayerView == null) {
			mLayerView = new LinearLayout(LayerService.this);
			mWindowManager.addView(mLayerView, mLayerParams);
		}
		
	}
	
	/**
	 * Clearing the field after removal lets a later addLayer attach a new view.
	 */
	public void removeLayer() {
		if (mLayerView != null) {
			mWindowManager.removeView(mLayerView);
			mLayerView = null;
		}
	}
	
	/**
	 * Builds the content notification and makes it the foreground notification under the visible
	 * id, replacing any earlier one with that id.
	 */
	public void buildNotification(boolean isFilterEnable) {
		if (Build.VERSION.SDK_INT >= 11) {
			Notification notification = Utils.buildHoneycombNotify(LayerService.this, isFilterEnable);
			// From API level 11 the layout comes from Utils.buildHoneycombNotify, which takes the
			// same enabled flag.
			startForegroundCompat(NOTIFICATION_VISIBLE_ID, notification);
		} else {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(LayerService.this);
			// On older levels, tapping toggles the filter: an enabled filter sends QUICK_OFF, a
			// disabled one sends QUICK_ON.
			Intent AppIntent = new Intent(this, LayerService.class);
			if (isFilterEnable) {
				AppIntent.putExtra(INTENT_MODE, MODE_QUICK_OFF);
				mBuilder.setSmallIcon(R.drawable.ic_notify_filter_open);
				mBuilder.setTicker("护眼精灵已启用");
				mBuilder.setContentText("点击禁用");
			} else {
				AppIntent.putExtra(INTENT_MODE, MODE_QUICK_ON);
				mBuilder.setSmallIcon(R.drawable.ic_notify_filter_close);
				mBuilder.setTicker("护眼精灵已禁用");
				mBuilder.setContentText("点击启用");
			}
			mBuilder.setWhen(0);
			// Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent whose mode extra is
			// replaced on each rebuild.
			mBuilder.setContentIntent(PendingIntent.getService(this, 0, AppIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			mBuilder.setContentTitle("护眼精灵");
			startForegroundCompat(NOTIFICATION_VISIBLE_ID, mBuilder.build());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("--LayerService--", "on Create");
		mSharedPreferences = getSharedPreferences("ScreenFilter", Context.MODE_PRIVATE);
		// Full-screen system overlay that takes no focus and lets touches reach the windows below;
		// translucent so the tinted background shows as a filter.
		mLayerParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
				PixelFormat.TRANSLUCENT);
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Marks the service running before any command is handled.
		mSharedPreferences.edit().putBoolean("FilterService", true).commit();
		mServiceIntent = new Intent(FILTER_SERVICE_ACTION);
		mSwitchIntent = new Intent(FILTER_SWITCH_ACTION);
		mNotifyIntent = new Intent(FILTER_NOTIFY_ACTION);
		mQuickIntent = new Intent(FILTER_QUICK_ACTION);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(FILTER_LAYER_ACTION);
		mFilter.addAction(Intent.ACTION_SCREEN_ON);
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// mReceiver handles layer add/remove requests and screen on/off; it is unregistered in
		// onDestroy.
		registerReceiver(mReceiver, mFilter);
		mNotification = new Notification();
		try {
		    // Looks up public startForeground and stopForeground on this class;
		    // NoSuchMethodException sends both wrappers to direct calls.
		    mStartForeground = getClass().getMethod("startForeground",
		            mStartForegroundSignature);
		    mStopForeground = getClass().getMethod("stopForeground",
		            mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
		    // Running on an older platform.
		    mStartForeground = mStopForeground = null;
		}
        mNotificationReceiver = new NotificationReceiver();
        mNotificationFilter = new IntentFilter();
        mNotificationFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mNotificationFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNotificationFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mNotificationFilter.addAction("com.telnono.action.notification.wifi");
        mNotificationFilter.addAction("com.telnono.action.notification.shuju");
        mNotificationFilter.addAction("com.telnono.action.notification.gps");
        mNotificationFilter.addAction("com.telnono.action.notification.bluetooth");
        mNotificationFilter.addAction("com.telnono.action.notification.light");
        registerReceiver(mNotificationReceiver, mNotificationFilter);
        // GPS and the two brightness settings are watched so the notification icons can follow
        // them; the three observers are removed in onDestroy.
        getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, mGpsMonitor);
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, brightnessObserver);
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, brightnessModObserver);
		
		// Restores the saved mode by sending commands to this service, which run after onCreate
		// returns; onDestroy clears all four flags, so after a normal stop none of these branches
		// runs unless the flags were set again.
		if (mSharedPreferences.getBoolean("FilterSwitch", false)) {
			Intent filterOn = new Intent(this, LayerService.class);
			filterOn.putExtra(INTENT_MODE, MODE_SWITCH_ON_FILTER_OFF);
			startService(filterOn);
		} else if (mSharedPreferences.getBoolean("FilterEnable", false)) {
			Intent filterOn = new Intent(this, LayerService.class);
			filterOn.putExtra(INTENT_MODE, MODE_QUICK_ON);
			startService(filterOn);
		}
		// Run separately so the content notification comes back whichever filter mode was
		// restored.
		if (mSharedPreferences.getBoolean("FilterNotify", false)) {
			Intent notifyOn = new Intent(this, LayerService.class);
			notifyOn.putExtra(INTENT_MODE, MODE_NOTIFY_ON);
			startService(notifyOn);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("--LayerService--", "on Start Command");
		// A null intent throws here and leaves mode at 0, and a missing extra gives -1; neither
		// matches a case.
		int mode = 0;
		try {
			mode = intent.getIntExtra(INTENT_MODE, -1);
		} catch (Exception e) {
		}
		switch (mode) {
		case MODE_SERVICE_OFF:
			Log.i("--LayerService--", "MODE_SERVICE_OFF");
			// Reports the stop first; stopSelf then leads to onDestroy, which undoes the overlay,
			// brightness, timers and flags.
			mServiceIntent.putExtra("FilterService", SERVICE_STOP);
			sendBroadcast(mServiceIntent);
			stopSelf();				
			break;
		case MODE_SWITCH_OFF:
			Log.i("--LayerService--", "MODE_SWITCH_OFF");
			// Turns schedule and filter off but keeps the service running, so FilterService stays
			// true.
			mSharedPreferences.edit().putBoolean("FilterService", true).commit();
			mSharedPreferences.edit().putBoolean("FilterEnable", false).commit();
			mSharedPreferences.edit().putBoolean("FilterSwitch", false).commit();
			isRun = false;
			// The thread field is cleared so a later schedule command starts a new thread.
			if (mThread != null && !mThread.isInterrupted()) {
				mThread.interrupt();
				mThread = null;
			}
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
			// With FilterNotify on, the content notification is rebuilt to show the disabled
			// state; otherwise the foreground notification is removed.
			if (mSharedPreferences.getBoolean("FilterNotify", false)) {
				buildNotification(mSharedPreferences
						.getBoolean("FilterEnable", false));
			} else {
				stopForegroundCompat(NOTIFICATION_INVISIBLE_ID);
			}
			mSwitchIntent.putExtra("FilterSwitch", SWITCH_CLOSE);
			sendBroadcast(mSwitchIntent);
			removeLayer();
			returnScreenBrightness();
			break;
		// Schedule on but outside the window: polling starts (or continues), the overlay is
		// removed and brightness restored.
		case MODE_SWITCH_ON_FILTER_OFF:
				Log.i("--LayerService--", "MODE_SWITCH_ON_FILTER_OFF");
				mSharedPreferences.edit().putBoolean("FilterService", true).commit();
				mSharedPreferences.edit().putBoolean("FilterEnable", false).commit();
				mSharedPreferences.edit().putBoolean("FilterSwitch", true).commit();
				isRun = true;
				if (mThread == null) {
					mThread = new TimeThread();
					mThread.start();
				}
				// While the installer is on top the timer is kept so CheckTask can clear isInstall
				// when it leaves; cancelling it then would leave isInstall true and TimeThread
				// would skip every check.
				if (!isInstall) {
					if (mTimer != null) {
						mTimer.cancel();
						mTimer.purge();
						mTimer = null;
					}
				}
				// The service stays in the foreground in both branches, with either the content
				// notification or the bare one.
				if (mSharedPreferences.getBoolean("FilterNotify", false)) {
					buildNotification(mSharedPreferences.getBoolean("FilterEnable", false));
				} else {
					startForegroundCompat(NOTIFICATION_INVISIBLE_ID, mNotification);
				}

				mSwitchIntent.putExtra("FilterSwitch", SWITCH_OPEN);
				sendBroadcast(mSwitchIntent);
				removeLayer();
				returnScreenBrightness();
			break;
		// Schedule on and inside the window: polling plus the installer watch run, and the overlay
		// is shown and tinted.
		case MODE_SWITCH_ON_FILTER_ON:
			Log.i("--LayerService--", "MODE_SWITCH_ON_FILTER_ON");
			mSharedPreferences.edit().putBoolean("FilterService", true).commit();
			mSharedPreferences.edit().putBoolean("FilterEnable", true).commit();
			mSharedPreferences.edit().putBoolean("FilterSwitch", true).commit();
				isRun = true;
				if (mThread == null) {
					mThread = new TimeThread();
					mThread.start();
				}
				// The installer watch runs only while a tint is shown; the off modes cancel it.
				startTimer();
				if (mSharedPreferences.getBoolean("FilterNotify", false)) {
					buildNotification(mSharedPreferences.getBoolean("FilterEnable", false));
				} else {
					startForegroundCompat(NOTIFICATION_INVISIBLE_ID, mNotification);
				}

				mSwitchIntent.putExtra("FilterSwitch", SWITCH_OPEN);
				sendBroadcast(mSwitchIntent);
				addLayer();
				// Brightness is set before the tint so the user's own values are saved before any
				// change; FilterPercent defaults to 30.
				setScreenBrightness(mSharedPreferences.getInt("FilterPercent", 30));
				getLayerView().setBackgroundColor(ScreenFilterActivity.getFilterColor(mSharedPreferences.getInt("FilterPercent", 30)));
			break;
		case MODE_NOTIFY_ON:
			Log.i("--LayerService--", "MODE_NOTIFY_ON");
			mSharedPreferences.edit().putBoolean("FilterService", true).commit();
			mSharedPreferences.edit().putBoolean("FilterNotify", true).commit();
			// The bare foreground notification is removed before the content one is made
			// foreground under the visible id.
			stopForegroundCompat(NOTIFICATION_INVISIBLE_ID);
			buildNotification(mSharedPreferences.getBoolean(
					"FilterEnable", false));
			mNotifyIntent.putExtra(
					"FilterNotify", NOTIFY_OPEN);
			sendBroadcast(mNotifyIntent);
			break;
		case MODE_NOTIFY_OFF:
			Log.i("--LayerService--", "MODE_NOTIFY_OFF");
			mSharedPreferences.edit().putBoolean("FilterService", true).commit();
			mSharedPreferences.edit().putBoolean("FilterNotify", false).commit();
			// The visible notification leaves the foreground before the bare one is posted.
			stopForegroundCompat(NOTIFICATION_VISIBLE_ID);
			// The service stays in the foreground only when schedule or filter is on; otherwise no
			// notification is posted.
			if (mSharedPreferences.getBoolean("FilterSwitch", false) 
					|| mSharedPreferences.getBoolean("FilterEnable", false))
				startForegroundCompat(NOTIFICATION_INVISIBLE_ID, mNotification);
			mNotifyIntent.putExtra(
					"FilterNotify", NOTIFY_CLOSE);
			sendBroadcast(mNotifyIntent);
			// Dropping the shared remote views makes the content observers return early until a
			// notification is built again.
			Utils.bRemoteViews = null;
			break;
		// Manual on: the schedule flag is cleared, and a short message is shown first if it was
		// set.
		case MODE_QUICK_ON:
			Log.i("--LayerService--", "MODE_QUICK_ON");
			if (mSharedPreferences.getBoolean("FilterSwitch", false)) {
				Toast.makeText(this, "亲，自动开启已经失效！", Toast.LENGTH_SHORT).show();
			}
			mSharedPreferences.edit().putBoolean("FilterService", true).commit();
			mSharedPreferences.edit().putBoolean("FilterEnable", true).commit();
			mSharedPreferences.edit().putBoolean("FilterSwitch", false).commit();
			// Unlike the schedule modes no TimeThread is started, so the tint stays until an
			// explicit off command.
			startTimer();
			if (mSharedPreferences.getBoolean("FilterNotify", false)) {
				buildNotification(mSharedPreferences.getBoolean("FilterEnable", false));
			} else {
				startForegroundCompat(NOTIFICATION_INVISIBLE_ID, mNotification);
			}
			addLayer();
			setScreenBrightness(mSharedPreferences.getInt("FilterPercent", 30));
			getLayerView().setBackgroundColor(ScreenFilterActivity.getFilterColor(mSharedPreferences.getInt("FilterPercent", 30)));
			sendBroadcast(mQuickIntent);
			break;
		// Manual off: stops polling and the timer, removes the overlay and restores brightness.
		case MODE_QUICK_OFF:
			Log.i("--LayerService--", "MODE_QUICK_OFF");
			if (mSharedPreferences.getBoolean("FilterSwitch", false)) {
				Toast.makeText(this, "亲，自动开启已经失效！", Toast.LENGTH_SHORT).show();
			}
			mSharedPreferences.edit().putBoolean("FilterService", true).commit();
			mSharedPreferences.edit().putBoolean("FilterEnable", false).commit();
			mSharedPreferences.edit().putBoolean("FilterSwitch", false).commit();
			isRun = false;
			if (mThread != null && !mThread.isInterrupted()) {
				mThread.interrupt();
				mThread = null;
			}
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
				mTimer = null;
			}
			if (mSharedPreferences.getBoolean("FilterNotify", false)) {
				buildNotification(mSharedPreferences
						.getBoolean("FilterEnable", false));
			} else {
				// Without the content notification nothing keeps the service useful, so it stops;
				// the lines below still run in this call, and onDestroy repeats the guarded
				// cleanup without effect.
				stopSelf();
			}
			removeLayer();
			returnScreenBrightness();
			sendBroadcast(mQuickIntent);
			break;
		case MODE_UPDATE_NOTIFY:
			Log.i("--LayerService--", "MODE_UPDATE_NOTIFY");
			buildNotification(mSharedPreferences.getBoolean("FilterEnable", false));
			break;
		}
		// The base method gets START_STICKY in place of the received flags, and its return value
		// is returned.
		return super.onStartCommand(intent, START_STICKY, startId);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("--LayerService--", "onDestroy");
		isRun = false;
		if (mThread != null && !mThread.isInterrupted()) {
			mThread.interrupt();
			mThread = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		// Both ids are cleared; each call removes whatever foreground notification is current.
		stopForegroundCompat(NOTIFICATION_VISIBLE_ID);
		stopForegroundCompat(NOTIFICATION_INVISIBLE_ID);
		removeLayer();
		returnScreenBrightness();
		// All four flags are cleared, so a later onCreate restores no mode from them.
		mSharedPreferences.edit().putBoolean("FilterService", false).commit();
		mSharedPreferences.edit().putBoolean("FilterEnable", false).commit();
		mSharedPreferences.edit().putBoolean("FilterSwitch", false).commit();
		mSharedPreferences.edit().putBoolean("FilterNotify", false).commit();
		unregisterReceiver(mReceiver);
		unregisterReceiver(mNotificationReceiver);
		getContentResolver().unregisterContentObserver(mGpsMonitor);
		getContentResolver().unregisterContentObserver(brightnessModObserver);
		getContentResolver().unregisterContentObserver(brightnessObserver);
	}
	
	/**
	 * Handles overlay add/remove requests from other components and pauses the installer watch
	 * while the screen is off.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// FilterLayer 1 adds the overlay without setting its colour; 0 or a missing extra
			// removes it.
			if (intent.getAction().equals(FILTER_LAYER_ACTION)) {
				int filterLayer = intent.getIntExtra(
						"FilterLayer", LAYER_REMOVE);
				switch (filterLayer) {
				case LAYER_REMOVE:
					removeLayer();
					break;
				case LAYER_ADD:
					addLayer();
					break;
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// On screen-on the installer watch is restarted only if a tint should be showing:
				// manual mode, or schedule mode inside the window.
				Log.i("filterdev", "SCREEN_ON");
				if (mSharedPreferences.getBoolean("FilterEnable", false)) {
					startTimer();
				} else if (mSharedPreferences.getBoolean("FilterSwitch", false)) {
					if (isFilterEnable(mSharedPreferences.getString("open_time", "20:00"),
							mSharedPreferences.getString("close_time", "6:00"))) {
							startTimer();
					}
				}				
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Log.i("filterdev", "SCREEN_OFF");
				// Stopping the timer on screen-off halts the once-per-second top-activity checks
				// until the screen comes back on.
				if (mTimer != null) {
					mTimer.cancel();
					mTimer.purge();
					mTimer = null;
				}
			}
		}
	};
	
	/**
	 * Returns whether the current time lies in the window [open, close), compared as minutes since
	 * midnight; both strings go through Utils.parseCalendar and only hour and minute are read.
	 */
	public static boolean isFilterEnable(String open, String close) {
		boolean isEnable = true;
		int startTimeMinute = 0;
		int endTimeMinute = 0;
		Calendar now = Calendar.getInstance();
		int nowMinute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		Calendar calendarStart = Utils.parseCalendar(open);
		startTimeMinute = calendarStart.get(Calendar.HOUR_OF_DAY) * 60 + calendarStart.get(Calendar.MINUTE);
		Calendar calendarEnd = Utils.parseCalendar(close);
		endTimeMinute = calendarEnd.get(Calendar.HOUR_OF_DAY) * 60 + calendarEnd.get(Calendar.MINUTE);
		// Equal open and close times mean the filter is always on
		if (startTimeMinute != endTimeMinute) {
			// Unequal times start from false, and only a match below sets true.
			isEnable = false;
			// Same-day window, for example 08:00 to 18:00 (480 to 1080): 12:00 (720) is inside,
			// while 18:00 (1080) is not, because close is exclusive.
			if (startTimeMinute <= endTimeMinute) {
				if (nowMinute >= startTimeMinute && nowMinute < endTimeMinute)
					isEnable = true;
			} else {
				// Window across midnight, for example 20:00 to 6:00 (1200 to 360): 23:00 (1380)
				// passes the first test, 5:00 (300) passes the second, and 7:00 (420) fails both.
				if (nowMinute >= startTimeMinute || nowMinute < endTimeMinute)
					isEnable = true;
			}
		}
		return isEnable;
	}
	
	/**
	 * Updates the GPS icon and label colour in the shared notification views when the
	 * location-providers setting changes, then asks the service to repost.
	 */
	private final ContentObserver mGpsMonitor = new ContentObserver(null)
	{
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			// No shared views means no content notification to update, so nothing is sent.
			if (Utils.bRemoteViews == null) return;
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	        if (gpsEnabled) {
	        	Utils.bRemoteViews.setImageViewResource(R.id.notification_image4, R.drawable.ic_noti_gps_y);
	        	Utils.bRemoteViews.setTextColor(R.id.notification_image4_text, getResources().getColor(R.color.notifi_text_y));
	        } else {
	        	Utils.bRemoteViews.setImageViewResource(R.id.notification_image4, R.drawable.ic_noti_gps_n);
	        	Utils.bRemoteViews.setTextColor(R.id.notification_image4_text, getResources().getColor(R.color.notifi_text_n));
	        }
	        // The views are only edited in memory; MODE_UPDATE_NOTIFY rebuilds the notification so
	        // the change is shown.
	        Intent service = new Intent(LayerService.this, LayerService.class);
	        service.putExtra(INTENT_MODE, MODE_UPDATE_NOTIFY);
	        startService(service);
		}
	};
	
	/**
	 * Updates the brightness icon when the brightness value changes, including changes made by
	 * setScreenBrightness and returnScreenBrightness.
	 */
	private final ContentObserver brightnessObserver = new ContentObserver(null)
	{
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			if (Utils.bRemoteViews == null) return;
			int imageR = Utils.getImgRByBrightness(LayerService.this);
			// A result of 0 from Utils.getImgRByBrightness leaves the icon and colour as they are.
			if (imageR != 0) {
				Utils.bRemoteViews.setImageViewResource(R.id.notification_image5, imageR);
				Utils.bRemoteViews.setTextColor(R.id.notification_image5_text, getResources().getColor(R.color.notifi_text_y));
			}
			// This one icon overrides the label colour just set with the other colour resource.
			if (imageR == R.drawable.ic_noti_guang_ruo) {
	        	Utils.bRemoteViews.setTextColor(R.id.notification_image5_text, getResources().getColor(R.color.notifi_text_n));
	        }
			Intent service = new Intent(LayerService.this, LayerService.class);
	        service.putExtra(INTENT_MODE, MODE_UPDATE_NOTIFY);
	        startService(service);
		}
	};
	
	/**
	 * Same as the brightness observer, but for a change of brightness mode, and only the icon is
	 * updated.
	 */
	private final ContentObserver brightnessModObserver = new ContentObserver(null)
	{
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			if (Utils.bRemoteViews == null) return;
			int imageR = Utils.getImgRByBrightness(LayerService.this);
			if (imageR != 0) {
				Utils.bRemoteViews.setImageViewResource(R.id.notification_image5, imageR);
			}
			Intent service = new Intent(LayerService.this, LayerService.class);
	        service.putExtra(INTENT_MODE, MODE_UPDATE_NOTIFY);
	        startService(service);
		}
	};
	
	/**
	 * Saves the current brightness mode and level to preferences once, then at 60 percent or more
	 * switches to manual mode and lowers the level.
	 */
	private void setScreenBrightness(int filterPercent) {
		try {
			// Re-entry before a restore saves nothing, so the first saved values survive repeated
			// on commands.
			if (!isChange) {
				isChange = true;
				int oldModel = Settings.System.getInt(getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE);
				mSharedPreferences.edit().putInt("FilterModel", oldModel).commit();
				int oldBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
				mSharedPreferences.edit().putInt("FilterBrightness", oldBrightness).commit();
				// Below 60 percent only the save happens; the tint alone does the dimming.
				if (filterPercent >= 60) {
				    // 设置成手动     
				    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				    // Brightness is 100 minus the percent, for example 60 gives 40 and 70 gives
				    // 30, while 80 is set to 10 in place of 20.
				    int newProgress = 100 - filterPercent;
				    if (filterPercent == 80)
				    	newProgress = 10;
				    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, newProgress);  
				}
			}
		} catch (Settings.SettingNotFoundException e) {
			Log.i("--LayerService--", "设置屏幕亮度失败");
		}
	}
	
	/**
	 * Writes back the saved mode and level only if setScreenBrightness ran since the last restore,
	 * and clears the flag first so a failure is not retried.
	 */
	private void returnScreenBrightness() {
		try {
			if (isChange) {
				isChange = false;
				// Missing saved values fall back to automatic mode and level 100.
				int oldModel = mSharedPreferences.getInt("FilterModel", Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
				int oldBrightness = mSharedPreferences.getInt("FilterBrightness", 100);
			    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, oldModel);
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, oldBrightness);
			}
		} catch (Exception e) {
			Log.i("--LayerService--", "设置屏幕亮度失败");
		}
	}
	
}
