/*
 * Callbacks FileUtil.unzip uses to report the extracted directory path, or the ZipException that
 * stopped extraction.
 */
package com.landeto.cedmobile.controller.bookdetail;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;

import net.lingala.zip4j.exception.ZipException;

public interface UnzipObserver {
    void success(AssetDetailWrapper wrapper, String unzippedDirectoryPath);
    void failure(AssetDetailWrapper wrapper, ZipException e);
}
