/*
 * Defines the SQLite layout of the DeletedAssetUsers table: create makes it with an integer row
 * key and seven TEXT columns, drop removes it with all its rows, and update changes nothing for
 * any DeletedAssetUsersUpdates value.
 */
package com.landeto.cedmobile.model.dao.asset;

import android.database.sqlite.SQLiteDatabase;

import com.landeto.cedmobile.model.dao.DatabaseUpdates;
import com.landeto.cedmobile.model.dao.SQLiteDatabaseTable;

public class TableDeletedAssetUsers extends SQLiteDatabaseTable<DatabaseUpdates.DeletedAssetUsersUpdates> {

	public static final String TABLE_NAME = "DeletedAssetUsers";
	
	/**
	 * Every column, the dates and deletedByUser included, is stored as TEXT, so the format of
	 * these values is left to the code that writes them.
	 */
	public static class Columns {
		public static final String username = "username";
	    public static final String assetId = "assetID";
	    public static final String bookId = "bookId";
	    public static final String assetLastAccessedPage = "lastAccessedPage";
		public static final String downloadedDate = "downloadedDate";
		public static final String deletedDate = "deletedDate";
		public static final String deletedByUser = "deletedByUser";
	}
	
	@Override
	public void create(SQLiteDatabase db) {
		StringBuilder create = new StringBuilder();
		// An existing table is left as it is, even if its columns differ from this list.
		create.append("CREATE TABLE IF NOT EXISTS ")
			.append(TABLE_NAME)
			.append(" (id INTEGER PRIMARY KEY,")
			.append(Columns.username)
			.append(" TEXT,")
			.append(Columns.assetId)
			.append(" TEXT,")
			.append(Columns.bookId)
			.append(" TEXT,")
			.append(Columns.assetLastAccessedPage)
			.append(" TEXT,")
			.append(Columns.downloadedDate)
			.append(" TEXT,")
			.append(Columns.deletedDate)
			.append(" TEXT,")
			.append(Columns.deletedByUser)
			.append(" TEXT")
			.append(");");
			
		db.execSQL(create.toString());
	}

	@Override
	public void drop(SQLiteDatabase db) {
		StringBuilder drop = new StringBuilder();
		drop.append("DROP TABLE IF EXISTS ")
			.append(TABLE_NAME);
		db.execSQL(drop.toString());
	}

	/**
	 * No migration steps exist for this table, so a new column would need a branch here as well as
	 * in create.
	 */
	@Override
	public void update(SQLiteDatabase db, DatabaseUpdates.DeletedAssetUsersUpdates deletedAssetUsersUpdates) {

	}
}
