/*
 * Wraps an AssetVO with values it does not carry itself: the ID of the owning book, a parent asset
 * ID and the last accessed page. Identity depends on both the wrapped AssetVO and the book ID, so
 * the same asset held by two books gives two unequal objects. The copy constructor and the setters
 * pass references along without cloning the AssetVO. toString flattens the wrapped asset's fields
 * and this object's extra fields into one brace-delimited line.
 */
package com.landeto.cedmobile.model.mob;

import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;

import java.io.Serializable;

/**
 * This value object (VO) represents assets in Bookshelf and Bookbag. It holds
 * some values that are not defined in the MobileiAtlasVOs assets class like
 * lastAccessedPage. It's purpose is to wrap the MobileiAtlasVOs assets and
 * provide those values not provided by the MobileiAtlasVOs assets class.
 */

public class CEPAssetVO implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final String PHONE_ASSET_GROUP_CODE	   = "E";
	public static final String TABLET_ASSET_GROUP_CODE    = "A";
	
	private AssetVO iAtlasAsset;
    private String lastAccessedPage;
    private String bookId;
    private String parentAssetId;
	
	/**
	 * lastAccessedPage starts as an empty string rather than null, so a new asset reads back ""
	 * until a page is recorded.
	 */
	public CEPAssetVO(AssetVO iAtlasAsset, String bookId, String parentAssetId)
	{
		setiAtlasAsset(iAtlasAsset);
		setBookId(bookId);
        setParentAssetId(parentAssetId);
		setLastAccessedPage("");
	}

    /**
     * The copy shares the same AssetVO instance as the source, so a change made through one
     * object's getiAtlasAsset() is seen through the other.
     */
    public CEPAssetVO(CEPAssetVO asset)
    {
        setiAtlasAsset( asset.getiAtlasAsset() );
        setBookId (asset.getBookId());
        setParentAssetId(asset.getParentAsset());
        setLastAccessedPage (asset.getLastAccessedPage());
    }
	
	
	/** GETTER/SETTERS **/
	
	
	public AssetVO getiAtlasAsset()
	{
		return iAtlasAsset;
	}
	public void setiAtlasAsset(AssetVO iAtlasAsset)
	{
		this.iAtlasAsset = iAtlasAsset;
	}

	// bookId //
	public String getBookId()
	{
		return bookId;
	}
	public void setBookId(String bookId)
	{
		this.bookId = bookId;
	}

    // parentAssetId //
    public String getParentAsset() 	{ return parentAssetId; 	}
    public void setParentAssetId(String id) { this.parentAssetId = id; }

	// lastAccessedPage //
	public String getLastAccessedPage() 
	{
		return lastAccessedPage;
	}

	public void setLastAccessedPage(String lastAccessedPage)
	{
		this.lastAccessedPage = lastAccessedPage;
	}

	/**
	 * This object's iAtlasAsset and bookId must be non-null, or the calls on them throw
	 * NullPointerException; a null or non-CEPAssetVO argument simply gives false.
	 */
	public boolean equals(Object other) {
        return (( other instanceof CEPAssetVO) &&
                ( getiAtlasAsset().equals(((CEPAssetVO)other).getiAtlasAsset())) &&
                ( getBookId().equals(((CEPAssetVO)other).getBookId())));
    }

    /**
     * Only the asset ID is taken from the AssetVO, and it is multiplied by the book ID's hash, so
     * swapping the asset ID and book ID strings yields the same hash.
     */
    public int hashCode() {
        return getiAtlasAsset().getAssetID().hashCode() * getBookId().hashCode();
    }
    
    // toString
    public String toString()
    {
    	AssetVO a = getiAtlasAsset();
    	
    	// A null group code prints as an empty value, while every other null field prints as
    	// "null" through StringBuilder.append.
    	return new StringBuilder()
    		.append("{")
    		.append("assetID").append(": ").append(a.getAssetID())
    		.append(", ")
    		.append("sequence").append(": ").append(a.getAssetSequence())
    		.append(", ")
    		.append("category").append(": ").append(a.getAssetCategory())
    		.append(", ")
    		.append("fileExt").append(": ").append(a.getAssetFileExt())
    		.append(", ")
    		.append("fileSize").append(": ").append(a.getAssetFileSize())
    		.append(", ")
    		.append("groupCode").append(": ").append(a.getAssetGroupCode() == null ? "" : a.getAssetGroupCode())
    		.append(", ")
    		.append("launchParam").append(": ").append(a.getAssetLaunchParam())
    		.append(", ")
    		.append("linkType").append(": ").append(a.getAssetLinkType())
    		.append(", ")
    		.append("mediaHash").append(": ").append(a.getAssetMediaHash())
    		.append(", ")
    		.append("mediaURL").append(": ").append(a.getAssetMediaURL())
    		.append(", ")
    		.append("name").append(": ").append(a.getAssetName())
    		.append(", ")
    		.append("publishedDate").append(": ").append(a.getAssetPublishedDate())
    		.append(", ")
    		.append("teachingLevel").append(": ").append(a.getAssetTeachingLevel())
    		.append(", ")
    		.append("teachingPurpose").append(": ").append(a.getAssetTeachingPurpose())
    		.append(", ")
    		.append("thumbnailURL").append(": ").append(a.getAssetThumbnailURL())
    		.append(", ")
    		.append("targetAudience").append(": ").append(a.getAssetTargetAudience())
    		.append(", ")
    		.append("type").append(": ").append(a.getAssetType())
    		.append(", ")
    		.append("URL").append(": ").append(a.getAssetURL())
    		.append(", ")
    		.append("lastAccessedPage").append(": ").append(getLastAccessedPage())
    		.append(", ")
    		.append("bookId").append(": ").append(getBookId())
    		.append("}")
    		.toString();
    }

}
