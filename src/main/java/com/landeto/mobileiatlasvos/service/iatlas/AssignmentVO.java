/*
 * Holds one assignment's data as a mutable bean: its ID and ordering go into the id and sequence
 * fields inherited from VObase, and all other values sit in fields of this class. Most dates are
 * kept as raw strings; only assignmentDueDate is a parsed Joda LocalDate, stored apart from the
 * assignmentDue string. Assets and student records are lists whose references are stored and
 * returned as given.
 */
package com.landeto.mobileiatlasvos.service.iatlas;

import java.util.List;

import org.joda.time.LocalDate;

public class AssignmentVO extends VObase {
	private List<AssetVO> assignmentAssets;
	private String assignmentBookTitle;
	private String assignmentCreated;
	private String assignmentDue;
	/**
	 * Kept separately from assignmentDue; neither setter updates the other, so a caller that fills
	 * both must keep them consistent.
	 */
	private LocalDate assignmentDueDate;
	private String assignmentExpiresOn;
	private String assignmentInstructions;
	private String assignmentName;
	private String assignmentStartOn;
	private List<AssignmentStudentVO> assignmentStudents;
	/**
	 * Boxed Boolean, so it is null until a value is set, and callers that unbox it must check for
	 * null first.
	 */
	private Boolean assignmentSubmitted;
	private String assignmentSubmittedDate;
	private String assignmentTeacherComments;
	private String assignmentURL;

	/**
	 * Reads the inherited sequence field; this class has no sequence field of its own.
	 */
	public Integer getAssignmentSequence() {
		return sequence;
	}

	/**
	 * Writes the same inherited sequence field as setAssignmentSequence, so either setter gives
	 * the same getAssignmentSequence result.
	 */
	public void setAssingmentSequence(Integer assignmentSequence) {
		this.sequence = assignmentSequence;
	}

	public void setAssignmentSequence(Integer assignmentSequence) {
		this.sequence = assignmentSequence;
	}

	public List<AssetVO> getAssignmentAssets() {
		return assignmentAssets;
	}

	/**
	 * Stores the caller's list reference without copying, so later edits to that list show through
	 * getAssignmentAssets.
	 */
	public void setAssignmentAssets(List<AssetVO> assignmentAssets) {
		this.assignmentAssets = assignmentAssets;
	}

	public String getAssignmentBookTitle() {
		return assignmentBookTitle;
	}

	public void setAssignmentBookTitle(String assignmentBookTitle) {
		this.assignmentBookTitle = assignmentBookTitle;
	}

	public String getAssignmentCreated() {
		return assignmentCreated;
	}

	public void setAssignmentCreated(String assignmentCreated) {
		this.assignmentCreated = assignmentCreated;
	}

	public String getAssignmentDue() {
		return assignmentDue;
	}

	public void setAssignmentDue(String assignmentDue) {
		this.assignmentDue = assignmentDue;
	}

	public LocalDate getAssignmentDueDate() {
		return assignmentDueDate;
	}

	public void setAssignmentDueDate(LocalDate assignmentDueDate) {
		this.assignmentDueDate = assignmentDueDate;
	}

	public String getAssignmentExpiresOn() {
		return assignmentExpiresOn;
	}

	public void setAssignmentExpiresOn(String assignmentExpiresOn) {
		this.assignmentExpiresOn = assignmentExpiresOn;
	}

	public String getAssignmentInstructions() {
		return assignmentInstructions;
	}

	public void setAssignmentInstructions(String assignmentInstructions) {
		this.assignmentInstructions = assignmentInstructions;
	}

	public String getAssignmentName() {
		return assignmentName;
	}

	public void setAssignmentName(String assignmentName) {
		this.assignmentName = assignmentName;
	}

	/**
	 * The assignment ID lives in the inherited id field rather than in a field of this class.
	 */
	public String getAssignmentID() {
		return id;
	}

	public void setAssignmentID(String assignmentID) {
		this.id = assignmentID;
	}

	public String getAssignmentStartOn() {
		return assignmentStartOn;
	}

	public void setAssignmentStartOn(String assignmentStartOn) {
		this.assignmentStartOn = assignmentStartOn;
	}

	public List<AssignmentStudentVO> getAssignmentStudents() {
		return assignmentStudents;
	}

	/**
	 * Like the assets list, this reference is kept as given; a null argument makes
	 * getAssignmentStudents return null.
	 */
	public void setAssignmentStudents(List<AssignmentStudentVO> assignmentStudents) {
		this.assignmentStudents = assignmentStudents;
	}

	public Boolean getAssignmentSubmitted() {
		return assignmentSubmitted;
	}

	public void setAssignmentSubmitted(Boolean assignmentSubmitted) {
		this.assignmentSubmitted = assignmentSubmitted;
	}

	public String getAssignmentSubmittedDate() {
		return assignmentSubmittedDate;
	}

	public void setAssignmentSubmittedDate(String assignmentSubmittedDate) {
		this.assignmentSubmittedDate = assignmentSubmittedDate;
	}

	public String getAssignmentTeacherComments() {
		return assignmentTeacherComments;
	}

	public void setAssignmentTeacherComments(String assignmentTeacherComments) {
		this.assignmentTeacherComments = assignmentTeacherComments;
	}

	public String getAssignmentURL() {
		return assignmentURL;
	}

	public void setAssignmentURL(String assignmentURL) {
		this.assignmentURL = assignmentURL;
	}
}
