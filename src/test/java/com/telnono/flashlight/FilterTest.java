/*
 * Drives the screen filter through ScreenFilterActivity, LayerService, its notification, the
 * widget, the desktop shortcut and the boot and replace receivers. Robolectric only records
 * service starts, so tests pull LayerService intents with next() or await() and feed them through
 * run() to one ServiceController, keeping one service instance per test. The clock is steered
 * through the default time zone (at), the foreground app through ActivityManager's task list (top)
 * and brightness through Settings.System. The After step destroys the service and resets the zone
 * and Utils.bRemoteViews, since these outlive a test in the shared sandbox.
 */
package com.telnono.flashlight;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnono.flashlight.service.LayerService;
import com.telnono.flashlight.ui.find.FeedBackActivity;
import com.telnono.flashlight.ui.find.ScreenFilterActivity;
import com.telnono.flashlight.ui.find.ScreenFilterAppWidgetProvider;
import com.telnono.flashlight.ui.find.ScreenFilterOnkeyActivity;
import com.telnono.flashlight.ui.find.ScreenFilterUseActivity;
import com.telnono.flashlight.ui.find.SettingActivity;
import com.telnono.flashlight.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static com.telnono.flashlight.ui.find.ScreenFilterActivity.getFilterColor;
import static org.robolectric.Shadows.shadowOf;

/** The screen filter: its screen, LayerService's modes, the notification bar, widget, shortcut and receivers. */
public class FilterTest extends AppTest {
	/**
	 * Captured before any test moves the clock, because at() changes the JVM-wide default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Built lazily by run(), so every mode in a test reaches the same service instance.
	 */
	private ServiceController<LayerService> service;
	private ScreenFilterActivity screen;

	@Before
	public void front() {
		// With the app itself in front, the installer check lets the filter run.
		top("com.telnono.flashlight", "Other");
	}

	@After
	public void stop() {
		// Destroying the service lets the next test start with no service.
		if (service != null) service.destroy();
		Utils.bRemoteViews = null;
		TimeZone.setDefault(zone);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("ScreenFilter", Context.MODE_PRIVATE);
	}

	/** The device's clock reads h:m from now on (through the default time zone). */
	static void at(int h, int m) {
		// The offset is the target time of day minus the current UTC time of day, wrapped into 0
		// to a day. Example: for 21:00 (75,600,000 ms) at 10:00 UTC (36,000,000 ms) it is
		// 39,600,000 ms, eleven hours. The clock keeps running from there.
		long day = 86400000L, offset = ((h * 60 + m) * 60000L - System.currentTimeMillis() % day + day) % day;
		// Offsets of half a day or more become negative so the zone stays within ±12 h. For
		// example +13 h turns into −11 h, which gives the same reading.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset >= day / 2 ? offset - day : offset), "T"));
	}

