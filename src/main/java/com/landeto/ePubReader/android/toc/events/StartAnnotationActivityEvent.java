/*
 * Event carrying which annotation type to open an activity for.
 */
package com.landeto.ePubReader.android.toc.events;

import com.landeto.ePubReader.android.models.AnnotationItem;

public class StartAnnotationActivityEvent {
    public AnnotationItem.AnnotationType type;
}
