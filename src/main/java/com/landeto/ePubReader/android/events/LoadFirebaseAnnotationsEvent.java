/*
 * Event carrying only the target JavaScript window id, which the parent holds.
 */
package com.landeto.ePubReader.android.events;

public class LoadFirebaseAnnotationsEvent extends JavascriptWindowEvent {
    public LoadFirebaseAnnotationsEvent(String windowId) {
        super(windowId);
    }
}
