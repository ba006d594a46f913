/*
 * Event tying a JavaScript window id to an async return id, both fixed once the constructor runs.
 */
package com.landeto.ePubReader.android.events;

public class GetNewFireBaseIDReqEvent extends JavascriptWindowEvent {

    private String asyncReturnID;

    public GetNewFireBaseIDReqEvent(String windowId, String asyncReturnID) {
        super(windowId);
        this.asyncReturnID = asyncReturnID;
    }

    public String getAsyncReturnID() {
        return asyncReturnID;
    }

}
