/*
 * Event carrying a RequestProps object, set in the constructor and replaceable through
 * setRequestProps; unlike ShowJSContextMenuEvent, it has no window id.
 */
package com.landeto.ePubReader.android.events;

import com.landeto.ePubReader.android.models.gson.RequestProps;

public class UpdateJsSectionEvent {

    private RequestProps requestProps;

    public UpdateJsSectionEvent(RequestProps requestProps) {
        this.requestProps = requestProps;
    }

    public RequestProps getRequestProps() {
        return requestProps;
    }

    public void setRequestProps( RequestProps requestProps ) {
        this.requestProps = requestProps;
    }

}
