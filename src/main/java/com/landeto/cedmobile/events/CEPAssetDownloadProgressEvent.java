/*
 * Marks asset download progress as its own event type, apart from unzip progress events.
 */
package com.landeto.cedmobile.events;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;

public class CEPAssetDownloadProgressEvent extends CEPAssetFileProgressEvent {
	public CEPAssetDownloadProgressEvent(AssetDetailWrapper assetDetailWrapper, double progress) {
		super(assetDetailWrapper, progress);
	}
}
