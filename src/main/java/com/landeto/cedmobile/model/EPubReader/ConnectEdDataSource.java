/*
 * Tracks one asset's e-book fetch for the reader. It queues a download with DownloadService, then
 * an unzip into the home directory, and, when the archive held an .epub, a second unzip of that
 * file. The on...Event handlers receive download service events by asset id, ignore other ids,
 * update the progress fields and DAO rows, and queue the next step. The transaction state is
 * recomputed from files on disk and from the flags downloadQueued, unzipQueued and isCancelling,
 * which these handlers share with the inner progress object's cancel.
 */
package com.landeto.cedmobile.model.EPubReader;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.controller.util.BookFileUtil;
import com.landeto.cedmobile.controller.util.FileUtil;
import com.landeto.cedmobile.model.dao.asset.AssetDAO;
import com.landeto.cedmobile.model.dao.asset.AssetUserDAO;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.downloaderlibrary.events.DownloadInProgressEvent;
import com.landeto.downloaderlibrary.events.UnzipInProgressEvent;
import com.landeto.downloaderlibrary.models.FileAction;
import com.landeto.downloaderlibrary.services.DownloadService;
import com.landeto.downloaderlibrary.tasks.DownloadAsyncTask;
import com.landeto.downloaderlibrary.utils.FileUtils;
import com.landeto.ePubReader.android.models.EPubDataSource;
import com.landeto.ePubReader.android.models.TransactionState;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

public class ConnectEdDataSource extends EPubDataSource {
    private static final String TAG = "ConnectEdDataSource";

    private String sourceUrl;
    private File compressedFile;
    private File homeDirectory;
    private String assetId;
    private String fileName;
    private String epubResource,
            contentName;

    /**
     * Time of the last in-progress notification, used to throttle progress callbacks.
     */
    private long lastUpdatedTS = 0L;
    private File partialFile;
    private File expandedDirectory;
    private BookFileUtil.UnzipState unzipState;
    /**
     * -1 means no download progress yet; startDownloading sets 0 and a download cancel sets -1
     * again.
     */
    private double downloadProgress = -1;
    /**
     * Stays -1 unless setUnzipProgress is called, because unzip events write into downloadProgress
     * instead.
     */
    private double unzipProgress = -1;
    private DownloadAsyncTask downloadAsyncTask;
    /**
     * Set when a download is queued, and cleared when the unzip finishes or is cancelled or the
     * data is deleted.
     */
    protected boolean downloadQueued = false;
    /**
     * While set, updateTransactionState will not report COMPLETE.
     */
    protected boolean unzipQueued = false;
    /**
     * Set by the progress object's cancel so that completion handlers return before queuing the
     * next step; cleared by a new download or an unzip cancel.
     */
    protected boolean isCancelling = false;

    /**
     * Minimum gap in milliseconds between progress notifications; a value above 99.9 is sent
     * regardless of the gap.
     */
    private final static long UPDATE_INTERVAL = 100;

    private final CEPAssetVO cepAssetVO;

    /**
     * Derives the archive path and a .part path from homeDirectory and fileName, then sets the
     * initial state from what is on disk.
     */
    public ConnectEdDataSource(final String sourceUrl, final File homeDirectory, final String assetId, final String fileName, final String contentName, final CEPAssetVO cepAssetVO) {
        this.sourceUrl = sourceUrl;
        this.homeDirectory = homeDirectory;
        this.assetId = assetId;
        this.fileName = fileName;
        this.epubResource = "";
        this.contentName = contentName;

        this.compressedFile = new File(homeDirectory, fileName);
        this.partialFile = new File(homeDirectory, fileName + ".part");
        // The home directory counts as expanded only when it holds more than one entry; a
        // directory holding just the downloaded archive gives null.
        this.expandedDirectory = (FileUtil.fileExists(homeDirectory) && homeDirectory.list().length > 1) ? homeDirectory : null;

        this.cepAssetVO = cepAssetVO;

        updateTransactionState();
    }

