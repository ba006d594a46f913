/*
 * Marks notifications as read, then shows the notification file stored at
 * MHEUserNotificationManager's local path in the inherited web view, or the alert_no_messages
 * string when that file does not exist. A read failure is logged and an About screen view is
 * tracked, with nothing loaded.
 */
package com.landeto.cedmobile.view.fragment.info;

import analytics.Analytics;
import analytics.AnalyticsEnums;

import android.os.Bundle;
import android.view.View;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.notifications.MHEUserNotificationManager;
import com.landeto.cedmobile.controller.util.DevUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Displays scheduled alerts/messages.
 */
public class AlertsFragment extends WebViewFragment {

    private static final String ENCODING = "UTF-8";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set before the file is read, so the flag is true even when reading fails below.
        AppConfig.setNotificationRead(true);
        String messages;

        try {
            // messages file
            File messagesFile = new File(MHEUserNotificationManager
                    .getLocalNotificationUrl());

            // The choice rests only on existence: a file that exists but is empty produces a blank
            // page, not the no-messages text.
            if (messagesFile.exists()) {
                final BufferedReader br =
                        new BufferedReader(new FileReader(messagesFile));
                final StringBuilder sb = new StringBuilder("");

                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line terminators and nothing is added between lines, so
                    // "a\nb" becomes "ab"; words split across lines in the HTML are joined.
                    sb.append(line);
                }
                br.close();
                messages = sb.toString();

                this.getWebView().loadData(
                        messages, "text/html", ENCODING
                );
            } else {
                String str = getActivity().getResources()
                        .getString(R.string.alert_no_messages);
                this.getWebView().loadData(str, "text/html", ENCODING);
            }
        } catch (final IOException e) {
            DevUtil.logE(e);
            Analytics.trackScreenView(getActivity(),
                    AnalyticsEnums.AnalyticsView.ABOUT, AppConfig.getAuthenticationType().getValue());
        }
    }

}
