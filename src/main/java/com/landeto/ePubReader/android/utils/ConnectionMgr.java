/*
 * Keeps one shared instance, created on the first getmInstance call, whose isConnected answers
 * through MHEDeviceUtils.
 */
package com.landeto.ePubReader.android.utils;

import android.content.Context;

import com.landeto.common.utils.MHEDeviceUtils;
import com.landeto.ePubReader.android.internal.ReaderCore;

/**
 * Network state for the reader, on the application context kept by ReaderCore.
 */
public class ConnectionMgr {

    private static ConnectionMgr mInstance;

    public static ConnectionMgr getmInstance() {
        if (mInstance == null) {
            mInstance = new ConnectionMgr();
        }
        return mInstance;
    }

    public boolean isConnected() {
        Context context = ReaderCore.getInstance().getApplicationContext();
        // Reports false while ReaderCore holds no application context.
        return context != null && MHEDeviceUtils.isConnected(context);
    }
}
