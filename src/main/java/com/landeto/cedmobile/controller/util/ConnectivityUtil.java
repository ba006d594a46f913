package com.landeto.cedmobile.controller.util;

import android.content.Context;

import com.landeto.common.utils.MHEDeviceUtils;

/**
 * Network availability checks.
 */
public class ConnectivityUtil {

    /**
     * @return true when the device has a connected network.
     */
    public static boolean isWebAvailable(Context context) {
        // A true result does not mean a request will succeed; callers still handle failures.
        return MHEDeviceUtils.isConnected(context);
    }
}
