/*
 * Runs script in the WebView by loading it as a javascript: URL, adding the prefix when it is
 * missing; with no WebView the call does nothing.
 */
package com.landeto.ePubReader.android.viewRenderer.utils;

import android.webkit.WebView;

public class WebViewJSExecutor implements JavaScriptExecutor {
	
	private WebView webView;
	public WebViewJSExecutor(WebView webView) {
		this.webView = webView;
	}

	@Override
	public void executeJS(String js, String elementId) {
		if (webView != null) {						
			if (js.startsWith(JavaScriptExecutor.JS_PREFIX)) {
				webView.loadUrl(js);
			} else {
				webView.loadUrl(JavaScriptExecutor.JS_PREFIX + js);
			}
		} 
	}

}
