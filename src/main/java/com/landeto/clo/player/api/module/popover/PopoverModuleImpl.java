/*
 * Builds, positions and dismisses a popover that floats as a child view over the book's main web
 * view. initPopoverWebView inflates the popup and either loads a URL with injected scripts,
 * leaving PopoverJsBridge to fill it later, or loads given HTML at once; addToUnderlay places it,
 * and maybeDismissPopover or an outside touch removes it. Each init call replaces overlayPopup,
 * popoverWebView and progressBar, which the bridge reads.
 */
package com.landeto.clo.player.api.module.popover;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.landeto.clo.utils.AssetsUtil;
import com.landeto.clo.R;
import com.landeto.clo.player.api.module.EPubModule;
import com.landeto.clo.utils.LocationRect;

import java.io.IOException;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopoverModuleImpl extends EPubModule {
    private static final Logger log = LoggerFactory.getLogger(PopoverModuleImpl.class);

    public static final int POPOVER_HEIGHT_DPS = 200;

    View overlayPopup;
    WebView popoverWebView;
    ProgressBar progressBar;

    @SuppressWarnings("WeakerAccess")
    public PopoverModuleImpl(Activity context, String moduleName) throws IOException {
        super(context, moduleName);
        log.info("PopoverModuleImpl(context={})", context);
    }

    @Override
    public void close() {
        super.close();
    }

    @SuppressWarnings("WeakerAccess")
    public Position getPopoverPosition(String srcRect, float touchX, float touchY) {
        Position position = null;
        try {
            // The touch is passed Y before X; if srcRect fails to parse as JSON the trace is
            // printed and null is returned.
            position = calculateViewPosition(calculatedRect(LocationRect.beNotJson(srcRect), touchY, touchX),
                convertDpToPixels(POPOVER_HEIGHT_DPS), 15.0F);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return position;
    }

    protected void addToUnderlay(Position position) {
        int screenWidth = dataSource.getWebView().getWidth();
        // The popup spans 75% of the web view width and is centred, e.g. width 1080 gives 810 wide
        // at x = 540 - 405 = 135.
        int popupWidth = (int)((double)screenWidth * 0.75);
        int popupX = (screenWidth/2) - (popupWidth/2);
        int popupY = (int)position.getY();

        // Detaching first lets the same popup be placed again, since addView rejects a view that
        // still has a parent.
        dataSource.getWebView().removeView(overlayPopup);
        overlayPopup.setX(popupX);
        overlayPopup.setY(popupY);
        log.debug("Adding glossary popover @ ({}, {})", popupX, popupY);
        // Layout params exist because the popup was inflated against the web view as its parent.
        overlayPopup.getLayoutParams().width = popupWidth;
        dataSource.getWebView().addView(overlayPopup);
    }

    /**
     * Initialize and start loading URL as
     * Indicates that the PopoverModule should
     * load asynchronously a URL.
     * @param url The url to be loaded.
     * @param jsResourceName
     */
    public void initPopoverWebView(String url, String id, String jsResourceName) {
        overlayPopup = inflatePopup();
        popoverWebView = overlayPopup.findViewById(R.id.popup_view);
        progressBar = overlayPopup.findViewById(R.id.glossary_spinner);
        popoverWebView.getSettings().setJavaScriptEnabled(true);

        // Asynchronous load of content. When the content is loaded
        // we will be called back via JS to populate the popover.
        PopoverJsBridge jsBridge = new PopoverJsBridge(this, id);
        try {
            // A failed asset read is only printed, and the URL load still goes ahead.
            jsBridge.appendScripts(AssetsUtil.getAssetFile(context, "scripts", jsResourceName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // One bridge serves as both the interface named scriptLoadedListener and the page client,
        // so its callbacks and onPageFinished share its load flag.
        popoverWebView.addJavascriptInterface(jsBridge, PopoverJsBridge.JS.INTERFACE_NAME);
        popoverWebView.setWebViewClient(jsBridge);
        log.info("loading: {}", url);
        popoverWebView.loadUrl(url);
    }

    /**
     * Initialize and start loading a value for the
     * large_entry DIV
     * @param html The html to be loaded.
     */
    public void initPopoverWebView(String originUrl, String html) {
        overlayPopup = inflatePopup();
        popoverWebView = overlayPopup.findViewById(R.id.popup_view);
        popoverWebView.setVisibility(View.VISIBLE);
        progressBar = overlayPopup.findViewById(R.id.glossary_spinner);
        progressBar.setVisibility(View.GONE);
        // The bridge here only installs the outside-touch listener; " " passes its non-empty id
        // check.
        new PopoverJsBridge(this, " ").setOnTouchListener();
        // originUrl is the base against which relative links and resources in html resolve.
        popoverWebView.loadDataWithBaseURL(originUrl, html, "text/html", "utf-8", null);
    }

    public View inflatePopup() {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(R.layout.glossary_pop, dataSource.getWebView(), false);
    }

    @Override
    public boolean onBackPressed() {
        return maybeDismissPopover();
    }

    protected boolean maybeDismissPopover() {
        // Acts only while the popup is attached to the main web view; otherwise the back press is
        // left unhandled.
        if (dataSource.getWebView() != null && overlayPopup != null &&
            overlayPopup.getParent() != null && overlayPopup.getParent().equals(dataSource.getWebView()))
        {
            dataSource.getWebView().removeView(overlayPopup);
            dataSource.getWebView().setOnTouchListener(null);
            return true;
        }
        return false;
    }

}
