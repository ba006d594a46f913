/*
 * Event for one JavaScript window, carrying a props string that is fixed at construction.
 */
package com.landeto.ePubReader.android.events;

public class SaveWidgetDataEvent extends JavascriptWindowEvent {

    private String props;

    public String getProps() {
        return props;
    }

    public SaveWidgetDataEvent(String windowId, String props) {
        super(windowId);
        this.props = props;
    }
}
