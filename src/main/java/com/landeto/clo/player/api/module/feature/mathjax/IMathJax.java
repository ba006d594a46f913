package com.landeto.clo.player.api.module.feature.mathjax;

import android.webkit.JavascriptInterface;

/**
 * API exposed to JavaScript for MathJax load notifications
 */

public interface IMathJax
{
    /**
     * Both callbacks arrive on a WebView background thread.
     */
    @JavascriptInterface
    void onMathJaxWillLoad();

    @JavascriptInterface
    void onMathJaxHasLoaded();
}
