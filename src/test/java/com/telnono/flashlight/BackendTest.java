/*
 * Runs the app against BackendStub from launch to download. Helpers set preferences, storage and
 * network through Robolectric shadows. main() follows the launcher to MainActivity and waits until
 * the first fetches have filled TorchDAO. Tests then click views and check toasts, dialogs,
 * started activities and services, the downloads provider rows and the stub's request log.
 * Robolectric only records service starts, so a test takes the intent with started() and runs it
 * with buildService. Request counts from asked() keep growing across the shared stub, so tests
 * compare them with a count taken first.
 */
package com.telnono.flashlight;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.model.MogoAd;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.service.FlashScreenDownloadService;
import com.telnono.flashlight.ui.TorchApplication;
import com.telnono.flashlight.ui.download.DownloadService;
import com.telnono.flashlight.ui.find.DownloadDialog;
import com.telnono.flashlight.ui.find.FeedBackActivity;
import com.telnono.flashlight.ui.find.IncomingCallActivity;
import com.telnono.flashlight.ui.find.SettingActivity;
import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.ui.welcome.WelcomeActivity;
import com.telnono.flashlight.util.TorchDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.backend.BackendStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackendTest extends AppTest {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The stand-in, external storage mounted and the guide seen, as a later launch has them. */
	static void guideSeen() {
		// backend() sets the system property that points the app at the stub, so it must come
		// before any activity is started.
		backend();
		// Downloads only queue with mounted storage; the last download test removes it and expects
		// the refusal toast instead of a row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// commit writes synchronously, so the launch that follows already reads the flag.
		app().getSharedPreferences("kuaijie", Context.MODE_PRIVATE).edit().putBoolean("has_show_49_guide", true).commit();
	}

	static void offline() {
		// With no active network info the app takes itself to be offline; the tests that call this
		// expect the no-network toast and no new request.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static String next(Activity a) {
		// Consumes the recorded start, so a second call sees the start after it; throws if nothing
		// was started.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** MainActivity as the launcher reaches it after the guide, once its first fetches came back. */
	static MainActivity main() throws Exception {
		// Waits on three things: the shortcut text shown, at least one stored flash screen and a
		// stored version answer. Then it idles 300 ms more so that whatever those answers post,
		// such as the version dialog, has run.
		guideSeen();
		final MainActivity main = (MainActivity) follow(launch(), 300);
		final TorchDAO dao = new TorchDAO(app());
		until(() -> main.findViewById(R.id.find_text_one).getVisibility() == View.VISIBLE && !dao.queryAllFlashScreen().isEmpty() && dao.queryVersionUpdate() != null);
		idle(300);
		return main;
	}

	/** The download rows as "package:status …", oldest first. */
	static String rows() {
		// Ordered by _id so repeated downloads of one package appear in queue order. The status
		// numbers are the provider's: in these tests 1 follows queuing, 2 a connection that hangs,
		// 8 a file that arrived and 16 a failure.
		Cursor c = app().getContentResolver().query(Uri.parse("content://com.telnono.flashlight.downloads/downloads"),
				null, null, null, "_id");
		String s = "";
		while (c.moveToNext())
			s += c.getString(c.getColumnIndex("package_name")) + ":" + c.getInt(c.getColumnIndex("status")) + " ";
		c.close();
		// trim drops the space after the last row; an empty table gives "".
		return s.trim();
	}

	static int asked(String path) {
		int n = 0;
		// A prefix match, so a request with a query string after the path still counts.
		for (String r : BackendStub.requests())
			if (r.startsWith(path)) n++;
		return n;
	}

	/** The next started service of that class, skipping others. */
	static Intent started(Class<?> type) {
		// Every start read here is consumed, including those of other classes that are skipped, so
		// a later call can't see them.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(type.getName())) return i;
		return null;
	}

	/** Installs the package with a launcher activity. */
	static void install(String pkg) {
		// A ".Main" activity with a MAIN/LAUNCHER filter gives the package a launch intent, which
		// the shortcut code treats as installed.
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(c, f);
	}

	static Recommend rec(String name, String pkg, String url) {
		Recommend r = new Recommend();
		r.appname = name;
		r.applink = pkg;
		r.appdown = url;
		r.icon = "";
		return r;
	}

	static String dialogTexts() {
		// Reads the latest dialog through its decor view, one line per visible non-empty TextView.
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	@Test
	public void shortcutsOpenTheirScreenOrDownloadTheAppForTheInstaller() throws Exception {
		// After the fetches, the fourth and fifth recommendations fill the two shortcuts. The
		// second opens IncomingCallActivity. The first, not installed, opens DownloadDialog.
		MainActivity main = main();
		TextView one = (TextView) main.findViewById(R.id.find_text_one), two = (TextView) main.findViewById(R.id.find_text_second);
		assertEquals("应用锁 来电闪光", one.getText() + " " + two.getText());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_text_one).getVisibility());
		two.performClick();
		assertEquals(IncomingCallActivity.class.getName(), next(main));
		one.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		assertEquals("应用锁\n下载\n", dialogTexts());
		// Drains any DownloadService starts queued so far, so the one after the download click is
		// the one run below.
		started(DownloadService.class);
		ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
		assertEquals("应用锁开始下载", ShadowToast.getTextOfLatestToast());
		assertEquals("com.telnono.applocker:1", rows());
		// Running the service fetches the file from the stub. The test waits until the install
		// screen is started, then checks the row is 8 and that the handed file matches the stub's
		// file byte for byte.
		Robolectric.buildService(DownloadService.class, started(DownloadService.class)).create().startCommand(0, 1);
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("com.telnono.applocker:8", rows());
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", install.getAction() + " " + install.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend/files/applocker.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// A second download of the finished package only toasts and adds no row.
		one.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
		assertEquals("应用锁已下载完成", ShadowToast.getTextOfLatestToast());
		assertEquals("com.telnono.applocker:8", rows());
	}

	@Test
	public void queryshortcutShowsTheFourthAndFifthStoredOrTwoAlone() throws Exception {
		MainActivity main = main();
		TorchDAO dao = new TorchDAO(main);
		String[] names = { "护眼", "定时", "设置", "应用锁", "来电闪光", "六" };
		String shown = "";
		// For each count of stored shortcuts from 2 to 6, queryshortcut runs again. 2 shows
		// entries 0 and 1, 3 and 4 show nothing, and 5 and 6 show entries 3 and 4. Entry 3 carries
		// the real package so it can be installed afterwards.
		for (int n = 2; n <= 6; n++) {
			List<Recommend> list = new ArrayList<Recommend>();
			for (int i = 0; i < n; i++) list.add(rec(names[i], i == 3 ? "com.telnono.applocker" : "p" + i, ""));
			dao.saveMainshortcut(list);
			main.queryshortcut();
			TextView one = (TextView) main.findViewById(R.id.find_text_one);
			shown += n + (one.getVisibility() == View.VISIBLE ? one.getText() + "+" + ((TextView) main.findViewById(R.id.find_text_second)).getText() : "") + " ";
		}
		assertEquals("2护眼+定时 3 4 5应用锁+来电闪光 6应用锁+来电闪光 ", shown);
		// Once the package resolves, the download mark hides and a click launches the package
		// itself.
		install("com.telnono.applocker");
		main.queryshortcut();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_text_one).getVisibility());
		main.findViewById(R.id.find_text_one).performClick();
		assertEquals("com.telnono.applocker", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void nextLaunchShowsTheFlashScreenWhoseButtonDownloadsItsApp() throws Exception {
		main();
		// main() already stored a flash screen, so this launch stops at WelcomeActivity. Its
		// showCount reads 2 once the picture has loaded.
		Activity welcome = launch();
		assertEquals(WelcomeActivity.class, welcome.getClass());
		assertEquals("立即下载\n", texts(welcome.findViewById(R.id.layout_szqd)));
		until(() -> ((ImageView) welcome.findViewById(R.id.image_app_pic)).getDrawable() != null);
		assertEquals(2, new TorchDAO(app()).queryAllFlashScreen().get(0).showCount);
		welcome.findViewById(R.id.btn_install).performClick();
		assertEquals(MainActivity.class.getName(), next(welcome));
		// The install button starts MainActivity and FlashScreenDownloadService; running the
		// service queues the flash screen's app.
		Robolectric.buildService(FlashScreenDownloadService.class, started(FlashScreenDownloadService.class)).create().startCommand(0, 1);
		assertEquals("天气小助手开始下载", ShadowToast.getTextOfLatestToast());
		assertEquals("com.example.weather:1", rows());
	}

	static void touch(Activity a, int action, long down, long t, float x) {
		// MotionEvent.obtain(downTime, eventTime, action, x, y, metaState): t is the offset from
		// the down time, and y stays at 100, so only x moves.
		a.dispatchTouchEvent(MotionEvent.obtain(down, down + t, action, x, 100, 0));
	}

	static void flashScreen(int showCount, long time) {
		FlashScreenModel f = new FlashScreenModel();
		f.pic = backend() + "/files/flash1.png";
		f.appName = f.name = "x";
		f.showCount = showCount;
		// insertTime is stored as a string of epoch milliseconds; the five-day test backdates it.
		f.insertTime = "" + time;
		new TorchDAO(app()).saveFlashScreen(Arrays.asList(f));
	}

	@Test
	public void flashScreenFlingOpensMainAndATapDownloadsWhenOnline() throws Exception {
		guideSeen();
		flashScreen(9, System.currentTimeMillis());
		String got = "";
		// Each step launches anew and gestures from x 300. Step 0 moves 200 px left in 60 ms and
		// finishes without a download. Step 1 moves 50 px over a second and stays. Step 2 doesn't
		// move, a tap, which finishes and starts the download. Step 3 taps while offline,
		// finishes, starts nothing and toasts no network.
		for (int step = 0; step < 4; step++) {
			if (step == 3) offline();
			Activity w = launch();
			long t = SystemClock.uptimeMillis();
			float to = step == 0 ? 100 : step == 1 ? 250 : 300;
			touch(w, MotionEvent.ACTION_DOWN, t, 0, 300);
			touch(w, MotionEvent.ACTION_MOVE, t, step == 1 ? 500 : 30, (300 + to) / 2);
			touch(w, MotionEvent.ACTION_UP, t, step == 1 ? 1000 : 60, to);
			got += w.isFinishing() + "/" + (started(FlashScreenDownloadService.class) != null) + " ";
		}
		assertEquals("true/false false/false true/true true/false ", got);
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void flashScreensAreFetchedAgainOnlyWhenFiveDaysOld() throws Exception {
		guideSeen();
		String got = "";
		for (int days = 4; days <= 5; days++) {
			// Backdates the stored flash screen to just over 4, then 5, days.
			flashScreen(0, System.currentTimeMillis() - days * 24 * 3600 * 1000L - 1000);
			// more means this launch's recommend fetch has happened. fetch is before for 4 days
			// and before + 1 for 5 days, so the wait can end in both cases.
			int before = asked("/app/flashscreen.json"), more = asked("/app/recommend.json") + 1, fetch = before + days - 4;
			assertEquals(MainActivity.class, follow(launch(), 300).getClass());
			until(() -> asked("/app/recommend.json") == more && asked("/app/flashscreen.json") >= fetch);
			idle(300);
			got += days + ":" + (asked("/app/flashscreen.json") - before) + " ";
		}
		assertEquals("4:0 5:1 ", got);
	}

	@Test
	public void downloadGoesRunningThenFailedAndAListedPackageOnlyToasts() throws Exception {
		backend();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Binds a listening socket and never accepts from it, so the download hangs and its row
		// stays at 2 until the socket closes and it fails with 16.
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Recommend r = rec("慢", "com.example.slow", "http://127.0.0.1:" + silent.getLocalPort() + "/slow.apk");
		TorchApplication.startDownload(r);
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		assertEquals("com.example.slow:2", rows());
		silent.close();
		until(() -> rows().equals("com.example.slow:16"));
		// The drain loop below discards this start so that the only start left at the end comes
		// from the restart of the failed package.
		TorchApplication.startDownload(rec("新", "com.example.new", "http://127.0.0.1:1/new.apk"));
		while (shadowOf(app()).getNextStartedService() != null);
		String toasts = "";
		// The failed package starts again with a new row and the start toast. The queued package
		// and then the just-queued one only toast that they are downloading, and the toast names
		// come from r.appname.
		for (String pkg : new String[] { "com.example.slow", "com.example.new", "com.example.slow" }) {
			r.applink = pkg;
			TorchApplication.startDownload(r);
			toasts += ShadowToast.getTextOfLatestToast() + " ";
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		r.applink = "com.example.other";
		TorchApplication.startDownload(r);
		// With storage removed, the request is refused with a toast and queues no row.
		assertEquals("慢开始下载 正在下载... 正在下载... SD卡未挂载或空间不足，不能下载", toasts + ShadowToast.getTextOfLatestToast());
		assertEquals("com.example.slow:16 com.example.new:1 com.example.slow:1", rows());
		assertEquals(DownloadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void newerVersionIsOfferedOnceADayAndShownAgainTheSameDay() throws Exception {
		main();
		int asked = asked("/app/version.json");
		assertEquals("发现新版本 5.0\n1. 新增皮肤\n2. 修复已知问题\n立即更新\n", dialogTexts());
		// Confirming queues the app's own package for download.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
		assertEquals("随手电筒开始下载", ShadowToast.getTextOfLatestToast());
		assertEquals("com.telnono.flashlight:1", rows());
		Dialog first = ShadowDialog.getLatestDialog();
		// A new MainActivity the same day shows a fresh dialog with the same title, yet
		// version.json is not asked again.
		start(new Intent(app(), MainActivity.class));
		idle(500);
		assertTrue(first != ShadowDialog.getLatestDialog() && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("发现新版本 5.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_title)).getText());
		assertEquals(asked, asked("/app/version.json"));
	}

	@Test
	public void latestVersionIsToldOnlyWhenAskedAndNoNetworkAsksNothing() throws Exception {
		// With the installed versionName equal to the offered one, launch shows neither dialog nor
		// toast.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "5.0";
		main();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());
		Activity setting = start(new Intent(app(), SettingActivity.class));
		setting.findViewById(R.id.relative_update).performClick();
		until(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		int asked = asked("/app/version.json");
		offline();
		// Offline, the check toasts no network and sends no request.
		setting.findViewById(R.id.relative_update).performClick();
		idle(500);
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
		assertEquals(asked, asked("/app/version.json"));
	}

	@Test
	public void feedbackPostsTheTextAndContactButNotAnEmptyText() throws Exception {
		backend();
		Activity setting = start(new Intent(app(), SettingActivity.class));
		setting.findViewById(R.id.relative_feedback).performClick();
		Activity feedback = start(shadowOf(setting).getNextStartedActivity());
		assertEquals(FeedBackActivity.class, feedback.getClass());
		int sent = BackendStub.feedback().size();
		// An empty text only toasts a prompt.
		feedback.findViewById(R.id.feedback_submit).performClick();
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("很亮");
		((EditText) feedback.findViewById(R.id.feedback_contach)).setText("qq 1");
		// The counter shows the length of the content: two characters of 200.
		assertEquals("2/200", ((TextView) feedback.findViewById(R.id.words_num)).getText());
		feedback.findViewById(R.id.feedback_submit).performClick();
		until(() -> feedback.isFinishing());
		assertEquals(sent + 1, BackendStub.feedback().size());
		// The posted form body carries the content URL-encoded as UTF-8, the contact with its
		// space as '+', and the version.
		assertTrue(BackendStub.feedback().get(sent).startsWith("content=%E5%BE%88%E4%BA%AE&contact=qq+1&version=4.9"));
	}

	@Test
	public void launchAdIsKeptInThePreferences() {
		// Nothing saved yet reads back as null.
		assertNull(MogoAd.getLaunchAd(app()));
		MogoAd ad = new MogoAd();
		ad.clk_url = "u";
		ad.ad_type = 1;
		ad.clk_type = 2;
		ad.w = 320;
		ad.h = 50;
		ad.rm = true;
		ad.imp_track = new String[] { "i" };
		ad.clk_track = new String[] { "c" };
		ad.txt = new MogoAd.Text();
		ad.txt.title = "t";
		ad.txt.text = "x";
		ad.txt.icon = "";
		ad.audio = new MogoAd.Audio();
		ad.audio.url = "a";
		ad.audio.len = "3";
		ad.saveLaunchAd(app());
		assertEquals(ad.toString(), MogoAd.getLaunchAd(app()).toString());
		// A second round with txt and audio null and img set checks that absent parts read back as
		// absent.
		ad.txt = null;
		ad.audio = null;
		ad.img = new MogoAd.Image();
		ad.img.src = "p";
		ad.saveLaunchAd(app());
		assertEquals(ad.toString(), MogoAd.getLaunchAd(app()).toString());
	}
}
