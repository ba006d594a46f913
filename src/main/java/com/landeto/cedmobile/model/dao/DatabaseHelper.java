/*
 * Manages one SQLite database on the device through Android's SQLiteOpenHelper. getDb lazily
 * creates the single helper and opens one shared writable connection with foreign keys on,
 * reopening it if it was closed. On the first open the framework calls onCreate, which builds the
 * five tables and stamps the schema version. When the stored version is older, the framework calls
 * onUpgrade instead, which runs each step between the old and new versions in ascending order
 * through the table classes' create, drop and update methods.
 */
package com.landeto.cedmobile.model.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.landeto.cedmobile.model.dao.asset.TableAssets;
import com.landeto.cedmobile.model.dao.asset.TableDeletedAssetUsers;
import com.landeto.cedmobile.model.dao.book.TableAssetUsers;
import com.landeto.cedmobile.model.dao.book.TableBook;
import com.landeto.cedmobile.model.dao.ugc.TableUGCCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance = null;
    /**
     * Shared connection that getDb returns; it is null until the first open and is replaced when
     * it is found closed.
     */
    private static SQLiteDatabase cloPlayerDb = null;

    private static final String DATABASE_NAME = "ConnectEDPhone";
    /**
     * Raising this makes the framework call onUpgrade with the stored and new versions, so each
     * new version needs its own step there.
     */
    private static final int DATABASE_VERSION = 7;

    private static final Logger log = LoggerFactory.getLogger(DatabaseHelper.class);
    private int currentVersion;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lazily creates the single helper; the context is used only on the first call and ignored
     * after that.
     */
    private synchronized static DatabaseHelper getHelper(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * @param context
     * @return a singleton database for reading from and writing to the database
     */
    public synchronized static SQLiteDatabase getDb(Context context) {
        // Reopens when the helper does not exist yet or the shared connection is missing or
        // closed; otherwise the cached connection is returned and the context is not used.
        if (instance == null || cloPlayerDb == null || !cloPlayerDb.isOpen()) {
            DatabaseHelper helper = DatabaseHelper.getHelper(context);
            helper.open();
        }
        return cloPlayerDb;
    }

    private synchronized void open() {
        if (cloPlayerDb == null || !cloPlayerDb.isOpen()) {
            Log.d(this.getClass().getName(), "opening writeable database");
            // getWritableDatabase runs onCreate or onUpgrade first when they are needed, so they
            // execute before foreign keys are switched on below.
            cloPlayerDb = getWritableDatabase();
            // SQLite keeps foreign-key enforcement off per connection, so it is switched on each
            // time a connection is opened.
            cloPlayerDb.execSQL("PRAGMA foreign_keys = ON;");
            currentVersion = cloPlayerDb.getVersion();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // For a new database the version seen here is still 0; initTables sets the real one.
        currentVersion = database.getVersion();
        Log.d(this.getClass().getName(), "database created with version " + currentVersion);
        // This query exists only for logging the SQLite library version, which comes back as a
        // single row.
        Cursor version = database.rawQuery("select sqlite_version() AS sqlite_version", null);
        while (version.moveToNext()) {
            String v = version.getString(0);
            Log.d(this.getClass().getName(), "SQLite version: " + v);
        }
        initTables(database);
    }

    /**
     * Creates the five tables and then records DATABASE_VERSION, so a fresh install starts at the
     * latest schema and no upgrade steps run.
     */
    private void initTables(SQLiteDatabase database) {
        Log.d(this.getClass().getName(), "initTables");

        TableAssets tableAssets = new TableAssets();
        TableUGCCache tableUGCCache = new TableUGCCache();
        TableBook tableBooks = new TableBook();
        TableAssetUsers tableAssetUsers = new TableAssetUsers();
        TableDeletedAssetUsers tableDeletedAssetUsers = new TableDeletedAssetUsers();

        tableBooks.create(database);
        tableAssets.create(database);
        tableUGCCache.create(database);
        tableAssetUsers.create(database);
        tableDeletedAssetUsers.create(database);

        database.setVersion(DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int versionFrom, int versionTo) {
        // Each step runs when the upgrade crosses its version. For example, from 5 to 7 the
        // version-4 block is skipped; the version-6 block creates AssetUsers and updates Assets;
        // the version-7 block updates AssetUsers, because 5 is at least 4, creates
        // DeletedAssetUsers and updates Assets again.
        log.warn("Database is being upgraded from " + versionFrom + " to " + versionTo);
        if (versionFrom < 2 && versionTo >= 2) new TableAssets().drop(database);
        if (versionFrom < 3 && versionTo >= 3) new TableBook().update(database, DatabaseUpdates.BooksUpdates.VERSION_3);
        // Upgrades that stop at 4 or 5 get AssetUsers here; an upgrade reaching 6 or later creates
        // it in the next block instead, so this step and that one never both run.
        if (versionFrom < 4 && versionTo >= 4 && versionTo < 6) new TableAssetUsers().create(database);
        if (versionFrom < 6 && versionTo >= 6) {
            new TableAssetUsers().create(database);
            new TableAssets().update(database, DatabaseUpdates.AssetUpdates.VERSION_6);
        }
        if (versionFrom < 7 && versionTo >= 7) {
            // An AssetUsers table created above, for a database older than 4, already has the
            // version 7 columns.
            if (versionFrom >= 4) new TableAssetUsers().update(database, DatabaseUpdates.AssetUsersUpdates.VERSION_7);
            new TableDeletedAssetUsers().create(database);
            new TableAssets().update(database, DatabaseUpdates.AssetUpdates.VERSION_7);
        }
    }
}
