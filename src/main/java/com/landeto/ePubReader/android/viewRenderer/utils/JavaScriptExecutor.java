package com.landeto.ePubReader.android.viewRenderer.utils;

/**
 * Runs script in a WebView; the id names a target element for executors that need one.
 */
public interface JavaScriptExecutor {

	
	/**
	 * Preferably a proper javascript. Starts with "javascript:"
	 */
	String JS_PREFIX = "javascript:";
	/**
	 * Note that this is an async method. It is fire and forget.
	 * 
	 * @param js - the js code to run
	 */
	void executeJS(String js, String elementId);
	
}
