/*
 * Drives Settings and its neighbouring screens through Robolectric the way a user reaches them:
 * main() launches past the guide, and settings() clicks from Main through Find into Settings.
 * Helpers read icon resource ids, toasts, overlay windows and fake accelerometer readings, all
 * against the one application object. The tests check that each toggle keeps its TorchConstant
 * field, its icon and its stored value in step. They check that crossing zero on the shake
 * sensitivity bar starts, binds, stops and unbinds SFlashLightService, and how ShakeDetector's
 * threshold scales. Others cover back handling, the update, about and rate rows, feedback posting
 * to the local HTTP backend, share sheets, Weibo sign-in results and the web page.
 */
package com.telnono.flashlight;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnono.flashlight.hardware.ShakeDetector;
import com.telnono.flashlight.service.LayerService;
import com.telnono.flashlight.service.SFlashLightService;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.find.AboutActivity;
import com.telnono.flashlight.ui.find.FeedBackActivity;
import com.telnono.flashlight.ui.find.SettingActivity;
import com.telnono.flashlight.ui.find.TimeActivity;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.ui.home.TimeCloseView;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.light.Light;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (from the Find menu), the shake switch, sharing, about, feedback and the web page. */
public class SettingsTest extends AppTest {
	/**
	 * The application object that every helper reads preferences and system services from.
	 */
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowApplication shadowApp() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/**
	 * The shared TorchConstant; the toggle test reads its public boolean fields by reflection and
	 * compares them with the screen.
	 */
	static TorchConstant constant() {
		return ObjectFactory.getInstance().getConstantUtil();
	}

	/**
	 * The same launch as the later-run case in LaunchTest. Storing has_show_49_guide first makes
	 * the launcher lead to MainActivity rather than the guide, and commit() has it stored before
	 * launch() reads it.
	 */
	static Activity main() throws Exception {
		backend();
		app().getSharedPreferences("kuaijie", Context.MODE_PRIVATE).edit().putBoolean("has_show_49_guide", true).commit();
		return follow(launch(), 500);
	}

	/** Settings as the app reaches it: launcher, Main, Find, its menu item. */
	static SettingActivity settings(Activity main) throws Exception {
		// A click only records the intent in the activity's shadow, so start() must build each
		// next screen from it: first Find, then Settings.
		main.findViewById(R.id.iv_find).performClick();
		Activity find = start(shadowOf(main).getNextStartedActivity());
		find.findViewById(R.id.setting).performClick();
		return (SettingActivity) start(shadowOf(find).getNextStartedActivity());
	}

	static SettingActivity settings() throws Exception {
		return settings(main());
	}

	/**
	 * The resource id the image was created from, which lets tests tell ic_togglebtn_yes from
	 * ic_togglebtn_no and ic_btn_up from ic_btn_down.
	 */
	static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Null when no toast has been shown since the last ShadowToast.reset(); several tests reset
	 * first so they can assert that a step shows nothing.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The overlay window holding view id (the shake panel, the help), null when none is shown. */
	static View overlay(Activity a, int id) {
		// Walks every view the window manager holds, so it finds panels added as separate windows
		// rather than inside the layout; the first window that contains the id is returned.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews())
			if (v.findViewById(id) != null) return v;
		return null;
	}

	static void drag(SettingActivity s, int progress) {
		// Throws a NullPointerException when the shake panel is closed, so callers open it with
		// the shake switch row first.
		SeekBar bar = (SeekBar) overlay(s, R.id.shakesensitivity).findViewById(R.id.shakesensitivity);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener gets the order a finger drag gives: start tracking, then the progress
		// change, then stop tracking.
		l.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		l.onStopTrackingTouch(bar);
	}

	static ShadowSensorManager sensors() {
		ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
		// Without this sensor, getDefaultSensor(TYPE_ACCELEROMETER) has nothing to return to
		// ShakeDetector or to shake().
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return sensors;
	}

	/** The shake service run as the host would run it, its binder handed to whoever binds it. */
	static ShadowSensorManager shakeService() {
		ShadowSensorManager sensors = sensors();
		// Created once and its binder registered for its component, so a later bindService to
		// SFlashLightService connects to this instance; the helper never starts or destroys it.
		ServiceController<SFlashLightService> service = Robolectric.buildService(SFlashLightService.class).create();
		shadowApp().setComponentNameAndServiceForBindService(new ComponentName(app(), SFlashLightService.class),
				service.get().onBind(null));
		return sensors;
	}

