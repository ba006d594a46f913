/*
 * Deletes a directory's contents or a single file off the main thread, then reports the outcome on
 * the shared event bus. doInBackground does the deletion; onPostExecute posts a completion event
 * and onCancelled a cancel event, each carrying the identifier and the target's absolute path so
 * listeners can match the event to their request.
 */
package com.landeto.downloaderlibrary.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.landeto.downloaderlibrary.events.CleanupCancelEvent;
import com.landeto.downloaderlibrary.events.CleanupCompleteEvent;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.downloaderlibrary.utils.FileUtils;

import java.io.File;

public class CleanupTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "CleanupTask";
    private File cleanupFileDir;
    private String identifier;

    public CleanupTask(File cleanupFileDir, String identifier) {
        this.cleanupFileDir = cleanupFileDir;
        this.identifier = identifier;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // A cancelled task posts only the cancel event from onCancelled, never the completion
        // event.
        if (isCancelled()) {
            return;
        }
        BusProvider.getInstance().postEventToBus(new CleanupCompleteEvent(identifier, cleanupFileDir.getAbsolutePath()));
        super.onPostExecute(aVoid);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A directory is emptied through FileUtils, a plain file is deleted directly, and a path
        // that is neither is left alone.
        if (cleanupFileDir != null && cleanupFileDir.isDirectory()) {
            Log.e(TAG, "[doInBackground] delete file " + cleanupFileDir.getName());
            FileUtils.removeAllFilesFromDir(cleanupFileDir);
        } else if (cleanupFileDir.isFile()) {
            Log.e(TAG, "[doInBackground] delete file " + cleanupFileDir.getName());
            cleanupFileDir.delete();
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        BusProvider.getInstance().postEventToBus(new CleanupCancelEvent(identifier, cleanupFileDir.getAbsolutePath()));
    }
}
