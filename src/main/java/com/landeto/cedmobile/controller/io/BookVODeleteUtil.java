package com.landeto.cedmobile.controller.io;

import android.app.Activity;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.model.exception.DownloadBusyException;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.cedmobile.model.mob.TaskCompletedListener;

import java.util.Vector;

/**
 * Helper for removing a downloaded book; it checks the book's assets first and then hands the
 * removal to the asset manager.
 */
public class BookVODeleteUtil {

    /**
     * Queue all of the book's assets for removal.
     *
     * @throws DownloadBusyException if any asset of the book is still downloading or unzipping
     */
    public static void delete(final Activity context, final CEPBookVO cepBookVO, final TaskCompletedListener<Boolean> result) throws DownloadBusyException {
        // Refuse to delete while any asset is still downloading or unzipping
        Vector<AssetDetailWrapper> wrappersForBook = Bookbag.getAssets(cepBookVO);
        for (AssetDetailWrapper wrapper : wrappersForBook) {
            if (wrapper.isDownloading() || wrapper.isUnzipping()) {
                throw new DownloadBusyException(context.getString(R.string.exception_cant_erase));
            }
        }

        // Passing true removes the files from disk along with the download tracking and each asset's
        // status, and the work runs on a background thread that reports through result.
        CEPAssetManager.deleteAssetsWLib(wrappersForBook, true, result);

    }
}
