package com.landeto.mobileiatlasvos.service.iatlas.interfaces;

import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;

import java.util.ArrayList;

/**
 * A general grouping of resources objects.
 */

public interface Resource {
	
	/**
	 * Get a list of all Libraries in the group	
	 * @return list of LibraryVO objects
	 */
	ArrayList<LibraryVO> getLibraryList();
	
	/** 	
	 * @return how to display the asset group name.
	 */
	String getResourceDisplayName();
	
	/** 
	 * @return list of assets in the group
	 */
	ArrayList<AssetVO> getAssetList();

	/**
	 * @return thumbnail to use for the resource
	 */
	String getResourceThumbnailUri();

}
