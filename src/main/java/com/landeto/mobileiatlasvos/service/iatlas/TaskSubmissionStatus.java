package com.landeto.mobileiatlasvos.service.iatlas;

/**
 * Indicates the status of a task that has been included on a course (specifically, within a class calendar).  If it
 * has not been started by the student, then the status will be TaskSubmissionStatus.UNSUBMITTED.  If it has been
 * viewed or partially completed, then the status will be TaskSubmissionStatus.IN_PROGRESS.  If it has been completed by
 * the student and submitted to the teacher, then the status will be TaskSubmissionStatus.SUBMITTED.  If it has been
 * reviewed by the teacher, then the status will be TaskSubmissionStatus.COMPLETED.  
 */
public enum TaskSubmissionStatus {
	/**
	 * Denotes a task that has not been started by the student.
	 */
	UNSUBMITTED,
	/**
	 * Status if this task has been viewed or partially completed by the student, but not yet
	 * submitted (if the task is marked as evaluable)
	 */
	IN_PROGRESS,
	/**
	 * Status if the task has been completed by the student and is in a state to be evaluated by the teacher
	 * (if the task is marked as evaluable)
	 */
	SUBMITTED,
	/**
	 * Status if the task was evaluable by the teacher and has been reviewed with the appropriate settings set
	 */
	COMPLETED;
}