    /**
     * Re-points this source at new asset data and recomputes state; the CEPAssetVO given to the
     * constructor is kept.
     */
    public void updateAssetData(final String sourceUrl, final File homeDirectory, final String assetId, final String fileName, final String contentName) {
        this.sourceUrl = sourceUrl;
        this.homeDirectory = homeDirectory;
        this.assetId = assetId;
        this.fileName = fileName;
        this.contentName = contentName;

        this.compressedFile = new File(homeDirectory, fileName);
        this.partialFile = new File(homeDirectory, fileName + ".part");
        this.expandedDirectory = (FileUtil.fileExists(homeDirectory) && homeDirectory.list().length > 1) ? homeDirectory : null;

        updateTransactionState();
    }

    /**
     * Recomputes state from scratch. It is COMPLETE when the expanded directory exists, holds no
     * .epub or .zip, and no unzip is queued. Otherwise it is PROCESSING while a progress object
     * exists and is not cancelled, and NOT_STARTED in all other cases.
     */
    private void updateTransactionState() {
     /*
      * let's switch to the right state no matter what state it's currently in
     */
        this.transactionState = TransactionState.NOT_STARTED;


        final File expanded = getExpandedDirectory();
        final boolean isExpanded = expanded != null && FileUtil.fileExists(expanded);
        // getUnzipState also points expandedDirectory at homeDirectory whenever the expanded
        // directory exists.
        final boolean isUnzipped = getUnzipState() == BookFileUtil.UnzipState.COMPLETE && !unzipQueued;

        if (isExpanded && isUnzipped) {

            this.transactionState = TransactionState.COMPLETE;

        } else {
            final DataSrcProgress progress = this.getProgress();
            if (progress != null && !progress.isCancelled())
                this.transactionState = TransactionState.PROCESSING;
        }
    }

    public String getSourceUrl() {
        return this.sourceUrl;
    }

    @Override
    public TransactionState getTransactionState() {
        return this.transactionState;
    }

    /**
     * Refreshes the state before the base class reports progress; the event handlers call the base
     * method directly and skip this refresh.
     */
    @Override
    public void onTransactionInProgress() {
        this.updateTransactionState();

        super.onTransactionInProgress();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * TextUtils.equals is null-safe, so a null identifier matches only a null asset id.
     */
    private boolean isMyEvent(String identifier) {
        return TextUtils.equals(identifier, assetId);
    }

    @Override
    public String getName() {
        return this.contentName;
    }

    /**
     * Asks DownloadService to report the current state for the given identifier.
     */
    public void pingDataState(final Context context, final String identifier) {
        DownloadService.startQueryState(context, identifier);
    }

    /**
     * Scans homeDirectory for remaining .epub or .zip files. One or more means UNZIPPING and none
     * means COMPLETE; a missing directory or a failed listing means NOT_UNZIPPED. For example, a
     * home holding book.zip and an extracted folder reports UNZIPPING.
     */
    public BookFileUtil.UnzipState getUnzipState() {
        final File expanded = getExpandedDirectory();

        if (expanded != null && FileUtil.fileExists(expanded)) {
            // Side effect: the field now points at homeDirectory, which getExpandedDirectory then
            // returns.
            expandedDirectory = homeDirectory;

            final String[] zips = expandedDirectory.list(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String filename) {
                    return !TextUtils.isEmpty(filename) && (filename.endsWith(".epub") || filename.endsWith(".zip"));
                }
            });

            if (zips == null) {
                unzipState = BookFileUtil.UnzipState.NOT_UNZIPPED;
            } else {
                unzipState = zips.length > 0 ? BookFileUtil.UnzipState.UNZIPPING : BookFileUtil.UnzipState.COMPLETE;
            }
        } else {
            unzipState = BookFileUtil.UnzipState.NOT_UNZIPPED;
        }

