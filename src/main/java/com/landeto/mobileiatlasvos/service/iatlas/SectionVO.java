package com.landeto.mobileiatlasvos.service.iatlas;

import java.util.List;

/**
 * Client representation of data returned by the iATLAS API.
 * <p>
 * Each subsection of a chapter is referred to as a section.
 * 
 */
public class SectionVO extends VObase {
	// ===============================================================================================================
	/**
	 * Full text of a section
	 */
	private String sectionFullText;
	/**
	 * Assigned section name used for display and identification
	 */
	private String sectionName;
	/**
	 * List of {@link AssetVO}s for this {@link SectionVO}
	 */
	private List<AssetVO> sectionResources;
	/**
	 * Sequence number of a section within the Chapter/Read
	 */
	private Long sectionSequence;
	/**
	 * URL name used to identify this single section uniquely within the context of the containing Chapter/Read
	 */
	private String sectionURL;

	public String getSectionFullText() {
		return sectionFullText;
	}

	public void setSectionFullText(String sectionFullText) {
		this.sectionFullText = sectionFullText;
	}

	/**
	 * The section has no ID field of its own. It shares the inherited id, so setting the section
	 * ID changes the value that VObase holds.
	 */
	public String getSectionID() {
		return this.id;
	}

	public void setSectionID(String sectionID) {
		this.id = sectionID;
	}

	public Long getSectionSequence() {
		return sectionSequence;
	}

	public void setSectionSequence(Long sectionSequence) {
		this.sectionSequence = sectionSequence;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public List<AssetVO> getSectionResources() {
		return sectionResources;
	}

	public void setSectionResources(List<AssetVO> sectionResources) {
		this.sectionResources = sectionResources;
	}

	public String getSectionURL() {
		return sectionURL;
	}

	public void setSectionURL(String sectionURL) {
		this.sectionURL = sectionURL;
	}

	@Override
	public String toString() {
		// Full text and the resource list are printed in full, so this string can become very long
		// for large sections.
		return "SectionVO [sectionFullText=" + sectionFullText + ", sectionSequence=" + sectionSequence
				+ ", sectionName=" + sectionName + ", sectionResources=" + sectionResources + ", sectionURL="
				+ sectionURL + ", id=" + id + ", sequence=" + sequence + "]";
	}
}
