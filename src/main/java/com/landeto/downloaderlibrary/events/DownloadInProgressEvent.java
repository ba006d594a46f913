/*
 * OnProgressEvent subtype that adds no state; its type alone sets it apart.
 */
package com.landeto.downloaderlibrary.events;

public class DownloadInProgressEvent extends OnProgressEvent{
    public DownloadInProgressEvent(String identifier, double progressValue) {
        super(identifier, progressValue);
    }
}
