/*
 * Defines the SQLite layout of the Assets table and moves older tables to it. create builds the
 * table with an integer row key plus the columns named in Columns, update applies the single
 * migration step chosen by the AssetUpdates value passed in, and drop removes the table. Each
 * method builds its SQL with a StringBuilder and runs it through execSQL on the caller's database,
 * so the class holds no state of its own. The VERSION_6 step rebuilds the table without
 * parentAsset and the VERSION_7 step adds that column, so VERSION_6 has to run before VERSION_7 or
 * the rebuild would drop parentAsset again.
 */
package com.landeto.cedmobile.model.dao.asset;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.landeto.cedmobile.model.dao.DatabaseUpdates;
import com.landeto.cedmobile.model.dao.SQLiteDatabaseTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableAssets extends SQLiteDatabaseTable<DatabaseUpdates.AssetUpdates> {

	/**
	 * The slf4j logger is used only for the version 6 message, while LOG_TAG labels the android
	 * Log call at the start of update.
	 */
	private static final Logger log = LoggerFactory.getLogger(TableAssets.class);
	private static final String LOG_TAG = "TableAssets";
	/**
	 * Package-private table name; update also appends "_new" to it to name the temporary copy used
	 * by the version 6 rebuild.
	 */
	static final String TABLE_ASSETS = "Assets";
	
	/**
	 * The database names do not always match the field names: assetId maps to "assetID", assetURL
	 * to "URL" and assetSequence to "sequence", so SQL elsewhere should use these constants, not
	 * the field names.
	 */
	public static class Columns {
		public static final String assetId = "assetID";
		public static final String assetSequence = "sequence";
		public static final String assetCategory = "category";
		public static final String assetFileExt = "fileExt";
		public static final String assetFileSize = "fileSize";
		public static final String assetGroupCode = "groupCode";
		public static final String assetLaunchParam = "launchParam";
	    public static final String assetLinkType = "linkType";
	    public static final String assetMediaHash = "mediaHash";
	    public static final String assetMediaURL = "mediaURL";
	    public static final String assetName = "name";
	    public static final String assetPublishedDate = "publishedDate";
	    public static final String assetTeachingLevel = "teachingLevel";
	    public static final String assetTeachingPurpose = "teachingPurpose";
	    public static final String assetThumbnailURL = "thumbnailURL";
	    public static final String assetTargetAudience = "targetAudience";
	    public static final String assetType = "type";
	    public static final String assetURL = "URL";
	    public static final String assetLastAccessedPage = "lastAccessedPage";
	    public static final String bookId = "bookId";
	    public static final String parentAsset = "parentAsset";

		/**
		 * Comma-joined list of all 21 column names in declaration order, without the id key
		 * column; for example it starts "assetID,sequence,category". It is not final, unlike the
		 * names it is built from.
		 */
		public static String allColumns = assetId + "," +
				assetSequence + "," +
				assetCategory + "," +
				assetFileExt + "," +
				assetFileSize + "," +
				assetGroupCode + "," +
				assetLaunchParam + "," +
				assetLinkType + "," +
				assetMediaHash + "," +
				assetMediaURL + "," +
				assetName + "," +
				assetPublishedDate + "," +
				assetTeachingLevel + "," +
				assetTeachingPurpose + "," +
				assetThumbnailURL + "," +
				assetTargetAudience + "," +
				assetType + "," +
				assetURL + "," +
				assetLastAccessedPage + "," +
				bookId + "," + parentAsset;
	}
	
	/**
	 * IF NOT EXISTS makes this a no-op on a database that already has an Assets table, even one
	 * with an older column set. sequence and fileSize get NUMERIC affinity and every other named
	 * column gets TEXT.
	 */
	@Override
	public void create(SQLiteDatabase db) {
		StringBuilder create = new StringBuilder();
		create.append("CREATE TABLE IF NOT EXISTS ")
			.append(TABLE_ASSETS)
			.append(" (id INTEGER PRIMARY KEY, ")
			.append(Columns.assetId).append(" TEXT, ")
			.append(Columns.assetSequence).append(" NUMERIC, ")
			.append(Columns.assetCategory).append(" TEXT, ")
			.append(Columns.assetFileExt).append(" TEXT, ")
			.append(Columns.assetFileSize).append(" NUMERIC, ")
			.append(Columns.assetGroupCode).append(" TEXT, ")
			.append(Columns.assetLaunchParam).append(" TEXT, ")
			.append(Columns.assetLinkType).append(" TEXT, ")
			.append(Columns.assetMediaHash).append(" TEXT, ")
			.append(Columns.assetMediaURL).append(" TEXT, ")
			.append(Columns.assetName).append(" TEXT, ")
			.append(Columns.assetPublishedDate).append(" TEXT, ")
			.append(Columns.assetTeachingLevel).append(" TEXT, ")
			.append(Columns.assetTeachingPurpose).append(" TEXT, ")
			.append(Columns.assetThumbnailURL).append(" TEXT, ")
			.append(Columns.assetTargetAudience).append(" TEXT, ")
			.append(Columns.assetType).append(" TEXT, ")
			.append(Columns.assetURL).append(" TEXT, ")
			.append(Columns.assetLastAccessedPage).append(" TEXT, ")
			.append(Columns.bookId).append(" TEXT,")
			.append(Columns.parentAsset).append(" TEXT")
			.append(");");
			
		db.execSQL(create.toString());
	}
	
	/**
	 * Runs one migration step per call: each branch compares the argument by identity with one
	 * enum constant, so any other value, including null, only logs and changes nothing.
	 */
	@Override
	public void update(SQLiteDatabase db, DatabaseUpdates.AssetUpdates updates) {
		Log.d(LOG_TAG, "updating the Assets table for version " + updates);
		if (updates == DatabaseUpdates.AssetUpdates.VERSION_6) {
			log.debug("version 6 update to the Assets table");
			StringBuilder command = new StringBuilder();
			// Removes an Assets_new left over from an earlier interrupted run, because the CREATE
			// TABLE that follows has no IF NOT EXISTS and would fail on it.
			command.append("DROP TABLE IF EXISTS ").append(TABLE_ASSETS).append("_new;");
			db.execSQL(command.toString());
			command = new StringBuilder();
			// The rebuilt table has every current column except parentAsset, which the VERSION_7
			// step adds later.
			command.append("CREATE TABLE ")
				.append(TABLE_ASSETS).append("_new")
				.append(" (").append("id").append(" INTEGER PRIMARY KEY, ")
				.append(Columns.assetId).append(" TEXT, ")
				.append(Columns.assetSequence).append(" NUMERIC, ")
				.append(Columns.assetCategory).append(" TEXT, ")
				.append(Columns.assetFileExt).append(" TEXT, ")
				.append(Columns.assetFileSize).append(" NUMERIC, ")
				.append(Columns.assetGroupCode).append(" TEXT, ")
				.append(Columns.assetLaunchParam).append(" TEXT, ")
				.append(Columns.assetLinkType).append(" TEXT, ")
				.append(Columns.assetMediaHash).append(" TEXT, ")
				.append(Columns.assetMediaURL).append(" TEXT, ")
				.append(Columns.assetName).append(" TEXT, ")
				.append(Columns.assetPublishedDate).append(" TEXT, ")
				.append(Columns.assetTeachingLevel).append(" TEXT, ")
				.append(Columns.assetTeachingPurpose).append(" TEXT, ")
				.append(Columns.assetThumbnailURL).append(" TEXT, ")
				.append(Columns.assetTargetAudience).append(" TEXT, ")
				.append(Columns.assetType).append(" TEXT, ")
				.append(Columns.assetURL).append(" TEXT, ")
				.append(Columns.assetLastAccessedPage).append(" TEXT, ")
				.append(Columns.bookId).append(" TEXT")
				.append(");");
			db.execSQL(command.toString());
			command = new StringBuilder();
			// Copies the rows column by column, including id, so every row keeps its primary key
			// value. Each named column must exist in the old table, or SQLite rejects the
			// statement and the old table stays in place.
			command.append("INSERT INTO ").append(TABLE_ASSETS).append("_new")
				.append(" (").append("id").append(",")
				.append(Columns.assetId).append(",")
				.append(Columns.assetSequence).append(",")
				.append(Columns.assetCategory).append(",")
				.append(Columns.assetFileExt).append(",")
				.append(Columns.assetFileSize).append(",")
				.append(Columns.assetGroupCode).append(",")
				.append(Columns.assetLaunchParam).append(",")
				.append(Columns.assetLinkType).append(",")
				.append(Columns.assetMediaHash).append(",")
				.append(Columns.assetMediaURL).append(",")
				.append(Columns.assetName).append(",")
				.append(Columns.assetPublishedDate).append(",")
				.append(Columns.assetTeachingLevel).append(",")
				.append(Columns.assetTeachingPurpose).append(",")
				.append(Columns.assetThumbnailURL).append(",")
				.append(Columns.assetTargetAudience).append(",")
				.append(Columns.assetType).append(",")
				.append(Columns.assetURL).append(",")
				.append(Columns.assetLastAccessedPage).append(",")
				.append(Columns.bookId).append(")")
				.append(" SELECT ").append("id").append(",")
				.append(Columns.assetId).append(",")
				.append(Columns.assetSequence).append(",")
				.append(Columns.assetCategory).append(",")
				.append(Columns.assetFileExt).append(",")
				.append(Columns.assetFileSize).append(",")
				.append(Columns.assetGroupCode).append(",")
				.append(Columns.assetLaunchParam).append(",")
				.append(Columns.assetLinkType).append(",")
				.append(Columns.assetMediaHash).append(",")
				.append(Columns.assetMediaURL).append(",")
				.append(Columns.assetName).append(",")
				.append(Columns.assetPublishedDate).append(",")
				.append(Columns.assetTeachingLevel).append(",")
				.append(Columns.assetTeachingPurpose).append(",")
				.append(Columns.assetThumbnailURL).append(",")
				.append(Columns.assetTargetAudience).append(",")
				.append(Columns.assetType).append(",")
				.append(Columns.assetURL).append(",")
				.append(Columns.assetLastAccessedPage).append(",")
				.append(Columns.bookId)
				.append(" FROM ").append(TABLE_ASSETS).append(";");
			db.execSQL(command.toString());
			command = new StringBuilder();
			// Drop the original table
			command.append("DROP TABLE ").append(TABLE_ASSETS).append(";");
			db.execSQL(command.toString());
			command = new StringBuilder();
			// Rename the new table to the original table name
			command.append("ALTER TABLE ").append(TABLE_ASSETS).append("_new")
				.append(" RENAME TO ").append(TABLE_ASSETS).append(";");
			// After the rename the rebuilt table is the only table named Assets, and Assets_new no
			// longer exists.
			db.execSQL(command.toString());
		}
		// A separate if, not else-if; both branches test one value, so a single call runs at most
		// one step.
		if (updates == DatabaseUpdates.AssetUpdates.VERSION_7){
			StringBuilder command = new StringBuilder();
			// SQLite accepts ADD without the COLUMN keyword and fills parentAsset with NULL for
			// existing rows. Running this step a second time fails because the column already
			// exists.
			command.append("ALTER TABLE ").append(TABLE_ASSETS).append("  ADD ").append(Columns.parentAsset).append(" TEXT;");
			db.execSQL(command.toString());
		}
	}
	
	/**
	 * IF EXISTS turns a missing table into a no-op; otherwise the table and all its rows are
	 * removed.
	 */
	@Override
	public void drop(SQLiteDatabase db) {
		StringBuilder drop = new StringBuilder();
		drop.append("DROP TABLE IF EXISTS ")
			.append(TABLE_ASSETS);
		db.execSQL(drop.toString());
	}

}
