/*
 * Event object carrying one AnnotationItem; the field is not final, so a holder can read it with
 * getAnnotationItem and replace it with setAnnotationItem.
 */
package com.landeto.ePubReader.android.events;

import com.landeto.ePubReader.android.models.AnnotationItem;

public class AnnotationCreatedOrEditedEvt {

    private AnnotationItem annotationItem;

    public AnnotationCreatedOrEditedEvt(AnnotationItem annotationItem) {
        this.annotationItem = annotationItem;
    }

    public AnnotationItem getAnnotationItem() {
        return annotationItem;
    }

    public void setAnnotationItem(AnnotationItem annotationItem) {
        this.annotationItem = annotationItem;
    }
}
