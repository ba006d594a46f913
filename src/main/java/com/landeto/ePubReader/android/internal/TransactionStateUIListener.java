/*
 * UI callbacks for transaction states, each given the DataSourceContainer involved; unlike
 * TransactionStateListener, it has no failure callback.
 */
package com.landeto.ePubReader.android.internal;

import com.landeto.ePubReader.android.models.DataSourceContainer;

public interface TransactionStateUIListener {
    void onTransactionInProgress(DataSourceContainer dataSources);

    void onTransactionFinished(DataSourceContainer dataSources);

    void onTransactionCancelled(DataSourceContainer dataSources);
}
