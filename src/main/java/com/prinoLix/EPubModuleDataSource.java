package com.prinoLix;

import android.webkit.WebView;

/**
 * Provides access to the WebView
 */
public interface EPubModuleDataSource
{
  /**
   * Get the WebView associated with the current reader.
   */
  WebView getWebView();
}
