/*
 * Callback contract for page-start, page-finish and URL-override events from a WebView client.
 */
package com.landeto.ePubReader.android.viewRenderer.utils;

import android.webkit.WebView;

public interface WebViewClientEvtListener {
	public void onPageStartedLoading (WebView view, String url);
	public void onPageFinishedLoading (WebView view, String url);
	boolean onOverrideUrl(WebView view, String url);
}
