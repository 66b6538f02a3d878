// Stand-in for the Weibo SDK's sign-in handler: it logs the sign-in result it is handed.
package com.sina.weibo.sdk.auth.sso;

import android.content.Intent;
import android.util.Log;

public class SsoHandler {
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.d("SsoHandler", "authorizeCallBack " + requestCode + " " + resultCode);
	}
}
