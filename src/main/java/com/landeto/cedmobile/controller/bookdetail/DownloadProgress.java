/*
 * Keeps process-wide, lazily created state about downloads that screens and receivers share
 * through getInstance. It maps destination strings to progress bars and to DownloadManager ids. It
 * also keeps asset IDs being updated or canceled, and destination file names being unzipped.
 * BookDownloadEventReceiver uses the unzipping list to skip duplicate extraction and the canceling
 * list when a download fails.
 */
package com.landeto.cedmobile.controller.bookdetail;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common representation of downloads in progress.
 */
public class DownloadProgress{
    private static final String TAG = DownloadProgress.class.getSimpleName();

    private static DownloadProgress instance;

    /**
     * Keyed by whatever destination string callers pass; addCancelingWrapper removes by the
     * wrapper's destination file path.
     */
    private HashMap<String, CircularProgressBar> downloadsInProgress = new HashMap<>();

    /**
     * The lists allow duplicates, and List.remove drops only the first match, so adding a value
     * twice needs two removals to clear it.
     */
    private List<AssetDetailWrapper> updatingAssets = new ArrayList<>();
    private List<String> cancelingAssets = new ArrayList<>();
    private List<String> unzippingAssets = new ArrayList<>();
    private Map<String, Long> downloadIds = new HashMap<>();

    protected DownloadProgress() {
    }

    public static DownloadProgress getInstance() {

        if(instance == null) {
            // Created on the first call; later calls return the same object.
            instance = new DownloadProgress();
        }

        return instance;
    }

    /**
     * Associates a circular progress bar with a destination file.
     *
     * @param destinationFile UID of the downloaded file.
     * @param progressView    The CircularProgressBar view to associate.
     */
    public void addProgressView(String destinationFile, CircularProgressBar progressView) {
        downloadsInProgress.put(destinationFile, progressView);
    }

    /**
     * Remove the progress view of the given destination.
     *
     * @param destinationFile UID of the downloaded file.
     */
    public void removeProgressView(String destinationFile) {
        downloadsInProgress.remove(destinationFile);
    }

    public CircularProgressBar getProgressViewByDestination(String destination) {
        return downloadsInProgress.get(destination);
    }

    public boolean containsProgressView(String destinationFile) {
        return downloadsInProgress.containsKey(destinationFile);
    }

    public void addDownloadId(String destinationFile, long downloadId) {
        downloadIds.put(destinationFile, downloadId);
    }

    public void removeDownloadId(String destinationFile) {
        downloadIds.remove(destinationFile);
    }

    /**
     * @return Whether any progress view is currently registered.
     */
    public boolean hasDownloadsInProgress() {
        return !downloadsInProgress.isEmpty();
    }

    /**
     * Returns 0 when no id is stored for the key, the same value the receiver gets when an intent
     * has no download id.
     */
    public long getDownloadId(String asset) {
        if (!downloadIds.isEmpty() && downloadIds.get(asset) != null) {
            return downloadIds.get(asset);
        }

        return 0;
    }

    public void addUpdatingWrapper(AssetDetailWrapper wrapper) {
        updatingAssets.add(wrapper);
    }

    /**
     * Matches by asset ID rather than by identity, so a different wrapper object for the same
     * asset counts as updating.
     */
    public boolean isWrapperUpdating(AssetDetailWrapper wrapper) {
        String assetID = wrapper.asset.getiAtlasAsset().getAssetID();
        for(AssetDetailWrapper updatingWrapper : updatingAssets) {
            if (updatingWrapper.asset.getiAtlasAsset().getAssetID().equals(assetID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the list without any wrapper whose asset ID matches and swaps it in, so every
     * duplicate is removed. In contrast, addCancelingWrapper removes only the first equal wrapper.
     */
    public synchronized void removeWrapperFromUpdatingList(AssetDetailWrapper wrapper) {
        String assetID = wrapper.asset.getiAtlasAsset().getAssetID();
        List<AssetDetailWrapper> newList = new ArrayList<>();
        for(AssetDetailWrapper updatingWrapper : updatingAssets) {
            if (!updatingWrapper.asset.getiAtlasAsset().getAssetID().equals(assetID)) {
                newList.add(updatingWrapper);
            }
        }
        updatingAssets = newList;
    }

    /**
     * Canceling records the asset ID, drops the progress view by destination file path, and takes
     * the wrapper off the updating list.
     */
    public void addCancelingWrapper(AssetDetailWrapper wrapper) {
        cancelingAssets.add(wrapper.asset.getiAtlasAsset().getAssetID());
        downloadsInProgress.remove(wrapper.getDestinationFilePath());
        updatingAssets.remove(wrapper);
    }

    public void removeCancelingWrapper(AssetDetailWrapper wrapper) {
        cancelingAssets.remove(wrapper.asset.getiAtlasAsset().getAssetID());
    }

    /**
     * Returns the live list, so callers see later changes and any change they make alters this
     * state.
     */
    public List<String> getCancelingWrappers() {
        return cancelingAssets;
    }

    public void addUnzippingWrapper(AssetDetailWrapper wrapper) {
        unzippingAssets.add(wrapper.getDestinationFilename());
    }

    public void removeUnzippingWrapper(AssetDetailWrapper wrapper) {
        unzippingAssets.remove(wrapper.getDestinationFilename());
    }

    /**
     * Returns the live list of destination file names that BookDownloadEventReceiver checks before
     * starting an unzip.
     */
    public List<String> getUnzippingWrappers() {
        return unzippingAssets;
    }
}
