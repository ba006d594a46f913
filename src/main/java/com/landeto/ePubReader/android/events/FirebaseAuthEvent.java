/*
 * Event that may carry a FirebaseError; the no-argument constructor leaves the error null, so
 * readers must allow for null.
 */
package com.landeto.ePubReader.android.events;

import com.firebase.client.FirebaseError;

public class FirebaseAuthEvent {

    private FirebaseError firebaseError;

    public FirebaseAuthEvent(){

    }

    public FirebaseAuthEvent(FirebaseError firebaseError) {
        this.firebaseError = firebaseError;
    }

    public FirebaseError getFirebaseError() {
        return firebaseError;
    }

    public void setFirebaseError(FirebaseError firebaseError) {
        this.firebaseError = firebaseError;
    }
}
