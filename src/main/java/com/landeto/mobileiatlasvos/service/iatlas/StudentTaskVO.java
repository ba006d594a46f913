package com.landeto.mobileiatlasvos.service.iatlas;

import android.net.LocalSocketAddress;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

public class StudentTaskVO extends VObase {
    // ===============================================================================================================

    /**
     * {@link Book} minimal information to identify the assignment's includes contentArea, editionType, bookId and
     * bookType
     */
    private StudentTaskBookSummaryVO book;

    /**
     * Set of {@link AssetVO}s used to access resources.
     */
    private List<AssetVO> assets;
    /**
     * Set of valid submission statuses.
     */
    private Set<TaskSubmissionStatus> availableSubmissionStatuses;
    /**
     * Set of valid task features.
     */
    private Set<StudentTaskFeatureType> availableTaskFeatures;
    /**
     * Identifier used to access the {@link ClassVO} this task is associated to
     */
    private transient Long classId;

    /**
     * String value for the formatted Due date
     */
    private String formattedDueDate;
    /**
     * String value for the formatted Expiration date
     */
    private String formattedExpirationDate;
    /**
     * Text instructions applicable to the submission of this Task
     */
    private String instructions;

    private String launchURL;
    /**
     * The name of this student task
     */
    private String name;
    /**
     * The namespace in which this studentTask resides
     */
    private transient LocalSocketAddress.Namespace namespace;

    /**
     * Date timeout for processing a task
     */
    private transient LocalDate dueDate;

    /**
     * Date timeout for processing a task
     */
    private transient LocalDate expirationDate;
    /**
     * Sequence number of the task within the set included in a course
     */
    private Integer studentTaskSequence;
    /**
     * Text provided by the student to inform the teacher about the status or completion of the task
     */
    private String submissionComments;
    private TaskSubmissionStatus submissionStatus;

    /**
     * The set of features that are set for the specific studentTask
     */
    private Set<StudentTaskFeatureType> taskFeatures;

    /**
     * The URL to the base endpoint for the studentTask
     */
    private String taskURL;

    /**
     * The URL to use to get the studentTask details
     */
    private String taskSubmissionURL;
    /**
     * The URL to use to get our the text
     */
    private String taskTextURL;
    /**
     * Text provided by the teacher to inform the student about the status or completion of the task
     */
    private String teacherComments;
    /**
     * Text of the task to complete (IF, this option is enabled)
     */
    private String text;

    /**
     * The task ID is stored in the inherited id field.
     */
    public String getStudentTaskID() {
        return this.id;
    }

    public void setStudentTaskID(String studentTaskID) {
        this.id = studentTaskID;
    }

    /**
     * This reads studentTaskSequence, not the inherited sequence field, so the two values can
     * differ.
     */
    public Integer getSequence() {
        return studentTaskSequence;
    }

    public void setSequence(Integer sequence) {
        this.studentTaskSequence = sequence;
    }

    public StudentTaskBookSummaryVO getBook() {
        return book;
    }

    public void setBook(StudentTaskBookSummaryVO book) {
        this.book = book;
    }

    public LocalSocketAddress.Namespace getNamespace() {
        return namespace;
    }

    public void setNamespace(LocalSocketAddress.Namespace namespace) {
        this.namespace = namespace;
    }

    /**
     * @return the classId
     */
    public Long getClassId() {
        return classId;
    }

