package com.landeto.clo.player.api.module.feature.imageviewer;

import android.webkit.JavascriptInterface;

/**
 * API exposed to JavaScript function "showImageFullScreen"
 */

public interface IImageViewer
{
    /**
     * Called from the page's JavaScript on a WebView background thread, not the UI thread.
     */
    @JavascriptInterface
    void showImageFullScreen(String src);
}
