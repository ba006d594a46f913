/*
 * Holds one asset's metadata as mutable fields and fills them from another AssetVO, from an
 * AssetPOJO, or through setters. Several setters do nothing, so download type, last-accessed date
 * and last-accessed page come only from the copy constructor, and bookId has no setter at all.
 * Equality looks at four fields: ID, media hash, published date and type. Ordering looks only at
 * assetSequence, so sorting and equals can disagree. As a Resource it reports assetName as its
 * display name and assetThumbnailURL as its thumbnail, and it hands out new empty library and
 * asset lists on every call.
 */
package com.landeto.mobileiatlasvos.service.iatlas;

import com.landeto.mobileiatlasvos.service.iatlas.interfaces.Resource;
import com.landeto.mobileiatlasvos.service.iatlas.pojo.AssetPOJO;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class AssetVO extends VObase implements Asset, Comparable<Object>,Resource{

	/**
	 * Each field starts null, and nothing in this class checks, trims or normalizes the values
	 * stored.
	 */
	private String assetType = null;
	private String assetCategory = null;
	private String assetName = null;
	private String assetNameAlternate = null;

	private String assetFileExt = null;
	private Long assetFileSize = null;	
	private String assetGroupCode = null;
	private String assetPublishedDate = null;

    /**
     * Set only by the copy constructor, because setAssetLastAccessedDateForCurrentUser ignores its
     * argument.
     */
    private String assetCurrentUserLastAccessedDate = null;

	private String assetID = null;
	private String assetMediaURL = null;

	private String assetTargetAudience = null;
	private List<String> assetTargetOS;

	private List<String> assetMobileApps;
	/**
	 * Returns the stored list object itself, which may be null. Changes made to it change this
	 * asset.
	 */
	public List<String> getAssetMobileApps() {
		return assetMobileApps;
	}

	/**
	 * Ignores its argument, so mobile apps come only from one of the two constructors.
	 */
	public void setAssetMobileApps(List<String> assetMobileApps) {
		; // no-op
	}

	private List<String> assetMobileLaunchParams;

	private List<String> assetTag;
	private Integer assetSequence;
	private String assetThumbnailURL;
	private String assetTeachingLevel;
	/**
	 * Filled only by the copy constructor, because setAssetDownloadType does nothing. It stays
	 * null for objects built from a POJO or with no arguments.
	 */
	private String assetDownloadType;

	public String getAssetDownloadType() {
		return assetDownloadType;
	}

	private String assetMediaHash;
	
	private String assetLastAccessedPage;

	/**
	 * Has a getter but no setter, so it is only set by the copy constructor.
	 */
	private String bookId;

	public String getBookId() {
		return bookId;
	}

	private String assetURL;
	private List<String> assetGradeLevels;

	private Boolean assetShowAll;
	private String assetTeachingPurpose;

	private String assetLinkType;
	private String assetLaunchParam;

	/**
	 * Leaves every field null. Later setters fill most fields, but the fields whose setters do
	 * nothing stay null.
	 */
	public AssetVO( )
	{

	}

	/**
	 * Shallow copy: list fields share the same list objects as vo, so changing one list changes
	 * both. getAssetTags() also gives vo an empty tag list if it had none.
	 */
	public AssetVO( AssetVO vo)
	{
		 assetType = vo.getAssetType();
		 assetCategory = vo.getAssetCategory();
		 assetName = vo.getAssetName();
         assetNameAlternate = vo.getAssetNameAlternate();

		 assetFileExt = vo.getAssetFileExt();
		 assetFileSize = vo.getAssetFileSize();
		 assetGroupCode = vo.getAssetGroupCode();
		 assetPublishedDate = vo.getAssetPublishedDate();

         assetCurrentUserLastAccessedDate = vo.getAssetLastAccessedDateForCurrentUser();

		 assetID = vo.getAssetID();
		 assetMediaURL = vo.getAssetMediaURL();
		 assetTargetAudience = vo.getAssetTargetAudience();
         assetTargetOS = vo.getAssetTargetOS();
		 assetMobileApps = vo.getAssetMobileApps();
		assetMobileLaunchParams = vo.getAssetMobileLaunchParams();
		assetTag = vo.getAssetTags();
		assetSequence = vo.getAssetSequence();
		assetThumbnailURL = vo.getAssetThumbnailURL();
		assetTeachingLevel = vo.getAssetTeachingLevel();
		assetDownloadType = vo.getAssetDownloadType();
		assetMediaHash = vo.getAssetMediaHash();
		assetLastAccessedPage = vo.getAssetLastAccessedPage();

		bookId = vo.getBookId();
		assetURL = vo.getAssetURL();
		assetGradeLevels = vo.getAssetGradeLevels();
		assetShowAll = vo.getAssetShowAll();
		assetTeachingPurpose = vo.getAssetTeachingPurpose();
		assetLinkType = vo.getAssetLinkType();
		assetLaunchParam = vo.getAssetLaunchParam();
		assetHeight = vo.getAssetHeight();
		assetWidth = vo.getAssetWidth();
	}

	/**
	 * Copies 24 of the 31 fields. Teaching purpose, height, width, download type, last-accessed
	 * date, last-accessed page and bookId stay null. A null pojo throws NullPointerException at
	 * the first getter call.
	 */
	public AssetVO( AssetPOJO pojo )
	{
		assetType = pojo.getAssetType();
		assetCategory = pojo.getAssetCategory();
		assetName = pojo.getAssetName();
		assetURL = pojo.getAssetURL();
		assetFileExt = pojo.getAssetFileExt();
		assetFileSize = pojo.getAssetFileSize();
		assetGroupCode = pojo.getAssetGroupCode();
		assetGradeLevels = pojo.getAssetGradeLevels();
		assetID = pojo.getAssetID();
		assetMediaURL = pojo.getAssetMediaURL();
		assetTargetAudience = pojo.getAssetTargetAudience();
		assetTag = pojo.getAssetTag();
		assetSequence = pojo.getAssetSequence();
		assetThumbnailURL = pojo.getAssetThumbnailURL();
		assetTeachingLevel = pojo.getAssetTeachingLevel();
		assetMediaHash = pojo.getAssetMediaHash();
		assetShowAll = pojo.getAssetShowAll();
		assetTargetOS = pojo.getAssetTargetOS();
		assetMobileLaunchParams = pojo.getAssetMobileLaunchParams();
		assetMobileApps = pojo.getAssetMobileApps();
		assetLinkType = pojo.getAssetLinkType();
		assetLaunchParam = pojo.getAssetLaunchParam();
		assetPublishedDate = pojo.getAssetPublishedDate();
		assetNameAlternate = pojo.getAssetNameAlternate();

	}
	/**
	 * Unlike getAssetTags, this can return null, so callers must check before iterating.
	 */
	public List<String> getAssetGradeLevels()
	{
		return assetGradeLevels;
	}

    public String getAssetLastAccessedDateForCurrentUser() {
        return assetCurrentUserLastAccessedDate;
    }

	public List<String> getAssetMobileLaunchParams() {
		return assetMobileLaunchParams;
	}

	/**
	 * Ignores its argument. The launch-params list is set only through the constructors.
	 */
	public void getAssetMobileLaunchParams(List<String> assetTagList) {
		; // no-op
	}

	/**
	 * The first call on a null field stores a new empty list, so this getter changes the object.
	 * After that, getAssetTag and toString also see that list instead of null.
	 */
	public List<String> getAssetTags() {
		if (assetTag == null) assetTag = new ArrayList<String>();
		return assetTag;
	}

	/**
	 * Does nothing; setAssetTag is the method that replaces the tag list.
	 */
	public void getAssetTags(List<String> assetTagList) {
		; // no-op
	}

	/**
	 * Ignores its argument, so the download type cannot change after construction.
	 */
	public void setAssetDownloadType(String downloadType) {
		; // no-op
	}

	/**
	 * Ignores its argument, so the value read by getAssetLastAccessedDateForCurrentUser can only
	 * come from the copy constructor.
	 */
	public void setAssetLastAccessedDateForCurrentUser(String dateTime) {
		; // no-op
	}

	public String getAssetLastAccessedPage() {
		return assetLastAccessedPage; }
	/**
	 * Ignores its argument; the last-accessed page stays whatever the copy constructor put there,
	 * or null.
	 */
	public void setAssetLastAccessedPage(String assetLastAccessedPage) {
		; // no-op
	}

	public void setAssetGradeLevels(List<String> grades)
	{


		assetGradeLevels = grades;
	}

	/**
	 * Returns the raw field, which stays null until setAssetTag or getAssetTags assigns a list.
	 */
	public List<String> getAssetTag() {
		return assetTag;
	}

	public void setAssetTag(List<String> assetTag) {
		this.assetTag = assetTag;
	}

	public List<String> getAssetTargetOS() {
		return assetTargetOS;
	}

	public void setAssetTargetOS(List<String> assetTargetOS) {
		this.assetTargetOS = assetTargetOS;
	}

	public String getAssetCategory() {
		return assetCategory;
	}

	public void setAssetCategory(String assetCategory) {
		this.assetCategory = assetCategory;
	}

	public String getAssetFileExt() {
		return assetFileExt;
	}

	public void setAssetFileExt(String assetFileExt) {
		this.assetFileExt = assetFileExt;
	}

	public String getAssetGroupCode() {
		return assetGroupCode;
	}

	public void setAssetGroupCode(String assetGroupCode) {
		this.assetGroupCode = assetGroupCode;
	}

	public String getAssetLaunchParam() {
		return assetLaunchParam;
	}

	public void setAssetLaunchParam(String assetLaunchParam) {
		this.assetLaunchParam = assetLaunchParam;
	}

	public String getAssetLinkType() {
		return assetLinkType;
	}

	public void setAssetLinkType(String assetLinkType) {
		this.assetLinkType = assetLinkType;
	}

	public String getAssetID() {
		return assetID;
	}

	public void setAssetID(String assetID) {
		this.assetID = assetID;
	}

	public String getAssetMediaHash() {
		return assetMediaHash;
	}

	public void setAssetMediaHash(String assetMediaHash) {
		this.assetMediaHash = assetMediaHash;
	}

	public String getAssetMediaURL() {
		return assetMediaURL;
	}

	public void setAssetMediaURL(String assetMediaURL) {
		this.assetMediaURL = assetMediaURL;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getAssetNameAlternate() {
		return assetNameAlternate;
	}

	public void setAssetNameAlternate(String assetNameAlternate) {
		this.assetNameAlternate = assetNameAlternate;
	}

	public String getAssetPublishedDate() {
		return assetPublishedDate;
	}

	public void setAssetPublishedDate(String assetPublishedDate) {
		this.assetPublishedDate = assetPublishedDate;
	}

	public String getAssetTeachingLevel() {
		return assetTeachingLevel;
	}

	public void setAssetTeachingLevel(String assetTeachingLevel) {
		this.assetTeachingLevel = assetTeachingLevel;
	}

	public String getAssetTeachingPurpose() {
		return assetTeachingPurpose;
	}

	public void setAssetTeachingPurpose(String assetTeachingPurpose) {
		this.assetTeachingPurpose = assetTeachingPurpose;
	}

	public String getAssetThumbnailURL() {
		return assetThumbnailURL;
	}

	public void setAssetThumbnailURL(String assetThumbnailURL) {
		this.assetThumbnailURL = assetThumbnailURL;
	}

	public String getAssetTargetAudience() {
		return assetTargetAudience;
	}

	public void setAssetTargetAudience(String assetTargetAudience) {
		this.assetTargetAudience = assetTargetAudience;
	}

	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getAssetURL() {
		return assetURL;
	}

	public void setAssetURL(String assetURL) {
		this.assetURL = assetURL;
	}

	public Long getAssetFileSize() {
		return assetFileSize;
	}

	public void setAssetFileSize(Long assetFileSize) {
		this.assetFileSize = assetFileSize;
	}

	public Long getAssetHeight() {
		return assetHeight;
	}

	public void setAssetHeight(Long assetHeight) {
		this.assetHeight = assetHeight;
	}

	public Integer getAssetSequence() {
		return assetSequence;
	}

	public void setAssetSequence(Integer assetSequence) {
		this.assetSequence = assetSequence;
	}

	public Long getAssetWidth() {
		return assetWidth;
	}

	public void setAssetWidth(Long assetWidth) {
		this.assetWidth = assetWidth;
	}

	public Boolean getAssetShowAll() {
		return assetShowAll;
	}

	public void setAssetShowAll(Boolean assetShowAll) {
		this.assetShowAll = assetShowAll;
	}

	/**
	 * Declared after the accessors that use them, which Java allows. Both start null and are set
	 * only by the copy constructor or their setters.
	 */
	private Long assetHeight;
	private Long assetWidth;


	/**
	 * id and sequence are the fields inherited from VObase and are separate from assetID and
	 * assetSequence. assetID, the alternate name, the mobile lists, download type, last-accessed
	 * values and bookId are not printed.
	 */
	public String toString()
	{
		return "AssetVO [assetGradeLevels=" + assetGradeLevels + ", assetTag="
				+ assetTag + ", assetTargetOS=" + assetTargetOS
				+ ", assetCategory=" + assetCategory + ", assetFileExt="
				+ assetFileExt + ", assetGroupCode=" + assetGroupCode
				+ ", assetLaunchParam=" + assetLaunchParam + ", assetLinkType="
				+ assetLinkType + ", assetMediaHash=" + assetMediaHash
				+ ", assetMediaURL=" + assetMediaURL + ", assetName="
				+ assetName + ", assetPublishedDate=" + assetPublishedDate
				+ ", assetTeachingLevel=" + assetTeachingLevel
				+ ", assetTeachingPurpose=" + assetTeachingPurpose
				+ ", assetThumbnailURL=" + assetThumbnailURL
				+ ", assetTargetAudience=" + assetTargetAudience + ", assetType="
				+ assetType + ", assetURL=" + assetURL + ", assetFileSize="
				+ assetFileSize + ", assetHeight=" + assetHeight
				+ ", assetSequence=" + assetSequence + ", assetWidth="
				+ assetWidth + ", assetShowAll=" + assetShowAll + ", id=" + id
				+ ", sequence=" + sequence + "]";
	}

	/**
	 * Two objects are equal when ID, media hash, published date and type all match, with null
	 * matching only null. Other fields such as name or URL are ignored, so objects with those four
	 * fields the same but different names compare equal. The exact-class check means an instance
	 * of a subclass never equals a plain AssetVO.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AssetVO other = (AssetVO) obj;
		// The getter returns the field itself, so this check and the direct field comparison below
		// see the same value.
		if (getAssetID() == null) {
			if (other.getAssetID() != null)
				return false;
		} else if (!assetID.equals(other.assetID))
			return false;
		if (assetMediaHash == null) {
			if (other.assetMediaHash != null)
				return false;
		} else if (!assetMediaHash.equals(other.assetMediaHash))
			return false;
		if (assetPublishedDate == null) {
			if (other.assetPublishedDate != null)
				return false;
		} else if (!assetPublishedDate.equals(other.assetPublishedDate))
			return false;
		if (assetType == null) {
			if (other.assetType != null)
				return false;
		} else if (!assetType.equals(other.assetType))
			return false;
		return true;
	}

	/**
	 * Orders by assetSequence only. Throws ClassCastException for a non-AssetVO. A null sequence
	 * sorts before any non-null one. Objects with equal sequences compare
	 * as 0 even when equals is false.
	 */
	@Override
	public int compareTo(Object o) {
		
		// The == test catches two nulls or the same Integer object, and equals catches equal
		// values held in different boxes. For example, 3 against 3 gives 0 even when the boxes
		// differ.
		if (this.assetSequence == ((AssetVO) o).assetSequence
				|| (this.assetSequence != null && this.assetSequence.equals(((AssetVO) o).assetSequence)))
			return 0;
		if (this.assetSequence == null)
			return -1;
		if (((AssetVO) o).assetSequence == null)
			return 1;
		// Both sequences are non-null here, so unboxing cannot fail. For example, 7 against 5
		// gives 1, and 5 against 7 gives -1.
		if (this.assetSequence > ((AssetVO) o).assetSequence) {
			return 1;
		} else {
			return -1;
		}

	}

	/**
	 * Uses assetName, not the alternate name, and returns null when no name is set.
	 */
	@Override
	public String getResourceDisplayName() {
        
        return this.assetName;
	}

	@Override
	public String getResourceThumbnailUri() {
        
        return this.assetThumbnailURL;
	}
	/**
	 * Each call builds a new empty list, so adding to the result has no effect on this asset.
	 */
	@Override
	public ArrayList<LibraryVO> getLibraryList() {
		
	    return new ArrayList<LibraryVO>();
	}
	/**
	 * Like getLibraryList, each call returns a new empty list that is not stored.
	 */
	@Override
	public ArrayList<AssetVO> getAssetList() {
		
		return new ArrayList<AssetVO>();
	}
	
}
