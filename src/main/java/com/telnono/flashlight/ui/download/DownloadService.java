/*
 * Each start reads every row with status 1, marks it running and fetches it on a thread of its
 * own. The thread sets status 16 on any exception and 8 on success. A finished .apk then opens the
 * package installer.
 */
package com.telnono.flashlight.ui.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.telnono.flashlight.util.TorchTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Fetches the pending downloads on each start (TorchApplication starts it, every enqueue starts it again)
 * and hands a finished .apk to the installer.
 */
public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Cursor c = getContentResolver().query(DownloadManager.contentUri(getPackageName()), null, "status=1", null,
				null);
		while (c.moveToNext()) {
			final long id = c.getLong(c.getColumnIndexOrThrow("_id"));
			final String uri = c.getString(c.getColumnIndexOrThrow("uri"));
			final File file = new File(c.getString(c.getColumnIndexOrThrow("destination")));
			// The row is marked running before its thread starts, so a start from a later enqueue,
			// which queries status 1 again, does not fetch the same row twice.
			setStatus(id, 2);
			new Thread() {
				@Override
				public void run() {
					try {
						// The destination folder may not exist yet.
						file.getParentFile().mkdirs();
						TorchTask.fetch(uri, null, new FileOutputStream(file));
					} catch (Exception e) {
						setStatus(id, 16);
						return;
					}
					setStatus(id, 8);
					if (file.getName().endsWith(".apk")) {
						// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
						// context.
						startActivity(new Intent(Intent.ACTION_VIEW)
								.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
			}.start();
		}
		c.close();
		// START_STICKY asks the system to restart the service after its process is killed.
		return START_STICKY;
	}

	private void setStatus(long id, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		getContentResolver().update(DownloadManager.contentUri(getPackageName()), values, "_id=?",
				new String[] { String.valueOf(id) });
	}
}
