package com.landeto.cedmobile.model.ottoEvents;

/**
 * Event telling that a resource search failed, with the error's message.
 */
public class ResourceSearchError {

    private String errorMessage;

    public ResourceSearchError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
