package com.telnono.flashlight.util;

import android.content.Context;

import java.io.File;

/** Where the skins live: one folder per downloaded skin, and the user's own theme. */
public class StorageUtils {
	public static File getThemeDownloadDirectory(Context context) {
		return new File(context.getFilesDir(), "theme_download");
	}

	public static File getIndividualThemeDirectory(Context context) {
		return new File(context.getFilesDir(), "theme_individual");
	}
}
