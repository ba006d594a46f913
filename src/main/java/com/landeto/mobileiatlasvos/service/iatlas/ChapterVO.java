/*
 * Holds one chapter's name, URL, full text and lessons, keeping the chapter ID and sequence in the
 * fields inherited from VObase.
 */
package com.landeto.mobileiatlasvos.service.iatlas;

import java.util.List;

public class ChapterVO extends VObase {
    private String chapterFullText;
    private List<LessonVO> chapterLessons;
    private String chapterName;
    private String chapterURL;
  
    public ChapterVO() {
    }
    
    public String getChapterFullText() {
        return chapterFullText;
    }

    public void setChapterFullText(String chapterFullText) {
        this.chapterFullText = chapterFullText;
    }


    public String getChapterID() {
	return id;
    }


    /**
  	 * @param chapterID
  	 *            sets{@code ID}
  	 */
    public void setChapterID(String chapterID) {
	this.id = chapterID;
    }


    /**
     * Returns the boxed inherited sequence, which is null if it was never set.
     */
    public Integer getChapterSequence() {
		return sequence;
	}


    public void setChapterSequence(Integer chapterSequence) {
		this.sequence = chapterSequence;
	}


    /**
     * Returns the stored list itself, so changes made through it alter this chapter.
     */
    public List<LessonVO> getChapterLessons() {
        return chapterLessons;
    }

    public void setChapterLessons(List<LessonVO> chapterLessons) {
        this.chapterLessons = chapterLessons;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getChapterURL() {
        return chapterURL;
    }

    public void setChapterURL(String chapterURL) {
        this.chapterURL = chapterURL;
    }

@Override
public String toString() {
	// Includes the full text and every lesson through LessonVO.toString, so the result can be
	// long.
	return "ChapterVO [chapterFullText=" + chapterFullText
			+ ", chapterLessons=" + chapterLessons + ", chapterName="
			+ chapterName + ", chapterURL=" + chapterURL + ", id=" + id
			+ ", sequence=" + sequence + "]";
}

}
