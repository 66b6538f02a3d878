/*
 * Returns the screen width that Utils.getScreenWidth gives for the context's resources.
 */
package com.telnono.flashlight.util;

import android.content.Context;

public class DeviceUtils {
	public static int getScreenWidth(Context context) {
		return Utils.getScreenWidth(context.getResources());
	}
}
