/*
 * Serializable value holding two asset ids: the one a download was started from and the one
 * actually being downloaded; both are fixed at construction and only read afterwards.
 */
package com.landeto.cedmobile.model.ottoEvents;

import java.io.Serializable;

public class ResourceDownloadStart implements Serializable {

    private String initialAssetId;
    private String downloadingAssetId;

    public ResourceDownloadStart(String initialAssetId, String downloadingAssetId) {
        this.initialAssetId = initialAssetId;
        this.downloadingAssetId = downloadingAssetId;
    }

    public String getInitialAssetId() {
        return initialAssetId;
    }

    public String getDownloadingAssetId() {
        return downloadingAssetId;
    }

}
