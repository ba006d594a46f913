/*
 * A child row for an asset that is still downloading. It holds the asset's name, its size in bytes
 * and a mutable progress value, and binds them into the downloading item layout.
 */
package com.landeto.cedmobile.view.adapter.downloader.rows

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.landeto.cedmobile.R

class AssetDownloadingRowVO(
        override val assetId: String,
        override val bookId: String,
        override val sequence: Int,
        override val parentAsset: String,
        val name: String,
        val fileSize: Long,
        var progress: Double = 0.0) : DownloadedBookItemRow {

    override fun fillData(view: View) {
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        val chapterTitle = view.findViewById<TextView>(R.id.txt_book_chapter_title)
        val downloadSize = view.findViewById<TextView>(R.id.txt_book_chapter_download_size)

        chapterTitle.text = name
        downloadSize.text = humanReadableFileSize(fileSize)
        // Determinate mode makes the bar draw the value set below; progress is truncated, so 42.9
        // shows as 42.
        progressBar.isIndeterminate = false
        progressBar.progress = progress.toInt()
    }

    override fun layout(): Int {
        return R.layout.list_downloader_item_downloading

    }
}