    /**
     * @param classId
     *            the classId to set
     */
    public void setClassId(Long classId) {
        this.classId = classId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public List<AssetVO> getAssets() {
        return assets;
    }

    /**
     * Sets the asset list for this task.
     * 
     * @param assets
     */
    public void setAssets(List<AssetVO> assets) {
        this.assets = assets;
    }

    /**
     * Adds a single asset to the Task asset list. The sequence will be assigned based on position in the list
     * 
     * @param asset
     */
    public void addStudentTaskAsset(AssetVO asset) {
        // The list is created on first add, so getAssets returns null until an asset is either
        // added or set.
        if (this.assets == null) {
            this.assets = new ArrayList<AssetVO>();
        }
        this.assets.add(asset);
        // The sequence is the 1-based position after the add: the first asset gets 1 and the third
        // gets 3. Assets set through setAssets keep whatever sequence they already had.
        asset.setAssetSequence(this.assets.size());
    }

    /**
     * @return the dueDate
     */
    public LocalDate getDueDate() {
        return dueDate;
    }

    /**
     * @param dueDate
     *            the dueDate to set
     */
    public void setDueDate(LocalDate dueDate) {
        this.dueDate = dueDate;
    }

    public String getFormattedDueDate() {
        return formattedDueDate;
    }

    public void setFormattedDueDate(String formattedDueDate) {
        this.formattedDueDate = formattedDueDate;
    }

    /**
     * @return the expirationDate
     */
    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    /**
     * @param expirationDate
     *            the expirationDate to set
     */
    public void setExpirationDate(LocalDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getFormattedExpirationDate() {
        return formattedExpirationDate;
    }

    /**
     * @param formattedExpirationDate
     *            the formattedExpirationDate to set
     */
    public void setFormattedExpirationDate(String formattedExpirationDate) {
        this.formattedExpirationDate = formattedExpirationDate;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text
     *            the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return the submissionComments
     */
    public String getSubmissionComments() {
        return submissionComments;
    }

    /**
     * @param submissionComments
     *            the submissionComments to set
     */
    public void setSubmissionComments(String submissionComments) {
        this.submissionComments = submissionComments;
    }

    /**
     * @return the submissionStatus
     */
    public TaskSubmissionStatus getSubmissionStatus() {
        return submissionStatus;
    }

    /**
     * @param submissionStatus
     *            the submissionStatus to set
     */
    public void setSubmissionStatus(TaskSubmissionStatus submissionStatus) {
        this.submissionStatus = submissionStatus;
    }

    /**
     * @return the availableSubmissionStatuses
     */
    public Set<TaskSubmissionStatus> getAvailableSubmissionStatuses() {
        return availableSubmissionStatuses;
    }

    /**
     * @param availableSubmissionStatuses
     *            the availableSubmissionStatuses to set
     */
    public void setAvailableSubmissionStatuses(Set<TaskSubmissionStatus> availableSubmissionStatuses) {
        this.availableSubmissionStatuses = availableSubmissionStatuses;
    }

    public void addAvailableSubmissionStatuses(TaskSubmissionStatus status) {
        if (this.availableSubmissionStatuses == null) {
            // It starts as an empty EnumSet on first use. A set passed through the setter is used
            // as given instead.
            this.availableSubmissionStatuses = EnumSet.noneOf(TaskSubmissionStatus.class);
        }
        this.availableSubmissionStatuses.add(status);
    }

    /**
     * @return the teacherComments
     */
    public String getTeacherComments() {
        return teacherComments;
    }

    /**
     * @param teacherComments
     *            the teacherComments to set
     */
    public void setTeacherComments(String teacherComments) {
        this.teacherComments = teacherComments;
    }

    /**
     * @return the taskFeatures
     */
    public Set<StudentTaskFeatureType> getTaskFeatures() {
        return taskFeatures;
    }

    /**
     * @param taskFeatures
     *            the taskFeatures to set
     */
    public void setTaskFeatures(Set<StudentTaskFeatureType> taskFeatures) {
        this.taskFeatures = taskFeatures;
    }

    public boolean isTaskFeature(StudentTaskFeatureType feature) {
        // A null feature set counts as having no features, so this returns false rather than
        // throwing.
        if (this.taskFeatures == null) {
            return false;
        }
        return this.taskFeatures.contains(feature);
    }

    public void addTaskFeature(StudentTaskFeatureType feature) {
        if (this.taskFeatures == null) {
            // taskFeatures holds the features switched on for this task. availableTaskFeatures
            // below holds the ones it may offer. The two are kept separately and nothing ties one
            // to the other.
            this.taskFeatures = EnumSet.noneOf(StudentTaskFeatureType.class);
        }
        this.taskFeatures.add(feature);
    }

    /**
     * @return the availableTaskFeatures
     */
    public Set<StudentTaskFeatureType> getAvailableTaskFeatures() {
        return availableTaskFeatures;
    }

    /**
     * @param availableTaskFeatures
     *            the availableTaskFeatures to set
     */
    public void setAvailableTaskFeatures(Set<StudentTaskFeatureType> availableTaskFeatures) {
        this.availableTaskFeatures = availableTaskFeatures;
    }

    public boolean isAvailableTaskFeature(StudentTaskFeatureType feature) {
        // As with isTaskFeature, an unset set reads as empty rather than causing a
        // NullPointerException.
        if (this.availableTaskFeatures == null) {
            return false;
        }
        return this.availableTaskFeatures.contains(feature);
    }

    public void addAvailableTaskFeature(StudentTaskFeatureType feature) {
        if (this.availableTaskFeatures == null) {
            this.availableTaskFeatures = EnumSet.noneOf(StudentTaskFeatureType.class);
        }
        this.availableTaskFeatures.add(feature);
    }

    /**
     * @return the taskURL
     */
    public String getTaskURL() {
        return taskURL;
    }

    /**
     * @param taskURL
     *            the taskURL to set
     */
    public void setTaskURL(String taskURL) {
        this.taskURL = taskURL;
    }

    /**
     * @return the taskSubmissionURL
     */
    public String getTaskSubmissionURL() {
        return taskSubmissionURL;
    }

    /**
     * @param taskSubmissionURL
     *            the taskSubmissionURL to set
     */
    public void setTaskSubmissionURL(String taskSubmissionURL) {
        this.taskSubmissionURL = taskSubmissionURL;
    }

    /**
     * @return the taskTextURL
     */
    public String getTaskTextURL() {
        return taskTextURL;
    }

    /**
     * @param taskTextURL
     *            the taskTextURL to set
     */
    public void setTaskTextURL(String taskTextURL) {
        this.taskTextURL = taskTextURL;
    }

    /**
     * @return the launchURL
     */
    public String getLaunchURL() {
        return launchURL;
    }

    /**
     * @param launchURL
     *            the launchURL to set
     */
    public void setLaunchURL(String launchURL) {
        this.launchURL = launchURL;
    }

}
