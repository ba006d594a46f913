/*
 * Data source for an EPub already expanded on disk. fetch reports success at once with the given
 * directory, and the data is marked as not deletable.
 */
package com.landeto.ePubReader.android.models;

import android.util.Log;

import java.io.File;

public class ExpandedFileDataSource extends EPubDataSource {
    private static final String TAG = ExpandedFileDataSource.class.getSimpleName();

    private final File expandedDirectory;
    private final String name;

    public ExpandedFileDataSource(String name, File file) {
        this.name = name;
        this.expandedDirectory = file;
    }

    @Override
    public String getName() { return this.name; }

    @Override
    public void fetch(FetchCallbacks callbacks) {
        // onSuccess runs on the caller's thread before fetch returns, and this class creates no
        // progress monitor.
        callbacks.onSuccess(this.expandedDirectory);
    }

    @Override
    public void deleteFetchedData() {
        // Only logs. canDeleteFetchedData returns false, so resetItem never reaches this;
        // DataSourceContainer.cleanup after a failed install does.
        Log.e(TAG, "deleteFetchedData called on an undeletable dataSource");
    }

    @Override
    public File getExpandedDirectory() {
        return this.expandedDirectory;
    }

    @Override
    public boolean canDeleteFetchedData() {
        return false;
    }
}
