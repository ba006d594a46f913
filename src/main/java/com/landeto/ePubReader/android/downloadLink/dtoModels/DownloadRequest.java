/*
 * Mutable holder for the four values that DownloadLinkActivity.createDownloadLinkIntent copies
 * one-to-one into Intent extras: which data source to download, the CFI handle to jump to
 * afterwards, and two flags that pick the download screen's title and whether the download starts
 * on its own.
 */
package com.landeto.ePubReader.android.downloadLink.dtoModels;

public class DownloadRequest {

    private int dataSrcIndex;
    private long cfiRef;
    private boolean isLaunchingSDKWithCFI;
    private boolean autoStartDownload;

    /**
     * DefaultOnLinkResolvedListener passes false for both flags, so its requests show the source's
     * title and wait for a tap.
     */
    public DownloadRequest(int dataSrcIndex, long cfiRef, boolean isLaunchingSDKWithCFI, boolean autoStartDownload) {
        this.dataSrcIndex = dataSrcIndex;
        this.cfiRef = cfiRef;
        this.isLaunchingSDKWithCFI = isLaunchingSDKWithCFI;
        this.autoStartDownload = autoStartDownload;
    }

    public int getDataSrcIndex() {
        return dataSrcIndex;
    }

    public void setDataSrcIndex(int dataSrcIndex) {
        this.dataSrcIndex = dataSrcIndex;
    }

    public long getCfiRef() {
        return cfiRef;
    }

    public void setCfiRef(long cfiRef) {
        this.cfiRef = cfiRef;
    }

    public boolean isLaunchingSDKWithCFI() {
        return isLaunchingSDKWithCFI;
    }

    public void setLaunchingSDKWithCFI(boolean launchingSDKWithCFI) {
        isLaunchingSDKWithCFI = launchingSDKWithCFI;
    }

    public boolean isAutoStartDownload() {
        return autoStartDownload;
    }

    public void setAutoStartDownload(boolean autoStartDownload) {
        this.autoStartDownload = autoStartDownload;
    }
}
