/*
 * Contract for events that carry a current and a previous frame CFI string.
 */
package com.landeto.ePubReader.android.events;

public interface CfiFrameEvent {

    String getCurrentFrameCfi();

    void setCurrentFrameCfi(String currentCfi);

    String getPreviousFrameCfi();

    void setPreviousFrameCfi(String previousCfi);

}
