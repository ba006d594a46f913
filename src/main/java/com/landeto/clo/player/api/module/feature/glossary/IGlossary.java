package com.landeto.clo.player.api.module.feature.glossary;

import android.webkit.JavascriptInterface;

/**
 * Bridge contract called from page JavaScript when a glossary link is tapped.
 */
public interface IGlossary {
    /**
     * Fires when a glossary popover is signaled.
     *
     * @param location
     * @param id
     * @param uiWidth
     * @param uiHeight
     */
    @JavascriptInterface
    public void onGlossaryItemPressed(String location, String id, float uiWidth, float uiHeight);
}
