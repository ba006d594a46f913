package com.landeto.clo.player.api.module.feature.font;

/**
 * Defines a module to manage the font size of the page
 */
public interface IFontModule {

	/**
	 * Returns the zoom level.
     *
     * Note that this is a static, which means that the most recent
     * application to the page will persist across page reloads.
	 * 
	 * @return the zoom level
	 * 
	 */
    int getFontZoom();

	/**
	 * Defines the zoom level.
     *
     * Note that this is a static, which means that the most recent
     * application to the page will persist across page reloads.
	 *
	 * @param fontZoom
	 *            the zoom level
	 */
    void setFontZoom(int fontZoom);

	/**
	 * Applies the saved font zoom to this page. This should be called when a page loads
	 */
    void applyFontZoom();
}
