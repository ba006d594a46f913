/*
 * Shows an HTML5 book from a local file path passed in the launching intent, inside a full-screen
 * WebView. onCreate checks the extras, and if the path is missing it shows an error dialog and
 * finishes. Otherwise it installs the two client classes, enables JavaScript with a "ConnectEd"
 * bridge and loads the path as a file URL. The web view client blocks navigation to URLs beginning
 * with "mhced" and shows a toast on load errors. The chrome client checks console messages with
 * that prefix for Flash markers.
 */
package com.landeto.cedmobile.view.activity.html5bookreader;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.VitalSourceUGC.core.VitalSourceJSInterface;

public class Html5BookReader extends AppCompatActivity{
    private static final String LOG_TAG =  "Html5BookReader";
    private static final String MHCED = "mhced";

    private WebView mWebView;

    
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize a new WebView and set it as this activity's "content view"
        mWebView = new WebView(this);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        Bundle extras = getIntent().getExtras();

        // Without a file path there is nothing to load, so the activity shows the dialog and
        // closes without setting a content view.
        if (!filepathWasProvided(extras)) {
            showVSBookError();
            finish();
        } else {
        	String assetId = extras.getString("ASSET_ID");
            setWebViewClients();
            enableJavaScript(assetId);

            // On API 16 and later, this lets script in the local file page reach content from any
            // origin.
            if(Build.VERSION.SDK_INT>=16){
                    mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            }

            Log.i(LOG_TAG, "Opening: file://" + extras.getString("HTML_BOOK_FILEPATH"));
            loadBook(extras);
            // The view is attached after loadUrl, so loading starts before the view is shown.
            setContentView(mWebView);
        }
    }


    private void loadBook(Bundle extras) {
        mWebView.loadUrl ("file://" + extras.getString("HTML_BOOK_FILEPATH"));
    }
    
    private void setWebViewClients() {
        mWebView.setWebChromeClient(new HTMLBookWebChromeClient());
        mWebView.setWebViewClient(new HTMLBookWebViewClient());
    }
    
    private void enableJavaScript(String assetId) {
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        // Page script reaches the VitalSourceJSInterface object as window.ConnectEd.
        this.mWebView.addJavascriptInterface(new VitalSourceJSInterface(this, this.mWebView), "ConnectEd");
        
    }

    private static boolean filepathWasProvided(Bundle extras) {
        // Checks in order so that a null or empty bundle never reaches getString.
        return (extras != null) && (extras.size() > 0) && (extras.getString("HTML_BOOK_FILEPATH") != null);
    }

    private void showVSBookError() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        String title = getResources().getString(R.string.alert_auth_error_title);
        String error = getResources().getString(R.string.alert_open_fail_book);
        String ok = getResources().getString(R.string.misc_ok);
        builder.setTitle(title)
                .setMessage(error)
                .setPositiveButton(ok, null)
                .create().show();
    }

    /**
     * Lower-cases the text and looks for any marker as a substring, e.g. "<embed src='Movie.SWF'>"
     * becomes "...movie.swf..." and matches "swf".
     */
    private static boolean probablyHasEmbeddedFlash(String embeddedString) {
        String[] flashMarkers = {"macromedia.com", "swf", "flv", "swt", "swc"};
        embeddedString = embeddedString.toLowerCase();
        for (String flashMarker : flashMarkers) {
            if (embeddedString.contains(flashMarker)) {
                return true;
            }
        }
        return false;
    }

    private class HTMLBookWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading any URL that starts with "mhced";
            // every other URL loads normally.
            if (url.startsWith(MHCED)) {
                return true;
            } else {
                return false;
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Fires for any failed load, including subresources, so several toasts can appear for
            // one page.
            Toast.makeText(Html5BookReader.this, "Error Loading Content " , Toast.LENGTH_SHORT).show();
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    // Consumes console messages prefixed with "mhced" and checks them for embedded Flash
    private class HTMLBookWebChromeClient extends WebChromeClient{

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if ((consoleMessage != null) && (consoleMessage.message() != null)) {
                if (consoleMessage.message().startsWith(MHCED)) {
                    // Drops the five-character "mhced" prefix, e.g. "mhced<object data='x.flv'>"
                    // leaves "<object data='x.flv'>".
                    String possibleFlash = consoleMessage.message().substring(5);
                    if (probablyHasEmbeddedFlash(possibleFlash)) {
                        warnUnsupported();
                    }
                    // Returning true marks prefixed messages as handled, so the WebView's default
                    // console logging skips them; other messages fall through with false.
                    return true;
                }else{
                    return false;
                }
            } else {
                return false;
            }
        }
    }



    private void warnUnsupported() {
    }

}
