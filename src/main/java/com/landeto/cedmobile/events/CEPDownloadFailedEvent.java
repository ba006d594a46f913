/*
 * Signals a failed asset download; progress is fixed at zero, so only the asset matters.
 */
package com.landeto.cedmobile.events;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;

public class CEPDownloadFailedEvent extends CEPAssetFileProgressEvent {
	public CEPDownloadFailedEvent(AssetDetailWrapper assetDetailWrapper) {
		super(assetDetailWrapper, 0);
	}
}
