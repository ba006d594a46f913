package com.landeto.downloaderlibrary.events;

/**
 * Takes the download's identifier from OnCancelledEvent and adds a status and a message.
 */
public class DownloadFailedEvent extends OnCancelledEvent {

    private int code;

    private String msg;

    /**
     * Reports that a download failed with this HTTP status (0 when none was read) and message.
     */
    public DownloadFailedEvent(String identifier, int code, String msg) {
        super(identifier);
        this.code = code;
        this.msg = msg;
    }

    /**
     * A value of 0 means no HTTP status was read.
     */
    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
