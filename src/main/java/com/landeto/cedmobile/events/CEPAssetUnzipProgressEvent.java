/*
 * Marks asset unzip progress as its own event type, passing wrapper and value through.
 */
package com.landeto.cedmobile.events;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;

public class CEPAssetUnzipProgressEvent extends CEPAssetFileProgressEvent {
	public CEPAssetUnzipProgressEvent(AssetDetailWrapper assetVO, double progress) {
		super(assetVO, progress);
	}
}
