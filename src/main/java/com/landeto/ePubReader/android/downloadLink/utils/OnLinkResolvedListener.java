package com.landeto.ePubReader.android.downloadLink.utils;

/**
 * This is a callback interface that should be registered on a Activity that will handle
 * Link Resolver requests via the actual method within the interface itself.
 */

public interface OnLinkResolvedListener {

    /**
     * Whenever a link is pointing to external resource, the application should notify the user & launch the browser
     *
     * @param url The url that points to the external resource
     */
    void onLaunchExternalLinkRequest(String url);

    /**
     * Whenever a link is pointing to a resource within the book, the application should notify & reload the WebView
     *
     * @param url The new URL to load the page that is calculated with SpinePath & Book's FQ Name
     */
    void onReloadWebViewRequest(String url);

    /**
     * Whenever a link is pointing to a different dataSource other than the currently loaded WebView
     *
     * @param dataSrcIndex The resolved dataSrc
     * @param cfiRef the cfi resolved to dref
     */
    void onDownloadDataSrcRequest(int dataSrcIndex, long cfiRef);

    /**
     * Whenever there is an error or other errors that may happen, launch a prompt
     */
    void onThrowErrorPrompt();
}