        return unzipState;
    }

    /**
     * Fetched files may be deleted only after the fetch reached COMPLETE.
     */
    @Override
    public boolean canDeleteFetchedData() {
        return getTransactionState() == TransactionState.COMPLETE;
    }

    /**
     * Starts a fetch unless the source URL is null or empty.
     */
    @Override
    public void fetch(final FetchCallbacks iatlas) {

        if (TextUtils.isEmpty(sourceUrl)) {
            return;
        }

        // Resets the archive path, which onUnzipCompleteEvent may have pointed at an inner .epub.
        this.compressedFile = new File(homeDirectory, fileName);


        startDownloading(App.getContext());

    }

    /**
     * Records the asset as downloading, installs a fresh progress object, and queues a DOWNLOAD
     * action that writes the archive to compressedFile.
     */
    private void startDownloading(final Context context) {

        final AssetUserDAO daoEx = new AssetUserDAO(context);
        daoEx.insertDownloading(cepAssetVO);

        progress = new ConnectEdDataSrcProgress();
        setProgress(progress);

        downloadProgress = 0;
        isCancelling = false;

        FileAction action = new FileAction(assetId, sourceUrl, getCompressedFile().getAbsolutePath(),
                FileAction.FileActionType.DOWNLOAD, null);
        downloadQueued = true;
        DownloadService.startActionRun(context, assetId, action, false);


        // With a progress object now set, this yields PROCESSING unless the files already count as
        // complete.
        this.updateTransactionState();

    }

    /**
     * Resets the flags, empties the expanded directory, and removes the asset's user rows and the
     * asset itself through CEPAssetManager. It then clears the progress object, so the recomputed
     * state falls back to NOT_STARTED before listeners are told of the cancellation.
     */
    @Override
    public void deleteFetchedData() {
        downloadQueued = false;
        this.transactionState = TransactionState.NOT_STARTED;
        unzipQueued = false;

        FileUtils.removeAllFilesFromDir(expandedDirectory);

        final Context context = App.getContext();
        AssetUserDAO dao = new AssetUserDAO(context);
        dao.deleteAssetUsers(this.assetId, cepAssetVO.getBookId(), context);

        Vector<AssetDetailWrapper> v = new Vector<>();
        // The asset row is read again by id and wrapped for the library deletion, rather than
        // reusing cepAssetVO.
        CEPAssetVO cepassetvo = AssetDAO.fetchAsset(this.assetId, App.getContext());
        AssetDetailWrapper asset = new AssetDetailWrapper(cepassetvo);

        v.add(asset);
        CEPAssetManager.deleteAssetsWLib(v, true, null);

        expandedDirectory = null;

        setProgress(null);

        this.updateTransactionState();

        super.onTransactionCancelled();
    }

    @Override
    public File getExpandedDirectory() {
        return expandedDirectory;
    }

    public File getCompressedFile() {
        return this.compressedFile;
    }

    public File getPartialFile() {
        return this.partialFile;
    }

    public void setDownloadProgress(final double percent) {
        downloadProgress = percent;
    }

    public double getDownloadProgress() {
        return downloadProgress;
    }

    public void setUnzipProgress(final double percent) {
        unzipProgress = percent;
    }

    public double getUnzipProgress() {
        return unzipProgress;
    }

    /**
     * Stores the reported download percentage and notifies listeners at most once per
     * UPDATE_INTERVAL, and on every event above 99.9. It calls the base method directly, so the
     * state is not recomputed.
     */
    public void onDownloadInProgressEvent(final DownloadInProgressEvent event) {
        if (!isMyEvent(event.getIdentifier())) {
            return;
        }

        setDownloadProgress(event.getProgressValue());

        // The cast truncates, so 45.8 logs and 44.9 does not.
        if ((int) getDownloadProgress() % 5 == 0) {
            Log.d(TAG, event.getIdentifier() + " download progress is " + event.getProgressValue());
        }

        final long delta = System.currentTimeMillis() - lastUpdatedTS;

        final double progress = getDownloadProgress();

        // Example: events 40 ms apart give a delta below 100 and are skipped unless the value is
        // above 99.9.
        if (transactionState != null && ((delta >= UPDATE_INTERVAL) || progress > 99.9f)) {
            super.onTransactionInProgress();
            lastUpdatedTS = System.currentTimeMillis();
        }
    }

    /**
     * After a download finishes, returns if cancelling. Otherwise it makes sure the home directory
     * exists, marks the asset downloaded when its row is found, and queues an UNZIP of
     * compressedFile into homeDirectory.
     */
    public void onDownloadCompleteEvent(final String identifier) {
        if (!isMyEvent(identifier)) {
            return;
        }

        // Runs before the cancel check, so the state reflects the finished download in both cases.
        this.updateTransactionState();
        this.downloadAsyncTask = null;

        if (isCancelling) {
            return;
        }

        final File rootLocation = new File(this.homeDirectory.getAbsolutePath());
        if (!FileUtil.fileExists(rootLocation)) {
            // The unzip target must exist before the action is queued.
            rootLocation.mkdirs();
        }

        final FileAction action = new FileAction(assetId, this.compressedFile.getAbsolutePath(),
                this.homeDirectory.getAbsolutePath(), FileAction.FileActionType.UNZIP, null);
        // Set before queuing, which keeps updateTransactionState from reporting COMPLETE until the
        // unzip finishes or is cancelled.
        unzipQueued = true;

        final CEPAssetVO assetVO = AssetDAO.fetchAsset(identifier, App.getContext());
        if (assetVO != null) {
            AssetUserDAO dao = new AssetUserDAO(App.getContext());
            dao.updatedDownloaded(identifier, assetVO.getBookId());

        } else {
            Log.d(TAG, "Find Asset with assetId: " + identifier + " failed because doesn't exist in the database");
        }

        DownloadService.startActionRun(App.getContext(), assetId, action, false);

    }

    /**
     * Resets the download to its initial state: progress -1, no queued download, no expanded
     * directory and no progress object, so the recomputed state is NOT_STARTED.
     */
    public void onDownloadCancelledEvent(final String identifier) {
        if (!isMyEvent(identifier)) {
            return;
        }

        setDownloadProgress(-1);

        this.transactionState = TransactionState.NOT_STARTED;
        downloadQueued = false;
        expandedDirectory = null;
        super.onTransactionCancelled();
        setProgress(null);

        this.updateTransactionState();
        super.onTransactionCancelled();
    }

    /**
     * Reports a failure with the resource-unavailable string and changes no state or flags.
     */
    public void onDownloadNoAccessEvent() {
        Log.e(TAG, "[onDownloadNoAccessEvent] showing alert_auth_error_body");
        super.onTransactionFailed(App.getContext().getString(R.string.resource_unavailable_msg), true);
    }

    /**
     * Flags a login error in AppConfig before reporting the failure with the auth-error message.
     */
    public void onDownloadUnauthorizedEvent() {
        Log.e(TAG, "[onDownloadUnauthorizedEvent] unauthorized!!!");
        AppConfig.setLoginError(true);
        Log.e(TAG, "[onDownloadUnauthorizedEvent] showing alert_auth_error_body");
        super.onTransactionFailed(App.getContext().getString(R.string.alert_auth_error_body), true);
    }

    /**
     * Maps unzip progress onto the top of the download scale by adding 95, then throttles
     * notifications the same way download progress does.
     */
    public void onUnzipInProgressEvent(final UnzipInProgressEvent event) {
        if (!isMyEvent(event.getIdentifier())) {
            return;
        }

        // Example: an unzip value of 3 stores 98; any value above 4.9 pushes the total past 99.9,
        // so every such event is sent.
        setDownloadProgress(95 + event.getProgressValue());

        // There is no cast here: a total of exactly 100 logs, while 98.5 does not.
        if (getDownloadProgress() % 5 == 0) {
            Log.d(TAG, event.getIdentifier() + " unzip progress is " + event.getProgressValue());
        }

        final long delta = System.currentTimeMillis() - lastUpdatedTS;

        final double progress = getDownloadProgress();
        if (transactionState != null && ((delta >= UPDATE_INTERVAL) || progress > 99.9f)) {
            super.onTransactionInProgress();
            lastUpdatedTS = System.currentTimeMillis();
        }
    }

    /**
     * After an unzip, clears the queue flags and points expandedDirectory at homeDirectory. Unless
     * cancelling, it saves the asset, marks it downloaded and deletes the archive just unzipped.
     * When that archive was a .zip holding an .epub, it queues a second unzip of the .epub;
     * otherwise it marks the fetch COMPLETE and notifies listeners.
     */
    public void onUnzipCompleteEvent(final String identifier, final String fileName) {
        if (!isMyEvent(identifier)) {
            return;
        }
        this.updateTransactionState();
        boolean hasEpubFiles = false;

        downloadQueued = false;
        unzipQueued = false;
        expandedDirectory = homeDirectory;

        File zipFile = new File(fileName);
        final String zipName = zipFile.getName();

        // A cancel returns here after the flags above are already cleared.
        if (isCancelling) {
            return;
        }

        // Let's look for an epub file to unzip
        final String[] expandedDirectoryContent = expandedDirectory.list();
        AssetDAO.addOrUpdateAsset(cepAssetVO, App.getContext());
        AssetUserDAO dao = new AssetUserDAO(App.getContext());
        dao.updatedDownloaded(getAssetId(), cepAssetVO.getBookId());

        if (expandedDirectoryContent != null) {
            for (final String unzippedFile : expandedDirectoryContent) {
                // The name match ignores case, so an entry named BOOK.ZIP is removed after
                // unzipping book.zip.
                if (unzippedFile.equalsIgnoreCase(zipName)) {
                    File root = new File(expandedDirectory + "/" + unzippedFile);
                    root.delete();
                } else if (unzippedFile.endsWith(".epub") && fileName.endsWith(".zip")) {
                    hasEpubFiles = true;
                    // compressedFile now names the inner .epub; fetch resets it to the downloaded
                    // archive.
                    compressedFile = new File(homeDirectory, unzippedFile);

                    final Context context = App.getContext();
                    final FileAction action = new FileAction(identifier, this.compressedFile.getAbsolutePath(),
                            this.homeDirectory.getAbsolutePath(), FileAction.FileActionType.UNZIP, null);
                    unzipQueued = true;

                    DownloadService.startActionRun(context, identifier, action, true);
                }
            }
        }

        // Sets COMPLETE directly, then recomputes after dropping the progress object; the
        // recomputed state stays COMPLETE only if no .epub or .zip remains.
        if (!hasEpubFiles) {
            transactionState = TransactionState.COMPLETE;
            final long timeDiff = System.currentTimeMillis();
            super.onTransactionFinished();
            setProgress(null);

            updateTransactionState();

            super.onTransactionFinished();
        }
    }

    /**
     * Clears every queue and cancel flag and drops the expanded directory and progress object, so
     * the state recomputes to NOT_STARTED.
     */
    public void onUnzipCancelledEvent(final String identifier) {
        if (!isMyEvent(identifier)) {
            return;
        }

        downloadQueued = false;
        unzipQueued = false;
        expandedDirectory = null;
        isCancelling = false;
        super.onTransactionCancelled();
        setProgress(null);
        this.updateTransactionState();
        super.onTransactionCancelled();
    }

    public String getAssetId() {
        return assetId;
    }

    public CEPAssetVO getCepAssetVO() {
        return cepAssetVO;
    }

    /**
     * Progress reported to the reader is the sum of both fields; with unzipProgress left at -1, a
     * download at 50 reads as 49.
     */
    private class ConnectEdDataSrcProgress extends DataSrcProgress {
        @Override
        public double getCurrentProgress() {
            return getDownloadProgress() + getUnzipProgress();
        }

        /**
         * Marks the source as cancelling and asks DownloadService to cancel both the DOWNLOAD and
         * the UNZIP action for this asset, since either may be the one running.
         */
        @Override
        public void cancel() {

            isCancelling = true;
            final Context context = App.getContext();
            final FileAction action = new FileAction(assetId, sourceUrl, getCompressedFile().getAbsolutePath(),
                    FileAction.FileActionType.DOWNLOAD, null);
            DownloadService.startActionCancel(context, assetId, action);

            final FileAction unzipaction = new FileAction(assetId, sourceUrl, getCompressedFile().getAbsolutePath(),
                    FileAction.FileActionType.UNZIP, null);
            DownloadService.startActionCancel(context, assetId, unzipaction);
        }
    }

}