	/** An accelerometer reading of force m/s² over gravity. */
	static void shake(ShadowSensorManager sensors, float force) {
		// All the force lies on the z axis. A force of 8 gives z = 9.80665 + 8 = 17.80665 m/s².
		Sensor accel = ((SensorManager) app().getSystemService(Context.SENSOR_SERVICE))
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Only listeners registered at this moment receive it, so after stop() or an unbind a
		// shake counts for nothing.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel,
				new float[] { 0, 0, SensorManager.GRAVITY_EARTH + force }).build());
	}

	@Test
	public void togglesFlipIconHolderAndStoredValue() throws Exception {
		SettingActivity s = settings();
		// The four arrays run in parallel: index i pairs a toggle's image id, its key in the
		// "setting" preferences, its TorchConstant field and the toast its first click shows.
		int[] ids = { R.id.image_systemvoice, R.id.image_auto_open, R.id.image_screen, R.id.image_dog };
		String[] keys = { "is_voice", "is_start_on_boot", "is_ligth", "is_dog" };
		String[] fields = { "systemvoice", "autoopen", "screen_ligth", "alarmdog" };
		String[] toasts = { "已关闭系统声音", "已关闭打开应用自动开启手电筒", "适用于锁屏熄灭的机型", "狗叫报警已开启" };
		for (int i = 0; i < ids.length; i++) {
			// The starting state is read from the constant rather than fixed, so the checks hold
			// from whatever state earlier code left.
			boolean on = TorchConstant.class.getField(fields[i]).getBoolean(constant());
			assertEquals(on ? R.drawable.ic_togglebtn_yes : R.drawable.ic_togglebtn_no, icon(s, ids[i]));
			// Two clicks flip each toggle and flip it back, leaving it as it was found for the
			// next test.
			for (int click = 0; click < 2; click++) {
				ShadowToast.reset();
				s.findViewById(ids[i]).performClick();
				on = !on;
				assertEquals(on, TorchConstant.class.getField(fields[i]).getBoolean(constant()));
				assertEquals(on ? R.drawable.ic_togglebtn_yes : R.drawable.ic_togglebtn_no, icon(s, ids[i]));
				// The default passed is !on, so this fails when the key was never written, not
				// only when it holds the wrong value.
				assertEquals(on, app().getSharedPreferences("setting", 0).getBoolean(keys[i], !on));
				// Checked on the first click only, so each text in toasts must belong to the
				// direction that toggle first moves in.
				if (click == 0) assertEquals(toasts[i], toast());
			}
		}
	}

	@Test
	public void notificationToggleAsksLayerServiceAndFollowsItsAnswer() throws Exception {
		SettingActivity s = settings();
		View extend = s.findViewById(R.id.relative_extend);
		assertEquals(View.GONE, extend.getVisibility());
		// Cleared so that the next started service is the request made by this click.
		shadowApp().clearStartedServices();
		// The first click is expected to ask for mode 104 and the second for mode 105. After 104
		// the yes icon and a visible extend row follow; after 105, the no icon and a hidden row.
		for (int mode : new int[] { 104, 105 }) {
			s.findViewById(R.id.image_notification).performClick();
			Intent ask = shadowApp().getNextStartedService();
			assertEquals(LayerService.class.getName(), ask.getComponent().getClassName());
			assertEquals(mode, ask.getIntExtra("mode", 0));
			// A LayerService built from the very intent that was asked for, run through create and
			// one start, gives the answer; idle(0) lets it reach the screen before the icon is
			// read.
			Robolectric.buildService(LayerService.class, ask).create().startCommand(0, 1);
			idle(0);
			assertEquals(mode == 104 ? R.drawable.ic_togglebtn_yes : R.drawable.ic_togglebtn_no,
					icon(s, R.id.image_notification));
			assertEquals(mode == 104 ? View.VISIBLE : View.GONE, extend.getVisibility());
		}
		// The extend toggle is then switched on and off. Each click stores FilterExtend in the
		// ScreenFilter preferences and starts a service with mode 108.
		for (boolean on : new boolean[] { true, false }) {
			shadowApp().clearStartedServices();
			s.findViewById(R.id.image_extend).performClick();
			assertEquals(on, app().getSharedPreferences("ScreenFilter", 0).getBoolean("FilterExtend", !on));
			assertEquals(on ? R.drawable.ic_togglebtn_yes : R.drawable.ic_togglebtn_no, icon(s, R.id.image_extend));
			assertEquals(108, shadowApp().getNextStartedService().getIntExtra("mode", 0));
		}
	}

	@Test
	public void shakeSwitchRunsTheServiceThatTogglesTheLight() throws Exception {
		// The binder has to be registered before Settings binds, so shakeService() comes before
		// main().
		ShadowSensorManager sensors = shakeService();
		Activity main = main();
		SettingActivity s = settings(main);
		shadowApp().clearStartedServices();

		s.findViewById(R.id.relative_shake_switch).performClick();
		assertNotNull(overlay(s, R.id.shakesensitivity));
		assertEquals(R.drawable.ic_btn_up, icon(s, R.id.image_shake_switch));
		assertEquals("请调节适合您手机的摇晃灵敏度，以便您能正常使用摇晃开关！", toast());

		// Per the next test, the start and the switch-on toast come only when the value crosses
		// zero, so this one drag switches shaking on, stores 100 and binds the service.
		drag(s, 100);
		idle(0);
		assertEquals("已开启摇晃开关", toast());
		assertEquals(100, app().getSharedPreferences("setting", 0).getInt("adjust_sensitivity", -1));
		assertEquals(SFlashLightService.class.getName(), shadowApp().getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowApp().getBoundServiceConnections().size());

		// auto-open has lit Main's light; a light shake (8 m/s² over gravity) counts at the sensitivity the
		// drag set: it closes the light and Main's receiver closes its switch; the next one opens it
		TimeCloseView view = (TimeCloseView) main.findViewById(R.id.time_close_view);
		assertTrue(Light.isOpenFlashlight && view.isOpenFlashlightState());
		shadowApp().clearBroadcastIntents();
		// idle(1000) after each shake moves past the once-per-second limit checked in
		// shakeCountsOverTheThresholdOncePerSecond, so the second shake also counts and both
		// broadcasts reach Main.
		for (int i = 0; i < 2; i++) {
			shake(sensors, 8);
			idle(1000);
		}
		assertTrue(Light.isOpenFlashlight);
		assertFalse(view.isOpenFlashlightState());
		// The broadcast log keeps the order of the two shakes: close first, open second.
		assertEquals("com.telnono.flashlight.close", shadowApp().getBroadcastIntents().get(0).getAction());
		assertEquals(MainActivity.FLASHLIGHT_OPEN_BROADCAST, shadowApp().getBroadcastIntents().get(1).getAction());

		// Dragging back to 0 is the other zero crossing. It removes the sensor listener, unbinds
		// and stops the service, and clears constant().shake.
		drag(s, 0);
		assertEquals("已关闭摇晃开关", toast());
		assertEquals(0, app().getSharedPreferences("setting", 0).getInt("adjust_sensitivity", -1));
		assertTrue(sensors.getListeners().isEmpty());
		assertEquals(1, shadowApp().getUnboundServiceConnections().size());
		assertEquals(SFlashLightService.class.getName(), shadowApp().getNextStoppedService().getComponent().getClassName());
		assertFalse(constant().shake);
	}

	@Test
	public void storedSensitivityStartsTheServiceAndOnlyCrossingZeroSwitchesIt() throws Exception {
		// Only the binder is needed here; this time the stored sensitivity of 40 has to start the
		// service.
		shakeService();
		app().getSharedPreferences("setting", 0).edit().putInt("adjust_sensitivity", 40).commit();
		shadowApp().clearStartedServices();
		// With 40 stored, the application's onCreate starts and binds SFlashLightService on its
		// own, before any screen is opened.
		newProcess();
		((TorchApplication) app()).onCreate();
		assertEquals(SFlashLightService.class.getName(), shadowApp().getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowApp().getBoundServiceConnections().size());
		SettingActivity s = settings();
		s.findViewById(R.id.relative_shake_switch).performClick();
		// The panel's bar opens at the stored value.
		assertEquals(40, ((SeekBar) overlay(s, R.id.shakesensitivity).findViewById(R.id.shakesensitivity)).getProgress());
		shadowApp().clearStartedServices();
		ShadowToast.reset();
		// 40 to 70 stays above zero. The value is stored, but no toast is shown and no service is
		// started.
		drag(s, 70);
		assertEquals(70, app().getSharedPreferences("setting", 0).getInt("adjust_sensitivity", -1));
		assertNull(toast());
		assertNull(shadowApp().getNextStartedService());
		// 70 to 0 crosses zero, which shows the off toast and stops the service.
		drag(s, 0);
		assertEquals("已关闭摇晃开关", toast());
		assertNotNull(shadowApp().getNextStoppedService());
		ShadowToast.reset();
		// A second drag to 0 crosses nothing, so nothing is shown or stopped again.
		drag(s, 0);
		assertNull(toast());
		assertNull(shadowApp().getNextStoppedService());
	}

	@Test
	public void shakeCountsOverTheThresholdOncePerSecond() throws Exception {
		ShadowSensorManager sensors = sensors();
		// A one-element array lets the anonymous listener increment a count that the test reads.
		final int[] shakes = { 0 };
		ShakeDetector detector = new ShakeDetector(app());
		detector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
			@Override
			public void onShake() {
				shakes[0]++;
			}
		});
		detector.start();
		// sensitivity 0..100 maps to 24..4 m/s² over gravity
		int[] sensitivity = { 50, 50, 50, 0, 0, 100, 100 };
		// Each pair straddles its threshold. At 50 the threshold is 24 − 50 × 0.2 = 14, so 13.9
		// misses and 14.1 counts; 0 gives 24 and 100 gives 4.
		float[] force = { 13.9f, 14.1f, 30, 23.9f, 24.1f, 3.9f, 4.1f };
		// Reading 2, at force 30, is over the threshold but adds nothing, since it falls in the
		// same second as reading 1.
		int[] counted = { 0, 1, 1, 1, 2, 2, 3 };
		for (int i = 0; i < force.length; i++) {
			// The one-second idles open new counting windows. A reading under the threshold does
			// not use up the second, so reading 4 still counts after reading 3 missed.
			if (i == 3 || i == 5) idle(1000);
			detector.setShakeThreshold(sensitivity[i]);
			shake(sensors, force[i]);
			assertEquals("reading " + i, counted[i], shakes[0]);
		}
		detector.stop();
	}

	@Test
	public void backClosesThePanelOrHelpBeforeLeaving() throws Exception {
		SettingActivity s = settings();
		View row = s.findViewById(R.id.relative_shake_switch);
		row.performClick();
		// Back first closes the open panel without leaving: the overlay goes, the row is no longer
		// selected and the arrow points down.
		s.onBackPressed();
		assertNull(overlay(s, R.id.shakesensitivity));
		assertFalse(row.isSelected() || s.isFinishing());
		assertEquals(R.drawable.ic_btn_down, icon(s, R.id.image_shake_switch));
		ShadowToast.reset();
		// The hint toast is not shown on this second opening.
		row.performClick();
		assertNull(toast());
		// A click inside the panel's content keeps it open, while a click on the panel's outer
		// view closes it.
		overlay(s, R.id.shakesensitivity).findViewById(R.id.shakeswitchconent).performClick();
		assertNotNull(overlay(s, R.id.shakesensitivity));
		overlay(s, R.id.shakesensitivity).performClick();
		assertNull(overlay(s, R.id.shakesensitivity));
		assertEquals(R.drawable.ic_btn_down, icon(s, R.id.image_shake_switch));

		s.findViewById(R.id.relative_usehelp).performClick();
		// The help picture closes itself when clicked.
		overlay(s, R.id.imageViewuserhelp).findViewById(R.id.imageViewuserhelp).performClick();
		assertNull(overlay(s, R.id.imageViewuserhelp));
		s.findViewById(R.id.relative_usehelp).performClick();
		assertNotNull(overlay(s, R.id.imageViewuserhelp));
		// With help open, back closes only the help; a back with nothing open finishes Settings.
		s.onBackPressed();
		assertNull(overlay(s, R.id.imageViewuserhelp));
		assertFalse(s.isFinishing());
		s.onBackPressed();
		assertTrue(s.isFinishing());
	}

	@Test
	public void updateAboutAndRateRows() throws Exception {
		SettingActivity s = settings();
		// With no active network, the update row is expected to show the no-network toast.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		s.findViewById(R.id.relative_update).performClick();
		assertEquals("网络未连接", toast());

		s.findViewById(R.id.relative_about).performClick();
		Activity about = start(shadowOf(s).getNextStartedActivity());
		assertEquals(AboutActivity.class, about.getClass());
		assertTrue(texts(about.getWindow().getDecorView()).contains("4.9"));

		// checkActivities(true) makes an unresolvable activity start fail, so with no store
		// registered the rate row shows its toast and starts nothing.
		shadowApp().checkActivities(true);
		s.findViewById(R.id.relative_give_me_score).performClick();
		assertEquals("无评分的市场应用", toast());
		assertNull(shadowOf(s).getNextStartedActivity());
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app().getPackageName()));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new android.content.pm.ActivityInfo();
		// Registering a resolver for this package's market details intent lets the second click
		// start it, with FLAG_ACTIVITY_NEW_TASK set.
		store.activityInfo.packageName = "market.app";
		store.activityInfo.name = "market.app.Details";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(market, store);
		s.findViewById(R.id.relative_give_me_score).performClick();
		Intent rate = shadowOf(s).getNextStartedActivity();
		assertEquals(market.getData(), rate.getData());
		assertTrue((rate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void feedbackSendsTextAndContactButNothingEmpty() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.relative_feedback).performClick();
		Activity f = start(shadowOf(s).getNextStartedActivity());
		assertEquals(FeedBackActivity.class, f.getClass());
		// The count before submitting lets the test read only the bodies posted during this run.
		int sent = BackendStub.feedback().size();
		// Submitting with both fields empty shows feedback_toask and posts nothing.
		f.findViewById(R.id.feedback_submit).performClick();
		idle(300);
		assertEquals(f.getString(R.string.feedback_toask), toast());
		assertEquals(sent, BackendStub.feedback().size());
		((EditText) f.findViewById(R.id.feedback_content)).setText("灯不够亮");
		((EditText) f.findViewById(R.id.feedback_contach)).setText("qq 12345");
		// Only the content field is counted: 4 characters out of 200, with the 8-character contact
		// not included.
		assertEquals("4/200", ((TextView) f.findViewById(R.id.words_num)).getText().toString());
		f.findViewById(R.id.feedback_submit).performClick();
		// The test waits for the screen to finish before reading the recorded body.
		until(() -> f.isFinishing());
		String body = BackendStub.feedback().get(sent);
		// The body is a URL-encoded form: the content as UTF-8 escapes, and the space in the
		// contact becomes +.
		assertTrue(body, body.contains("content=" + java.net.URLEncoder.encode("灯不够亮", "UTF-8")));
		assertTrue(body, body.contains("contact=qq+12345"));
		assertEquals("感谢您的反馈", toast());
		assertTrue(f.isFinishing());
	}

	/**
	 * Makes the package manager report pkg as installed, which the app-specific share targets
	 * check.
	 */
	static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/**
	 * Clicks the screen's share button, picks one target in the sheet, checks that the sheet
	 * closed and returns the activity started, null when the pick started none.
	 */
	static Intent share(Activity screen, int button, int target) {
		screen.findViewById(button).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		sheet.findViewById(target).performClick();
		assertFalse(sheet.isShowing());
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void shareSheetsSendTheScreensTextToTheAppOrTheChooser() throws Exception {
		Activity main = main();
		main.findViewById(R.id.iv_find).performClick();
		Activity find = start(shadowOf(main).getNextStartedActivity());
		String target = main.getString(R.string.share_main_target);
		// Each row holds the screen (Main itself, or the Find item that opens it), its share
		// button and the start of its shared text. The loop replaces ids with the opened
		// activities, so the rows can be reused afterwards.
		Object[][] screens = { { main, R.id.iv_share, main.getString(R.string.share_main_content) },
				{ R.id.protect_eye, R.id.btn_share, "别以为带上隐形眼镜" },
				{ R.id.incomingCall, R.id.btn_share, main.getString(R.string.share_main_content) },
				{ R.id.setting, R.id.relative_shade, "有钱，任性？" } };
		for (Object[] screen : screens) {
			if (screen[0] instanceof Integer) {
				find.findViewById((Integer) screen[0]).performClick();
				screen[0] = start(shadowOf(find).getNextStartedActivity());
			}
			// tv_more goes through the system chooser, which wraps an ACTION_SEND carrying the
			// screen's text.
			Intent chooser = share((Activity) screen[0], (Integer) screen[1], R.id.tv_more);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith((String) screen[2]));
		}
		// Read back from the rows, which the loop turned into activities.
		Activity settings = (Activity) screens[3][0], incoming = (Activity) screens[2][0];
		// Before the package is installed, the layout_wx pick starts nothing and shows a toast.
		assertNull(share(settings, R.id.relative_shade, R.id.layout_wx));
		assertEquals("未安装该应用，无法分享", toast());
		install("com.tencent.mm");
		install("com.tencent.mobileqq");
		// Once installed, layout_wxcircle targets a named com.tencent.mm activity, while layout_qq
		// sets only the package and sends qq_share_main_content, a space and share_main_target.
		Intent circle = share(settings, R.id.relative_shade, R.id.layout_wxcircle);
		assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"), circle.getComponent());
		assertTrue(circle.getStringExtra(Intent.EXTRA_TEXT).startsWith("有钱，任性？"));
		Intent qq = share(incoming, R.id.btn_share, R.id.layout_qq);
		assertEquals("com.tencent.mobileqq", qq.getPackage());
		assertEquals(main.getString(R.string.qq_share_main_content) + " " + target, qq.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void resultsReachTheSignInHandlerOnlyOnceItExists() throws Exception {
		Activity main = main();
		main.findViewById(R.id.iv_find).performClick();
		Activity find = start(shadowOf(main).getNextStartedActivity());
		// The layout_sina pick needs this package installed before it starts a sign-in activity
		// for result.
		install("com.sina.weibo");
		int[][] screens = { { 0, R.id.iv_share }, { R.id.protect_eye, R.id.btn_share },
				{ R.id.incomingCall, R.id.btn_share }, { R.id.setting, R.id.relative_shade } };
		for (int[] screen : screens) {
			Activity a = main;
			if (screen[0] != 0) {
				find.findViewById(screen[0]).performClick();
				a = start(shadowOf(find).getNextStartedActivity());
			}
			ShadowLog.clear();
			// A result that arrives before any share must log nothing from SsoHandler, because no
			// handler exists yet on that screen.
			shadowOf(a).callOnActivityResult(0, Activity.RESULT_CANCELED, null);
			assertTrue(ShadowLog.getLogsForTag("SsoHandler").isEmpty());
			share(a, screen[1], R.id.layout_sina);
			org.robolectric.shadows.ShadowActivity.IntentForResult sso = shadowOf(a).getNextStartedActivityForResult();
			assertEquals("com.sina.weibo", sso.intent.getPackage());
			// Handing the result back must reach SsoHandler with request code 32973 and RESULT_OK,
			// whose value is -1.
			shadowOf(a).receiveResult(sso.intent, Activity.RESULT_OK, null);
			assertEquals("authorizeCallBack 32973 -1", ShadowLog.getLogsForTag("SsoHandler").get(0).msg);
		}
	}

	@Test
	public void webPageHidesItsLoadingViewsWhenDoneAndHandsLinksOn() throws Exception {
		// Started directly from an intent, not through Find.
		Activity t = start(new Intent(app(), TimeActivity.class));
		WebView web = (WebView) t.findViewById(R.id.webView1);
		assertNotNull(shadowOf(web).getLastLoadedUrl());
		View[] loading = { t.findViewById(R.id.progressBar1), t.findViewById(R.id.textView1) };
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link goes to an ACTION_VIEW activity, and the client returns true so the web view does
		// not load it.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/page"));
		Intent link = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://127.0.0.1/page", link.getDataString());
		// With checkActivities(true), an unresolvable start would throw, so this checks that the
		// client copes and still returns true.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "nohandler://page"));
		for (View v : loading) assertEquals(View.VISIBLE, v.getVisibility());
		// Finishing the page load hides both loading views.
		client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		for (View v : loading) assertEquals(View.GONE, v.getVisibility());
		assertTrue(texts(t.getWindow().getDecorView()).contains(t.getString(R.string.time_c)));
	}
}
