/*
 * Event carrying a props string plus the current and previous frame CFIs that CfiFrameEvent
 * requires.
 */
package com.landeto.ePubReader.android.events;

public class WidgetCaliperEvent implements CfiFrameEvent {

    private String props;

    private String currentFrameCfi;

    private String previousFrameCfi;

    /**
     * Only props is set here; both CFIs stay null until their setters are called.
     */
    public WidgetCaliperEvent(String props){
        this.props = props;
    }

    public String getProps() {
        return props;
    }

    @Override
    public String getCurrentFrameCfi() {
        return currentFrameCfi;
    }

    @Override
    public void setCurrentFrameCfi(String currentFrameCfi) {
        this.currentFrameCfi = currentFrameCfi;
    }

    @Override
    public String getPreviousFrameCfi() {
        return previousFrameCfi;
    }

    @Override
    public void setPreviousFrameCfi(String previousFrameCfi) {
        this.previousFrameCfi = previousFrameCfi;
    }
}
