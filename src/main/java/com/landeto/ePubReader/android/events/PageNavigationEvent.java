/*
 * Event recording a move between frames as a current and a previous CFI string, implementing
 * CfiFrameEvent.
 */
package com.landeto.ePubReader.android.events;

public class PageNavigationEvent implements CfiFrameEvent{

    private String currentFrameCfi;
    private String previousFrameCfi;

    /**
     * Leaves both CFIs null; callers fill them in through the setters.
     */
    public PageNavigationEvent(){

    }

    /**
     * newCfi becomes the current frame CFI and previousCfi the previous one.
     */
    public PageNavigationEvent( String newCfi, String previousCfi ) {
        this.currentFrameCfi = newCfi;
        this.previousFrameCfi = previousCfi;
    }

    public String getCurrentFrameCfi() {
        return currentFrameCfi;
    }

    public void setCurrentFrameCfi(String currentFrameCfi) {
        this.currentFrameCfi = currentFrameCfi;
    }

    public String getPreviousFrameCfi() {
        return previousFrameCfi;
    }

    public void setPreviousFrameCfi(String previousFrameCfi) {
        this.previousFrameCfi = previousFrameCfi;
    }

}
