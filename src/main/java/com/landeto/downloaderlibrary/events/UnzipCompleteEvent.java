/*
 * OnCompleteEvent subtype that adds no state; its type alone sets it apart.
 */
package com.landeto.downloaderlibrary.events;

public class UnzipCompleteEvent extends OnCompleteEvent{
    public UnzipCompleteEvent(String identifier, String completionValue) {
        super(identifier, completionValue);
    }
}
