/*
 * Defines the SQLite table that caches user-generated content as text, keyed by a unique text id.
 * Creating the table does nothing if it already exists, and dropping it does nothing if it is
 * already gone.
 */
package com.landeto.cedmobile.model.dao.ugc;

import android.database.sqlite.SQLiteDatabase;

import com.landeto.cedmobile.model.dao.DatabaseUpdates;
import com.landeto.cedmobile.model.dao.SQLiteDatabaseTable;

public class TableUGCCache extends SQLiteDatabaseTable<DatabaseUpdates.UGCCacheUpdates> {

	static final String TABLE_UGC_CACHE = "UGCCache";

	static class Columns {

		public static final String ugcUniqueId = "ugcId";
		public static final String ugcData = "data";
	}

	@Override
	public void create(SQLiteDatabase db) {

		String create = "CREATE TABLE IF NOT EXISTS " + TABLE_UGC_CACHE + " (" + 
				Columns.ugcUniqueId + " TEXT PRIMARY KEY," +
				Columns.ugcData + " TEXT" +
				")";

		db.execSQL(create);
	}

	@Override
	public void drop(SQLiteDatabase db) {

		String drop = "DROP TABLE IF EXISTS " + TABLE_UGC_CACHE;
		db.execSQL(drop);
	}

	/**
	 * The body is empty, so no update tag changes the schema.
	 */
	@Override
	public void update(SQLiteDatabase db, DatabaseUpdates.UGCCacheUpdates tag) {
	}
}
