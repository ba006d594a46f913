/*
 * Holds one process-wide Otto event bus, built lazily by getInstance, and routes every post made
 * through postEventToBus onto the main thread.
 */
package com.landeto.downloaderlibrary.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class BusProvider {
    private Bus bus;
    private static BusProvider instance;

    protected Handler handler;

    private BusProvider() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static BusProvider getInstance() {
        if (instance == null) {
            instance = new BusProvider();
        }
        if (instance.getBus() == null) {
            // ThreadEnforcer.ANY lets register and post be called from any thread; main-thread
            // delivery comes from postEventToBus, not from the bus itself.
            instance.bus = new Bus(ThreadEnforcer.ANY);
        }
        return instance;
    }

    public Bus getBus() {
        return instance.bus;
    }

    public void postEventToBus(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            instance.bus.post(event);
        } else {
            // Off the main thread, the post is queued on the main looper and runs later, so the
            // caller returns before subscribers see the event.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    instance.bus.post(event);
                }
            });
        }
    }
}
