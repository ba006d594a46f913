/*
 * A WebChromeClient subclass that adds nothing to the platform default.
 */
package com.landeto.clo.player.fragment.webview.client;

import android.webkit.WebChromeClient;

public class DefaultWebChromeClient extends WebChromeClient {

  public DefaultWebChromeClient() {
    super();
  }

}
