/*
 * Carries one student's entry on an assignment: name parts, comments, submission date, a URL and a
 * user name, all as strings with no checking. The student ID and sequence are not declared here.
 * Their accessors read and write the inherited id and sequence fields, so anything else that sets
 * those fields through VObase changes what these getters return.
 */
package com.landeto.mobileiatlasvos.service.iatlas;

public class AssignmentStudentVO  extends VObase {
	private String assignmentStudentComments;
	private String assignmentStudentFirstName;
	/**
	 * Stored on its own rather than built from the first, middle and last names, so it can
	 * disagree with them.
	 */
	private String assignmentStudentFullName;
	private String assignmentStudentLastName;
	private String assignmentStudentMiddleInitial;
	
	/**
	 * Kept as a String, so no date format is parsed or enforced.
	 */
	private String assignmentStudentSubmittedDate;
	private String assignmentStudentURL;
	private String assignmentStudentUserName;

	
	public String getAssignmentStudentComments() {
		return assignmentStudentComments;
	}
	public void setAssignmentStudentComments(String assignmentStudentComments) {
		this.assignmentStudentComments = assignmentStudentComments;
	}
	public String getAssignmentStudentFirstName() {
		return assignmentStudentFirstName;
	}
	public void setAssignmentStudentFirstName(String assignmentStudentFirstName) {
		this.assignmentStudentFirstName = assignmentStudentFirstName;
	}
	public String getAssignmentStudentFullName() {
		return assignmentStudentFullName;
	}
	public void setAssignmentStudentFullName(String assignmentStudentFullName) {
		this.assignmentStudentFullName = assignmentStudentFullName;
	}
	public String getAssignmentStudentLastName() {
		return assignmentStudentLastName;
	}
	public void setAssignmentStudentLastName(String assignmentStudentLastName) {
		this.assignmentStudentLastName = assignmentStudentLastName;
	}
	public String getAssignmentStudentMiddleInitial() {
		return assignmentStudentMiddleInitial;
	}
	public void setAssignmentStudentMiddleInitial(
			String assignmentStudentMiddleInitial) {
		this.assignmentStudentMiddleInitial = assignmentStudentMiddleInitial;
	}
	public String getAssignmentStudentSubmittedDate() {
		return assignmentStudentSubmittedDate;
	}
	public void setAssignmentStudentSubmittedDate(
			String assignmentStudentSubmittedDate) {
		this.assignmentStudentSubmittedDate = assignmentStudentSubmittedDate;
	}
	/**
	 * Returns the inherited sequence field, which is null until something sets it.
	 */
	public Integer getAssignmentSequence() {
		return sequence;
	}
	public void setAssignmentSequence(Integer assignmentSequence) {
		this.sequence = assignmentSequence;
	}
	/**
	 * Reads the inherited id field, the same field that setAssignmentStudentID writes.
	 */
	public String getAssignmentStudentID()
	{
		return id;
	}
	public void setAssignmentStudentID(String id)
	{
		this.id = id;
	}
	public String getAssignmentStudentURL() {
		return assignmentStudentURL;
	}
	public void setAssignmentStudentURL(String assignmentStudentURL) {
		this.assignmentStudentURL = assignmentStudentURL;
	}
	public String getAssignmentStudentUserName() {
		return assignmentStudentUserName;
	}
	public void setAssignmentStudentUserName(
			String assignmentStudentUserName) {
		this.assignmentStudentUserName = assignmentStudentUserName;
	}
	
}
