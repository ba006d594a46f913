/*
 * A group row for a removed book. It draws like the base book group row, then hides the progress
 * area; on tablets, for a top-level book, it also swaps the arrow for removal info with the user
 * and time. It only equals other deleted rows, so it never matches a regular group row key.
 */
package com.landeto.cedmobile.view.adapter.downloader.rows

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.landeto.cedmobile.R
import com.landeto.cedmobile.controller.util.DisplayUtil
import com.landeto.cedmobile.model.mob.CEPAssetVO

/**
 * No time reaches the base class, so time() gives an empty string until timeInMillis is set.
 */
class BookItemDeletedGroupRow(asset: CEPAssetVO, username: String? = null) : BookItemGroupRow(asset, username = username) {


    override fun fillData(view: View, isExpanded: Boolean) {
        super.fillData(view, isExpanded)

        val progressContainer = view.findViewById<FrameLayout>(R.id.container_progress)
        val indicator = view.findViewById<ImageView>(R.id.group_indicator)
        val bookDownloadInfo = view.findViewById<TextView>(R.id.txt_book_download_info)

        progressContainer.visibility = View.GONE

        // A context that is not an Activity skips this branch and keeps whatever the base class
        // set for the indicator.
        val activity = view.context as? Activity
        if (activity != null && isGroupParent() && DisplayUtil.isTablet(activity)) {
            indicator.visibility = View.GONE // remove arrow for tabs
            bookDownloadInfo.text = String.format(view.context.getString(R.string.downloader_asset_remove_info), username, time())
            bookDownloadInfo.visibility = View.VISIBLE
        }
    }

    /**
     * Equality uses sequence, title, edition and cover, the fields that feed the hash.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is BookItemDeletedGroupRow) {
            sequence == other.sequence && title == other.title && bookEditionType == other.bookEditionType && coverURL == other.coverURL
        } else {
            false
        }
    }

    /**
     * Edition and cover also feed the hash, as they also decide equality.
     */
    override fun hashCode(): Int {
        var result = sequence
        result = 31 * result + title.hashCode()
        result += bookEditionType.hashCode()
        result += coverURL?.hashCode() ?: 0
        return result
    }
}
