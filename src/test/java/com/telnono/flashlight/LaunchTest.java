/*
 * Checks the two launch paths. With no guide flag stored, the launcher opens WelcomeActivity,
 * which leads on to GuideActivity. With has_show_49_guide stored as true in the kuaijie
 * preferences, the launcher leads to MainActivity, where each listed view must be found.
 */
package com.telnono.flashlight;

import android.app.Activity;
import android.content.Context;

import com.telnono.flashlight.ui.home.MainActivity;
import com.telnono.flashlight.ui.welcome.GuideActivity;
import com.telnono.flashlight.ui.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LaunchTest extends AppTest {
	@Test
	public void firstRunReachesTheGuide() throws Exception {
		backend();
		Activity launcher = launch();
		assertEquals(WelcomeActivity.class, launcher.getClass());
		assertEquals(GuideActivity.class, follow(launcher, 500).getClass());
	}

	@Test
	public void laterRunReachesMainWithItsViews() throws Exception {
		backend();
		// commit() writes synchronously, so the flag is stored before launch() runs; without it
		// this path would reach the guide rather than Main.
		RuntimeEnvironment.getApplication().getSharedPreferences("kuaijie", Context.MODE_PRIVATE)
				.edit().putBoolean("has_show_49_guide", true).commit();
		Activity main = follow(launch(), 500);
		assertEquals(MainActivity.class, main.getClass());
		for (int id : new int[] { R.id.time_close_view, R.id.lightSwitchSeekBar, R.id.rg_ligthtype, R.id.iv_find,
				R.id.btn_alarm, R.id.iv_share, R.id.main_btn_onkey })
			assertNotNull(main.findViewById(id));
	}
}
