/*
 * Event for one JavaScript window, holding a props string with no setter to change it.
 */
package com.landeto.ePubReader.android.events;

public class SaveAnnotationsEvent extends JavascriptWindowEvent {

    private String props;

    public SaveAnnotationsEvent(String windowId, String props) {
        super(windowId);
        this.props = props;
    }

    public String getProps() {
        return props;
    }

}
