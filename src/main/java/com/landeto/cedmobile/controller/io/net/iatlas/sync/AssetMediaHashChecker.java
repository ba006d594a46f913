package com.landeto.cedmobile.controller.io.net.iatlas.sync;

import com.landeto.cedmobile.controller.util.FileUtil;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.BookVO;

import java.util.List;
import java.util.Vector;

/**
 * Compares the books just fetched from iAtlas with the saved ones and finds the downloaded assets
 * whose media changed on the server (same book and asset ID, another media hash).
 */
public class AssetMediaHashChecker {

    private final List<BookVO> newBooks;
    private final Vector<CEPBookVO> savedBooks;

    public AssetMediaHashChecker(List<BookVO> newBooks, Vector<CEPBookVO> savedBooks) {
        this.newBooks = newBooks;
        this.savedBooks = savedBooks;
    }

    /**
     * @return the saved assets to download again, each carrying the server's new AssetVO
     */
    public Vector<CEPAssetVO> check() {
        Vector<CEPAssetVO> assetsToUpdate = new Vector<CEPAssetVO>();
        for (CEPBookVO savedBook : savedBooks) {
            BookVO newBook = findBook(savedBook.getiAtlasBook());
            // A saved book that is missing from the new list, or that came without assets, yields
            // no updates, so its assets are left as they are.
            if (newBook == null || newBook.getBookAssets() == null) {
                continue;
            }
            for (CEPAssetVO savedAsset : savedBook.getCepAssets()) {
                AssetVO oldAsset = savedAsset.getiAtlasAsset();
                AssetVO newAsset = findAsset(newBook.getBookAssets(), oldAsset.getAssetID());
                // A null new hash never counts as a change. An asset that is not downloaded is
                // skipped, so only files already on the device are fetched again.
                if (newAsset != null && newAsset.getAssetMediaHash() != null
                        && !newAsset.getAssetMediaHash().equals(oldAsset.getAssetMediaHash())
                        && FileUtil.isDownloaded(oldAsset)) {
                    // The new AssetVO is set on the copy, not on savedAsset.
                    CEPAssetVO update = new CEPAssetVO(savedAsset);
                    update.setiAtlasAsset(newAsset);
                    assetsToUpdate.add(update);
                }
            }
        }
        return assetsToUpdate;
    }

    /** Books are kept by book ID and edition type, as in the books table. */
    private BookVO findBook(BookVO savedBook) {
        for (BookVO book : newBooks) {
            // A book matches only when both book ID and edition type are equal; the first match
            // wins.
            if (book.getBookID().equals(savedBook.getBookID())
                    && book.getBookEditionType().equals(savedBook.getBookEditionType())) {
                return book;
            }
        }
        return null;
    }

    private static AssetVO findAsset(List<AssetVO> assets, String assetID) {
        // The first asset with an equal ID wins; the method returns null when none matches.
        for (AssetVO asset : assets) {
            if (asset.getAssetID().equals(assetID)) {
                return asset;
            }
        }
        return null;
    }
}
