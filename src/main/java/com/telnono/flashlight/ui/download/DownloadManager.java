package com.telnono.flashlight.ui.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * The app's own download queue: rows of DownloadProvider (authority &lt;package&gt;.downloads), fetched by
 * DownloadService. Status: 1 pending, 2 running, 4 paused, 8 successful, 16 failed.
 */
public class DownloadManager {
	private ContentResolver resolver;
	private Uri uri;

	public DownloadManager(ContentResolver resolver, String packageName) {
		this.resolver = resolver;
		uri = contentUri(packageName);
	}

	static Uri contentUri(String packageName) {
		return Uri.parse("content://" + packageName + ".downloads/downloads");
	}

	public Cursor query(Query query) {
		return resolver.query(uri, null, query.onlyVisible ? "visible=1" : null, null, query.order);
	}

	/** Queues the download (its provider starts DownloadService) and returns its id. */
	public long enqueue(Request request) {
		return Long.parseLong(resolver.insert(uri, request.values).getLastPathSegment());
	}

	public static class Query {
		private boolean onlyVisible;
		private String order;

		public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
			onlyVisible = value;
			return this;
		}

		/** direction 2 = descending, else ascending. */
		public Query orderBy(String column, int direction) {
			order = column + (direction == 2 ? " DESC" : " ASC");
			return this;
		}
	}

	public static class Request {
		private ContentValues values = new ContentValues();
		private Uri source;

		public Request(Uri uri) {
			source = uri;
			values.put("uri", uri.toString());
		}

		/** The file goes to that public directory, sub folder sub, named after the URL's last segment. */
		public Request setDestinationInExternalPublicDir(String dir, String sub) {
			File folder = new File(Environment.getExternalStoragePublicDirectory(dir), sub);
			values.put("destination", new File(folder, source.getLastPathSegment()).getPath());
			return this;
		}

		public Request setTitle(CharSequence title) {
			values.put("title", String.valueOf(title));
			return this;
		}

		public Request setIconUri(Uri icon) {
			values.put("icon", icon.toString());
			return this;
		}

		public Request setPackageName(String packageName) {
			values.put("package_name", packageName);
			return this;
		}
	}
}
