package com.landeto.common.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

class MHEAppUtils {
    companion object {
        /**
         * The application's label as the launcher shows it.
         */
        @JvmStatic
        fun getAppName(activity: Activity): String =
            activity.applicationInfo.loadLabel(activity.packageManager).toString()

        /**
         * Opens this app's page in the Play Store app, or in a browser when the store is missing.
         */
        @JvmStatic
        fun openPlayStore(activity: Activity) {
            val packageName = activity.packageName
            try {
                // The market scheme opens the Play Store app. startActivity throws
                // ActivityNotFoundException when no app handles it.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                // Falls back to the store's web page for a browser to open.
                activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }
    }
}
