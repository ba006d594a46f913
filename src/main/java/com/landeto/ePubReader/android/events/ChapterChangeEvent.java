/*
 * Immutable event with one flag, set only in the constructor and read through isPageDown.
 */
package com.landeto.ePubReader.android.events;

public class ChapterChangeEvent {

    private boolean isPageDown;

    public ChapterChangeEvent(boolean isPageDown) {
        this.isPageDown = isPageDown;
    }

    public boolean isPageDown() {
        return isPageDown;
    }
}
