/*
 * Enumerates error categories, each carrying a display message that callers can read and also
 * replace at runtime.
 */
package com.landeto.downloaderlibrary.errorHandling;

public enum HTTP_STATUS_MAPPER {
    UNKNOWN_ERROR("Unknown error."),
    CLIENT_AUTH_ERROR("Invalid Credentials"),
    SERVER_UNKNOWN_ERROR("Unknown Reason");

    private String displayErrorMsg;

    HTTP_STATUS_MAPPER(String displayErrorMessage){
        this.displayErrorMsg= displayErrorMessage;
    }

    public String getDisplayErrorMsg() {
        return displayErrorMsg;
    }

    /**
     * Enum constants are single shared instances, so a replaced message is seen by every later
     * reader.
     */
    public void setDisplayErrorMsg(String displayErrorMsg) {
        this.displayErrorMsg = displayErrorMsg;
    }
}
