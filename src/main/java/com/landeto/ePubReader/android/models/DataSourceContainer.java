/*
 * Wraps one EPubDataSource for the UI. fetch() or expandEpub() starts the source's fetch, and
 * completion arrives either through the FetchCallbacks built in the constructor or through the
 * source's progress monitor, whose listener is this container. On success the expanded directory
 * is installed into NativeGlue at packageIndex, registered with ReaderWebServer under the hash of
 * its absolute path, reported to the UI listeners and posted as a DataSrcDownloadedEvent;
 * resetItem() reverses these steps. packageIndex must be set through setPackageIndex before a
 * fetch finishes or a reset runs, because install, uninstall and equals all use it.
 */
package com.landeto.ePubReader.android.models;

import android.text.TextUtils;
import android.util.Log;

import com.landeto.ePubReader.android.events.DataSrcDownloadedEvent;
import com.landeto.ePubReader.android.events.DataSrcFailedEvent;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.TransactionStateListener;
import com.landeto.ePubReader.android.internal.TransactionStateUIListener;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.server.ReaderWebServer;
import com.landeto.ePubReader.android.utils.BusProvider;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Data container for interfacing with the UI. Each DataSourceContainer must know its package index (this
 * must be accurate else install and uninstall will fail). It forwards transaction state changes of its
 * data source to the registered UI listeners.
  */
public class DataSourceContainer implements TransactionStateListener{

    private static final String TAG = DataSourceContainer.class.getSimpleName();

    /**
     * One callbacks object is made per container and reused for every fetch, so each fetch ends in
     * onTransactionFinished or onTransactionCancelled.
     */
    private EPubDataSource.FetchCallbacks callbacks;

    private EPubDataSource dataSource;
    //Index of this package in NativeGlue, used to install and uninstall it.
    private int packageIndex;

    private Set<TransactionStateUIListener> transactionStateUIListeners;
    /**
     * Cached monitor, read again in fetch() because EPubDataSource sets its progress to null when
     * a transaction finishes, is cancelled or fails.
     */
    private EPubDataSource.DataSrcProgress progress;

    public DataSourceContainer(EPubDataSource dataSrc) {
        this.dataSource = dataSrc;
        // On success the install path in onTransactionFinished runs. Any failure reaches UI
        // listeners as a cancellation and posts no DataSrcFailedEvent.
        this.callbacks = new EPubDataSource.FetchCallbacks() {
            @Override
            public void onSuccess(File expandedFile) {
                onTransactionFinished();
            }

            @Override
            public void onFailure(Error err) {
                onTransactionCancelled();
            }
        };
        this.dataSource.setFetchCallbacks(this.callbacks);

        // If the source already has a progress monitor, this container becomes its listener so
        // progress events reach the UI listeners.
        this.progress = this.dataSource.getProgress();

        if (progress != null) {
            progress.setProgressListener(this);
        }
        // Each UI listener is held at most once; getTransactionStateUIListeners hands out this
        // same set, and callers add and remove listeners through it.
        transactionStateUIListeners = new HashSet<>();
    }

    public EPubDataSource getDataSource(){
        return this.dataSource;
    }

    public boolean canDeleteData() {
        return this.dataSource.canDeleteFetchedData();
    }

    public TransactionState getTransactionState(){
        return this.dataSource.getTransactionState();
    }

    public File getExpandedFile(){
        return this.dataSource.getExpandedDirectory();
    }

    public String getExpandedFileAbsPath() {
        if(getExpandedFile() == null) {
            return null;
        }
        return getExpandedFile().getAbsolutePath();
    }

    public int getPackageIndex() {
        return packageIndex;
    }

    public void setPackageIndex(int packageIndex) {
        this.packageIndex = packageIndex;
    }

    /**
     * Maps the state to a 0–100 figure. PROCESSING rounds the monitor's double, so 42.6 becomes
     * 43; COMPLETE gives 100 and every other state gives 0.
     */
    public int getTransactionProgress() {
        switch (this.dataSource.getTransactionState()) {
            case NOT_STARTED:
                return 0;
            case PROCESSING:
                return (int) Math.round(this.dataSource.getProgress().getCurrentProgress());
            case COMPLETE:
                return 100;
            default:
                return 0;
        }
    }

    public Set<TransactionStateUIListener> getTransactionStateUIListeners() {
        return transactionStateUIListeners;
    }

    public String getDataSrcTitle(){
        return this.dataSource.getName();
    }

    /*
    * Starts fetching from the data source and listens to its progress monitor.
    * */
    public void fetch() {
        this.dataSource.fetch(this.callbacks);

        // The monitor is read after fetch starts, since the previous fetch's monitor was set to
        // null when it ended and fetch may set a new one.
        this.progress = this.dataSource.getProgress();
        if (progress != null) {
            progress.setProgressListener(this);
        }
    }

