/*
 * Fills a popover web view asynchronously and dismisses the popover on outside touches, acting as
 * both the popover's WebViewClient and its JavaScript interface. onReady, for a footnote, loads a
 * javascript: URL asking the page for the entry HTML of id; onPopoverHtmlLoaded loads received
 * HTML as the page; onPageFinished then hides the spinner and shows the view. A touch on the main
 * web view removes the popover.
 */
package com.landeto.clo.player.api.module.popover;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.brianjmelton.wvinjector.WebViewInjectorClient;

import org.springframework.util.Assert;

public class PopoverJsBridge
extends WebViewInjectorClient
implements View.OnTouchListener
{
    private static final String ENCODING = "UTF-8";
    private static final String MIME_TYPE = "text/html";
    private static final String FOOTNOTE_POPOVER = "footnote";
    static class JS
    {
        private static final String GET_FOOTNOTE_ENTRY_HTML = "javascript:Footnote.getFootnoteEntryHTML(\"";
        private static final String CLOSING_TAG = "\")";

        static final String INTERFACE_NAME = "scriptLoadedListener";
    }

    /**
     * Set once HTML is handed to the popover and never reset, so later page finishes take the
     * reveal branch; volatile since a posted runnable writes it and onPageFinished reads it.
     */
    private volatile boolean sneakyLoadFinished = false;
    protected final PopoverModuleImpl popoverModule;
    protected  String id;

    PopoverJsBridge(PopoverModuleImpl popoverModule, String id) {

        Assert.notNull(popoverModule);
        // Spring's checks throw IllegalArgumentException for a null module or a null or empty id.
        Assert.hasLength(id);

        this.popoverModule = popoverModule;
        this.id = id;
    }

    @JavascriptInterface
    public void onReady(final String popoverType) {
        popoverModule.getDataSource().getWebView().post(new Runnable() {
            @Override
            public void run() {
                String url = null;
                // Any type other than "footnote" loads nothing, yet the outside-touch listener is
                // still installed.
                if (popoverType.equals(FOOTNOTE_POPOVER))
                    url = getFootnoteHtmlAsync();

                if (url != null)
                    popoverModule.popoverWebView.loadUrl(url);

                setOnTouchListener();
            }
        });
    }


    public void setOnTouchListener()
    {
        // Add listener for handling clicks somewhere else but the popup
        popoverModule.getDataSource().getWebView().setOnTouchListener(this);
    }

    private String getFootnoteHtmlAsync()
    {
        // Escape the id so it stays inside the JS string literal
        String escapedId = id.replace("\\", "\\\\").replace("\"", "\\\"");
        return JS.GET_FOOTNOTE_ENTRY_HTML +
            escapedId + JS.CLOSING_TAG;
    }

    @JavascriptInterface
    public void onPopoverHtmlLoaded(final String html) {
        if (html != null && html.length() != 0) {
            final WebView wv = popoverModule.popoverWebView;
            wv.post(new Runnable() {
                @Override
                public void run() {
                    sneakyLoadFinished = true;
                    wv.loadDataWithBaseURL(null, html, MIME_TYPE, ENCODING, null);
                }
            });
        }
    }

    @Override
    public synchronized void onPageFinished(WebView view, String url) {
        if (sneakyLoadFinished) {
            // Dynamically added footnotes via large glossary entries.
            popoverModule.progressBar.setVisibility(View.GONE);
            popoverModule.popoverWebView.setVisibility(View.VISIBLE);
        }
        else {
            //
            // We are either loading a whole new url or
            // doing the lazy-b shuffle.
            //
            super.onPageFinished(view, url);
        }
    }


    //
    // View.OnTouchListener
    //

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        WebView webView = popoverModule.getDataSource().getWebView();
        webView.removeView(popoverModule.overlayPopup);
        webView.setOnTouchListener(null);
        // Consumes the touch, so it does not reach the page under the popover.
        return true;
    }

}
