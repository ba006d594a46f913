package com.landeto.downloaderlibrary.events;

/**
 * Base completion event; the identifier ties it to the action that produced it, and the completion
 * value is the file that the action produced.
 */
public class OnCompleteEvent {

    protected String identifier;

    private String completionValue;

    public OnCompleteEvent(String identifier, String completionValue) {
        this.identifier = identifier;
        this.completionValue = completionValue;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the completion value, which is the file the action produced.
     */
    public String getFileName() {
        return completionValue;
    }
}
