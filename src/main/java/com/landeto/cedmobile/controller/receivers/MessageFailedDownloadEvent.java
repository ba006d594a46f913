/*
 * Holds an asset wrapper together with the error message describing its failed download. Both
 * values come from the constructor and can be replaced through the setters. The class only stores
 * and returns these two references.
 */
package com.landeto.cedmobile.controller.receivers;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;

public class MessageFailedDownloadEvent {
    protected AssetDetailWrapper wrapper;
    protected String errorMessage;

    public MessageFailedDownloadEvent(AssetDetailWrapper wrapper, String errorMessage) {
        this.wrapper = wrapper;
        this.errorMessage = errorMessage;
    }

    public AssetDetailWrapper getWrapper() {
        return wrapper;
    }

    public void setWrapper(AssetDetailWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
