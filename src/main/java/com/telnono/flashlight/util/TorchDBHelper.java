package com.telnono.flashlight.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. The columns of the TorchDAO tables are named after the public fields of the
 * models they hold.
 */
public class TorchDBHelper extends SQLiteOpenHelper {
	private static final String RECOMMEND = "(appname TEXT, applink TEXT, appdown TEXT, icon TEXT, appicon TEXT, net TEXT, appclassname TEXT, cid INTEGER)";
	private static final String[] SCHEMA = {
			"CREATE TABLE " + IncomingUtils.TABLE_NAME_INCOMING + " (id INTEGER PRIMARY KEY AUTOINCREMENT, phonenumber TEXT,"
					+ " contactphone TEXT, name TEXT, state TEXT, mail TEXT, lasttime TEXT, calltime TEXT, msgtype TEXT,"
					+ " address TEXT, msg TEXT, sort TEXT, msgtime TEXT)",
			"CREATE TABLE " + TorchDAO.TABLE_TYPE + " (cid INTEGER, appclassname TEXT)",
			"CREATE TABLE " + TorchDAO.TABLE_SHORTCUT + " " + RECOMMEND,
			"CREATE TABLE " + TorchDAO.TABLE_APP + " " + RECOMMEND,
			"CREATE TABLE " + TorchDAO.TABLE_FLASH_SCREEN + " (pic TEXT, name TEXT, appName TEXT, appdown TEXT, applink TEXT,"
					+ " insertTime TEXT, showCount INTEGER)",
			"CREATE TABLE " + TorchDAO.TABLE_SKIN + " (id INTEGER PRIMARY KEY, code INTEGER, normal INTEGER, light INTEGER,"
					+ " shortcut INTEGER, distinguishability INTEGER, name TEXT, url TEXT)",
			"CREATE TABLE " + TorchDAO.TABLE_UPDATE + " (version TEXT, url TEXT, content TEXT)" };
	private static TorchDBHelper instance;
	private final Context context;

	private TorchDBHelper(Context context) {
		super(context, "torch.db", null, 1);
		this.context = context;
	}

	/** One helper per application (a new application, as in a test run, gets its own). */
	public static synchronized TorchDBHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new TorchDBHelper(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far.
	}
}
