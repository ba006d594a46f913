package com.landeto.ePubReader.android.firebase;

import android.os.AsyncTask;

/**
 * Runs the Firebase sign-in of the open book off the main thread; the outcome is posted to the bus
 * as a FirebaseAuthEvent by FirebaseAuthenticator.
 */
public class AuthenticateFirebaseTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on the task's worker thread. The outcome goes out on the bus, so the task itself
        // returns null.
        new FirebaseAuthenticator().authenticateFirebaseAccess();
        return null;
    }
}
