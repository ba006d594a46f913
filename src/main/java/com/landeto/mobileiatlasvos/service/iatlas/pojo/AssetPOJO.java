/*
 * Read-only holder for asset data from a REST response: the fields are private, have no setters
 * and are never assigned here, so they stay null until filled by field-level population whose
 * names must match the response keys. Every field uses an object type, so a value missing from the
 * response remains null instead of defaulting to 0 or false. The getters hand back the stored
 * lists themselves, so changes a caller makes to a returned list show up in this object.
 */
package com.landeto.mobileiatlasvos.service.iatlas.pojo;

import java.util.List;

/**
 * POJO that REST response data is extracted into directly.
 * Field names must match what REST returns.
 */
public class AssetPOJO {
	
	/**
	 * Boolean wrapper, so callers must check for null before unboxing to boolean, or a
	 * NullPointerException is thrown.
	 */
	private Boolean	 assetShowAll;
	/**
	 * Multi-valued fields arrive as lists of strings and are null rather than empty when the
	 * response omits them.
	 */
	private List<String> assetTargetOS;
	private List<String> assetMobileLaunchParams;
	private List<String> assetMobileApps;
	private String assetLinkType;
	private String assetLaunchParam;
	private String assetExternalSystem;
	private String assetProductCode;
	private List<String> assetGradeLevels;
	private String assetGroupCode;
	private String assetMediaHash;
	private List<String> assetTag;
	private String assetCategory;
	private String assetFileExt;
	/**
	 * File size is a Long, so values above the int maximum of 2147483647 still fit; like the
	 * Integer fields below, it is null when absent.
	 */
	private Long   assetFileSize;
	private Integer assetHeight;
	private Integer assetWidth;
	private String assetMediaURL;
	private String assetName;
	private String assetTargetAudience;
	private String assetTeachingLevel;
	private String assetTeachingPurpose;
	private String assetThumbnailURL;
	private String assetType;
	private String assetURL;
	private String assetID;
	private Integer assetSequence;
	/**
	 * The published date is kept as the raw response string; no parsing or format check happens in
	 * this class.
	 */
	private String assetPublishedDate;
	private String assetNameAlternate;

	// Getters
	public Boolean getAssetShowAll() {
		return assetShowAll;
	}
	public List<String> getAssetTargetOS() {
		return assetTargetOS;
	}
	public List<String> getAssetMobileLaunchParams() {
		return assetMobileLaunchParams;
	}
	public List<String> getAssetMobileApps() {
		return assetMobileApps;
	}
	public String getAssetLinkType() {
		return assetLinkType;
	}
	public String getAssetLaunchParam() {
		return assetLaunchParam;
	}
	public String getAssetExternalSystem() {
		return assetExternalSystem;
	}
	public String getAssetProductCode() {
		return assetProductCode;
	}
	public List<String> getAssetGradeLevels() {
		return assetGradeLevels;
	}
	public String getAssetGroupCode() {
		return assetGroupCode;
	}
	public String getAssetMediaHash() {
		return assetMediaHash;
	}
	public List<String> getAssetTag() {
		return assetTag;
	}
	public String getAssetCategory() {
		return assetCategory;
	}
	public String getAssetFileExt() {
		return assetFileExt;
	}
	public Long getAssetFileSize() {
		return assetFileSize;
	}
	public Integer getAssetHeight() {
		return assetHeight;
	}
	public Integer getAssetWidth() {
		return assetWidth;
	}
	public String getAssetMediaURL() {
		return assetMediaURL;
	}
	public String getAssetName() {
		return assetName;
	}
	public String getAssetTargetAudience() {
		return assetTargetAudience;
	}
	public String getAssetTeachingLevel() {
		return assetTeachingLevel;
	}
	public String getAssetTeachingPurpose() {
		return assetTeachingPurpose;
	}
	public String getAssetThumbnailURL() {
		return assetThumbnailURL;
	}
	public String getAssetType() {
		return assetType;
	}
	public String getAssetURL() {
		return assetURL;
	}
	public String getAssetID() {
		return assetID;
	}
	public Integer getAssetSequence() {
		return assetSequence;
	}
	public String getAssetPublishedDate() {
		return assetPublishedDate;
	}
	public String getAssetNameAlternate() {
		return assetNameAlternate;
	}

}
