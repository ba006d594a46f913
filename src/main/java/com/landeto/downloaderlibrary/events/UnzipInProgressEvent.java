/*
 * OnProgressEvent subtype that adds no state; its type alone sets it apart.
 */
package com.landeto.downloaderlibrary.events;

public class UnzipInProgressEvent extends OnProgressEvent {
    public UnzipInProgressEvent(String identifier, double progressValue) {
        super(identifier, progressValue);
    }
}
