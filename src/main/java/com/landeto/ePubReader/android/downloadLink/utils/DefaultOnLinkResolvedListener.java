/*
 * Carries out the outcomes LinkResolver reports. External URLs open in whatever activity handles
 * ACTION_VIEW, and in-book URLs reload the supplied WebView. Chapters held in a data source that
 * is not yet available open DownloadLinkActivity. Errors are only logged.
 */
package com.landeto.ePubReader.android.downloadLink.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.landeto.ePubReader.android.downloadLink.dtoModels.DownloadRequest;
import com.landeto.ePubReader.android.downloadLink.viewControllers.DownloadLinkActivity;

/**
 * This class will handle the different navigation actions to open a "Resolved Link"
 */

public class DefaultOnLinkResolvedListener implements OnLinkResolvedListener {

    private static final String TAG = DefaultOnLinkResolvedListener.class.getSimpleName();

    private final WebView webview;
    private final Context context;

    public DefaultOnLinkResolvedListener(WebView webview, Context context) {
        this.webview = webview;
        this.context = context;
    }

    @Override
    public void onLaunchExternalLinkRequest(String resolvedUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(resolvedUrl));
        context.startActivity(intent);
    }

    @Override
    public void onReloadWebViewRequest(String resolvedUrl) {
        // LinkResolver calls this only after setCFI returned SUCCESS, passing the reader's new
        // current relative href.
        webview.loadUrl(resolvedUrl);
    }

    @Override
    public void onDownloadDataSrcRequest(int dataSrcIndex, long cfiRef) {
        // With both flags false, the download screen titles itself with the data source's name and
        // waits for the user to start the download.
        Intent intent = DownloadLinkActivity.createDownloadLinkIntent(context,
                new DownloadRequest(dataSrcIndex,
                        cfiRef,
                        false ,
                        false));
        context.startActivity(intent);
    }

    @Override
    public void onThrowErrorPrompt() {
        // No dialog is shown, so from the user's side the tap does nothing.
        Log.e(TAG, "onThrowErrorPrompt() invoked, error encountered when trying to open a link");
    }
}
