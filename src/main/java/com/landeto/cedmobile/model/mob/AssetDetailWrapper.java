/*
 * Wraps a CEPAssetVO with local download state: a status, lazily loaded file data, a PDF flag, a
 * download id and a last-update time. Status starts as UNSET, and internalGetStatus resolves it
 * from disk on the first read. It first checks for a partial zip, then for a finished download.
 * After that the status is cached until a mark method or setStatus changes it. The asset folder
 * and destination paths are built from the app's assets directory plus the asset id. The book-type
 * checks combine parsed file data with BookFileUtil probes of that folder.
 */
package com.landeto.cedmobile.model.mob;

import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.util.BookFileUtil;
import com.landeto.cedmobile.controller.util.FileUtil;
import com.landeto.clo.exception.DataImportException;
import com.landeto.downloaderlibrary.utils.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class AssetDetailWrapper implements Serializable {
    private static final String TAG = "AssetDetailWrapper";

    /**
     * UNSET means the status has not been checked on disk yet; internalGetStatus returns every
     * other value unchanged.
     */
    public enum Status {
        NOT_DOWNLOADED,
        DOWNLOADING,
        FAILED,
        DOWNLOADED,
        UNZIPPING,
        DOWNLOADED_NOT_UNZIPPED,
        CANCELED,
        UNSET,
    }

    public final CEPAssetVO asset;

    protected Status status;

    protected AssetFileData fileData;

    /**
     * Refreshed only by internalGetStatus when it resolves UNSET to DOWNLOADED, by markDownloaded,
     * and by calculateValidPDF. Otherwise it stays false.
     */
    private boolean isValidPDF = false;

    private long downloadId; //the download id associated with asset

    private long lastUpdated; //time of last update

    public AssetDetailWrapper(CEPAssetVO assetVo) {
        this.asset = assetVo;

        status = Status.UNSET;
    }

    private Status internalGetStatus() {
        // Disk is probed only while the status is UNSET. Later calls return the cached value even
        // if the files change.
        if (status == Status.UNSET) {
            File dir = new File(getAssetDir());
            // The partial zip is looked for inside the asset folder under the folder's own name.
            // For example, for the folder .../assets/123 the check is on .../assets/123/123.zip.
            int lastSlashIdx = dir.getAbsolutePath().lastIndexOf("/");
            String dirName = dir.getAbsolutePath().substring(lastSlashIdx + 1);

            // A partial download takes priority over a finished one, so a folder that has both
            // reports DOWNLOADING.
            if (FileUtils.isPartialDownloaded(new File(dir.getAbsolutePath() + File.separator + dirName + ".zip").getAbsolutePath())) {
                status = Status.DOWNLOADING;
            } else if (FileUtil.isDownloaded(this.asset.getiAtlasAsset())) {
                status = Status.DOWNLOADED;
            } else {
                status = Status.NOT_DOWNLOADED;
            }
            //Update the isValidPDF var if the asset has been downloaded.
            if(status == Status.DOWNLOADED){
                isValidPDF = isPDFBook();
            }
        }

        return status;
    }

    public boolean isDownloaded() {
        return Status.DOWNLOADED == internalGetStatus();
    }

    /**
     * Returns the cached flag without touching disk, so it reads false until one of the refreshing
     * paths has run.
     */
    public boolean isValidPDF() {
        return isValidPDF;
    }

    /**
     * Calculates whether the book is a valid PDF, and updates the internal
     * isValidPDF boolean accordingly.
     * @return (boolean) whether the asset folder holds a valid PDF.
     */
    public boolean calculateValidPDF(){
        isValidPDF = isPDFBook();

        return isValidPDF;
    }

    public boolean calculateIsVSBook() {
        return isVSBook();
    }

    public boolean calcuateValidKitabooBook() {
        return isKitabooBook();
    }

    public boolean isDownloading() {
        return Status.DOWNLOADING == internalGetStatus();
    }

    public boolean isCanceled() { return Status.CANCELED == internalGetStatus(); }

    public boolean isFailed() { return Status.FAILED == internalGetStatus(); }

    public boolean isUnzipping() {
        return Status.UNZIPPING == internalGetStatus();
    }

    public Status getStatus() {
        return internalGetStatus();
    }

    /**
     * Setting UNSET here makes the next status read probe disk again.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    public void markCancelDownload(){
        this.status = Status.CANCELED;
    }

    public void markDownloaded() {
        this.status = Status.DOWNLOADED;

        //Update the isValidPDF var that tells whether it's a valid pdf type.
        isValidPDF = isPDFBook();
    }

    public void markDownloading() {
        this.status = Status.DOWNLOADING;
    }

    public void markFailed() {
        this.status = Status.FAILED;
    }

    public void markNotDownloaded() {
        this.status = Status.NOT_DOWNLOADED;
    }

    public void markUnzipping() {
        this.status = Status.UNZIPPING;
    }

    public void markDownloadedNotUnzipped() {
        this.status = Status.DOWNLOADED_NOT_UNZIPPED;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long id) {
        this.downloadId = id;
    }

    public String getDownloadUriString() {
        final String assetMediaUrl = this.asset.getiAtlasAsset().getAssetMediaURL();

        //If we have a local url, append to environment root.
        if(assetMediaUrl != null && (!assetMediaUrl.contains("https://")))
            return "https://" + AppConfig.getEnvironment().getHost() + assetMediaUrl;
        else
            return assetMediaUrl;
    }

    /**
     * Get the asset directory
     *
     * @return full asset dir (assets dir followed by the asset id)
     */
    public String getAssetDir() {
        final StringBuilder sb = new StringBuilder();

        sb.append(AppConfig.getAssetsDir());
        sb.append(File.separator);
        sb.append(this.asset.getiAtlasAsset().getAssetID());

        return sb.toString();
    }

    /**
     * @return full destination file path (e.g. ASSET_DIR/ASSET_ID.ext)
     */
    public String getDestinationFilePath() {
        return getAssetDir() + File.separator + getDestinationFilename();
    }

    /**
     * @return just the filename and extension (e.g. ASSET_ID.ext)
     */
    public String getDestinationFilename() {
        return this.asset.getiAtlasAsset().getAssetID() + "." + this.asset.getiAtlasAsset().getAssetFileExt();
    }

    /**
     * Builds one wrapper per asset in list order, each starting as UNSET. A null list yields an
     * empty Vector.
     */
    public static Vector<AssetDetailWrapper> wrap(List<CEPAssetVO> assets) {

        final Vector<AssetDetailWrapper> wrappers = new Vector<AssetDetailWrapper>();

        if (assets != null)
            for (CEPAssetVO asset : assets)
                wrappers.add(new AssetDetailWrapper(asset));

        return wrappers;
    }

    public AssetFileData getAssetFileData() {
        // File data is loaded once and cached. A DataImportException is printed and leaves the
        // field null, so the next call tries again. An IllegalStateException, raised when the
        // folder holds several supported files, is not caught here.
        if (fileData == null) {

            try {
                fileData = AssetFileData.getAssetFileData(this);
            } catch (DataImportException e) {
                e.printStackTrace();
            }
        }
        return fileData;
    }

    public void setAssetFileData(AssetFileData fileData) {
        this.fileData = fileData;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isPDFBook() {
        return BookFileUtil.isPDFBook(this.getAssetDir());
    }

    public boolean isKitabooBook() {
        String path = this.getAssetDir();

        // When no file data is loaded, FileUtil.setWrapperDataType is given the folder path, and
        // the file data is then read again.
        if (this.getAssetFileData() == null) {
            FileUtil.setWrapperDataType(this, path);
        }

        final boolean isKitaboo = this.getAssetFileData() != null
                && this.getAssetFileData().getFiletype() != null
                && this.getAssetFileData().getFiletype() == SupportedAssetFileType.KITABOO;

        final boolean isValidKitaboo;
        // The status field is read directly, so an UNSET status is not resolved here and counts as
        // not downloaded. Only when the status is DOWNLOADED must the folder also pass
        // BookFileUtil.isKitabooBook.
        if (status == Status.DOWNLOADED) {
            /* Valid == downloaded and is kitaboo */
            isValidKitaboo = BookFileUtil.isKitabooBook(path) && isKitaboo;
        } else {
            isValidKitaboo = isKitaboo;
        }

        return isValidKitaboo;
    }

    public boolean isVSBook() {
        String path = this.getAssetDir();

        if (this.getAssetFileData() == null) {
            FileUtil.setWrapperDataType(this, path);
        }

        final boolean isVsBook = this.getAssetFileData() != null
                && this.getAssetFileData().getFiletype() != null
                && this.getAssetFileData().getFiletype() == SupportedAssetFileType.VSBOOK;

        // Either the folder probe or the file data type is enough here. The Kitaboo check instead
        // needs both when the asset is downloaded.
        final boolean isRealVsBook = BookFileUtil.isVSBook(path) || isVsBook;

        return isRealVsBook;
    }

    @Override
    public String toString() {
        // Prints the raw status field, so a status that has not been resolved shows as UNSET.
        return "AssetDetailWrapper {"
                + "asset=" + asset
                + ", status=" + status
                + ", fileData=" + fileData
                + ", isValidPDF=" + isValidPDF
                + ", downloadId=" + downloadId
                + ", lastUpdated=" + lastUpdated
                + "}";
    }
}
