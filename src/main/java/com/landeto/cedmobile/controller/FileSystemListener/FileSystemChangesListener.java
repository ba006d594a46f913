/*
 * Routes download and unzip events from the downloader library's Otto bus to one of two consumers,
 * chosen by asset ID. If CEPAssetManager has the asset in its downloading map, the listener
 * updates that AssetDetailWrapper's status, copies it into the Bookbag, writes database rows and
 * posts app-level events on the same bus. Otherwise it looks up the matching ConnectEdDataSource
 * of the book open in ReaderCore and passes the event to it. On the asset-manager path, a
 * completed download starts an unzip through DownloadService, and that unzip's events come back
 * here to finish the asset. The constructor registers the listener and caches the shared
 * DownloadProgress singleton in a static field.
 */
package com.landeto.cedmobile.controller.FileSystemListener;

import analytics.AnalyticsEnums;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.controller.bookdetail.DownloadProgress;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.controller.receivers.MessageFailedDownloadEvent;
import com.landeto.cedmobile.controller.receivers.OnDispatchAnalyticEvent;
import com.landeto.cedmobile.controller.receivers.UpdateWrapperEvent;
import com.landeto.cedmobile.controller.util.DevUtil;
import com.landeto.cedmobile.controller.util.FileUtil;
import com.landeto.cedmobile.events.CEPAssetDownloadProgressEvent;
import com.landeto.cedmobile.events.CEPAssetUnzipProgressEvent;
import com.landeto.cedmobile.events.CEPDownloadFailedEvent;
import com.landeto.cedmobile.model.EPubReader.ConnectEdDataSource;
import com.landeto.cedmobile.model.dao.asset.AssetDAO;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.model.mob.SupportedAssetFileType;
import com.landeto.clo.utils.FileUtils;
import com.landeto.downloaderlibrary.events.CleanupCompleteEvent;
import com.landeto.downloaderlibrary.events.DownloadCancelledEvent;
import com.landeto.downloaderlibrary.events.DownloadCompleteEvent;
import com.landeto.downloaderlibrary.events.DownloadFailedEvent;
import com.landeto.downloaderlibrary.events.DownloadInProgressEvent;
import com.landeto.downloaderlibrary.events.DownloadNoAccessEvent;
import com.landeto.downloaderlibrary.events.DownloadUnauthorizedEvent;
import com.landeto.downloaderlibrary.events.UnzipCancelledEvent;
import com.landeto.downloaderlibrary.events.UnzipCompleteEvent;
import com.landeto.downloaderlibrary.events.UnzipInProgressEvent;
import com.landeto.downloaderlibrary.models.FileAction;
import com.landeto.downloaderlibrary.services.DownloadService;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.EPubDataSource;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains the logic to handle download actions broadcasted by
 * downloader module. These actions include download progress callbacks, download
 * completion callbacks, unzipping progress callbacks, unzip completion callbacks,
 * download or auth errors.
 */

public class FileSystemChangesListener {

    private final static String TAG = FileSystemChangesListener.class.getSimpleName();
    /**
     * One toast instance is reused, so showConnectionErrorToast can check whether it is already on
     * screen before showing it again.
     */
    private final Toast toast = Toast.makeText(App.getContext(), "", Toast.LENGTH_LONG);
    /**
     * Static, so each new listener overwrites it with the same singleton. It is read when a failed
     * download is marked canceling and when unzip completion decides whether to launch the asset.
     */
    private static DownloadProgress downloadsInProgress;

    /**
     * Registers with the bus before any events can be handled; every instance built this way
     * receives all the events below.
     */
    public FileSystemChangesListener() {
        registerWithEventBus();
        downloadsInProgress = DownloadProgress.getInstance();
    }

    private void registerWithEventBus () {
        BusProvider.getInstance().getBus().register(this);
    }

