/*
 * Robolectric tests of the app's start and home screen: the guide and splash, the flashlight
 * switch and its timer dial, the light types, the alarm, skins, the desk shortcut, the uninstall
 * watcher and the wake lock. main() launches WelcomeActivity and builds the MainActivity it
 * starts, keeping controller, main and dial for the test. State is read through SharedPreferences,
 * TorchConstant, Robolectric shadows, and private static fields of Light and SoundControl reached
 * by reflection. Statics such as MainActivity.isAlarm and SoundControl's instance live on from
 * test to test, so tests compare against counts taken first or reset the static afterwards.
 */
package com.telnono.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.find.FindV28Activity;
import com.telnono.flashlight.ui.find.IncomingCallActivity;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.ui.home.ScreenAlarmBrightnessFragment;
import com.telnono.flashlight.ui.home.ScreenBrightnessFlashlightFragment;
import com.telnono.flashlight.ui.home.ScreenBrightnessFragment;
import com.telnono.flashlight.ui.home.SoundControl;
import com.telnono.flashlight.ui.home.SplashScreenActivity;
import com.telnono.flashlight.ui.home.TimeCloseView;
import com.telnono.flashlight.ui.welcome.GuideActivity;
import com.telnono.flashlight.ui.welcome.WelcomeActivity;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.TorchConstant;
import com.telnono.flashlight.util.TorchDAO;
import com.telnono.light.Light;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

import stubs.backend.BackendStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch, the guide and the home screen: the switch, its dial, the light types, the alarm, skins, the wake lock. */
public class HomeTest extends AppTest {
	/**
	 * Package whose rows in the downloads provider are counted by downloads().
	 */
	private static final String LOCK_APP = "com.szqd.screenlock";
	/**
	 * Set by main() for the test that calls it; null until then.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private TimeCloseView dial;

	/**
	 * isAlarm is static, so an alarm left on by one test would change how the next one leaves the
	 * screen.
	 */
	@After
	public void noAlarm() {
		MainActivity.isAlarm = false;
	}

