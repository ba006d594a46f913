/*
 * Pairs an asset wrapper with an AnalyticsEnums.AnalyticsEvent value so both travel as one object.
 * The event is read through getEvent and replaced through setStatus. The wrapper has its own
 * getter and setter.
 */
package com.landeto.cedmobile.controller.receivers;

import analytics.AnalyticsEnums;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;

public class OnDispatchAnalyticEvent {
    protected AssetDetailWrapper wrapper;
    protected AnalyticsEnums.AnalyticsEvent event;

    public OnDispatchAnalyticEvent(AssetDetailWrapper wrapper, AnalyticsEnums.AnalyticsEvent event) {
        this.wrapper = wrapper;
        this.event = event;
    }

    public AnalyticsEnums.AnalyticsEvent getEvent() {
        return event;
    }

    public void setStatus(AnalyticsEnums.AnalyticsEvent event) {
        this.event = event;
    }

    public AssetDetailWrapper getWrapper() {
        return wrapper;
    }

    public void setWrapper(AssetDetailWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