    /**
     * Finds the data source of the book currently open in ReaderCore whose asset ID equals the
     * given one. A missing book, a null or empty source list, or a failing cast each raise an
     * exception, which is printed, and the finally block then returns null, as it does when
     * nothing matches. Callers treat null as no reader owning the asset and drop the event.
     */
    private EPubDataSource getDataSourceFromAssetID(String assetID) {
        EPubDataSource laDataSource = null;
        try {
            if(ReaderCore.getInstance().getBook() == null){
                throw new IllegalStateException("Encountered an invalid (null) list of data source containers");
            }
            List<DataSourceContainer> dataSourceContainers = ReaderCore.getInstance().getBook().getDataSources();

            if (dataSourceContainers == null) {
                throw new IllegalStateException("Encountered an invalid (null) list of data source containers");
            }
            if (dataSourceContainers.isEmpty()) {
                throw new IllegalStateException("Encountered an empty list of data source containers");
            }

            // If no asset ID matches, laDataSource stays null.
            for (DataSourceContainer dataSourceContainer : dataSourceContainers) {
                // The cast assumes every data source is a ConnectEdDataSource; any other type
                // throws, the exception is caught, and null is returned.
                EPubDataSource candidate = (ConnectEdDataSource)dataSourceContainer.getDataSource();
                // TextUtils.equals treats two nulls as equal, but every caller has already
                // rejected an empty asset ID, so a source with a null asset ID never matches.
                if (TextUtils.equals(((ConnectEdDataSource) candidate).getAssetId(), assetID)) {
                    laDataSource = candidate;
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            return laDataSource;
        }
    }

    /**
     * Broadcasts the asset so a receiver can open it; the action string and extra key must match
     * what that receiver filters on and reads, and putExtra needs the asset to be Serializable or
     * Parcelable.
     */
    private void sendAssetLaunchBroadcast(AssetDetailWrapper assetDetailWrapper) {
        Context context = App.getContext();
        Log.d(TAG, "launch PDF " + assetDetailWrapper.getStatus() + " " + assetDetailWrapper.asset.getiAtlasAsset().getAssetName());
        Intent localIntent = new Intent("INTENT_ASSET_LAUNCH");
        localIntent.putExtra("com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver.EXTRA_ASSET_ID", assetDetailWrapper.asset);
        context.sendBroadcast(localIntent);
    }

    /**
     * Shows the no-connection toast only when FileUtils reports no internet and the shared toast
     * isn't already visible; with a working connection nothing is shown.
     */
    private void showConnectionErrorToast() {
        boolean isNetworkAvailable = FileUtils.isInternetAvailable(App.getContext());

        Log.i(TAG, "isInternetAvailable : " + isNetworkAvailable);

        // A null toast view is treated as not shown, so the toast is still displayed in that case.
        if (!isNetworkAvailable
            && (toast.getView() == null || !toast.getView().isShown())) {
            toast.setText(App.getContext().getString(R.string.no_connection_title)
                    + "\n"
                    + App.getContext().getString(R.string.no_connection_message));
            toast.show();
        }
    }

    /**
     * Method to handle download in progress action
     * @param event onDownloadInProgressEvent
     */
    @Subscribe
    public void onDownloadInProgressEvent(DownloadInProgressEvent event) {

        String assetId = event.getIdentifier();

        if (TextUtils.isEmpty(assetId)) {
            Log.e(TAG, "onDownloadInProgressEvent() Encountered an empty asset ID hence bailing out");
            return;
        }

        // Every handler branches this way: IDs tracked by CEPAssetManager are handled through
        // their wrapper, and all other IDs are passed to the reader's data source, if one matches.
        if (CEPAssetManager.isDownloadingAsset(assetId)) {

            AssetDetailWrapper wrapper = CEPAssetManager.getDownloadingAsset(assetId);

            if (wrapper == null) {
                Log.e(TAG, "onDownloadInProgressEvent () encountered a null asset detail wrapper hence bailing.");
                return;
            } else if (wrapper.getStatus() == AssetDetailWrapper.Status.CANCELED) {
                Log.e(TAG, "onDownloadInProgressEvent () encountered an invalid asset detail wrapper hence bailing.");
                return;
            }

            // Reposts the downloader's progress as an app-level event that carries the wrapper, so
            // subscribers get the asset without another lookup.
            BusProvider.getInstance().postEventToBus(
                    new CEPAssetDownloadProgressEvent(wrapper, event.getProgressValue()));

        } else {
            // The cast cannot fail, because the lookup only returns a ConnectEdDataSource or null.
            ConnectEdDataSource ceDataSource = (ConnectEdDataSource) getDataSourceFromAssetID(assetId);

            if (ceDataSource != null) {
                ceDataSource.onDownloadInProgressEvent(event);
            }
        }
    }

    /**
     * Method to handle download complete action
     * @param event onDownloadCompleteEvent
     */
    @Subscribe
    public void onDownloadCompleteEvent(DownloadCompleteEvent event) {
        String assetId = event.getIdentifier();
        // The MIME type comes from the downloaded file name and picks the branch below when the
        // asset manager isn't tracking the asset.
        String mimeType = FileUtil.getMimeTypeFromFileName(event.getFileName());
        Context context = App.getContext();

        if (TextUtils.isEmpty(assetId)) {
            Log.e(TAG, "onDownloadCompleteEvent() Encountered an empty asset ID hence bailing out");
            return;
        }

        if (CEPAssetManager.isDownloadingAsset(assetId)) {

            AssetDetailWrapper wrapper = CEPAssetManager.getDownloadingAsset(assetId);
            // The download is finished but the content is still zipped. The wrapper stays in the
            // downloading map until the unzip completes, because the unzip events look it up there
            // by the same asset ID.
            wrapper.markDownloadedNotUnzipped();
            BusProvider.getInstance().postEventToBus(
                    new UpdateWrapperEvent(wrapper, AssetDetailWrapper.Status.DOWNLOADED_NOT_UNZIPPED));
            wrapper.setLastUpdated(System.currentTimeMillis());
            syncBookStatusWithBookbag(wrapper);

            // The asset directory is the unzip target, and it is created first if missing so the
            // unzip has somewhere to write.
            String zipFilePath = wrapper.getAssetDir();

            File zipFilePathFile = new File(zipFilePath);
            if (!FileUtil.fileExists(zipFilePathFile)) {
                zipFilePathFile.mkdirs();
            }

            // The asset ID is reused as the action's identifier, so the unzip's progress,
            // completion and cancel events arrive here keyed to the same wrapper.
            FileAction unzipFileAction = new FileAction(
                    assetId,
                    event.getFileName(),
                    zipFilePath,
                    FileAction.FileActionType.UNZIP,
                    null);

            // DownloadService performs the unzip asynchronously; this handler returns at once, and
            // onUnzipCompleteEvent finishes the asset.
            DownloadService.startActionRun(context, assetId, unzipFileAction, false);

        } else if (mimeType != null && mimeType.contains("zip")) {

            // A zip file for a reader-owned asset is handed to its data source, which handles the
            // rest itself.
            ConnectEdDataSource ceDataSource = (ConnectEdDataSource) getDataSourceFromAssetID(assetId);

            if (ceDataSource != null) {
                ceDataSource.onDownloadCompleteEvent(assetId);
            }

        } else if (mimeType != null && (mimeType.contains("application") || mimeType.contains("video")) ) {
            File file = new File(event.getFileName());
            Intent newIntent = new Intent();
            newIntent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK is needed to start an activity from a context that may not be an Activity.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Grants the chosen viewer read access to the content URI.
            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName() + ".controller.util.GenericFileProvider",
                    file);

            newIntent.setDataAndType(uri, mimeType);
            if (!DevUtil.isPlayerAvailable(newIntent)) {
                String generalMimeType = mimeType.substring(0, mimeType.indexOf("/") + 1) + "*";
                newIntent.setDataAndType(uri, generalMimeType);
            }

            context.startActivity(newIntent);

        } else if (mimeType == null) {
            // With no MIME type nothing can open the file, so only a CleanupCompleteEvent is
            // posted for it.
            BusProvider.getInstance().postEventToBus(
                    new CleanupCompleteEvent(event.getIdentifier(), event.getFileName()));
        } else {
            Log.e(TAG, "[onDownloadCompleteEvent] DOWNLOAD TYPE NOT HANDLED! " + mimeType);
        }

    }

    /**
     * Method to handle download cancelled event
     * @param event onDownloadCancelledEvent
     */
    @Subscribe
    public void onDownloadCancelledEvent(DownloadCancelledEvent event) {

        String assetId = event.getIdentifier(), errorMsg = event.getErrorMsg();

        if (TextUtils.isEmpty(assetId)) {
            Log.e(TAG, "onDownloadCancelledEvent() Encountered an empty asset ID hence bailing out");
            return;
        }

        if (CEPAssetManager.isDownloadingAsset(assetId)) {

            AssetDetailWrapper wrapper = CEPAssetManager.getDownloadingAsset(assetId);

            if (wrapper != null) {
                // Resets the wrapper to not downloaded and copies that status into the Bookbag.
                // The downloader's error message then goes to subscribers of
                // MessageFailedDownloadEvent.
                wrapper.markNotDownloaded();
                wrapper.setLastUpdated(System.currentTimeMillis());
                syncBookStatusWithBookbag(wrapper);
                CEPAssetManager.debugDisplayDLMap();

                BusProvider.getInstance().postEventToBus(
                        new MessageFailedDownloadEvent(wrapper, errorMsg));
                showConnectionErrorToast();
            } else {
                Log.i(TAG, "[onDownloadCancelledEvent] status didn't match, skipping cancel!");
            }

        } else {
            ConnectEdDataSource ceDataSource = (ConnectEdDataSource) getDataSourceFromAssetID(assetId);

            if (ceDataSource != null) {
                ceDataSource.onDownloadCancelledEvent(assetId);
                // Reader-owned cancels show the same connection toast, but only when a matching
                // data source was found.
                showConnectionErrorToast();
            }
        }

    }

    /**
     * Method to handle no download access event
     * @param event DownloadNoAccessEvent
     */
    @Subscribe
    public void onDownloadNoAccessEvent(DownloadNoAccessEvent event) {

        String assetId = event.getIdentifier();

        if (TextUtils.isEmpty(assetId)) {
            Log.e(TAG, "onDownloadNoAccessEvent() Encountered an empty asset ID hence bailing out");
            return;
        }

        if (CEPAssetManager.isDownloadingAsset(assetId)) {
            Log.e(TAG, "[onDownloadNoAccessEvent] showing alert_auth_error_body");
            // No-access failures use a fixed resource-unavailable message instead of any text from
            // the event.
            String message = App.getContext().getString(R.string.resource_unavailable_msg);
            AssetDetailWrapper wrapper = CEPAssetManager.getDownloadingAsset(assetId);
            if (wrapper != null) {
                // The wrapper is reset to not downloaded as for a cancel, but no connection toast
                // is shown.
                wrapper.markNotDownloaded();
                wrapper.setLastUpdated(System.currentTimeMillis());
                syncBookStatusWithBookbag(wrapper);
                BusProvider.getInstance().postEventToBus(
                        new MessageFailedDownloadEvent(wrapper, message));
            }
        } else {
            ConnectEdDataSource ceDataSource = (ConnectEdDataSource) getDataSourceFromAssetID(assetId);

            if (ceDataSource != null) {
                ceDataSource.onDownloadNoAccessEvent();
            }
        }
    }

    /**
     * Method to handle download unauthorized event
     * @param event onDownloadUnauthorizedEvent
     */
    @Subscribe
    public void onDownloadUnauthorizedEvent(DownloadUnauthorizedEvent event) {

        String assetId = event.getIdentifier();

        if (TextUtils.isEmpty(assetId)) {
            Log.e(TAG, "onDownloadUnauthorizedEvent() Encountered an empty asset ID hence bailing out");
            return;
        }

        if (CEPAssetManager.isDownloadingAsset(assetId)) {
            // For a tracked asset, an unauthorized response is only logged; the wrapper status,
            // Bookbag and database are left unchanged.
            Log.e(TAG, "[onDownloadUnauthorizedEvent] unauthorized!!!");
        } else {
            ConnectEdDataSource ceDataSource = (ConnectEdDataSource) getDataSourceFromAssetID(assetId);

            if (ceDataSource != null) {
                ceDataSource.onDownloadUnauthorizedEvent();
            }
        }

    }

    /**
     * Method to handle download failed event
     * @param event onDownloadFailedEvent
     */
    @Subscribe
    public void onDownloadFailedEvent(DownloadFailedEvent event) {

        String assetId = event.getIdentifier();
        if (TextUtils.isEmpty(assetId)) {
            Log.e(TAG, "onDownloadUnauthorizedEvent() Encountered an empty asset ID hence bailing out");
            return;
        }

        if (CEPAssetManager.isDownloadingAsset(assetId)) {
            AssetDetailWrapper wrapper = CEPAssetManager.getDownloadingAsset(assetId);
            // A failed tracked download is put on the canceling list, marked CANCELED in the
            // Bookbag and removed from the downloading map. Later events with this ID therefore
            // take the data source path.
            downloadsInProgress.addCancelingWrapper(wrapper);
            // The Bookbag entry is set directly rather than through syncBookStatusWithBookbag, so
            // the wrapper's own status is not changed here.
            Bookbag.getWrapper(wrapper.asset).setStatus(AssetDetailWrapper.Status.CANCELED);
            CEPAssetManager.removeDownloadingAssets(wrapper);
            deleteDownloadFromDatabase(wrapper.asset);
        } else {
            ConnectEdDataSource ceDataSource = (ConnectEdDataSource) getDataSourceFromAssetID(assetId);
            if (ceDataSource != null) {
                // The data source's asset is removed from the database the same way before the
                // data source is notified.
                deleteDownloadFromDatabase(ceDataSource.getCepAssetVO());
                ceDataSource.onDownloadUnauthorizedEvent();
            }
        }
    }

    /**
     * Method to delete / cleanup asset entry from downloads database table
     * @param asset asset whose download entry is removed
     */
    private void deleteDownloadFromDatabase(CEPAssetVO asset) {
        AssetUserDAO assetUserDAO;
        assetUserDAO = new AssetUserDAO(App.getContext());
        // Removes this asset and book's asset-user rows that have no registry entry. The failure
        // event that follows carries a new wrapper built from the asset, not the tracked wrapper.
        assetUserDAO.deleteAssetUsersWithNoRegistry(asset.getiAtlasAsset().getAssetID(), asset.getBookId(), App.getContext());

        BusProvider.getInstance().postEventToBus(new CEPDownloadFailedEvent(new AssetDetailWrapper(asset)));
    }

    /**
     * Method to handle asset unzipping in progress event
     * @param event UnzipInProgressEvent
     */
    @Subscribe
    public void onUnzipInProgressEvent(UnzipInProgressEvent event) {

        String assetId = event.getIdentifier();

        if (TextUtils.isEmpty(assetId)) {
            Log.e(TAG, "onUnzipInProgressEvent() Encountered an empty asset ID hence bailing out");
            return;
        }

        if (CEPAssetManager.isDownloadingAsset(assetId)) {

            AssetDetailWrapper wrapper = CEPAssetManager.getDownloadingAsset(assetId);

            if (wrapper == null) {
                Log.e(TAG, "onUnzipInProgressEvent() encountered a null asset detail wrapper hence bailing.");
                return;
            } else if ( wrapper.getStatus() == AssetDetailWrapper.Status.CANCELED) {
                Log.e(TAG, "onUnzipInProgressEvent() encountered an invalid asset detail wrapper hence bailing.");
                return;
            }

            BusProvider.getInstance().postEventToBus(
                    new CEPAssetUnzipProgressEvent(wrapper, event.getProgressValue()));

        } else {
            ConnectEdDataSource ceDataSource = (ConnectEdDataSource) getDataSourceFromAssetID(assetId);

            if (ceDataSource != null) {
                ceDataSource.onUnzipInProgressEvent(event);
            }
        }
    }

    /**
     * Method to handle unzip completion event
     * @param event UnzipCompleteEvent
     */
    @Subscribe
    public void onUnzipCompleteEvent(UnzipCompleteEvent event) {

        String assetId = event.getIdentifier();

        if (TextUtils.isEmpty(assetId)) {
            Log.e(TAG, "onUnzipCompleteEvent() Encountered an empty asset ID hence bailing out");
            return;
        }

        if (CEPAssetManager.isDownloadingAsset(assetId)) {

            AssetDetailWrapper wrapper = CEPAssetManager.getDownloadingAsset(assetId);
            File unzippedFile = new File (event.getFileName());
            // Sets the wrapper's data type from the unzipped file's name alone (not its path),
            // before the asset is saved.
            FileUtil.setWrapperDataType(wrapper, unzippedFile.getName());
            Log.d(TAG, "[onUnzipCompleteEvent] download complete");

            // Persists the asset, then marks the user's row for this asset and book as downloaded.
            AssetDAO.addOrUpdateAsset(wrapper.asset, App.getContext());

            AssetUserDAO assetUserDAO = new AssetUserDAO(App.getContext());
            assetUserDAO.updatedDownloaded(wrapper.asset.getiAtlasAsset().getAssetID(), wrapper.asset.getBookId());

            // A wrapper already reset to NOT_DOWNLOADED keeps that status; any other status
            // becomes downloaded.
            if (wrapper != null && wrapper.getStatus() != AssetDetailWrapper.Status.NOT_DOWNLOADED) {
                wrapper.markDownloaded();
            }

            // The asset's backup folder is deleted only after the new content is unzipped and
            // saved.
            CEPAssetManager.deleteBackupFolderForAsset(wrapper);

            BusProvider.getInstance().postEventToBus(
                    new UpdateWrapperEvent(wrapper, AssetDetailWrapper.Status.DOWNLOADED));

            // The Bookbag entry is set to DOWNLOADED directly, independent of the wrapper status
            // check above.
            Bookbag.getWrapper(wrapper.asset).setStatus(AssetDetailWrapper.Status.DOWNLOADED);

            // The wrapper is removed from the progress lists before the launch check, so that check
            // counts the other downloads only.
            downloadsInProgress.removeProgressView(wrapper.getDestinationFilePath());
            downloadsInProgress.removeWrapperFromUpdatingList(wrapper);

            // The asset launches only when its file data is known, its type isn't BOOKDAT, and no
            // other download is still in progress. So finishing one of several downloads opens
            // nothing.
            if (wrapper.getAssetFileData() != null
                    && wrapper.getAssetFileData().getFiletype() != SupportedAssetFileType.BOOKDAT
                    && !downloadsInProgress.hasDownloadsInProgress()) {
                sendAssetLaunchBroadcast(wrapper);
            }

            // The analytics event is posted for every tracked completion, whether or not the asset
            // was launched.
            BusProvider.getInstance().postEventToBus(new OnDispatchAnalyticEvent(wrapper, AnalyticsEnums.AnalyticsEvent.MOBILE_BOOKS_DOWNLOAD_COMPLETED));

        } else {

            ConnectEdDataSource ceDataSource = (ConnectEdDataSource) getDataSourceFromAssetID(assetId);

            if (ceDataSource != null) {
                // Reader-owned unzips pass both the asset ID and the unzipped file name to the
                // data source.
                ceDataSource.onUnzipCompleteEvent(assetId, event.getFileName());
            }
        }

    }

    /**
     * Method to handle unzipping cancelled event
     * @param event UnzipCancelledEvent
     */
    @Subscribe
    public void onUnzipCancelledEvent(UnzipCancelledEvent event) {

        String assetId = event.getIdentifier();

        if (TextUtils.isEmpty(assetId)) {
            Log.e(TAG, "onUnzipCancelledEvent() Encountered an empty asset ID hence bailing out");
            return;
        }

        if (CEPAssetManager.isDownloadingAsset(assetId)) {

            AssetDetailWrapper wrapper = CEPAssetManager.getDownloadingAsset(assetId);

            if (wrapper == null) {
                Log.e(TAG, "onUnzipCancelledEvent() encountered a null asset detail wrapper");
                return;
            } else if (wrapper.getStatus() != AssetDetailWrapper.Status.CANCELED) {
                Log.e(TAG, "onUnzipCancelledEvent() encountered an asset detail wrapper with invalid status");
                return;
            }

            // The update event is posted before markCancelDownload changes the wrapper.
            // Subscribers therefore receive CANCELED in the event, and the Bookbag then gets the
            // wrapper's status after the mark.
            BusProvider.getInstance().postEventToBus(
                    new UpdateWrapperEvent(wrapper, AssetDetailWrapper.Status.CANCELED));

            wrapper.markCancelDownload();
            syncBookStatusWithBookbag(wrapper);

        } else {
            ConnectEdDataSource ceDataSource = (ConnectEdDataSource) getDataSourceFromAssetID(assetId);

            if (ceDataSource != null) {
                ceDataSource.onUnzipCancelledEvent(assetId);
            }
        }

    }

    /**
     * Copies the wrapper's current status onto the Bookbag's entry for the same asset, and does
     * nothing if the wrapper has no asset or the Bookbag doesn't hold it. Callers must set the
     * wrapper's status before calling; being static, it needs no listener instance.
     */
    public static void syncBookStatusWithBookbag(AssetDetailWrapper wrapper) {
        if (wrapper.asset != null &&  Bookbag.getWrapper(wrapper.asset) != null)
            Bookbag.getWrapper(wrapper.asset).setStatus(wrapper.getStatus());
    }

}
