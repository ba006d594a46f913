/*
 * Event tied to a JavaScript window by its id, carrying a props string passed in unchanged.
 */
package com.landeto.ePubReader.android.events;

public class AnnotationsFailedEvent extends JavascriptWindowEvent {

    private String props;

    public AnnotationsFailedEvent(String windowId, String props) {
        super(windowId);
        this.props = props;
    }

    public String getProps() {
        return props;
    }
}
