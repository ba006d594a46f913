/*
 * Describes an asset removed from a user's downloads and renders it as a row in the same book item
 * layout, with the info line naming who deleted it and when instead of the download details.
 */
package com.landeto.cedmobile.model.mob

import android.view.View
import android.widget.TextView
import com.landeto.cedmobile.R
import com.landeto.cedmobile.view.adapter.downloader.rows.DownloadedBookItemRow

data class CEPDeletedAssetUsers(
        val id: Int,
        val username: String,
        override val assetId: String,
        override val bookId: String,
        override val sequence: Int,
        val lastAccessedDate: Long?,
        val downloadedDate: Long,
        val deletedDate: Long,
        val deletedByUser: String,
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

        val removedDateFormatted = formattedRemovedDate()
        // The pattern takes deletedByUser first and the formatted removal date second, so swapping
        // the placeholders in the resource would swap them on screen.
        val userInfoText = String.format(view.context.getString(R.string.downloader_asset_remove_info), deletedByUser, removedDateFormatted)

        txtChapterTitle.text = name
        txtChapterDownloadInfo.text = userInfoText
        txtChapterDownloadSize.text = humanReadableFileSize(fileSize)
    }

    private fun formattedRemovedDate(): String {
        // deletedDate is non-null here, so unlike the downloaded-date path no empty fallback is
        // needed.
        return convertToString(deletedDate)
    }
}
