package com.landeto.cedmobile.controller.bookdetail;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.FileObserver;
import android.util.Log;
import android.util.SparseArray;

import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;

/**
 * Watches one path for file events and turns write activity into percentage broadcasts read from
 * DownloadManager.
 */
public class DownloadsObserver extends FileObserver {
    /**
     * Intent action broadcast with the download progress.
     */
    public static final String BYTES_DOWNLOADED_SO_FAR = "BYTES_DOWNLOADED_SO_FAR";
    /**
     * The download progress as a percentage.
     */
    public static final String EXTRAS_PROGRESS = "EXTRAS_PROGRESS";
    /**
     * The file where the download is happening.
     */
    public static final String EXTRAS_PATH = "EXTRAS_PATH";
    public static final String LOG_TAG = DownloadsObserver.class.getSimpleName();
    /**
     * The number of file modification events received since the last progress check.
     */
    private int cnt = 0;

    /**
     * The context from the parent.
     */
    private Context context;

    /**
     * The flags used to watch for file changes.
     */
    private static final int flags = FileObserver.CLOSE_WRITE | FileObserver.MODIFY
            | OPEN | MOVED_FROM | DELETE;

    /**
     * Constructs the monitor that watches for file changes on the given file.
     *
     * @param context   The local context.
     * @param localPath The absolute path to monitor for file changes.
     */
    public DownloadsObserver(Context context, String localPath) {
        super(localPath, flags);
        this.context = context;
    }

    /**
     * Called whenever a file event is detected from the OS. Every tenth modification the
     * download progress is checked and broadcast.
     */
    @Override
    public void onEvent(int event, String path) {
        long downloaded = 0;

        if (path == null) {
            return;
        }

        switch (event) {
            case FileObserver.MODIFY:
                // Progress is only queried every tenth MODIFY to keep DownloadManager queries
                // infrequent; CLOSE_WRITE resets the count.
                cnt++;

                if (cnt == 10) {
                    cnt = 0;
                    downloaded = getDownloadProgress(path);
                    // Drops 0, which also covers an unknown id or failed query, and anything above
                    // 100, so only values 1 to 100 are broadcast.
                    if (downloaded > 0l && downloaded <= 100) {
                        broadcastProgressIntent(this.context, path, downloaded);
                    }
                }
                break;

            case FileObserver.CLOSE_WRITE:
                cnt = 0;
                break;
        }
    }

    /**
     * Calculate the download progress.
     *
     * @param path The absolute path to monitor for file changes.
     * @return The completion percentage of the file.
     */
    private static long getDownloadProgress(String path) {
        long progress = 0;

        SparseArray<AssetDetailWrapper> assetDownloads = CEPAssetManager.assetDownloads;
        // A non-positive id means the path is not a tracked download and the progress stays 0.
        long id = CEPAssetManager.getDownloadIdForPath(path);

        if (id > 0) {
            progress = DownloadsObserver.calculateDownloadProgress(id);
        }

        return progress;
    }

    private static long calculateDownloadProgress(long id) {
        long progress = 0;
        DownloadManager downloadManager = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = null;
        try {
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            downloadQuery.setFilterById(id);
            c = downloadManager.query(downloadQuery);
            if (c != null && c.moveToFirst()) {
                // Both byte counts are read as int, so files of 2 GiB or more overflow before the
                // percentage is computed.
                int sofar = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                if (sofar > 0) {
                    int size = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // For example 250 of 1000 bytes gives 25. An unknown total of -1 gives a
                    // negative value, which the caller filters out.
                    progress = new Float(sofar / (float) size * 100L).longValue();
                }
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "SQLiteException " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return progress;
    }

    /**
     * Constructs and broadcasts the {@link #BYTES_DOWNLOADED_SO_FAR} intent.
     *
     * @param context The local context.
     * @param path    The absolute path to monitor for file changes.
     * @param percent The exact percentage of the progress
     */
    private static void broadcastProgressIntent(Context context, String path, long percent) {
        Intent progress = new Intent(BYTES_DOWNLOADED_SO_FAR);
        progress.putExtra(EXTRAS_PROGRESS, percent);
        progress.putExtra(EXTRAS_PATH, path);
        context.sendBroadcast(progress);
    }
}
