package com.landeto.ePubReader.android.utils;

/**
 * Static access to the app's one Otto bus (the downloader library's), so the reader's events and
 * the downloader's events travel on the same bus. Posts are delivered on the main thread.
 */
public class BusProvider {

    private BusProvider() {
    }

    /**
     * Events go through the library's bus, so subscribers of both the reader and the downloader
     * see them.
     */
    public static void post(Object event) {
        com.landeto.downloaderlibrary.utils.BusProvider.getInstance().postEventToBus(event);
    }

    /**
     * A subscriber that is already registered stays registered once: a stopped reader keeps its
     * registration (BaseSDKActivity) and registers again when it starts.
     */
    public static void register(Object subscriber) {
        try {
            com.landeto.downloaderlibrary.utils.BusProvider.getInstance().getBus().register(subscriber);
        } catch (IllegalArgumentException alreadyRegistered) {
            // Otto refuses a second registration of the same object; the first one still holds.
        }
    }

    /**
     * Unlike register, this does not catch anything, so Otto's IllegalArgumentException for an
     * object that was never registered reaches the caller.
     */
    public static void unregister(Object subscriber) {
        com.landeto.downloaderlibrary.utils.BusProvider.getInstance().getBus().unregister(subscriber);
    }
}
