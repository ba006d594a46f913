/*
 * Event tied to a JavaScript window id, carrying a props string that is set once in the
 * constructor.
 */
package com.landeto.ePubReader.android.events;

public class ResendWidgetDataEvent extends JavascriptWindowEvent {

    private String props;

    public String getProps() {
        return props;
    }

    public ResendWidgetDataEvent(String windowId, String props) {
        super(windowId);
        this.props = props;
    }
}
