package com.landeto.cedmobile.controller.io.net.iatlas.sync.provider;

import android.database.ContentObserver;
import android.net.Uri;

/**
 *
 * Convenience ContentObserver which isolates derivations from some ContentObserver internals.
 */
public abstract class AbstractContentObserver extends ContentObserver
{
    //------------------------------------------
    //	Public Methods
    //------------------------------------------

    /**
     * Creates a new AbstractContentObserver.
     */
    public AbstractContentObserver() {
        // A null Handler means onChange is called directly on the thread that delivers the change,
        // not posted to a looper, so subclasses must not assume the main thread.
        super(null); // no Handler
    }

    /**
     * Forwards to {@link #onChange(boolean, Uri)} with a null Uri.
     */
    @Override
    public void onChange(boolean selfChange) {
        // This gives subclasses one method to implement; uri is null when the platform only
        // reported the boolean form.
        onChange(selfChange, null);
    }

    /**
     * Re-declared abstract so every subclass must handle the Uri form.
     */
    @Override
    public abstract void onChange(boolean selfChange, Uri uri);

}
