package com.landeto.cedmobile.controller.io.net;

import android.net.http.HttpResponseCache;
import android.util.Log;

import com.landeto.cedmobile.app.App;

import java.io.File;
import java.io.IOException;

/**
 * Installs the HTTP response cache for URLConnection-based requests.
 */
public class HttpCacheUtil {
    private static final String LOG_TAG = "HttpCacheUtil";
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the most the cache may hold on disk.
     */
    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * Installs the cache under the app's cache dir; a failure is logged and otherwise ignored.
     */
    public static void createCacheQuietly() {
        try {
            // The cache gets its own "http" subdirectory of the app's cache dir.
            File dir = new File(App.getContext().getCacheDir(), "http");
            HttpResponseCache.install(dir, CACHE_SIZE);
        } catch (IOException e) {
            Log.w(LOG_TAG, "HTTP response cache not installed", e);
        }
    }
}
