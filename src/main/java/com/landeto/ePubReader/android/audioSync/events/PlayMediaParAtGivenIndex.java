package com.landeto.ePubReader.android.audioSync.events;

/**
 * The page asks to play the media-overlay part whose text element has this id.
 */
public class PlayMediaParAtGivenIndex {
    /**
     * Holds a text element's id as a string, not a number.
     */
    private final String index;

    public PlayMediaParAtGivenIndex(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
