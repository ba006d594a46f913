/*
 * Event object holding one boolean that says whether annotations may be accessed; the value is set
 * when it is built and can be read or changed later.
 */
package com.landeto.ePubReader.android.annotations.events;

public class AnnotationsAccessStateDeterminedEvent {
	private boolean allowAccessToAnnotations;

	public AnnotationsAccessStateDeterminedEvent(boolean allowAccessToAnnotations) {
		this.allowAccessToAnnotations = allowAccessToAnnotations;
	}

	public boolean isAllowAccessToAnnotations() {
		return allowAccessToAnnotations;
	}

	public void setAllowAccessToAnnotations(boolean allowAccessToAnnotations) {
		this.allowAccessToAnnotations = allowAccessToAnnotations;
	}
}
