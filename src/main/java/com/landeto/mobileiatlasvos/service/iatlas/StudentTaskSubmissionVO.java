package com.landeto.mobileiatlasvos.service.iatlas;

/**
 * The status and comments mirror the fields of the same names on StudentTaskVO, so that a
 * submission update sends only what changes.
 */
public class StudentTaskSubmissionVO extends VObase {
	
	/**
	 * This fixed value is declared only here and in no other subclass of VObase shown.
	 */
	private static final long serialVersionUID = -1L;

	// ===============================================================================================================
	/**
	 * The status of the submission.  Indicates if the task is unsubmitted, in progress, submitted to the teacher,
	 * or completed.
	 */
	private TaskSubmissionStatus submissionStatus;
	
	/**
	 * Any comments associated with the submission, such as an explanation for the submission or progress report.
	 */
	private String submissionComments;

	/**
	 * @return the id of the {@link StudentTaskVO} this submission refers to
	 */
	public String getStudentTaskID() {
		// The student task ID lives in the inherited id field, so this submission is identified by
		// the task it refers to.
		return this.id;
	}

	/**
	 * @param studentTaskID the studentTaskID to set
	 */
	public void setStudentTaskID(String studentTaskID) {
		this.id = studentTaskID;
	}

	/**
	 * @return the submissionStatus
	 */
	public TaskSubmissionStatus getSubmissionStatus() {
		return submissionStatus;
	}

	/**
	 * @param submissionStatus the submissionStatus to set
	 */
	public void setSubmissionStatus(TaskSubmissionStatus submissionStatus) {
		this.submissionStatus = submissionStatus;
	}

	/**
	 * @return the submissionComments
	 */
	public String getSubmissionComments() {
		return submissionComments;
	}

	/**
	 * @param submissionComments the submissionComments to set
	 */
	public void setSubmissionComments(String submissionComments) {
		this.submissionComments = submissionComments;
	}

}
