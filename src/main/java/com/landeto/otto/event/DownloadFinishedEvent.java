package com.landeto.otto.event;

/**
 * Events can be posted on the @link {EventBus} to indicate a
 * download has finished, carrying the associated {@link #action}.
 */
public class DownloadFinishedEvent {

    /**
     * Action string passed by the poster; may be null, nothing checks it.
     */
    public final String action;

    public DownloadFinishedEvent(final String p_sAction) {
        action = p_sAction;
    }

}
