/*
 * Holds one lesson's content area, name, URL, full text and sections, keeping the lesson ID and
 * sequence in the inherited id and sequence fields.
 */
package com.landeto.mobileiatlasvos.service.iatlas;

import java.util.List;

public class LessonVO extends VObase {
    /**
     * Kept as a plain String; nothing here checks it against ContentAreaEnum names or
     * descriptions.
     */
    private String lessonContentArea;
    private String lessonFullText;
    private String lessonName;
    private List<SectionVO> lessonSections;
    private String lessonURL;

    public LessonVO() {
    }

    public String getLessonContentArea() {
        return lessonContentArea;
    }

    public void setLessonContentArea(String lessonContentArea) {
        this.lessonContentArea = lessonContentArea;
    }

    public String getLessonFullText() {
        return lessonFullText;
    }

    public void setLessonFullText(String lessonFullText) {
        this.lessonFullText = lessonFullText;
    }

    public String getLessonID() {
	return id;
    }

    public void setLessonID(String lessonID) {
	this.id = lessonID;
    }
    
    /**
     * Returns the boxed inherited sequence, which is null if it was never set.
     */
    public Integer getLessonSequence() {
		return sequence;
	}


	public void setLessonSequence(Integer lessonSequence) {
		this.sequence = lessonSequence;
	}


    public String getLessonName() {
        return lessonName;
    }

    public void setLessonName(String lessonName) {
        this.lessonName = lessonName;
    }

    public List<SectionVO> getLessonSections() {
        return lessonSections;
    }

    /**
     * Stores the given list reference, so later edits to that list show in this lesson and in
     * toString.
     */
    public void setLessonSections(List<SectionVO> lessonSections) {
        this.lessonSections = lessonSections;
    }

    public String getLessonURL() {
        return lessonURL;
    }

    public void setLessonURL(String lessonURL) {
        this.lessonURL = lessonURL;
    }

@Override
public String toString() {
	// Prints the sections through each element's toString and includes the full text, so the
	// output may be large.
	return "LessonVO [lessonContentArea=" + lessonContentArea
			+ ", lessonFullText=" + lessonFullText + ", lessonName="
			+ lessonName + ", lessonSections=" + lessonSections
			+ ", lessonURL=" + lessonURL + ", id=" + id + ", sequence="
			+ sequence + "]";
}



}
