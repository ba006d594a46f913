package com.landeto.mobileiatlasvos.service.iatlas;

import com.landeto.mobileiatlasvos.service.iatlas.exception.BadRequestException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request call to REST.
 */
public class LvlRdrSearchVO {
	private ContentAreaEnum contentArea;
	private Map<String, List<String>> facets;
	private String keyword;
	private Integer pageNum;
	private Integer pageSize;
	private ThumbnailSizeType thumbnailSize;
	
	/**
	 * @return the thumbnailSize
	 */
	public ThumbnailSizeType getThumbnailSize() {
		return thumbnailSize;
	}

	/**
	 * @param thumbnailSize the thumbnailSize to set
	 */
	public void setThumbnailSize(ThumbnailSizeType thumbnailSize) {
		this.thumbnailSize = thumbnailSize;
	}

	/**
	 * @return the contentArea
	 */
	public ContentAreaEnum getContentArea() {
		return contentArea;
	}

	/**
	 * @param contentArea the contentArea to set
	 */
	public void setContentArea(ContentAreaEnum contentArea) {
		this.contentArea = contentArea;
	}

	/**
	 * @return the pageNum
	 */
	public Integer getPageNum() {
		return pageNum;
	}

	/**
	 * @param pageNum the pageNum to set
	 */
	public void setPageNum(Integer pageNum) {
		this.pageNum = pageNum;
	}

	/**
	 * @return the pageSize
	 */
	public Integer getPageSize() {
		return pageSize;
	}

	/**
	 * @param pageSize the pageSize to set
	 */
	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @return the keyword
	 */
	public String getKeyword() {
		return keyword;
	}

	/**
	 * @param keyword the keyword to set
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	/**
	 * Creates the search request with an empty map of facets
	 */
	public LvlRdrSearchVO() {
		this.facets = new HashMap<String, List<String>>();
	}

	/**
	 * @return the facets
	 */
	public Map<String, List<String>> getFacets() {
		return facets;
	}

	/**
	 * Adds a Single String to a Facet
	 * 
	 * @param key
	 * @param val
	 */
	public void addFacet(String key, String val) {
		// A null value leaves any facet already stored under the key as it is. A non-null value
		// replaces it with a one-element list that cannot be changed.
		if (val != null) {
			facets.put(key, Collections.singletonList(val));
		}
	}

	/**
	 * Add a list of facet vals for key
	 * 
	 * @param key
	 * @param facetsVals
	 */
	public void addFacet(String key, List<String> facetsVals) {
		if (facetsVals != null) {
			// The caller's list is stored as given, so later changes to it also change this
			// request's facets.
			facets.put(key, facetsVals);
		}
	}

	/**
	 * Both paging fields must be set before this is called, or a BadRequestException is raised
	 * instead of falling back to a default page.
	 */
	public int startAt() {
		if (pageSize == null || pageNum == null) {
			throw new BadRequestException("Page not defined properly");
		}
		// Pages are 1-based and the range is inclusive: pageNum 3 with pageSize 20 starts at item
		// 41. A pageNum of 0 or less gives a start of 1 - pageSize or lower, because nothing here
		// checks the range.
		return ((pageNum - 1) * pageSize) + 1;
	}

	public int endAt() {
		if (pageSize == null || pageNum == null) {
			throw new BadRequestException("Page not defined properly");
		}
		// This is the inclusive last index of the page: pageNum 3 with pageSize 20 ends at item
		// 60, which pairs with startAt's 41. Large values overflow int silently.
		return (pageNum * pageSize);
	}

}
