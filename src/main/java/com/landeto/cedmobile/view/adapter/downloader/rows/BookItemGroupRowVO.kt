package com.landeto.cedmobile.view.adapter.downloader.rows

import com.landeto.cedmobile.model.mob.CEPAssetVO

/**
 * Group row for a book in the downloaded list.
 */
class BookItemGroupRowVO(asset: CEPAssetVO, username: String? = null, timeInMillis: Long? = null) : BookItemGroupRow(asset, username = username, timeInMillis = timeInMillis) {

    /**
     * Equality uses sequence, title, edition and cover, which decides which map key in the adapter
     * a row matches.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is BookItemGroupRowVO) {
            sequence == other.sequence && title == other.title && bookEditionType == other.bookEditionType && coverURL == other.coverURL
        } else {
            false
        }
    }

    /**
     * Edition and cover are added to the hash, as they also decide equality.
     */
    override fun hashCode(): Int {
        var result = sequence
        result = 31 * result + title.hashCode()
        result += bookEditionType.hashCode()
        result += coverURL?.hashCode() ?: 0
        return result
    }
}
