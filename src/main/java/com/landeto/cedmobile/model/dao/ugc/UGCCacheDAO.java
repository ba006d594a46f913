/*
 * Reads and writes cached content rows in the UGCCache table through the database handle from
 * DatabaseHelper. Callers use addUGCToCache, which selects by id and then inserts or updates. They
 * use lookupCachedUGC to get the stored text, or null, and clear to empty the table. Every method
 * is static synchronized on this class. As a result, the select-then-write in addUGCToCache cannot
 * interleave with another call on this class.
 */
package com.landeto.cedmobile.model.dao.ugc;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.landeto.cedmobile.model.dao.DatabaseHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UGCCacheDAO {

	private static Logger log = LoggerFactory.getLogger(TableUGCCache.class);

	/**
	 * Returns an open cursor over the data column of rows whose id matches the bound parameter;
	 * the caller must close it.
	 */
	private static synchronized Cursor selectUGCInCache(Context context, String uniqueId) {

		SQLiteDatabase db = DatabaseHelper.getDb(context);

		String rawQuery = "SELECT " + TableUGCCache.Columns.ugcData +  
				" FROM " + TableUGCCache.TABLE_UGC_CACHE +
				" WHERE " + TableUGCCache.Columns.ugcUniqueId + " = ?";

		String[] params = new String[] { uniqueId };

		return db.rawQuery(rawQuery, params);
	}

	/**
	 * Both values are escaped with sqlEscapeString and inlined into the SQL. No column list is
	 * given, so the values must follow the table's column order: id first, then data.
	 */
	private static synchronized void insertUGCInCache(Context context, String uniqueId, String ugcJson) {

		SQLiteDatabase db = DatabaseHelper.getDb(context);

		StringBuilder s = new StringBuilder();

		s.append("INSERT INTO " + TableUGCCache.TABLE_UGC_CACHE + " VALUES(");
		s.append(DatabaseUtils.sqlEscapeString(uniqueId));
		s.append(",");
		s.append(DatabaseUtils.sqlEscapeString(ugcJson));
		s.append(")");

		String query = s.toString();

		db.execSQL(query);
	}

	/**
	 * The bound values go in the order data, then id, to match the placeholders for SET and WHERE.
	 * Only the SQL text is logged, not the values.
	 */
	private static synchronized void updateUGCInCache(Context context, String uniqueId, String ugcJson) {

		SQLiteDatabase db = DatabaseHelper.getDb(context);

		StringBuilder s = new StringBuilder();

		s.append("UPDATE " + TableUGCCache.TABLE_UGC_CACHE + " SET ");
		s.append(" " + TableUGCCache.Columns.ugcData + " = ? ");
		s.append(" WHERE " + TableUGCCache.Columns.ugcUniqueId + "= ?");

		String execSQL = s.toString();
		String[] ugcArr = {ugcJson,uniqueId};

		db.execSQL(execSQL, ugcArr);

		log.info("UPDATE: " + execSQL);
	}

	@SuppressWarnings("unused")
	private static synchronized void deleteUGCInCache(Context context, String uniqueId) {

		SQLiteDatabase db = DatabaseHelper.getDb(context.getApplicationContext());

		StringBuilder s = new StringBuilder();

		s.append("DELETE from " + TableUGCCache.TABLE_UGC_CACHE + " WHERE ");
		s.append(TableUGCCache.Columns.ugcUniqueId + " = ? ");

		String execSQL = s.toString();
		String[] ugcArr = {uniqueId};

		Cursor c = db.rawQuery(execSQL, ugcArr);

		c.close();

		log.info("DELETE: " + execSQL);
	}

	/**
	 * Acts as an upsert. A row count of 0 leads to an insert, and any other count leads to an
	 * update. For example, the first call for id "a" inserts a row, and a second call for "a"
	 * overwrites that row's data. The cursor stays open until the write has finished.
	 */
	public static synchronized void addUGCToCache(Context context, String uniqueId, String ugcJson) {

		Cursor c = selectUGCInCache(context, uniqueId);

		int count = c.getCount();	

		if(count == 0)
			insertUGCInCache(context, uniqueId, ugcJson);	
		else
			updateUGCInCache(context, uniqueId, ugcJson);

		c.close();
	}

	public static synchronized String lookupCachedUGC(Context context, String uniqueId) {

		Cursor cursor = selectUGCInCache(context, uniqueId);

		String data = null;

		// Data is read only when exactly one row matches; zero rows leave null. The primary key on
		// the id column keeps the count at one or below.
		if(cursor.getCount() == 1) {

			cursor.moveToFirst();
			data = cursor.getString(cursor.getColumnIndex(TableUGCCache.Columns.ugcData));
		}

		cursor.close();

		return data;
	}

	/**
	 * Removes every row but keeps the table itself.
	 */
	public static synchronized void clear(Context context) {

		SQLiteDatabase db = DatabaseHelper.getDb(context.getApplicationContext());

		StringBuilder s = new StringBuilder();
		s.append("DELETE FROM ");
		s.append(TableUGCCache.TABLE_UGC_CACHE);

		String rawSQL = s.toString();

		db.execSQL(rawSQL);
	}
}
