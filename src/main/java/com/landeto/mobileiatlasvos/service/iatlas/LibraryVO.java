package com.landeto.mobileiatlasvos.service.iatlas;

import com.landeto.mobileiatlasvos.service.iatlas.interfaces.Resource;
import com.landeto.mobileiatlasvos.service.iatlas.pojo.AssetPOJO;
import com.landeto.mobileiatlasvos.service.iatlas.pojo.LibraryPOJO;

import java.util.ArrayList;

/**
 * Library node that can hold child libraries and asset resources, exposed through Resource as
 * getLibraryList and getAssetList.
 */
public class LibraryVO extends VObase implements Resource {
    private ArrayList<LibraryVO> libraryLibraries;
    private String libraryName;
    private ArrayList<AssetVO> libraryResources;
    private String librarySearchContentArea;
    private Integer librarySearchCount;
    private String librarySearchKeywords;
    private String libraryURL;
    private Integer librarySearchPageNum;
    private Integer librarySearchPageSize;

    /**
     * Builds the whole tree from the POJO recursively, so recursion depth equals nesting depth. A
     * null libraryPOJO throws NullPointerException. A null child list leaves the field null, while
     * an empty one gives an empty ArrayList. For example, a POJO with 2 sub-libraries of 3
     * resources each yields 2 LibraryVOs holding 3 AssetVOs each.
     */
    public LibraryVO(LibraryPOJO libraryPOJO) {
	if (libraryPOJO.getLibraryLibraries() != null) {
	    libraryLibraries = new ArrayList<>();
	    for (LibraryPOJO library : libraryPOJO.getLibraryLibraries())
		libraryLibraries.add(new LibraryVO(library));
	}
	if (libraryPOJO.getLibraryResources() != null) {
	    libraryResources = new ArrayList<>();
	    for (AssetPOJO asset : libraryPOJO.getLibraryResources())
		libraryResources.add(new AssetVO(asset));
	}
	this.id = libraryPOJO.getLibraryID();
	// Goes through the setter, so the value lands in the inherited sequence field that
	// getLibrarySequence reads.
	this.setLibrarySequence(libraryPOJO.getLibrarySequence());
	this.libraryURL = libraryPOJO.getLibraryURL();
	this.libraryName = libraryPOJO.getLibraryName();
	this.librarySearchContentArea = libraryPOJO.getLibrarySearchContentArea();
	this.librarySearchCount = libraryPOJO.getLibrarySearchCount();
	this.librarySearchKeywords = libraryPOJO.getLibrarySearchKeywords();
	this.librarySearchPageNum = libraryPOJO.getLibrarySearchPageNum();
	this.librarySearchPageSize = libraryPOJO.getLibrarySearchPageSize();
    }

    /**
     * Leaves every field null, including both lists.
     */
    public LibraryVO() {
    }

    public ArrayList<LibraryVO> getLibraryLibraries() {
	return libraryLibraries;
    }

    /**
     * Stored by reference, not copied.
     */
    public void setLibraryLibraries(ArrayList<LibraryVO> libraryVOs) {
	this.libraryLibraries = libraryVOs;
    }

    /**
     * @return the {@code String} value of the libraryName
     */
    public String getLibraryName() {
	return libraryName;
    }

    /**
     * @param libraryName
     *            sets{@code libraryName}
     */
    public void setLibraryName(String libraryName) {
	this.libraryName = libraryName;
    }

    /**
     * @return the {@code List} of {@code AssetVO} objects represented
     *         by the libraryResources control
     */
    public ArrayList<AssetVO> getLibraryResources() {
	return libraryResources;
    }

    /**
     * @param libraryResources
     *            sets{@code List} of {@code AssetVO} objects
     *            represented by the libraryResources control
     */
    public void setLibraryResources(ArrayList<AssetVO> libraryResources) {
	this.libraryResources = libraryResources;
    }

    /**
     * @return the {@code String} value of the librarySearchContentArea
     */
    public String getLibrarySearchContentArea() {
	return librarySearchContentArea;
    }

    /**
     * @param librarySearchContentArea
     *            sets{@code librarySearchContentArea}
     */
    public void setLibrarySearchContentArea(
	    String librarySearchContentArea) {
	this.librarySearchContentArea = librarySearchContentArea;
    }

    /**
     * @return the {@code Integer} value of the librarySearchCount
     */
    public Integer getLibrarySearchCount() {
	return librarySearchCount;
    }

    /**
     * @param librarySearchCount
     *            sets{@code searchCount}
     */
    public void setLibrarySearchCount(Integer librarySearchCount) {
	this.librarySearchCount = librarySearchCount;
    }

    /**
     * @return the {@code String} value of the librarySearchKeywords
     */
    public String getLibrarySearchKeywords() {
	return librarySearchKeywords;
    }

    /**
     * @param librarySearchKeywords
     *            sets{@code searchKeywords}
     */
    public void setLibrarySearchKeywords(String librarySearchKeywords) {
	this.librarySearchKeywords = librarySearchKeywords;
    }

    /**
     * @return the {@code String} value of the libraryId
     */
    public String getLibraryId() {
	return id;
    }

    /**
     * @param librarydId
     *            sets{@code ID}
     */
    public void setLibraryId(String librarydId) {
	this.id = librarydId;
    }
    
    public Integer getLibrarySequence() {
	return sequence;
    }

    public void setLibrarySequence(Integer libSequence) {
	this.sequence = libSequence;
    }

    /**
     * @return the {@code Integer} value of the librarySearchPageNum
     */
    public Integer getLibrarySearchPageNum() {
	return librarySearchPageNum;
    }

    /**
     * @param librarySearchPageNum
     *            sets{@code searchPageNum}
     */
    public void setLibrarySearchPageNum(Integer librarySearchPageNum) {
	this.librarySearchPageNum = librarySearchPageNum;
    }

    /**
     * @return the {@code Integer} value of the librarySearchPageSize
     */
    public Integer getLibrarySearchPageSize() {
	return librarySearchPageSize;
    }

    /**
     * @param librarySearchPageSize
     *            sets{@code searchPageSize}
     */
    public void setLibrarySearchPageSize(Integer librarySearchPageSize) {
	this.librarySearchPageSize = librarySearchPageSize;
    }

    @Override
    public String getResourceDisplayName() {
	return libraryName;
    }

    @Override
    public String getResourceThumbnailUri() {
	// Libraries carry no thumbnail. This always returns an empty string, never null.
	return "";
    }

    @Override
    public ArrayList<LibraryVO> getLibraryList() {
	// Returns the stored list itself, which is null when the source POJO had no child libraries.
	return getLibraryLibraries();
    }

    @Override
    public ArrayList<AssetVO> getAssetList() {
	// Returns the stored list itself, which is null when the source POJO had no resources.
	return getLibraryResources();
    }

	public String getLibraryURL() {
		return libraryURL;
	}

	public void setLibraryURL(String libraryURL) {
		this.libraryURL = libraryURL;
	}

}
