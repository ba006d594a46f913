/*
 * Extracts the entries of a zip archive into a target directory on a background thread and reports
 * progress, completion and cancellation on the shared event bus. doInBackground walks the entries,
 * checks each path against the target through resolveEntryFile and copies file entries in
 * 4096-byte chunks. Errors after the archive opens cancel the task, so onCancelled posts the
 * cancel event instead of onPostExecute posting completion.
 */
package com.landeto.downloaderlibrary.tasks;

import android.os.AsyncTask;

import com.landeto.downloaderlibrary.events.UnzipCancelledEvent;
import com.landeto.downloaderlibrary.events.UnzipCompleteEvent;
import com.landeto.downloaderlibrary.events.UnzipInProgressEvent;
import com.landeto.downloaderlibrary.utils.BusProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipTask extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = UnzipTask.class.getSimpleName();
    /**
     * Path of the archive to read; it is also the path sent in the completion event.
     */
    private String zipFileLocation;
    /**
     * Directory that entry names are resolved against.
     */
    private String location;
    private String identifier;

    public UnzipTask(String zipFileLocation, String location, String identifier) {
        this.zipFileLocation = zipFileLocation;
        this.location = location;
        this.identifier = identifier;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isCancelled()) {
            return null;
        }
        ZipFile zipFile = null;
        try {
            final int bufferSize = 4096;
            double progress = 0;
            double lastProgress = 0;
            zipFile = new ZipFile(zipFileLocation);
            String location = this.location;

            Enumeration e = zipFile.entries();
            int count = 0;
            // count includes directory entries, so progress is the share of all entries handled,
            // not only of files.
            while (e.hasMoreElements() && !isCancelled()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                count++;

                if (entry.isDirectory()) {
                    resolveEntryFile(location, entry.getName()).mkdirs();
                    continue;
                } else {
                    File file = resolveEntryFile(location, entry.getName());
                    // mkdirs on the entry path creates its missing parent directories, along with
                    // an empty directory at the path itself. That directory is then deleted and
                    // replaced by an empty file, as is any file already there.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    if (file.exists()) {
                        file.delete();
                        file.createNewFile();
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    BufferedOutputStream bufferOut = new BufferedOutputStream(fileOutputStream);
                    InputStream is = zipFile.getInputStream(entry);

                    byte[] buffer = new byte[bufferSize];
                    int readBytes;
                    while ((readBytes = is.read(buffer)) != -1) {
                        //write read data to outputBuffer
                        if (!isCancelled()) {
                            bufferOut.write(buffer, 0, readBytes);
                        } else {
                            bufferOut.close();
                            fileOutputStream.close();
                            return null;
                        }
                    }
                    // Progress is sent on a 0 to 5 scale: with 20 entries, the fourth gives 0.2,
                    // and (int)(5 * 0.2) = 1. An update goes out after a rise of 0.1 or on the
                    // last entry.
                    progress = (double) count / (double) zipFile.size();
                    int progressToSend = (int) (5 * progress);
                    if (progress - lastProgress >= 0.1 || progress == 1.0f) {
                        lastProgress = progress;
                        publishProgress(progressToSend);
                    }
                    //Close the streams
                    bufferOut.close();
                    fileOutputStream.close();
                }
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            // A file that does not open as an archive (a downloaded PDF, for example) is still
            // reported complete; a failure while extracting an opened archive cancels.
            if (zipFile != null) {
                cancel(false);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            if (zipFile != null) {
                cancel(false);
            }
        }
        return null;
    }

    /**
     * Resolves an entry name under location and throws IOException when its canonical path falls
     * outside it. For example, "../x" under "/data/out" becomes "/data/x", which lacks the
     * "/data/out/" prefix. The throw reaches the IOException handler, which cancels the task.
     */
    private static File resolveEntryFile(String location, String entryName) throws IOException {
        String basePath = new File(location, "").getCanonicalPath();
        File file = new File(location, entryName);
        String filePath = file.getCanonicalPath();
        // Adding the separator stops a sibling such as "/data/out2" from passing the prefix test
        // for "/data/out".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return file;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (isCancelled()) {
            return;
        }
        BusProvider.getInstance().postEventToBus(new UnzipInProgressEvent(identifier, progress[0]));
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (isCancelled()) {
            return;
        }
        BusProvider.getInstance().postEventToBus(new UnzipCompleteEvent(identifier, zipFileLocation));
    }

    @Override
    protected void onCancelled() {
        // Posts the cancel event for any cancellation, whether it comes from cancel(false) in
        // doInBackground or from a caller outside the task.
        super.onCancelled();
        BusProvider.getInstance().postEventToBus(new UnzipCancelledEvent(identifier));
    }
}
