/*
 * Base for EPub sources. Subclasses fetch into an expanded directory and report progress through a
 * DataSrcProgress monitor, and this class relays that monitor's transaction events to the listener
 * attached to the monitor. The transaction state is derived again on each read from disk and from
 * the monitor. Finishing, cancelling or failing sets the monitor to null, so each fetch needs a
 * new one.
 */
package com.landeto.ePubReader.android.models;

import com.landeto.ePubReader.android.internal.TransactionStateListener;

import java.io.File;

/*
* Base class for sources of EPubs.
* It exposes a Progress monitor and the fetched, expanded directory.
* */
public abstract class EPubDataSource implements TransactionStateListener {

    private static final String TAG = "EPubDataSource";

    protected DataSrcProgress progress;
    protected TransactionState transactionState;
    protected FetchCallbacks callbacks;

    /**
     * A non-static inner class, so every monitor belongs to one data source instance. Subclasses
     * supply cancel and getCurrentProgress.
     */
    public abstract class DataSrcProgress {

        protected TransactionStateListener listener;
        protected boolean isCancelled;

        protected DataSrcProgress() {
        }

        public abstract void cancel();
        public abstract double getCurrentProgress();
        public boolean isCancelled() {
            return this.isCancelled;
        }

        public void setCancelled(boolean cancelled) {
            this.isCancelled = cancelled;
        }

        public void setProgressListener(TransactionStateListener progressListener) {
            this.listener = progressListener;
        }

        public TransactionStateListener getProgressListener() {
            return this.listener;
        }
    }

    public DataSrcProgress getProgress() {
        return progress;
    }

    public void setProgress(DataSrcProgress progressMonitor) {
        this.progress = progressMonitor;
    }

    /**
     * An existing expanded directory gives COMPLETE. Otherwise a non-null monitor that is not
     * cancelled gives PROCESSING, and anything else gives NOT_STARTED. This replaces any value
     * stored by setTransactionState.
     */
    public TransactionState getTransactionState() {
        transactionState = TransactionState.NOT_STARTED ;
        File file = getExpandedDirectory();
        if (file != null && file.exists()) {
            transactionState = TransactionState.COMPLETE;
            return transactionState;
        }

        DataSrcProgress progress = getProgress();
        if ( progress!= null && !progress.isCancelled()) {
            transactionState = TransactionState.PROCESSING;
            return transactionState;
        }

        return transactionState;
    }

    public void setTransactionState(TransactionState transactionState){
        this.transactionState = transactionState;
    }

    @Override
    public void onTransactionFinished() {
        // Events go on only when both the monitor and its listener exist. The monitor is set to
        // null either way, so state falls back to NOT_STARTED unless the directory exists.
        if (isValidProgressMonitor()) {
            this.progress.getProgressListener().onTransactionFinished();
        }
        this.progress = null;
    }

    @Override
    public void onTransactionCancelled() {
        if (isValidProgressMonitor()) {
            // The monitor is marked cancelled before the listener is told, so the listener already
            // sees a state other than PROCESSING.
            this.progress.setCancelled(true);
            this.progress.getProgressListener().onTransactionCancelled();
        }
        this.progress = null;
    }

    @Override
    public void onTransactionInProgress() {
        if (isValidProgressMonitor()) {
            // Clears an earlier cancel mark so the state reads PROCESSING while updates arrive.
            // The monitor is kept.
            this.progress.setCancelled(false);
            this.progress.getProgressListener().onTransactionInProgress();
        }
    }

    @Override
    public void onTransactionFailed(String message, boolean fatal) {
        if (isValidProgressMonitor()) {
            // Handled like a cancel: the monitor is marked cancelled, the listener is told, and
            // the monitor is set to null.
            this.progress.setCancelled(true);
            this.progress.getProgressListener().onTransactionFailed(message, fatal);
        }
        this.progress = null;
    }

    protected boolean isValidProgressMonitor() {
        return this.progress != null && this.progress.getProgressListener() != null;
    }

    public FetchCallbacks getFetchCallbacks() {
        return callbacks;
    }

    public void setFetchCallbacks(FetchCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public abstract void fetch(FetchCallbacks callbacks);
    public abstract File getExpandedDirectory();
    public abstract void deleteFetchedData();
    public abstract boolean canDeleteFetchedData();

    /**
     * Completion hooks passed to fetch; setFetchCallbacks stores a reference to them.
     */
    public interface FetchCallbacks {
        void onSuccess(File expandedDirectory);
        void onFailure(Error err);
    }

    public abstract String getName();
}
