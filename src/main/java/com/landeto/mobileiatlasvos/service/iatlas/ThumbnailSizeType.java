/*
 * Enumerates three thumbnail sizes, each paired with the lowercase keyword used in REST requests,
 * and maps a keyword back to its constant.
 */
package com.landeto.mobileiatlasvos.service.iatlas;

/*
 *  Thumbnail size, mapped to the size keyword used in REST requests.
 */

public enum ThumbnailSizeType {
	SMALL("small"),
	MEDIUM("medium"),
	LARGE("large");
	
	private final String keywordREST;
	ThumbnailSizeType(String keywordREST) { this.keywordREST = keywordREST; }
	
	public String getKeywordREST() { 
		return this.keywordREST; 
	}
	
	/**
	 * Matching ignores case, so "Medium" yields MEDIUM; a null or unknown keyword matches no
	 * constant and ends in the IllegalArgumentException.
	 */
	public static ThumbnailSizeType fromREST(String keyword) {
		for (ThumbnailSizeType t : values()) {
			if (t.getKeywordREST().equalsIgnoreCase(keyword)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Invalid REST keyword " + keyword);
	}
		
}
