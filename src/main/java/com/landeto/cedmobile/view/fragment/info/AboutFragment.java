/*
 * Builds the About page from the bundled info.html asset by putting the app's version name in
 * place of its _APP_VERSION_ placeholder and loading the result into the inherited web view. If
 * reading the asset or looking up the package info fails, the error is logged and the unmodified
 * asset is loaded by its file URL instead, followed by an About screen-view event.
 */
package com.landeto.cedmobile.view.fragment.info;

import analytics.Analytics;
import analytics.AnalyticsEnums;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;

import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.util.DevUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Displays legal and copyright info.
 */
public class AboutFragment extends WebViewFragment {

    private static final String FILENAME = "info.html";
    private static final String PATH_TO_INFO_FILE
            = "file:///android_asset/" + FILENAME;
    private static final String ENCODING = "UTF-8";


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            final AssetManager assetManager = this.getActivity().getAssets();
            final InputStream inputStream = assetManager.open( FILENAME );
            // IOUtils.toString without a charset decodes with the platform default; ENCODING below
            // only labels the string handed to the web view.
            String bareInfo = IOUtils.toString(inputStream);
            IOUtils.closeQuietly(inputStream);

            PackageInfo pInfo = this.getActivity().getPackageManager()
                    .getPackageInfo(this.getActivity().getPackageName(), 0);

            // Only the first placeholder is replaced: a page containing it twice keeps the second
            // one as literal text.
            bareInfo = bareInfo.replaceFirst("_APP_VERSION_",
                    pInfo.versionName );
            getWebView().loadData(bareInfo, "text/html", ENCODING);
            // Returning here keeps the fallback load below from replacing the page that was just
            // built.
            return;
        } catch (final IOException e) {
            DevUtil.logE(e);
        } catch (final PackageManager.NameNotFoundException e) {
            DevUtil.logE( e );
        }
        // Fall back to the unmodified asset page
        getWebView().loadUrl(PATH_TO_INFO_FILE);
        Analytics.trackScreenView(getActivity(),
            AnalyticsEnums.AnalyticsView.ABOUT, AppConfig.getAuthenticationType().getValue());
    }

}
