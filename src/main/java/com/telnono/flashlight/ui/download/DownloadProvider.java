/*
 * Keeps the download rows in SQLite and starts DownloadService after each insert. DownloadManager
 * adds rows through it, and DownloadService reads the pending rows and writes their status back.
 */
package com.telnono.flashlight.ui.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The download rows (table downloads in downloads.db). An insert starts DownloadService.
 */
public class DownloadProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Version 1 with an empty onUpgrade, so raising the version would leave the existing table
		// unchanged.
		helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// status defaults to 1 (pending) and visible to 1, so a new row is picked up by
				// DownloadService and appears in visible-only queries.
				db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, title TEXT,"
						+ " icon TEXT, destination TEXT, package_name TEXT, status INTEGER DEFAULT 1,"
						+ " visible INTEGER DEFAULT 1)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri argument is not used: query, update and delete always act on the whole downloads
		// table, narrowed only by the selection.
		return helper.getReadableDatabase().query("downloads", projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure; that id is still appended, so enqueue would
		// return -1.
		long id = helper.getWritableDatabase().insert("downloads", null, values);
		// Started even when the insert failed; the service fetches only rows whose status is 1.
		getContext().startService(new Intent(getContext(), DownloadService.class));
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update("downloads", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete("downloads", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.telnono.download";
	}
}
