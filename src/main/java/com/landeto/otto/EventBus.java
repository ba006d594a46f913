package com.landeto.otto;

import com.squareup.otto.Bus;

/**
 * The EventBus is the central point of all publications and event distribution.
 */
public class EventBus {
    private static Bus _INSTANCE = null;

    /**
     * Synchronized lazy creation guarantees a single Bus even when first called from several
     * threads.
     */
    public synchronized static Bus getInstance() {
        if(_INSTANCE == null) {
            _INSTANCE = new Bus();
        }
        return _INSTANCE;
    }
}
