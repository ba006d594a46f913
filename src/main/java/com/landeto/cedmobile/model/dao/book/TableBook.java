/*
 * Defines the SQLite layout of the books table: create makes it with an integer row key and ten
 * named columns, drop removes it, and update applies the VERSION_3 step. That step rebuilds the
 * table by creating books_new, copying every row into it, dropping the original and renaming the
 * copy, and the copy has the same columns as create, so both paths give the same layout.
 */
package com.landeto.cedmobile.model.dao.book;

import android.database.sqlite.SQLiteDatabase;

import com.landeto.cedmobile.model.dao.DatabaseUpdates;
import com.landeto.cedmobile.model.dao.SQLiteDatabaseTable;

public class TableBook extends SQLiteDatabaseTable<DatabaseUpdates.BooksUpdates> {
	
	public static final String TABLE_NAME = "books";
	
	/**
	 * Database names used by queries elsewhere; url maps to "URL". These fields are not final,
	 * unlike the column constants of the asset tables.
	 */
	public static class Columns {
		public static String bookId = "bookID";
		public static String contentArea = "contentArea";
		public static String editionType = "editionType";
		public static String libraryID = "libraryID";
		public static String libraryURL = "libraryURL";
		public static String schoolGrade = "schoolGrade";
		public static String sequence = "sequence";
		public static String thumbnailURL = "thumbnailURL";
		public static String title = "title";
		public static String url = "URL";
	}
	
	@Override
	public void update(SQLiteDatabase db, DatabaseUpdates.BooksUpdates updates) {
		// Only VERSION_3 has a step; any other value, including null, leaves the table unchanged.
		if (updates == DatabaseUpdates.BooksUpdates.VERSION_3) {
			StringBuilder command = new StringBuilder();
			// Create temporary table with the new structure
			command.append("CREATE TABLE ")
				.append(TABLE_NAME).append("_new")
				.append(" (").append("id").append(" INTEGER PRIMARY KEY, ")
				.append(Columns.bookId).append(" TEXT, ")
				.append(Columns.contentArea).append(" NUMERIC, ")
				.append(Columns.editionType).append(" TEXT, ")
				.append(Columns.libraryID).append(" TEXT, ")
				.append(Columns.libraryURL).append(" TEXT, ")
				.append(Columns.schoolGrade).append(" TEXT, ")
				.append(Columns.sequence).append(" NUMERIC, ")
				.append(Columns.thumbnailURL).append(" TEXT, ")
				.append(Columns.title).append(" TEXT, ")
				.append(Columns.url).append(" TEXT")
				.append(");");
			// CREATE TABLE has no IF NOT EXISTS and no leftover books_new is dropped first, so a
			// books_new table left by an earlier run makes this statement fail.
			db.execSQL(command.toString());
			// Clearing the builder before each statement keeps the earlier SQL from ending up in
			// front of the next command.
			command.setLength(0);
			// Copy the data from the original table to the temporary table
			command.append("INSERT INTO ").append(TABLE_NAME).append("_new")
				.append(" (").append("id").append(",")
				.append(Columns.bookId).append(",")
				.append(Columns.contentArea).append(",")
				.append(Columns.editionType).append(",")
				.append(Columns.libraryID).append(",")
				.append(Columns.libraryURL).append(",")
				.append(Columns.schoolGrade).append(",")
				.append(Columns.sequence).append(",")
				.append(Columns.thumbnailURL).append(",")
				.append(Columns.title).append(",")
				.append(Columns.url).append(")")
				.append(" SELECT ").append("id").append(",")
				.append(Columns.bookId).append(",")
				.append(Columns.contentArea).append(",")
				.append(Columns.editionType).append(",")
				.append(Columns.libraryID).append(",")
				.append(Columns.libraryURL).append(",")
				.append(Columns.schoolGrade).append(",")
				.append(Columns.sequence).append(",")
				.append(Columns.thumbnailURL).append(",")
				.append(Columns.title).append(",")
				.append(Columns.url)
				.append(" FROM ").append(TABLE_NAME).append(";");
			// Copies id along with the data so every row keeps its primary key; each named column
			// must already exist in the old table, or SQLite rejects the copy and the original
			// table stays.
			db.execSQL(command.toString());
			command.setLength(0);
			// Drop the original table
			command.append("DROP TABLE ").append(TABLE_NAME).append(";");
			db.execSQL(command.toString());
			command.setLength(0);
			// Rename the new table to the original table name
			command.append("ALTER TABLE ").append(TABLE_NAME).append("_new")
				.append(" RENAME TO ").append(TABLE_NAME).append(";");
			// After the rename the rebuilt table is the only table named books, and books_new no
			// longer exists.
			db.execSQL(command.toString());
		}		
	}

	/**
	 * contentArea and sequence get NUMERIC affinity, which stores numeric-looking text as numbers
	 * but keeps text such as 'EM4' as text, so the text comparison in BookDAO.fetchAllBooks still
	 * matches.
	 */
	@Override
	public void create(SQLiteDatabase db) {
		StringBuilder create = new StringBuilder();
		create.append("CREATE TABLE IF NOT EXISTS ")
			.append(TABLE_NAME)
			.append(" (id INTEGER PRIMARY KEY, ")
			.append(Columns.bookId).append(" TEXT, ")
			.append(Columns.contentArea).append(" NUMERIC, ")
			.append(Columns.editionType).append(" TEXT, ")
			.append(Columns.libraryID).append(" TEXT, ")
			.append(Columns.libraryURL).append(" TEXT, ")
			.append(Columns.schoolGrade).append(" TEXT, ")
			.append(Columns.sequence).append(" NUMERIC, ")
			.append(Columns.thumbnailURL).append(" TEXT, ")
			.append(Columns.title).append(" TEXT, ")
			.append(Columns.url).append(" TEXT")
			.append(");");
			
		db.execSQL(create.toString());		
	}

	/**
	 * IF EXISTS turns a missing table into a no-op; otherwise the table and every row in it are
	 * removed.
	 */
	@Override
	public void drop(SQLiteDatabase db) {
		StringBuilder drop = new StringBuilder();
		drop.append("DROP TABLE IF EXISTS ")
			.append(TABLE_NAME);
		db.execSQL(drop.toString());
	}
}
