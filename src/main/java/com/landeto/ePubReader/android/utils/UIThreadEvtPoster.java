package com.landeto.ePubReader.android.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the classes that post bus events from other threads (the JS bridge, Firebase
 * callbacks): the event is handed to the main thread through the handler. A poster whose handler
 * has been dropped posts nothing more.
 */
public abstract class UIThreadEvtPoster {

    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Even on the main thread the event is queued, so it arrives after the current message. Events
     * queued before the handler was dropped are still delivered.
     */
    protected void postEventToBus(final Object event) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.post(event);
            }
        });
    }
}
