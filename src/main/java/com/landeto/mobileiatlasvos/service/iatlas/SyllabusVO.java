package com.landeto.mobileiatlasvos.service.iatlas;

import java.util.ArrayList;
import java.util.List;

/**
 * Client representation of data returned by the iATLAS API.
 * <p>
 * Syllabi details the chapters available for a workbook and may be modifiable (but not required) by an instructor. This
 * is the interface to the instructor defined Syllabus. Details about the Syllabus, including the Chapters, Sections,
 * etc.
 * 
 */
public class SyllabusVO extends VObase {
	// ===============================================================================================================
	/**
	 * List of chapters included in the syllabus
	 */
	private List<ChapterVO> syllabusChapters;
	/**
	 * Syllabus name to be used for display and identification
	 */
	private String syllabusName;
	/**
	 * Syllabus URL name used to identify a single syllabus uniquely
	 */
	private String syllabusURL;
	/**
	 * Indicator that the syllabus was defined by user
	 */
	private Boolean syllabusUserDef;
	
	public List<ChapterVO> getSyllabusChapters() {
		return syllabusChapters;
	}

	/**
	 * Adds a single syllabusChapter to the syllabusChapters list. The sequence will be assigned based on position in the
	 * list
	 * 
	 * @param syllabusChapter
	 */
	public void addSyllabusChapter(ChapterVO syllabusChapter) {
		if (this.syllabusChapters == null) {
			this.syllabusChapters = new ArrayList<ChapterVO>();
		}
		this.syllabusChapters.add(syllabusChapter);
		// The sequence is the 1-based position after adding, so the second chapter gets 2. This
		// overwrites any sequence the chapter already had.
		syllabusChapter.setChapterSequence(this.syllabusChapters.size());
	}

	/**
	 * @param syllabusChapters
	 *            the syllabusChapters to set
	 */
	private void setSyllabusChapters(List<ChapterVO> syllabusChapters) {
		this.syllabusChapters = syllabusChapters;
	}

	public String getSyllabusID() {
		return this.id;
	}

	public void setSyllabusID(String syllabusID) {
		this.id = syllabusID;
	}

	public String getSyllabusName() {
		return syllabusName;
	}

	public void setSyllabusName(String syllabusName) {
		this.syllabusName = syllabusName;
	}

	/**
	 * The syllabus sequence is the inherited sequence field.
	 */
	public Integer getSyllabusSequence() {
		return sequence;
	}

	public void setSyllabusSequence(Integer syllabusSequence) {
		this.sequence = syllabusSequence;
	}

	public String getSyllabusURL() {
		return syllabusURL;
	}

	public void setSyllabusURL(String syllabusURL) {
		this.syllabusURL = syllabusURL;
	}

	public Boolean getSyllabusUserDef() {
		return syllabusUserDef;
	}

	public void setSyllabusUserDef(Boolean syllabusUserDef) {
		this.syllabusUserDef = syllabusUserDef;
	}

	/**
	 * The copy is deep for chapters. Each chapter is cloned and added again through
	 * addSyllabusChapter, so the copy gets fresh sequences of 1..n in list order, replacing any it
	 * had before.
	 */
	@Override
	public Object clone() {
		SyllabusVO clonedSyllabus = (SyllabusVO) super.clone();
		// check chapters and add cloned chapters
		if (this.syllabusChapters != null) {
			// reset to empty child list
			clonedSyllabus.syllabusChapters = null;
			for (ChapterVO chapter : this.syllabusChapters) {
				// sequence is set in the add method
				clonedSyllabus.addSyllabusChapter((ChapterVO) chapter.clone());
			}
		}
		return clonedSyllabus;
	}

	@Override
	public String toString() {
		return "SyllabusVO [syllabusChapters=" + syllabusChapters + ", syllabusName=" + syllabusName + ", syllabusURL="
				+ syllabusURL + ", syllabusUserDef=" + syllabusUserDef + ", id=" + id + ", sequence=" + sequence + "]";
	}

}
