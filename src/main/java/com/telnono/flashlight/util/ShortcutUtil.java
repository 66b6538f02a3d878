/*
 * Asks the launcher whether a shortcut with a given title exists by querying its favourites
 * provider, and asks it to add one by broadcasting an install intent that launches a given
 * activity.
 */
package com.telnono.flashlight.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

/** Home screen shortcuts through the launcher's INSTALL_SHORTCUT broadcast and its favourites table. */
public class ShortcutUtil {

	/** Whether the launcher's favourites hold a shortcut of that title (false where they can't be read). */
	public static boolean hasShortcut(Context context, String name) {
		// The launcher package that serves favourites depends on the platform: launcher below API
		// 8, launcher2 below 19, and launcher3 from then on.
		String authority = Build.VERSION.SDK_INT < 8 ? "com.android.launcher.settings"
				: Build.VERSION.SDK_INT < 19 ? "com.android.launcher2.settings" : "com.android.launcher3.settings";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(Uri.parse("content://" + authority + "/favorites?notify=true"),
					new String[] { "title" }, "title=?", new String[] { name }, null);
			// Any row with that title counts. A missing provider or a refused query ends in the
			// catch, so callers see false and add the shortcut.
			return cursor != null && cursor.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static void addShortcut(Context context, Class<?> activity, String name, int iconRes) {
		Intent launch = new Intent(Intent.ACTION_MAIN).setClass(context, activity).addCategory(Intent.CATEGORY_LAUNCHER);
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		// Asks the launcher not to add a second icon with the same name.
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconRes));
		context.sendBroadcast(shortcut);
	}
}