    /**
     * Fetches the epub unless it is already expanded.
     */
    public void expandEpub(){
        // COMPLETE means the expanded directory exists on disk, so on an already expanded book
        // this call does nothing and notifies no listener.
        if (getTransactionState() != TransactionState.COMPLETE) {
            fetch();
        }
    }

    /*
    * Cancels the fetch if one is in progress.
    * */
    public void cancelDownload(){
        Log.e(TAG, "From Data Source cancelDownload is invoked");
        // PROCESSING is derived only from a non-null monitor that is not cancelled, so cancel()
        // here always has a monitor to act on.
        if(getTransactionState() == TransactionState.PROCESSING) {
            this.dataSource.getProgress().cancel();
        }
    }

    public void cleanup() {
        this.dataSource.deleteFetchedData();
    }

    /**
     * After a reset, listeners are notified through onTransactionFinished. getTransactionState
     * recomputes from disk, so the state they read depends on cleanup having removed the
     * directory.
     */
    private void updated() {
        for (TransactionStateUIListener transListener : transactionStateUIListeners) {
            if (transListener != null) {
                transListener.onTransactionFinished(this);
            }
        }
    }

    /*
     * clears all saved data
     */
    public void resetItem() {
        // Sources that report false, such as ExpandedFileDataSource, keep their files, web server
        // host entry and native package.
        if (!canDeleteData()){
            return;
        }
        // The host key must match the one added in onTransactionFinished, which is the hashCode of
        // the same absolute path. Removal happens before files are deleted.
        ReaderWebServer.getInstance().removeHostDirectory(this.getExpandedFileAbsPath().hashCode());
        NativeGlue.uninstallPackage(ReaderCore.getInstance().getContainerRef(), getPackageIndex());
        cleanup();

        // The stored value is overwritten the next time getTransactionState recomputes from disk
        // and the monitor.
        this.dataSource.setTransactionState(TransactionState.NOT_STARTED);
        updated();
    }

    /* TransactionStateListener implementation */

    @Override
    public void onTransactionFinished() {
        // A null or empty path skips installation, but the monitor is still detached below.
        if (!TextUtils.isEmpty(getExpandedFileAbsPath())) {
            // If installPackage returns false, the fetched data is deleted and no UI listener is
            // notified.
            if(NativeGlue.installPackage(ReaderCore.getInstance().getContainerRef(), this.getExpandedFileAbsPath(), getPackageIndex())){
                for (TransactionStateUIListener transListener : transactionStateUIListeners) {
                    if (transListener != null) {
                        transListener.onTransactionFinished(this);
                    }
                }
                // The event carries packageIndex. The directory is registered under the same
                // hashCode key that resetItem removes.
                BusProvider.post(new DataSrcDownloadedEvent(packageIndex));
                ReaderWebServer.getInstance().addHostDirectory(getExpandedFileAbsPath().hashCode(), getExpandedFileAbsPath());
            } else {
                cleanup();
            }
        }

        // Detaching stops events from this fetch's monitor; fetch() attaches to the next one.
        EPubDataSource.DataSrcProgress progress = this.dataSource.getProgress();
        if (progress != null) {
            progress.setProgressListener(null);
        }
    }

    @Override
    public void onTransactionCancelled() {
        // Unlike onTransactionFailed, no bus event is posted here.
        for (TransactionStateUIListener transListener : transactionStateUIListeners) {
            if (transListener != null) {
                transListener.onTransactionCancelled(this);
            }
        }
        EPubDataSource.DataSrcProgress progress = this.dataSource.getProgress();
        if (progress != null) {
            progress.setProgressListener(null);
        }
    }

    @Override
    public void onTransactionInProgress() {
        for (TransactionStateUIListener transListener : transactionStateUIListeners) {
            if (transListener != null) {
                transListener.onTransactionInProgress(this);
            }
        }
    }

    @Override
    public void onTransactionFailed(String title, boolean showDismiss) {
        // UI listeners see a failure as a cancellation. The title and showDismiss reach the app
        // only through the DataSrcFailedEvent on the bus.
        for (TransactionStateUIListener transListener : transactionStateUIListeners) {
            if (transListener != null) {
                transListener.onTransactionCancelled(this);
            }
        }
        EPubDataSource.DataSrcProgress progress = this.dataSource.getProgress();
        if (progress != null) {
            progress.setProgressListener(null);
        }
        BusProvider.post(new DataSrcFailedEvent(title, showDismiss));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DataSourceContainer) {
            DataSourceContainer d = (DataSourceContainer) o;
            return d.getPackageIndex() == getPackageIndex();
        }
        return false;
    }
}
