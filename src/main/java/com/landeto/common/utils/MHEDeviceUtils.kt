package com.landeto.common.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.view.ViewConfiguration
import kotlin.math.min

class MHEDeviceUtils {
    companion object {
        /**
         * Check if device is tablet or not
         *
         * @return true if device screen is 600dp or more.
         */
        @JvmStatic
        fun isTablet(activity: Activity): Boolean {
            val smallestWidth = min(
                getFullScreenHeight(activity),
                getFullScreenWidth(activity)
            )
            // Converts the smaller real screen side from pixels to dp. For example, 1200 px at
            // density 2.0 gives 600 dp, which counts as a tablet.
            return smallestWidth / Resources.getSystem().displayMetrics.density >= 600
        }

        /**
         * Check if device has navigation bar
         * @param context Application context
         * @return true is navigation bar is available
         */
        @JvmStatic
        fun hasNavBar(context: Context): Boolean {
            // Treats any device without a permanent menu key as having an on-screen navigation
            // bar.
            return !ViewConfiguration.get(context).hasPermanentMenuKey()
        }

        /**
         * Retrieves navigation bar height (in pixels)
         *
         * @param activity Activity
         * @return Navigation bar height (in pixels)
         */
        @JvmStatic
        fun getNavBarHeight(activity: Activity): Int {
            if (hasNavBar(activity)) {
                val res = activity.resources
                val orientation =
                    res.configuration.orientation
                // On tablets the bar stays at the bottom in landscape, so its landscape height is
                // used. On phones in landscape it moves to the side, so its width is used instead.
                val resourceId: Int = if (isTablet(activity)) { // tablet dependent value
                    res.getIdentifier(
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_height_landscape",
                        "dimen",
                        "android"
                    )
                } else { // orientation dependent value
                    res.getIdentifier(
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_width",
                        "dimen",
                        "android"
                    )
                }
                // getIdentifier returns 0 when the platform has no such dimen. In that case this
                // falls through and returns 0 instead of throwing.
                if (resourceId > 0) {
                    return res.getDimensionPixelSize(resourceId)
                }
            }
            return 0
        }

        /**
         * Retrieves top toolbar height (in pixels)
         *
         * @param activity Activity
         * @return Toolbar height (in pixels)
         */
        @JvmStatic
        fun getActionBarHeight(activity: Activity): Int {
            val tv = TypedValue()
            // With resolveRefs true, the resolved value lands in tv. If the theme lacks
            // actionBarSize, this returns 0.
            return if (activity.theme
                    .resolveAttribute(android.R.attr.actionBarSize, tv, true)
            ) {
                TypedValue.complexToDimensionPixelSize(
                    tv.data, activity.resources.displayMetrics
                )
            } else 0
        }

        /**
         * Retrieves full screen height (in pixels)
         *
         * @param activity Activity
         * @return Full screen height (in pixels)
         */
        @JvmStatic
        fun getFullScreenHeight(activity: Activity): Int {
            val size = Point()
            val display = activity.windowManager
            // getRealSize includes system decorations such as the navigation bar, so this is the
            // whole display rather than the app window.
            display.defaultDisplay.getRealSize(size)
            return size.y
        }

        /**
         * Retrieves full screen width (in pixels)
         *
         * @param activity Activity
         * @return Full screen width (in pixels)
         */
        @JvmStatic
        fun getFullScreenWidth(activity: Activity): Int {
            val size = Point()
            val display = activity.windowManager
            display.defaultDisplay.getRealSize(size)
            return size.x
        }

        /**
         * Retrieves the device identifier
         *
         * @param context the application context
         * @return ANDROID_ID of the device.
         */
        @JvmStatic
        fun getDeviceIdentifier(context: Context): String {
            // The value is scoped by the platform and can change on factory reset, so it is not a
            // permanent hardware id.
            return Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }

        /**
         * Retrieves the Bluetooth Name; unique per device but could be changed by the user.
         * If fails, just return a friendly device name (Manufacturer + ModelName).
         *
         * @param context the application context
         * @return Bluetooth Name.
         */
        @JvmStatic
        fun getDeviceName(context: Context): String {
            // A null setting falls back to manufacturer and model. An empty string is returned as
            // it is.
            return Settings.Secure.getString(context.contentResolver,
                "bluetooth_name") ?:
            // if there is no way to retrieve a device name, let's use the brand+model name
            Build.MANUFACTURER + " " + Build.MODEL
        }

        /**
         * Checks if the provided [Context] corresponds to a Chromebook.
         * @return true, if the application is running on a Chromebook device.
         */
        @JvmStatic
        fun isChromebook(context: Context): Boolean {
            // Either a model name containing "chromebook" or the ARC device-management feature
            // marks the device as a Chromebook.
            return (Build.MODEL.lowercase().contains("chromebook")
                    || context.packageManager.hasSystemFeature("org.chromium.arc.device_management"))
        }

        /**
         * Check if Internet connection is available
         * @return true if connected
         */
        @JvmStatic
        fun isConnected(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as? ConnectivityManager
            val activeNetwork = connectivityManager?.activeNetworkInfo
            val isConnected = activeNetwork?.isConnected

            // A missing service, no active network, or a disconnected network all count as
            // offline.
            return isConnected ?: false
        }
    }
}
