package com.landeto.ePubReader.android.audioSync.events;

/**
 * A media-overlay part started playing; the id is its text element's id.
 */
public class OnCurrentMediaSeqPlayStarted {
    /**
     * A text element's id as the page knows it.
     */
    private final String id;

    public OnCurrentMediaSeqPlayStarted(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
