package com.landeto.downloaderlibrary.events;

/**
 * A cancellation that also carries a message, read with getErrorMsg.
 */
public class DownloadCancelledEvent extends OnCancelledEvent {

    private String msg;

    /**
     * Reports that a download was cancelled, with the reason when there is one.
     */
    public DownloadCancelledEvent(String identifier, String msg) {
        super(identifier);
        this.msg = msg;
    }

    public String getErrorMsg() {
        return msg;
    }
}
