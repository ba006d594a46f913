package com.landeto.mobileiatlasvos.service.iatlas;

import java.util.List;

/**
 * Class record. ID and sequence are kept in the inherited id and sequence fields.
 */
public class ClassVO extends VObase {
    private String className;
    private List<UserVO> classStudents;
    private UserVO classTeacher;
    private String classURL;

    public ClassVO() {
    }

    public String getClassID() {
	return id;
    }


   /**
	 * @param classId
	 *            sets{@code ID}
	 */
    public void setClassID(String classId) {
	this.id = classId;
    }

    /**
     * @return the {@code String} value of className
     */
    public String getClassName() {
	return className;
    }

    /**
     * @param className
     *            sets{@code className}
     */
    public void setClassName(String className) {
	this.className = className;
    }
    
    public Integer getClassSequence() {
		return sequence;
	}

	public void setClassSequence(Integer classSequence) {
		this.sequence = classSequence;
	}

    /**
     * @return the {@code List} of {@code UserVO} objects represented by
     *         the classStudents control
     */
    public List<UserVO> getClassStudents() {
	return classStudents;
    }

	/**
	 * @param classStudents
	 *            sets{@code List} of {@code UserVO} objects
	 *            represented by the classStudents control
	 */
    public void setClassStudents(List<UserVO> classStudents) {
	this.classStudents = classStudents;
    }

    /**
     * @return the {@code UserVO} associated with
     *         classTeacher
     */
    public UserVO getClassTeacher() {
	// Stays null until setClassTeacher is called.
	return classTeacher;
    }

	/**
	 * @param classTeacher
	 *            sets UserVO associated with classTeacher
	 */
    public void setClassTeacher(UserVO classTeacher) {
	this.classTeacher = classTeacher;
    }

    public String getClassURL() {
	return classURL;
    }

    public void setClassURL(String classURL) {
	this.classURL = classURL;
    }

@Override
public String toString() {
	// Unset fields print as "null". Every student's and the teacher's toString runs as part of
	// this.
	return "ClassVO [className=" + className + ", classStudents="
			+ classStudents + ", classTeacher=" + classTeacher
			+ ", classURL=" + classURL + ", id=" + id + ", sequence="
			+ sequence + "]";
}


}
