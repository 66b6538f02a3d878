package com.telnono.flashlight.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Opens databases that the app ships in its assets, copied into the databases folder on first use. */
public class AssetsDatabaseManager {
	private static AssetsDatabaseManager instance;
	private final Context context;

	private AssetsDatabaseManager(Context context) {
		this.context = context;
	}

	public static void initManager(Context context) {
		instance = new AssetsDatabaseManager(context.getApplicationContext());
	}

	public static AssetsDatabaseManager getAssetsDatabaseManager() {
		return instance;
	}

	/** The asset's database, read-only; null when the app has no such asset. */
	public SQLiteDatabase getDatabase(String assetName) {
		File file = context.getDatabasePath(assetName);
		if (!file.exists()) {
			try {
				copy(assetName, file);
			} catch (IOException e) {
				file.delete();
				return null;
			}
		}
		return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	private void copy(String assetName, File file) throws IOException {
		InputStream in = context.getAssets().open(assetName);
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
