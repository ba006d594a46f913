/*
 * Keeps the last reported WebView height and width in static fields shared by the whole process;
 * setters overwrite and getters return the latest value, or 0.0 before any report.
 */
package com.prinoLix;

public class WebViewLayoutReporter {

    private static double webViewHeight;
    private static double webViewWidth;

    public static double getWebViewHeight() {
        return webViewHeight;
    }

    public static void setWebViewHeight(final double webViewHeight) {
        WebViewLayoutReporter.webViewHeight = webViewHeight;
    }

    public static double getWebViewWidth() {
        return webViewWidth;
    }

    public static void setWebViewWidth(final double webViewWidth) {
        WebViewLayoutReporter.webViewWidth = webViewWidth;
    }
}
