/*
 * Downloads one URL to the request's destination file in a background AsyncTask, writing first to
 * a sibling ".part" file and renaming it on success. doInBackground prepares the partial file,
 * sends a ranged GET and follows 301/302 redirects by hand while carrying cookies. It then streams
 * the body and publishes progress. Outcomes go out through the BusProvider bus: progress and
 * completion from the UI-thread callbacks, and failures, cancellations and unauthorized responses
 * from the background thread through the helper methods, which also cancel the task so
 * onPostExecute posts nothing.
 */
package com.landeto.downloaderlibrary.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.downloaderlibrary.R;
import com.landeto.downloaderlibrary.errorHandling.HTTP_STATUS_MAPPER;
import com.landeto.downloaderlibrary.errorHandling.NetworkErrorHandler;
import com.landeto.downloaderlibrary.events.DownloadCancelledEvent;
import com.landeto.downloaderlibrary.events.DownloadCompleteEvent;
import com.landeto.downloaderlibrary.events.DownloadFailedEvent;
import com.landeto.downloaderlibrary.events.DownloadInProgressEvent;
import com.landeto.downloaderlibrary.events.DownloadNoAccessEvent;
import com.landeto.downloaderlibrary.events.DownloadUnauthorizedEvent;
import com.landeto.downloaderlibrary.models.DownloadRequest;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.downloaderlibrary.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DownloadAsyncTask extends AsyncTask<Context, Double, Void> {
    private static final String TAG = DownloadAsyncTask.class.getSimpleName();
    /**
     * Used in milliseconds as both the connect and the read timeout, on the first connection and
     * on each redirect hop.
     */
    private static final int DOWNLOAD_TIMEOUT = 5000;
    private DownloadRequest downloadRequest;

    public DownloadAsyncTask(DownloadRequest downloadRequest) {
        this.downloadRequest = downloadRequest;
    }

    @Override
    protected Void doInBackground(Context... context) {
        if (isCancelled()) {
            return null;
        }

        Context ctx = context[0];
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        double bytesReadSoFar = 0.0D;
        double lastProgress = 0.0D;
        int responseCode = 0;

        publishProgress(0.0D);

        try {
            File downloadFile = downloadRequest.getDestinationFile();
            File tempFile = new File(downloadFile.getAbsolutePath() + ".part");
            // An existing finished file is removed only when the request asks for it to be
            // overwritten.
            if (downloadFile.exists() && downloadRequest.getShouldOverwrite()) {
                downloadFile.delete();
            }

            // A new .part file starts at offset 0; an existing one is either resumed or reset
            int resumeOffset = 0;
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            } else if (downloadRequest.getShouldResume()) {
                // The resume point is the byte count already on disk; for example, a 500-byte
                // .part file sends "Range: bytes=500-".
                resumeOffset = (int) tempFile.length();
            } else {
                tempFile.delete();
                tempFile.createNewFile();
            }

            URL url = new URL(downloadRequest.getDownloadUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
            connection.setRequestMethod("GET");
            // Redirects are followed by hand below so that the Set-Cookie values from each hop can
            // be sent on the next request.
            connection.setInstanceFollowRedirects(false);

            connection.setConnectTimeout(DOWNLOAD_TIMEOUT);
            connection.setReadTimeout(DOWNLOAD_TIMEOUT);
            connection.connect();

            connection.getHeaderFields();
            CookieManager cookieManager = new CookieManager();
            responseCode = connection.getResponseCode();
            // Taken together, these conditions let the loop run only for a 301 or 302 response.
            if ((responseCode > 200 || responseCode < 206)
                    && (responseCode != 301 || responseCode != 302)
                    && (responseCode == 301 || responseCode == 302)) {
                int redirectCounter = 0;

                while (responseCode == 301 || responseCode == 302) {
                    // At most ten hops are followed; an eleventh redirect posts a failure and
                    // cancels.
                    if (++redirectCounter <= 10) {
                        // Cookies from this hop are stored in the CookieManager and also joined,
                        // separated by "; ", into the Cookie header for the next connection.
                        List<String> lst = (List) connection.getHeaderFields().get("Set-Cookie");
                        StringBuilder cookieBuilder = new StringBuilder();
                        if (lst != null) {
                            for (String cookieTemp : lst) {
                                cookieManager.getCookieStore().add(null, HttpCookie.parse(cookieTemp).get(0));
                                cookieBuilder.append(HttpCookie.parse(cookieTemp).get(0));
                                cookieBuilder.append("; ");
                            }
                        }

                        String newUrl = connection.getHeaderField("Location");
                        // A redirect without a Location header cannot be followed, so the download
                        // fails with that redirect's code.
                        if (TextUtils.isEmpty(newUrl)) {
                            BusProvider.getInstance().postEventToBus(new DownloadFailedEvent(downloadRequest.getDownloadID(), responseCode, connection.getResponseMessage()));
                            cancelAndNotify(null);
                            return null;
                        }

                        url = new URL(newUrl);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
                        connection.setRequestProperty("Cookie", cookieBuilder.toString());
                        connection.setConnectTimeout(DOWNLOAD_TIMEOUT);
                        connection.setReadTimeout(DOWNLOAD_TIMEOUT);
                        connection.connect();
                        responseCode = connection.getResponseCode();
                    } else {
                        BusProvider.getInstance().postEventToBus(new DownloadFailedEvent(downloadRequest.getDownloadID(), responseCode, connection.getResponseMessage()));
                        cancelAndNotify(null);
                        return null;
                    }
                }
            }

            // A 200 means the server ignored the Range header and is sending the whole file, so
            // the offset is reset and the .part file is overwritten instead of appended to.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                resumeOffset = 0;
            }
            // For a 206 this is the length of the remaining bytes only. It is -1 when the server
            // gives no length, which turns off the progress updates below.
            int requestedBytesToDownload = connection.getContentLength();
            input = new BufferedInputStream(connection.getInputStream());
            // The stream appends when a resume was accepted, so the new bytes follow those
            // already in the partial file.
            output = new FileOutputStream(tempFile, resumeOffset > 0);
            byte[] data = new byte[4096];

            int totalRead;
            // The loop stops at the end of the stream or as soon as the task is cancelled, and the
            // partial file stays on disk.
            while ((totalRead = input.read(data, 0, 1024)) != -1 && !isCancelled()) {
                output.write(data, 0, totalRead);
                bytesReadSoFar += (double) totalRead;
                if (requestedBytesToDownload > 0) {
                    // Progress counts resumed bytes as done and scales to 95. With 500 bytes
                    // resumed, a 1500-byte remainder and 300 bytes read, (300 + 500) / 2000 = 0.4,
                    // which gives 38. A new value is published only after it rises by at least 2.
                    double bytesReadTotal = (bytesReadSoFar + (double) resumeOffset) / (double) (requestedBytesToDownload + resumeOffset);
                    double progress = bytesReadTotal * 95.0D;
                    if (progress - lastProgress >= 2.0D) {
                        lastProgress = progress;
                        publishProgress(progress);
                    }
                }
            }

            // Only a download that was not cancelled moves the .part file to the destination name;
            // the result of the rename is only logged.
            if (!isCancelled()) {
                boolean renamed = tempFile.renameTo(downloadFile);
                Log.d(TAG, "Renamed .zip.part to .zip worked? " + renamed);
            }

            try {
                ((FileOutputStream) output).flush();
                ((FileOutputStream) output).close();
                input.close();
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }
        } catch (Exception downloadException) {
            downloadException.printStackTrace();

            // Only a code read back from the failed connection is reported
            responseCode = 0;
            try {
                String errorMsg;
                // Connectivity is checked first, so a lost network gets its own message without
                // the connection being touched.
                if (!NetworkUtils.isConnected(ctx)) {
                    errorMsg = ctx.getString(R.string.error_msg_network_not_available);
                } else if (connection != null) {
                    // Reading the code from the failed connection can itself throw; that case
                    // lands in the catch below, where the failure is reported without a message.
                    responseCode = connection.getResponseCode();
                    HTTP_STATUS_MAPPER errorHandler = NetworkErrorHandler.getMapperFromCode(responseCode);
                    errorMsg = errorHandler.getDisplayErrorMsg();
                    responseCode = connection.getResponseCode();
                    // For a 401 or 403, an unauthorized event is posted and the task is cancelled.
                    // The failure and cancel events below are still posted afterwards.
                    if (responseCode == 401 || responseCode == 403) {
                        requestLoginAndRetry();
                    }
                } else {
                    errorMsg = null;
                }

                BusProvider.getInstance().postEventToBus(new DownloadFailedEvent(downloadRequest.getDownloadID(), responseCode, errorMsg));
                cancelAndNotify(errorMsg);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                BusProvider.getInstance().postEventToBus(new DownloadFailedEvent(downloadRequest.getDownloadID(), responseCode, null));
                cancelAndNotify(null);
            }
        } finally {
            try {
                if (output != null) {
                    ((FileOutputStream) output).flush();
                    ((FileOutputStream) output).close();
                }

                if (input != null) {
                    input.close();
                }
            } catch (IOException closeException) {
                closeException.printStackTrace();
            }

        }

        return null;
    }

    /**
     * Posts the cancelled event before cancelling, so onPostExecute returns early and no
     * completion event follows; cancel(true) also interrupts the running thread.
     */
    private void cancelAndNotify(String errorMsg) {
        BusProvider.getInstance().postEventToBus(new DownloadCancelledEvent(downloadRequest.getDownloadID(), errorMsg));
        cancel(true);
    }

    /**
     * Lets listeners ask for credentials. The task itself only posts the event and cancels.
     */
    private void requestLoginAndRetry() {
        BusProvider.getInstance().postEventToBus(new DownloadUnauthorizedEvent(downloadRequest.getDownloadID()));
        this.cancel(true);
    }

    private void notifyFileNoAccess() {
        BusProvider.getInstance().postEventToBus(new DownloadNoAccessEvent(downloadRequest.getDownloadID()));
        this.cancel(true);
    }

    @Override
    protected void onProgressUpdate(Double... progress) {
        super.onProgressUpdate(progress);
        // Progress queued before a cancel can still arrive here, and it is dropped once the task
        // is cancelled.
        if (isCancelled()) {
            return;
        }
        BusProvider.getInstance().postEventToBus(new DownloadInProgressEvent(downloadRequest.getDownloadID(), progress[0]));

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (isCancelled()) {
            return;
        }
        BusProvider.getInstance().postEventToBus(new DownloadCompleteEvent(downloadRequest.getDownloadID(), downloadRequest.getDestinationFile().getAbsolutePath()));
    }
}
