/*
 * Defines the SQLite layout of the AssetUsers table: create makes it with an integer row key, six
 * TEXT columns and an INTEGER isDownloading column, update applies the VERSION_7 step, and drop
 * removes the table with all its rows. A freshly created table already has both columns that
 * VERSION_7 adds, so that step applies only to tables made by the older layout.
 */
package com.landeto.cedmobile.model.dao.book;

import android.database.sqlite.SQLiteDatabase;

import com.landeto.cedmobile.model.dao.DatabaseUpdates;
import com.landeto.cedmobile.model.dao.SQLiteDatabaseTable;

public class TableAssetUsers extends SQLiteDatabaseTable<DatabaseUpdates.AssetUsersUpdates> {

    /**
     * Public name used in the SQL built here.
     */
    public static final String TABLE_ASSET_USERS = "AssetUsers";

	public static class Columns {
		public static final String username = "username";
        public static final String assetId = "assetID";
        public static final String bookId = "bookId";
        public static final String assetLastAccessedPage = "lastAccessedPage";
		public static final String assetLastAccessedDate = "lastAccessedDate";
		public static final String downloadedDate = "downloadedDate";
		/**
		 * SQLite has no boolean type, so this flag is kept in an INTEGER column; the values
		 * written to it are chosen by the code that stores rows.
		 */
		public static final String isDownloading = "isDownloading";
	}
	
	@Override
	public void create(SQLiteDatabase db) {
		StringBuilder create = new StringBuilder();
		// IF NOT EXISTS leaves an existing table untouched, even if it still lacks the VERSION_7
		// columns.
		create.append("CREATE TABLE IF NOT EXISTS ")
			.append(TABLE_ASSET_USERS)
			.append(" (id INTEGER PRIMARY KEY,")
			.append(Columns.username)
			.append(" TEXT,")
            .append(Columns.assetId)
            .append(" TEXT,")
            .append(Columns.bookId)
            .append(" TEXT,")
            .append(Columns.assetLastAccessedPage)
            .append(" TEXT,")
            .append(Columns.assetLastAccessedDate)
            .append(" TEXT,")
			.append(Columns.downloadedDate)
			.append(" TEXT,")
			.append(Columns.isDownloading)
			.append(" INTEGER")
            .append(");");
			
		db.execSQL(create.toString());
	}

	@Override
	public void drop(SQLiteDatabase db) {
		StringBuilder drop = new StringBuilder();
		drop.append("DROP TABLE IF EXISTS ")
			.append(TABLE_ASSET_USERS);
		db.execSQL(drop.toString());
	}

	@Override
	public void update(SQLiteDatabase db, DatabaseUpdates.AssetUsersUpdates assetUsersUpdates) {
		// Uses two ALTER statements because SQLite's ADD takes one column per statement; existing
		// rows get NULL in both new columns. Any other update value does nothing, and running this
		// step twice fails on the first ALTER because downloadedDate already exists.
		if (assetUsersUpdates == DatabaseUpdates.AssetUsersUpdates.VERSION_7){
			StringBuilder command = new StringBuilder();
			command.append("ALTER TABLE ").append(TABLE_ASSET_USERS).append("  ADD ").append(Columns.downloadedDate).append(" TEXT;");
			db.execSQL(command.toString());
			command = new StringBuilder();
			command.append("ALTER TABLE ").append(TABLE_ASSET_USERS).append("  ADD ").append(Columns.isDownloading).append(" INTEGER;");
			db.execSQL(command.toString());
		}
	}
}
