/*
 * Mutable holder pairing an identifier with a numeric progress value, shared as the base of the
 * progress event subtypes.
 */
package com.landeto.downloaderlibrary.events;

public class OnProgressEvent {

    /**
     * Protected, so subclasses can read or write it directly as well as through the accessors.
     */
    protected String identifier;

    private double progressValue;

    public OnProgressEvent(String identifier, double progressValue) {
        this.identifier = identifier;
        this.progressValue = progressValue;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public double getProgressValue() {
        return progressValue;
    }

    public void setProgressValue(double progressValue) {
        this.progressValue = progressValue;
    }

}
