/*
 * Keeps one text-zoom percentage shared by every FontModule instance and writes it into the data
 * source's WebView settings. setFontZoom stores the value even without a WebView, so applyFontZoom
 * can push it in later.
 */
package com.landeto.clo.player.api.module.feature.font;

import analytics.AnalyticsDispatchEvent;
import analytics.AnalyticsEnums;

import android.app.Activity;
import android.webkit.WebSettings;

import com.landeto.clo.player.api.module.EPubModule;

/**
 * Defines a module to manage the font size of the page
 */
public class FontModule extends EPubModule implements IFontModule {
    /**
     * Static, so the value survives new module instances. 100 is WebSettings' normal text zoom of
     * 100 percent.
     */
    private static int globalFontZoom = 100;

    public FontModule(Activity context) {
        super(context, "");
    }

	/**
	 *  IFontModule API
	 */
	@Override
	public int getFontZoom() {
		return globalFontZoom;
	}

    @Override
	public void setFontZoom(int fontZoom) {
		int oldFontZoom = globalFontZoom;
		globalFontZoom = fontZoom;
		if(getDataSource() != null && getDataSource().getWebView() != null) {
			applyFontZoom();
            // Analytics fire only on a real change. Going from 100 to 120 reports larger, 120 to
            // 100 reports smaller, and an equal value reports nothing.
            if (oldFontZoom > getFontZoom()) {
                trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.TEXT_SIZE_SMALLER, "", fontZoom));
            } else if (oldFontZoom < getFontZoom()) {
                trackAnalyticsEvent(new AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent.TEXT_SIZE_LARGER, "", fontZoom));
            }
		}
	}

	@Override
	public void applyFontZoom() {
		WebSettings settings = getDataSource().getWebView().getSettings();
		settings.setTextZoom(globalFontZoom);
	}
}
