package com.landeto.cedmobile.view.fragment.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * A fragment whose view is one WebView; subclasses load their page into {@link #getWebView()}.
 */
public class WebViewFragment extends Fragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new WebView is made each time the view is created, and onDestroyView destroys it.
        webView = new WebView(inflater.getContext());
        return webView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field means getWebView never hands out a destroyed WebView.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * @return the WebView, or null before onCreateView and after onDestroyView.
     */
    public WebView getWebView() {
        return webView;
    }
}
