/*
 * Shows the URL of a LoadExternalUrlEvent passed as an argument in a WebView with JavaScript
 * enabled. onCreate reads the argument and turns on up navigation. onCreateView inflates the
 * layout, fills Views and wires the clients, and onViewCreated then loads the URL. The Views
 * holder shares the web view and progress bar between the page callbacks, the back, forward and
 * open-externally menu items, and the back-button handling.
 */
package com.landeto.clo.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.landeto.clo.R;
import com.landeto.clo.utils.BackButtonEnabled;
import com.landeto.otto.event.LoadExternalUrlEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserFragment extends Fragment implements BackButtonEnabled {

    public static final String FRAGMENT_TAG = "BrowserFragment";

    public static final String ARG_LOAD_EXTERNAL_URL_EVENT = "ARG_LOAD_EXTERNAL_URL_EVENT";

    private static Logger log = LoggerFactory.getLogger(BrowserFragment.class);

    /**
     * Its fields are filled in onCreateView, so menu and back handlers rely on the view having
     * been created.
     */
    protected Views views = new Views();
    /**
     * Stays null if the argument is missing or of another type, and then no page is loaded.
     */
    protected LoadExternalUrlEvent eventArg;

    protected class Views {

        WebView webview;
        View progressBar;

        Clients clients = new Clients();

        void configure() {

            webview.getSettings().setJavaScriptEnabled(true);
            webview.setWebViewClient(clients.webviewClient);
            webview.setWebChromeClient(clients.webChromeClient);
        }

        protected class Clients {
            final WebViewClient webviewClient = new WebViewClient() {
                // Milliseconds after a page starts before the progress bar is hidden, even if
                // onPageFinished never arrives.
                final private int PROGRESS_DELAY = 4000;

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    progressBar.setVisibility(View.VISIBLE);
                    // Hides the bar after 4000 ms whether or not loading has finished.
                    // onPageFinished may hide it sooner.
                    progressBar.postDelayed(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }, PROGRESS_DELAY);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.INVISIBLE);

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Keeping the default result lets the WebView itself load link targets, rather
                    // than handing them to another app.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            };

            final WebChromeClient webChromeClient = new WebChromeClient();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be an AppCompatActivity with a support action bar, or this cast or call
        // fails.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setHasOptionsMenu(true);

        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // bundle.
        Object eventObj = getArguments().get(ARG_LOAD_EXTERNAL_URL_EVENT);
        if (eventObj != null && eventObj instanceof LoadExternalUrlEvent) {
            eventArg = (LoadExternalUrlEvent) eventObj;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.browser, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The back and forward items do nothing when there is no history in that direction, yet
        // they still return true as handled.
        if (id == R.id.back) {

            if (views.webview.canGoBack()) {
                views.webview.goBack();
            }

        } else if (id == R.id.forwards) {

            if (views.webview.canGoForward()) {
                views.webview.goForward();
            }

        } else if (id == R.id.open_external) {

            // Hands the page currently shown to whichever app handles ACTION_VIEW for that URL.
            String url = views.webview.getUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            getActivity().startActivity(intent);

        } else {

            // Unknown items return false, so other menu handlers can process them.
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.clo_browser, container, false);

        views.webview = (WebView) rootView.findViewById(R.id.clo_browser_webview);
        views.progressBar = rootView.findViewById(R.id.clo_browser_progress);

        // Must run after both views are assigned, because configure dereferences the web view and
        // the clients use the progress bar.
        views.configure();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Loading here, after configure, means the progress callbacks already apply to the first
        // page.
        if (eventArg != null) {
            views.webview.loadUrl(eventArg.url);
            log.debug("Loading : {}", eventArg.url);
        }
    }

    @Override
    public boolean onBackPressed() {
        log.info("onBackPressed()");
        // This returns true after navigating back inside the WebView, so the host does not also
        // handle the back press.
        if (views.webview.canGoBack()) {
            views.webview.goBack();
            return true;
        }
        // With no WebView history, false lets the host handle the back press itself.
        return false;
    }
}
