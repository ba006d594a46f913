/*
 * A WebView for one page spread of an ePub. On construction it enables JavaScript with an
 * "Android" bridge object, turns caching off and allows pinch zoom without on-screen controls. It
 * also installs a WebViewClient that blocks link navigation, passes requests whose path maps to a
 * valid CFI to the registered listener, forwards page start and finish, and tracks scale. The
 * tracked scale drives isZoomedIn, which gates vertical over-scroll reporting: overScrollBy
 * records the vertical delta, and onOverScrolled passes it to the full-screen helper once
 * scrolling stops at an edge. Text-selection action modes are replaced with a dummy mode.
 */
package com.landeto.ePubReader.android.pageSpread.customView;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landeto.ePubReader.android.downloadLink.utils.LinkResolver;
import com.landeto.ePubReader.android.internal.AndroidJSIntfImpl;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.CFI;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.utils.FullScreenHelper;
import com.landeto.ePubReader.android.utils.FullScreenViewToggler;
import com.landeto.ePubReader.android.viewRenderer.utils.CustomActionModeCallback;

public class PageSpreadWebView extends WebView {

    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative one; it works as a sentinel
     * because onScaleChanged checks initialScale against it by exact equality.
     */
    private static final float UNINITIALIZED_SCALE_VALUE = Float.MIN_VALUE;
    private PageSpreadWebViewEventsListener pageSpreadWebViewEventsListener;

    /**
     * Set once, by the first onScaleChanged call; both scales start at the sentinel, so
     * getRelativeScale gives 1 before any scale event.
     */
    private float initialScale = UNINITIALIZED_SCALE_VALUE;
    private float currentScale = UNINITIALIZED_SCALE_VALUE;

    // The ratio between current scale of the WebView and the initial scale at which it was
    // first loaded with a new page.

    public float getRelativeScale() {
        // Example: initial 2.0 and current 3.0 give 1.5, which isZoomedIn treats as zoomed in;
        // equal values give 1, which it does not.
        return currentScale / initialScale;
    }

    private boolean isZoomedIn() {
        return getRelativeScale() > 1;
    }

    public PageSpreadWebView(final Context context) {
        super(context);
        init();
    }


    public PageSpreadWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageSpreadWebView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Created in init and registered under the name "Android", so page scripts reach it through
     * that global.
     */
    private AndroidJSIntfImpl androidJsInterface;

    private void init() {
        androidJsInterface = new AndroidJSIntfImpl(getContext());
        final WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        addJavascriptInterface(androidJsInterface, "Android");
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        // Hardware layers from KitKat onward, software layers on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Allow pinch to zoom
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Overview mode and wide viewport are switched on only if not already set; together they
        // let the page use its viewport width and start zoomed out to fit the view.
        if (!webSettings.getLoadWithOverviewMode()) {
            webSettings.setLoadWithOverviewMode(true);
        }
        if (!webSettings.getUseWideViewPort()) {
            webSettings.setUseWideViewPort(true);
        }
        setWebViewClient(
            new WebViewClient() {

                // Returning true keeps the WebView from navigating when a link is tapped, so the
                // current page stays loaded.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Triggered when a link is pressed
                    return true;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {

                    // Each request URL is reduced to a spine path and looked up in the open
                    // container; only paths that resolve to a valid CFI reach the listener.
                    String path = LinkResolver.extractSpinePathFromUrl(url);
                    long cfi = NativeGlue.getCFIFromPath(ReaderCore.getInstance().getContainerRef(), path);
                    if(CFI.isValidCFI(cfi)) {
                        // Requests for spine items are handed to the listener on the UI thread.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                // A true result from the listener means it handles the URL itself,
                                // so the load in progress is stopped.
                                if (pageSpreadWebViewEventsListener.onOverrideUrl(view, url)) {
                                    stopLoading();
                                }
                            }
                        });
                    }
                    // The default response lets the WebView fetch the resource normally, so spine
                    // requests still load unless the posted task stops them afterwards.
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    if (pageSpreadWebViewEventsListener != null) {
                        pageSpreadWebViewEventsListener.onPageFinishedLoading(view, url);
                    }
                }

                @Override
                public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if (pageSpreadWebViewEventsListener != null) {
                        pageSpreadWebViewEventsListener.onPageStartedLoading(view, url);
                    }
                }

                @Override
                public void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
                    currentScale = newScale;

                    // For loading a new page, this will be the first time there is a
                    // meaningful scale value able to be loaded.
                    if (initialScale == UNINITIALIZED_SCALE_VALUE) {
                        initialScale = currentScale;
                    }

                    super.onScaleChanged(view, oldScale, newScale);
                }
            });
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one; until one is set, page
     * start and finish events are dropped.
     */
    public void addEventsListener(PageSpreadWebViewEventsListener pageSpreadWebViewEventsListener) {
        this.pageSpreadWebViewEventsListener = pageSpreadWebViewEventsListener;
    }

    /**
     * Both overloads return a dummy mode instead of one built from the given callback, so the
     * default selection toolbar is not shown; the second overload covers the typed variant added
     * in API 23.
     */
    @Override
    public android.view.ActionMode startActionMode(final android.view.ActionMode.Callback callback) {
        return createDummyActionMode();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public android.view.ActionMode startActionMode(final android.view.ActionMode.Callback callback, final int type) {
        return createDummyActionMode();
    }

    private android.view.ActionMode createDummyActionMode() {
        final ViewParent parent = getParent();
        // A view with no parent gets null, so no action mode is started.
        if (parent == null) {
            return null;
        }

        return new CustomActionModeCallback().dummyActionMode();
    }

    private FullScreenHelper fullScreenHelper;

    /**
     * Scroll changes are not reported for full-screen handling until this has been called.
     */
    public void setFullScreenViewToggler(final FullScreenViewToggler fullScreenViewToggler) {
        fullScreenHelper = new FullScreenHelper(fullScreenViewToggler, this);
    }

    private int overScrollDeltaY;

    @Override
    protected boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX, final int scrollY, final int scrollRangeX, final int scrollRangeY, final int maxOverScrollX, final int maxOverScrollY, final boolean isTouchEvent) {
        // overScrollBy runs before onOverScrolled within the same scroll step, so this field
        // carries that step's vertical delta across to it.
        overScrollDeltaY = deltaY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    protected void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
        // Only a vertical scroll stopped at an edge counts, and only when the view is not zoomed
        // past its initial scale, so panning a zoomed page is not reported.
        if (clampedY && !isZoomedIn()) {
            if (fullScreenHelper != null) {
                fullScreenHelper.registerScrollChange(overScrollDeltaY);
            }
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
}
