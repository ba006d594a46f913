/*
 * Describes one user's downloaded asset and serves as a downloader list row: fillData writes the
 * title, a username-and-date line and the file size into the layout named by layout().
 */
package com.landeto.cedmobile.model.mob

import android.view.View
import android.widget.TextView
import com.landeto.cedmobile.R
import com.landeto.cedmobile.view.adapter.downloader.rows.DownloadedBookItemRow

data class CEPAssetUserVO(
        val id: Int,
        val username: String,
        override val assetId: String,
        override val bookId: String,
        override val sequence: Int,
        val lastAccessedDate: Long?,
        val downloadedDate: Long?,
        override val parentAsset: String?,
        val name: String?,
        val fileSize: Long?
) : DownloadedBookItemRow {
    override fun layout(): Int {
        return R.layout.list_downloader_item_book
    }

    override fun fillData(view: View) {
        val txtChapterTitle = view.findViewById<TextView>(R.id.txt_book_chapter_title)
        val txtChapterDownloadInfo = view.findViewById<TextView>(R.id.txt_book_chapter_download_info)
        val txtChapterDownloadSize = view.findViewById<TextView>(R.id.txt_book_chapter_download_size)

        txtChapterTitle.text = name
        val downloadedFormatted = downloaded()
        // The resource acts as a format pattern taking the username first and the date text
        // second, so its placeholders must keep that order.
        txtChapterDownloadInfo.text = String.format(view.context.getString(R.string.downloader_asset_info), username, downloadedFormatted)
        txtChapterDownloadSize.text = humanReadableFileSize(fileSize)
    }

    fun downloaded(): String {
        // A null downloadedDate yields an empty date text instead of calling convertToString.
        return downloadedDate?.let { convertToString(it) } ?: ""
    }
}
