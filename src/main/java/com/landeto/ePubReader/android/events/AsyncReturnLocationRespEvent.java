/*
 * Event pairing an async return id with a JSON response string for one JavaScript window; the
 * window id goes to the parent, and the other two stay changeable through setters.
 */
package com.landeto.ePubReader.android.events;

public class AsyncReturnLocationRespEvent extends JavascriptWindowEvent {

    private String asyncReturnID;

    private String jsonResponse;

    /**
     * The window id comes last here, while most sibling events take it first.
     */
    public AsyncReturnLocationRespEvent(String asyncReturnID, String jsonResponse, String windowId) {
        super(windowId);
        this.asyncReturnID = asyncReturnID;
        this.jsonResponse = jsonResponse;
    }

    public String getAsyncReturnID() {
        return asyncReturnID;
    }

    public void setAsyncReturnID(String asyncReturnID) {
        this.asyncReturnID = asyncReturnID;
    }

    public String getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(String jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

}
