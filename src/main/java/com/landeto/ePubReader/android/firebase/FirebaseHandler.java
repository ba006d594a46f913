/*
 * Holds one Firebase reference, the value listener that reacts to its changes, and the JS window
 * id it serves. startListening and stopListening are synchronized and guarded by the isListening
 * flag, so repeated calls never attach the listener twice and never remove it when it is absent.
 */
package com.landeto.ePubReader.android.firebase;

import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;

public class FirebaseHandler {

    private boolean isListening;
    private final Firebase firebaseRef;
    private final ValueEventListener updateListener;
    private final String windowId;

    public FirebaseHandler(Firebase firebaseRef, ValueEventListener updateListener, String windowId){
        this.firebaseRef = firebaseRef;
        this.updateListener = updateListener;
        this.windowId = windowId;
    }

    public Firebase getFirebaseRef() {
        return firebaseRef;
    }

    public String getWindowId() {
        return windowId;
    }

    public synchronized void startListening(){
        // With a null reference, neither start nor stop does anything, and the flag stays false.
        if(!isListening && getFirebaseRef() != null) {
            getFirebaseRef().addValueEventListener(updateListener);
            getFirebaseRef().keepSynced(true);
            isListening = true;
        }
    }

    public synchronized void stopListening(){
        if(isListening && getFirebaseRef() != null) {
            getFirebaseRef().removeEventListener(updateListener);
            isListening = false;
        }

    }

    public synchronized boolean isListening(){
        return isListening;
    }

}
