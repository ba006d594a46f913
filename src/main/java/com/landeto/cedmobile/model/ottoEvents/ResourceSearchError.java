package com.landeto.cedmobile.model.ottoEvents;

import java.io.Serializable;

/**
 * Event reporting that a resource search failed, with the reason.
 */
public class ResourceSearchError implements Serializable {

    private String errorMessage;

    /**
     * The message is stored as given; null is not replaced.
     */
    public ResourceSearchError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
