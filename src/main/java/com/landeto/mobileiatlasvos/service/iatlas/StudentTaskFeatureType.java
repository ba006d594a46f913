package com.landeto.mobileiatlasvos.service.iatlas;

/**
 * The available functions or features available to a {@link StudentTaskVO}
 * * LAUNCH - task will be launched to complete using the built-in task viewer
 * * SUBMISSION - submission/score for the task will be collected using the built-in submission status
 * * SUBMISSION_COMMENT - specifically allow for evaluating comments
 * * TEXT - text of the task will be used for evaluation
 */
public enum StudentTaskFeatureType {
	/**
	 * The features are stored in EnumSets by StudentTaskVO, where the task's own features and its
	 * available features are held separately.
	 */
	LAUNCH,
	SUBMISSION,
	SUBMISSION_COMMENT,
	TEXT;
}
