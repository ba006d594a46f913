/*
 * Event carrying a FirebaseError from the constructor and an annotation type set separately; both
 * fields are package-private and mutable.
 */
package com.landeto.ePubReader.android.events;

import com.firebase.client.FirebaseError;
import com.landeto.ePubReader.android.models.AnnotationItem;

public class OnEmptyAnnotations {

    FirebaseError firebaseError;

    /**
     * The constructor does not set this, so it stays null until setAnnotationType is called.
     */
    AnnotationItem.AnnotationType annotationType;

    public OnEmptyAnnotations(FirebaseError firebaseError) {
        this.firebaseError = firebaseError;
    }

    public FirebaseError getFirebaseError() {
        return firebaseError;
    }

    public void setFirebaseError(FirebaseError firebaseError) {
        this.firebaseError = firebaseError;
    }

    public AnnotationItem.AnnotationType getAnnotationType() {
        return annotationType;
    }

    public void setAnnotationType(AnnotationItem.AnnotationType annotationType) {
        this.annotationType = annotationType;
    }
}
