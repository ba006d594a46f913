/*
 * Builds the sync adapter once per process and hands its binder to every bind. The adapter lives
 * in a static field that is guarded by a lock.
 */
package com.landeto.cedmobile.controller.io.net.iatlas.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.landeto.cedmobile.controller.io.net.iatlas.sync.adapter.SyncAdapter;

/**
 * Hosts the SyncAdapter for the sync framework (filter android.content.SyncAdapter in the
 * manifest). One adapter serves every bind.
 */
public class SyncService extends Service
{
    private static final String LOG_TAG = "SyncService";

    private static final Object sSyncAdapterLock = new Object();

    private static SyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate()
    {
        Log.v(LOG_TAG, "onCreate()");

        // The lock makes the null check and the assignment one step, so only one SyncAdapter is
        // built even if onCreate runs more than once.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.v(LOG_TAG, "onBind()");

        // Relies on onCreate having set the field, which the service lifecycle runs before onBind.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
