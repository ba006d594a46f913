package com.landeto.mobileiatlasvos.service.iatlas;

import java.util.List;

/**
 * Course record. ID and sequence are kept in the inherited id and sequence fields.
 */
public class CourseVO extends VObase {
    private List<ClassVO> courseClasses;
    private String courseName;
    /**
     * This is a Boolean, so it is null until set. Unboxing it while unset throws
     * NullPointerException.
     */
    private Boolean coursePrimary;
    private List<SyllabusVO> courseSyllabi;
    private String courseURL;

    public CourseVO() {
    }

    
	/**
	 * @return the {@code List} of {@code ClassVO} objects
	 *         represented by the courseClasses control
	 */
    public List<ClassVO> getCourseClasses() {
	return courseClasses;
    }

    /**
	 * @param courseClasses
	 *            sets{@code List} of {@code ClassVO} objects
	 *            represented by the courseClasses control
	 */
    public void setCourseClasses(List<ClassVO> courseClasses) {
	// Stored by reference, so later changes to the caller's list show through this object.
	this.courseClasses = courseClasses;
    }

    /**
     * @return String the ID 
     */
    public String getCourseID() {
	return id;
    }


    /**
     * @param courseID sets{@code ID}
     */
    public void setCourseID(String courseID) {
	this.id = courseID;
    }


    /**
     * @return Integer the sequence 
     */
    public Integer getCourseSequence() {
		return sequence;
	}


    /**
     * @param cpSequence sets{@code sequence}
     */
    public void setCourseSequence(Integer cpSequence) {
		// Writes the inherited sequence field that getCourseSequence reads.
		this.sequence = cpSequence;
	}

	/**
	 * @return String the courseName 
	 */
	public String getCourseName() {
	return courseName;
    }


    /**
     * @param cpName sets{@code courseName}
     */
    public void setCourseName(String cpName) {
	this.courseName = cpName;
    }

    /**
     * @return Boolean the coursePrimary 
     */
    public Boolean getCoursePrimary() {
	return coursePrimary;
    }


    /**
     * @param cpPrimary sets{@code coursePrimary}
     */
    public void setCoursePrimary(Boolean cpPrimary) {
	this.coursePrimary = cpPrimary;
    }

    /**
     * @return List<SyllabusVO> the courseSyllabi 
     */
    public List<SyllabusVO> getCourseSyllabi() {
	return courseSyllabi;
    }

    /**
     * @param cpSyllabi sets{@code courseSyllabi}
     */
    public void setCourseSyllabi(List<SyllabusVO> cpSyllabi) {
	this.courseSyllabi = cpSyllabi;
    }
    
    /**
     * @return String the courseURL 
     */
    public String getCourseURL() {
	return courseURL;
    }

    /**
     * @param cpURL sets{@code courseURL}
     */
    public void setCourseURL(String cpURL) {
	this.courseURL = cpURL;
    }


@Override
public String toString() {
	// Includes every class, with its students and teacher, and every syllabus. Unset fields print
	// as "null".
	return "CourseVO [courseClasses=" + courseClasses + ", courseName="
			+ courseName + ", coursePrimary=" + coursePrimary
			+ ", courseSyllabi=" + courseSyllabi + ", courseURL=" + courseURL
			+ ", id=" + id + ", sequence=" + sequence + "]";
}


}