	private static TorchApplication app() {
		return (TorchApplication) RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static TorchConstant constant() {
		return ObjectFactory.getInstance().getConstantUtil();
	}

	/** A setting as the app reads it at its start. */
	private static void setting(String key, boolean value) {
		// commit() stores the value at once, so setConstant() runs after it is written.
		prefs("setting").edit().putBoolean(key, value).commit();
		app().setConstant();
	}

	/** A later launch: the launcher's WelcomeActivity opens MainActivity, kept here with its controller. */
	private void main() throws Exception {
		backend();
		// Marking the guide as shown makes the launch skip GuideActivity and go on to
		// MainActivity.
		prefs("kuaijie").edit().putBoolean("has_show_49_guide", true).commit();
		Activity welcome = launch();
		// Threads alive before MainActivity starts are passed to settle, which can then tell apart
		// those started by the activity.
		Set<Thread> before = workers();
		controller = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
		main = controller.get();
		dial = (TimeCloseView) main.findViewById(R.id.time_close_view);
		settle(before);
	}

	/** The first run's guide, on its last page. */
	private static Activity guide() throws Exception {
		backend();
		// External storage is reported mounted before the launch reaches the guide.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity guide = follow(launch(), 300);
		assertEquals(GuideActivity.class, guide.getClass());
		((ViewPager) guide.findViewById(R.id.vPager)).setCurrentItem(3, false);
		idle(100);
		return guide;
	}

	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static Field field(Class<?> c, String name) throws Exception {
		// setAccessible lets the tests read private fields such as Light's camera or
		// SoundControl's pool.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(Object o, Class<?> c, String name) throws Exception {
		return field(c, name).get(o);
	}

	/** The flash mode of the camera that Light holds, null when it holds none. */
	private static String flash() throws Exception {
		// camera is a static field, hence the null instance.
		Camera camera = (Camera) get(null, Light.class, "camera");
		return camera == null ? null : camera.getParameters().getFlashMode();
	}

	private static boolean lit() throws Exception {
		// Both the flag and the camera's torch mode must hold; either one alone counts as not lit.
		return Light.isOpenFlashlight && "torch".equals(flash());
	}

	private boolean closed() {
		return !dial.isOpenFlashlightState() && !Light.isOpenFlashlight;
	}

	private static ShadowSoundPool clicks() throws Exception {
		// The pool sits in the SoundControl singleton's field, read in two reflective steps.
		return shadowOf((SoundPool) get(get(null, SoundControl.class, "instance"), SoundControl.class, "pool"));
	}

	private static int played(int sound) throws Exception {
		// Returns 0 while no SoundControl instance exists yet, so a count can be taken before
		// main().
		return get(null, SoundControl.class, "instance") == null ? 0 : clicks().getResourcePlaybacks(sound).size();
	}

	private static int downloads() {
		// Rows for LOCK_APP only; one row per download that was started.
		Cursor c = app().getContentResolver().query(Uri.parse("content://com.telnono.flashlight.downloads/downloads"),
				null, "package_name=?", new String[] { LOCK_APP }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** A finger put down at x1 and lifted at x2. */
	private static void swipe(View v, float x1, float x2, float y) {
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP 50 ms apart with no moves: equal x gives a tap, different x a fling.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y, 0));
	}

	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.brightness);
	}

	private void click(int id) throws Exception {
		main.findViewById(id).performClick();
		idle(100);
	}

	@Test
	public void guideEnterOpensMainThatDownloadsTheLockApp() throws Exception {
		Activity guide = guide();
		guide.findViewById(R.id.btn_enter4).performClick();
		Intent intent = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("GuideDownload", false) && guide.isFinishing());
		assertTrue(prefs("kuaijie").getBoolean("has_show_49_guide", false));
		start(intent);
		idle(300);
		assertEquals(1, downloads());
		assertTrue(ShadowToast.showedToast("神指锁屏开始下载"));

		PackageInfo lock = new PackageInfo();
		lock.packageName = LOCK_APP;
		shadowOf(app().getPackageManager()).installPackage(lock);
		// The second start with the app installed only toasts; the count stays at one download.
		start(intent);
		idle(300);
		assertEquals("您已安装神指锁屏", ShadowToast.getTextOfLatestToast());
		assertEquals(1, downloads());
	}

	@Test
	public void guideJumpAndLastPageSwipeOpenMainWithoutDownload() throws Exception {
		Activity guide = guide();
		guide.findViewById(R.id.btn_jump).performClick();
		Intent intent = shadowOf(guide).getNextStartedActivity();
		assertTrue(intent.hasExtra("GuideDownload") && !intent.getBooleanExtra("GuideDownload", true));
		follow(start(intent), 300);
		assertEquals(0, downloads());
		assertFalse(follow(launch(), 300) instanceof GuideActivity);

		guide = start(new Intent(app(), GuideActivity.class));
		View pager = guide.findViewById(R.id.vPager);
		((ViewPager) pager).setCurrentItem(3, false);
		// A swipe of 80 px left on the last page opens nothing, while one of 150 px opens
		// MainActivity.
		swipe(pager, 300, 220, 200);
		assertNull(shadowOf(guide).getNextStartedActivity());
		swipe(pager, 300, 150, 200);
		intent = shadowOf(guide).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.getBooleanExtra("GuideDownload", true));
	}

	@Test
	public void splashOpensMainAfterItsDelay() throws Exception {
		backend();
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// After 800 ms the splash is still open; follow then waits 300 ms more for MainActivity.
		idle(800);
		assertFalse(splash.isFinishing());
		assertEquals(MainActivity.class, follow(splash, 300).getClass());
	}

	@Test
	public void autoOpenShowsMainLitWithOneClick() throws Exception {
		// The count is relative because the SoundControl instance and its pool can outlive earlier
		// tests.
		int clicks = played(R.raw.openflashlighton);
		main();
		assertTrue(dial.isOpenFlashlightState() && lit());
		assertEquals(clicks + 1, played(R.raw.openflashlighton));
		// without auto-open, a light already on (the shake switch's) shows the switch open with its click
		setting("is_start_on_boot", false);
		main();
		assertTrue(dial.isOpenFlashlightState() && lit());
		assertEquals(clicks + 2, played(R.raw.openflashlighton));
	}

	private static int fetches() {
		// Counts flash screen requests in the BackendStub log, whatever their query string.
		int n = 0;
		for (String path : BackendStub.requests())
			if (path.startsWith("/app/flashscreen.json?"))
				n++;
		return n;
	}

	@Test
	public void mainStoresTheFlashScreensAndFetchesThemAgainAfterFiveDays() throws Exception {
		final int asked = fetches();
		main();
		final TorchDAO dao = new TorchDAO(app());
		until(() -> !dao.queryAllFlashScreen().isEmpty());
		assertEquals("天气小助手", dao.queryShowFlashScreen().appName);
		start(new Intent(app(), MainActivity.class));
		idle(300);
		assertEquals(asked + 1, fetches());
		// 5 * 24 * 3600 * 1000L = 432,000,000 ms; the L makes the product a long. Back-dating by
		// five days makes the next start fetch again, while the earlier start within five days did
		// not.
		dao.updateFlashScreenInsertTime(String.valueOf(System.currentTimeMillis() - 5 * 24 * 3600 * 1000L));
		start(new Intent(app(), MainActivity.class));
		until(() -> fetches() > asked + 1);
		assertEquals(asked + 2, fetches());
	}

	@Test
	public void switchTurnsTheFlashOnAndOffWithItsClick() throws Exception {
		setting("is_start_on_boot", false);
		main();
		assertTrue(closed());
		// Clearing first means the checks below see only the sounds of these clicks.
		clicks().clearPlayed();
		click(R.id.flashlight_switch);
		assertTrue(dial.isOpenFlashlightState() && lit());
		assertTrue(clicks().wasResourcePlayed(R.raw.openflashlighton));
		click(R.id.flashlight_switch);
		assertTrue(closed() && "off".equals(flash()));
		assertTrue(clicks().wasResourcePlayed(R.raw.closeflashlightoff));

		// With is_voice off, the switch still lights the flash but plays no click.
		setting("is_voice", false);
		clicks().clearPlayed();
		click(R.id.flashlight_switch);
		assertTrue(lit());
		assertTrue(clicks().getResourcePlaybacks(R.raw.openflashlighton).isEmpty());
	}

	@Test
	public void dialClosesTheLightWhenItsMinutesRunOut() throws Exception {
		main();
		// two minutes: 12 degrees clockwise from the top of the dial
		float r = dial.getWidth() / 3f, x = dial.getWidth() / 2f + r * (float) Math.sin(Math.toRadians(12));
		swipe(dial, x, x, dial.getHeight() / 2f - r * (float) Math.cos(Math.toRadians(12)));
		View pointer = dial.findViewById(R.id.rotating);
		assertEquals(12f, pointer.getRotation(), 0.01);
		// After 61 s the pointer has gone from 12 to 6 degrees, one minute left; 60 s more and the
		// light closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(dial.isOpenFlashlightState() && lit());
		assertEquals(6f, pointer.getRotation(), 0.01);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(closed());
	}

	@Test
	public void backTwiceWithinTwoSecondsExitsAndTurnsTheLightOff() throws Exception {
		main();
		main.onBackPressed();
		assertEquals(main.getString(R.string.exit_app_toast), ShadowToast.getTextOfLatestToast());
		// A real sleep past two seconds, so this second press counts as a first press again and
		// shows another toast.
		Thread.sleep(2100);
		main.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(!main.isFinishing() && lit());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		// After exit the camera is released, so no flash mode is left.
		assertNull(flash());
	}

	@Test
	public void leavingKeepsTheLightOnlyWithTheSwitchOpenOrInAlarm() throws Exception {
		main();
		// With the light turned on at start, leaving keeps it lit.
		controller.pause();
		assertTrue(lit());
		controller.resume();
		click(R.id.flashlight_switch);
		Light.turnOnForServiceLight(app());
		// Once the switch is closed, a light turned on by the service does not survive a pause.
		controller.pause();
		assertNull(flash());
		controller.resume();
		doubleTapAlarm();
		controller.pause();
		idle(300);
		assertTrue(MainActivity.isAlarm && flash() != null);
	}

	private static void assertType(int type) {
		// Both the stored type and the in-memory constant must agree.
		assertEquals(type, prefs("type_flashligth").getInt("lightType", -1));
		assertEquals(type, constant().flashlightType);
	}

	@Test
	public void lightTypeSeekBarAndRadiosStayInStepAndStoreTheType() throws Exception {
		main();
		SeekBar seek = (SeekBar) main.findViewById(R.id.lightSwitchSeekBar);
		RadioGroup types = (RadioGroup) main.findViewById(R.id.rg_ligthtype);
		assertEquals(50, seek.getProgress());
		click(R.id.rb_screen);
		assertEquals(0, seek.getProgress());
		assertType(0);
		assertTrue(shown() instanceof ScreenBrightnessFragment && dial.isOpenFlashlightState());
		assertEquals("off", flash());
		assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0);
		swipe(main.findViewById(R.id.brightness), 100, 100, 100);
		idle(100);
		assertNull(shown());
		assertFalse(dial.isOpenFlashlightState());

		// The track's width without padding, so left + width is its right end, progress 100.
		float left = seek.getPaddingLeft(), width = seek.getWidth() - left - seek.getPaddingRight();
		swipe(seek, left + width, left + width, 5);
		assertEquals(100, seek.getProgress());
		assertEquals(R.id.rb_screen_flashlight, types.getCheckedRadioButtonId());
		assertType(2);
		click(R.id.flashlight_switch);
		assertTrue(shown() instanceof ScreenBrightnessFlashlightFragment && lit());

		// A phone state broadcast closes the screen light and the flash together.
		app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		idle(100);
		assertTrue(shown() == null && closed());
		// A touch at 45% of the track ends at progress 50, the flashlight type (1).
		swipe(seek, left + width * 0.45f, left + width * 0.45f, 5);
		assertEquals(50, seek.getProgress());
		assertEquals(R.id.rb_flashlight, types.getCheckedRadioButtonId());
		assertType(1);
	}

	private void doubleTapAlarm() throws Exception {
		View alarm = main.findViewById(R.id.btn_alarm);
		swipe(alarm, 10, 10, 10);
		// The taps are 100 ms apart on the main looper, close enough to count as a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		swipe(alarm, 10, 10, 10);
		idle(100);
	}

	@Test
	public void alarmDoubleTapFlashesAndSoundsUntilItCloses() throws Exception {
		setting("is_dog", true);
		main();
		// A single tap only shows the hint toast and opens no alarm screen.
		swipe(main.findViewById(R.id.btn_alarm), 10, 10, 10);
		idle(400);
		assertEquals(main.getString(R.string.alarm_toast), ShadowToast.getTextOfLatestToast());
		assertNull(shown());

		doubleTapAlarm();
		assertTrue(shown() instanceof ScreenAlarmBrightnessFragment && MainActivity.isAlarm);
		ShadowSoundPool sounds = shadowOf((SoundPool) get(shown(), ScreenAlarmBrightnessFragment.class, "soundPool"));
		sounds.notifyResourceLoaded(R.raw.alarm, true);
		sounds.notifyResourceLoaded(R.raw.dog, true);
		// A loop of -1 makes SoundPool repeat the sound until it is stopped.
		assertEquals(-1, sounds.getResourcePlaybacks(R.raw.alarm).get(0).loop);
		assertEquals(-1, sounds.getResourcePlaybacks(R.raw.dog).get(0).loop);
		// A changed flash mode 200 ms later shows that the flash is blinking.
		String before = flash();
		idle(200);
		assertFalse(before.equals(flash()));

		main.onBackPressed();
		idle(100);
		assertNull(shown());
		assertFalse(MainActivity.isAlarm || dial.isOpenFlashlightState());
		idle(500);
		assertNull(flash());
	}

	private static int pixel(ImageView view) {
		Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// A pixel a quarter of the way in from the top left of the icon shows which skin colours
		// it.
		return b.getPixel(b.getWidth() / 4, b.getHeight() / 4);
	}

	@Test
	public void findLongPressChangesTheSkinAndMainRedraws() throws Exception {
		main();
		TextView find = (TextView) main.findViewById(R.id.iv_find);
		ImageView alarm = (ImageView) main.findViewById(R.id.btn_alarm);
		int normal = main.getResources().getColor(R.color.tran_black), builtIn = pixel(alarm);
		assertEquals(normal, find.getCurrentTextColor());
		// no skin held: the first of the stand-in's list is fetched and worn
		find.performLongClick();
		// Once a skin is held and worn, theme 1 and code 2 are stored and the listed colours are
		// applied to the home screen.
		until(() -> constant().currentTheme != 0);
		assertEquals(1, prefs("themes").getInt("skins_theme", 0));
		assertEquals(2, prefs("themes").getInt("code", 0));
		assertEquals(0xFF90CAF9, find.getCurrentTextColor());
		assertEquals(0xFF42A5F5, ((TextView) main.findViewById(R.id.rb_flashlight)).getCurrentTextColor());
		assertEquals(0xFF1E88E5, pixel(alarm));
		// wearing the one skin held: back to the default, while the next skin is fetched (fewer than 4 held)
		find.performLongClick();
		until(() -> new TorchDAO(app()).querySKin().size() == 2);
		assertEquals(0, constant().currentTheme);
		assertEquals(normal, find.getCurrentTextColor());
		assertEquals(builtIn, pixel(alarm));
		find.performLongClick();
		idle(100);
		// The third press wears one of the two skins now held; either one's text colour is
		// accepted.
		assertEquals(constant().currentTheme == 1 ? 0xFF90CAF9 : 0xFFA5D6A7, find.getCurrentTextColor());
		assertTrue(constant().currentTheme != 0);
	}

	@Test
	public void findButtonAndShortcutStripOpenTheirScreens() throws Exception {
		main();
		final TextView one = (TextView) main.findViewById(R.id.find_text_one);
		until(() -> one.getVisibility() == View.VISIBLE);
		assertEquals("应用锁", one.getText().toString());
		click(R.id.iv_find);
		assertEquals(FindV28Activity.class.getName(), started(main));
		click(R.id.find_text_second);
		assertEquals(IncomingCallActivity.class.getName(), started(main));
		click(R.id.find_text_one);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void firstStartAddsTheDeskShortcutOnce() throws Exception {
		// The first broadcast is the one sent when the app was created for this test.
		Intent shortcut = shadowOf(app()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(app().getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(WelcomeActivity.class.getName(), target.getComponent().getClassName());
		shadowOf(app()).clearBroadcastIntents();
		// Clearing the ObjectFactory singleton by reflection makes onCreate behave as in a new
		// process; it must not add the shortcut again.
		field(ObjectFactory.class, "instance").set(null, null);
		app().onCreate(); // a later start, in a new process
		assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
	}

	/** Copies of this JVM that the native watcher forked. */
	private static long watchers(long expected) throws InterruptedException {
		// Other processes with this JVM's exact command line are counted. Up to 100 tries, 100 ms
		// apart, until the count equals expected; the last count is returned.
		String self = ProcessHandle.current().info().commandLine().orElse("");
		long n = -1;
		for (int i = 0; i < 100 && n != expected; i++, Thread.sleep(100))
			n = ProcessHandle.allProcesses().filter(p -> p.pid() != ProcessHandle.current().pid()
					&& self.equals(p.info().commandLine().orElse(null))).count();
		return n;
	}

	@Test
	public void uninstallWatcherRunsOnlyWhileTheAppFolderIsThere() throws Exception {
		main();
		assertEquals(0, watchers(0));
		// A lib folder in the app's data folder makes MainActivity start the watcher; starting
		// MainActivity twice must still leave one watcher.
		File lib = new File(app().getCacheDir().getParent(), "lib");
		try {
			lib.mkdirs();
			main();
			main();
			assertEquals(1, watchers(1));
		} finally {
			lib.delete();
		}
		// Once the folder is deleted the watcher is expected to end.
		assertEquals(0, watchers(0));
	}

	@Test
	public void screenLightHoldsTheWakeLockOnlyWhileResumed() throws Exception {
		setting("is_ligth", true);
		main();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The lock's tag is MainActivity's canonical name; it is released on pause and a held lock
		// is taken again on resume.
		assertEquals(MainActivity.class.getCanonicalName(), shadowOf(lock).getTag());
		assertTrue(lock.isHeld());
		controller.pause();
		assertFalse(lock.isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
