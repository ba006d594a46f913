/*
 * Static helpers that report device make and model, app version and build environment, and route
 * caught exceptions and debug messages to the log and, in development builds, to short toasts.
 * None keeps state; the toast and intent helpers read the shared application context from
 * App.getContext().
 */
package com.landeto.cedmobile.controller.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.widget.Toast;

import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.app.AppConfig;

import java.util.List;
import java.util.Locale;

public class DevUtil {
    public static String getMake() {
        return TextUtil.setCaseForDisplay(Build.MANUFACTURER);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * On a failed package lookup the literal text "NameNotFoundException" is returned in place of
     * a version, so callers get that marker instead of an exception.
     */
    public static String getAppVersionName(Context context) {
        String version;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "NameNotFoundException";
            DevUtil.logE(e);
        }
        return version;
    }

    /**
     * Converts the integer versionCode to text, using the same "NameNotFoundException" marker as
     * getAppVersionName on failure.
     */
    public static String getAppVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return Integer.toString(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            DevUtil.logE(e);
            return "NameNotFoundException";
        }
    }

    public static String getEnvironment() {
        // Upper-cases the environment enum's name using the device's default locale.
        return AppConfig.getEnvironment().name().toUpperCase(Locale.getDefault());
    }

    /**
     * The stack trace is always printed; a toast naming the exception class appears only when both
     * developmentMode and bePedantic are on.
     */
    public static void logE(Exception e) {
        e.printStackTrace();

        if (AppConfig.developmentMode() && AppConfig.bePedantic()) {
            Toast.makeText(App.getContext(),
                    "Caught exception: " + e.getClass().getName(),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public static void debugToast(String message) {
        if (AppConfig.developmentMode()) {
            Toast.makeText(App.getContext(),
                    "DEBUG: " + message,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    // checks whether any activity can handle the intent
    public static boolean isPlayerAvailable(Intent intent) {
        PackageManager packageManager = App.getContext().getPackageManager();
        // MATCH_DEFAULT_ONLY limits the query to activities declaring CATEGORY_DEFAULT, the set an
        // implicit startActivity call can reach; true means at least one matched.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }
}
