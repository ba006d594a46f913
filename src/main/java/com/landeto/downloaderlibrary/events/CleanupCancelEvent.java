/*
 * OnCompleteEvent subtype passing its identifier and completion value unchanged to the parent.
 */
package com.landeto.downloaderlibrary.events;

public class CleanupCancelEvent extends OnCompleteEvent{

    public CleanupCancelEvent(String identifier, String completionValue) {
        super(identifier, completionValue);
    }
}
