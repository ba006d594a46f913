// Stand-in for the unpublished com.brianjmelton.wvinjector library: a WebViewClient that appends
// the given script files to each page it finishes loading.
package com.brianjmelton.wvinjector;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class WebViewInjectorClient extends WebViewClient {

    private final List<File> scripts = new ArrayList<>();

    public WebViewInjectorClient() {
    }

    public void appendScripts(File... files) {
        for (File file : files) {
            scripts.add(file);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (File script : scripts) {
            try {
                view.loadUrl("javascript:" + new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
