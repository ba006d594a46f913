package com.landeto.ePubReader.android.viewRenderer.utils;

import android.webkit.WebView;

/**
 * Runs script inside the window of an iframe, found by its element id, in the host WebView.
 */
public class IFrameJSExecutor implements JavaScriptExecutor {
	
private final WebView webview;
	
	public IFrameJSExecutor(WebView webview) {
		this.webview = webview;
	}

	@Override
	public void executeJS(String js, String elementId) {
		
		if (js.startsWith(JavaScriptExecutor.JS_PREFIX)) {
			// The prefix is dropped because the code is wrapped in a Function body, where
			// "javascript:" would be parsed as a label.
			js = js.substring(JS_PREFIX.length(), js.length());
		}
		// The code ends up inside a double-quoted JS string literal, so quotes and newlines must
		// be escaped to keep that literal intact.
		js = js.replace("\\", "\\\\");  // escapes backslashes first so later escapes stay intact
		js = js.replaceAll("\"", "\\\\\"");  // escapes double quotes with a backslash
		js = js.replaceAll("\\n", "\\\\\\n"); // turns new line characters into an escaped \n
		js = js.replace("\r", "\\r"); // turns carriage returns into an escaped \r
		
		if (webview != null) {						
			// runs the code inside the iframe's window
			final String jsScript = "javascript:document.getElementById(\"" + elementId + "\").contentWindow.Function(\"" + js + "\")()"; 
			
			webview.loadUrl(jsScript);
		} 
	}

}
