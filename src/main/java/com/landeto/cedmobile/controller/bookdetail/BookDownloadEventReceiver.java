/*
 * Handles DownloadManager completion broadcasts by working out which asset the finished download
 * belongs to and sending the outcome as app intents. It first finds a file name, from the
 * downloaded file's content URI on API levels above 22 or from the local file path column below
 * that. It then looks up the wrapper in CEPAssetManager.assetDownloads by download id, or by that
 * file name if the id is not there. A successful, non-canceled download is unzipped on a
 * background thread. DownloadProgress's unzipping list stops the same file being extracted twice,
 * and the Bookbag cancel flag is checked again before any ready broadcast.
 */
package com.landeto.cedmobile.controller.bookdetail;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.SparseArray;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.controller.receivers.MessageFailedDownloadEvent;
import com.landeto.cedmobile.controller.util.ConnectivityUtil;
import com.landeto.cedmobile.controller.util.FileUtil;
import com.landeto.cedmobile.controller.util.auth.AuthUtil;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.clo.exception.DataImportException;
import com.landeto.downloaderlibrary.utils.BusProvider;

import net.lingala.zip4j.exception.ZipException;

/**
 * A broadcast receiver for the DownloadManager's events.
 */
public class BookDownloadEventReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "DownloadReceiver";

    /**
     * Action and extra names carry the receiver's full class name plus a dot as a prefix, so the
     * failed action reads "...BookDownloadEventReceiver.INTENT_ASSET_DOWNLOAD_FAILED".
     * INTENT_ASSET_LAUNCH, EXTRA_TOC_REF and EXTRA_GROUP_INDEX have no prefix.
     */
    public static class IntentConstants {
        private static final String PACKAGE = "com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver.";

        /**
         * Sent in EXTRA_REASON when extraction fails. It shares that extra with the
         * DownloadManager COLUMN_REASON values sent for failed downloads, so listeners read both
         * kinds of failure from one int.
         */
        public static final int UNZIP_FAILURE_REASON_CODE = 9999;

        /**
         * Intent sent when failed asset downloads happen. Carries {@link IntentConstants#EXTRA_ASSET}
         * plus a reason {@link IntentConstants#EXTRA_REASON}.
         */
        public final static String INTENT_ASSET_DOWNLOAD_FAILED = PACKAGE + "INTENT_ASSET_DOWNLOAD_FAILED";

        /**
         * Intent sent when assets finish downloading. Carries {@link IntentConstants#EXTRA_ASSET_PATH} as an
         * extra string indicating the local path, and {@link IntentConstants#EXTRA_ASSET}.
         */
        public final static String INTENT_ASSET_DOWNLOAD_SUCCESS = PACKAGE + "INTENT_ASSET_DOWNLOAD_SUCCESS";

        /**
         * Intent sent when asset unzipping starts. Carries {@link IntentConstants#EXTRA_ASSET_PATH} as an
         * extra string indicating the local path that is unzipping, and {@link IntentConstants#EXTRA_ASSET}.
         */
        public final static String INTENT_ASSET_DOWNLOAD_UNZIPPING = PACKAGE + "INTENT_ASSET_DOWNLOAD_UNZIPPING";

        /**
         * Intent meant for launching an activity with an asset.
         */
        public final static String INTENT_ASSET_LAUNCH = "INTENT_ASSET_LAUNCH";

        /**
         * The local path of the asset - passed as an extra arg for {@link IntentConstants#INTENT_ASSET_DOWNLOAD_SUCCESS}.
         */
        public static final String EXTRA_ASSET_PATH = PACKAGE + "EXTRA_ASSET_PATH";

        /**
         * The asset the intent is related to.
         */
        public static final String EXTRA_ASSET = PACKAGE + "EXTRA_ASSET_ID";


        /**
         * The reason for a failed download.
         */
        public static final String EXTRA_REASON = PACKAGE + "EXTRA_REASON";

        /**
         * Part of {@link IntentConstants#INTENT_ASSET_LAUNCH}
         */
        public static final String EXTRA_TOC_REF = "EXTRA_TOC_REF";

        /**
         * Part of {@link IntentConstants#INTENT_ASSET_LAUNCH}
         */
        public static final String EXTRA_GROUP_INDEX = "EXTRA_GROUP_INDEX";
    }

    /**
     * Obtained once when the class loads. A host that builds the manifest's receivers under another
     * Application class (tests of single parts) has no App context then, and gets none.
     */
    public static final DownloadManager downloadManager = App.getContext() == null ? null
            : (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

    @Override
    public void onReceive(final Context context, Intent srcIntent) {
        String action = srcIntent.getAction();
        // Only ACTION_DOWNLOAD_COMPLETE is handled; any other action is logged and dropped before
        // any query runs.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.e(LOG_TAG, "Ignoring action: " + action);
            return;
        }

        // An intent without EXTRA_DOWNLOAD_ID yields 0, and the query and map lookup below then
        // use id 0.
        long downloadId = whichDownload(srcIntent);
        DownloadManager.Query query = new DownloadManager.Query();
        String destinationFilename = null;
        if (Build.VERSION.SDK_INT > 22) {
            Cursor c = null;

            try {
                // DownloadManager gives a URI only for a successfully downloaded file, so for a
                // failed download destinationFilename stays null here.
                Uri downloadedFile = downloadManager.getUriForDownloadedFile(downloadId);
                if (downloadedFile != null) {
                    // Only column 0, DISPLAY_NAME, is read; it is the bare file name that Bookbag
                    // matches on.
                    c = context.getContentResolver().query(downloadedFile, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
                    if (c != null && c.moveToFirst()) {
                        destinationFilename = c.getString(0);
                    }
                }
            } catch (SQLiteException e) {
                // The failure is only logged, and the name stays null. The status query below
                // still runs.
                Log.e(LOG_TAG, "SQLiteException " + e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        try {
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);

            if (cursor != null && cursor.moveToFirst()) {
                if (Build.VERSION.SDK_INT <= 22) {
                    String unfilteredName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    if (unfilteredName != null) {
                        // Keeps the text after the last slash, so "/sdcard/Download/book.zip"
                        // becomes "book.zip". A path with no slash gives lastIndexOf -1, plus 1 is
                        // 0, so the whole string is kept.
                        destinationFilename = unfilteredName.substring(unfilteredName.lastIndexOf("/") + 1);
                    }
                }

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                // Shared map, filled elsewhere, that links download ids to the wrappers that
                // started them.
                SparseArray<AssetDetailWrapper> assets = CEPAssetManager.assetDownloads;
                // Downloads are keyed by int, so the id has to be cast.
                int id = (int) downloadId;
                final AssetDetailWrapper assetDetailWrapper = assets.get(id);
                // The file-name search in Bookbag runs only when the id lookup misses and a name
                // was found. A known id uses its wrapper whatever the name.
                final AssetDetailWrapper assetDetailWrapperObj = (assetDetailWrapper != null
                        || destinationFilename == null) ? assetDetailWrapper
                        : Bookbag.getWrapperFromDestination(destinationFilename);

                // A wrapper found only by its destination file counts as a successful download
                if (assetDetailWrapper == null && assetDetailWrapperObj != null) {
                    // The wrapper found by file name then takes the success path below, whatever
                    // status DownloadManager reported.
                    status = DownloadManager.STATUS_SUCCESSFUL;
                }
                // The id's entry is removed before branching on outcome. A second completion
                // broadcast for the same id misses the map and can only match by file name.
                assets.delete(id);

                // Do not process if it is canceled
                if (assetDetailWrapperObj == null
                        || Bookbag.getWrapper(assetDetailWrapperObj.asset).isCanceled()
                        || DownloadManager.STATUS_SUCCESSFUL != status) {

                    // Only STATUS_FAILED alerts the user and broadcasts failure. Canceled wrappers
                    // and other non-success statuses end here without any broadcast.
                    if (status == DownloadManager.STATUS_FAILED) {
                        Log.d(LOG_TAG, "Download failed");

                        // The DownloadManager reason code is logged and then sent unchanged as
                        // EXTRA_REASON.
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        Log.e(LOG_TAG, "Reason: DownloadManager." + reason);

                        // The alert runs first and may mark the wrapper not downloaded; the
                        // broadcast that follows then marks it failed.
                        alertUserDownloadFailed(context, assetDetailWrapperObj);

                        broadcastDownloadFailedIntent(context, assetDetailWrapperObj, reason);
                    }
                } else {

                    // Only unzip if the download was not canceled
                    if(assetDetailWrapperObj != null
                            && !isWrapperStatusCanceled(assetDetailWrapperObj)) {

                        // destinationFilename is assigned more than once above, so the anonymous
                        // Runnable needs this final copy.
                        final String finalDestinationFilename = destinationFilename;
                        // Extraction runs on its own thread so onReceive returns without waiting
                        // for the unzip.
                        Thread unzipProcess =
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Sent before the duplicate check below, so a second
                                        // completion for a file that is already unzipping still
                                        // sends this intent.
                                        broadcastUnzippingIntent(context, assetDetailWrapperObj, finalDestinationFilename);

                                        final DownloadProgress downloadsInProgress = DownloadProgress.getInstance();

                                        // The unzipping list holds destination file names. If this
                                        // wrapper's name is already there, another thread is
                                        // extracting it and this run does nothing more.
                                        if (!downloadsInProgress.getUnzippingWrappers().contains(assetDetailWrapperObj.getDestinationFilename())) {
                                            downloadsInProgress.addUnzippingWrapper(assetDetailWrapperObj);

                                            FileUtil.unzip(assetDetailWrapperObj, finalDestinationFilename,
                                                    new UnzipObserver() {
                                                        @Override
                                                        public void success(AssetDetailWrapper unzippedAssetDetailWrapper, String unzippedDirectoryPath) {

                                                            // Cleared before the ready broadcast, so listeners
                                                            // reacting to it no longer see the file as
                                                            // unzipping.
                                                            downloadsInProgress.removeUnzippingWrapper(unzippedAssetDetailWrapper);
                                                            // The cancel flag is read again after extraction,
                                                            // because a cancel can arrive while unzipping. A
                                                            // canceled asset has its extracted files deleted and
                                                            // is marked canceled, and no success broadcast is
                                                            // sent.
                                                            if (!isWrapperStatusCanceled(assetDetailWrapperObj)) {
                                                                broadcastDownloadReadyIntent(context, unzippedAssetDetailWrapper, unzippedDirectoryPath);
                                                            } else {
                                                                Log.d(LOG_TAG, "deleting asset when canceled");
                                                                FileUtil.delete(unzippedAssetDetailWrapper.asset.getiAtlasAsset());
                                                                setWrapperStatusCanceled(unzippedAssetDetailWrapper);
                                                            }
                                                        }

                                                        @Override
                                                        public void failure(AssetDetailWrapper unzippedAssetDetailWrapper, ZipException e) {
                                                            // Something went wrong while extracting the zip file.
                                                            e.printStackTrace();
                                                            // A failure on a canceled wrapper sends nothing.
                                                            // Otherwise listeners get UNZIP_FAILURE_REASON_CODE
                                                            // and the file name is taken off the unzipping list.
                                                            if (!unzippedAssetDetailWrapper.isCanceled()) {
                                                                broadcastDownloadFailedIntent(context, assetDetailWrapperObj, IntentConstants.UNZIP_FAILURE_REASON_CODE);
                                                                downloadsInProgress.removeUnzippingWrapper(unzippedAssetDetailWrapper);
                                                            }
                                                        }
                                                    }
                                            );
                                        }
                                    }
                                });

                        unzipProcess.start();
                    }
                }
                if (status != DownloadManager.STATUS_RUNNING) {
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            // A database error from the status query is logged, and the receiver returns without
            // broadcasting.
            Log.e(LOG_TAG, "SQLiteException " + e.getMessage());
        }

    }

    /**
     * These helpers go through Bookbag.getWrapper(wrapper.asset), so the cancel state they read or
     * set is that of the wrapper Bookbag returns for the asset, not flags on the object passed in.
     */
    private boolean isWrapperStatusCanceled(AssetDetailWrapper wrapper) {
        return Bookbag.getWrapper(wrapper.asset).isCanceled();
    }

    private AssetDetailWrapper.Status getWrapperStatus(AssetDetailWrapper wrapper) {
        return Bookbag.getWrapper(wrapper.asset).getStatus();
    }

    private void setWrapperStatusCanceled(AssetDetailWrapper wrapper) {
        Bookbag.getWrapper(wrapper.asset).markCancelDownload();
    }

    /**
     * Marks the wrapper failed, then broadcasts INTENT_ASSET_DOWNLOAD_FAILED. The reason is either
     * a DownloadManager COLUMN_REASON value or UNZIP_FAILURE_REASON_CODE.
     */
    private void broadcastDownloadFailedIntent(final Context context, final AssetDetailWrapper wrapper, int reason) {

        Log.d(LOG_TAG, "Download failed");

        Intent failure = new Intent(IntentConstants.INTENT_ASSET_DOWNLOAD_FAILED);
        if (wrapper != null) {
            wrapper.markFailed();
            failure.putExtra(IntentConstants.EXTRA_ASSET, wrapper.asset);
        } else {
            failure.putExtra(IntentConstants.EXTRA_ASSET, "null");
        }
        failure.putExtra(IntentConstants.EXTRA_REASON, reason);
        context.sendBroadcast(failure);
    }

    private void broadcastUnzippingIntent(Context context, AssetDetailWrapper wrapper, String path) {
        // When Bookbag reports the asset canceled, the wrapper is neither marked unzipping nor
        // announced.
        if (Bookbag.getWrapper(wrapper.asset).isCanceled()) {
            return;
        }
        wrapper.markUnzipping();
        Intent unzipping = new Intent(IntentConstants.INTENT_ASSET_DOWNLOAD_UNZIPPING);
        unzipping.putExtra(IntentConstants.EXTRA_ASSET_PATH, path);
        unzipping.putExtra(IntentConstants.EXTRA_ASSET, wrapper.asset);
        context.sendBroadcast(unzipping);
    }

    /**
     * Applies the same cancel check, then marks the wrapper downloaded and sends the unzipped
     * directory path as EXTRA_ASSET_PATH.
     */
    protected void broadcastDownloadReadyIntent(Context context, AssetDetailWrapper wrapper, String path) {
        if (Bookbag.getWrapper(wrapper.asset).isCanceled()) {
            return;
        }
        wrapper.markDownloaded();
        Intent success = new Intent(IntentConstants.INTENT_ASSET_DOWNLOAD_SUCCESS);
        success.putExtra(IntentConstants.EXTRA_ASSET_PATH, path);
        success.putExtra(IntentConstants.EXTRA_ASSET, wrapper.asset);
        context.sendBroadcast(success);
    }

    /**
     * For this to work, on the triggering intent, make sure to pass in {@link DownloadManager#EXTRA_DOWNLOAD_ID} to
     * indicate which download is being referred to.
     *
     * @param srcIntent The intent that triggered the receiver.
     * @return The download id, or 0 if none was passed.
     */
    private long whichDownload(Intent srcIntent) {
        long downloadId = srcIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        return downloadId;
    }

    private void alertUserDownloadFailed(Context context, AssetDetailWrapper assetDetailWrapper) {
        try {
            // The user is messaged only when the wrapper or its file data is missing. The message
            // text depends on SSO login and is posted on the bus only when the web is reachable.
            if (assetDetailWrapper == null || assetDetailWrapper.getAssetFileData() == null) {
                if (ConnectivityUtil.isWebAvailable(context)) {
                    String msg;
                    if (AuthUtil.isSSOUser()) {
                        msg = context.getResources().getString(R.string.alert_auth_sso_error_body);
                        BusProvider.getInstance().postEventToBus(new MessageFailedDownloadEvent(assetDetailWrapper, msg));
                    } else {
                        Log.e(LOG_TAG, "[alertUserDownloadFailed] showing alert_auth_error_body");
                        msg = context.getResources().getString(R.string.alert_auth_error_body);
                        BusProvider.getInstance().postEventToBus(new MessageFailedDownloadEvent(assetDetailWrapper, msg));
                    }
                }

                // Mark as not downloaded.
                if (assetDetailWrapper != null) {
                    // This runs whether or not a message was posted. addCancelingWrapper also
                    // drops the progress view and updating entry before Bookbag marks the asset
                    // not downloaded.
                    DownloadProgress.getInstance().addCancelingWrapper(assetDetailWrapper);

                    Bookbag.getWrapper(assetDetailWrapper.asset).markNotDownloaded();
                }
            } else {
                String msg = assetDetailWrapper.getAssetFileData().getBook().getTitle()
                        + context.getResources().getString(R.string.alert_dl_failed);
            }
        } catch (DataImportException e) {
            // Errors from reading the asset's file data are logged only, so no alert is posted for
            // that wrapper.
            Log.d(LOG_TAG, "Error: " + e.getMessage());
        }
    }
}
