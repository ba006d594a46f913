package com.landeto.clo.player.api.module.feature.footnote;

import android.webkit.JavascriptInterface;

/**
 * Bridge contract called from page JavaScript when a footnote link is tapped.
 */
public interface IFootnote {
	/**
	 * Fires when a footnote popover is signaled
	 * 
	 * @param selector
	 * @param id
	 * @param uiWidth
	 * @param uiHeight 
	 */
    @JavascriptInterface
	public void onFootnoteItemPressed(String selector, String id, float uiWidth, float uiHeight);
}
