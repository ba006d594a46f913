/*
 * Contract for one row in the downloaded-books list: each row gives a layout id and fills an
 * inflated view, sharing default helpers that format timestamps and byte counts.
 */
package com.landeto.cedmobile.view.adapter.downloader.rows

import android.view.View
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date

interface DownloadedBookItemRow {

    fun layout(): Int

    fun fillData(view: View)

    fun convertToString(timeInMillis: Long): String {
        val sdf = SimpleDateFormat("MM/dd/yy, HH:mm a")
        return sdf.format(Date(timeInMillis))
    }

    val sequence: Int
    val bookId: String
    val parentAsset: String?
    val assetId: String

    /**
     * For 1,234,567 bytes: 1234567 / 10^6 = 1.234567, rounded half-even to 1.23, giving "1.23 MB";
     * null gives "No info".
     */
    fun humanReadableFileSize(fileSize: Long?): String {
        // Bytes to SI megabytes, rounded to two decimals.
        if (fileSize != null) return BigDecimal((fileSize.toDouble() / Math.pow(10.0, 6.0)).toString()).setScale(2, java.math.RoundingMode.HALF_EVEN).toString() + " MB"
        return "No info"
    }
}
