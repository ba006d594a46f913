/*
 * Variant for page-spread rendering that hands in-book navigation back to the caller as a CFI
 * handle instead of loading a URL into the WebView; the other outcomes behave as in
 * DefaultOnLinkResolvedListener.
 */
package com.landeto.ePubReader.android.downloadLink.utils;

import android.content.Context;
import android.webkit.WebView;

import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;

public class PageSpreadOnLinkResolvedListener extends DefaultOnLinkResolvedListener {

    public interface NavigationCallbacks {
        void onNavigationRequest(long cfi);
    }

    private final NavigationCallbacks callbacks;

    public PageSpreadOnLinkResolvedListener(WebView webview, Context context, NavigationCallbacks callbacks) {
        super(webview, context);
        this.callbacks = callbacks;
    }

    @Override
    public void onReloadWebViewRequest(String resolvedUrl) {
        String spinePath = LinkResolver.extractSpinePathFromUrl(resolvedUrl);
        // Repeats the native path-to-CFI lookup that LinkResolver already did; a 0 result is
        // passed on unchecked.
        long cfiRef = NativeGlue.getCFIFromPath(ReaderCore.getInstance().getContainerRef(), spinePath);

        if (callbacks != null)
            callbacks.onNavigationRequest(cfiRef);
    }
}
