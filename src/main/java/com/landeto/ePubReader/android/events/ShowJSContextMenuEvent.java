/*
 * Event tied to a JavaScript window id, carrying RequestProps that are set once in the
 * constructor; the matching DismissJSContextMenuEvent carries no data.
 */
package com.landeto.ePubReader.android.events;

import com.landeto.ePubReader.android.models.gson.RequestProps;

/**
 * @see DismissJSContextMenuEvent
 */
public class ShowJSContextMenuEvent extends JavascriptWindowEvent {

    private RequestProps requestProps;

    public ShowJSContextMenuEvent(String windowId, RequestProps requestProps) {
        super(windowId);
        this.requestProps = requestProps;
    }

    public RequestProps getRequestProps() {
        return requestProps;
    }
}