	/** The activity in front, as ActivityManager tells LayerService's installer check. */
	static void top(String pkg, String cls) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, cls);
		// A one-entry task list, so the given activity is the only running task's top.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	static void brightness(int mode, int level) {
		// Mode 1 is automatic and 0 manual in Settings.System.
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
	}

	/** "mode/level" of the system brightness. */
	static String brightness() {
		// -1 for either part means that setting was never written.
		return Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1) + "/"
				+ Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
	}

	static ShadowApplication sys() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** Opens the filter screen as MainActivity's eye button does. */
	void screen() throws Exception {
		backend();
		// With the guide flag set, the launch goes through to MainActivity, where the eye button
		// is clicked.
		app().getSharedPreferences("kuaijie", Context.MODE_PRIVATE).edit().putBoolean("has_show_49_guide", true).commit();
		Activity main = follow(launch(), 500);
		main.findViewById(R.id.main_btn_onkey).performClick();
		screen = (ScreenFilterActivity) start(shadowOf(main).getNextStartedActivity());
	}

	View v(int id) {
		return screen.findViewById(id);
	}

	float window() {
		// Compared with level/255, for example 30/255 when the filter dims to level 30.
		return screen.getWindow().getAttributes().screenBrightness;
	}

	/** The services the app asked to start since the last call, with their modes. */
	static String started() {
		StringBuilder out = new StringBuilder();
		Intent intent;
		while ((intent = sys().getNextStartedService()) != null)
			out.append(intent.getComponent().getShortClassName().replaceAll(".*\\.", "")).append(':').append(mode(intent)).append(' ');
		return out.toString();
	}

	/** The next start of LayerService that the app asked for, or null. */
	static Intent next() {
		Intent intent;
		// Starts of other services are consumed along the way and lost to later calls.
		while ((intent = sys().getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(LayerService.class.getName())) return intent;
		return null;
	}

	static int mode(Intent intent) {
		// 0 for a missing intent and -1 for a start without a mode, so neither matches a mode the
		// tests wait for.
		return intent == null ? 0 : intent.getIntExtra("mode", -1);
	}

	/** Waits up to ms for the app to ask LayerService for that mode. */
	static Intent await(int mode, long ms) throws Exception {
		// Each round takes one recorded start and idles 50 ms of looper time. It gives up after ms
		// of wall time, and starts of other modes read meanwhile are dropped.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; idle(50)) {
			Intent intent = next();
			if (mode(intent) == mode) return intent;
		}
		return null;
	}

	/** Hands the intent to LayerService as the host does, creating the service first. */
	LayerService run(Intent intent) throws Exception {
		if (service == null) service = Robolectric.buildService(LayerService.class).create();
		// Flags 0 and start id 1.
		service.withIntent(intent).startCommand(0, 1);
		// idle(0) still runs one 50 ms looper step, so what the service posts has run before the
		// caller checks.
		idle(0);
		return service.get();
	}

	LayerService run(int mode) throws Exception {
		return run(new Intent(app(), LayerService.class).putExtra("mode", mode));
	}

	static int drawable(View view) {
		// The resource id the drawable was built from, which the toggles and notification icons
		// are checked against.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	static int layer() {
		// Throws when no layer view exists, so callers only read it while the filter is up.
		return ((ColorDrawable) LayerService.getLayerView().getBackground()).getColor();
	}

	/** The notification LayerService shows, as the status bar draws it. */
	View shown() {
		// Inflates the notification's RemoteViews into a new FrameLayout so its views can be read
		// and clicked like a status bar's.
		return shadowOf(service.get()).getLastForegroundNotification().contentView.apply(app(), new FrameLayout(app()));
	}

	/** Taps a view of the notification and runs the service start that follows; returns its mode. */
	int tap(int id) throws Exception {
		// Drains earlier starts, so next() returns the one this click causes.
		started();
		shown().findViewById(id).performClick();
		idle(0);
		Intent intent = next();
		run(intent);
		return mode(intent);
	}

	/** Delivers a broadcast to the manifest receivers that take it, as the system does. */
	static void deliver(Intent intent) throws Exception {
		// Each receiver is built by reflection and called directly; Robolectric does not deliver
		// this broadcast to manifest receivers by itself.
		for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(app(), intent);
	}

	@Test
	public void sliderSetsStrengthAndPreviewsWhileTheFilterIsOff() throws Exception {
		// Automatic brightness at 200, so both the dimming and its undoing can be seen.
		brightness(1, 200);
		screen();
		run(next());
		SeekBar bar = (SeekBar) v(R.id.seek_bar_filter_setting);
		View preview = v(R.id.tv_preview);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		idle(0);
		assertEquals(View.VISIBLE, preview.getVisibility());
		// At 70 % the window is dimmed to 30/255 and the system switched to manual, keeping its
		// level of 200. At 50 the window is back at 200/255 and automatic mode returns. So only
		// values above half dim, here to 100 − percent.
		bar.setProgress(70);
		assertEquals("70%", ((TextView) v(R.id.tv_percent)).getText().toString());
		assertEquals(70, prefs().getInt("FilterPercent", 0));
		assertEquals(getFilterColor(70), layer());
		assertEquals(30 / 255f, window(), 0);
		assertEquals("0/200", brightness());
		bar.setProgress(50);
		assertEquals(200 / 255f, window(), 0);
		assertEquals("1/200", brightness());
		bar.setProgress(75);
		// Ending the drag while the filter is off hides the preview and removes the layer. The
		// window and system keep the pre-drag brightness.
		drag.onStopTrackingTouch(bar);
		idle(0);
		assertEquals(View.INVISIBLE, preview.getVisibility());
		assertNull(LayerService.getLayerView());
		assertEquals(200 / 255f, window(), 0);
		assertEquals("1/200", brightness());

		// With the filter on, the slider keeps the layer and gives it 20's colour, and the system
		// reads manual at 25.
		run(106);
		drag.onStartTrackingTouch(bar);
		idle(0);
		bar.setProgress(20);
		drag.onStopTrackingTouch(bar);
		idle(0);
		assertEquals(View.INVISIBLE, preview.getVisibility());
		assertEquals(getFilterColor(20), layer());
		assertEquals("0/25", brightness());
	}

	@Test
	public void oneKeyTurnsTheFilterOnAndOffAndTheSwitchFollows() throws Exception {
		at(12, 0);
		brightness(1, 200);
		// The schedule switch is on and the percent is 70 at noon, outside the window, so no layer
		// comes from the switch.
		prefs().edit().putBoolean("FilterSwitch", true).putInt("FilterPercent", 70).commit();
		screen();
		// Runs the two LayerService starts the screen asked for while opening.
		run(next());
		run(next());
		assertEquals(R.drawable.ic_togglebtn_yes, drawable(v(R.id.btn_switch)));

		// The one-key activity finishes at once. Its start raises the layer at 70 % with system
		// brightness 0/30, sets FilterEnable and a toast, and turns the schedule switch off,
		// hiding the time pickers.
		Activity onkey = start(new Intent(app(), ScreenFilterOnkeyActivity.class));
		assertTrue(onkey.isFinishing());
		run(next());
		assertEquals("亲，自动开启已经失效！", ShadowToast.getTextOfLatestToast());
		assertEquals(getFilterColor(70), layer());
		assertEquals("0/30", brightness());
		assertTrue(prefs().getBoolean("FilterEnable", false));
		assertEquals(R.drawable.ic_togglebtn_no, drawable(v(R.id.btn_switch)));
		assertEquals(View.GONE, v(R.id.layout_time_picker).getVisibility());

		start(new Intent(app(), ScreenFilterOnkeyActivity.class));
		// A second one-key start takes the layer down, restores automatic 200, clears
		// FilterEnable, and the service stops itself.
		LayerService layer = run(next());
		assertNull(LayerService.getLayerView());
		assertEquals("1/200", brightness());
		assertFalse(prefs().getBoolean("FilterEnable", true));
		assertTrue(shadowOf(layer).isStoppedBySelf());
	}

	@Test
	public void brightnessIsSavedOnceAndRestoredWhenTheFilterGoes() throws Exception {
		brightness(1, 200);
		prefs().edit().putInt("FilterPercent", 80).commit();
		// 80 % dims to manual 10.
		run(106);
		assertEquals("0/10", brightness());
		// Changing brightness while the filter is on doesn't overwrite the saved value. A repeated
		// 106 keeps manual 90, and 107 still restores automatic 200.
		brightness(0, 90);
		run(106);
		assertEquals("0/90", brightness());
		run(107);
		assertEquals("1/200", brightness());

		// At 50 % mode 106 leaves brightness untouched.
		prefs().edit().putInt("FilterPercent", 50).commit();
		run(106);
		assertEquals("1/200", brightness());
		run(107);

		prefs().edit().putInt("FilterPercent", 60).commit();
		// At 21:00 the default window is open: 103 dims to 40 for 60 %. Both 102 and 101 restore
		// the saved brightness, and 101 also removes the layer.
		at(21, 0);
		run(103);
		assertEquals("0/40", brightness());
		run(102);
		assertEquals("1/200", brightness());
		run(103);
		run(101);
		assertEquals("1/200", brightness());
		assertNull(LayerService.getLayerView());
	}

	@Test
	public void scheduleSwitchAndTimePickers() throws Exception {
		at(21, 0);
		screen();
		run(next());
		View toggle = v(R.id.btn_switch);
		// At 21:00 the switch asks for 103, which raises the layer and shows the time pickers.
		toggle.performClick();
		Intent intent = next();
		assertEquals(103, mode(intent));
		run(intent);
		assertNotNull(LayerService.getLayerView());
		assertEquals(R.drawable.ic_togglebtn_yes, drawable(toggle));
		assertEquals(View.VISIBLE, v(R.id.layout_time_picker).getVisibility());

		// Turning it off asks for 101 with a closing toast, removes the layer and clears
		// FilterSwitch.
		toggle.performClick();
		intent = next();
		assertEquals(101, mode(intent));
		assertEquals("护眼精灵已关闭", ShadowToast.getTextOfLatestToast());
		run(intent);
		assertNull(LayerService.getLayerView());
		assertEquals(R.drawable.ic_togglebtn_no, drawable(toggle));
		assertFalse(prefs().getBoolean("FilterSwitch", true));

		// At noon, outside the window, the switch asks for 102, and the toast names the default
		// opening time of 20:00.
		at(12, 0);
		toggle.performClick();
		intent = next();
		assertEquals(102, mode(intent));
		assertEquals("护眼精灵将会在20:00自动启用", ShadowToast.getTextOfLatestToast());
		run(intent);
		assertTrue(prefs().getBoolean("FilterSwitch", false));

		v(R.id.layout_open_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The chosen opening time is stored as "13:05" and the toast reports it.
		picker.updateTime(13, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("13:05", ((TextView) v(R.id.tv_open_time)).getText().toString());
		assertEquals("13:05", prefs().getString("open_time", null));
		assertEquals("护眼精灵将会在13:05自动启用", ShadowToast.getTextOfLatestToast());
		v(R.id.layout_close_time).performClick();
		picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Hours are not zero-padded when stored, so 8:30 is kept as "8:30".
		picker.updateTime(8, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("8:30", prefs().getString("close_time", null));
	}

	@Test
	public void timeThreadFollowsTheWindowAndPausesForTheInstaller() throws Exception {
		at(21, 0);
		// Mode 102 at 21:00 makes the service ask for 103 within 3 s on its own. At 7:00 it asks
		// for 102, which removes the layer.
		run(102);
		run(await(103, 3000));
		assertNotNull(LayerService.getLayerView());
		at(7, 0);
		run(await(102, 3000));
		assertNull(LayerService.getLayerView());

		at(21, 0);
		run(await(103, 3000));
		// With the package installer in front, the service asks for 102 and stays off for at least
		// 2 s. It asks for 103 again once another app is in front.
		top("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
		run(await(102, 3000));
		assertNull(LayerService.getLayerView());
		assertNull(await(103, 2000));
		top("com.android.launcher", "Launcher");
		run(await(103, 3000));
		assertNotNull(LayerService.getLayerView());
	}

	static boolean on(int h, int m, String open, String close) {
		// Moves the clock and asks LayerService whether "open"–"close" covers it.
		at(h, m);
		return LayerService.isFilterEnable(open, close);
	}

	@Test
	public void windowIncludesOpenExcludesCloseAndMayCrossMidnight() {
		// Open is inside the window and close outside. 20:00–6:00 wraps past midnight, so 0:00 and
		// 5:59 count.
		assertTrue(on(20, 0, "20:00", "6:00") && on(23, 30, "20:00", "6:00") && on(0, 0, "20:00", "6:00")
				&& on(5, 59, "20:00", "6:00"));
		assertFalse(on(6, 0, "20:00", "6:00") || on(12, 0, "20:00", "6:00") || on(19, 59, "20:00", "6:00"));
		assertTrue(on(8, 0, "8:00", "12:00") && on(11, 59, "8:00", "12:00"));
		assertFalse(on(12, 0, "8:00", "12:00") || on(7, 59, "8:00", "12:00") || on(23, 0, "8:00", "12:00"));
		// Equal open and close times count 3:00 as inside.
		assertTrue(on(3, 0, "7:00", "7:00"));
	}

	@Test
	public void colourDeepensWithThePercent() {
		// Alpha grows with the percent: 0 at 0 %, 90 at 40 %, 180 at 80 %. Red, green and blue all
		// fall.
		assertEquals(Color.argb(0, 200, 180, 60), getFilterColor(0));
		assertEquals(Color.argb(90, 105, 95, 30), getFilterColor(40));
		assertEquals(Color.argb(180, 10, 10, 0), getFilterColor(80));
	}

	@Test
	public void notificationToggleAndItsStates() throws Exception {
		screen();
		run(next());
		View toggle = v(R.id.btn_notification);
		// The notification toggle starts a start whose notification has the visible id, the closed
		// icon and the ongoing flag.
		toggle.performClick();
		LayerService layer = run(next());
		assertEquals(R.drawable.ic_togglebtn_yes, drawable(toggle));
		Notification notification = shadowOf(layer).getLastForegroundNotification();
		assertEquals(LayerService.NOTIFICATION_VISIBLE_ID, shadowOf(layer).getLastForegroundNotificationId());
		assertEquals(R.drawable.ic_notify_filter_close, notification.icon);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(texts(shown()).startsWith("护眼精灵已禁用\n点击启用\n"));
		// Tapping the notification's body asks for 106 and then 107. The icon and text follow, and
		// after 107 the service keeps running.
		assertEquals(106, tap(R.id.notification_layout));
		assertNotNull(LayerService.getLayerView());
		assertEquals(R.drawable.ic_notify_filter_open, shadowOf(layer).getLastForegroundNotification().icon);
		assertTrue(texts(shown()).startsWith("护眼精灵已启用\n点击禁用\n"));
		assertEquals(107, tap(R.id.notification_layout));
		assertNull(LayerService.getLayerView());
		assertFalse(shadowOf(layer).isStoppedBySelf());

		run(106);
		started();
		// Turning the notification off clears Utils.bRemoteViews and FilterNotify. The service
		// stays in the foreground with the invisible id.
		toggle.performClick();
		run(next());
		assertEquals(R.drawable.ic_togglebtn_no, drawable(toggle));
		assertNull(Utils.bRemoteViews);
		assertFalse(prefs().getBoolean("FilterNotify", true));
		assertFalse(shadowOf(layer).isForegroundStopped());
		assertEquals(LayerService.NOTIFICATION_INVISIBLE_ID, shadowOf(layer).getLastForegroundNotificationId());
	}

	@Test
	public void notificationButtonsSwitchAndShowTheNewState() throws Exception {
		((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		brightness(1, 100);
		String[] screens = { null, Settings.ACTION_DATA_ROAMING_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS };
		run(104);
		// Each row holds the view id, its icon before and after a tap, and optionally an index
		// into screens for the activity the tap opens. Wi-Fi and Bluetooth flip to their _y icons.
		// Data and GPS keep their icon and open the roaming or location settings. Four brightness
		// taps cycle zidong, ruo, zhong, qiang and back to zidong.
		int[][] icons = { { R.id.notification_image1, R.drawable.ic_noti_wifi_n, R.drawable.ic_noti_wifi_y },
				{ R.id.notification_image3, R.drawable.ic_noti_bl_n, R.drawable.ic_noti_bl_y },
				{ R.id.notification_image2, R.drawable.ic_noti_shuju_n, R.drawable.ic_noti_shuju_n, 1 },
				{ R.id.notification_image4, R.drawable.ic_noti_gps_n, R.drawable.ic_noti_gps_n, 2 },
				{ R.id.notification_image5, R.drawable.ic_noti_guang_zidong, R.drawable.ic_noti_guang_ruo },
				{ R.id.notification_image5, R.drawable.ic_noti_guang_ruo, R.drawable.ic_noti_guang_zhong },
				{ R.id.notification_image5, R.drawable.ic_noti_guang_zhong, R.drawable.ic_noti_guang_qiang },
				{ R.id.notification_image5, R.drawable.ic_noti_guang_qiang, R.drawable.ic_noti_guang_zidong } };
		for (int[] button : icons) {
			assertEquals(button[1], drawable(shown().findViewById(button[0])));
			// Every button tap goes back to the service as MODE_UPDATE_NOTIFY.
			assertEquals(LayerService.MODE_UPDATE_NOTIFY, tap(button[0]));
			assertEquals(button[2], drawable(shown().findViewById(button[0])));
			Intent opened = sys().getNextStartedActivity();
			assertEquals(screens[button.length > 3 ? button[3] : 0], opened == null ? null : opened.getAction());
		}

		Activity settings = start(new Intent(app(), SettingActivity.class));
		// The extend button toggles between notification_big as the big view and no big view with
		// notification_small.
		settings.findViewById(R.id.image_extend).performClick();
		run(next());
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(R.layout.notification_big, notification.bigContentView.getLayoutId());
		settings.findViewById(R.id.image_extend).performClick();
		run(next());
		notification = shadowOf(service.get()).getLastForegroundNotification();
		assertNull(notification.bigContentView);
		assertEquals(R.layout.notification_small, notification.contentView.getLayoutId());
	}

	@Test
	public void widgetShowsTheStateAndATapToggles() throws Exception {
		AppWidgetManager widgets = AppWidgetManager.getInstance(app());
		int id = shadowOf(widgets).createWidget(ScreenFilterAppWidgetProvider.class, R.layout.layout_screenfilter_appwidget);
		View widget = shadowOf(widgets).getViewFor(id);
		// The widget first shows the closed icon, and its button asks for 106.
		assertEquals(R.drawable.filter_one_key_close, drawable(widget.findViewById(R.id.btn_switch)));
		widget.findViewById(R.id.btn_switch).performClick();
		idle(0);
		Intent intent = next();
		assertEquals(106, mode(intent));
		run(intent);
		assertNotNull(LayerService.getLayerView());
		// A widget created while the layer is up shows the open icon, and its button asks for 107.
		id = shadowOf(widgets).createWidget(ScreenFilterAppWidgetProvider.class, R.layout.layout_screenfilter_appwidget);
		widget = shadowOf(widgets).getViewFor(id);
		assertEquals(R.drawable.filter_one_key_open, drawable(widget.findViewById(R.id.btn_switch)));
		widget.findViewById(R.id.btn_switch).performClick();
		idle(0);
		assertEquals(107, mode(next()));
	}

	/** The launcher's favourites, as ShortcutUtil reads them. */
	public static class Launcher extends ContentProvider {
		/**
		 * Titles of shortcuts the test treats as already on the desktop.
		 */
		final Set<String> titles = new HashSet<String>();

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "title" });
			// Returns one row echoing the arguments when args[0] is a listed title, else no rows;
			// args must not be null.
			if (titles.contains(args[0])) cursor.addRow(args);
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The one-key shortcuts the app asked the launcher to add. */
	static List<Intent> shortcuts() {
		List<Intent> out = new ArrayList<Intent>();
		// Only broadcasts whose shortcut name equals SHORTCUT_NAME2 count, and their wrapped
		// intents are returned.
		for (Intent sent : sys().getBroadcastIntents())
			if (ScreenFilterActivity.SHORTCUT_NAME2.equals(sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)))
				out.add((Intent) sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		return out;
	}

	@Test
	public void shortcutIsCreatedOnceAndOpensTheOneKeySwitch() throws Exception {
		// Registered under the authority the app queries for existing shortcuts.
		Launcher launcher = Robolectric.setupContentProvider(Launcher.class, "com.android.launcher3.settings");
		screen();
		started();
		// Creating the shortcut broadcasts it once. Once the launcher lists the title, a second
		// click only toasts that it exists.
		v(R.id.layout_shortcut).performClick();
		assertEquals("已在桌面添加“一键护眼”快捷方式", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shortcuts().size());
		launcher.titles.add(ScreenFilterActivity.SHORTCUT_NAME2);
		v(R.id.layout_shortcut).performClick();
		assertEquals("快捷方式“一键护眼”已存在", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shortcuts().size());
		// The shortcut's intent opens an activity that finishes at once and starts LayerService
		// with 106.
		assertTrue(start(shortcuts().get(0)).isFinishing());
		assertEquals("LayerService:106 ", started());
	}

	@Test
	public void bootAndReplacementRestoreShakeAndFilter() throws Exception {
		started();
		app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt("adjust_sensitivity", 3).commit();
		prefs().edit().putBoolean("FilterEnable", true).putBoolean("FilterNotify", true).commit();
		// Boot, with sensitivity 3 and the filter and notification enabled, starts
		// SFlashLightService without a mode, then LayerService with 106 and with 104.
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("SFlashLightService:-1 LayerService:106 LayerService:104 ", started());

		app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putInt("adjust_sensitivity", 0).commit();
		prefs().edit().putBoolean("FilterSwitch", true).putBoolean("FilterNotify", false).commit();
		// A replace broadcast for another package starts nothing.
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
		assertEquals("", started());
		// For this package, with sensitivity 0, the schedule switch on and the notification off,
		// only 102 is started.
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.telnono.flashlight")));
		assertEquals("LayerService:102 ", started());
	}

	@Test
	public void screenEntriesOpen() throws Exception {
		screen();
		ImageView guide = (ImageView) v(R.id.iv_guide);
		assertEquals(View.VISIBLE, guide.getVisibility());
		// Three taps step the guide through its second and third pictures and then hide it, and
		// ScreenFilter_Guide is set.
		guide.performClick();
		assertEquals(R.drawable.guide_screenfilter_2, drawable(guide));
		guide.performClick();
		assertEquals(R.drawable.guide_screenfilter_3, drawable(guide));
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		assertTrue(prefs().getBoolean("ScreenFilter_Guide", false));

		assertEquals(View.VISIBLE, v(R.id.iv_right_update).getVisibility());
		// Opening the menu hides the update mark. Its help entry closes the popup and shows the
		// guide again at its first picture.
		v(R.id.right).performClick();
		assertEquals(View.GONE, v(R.id.iv_right_update).getVisibility());
		PopupWindow popup = sys().getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.layout_help).performClick();
		assertFalse(popup.isShowing());
		assertEquals(View.VISIBLE, guide.getVisibility());
		assertEquals(R.drawable.guide_screenfilter_1, drawable(guide));

		View widgetGuide = v(R.id.iv_guide_widget);
		// The widget entry shows its own guide, which a tap hides.
		v(R.id.layout_widget).performClick();
		assertEquals(View.VISIBLE, widgetGuide.getVisibility());
		widgetGuide.performClick();
		assertEquals(View.GONE, widgetGuide.getVisibility());

		v(R.id.layout_how2use).performClick();
		Activity use = start(shadowOf(screen).getNextStartedActivity());
		assertEquals(ScreenFilterUseActivity.class, use.getClass());
		assertTrue(texts(use.getWindow().getDecorView()).contains(use.getString(R.string.screenfilter_declare_p_4)));
		v(R.id.layout_feedback).performClick();
		assertEquals(FeedBackActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Share opens a dialog.
		v(R.id.btn_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void miPermissionPageWithItsFallbacks() throws Exception {
		// This manufacturer shows the float permission text and its own guide instead of the usual
		// one.
		ShadowBuild.setManufacturer("Xiaomi");
		screen();
		assertEquals(View.VISIBLE, v(R.id.tv_mi_float).getVisibility());
		assertEquals(View.GONE, v(R.id.iv_guide).getVisibility());
		v(R.id.iv_guide_mi).performClick();
		assertEquals(View.GONE, v(R.id.iv_guide_mi).getVisibility());
		assertTrue(prefs().getBoolean("ScreenFilter_Guide", false));

		// startActivity now throws when nothing resolves. With neither page registered, the app
		// falls back to the toast.
		sys().checkActivities(true);
		View mi = v(R.id.layout_mi);
		mi.performClick();
		assertEquals("抱歉，亲 没有识别到你的版本哦~麻烦手动设置下吧", ShadowToast.getTextOfLatestToast());
		ComponentName[] pages = { new ComponentName("com.android.settings", "com.miui.securitycenter.Main"),
				new ComponentName("com.miui.securitycenter", "com.miui.permcenter.MainAcitivty") };
		// Each page is registered in turn with a VIEW filter. Once both resolve, the click opens
		// the second, so it is preferred.
		for (ComponentName page : pages) {
			shadowOf(app().getPackageManager()).addActivityIfNotPresent(page);
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(page, new IntentFilter(Intent.ACTION_VIEW));
			mi.performClick();
			assertEquals(page, shadowOf(screen).getNextStartedActivity().getComponent());
		}
	}
}
