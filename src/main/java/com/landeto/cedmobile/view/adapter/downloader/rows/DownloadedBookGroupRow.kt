/*
 * A contract for group rows. Each row names its layout, binds itself into an inflated view with
 * its expanded state, and carries the asset id, user and time it shows.
 */
package com.landeto.cedmobile.view.adapter.downloader.rows

import android.view.View
import java.text.SimpleDateFormat
import java.util.Date

interface DownloadedBookGroupRow {
    fun fillData(view: View, isExpanded: Boolean)

    var username: String?

    var timeInMillis: Long?

    fun time(): String {
        return timeInMillis?.let { convertToString(it) } ?: ""
    }

    private fun convertToString(timeInMillis: Long): String {
        // The formatter uses the device's default locale and time zone.
        return SimpleDateFormat("MM/dd/yy, HH:mm a").format(Date(timeInMillis))
    }

    fun layout(): Int
    val assetId: String?
}
