package com.landeto.cedmobile.view.adapter.bookdetail;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;

/**
 * Callback interface for download actions on an {@link AssetDetailWrapper}.
 */
public interface ExpandableBookDetailListAdapterListener {
	
	
	/**
	 * Used to notify the asset list controller that it should cancel
	 * a non-completed download for the given asset.
	 * @param wrapper 
	 * 		The {@link AssetDetailWrapper} corresponding to the given asset
	 */
	public void onCancelDownload(AssetDetailWrapper wrapper);
}
