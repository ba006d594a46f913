/*
 * Turns audio and video play reports from page JavaScript into analytics events. Each callback
 * drops an empty src and otherwise dispatches a section audio or video link event carrying the src
 * through the inherited trackAnalyticsEvent.
 */
package com.landeto.clo.player.api.module.feature.media;

import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.landeto.clo.player.api.module.EPubModule;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaModuleImpl extends EPubModule implements IMedia
{
    private final static Logger log = LoggerFactory.getLogger(MediaModuleImpl.class);

    private static final String JS_INTERFACE_NAME = "MediaUI";

    public MediaModuleImpl(Activity context) throws IOException
    {
        super(context, JS_INTERFACE_NAME);
        log.info("MediaModuleImpl(context={})", context);
    }

    @Override
    @JavascriptInterface
    public void onAudioPlayEvent(String src)
    {
        if (src.length() > 0)
        {
            // Only the media src is passed; the third field of the event is null.
            trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.SECTION_AUDIO_LINK, src, null));
        }
    }

    @Override
    @JavascriptInterface
    public void onVideoPlayEvent(String src)
    {
        if (src.length() > 0)
        {
            trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.SECTION_VIDEO_LINK, src, null));
        }
    }
}
