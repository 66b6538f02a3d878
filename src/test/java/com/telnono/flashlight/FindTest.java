/*
 * Robolectric tests that drive the Find screen and check what it shows and where its clicks lead:
 * its three grids of apps, the banner pager's timing, the filtering of apps by network type, the
 * removal of an app once installed, the menu that follows grid scrolling, and the ad banner.
 * find() opens the screen through MainActivity's Find button and the intent it records, and page()
 * and grid() read a fragment's views by its index. Request counts from BackendTest.asked are taken
 * before an action and compared after it. serve() replaces the ad answer for the requests that
 * follow it.
 */
package com.telnono.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.ui.BaseActivity;
import com.telnono.flashlight.ui.find.DownloadDialog;
import com.telnono.flashlight.ui.find.FindV28Activity;
import com.telnono.flashlight.ui.find.IncomingCallActivity;
import com.telnono.flashlight.ui.find.ScreenFilterActivity;
import com.telnono.flashlight.ui.find.SettingActivity;
import com.telnono.flashlight.util.TorchDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubs.backend.BackendStub;

import static com.telnono.flashlight.BackendTest.app;
import static com.telnono.flashlight.BackendTest.asked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FindTest extends AppTest {

	/** The Find screen opened by MainActivity's Find button. */
	static ActivityController<FindV28Activity> find() throws Exception {
		// Clicking the button only records the intent; building the activity from that intent with
		// setup() runs it to resumed, and idle(300) lets the work it posts run before the grids
		// are read.
		Activity main = BackendTest.main();
		main.findViewById(R.id.iv_find).performClick();
		ActivityController<FindV28Activity> c = Robolectric.buildActivity(FindV28Activity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		idle(300);
		return c;
	}

	/**
	 * The index is the fragment manager's order, which these tests take as the tab order 0, 1, 2.
	 */
	static View page(Activity find, int i) {
		return ((FragmentActivity) find).getSupportFragmentManager().getFragments().get(i).getView();
	}

	static String grid(Activity find, int i) {
		// Each cell's lines become space-separated, so every app name ends with a space, as the
		// expected strings show.
		return texts(page(find, i).findViewById(R.id.gridview)).replace('\n', ' ');
	}

	@Test
	public void findButtonOpensThreeTabsOfAppsBannersAndTheMenu() throws Exception {
		ActivityController<FindV28Activity> c = find();
		Activity find = c.get();
		assertEquals("天气小助手 记事本 |指南针 |二维码扫描 手机清理 ", grid(find, 0) + "|" + grid(find, 1) + "|" + grid(find, 2));
		assertEquals(2, ((LinearLayout) page(find, 0).findViewById(R.id.bannerpoints)).getChildCount());
		assertEquals(0, ((LinearLayout) page(find, 1).findViewById(R.id.bannerpoints)).getChildCount());
		assertEquals(View.GONE, page(find, 2).findViewById(R.id.szqd_banner).getVisibility());
		assertEquals(View.VISIBLE, page(find, 2).findViewById(R.id.mob_banner).getVisibility());
		ViewPager banners = (ViewPager) page(find, 0).findViewById(R.id.banner_viewpager);
		// Together with the asserts below, this shows that the banner pager advances between 3500
		// and 3700 ms after the screen opens.
		idle(3500);
		assertEquals(0, banners.getCurrentItem());
		idle(200);
		assertEquals(1, banners.getCurrentItem());
		banners.getChildAt(0).performClick();
		assertEquals("省电大师开始下载", ShadowToast.getTextOfLatestToast());
		// A pause and resume must not stop the rotation: 4000 ms later the pager has moved on to
		// page 2.
		c.pause().resume();
		idle(4000);
		assertEquals(2, banners.getCurrentItem());
		((ViewGroup) page(find, 0).findViewById(R.id.gridview)).getChildAt(1).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
		assertEquals("记事本\n下载\n", BackendTest.dialogTexts());
		find.findViewById(R.id.type_3).performClick();
		assertEquals(2, ((ViewPager) find.findViewById(R.id.vPager)).getCurrentItem());
		String menu = "";
		// Each click starts one screen, and BackendTest.next reads its class name, so the three
		// names are joined in click order.
		for (int id : new int[] { R.id.setting, R.id.protect_eye, R.id.incomingCall }) {
			find.findViewById(id).performClick();
			menu += BackendTest.next(find);
		}
		assertEquals(SettingActivity.class.getName() + ScreenFilterActivity.class.getName() + IncomingCallActivity.class.getName(), menu);
	}

	@Test
	public void gridKeepsAppsForTheNetworkTypeOnly() throws Exception {
		find();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each row is a connectivity type and a telephony subtype; -1 stands for no active
		// network, set as null below.
		int[][] nets = { { -1, 0 }, { ConnectivityManager.TYPE_WIFI, 0 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE } };
		String got = "";
		for (int[] net : nets) {
			// The network is set before a fresh activity is built, so each line of the result
			// shows the grids for that network alone.
			shadowOf(cm).setActiveNetworkInfo(net[0] < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					net[0], net[1], true, NetworkInfo.State.CONNECTED));
			Activity find = Robolectric.buildActivity(FindV28Activity.class).setup().get();
			got += grid(find, 0) + grid(find, 1) + "\n";
		}
		// The lines are in the order of nets: none, Wi-Fi, EDGE, UMTS and LTE. EDGE keeps three
		// apps, UMTS four, and the rest all five.
		assertEquals("天气小助手 记事本 计算器 指南针 放大镜 \n天气小助手 记事本 计算器 指南针 放大镜 \n天气小助手 记事本 指南针 \n"
				+ "天气小助手 记事本 指南针 放大镜 \n天气小助手 记事本 计算器 指南针 放大镜 \n", got);
	}

	@Test
	public void appInstalledMeanwhileLeavesTheGrid() throws Exception {
		Activity find = find().get();
		// The package is installed before the broadcast is sent, so the grid's handler finds it
		// and drops that app from page 0.
		BackendTest.install("com.example.weather");
		find.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.weather")));
		idle(100);
		assertEquals("记事本 ", grid(find, 0));
	}

	@Test
	public void menuShowsOnlyWhileTheGridIsScrolledToItsEnd() throws Exception {
		BackendTest.main();
		List<Recommend> many = new ArrayList<Recommend>();
		// Twenty records give the grid enough cells to scroll. Icon and net are emptied on each
		// record, and all of them are saved under the first tab's cid before the activity is
		// built.
		for (int i = 0; i < 20; i++) {
			Recommend r = BackendTest.rec("a" + i, "p" + i, "");
			r.appicon = r.net = "";
			many.add(r);
		}
		new TorchDAO(app()).saveAppByCid(BaseActivity.FIND_TYPE_1_CID, many);
		Activity find = Robolectric.buildActivity(FindV28Activity.class).setup().get();
		View grid = page(find, 0).findViewById(R.id.gridview), menu = find.findViewById(R.id.find_menu_layout);
		String got = "";
		// Each value is one drag's total y travel: -150 moves the finger up to the grid's end, 60
		// back away from it, -150 again. The menu is expected shown, hidden, shown.
		for (int dy : new int[] { -150, 60, -150 }) {
			long t = SystemClock.uptimeMillis();
			// Eleven events over 1000 ms: DOWN at i=0, UP at i=10, MOVE in between. y moves in
			// even steps; with dy=-150, i=5 gives 100-75=25.
			for (int i = 0; i <= 10; i++)
				grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, i == 0 ? MotionEvent.ACTION_DOWN
						: i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, 100 + dy * i / 10, 0));
			idle(100);
			got += menu.getVisibility() == View.VISIBLE ? "shown " : "hidden ";
		}
		assertEquals("shown hidden shown ", got);
	}

	/** Points the backend setting at a stand-in whose ad endpoint answers json. */
	static void serve(String json) throws Exception {
		// Every "{host}" in the json becomes the backend's address. Setting the property to the
		// started BackendStub's address makes later ad requests read this file.
		File dir = Files.createTempDirectory("ad").toFile();
		Files.write(new File(dir, "ad.json").toPath(), json.replace("{host}", backend()).getBytes("UTF-8"));
		System.setProperty("flashlight.backend", BackendStub.start(dir));
	}

	@Test
	public void adBannerShowsTheImageAdReportsItsImpressionAndClick() throws Exception {
		// The counts are snapshots, so the until calls below wait for exactly one more impression
		// and one more click.
		int imp = asked("/track?e=imp"), clk = asked("/track?e=clk");
		// Threads running before the screen opens are remembered, so those started for the ad can
		// be told apart later.
		Set<Thread> before = workers();
		ActivityController<FindV28Activity> c = find();
		// Window focus starts the ad request; without it the impression awaited below never comes.
		c.windowFocusChanged(true);
		View ad = page(c.get(), 2).findViewById(R.id.mogo_banner);
		until(() -> asked("/track?e=imp") == imp + 1);
		assertEquals(View.VISIBLE, ad.findViewById(R.id.ad_img).getVisibility());
		assertNotNull(((ImageView) ad.findViewById(R.id.ad_img)).getDrawable());
		assertEquals(View.GONE, ad.findViewById(R.id.ad_text_layout).getVisibility());
		ad.performClick();
		Intent open = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + backend() + "/files/ad.png", open.getAction() + " " + open.getDataString());
		until(() -> asked("/track?e=clk") == clk + 1);
		c.windowFocusChanged(false);
		// Each new thread gets up to 5 s to end. The assert then requires that none of them is
		// still alive after focus was lost.
		for (Thread t : workers())
			if (!before.contains(t)) t.join(5000);
		assertTrue("the next ad request is cancelled", before.containsAll(workers()));
	}

	@Test
	public void adBannerShowsNothingWithoutAnAdAndTheTextOfATextAd() throws Exception {
		int imp = asked("/track?e=imp"), ads = asked("/ad.json");
		ActivityController<FindV28Activity> c = find();
		View ad = page(c.get(), 2).findViewById(R.id.mogo_banner);
		// The empty answer is served only after find(), so it is what the focus change below
		// fetches.
		serve("{}");
		c.windowFocusChanged(true);
		until(() -> asked("/ad.json") > ads);
		// The idle gives the empty answer time to be handled before the assert checks that the
		// banner shows neither text nor image.
		idle(300);
		assertEquals("", texts(ad) + (ad.findViewById(R.id.ad_img).getVisibility() == View.VISIBLE ? "img" : ""));
		c.windowFocusChanged(false);
		// A text ad (ad_type 1) whose title and text must appear in the banner while the image
		// view stays gone.
		serve("{\"ad_type\":1,\"txt\":{\"title\":\"标题\",\"text\":\"内容\",\"icon\":\"{host}/files/ad.png\"},"
				+ "\"imp_track\":[\"{host}/track?e=imp\"]}");
		c.windowFocusChanged(true);
		until(() -> asked("/track?e=imp") == imp + 1);
		assertEquals(View.GONE, ad.findViewById(R.id.ad_img).getVisibility());
		assertEquals("标题\n内容\n", texts(ad));
		c.windowFocusChanged(false);
	}
}
