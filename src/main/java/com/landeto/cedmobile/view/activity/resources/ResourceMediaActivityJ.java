package com.landeto.cedmobile.view.activity.resources;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;

/**
 * Shows or plays one resource asset (an image, audio, a page) in a web view, titled with the
 * asset's name. The asset comes as the "AssetVO" extra.
 */
public class ResourceMediaActivityJ extends AppCompatActivity {

    public static final String EXTRA_ASSET = "AssetVO";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets audio or video on the page start without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // A plain WebViewClient keeps pages the user follows inside this web view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        // Closes at once when started without the asset extra. The web view is already created and
        // set as content by then, so onDestroy can always destroy it.
        AssetVO asset = (AssetVO) getIntent().getSerializableExtra(EXTRA_ASSET);
        if (asset == null) {
            finish();
            return;
        }
        setTitle(asset.getAssetName());
        webView.loadUrl(asset.getAssetURL());
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
