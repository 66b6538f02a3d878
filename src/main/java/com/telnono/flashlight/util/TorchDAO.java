/*
 * Maps model objects to table rows by reflection: values() turns each public non-static field into
 * a column, and query() builds new models from rows in rowid order, filling the fields whose names
 * match columns. Bulk saves go through replace(), which deletes the matching rows and inserts the
 * new list in one transaction, so an exception midway leaves the old rows. Every DAO shares the
 * TorchDBHelper singleton, so close() closes the database that all of them use.
 */
package com.telnono.flashlight.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnono.flashlight.model.FlashScreenModel;
import com.telnono.flashlight.model.Recommend;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.model.Type;
import com.telnono.flashlight.model.Update;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores what the backend sent (app classes, shortcuts, recommended apps, flash screens, skins, the
 * latest version). A row's columns are the public fields of its model; lists come back in stored order.
 */
public class TorchDAO {
	/**
	 * These table names are shared with TorchDBHelper, whose schema creates the tables.
	 */
	static final String TABLE_TYPE = "app_type";
	static final String TABLE_SHORTCUT = "main_shortcut";
	static final String TABLE_APP = "app_recommend";
	static final String TABLE_FLASH_SCREEN = "flash_screen";
	static final String TABLE_SKIN = "skin";
	static final String TABLE_UPDATE = "version_update";
	private Context context;
	private TorchDBHelper helper;

	public TorchDAO(Context context) {
		this.context = context;
		helper = TorchDBHelper.getInstance(context);
	}

	public void close() {
		helper.close();
	}

	public void saveType(List<Type> types) {
		replace(TABLE_TYPE, null, null, types);
	}

	public List<Type> queryAllType() {
		return query(Type.class, TABLE_TYPE, null);
	}

	public void saveMainshortcut(List<Recommend> list) {
		replace(TABLE_SHORTCUT, null, null, list);
	}

	public List<Recommend> queryAllshortcut() {
		return query(Recommend.class, TABLE_SHORTCUT, null);
	}

	/** Replaces the apps of that class (each is stored under that cid). */
	public void saveAppByCid(int cid, List<Recommend> list) {
		for (Recommend r : list) {
			// The cid is forced onto each model so the stored rows match the cid=? filter used by
			// the delete here and by queryAppByCid.
			r.cid = cid;
		}
		// Only rows of this cid are deleted, so other classes keep their apps.
		replace(TABLE_APP, "cid=?", String.valueOf(cid), list);
	}

	public List<Recommend> queryAppByCid(int cid) {
		return query(Recommend.class, TABLE_APP, "cid=?", String.valueOf(cid));
	}

	public void saveFlashScreen(List<FlashScreenModel> list) {
		replace(TABLE_FLASH_SCREEN, null, null, list);
	}

	public List<FlashScreenModel> queryAllFlashScreen() {
		return query(FlashScreenModel.class, TABLE_FLASH_SCREEN, null);
	}

	/** The first flash screen still to be shown, or null. */
	public FlashScreenModel queryShowFlashScreen() {
		// Rows come back in rowid order, so the earliest inserted screen that still has showings
		// left is returned.
		return first(query(FlashScreenModel.class, TABLE_FLASH_SCREEN, "showCount>0"));
	}

	/** Counts one showing of that flash screen (by its image). */
	public void updateFlashScreen(FlashScreenModel model) {
		// Every row with that pic is decremented. A screen stored with showCount 2 is returned
		// twice by queryShowFlashScreen and is skipped once its count reaches 0.
		helper.getWritableDatabase().execSQL("UPDATE " + TABLE_FLASH_SCREEN + " SET showCount=showCount-1 WHERE pic=?",
				new Object[] { model.pic });
	}

	public void updateFlashScreenInsertTime(String time) {
		ContentValues cv = new ContentValues();
		cv.put("insertTime", time);
		// With a null where clause, the time is set on all flash screen rows.
		helper.getWritableDatabase().update(TABLE_FLASH_SCREEN, cv, null, null);
	}

	/** Adds the skin, or replaces the one with its id. */
	public void saveSkin(Skin skin) {
		// The skin table's id is its primary key, so a skin with an existing id replaces that row.
		helper.getWritableDatabase().replace(TABLE_SKIN, null, values(skin));
	}

	public List<Skin> querySKin() {
		return query(Skin.class, TABLE_SKIN, null);
	}

	public void deleteSkins() {
		helper.getWritableDatabase().delete(TABLE_SKIN, null, null);
	}

	public void saveVersionUpdate(Update update) {
		replace(TABLE_UPDATE, null, null, Collections.singletonList(update));
	}

	/** The version last fetched, or null. */
	public Update queryVersionUpdate() {
		return first(query(Update.class, TABLE_UPDATE, null));
	}

	public boolean deleteIncomingCallModels(String phoneNumber) {
		return new IncomingUtils(context).deleteIncomingCallModels(phoneNumber);
	}

	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/** Deletes the rows that where selects and inserts the models in their place, in one transaction. */
	private void replace(String table, String where, String arg, List<?> models) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// With a null where clause, the whole table is emptied.
			db.delete(table, where, arg == null ? null : new String[] { arg });
			for (Object model : models) {
				db.insert(table, null, values(model));
			}
			// Without this mark, endTransaction rolls back, so an exception thrown from values()
			// leaves the old rows in place.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static ContentValues values(Object model) {
		ContentValues cv = new ContentValues();
		try {
			for (Field f : model.getClass().getFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				// int fields go in as integers; every other field is read as a String.
				if (f.getType() == int.class) {
					cv.put(f.getName(), f.getInt(model));
				} else {
					cv.put(f.getName(), (String) f.get(model));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return cv;
	}

	private <T> List<T> query(Class<T> type, String table, String where, String... args) {
		List<T> list = new ArrayList<T>();
		// A null column list selects all columns, and ordering by rowid returns rows in insertion
		// order.
		Cursor c = helper.getReadableDatabase().query(table, null, where, args, null, null, "rowid");
		try {
			while (c.moveToNext()) {
				// Models need a public no-argument constructor; any reflection failure surfaces as
				// IllegalStateException.
				T model = type.newInstance();
				for (Field f : type.getFields()) {
					int i = c.getColumnIndex(f.getName());
					// A field with no column of that name keeps its default value.
					if (i < 0) {
						continue;
					}
					if (f.getType() == int.class) {
						f.setInt(model, c.getInt(i));
					} else {
						f.set(model, c.getString(i));
					}
				}
				list.add(model);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
		return list;
	}
}
