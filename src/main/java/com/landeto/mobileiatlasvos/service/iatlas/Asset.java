/*
 * Declares read and write accessors for one asset's metadata: names, type codes, URLs, file
 * details, grade and tag lists, sequence and sizes. It carries no behaviour of its own; AssetVO
 * implements it, and callers reach asset data through these methods. A few members break the
 * get/set pairing, such as two void methods named like getters that take a list, and the pair
 * getAssetTags and getAssetTag.
 */
package com.landeto.mobileiatlasvos.service.iatlas;

import java.util.List;

public interface Asset {
	
	public List<String> getAssetMobileLaunchParams();

	/**
	 * Void overload that takes a list. In AssetVO it does nothing, so this method cannot replace
	 * the list the getter returns.
	 */
	public void getAssetMobileLaunchParams(List<String> assetMobileLaunchParams);
	
	public String getAssetName();

	public void setAssetName(String assetName);

	public List<String> getAssetGradeLevels();

	public void setAssetGradeLevels(List<String> assetGradeLevels);

	public List<String> getAssetTags();
	
	/**
	 * Same shape as the launch-params overload: it takes a list, returns nothing, and does nothing
	 * in AssetVO. There, setAssetTag is the method that stores tags.
	 */
	public void getAssetTags(List<String> assetTags);
	
	public List<String> getAssetMobileApps();
	
	public void setAssetMobileApps(List<String> assetMobileApps);

	
	/**
	 * In AssetVO this returns the raw tag field, which may be null, while getAssetTags swaps a
	 * null for an empty list.
	 */
	public List<String> getAssetTag();
	

	public void setAssetTag(List<String> assetTag);

	public List<String> getAssetTargetOS();
	

	public void setAssetTargetOS(List<String> assetTargetOS);
	

	public String getAssetCategory();

	public void setAssetCategory(String assetCategory);

	public String getAssetFileExt();
	

	public void setAssetFileExt(String assetFileExt);


	public String getAssetGroupCode();
	

	public void setAssetGroupCode(String assetGroupCode);

	public String getAssetLaunchParam();
	

	public void setAssetLaunchParam(String assetLaunchParam);
	

	public String getAssetLinkType();
	

	public void setAssetLinkType(String assetLinkType);
	

	public String getAssetMediaHash();
	

	public void setAssetMediaHash(String assetMediaHash);
	

	public String getAssetMediaURL();
	

	public void setAssetMediaURL(String assetMediaURL);
	

	public String getAssetPublishedDate();
	

	public void setAssetPublishedDate(String assetPublishedDate);
	

	public String getAssetTeachingLevel();
	

	public void setAssetTeachingLevel(String assetTeachingLevel);
	

	public String getAssetTeachingPurpose();
	

	public void setAssetTeachingPurpose(String assetTeachingPurpose);
	

	public String getAssetThumbnailURL();
	

	public void setAssetThumbnailURL(String assetThumbnailURL);
	

	public String getAssetTargetAudience();
	

	public void setAssetTargetAudience(String assetTargetAudience);
	

	public String getAssetType();
	

	public void setAssetType(String assetType);
	

	public String getAssetURL();
	

	public void setAssetURL(String assetURL);
	

	/**
	 * Sizes, sequence and show-all use boxed types, so null means unset, and auto-unboxing a null
	 * value throws NullPointerException.
	 */
	public Long getAssetFileSize();
	

	public void setAssetFileSize(Long assetFileSize);
	

	public Long getAssetHeight();
	

	public void setAssetHeight(Long assetHeight);
	

	public Integer getAssetSequence();
	

	public void setAssetSequence(Integer assetSequence);
	

	public Long getAssetWidth();
	

	public void setAssetWidth(Long assetWidth);
	

	public Boolean getAssetShowAll();
	

	public void setAssetShowAll(Boolean assetShowAll);
	

	public String getAssetID();
	

	public void setAssetID(String assetID);
	
	public String getAssetDownloadType();
	
	public void setAssetDownloadType(String downloadType);
	
	public void setAssetLastAccessedDateForCurrentUser(String dateTime);
	
	public String getAssetLastAccessedDateForCurrentUser();
	

	public void setAssetLastAccessedPage(String dateTime);

	public String getAssetLastAccessedPage();
	
	public String getAssetNameAlternate();
	public void setAssetNameAlternate(String assetNameAlternate);

	/**
	 * Redeclares Object.toString, so implementers take on no extra obligation, because every class
	 * already has this method.
	 */
	public String toString();
	
}
