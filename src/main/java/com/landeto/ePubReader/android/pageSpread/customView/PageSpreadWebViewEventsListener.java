/*
 * Listener type for PageSpreadWebView events, adding nothing to WebViewClientEvtListener.
 */
package com.landeto.ePubReader.android.pageSpread.customView;

import com.landeto.ePubReader.android.viewRenderer.utils.WebViewClientEvtListener;

public interface PageSpreadWebViewEventsListener extends WebViewClientEvtListener {

}
