package com.telnono.flashlight.util;

import android.util.Log;

import com.telnono.flashlight.BuildConfig;

/** Debug log, written only in debug builds. */
public class L {
	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
