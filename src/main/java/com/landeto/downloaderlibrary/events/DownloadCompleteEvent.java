/*
 * OnCompleteEvent subtype that adds no state; its type alone sets it apart.
 */
package com.landeto.downloaderlibrary.events;

public class DownloadCompleteEvent extends OnCompleteEvent{

    public DownloadCompleteEvent(String identifier, String completionValue) {
        super(identifier, completionValue);
    }
}
