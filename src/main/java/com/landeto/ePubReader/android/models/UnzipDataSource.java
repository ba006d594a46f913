/*
 * Models a book source that arrives as a compressed file and is expanded into its own subdirectory
 * by a background task. The constructor derives that subdirectory from the file name. If
 * preferences record the name as downloaded and the directory exists, the source counts as already
 * expanded; a record with no directory behind it is dropped. fetch starts a DataSrcTransactionTask
 * and exposes its progress. The transaction callbacks then set or clear expandedDirectory and the
 * downloaded record, and deleteFetchedData undoes both.
 */
package com.landeto.ePubReader.android.models;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.ePubReader.android.internal.DataSrcTransactionTask;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.utils.FileUtility;

import java.io.File;
import java.util.Set;

public class UnzipDataSource extends EPubDataSource {

    private static final String TAG = UnzipDataSource.class.getSimpleName();

    /**
     * Begins as the parent directory passed in; when a source file is given, it becomes
     * parent/dataSrcFileName, the target of expansion.
     */
    private File locationToExpand;
    private File compressedSrcFile;
    /**
     * Non-null only while expanded content is known to exist. It is set by the constructor for a
     * recorded download or by onTransactionFinished, and cleared on cancel or delete.
     */
    private File expandedDirectory;
    DataSrcTransactionTask dataSrcTransactionTask;
    private String name;
    /**
     * Bare file name used as the key for the downloaded record in preferences.
     */
    private String dataSrcFileName;

    public UnzipDataSource(File compressedSrcFile, File locationToExpand, String name) {
        this.name = name;
        this.compressedSrcFile = compressedSrcFile;
        this.locationToExpand = locationToExpand;

        // With no source file, the location stays the parent directory and dataSrcFileName stays
        // null; fetch then reports failure.
        if (compressedSrcFile == null) {
            return;
        }

        String fileName = compressedSrcFile.getAbsolutePath();
        if (TextUtils.isEmpty(fileName) || !fileName.contains(File.separator)) {
            this.dataSrcFileName = fileName;
        } else {
            // For /sdcard/books/novel.v2.epub this gives novel.v2.epub after the last separator,
            // then novel, because the cut is at the first dot rather than the last.
            dataSrcFileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.length());
            if (dataSrcFileName.contains(".")) {
                dataSrcFileName = dataSrcFileName.substring(0, dataSrcFileName.indexOf("."));
            }
        }
        this.locationToExpand = new File(locationToExpand.getAbsolutePath(), dataSrcFileName);

        Set<String> downloadedItems = ReaderPreferencesMgr.getInstance().getDownloadedAssetNames();
        // Only names recorded as downloaded are checked on disk; for any other name,
        // expandedDirectory stays null until a fetch completes.
        if (downloadedItems == null || downloadedItems.isEmpty() || !downloadedItems.contains(dataSrcFileName)) {
            return;
        }

        if (!this.locationToExpand.exists()) {
            Log.d(TAG, "This file does not actually exist");
            ReaderPreferencesMgr.getInstance().removeDownloadedState(dataSrcFileName);
        } else {
            this.expandedDirectory = this.locationToExpand;
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void fetch(FetchCallbacks fetchCallback) {
        if (compressedSrcFile == null) {
            fetchCallback.onFailure(new Error("Missing source file."));
            return;
        }

        // The task gets this source as its callback target, along with the source path and the
        // destination path.
        dataSrcTransactionTask = new DataSrcTransactionTask(this, compressedSrcFile.getAbsolutePath(),
                locationToExpand.getAbsolutePath());
        progress = new UnzipDataSrcProgress(dataSrcTransactionTask);
        setProgress(progress);
        // Uses the shared thread pool rather than the default serial executor, so this expansion
        // does not queue behind other AsyncTasks.
        dataSrcTransactionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public File getExpandedDirectory() {
        return expandedDirectory;
    }

    @Override
    public boolean canDeleteFetchedData() {
        return getTransactionState() == TransactionState.COMPLETE;
    }

    @Override
    public void deleteFetchedData() {
        // Clears the expanded files and the download record in preferences.
        FileUtility.removeAllFilesFromDir(locationToExpand);
        ReaderPreferencesMgr.getInstance().removeDownloadedState(dataSrcFileName);
        expandedDirectory = null;
    }

    @Override
    public void onTransactionFinished() {
        // Set before the parent's handling runs, so the directory is already in place when it
        // does.
        expandedDirectory = locationToExpand;
        super.onTransactionFinished();

        ReaderPreferencesMgr.getInstance().saveDownloadedState(dataSrcFileName);
    }

    @Override
    public void onTransactionCancelled() {
        expandedDirectory = null;
        super.onTransactionCancelled();
    }

    @Override
    public void onTransactionInProgress() {
        super.onTransactionInProgress();
    }

    private class UnzipDataSrcProgress extends DataSrcProgress {
        private DataSrcTransactionTask dataSrcTransactionTask;

        UnzipDataSrcProgress(DataSrcTransactionTask dataSrcTransactionTask) {
            this.dataSrcTransactionTask = dataSrcTransactionTask;
        }

        @Override
        public double getCurrentProgress() {
            return dataSrcTransactionTask.getProgressPercentage();
        }

        @Override
        public void cancel() {
            // Passing true lets the task's worker thread be interrupted rather than only flagged
            // as cancelled.
            dataSrcTransactionTask.cancel(true);
        }
    }
}
