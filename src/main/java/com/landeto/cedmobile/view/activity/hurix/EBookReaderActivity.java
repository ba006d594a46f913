/*
 * Extends the ebook reader activity so that, while the reader is open, the app receives binary
 * get, post and delete broadcasts, response broadcasts and last-page broadcasts. onCreate
 * registers each receiver with its own filter, and onDestroy removes the same instances, so the
 * two methods must stay paired.
 */
package com.landeto.cedmobile.view.activity.hurix;

import android.content.IntentFilter;
import android.os.Bundle;

import com.hurix.kitaboo.bookplayer.ugc.services.BinaryUGCDataReciever;
import com.hurix.kitaboo.bookreader.activities.EbookActivityNew;
import com.brarolix.android.connected.receivers.BinaryDataReceiver;
import com.brarolix.android.connected.receivers.PageInfoReceiver;

/**
 * Hosts the ebook reader and registers three broadcast receivers while it is created; they are
 * unregistered when it is destroyed.
 */
public class EBookReaderActivity extends EbookActivityNew {
    /**
     * Held as fields because unregisterReceiver needs the exact instance that was registered; a
     * new instance would not match.
     */
    final BinaryDataReceiver binaryDataReceiver = new BinaryDataReceiver();
    final BinaryUGCDataReciever kitabooDataReceiver = new BinaryUGCDataReciever();
    final PageInfoReceiver receiver = new PageInfoReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent's setup runs before any receiver is registered, so the reader exists before
        // broadcasts can arrive.
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        IntentFilter intentFilter = new IntentFilter();
        IntentFilter intentFilter1 = new IntentFilter();
        IntentFilter intentFilter2 = new IntentFilter();

        filter.addAction("com.landeto.cedmobile.controller" +
                ".bookdetail.BookDownloadEventReceiver" +
                ".INTENT_ASSET_DOWNLOAD_SUCCESS");
        filter.addAction("com.landeto.cedmobile.controller" +
                ".bookdetail.BookDownloadEventReceiver" +
                ".INTENT_ASSET_DOWNLOAD_FAILED");
        filter.addAction("com.landeto.cedmobile.controller" +
                ".bookdetail.BookDownloadEventReceiver" +
                ".INTENT_ASSET_DOWNLOAD_UNZIPPING");
        filter.addAction("BYTES_DOWNLOADED_SO_FAR");
        filter.addAction("INTENT_ASSET_LAUNCH");

        // Get, post and delete actions all go to the one binary data receiver.
        intentFilter.addAction("com.brarolix.android.connected.BinaryDataReceiver.ACTION_BINARY_GET");
        intentFilter.addAction("com.brarolix.android.connected.BinaryDataReceiver.ACTION_BINARY_POST");
        intentFilter.addAction("com.brarolix.android.connected.BinaryDataReceiver.ACTION_BINARY_DELETE");

        // Each of the other two receivers listens for a single action.
        intentFilter1.addAction("com.brarolix.android.connected.ResponseDataSender.ACTION_RESPONSE");
        intentFilter2.addAction("com.brarolix.android.connected.PageInfoReceiver.ACTION_LAST_PAGE");

        // RECEIVER_NOT_EXPORTED limits each receiver to broadcasts from this app.
        registerReceiver(binaryDataReceiver, intentFilter,
                RECEIVER_NOT_EXPORTED);
        registerReceiver(kitabooDataReceiver, intentFilter1,
                RECEIVER_NOT_EXPORTED);
        registerReceiver(receiver, intentFilter2,
                RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this teardown relies on onCreate having reached all three registrations.
        unregisterReceiver(binaryDataReceiver);
        unregisterReceiver(kitabooDataReceiver);
        unregisterReceiver(receiver);
        // The parent is torn down last, after no receiver can deliver further broadcasts.
        super.onDestroy();
    }
}
