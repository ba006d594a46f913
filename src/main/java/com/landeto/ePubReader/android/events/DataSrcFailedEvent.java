/*
 * Event carrying an error message and a forceClose flag, both set in the constructor and
 * changeable afterwards; the fields are package-private, so same-package code can reach them
 * directly.
 */
package com.landeto.ePubReader.android.events;

public class DataSrcFailedEvent {

    String errorMessage;

    boolean forceClose;

    public DataSrcFailedEvent(String errorMessage, boolean forceClose) {

        this.errorMessage = errorMessage;
        this.forceClose = forceClose;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean getForceClose() {
        return forceClose;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setForceClose(boolean forceClose) {
        this.forceClose = forceClose;
    }
}
