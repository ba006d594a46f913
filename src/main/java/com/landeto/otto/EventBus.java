package com.landeto.otto;

import com.landeto.downloaderlibrary.utils.BusProvider;
import com.squareup.otto.Bus;

/**
 * The EventBus is the central point of all publications and event distribution. It is the
 * downloader's bus, on which the player's host activity listens.
 */
public class EventBus {
    private static Bus _INSTANCE = null;

    /**
     * Synchronized lazy lookup guarantees a single Bus even when first called from several
     * threads.
     */
    public synchronized static Bus getInstance() {
        if(_INSTANCE == null) {
            _INSTANCE = BusProvider.getInstance().getBus();
        }
        return _INSTANCE;
    }
}
