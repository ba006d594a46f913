/*
 * Provides two stateless helpers over book detail data, callable from Java as static methods. One
 * keeps the assets whose bookId equals a given id. The other returns the position of the chapter
 * that owns a given asset id.
 */
package com.landeto.cedmobile.controller.bookdetail

import com.landeto.cedmobile.model.mob.BookDetailVO
import com.landeto.cedmobile.model.mob.CEPAssetVO

class BookDetailController
{
    companion object
    {
        @JvmStatic
        fun filterAssets(assets: List<CEPAssetVO>, bookId: String): List<CEPAssetVO> {
            // Builds a new list in the input order, so an empty result means no asset matched.
            val filteredAssets = mutableListOf<CEPAssetVO>()
            for (asset in assets) {
                if (asset.bookId == bookId) {
                    filteredAssets.add(asset)
                }
            }
            return filteredAssets
        }

        @JvmStatic
        fun getChapter(
            childAsset: List<BookDetailVO>,
            assetIdUpdated: String,
        ): Int {
            // Stays -1 when neither pass finds the id.
            var index = -1

            // Match chapter using matching asset id when selected asset is chapter
            for ((count, bookDetail) in childAsset.withIndex()) {
                val bookDetails = bookDetail.parentBook
                val assetIds = bookDetails.asset.getiAtlasAsset().assetID
                if (assetIds == assetIdUpdated) {
                    index = count
                    break
                }
            }

            // Otherwise look for the asset among each chapter's child assets
            if (index == -1) {
                for ((count, bookDetail) in childAsset.withIndex()) {
                    val chapterAsset = bookDetail.chapterAssets
                    // A null chapterAssets list is skipped, and any stops at the first matching
                    // child; e.g. a match in the third chapter's children sets index to 2.
                    chapterAsset?.any { assetObj ->
                        val assetIds = assetObj.asset.getiAtlasAsset().assetID
                        if (assetIds == assetIdUpdated) {
                            index = count
                            return@any true
                        }
                        return@any false
                    }
                    // Stops the outer loop at the first chapter whose children matched.
                    if (index != -1) {
                        break
                    }
                }
            }

            return index
        }
    }
}
