package com.landeto.ePubReader.android.downloadLink.utils;

import android.view.View;

import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.TransactionState;

/**
 * This will provide a convenient way to pass the dataSourceContainer and handle click events
 */
public class DataSourceDownloadClickListener implements View.OnClickListener {

    /**
     * Stays null when the no-argument constructor is used, and onClick then throws on its first
     * read.
     */
    protected DataSourceContainer dataSource;

    public DataSourceDownloadClickListener(DataSourceContainer dataSize) {
        this.dataSource = dataSize;

    }

    public DataSourceDownloadClickListener() {
    }

    /**
     * Only NOT_STARTED starts the expansion and only PROCESSING cancels it; any other state makes
     * a click do nothing.
     */
    @Override
    public void onClick(View v) {
        if (dataSource.getTransactionState() == TransactionState.NOT_STARTED)  {
            dataSource.expandEpub();
        } else if (dataSource.getTransactionState() == TransactionState.PROCESSING) {
            // Cancel this epub download;
            dataSource.cancelDownload();
        }
    }
}
