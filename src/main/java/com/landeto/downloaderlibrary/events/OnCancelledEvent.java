package com.landeto.downloaderlibrary.events;

/**
 * Base cancellation event; the identifier ties it to the action that was cancelled.
 */
public class OnCancelledEvent {

    /**
     * Protected so subclasses can read it. Set once, in the constructor.
     */
    protected String identifier;

    public OnCancelledEvent(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
