package com.landeto.downloaderlibrary.utils;

import android.content.Context;

import com.landeto.common.utils.MHEDeviceUtils;

public class NetworkUtils {

    /**
     * @return true when the device has a connected network
     */
    public static boolean isConnected(Context context) {
        // Delegates to MHEDeviceUtils, so both report the same state.
        return MHEDeviceUtils.isConnected(context);
    }
}
