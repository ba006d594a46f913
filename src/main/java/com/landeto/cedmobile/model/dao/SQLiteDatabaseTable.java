/*
 * Base class for the SQLite table classes. It fixes Table's database type to SQLiteDatabase and
 * shares a drop-statement prefix and the id column name.
 */
package com.landeto.cedmobile.model.dao;

import android.database.sqlite.SQLiteDatabase;

public abstract class SQLiteDatabaseTable<Update extends DatabaseUpdates.AvailableUpdates> implements Table<SQLiteDatabase, Update> {

    // short-hand form for DROP TABLE IF EXISTS
    protected static final String DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS ";
    protected static final String id = "id";
}
