package com.landeto.ePubReader.android.utils;

/**
 * Static access to the app's one Otto bus (the downloader library's), so the reader's events and
 * the downloader's events travel on the same bus. Posts are delivered on the main thread.
 */
public class BusProvider {

    private BusProvider() {
    }

    public static void post(Object event) {
        com.landeto.downloaderlibrary.utils.BusProvider.getInstance().postEventToBus(event);
    }

    public static void register(Object subscriber) {
        com.landeto.downloaderlibrary.utils.BusProvider.getInstance().getBus().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        com.landeto.downloaderlibrary.utils.BusProvider.getInstance().getBus().unregister(subscriber);
    }
}
