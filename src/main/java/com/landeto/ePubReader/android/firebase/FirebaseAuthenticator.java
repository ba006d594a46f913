/*
 * Authenticates access to the current book's Firebase and reports the outcome as a
 * FirebaseAuthEvent whose error is null on success. authenticateFirebaseAccess builds a new
 * reference from the book's Firebase context and stores it for getFirebaseRef. It then either
 * reuses existing auth data that matches the context or falls through to token authentication.
 * getFirebaseRef returns null until authenticateFirebaseAccess has run.
 */
package com.landeto.ePubReader.android.firebase;

import android.accounts.NetworkErrorException;
import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.landeto.ePubReader.android.events.FirebaseAuthEvent;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.FirebaseContext;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.ConnectionMgr;
import com.landeto.ePubReader.android.utils.UIThreadEvtPoster;

public class FirebaseAuthenticator  extends UIThreadEvtPoster {

    private static final String TAG =  FirebaseAuthenticator.class.getSimpleName();
    private Firebase firebaseRef;

    public FirebaseAuthenticator(){}

    public Firebase getFirebaseRef() {
        return firebaseRef;
    }

    /**
     * Authenticates access to the Firebase of the current book, reusing a still valid existing authentication
     */
    public  void authenticateFirebaseAccess( ) {

        FirebaseContext context = ReaderCore.getInstance().getBook().getFirebaseContext();

        // A fresh reference replaces any earlier one on every call, so getFirebaseRef returns the
        // reference for the most recently authenticated book.
        firebaseRef = new Firebase(context.getUrl());

        AuthData authData = firebaseRef.getAuth();
        boolean performAuth = true;
        if( authData != null ) {
            // The token step is skipped only when auth data is present and matches the context's
            // auth fields. Missing auth data, or data that does not match, leads to
            // performAuthWithToken.
            if( FirebaseContext.compareExistingAuthWithContext( authData, context.getAuthFields() ) ) {
                performAuth = false;
                Log.e(TAG, "Existing Authentication is valid!!" );
                postEventToBus(new FirebaseAuthEvent(null));
            }
        }

        if( performAuth ) {
            performAuthWithToken( firebaseRef, context );
        }

    }

    private void performAuthWithToken(Firebase firebaseRef, FirebaseContext context ){

        // Token authentication is tried only with a live connection and a non-null token.
        // Otherwise an error event named after NetworkErrorException is posted at once, so
        // listeners still get an event without a network round trip.
        if( ConnectionMgr.getmInstance().isConnected() && context.getFirebaseToken() != null ) {
           firebaseRef.authWithCustomToken(context.getFirebaseToken(), new Firebase.AuthResultHandler() {
               @Override
               public void onAuthenticated(AuthData authData) {
                   Log.e(TAG, "Authentication is successful!!!" );
                   postEventToBus(new FirebaseAuthEvent(null));
               }
               @Override
               public void onAuthenticationError(FirebaseError firebaseError) {
                  if( firebaseError != null ) {
                      Log.e(TAG, "Authentication failed due  to error!!! " + firebaseError.getMessage());
                      // On error the error event is posted directly through BusProvider.
                      BusProvider.post(new FirebaseAuthEvent( firebaseError ));
                  } else {
                      postEventToBus(new FirebaseAuthEvent(null));
                  }
               }

           });
         }else{
            postEventToBus( new FirebaseAuthEvent( new FirebaseError( -24, NetworkErrorException.class.getSimpleName() ) ) );
        }
    }
}
