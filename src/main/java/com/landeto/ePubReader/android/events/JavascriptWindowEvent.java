/*
 * Base for events aimed at one JavaScript window, holding that window's id in a final field.
 */
package com.landeto.ePubReader.android.events;

public class JavascriptWindowEvent {

    private final String windowId;

    public JavascriptWindowEvent(String windowId){
        this.windowId = windowId;
    }

    public String getWindowId() {
        return windowId;
    }
}
