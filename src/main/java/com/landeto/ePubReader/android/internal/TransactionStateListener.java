/*
 * Receives a transaction's state changes; a failure carries a message and whether to clear the
 * reader.
 */
package com.landeto.ePubReader.android.internal;

public interface TransactionStateListener {
    void onTransactionInProgress();

    void onTransactionFinished();

    void onTransactionCancelled();

    void onTransactionFailed(String errorMessage, boolean shouldClearReader);
}
