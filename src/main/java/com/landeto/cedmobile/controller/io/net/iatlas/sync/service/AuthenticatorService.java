/*
 * Android service that hands an iAtlasAuthenticator to clients that bind to it. The authenticator
 * is built once in onCreate, and onBind returns its binder; onDestroy only logs.
 */
package com.landeto.cedmobile.controller.io.net.iatlas.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.landeto.cedmobile.controller.io.net.iatlas.sync.accounts.iAtlasAuthenticator;

public class AuthenticatorService extends Service
{
    //------------------------------------------
    //	Private Properties
    //------------------------------------------

    private static final String LOG_TAG = "AuthenticatorService";

    /**
     * Set in onCreate, which the platform runs before any onBind, so onBind never sees null.
     */
    private iAtlasAuthenticator mAuthenticator;

    //------------------------------------------
    //	Public Methods
    //------------------------------------------

    @Override
    public void onCreate()
    {
        Log.v(LOG_TAG, "onCreate()");

        mAuthenticator = new iAtlasAuthenticator(this);
    }

    @Override
    public void onDestroy()
    {
        Log.v(LOG_TAG, "onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.v(LOG_TAG, "onBind()");

        // Every bind asks the same authenticator instance for its binder.
        return mAuthenticator.getIBinder();
    }
}
