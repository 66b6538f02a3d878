package com.telnono.flashlight;

import android.app.Activity;

import org.junit.Test;

/** The start command (README): the app from its launcher, with the backend stand-in; prints the screen. */
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		System.out.println("backend stand-in: " + backend());
		Activity screen = follow(launch(), 3000);
		System.out.println("screen: " + screen.getClass().getName());
		System.out.print(texts(screen.getWindow().getDecorView()));
	}
}
