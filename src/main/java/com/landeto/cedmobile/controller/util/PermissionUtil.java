/*
 * Checks whether external-storage write permission is granted. When it is not, asks the system for
 * it with request code 3 and reports false. The user's answer arrives later through the activity's
 * permission-result callback, so false means "pending", not "denied".
 */
package com.landeto.cedmobile.controller.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    private static final String LOG_TAG = "PermissionUtil";

    // MARK: Constants

    // File permissions

    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;

    public static boolean checkForAppPermissions(Activity activity, View anchorView) {

        boolean result;

        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {

            Log.e(LOG_TAG, "[checkForAppPermissions] about to request permissions.");

            // Returns at once; the system dialog runs asynchronously, so callers should retry
            // after the callback rather than block here.
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

            result = false;

        } else {

            Log.e(LOG_TAG, "[checkForAppPermissions] permissions check out.");

            result = true;

        }

        return result;

    }


}
