package com.landeto.ePubReader.android.utils;

import com.landeto.ePubReader.android.internal.ReaderCore;

public class Constants {

    /**
     * The reader's local server root, e.g. "http://localhost:8080/"; a path is appended to it.
     */
    public static String getLocalHostWithPort() {
        // The port is read on every call, so the root follows the server's current port.
        return "http://localhost:" + ReaderCore.getInstance().getServerPort() + "/";
    }
}
