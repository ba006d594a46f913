package com.landeto.cedmobile.view.activity.resources;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;

/**
 * Shows one media resource of a library (image, audio, video or page) from its media URL.
 */
public class ResourceMediaActivityJ extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AssetVO asset = (AssetVO) getIntent().getSerializableExtra("AssetVO");
        WebView webView = new WebView(this);
        setContentView(webView);

        if (asset != null) {
            setTitle(asset.getAssetName());
            webView.loadUrl(asset.getAssetMediaURL());
        }
    }
}
