/*
 * A base group row for a book in the downloads list, built on a CEPAssetVO whose inner asset
 * supplies title, edition, cover, size and id on every read. fillData binds the title, the edition
 * label and the cover image. For top-level books on tablets, and for books that isKitabooBook or
 * isVSBook accept, it replaces the expand arrow with a size and either a progress bar or download
 * info. The subclasses shown add their own equality and adjust the view after calling fillData.
 */
package com.landeto.cedmobile.view.adapter.downloader.rows

import android.app.Activity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.landeto.cedmobile.R
import com.landeto.cedmobile.controller.util.DisplayUtil
import com.landeto.cedmobile.model.mob.AssetDetailWrapper
import com.landeto.cedmobile.model.mob.CEPAssetVO
import com.squareup.picasso.Picasso
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

sealed class BookItemGroupRow(
        val asset: CEPAssetVO,
        var progress: Double? = 0.0,
        override var username: String? = null,
        override var timeInMillis: Long? = null
) : DownloadedBookGroupRow {


    /**
     * This answers the book-type and download-state checks below for the same asset.
     */
    private val assetWrapper = AssetDetailWrapper(asset)


    protected val sequence: Int
        get() = asset.getiAtlasAsset().assetSequence

    protected val title: String
        get() = asset.getiAtlasAsset().assetName

    protected val bookEditionType: String
        get() = asset.getiAtlasAsset().assetTargetAudience

    protected val coverURL: String?
        get() = asset.getiAtlasAsset().assetThumbnailURL

    override val assetId: String
        get() = asset.getiAtlasAsset().assetID

    override fun fillData(view: View, isExpanded: Boolean) {
        val title = view.findViewById<TextView>(R.id.txt_book_title)
        val edition = view.findViewById<TextView>(R.id.txt_book_edition)
        val cover = view.findViewById<ImageView>(R.id.book_cover)

        val indicator = view.findViewById<ImageView>(R.id.group_indicator)
        val progressContainer = view.findViewById<FrameLayout>(R.id.container_progress)

        val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        val fileSize = view.findViewById<TextView>(R.id.txt_book_download_size)
        val bookDownloadInfo = view.findViewById<TextView>(R.id.txt_book_download_info)


        val activity = view.context as? Activity
        // On phones the arrow goes only for isKitabooBook and isVSBook books; other groups keep it
        // and skip the size and progress.
        if (activity != null && ((isGroupParent() && DisplayUtil.isTablet(activity)) || isKitabooBook() || isVSBook())) {
            indicator.visibility = View.GONE // remove arrow
            fileSize.text = humanReadableFileSize(asset.getiAtlasAsset().assetFileSize) // set group row size and lastOpenedText for tabs

            if (isDownloaded()) {
                progressContainer.visibility = View.GONE
                bookDownloadInfo.visibility = View.VISIBLE
                bookDownloadInfo.text = String.format(view.context.getString(R.string.downloader_asset_info), username, time())
            } else {
                progressContainer.visibility = View.VISIBLE
                // A null progress leaves the bar at its current value.
                progress?.let { progressBar.progress = it.toInt() }
            }
        }

        if (isExpanded) {
            // The adapter inflates a fresh view each time, so a 90 degree turn from rest with zero
            // duration shows the arrow turned a quarter at once for expanded groups.
            indicator.animate().rotationBy(90f)
                    .setDuration(0L)
                    .setInterpolator(LinearInterpolator()).start()
        }

        title.text = this.title
        edition.text = edition()
        Picasso.with(view.context).load(coverURL)
                .placeholder(R.drawable.default_thumbnail_240)
                .error(R.drawable.default_thumbnail_240)
                .into(cover)
    }

    override fun layout(): Int {
        return R.layout.list_downloader_group_book
    }

    private fun edition(): String {
        val audience = "Teacher Edition".toUpperCase(Locale.ROOT)
        // This drops the last character of bookEditionType, which must be non-empty, and looks for
        // the rest in the upper-cased label. Case matters, so TEACHER gives TEACHE and Teacher
        // Edition, while Teacher gives Student Edition.
        val audience1 = bookEditionType.substring(0, bookEditionType.length - 1)

        return if (audience.contains(audience1)) "Teacher Edition" else "Student Edition"
    }

    protected fun isGroupParent(): Boolean {
        // A book with no parent asset and a group code other than F counts as a top-level group.
        return asset.parentAsset.isEmpty() && asset.getiAtlasAsset().assetGroupCode != "F"
    }

    protected fun isKitabooBook(): Boolean {
        return assetWrapper.isKitabooBook()
    }

    protected fun isPDFBook(): Boolean {
        return assetWrapper.isPDFBook()
    }

    protected fun isVSBook(): Boolean {
        return assetWrapper.isVSBook()
    }

    private fun isDownloaded(): Boolean {
        return assetWrapper.isDownloaded()
    }

    private fun isDownloading(): Boolean {
        return assetWrapper.isDownloading()
    }

    // size in bytes shown as megabytes with two decimals
    private fun humanReadableFileSize(fileSize: Long?): String {
        return fileSize?.let {
            // Going through the double's string lets BigDecimal round the decimal value: 2345000
            // bytes gives 2.345, which HALF_EVEN rounds to 2.34 MB. A null size gives No info.
            BigDecimal((it.toDouble() / 1E6).toString()).setScale(2, RoundingMode.HALF_EVEN).toString() + " MB"
        } ?: "No info"
    }

}
