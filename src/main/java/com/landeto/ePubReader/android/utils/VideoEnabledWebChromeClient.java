/*
 * Swaps the page's view for the WebView's full-screen video view, and back again. onShowCustomView
 * records the video view and its callback and shows the video container. onHideCustomView undoes
 * each of those steps and clears that state, and isVideoFullscreen tells which of the two ran
 * last. The window's fullscreen flag follows the video only after initToggledFullscreen has
 * supplied a window.
 */
package com.landeto.ePubReader.android.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Shows an HTML5 video full screen: the page's layout is hidden and the video view is put into
 * videoLayout until the video leaves full screen or back is pressed.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;
    private final VideoEnabledWebView webView;
    private Window window;

    /**
     * Set only while a FrameLayout video view is shown; it keeps onHideCustomView from undoing the
     * swap twice.
     */
    private boolean isVideoFullscreen;
    private FrameLayout videoViewContainer;
    private CustomViewCallback videoViewCallback;

    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    /**
     * The window whose fullscreen flag follows the video's full-screen state.
     */
    public void initToggledFullscreen(Window window) {
        this.window = window;
    }

    public boolean isVideoFullscreen() {
        return isVideoFullscreen;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Custom views that are not FrameLayouts are ignored, and the state stays unchanged.
        if (view instanceof FrameLayout) {
            isVideoFullscreen = true;
            videoViewContainer = (FrameLayout) view;
            videoViewCallback = callback;
            activityNonVideoView.setVisibility(View.INVISIBLE);
            activityVideoView.addView(videoViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            activityVideoView.setVisibility(View.VISIBLE);
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public void onHideCustomView() {
        if (isVideoFullscreen) {
            activityVideoView.setVisibility(View.INVISIBLE);
            // The video view is removed before the page is shown again, so the container can take
            // a new one next time.
            activityVideoView.removeView(videoViewContainer);
            activityNonVideoView.setVisibility(View.VISIBLE);
            if (videoViewCallback != null) {
                // Tells the WebView that its custom view has been hidden.
                videoViewCallback.onCustomViewHidden();
            }
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            isVideoFullscreen = false;
            videoViewContainer = null;
            videoViewCallback = null;
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // A supplied loading view is made visible and returned; otherwise the WebChromeClient
        // default is used.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }

    /**
     * Leaves full screen when a video is full screen; returns whether back was consumed.
     */
    public boolean onBackPressed() {
        if (isVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
