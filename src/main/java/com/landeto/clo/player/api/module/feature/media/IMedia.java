package com.landeto.clo.player.api.module.feature.media;

import android.webkit.JavascriptInterface;

/**
 * API exposed to JavaScript for media playback
 */

public interface IMedia
{
    /**
     * Only a non-empty src is reported, and a null src throws.
     */
    @JavascriptInterface
    void onAudioPlayEvent(String src);

    @JavascriptInterface
    void onVideoPlayEvent(String src);
}
