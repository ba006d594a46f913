/*
 * Read-only REST holder for one library node: libraryLibraries nests further LibraryPOJO objects
 * and libraryResources holds AssetPOJO entries, forming a tree that is walked by calling the
 * getters recursively. The remaining fields carry the name, URL, ID, sequence and the search
 * keywords, content area, count and paging values.
 */
package com.landeto.mobileiatlasvos.service.iatlas.pojo;

import java.util.List;

/**
 * POJO that REST response data is extracted into directly.
 * Field names must match what REST returns.
 */
public class LibraryPOJO {

	/**
	 * Either list may be null when absent, so a recursive walk must check each one before
	 * iterating it.
	 */
	private List<LibraryPOJO> libraryLibraries;
	private List<AssetPOJO> libraryResources;
	private String libraryName;
	private String libraryURL;
	private Integer librarySequence;
	private String libraryID;
	private String librarySearchContentArea;
	/**
	 * Count and paging values are Integer, so an absent value reads as null rather than 0 and must
	 * be checked before unboxing.
	 */
	private Integer librarySearchCount;
	private String librarySearchKeywords;
	private Integer librarySearchPageNum;
	private Integer librarySearchPageSize;

	// Getters
	public List<LibraryPOJO> getLibraryLibraries() {
		return libraryLibraries;
	}
	public List<AssetPOJO> getLibraryResources() {
		return libraryResources;
	}
	public String getLibraryName() {
		return libraryName;
	}
	public String getLibraryURL() {
		return libraryURL;
	}
	public Integer getLibrarySequence() {
		return librarySequence;
	}
	public String getLibraryID() {
		return libraryID;
	}
	public String getLibrarySearchContentArea() {
		return librarySearchContentArea;
	}
	public Integer getLibrarySearchCount() {
		return librarySearchCount;
	}
	public String getLibrarySearchKeywords() {
		return librarySearchKeywords;
	}
	public Integer getLibrarySearchPageNum() {
		return librarySearchPageNum;
	}
	public Integer getLibrarySearchPageSize() {
		return librarySearchPageSize;
	}


}
