package com.landeto.downloaderlibrary.events;

/**
 * Carries only the identifier; the refusal is told by the type.
 */
public class DownloadUnauthorizedEvent extends OnCancelledEvent {
    /**
     * Reports that the server refused a download for want of a valid session (HTTP 401).
     */
    public DownloadUnauthorizedEvent(String identifier) {
        super(identifier);
    }
}
