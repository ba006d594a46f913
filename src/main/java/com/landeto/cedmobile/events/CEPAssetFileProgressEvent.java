/*
 * Immutable base event that pairs an asset wrapper with a progress value. The download, unzip and
 * failure event types extend it and only pass their values through to this constructor.
 */
package com.landeto.cedmobile.events;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;

public class CEPAssetFileProgressEvent {

	private final AssetDetailWrapper assetDetailWrapper;
	private final double progress;

	public CEPAssetFileProgressEvent(AssetDetailWrapper assetDetailWrapper, double progress) {
		this.assetDetailWrapper = assetDetailWrapper;
		this.progress = progress;
	}

	public AssetDetailWrapper getAssetDetailWrapper() {
		return assetDetailWrapper;
	}

	public double getProgress() {
		return progress;
	}
}
