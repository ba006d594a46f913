package com.landeto.otto;

import com.landeto.downloaderlibrary.utils.BusProvider;
import com.squareup.otto.Bus;

/**
 * The EventBus is the central point of all publications and event distribution. It is the
 * downloader's bus, on which the player's host activity listens.
 */
public class EventBus {

    /**
     * Looked up on each call, so it is always the bus that BusProvider holds now.
     */
    public static Bus getInstance() {
        return BusProvider.getInstance().getBus();
    }
}
