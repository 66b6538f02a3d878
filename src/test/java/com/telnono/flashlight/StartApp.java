package com.telnono.flashlight;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (README): the app from its launcher, with the backend stand-in; prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		System.out.println("backend stand-in: " + AppRun.backend());
		Activity screen = AppRun.follow(AppRun.launch(), 3000);
		System.out.println("screen: " + screen.getClass().getName());
		System.out.print(AppRun.texts(screen.getWindow().getDecorView()));
	}
}
