package com.landeto.otto.event;

/**
 * An empty event requesting a relayout.
 */
public class PavRelayoutRequest {
    /**
     * Carries no data; the event type alone is the signal.
     */
    public PavRelayoutRequest() {

    }
}
