/*
 * OnCompleteEvent subtype that adds no state; its type alone sets it apart.
 */
package com.landeto.downloaderlibrary.events;

public class CleanupCompleteEvent extends OnCompleteEvent{
    public CleanupCompleteEvent(String identifier, String completionValue) {
        super(identifier, completionValue);
    }
}
