/*
 * Declares one handler per event type the CLO Player module listens for. Each handler receives the
 * posted event object as its only argument.
 */
package com.landeto.otto.event;

import analytics.AnalyticsDispatchEvent;

/**
 * Listeners interface for the Otto event bus for the CLO Player module.
 */
@SuppressWarnings("unused")
public interface ICLOPlayerEvents {

    public void onAnalyticsDispatchEvent(AnalyticsDispatchEvent event);

    public void onUGCCacheEvent(UGCCacheEvent cacheEvent);

    /**
     * The request and result events both carry a requester object, which lets a receiver match a
     * result to its request.
     */
    public void onUGCLoadRequestEvent(UGCLoadRequestEvent requestEvent);

    public void onUGCResultEvent(UGCResultEvent resultEvent);

    public void onMathJaxLoadEvent(MathJaxLoadEvent event);

    public void onImageClickEvent(ImageClickEvent event);

    public void onLoadExternalUrlEvent(LoadExternalUrlEvent event);
}
