/*
 * Extracts a zip archive at srcAbsPath into destAbsPath on a background thread and reports its
 * state to a TransactionStateListener. onPreExecute and each published progress step signal
 * in-progress, and a normal finish signals finished. Any extraction failure cancels the task, so
 * onCancelled signals cancellation and then deletes the fetched data and the destination.
 * Extraction is skipped when the destination already exists, so an existing folder is taken as
 * already extracted. The listener given to the constructor must also be an UnzipDataSource,
 * because cleanup casts it.
 */
package com.landeto.ePubReader.android.internal;

import android.os.AsyncTask;
import android.util.Log;

import com.landeto.ePubReader.android.models.UnzipDataSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class DataSrcTransactionTask extends AsyncTask<Void, Integer, Void> {

    private String srcAbsPath;
    private String destAbsPath;

    private static final int BUFFER_SIZE = 4096;

    private TransactionStateListener downloadingListener;

    /**
     * Last percentage published by unzip. onProgressUpdate passes no value to the listener, so
     * callers read this through getProgressPercentage.
     */
    private int progressPercentage;

    private static final String TAG = DataSrcTransactionTask.class.getSimpleName();


    public DataSrcTransactionTask(TransactionStateListener listener, String srcAbsPath, String destAbsPath) {
        this.downloadingListener = listener;
        this.srcAbsPath = srcAbsPath;
        this.destAbsPath = destAbsPath;

    }

    public String getDestAbsPath() {
        return destAbsPath;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        downloadingListener.onTransactionInProgress();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        File folderDest = new File(destAbsPath);
        File folderSrc = new File(srcAbsPath);
        Log.d(TAG, "doInBackground() is invoked and isCancelled() is " + isCancelled());
        if (!folderDest.exists() && !isCancelled()) {
            // mkdir creates only the last path component; the unzip loop separately creates each
            // entry's missing folders with mkdirs.
            folderDest.mkdir();
            try {
                unzip(folderSrc, folderDest);
            } catch (IOException e) {
                e.printStackTrace();
                // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, which
                // turns the failure into the listener's cancelled callback plus cleanup.
                cancel(false);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Log.d(TAG, "onPostExecute Invoked and isCancelled() is " + isCancelled());
        // Keeps a task cancelled from outside while it ran from also reporting a finish.
        if (!isCancelled()) {
            downloadingListener.onTransactionFinished();
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.d(TAG, "onCancelled() is Invoked and isCancelled() is " + isCancelled());
        downloadingListener.onTransactionCancelled();
        // Runs after the listener callback and throws ClassCastException if the listener is not an
        // UnzipDataSource.
        cleanup(downloadingListener);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (!isCancelled()) {
            Log.d(TAG, "onProgressUpdate() is Invoked and the progress percentage value is " + values[0]);
            downloadingListener.onTransactionInProgress();
        }
    }

    public void unzip(File sourceFile, File destinationFolder) throws IOException {
        // The ZipFile is opened only to get the entry count for progress; entries are actually
        // read through the separate ZipInputStream below.
        ZipFile zipFile = new ZipFile(sourceFile);
        int totalFiles = zipFile.size();

        ZipInputStream zipInputStream = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(sourceFile)));
        try {
            ZipEntry zipEntry = null;
            byte[] buffer = new byte[8192];
            int currentFileCount = 0;
            String destinationCanonicalPath = destinationFolder.getCanonicalPath();
            // isCancelled is checked once per entry, so a cancel request stops extraction between
            // entries; files already written stay until onCancelled cleanup runs.
            while ((zipEntry = zipInputStream.getNextEntry()) != null && !isCancelled()) {
                ++currentFileCount;

                File file = new File(destinationFolder, zipEntry.getName());
                // Reject entries that would be written outside the destination folder
                String fileCanonicalPath = file.getCanonicalPath();
                // Canonical paths resolve "..", so an entry named "../x" resolves to a sibling of
                // the destination and is rejected; the separator suffix also rejects a sibling
                // folder whose name merely begins with the destination's name.
                if (!fileCanonicalPath.equals(destinationCanonicalPath)
                        && !fileCanonicalPath.startsWith(destinationCanonicalPath + File.separator))
                    throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
                File dir = zipEntry.isDirectory() ? file : file.getParentFile();

                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                // Directory entries still count toward currentFileCount but publish no progress.
                if (zipEntry.isDirectory())
                    continue;

                int read;

                FileOutputStream fileOutputStream = new FileOutputStream(file);

                while ((read = zipInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                }

                // Example: the 3rd of 8 entries gives 100 * 0.375 = 37.5, truncated to 37.
                progressPercentage = (int) (100 * (currentFileCount / (double) totalFiles));

                publishProgress(progressPercentage);

                fileOutputStream.close();
            }
        } catch (Exception e) {
            // Every failure, including the IOException thrown above for an outside entry, is
            // rewrapped as IOException so doInBackground's catch cancels the task.
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            zipInputStream.close();
        }
    }

    private void cleanup(TransactionStateListener listener) {
        ((UnzipDataSource) listener).deleteFetchedData();
        new File(destAbsPath).delete();
    }

    public int getProgressPercentage() {
        return progressPercentage;
    }

}
