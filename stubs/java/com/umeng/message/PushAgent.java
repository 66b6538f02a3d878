// Stand-in for the Umeng push SDK: it logs the calls instead of registering for messages.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
	private static final String TAG = "PushAgent";
	private static PushAgent instance;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void onAppStart() {
		Log.d(TAG, "onAppStart");
	}

	public void enable() {
		Log.d(TAG, "enable");
	}
}
