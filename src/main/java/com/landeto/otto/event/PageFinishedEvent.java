package com.landeto.otto.event;

/**
 * The event gets posted on the EventBus to notify subscribers that the 
 * WebView has completely finished loading the page.
 */
public class PageFinishedEvent {

    public final String url;

    /**
     * URL of the page that finished loading, as passed by the poster.
     */
    public PageFinishedEvent(final String p_sUrl) {
        url = p_sUrl;
    }
}
