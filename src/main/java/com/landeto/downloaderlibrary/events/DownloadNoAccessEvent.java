package com.landeto.downloaderlibrary.events;

/**
 * Carries only the identifier; the refusal is told by the type.
 */
public class DownloadNoAccessEvent extends OnCancelledEvent {
    /**
     * Reports that the server refused a download to this user (HTTP 403).
     */
    public DownloadNoAccessEvent(String identifier) {
        super(identifier);
    }
}
