/*
 * Event naming a JavaScript window and a list of annotation ids; the final field keeps the
 * caller's list reference itself.
 */
package com.landeto.ePubReader.android.events;

import java.util.List;

public class DetachAnnotationsEvent extends JavascriptWindowEvent {
    private final List<String> annotationIds;

    public List<String> getAnnotationIds() {
        return annotationIds;
    }

    public DetachAnnotationsEvent(String windowId, List<String> annotationIds) {
        super(windowId);
        this.annotationIds = annotationIds;
    }
}
