package com.landeto.otto.event;

/**
 * Events can be posted on the @link {EventBus} to indicate the
 * position of the webview in relation to top or bottom
 */
public class InfiniteScrollLockEvent {

    /**
     * EXTREME_TOP and EXTREME_BOTTOM report the view at an edge; UNLOCK reports neither.
     */
    public enum NavDirection {
        EXTREME_TOP,
        EXTREME_BOTTOM,
        UNLOCK
    }

    public final NavDirection shouldLock;

    public InfiniteScrollLockEvent(NavDirection p_shouldLock) {
        shouldLock = p_shouldLock;
    }

}
