package com.landeto.cedmobile.controller.io.net.iatlas.sync.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The sync framework needs a provider for the sync authority. The books live in the app's own
 * database (DatabaseHelper), so this provider holds no data; its URIs only carry change
 * notifications (SyncUtils.Book.CONTENT_URI).
 */
public class StubProvider extends ContentProvider
{
    @Override
    public boolean onCreate() {
        // True reports the provider as loaded; there is nothing to set up.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries return null and writes change nothing: null URI, 0 rows.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
